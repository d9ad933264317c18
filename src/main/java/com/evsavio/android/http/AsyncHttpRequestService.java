/*
 * Queues HTTP requests for later delivery. A caller turns an HttpUriRequest into an Intent whose
 * extras hold the host, request line and headers as JSON strings, plus the body bytes, and the
 * service stores each one as a row in a private SQLite table through RequestManager. Commands
 * arrive on a single worker thread, and queuing a request or a restart with no intent registers an
 * inexact repeating alarm that sends the process action every fifteen minutes. That action starts
 * at most one RequestProcessor thread at a time, which walks the table in id order and sends each
 * row. It deletes a row on success, on unparseable JSON or after its third failed attempt, and a
 * shared-preferences timestamp of the next expected alarm keeps the alarm from being registered
 * again on every command.
 */
package com.evsavio.android.http;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.util.Log;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.app.PersistentIntentService;
import com.evsavio.android.content.ContentUtils;
import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.net.NetUtils;
import com.evsavio.android.sqlite.SQLiteConnectionHelper;
import com.evsavio.android.util.SdkThreadExceptionHandler;
import com.evsavio.android.http.AsyncHttpRequestService.RequestManager.RequestTable;
import com.evsavio.android.util.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicRequestLine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service that sends {@link HttpUriRequest}s asynchronously.  Send a
 * request by creating an {@link Intent} with the {@link #createIntentForRequest(
 * Context, HttpUriRequest)} convenience method and using startService().  Queued requests
 * are stored in a database and sent by a background thread.
 */
public class AsyncHttpRequestService extends PersistentIntentService {
    /**
     * Intent actions handled by handleCommand: queue one request from the extras, send everything
     * stored, or drop every stored row.
     */
    public static final String ACTION_QUEUE_REQUEST = "com.evsavio.android.http.AsyncHttpRequestService$SendRequest";
    public static final String ACTION_PROCESS_REQUEST_QUEUE = "com.evsavio.android.http.AsyncHttpRequestService$ProcessRequestQueue";
    public static final String ACTION_DELETE_REQUEST_QUEUE = "com.evsavio.android.http.AsyncHttpRequestService$DeleteRequestQueue";

    /**
     * Intent extra keys filled by createIntentForRequest and read back by enqueueRequest; all but
     * BODY hold JSON text.
     */
    private static final String BODY = "requestBody";
    private static final String REQUEST_HOST_JSON = "requestHostJson";
    private static final String REQUEST_LINE_JSON = "requestLineJson";
    private static final String REQUEST_HEADERS_JSON = "requestHeadersJson";

    /**
     * Preferences key holding the wall-clock time in milliseconds at which the queue-processing
     * alarm is next expected, read by scheduleAlarm to decide whether to register a new alarm.
     */
    private static final String QUEUE_PROCESSING_LAST_SCHEDULED_TIME = "queueProcessingLastScheduledTime";

    /**
     * Created in onCreate and shared with every RequestProcessor; volatile because it is read from
     * the command thread and from processor threads.
     */
    private volatile RequestManager requestManager;
    /**
     * The most recent processor thread, replaced only inside the synchronized processRequestQueue;
     * a finished one stays here until the next start.
     */
    private RequestProcessor requestProcessor;

    public AsyncHttpRequestService() {
        // A pool of one thread means commands are handled one at a time in arrival order, and its
        // threads report uncaught exceptions through ThreadExceptionHandler.
        super(Executors.newFixedThreadPool(1,
                new RequestThreadFactory(AsyncHttpRequestService.class.getSimpleName())));
        // Sticky start lets the system restart the service after it is killed, delivering a null
        // intent that handleCommand answers by rescheduling the alarm.
        setStartMode(Service.START_STICKY);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        requestManager = new RequestManager(this);
    }

    @Override
    protected boolean shutdownEnabled() {
        // Shutting down is allowed only while no processor thread is still sending, so a run in
        // progress keeps the service alive.
        return !isRunning();
    }

    @Override
    protected void handleCommand(Intent message) throws Throwable {
        // A null intent or a missing action carries no request, so the only work is to make sure
        // the periodic alarm is registered.
        if (message == null) {
            scheduleNextProcessing();
            return;
        }

        String action = message.getAction();
        if (action == null) {
            scheduleNextProcessing();
        } else if (action.equals(ACTION_QUEUE_REQUEST)) {
            enqueueRequest(message);
        } else if (action.equals(ACTION_PROCESS_REQUEST_QUEUE)) {
            processRequestQueue();
        } else if (action.equals(ACTION_DELETE_REQUEST_QUEUE)) {
            // Removes every queued row, sent or not; a processor already running may still send
            // the rows of the batch of up to five it has already fetched.
            requestManager.deleteAllRequests();
        } else {
            Log.w(AsyncHttpRequestService.class.getSimpleName(),
                    "Received command with unrecognized action [" + action + "]: " + message);
        }
    }

    /**
     * Each JSON extra is parsed and serialized again, so malformed JSON fails here with
     * JSONException before anything is stored; a missing body extra leaves the body column NULL.
     */
    private void enqueueRequest(Intent message) throws JSONException {
        JSONObject hostJson = new JSONObject(message.getStringExtra(REQUEST_HOST_JSON));
        JSONObject requestLineJson = new JSONObject(message.getStringExtra(REQUEST_LINE_JSON));
        JSONArray headersJson = new JSONArray(message.getStringExtra(REQUEST_HEADERS_JSON));

        byte[] body = message.getByteArrayExtra(BODY);
        requestManager.insertRequest(hostJson.toString(), requestLineJson.toString(),
                headersJson.toString(), body);
        // Scheduling after the insert means a new request waits for the next alarm rather than
        // being sent at once.
        scheduleNextProcessing();
    }

    /**
     * Synchronized together with isRunning, so two calls cannot both see no running processor and
     * start two threads.
     */
    synchronized private void processRequestQueue() {
        // Records the next expected firing of the repeating alarm, fifteen minutes from now, so
        // scheduleAlarm keeps treating the existing alarm as pending; this happens even when a
        // processor is already running and the call returns early.
        saveLastScheduledTime(System.currentTimeMillis() +
                AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        if (isRunning()) {
            return;
        }

        requestProcessor = new RequestProcessor(this, requestManager);
        requestProcessor.start();
    }

    synchronized private boolean isRunning() {
        // A processor counts as running from its start until its run method reaches the finally
        // block that sets finished.
        return (requestProcessor != null && !requestProcessor.isFinished());
    }

    private void scheduleNextProcessing() {
        scheduleAlarm(getPreferences(), AlarmManager.INTERVAL_FIFTEEN_MINUTES);
    }

    /**
     * Registers an inexact repeating alarm of alarmDuration that sends
     * ACTION_PROCESS_REQUEST_QUEUE, unless the stored time shows one is already due; it takes the
     * preferences and duration as parameters instead of reading them itself.
     */
    void scheduleAlarm(SharedPreferences preferences, long alarmDuration) {
        long lastScheduledTime = preferences.getLong(QUEUE_PROCESSING_LAST_SCHEDULED_TIME,
                -1L);
        // With a 15-minute duration, a stored time 10 minutes ahead passes both tests and nothing
        // is scheduled; one 20 minutes in the past fails the second test (20 > 16 minutes) and one
        // 30 minutes ahead fails the first, so both lead to a new alarm. A stored -1 means no time
        // was ever saved.
        long now = System.currentTimeMillis();
        // Skip rescheduling when an alarm is already pending within the expected window
        if (lastScheduledTime != -1L &&
                (lastScheduledTime - now <= alarmDuration) &&
                (now - lastScheduledTime <= alarmDuration + DateUtils.MINUTE_IN_MILLIS)) {
            return;
        }

        // The first firing is one full duration from now, and saving it before registering makes
        // later calls inside the window return early.
        long alarmTime = now + alarmDuration;
        saveLastScheduledTime(alarmTime);

        // Prepare the service intent for scheduling
        Intent message = new Intent(this, AsyncHttpRequestService.class);
        message.setAction(ACTION_PROCESS_REQUEST_QUEUE);
        // The same intent and request code 0 yield the same PendingIntent, so AlarmManager
        // replaces an earlier alarm set with it instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, message, 0);
        AlarmManager alarmManager = ContextUtils.getAlarmManager(this);
        // Inexact saves device power if it's not really important when this runs
        alarmManager.setInexactRepeating(AlarmManager.RTC, alarmTime,
                alarmDuration, alarmIntent);
    }

    @SuppressLint("CommitPrefEdits")
    private void saveLastScheduledTime(long lastScheduledTime) {
        // The editor is passed to ContentUtils.writeSharedPreferences to be written rather than
        // committed in this method.
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(QUEUE_PROCESSING_LAST_SCHEDULED_TIME, lastScheduledTime);
        ContentUtils.writeSharedPreferences(editor);
    }

    /**
     * Every read and write of the scheduled time goes through this one private preferences file.
     */
    private final SharedPreferences getPreferences() {
        return getSharedPreferences("com.evsavio.android.http.AsyncHttpRequestExecutor", MODE_PRIVATE);
    }

    /**
     * Names pool threads after the service and attaches ThreadExceptionHandler to each thread the
     * base factory creates.
     */
    private static class RequestThreadFactory extends ThreadUtils.NamedThreadFactory {
        RequestThreadFactory(String name) {
            super(name, false);
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = super.newThread(r);
            t.setUncaughtExceptionHandler(new ThreadExceptionHandler());
            return t;
        }
    }

    /**
     * Owns the queue table: each method runs one statement block through SQLiteConnectionHelper,
     * and rows come back as ContentValues keyed by column name.
     */
    static class RequestManager {
        private final SQLiteConnectionHelper connectionHelper;

        RequestManager(Context context) {
            connectionHelper = new SQLiteConnectionHelper(new RequestDatabaseHelper(context));
        }

        /**
         * Returns the new row id; insertOrThrow throws SQLException instead of returning -1 when
         * the insert fails, and new rows start with a failure count of 0.
         */
        public long insertRequest(final String hostJson, final String requestLineJson,
                               final String headersJson, final byte[] body) {
            final ContentValues values = new ContentValues();
            values.put(RequestTable.Columns.HOST_JSON, hostJson);
            values.put(RequestTable.Columns.REQUEST_LINE_JSON, requestLineJson);
            values.put(RequestTable.Columns.HEADERS_JSON, headersJson);
            values.put(RequestTable.Columns.FAILURE_COUNT, 0);
            if (body != null) {
                values.put(RequestTable.Columns.BODY, body);
            }

            return connectionHelper.execute(new SQLiteConnectionHelper.StatementBlock<Long>() {
                @Override
                public Long withDatabase(SQLiteDatabase database) {
                    return database.insertOrThrow(RequestTable.NAME, null, values);
                }
            });
        }

        /**
         * Returns rows with an id of at least minimumId in ascending id order, at most limit of
         * them; a limit of 0 or less removes the limit. The processor pages by passing one more
         * than the last id it saw.
         */
        public List<ContentValues> fetchRequests(final long minimumId, final int limit) {
            final LinkedList<ContentValues> results = new LinkedList<ContentValues>();
            final String args[] = new String[] { Long.toString(minimumId) };
            final String limitStr = (limit > 0) ? Integer.toString(limit) : null;
            connectionHelper.execute(new SQLiteConnectionHelper.StatementBlock<Void>() {
                @Override
                public Void withDatabase(SQLiteDatabase database) {
                    Cursor cursor = database.query(
                            RequestTable.NAME,             // Table(s) to select from
                            null,
                            RequestTable.Columns._ID + " >= ?",
                            args,                          // selection arguments
                            null,                          // groupBy
                            null,                          // having
                            RequestTable.Columns._ID,      // orderBy
                            limitStr                       // limit
                    );
                    try {
                        while (cursor.moveToNext()) {
                            results.add(RequestTable.readRow(cursor));
                        }
                    } finally {
                        cursor.close();
                    }
                    return null;
                }
            });
            return results;
        }

        /**
         * The increment happens in SQL on the stored value, so it does not depend on the possibly
         * stale count in a fetched row; an id with no row changes nothing.
         */
        public void incrementFailureCount(final long id) {
            final Object[] args = new Object[] { id };
            connectionHelper.execute(new SQLiteConnectionHelper.StatementBlock<Void>() {
                @Override
                public Void withDatabase(SQLiteDatabase database) {
                    database.execSQL("update " + RequestTable.NAME +
                            " set " + RequestTable.Columns.FAILURE_COUNT + " = " +
                                    RequestTable.Columns.FAILURE_COUNT + "+1" +
                            " where " + RequestTable.Columns._ID + " = ?", args);
                    return null;
                }
            });
        }

        /**
         * True only when a row with this id existed and was removed.
         */
        public boolean deleteRequest(final long id) {
            final String args[] = new String[] { Long.toString(id) };
            return connectionHelper.execute(new SQLiteConnectionHelper.StatementBlock<Boolean>() {
                @Override
                public Boolean withDatabase(SQLiteDatabase database) {
                    int count = database.delete(
                            RequestTable.NAME,
                            RequestTable.Columns._ID + " = ?",
                            args);
                    return count > 0;
                }
            });
        }

        public void deleteAllRequests() {
            connectionHelper.execute(new SQLiteConnectionHelper.StatementBlock<Void>() {
                @Override
                public Void withDatabase(SQLiteDatabase database) {
                    database.delete(
                            RequestTable.NAME,
                            null,
                            null);
                    return null;
                }
            });
        }

        /**
         * Creates the table on first open at schema version 1; the autoincrement key keeps ids
         * increasing and never reused, which the processor's paging by minimum id relies on.
         */
        private static class RequestDatabaseHelper extends SQLiteOpenHelper {
            private RequestDatabaseHelper(Context context) {
                super (context, "com.evsavio.android.http.AsyncHttpRequestService$RequestManager.db", null,
                        /* version */ 1);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table " + RequestTable.NAME +
                        " (_id integer primary key autoincrement, " +
                        RequestTable.Columns.HOST_JSON + " text not null, " +
                        RequestTable.Columns.REQUEST_LINE_JSON + " text not null, " +
                        RequestTable.Columns.HEADERS_JSON + " text not null, " +
                        RequestTable.Columns.BODY + " blob, " +
                        RequestTable.Columns.FAILURE_COUNT + " integer not null" +
                        ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Raising the version number makes opening an existing database throw here.
                throw new UnsupportedOperationException("Cannot upgrade from version [" +
                        oldVersion + "] to version [" + newVersion + "]");
            }
        }

        public static class RequestTable {
            public static final String NAME = "request";

            /**
             * Inheriting BaseColumns supplies _ID, which is the "_id" used in the create
             * statement.
             */
            public static class Columns implements BaseColumns {
                public static final String HOST_JSON = "host_json";
                public static final String REQUEST_LINE_JSON = "request_line_json";
                public static final String HEADERS_JSON = "headers_json";
                public static final String BODY = "body";
                public static final String FAILURE_COUNT = "failure_count";
            }

            /**
             * Copies each column of the current cursor row with the type the table declares for
             * it; a column outside the known set throws SQLException, so the query's null
             * projection works only because the table has exactly these columns.
             */
            public static ContentValues readRow(Cursor cursor) {
                ContentValues row = new ContentValues();

                int length = cursor.getColumnCount();
                for (int i = 0; i < length; ++i) {
                    String name = cursor.getColumnName(i);
                    if (name.equals(Columns._ID)) {
                        long id = cursor.getLong(i);
                        row.put(name, id);
                    } else if (name.equals(Columns.REQUEST_LINE_JSON) ||
                            name.equals(Columns.HOST_JSON) ||
                            name.equals(Columns.HEADERS_JSON)) {
                        row.put(name, cursor.getString(i));
                    } else if (name.equals(Columns.BODY)) {
                        row.put(name, cursor.getBlob(i));
                    } else if (name.equals(Columns.FAILURE_COUNT)) {
                        row.put(name, cursor.getInt(i));
                    } else {
                        throw new SQLException("Unrecognized column [" + name + "]");
                    }
                }

                return row;
            }
        }
    }

    /**
     * Class that sends HTTP requests.  Requests are retrieved from the database until the database
     * is empty.
     */
    private static class RequestProcessor extends Thread {
        private final AsyncHttpRequestService service;
        private final RequestManager requestManager;

        /**
         * Set once, in the finally of run, and read by isRunning on other threads; volatile makes
         * that write visible there.
         */
        private volatile boolean finished;
        public boolean isFinished() {
            return finished;
        }

        /**
         * Uncaught exceptions in the processor are recorded through ThreadExceptionHandler.
         */
        public RequestProcessor(AsyncHttpRequestService service, RequestManager requestManager) {
            super(AsyncHttpRequestService.class.getSimpleName() + ".RequestProcessor");
            setUncaughtExceptionHandler(new ThreadExceptionHandler());
            this.service = service;
            this.requestManager = requestManager;
        }

        @Override
        public void run() {
            try {
                // Without a network the run ends at once, leaving every row and failure count as
                // it was.
                if (!NetUtils.isConnectedToNetwork(service)) {
                    return;
                }

                // A new client is made for each run, and its connections are released in the inner
                // finally before finished is set.
                HttpClient httpClient = HttpClientFactory.createMultiConnectionClient();
                try {
                    // Starting at -1 makes the first fetch begin at id 0; after that each batch
                    // starts just past the last id seen, so a row left in place after a failure is
                    // not retried in the same run.
                    long maxId = -1L;
                    while (true) {
                        List<ContentValues> requestRows = requestManager.fetchRequests(maxId + 1,
                                /* limit */ 5);
                        // An empty batch means no row beyond maxId remains; rows inserted during
                        // this run have higher ids, so they are still picked up before it ends.
                        if (requestRows.isEmpty()) {
                            break;
                        }
                        for (ContentValues requestRow : requestRows) {
                            // maxId advances before parsing, so the next fetch passes over even a
                            // row that fails to parse.
                            maxId = requestRow.getAsLong(RequestTable.Columns._ID);

                            HttpHost host;
                            RequestLine requestLine;
                            Header[] headers;
                            byte[] body;
                            try {
                                host = jsonToHost(new JSONObject(requestRow.getAsString(
                                        RequestTable.Columns.HOST_JSON)));
                                requestLine = jsonToRequestLine(new JSONObject(requestRow.getAsString(
                                        RequestTable.Columns.REQUEST_LINE_JSON)));
                                headers = jsonToHeaders(new JSONArray(requestRow.getAsString(
                                        RequestTable.Columns.HEADERS_JSON)));
                                body = requestRow.getAsByteArray(RequestTable.Columns.BODY);
                            } catch (JSONException e) {
                                Log.e(AsyncHttpRequestService.class.getSimpleName(),
                                        "Error parsing JSON for request [" + maxId + "]", null);
                                // A row whose JSON cannot be parsed can never succeed, so it is
                                // deleted instead of counted as a failure.
                                requestManager.deleteRequest(maxId);
                                continue;
                            }

                            HttpRequest request;
                            // A null body yields a request without an entity; any bytes, even an
                            // empty array, become a ByteArrayEntity.
                            if (body == null) {
                                request = new BasicHttpRequest(requestLine);
                            } else {
                                request = new BasicHttpEntityEnclosingRequest(requestLine);
                                ((HttpEntityEnclosingRequest) request).setEntity(
                                        new ByteArrayEntity(body));
                            }
                            // The stored headers already include the entity's Content-Type and
                            // Content-Encoding, copied in createIntentForRequest.
                            request.setHeaders(headers);

                            boolean success;
                            try {
                                int statusCode = httpClient.execute(host, request,
                                        new StatusCodeResponseHandler());
                                // Any status below 300 counts as delivered, so 1xx and 2xx delete
                                // the row while 3xx, 4xx and 5xx count as failures.
                                success = statusCode < 300;
                            } catch (IOException e) {
                                Log.i(AsyncHttpRequestService.class.getSimpleName(),
                                        "Error executing request [" + maxId + "]", e);
                                // An I/O error after the network dropped ends the run with this
                                // row untouched, so the lost connection is not charged to the
                                // request.
                                if (!NetUtils.isConnectedToNetwork(service)) {
                                    return;
                                }
                                success = false;
                            }

                            if (success) {
                                requestManager.deleteRequest(maxId);
                            } else {
                                // The count is the one read when the batch was fetched: a row
                                // fetched with 0 or 1 is incremented and one fetched with 2 is
                                // deleted. Failures in three separate runs therefore see 0, 1 and
                                // 2, and the third removes the request.
                                int failureCount = requestRow.getAsInteger(
                                        RequestTable.Columns.FAILURE_COUNT);
                                if (failureCount < 2) {
                                    requestManager.incrementFailureCount(maxId);
                                } else {
                                    requestManager.deleteRequest(maxId);
                                }
                            }
                        }
                    }
                } finally {
                    // Release all connections held by the client
                    httpClient.getConnectionManager().shutdown();
                }
            } finally {
                // Marking finished before asking the service to stop lets shutdownEnabled see that
                // no processor is running.
                finished = true;
                service.shutdownIfIdle();
            }
        }
    }

    /**
     * Reverses hostToJson; a missing key or a non-integer port throws JSONException, which the
     * processor treats as an unparseable row.
     */
    static HttpHost jsonToHost(JSONObject json) throws JSONException {
        String scheme = json.getString(HttpHostJson.SCHEME);
        String hostname = json.getString(HttpHostJson.HOSTNAME);
        int port = json.getInt(HttpHostJson.PORT);
        return new HttpHost(hostname, port, scheme);
    }

    private static class HttpHostJson {
        private static final String SCHEME = "scheme";
        private static final String HOSTNAME = "hostname";
        private static final String PORT = "port";
    }

    /**
     * Scheme, host name and port are enough for jsonToHost to rebuild the target; a JSONException
     * from put is rethrown unchecked.
     */
    static JSONObject hostToJson(HttpHost host) {
        try {
            JSONObject json = new JSONObject();
            json.put(HttpHostJson.SCHEME, host.getSchemeName());
            json.put(HttpHostJson.HOSTNAME, host.getHostName());
            json.put(HttpHostJson.PORT, host.getPort());
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds the method, the URI and the nested protocol version written by requestLineToJson.
     */
    static RequestLine jsonToRequestLine(JSONObject json) throws JSONException {
        String method = json.getString(RequestLineJson.METHOD);
        String uri = json.getString(RequestLineJson.URI);
        ProtocolVersion protocolVersion = jsonToProtocolVersion(
                json.getJSONObject(RequestLineJson.PROTOCOL_VERSION));
        return new BasicRequestLine(method, uri, protocolVersion);
    }

    private static class RequestLineJson {
        private static final String METHOD = "method";
        private static final String URI = "uri";
        private static final String PROTOCOL_VERSION = "protocolVersion";
    }

    static JSONObject requestLineToJson(RequestLine requestLine) {
        try {
            JSONObject json = new JSONObject();
            json.put(RequestLineJson.METHOD, requestLine.getMethod());
            json.put(RequestLineJson.URI, requestLine.getUri());
            json.put(RequestLineJson.PROTOCOL_VERSION,
                    protocolVersionToJson(requestLine.getProtocolVersion()));
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the object nested under protocolVersion, for example protocol HTTP with major 1 and
     * minor 1.
     */
    static ProtocolVersion jsonToProtocolVersion(JSONObject json) throws JSONException {
        String protocol = json.getString(ProtocolVersionJson.PROTOCOL);
        int major = json.getInt(ProtocolVersionJson.MAJOR);
        int minor = json.getInt(ProtocolVersionJson.MINOR);
        return new ProtocolVersion(protocol, major, minor);
    }

    private static class ProtocolVersionJson {
        private static final String PROTOCOL = "protocol";
        private static final String MAJOR = "major";
        private static final String MINOR = "minor";
    }

    static JSONObject protocolVersionToJson(ProtocolVersion protocolVersion) {
        try {
            JSONObject json = new JSONObject();
            json.put(ProtocolVersionJson.PROTOCOL, protocolVersion.getProtocol());
            json.put(ProtocolVersionJson.MAJOR, protocolVersion.getMajor());
            json.put(ProtocolVersionJson.MINOR, protocolVersion.getMinor());
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each element must be a two-element array of name then value; a JSON null value becomes a
     * null header value, matching what headersToJson writes for a header without one.
     */
    static Header[] jsonToHeaders(JSONArray json) throws JSONException {
        int length = json.length();
        Header[] headers = new Header[length];
        for (int i = 0; i < length; ++i) {
            JSONArray headerJson = json.getJSONArray(i);
            headers[i] = new BasicHeader(headerJson.getString(0),
                    (headerJson.isNull(1)) ? null : headerJson.getString(1));
        }
        return headers;
    }

    /**
     * Writes each header as [name, value] in its original order, so repeated header names stay
     * separate entries.
     */
    static <T extends Header> JSONArray headersToJson(T[] headers) {
        JSONArray json = new JSONArray();
        for (Header header : headers) {
            JSONArray headerJson = new JSONArray();
            headerJson.put(header.getName());
            headerJson.put(header.getValue());
            json.put(headerJson);
        }
        return json;
    }

    /**
     * Serializes {@link HttpUriRequest} to an {@link Intent}.
     *
     * @param context A Context
     * @param request The request to serialize
     * @return A new {@link Intent} for sending the {@code request} with the {@link
     * AsyncHttpRequestService}
     */
    public static Intent createIntentForRequest(Context context, HttpUriRequest request) {
        Intent intent = new Intent(context, AsyncHttpRequestService.class);
        intent.setAction(ACTION_QUEUE_REQUEST);

        // A URI without an explicit port gives -1, which is stored as is; only scheme, host and
        // port are taken here, while path and query travel in the request line.
        URI uri = request.getURI();
        HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        JSONObject hostJson = hostToJson(host);
        intent.putExtra(REQUEST_HOST_JSON, hostJson.toString());

        RequestLine requestLine = request.getRequestLine();
        JSONObject requestLineJson = requestLineToJson(requestLine);
        intent.putExtra(REQUEST_LINE_JSON, requestLineJson.toString());

        // The entity is flattened to bytes, so its Content-Type and Content-Encoding are copied
        // onto the request as headers first; this changes the caller's request object.
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity != null) {
                Header contentEncoding = entity.getContentEncoding();
                if (contentEncoding != null) {
                    request.setHeader(contentEncoding);
                }

                Header contentType = entity.getContentType();
                if (contentType != null) {
                    request.setHeader(contentType);
                }

                // The whole entity is buffered in memory and carried in the intent extra; a write
                // failure is rethrown unchecked.
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                try {
                    entity.writeTo(outStream);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                intent.putExtra(BODY, outStream.toByteArray());
            }
        }

        // Read after the entity headers were set, so they are included in the stored list.
        Header[] headers = request.getAllHeaders();
        JSONArray headersJson = headersToJson(headers);
        intent.putExtra(REQUEST_HEADERS_JSON, headersJson.toString());

        return intent;
    }

    /**
     * Records uncaught exceptions from the worker and processor threads through
     * PCSingleton.staticRecordException.
     */
    private static class ThreadExceptionHandler extends SdkThreadExceptionHandler {
        @Override
        protected void logException(Thread t, Throwable e) {
            PCSingleton.staticRecordException(e, false, true);
        }
    }
}
