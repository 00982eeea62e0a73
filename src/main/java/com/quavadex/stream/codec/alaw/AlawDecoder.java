package com.quavadex.stream.codec.alaw;

import com.quavadex.stream.codec.AudioDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes G.711 A-law into 16-bit little-endian PCM, two output bytes per input byte. It holds
 * no codec, so it is always Ready and start, flush and release do nothing.
 */
public class AlawDecoder extends AudioDecoder {

    @Override
    public void release() {
    }

    @Override
    public void start() {
    }

    /**
     * Returns one PCM buffer for the whole input.
     */
    @Override
    public List<byte[]> decode(byte[] bytes) {
        byte[] pcm = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            short sample = decodeSample(bytes[i]);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        List<byte[]> frames = new ArrayList<>();
        frames.add(pcm);
        return frames;
    }

    /**
     * G.711 A-law expansion: the even bits are inverted, then a 3-bit segment and a 4-bit
     * mantissa give the magnitude and the top bit the sign (set means positive).
     */
    private static short decodeSample(byte alaw) {
        int value = (alaw ^ 0x55) & 0xFF;
        int segment = (value & 0x70) >> 4;
        int magnitude = (value & 0x0F) << 4;
        if (segment == 0) {
            magnitude += 8;
        } else {
            magnitude = (magnitude + 0x108) << (segment - 1);
        }
        return (short) ((value & 0x80) != 0 ? magnitude : -magnitude);
    }

    @Override
    public DecoderState getState() {
        return DecoderState.Ready;
    }

    @Override
    public void flush() {
    }
}
