package com.stream.player;

import com.quavadex.stream.codec.AudioFormat;
import com.e.c.a.b.codec.Dimensions;

/**
 * Controls shared by the live and recording players.
 */
public interface PlayerControl {
        void play() ;
        void setVideoSize(int x, int y);
        void mute(boolean b);
        void stop();
        void pause();
        void resume();
        void release();
        void setFormatListener(FormatListener listener);

        ConnectionState getState();

        static interface EventListener {
                /**
                 * Stream reporting that a new state has been started
                 */
                public void onStateStarted(ConnectionState state);

                /**
                 * Stream reporting that a previous state has been ended
                 */
                public void onStateEnded(ConnectionState state);

                public void onTimestamp(long timestamp);

                public void onError(ErrorType type);

                public void onConnectionStateChanged(ConnectionState state);

                public void onPlaybackStateChanged(PlaybackState state);
        }

        static interface FormatListener {
                void onVideoInfo(Dimensions dimensions);
                void onAudioInfo(AudioFormat format);
        }

        /**
         * LivePlayer raises UNEXPECTED_EOF when a live stream ends and DECODER_ERROR when its
         * video player enters Error; StreamPlayer raises DECODER_ERROR when no video decoder can
         * be created.
         */
        static enum ErrorType {
                UNEXPECTED_EOF,
                TIMEOUT,
                DECODER_ERROR,
                /**
                 * Unknown Error
                 */
                UNKNOWN
        }

        /**
         * Reported through onConnectionStateChanged, which is driven by the live player's video
         * player.
         */
        static enum ConnectionState {
                None,
                Off,
                Connecting,
                On,
                Error,
                EOF,
                Paused
        }


        /**
         * Reported through onPlaybackStateChanged, which is driven by the recording video player.
         */
        static enum PlaybackState {
                Off,
                Buffering,
                Playing,
                Paused,
                Error
        }

        static enum MuteState {
                Off,
                On,
                MuteDueToTalk
        }
}
