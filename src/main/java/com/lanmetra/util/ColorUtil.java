package com.lanmetra.util;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public class ColorUtil {

    /**
     * The colour of "#RRGGBB" or "#AARRGGBB", or 0 when it is not one.
     */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Whether text in one colour is readable on the other (a contrast ratio of 3 or more).
     */
    public static boolean hasContrast(int color, int background) {
        return ColorUtils.calculateContrast(ColorUtils.setAlphaComponent(color, 0xFF), ColorUtils.setAlphaComponent(background, 0xFF)) >= 3;
    }
}
