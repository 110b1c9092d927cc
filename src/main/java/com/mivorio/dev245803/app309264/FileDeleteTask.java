package com.mivorio.dev245803.app309264;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files whose paths it is given, off the main thread, and tells its listener on the
 * main thread whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onDeleted(boolean deleted);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= rather than &&, so every path is still tried after a failure; a file that is
			// already gone makes the result false. No paths at all gives true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleted(deleted);
	}
}
