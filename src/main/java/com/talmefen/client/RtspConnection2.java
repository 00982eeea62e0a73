/*
 * Runs an RTSP client session over one connection and turns the interleaved media it carries into
 * queued frames. The constructor runs initState and then connect, which sends DESCRIBE and parses
 * the SDP into RtpChannel tracks, each with its own payload parser. It then sends SETUP for each
 * track and starts a periodic OPTIONS ping on a scheduler shared by all instances. Requests get
 * increasing CSeq numbers and wait in RtspResponseQueue for the reply with the same CSeq. A read
 * loop fills that queue, separating '$'-framed RTP/RTCP packets from RTSP replies on the same
 * stream and pushing parsed frames into frameQueue, which readFrame2 drains one frame per call.
 * close marks the session disconnected, sends TEARDOWN without waiting and closes the connection.
 */
package com.talmefen.client;

import android.util.Base64;

import com.zenvalin.logging.Logger;
import com.teldalio.common.util.ByteUtils;
import com.media.frame.MediaFrame;
import com.media.frame.codec.h264.H264Frame;
import com.stream.player.MediaSource;
import com.quavadex.stream.codec.AudioFormat;
import com.media.player.engine.video.codec.h264.H264Config;
import com.quavadex.error.StreamException;
import com.quavadex.error.StreamIoException;
import com.teldalio.client.core.transport.rtp.HeaderStore;
import com.teldalio.client.core.transport.rtp.PayloadFormat;
import com.teldalio.client.core.transport.rtp.RtcpState;
import com.teldalio.client.core.transport.rtp.RtpChannel;
import com.teldalio.client.core.transport.rtp.aac.AacRtpParser;
import com.media.streaming.rtsp.client.protocol.message.MediaParser;
import com.media.streaming.rtsp.client.protocol.message.RtspResponse;
import com.media.streaming.rtsp.client.protocol.message.RtspResponseQueue;
import com.media.streaming.rtsp.client.protocol.sdp.FmtpParams;
import com.media.streaming.rtsp.client.protocol.sdp.SdpLine;
import com.media.streaming.rtsp.client.protocol.sdp.SdpMediaBlock;
import com.media.streaming.rtsp.client.protocol.sdp.SdpSession;
import com.media.streaming.rtsp.client.protocol.status.RtspStatus;
import com.media.streaming.rtsp.client.protocol.status.RtspStatusException;
import com.e.c.a.e.a.f.h264.H264Depacketizer;
import com.e.c.a.camera.BoundedLinkedList;
import com.e.c.a.camera.CameraBrand;
import com.e.c.a.camera.IntHolder;
import com.e.c.a.camera.concurrent.Condition;
import com.e.c.a.camera.concurrent.Task;
import com.e.c.a.camera.concurrent.ThreadWorker;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Subclasses can hook in through onTrackSetup and shouldStartStreaming; here shouldStartStreaming
 * returns false, so connect never sends PLAY unless a subclass overrides it.
 */
public abstract class RtspConnection2 implements MediaSource {

    /**
     * Adds an onStart hook to Task so startReadLoop can set its start and last-run times before
     * the task is handed to taskRunner.
     */
    private interface TimedRunnable<E extends Throwable> extends Task<E> {
        void onStart();
    }

    /**
     * Kind of message consumed by readNextMessage; the shown callers ignore the returned value.
     */
    private enum PacketType {
        RTP, RTSP
    }

    /**
     * One thread for every instance, so the ping tasks of all connections run one after another,
     * never at the same time.
     */
    private static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    protected static final String TAG = Logger.tagOf(RtspConnection2.class);
    protected List<RtpChannel> tracks;
    protected List<RtpChannel> activeTracks;
    /**
     * Copied from useTCP; SETUP always asks for TCP interleaved transport, but false sends PLAY,
     * OPTIONS and TEARDOWN only to the first active track, gives later tracks its session and
     * skips audio when audio is disabled.
     */
    private boolean interleaved = true;
    /**
     * Guards only the increment and wrap of requestCounter, so CSeq values stay unique when the
     * ping thread and another thread send requests at once.
     */
    private volatile Object lock;
    private RtspConnection rtspConnection;
    private String contentBase;
    /**
     * Last CSeq handed out; it wraps back to 1 after 10000000.
     */
    private int requestCounter = 0;
    private boolean audioEnabled = false;
    private boolean forceAudio = false;
    private boolean videoFound = false;
    private boolean audioFound = false;
    private boolean audioTrackPresent = false;
    /**
     * Last RTP sequence number seen per interleaved channel id, kept only to log gaps.
     */
    private HashMap<Integer, Integer> lastSequenceNumbers;
    /**
     * CSeq of the last awaited reply; readRtspResponse warns when an incoming CSeq is not this
     * plus one.
     */
    private int lastResponseCSeq = 0;
    private int videoWidth;
    private int videoHeight;
    private H264Config videoFrameBuilder;
    private String cameraId;
    private boolean metadataEnabled;
    private RtspResponseQueue responseTracker;
    /**
     * Start and end of the SDP range in milliseconds; the end is -1 when open-ended or when no
     * a=range line exists.
     */
    protected long[] playRange;
    protected long startTimestamp;
    /**
     * Session timeout in seconds; parseSessionId may replace the default of 60, and the ping
     * period is half of whatever value it holds when startPingTimer runs, which is after every
     * SETUP.
     */
    private int sessionTimeout;
    private CameraBrand cameraBrand;
    private ScheduledFuture<?> pingFuture;
    /**
     * Set once by close; read loops, the ping task and readNextMessage all check it to stop work.
     */
    private boolean disconnected = false;
    private ThreadWorker<IOException> taskRunner;
    /**
     * Holds parsed frames between the packet reader, which adds them, and readFrame2, which
     * removes one frame per call.
     */
    private BoundedLinkedList<MediaFrame> frameQueue;
    /**
     * readFrame2 gives up with StreamIoException once this many milliseconds have passed since the
     * call began without a frame being queued.
     */
    private long frameTimeoutMs = 30000L;
    private Condition readCondition;
    /**
     * Written by the ping thread when reconnecting fails; readFrame2 rethrows it, wrapped in an
     * IOException, on its next iteration.
     */
    private volatile Throwable pendingError;

    /**
     * Header config taken from an AAC parser and returned by getAudioInfo; stays null when no AAC
     * track was parsed.
     */
    private AudioFormat frameSource;
    /**
     * One RtcpState per SETUP reply whose RTCP channel is above zero, looked up by
     * findRtcpChannel.
     */
    protected List<RtcpState> rtcpChannels;

    private boolean setupComplete = false;

    /**
     * Does network I/O inside the constructor; if setup fails, connect has already called close
     * before the exception leaves.
     */
    public RtspConnection2(RtspConnection connection, int videoWidth, int videoHeight, boolean metadataEnabled, boolean audioEnabled, boolean forceAudio, boolean useTCP, CameraBrand cameraBrand, String cameraId) throws StreamException, IOException {
        this.initState(connection, videoWidth, videoHeight, metadataEnabled, audioEnabled, forceAudio, useTCP, cameraBrand, cameraId);
        this.connect();
    }

    private void initState(RtspConnection connection, int videoWidth, int videoHeight, boolean metadataEnabled, boolean audioEnabled, boolean forceAudio, boolean useTCP, CameraBrand cameraBrand, String cameraId) {
        Logger.debug(TAG, "init");

        lock = new Object();

        Logger.info(TAG, String.format("initializing, metadata: %b, audio: %b, forceAudio: %b.", metadataEnabled, audioEnabled, forceAudio));
        tracks = new ArrayList<>();
        activeTracks = new ArrayList<>();
        rtcpChannels = new ArrayList<>();
        responseTracker = new RtspResponseQueue();
        rtspConnection = connection;
        lastSequenceNumbers = new HashMap<>();
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.cameraId = cameraId;
        this.metadataEnabled = metadataEnabled;
        this.audioEnabled = audioEnabled;
        this.forceAudio = forceAudio;
        // Used until a Session header carries a timeout value.
        sessionTimeout = 60;
        frameQueue = new BoundedLinkedList<>(300);

        interleaved = useTCP;

        this.cameraBrand = cameraBrand;

        pendingError = null;
        // readFrame2 and startReadLoop both hand their reading work to this runner, along with a
        // Condition that decides when reading stops.
        taskRunner = new ThreadWorker<>();
        // Keep reading while no frame is queued and no RTCP channel has ended
        readCondition = new Condition() {
            @Override
            public boolean isRunning() {
                // An RTCP goodbye stops frame reading even when the queue is empty; readFrame2
                // then returns null.
                return frameQueue.isEmpty() && !hasPendingRtcp();
            }
        };
    }

    private void connect() throws StreamException, IOException {
        Logger.debug(TAG, "connect");
        Logger.debug(TAG, "Test debug log");
        try {
            // DESCRIBE must come first because the tracks, their parsers and the content base all
            // come from its SDP body.
            rtspConnection.open();
            Logger.debug(TAG, "Connections created");
            RtspResponse describeResponse = sendSimpleRtspRequest("DESCRIBE", false);
            Logger.debug(TAG, describeResponse.toString());
            checkResponseOk(describeResponse);
            handleDescribeResponse(describeResponse);
            // Video tracks get SETUP first, so they claim the lowest free channel pair.
            tracks = orderTracksByType(tracks);
            for (int i = 0; i < tracks.size(); i++) {
                RtpChannel channel = tracks.get(i);
                // activeTracks only grows after a successful SETUP, so each track probes past the
                // channels the server has already assigned. For example, a first track confirmed
                // on channel 0 makes the next probe skip 0-1 and pick 2-3.
                int[] channelPair = findFreeChannels();
                // handleSetupResponse stores the session id in the encoding name field, so in
                // non-interleaved mode later tracks join the first track's session.
                if (!interleaved && activeTracks.size() > 0) {
                    channel.setEncodingName(activeTracks.get(0).getEncodingName());
                }
                // The audio track is skipped only in non-interleaved mode; in interleaved mode it
                // is set up even when audio is disabled.
                if (!interleaved && channel.getMediaType() == RtpChannel.MediaType.AUDIO && !audioEnabled) {
                    Logger.info(TAG, "potential audio is disabled for this connection");
                } else {
                    // The requested pair is only a proposal; handleSetupResponse adopts whatever
                    // channels the server answers with.
                    RtspResponse setupResponse = sendRtspRequest("SETUP",
                            "Transport: RTP/AVP/TCP;unicast;interleaved=" + channelPair[0] + "-" + channelPair[1], null, channel, false);
                    System.out.println("RTSP RESPONSE : " + setupResponse.toString());
                    checkResponseOk(setupResponse);
                    handleSetupResponse(channel, setupResponse);
                    onTrackSetup(channel);
                    // The track is added only after its SETUP succeeds, so a failure leaves
                    // activeTracks holding just the tracks that close must tear down.
                    activeTracks.add(channel);
                }
            }
            setupComplete = true;
            // Two separate errors: no audio m-line at all, or an audio line for which no parser
            // was found (audioFound is set only when a parser exists).
            if (forceAudio && audioEnabled && !audioTrackPresent) {
                throw new StreamException(StreamException.ErrorCode.NO_AUDIO_AVAILABLE);
            }
            if (forceAudio && audioEnabled && !audioFound) {
                throw new StreamException(StreamException.ErrorCode.NO_SUPPORTED_AUDIO_FORMAT);
            }
            // With the base behaviour, streaming starts only when startStreaming is called later.
            if (shouldStartStreaming()) {
                startStreaming();
            }
            // close may already have run, for instance from a subclass hook, and then no pinger is
            // started.
            if (!disconnected) {
                startPingTimer();
            }
        } catch (IOException e) {
            Logger.error(TAG, "connection error", e);
            close();
            throw e;
        } catch (TimeoutException e) {
            Logger.warn(TAG, "Connection timeout: " + e.getMessage());
            close();
            throw new IOException(e);
        } catch (Throwable t) {
            Logger.error(TAG, "connection setup failed", t);
            close();
            throw sneakyThrow(t);
        }
    }

    private void startPingTimer() {
        // The first ping runs 15 s after scheduling and the rest run every sessionTimeout / 2
        // seconds with integer division, so 60 gives 30 s and 5 gives 2 s. A timeout below 2 gives
        // a delay of 0, which ScheduledThreadPoolExecutor rejects with IllegalArgumentException.
        pingFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Renames the shared scheduler thread on every run, so logs show which camera is
                // pinging.
                Thread.currentThread().setName("PingTimer camera " + cameraId);
                if (disconnected) {
                    // pingFuture is already assigned here because the first run comes at least 15
                    // s after scheduling.
                    pingFuture.cancel(false);
                    scheduler.remove(this);
                } else {
                    try {
                        // sendPing waits for each reply, so this scheduler thread also runs the
                        // read loop and can parse and queue media packets.
                        sendPing();
                    } catch (Exception e) {
                        if (!disconnected) {
                            Logger.debug(TAG, "camera brand for ping error is: " + String.valueOf(cameraBrand) + " camera id  = " + cameraId);
                            Logger.error(TAG, "error while pinging", e);
                            try {
                                // Treats every CSeq issued so far as answered, so the first reply
                                // after reopening is not reported as out of order.
                                lastResponseCSeq = requestCounter;
                                rtspConnection.reopen();
                            } catch (Exception e1) {
                                Logger.error(TAG, "Could not reopen POST connection", e1);
                                // The original ping error, not the reopen error, is what
                                // readFrame2 reports after close.
                                pendingError = e;
                                close();
                            }
                        }
                    }
                }
            }
        }, 15L, sessionTimeout / 2, TimeUnit.SECONDS);
    }

    private void sendPing() throws IOException, TimeoutException {
        // In interleaved mode every active track is pinged with its own session header; otherwise
        // one OPTIONS for the first track keeps the single shared session alive.
        if (interleaved) {
            for (RtpChannel channel : activeTracks) {
                sendRtspRequest("OPTIONS", null, null, channel, true);
            }
        } else {
            sendRtspRequest("OPTIONS", null, null, activeTracks.get(0), true);
        }
    }

    // Finds the first even/odd channel pair not used by an active track
    private int[] findFreeChannels() {
        // Starts at 0-1 and steps by 2, so the pair stays even/odd as handleInterleavedPacket
        // expects: RTP on the even channel, RTCP on the odd one.
        int[] channels = {0, 1};
        while (!isChannelFree(channels[0]) || !isChannelFree(channels[1])) {
            channels[0] += 2;
            channels[1] += 2;
        }
        Logger.debug(TAG, "found empty channels: " + channels[0] + " " + channels[1]);
        return channels;
    }

    /**
     * A code of -1 means readRtspResponse found no status line. A non-200 code known to RtspStatus
     * becomes RtspStatusException, and any other code becomes IOException; both leave through
     * sneakyThrow although the method declares nothing.
     */
    protected void checkResponseOk(final RtspResponse response) {
        // Rethrows checked exceptions without declaring them
        try {
            Logger.info(TAG, String.format("checkOk: %s", response.getHeaders().toString()));
            if (response.getCode() != 200) {
                Logger.debug(TAG, "checkOk: Not OK message \n" + response.toString());
                RtspStatus status = RtspStatus.fromCode(response.getCode());
                if (status != null) {
                    throw new RtspStatusException(status);
                }
                throw new IOException(response.getCode() == -1 ? "no return code could be parsed" : ("server returned code: " + response.getCode()));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Called after each successful SETUP, before the track joins activeTracks.
     */
    protected void onTrackSetup(RtpChannel channel) {
    }

    private void handleDescribeResponse(RtspResponse response) throws IOException {
        // A missing Content-Base header leaves contentBase null, which lets resolveContentBase
        // build it from the a=control lines.
        contentBase = withTrailingSlash(response.getHeaders().getFirst("Content-Base"));
        parseSdpSession(new SdpSession(response.getBody()));
    }

    // Video tracks first, then audio tracks, then all others
    private List<RtpChannel> orderTracksByType(List<RtpChannel> channels) {
        List<RtpChannel> ordered = new ArrayList<>();
        for (RtpChannel channel : channels) {
            if (channel.getMediaType() == RtpChannel.MediaType.VIDEO) {
                ordered.add(channel);
            }
        }
        for (RtpChannel channel : channels) {
            if (channel.getMediaType() == RtpChannel.MediaType.AUDIO) {
                ordered.add(channel);
            }
        }
        for (RtpChannel channel : channels) {
            if (channel.getMediaType() != RtpChannel.MediaType.VIDEO && channel.getMediaType() != RtpChannel.MediaType.AUDIO) {
                ordered.add(channel);
            }
        }
        return ordered;
    }

    private void parseSdpSession(SdpSession sdpSession) throws IOException {
        for (SdpMediaBlock block : sdpSession.getMediaBlocks()) {
            // A parser is built for every m= block, including blocks later skipped as duplicate or
            // unknown media.
            MediaParser parser = createPayloadParser(block);
            SdpLine sessionLine = sdpSession.findAttribute("a=control:");
            SdpLine streamLine = block.findAttribute("a=control:");
            final String resolvedUri =
                    withTrailingSlash(
                            resolveContentBase(contentBase, sessionLine, streamLine));
            // The control name becomes the track id in request URLs built by buildTrackUrl.
            String control = extractControlName(streamLine);
            // The payload type is the last token of the m= line, for example 96 in "m=video 0
            // RTP/AVP 96".
            int rtp_payload_type = Integer.valueOf(
                    block.getValue().substring(block.getValue().trim().lastIndexOf(" ")).trim());
            // The media type is the text between '=' and the first space, lower-cased; the example
            // above gives "video".
            String mediaType = block.getValue().substring(block.getValue().trim().indexOf("=") + 1, block.getValue().trim().indexOf(" ")).trim().toLowerCase();
            RtpChannel.MediaType media = null;
            if (mediaType.equals("video")) {
                media = RtpChannel.MediaType.VIDEO;
                String[] dimensions = null;
                // Dynamic payload types (96 and up) carry the size in x-dimensions, others in a=framesize
                if (rtp_payload_type >= 96) {
                    SdpLine  blockLine = block.findAttributeContaining("x-dimensions");
                    if (blockLine != null)
                        dimensions = blockLine.getValue().substring(blockLine.getValue().indexOf(":") + 1).trim().split(",");
                } else {
                    SdpLine frameSizeLine = block.findAttributeContaining("a=framesize");
                    if (frameSizeLine != null) dimensions = frameSizeLine.getValue().substring(frameSizeLine.getValue().trim().indexOf(" ") + 1).split("-");
                }
                // Any other part count keeps the sizes given to the constructor; non-numeric parts
                // throw NumberFormatException out of connect.
                if (dimensions != null && dimensions.length == 2) {
                    this.videoWidth = Integer.parseInt(dimensions[0]);
                    this.videoHeight = Integer.parseInt(dimensions[1]);
                }
                SdpLine  transforms = block.findAttributeContaining("transform");
                if (transforms != null) {
                    int index = -1;
                    int count = -1;
                    // Counts the '-' characters in the transform value: each hit adds one, and the
                    // final miss ends the loop, so one dash leaves count at 1.
                    do {
                        index = transforms.getValue().indexOf("-", index + 1);
                        count++;
                    } while (index > 0);
                    // Exactly one dash swaps the sizes, so 1280x720 becomes 720x1280 before the
                    // H264 config below is built.
                    if (count == 1) {
                        int tmpWidth = this.videoWidth;
                        this.videoWidth = this.videoHeight;
                        this.videoHeight = tmpWidth;
                        Logger.debug(TAG, "Image is rotated: " + this.videoWidth + "," + this.videoHeight);
                    }
                }
            } else if (mediaType.equals("audio")) {
                // Set for any audio m-line even when no parser is found, which lets connect tell
                // "no audio" apart from "unsupported audio".
                audioTrackPresent = true;
                media = RtpChannel.MediaType.AUDIO;
            } else if (mediaType.equals("metadata") || mediaType.equals("application")) {
                media = RtpChannel.MediaType.METADATA;
            }
            // videoFound and audioFound are set only once a track is created, so the first block
            // of each type that has a parser wins.
            if (media == RtpChannel.MediaType.VIDEO && videoFound) {
                Logger.debug(TAG, "video parser already found. Skipping this video format: " + block.getValue());
                continue;
            }
            if (media == RtpChannel.MediaType.AUDIO && audioFound) {
                Logger.debug(TAG, "audio parser already found. Skipping this audio format: " + block.getValue());
                continue;
            }
            if (media == null) {
                Logger.warn(TAG, "unknown mediaType in: " + block.getValue());
                continue;
            }
            Logger.debug(TAG, "mediaType: " + media);
            // Blocks without a parser, including ones with no matching rtpmap line, produce no
            // track.
            if (parser != null) {
                RtpChannel channel = new RtpChannel(resolvedUri, control, rtp_payload_type, parser.getTrackId(), media, parser);
                Logger.debug(TAG, "TrackID: " + channel.getTrackId() + " Content-Base: " + contentBase);
                Logger.debug(TAG, "add: " + channel);
                tracks.add(channel);
                if (media == RtpChannel.MediaType.VIDEO) {
                    videoFound = true;
                    if (parser instanceof H264Depacketizer) {
                        List<H264Frame> spsList = new ArrayList<>();
                        List<H264Frame> ppsLlist = new ArrayList<>();
                        // When the parser exposes at least two tracks, the first is used as the
                        // SPS and the second as the PPS; otherwise both lists stay empty.
                        if (parser.getTracks() != null && parser.getTracks().length >= 2) {
                            spsList.add((H264Frame) parser.getTracks()[0]);
                            ppsLlist.add((H264Frame) parser.getTracks()[1]);
                        }
                        videoFrameBuilder = new H264Config(videoWidth, videoHeight, 4, spsList, ppsLlist);
                    }
                } else if (media == RtpChannel.MediaType.AUDIO) {
                    audioFound = true;
                }
            } else {
                Logger.warn(TAG, "Failed to find a suitable parser!");
            }
        }

        try {
            SdpLine rangeLine = sdpSession.findAttribute("a=range");
            if (rangeLine != null) {
                // For example, "a=range:npt=0-10.5" is lower-cased, split at the first ':' and
                // gives [0, 10500]. On a parse error playRange keeps its previous value, which is
                // null before any parse.
                playRange = parseRange(rangeLine.getLowerValue().split(":", 2)[1].trim());
            } else {
                playRange = new long[]{0, -1};
            }
        } catch (Exception exception) {
            Logger.error(TAG, "Unable to parse range information");
        }

        try {
            SdpLine timestampLine = sdpSession.findAttribute("a=timestamp");
            if (timestampLine != null) {
                // For example, "a=timestamp:12345" gives 12345; without the line, startTimestamp
                // stays 0.
                startTimestamp = Long.parseLong(timestampLine.getLowerValue().split(":")[1].trim());
            }
        } catch (Exception exception) {
            Logger.error(TAG, "Unable to parse timestamp information");
        }

    }

    /**
     * A non-empty base is returned unchanged. A null base with session control "*" becomes the
     * request URI, and one with an absolute session URL uses that URL; any other session value
     * throws. With no session control, an absolute stream control URL is used; otherwise the base,
     * which may be null or empty, comes back as is.
     */
    private String resolveContentBase(String base, SdpLine sessionLine, SdpLine streamLine) throws IOException {
        if (base == null || base.trim().isEmpty()) {
            if (sessionLine != null) {
                if (base == null) {
                    if (sessionLine.getValue().contains("*")) {
                        base = rtspConnection.getUri().toString();
                    } else {
                        if (!sessionLine.getLowerValue().contains("rtsp:/") && !sessionLine.getLowerValue().contains("http:/")) {
                            throw new IOException("content base should definde content url but is undefined");
                        }
                        base = extractBaseUrl(sessionLine);
                    }
                }
            } else if (streamLine != null && streamLine.getLowerValue().contains("rtsp:/") || streamLine != null && streamLine.getLowerValue().contains("http:/")) {
                base = extractBaseUrl(streamLine);
            }
        }
        return base;
    }

    /**
     * Cuts from the scheme onward. When the value holds "trackid", the last path segment is
     * dropped, so a control ending in /trackID=1 loses that segment; otherwise text from the last
     * '?' is dropped.
     */
    private String extractBaseUrl(SdpLine line) {
        String scheme;
        if (line.getLowerValue().contains("rtsp:/")) {
            scheme = "rtsp";
        } else {
            scheme = "http";
        }
        if (line.getLowerValue().contains("trackid")) {
            return line.getValue().substring(line.getLowerValue().indexOf(scheme + ":/"), line.getLowerValue().lastIndexOf("/"));
        }
        if (line.getLowerValue().contains("?")) {
            return line.getValue().substring(line.getLowerValue().indexOf(scheme + ":/"), line.getLowerValue().lastIndexOf("?"));
        }
        return line.getValue().substring(line.getLowerValue().indexOf(scheme + ":/"));
    }

    private String extractControlName(SdpLine setupLine) {
        String control;

        // With a '/', the name runs from after the last slash up to a '?' or the end. Without one,
        // the text after the first ':' is used, so "a=control:trackID=1" gives "trackID=1".
        if (setupLine.getLowerValue().contains("/")) {
            int start = setupLine.getValue().lastIndexOf("/") + 1;
            int end = setupLine.getValue().indexOf("?", start);
            if (end < start) {
                end = setupLine.getValue().length();
            }
            control = setupLine.getValue().substring(start, end);
        } else {
            control = setupLine.getValue().split(":")[1].trim();
        }

        return control;
    }

    private MediaParser createPayloadParser(SdpMediaBlock block) throws IOException {
        // payload type from the media line, checked against the one in a=rtpmap
        int rtp_payload_type = Integer.valueOf(block.getValue().substring(block.getValue().trim().lastIndexOf(" ")).trim());

        String mediaType;

        Class<? extends MediaParser> parserClass = null;
        SdpLine rtpLine = block.findAttributeContaining("a=rtpmap:" + rtp_payload_type + " ");
        if (rtpLine != null) {
            // Splitting "a=rtpmap:96 H264/90000" on space, ':' and '/' gives ["a=rtpmap", "96",
            // "H264", "90000"]; index 1 is checked against the m= line and index 2 picks the
            // parser.
            String[] rtpLineVals = rtpLine.getValue().split("[ :/]");
            int rtpTypeVal = Integer.parseInt(rtpLineVals[1]);
            if (rtpTypeVal != rtp_payload_type) {
                throw new IOException("dynamic RTP payload type not defined: \n" + block);
            }

            mediaType = rtpLineVals[2];
            Logger.debug(TAG, "payload name: " + mediaType);

            parserClass = findParserClass(mediaType);

            Logger.debug(TAG, "parser found: "+parserClass);
        }

        MediaParser depacketizer = null;
        if (parserClass != null) {
            // Both values are -1 when the rtpmap clock rate or the fmtp bitrate is absent.
            int sampleRate = parseSampleRate(block);
            int bitrate = parseBitrate(block);
            SdpLine fmtp = block.findAttribute("a=fmtp");
            FmtpParams fmtParams = null;
            if (fmtp != null) {
                fmtParams = new FmtpParams(fmtp.getValue());
            }

            try {
                depacketizer = instantiateParser(parserClass, sampleRate, bitrate, fmtParams);
                if (depacketizer instanceof AacRtpParser) {
                    AacRtpParser AacParser = (AacRtpParser) depacketizer;
                    frameSource = AacParser.getHeaderConfig();
                }
            } catch (Exception e) {
                if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
                else if (e.getCause() instanceof Exception) throw new IOException("Error while instantiating " + parserClass, e.getCause());
                else throw new IOException("Error while instantiating " + parserClass);
            }
        }
        return depacketizer;
    }

    /**
     * The same payload name can map to different parsers depending on the camera brand.
     */
    private Class<? extends MediaParser> findParserClass(String payloadName) {
        Logger.debug(TAG, String.format("payload name: %s camera brand: %s", payloadName, cameraBrand));
        return PayloadFormat.findParserClass(payloadName, cameraBrand);
    }

    /**
     * Each parser class needs a public constructor taking exactly (int, int, FmtpParams);
     * otherwise NoSuchMethodException ends up as an IOException in createPayloadParser.
     */
    private MediaParser instantiateParser(Class<? extends MediaParser> parserClass, int sampleRateHz, int bitrate, FmtpParams fmtParams) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return (MediaParser) parserClass.getConstructor(int.class, int.class, FmtpParams.class).newInstance(sampleRateHz, bitrate, fmtParams);
    }

    private void handleSetupResponse(RtpChannel channel, RtspResponse response) throws IOException {
        String sessionHeader = response.getHeaders().getFirst("Session");
        String sessionId = parseSessionId(sessionHeader);
        String transportHeader = response.getHeaders().getFirst("Transport");
        // For "RTP/AVP/TCP;unicast;interleaved=2-3" this takes "2-3", and the split on '-' or ';'
        // gives RTP channel 2 and RTCP channel 3.
        String channelString = transportHeader.substring(transportHeader.indexOf("interleaved") + ("interleaved".length()) + "=".length());
        String[] delimiters = {"-", ";"};
        String[] channels = channelString.split("[" + delimiters[0] + delimiters[1] + "]");
        int rtpChannel = Integer.parseInt(channels[0]);
        int rtcpChannel = Integer.parseInt(channels[1]);
        // The server's channel replaces the requested one, so findTrackByChannel and isChannelFree
        // use what the server actually sends on.
        channel.setChannel(rtpChannel);
        channel.setEncodingName(sessionId);
        if (rtcpChannel > 0) {
            rtcpChannels.add(new RtcpState(rtcpChannel));
        }
        Logger.debug(TAG, "channels:" + rtpChannel + " " + rtcpChannel);
    }

    /**
     * Synchronized with readNextMessage and handleInterleavedPacket, so only one thread consumes
     * the shared stream at a time. Header lines are read up to the first empty line; each "key:
     * value" line is stored, and the status line gives the code, so "RTSP/1.0 200 OK" yields 200.
     */
    private synchronized void readRtspResponse(byte[] header) throws IOException{
        String line;
        int returnCode = -1;
        HeaderStore headers = new HeaderStore();
        if (rtspConnection.getInput() == null) {
            Logger.debug(TAG, "_rtspConnection.getInputStream() is null!");
            throw new IOException("inputStream is null");
        }

        while ((line = rtspConnection.readLine()) != null) {
            // bytes already read while detecting the message type belong to the first line
            if (header != null) {
                // Prepending from the last byte backwards restores the two bytes in their original
                // order in front of the first line.
                for (int i = header.length-1; i >= 0; i-- ) line = (char) header[i] + line;
                header = null;
            }
            Logger.debug(TAG, "line: " + clipForLog(line));
            String[] kv = line.split(":", 2);
            if (kv.length >= 2) {
                    headers.put(kv[0].trim(), kv[1].trim());
            }
            String l = line.toLowerCase();
            if (l.startsWith("rtsp/")) {
                String[] statusLine = l.substring(l.indexOf("rtsp/")).split(" ");
                if (statusLine.length < 2)
                    throw new IOException("could not parse return code from: " + clipForLog(line));
                returnCode = Integer.parseInt(statusLine[1]);
                Logger.debug(TAG, "(code: " + returnCode + ")");
            } else if (line.length() == 0) {
                break;
            }
        }

        // The reply can only be matched to its request through the CSeq, so its absence is fatal.
        String seqNo = headers.getFirst("cseq");
        if (seqNo == null) {
            throw new IOException("could not parse CSeq from: \n" + headers);
        }

        int CSeq = Integer.parseInt(seqNo);
        Logger.debug(TAG, "(CSeq: " + CSeq + ")");
        // An unexpected CSeq is only logged; the reply is still queued under its own CSeq.
        if (CSeq != (this.lastResponseCSeq + 1)) {
            Logger.warn(TAG, "wrong CSeq nr: " + CSeq + ", expected: " + (this.lastResponseCSeq + 1));
        }

        String contentLengthStr = headers.getFirst("content-length");
        int length = 0;
        if (contentLengthStr != null) {
            length = Integer.parseInt(contentLengthStr);
            Logger.debug(TAG, "(content-length: " + length + ")");
        }

        String body = "";

        // Assumes CRLF line ends: each line takes its length plus 2 off the remaining count. For a
        // length of 30 with lines of 10 and 16 characters, 30 - 12 = 18, then 18 - 18 = 0, so
        // reading stops. Lines are joined with '\n'.
        if (length > 0) {
            while ((line = rtspConnection.readLine()) != null) {
                Logger.debug(TAG, "line: " + line);
                body += line;

                length -= line.length() + 2;

                if (length <= 0) break;

                body += "\n";
            }
        }

        // awaitResponse in sendRtspRequest picks the reply up from here by its CSeq.
        responseTracker.add(new RtspResponse(returnCode, CSeq, headers, body));
    }

    /**
     * Reached when the two bytes read were a bare CRLF, so nothing belongs in front of the next
     * line.
     */
    private synchronized void readPendingResponse() throws IOException {
        readRtspResponse(null);
    }

    protected RtspResponse sendSimpleRtspRequest(String message, boolean auth) throws IOException, TimeoutException {
        return sendRtspRequest(message, null, null, null, auth);
    }

    /**
     * Builds the request line, CSeq, optional extra headers, Basic authorization when both
     * username and password exist, Session, and Content-Length with body. It then sends it and,
     * except for TEARDOWN, runs the read loop until the reply with its CSeq arrives.
     */
    protected RtspResponse sendRtspRequest(String message, String headers, String body, RtpChannel rtpChannel, boolean auth) throws IOException, TimeoutException {
        Logger.debug(TAG, String.format("sendRequest: %s %s body: %s rtpChannel: %s", message, headers, body, rtpChannel));
        int CSeq;
        synchronized (lock) {
            requestCounter++;
            if (requestCounter > 10000000) {
                requestCounter = 1;
            }
            CSeq = requestCounter;
        }
        RtspResponse response = null;
        StringBuilder rreq = new StringBuilder();
        URI rtspURL = rtspConnection.getUri();

        Logger.debug(TAG, "Channel: " + rtpChannel);
        // With no channel, the request line holds only the path and query of the connection URI;
        // with a channel, buildTrackUrl builds a per-track URL.
        String url = this.buildTrackUrl(rtpChannel, rtspURL);
        Logger.debug(TAG, "URL: " + url);
        if (url != null) {
            rreq.append(message).append(" ").append(url).append(" ").append("RTSP/1.0\r\n");
        }

        rreq.append("CSeq: ").append(CSeq).append("\r\n"); //Apenda na mensagem o CSeq (Numero de sequencia incrementando)

        if (headers != null) {
            rreq.append(headers).append("\r\n");
        }

        String authorization = null;
        if (rtspConnection.getUsername() != null && rtspConnection.getPassword() != null) {
            authorization = "Authorization: Basic " + new String(Base64.encode((rtspConnection.getUsername() + ":" + rtspConnection.getPassword()).getBytes(), Base64.NO_WRAP));
            rreq.append(authorization).append("\r\n");
        }

        // The encoding name holds the session id set by handleSetupResponse, so requests sent
        // before SETUP carry no Session header.
        if (rtpChannel != null && rtpChannel.getEncodingName() != null) {
            rreq.append("Session: ").append(rtpChannel.getEncodingName()).append("\r\n");
        }

        if (body != null) {
            // Counts characters of the body string.
            rreq.append("Content-Length: ").append(body.length()).append("\r\n");
        }

        rreq.append("\r\n");

        if (body != null) {
            rreq.append(body);
        }

        // credentials are not written to the log
        String logMessage = rreq.toString();
        if (authorization != null) {
            logMessage = logMessage.replace(authorization, "Authorization: Basic <hidden>");
        }
        Logger.debug(TAG, "post message: \n" + logMessage);

        rtspConnection.send(rreq.toString());

        // TEARDOWN does not wait because close has already set disconnected, which would end any
        // read loop at once.
        if (!message.equalsIgnoreCase("TEARDOWN")) {
            // Reading must start before awaitResponse, since only the read loop moves the reply
            // from the stream into responseTracker.
            startReadLoop(CSeq);
            response = responseTracker.awaitResponse(CSeq);
            this.lastResponseCSeq = response.getCseq();
        }

        return response;
    }

    private void startReadLoop(final int cseq) throws IOException {
        // Reading stops after 250 messages even if the reply has not come; media packets read
        // meanwhile are parsed and queued as frames.
        final IntHolder counter = new IntHolder(0);
        Condition running = new Condition() {
            @Override
            public boolean isRunning() {
                return !disconnected && !responseTracker.hasCseq(cseq) && counter.value < 250;
            }
        };
        final TimedRunnable<IOException> taskRunnable = new TimedRunnable<IOException>() {
            protected long lastMs;
            protected long startMs;

            @Override
            public void onStart() {
                startMs = lastMs = System.currentTimeMillis();
            }

            @Override
            public void runTask() {
                readNextMessage();
                counter.value++;
                // Logs when more than 2 s passed since the previous iteration.
                if (System.currentTimeMillis() - lastMs > 2000) {
                    Logger.debug(TAG, "thread running for " + (System.currentTimeMillis() - startMs) + " ms: " + this);
                }
                lastMs = System.currentTimeMillis();
            }
        };
        // Sets both times before execute so the first gap check compares against the real start.
        taskRunnable.onStart();
        taskRunner.execute(taskRunnable, running);
    }

    @Override
    public void seek(double scale) throws IOException, TimeoutException {
        if (interleaved) {
            for (RtpChannel channel : activeTracks) {
                if (channel.getMediaType() == RtpChannel.MediaType.AUDIO && audioEnabled) {
                    checkResponseOk(sendRtspRequest("PLAY", String.format(Locale.US, "Scale: %.3f", scale), null, channel, false));
                    continue;
                }
                if (channel.getMediaType() != RtpChannel.MediaType.AUDIO) {
                    checkResponseOk(sendRtspRequest("PLAY", String.format(Locale.US, "Scale: %.3f", scale), null, channel, false));
                }
            }
        } else {
            checkResponseOk(sendRtspRequest("PLAY", String.format(Locale.US, "Scale: %.3f", scale), null, activeTracks.get(0), false));
        }
    }

    /**
     * Sends PLAY with "Range: npt=0.000-". In interleaved mode both branches send the same
     * request, so each active track gets PLAY; otherwise only the first track does.
     */
    public void startStreaming() throws IOException, TimeoutException {
        Logger.debug(TAG, "startStreaming");
        if (interleaved) {
            for (RtpChannel channel : activeTracks) {
                if (channel.getMediaType() == RtpChannel.MediaType.AUDIO && audioEnabled) {
                    checkResponseOk(sendRtspRequest("PLAY", "Range: npt=0.000-", null, channel, false));
                    continue;
                }
                checkResponseOk(sendRtspRequest("PLAY", "Range: npt=0.000-", null, channel, false));
            }
        } else {
            checkResponseOk(sendRtspRequest("PLAY", "Range: npt=0.000-", null, activeTracks.get(0), false));
        }
    }

    @Override
    public void close() {
        if (!disconnected) {
            Logger.debug(TAG, "disconnect");
            disconnected = true;
            try {
                responseTracker.cancelCleanup();
            } catch (Exception e) {
                Logger.error(TAG, "Unable to close the rtsp response tracker", e);
            }
            try {
                if (pingFuture != null && !pingFuture.isCancelled()) {
                    if (!pingFuture.cancel(false)) {
                        Logger.error(TAG, "Failed to cancel the ping task");
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Unable to close the rtsp response tracker", e);
            }

            try {

                // Tear down connection.
                if (interleaved) {
                    for (RtpChannel ac : activeTracks) {
                        sendRtspRequest("TEARDOWN", null, null, ac, false);
                    }
                } else {
                    sendRtspRequest("TEARDOWN", null, null, activeTracks.get(0), false);
                }
            } catch (Exception e) {
                Logger.error(TAG, "error while tearing down connection", e);
            }

            rtspConnection.disconnect();
        }
    }

    @Override
    public long getTimestamp() {
        return getPlayRange()[1];
    }

    @Override
    public AudioFormat getAudioInfo() {
        return frameSource;
    }

    public boolean hasPendingRtcp() {
        // True as soon as any RTCP channel has reported a goodbye.
        for (RtcpState rtcpState: rtcpChannels) {
            if (rtcpState.isGoodbye()) return true;
        }
        return false;
    }

    public long[] getPlayRange() {
        return playRange;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    protected boolean shouldStartStreaming() {
        return false;
    }

    private boolean isChannelFree(int channelId) {
        // Only the RTP channel of each track is compared, so an odd number counts as free unless
        // some track's RTP channel equals it.
        for (RtpChannel activeChannel : activeTracks) {
            if (activeChannel.hasChannel() && activeChannel.getChannel() == channelId) {
                return false;
            }
        }
        return true;
    }

    private int parseSampleRate(SdpMediaBlock block) {
        int sampleRate = -1;
        int rtp_payload_type = Integer.valueOf(block.getValue().substring(block.getValue().trim().lastIndexOf(" ")).trim());
        SdpLine rtpmap = block.findAttributeContaining("a=rtpmap:" + rtp_payload_type + " ");
        if (rtpmap != null) {
            // Index 3 of the rtpmap split is the clock rate, for example 90000 in "a=rtpmap:96
            // H264/90000".
            sampleRate = Integer.parseInt(rtpmap.getValue().split("[ :/]")[3]);
            Logger.debug(TAG, "sample rate: " + sampleRate);
        }
        return sampleRate;
    }

    private int parseBitrate(SdpMediaBlock block) {
        int bitrate = -1;

        SdpLine fmtp = block.findAttribute("a=fmtp");
        if (fmtp != null) {
            String fmtpLine = fmtp.getLowerValue();

            String key = "bitrate";
            int bitrateIndex = fmtpLine.indexOf(key);
            if (bitrateIndex != -1) {
                int endIndex = fmtpLine.indexOf(";", bitrateIndex);
                if (endIndex == -1) {
                    endIndex = fmtpLine.length();
                }
                // The +1 skips the '=' after the key, so "bitrate=32000;mode=x" gives 32000; the
                // fmtp line is searched lower-cased.
                String bitrateValue = fmtpLine.substring(bitrateIndex + key.length() + 1, endIndex);
                bitrate = Integer.parseInt(bitrateValue);
            }
        }

        return bitrate;
    }

    private String getTrackId(RtpChannel channel) {
        return channel.getTrackId();
    }

    private RtcpState findRtcpChannel(int channelPairId) {
        for (RtcpState packet : rtcpChannels) {
            // Matches an RtcpState whose getCount() equals the odd channel id of the packet.
            if (packet.getCount() == channelPairId) {
                return packet;
            }
        }
        Logger.verbose(TAG, "no rtcp channel for channel: " + channelPairId);
        return null;
    }

    /**
     * The channel id comes as the raw header byte and is compared with each active track's
     * assigned channel.
     */
    private RtpChannel findTrackByChannel(byte channelId) {
        for (RtpChannel activeTrack : activeTracks) {
            if (activeTrack.hasChannel() &&
                    activeTrack.getChannel() == channelId) {
                return activeTrack;
            }
        }
        Logger.verbose(TAG, "no channel data for channel: " + channelId);
        return null;
    }

    /**
     * With a channel, the track's session name gets a trailing '/', then the track id unless it
     * equals "unknownTrack=-1", then the connection URI's query. Without one, the URI path plus
     * query is returned.
     */
    private String buildTrackUrl(RtpChannel channel, URI rtspURL) {
        String url;

        if (channel != null) {
            url = channel.getSessionName();
            Logger.debug(TAG, "URL: " + url);
        }
        else {
            url = "";
            if (rtspURL.getPath() != null) {
                url += rtspURL.getPath();
            }
            if (rtspURL.getQuery() != null) {
                url += "?" + rtspURL.getQuery();
            }
            return url;
        }
        if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
            url = url + "/";
        }

        Logger.debug(TAG, "URL: " + url);

        if (!channel.getTrackId().equals("unknownTrack=-1"))
            url += getTrackId(channel);

        Logger.debug(TAG, "URL: " + url);

        if (rtspURL != null) {
            if (rtspURL.getQuery() != null)
                url += "?" + rtspURL.getQuery();
        }

        Logger.debug(TAG, "URL: " + url);
        return url;
    }

    private String parseSessionId(String sessionHeader) throws IOException {
        // For "abc;timeout=30" the id is "abc" and the timeout becomes 30. The timeout is read
        // only when there are exactly two parts and the second starts with "timeout=", so a space
        // after ';' is not parsed. A value like ";" splits into no parts and throws.
        String[] sessionValues = sessionHeader.split(";");
        if (sessionValues.length == 0) {
            throw new IOException("could not parse session from: " + sessionHeader);
        }

        String sessionIdString = sessionValues[0].trim();
        if (sessionIdString.length() == 0) {
            throw new IOException("could not parse session from: " + sessionHeader);
        }

        if (sessionValues.length == 2 && sessionValues[1].startsWith("timeout=")) {
            sessionTimeout = Integer.parseInt(sessionValues[1].split("=")[1]);
        }

        Logger.debug(TAG, "Timeout:" + sessionTimeout);

        return sessionIdString;
    }

    /**
     * Null and empty strings come back unchanged.
     */
    private String withTrailingSlash(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() > 0 && s.charAt(s.length() - 1) != '/') {
            return s + "/";
        }
        return s;
    }

    /**
     * "npt=0-10.5" gives [0, 10500], and "npt=5-" splits into ["5"] to give [5000, -1]. A non-npt
     * unit leaves [0, -1], and a value without '=' throws, which parseSdpSession catches.
     */
    protected long[] parseRange(String range) {
        long[] result = new long[2];
        String[] parts = range.split("=");
        String[] values = parts[1].split("-");
        result[0] = 0L;
        result[1] = -1L;
        if (parts[0].contains("npt")) {
            result[0] = parseNptTime(values[0]);
            if (values.length > 1) {
                result[1] = parseNptTime(values[1]);
            }
        }
        return result;
    }

    /**
     * "1:02:03.5" gives (3.5 + (1 * 60 + 2) * 60) * 1000 = 3723500, and "10.5" gives 10500;
     * casting to long drops any fraction of a millisecond.
     */
    private long parseNptTime(String npt) {
        double seconds;
        long result;
        if (npt.contains(":")) {
            String[] values = npt.split(":");
            long hours = Integer.parseInt(values[0]);
            long minutes = Integer.parseInt(values[1]);
            seconds = Double.parseDouble(values[2]);
            Logger.debug(TAG, String.format("Parsed npt value defined in hours, minutes and seconds: %02d:02d:02.3f", hours, minutes, seconds));
            result = (long) ((seconds + (hours * 60L + minutes) * 60L) * 1000.0);
        } else {
            seconds = Double.parseDouble(npt);
            Logger.debug(TAG, String.format("Parsed npt value defined in seconds: %f seconds.", seconds));
            result = (long) (seconds * 1000L);
        }
        return 0L + result;
    }

    /**
     * Lines of 300 characters or more are cut to 300, with a marker added.
     */
    private String clipForLog(String str) {
        if (str.length() >= 300) {
            str = str.substring(0, 300) + "... <clipped>";
        }
        return str;
    }

    private void queueFrames(List<MediaFrame> parsedFrames) {
        // A parser may return null when a packet completes no frame.
        if (parsedFrames != null) {
            frameQueue.addAll(parsedFrames);
        }
    }

    /**
     * Reads one interleaved packet after its '$' and channel bytes: the 2-byte length, then either
     * the whole RTCP packet for a registered odd channel, or an RTP header and payload. The
     * payload is parsed into frames. An odd channel with no RtcpState is read as if it were RTP.
     */
    private synchronized void handleInterleavedPacket(byte[] header) throws IOException {

        Logger.verbose(TAG, "\n");

        // the second byte of the interleaved header is the channel
        byte channelId = header[1];
        Logger.verbose(TAG, "Channel: " + channelId);

        // Channels are allocated in pairs. Even channel is RTP Audio or RTP Video packet while
        // odd channel number is the corresponding control (RTCP) channel.
        boolean isRTPChannel = ((channelId % 2) == 0);

        RtpChannel currentPacketChannel = findTrackByChannel(channelId);
        Logger.verbose(TAG, "channelData: " + currentPacketChannel);

        byte[] data = new byte[2];
        rtspConnection.readFully(data);

        // The two length bytes form an unsigned value from 0 to 65535 covering the RTP header and
        // payload.
        int packetLength = ByteUtils.toUnsignedShort(data[0], data[1]);

        // If the channel is a control channel then read the packet and exit.
        if (!isRTPChannel) {
            RtcpState rtcpPacket = findRtcpChannel(channelId);
            if (rtcpPacket != null) {
                byte[] buffer = new byte[packetLength];
                rtspConnection.readFully(buffer, 0, packetLength);
                rtcpPacket.update(buffer);
                return;
            }
        }

        Logger.verbose(TAG, "packetLength: " + packetLength);

        int version;
        int p;
        int x;
        int cc;
        int m;
        int pt;
        int seq;

        // read RTP header
        // first byte: version (2 bits), padding (1 bit), extension (1 bit), CSRC count (4 bits)
        int v_p_x_cc = rtspConnection.readByte();
        version = (v_p_x_cc >> 6) & 3;
        p = (v_p_x_cc >> 5) & 1;
        x = (v_p_x_cc >> 4) & 1;
        cc = (v_p_x_cc >> 0) & 0xf;

        // second byte: marker (1 bit), payload type (7 bits)
        int m_pt = rtspConnection.readByte();
        m = (m_pt >> 7) & 1;
        pt = (m_pt >> 0) & 0x7f;

        // The fixed header is 12 bytes: two flag bytes, a 2-byte sequence number, a 4-byte
        // timestamp and a 4-byte SSRC.
        seq = ByteUtils.toUnsignedShort((byte) rtspConnection.readByte(), (byte) rtspConnection.readByte());

        long timestamp = rtspConnection.readUnsignedInt();
        int ssrc = rtspConnection.readInt();

        int headerLength = 12;

        if (x == 1) {
            Logger.verbose(TAG, "readPacket: extension in RTP packet");
            // skip over extension id - we don't parse it
            rtspConnection.readShort();
            // The extension length counts 32-bit words, so a length of 3 skips 12 bytes and makes
            // headerLength 12 + 4 + 12 = 28.
            int extensionBytes = 4 * (rtspConnection.readShort() & 0xffff);
            rtspConnection.skip(extensionBytes);
            headerLength += 4 + extensionBytes;
        }

        if (version != 2) {
            throw new IOException("RTP header consistency problem. version: " + version + " should be 2");
        }
        // headerLength does not count CSRC entries, so any nonzero count is rejected instead of
        // being misread as payload.
        if (cc != 0) {
            throw new IOException("RTP header consistency problem. version: " + version + " csrc_count: " + cc);
        }
        if (packetLength < headerLength) {
            throw new IOException("RTP header consistency problem. packet length: " + packetLength + " header length: " + headerLength);
        }

        Logger.verbose(TAG, "Payload type: " + pt);

        if (currentPacketChannel != null) {

            // Check for out of order package and log it
            if (isRTPChannel && pt == currentPacketChannel.getPayloadType()) {
                Integer lastSeq = lastSequenceNumbers.get((int) channelId);
                // Only forward gaps are logged: last 100 and current 103 warns, current 101 does
                // not. Wrap-around from 65535 to 0 and repeated numbers pass silently.
                if (lastSeq != null && seq > lastSeq + 1) {
                    Logger.warn(TAG, "Channel[" + channelId + "]: RTP packets sequence error : last " + lastSeq + " current " + seq);
                }
                lastSequenceNumbers.put((int) channelId, seq);
            }

            int payloadByteSize = packetLength - headerLength;

            if (currentPacketChannel.getMediaType() == RtpChannel.MediaType.AUDIO) {
                Logger.verbose(TAG, "audio package " + timestamp / currentPacketChannel.getSampleRate() + " " + currentPacketChannel.getElapsedTime());
            } else if (m == 1) {
                Logger.verbose(TAG, "video package " + timestamp / currentPacketChannel.getSampleRate() + " " + currentPacketChannel.getElapsedTime());
            }


            if (pt != currentPacketChannel.getPayloadType()) {
                // The payload is skipped before throwing so the stream stays aligned on the next
                // message.
                rtspConnection.skip(packetLength - headerLength);
                throwPayloadMismatch(pt, currentPacketChannel.getPayloadType());
            } else {
                // Converts RTP clock ticks to milliseconds with floating-point division: a 90000 Hz clock
                // and timestamp 180000 give 180000 / 90.0 = 2000 ms.
                long wallClockTimestampMs = (long) (timestamp / (currentPacketChannel.getSampleRate() / 1000.0));
                currentPacketChannel.processTimestamp(wallClockTimestampMs);

                // read payload RTP data.
                byte[] payload = new byte[payloadByteSize];
                Logger.verbose(TAG, "payloadByteSize: " + payloadByteSize);
                rtspConnection.readFully(payload, 0, payloadByteSize);

                byte[] no_padding = payload;
                if (p == 1) {
                    Logger.verbose(TAG, "padding detected, removing padding");
                    if (payload.length == 0) {
                        throw new IOException("RTP padding flag set on empty payload");
                    }
                    // The last byte counts the padding including itself, so a 100-byte payload
                    // ending in 4 keeps 96 bytes.
                    int padding = payload[payload.length - 1] & 0xff;
                    if (padding > payload.length) {
                        throw new IOException("RTP padding length " + padding + " exceeds payload size " + payload.length);
                    }
                    no_padding = new byte[payload.length - padding];
                    System.arraycopy(payload, 0, no_padding, 0, no_padding.length);
                }

                // The parser receives the unpadded payload, current frame size, marker bit,
                // wall-clock time and metadata flag, and whatever frames it returns are queued.
                queueFrames(currentPacketChannel.getParser().parse(no_padding, this.videoWidth, this.videoHeight, m, currentPacketChannel.toWallClock(wallClockTimestampMs), metadataEnabled));
            }
        } else {
            // Channel data is undefined.
            rtspConnection.skip(packetLength - headerLength);
        }
    }

    private void throwPayloadMismatch(int receivedPayloadType, int expectedPayloadType) throws IOException {
        throw new IOException("payload types do not match. Stored payload type: " + expectedPayloadType + " Payload type in RTP: " + receivedPayloadType);
    }

    /**
     * The first two bytes decide the message type: '$' starts an interleaved packet, CRLF is a
     * blank line before a reply, and anything else is the start of a status line passed on to be
     * prepended. Checked exceptions leave through sneakyThrow.
     */
    private synchronized PacketType readNextMessage() {
        // Rethrows checked exceptions without declaring them
        try {
            if (disconnected) {
                throw new IOException("Disconnecting");
            }
            PacketType packetType = PacketType.RTSP;
            byte[] header = new byte[2];
            try {
                rtspConnection.readFully(header);
            } catch (Exception e) {
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                if (e instanceof EOFException) {
                    throw (EOFException) e;
                }
            }
            // '$' starts an interleaved binary packet, anything else is an RTSP message
            if (header[0] == '$') {
                packetType = PacketType.RTP;
                handleInterleavedPacket(header);
            } else {
                if ((header[0] == '\r') & (header[1] == '\n')) {
                    packetType = PacketType.RTSP;
                    readPendingResponse();
                } else {
                    packetType = PacketType.RTSP;
                    readRtspResponse(header);
                }
            }
            return packetType;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public MediaFrame readFrame() throws StreamException {
        try {
            return readFrame2();
        } catch (EOFException ex) {
            Logger.error(TAG, "Unable to retrieve a new next frame: ", ex);
            throw new StreamException(StreamException.ErrorCode.UNAVAILABLE, ex);
        } catch (IOException ex) {
            Logger.error(TAG, "Unable to retrieve a new next frame: ", ex);
            throw new StreamException(StreamException.ErrorCode.UNAVAILABLE, ex);
        }
    }

    /**
     * Reads messages while readCondition holds. Before each read it checks, in order, for an error
     * from the ping thread, the 30 s frame timeout and close. SocketTimeoutException becomes
     * StreamIoException, IOException and RuntimeException are rethrown, and other throwables are
     * logged. The method then returns the oldest queued frame, or null when none was queued, for
     * example after an RTCP goodbye.
     */
    protected MediaFrame readFrame2() throws IOException {
        final long startTime = System.currentTimeMillis();
        try {
            taskRunner.execute(new Task<IOException>() {
                @Override
                public void runTask() {
                    try {
                        if (pendingError != null) {
                            Logger.warn(TAG, "Got exception from other thread", pendingError);
                            throw new IOException(pendingError);
                        }
                        long delay = System.currentTimeMillis() - startTime;
                        if (delay > frameTimeoutMs) {
                            Logger.debug(TAG, "Stream did not contain a frame for " + frameTimeoutMs + " ms");
                            throw new StreamIoException("Stream did not contain a frame for " + frameTimeoutMs + " ms");
                        }
                        if (disconnected) {
                            Logger.error(TAG, "Trying to read after disconnect was called");
                            throw new IOException("Disconnecting");
                        }
                        readNextMessage();
                    } catch (Throwable t) {
                        throw sneakyThrow(t);
                    }
                }
            }, readCondition);
        } catch (Throwable t) {
            if (t instanceof SocketTimeoutException) {
                throw new StreamIoException(t);
            }
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            Logger.error(TAG, "Unknown exception thrown", t);
        }
        return frameQueue.size() > 0 ? frameQueue.remove(0) : null;
    }

    /**
     * The cast to T is erased at runtime, so a checked exception is rethrown unchanged without
     * being declared. The RuntimeException return type only lets callers write "throw
     * sneakyThrow(t)"; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
