/*
 * doInBackground turns the stream URL into the status-page URL, fetches it and parses it. When
 * that fails, the error fields are set and the empty instance is returned. onPostExecute runs
 * afterwards, sees the empty instance and calls onError with the saved page and code. Only then
 * does it pass the result on to the superclass.
 */
package com.briritra.hazemsadeer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (7.html on the stream's host and port). A page that cannot
 * be read goes to onError with its html and a code, then the callback gets ShoutcastInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** The page could not be read: no answer (html null) or an HTTP error (html is its body). */
    public static final int ERROR_NOT_READ = -1;
    /** The page was read but is not a status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    /** Servers give the status page only to browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";

    /**
     * Receives the stream status, or the page that could not be read.
     */
    public interface TrackCallback extends TrackInfoTask.Listener<ShoutcastInfo> {
        @Override
        void onTrackInfo(ShoutcastInfo info);

        void onError(String html, int code);
    }

    /**
     * The error fields are written only by error() during doInBackground and read in
     * onPostExecute. They are meaningful only when the result is the empty instance.
     */
    private final TrackCallback callback;
    private String errorHtml;
    private int errorCode;

    public StreamInfoTask(final TrackCallback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... urls) {
        HttpURLConnection connection = null;
        try {
            // For example "http://host:8000/stream" gives "http://host:8000/7.html".
            final URL stream = new URL(urls[0]);
            // A stream URL without a port gives -1 here, which makes the new URL use the
            // protocol's default port; the stream's path and query are dropped.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // getResponseCode() makes the connection, so connect errors surface here as
            // IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // getErrorStream() may give null, and read() then passes the html on as null.
                return error(read(connection.getErrorStream()), ERROR_NOT_READ);
            }
            final String html = read(connection.getInputStream());
            final ShoutcastInfo info = parse(html);
            return info != null ? info : error(html, ERROR_NOT_STATUS_PAGE);
        } catch (final IOException e) {
            // Also catches MalformedURLException for a bad stream URL, with no page to report.
            return error(null, ERROR_NOT_READ);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastInfo info) {
        // Compared by identity, which is why every failure path returns the shared empty instance.
        if (info == ShoutcastInfo.empty()) {
            this.callback.onError(this.errorHtml, this.errorCode);
        }
        // The callback gets the empty instance even after onError has been called.
        super.onPostExecute(info);
    }

    private ShoutcastInfo error(final String html, final int code) {
        this.errorHtml = html;
        this.errorCode = code;
        return ShoutcastInfo.empty();
    }

    /**
     * The body is "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,
     * bitrate,songTitle"; the song title may itself hold commas. Null if the page is not so.
     */
    static ShoutcastInfo parse(final String html) {
        // For example "<body>12,1,40,100,30,128,Song, Part 2</body>" becomes
        // "12,1,40,100,30,128,Song, Part 2". The limit of 7 keeps "Song, Part 2" whole as the
        // title.
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    private static int number(final String field) {
        return Integer.parseInt(field.trim());
    }

    private static String read(final InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
