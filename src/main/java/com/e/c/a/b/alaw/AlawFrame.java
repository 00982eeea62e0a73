/*
 * Media frame holding one A-law G.711 payload with its length, timestamp, keyframe flag and index;
 * getCodec always reports A-law.
 */
package com.e.c.a.b.alaw;

import com.media.frame.video.VideoCodec;
import com.media.frame.video.VideoFrame;

public class AlawFrame extends VideoFrame {
    public AlawFrame(byte[] data, int length, long timestamp, int keyframe, int index) {
        super(data, length, timestamp, keyframe, index);
    }

    @Override
    public VideoCodec getCodec() {
        return VideoCodec.G711_PCM_ALAW;
    }
}
