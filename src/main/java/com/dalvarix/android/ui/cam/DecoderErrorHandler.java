/*
 * Contract for reacting to a stream decoder error.
 */
package com.dalvarix.android.ui.cam;

public interface DecoderErrorHandler {
    void onDecoderError();
}
