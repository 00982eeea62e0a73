package com.quavadex.stream.codec;

import com.media.frame.video.VideoCodec;
import com.quavadex.stream.StreamHelper;

/**
 * Base class for representing audio formats.
 */
public abstract class AudioFormat extends StreamHelper {

    /** The sample rate of this format. */
    private final int sampleRate;

    /** Number of channels. */
    private final int channels;

    /**
     * Creates a new instance of an audio format.
     *
     * @param sampleRate the sample rate of this specific format.
     * @param channels the number of channels that is supported with this
     * format.
     */
    public AudioFormat(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public abstract VideoCodec getType();

    /**
     * @return the sampleRate
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * @return the channels
     */
    public int getChannels() {
        return channels;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Classes must match exactly, so formats of two different subclasses are never equal even
        // with the same rate and channels.
        if (getClass() != obj.getClass()) {
            return false;
        }

        AudioFormat other = (AudioFormat) obj;
        if (this.channels != other.channels) {
            return false;
        }
        return this.sampleRate == other.sampleRate;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals() compares, so equal formats hash alike; e.g. 2
        // channels at 8000 Hz gives 31 * 33 + 8000 = 9023.
        return 31 * (this.channels + 31) + this.sampleRate;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Audio mode: " + getType()).append("\n");
        str.append("Sample rate: " + getSampleRate()).append("\n");
        str.append("Channels: " + getChannels()).append("\n");

        return str.toString();
    }
}
