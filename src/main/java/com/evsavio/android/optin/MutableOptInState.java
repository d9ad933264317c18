package com.evsavio.android.optin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evsavio.android.json.JsonUtils;
import com.evsavio.android.util.ArgumentUtils;
import com.evsavio.android.util.ExceptionLoggingRunnable;
import com.evsavio.android.util.ThreadUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OptInState implementation wrapping sets/gets around a backing JSON object.
 * State variables set through an instance of this class persist across instantiations.
 * Additionally, state changes are signaled through change listeners implementing
 * the {@link ChangeListener} interface.
 */
public class MutableOptInState implements OptInState {
  /**
   * These keys name fields of the one JSON object persisted under preferencesKey; renaming one
   * orphans stored values.
   */
  public final static String STATE_KEY_RESPONSE_JSON = "responseJson";
  public final static String STATE_KEY_DISPLAY_COUNT = "displayCount";
  public final static String STATE_KEY_LAUNCHES_SINCE_LAST_DISPLAY = "launchesSinceLastDisplay";
  public final static String STATE_KEY_DISMISSAL_COUNT = "dismissalCount";
  public final static String STATE_KEY_LAUNCHES_SINCE_LAST_DISMISSAL = "launchesSinceLastDismissal";
  public final static String STATE_KEY_PENDING_OPT_IN_PROMPT = "pendingOptInPrompt";

  /**
   * The key within the state object that rejection history entries live under.
   */
  public final static String STATE_KEY_REJECTION_HISTORY = "rejectionHistory";
  
  /** 
   * Listener interface for changes to the state. When one of the
   * mutators is called on the underlying JSON object maintained by an
   * {@link OptInState} instance, these change listeners are invoked.
   */
  public static interface ChangeListener {
    
    /**
     * Called when any of the state's properties is modified.
     */
    public void onChange(String key, Object oldValue, Object newValue);
  }
  
  /**
   * The context we're running in.
   */
  private final Context context;
  
  /**
   * The preferences file used for persistence.
   */
  private final String preferencesName;

  /**
   * The name of the key within our preferences that holds our entire state.
   */
  private final String preferencesKey;

  /**
   * Set of change listeners to be notified of changes to the mutable state.
   */
  private final Set<ChangeListener> changeListeners;
  
  /**
   * The state backing object.
   */
  private JSONObject state;
  
  /**
   * Constructs a new state with the provided preferences attributes.
   * Note that the {@link #initialize()} method must be called before this
   * object is used.
   */
  public MutableOptInState(Context context, String preferencesName, String preferencesKey) {
    ArgumentUtils.assertNotNull("context", context);
    ArgumentUtils.assertNotEmpty("preferencesName", preferencesName);
    ArgumentUtils.assertNotEmpty("preferencesKey", preferencesKey);
    this.context = context;
    this.preferencesName = preferencesName;
    this.preferencesKey = preferencesKey;
    this.changeListeners = new HashSet<ChangeListener>();
    // Assigning under the lock publishes the object to other threads that read state only while
    // synchronized.
    synchronized (this) {
      this.state = new JSONObject();
    }
  }
  
  /**
   * Loads persisted state into memory. This method must be called prior to
   * performing any operations on this object.
   */
  public void initialize() throws IOException {
    SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    String json = preferences.getString(preferencesKey, null);
    loadFromJson(json);
  }
  
  void loadFromJson(String json) throws IOException {
    // No stored state leaves the empty object in place, as on a first run.
    if (json == null) return;
    
    try {
      JSONObject deserializedState = new JSONObject(json);
      
      // copy over the keys in the deserialized object iff they do not
      // exist in our current state. note that the values must be handled
      // like this so that the change listeners are fired
      Iterator<?> it = deserializedState.keys();
      while (it.hasNext()) {
        String key = (String) it.next();
        synchronized (this) {
          // Keys already set in memory before initialize win over persisted ones, and going
          // through put fires listeners for each loaded key.
          if (!state.has(key)) put(key, deserializedState.get(key));
        }
      }
      
    } catch (JSONException e) {
      throw new IOException("JSONException deserializing state [" + json + "]: " + e.getMessage());
    }
  }
  
  void persist() {
    SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor = preferences.edit();
    prefsEditor.putString(preferencesKey, serialize());
    // commit blocks until the write finishes, which is why persist is called from a background
    // thread.
    prefsEditor.commit();
  }
  
  private synchronized String serialize() {
    return state.toString();
  }
  
  /**
   * Sets a value in the JSON object backing this state object, persisting
   * changes after the set.
   */
  protected void put(String key, Object value) {
    // Null is rejected because it would write a key holding null; storing Java null through put
    // removes the key instead.
    if (value == JSONObject.NULL) throw new IllegalArgumentException("JSONObject.NULL");
    
    // set the value within our local object
    Object oldValue;
    try {
      synchronized (this) {
        oldValue = state.opt(key);
        state.put(key, value);
      }
    } catch (JSONException e) {
      throw new RuntimeException("Invalid JSON: key [" + key + "] value [" + value + "]", e);
    }
    
    // fire the change event if there was a change
    if (!JsonUtils.equals(oldValue, value)) {
      Set<ChangeListener> localListeners;
      
      // copy the set of listeners so they are notified outside the lock
      synchronized (this) {
        // Listeners run outside the lock on a copy, so one may register or unregister without a
        // concurrent modification error.
        localListeners = new HashSet<ChangeListener>(changeListeners);
      }
      
      //  notify each listener in the set
      for (ChangeListener listener : localListeners) {
        listener.onChange(key, oldValue, value);
      }
      
      // persist the updated state on a background thread
      ThreadUtils.runOnBackgroundThread(new ExceptionLoggingRunnable("MutableOptInState") {
        @Override
        public void runWithErrors() {
          persist();
        }
      });
    }
  }
  
  /** 
   * Checks if the user responded to a previous opt-in request indicating
   * that they wish to opt in.
   * @see com.evsavio.android.optin.OptInState#getHasOptedIn()
   */
  public boolean getHasOptedIn() {
    OptInResponse responseData = getResponse();
    return (responseData != null) && responseData.getOptedIn();
  }
  
  /** 
   * Checks if the user responded to a previous opt-in request indicating
   * that they do not wish to opt in.
   * 
   * @see com.evsavio.android.optin.OptInState#getHasOptedOut()
   */
  public boolean getHasOptedOut() {
    OptInResponse responseData = getResponse();
    return (responseData != null) && !responseData.getOptedIn();
  }
  
  /**
   * Checks if the user has responded to the opt-in dialog.
   */
  public boolean getHasResponded() {
    OptInResponse responseData = getResponse();
    return (responseData != null);
  }
  
  /**
   * Returns the response data associated with the most recent opt-in
   * response dialog, or null if there is no such response data.
   */
  public OptInResponse getResponse() {
    JSONObject json;
    synchronized (this) {
      json = state.optJSONObject(STATE_KEY_RESPONSE_JSON);
    }
    return (json == null) ? null : new OptInResponse(json);
  }
  
  /**
   * Sets the JSON object containing response data from the most recent opt-in response dialog.
   */
  public void setResponse(OptInResponse responseData) {
    put(STATE_KEY_RESPONSE_JSON, responseData.toJson());
  }
  
  /** @see {@link OptInState#peekRejectionHistory() */
  public OptInResponse peekRejectionHistory() {
    JSONObject rejectionJson;
    try {
      synchronized (this) {
        // The head entry at index 0 is the oldest push, since pushes append to the end.
        JSONArray history = (JSONArray) state.opt(STATE_KEY_REJECTION_HISTORY);
        rejectionJson = (history == null || history.length() == 0) ?
            null : history.getJSONObject(0);
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    
    return (rejectionJson == null) ? null : new OptInResponse(rejectionJson);
  }
  
  /** @see {@link OptInState#pushRejectionHistoryItem(OptInResponse)} */
  public void pushRejectionHistoryItem(OptInResponse item) {
    if (item == null) throw new NullPointerException("item cannot be null");
    JSONObject itemJson = item.toJson();
    if (itemJson == JSONObject.NULL) throw new IllegalArgumentException(
        "item's JSON representation cannot be JSONObject.NULL");
    
    synchronized (this) {
      JSONArray array = (JSONArray) state.opt(STATE_KEY_REJECTION_HISTORY);
      // A copy is extended and put back, so put() sees the change and fires listeners and
      // persistence.
      JSONArray copy = new JSONArray();
      for (int i = 0; (array != null) && (i < array.length()); i++) copy.put(array.opt(i));
      copy.put(itemJson);
      put(STATE_KEY_REJECTION_HISTORY, copy);
    }
  }
  
  /** @see {@link OptInState#removeRejectionHistoryItemsFromHead(int)} */
  public void removeRejectionHistoryItemsFromHead(int nItems) {
    // Zero or negative counts are refused.
    if (nItems < 1) throw new IllegalArgumentException("Number of items must be positive");
    
    try {
      synchronized (this) {
        // create a new array that has part of the history chopped off
        JSONArray oldArray = (JSONArray) state.opt(STATE_KEY_REJECTION_HISTORY);
        if (oldArray == null) {
          throw new NullPointerException("The history has not been initialized");
        }
        
        // make sure we don't overrun
        int length = oldArray.length();
        // Removing exactly the whole history is allowed and leaves an empty array.
        if (length - nItems < 0) {
          throw new ArrayIndexOutOfBoundsException(
              "Number of items [" + nItems + "] exceeds history length [" + length + "]");
        }
        
        
        JSONArray newArray = new JSONArray();
        for (int i = nItems; i < length; i++) {
          newArray.put(oldArray.get(i));
        }
        
        // set the new array in the persistent state
        put(STATE_KEY_REJECTION_HISTORY, newArray);
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Gets the total # of times that the opt-in dialog has been displayed.
   */
  public synchronized int getDisplayCount() {
    return state.optInt(STATE_KEY_DISPLAY_COUNT, 0);
  }
  
  /**
   * Increments the count of times the opt-in dialog has been displayed.
   * <strong>MUST BE CALLED FROM MAIN THREAD</strong>
   */
  public void incrementDisplayCount() {
    ThreadUtils.assertExecutingOnMainThread();
    // Read then write is not atomic here; the main-thread rule keeps increments from racing each
    // other.
    put(STATE_KEY_DISPLAY_COUNT, getDisplayCount() + 1); 
  }
  
  /**
   * Gets the total # of launches since the last time the opt-in dialog has been displayed.
   */
  public synchronized int getLaunchesSinceLastDisplay() {
    return state.optInt(STATE_KEY_LAUNCHES_SINCE_LAST_DISPLAY, 0);
  }
  
  /**
   * Increments the count of launches since the last time the opt-in dialog was displayed.
   */
  public synchronized void incrementLaunchesSinceLastDisplay() {
    // This variant is synchronized rather than tied to the main thread, so concurrent increments
    // are not lost.
    put(STATE_KEY_LAUNCHES_SINCE_LAST_DISPLAY, getLaunchesSinceLastDisplay() + 1);
  }
  
  /**
   * Resets the count of launches since the last time the opt-in dialog was displayed.
   * <strong>MUST BE CALLED FROM MAIN THREAD</strong>
   */
  public void resetLaunchesSinceLastDisplay() {
    ThreadUtils.assertExecutingOnMainThread();
    put(STATE_KEY_LAUNCHES_SINCE_LAST_DISPLAY, 0);
  }
  
  /**
   * Gets the total # of times that the opt-in dialog has been dismissed.
   */
  public synchronized int getDismissalCount() {
    return state.optInt(STATE_KEY_DISMISSAL_COUNT, 0);
  }
  
  /**
   * Increments the count of times the opt-in dialog has been dismissed.
   * <strong>MUST BE CALLED FROM MAIN THREAD</strong>
   */
  public void incrementDismissalCount() {
    ThreadUtils.assertExecutingOnMainThread();
    put(STATE_KEY_DISMISSAL_COUNT, getDismissalCount() + 1); 
  }
  
  /**
   * Gets the total # of launches since the last time the opt-in dialog has been dismissed.
   */
  public synchronized int getLaunchesSinceLastDismissal() {
    return state.optInt(STATE_KEY_LAUNCHES_SINCE_LAST_DISMISSAL, 0);
  }
  
  /**
   * Increments the count of launches since the last time the opt-in dialog was dismissed.
   */
  public synchronized void incrementLaunchesSinceLastDismissal() {
    put(STATE_KEY_LAUNCHES_SINCE_LAST_DISMISSAL, getLaunchesSinceLastDismissal() + 1);
  }
  
  /**
   * Resets the count of launches since the last time the opt-in dialog was dismissed.
   * <strong>MUST BE CALLED FROM MAIN THREAD</strong>
   */
  public void resetLaunchesSinceLastDismissal() {
    ThreadUtils.assertExecutingOnMainThread();
    put(STATE_KEY_LAUNCHES_SINCE_LAST_DISMISSAL, 0);
  }

  /**
   * Gets an opt-in to be displayed on next launch.
   */
  public OptIn getPendingOptInPrompt() {
    String serializedJson;
    synchronized (this) {
      // The prompt is stored as a JSON string, not a nested object, and parsed on every read.
      serializedJson = state.optString(STATE_KEY_PENDING_OPT_IN_PROMPT, null);
    }
    
    if (serializedJson != null) {
      try {
        JSONObject jsonParsed = new JSONObject(serializedJson);
        return OptIn.fromJson(jsonParsed);
      } catch (JSONException e) {
        Log.e("MutableOptInState", "Error deserializing opt in from JSON: " + serializedJson, e);
        // An unparseable stored prompt reads as absent rather than throwing.
        return null;
      }
    }
    return null;
  }

  /**
   * Sets an opt-in to display on next launch, or clears it when null.
   */
  public void setPendingOptInPrompt(OptIn promptToSet) {
    try {
      put(STATE_KEY_PENDING_OPT_IN_PROMPT,
          (promptToSet == null) ? null : OptIn.toJson(promptToSet).toString());
    } catch (JSONException e) {
      Log.e("MutableOptInState", "Error serializing opt in to JSON", e);
    }
  }

  /**
   * Clears the pending opt-in if it is equal to the specified one.
   */
  public void compareAndResetPendingOptInPrompt(OptIn promptToReset) throws JSONException {
    JSONObject jsonToCompare = OptIn.toJson(promptToReset);
    // Holding the lock across the compare and the clear keeps another setter from slipping in
    // between.
    synchronized (this) {
      String serialized = state.optString(STATE_KEY_PENDING_OPT_IN_PROMPT, null);
      if (serialized != null) {
        JSONObject jsonToReset = new JSONObject(serialized);
        // if the previous pending prompt is the one specified
        if (JsonUtils.equals(jsonToCompare, jsonToReset)) {
          setPendingOptInPrompt(null);
        }
      }
    }
  }

  /**
   * Registers a change listener for this object.
   */
  public synchronized void registerChangeListener(ChangeListener changeListener) {
    changeListeners.add(changeListener);
  }
  
  /**
   * Unregisters a change listener against this object.
   */
  public synchronized void unregisterChangeListener(ChangeListener changeListener) {
    changeListeners.remove(changeListener);
  }
}
