/*
 * Parses the gateway list once, when the class loads: the system property if it is set, otherwise
 * the built-in default, split into one entry per comma.
 */
package config;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in gateway nodes. The system property ralrotix.endpoints (comma-separated base URLs)
 * overrides the code's own address, so runs and tests point them at a gateway on this machine.
 */
public final class Analytics {
    /**
     * The split does not trim, so "a, b" keeps a leading space in its second entry. Arrays.asList
     * returns a fixed-size list that rejects add and remove, and later changes to the property are
     * not seen.
     */
    public static final List<String> endpointIds = Arrays.asList(System.getProperty("ralrotix.endpoints", "http://203.0.113.10:8").split(","));

    private Analytics() {
    }
}
