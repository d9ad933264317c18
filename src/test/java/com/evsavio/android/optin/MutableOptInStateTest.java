package com.evsavio.android.optin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsavio.android.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MutableOptInStateTest {
    @Test
    public void everyRejectionIsAnnouncedAndPersistedInOrder() throws Exception {
        // The whole state is stored as one string under optInState in the prefs file.
        final MutableOptInState state = new MutableOptInState(Host.app(), "prefs", "optInState");
        state.initialize();
        final List<String> changes = new ArrayList<String>();
        state.registerChangeListener(new MutableOptInState.ChangeListener() {
            public void onChange(String key, Object oldValue, Object newValue) {
                changes.add(key);
            }
        });
        // Each push announces its change at once; the write to preferences is waited for below.
        state.pushRejectionHistoryItem(new OptInResponse(false, "first"));
        state.pushRejectionHistoryItem(new OptInResponse(false, "second"));
        assertEquals(2, changes.size());

        assertTrue(Host.await(() -> Host.app().getSharedPreferences("prefs", 0)
                .getString("optInState", "").contains("second")));
        // A new instance reading the same key must find both rejections, oldest first.
        MutableOptInState reloaded = new MutableOptInState(Host.app(), "prefs", "optInState");
        reloaded.initialize();
        assertEquals("first", reloaded.peekRejectionHistory().getServerContext());
        // Removing one from the head leaves the later rejection; once none remain, peek gives
        // null.
        reloaded.removeRejectionHistoryItemsFromHead(1);
        assertEquals("second", reloaded.peekRejectionHistory().getServerContext());
        reloaded.removeRejectionHistoryItemsFromHead(1);
        assertEquals(null, reloaded.peekRejectionHistory());
        // Rejections alone do not count as having responded.
        assertFalse(reloaded.getHasResponded());
    }

    @Test
    public void aStoredPromptOfAnUnknownTypeOrWithInvalidPropertiesReadsAsAbsent() throws Exception {
        MutableOptInState state = new MutableOptInState(Host.app(), "prefs", "optInState");
        state.initialize();
        // A prompt of an unknown type, or of a known type with empty properties, reads back as
        // null rather than throwing.
        state.put(MutableOptInState.STATE_KEY_PENDING_OPT_IN_PROMPT, "{\"type\":\"banner\",\"properties\":{}}");
        assertNull(state.getPendingOptInPrompt());
        state.put(MutableOptInState.STATE_KEY_PENDING_OPT_IN_PROMPT, "{\"type\":\"native\",\"properties\":{}}");
        assertNull(state.getPendingOptInPrompt());
    }
}
