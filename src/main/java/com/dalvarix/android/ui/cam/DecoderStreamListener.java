/*
 * Extends the stream listener so a decoder error, which the base class only logs, also calls
 * onDecoderError, which subclasses supply.
 */
package com.dalvarix.android.ui.cam;

import android.media.MediaPlayer;
import android.view.View;

import com.dalvarix.android.utilities.AudioController;
import com.stream.player.PlayerControl;

public abstract class DecoderStreamListener extends CameraStreamListener implements DecoderErrorHandler {
    public DecoderStreamListener(View videoView, View overlayView, AudioController audioLogic, MediaPlayer.OnErrorListener errorListener) {
        super(videoView, overlayView, audioLogic, errorListener);
    }

    @Override
    public void onError(PlayerControl.ErrorType type) {
        super.onError(type);
        // onDecoderError runs directly on the reporting thread, not the main thread used by the
        // base handling.
        if (type == PlayerControl.ErrorType.DECODER_ERROR) {
            onDecoderError();
        }
    }
}
