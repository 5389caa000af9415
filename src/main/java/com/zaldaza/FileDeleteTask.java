/*
 * Runs file deletions on AsyncTask's background thread and reports one combined result to the
 * listener.
 */
package com.zaldaza;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and tells the listener on the UI thread whether all went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteResultListener {
		void onDeleteResult(boolean deleted);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (this.listener != null)
			this.listener.onDeleteResult(deleted);
	}
}
