/*
 * Plays PCM audio on an Android AudioTrack, fed by a background thread that pulls encoded packets
 * from a FrameBuffer, decodes them with an AudioDecoder and writes the samples to the track. The
 * constructor builds the track and starts the decoder, and start then begins playback and launches
 * the reading thread. The volatile flags stopped and playing are shared between that thread and
 * the control methods: stop ends the loop, while pause and synchronize clear playing so the loop
 * idles. getLatency turns the track's playback head plus accumulated mute time into milliseconds,
 * so callers can compare audio against video.
 */
package com.e.c.a.b.d.player;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.zenvalin.logging.DebugLog;
import com.zenvalin.logging.Logger;
import com.media.frame.video.VideoFrame;
import com.e.c.a.camera.concurrent.ThreadUtils;
import com.quavadex.stream.codec.AudioDecoder;
import com.quavadex.stream.codec.AudioFormat;
import com.quavadex.stream.codec.UnsupportedFormatException;
import com.e.c.a.b.buffer.FrameBuffer;
import com.e.c.a.b.errors.EndOfStreamException;
import com.e.c.a.b.errors.NoFrameException;

/**
 * Audio player on device.
 */
public class AudioPlayer implements com.e.c.a.b.player.AudioPlayer {

    private static final String TAG = Logger.tagOf(AudioPlayer.class);

    private AudioTrack track;
    private volatile boolean stopped;
    /**
     * Current player state as set by setState; while it is Mute, decodeAndPlay drops each packet
     * without decoding it.
     */
    private volatile PlayerState mode;

    private AudioDecoder decoder;
    private volatile boolean playing;

    private volatile FrameBuffer<VideoFrame, VideoFrame> frameBuffer;

    /**
     * muteStart records when the current mute began; mutedDuration sums the completed mute spells
     * in milliseconds, so getLatency still counts time for packets dropped while muted.
     */
    private volatile long muteStart;
    private volatile long mutedDuration;


    public AudioPlayer(FrameBuffer<VideoFrame, VideoFrame> frameBuffer, AudioFormat format, AudioDecoder decoder) {
        this.decoder = decoder;
        this.frameBuffer = frameBuffer;

        // A format with one channel maps to mono output; any other channel count is played as
        // stereo.
        int channels = format.getChannels() == 1 ? android.media.AudioFormat.CHANNEL_OUT_MONO
                : android.media.AudioFormat.CHANNEL_OUT_STEREO;
        // Streaming 16-bit PCM track sized to the minimum buffer the platform reports for this
        // sample rate and channel layout.
        track = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                format.getSampleRate(),
                channels,
                android.media.AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(
                        format.getSampleRate(),
                        channels,
                        android.media.AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);
        // A decoder that rejects the format is only logged, so construction still succeeds; later
        // decode calls that throw are caught in decodeAndPlay.
        try {
            this.decoder.start();
        } catch (UnsupportedFormatException e) {

            Logger.error(TAG, "LiveAudioPlayer: init", e);

        }
    }

    /**
     * Does nothing once stopped or when no decoder is set; one encoded packet may yield several
     * PCM chunks, and each is written to the track in order.
     */
    private void decodeAndPlay(byte[] response) {

        if (decoder != null && !stopped) {
            if (mode == PlayerState.Mute) {
                if (DebugLog.infoEnabled) DebugLog.info("  Skipped frame due to mute!");
            } else {
                try {

                    for (byte[] frame : decoder.decode(response)) {

                        track.write(frame, 0, frame.length);
                    }
                } catch (IllegalStateException | UnsupportedFormatException e) {

                    // A failing packet is logged and dropped, so the reading loop goes on with the
                    // next one.
                    Logger.error(TAG, "decodeAndPlayAudio: ", e);

                }
            }
        }
    }


    @Override
    public void start() {
        stopped = false;
        if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) track.play();

        // Each call creates another reading thread; stop() or the end of the stream makes the loop exit.
        new Thread(new Runnable() {
            @Override
            public void run
                    () {
                playing = true;

                if (decoder != null) decoder.flush();

                while (!stopped) {
                    // While paused or inside synchronize, playing is false and the loop polls
                    // every 50 ms instead of pulling packets.
                    if (!playing) {

                        ThreadUtils.sleep(50);
                        continue;
                    }

                    if (DebugLog.verboseEnabled)
                        Logger.debug(TAG, "run: live audio player thread running");

                    try {
                        // A null frame means nothing is ready yet and gives a 10 ms back-off;
                        // NoFrameException gives 50 ms; EndOfStreamException ends the thread.
                        final VideoFrame frame = frameBuffer.next();
                        if (frame != null)
                            decodeAndPlay(frame.getData());
                        else
                            ThreadUtils.sleep(10);
                    } catch (EndOfStreamException e) {
                        Logger.error(TAG, "run: exception thrown from Audio Player", e);
                        e.printStackTrace();
                        break;
                    } catch (NoFrameException e) {
                        ThreadUtils.sleep(50);
                    }

                }

            }
        }, getClass().getName() + " Thread").start();
    }


    @Override
    public void synchronize(long millis) {
        // Clearing playing first keeps the reading thread from writing while the track is paused;
        // the call blocks its caller for millis before play resumes, e.g. synchronize(300) holds
        // audio back about 300 ms.
        playing = false;

        try {
            track.pause();
            ThreadUtils.sleep(millis);
            track.play();
        } catch (IllegalStateException e) {
            Logger.error(TAG, "synchronize: ", e);
        }
        playing = true;
    }


    @Override
    public void setState(PlayerState m) {
        // Mute time is added only when a mute ends; e.g. muting at 10000 ms and unmuting at 12500
        // ms adds 2500 to mutedDuration. Repeating the current state changes neither value.
        if (mode == PlayerState.Mute && m != PlayerState.Mute) {
            // Was muted, not anymore.
            mutedDuration += (System.currentTimeMillis() - muteStart);
        }
        if (m == PlayerState.Mute && mode != PlayerState.Mute) {
            // Just muted.
            muteStart = System.currentTimeMillis();
        }
        mode = m;
    }

    @Override
    public void finish()
    {
    }

    @Override
    public void stop() {
        Logger.info(TAG, "stop: audio player is stopped");
        stopped = true;
    }

    @Override
    public void resume() {
        if (!playing) {
            try {
                track.play();
                playing = true;
            } catch (IllegalStateException e) {
                Logger.error(TAG, "resume: " + e.getMessage(), e);
            }
        }

    }

    @Override
    public void pause() {
        if (playing && track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
            try {
                track.pause();
                // Flushing after the pause discards audio already queued in the track, so resume
                // plays from newly written packets.
                track.flush();
                Logger.info(TAG, "pause: audio player is paused");

                playing = false;
            } catch (IllegalStateException e) {
                Logger.error(TAG, "pause: " + e.getMessage(), e);

            }
        }
    }

    @Override
    public void release() {
        // Stop and flush are tried only on a track that initialized.
        if (track != null && track.getState() != AudioTrack.STATE_UNINITIALIZED) {
            try {
                track.stop();
                track.flush();
            } catch (IllegalStateException e) {
                Logger.error(TAG, "release audio player: ", e);
            }

        }
        track.release();
    }

    @Override

    public long getLatency
    () {
        long ms = 0;
        try {
            // The head position counts frames played, so dividing by the sample rate gives time;
            // e.g. 96000 frames at 48000 Hz is 2000 ms, plus any completed mute time. On
            // IllegalStateException the result stays 0.
            ms = mutedDuration + (long) ((float) track.getPlaybackHeadPosition() * 1000.0f / (float)
                    track.getSampleRate());
        } catch (IllegalStateException
                e) {
            Logger.error(TAG, "getPlayTime: ", e);
        }
        return ms;
    }

}
