/*
 * Wraps a support FragmentManager with helpers for adding and removing fragments by tag, looking
 * up fragments and back stack entries, and saving and restoring which back stack entry was on top.
 * Lookups and the save and restore pair flush pending transactions first, so they see fragments
 * committed just before. saveBackStack records the top entry's id in a Bundle; restoreBackStack
 * pops back to that id, or clears the stack when no entry was recorded.
 */
package com.evsavio.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * A helper class for managing activity fragments
 */
public class FragmentManagementHelper {
    protected final FragmentManager fragmentManager;
    
    public FragmentManagementHelper(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
    
    public void addFragment(Fragment fragment, String tag) {
        // commit schedules the transaction rather than applying it at once, so a later
        // findFragment relies on executePendingTransactions to see the fragment.
        fragmentManager.beginTransaction().add(fragment, tag).commit();
    }
    
    public int removeFragment(Fragment fragment) {
        return removeFragment(fragment, false, null);
    }
    
    public int removeFragment(Fragment fragment, boolean addToBackStack,
            String backStackEntryName) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        
        if (addToBackStack) {
            transaction.addToBackStack(backStackEntryName);
        }
        
        // Returns the commit identifier, which is the back stack entry id when addToBackStack was
        // set and a negative number otherwise.
        return transaction.commit();
    }
    
    public Fragment findFragment(String tag) {
        return findFragment(tag, false);
    }
    
    public Fragment findFragment(String tag, boolean required) {
        // Flushing first lets a fragment from a transaction committed just before be found.
        fragmentManager.executePendingTransactions();
        
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        
        if (fragment == null && required) {
            throw new IllegalStateException("Fragment with tag [" + tag +
                    "] does not exist");
        }
        
        return fragment;
    }
    
    public FragmentManager.BackStackEntry findBackStackEntryById(int id) {
        return findBackStackEntry(id, null);
    }
    
    public FragmentManager.BackStackEntry findBackStackEntryByTag(String tag) {
        return findBackStackEntry(null, tag);
    }
    
    /**
     * Scans from the top of the stack down, so the most recent match wins; an entry matches on id
     * or on name, whichever is given. If nothing matches, null is returned. Example: with entries
     * named a, b, a from bottom to top, the tag a returns the third entry.
     */
    public FragmentManager.BackStackEntry findBackStackEntry(Integer id, String nameOrTag) {
        for (int i = fragmentManager.getBackStackEntryCount() - 1; i > -1; i--) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            
            if ((id != null && entry.getId() == id) ||
                    (nameOrTag != null && nameOrTag.equals(entry.getName()))) {
                return entry;
            }
        }
        
        return null;
    }
    
    public void saveBackStack(Bundle outState) {
        fragmentManager.executePendingTransactions();
        
        int count = fragmentManager.getBackStackEntryCount();
        boolean backStackHasEntries = (count > 0);
        
        // Both keys must be read back by restoreBackStack under the same names.
        outState.putBoolean("hasBackStackEntries", backStackHasEntries);
        
        if (backStackHasEntries) {
            outState.putInt("backStackTopEntryId",
                    fragmentManager.getBackStackEntryAt(count - 1).getId());
        }
    }
    
    public void restoreBackStack(Bundle inState) {
        fragmentManager.executePendingTransactions();
        
        if (inState.getBoolean("hasBackStackEntries")) {
            // The saved state expects at least one entry, so an empty stack is reported as an
            // error.
            if (fragmentManager.getBackStackEntryCount() == 0) {
                throw new IllegalStateException("Back stack is empty");
            }
            
            // popBackStackImmediate with flags 0 pops every entry above this id and keeps the
            // entry itself. It returns false when nothing was popped, which happens both when the
            // entry is already on top and when it is absent, so the top entry is then checked.
            int id = inState.getInt("backStackTopEntryId");
            
            // Try to pop back up to this entry
            if (!fragmentManager.popBackStackImmediate(id, 0)) {
                // If it didn't work, just make sure the top entry matches
                if (fragmentManager.getBackStackEntryAt(
                        fragmentManager.getBackStackEntryCount() - 1).getId() != id) {
                    throw new IllegalStateException("Back stack entry with " +
                            "id [" + id + "] not found");
                }
            }
        } else {
            // If the back stack should be empty, just pop everything
            fragmentManager.popBackStackImmediate(
                    null/*name*/, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
