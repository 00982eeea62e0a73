/*
 * Shared engine behind the live and recording players: it wraps the MediaSource in a
 * StreamerRunnable that this object listens to, and runs that reader on a thread started by
 * play(). The constructor creates the audio buffer, then the audio decoder and player from the
 * source's audio format. Audio frames are queued here, while subclasses handle video frames,
 * create the buffers, the audio player and the video thread, and call updateVideoFormat and
 * startVideoDecoder. playIfReady starts the video and audio players and, when sync and audio are
 * both enabled, a SyncHandler; pause, resume, stop and release fan out to the reader, the players
 * and the sync handler in fixed orders.
 */
package com.stream.player;

import android.view.Surface;

import com.zenvalin.logging.DebugLog;
import com.zenvalin.logging.Logger;
import com.quavadex.stream.StreamerRunnable;
import com.quavadex.stream.codec.AudioDecoder;
import com.quavadex.stream.codec.AudioFormat;
import com.quavadex.stream.codec.UnsupportedFormatException;
import com.e.c.a.b.buffer.FrameBuffer;
import com.e.c.a.b.codec.EfficientVideoFrame;
import com.e.c.a.b.codec.Dimensions;
import com.e.c.a.b.codec.VideoDecoder;
import com.media.player.engine.video.codec.h264.H264Config;
import com.media.stream.player.core.codec.mjpeg.FrameSize;
import com.e.c.a.b.player.AudioPlayer;
import com.e.c.a.b.player.PlaybackTask;
import com.e.c.a.b.player.VideoPlayer;
import com.e.c.a.b.d.sync.SyncHandler;
import com.media.frame.video.VideoFrame;
import com.media.frame.codec.CodecFrame;
import com.media.frame.codec.CodecType;
import com.media.frame.codec.h264.H264Frame;
import com.media.frame.codec.mjpeg.MjpegFrame;

import java.util.ArrayList;
import java.util.List;

public abstract class StreamPlayer implements
        StreamerRunnable.StreamListener, PlayerControl {

    private static final String TAG = Logger.tagOf(StreamPlayer.class);

    protected final PlayerControl.EventListener eventListener;
    protected final SeekListener seekListener;
    private final boolean syncEnabled;
    private final MediaSource source;

    /**
     * Reader of the MediaSource; release() closes it and sets it to null.
     */
    protected volatile StreamerRunnable playerThread;
    protected VideoPlayer videoPlayer;
    protected volatile VideoDecoder videoDecoder = null;
    private volatile Surface surface = null;
    /**
     * SPS and PPS frames are collected here until both kinds have been seen and an H264 format can
     * be built.
     */
    private List<H264Frame> spsList = new ArrayList<H264Frame>();
    private List<H264Frame> ppsList = new ArrayList<H264Frame>();
    /**
     * -1 means no size was requested; startVideoDecoder applies a size only when both are
     * positive.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;

    protected Dimensions videoFormat;
    /**
     * Created by the subclass; queueVideoFrame assumes it already exists.
     */
    protected volatile FrameBuffer<CodecFrame, EfficientVideoFrame> videoBuffer;

    // Audio buffers and codecs
    protected volatile FrameBuffer<VideoFrame, VideoFrame> audioBuffer;
    protected AudioPlayer audioPlayer;
    protected volatile AudioDecoder audioDecoder = null;
    protected boolean audioEnabled = true;

    private volatile ConnectionState connectionState = ConnectionState.Off;
    private volatile PlaybackState playbackState = PlaybackState.Off;
    private volatile ConnectionState pendingState = ConnectionState.Off;
    private volatile ConnectionState lastState = ConnectionState.Off;
    private volatile MuteState muteState = MuteState.Off;

    /**
     * Set by subclasses once the first video frame has started the decoder; together with
     * playersReady it gates playIfReady.
     */
    protected volatile boolean videoReady = false;
    protected volatile boolean playersReady = false;
    /**
     * Once set, startVideoThread and startAudioThread no longer start any player.
     */
    protected volatile boolean released = false;

    /**
     * Replaced on each startSyncHandler call, after the old one is stopped.
     */
    private PlaybackTask syncHandler;
    private volatile Thread playbackThread;
    private FormatListener formatListener;

    public StreamPlayer(MediaSource source, Surface surface, SeekListener seekListener, EventListener
            eventListener,
                        boolean syncEnabled, boolean audioEnabled) {
        // These are static flags on DebugLog, so every DebugLog user in the process is affected.
        DebugLog.verboseEnabled = false;
        DebugLog.debugEnabled = false;
        this.eventListener = eventListener;
        this.seekListener = seekListener;
        this.surface = surface;
        this.syncEnabled = syncEnabled;
        this.audioEnabled = audioEnabled;
        this.source = source;
        // Registers this player for the reader's stream callbacks.
        this.playerThread = new StreamerRunnable(source, eventListener);
        this.playerThread.addListener(this);
        // Must come before initPlayers, because startAudioPlayer hands audioBuffer to the new
        // audio player.
        createAudioBuffer();
        initPlayers();
        // The thread is only created here; play() starts it.
        this.playbackThread = new Thread(this.playerThread);
    }

    /**
     * Initialize the audio decoder based on supplied audio codec info
     *
     * @param audioFormat audio codec info
     */
    private void startAudioDecoder(AudioFormat audioFormat) {
        if (audioDecoder != null) {
            audioDecoder.release();
        }
        // Both a rejected format and a bad decoder state stop the whole player instead of letting
        // it play without sound.
        try {
            audioDecoder = AudioDecoder.create(audioFormat);
            audioDecoder.start();
        } catch (IllegalStateException e) {
            Logger.error(TAG, "startAudioDecoder: ", e);
            this.stop();
        } catch (UnsupportedFormatException e) {
            Logger.error(TAG, "decodeAndPlayAudio: ", e);
            this.stop();
        }
    }

    /**
     * Pauses the audio player on a new thread, so stop() carries on without waiting for it.
     */
    private void stopAudioTrack() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (audioPlayer != null) {
                    try {
                        audioPlayer.pause();
                    } catch (IllegalStateException ex) {
                        Logger.error(TAG, "stopAudioTrack: ", ex);
                    }
                }
            }
        })).start();
    }

    private void stopSyncHandler() {
       if (syncHandler != null) {
            syncHandler.stop();
        }
    }

    private void initPlayers() {
        // A null audio format skips the decoder but still calls startAudioPlayer, which then
        // creates no player.
        AudioFormat audioFormat = source.getAudioInfo();
        if (formatListener != null) formatListener.onAudioInfo(audioFormat);
        if (audioFormat != null) startAudioDecoder(audioFormat);
        startAudioPlayer(audioFormat);
        // Marks audio setup as done even when there is no format, so onAudioFrame does not run it
        // again.
        playersReady = true;
        this.playIfReady();
    }

    private void releaseDecoders() {
        this.stopPlayers();
        // The decoder is started and then stopped, the same sequence startVideoDecoder uses before
        // replacing a decoder.
        if (videoDecoder != null) {
            videoDecoder.start();
            videoDecoder.stop();
        }
        if (audioDecoder != null) {
            audioDecoder.release();
            audioDecoder = null;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    // Main API functions ------------------------------------------------

    @Override
    public void play() {
        Logger.verbose(TAG, "Play requested");
        // A Thread can be started only once, so repeated play() calls are logged and ignored while
        // it runs, and a play() after the loop has ended runs it again on a new thread.
        if(playbackThread.isAlive()){
            Logger.info(TAG,"play: Thread already started!");
        }else{
            if (playbackThread.getState() == Thread.State.TERMINATED)
                playbackThread = new Thread(this.playerThread);
            playbackThread.start();
        }
    }

    @Override
    public void setVideoSize(int x, int y) {
        this.videoWidth = x;
        this.videoHeight = y;
        // A decoder created later picks up the stored size in startVideoDecoder.
        if (videoDecoder != null)
            videoDecoder.setSize(x, y);
    }

    @Override
    public void onTimestamp(long timestamp) {
        if (seekListener != null)
            seekListener.onPosition(timestamp);
    }


    /**
     * Subclasses call this only while videoFormat is null, so it stops running once a format has
     * been built.
     */
    protected void updateVideoFormat(CodecFrame frame) {
        if (frame.getCodec().equals(CodecType.MJPEG)) {
            MjpegFrame mjpegFrame = (MjpegFrame) frame;
            int videoWidth = mjpegFrame.getWidth();
            int videoHeight = mjpegFrame.getHeight();
            this.videoFormat = new FrameSize(videoWidth, videoHeight);
            if(formatListener!=null) formatListener.onVideoInfo(videoFormat);
        } else if (frame.getCodec().equals(CodecType.H264)) {
            H264Frame h264Frame = (H264Frame) frame;
            H264Frame.NalUnitType type = h264Frame.getNalUnit();
            // Example: an SPS frame alone leaves ppsList empty and builds nothing; a later PPS
            // makes both lists non-empty and builds H264Config from every set collected so far.
            if(type.equals(H264Frame.NalUnitType.PPS)){
                ppsList.add(h264Frame);
            }
            if(type.equals(H264Frame.NalUnitType.SPS)){
                spsList.add(h264Frame);
            }
            if(spsList.size() >0 && ppsList.size()>0){
                videoFormat = new H264Config(0, spsList,ppsList);
                if(formatListener!=null) formatListener.onVideoInfo(videoFormat);
            }
        }
    }

    /**
     * Create player for audio
     */
    protected abstract void startAudioPlayer(AudioFormat audioFormat);

    protected void setPlaybackState(PlaybackState state) {
        // The listener is told only about real changes; repeating the current state does nothing.
        if (state != this.playbackState) {
            if (DebugLog.debugEnabled)
                DebugLog.debug("new state: " + state.toString());
            playbackState = state;
            eventListener.onPlaybackStateChanged(state);
        }
    }

    @Override
    public void setFormatListener(FormatListener listener) {
        this.formatListener = listener;
    }

    protected void setConnectionState(ConnectionState state) {
        if (state != this.connectionState) {
            if (DebugLog.debugEnabled)
                DebugLog.debug("new state: " + state.toString());
            connectionState = state;
            eventListener.onConnectionStateChanged(state);
        }
    }

    @Override
    public void mute(boolean b) {
        // Without audio enabled or an audio player, mute requests are ignored.
        if (audioEnabled && audioPlayer != null) {
            if (b) {
                audioPlayer.setState(AudioPlayer.PlayerState.Mute);
            } else {
                audioPlayer.setState(AudioPlayer.PlayerState.On);
            }
        }
    }

    public boolean queueAudioFrame(VideoFrame frame) {
        if (frame == null) {
            return false;
        }
        audioBuffer.push(frame);

        return true;
    }

    @Override
    public void stop() {
        Logger.debug(TAG, "stop: STOP SYNC HANDLER");
        this.stopSyncHandler();
        Logger.debug(TAG, "stop: STOP AUDIO");
        this.stopAudioTrack();
        Logger.debug(TAG, "stop: STOP VIDEO");
        this.stopPlayers();
        Logger.debug(TAG, "stop: STOP MAIN THREAD");
        if (playerThread != null) {
            playerThread.close();
        }
        Logger.debug(TAG, "stop: STOP FLUSH");
        this.flushVideoDecoder();
        Logger.debug(TAG, "stop: STOP END");
    }

    @Override
    public void onAudioFrame(VideoFrame frame) {
        if (frame == null)
            return;

        // The audio buffer and players are set up here if the constructor has not already done it.
        if (audioBuffer == null)
            createAudioBuffer();
        if (!playersReady) {
            initPlayers();
        }
        queueAudioFrame(frame);
        // When sync is enabled and the handler exists but is no longer running, it is stopped.
        if (syncHandler != null && !syncHandler.isRunning() &&
                syncEnabled) {
            syncHandler.stop();
        }
    }

    /**
     * Initialize Video decoder according to the codec of the frame provided
     */
    protected synchronized void startVideoDecoder(CodecFrame frame) {
        try {
            Logger.info(TAG,"startVideoDecoder: Trying to initialize Video decoder");
            // Stop video decoder in case it has already been initialized
            if (videoDecoder != null) {
                videoDecoder.start();
                videoDecoder.stop();
            }
            // Created at 1920x1080 and resized only if setVideoSize gave positive dimensions.
            videoDecoder = VideoDecoder.create(VideoDecoder.Codec.fromFrame(frame), 1920,
                    1080, surface);
            if (videoWidth > 0 && videoHeight > 0)
                videoDecoder.setSize(videoWidth, videoHeight);
            Logger.info(TAG,"startVideoDecoder: Video decoder initialized");
        } catch (Exception ex) {
            // Any failure stops playback and leaves videoDecoder null, so later resize and flush
            // calls skip it.
            if (DebugLog.errorEnabled)
                DebugLog.info(ex.toString());
            this.stop();
            videoDecoder = null;
            eventListener.onError(ErrorType.DECODER_ERROR);
        }
    }


    @Override
    public void pause() {
        Logger.info(TAG, "pause: PAUSE CALLED");
        // Sync stops first, then the reader, then the video and audio players.
        stopSyncHandler();
        if (playerThread != null) {
            Logger.info(TAG, "pause: pausing main thread player");
            playerThread.pause();
        }

        if (videoPlayer != null) {
            Logger.info(TAG, "pause: pausing video player");
            videoPlayer.pause();
        }

        if (audioPlayer != null) {
            Logger.info(TAG, "pause: pausing audio player");
            audioPlayer.pause();
        }
        Logger.info(TAG, "pause: PAUSE FINISHED");
    }



    public boolean queueVideoFrame(CodecFrame frame) {
        if (frame == null)
            return false;

        // Requires videoBuffer to have been created by the subclass.
        videoBuffer.push(frame);
        return true;
    }

    @Override
    public void resume() {
        Logger.info(TAG, "pause: RESUME CALLED");
        // The players resume before the reader, and a fresh sync handler is started last.
        if (videoPlayer != null) {
            videoPlayer.resume();
        }

        if (audioPlayer != null) {
            audioPlayer.resume();
        }
        if (playerThread != null) {
            playerThread.resume();
        }

        this.startSyncHandler();
        Logger.info(TAG, "pause: RESUME FINISHED");
    }

    @Override
    public void release() {
        Logger.debug(TAG, "stop: RELEASE CALLED");
        // Set first so that no player thread is started during or after release.
        released = true;
        this.stopPlayers();
        this.releaseDecoders();
        if (playerThread != null) {
            playerThread.close();
            playerThread = null;
        }
    }

    @Override
    public ConnectionState getState() {
        // playerThread is null after release(), so this may only be called before it.
        return playerThread.getStreamState();
    }

    protected void stopPlayers() {
        if (videoPlayer != null) {
            videoPlayer.stop();
        }

        if (audioPlayer != null) {
            audioPlayer.stop();
        }

    }

    protected void flushVideoDecoder() {
        if (videoDecoder != null) {
            // Calls start() on the decoder; stop() runs this as its final step.
            videoDecoder.start();
        }
    }

    protected abstract void createAudioBuffer();
    protected abstract void createVideoBuffer();
    protected abstract void startVideoThread();

    protected synchronized void playIfReady() {
        // Example: with audio disabled only videoReady matters; with audio enabled, playersReady
        // (set by initPlayers) must also be true.
        if ((playersReady || !audioEnabled) && videoReady) {
            Logger.info(TAG, "playIfReady: Players ready, starting to play");
            // Existing players are stopped before new video and audio threads start, so a repeated
            // call does not leave older ones running.
            this.stopPlayers();
            startVideoThread();
            Logger.info(TAG, "playIfReady: Video thread started");
            if (audioEnabled) {
                startAudioThread();
                Logger.info(TAG, "playIfReady: Audio thread started");
            }
            startSyncHandler();
        }
    }

    protected void startAudioThread() {
        if (!released && audioPlayer != null) {
            Logger.debug(TAG, "startAudioThread: ");
            this.audioPlayer.start();
        }
    }

    /**
     * Start the thread synchronizing audio and video
     */
    protected void startSyncHandler() {
        // Sync runs only when both synchronization and audio are enabled.
        if (syncEnabled && audioEnabled) {
            if (syncHandler != null)
                syncHandler.stop();
            // The handler runs on its own named thread, and start() is also called on it directly.
            syncHandler = new SyncHandler(videoPlayer, audioPlayer);
            (new Thread(syncHandler,
                    "PlaybackSynchronizationHandler Thread")).
                    start();
            syncHandler.start();
        }
    }
}
