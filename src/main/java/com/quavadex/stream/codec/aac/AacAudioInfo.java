/*
 * Describes an AAC-LC audio format and turns it into decoder configuration bytes. getConfig()
 * packs the audio object type, a sample-rate index (or the full rate), a channel index and a
 * frame-length flag into bits, following the MPEG-4 AudioSpecificConfig layout. Sample rate and
 * channels come from the base class, and samplesPerFrame decides the frame-length flag.
 */
package com.quavadex.stream.codec.aac;

import com.media.frame.video.VideoCodec;
import com.e.c.a.camera.io.BitWriter;
import com.quavadex.stream.codec.AudioFormatBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;

public class AacAudioInfo extends AudioFormatBase {

    /** The logger. **/
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger
            .getLogger(AacAudioInfo.class.getName());

    /** Number of samples per frame, 1024 or 960. **/
    private int samplesPerFrame;

    /**
     * All sample frequencies, indexed by sampling frequency index.
     **/
    private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
            11025, 8000, 7350 };

    /**
     * Channel counts, indexed by channel configuration.
     **/
    private static final int[] CHANNEL_COUNTS = { 0, 1, 2, 3, 4, 5, 6, 8 };

    /**
     * Encode the frame length flag followed by two unset flags.
     *
     * @param writer the bitwriter
     * @throws IOException exception
     */

    private void writeFrameLengthFlag(BitWriter writer) throws IOException {
        // 960 samples writes true and 1024 writes false; any other count, including 0, throws
        // IOException and makes getConfig() fail.
        switch (getSamplesPerFrame()) {
            case 960:
                writer.writeBoolean(true);
                break;
            case 1024:
                writer.writeBoolean(false);
                break;
            default:
                throw new IOException(String.format(
                        "Unable to encode samples per frame (%d) since we can only encode 1024 and 960.",
                        getSamplesPerFrame()));

        }
        // The two flags that follow are always written as false.
        writer.writeBoolean(false);
        writer.writeBoolean(false);
    }

    @Override
    public VideoCodec getType() {
        // AudioDecoder.create uses this value to build an AacDecoder for this format.
        return VideoCodec.AAC_LC;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("AAC LC Audio Info \n").append(super.toString());
        str.append("Samples per frame: " + getSamplesPerFrame()).append("\n");
        return str.toString();
    }

    /**
     * Get Decoder configuration as byte array
     *
     * @return the decoder configuration as byte array
     * @throws IOException
     *             exception
     */
    public byte[] getConfig() throws IOException
    {
        ByteArrayOutputStream configBaos = new ByteArrayOutputStream();
        BitWriter bitWriter = new BitWriter(configBaos);

        // Audio object type = AAC-LC
        bitWriter.writeBits(AacProfile.AAC_LC.getValue(), 5);

        // 15 marks a rate that is missing from SAMPLE_RATES; a match replaces it with the table
        // index, so 44100 Hz gives 4 and 8000 Hz gives 11.
        int samplerateIndex = 15;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == getSampleRate()) {
                samplerateIndex = i;
                break;
            }
        }

        bitWriter.writeBits(samplerateIndex, 4);

        // An unlisted rate such as 37800 Hz writes index 15 and then the rate itself in 24 bits.
        if (samplerateIndex == 15) {
            LOGGER.log(Level.WARNING, "Unable to encode sample rate as using index, so encoding full value");
            bitWriter.writeBits(getSampleRate(), 24);
        }

        // -1 means no match was found. Channel counts map to their table index, so 2 gives 2 and 8
        // gives 7, while 7 has no entry and throws IOException.
        int channelCountIndex = -1;
        for (int i = 0; i < CHANNEL_COUNTS.length; i++) {
            if (CHANNEL_COUNTS[i] == getChannels()) {
                channelCountIndex = i;
                break;
            }
        }
        if (channelCountIndex == -1) {
            throw new IOException(String.format("Unable to encode nr of channels (%d) using channel index table.",
                    getChannels()));
        }

        bitWriter.writeBits(channelCountIndex, 4);
        writeFrameLengthFlag(bitWriter);

        // Bits still held by the writer are flushed before the bytes are read; the payload is 16
        // bits for a listed rate and 40 bits when the 24-bit rate is written.
        bitWriter.flush();
        return configBaos.toByteArray();
    }

    /**
     * @return the samplesPerFrame
     */
    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }
}
