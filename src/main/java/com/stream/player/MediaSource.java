/*
 * Contract for a media stream source: reading frames, seeking, closing, and reporting its audio
 * format and current timestamp, which StreamPlayer reads when setting up audio.
 */
package com.stream.player;

import com.quavadex.stream.codec.AudioFormat;
import com.quavadex.error.StreamException;
import com.e.c.a.b.errors.FrameException;
import com.media.frame.MediaFrame;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public interface MediaSource {
    MediaFrame readFrame() throws StreamException, FrameException, IOException;
    void seek(double v) throws IOException, TimeoutException;
    void close();
    AudioFormat getAudioInfo();

    long getTimestamp();
}
