/*
 * View helpers: they tint image views by their enabled state, inflate a layout into its parent,
 * and show or hide views, optionally by whether their text is empty.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

public class ViewUtils {

    /**
     * Tints an image view's image: the colour when enabled, faded when disabled.
     */
    public static void tintView(View view, int color) {
        // Other kinds of view are left unchanged. State sets are matched in order, and the empty
        // set matches every state, so the disabled entry must come first; alpha 0x55 leaves the
        // colour about one third opaque.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageTintList(new ColorStateList(
                    new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                    new int[]{ColorUtils.setAlphaComponent(color, 0x55), color}));
        }
    }

    public static View inflate(int layout, ViewGroup parent, Context context) {
        // Because attachToRoot is true, the inflated layout is added to parent, and the parent is
        // what comes back.
        return LayoutInflater.from(context).inflate(layout, parent, true);
    }

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void setText(TextView view, String text, boolean hideWhenEmpty) {
        view.setText(text);
        if (hideWhenEmpty) {
            setVisible(view, TextUtils.isNotEmpty(text));
        }
    }
}
