/*
 * Deletes each path given to execute() in doInBackground and passes one combined result to the
 * optional listener in onPostExecute.
 */
package com.sellerex.hakiba;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the UI thread and tells the listener, on the UI thread, if they are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onResult(boolean isSuccess);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that is already gone counts as deleted; one failure makes the result false,
			// but the loop still tries every path, and no paths at all gives true.
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onResult(success);
		}
	}
}
