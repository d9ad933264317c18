/*
 * Forwards the activity's lifecycle callbacks to an ActivityTaskManager, so task results wait
 * while the activity is stopped or has saved its state. The manager is created only when a
 * subclass first calls getTaskManager; until then every callback skips it.
 */
package com.evsavio.android.app;

import android.os.Bundle;

public class FragmentActivityWithTasks extends PatchedFragmentActivity {
    private ActivityTaskManager taskManager;
    
    @Override
    protected void onStart() {
        super.onStart();
        
        if (taskManager != null) {
            taskManager.onStart();
        }
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        
        if (taskManager != null) {
            taskManager.onPostResume();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (taskManager != null) {
            // Called after super, so results are held back once state has been saved.
            taskManager.onSaveInstanceState();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        if (taskManager != null) {
            taskManager.onStop();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (taskManager != null) {
            taskManager.onDestroy();
        }
    }
    
    /**
     * The concrete subclass name becomes the manager's name, which getExecutor puts into the
     * executor's name string.
     */
    protected ActivityTaskManager getTaskManager() {
        if (taskManager == null) {
            taskManager = new ActivityTaskManager(
                    getClass().getName());
        }
        
        return taskManager;
    }
}
