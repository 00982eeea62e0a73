// Stand-in for Google Analytics v3 (not served by the registries here): only the members this app calls.
// Hits are kept in this process only; nothing is sent anywhere.
package com.google.analytics.tracking.android;

public interface Logger {

    enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    void setLogLevel(LogLevel level);
}
