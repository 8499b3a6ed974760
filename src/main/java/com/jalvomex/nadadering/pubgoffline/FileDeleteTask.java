package com.jalvomex.nadadering.pubgoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its listener on the main thread whether they are all
 * gone (a file that does not exist counts as deleted).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface ResultListener {
		void onResult(boolean wasDeleted);
	}

	private final ResultListener listener;

	public FileDeleteTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			if (file.exists() && !file.delete()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (listener != null) {
			listener.onResult(deleted);
		}
	}
}
