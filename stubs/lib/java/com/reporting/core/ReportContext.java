// Stand-in for the crash-reporting kit's com.reporting.core (not served by the registries here):
// only the members this app calls. Keys are kept in this process and sent nowhere.
package com.reporting.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ReportContext {

    private static final Map<String, String> VALUES = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private ReportContext() {
    }

    /**
     * Sets the value reported with a crash under key, replacing any earlier value.
     */
    public static void set(String key, Object value) {
        VALUES.put(key, String.valueOf(value));
    }
}
