/*
 * Tracks one dialog fragment under a fixed tag. Showing a new dialog first removes whatever
 * fragment holds that tag, and lookups go through findFragment, which flushes pending transactions
 * before searching.
 */
package com.evsavio.android.app;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class DialogManager extends FragmentManagementHelper {
    private final String dialogTag = "active_dialog";
    
    public DialogManager(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
    
    public void showDialog(DialogFragment dialog) {
        dismissActiveDialog();
        addFragment(dialog, dialogTag);
    }
    
    public void dismissDialog() {
        dismissDialog(false, null);
    }
    
    /**
     * Unlike dismissActiveDialog, this throws IllegalStateException when no fragment has the tag;
     * the removal can be added to the back stack under the given name.
     */
    public void dismissDialog(boolean addToBackStack, String backStackEntryName) {
        removeFragment(
                findFragment(dialogTag, true), addToBackStack,
                backStackEntryName);
    }
    
    public void dismissActiveDialog() {
        DialogFragment fragment = getActiveDialog();
        
        if (fragment != null) {
            removeFragment(fragment);
        }
    }
    
    /**
     * The cast throws ClassCastException if a non-dialog fragment was added under the same tag.
     */
    public DialogFragment getActiveDialog() {
        return (DialogFragment)findFragment(dialogTag, false);
    }
}
