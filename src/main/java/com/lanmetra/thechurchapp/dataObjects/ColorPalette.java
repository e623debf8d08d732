/*
 * An immutable holder of three colour ints. HandlerFragment.ThemeBuilder uses the primary colour
 * for the bar background and the accent colour for the title text.
 */
package com.lanmetra.thechurchapp.dataObjects;

public class ColorPalette {

    private final int primaryColor;
    private final int primaryAccentColor;
    private final int blockColor;

    public ColorPalette(int primaryColor, int primaryAccentColor, int blockColor) {
        this.primaryColor = primaryColor;
        this.primaryAccentColor = primaryAccentColor;
        this.blockColor = blockColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getPrimaryAccentColor() {
        return primaryAccentColor;
    }

    public int getBlockColor() {
        return blockColor;
    }
}
