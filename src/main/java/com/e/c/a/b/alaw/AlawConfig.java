/*
 * Audio format for A-law G.711 PCM at a given sample rate and channel count, reporting the A-law
 * codec as its type.
 */
package com.e.c.a.b.alaw;

import com.media.frame.video.VideoCodec;
import com.quavadex.stream.codec.AudioFormat;

public class AlawConfig extends AudioFormat {
    public AlawConfig(int sampleRate, int channels) {
        super(sampleRate, channels);
    }

    @Override
    public VideoCodec getType() {
        return VideoCodec.G711_PCM_ALAW;
    }
}
