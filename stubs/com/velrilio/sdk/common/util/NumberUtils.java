// Stand-in for the mediation SDK's number helper (com.velrilio.sdk.common.util.NumberUtils).
package com.velrilio.sdk.common.util;

public final class NumberUtils {
    /** Parses the value's text as an int; throws NumberFormatException when it is none. */
    public static int parseInt(Object value) {
        return Integer.parseInt(String.valueOf(value).trim());
    }
}
