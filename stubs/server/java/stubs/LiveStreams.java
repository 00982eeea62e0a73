// Stand-in for a recording server's streams (not the real one): multipart MJPEG or H.264, with A-law audio, live or recorded.
package stubs;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;

/**
 * A camera's stream as the app's multipart parser reads it: parts behind "--myboundary", each
 * with Content-Type, Content-Length and Timestamp (ms), 5 frames a second in real time. A live
 * stream runs until the client closes the connection or the stand-in stops; a recorded one starts
 * at its start time and ends where the recording ends. Timestamps rise strictly from part to part:
 * a frame's parts at its time and the milliseconds after (SPS, PPS, picture), its audio parts from
 * 10 ms on. Video is 320x240 in the camera's colour: JPEGs in three shades, or H.264 (SPS, PPS and
 * an I_PCM IDR picture every 10 frames, all-skip P pictures between, one NAL unit a part behind
 * 00 00 01). Audio is a quiet 440 Hz tone, 8 kHz A-law, 160 bytes (20 ms) a part.
 */
final class LiveStreams {

    static final int FPS = 5, GOP = 10, WIDTH = 320, HEIGHT = 240, MACROBLOCKS = WIDTH / 16 * (HEIGHT / 16), AUDIO_PART = 160;
    private static final byte[] TONE = tone();

    private LiveStreams() {
    }

    /** Streams from the time from (ms) on, up to but not including until (Long.MAX_VALUE: no end). */
    static void serve(HttpExchange ex, Color colour, boolean h264, boolean audio, long from, long until) throws IOException {
        byte[][] jpegs = h264 ? null : new byte[][] {jpeg(colour), jpeg(colour.darker()), jpeg(colour.brighter())};
        byte[] pcm = pcm(colour);
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=myboundary");
        ex.sendResponseHeaders(200, 0);
        long start = System.currentTimeMillis(), tick = 1000 / FPS;
        try (OutputStream out = ex.getResponseBody()) {
            for (int frame = 0; ; frame++) {
                long at = from + frame * tick;
                List<byte[]> video = new ArrayList<>();
                if (!h264) {
                    video.add(jpegs[frame % jpegs.length]);
                } else if (frame % GOP == 0) {
                    video.add(sps());
                    video.add(pps());
                    // I slice: first_mb 0, type 7, pps 0, frame_num 0, idr_pic_id, marking 0 0, qp delta 0, no deblocking
                    Bits idr = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(frame / GOP % 2).u(1, 0).u(1, 0).se(0).ue(1);
                    for (int i = 0; i < MACROBLOCKS; i++) {
                        idr.ue(25).align().bytes(pcm);
                    }
                    video.add(nal(idr, 0x65));
                } else {
                    // P slice: first_mb 0, type 5, pps 0, frame_num, no overrides, modification or marking, qp delta 0,
                    // no deblocking, then every macroblock skipped
                    video.add(nal(new Bits().ue(0).ue(5).ue(0).u(4, frame % GOP).u(1, 0).u(1, 0).u(1, 0).se(0).ue(1)
                            .ue(MACROBLOCKS), 0x41));
                }
                if (at + video.size() - 1 >= until) {
                    break;
                }
                Thread.sleep(Math.max(0, start + frame * tick - System.currentTimeMillis()));
                for (int i = 0; i < video.size(); i++) {
                    part(out, h264 ? "image/h264" : "image/jpeg", video.get(i), at + i);
                }
                for (int i = 0; audio && i < tick / 20 && at + 10 + i * 20 < until; i++) {
                    int offset = (frame * (int) (tick / 20) + i) * AUDIO_PART % TONE.length;
                    byte[] chunk = new byte[AUDIO_PART];
                    System.arraycopy(TONE, offset, chunk, 0, AUDIO_PART);
                    part(out, "audio/alaw", chunk, at + 10 + i * 20);
                }
                out.flush();
            }
        } catch (IOException | InterruptedException gone) {
            // the app closed the stream, or the stand-in stops
        }
    }

    private static void part(OutputStream out, String type, byte[] body, long timestamp) throws IOException {
        out.write(("--myboundary\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nTimestamp: " + timestamp
                + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] jpeg(Color colour) {
        return CloudApi.jpeg(String.format("#%06x", colour.getRGB() & 0xffffff), WIDTH + "x" + HEIGHT);
    }

    /** Baseline profile, level 1.3, 320x240, pic_order_cnt_type 2, one reference frame, no VUI. */
    static byte[] sps() {
        return nal(new Bits().u(8, 66).u(8, 0xc0).u(8, 13).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                .ue(WIDTH / 16 - 1).ue(HEIGHT / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0), 0x67);
    }

    /** CAVLC, one slice group, no weighted prediction, QP 26, deblocking control present. */
    static byte[] pps() {
        return nal(new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0), 0x68);
    }

    /** The samples of an I_PCM macroblock in the colour: 256 Y, 64 Cb, 64 Cr (BT.601 video range). */
    private static byte[] pcm(Color c) {
        int r = c.getRed(), g = c.getGreen(), b = c.getBlue();
        int y = 16 + (66 * r + 129 * g + 25 * b) / 256, cb = 128 + (-38 * r - 74 * g + 112 * b) / 256, cr = 128 + (112 * r - 94 * g - 18 * b) / 256;
        byte[] mb = new byte[384];
        for (int i = 0; i < mb.length; i++) {
            mb[i] = (byte) (i < 256 ? y : i < 320 ? cb : cr);
        }
        return mb;
    }

    /** The NAL unit behind the start code 00 00 01: its header byte, then the bits with trailing bits and emulation prevention. */
    private static byte[] nal(Bits bits, int nalHeader) {
        byte[] rbsp = bits.u(1, 1).align().out.toByteArray();
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        nal.write(0);
        nal.write(0);
        nal.write(1);
        nal.write(nalHeader);
        int zeros = 0;
        for (byte x : rbsp) {
            if (zeros >= 2 && (x & 0xff) <= 3) {
                nal.write(3);
                zeros = 0;
            }
            nal.write(x);
            zeros = x == 0 ? zeros + 1 : 0;
        }
        return nal.toByteArray();
    }

    /** Writes bits most significant first, and exp-Golomb codes. */
    static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(bits - 1, 0).u(bits, value + 1);
        }

        Bits se(int value) {
            return ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        /** Zero bits up to the next byte. */
        Bits align() {
            return count == 0 ? this : u(8 - count, 0);
        }

        /** Whole bytes, at a byte boundary. */
        Bits bytes(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }
    }

    /** One second of a 440 Hz tone at about -30 dBFS, 8 kHz A-law (G.711), so it loops without a click. */
    private static byte[] tone() {
        byte[] alaw = new byte[8000];
        for (int i = 0; i < alaw.length; i++) {
            int pcm = (int) Math.round(1000 * Math.sin(2 * Math.PI * 440 * i / 8000)) >> 3;
            int mask = 0xd5;
            if (pcm < 0) {
                mask = 0x55;
                pcm = -pcm - 1;
            }
            int seg = 0;
            while (seg < 8 && pcm >= 0x20 << seg) {
                seg++;
            }
            alaw[i] = (byte) ((seg >= 8 ? 0x7f : seg << 4 | pcm >> (seg < 2 ? 1 : seg) & 0xf) ^ mask);
        }
        return alaw;
    }
}
