package com.lanmetra.util;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;

public class ViewUtils {

    /**
     * Tints an image view's image: the colour when enabled, faded when disabled.
     */
    public static void tintView(View view, int color) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageTintList(new ColorStateList(
                    new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                    new int[]{ColorUtils.setAlphaComponent(color, 0x55), color}));
        }
    }
}
