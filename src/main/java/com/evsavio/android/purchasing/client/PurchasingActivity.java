/*
 * Runs one purchase for an app id and an item id passed as intent extras. On creation it asks the
 * remote service, through a PurchasingRequestExecutor run by the task manager, for a
 * PendingIntent, and shows a non-cancelable progress dialog while it waits. It then launches that
 * intent's sender for a result. The activity passes on whatever code the launched screen returns
 * and finishes at once; any error is logged and the activity finishes without setting a result. A
 * saved flag stops a recreated activity from starting the purchase again once the sender has been
 * launched.
 */
package com.evsavio.android.purchasing.client;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.evsavio.android.R;
import com.evsavio.android.app.DialogManager;
import com.evsavio.android.app.FragmentActivityWithTasks;
import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;
import com.evsavio.android.util.AsyncTask;

public class PurchasingActivity extends FragmentActivityWithTasks {
    public static final String INTENT_EXTRA_ITEM_ID = "appId";
    public static final String INTENT_EXTRA_APP_ID = "itemId";

    public static final int RESULT_UNKNOWN = Activity.RESULT_FIRST_USER;

    private PurchasingRequestExecutor requestExecutor;
    private DialogManager dialogManager;
    private ResourceIdentifierResolver resolver;

    private String appId;
    private String itemId;
    /**
     * This flag becomes true only after the intent sender has been started, and it is the only
     * purchase state kept across recreation.
     */
    private boolean purchaseInitiated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing intent, missing extras or a missing id fails fast with a NullPointerException,
        // so the remote call never receives a null id.
        if (intent == null) {
            throw new NullPointerException("intent cannot be null");
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            throw new NullPointerException("intent extras cannot be null");
        }

        appId = extras.getString(INTENT_EXTRA_APP_ID);
        if (appId == null) {
            throw new NullPointerException("intent extra ["+INTENT_EXTRA_APP_ID+"] cannot be null");
        }

        itemId = extras.getString(INTENT_EXTRA_ITEM_ID);
        if (itemId == null) {
            throw new NullPointerException("intent extra ["+INTENT_EXTRA_ITEM_ID+"] cannot be null");
        }

        // Each activity instance builds its own executor, and onDestroy shuts it down again.
        requestExecutor = new PurchasingRequestExecutor(this);

        dialogManager = new DialogManager(getSupportFragmentManager());
        resolver = ResourceIdentifierResolverFactory.getResolver(this);

        // With no saved state, or with no stored key, the flag stays false and a fresh purchase
        // starts.
        if (savedInstanceState != null) {
            purchaseInitiated = savedInstanceState.getBoolean("purchaseInitiated");
        }

        if (!purchaseInitiated) {
            startPurchase();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only true is stored, because an absent key reads back as false.
        if (purchaseInitiated) {
            outState.putBoolean("purchaseInitiated", purchaseInitiated);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestExecutor.shutdown();
    }

    /**
     * The remote call runs as a task of the activity's task manager, and the progress dialog is
     * shown right after the task is queued.
     */
    private void startPurchase() {
        getTaskManager().executeTask(new AsyncTask.Delegate<PendingIntent>(true) {
            @Override
            public PendingIntent invoke() throws Throwable {
                return requestExecutor.execute(new PurchasingRequestExecutor.PurchaseItemRequest(appId, itemId));
            }

            @Override
            public void onSuccess(PendingIntent result) {
                try {
                    // A null PendingIntent is turned into an exception so that it takes the same
                    // error path as a failed call.
                    if (result == null) {
                        throw new NullPointerException("intent cannot be null");
                    }

                    // The sender is launched with request code 0, no fill-in intent and no flags;
                    // its outcome arrives in onActivityResult.
                    startIntentSenderForResult(result.getIntentSender(), 0, null, 0, 0, 0);

                    // The flag is set only after the launch succeeds, so a failed launch leaves it
                    // false.
                    purchaseInitiated = true;
                } catch (Throwable thr) {
                    handleError(thr);
                }
            }

            @Override
            public void onError(Throwable thr) {
                handleError(thr);
            }
        });

        showProgress(resolver.resolveString("pc_purchasing_progress_dialog_connecting_message",
                R.string.pc_purchasing_progress_dialog_connecting_message));
    }

    /**
     * Finishing without calling setResult gives the caller the default canceled result.
     */
    private void handleError(Throwable thr) {
        Log.e("PurchasingActivity", "Error completing purchase", thr);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The launched screen's result code is passed through unchanged, and requestCode is not
        // checked because the code here starts only one request.
        setResult(resultCode);
        finish();
    }

    /**
     * An active progress dialog is reused by updating its text; otherwise a new one is created and
     * shown through the dialog manager.
     */
    private void showProgress(int resId) {
        String message = getString(resId);

        DialogFragment dialog = dialogManager.getActiveDialog();

        if (dialog != null && dialog instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) dialog).setMessage(message);
        } else {
            dialog = ProgressDialogFragment.newInstance(message);
            dialogManager.showDialog(dialog);
        }
    }

    /**
     * Keeps its message in its arguments and its saved state so that a recreated fragment shows
     * the same text; back and outside touches cannot dismiss it.
     */
    protected static class ProgressDialogFragment extends DialogFragment {
        private String message;

        public static ProgressDialogFragment newInstance(String message) {
            ProgressDialogFragment fragment = new ProgressDialogFragment();

            Bundle arguments = new Bundle();
            arguments.putString("message", message);
            fragment.setArguments(arguments);

            return fragment;
        }

        public ProgressDialogFragment() {
            super();
            setCancelable(false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // After recreation the saved state wins over the arguments, because it holds the
            // latest text given to setMessage.
            Bundle bundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;

            message = bundle.getString("message");
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("message", message);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = ProgressDialog.show(getActivity(), null, message);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public ProgressDialog getDialog() {
            return (ProgressDialog) super.getDialog();
        }

        /**
         * Updates both the stored text, so that it survives recreation, and the visible dialog.
         */
        public void setMessage(String message) {
            this.message = message;
            getDialog().setMessage(message);
        }
    }
}
