/*
 * Downloads a URL to a file on the IntentService worker thread through HttpDownloader and reports
 * each stage as a local broadcast. onStartCommand runs before an intent is queued, so a cancel
 * intent can set the volatile cancelled flags while an earlier download is still running.
 * onHandleIntent later receives that same cancel intent and ignores it. The flag on the current
 * ProgressBroadcaster reaches HttpDownloader through the return value of onProgress. Every
 * broadcast carries the extras of the request intent, so receivers can tell which request it
 * answers.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads a file on a separate handler thread.
 * <p/>
 * Progress and results are broadcast on the {@link LocalBroadcastManager}.
 */
public class FileDownloader extends IntentService {

	/**
	 * Holds the state for one download; downloadFile creates a new one for each request, so a
	 * cancel only marks the download in progress.
	 */
	private final class ProgressBroadcaster implements HttpDownloader.ProgressCallback {
		private String fromUri;
		private Intent originalIntent;
		/**
		 * Volatile because onStartCommand and onDestroy set it on the main thread while onProgress
		 * reads it on the worker thread.
		 */
		volatile boolean cancelled;
		private long totalBytes;

		ProgressBroadcaster(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * Example: a 100 MB total gives 5% = 5,242,880 bytes, which beats the 2 MB floor; a 10 MB
		 * total gives 524,288, so 2,097,152 is used. Before setTotalBytes is called, totalBytes is
		 * 0 and the floor applies.
		 */
		@Override
		public final int getBufferSize() {
			// At least 2MB, or 5% of the total bytes if that is larger.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
			// Once cancelled, no more progress broadcasts are sent, and true is returned to
			// HttpDownloader.
			if (!cancelled) {
				broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	public static final String ACTION_BASE_NAME = "com.jalvomex.nadadering.pubgoffline.FileDownloader.action.";
	public static final String EXTRA_BASE_NAME = "com.jalvomex.nadadering.pubgoffline.extra.";
	private static final String BROADCAST_BASE_NAME = "com.jalvomex.nadadering.pubgoffline.FileDownloader.broadcast.";
	public static final String ACTION_CANCEL = ACTION_BASE_NAME + "CANCEL";
	public static final String BROADCAST_ERROR = BROADCAST_BASE_NAME + "ERROR";
	public static final String BROADCAST_DOWNLOADING = BROADCAST_BASE_NAME + "DOWNLOADING";
	public static final String BROADCAST_PROGRESS = BROADCAST_BASE_NAME + "PROGRESS";
	public static final String BROADCAST_DOWNLOADED = BROADCAST_BASE_NAME + "DOWNLOADED";
	public static final String BROADCAST_CANCELLED = BROADCAST_BASE_NAME + "CANCELLED";
	public static final String EXTRA_FROM_URI = EXTRA_BASE_NAME + "FROM_URI";
	public static final String EXTRA_TO_PATH = EXTRA_BASE_NAME + "TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = EXTRA_BASE_NAME + "ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_BASE_NAME + "UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = EXTRA_BASE_NAME + "OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = EXTRA_BASE_NAME + "PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = EXTRA_BASE_NAME + "TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE_NAME + "ERROR_MESSAGE";
	public static final String EXTRA_TIMESTAMP = EXTRA_BASE_NAME + "TIMESTAMP";

	ProgressBroadcaster progressCallback;
	private volatile boolean cancelled;
	/**
	 * The URI of the request being handled, compared by onStartCommand to decide whether a cancel
	 * applies to it.
	 */
	private volatile String currentUri;
	/**
	 * Timestamp of the current request, or 0 if the request intent had none.
	 */
	private volatile long lastTimestamp;
	LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);
		// When the target is a directory, the file name is guessed from the URL and the file is
		// placed inside that directory.
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				// This exception is not caught here or in onHandleIntent.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}

		// An existing file that must not be overwritten is returned as is, so onHandleIntent
		// reports it as downloaded without any network access.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		WifiManager.WifiLock wifiLock = null;

		try {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (wifiLock != null) {
				// Not reference counted, so the single release in the finally block undoes the
				// acquire no matter how many times it was called.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// Just swallow this. We don't require the WifiLock.
					e.printStackTrace();
				}
			}

			String toFilePath = toFile.getAbsolutePath();
			broadcastDownloading(fromUri, toFilePath, originalIntent);

			// The callback gets a copy of the request intent, so its progress broadcasts keep the
			// request's extras.
			progressCallback = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
			HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressCallback);
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			// After an error broadcast the method returns null, so onHandleIntent sends no
			// DOWNLOADED broadcast. A CANCELLED broadcast still follows if the cancelled flag was
			// set.
			broadcastError(fromUri, e.getMessage(), originalIntent);
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADING);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			localIntent.putExtras(originalIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PROGRESS);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			localIntent.putExtras(originalIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			localIntent.putExtras(originalIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_CANCELLED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			localIntent.putExtras(originalIntent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			localIntent.putExtras(originalIntent);
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Destroying the service marks both flags, so a running download sees the cancellation at
		// its next progress callback.
		cancelled = true;
		if (progressCallback != null) {
			progressCallback.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// super.onStartCommand also queues cancel intents; they were already acted on in
		// onStartCommand, so here they do nothing.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		// Reset for each request so that a cancel aimed at an earlier download does not carry
		// over.
		cancelled = false;
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra, existing files are overwritten.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (currentUri != null && toPath != null) {
			File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// The cancellation check comes first, so a cancelled download reports CANCELLED even
			// when a file object was returned.
			if (cancelled) {
				broadcastCancelled(currentUri, intent);
			} else if (downloadedFile != null) {
				broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), intent);
			}
		} else {
			// currentUri may be null here, in which case the error broadcast carries a null
			// FROM_URI.
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// A timestamp of 0 on either side skips the ordering test. Otherwise the
					// cancel must be no older than the current request: a cancel stamped 1000 does
					// not stop a request stamped 1200.
					boolean cancelCurrent = timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp;
					// By operator precedence, a null URI cancels whatever is running, regardless
					// of timestamp. An empty URI cancels nothing, and any other URI must match
					// currentUri and pass cancelCurrent.
					if (fromUri == null || (fromUri.length() > 0) && fromUri.equals(currentUri) && cancelCurrent) {
						cancelled = true;
						if (progressCallback != null) {
							progressCallback.cancelled = true;
						}
					}
				}
			}
		}
		// Every intent, including a cancel, is still passed to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
