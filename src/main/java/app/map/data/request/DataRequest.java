/*
 * Builds a GET URL from its Params and runs it on whatever thread calls run, reporting through a
 * Receiver; RequestManager queues it on its single background thread. Cancelling only sets a flag
 * that run checks before each callback. A connection already under way still completes, but
 * nothing reaches the receiver afterwards.
 */
package app.map.data.request;

import com.android.gsl_map_lib.Extent;
import com.sylerio.plaguemanagement.ApplicationBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One plot-info request: GET url?op=operation&amp;provParam=provCode&amp;year=year&amp;bbox=minX,minY,maxX,maxY&amp;srs=projection.
 * A relative url is taken from the server address (ApplicationBase.getServerUrl()).
 */
public class DataRequest implements RequestHandle, Runnable {

    /**
     * What the request asks for.
     */
    public static class Params {
        public final String provCode;
        public final Extent bbox;
        public final String url;
        public final String projection;
        public final String operation;
        public final String provCodeParamName;
        public final String year;

        public Params(String provCode, Extent bbox, String url, String projection, String operation, String provCodeParamName, String year) {
            this.provCode = provCode;
            this.bbox = bbox;
            this.url = url;
            this.projection = projection;
            this.operation = operation;
            this.provCodeParamName = provCodeParamName;
            this.year = year;
        }
    }

    /**
     * Receives the outcome of a request on the thread that runs it.
     */
    public interface Receiver {
        void onData(String body);

        void onFailure(int status);

        void onError(Exception e);

        void onFinish();
    }

    public final Params params;
    public final Receiver receiver;
    /**
     * Volatile so that a cancel made on another thread is seen by the thread running the request.
     */
    public volatile boolean cancelled = false;

    public DataRequest(Params params, Receiver receiver) {
        this.params = params;
        this.receiver = receiver;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    public String buildUrl() throws IOException {
        // A url starting with "http" (which includes https) is used as is. Otherwise it is
        // appended straight after the server address with no separator added, so "/plots" becomes
        // the server address followed by "/plots".
        String base = params.url.startsWith("http") ? params.url : ApplicationBase.getServerUrl() + params.url;
        StringBuilder b = new StringBuilder(base).append("?op=").append(URLEncoder.encode(params.operation, "UTF-8"));
        // The province parameter is added only when both the code and a non-empty parameter name
        // are present. The year is added whenever it is non-null.
        if (params.provCode != null && params.provCodeParamName != null && !params.provCodeParamName.isEmpty())
            b.append('&').append(URLEncoder.encode(params.provCodeParamName, "UTF-8")).append('=').append(URLEncoder.encode(params.provCode, "UTF-8"));
        if (params.year != null) b.append("&year=").append(URLEncoder.encode(params.year, "UTF-8"));
        Extent e = params.bbox;
        // Extent coordinates are appended in their default string form without URL encoding, in
        // the order minX, minY, maxX, maxY.
        b.append("&bbox=").append(e.getMinX()).append(',').append(e.getMinY()).append(',').append(e.getMaxX()).append(',').append(e.getMaxY());
        if (params.projection != null) b.append("&srs=").append(URLEncoder.encode(params.projection, "UTF-8"));
        return b.toString();
    }

    /**
     * A 200 answer hands its body to onData, any other status to onFailure, a network error to
     * onError; onFinish follows. Nothing is delivered once cancelled.
     */
    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(buildUrl()).openConnection();
            connection.setConnectTimeout(30000);
            // Allows 30 s to connect and 60 s to read. A timeout surfaces as an IOException and so
            // reaches onError.
            connection.setReadTimeout(60000);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole body is held in memory before it is decoded as UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                in.close();
                // The flag is checked after the download, so a request cancelled mid-read drops
                // its body.
                if (!cancelled) receiver.onData(out.toString("UTF-8"));
            } else if (!cancelled) {
                receiver.onFailure(status);
            }
        } catch (IOException e) {
            if (!cancelled) receiver.onError(e);
        } finally {
            if (connection != null) connection.disconnect();
            // onFinish follows data, failure or error alike, but is skipped once cancelled.
            if (!cancelled) receiver.onFinish();
        }
    }
}
