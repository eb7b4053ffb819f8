/*
 * Runs HTTP requests on a shared cached thread pool and reports each outcome by posting an
 * OnResponseEvent on the application bus. The event carries the success flag, the body, the
 * original params, the request type and the receivers, so listeners can tell which answer is
 * theirs. The short overload sends a GET with params in the query string; the long one can instead
 * send them as a form or JSON POST body. Whether the request ends normally or with an IOException,
 * one event is posted afterwards.
 */
package kz.melrano.ar.Managers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kz.melrano.ar.Helpers.OnResponseEvent;

import org.json.JSONObject;

/**
 * Sends API requests off the main thread and posts each answer on the bus as an OnResponseEvent
 * for the given receivers. A request succeeds when the server answers 2xx; the body is passed on
 * either way (error answers carry their message in meta).
 */
public class ApiRequestManager {
    /**
     * The cached pool creates threads as needed and reuses idle ones, so concurrent requests do
     * not queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Applied separately to connecting and to reading, 15 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * A GET request with the parameters in the query string.
     */
    public static void syncData(String url, Set<String> receivers, JSONObject params, int requestType) {
        syncData(url, receivers, params, requestType, false, false);
    }

    /**
     * With isPost the parameters go in the body, as JSON when isJson, else form-encoded.
     */
    public static void syncData(final String url, final Set<String> receivers, final JSONObject params, final int requestType,
                                final boolean isPost, final boolean isJson) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // These are what the event carries if any step below throws an IOException:
                // success false and response null.
                boolean success = false;
                String response = null;
                HttpURLConnection connection = null;
                try {
                    String form = encodeParams(params);
                    // For a GET with params {"id":5,"q":"a b"} this gives url?id=5&q=a+b, with
                    // keys in the JSONObject's iteration order. Empty params leave the URL bare,
                    // and a POST never appends them.
                    String target = (isPost || form.isEmpty()) ? url : url + "?" + form;
                    connection = (HttpURLConnection) new URL(target).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    if (isPost) {
                        byte[] body = (isJson ? String.valueOf(params) : form).getBytes("UTF-8");
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", isJson ? "application/json; charset=UTF-8"
                                : "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    // A status of 400 or above is read from the error stream so the error body
                    // still reaches the receivers; a 3xx body is read but does not count as
                    // success.
                    response = readAll(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                    success = code >= 200 && code < 300;
                } catch (IOException ignored) {
                } finally {
                    // Disconnecting in finally releases the connection on the failure path too.
                    if (connection != null) connection.disconnect();
                }
                // Posted from the worker thread, which works because the bus was created with
                // ThreadEnforcer.ANY.
                AppConfigurator.getInstance().getBus().post(new OnResponseEvent(success, response, params, requestType, receivers));
            }
        });
    }

    /**
     * Joins key=value pairs with '&', URL-encoding both sides as UTF-8; null params give an empty
     * string.
     */
    private static String encodeParams(JSONObject params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(params.opt(key)), "UTF-8"));
            }
        }
        return form.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        // getErrorStream can return null when there is no body, and the response is then null.
        if (in == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
        in.close();
        // The body is always decoded as UTF-8, whatever charset the server declares.
        return bytes.toString("UTF-8");
    }
}
