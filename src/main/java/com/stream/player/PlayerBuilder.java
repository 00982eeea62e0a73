/*
 * Fluent builder that collects a surface, listeners, a URL, a mode and options, then creates a
 * PlayerControl. build() checks that a mode and a client type were chosen, picks the MediaSource
 * from the client type and the player class from the mode, and attaches the format listener last.
 * Setters overwrite earlier values, so whichever of setLiveMode and setRecordingMode is called
 * last wins.
 */
package com.stream.player;

import android.view.Surface;

import com.stream.player.PlayerControl.EventListener;
import com.stream.player.PlayerControl.FormatListener;
import com.e.c.a.camera.CameraBrand;
import com.e.c.a.b.player.impl.RecordingSink;
import com.quavadex.error.StreamException;
import com.media.stream.player.multipart.MultipartSource;
import com.talmefen.client.RtspPlayConnection;
import com.talmefen.client.SocketConnection;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class PlayerBuilder {

        private final Surface surface;
        private EventListener eventListener;
        private SeekListener seekListener;
        private FormatListener formatListener;
        /**
         * Null until setLiveMode or setRecordingMode is called; build() rejects a null mode.
         */
        private PlayerMode mode = null;
        /**
         * setUrl sets this to MULTIPART; build() throws IllegalStateException while it is null.
         */
        private ClientType clientType = null;
        private boolean audioEnabled = false;
        private boolean lowLatencyEnabled = false;

        private String uri;
        private RecordingSink recorder;

        public PlayerBuilder(Surface surface) {
                this.surface = surface;
        }

        public PlayerBuilder setLiveMode() {
                this.mode = PlayerMode.LIVE;
                return this;
        }

        public PlayerBuilder setRecorder(RecordingSink sink){
                this.recorder = sink;
                return this;
        }

        public PlayerBuilder setFormatListener(FormatListener listener) {
                this.formatListener = listener;
                return this;
        }

        public PlayerBuilder setEventListener(EventListener listener) {
                this.eventListener = listener;
                return this;
        }

        public PlayerBuilder setSeekListener(SeekListener listener) {
                this.seekListener = listener;
                return this;
        }

        public PlayerBuilder setUrl(String uri) {
                // Choosing a URL also fixes the client type, so setUrl must be called before
                // build().
                this.clientType = ClientType.MULTIPART;
                this.uri = uri;
                return this;
        }

        public PlayerBuilder setAudioEnabled(boolean enabled) {
                this.audioEnabled = enabled;
                return this;
        }

        public PlayerBuilder setRecordingMode() {
                this.mode = PlayerMode.RECORDING;
                return this;
        }

        public PlayerBuilder setLowLatency(boolean lowLatency){
                this.lowLatencyEnabled = lowLatency;
                return this;
        }

        public PlayerControl build() throws StreamException, IOException, URISyntaxException {
                MediaSource source;
                PlayerControl player;

                if(mode == null || clientType == null){
                        throw new IllegalStateException("Undefined client type and controller type!");
                }

                // Recording players call the seek listener on every video frame after the first,
                // so a recording build without one is refused.
                if(mode == PlayerMode.RECORDING && seekListener ==null){
                        throw new IllegalStateException("Undefined seekbar listener");
                }

                switch (clientType){
                case MULTIPART:
                        // The recording sink is optional; without one the source is created from
                        // the URL alone.
                        if(recorder != null){
                                source = new MultipartSource(uri,recorder);
                        }else{
                                source = new MultipartSource(uri);
                        }
                        break;
                case RTSP:
                        // new URI throws URISyntaxException for a malformed address, which build()
                        // passes on to its caller.
                        SocketConnection socket = new SocketConnection(new URI(uri));
                        source = new RtspPlayConnection(socket, 1920, 1080, false, lowLatencyEnabled,
                                false, CameraBrand.Nubo, "0");
                        break;
                default:
                        source = null;
                }

                switch (mode){
                case LIVE:
                        // LivePlayer takes no seek listener, so one set on the builder has no
                        // effect in live mode.
                        player = new LivePlayer(source, surface, eventListener, audioEnabled,
                                lowLatencyEnabled);
                        break;
                case RECORDING:
                        player = new RecordingPlayer(source, surface, seekListener,
                                eventListener,
                                audioEnabled, lowLatencyEnabled);
                        break;
                default:
                        player = null;
                }
                // Only attached when one was given; otherwise the player reports no format info.
                if(formatListener!=null) player.setFormatListener(formatListener);

                return player;
        }

        /**
         * Selects which player class build() creates.
         */
        enum PlayerMode {
                LIVE,
                RECORDING
        }

        enum ClientType {
                RTSP,
                MULTIPART
        }
}
