package com.stream.player;

import com.media.frame.MediaFrame;
import com.quavadex.stream.codec.AudioFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream player's start, for a source that gives no audio format. */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {

    @Test
    public void aSourceWithoutAnAudioFormatStillStartsPlaying() {
        MediaSource silent = new MediaSource() {
            public MediaFrame readFrame() { return null; }
            public void seek(double v) { }
            public void close() { }
            public AudioFormat getAudioInfo() { return null; }
            public long getTimestamp() { return 0; }
        };
        new LivePlayer(silent, null, null, false, true) {
            { videoReady = true; playIfReady(); }
            @Override protected void startVideoThread() { }
        };
    }
}
