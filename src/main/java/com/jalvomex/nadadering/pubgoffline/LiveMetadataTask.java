package com.jalvomex.nadadering.pubgoffline;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page (/7.html) of the SHOUTcast server a live stream comes from.
 * <p/>
 * A failure is reported as onError(the stream URL, code) and then onSuccess(ShoutcastMetadata.empty()),
 * so that the screen still closes its progress dialog and shows the item.
 */
class LiveMetadataTask extends MetadataTask<String> {

    interface DownloadListener {
        void onSuccess(ShoutcastMetadata metadata);

        /** url is the stream URL given to execute(). */
        void onError(String url, int code);
    }

    /** The answer is not a status page (another page, an error page, another server). */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The page could not be read; may work later. */
    static final int ERROR_IO = -2;
    /** The page has no valid status line. */
    static final int ERROR_BAD_STATUS_LINE = -3;

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 8192;

    private final DownloadListener listener;
    private String url;

    LiveMetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            URL streamUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html").openConnection();
            // A SHOUTcast v1 server sends the stream itself, not the page, to agents other than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_NOT_STATUS_PAGE;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            return ERROR_NOT_STATUS_PAGE;
        } catch (IOException e) {
            return ERROR_IO;
        }
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return ERROR_NOT_STATUS_PAGE;
        }
        String[] fields = page.substring(start + 6, end).trim().split(",", 7);
        if (fields.length < 7) {
            return ERROR_BAD_STATUS_LINE;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return ERROR_BAD_STATUS_LINE;
        }
        metadata.songTitle = Html.fromHtml(fields[6]).toString().trim();
        return metadata;
    }

    private static String read(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            int count;
            while (length < MAX_BYTES && (count = in.read(buffer, length, MAX_BYTES - length)) > 0) {
                length += count;
            }
            return new String(buffer, 0, length, "UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Integer) {
            listener.onError(url, (Integer) result);
            listener.onSuccess(ShoutcastMetadata.empty());
        } else {
            listener.onSuccess((ShoutcastMetadata) result);
        }
    }
}
