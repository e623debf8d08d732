/*
 * Stand-in for the car-play media browser library's callbacks into the app (the library is not
 * served).
 */
package dl;

public interface d {

    /** Whether the app's player is active. */
    boolean a();

    /** The running media browser service. */
    c b();
}
