package com.lanmetra.thechurchapp.dataObjects;

public class DisplayOptions {

    /**
     * White bars with blue controls and grey dividers.
     */
    public static ColorPalette getLightThemePalette() {
        return new ColorPalette(0xFFFFFFFF, 0xFF1565C0, 0xFFD9D9D9);
    }
}
