/*
 * Stand-in for the cast integration (a cast device and its session cannot be had here): no cast
 * session is ever active, and the route button finds no devices.
 */
package hj;

import android.content.Context;
import android.view.Menu;

public class c {

    /** Whether a cast session is active. */
    public static boolean w() {
        return false;
    }

    /** Adds the cast route button to the menu; with no devices to route to it stays disabled. */
    public static void J(Menu menu, Context context) {
        menu.add("Cast").setEnabled(false);
    }
}
