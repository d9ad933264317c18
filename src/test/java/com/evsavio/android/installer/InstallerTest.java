package com.evsavio.android.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.evsavio.android.Host;
import com.evsavio.android.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The installer screens, started as BankActivity starts them, with the market session stand-in.
 * The host adds the Google accounts and sends PACKAGE_ADDED.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    /**
     * The package the installer is asked to install; a successful result must name it as
     * package:com.example.game.
     */
    private static final String GAME = "com.example.game";

    @Before
    public void setUp() {
        AndroidMarketSession.reset();
    }

    /**
     * Adds a Google-type account with a token of the installer's token type; an empty token makes
     * the sign-in fail.
     */
    private static Account addAccount(String name, String token) {
        Account account = new Account(name, AbstractAppInstallActivity.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(Host.app());
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, AbstractAppInstallActivity.AUTH_TOKEN_TYPE, token);
        return account;
    }

    /**
     * Built as BankActivity builds it: the package goes in a package: URI, and the payload bundle
     * must come back unchanged in the result.
     */
    private static ActivityController<AppInstallActivity> startInstaller(boolean auto) {
        Bundle payload = new Bundle();
        payload.putString("redemptionUrl", "http://127.0.0.1:18480/redeem");
        Intent intent = new Intent(Host.app(), AppInstallActivity.class)
                .setData(Uri.fromParts("package", GAME, null))
                .putExtra(AppInstallActivity.EXTRA_INSTALL_AUTOMATICALLY, auto)
                .putExtra(AppInstallActivity.EXTRA_RESULT_PAYLOAD, payload);
        // setup() brings the activity to resumed, so the installer's first step has already run
        // when this returns.
        return Robolectric.buildActivity(AppInstallActivity.class, intent).setup();
    }

    /**
     * The package is registered before PACKAGE_ADDED is sent, and the main looper is idled so the
     * receiver runs before the next assert.
     */
    private static void packageAdded(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(Host.app().getPackageManager()).installPackage(info);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the active dialog is of the given type; the type's simple name labels the
     * failure if it never appears.
     */
    private static DialogFragment awaitDialog(final AbstractAppInstallActivity activity, final Class<?> type)
            throws Exception {
        assertTrue(type.getSimpleName(), Host.await(() -> type.isInstance(activity.dialogManager.getActiveDialog())));
        return activity.dialogManager.getActiveDialog();
    }

    /**
     * Idling after the click lets the dialog's handler and any step it posts run before the test
     * goes on.
     */
    private static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void clickItem(DialogFragment dialog, int item) {
        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Success means finishing with RESULT_OK, the package URI as data and the original payload
     * handed back.
     */
    private static void assertInstalled(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("package:" + GAME, result.getDataString());
        assertEquals("http://127.0.0.1:18480/redeem",
                result.getBundleExtra(AppInstallActivity.EXTRA_RESULT_PAYLOAD).getString("redemptionUrl"));
    }

    @Test
    public void theMarketPageInstallReturnsOkOnPackageAdded() {
        AppInstallActivity installer = startInstaller(false).get();
        // Without automatic install, the market details page is opened and a progress prompt waits
        // for the package.
        assertEquals("market://details?id=" + GAME, shadowOf(Host.app()).getNextStartedActivity().getDataString());
        assertTrue(installer.dialogManager.getActiveDialog() instanceof AbstractAppInstallActivity.ProgressPromptDialog);
        // A PACKAGE_ADDED for another package must not finish the installer.
        packageAdded("com.example.other");
        assertFalse(installer.isFinishing());
        packageAdded(GAME);
        assertInstalled(installer);
    }

    @Test
    public void withNoMarketAppTheInstallerFinishes() {
        // With checkActivities on, starting an activity that nothing resolves fails, as when no
        // market app is present.
        shadowOf(Host.app()).checkActivities(true);
        AppInstallActivity installer = startInstaller(false).get();
        assertTrue(installer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
    }

    @Test
    public void anAutomaticInstallSignsInAndInstallsOnTheOneDevice() throws Exception {
        final Account account = addAccount("player@example.com", "token-1");
        final AppInstallActivity installer = startInstaller(true).get();
        assertTrue(Host.await(() -> AndroidMarketSession.getInstallRequests().contains(GAME + " on this-handset")));
        awaitDialog(installer, AbstractAppInstallActivity.ProgressPromptDialog.class);
        packageAdded(GAME);
        assertInstalled(installer);
        // The chosen account and device are stored for later background installs.
        android.content.SharedPreferences stored = Host.app().getSharedPreferences(
                "com.evsavio.android.installer.AppInstallPreferences", 0);
        assertEquals(account.name, stored.getString("account.name", null));
        assertEquals("this-handset", stored.getString("deviceId", null));
    }

    @Test
    public void severalAccountsAndDevicesAreChosenInTheirDialogs() throws Exception {
        addAccount("first@example.com", "token-1");
        addAccount("second@example.com", "token-2");
        Map<String, String> devices = new LinkedHashMap<String, String>();
        devices.put("tablet", "Tablet");
        devices.put("phone", "Phone");
        // Inserted as tablet then phone; the dialog sorts by name, so item 0 is Phone.
        AndroidMarketSession.setDevices(devices);
        AppInstallActivity installer = startInstaller(true).get();
        // With two accounts the account dialog appears; item 1 is the second account added.
        clickItem(awaitDialog(installer, AbstractAppInstallActivity.SelectAccountDialog.class), 1);
        assertEquals("second@example.com", installer.selectedAccount.name);
        DialogFragment deviceDialog = awaitDialog(installer, AppInstallActivity.SelectDeviceDialog.class);
        clickItem(deviceDialog, 0);
        assertTrue("sorted by name", Host.await(() ->
                AndroidMarketSession.getInstallRequests().contains(GAME + " on phone")));
    }

    @Test
    public void noDevicesAndIncompatibleDevicesShowTheirPrompts() throws Exception {
        addAccount("player@example.com", "token-1");
        // No devices gives the no-devices prompt, and its neutral button ends the installer.
        AndroidMarketSession.setDevices(Collections.<String, String>emptyMap());
        AppInstallActivity noDevices = startInstaller(true).get();
        click(awaitDialog(noDevices, AppInstallActivity.NoDevicesDialog.class), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(noDevices.isFinishing());

        Map<String, String> devices = new LinkedHashMap<String, String>();
        devices.put("phone", "Phone");
        devices.put("watch", "Watch");
        AndroidMarketSession.setDevices(devices);
        // Picking the incompatible device shows a prompt whose positive button returns to the
        // device list.
        AndroidMarketSession.setIncompatibleDevices(Collections.singleton("watch"));
        AppInstallActivity installer = startInstaller(true).get();
        clickItem(awaitDialog(installer, AppInstallActivity.SelectDeviceDialog.class), 1);
        click(awaitDialog(installer, AppInstallActivity.IncompatibleDeviceDialog.class), DialogInterface.BUTTON_POSITIVE);
        clickItem(awaitDialog(installer, AppInstallActivity.SelectDeviceDialog.class), 0);
        assertTrue(Host.await(() -> AndroidMarketSession.getInstallRequests().contains(GAME + " on phone")));
        assertFalse(AndroidMarketSession.getInstallRequests().contains(GAME + " on watch"));
    }

    @Test
    public void aClosedSessionRetriesTheSignInOnceThenShowsTheError() throws Exception {
        // An empty token gets the sign-in rejected; after its one retry the sign-in error dialog
        // shows.
        Account account = addAccount("player@example.com", "");
        AppInstallActivity installer = startInstaller(true).get();
        DialogFragment error = awaitDialog(installer, AppInstallActivity.ErrorSigningInDialog.class);
        // The rejected token must be invalidated, or a retry would send it again.
        assertNull("the rejected token was invalidated",
                AccountManager.get(Host.app()).peekAuthToken(account, AbstractAppInstallActivity.AUTH_TOKEN_TYPE));

        // A fresh token is stored before retrying so the second attempt succeeds.
        AccountManager.get(Host.app()).setAuthToken(account, AbstractAppInstallActivity.AUTH_TOKEN_TYPE, "token-2");
        click(error, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.await(() -> AndroidMarketSession.getInstallRequests().contains(GAME + " on this-handset")));
    }

    @Test
    public void aFailedInstallShowsTheErrorWithRetry() throws Exception {
        addAccount("player@example.com", "token-1");
        // While installs fail the error dialog shows; the flag is cleared before retry so the next
        // attempt goes through.
        AndroidMarketSession.setInstallFails(true);
        AppInstallActivity installer = startInstaller(true).get();
        DialogFragment error = awaitDialog(installer, AppInstallActivity.InstallErrorDialog.class);
        AndroidMarketSession.setInstallFails(false);
        click(error, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.await(() -> AndroidMarketSession.getInstallRequests().contains(GAME + " on this-handset")));
    }

    @Test
    public void theInstallStateSurvivesARecreation() throws Exception {
        Account account = addAccount("player@example.com", "token-1");
        ActivityController<AppInstallActivity> controller = startInstaller(true);
        assertTrue(Host.await(() -> AndroidMarketSession.getInstallRequests().size() == 1));
        awaitDialog(controller.get(), AbstractAppInstallActivity.ProgressPromptDialog.class);
        // After recreation the account, token and progress prompt must come back without a second
        // install request.
        controller.recreate();
        AppInstallActivity recreated = controller.get();
        assertEquals(account, recreated.selectedAccount);
        assertEquals("token-1", recreated.authToken);
        awaitDialog(recreated, AbstractAppInstallActivity.ProgressPromptDialog.class);
        packageAdded(GAME);
        assertInstalled(recreated);
        assertEquals("no second install request", 1, AndroidMarketSession.getInstallRequests().size());
        assertEquals(account.name, Host.app().getSharedPreferences(
                "com.evsavio.android.installer.AppInstallPreferences", 0).getString("account.name", null));
    }

    @Test
    public void theBackgroundInstallReusesTheStoredAccountAndDevice() throws Exception {
        addAccount("first@example.com", "token-1");
        addAccount("player@example.com", "token-2");
        // With account and device stored, the background installer needs no dialog; commit writes
        // before the activity starts.
        Host.app().getSharedPreferences("com.evsavio.android.installer.AppInstallPreferences", 0).edit()
                .putString("account.name", "player@example.com").putString("deviceId", "tablet").commit();
        // No package is given, so the default app package is installed on the stored device.
        final BackgroundAppInstallActivity installer = Robolectric.buildActivity(BackgroundAppInstallActivity.class,
                new Intent(Host.app(), BackgroundAppInstallActivity.class)
                        .putExtra(BackgroundAppInstallActivity.EXTRA_REDEMPTION_URL, "http://127.0.0.1:18480/redeem"))
                .setup().get();
        assertTrue(Host.await(() -> AndroidMarketSession.getInstallRequests()
                .contains(AbstractAppInstallActivity.DEFAULT_APP_PACKAGE_NAME + " on tablet")));
        assertNull("no prompts", installer.dialogManager.getActiveDialog());
        assertEquals("player@example.com", installer.selectedAccount.name);
        assertEquals("http://127.0.0.1:18480/redeem", installer.getCommonEventData().getString("redemptionUrl"));
        packageAdded(AbstractAppInstallActivity.DEFAULT_APP_PACKAGE_NAME);
        assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
        assertEquals("package:" + AbstractAppInstallActivity.DEFAULT_APP_PACKAGE_NAME,
                shadowOf(installer).getResultIntent().getDataString());
    }

    @Test
    public void thePermissionsPromptListsLabelsUnderTheirGroupsSorted() {
        // One group with two permissions; its labels are joined with ", " in label order, not in
        // the order requested.
        PermissionGroupInfo network = new PermissionGroupInfo();
        network.name = "group.network";
        network.nonLocalizedLabel = "Network";
        shadowOf(Host.app().getPackageManager()).addPermissionGroupInfo(network);
        for (String[] permission : new String[][] {
                {"perm.internet", "Full internet access"}, {"perm.wifi", "View Wi-Fi"}}) {
            PermissionInfo info = new PermissionInfo();
            info.name = permission[0];
            info.nonLocalizedLabel = permission[1];
            info.group = network.name;
            shadowOf(Host.app().getPackageManager()).addPermissionInfo(info);
        }
        Intent intent = new Intent(Host.app(), AcceptPermissionsActivity.class)
                .putExtra(AcceptPermissionsActivity.EXTRA_PERMISSION_NAMES,
                        new String[] {"perm.wifi", " ", "perm.internet", "perm.unknown"});
        AcceptPermissionsActivity prompt =
                Robolectric.buildActivity(AcceptPermissionsActivity.class, intent).setup().get();
        ListView list = (ListView) prompt.findViewById(R.id.pc_installer_permission_prompt_permission_list);
        // Row 0 is the header, so the groups start at position 1.
        assertEquals("header and two groups", 3, list.getAdapter().getCount());
        assertEquals("Network", rowText(list, 1, R.id.pc_installer_permission_list_item_label));
        assertEquals("Full internet access, View Wi-Fi",
                rowText(list, 1, R.id.pc_installer_permission_list_item_permissions_list));
        assertEquals("Other", rowText(list, 2, R.id.pc_installer_permission_list_item_label));
        assertEquals("perm.unknown", rowText(list, 2, R.id.pc_installer_permission_list_item_permissions_list));

        // Accept finishes with RESULT_OK; cancel and back each finish a fresh instance with
        // RESULT_CANCELED.
        prompt.onAccept(null);
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        AcceptPermissionsActivity cancelled =
                Robolectric.buildActivity(AcceptPermissionsActivity.class, intent).setup().get();
        cancelled.onCancel(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        AcceptPermissionsActivity backed =
                Robolectric.buildActivity(AcceptPermissionsActivity.class, intent).setup().get();
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).getResultCode());
    }

    /**
     * The row is built through the adapter, so it needs no layout pass or scrolling.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
