package com.evsavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsavio.standin.BackendStandIn;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The older request executor and settings, which the older integration still uses.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderApiTest {
    @Test
    public void submitApiRequestPostsWithTheAppIdAndHandsOnTheJson() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        final AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        final AtomicBoolean done = new AtomicBoolean();
        // The callbacks only record what they receive; the asserts wait for the completion
        // runnable before reading them.
        new APIRequestExecutor(true).submitAPIRequest("older-app", backend.getBaseUrl() + "/v1/sessions",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("install_id", "42")),
                new ErrorHandler() {
                    public void handleError(Throwable e) {
                        error.set(e);
                    }
                },
                new JSONResponseHandler() {
                    public void handleResponse(JSONObject json) {
                        answer.set(json);
                    }
                },
                new Runnable() {
                    public void run() {
                        done.set(true);
                    }
                });
        // If done is never set, await returns false, so a hang fails here instead of passing
        // quietly.
        assertTrue(Host.await(done::get));
        assertNull(error.get());
        assertEquals(0, answer.get().length());
        // The body must carry the given pair form-encoded, as install_id=42, in exactly one POST.
        assertEquals(1, backend.countRequests("POST /v1/sessions", "install_id=42"));
    }

    @Test
    public void settingsTakeTheirDefaultsOrTheGivenProperties() {
        PCSettings defaults = PCSettings.createInstance(Host.app());
        assertFalse(defaults.isDebugEnabled());
        // With no properties given, debug is off, the default API URL is used and the null-email
        // value is empty.
        assertEquals("https://api.evsavio.com", defaults.getAPIURL());
        assertEquals("", defaults.getNullEmailValue());

        Properties properties = new Properties();
        properties.setProperty("debug", "1");
        properties.setProperty("apiURL", "http://127.0.0.1:18480");
        properties.setProperty("testEmail", "tester@example.com");
        PCSettings settings = new PCSettings(properties);
        assertTrue(settings.isDebugEnabled());
        // testEmail becomes the null-email value.
        assertEquals("tester@example.com", settings.getNullEmailValue());
        assertEquals("http://127.0.0.1:18480/bank", settings.getBankURL());
        assertEquals("http://127.0.0.1:18480/v1/sessions", settings.getSessionsURL());
    }
}
