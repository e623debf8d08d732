/*
 * Shows a view for a downloaded PDF and lets the user open it in an external viewer. PDFHandler's
 * main-thread message handler calls initializeContent once the download finishes, which hides the
 * downloading view and reveals a launch button. Clicking the button builds a FileProvider content
 * URI for PDFHandler.TEMP_FILENAME in the download directory and starts an ACTION_VIEW intent
 * typed as PDF. If no app can handle that intent, it shows an error and finishes the host
 * activity.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.seattlemediacompany.R;
import com.lanmetra.util.IntentUtils;
import com.lanmetra.util.UrlUtils;

import java.io.File;

/**
 * Fragment that shows a button for opening the downloaded PDF in an external viewer once
 * PDFHandler reports the download is complete.
 */
public class PDFFragment extends HandlerFragment {

	private static final String TAG = "PDFActivity";

	/**
	 * Passed with the URI so that only apps registered for PDFs are offered the intent.
	 */
	public static final String MIME_TYPE_PDF = "application/pdf";

	/**
	 * Lets the handler that owns the download drive this fragment; ValidFragment is suppressed
	 * because fragments normally need only a no-argument constructor.
	 */
	@SuppressLint("ValidFragment")
	public PDFFragment(PDFHandler pdfHandler) {
		super(pdfHandler);
	}

	/**
	 * Android re-creates fragments through this public no-argument constructor, and no handler is
	 * passed here.
	 */
	public PDFFragment() {
	}

	private View.OnClickListener createPdfButtonListener() {

		View.OnClickListener listener = new View.OnClickListener() {

			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				File pdfDir = UrlUtils.getDownloadDirectory();
				// Uses the same TEMP_FILENAME that PDFHandler passes to UrlUtils.downloadFile.
				File localFile = new File(pdfDir, PDFHandler.TEMP_FILENAME);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The read grant lets the viewer open the content URI without its own file access;
				// setFlags replaces any flags already on the intent.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// content URI through the application's FileProvider authority
				String authority = "com.example.churchapp.provider";
				// FileProvider throws IllegalArgumentException if the file lies outside the paths
				// configured for this authority.
				Uri fileUri = FileProvider.getUriForFile(getActivity(), authority, localFile);

				intent.setDataAndType(fileUri, MIME_TYPE_PDF);

				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					// If the user doesn't have a pdf viewer on their device
					// notify accordingly and finish.
					IntentUtils.showError(getActivity(), getString(R.string.error_cannot_handle_pdf));
					Log.e(TAG, e.toString(), e);
					getActivity().finish();
				}
			}
		};

		return listener;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.pdf;
	}

	@Override
	public void initializeContent() {
		// A fragment created without a handler has no URI or download to show.
		if (handler == null) return;

		setTitle(handler.getFeedUri().toString());

		// Before onCreateView has run there are no views to switch, so nothing changes.
		if (getView() != null) {
			getView().findViewById(R.id.pdf_downloading).setVisibility(View.GONE);
			Button launcher = getView().findViewById(R.id.pdf_launch);
			launcher.setVisibility(View.VISIBLE);
			launcher.setOnClickListener(createPdfButtonListener());
			showContent();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = super.onCreateView(inflater, container, savedInstanceState);
		// Opaque light grey in ARGB form, drawn behind the layout returned by super.
		content.setBackgroundColor(Color.parseColor("#ffD9D9D9"));

		return content;
	}

}
