/*
 * Downloads a PDF to a fixed file name and tells its fragment when the file is ready. loadData
 * starts the download on a new thread and returns immediately. That thread reports success or
 * failure by sending a message to a Handler bound to the main looper. The message handler then
 * updates the one cached fragment from getFragment, or drops the result if no fragment exists yet.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.seattlemediacompany.R;
import com.lanmetra.util.UrlUtils;

public class PDFHandler extends NavigationHandler {

	private static final String TAG = "PDFHandler";

	public static final String JSON_VALUE = "pdf";
	/**
	 * Shared with PDFFragment so it opens the file that this handler downloads.
	 */
	public static final String TEMP_FILENAME = "download.pdf";

	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends the
	 * message.
	 */
	protected Handler messageHandler;
	protected PDFFragment fragment = null;

	public PDFHandler() {
		super();
		this.type = HandlerType.PDF;
		Log.i(TAG, "Creating PDF handler");
		// Setup the message handler so we can get the PDF downloaded to disk
		messageHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// Runs on the main looper, so the fragment's views may be changed here. Until
				// getFragment is called fragment is null, and the result goes unshown.
				if (fragment == null) return;
				// Message codes are resource ids, which keeps them unique within the app.
				switch (msg.what) {
				case R.id.FILE_DOWNLOAD_COMPLETE:
					Log.i(TAG, "Got download complete message");
					fragment.initializeContent();
					break;
				case R.id.FILE_DOWNLOAD_FAILED:
					fragment.showError();
					break;
				default:
					// Unknown codes fall through to Handler's default handling.
					super.handleMessage(msg);
				}
			}
		};
		Log.i(TAG, "Message handler created");
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			// Created lazily and reused until resetFragment clears it.
			fragment = new PDFFragment(this);
		}

		return fragment;
	}

	@Override
	public void resetFragment() {
		this.fragment = null;
	}

	@Override
	public boolean loadData(final String url) {
		// A null URL starts no thread and reports failure at once.
		if (url == null) return false;

		Log.i(TAG, "Loading data from " + url);
		Thread downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "Beginning download");
				if (UrlUtils.downloadFile(url, TEMP_FILENAME, null)) {
					Log.i(TAG, "Download complete");
					messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_COMPLETE);
				}
				else {
					Log.i(TAG, "Download failed");
					messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_FAILED);
				}
			}
		});

		downloadThread.start();
		// True means only that the download started; its outcome arrives later as a message.
		return true;
	}
}
