/*
 * Plays audio from a TimestampedFrameBuffer through an Android AudioTrack in streaming 16-bit PCM
 * mode. start launches a thread that waits until the buffer is ready, flushes the decoder, then
 * loops pulling frames, decoding them and writing the PCM output to the track. The control methods
 * reach that thread only through volatile flags: stop sets stopRequested, pause and synchronize
 * clear playing so the loop idles, and finish marks the end of the stream so that the next empty
 * buffer ends playback.
 */
package com.e.c.a.b.player.impl;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.zenvalin.logging.DebugLog;
import com.zenvalin.logging.Logger;
import com.e.c.a.b.buffer.TimestampedFrameBuffer;
import com.e.c.a.b.errors.EndOfStreamException;
import com.e.c.a.b.errors.NoFrameException;
import com.e.c.a.b.player.AudioPlayer;
import com.e.c.a.camera.concurrent.ThreadUtils;
import com.media.frame.video.VideoFrame;
import com.quavadex.stream.codec.AudioDecoder;
import com.quavadex.stream.codec.AudioFormat;
import com.quavadex.stream.Decoder;
import com.quavadex.stream.codec.UnsupportedFormatException;

import java.util.List;

public class AudioTrackPlayer implements AudioPlayer {

    private static final String logTag = Logger.tagOf(AudioTrackPlayer.class);

    private AudioTrack audioTrack;
    private AudioDecoder decoder;
    private TimestampedFrameBuffer frameBuffer;

    private volatile boolean playing;
    private volatile boolean stopRequested;
    private volatile AudioPlayer.PlayerState state;
    private volatile boolean endOfStream = false;

    private volatile long muteStartTime;
    private volatile long mutedMillis;

    private long firstTimestamp = 0;
    private long lastTimestamp = 0;

    /**
     * A one-channel format maps to mono and any other count to stereo; for example 8000 Hz with 1
     * channel gives CHANNEL_OUT_MONO. The track buffer is the minimum size the platform reports
     * for that rate, layout and encoding.
     */
    public AudioTrackPlayer(TimestampedFrameBuffer frameBuffer, AudioFormat format, AudioDecoder decoder) {
        this.decoder = decoder;
        this.frameBuffer = frameBuffer;
        int channel = format.getChannels() == 1 ? android.media.AudioFormat.CHANNEL_OUT_MONO : android.media.AudioFormat.CHANNEL_OUT_STEREO;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, format.getSampleRate(), channel, android.media.AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(format.getSampleRate(), channel, android.media.AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
    }

    /**
     * Decodes one compressed frame into zero or more PCM chunks and writes them to the track in
     * order. A decode failure stops the player instead of propagating.
     */
    private void decodeAndPlay(byte[] data) {
        if (decoder == null) {
            return ;
        }

        // Muted frames are still taken from the buffer and simply dropped, so the timestamps keep
        // advancing during mute.
        if (state == AudioPlayer.PlayerState.Mute) {
            if (DebugLog.infoEnabled) {
                DebugLog.info("  Skipped frame due to mute!");
            }
            return;
        }

        try {
            List<byte[]> decoded = decoder.decode(data);

            for (byte[] output: decoded) {
                if (audioTrack != null) {
                    // In stream mode this write blocks until the track accepts the data, which
                    // paces the loop to the playback rate.
                    audioTrack.write(output, 0, output.length);
                } else {
                    return;
                }
            }
        } catch (IllegalStateException | UnsupportedFormatException e) {
            Logger.error(logTag, "decodeAndPlayAudio: ", e);
            // Only sets the stop flag, so the playback loop exits at its next check.
            this.stop();
        }
    }

    @Override
    public void start() {
        // Resetting both flags lets a previously stopped player start again.
        endOfStream = false;
        stopRequested = false;
        if (audioTrack != null && audioTrack.getState() == 1) {
            audioTrack.play();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Setting playing here means a pause made before this thread runs is overridden.
                playing = true;
                // Polls every 50 ms until the buffer has frames to play, unless a stop is
                // requested first.
                while (!stopRequested && decoder != null &&!frameBuffer.isReady()) {
                    ThreadUtils.sleep(50);
                }

                if (decoder != null) {
                    decoder.flush();
                }

                while (!stopRequested) {
                    // While paused or synchronizing, the loop sleeps in 50 ms steps without
                    // consuming frames.
                    if (!playing) {
                        ThreadUtils.sleep(50);
                        continue;
                    }
                    try {
                        Logger.debug(logTag, "run: buffered audio player thread running");
                        // A decoder in the Error state ends the loop for good.
                        if (decoder != null && decoder.getState() != Decoder.DecoderState.Error) {
                            VideoFrame frame = frameBuffer.nextFrame();
                            lastTimestamp = frame.getTimestamp();
                            // Zero means unset, so the first nonzero timestamp becomes the start
                            // used by getLatency.
                            if (firstTimestamp == 0) {
                                firstTimestamp = lastTimestamp;
                            }

                            if (frame != null) {
                                decodeAndPlay(frame.getData());
                            }
                        } else {
                            break;
                        }
                    } catch (EndOfStreamException exc) {
                        AudioTrackPlayer.this.stop();
                        break;
                    }
                    catch (NoFrameException exc) {
                        // An empty buffer after finish was called is treated as the end of the
                        // stream; otherwise the loop retries after 50 ms.
                        if (endOfStream) {
                            Logger.info(logTag, "playFrames: Stopping due to end of video");
                            pause();
                            AudioTrackPlayer.this.stop();
                        }
                        ThreadUtils.sleep(50);
                    }
                }
            }
        }, this.getClass().getName() +  " Thread").start();
    }

    @Override
    public void synchronize(long millis) {
        // When playing, blocks the calling thread for millis. Meanwhile the playback loop idles
        // because playing is false.
        if (!playing) {
            return;
        }
        playing = false;
        try {
            audioTrack.pause();
            ThreadUtils.sleep(millis);
            audioTrack.play();
        } catch (IllegalStateException e) {
            Logger.error(logTag, "synchronize: ", e);
        }
        playing = true;
    }

    @Override
    public synchronized void setState(AudioPlayer.PlayerState state) {
        Logger.verbose(logTag, String.format("setState: %s", state));

        // Mute time is tracked by recording when Mute starts and adding the elapsed time on
        // leaving it; muting at 1000 ms and unmuting at 4000 ms adds 3000. Repeated Mute calls
        // keep the original start time.
        if (this.state == PlayerState.Mute && state != PlayerState.Mute) {
            Logger.verbose(logTag, String.format("Muting..."));
            mutedMillis += System.currentTimeMillis() - muteStartTime;
        }
        if (state == PlayerState.Mute && this.state != PlayerState.Mute) {
            muteStartTime = System.currentTimeMillis();
        }

        this.state = state;
    }

    @Override
    public void stop() {
        // Does not stop or release the track itself; release does that.
        stopRequested = true;
    }

    @Override
    public void resume() {
        // Does nothing if already playing.
        if (!playing){
            try {
                audioTrack.play();
                playing = true;
            } catch (IllegalStateException e) {
                Logger.error(logTag, "resume: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void pause() {
        if (playing) {
            // Clear old frame data when pausing
            if (audioTrack != null && audioTrack.getState() == 1) {
                try {
                    audioTrack.pause();
                    audioTrack.flush();
                    playing = false;
                } catch (IllegalStateException e) {
                    Logger.error(logTag, "pause: " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void release() {
        if (audioTrack != null && audioTrack.getState() != 1 && audioTrack.getState() != 0) {
            try {
                audioTrack.stop();
                audioTrack.flush();
            } catch (IllegalStateException e) {
                Logger.error(logTag, "release: audio player", e);
            }
        }
        // The track is released in every case, after which it cannot be played again.
        audioTrack.release();
    }

    @Override
    public void finish() {
        // Does not stop playback at once; the loop stops only when the buffer next runs empty.
        endOfStream = true;
    }

    @Override
    public long getLatency() {
        // The span of frame timestamps played so far; a first frame at 1000 and a latest at 4500
        // give 3500.
        return lastTimestamp - firstTimestamp;
    }

}
