/*
 * Runs a status-page lookup for one stream URL in the background and reports the outcome on the
 * main thread. doInBackground records the URL and an error code in fields, and onPostExecute reads
 * them after the background work ends; AsyncTask orders those two steps. A null result from
 * doInBackground is the signal to call onError. Fetching and parsing are separate steps, so an
 * unreachable server and an unreadable page give different codes.
 */
package com.PriraRex.MRSong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream on its server's status page "7.html" (SHOUTcast v1), found at the root
 * of the stream's host and port. The page body is one comma list: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate, song title. The song title is
 * the rest of the line and may itself hold commas.
 * <p>
 * When the lookup fails the listener first gets onError with the stream URL and a code, then
 * onResult with {@link TrackInfo#empty()}.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String> {

    /**
     * Receives a stream lookup's outcome on the main thread.
     */
    interface ResultListener {
        void onResult(TrackInfo trackInfo);

        /**
         * @param url  the stream URL that was looked up
         * @param code {@link #ERROR_CONNECTION}, {@link #ERROR_BAD_PAGE}, or the HTTP status the
         *             server answered instead of 200
         */
        void onError(String url, int code);
    }

    /** The server could not be reached or the page not read. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered, but not with a status list. */
    static final int ERROR_BAD_PAGE = -3;

    /**
     * Applies to connecting and to each read, so a server that stays silent for 15 s fails the
     * lookup with ERROR_CONNECTION.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final ResultListener listener;
    /**
     * Set by doInBackground so that onPostExecute can tell the listener which stream failed.
     */
    private String url;
    /**
     * Read only when the result is null.
     */
    private int errorCode;

    RemoteTrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 answers 7.html only to browsers; any other client is sent the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            // Any status other than 200, such as 404, goes to onError as the code itself, so these
            // codes are positive while the two constants are negative.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorCode = responseCode;
                return null;
            }
            page = read(connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            // disconnect runs on every path, including a failed read, and it runs before parsing,
            // so the connection is not held while the page is parsed.
            if (connection != null) {
                connection.disconnect();
            }
        }
        TrackInfo info = parseStatusPage(page);
        if (info == null) {
            errorCode = ERROR_BAD_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = TrackInfo.empty();
        }
        listener.onResult(info);
    }

    /**
     * Parses a 7.html page: the markup is dropped and the text left must hold six whole numbers
     * and the song title, comma separated; blanks around the numbers and the title are ignored.
     * For example "&lt;body&gt;3,1,5,32,4,128,Artist - Song, live&lt;/body&gt;" gives 3 listeners,
     * status 1, peak 5, max 32, 4 unique, 128 kbps and "Artist - Song, live". Anything else gives
     * null.
     */
    static TrackInfo parseStatusPage(String page) {
        // Tags are removed first, so the first number starts the text. The limit of 7 stops
        // splitting after the sixth comma, which leaves the title's own commas in fields[6]. A
        // page with fewer than six commas gives fewer than seven fields.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.title = fields[6].trim();
        return info;
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8. The stream is closed even when a
     * read throws.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
