/*
 * Decodes AAC-LC audio through an Android MediaCodec built from an AacAudioInfo. start() creates
 * and starts the codec and moves the decoder from Off to Ready; release() frees the codec and
 * returns it to Off; decode() works only when Ready. The decoder enters Error in two ways:
 * construction with null info, after which start and decode throw UnsupportedFormatException, or a
 * failed codec creation, after which they throw IllegalStateException. Each decode call feeds one
 * input and takes at most one output without blocking.
 */
package com.quavadex.stream.codec.aac;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build.VERSION_CODES;

import com.zenvalin.logging.DebugLog;
import com.quavadex.stream.codec.AudioDecoder;
import com.quavadex.stream.codec.UnsupportedFormatException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AacDecoder extends AudioDecoder {
    /**
     * Never null after construction, because create() sets it to Off or Error.
     */
    private DecoderState state;

    private AacAudioInfo info;
    private MediaCodec codec;
    /**
     * False only after null info; it decides which exception start() and decode() throw in Error
     * state.
     */
    private boolean valid = true;
    /** An empty frame to return when a valid frame cannot be found **/
    private static final byte[] EMPTY = new byte[0];

    public AacDecoder(AacAudioInfo info) {
        super();
        // No codec is created here; start() must be called before decode() produces anything.
        create(info);
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN)
    private static MediaCodec createCodec(MediaFormat mediaFormat) throws IOException {
        // This MIME type matches the one written into the MediaFormat.
        MediaCodec mediaCodec = MediaCodec.createDecoderByType("audio/mp4a-latm");
        try {
            // Configured with no surface, no crypto and flags 0, which makes it a decoder.
            mediaCodec.configure(mediaFormat, null, null, 0);
            mediaCodec.start();
        } catch (RuntimeException e) {
            // The partly set up codec is released before the exception is rethrown, since the
            // caller never receives it.
            mediaCodec.release();
            throw e;
        }

        return mediaCodec;
    }

    @Override
    public void release() {
        switch (this.state) {
            // Only a Ready decoder has a codec to free; Off and Error log a warning and return, so
            // a second release() does nothing.
            case Ready:
            {
                releaseCodec();
                // Back to Off, so a later start() builds a fresh codec.
                this.state = DecoderState.Off;
                
                if (DebugLog.infoEnabled) {
                    DebugLog.info("done!");
                }
                break;
            }
            
            case Error:
            case Off:
            {
                if (DebugLog.warnEnabled) {
                    DebugLog.warn("current state is " + this.state.toString() + ", release is not applicable, skip!");
                }
                break;
            }
            
            default:
            {
                assert (false);
                
                if (DebugLog.errorEnabled) {
                    DebugLog.warn("unknown state: " + this.state.toString());
                }
                break;
            }
        }
    }

    @Override
    public void start() throws UnsupportedFormatException {
        switch (this.state) {
            case Ready:
            {
                // A second start() keeps the existing codec.
                if (DebugLog.warnEnabled) {
                    DebugLog.warn("already initialized and ready, skip!");
                }
                break;
            }

            case Error:
            {
                // Error is final and a failed start is never retried; the exception type separates
                // a creation failure (IllegalStateException) from null info
                // (UnsupportedFormatException).
                if (this.valid) {
                    throw new IllegalStateException();
                } else {
                    throw new UnsupportedFormatException();
                }
            }

            case Off:
            {
                try {
                    // Any failure here, including an IOException from getConfig() for an
                    // unsupported channel count or frame size, is caught and leaves the state at
                    // Error without throwing, so callers must check getState() after start().
                    this.codec = createCodec(createMediaFormat());
                    this.state = DecoderState.Ready;

                    if (DebugLog.infoEnabled) {
                        DebugLog.info("done!");
                    }
                } catch (Exception e) {
                    this.state = DecoderState.Error;

                    if (DebugLog.errorEnabled) {
                        DebugLog.error("failed to create codec!");
                        DebugLog.error("EXCEPTION: " + e);
                    }

                    e.printStackTrace();
                }
                break;
            }

            default:
            {
                assert (false);

                if (DebugLog.errorEnabled) {
                    DebugLog.warn("unknown state: " + this.state.toString());
                }
                break;
            }
        }
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN)
    @Override
    public void flush() {
        // codec is null before start() and after release(), so flush does nothing then; an
        // IllegalStateException from the codec is only logged.
        if (this.codec != null) {
            try {
                this.codec.flush();
            } catch (IllegalStateException e) {
                DebugLog.error(e.toString());
            }
        }
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN)
    private static byte[] decodeFrame(byte[] frame, MediaCodec codec) {
        try {
            int inputIndex = codec.dequeueInputBuffer(0L);
            // With no free input buffer the frame is not queued, but an output is still collected
            // if one is ready.
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffers()[inputIndex];
                // A null frame queues an empty buffer flagged END_OF_STREAM instead of data.
                if (frame != null) {
                    // clear() resets position and limit before the copy; a frame larger than the
                    // buffer makes put throw BufferOverflowException, which is not caught here.
                    inputBuffer.clear();
                    inputBuffer.put(frame);
                    // Every input is queued at offset 0 with presentation time 0 and no flags.
                    codec.queueInputBuffer(inputIndex, 0, frame.length, 0, 0);
                } else {
                    codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }

            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0L);

            // INFO_TRY_AGAIN_LATER means no decoded data is available yet, and EMPTY is returned.
            if (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) { // we may not have enough input yet.
                // Buffer-set changes and format changes also return EMPTY for this call; the
                // decoded data comes on a later call.
                if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    codec.getOutputFormat();
                } else if (outputIndex >= 0) {
                    // bufferInfo.size bytes are copied out, starting at the buffer's current
                    // position.
                    final byte[] tmpArray = new byte[bufferInfo.size];
                    final ByteBuffer outBuffer = outputBuffers[outputIndex];
                    outBuffer.get(tmpArray);
                    outBuffer.clear();

                    // Copy to the output array the information we want to
                    // give as byte[]

                    byte[] outArray = new byte[tmpArray.length];
                    System.arraycopy(tmpArray, 0, outArray, 0, tmpArray.length);

                    // The buffer goes back to the codec only after its bytes are copied, because
                    // the codec reuses it; false means it is not rendered.
                    codec.releaseOutputBuffer(outputIndex, false);
                    return outArray;
                }
            }

            // this may or may not be the last frame...
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            }
            return EMPTY;
        } catch (IllegalStateException e) {
            // A codec in the wrong state is logged and yields EMPTY instead of an exception.
            if (DebugLog.errorEnabled) {
                DebugLog.error("EXCEPTION: " + e.toString());
            }
            e.printStackTrace();
        }
        return EMPTY;
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN)
    private MediaFormat createMediaFormat() throws IOException {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, info.getChannels());
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, info.getSampleRate());
        // csd-0 carries the AacAudioInfo config bytes; an IOException from getConfig() propagates
        // to start().
        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(info.getConfig()));

        return mediaFormat;
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN)
    private void releaseCodec() {
        // stop() comes before release(); clearing codec makes later flush() calls do nothing.
        this.codec.stop();
        this.codec.release();
        this.codec = null;
    }

    private void create(AacAudioInfo info) {
        // Null info leaves the decoder unusable for good: state Error with valid false.
        if (info == null) {
            this.valid = false;
            this.state = DecoderState.Error;
            return;
        }

        // info is kept so createMediaFormat() can use it when start() runs.
        this.state = DecoderState.Off;
        this.codec = null;
        this.info = info;
    }

    @Override
    public List<byte[]> decode(byte[] input) throws UnsupportedFormatException {
        // A new list is built on each call: one element when Ready (possibly EMPTY), none when
        // Off, and an exception in Error.
        List<byte[]> frames = new ArrayList<>();

        switch (this.state) {
            case Ready:
            {
                // One input gives at most one output; any extra decoded buffers stay in the codec
                // until later calls.
                byte[] frame = decodeFrame(input, codec);
                frames.add(frame);
                break;
            }

            case Error:
            {
                if (this.valid) {
                    throw new IllegalStateException();
                } else {
                    throw new UnsupportedFormatException();
                }
            }
            
            case Off:
            {
                if (DebugLog.warnEnabled) {
                    DebugLog.warn("tried to decode frame(s) while codec is not ready, skip!");
                }
                break;
            }
            
            default:
            {
                assert (false);
                
                if (DebugLog.errorEnabled) {
                    DebugLog.warn("unknown state: " + this.state.toString());
                }
                break;
            }
        }

        return frames;
    }

    @Override
    public DecoderState getState() {
        return state;
    }
}
