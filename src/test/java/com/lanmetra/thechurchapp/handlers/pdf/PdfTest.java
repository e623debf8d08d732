/*
 * Drives the pdf navigation handler under Robolectric against a small PDF written to a temporary
 * folder. It checks that a downloaded file is handed to an outside viewer through a content URI,
 * and that a missing viewer or a failed download shows an error. It also checks that a download
 * finishing with no screen is dropped. The open helper creates the handler, opens its screen and
 * waits for either outcome, so the success and failure tests share it.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import static com.lanmetra.thechurchapp.Screens.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lanmetra.thechurchapp.Screens;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.seattlemediacompany.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity open(String link) throws Exception {
        Activity activity = Screens.open(NavigationHandler.CreateHandler("pdf", link)).get();
        // Either view may end the wait, since which one appears depends on whether the download
        // succeeded; each caller then asserts which one it got.
        Screens.waitFor(() -> activity.findViewById(R.id.pdf_launch).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.handler_error).getVisibility() == View.VISIBLE);
        return activity;
    }

    private String pdf() throws Exception {
        File file = folder.newFile("doc.pdf");
        // Only a PDF header and end-of-file marker are written; the tests check how the file is
        // handed on, not what it contains.
        Files.write(file.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        return Uri.fromFile(file).toString();
    }

    @Test
    public void downloadedPdfOpensInAViewerElseErrorAndClose() throws Exception {
        Activity activity = open(pdf());
        assertEquals(View.GONE, activity.findViewById(R.id.pdf_downloading).getVisibility());
        activity.findViewById(R.id.pdf_launch).performClick();
        Intent intent = Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(PDFFragment.MIME_TYPE_PDF, intent.getType());
        // The viewer receives a content URI from the app's provider rather than the file URI, with
        // read permission granted on it.
        assertEquals("com.example.churchapp.provider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With activity checks on and no viewer registered, starting the view intent fails, and
        // the screen must then toast the error and finish.
        shadowOf(app()).checkActivities(true);
        activity.findViewById(R.id.pdf_launch).performClick();
        assertEquals(activity.getString(R.string.error_cannot_handle_pdf), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadEndingBeforeTheScreenExistsIsDropped() throws Exception {
        PDFHandler handler = (PDFHandler) NavigationHandler.CreateHandler("pdf", pdf());
        handler.loadData();
        // Polls for at most 500 × 10 ms, about 5 s, until the completion message is queued; idling
        // the looper afterwards delivers it with no screen attached, and the test passes if that
        // throws nothing.
        for (int i = 0; i < 500 && !handler.messageHandler.hasMessages(R.id.FILE_DOWNLOAD_COMPLETE); i++) {
            Thread.sleep(10);
        }
        Screens.idle(); // with no screen to show it, the result is dropped without a crash
    }

    @Test
    public void failedDownloadShowsTheError() throws Exception {
        Activity activity = open(Uri.fromFile(new File(folder.getRoot(), "missing.pdf")).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.handler_error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pdf_launch).getVisibility());
    }
}
