/*
 * Starts system activities to dial a number, view a URL or share text, and shows toasts.
 * openInBrowser and share both go through start, so they can be called from any context.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import com.lanmetra.thechurchapp.TheChurchApp;

public class IntentUtils {

    public static void dial(Activity activity, String number) {
        // ACTION_DIAL only fills in the dialler; for example "5551234" becomes "tel:5551234", and
        // the user still places the call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void openInBrowser(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void share(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The subject is used twice: in the shared text's extra and as the chooser's title.
        start(context, Intent.createChooser(intent, subject));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Android refuses to start an activity from a context that is not an activity unless
            // the intent asks for a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showError(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static void showToast(String message) {
        Toast.makeText(TheChurchApp.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Gives the calling thread a looper, which intents and toasts built on it may need.
     */
    public static void prepare() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }
}
