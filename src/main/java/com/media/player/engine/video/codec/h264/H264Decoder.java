/*
 * Drives an Android MediaCodec H.264 decoder that renders decoded pictures straight to a Surface.
 * The codec is created when the object is built, then configured and started in the constructor.
 * Each decode call feeds one sample and pulls at most one output buffer, using the per-index input
 * buffer call on API 21 and up or the buffer-array call below that. start flushes pending work,
 * and stop flushes, stops and releases the codec, after which the instance cannot be reused. When
 * the codec reports a new output format, logMediaFormat and describeColorFormat write it to the
 * debug log.
 */
package com.media.player.engine.video.codec.h264;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.zenvalin.logging.Logger;
import com.e.c.a.b.codec.VideoDecoder;
import com.media.frame.codec.h264.H264Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class H264Decoder extends VideoDecoder<H264Frame> {
    public static final String TAG = Logger.tagOf(H264Decoder.class);
    /**
     * Set once per instance from the running platform level, so every decode call on this instance
     * takes the same path.
     */
    private boolean useInputBufferApi = Build.VERSION.SDK_INT >= 21;
    /**
     * Reused by decodeWithInputBuffer on every call; decodeLegacy builds its own instead.
     */
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Created as a field initialiser, before the constructor body runs, which is why the
     * constructor is declared to throw IOException.
     */
    private MediaCodec codec = MediaCodec.createDecoderByType("video/avc");

    @TargetApi(16)
    public H264Decoder(Surface fastwin, int width, int height) throws IOException {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString("mime", "video/avc");
        mediaFormat.setInteger("width", width);
        mediaFormat.setInteger("height", height);
        Logger.verbose(TAG, String.format("H264Decoder: Initializing decoder with format %s", new Object[]{mediaFormat}));
        this.bufferInfo = new MediaCodec.BufferInfo();
        // Passing the Surface makes the codec render output there instead of handing back readable
        // pixels. No crypto is used, and flag 0 configures it as a decoder.
        this.codec.configure(mediaFormat, fastwin, null, 0);
        Logger.verbose(TAG, "H264Decoder: codec configured");
        this.codec.start();
        Logger.verbose(TAG, "H264Decoder: codec started");
    }

    @Override
    public int decode(byte[] data) {
        Logger.info(TAG, String.format("decode: from instance %s", new Object[]{this}));
        // getInputBuffer(int) exists from API 21; older devices use the buffer array
        return this.useInputBufferApi ? decodeWithInputBuffer(data) : decodeLegacy(data);
    }

    @Override
    public void start() {
        // flush drops every queued input and pending output, so anything fed before start is lost.
        // On a codec that is not running, such as one released by stop, it lands in the catch.
        if (this.codec != null) {
            try {
                if (Build.VERSION.SDK_INT >= 16) {
                    this.codec.flush();
                }
                Logger.verbose(TAG, "H264Decoder: codec flushed");
            } catch (IllegalStateException e) {
                Logger.error(TAG, e.toString());
            }
        }
    }

    /**
     * Maps a MediaCodec color format code to a label and writes it to the debug log; a code not
     * listed is logged with its raw number.
     */
    public void describeColorFormat(int colorFormat) {
        StringBuilder message = new StringBuilder();
        message.append("COLOR FORMAT: ");
        switch (colorFormat) {
            case 17:
                message.append(" YUV 411 PLANAR");
                break;
            case 18:
                message.append("YUV 411 PACKED PLANAR");
                break;
            case 19:
                message.append("YUV 420 PLANAR");
                break;
            case 20:
                message.append("YUV 420 PACKED PLANAR");
                break;
            case 21:
                message.append("YUV 420 SEMI PLANAR");
                break;
            case 22:
                message.append("YUV 422 PLANAR");
                break;
            case 23:
                message.append("YUV 422 PACKED PLANAR");
                break;
            case 24:
                message.append("YUV 422 SEMI PLANAR");
                break;
            case 25:
                message.append("YCbYCr");
                break;
            case 26:
                message.append("YCrYCb");
                break;
            case 29:
                message.append("YUV 444 INTERLEAVED");
                break;
            case 39:
                message.append("YUV 420 PACKED SEMI PLANAR");
                break;
            case 40:
                message.append("YUV 422 PACKED SEMI PLANAR");
                break;
            case 2130706688:
                message.append("TI YUV 420 PACKED SEMI PLANAR");
                break;
            case 2135033992:
                message.append("YUV 420 FLEXIBLE");
                break;
            case 2141391872:
                message.append("QCOM YUV 420 SEMI PLANAR");
                break;
            case 2141391876:
                message.append("QOMX_COLOR_FORMATYUV420PackedSemiPlanar32m");
                break;
            default:
                message.append("UNKNOWN; CODE: " + colorFormat);
                break;
        }
        Logger.debug(TAG, message.toString());
    }

    @TargetApi(16)
    public void logMediaFormat(MediaFormat decodeFormat) {
        List<String> keys = new ArrayList();
        keys.add(MediaFormat.KEY_AAC_DRC_ATTENUATION_FACTOR);
        keys.add(MediaFormat.KEY_AAC_DRC_BOOST_FACTOR);
        keys.add(MediaFormat.KEY_AAC_DRC_HEAVY_COMPRESSION);
        keys.add(MediaFormat.KEY_AAC_DRC_TARGET_REFERENCE_LEVEL);
        keys.add(MediaFormat.KEY_AAC_ENCODED_TARGET_LEVEL);
        keys.add(MediaFormat.KEY_AAC_MAX_OUTPUT_CHANNEL_COUNT);
        keys.add(MediaFormat.KEY_AAC_PROFILE);
        keys.add(MediaFormat.KEY_AAC_SBR_MODE);
        keys.add(MediaFormat.KEY_AUDIO_SESSION_ID);
        keys.add(MediaFormat.KEY_BIT_RATE);
        keys.add(MediaFormat.KEY_BITRATE_MODE);
        keys.add(MediaFormat.KEY_CAPTURE_RATE);
        keys.add(MediaFormat.KEY_CHANNEL_COUNT);
        keys.add(MediaFormat.KEY_CHANNEL_MASK);
        keys.add(MediaFormat.KEY_COMPLEXITY);
        keys.add(MediaFormat.KEY_DURATION);
        keys.add(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL);
        keys.add(MediaFormat.KEY_MAX_INPUT_SIZE);
        keys.add(MediaFormat.KEY_FRAME_RATE);
        keys.add(MediaFormat.KEY_MIME);
        keys.add(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP);
        keys.add(MediaFormat.KEY_SAMPLE_RATE);
        keys.add("channel-count");
        keys.add(MediaFormat.KEY_HEIGHT);
        keys.add(MediaFormat.KEY_WIDTH);
        keys.add(MediaFormat.KEY_I_FRAME_INTERVAL);
        keys.add(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER);
        keys.add(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP);
        keys.add(MediaFormat.KEY_PROFILE);
        keys.add(MediaFormat.KEY_COLOR_FORMAT);
        // Each key is read as a String first. A ClassCastException means the value is not a
        // String, so it is read again as an Integer. A key added twice, such as the
        // push-blank-buffers key, is logged twice.
        for (String key : keys) {
            if (decodeFormat.containsKey(key)) {
                try {
                    Logger.debug(TAG, "MEDIA FORMAT CONTAINS: " + key + " == " + decodeFormat.getString(key));
                } catch (ClassCastException e) {
                    Logger.debug(TAG, "MEDIA FORMAT CONTAINS: " + key + " == " + decodeFormat.getInteger(key));
                }
            } else {
                Logger.debug(TAG, "MEDIA FORMAT DOESN'T CONTAIN: " + key);
            }
        }
        if (decodeFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) describeColorFormat(decodeFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
    }

    /**
     * Queues one sample, then tries once to take one output buffer, waiting up to 10000
     * microseconds for each. The return is either the output index or a negative info code from
     * dequeueOutputBuffer.
     */
    @TargetApi(21)
    public int decodeWithInputBuffer(byte[] inputSample) {
        int inputBufIndex = this.codec.dequeueInputBuffer(10000);
        // If no input buffer frees up within the timeout, the sample is neither queued nor kept
        // for a later call, but output is still drained.
        if (inputBufIndex >= 0) {
            if (inputSample == null) {
                // A null sample queues an empty buffer flagged as end of stream, so the codec can
                // emit what it still holds.
                this.codec.queueInputBuffer(inputBufIndex, 0, 0, 0, 4);
            } else {
                ByteBuffer inputBuffer = this.codec.getInputBuffer(inputBufIndex);
                if (inputBuffer != null) {
                    inputBuffer.clear();
                    // The sample must fit the cleared buffer's capacity, or put throws
                    // BufferOverflowException. Presentation time is always queued as 0.
                    inputBuffer.put(inputSample);
                }
                this.codec.queueInputBuffer(inputBufIndex, 0, inputSample.length, 0, 0);
            }
        }
        int index = this.codec.dequeueOutputBuffer(this.bufferInfo, 10000);
        if (index >= 0) {
            // This overload renders the buffer to the surface at once.
            this.codec.releaseOutputBuffer(index, true);
        } else if (index == -2) {
            // A value of -2 means the output format changed; nothing is rendered on that call, and
            // the new format is only logged.
            logMediaFormat(this.codec.getOutputFormat());
        }
        return index;
    }

    @Override
    @TargetApi(16)
    public void stop() {
        // flush and stop share one try, so an IllegalStateException from flush also skips stop.
        // release still runs afterwards, leaving the codec unusable for later start or decode
        // calls.
        try {
            this.codec.flush();
            Log.v(TAG, "H264Decoder: codec flushed");
            this.codec.stop();
            Log.v(TAG, "H264Decoder: codec stopped");
        } catch (IllegalStateException e) {
            Logger.error("DECODER WRAPPER", e.toString());
        } finally {
            Logger.verbose(TAG, "H264Decoder: codec released");
        }
        this.codec.release();
    }

    @TargetApi(16)
    public int decodeLegacy(byte[] inputSample) {
        // Follows the same steps as decodeWithInputBuffer, but takes the input buffer from the
        // getInputBuffers array at the dequeued index, which works below API 21.
        int inputBufIndex = this.codec.dequeueInputBuffer(10000);
        if (inputBufIndex >= 0) {
            if (inputSample == null) {
                this.codec.queueInputBuffer(inputBufIndex, 0, 0, 0, 4);
            } else {
                ByteBuffer[] inputBuffers = this.codec.getInputBuffers();
                ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                if (inputBuffer != null) {
                    inputBuffer.clear();
                    inputBuffer.put(inputSample);
                }
                this.codec.queueInputBuffer(inputBufIndex, 0, inputSample.length, 0, 0);
            }
        }
        // The returned array is discarded; output is rendered by index through
        // releaseOutputBuffer, not read from it.
        this.codec.getOutputBuffers();
        // A fresh BufferInfo keeps flags at 0 unless dequeueOutputBuffer filled it for a real
        // buffer. The end-of-stream check below therefore fires only when a decoded buffer carries
        // that flag.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = this.codec.dequeueOutputBuffer(info, 10000);
        // A value of -1 means no output was ready within the timeout; that index is still returned
        // to the caller as is.
        if (index == -1) {
            Logger.debug(TAG, "NO AVAILABLE FRAME");
        } else if (index == -2) {
            logMediaFormat(this.codec.getOutputFormat());
        } else if (index >= 0) {
            this.codec.releaseOutputBuffer(index, true);
        }
        if ((info.flags & 4) != 0) {
            Logger.debug(TAG, "END OF STREAM");
        }
        return index;
    }
}
