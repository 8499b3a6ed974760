package com.jalvomex.nadadering.pubgoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP(S). The body goes to a temporary file that is renamed to the
 * target only when complete, so a partial file never stands as downloaded.
 */
public final class HttpDownloader {

	public interface ProgressCallback {

		// Bytes to receive between two onProgress calls
		int getBufferSize();

		// Returns true to cancel the download
		boolean onProgress(long downloadedBytes);

		// Called before the first getBufferSize, with 0 when the length is unknown
		void setTotalBytes(long totalBytes);
	}

	private static final int MAX_REDIRECTS = 5;

	private HttpDownloader() {
	}

	// Returns normally when done or cancelled; throws on HTTP errors and unacceptable MIME types
	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
			ProgressCallback progressCallback) throws IOException {
		File partFile = new File(toFile.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			URL url = new URL(fromUri);
			for (int redirects = 0; ; redirects++) {
				connection = (HttpURLConnection) url.openConnection();
				if (acceptHeader != null) {
					connection.setRequestProperty("Accept", acceptHeader);
				}
				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				// Redirects between http and https are not followed by HttpURLConnection itself
				if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
					url = new URL(url, location);
					connection.disconnect();
					continue;
				}
				if (code < 200 || code >= 300) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				break;
			}

			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable MIME type " + mimeType);
					}
				}
			}

			progressCallback.setTotalBytes(Math.max(connection.getContentLength(), 0));
			File parent = toFile.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}

			boolean cancelled = false;
			long downloadedBytes = 0;
			long nextProgress = progressCallback.getBufferSize();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					downloadedBytes += count;
					if (downloadedBytes >= nextProgress) {
						cancelled = progressCallback.onProgress(downloadedBytes);
						nextProgress = downloadedBytes + progressCallback.getBufferSize();
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled || progressCallback.onProgress(downloadedBytes)) {
				return;
			}
			if (!partFile.renameTo(toFile)) {
				throw new IOException("Unable to rename " + partFile + " to " + toFile);
			}
		} catch (RuntimeException e) {
			// A bad URL or a refused connection must not end the downloader's worker thread
			throw new IOException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			partFile.delete();
		}
	}
}
