/*
 * Stand-in for the car-play media browser library's service base (the library is not served):
 * a MediaBrowserServiceCompat whose session and session callback come from the subclass, and whose
 * browse requests and events go to a headless JS task. The JS runtime is not here, so a started
 * task is logged and kept in startedTasks, and reloads counts the browser's reloads.
 */
package dl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class c extends MediaBrowserServiceCompat {

    private static final String ROOT_ID = "root";

    public final List<HeadlessJsTaskConfig> startedTasks = new ArrayList<>();
    public int reloads = 0;

    /** The media session. */
    public abstract MediaSessionCompat F();

    /** The session's callback. */
    public abstract MediaSessionCompat.Callback C(WeakReference<c> service);

    /** Sets the session's error state. */
    public abstract void L(int index, String value);

    /** The headless JS task config for the intent and parameters. */
    public abstract HeadlessJsTaskConfig x(Intent intent, WritableMap params);

    @Override
    public void onCreate() {
        super.onCreate();
        MediaSessionCompat session = F();
        session.setCallback(C(new WeakReference<>(this)));
        setSessionToken(session.getSessionToken());
    }

    /** Hands an event to the JS task. */
    public void B(WritableMap event) {
        HeadlessJsTaskConfig config = x(null, event);
        Log.i("MediaBrowser", "JS task " + config.getTaskKey() + " " + config.getData());
        startedTasks.add(config);
    }

    /** Reloads the browser's children. */
    public void K() {
        reloads++;
        notifyChildrenChanged(ROOT_ID);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(ROOT_ID, null);
    }

    /** The JS task provides the children; without it there are none. */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }
}
