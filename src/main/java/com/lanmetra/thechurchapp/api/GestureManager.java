/*
 * Attaches a touch listener that passes each event to the listener and then to a GestureDetector.
 * The detector's callbacks report confirmed single taps, scrolls that are mostly vertical along
 * with their direction, and flings faster than half the maximum fling velocity. Every callback and
 * the touch listener return false, so the view keeps its own touch handling. release detaches the
 * listener, and a null view means nothing is ever attached.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Reports touches, taps, vertical scrolls and fast flings on a view, leaving the view its own
 * handling.
 */
public class GestureManager {

    public interface GestureListener {
        void onContentTouch(View view, MotionEvent event);

        void onContentTapped();

        void onContentScrollVertical(boolean down);

        void onContentScrollFast();
    }

    private View view;

    public GestureManager(Context context, View view, GestureListener listener) {
        this.view = view;
        if (view == null) {
            return;
        }
        // For example, a maximum fling velocity of 8000 px/s gives a threshold of 4000, so a
        // vertical fling at 4500 reports onContentScrollFast.
        int fastVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity() / 2;
        GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onContentTapped();
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous position minus the current one. A positive value, with
                // the finger moving up, therefore reports down = true.
                if (Math.abs(distanceY) > Math.abs(distanceX)) {
                    listener.onContentScrollVertical(distanceY > 0);
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityY) > fastVelocity) {
                    listener.onContentScrollFast();
                }
                return false;
            }
        });
        view.setOnTouchListener((v, event) -> {
            listener.onContentTouch(v, event);
            detector.onTouchEvent(event);
            return false;
        });
    }

    public void release() {
        if (view != null) {
            view.setOnTouchListener(null);
        }
        view = null;
    }
}
