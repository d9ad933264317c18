/*
 * On re-creation from saved state, commits a transaction that adds and then removes an empty
 * Fragment, so the support FragmentManager has a committed transaction right after onCreate.
 */
package com.evsavio.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class PatchedFragmentActivity extends FragmentActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null) {
            // Commit a transaction that adds and removes a placeholder fragment
            FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();
            // The fragment has a null tag and no container, and it is removed in the same
            // transaction, so it is never shown.
            Fragment fragment = new Fragment();
            transaction.add(fragment, null)
                    .remove(fragment)
                    .commit();
        }
    }
}
