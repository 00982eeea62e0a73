/*
 * Abstract decoder base whose factory picks the implementation from the format's codec type:
 * G711_PCM_ALAW gives an A-law decoder, AAC_LC gives an AAC decoder, and any other type throws
 * UnsupportedFormatException.
 */
package com.quavadex.stream.codec;

import com.quavadex.stream.Decoder;
import com.quavadex.stream.codec.aac.AacAudioInfo;
import com.quavadex.stream.codec.aac.AacDecoder;
import com.quavadex.stream.codec.alaw.AlawDecoder;

public abstract class AudioDecoder implements Decoder {

    public static AudioDecoder create(AudioFormat audioFormat) throws UnsupportedFormatException {
        switch (audioFormat.getType()) {
            case G711_PCM_ALAW:
                return new AlawDecoder();

            case AAC_LC:
                // An AAC_LC format must be an AacAudioInfo, or this cast fails.
                return new AacDecoder((AacAudioInfo) audioFormat);

            default:
                throw new UnsupportedFormatException();
        }
    }

}
