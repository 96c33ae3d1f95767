/*
 * Stand-in. The library's own strings are kept hidden and pass through these two methods; the
 * decoder is not part of this project, so each method returns its argument unchanged.
 */
package com.dorbefen.tslocationmanager;

public class Application {
    /**
     * A null value comes back as null, and nothing is trimmed or checked.
     */
    public static String decode(String value) {
        return value;
    }

    /**
     * Behaves exactly like decode.
     */
    public static String wzG(String value) {
        return value;
    }
}
