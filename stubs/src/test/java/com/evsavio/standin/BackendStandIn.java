/*
 * Stand-in for the SDK's back end, the maker's rewards service (api and events hosts), which
 * can't be had here. A small HTTP server on 127.0.0.1 that keeps its state per device user in
 * memory and computes each answer from the request; see the API table in ../shared/PROJECT.md.
 */
package com.evsavio.standin;

import com.evsavio.android.util.IoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn implements HttpHandler {
    /** The port that the test class path's res/raw/pc_settings names. */
    public static final int PORT = 18480;

    private static BackendStandIn shared;

    private final HttpServer server;
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, User> users = new HashMap<String, User>();
    private String optInDialogType = "native";
    private int nextTransactionId = 1;
    private volatile boolean down;

    static class User {
        final Map<String, Integer> balance = new LinkedHashMap<String, Integer>();
        final Map<String, String> skuByTransaction = new LinkedHashMap<String, String>();
        final Map<String, Boolean> acknowledged = new HashMap<String, Boolean>();
    }

    private BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts the stand-in once per process, or clears the state of the running one. */
    public static synchronized BackendStandIn start() throws IOException {
        if (shared == null) {
            shared = new BackendStandIn(PORT);
        }
        shared.reset();
        return shared;
    }

    public synchronized void reset() {
        requestLog.clear();
        users.clear();
        optInDialogType = "native";
        down = false;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** While down, every request is answered with status 503. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The opt-in prompt that GET sdk_opt_in/dialog offers: "native", "web" or null. */
    public synchronized void setOptInDialogType(String type) {
        optInDialogType = type;
    }

    /** Adds a transaction for the device user, as a purchase in the shop would. */
    public synchronized String addPurchase(String deviceUserKey, String sku) {
        String transactionId = "txn-" + (nextTransactionId++);
        user(deviceUserKey).skuByTransaction.put(transactionId, sku);
        return transactionId;
    }

    public synchronized Map<String, Integer> getBalance(String deviceUserKey) {
        return new HashMap<String, Integer>(user(deviceUserKey).balance);
    }

    public synchronized boolean isAcknowledged(String deviceUserKey, String transactionId) {
        return user(deviceUserKey).acknowledged.containsKey(transactionId);
    }

    public synchronized List<String> getDeviceUserKeys() {
        return new ArrayList<String>(users.keySet());
    }

    /** Each request as "METHOD path params". */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<String>(requestLog);
        }
    }

    /** Counts the requests that start with <b>prefix</b> and hold <b>text</b>. */
    public int countRequests(String prefix, String text) {
        int count = 0;
        for (String line : getRequestLog()) {
            if (line.startsWith(prefix) && line.contains(text)) count++;
        }
        return count;
    }

    public int countRequests(String prefix) {
        return countRequests(prefix, "");
    }

    private User user(String key) {
        User user = users.get(key);
        if (user == null) {
            user = new User();
            users.put(key, user);
        }
        return user;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = IoUtils.inputStreamToString(exchange.getRequestBody(), "UTF-8");
        Map<String, String> params = parse(query);
        params.putAll(parse(body));
        requestLog.add(method + " " + path + " " + params);
        int status = 200;
        String answer;
        String type = "application/json";
        try {
            if (down) {
                status = 503;
                answer = "{}";
            } else if (path.equals("/redeem")) {
                answer = "{}";
            } else if (path.equals("/store") || path.equals("/bank") || path.equals("/notification")
                    || path.equals("/optin")) {
                type = "text/html";
                answer = "<html><body>" + path.substring(1) + "</body></html>";
            } else if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                status = 401;
                answer = "{\"message\":\"missing app id\"}";
            } else {
                JSONObject json = answer(method, path, params);
                if (json == null) {
                    status = 404;
                    json = new JSONObject().put("message", "no such call");
                }
                answer = json.toString();
            }
        } catch (Exception e) {
            status = 500;
            answer = "{\"message\":\"" + e + "\"}";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized JSONObject answer(String method, String path, Map<String, String> params)
            throws Exception {
        String key = params.get("device_user_key");
        String call = method + " " + path;
        if (call.equals("GET /v2/sdk_settings")) {
            return new JSONObject().put("webViewCallbackProxyInfiniteWaitWorkaroundEnabled", false);
        } else if (call.equals("GET /v2/sdk_opt_in/dialog")) {
            return optInDialog();
        } else if (call.equals("POST /v2/sdk_opt_in")) {
            JSONObject answer = new JSONObject().put("dialogRequestDelay", 86400000L);
            if ("true".equals(params.get("optedIn"))) {
                String newKey = UUID.randomUUID().toString();
                user(newKey);
                answer.put("deviceUserKey", newKey);
            }
            return answer;
        } else if (call.equals("POST /log/log") || call.equals("POST /log/sessions")
                || call.equals("POST /v2/apps") || call.equals("POST /v1/sessions")) {
            return new JSONObject();
        } else if (key == null) {
            return null;
        } else if (call.equals("GET /v2/notifications")) {
            boolean rewarded = !user(key).balance.isEmpty();
            return new JSONObject().put("url", rewarded ? getBaseUrl() + "/notification" : JSONObject.NULL);
        } else if (call.equals("POST /v2/rewards")) {
            JSONObject rewards = new JSONObject(params.get("rewards"));
            JSONObject results = new JSONObject();
            User user = user(key);
            for (String id : keys(rewards)) {
                Integer before = user.balance.get(id);
                user.balance.put(id, (before == null ? 0 : before) + rewards.getInt(id));
                results.put(id, "ok");
            }
            return new JSONObject().put("rewards", results);
        } else if (call.equals("GET /v2/vouchers")) {
            User user = user(key);
            boolean all = "all".equals(params.get("acknowledged"));
            JSONArray rewards = new JSONArray();
            for (Map.Entry<String, String> t : user.skuByTransaction.entrySet()) {
                if (all || !user.acknowledged.containsKey(t.getKey())) {
                    rewards.put(new JSONObject().put("transaction_id", t.getKey()).put("sku", t.getValue()));
                }
            }
            String signedData = new JSONObject().put("rewards", rewards).toString();
            return new JSONObject().put("signed_data", signedData).put("signature", sign(signedData));
        } else if (call.equals("PUT /v2/vouchers")) {
            JSONArray ids = new JSONArray(params.get("transaction_id"));
            for (int i = 0; i < ids.length(); i++) {
                user(key).acknowledged.put(ids.getString(i), true);
            }
            return new JSONObject();
        }
        return null;
    }

    private JSONObject optInDialog() throws JSONException {
        JSONObject answer = new JSONObject();
        if (optInDialogType == null) {
            return answer.put("type", JSONObject.NULL);
        }
        JSONObject properties = new JSONObject().put("context", "standin-" + optInDialogType);
        if (optInDialogType.equals("web")) {
            properties.put("url", getBaseUrl() + "/optin");
        } else {
            properties.put("title", "Rewards")
                    .put("messageText", "Earn rewards while you play?")
                    .put("allowButtonText", "Allow")
                    .put("disallowButtonText", "No thanks");
        }
        return answer.put("type", optInDialogType).put("properties", properties);
    }

    /** A digest of the data with the stand-in's own secret. */
    private static String sign(String data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(("standin-secret:" + data).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<String>();
        for (java.util.Iterator<String> i = json.keys(); i.hasNext(); ) keys.add(i.next());
        return keys;
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (form == null || form.length() == 0) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
