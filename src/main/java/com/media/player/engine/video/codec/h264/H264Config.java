/*
 * Holds the setup for an H.264 stream: the NAL length size, the SPS and PPS frame lists, and a
 * width and height kept by the Dimensions base. One constructor takes the size as given. The other
 * starts at -1 by -1 and fills the size in by running SpsReader over the first SPS frame. The
 * profile and level getters read single bytes straight from that first SPS frame's data, and
 * toString joins them with the list sizes into a readable summary.
 */
package com.media.player.engine.video.codec.h264;

import com.e.c.a.b.codec.Dimensions;
import com.media.player.engine.video.codec.h264.parser.SpsReader;
import com.media.frame.codec.h264.H264Frame;

import java.io.IOException;
import java.util.List;

public class H264Config extends Dimensions {
    private final int nalLengthSize;
    private final List<H264Frame> spsList;
    private final List<H264Frame> ppsList;
    /**
     * Becomes true only when SpsReader reads the first SPS without an IOException; with the
     * explicit-size constructor it stays false.
     */
    private boolean parsed = false;

    public H264Config(int width, int height, int nalLengthSize, List<H264Frame> spsList, List<H264Frame> ppsList) {
        super(width, height);
        this.nalLengthSize = nalLengthSize;
        this.spsList = spsList;
        this.ppsList = ppsList;
    }

    public H264Config(int nalLengthSize, List<H264Frame> spsList, List<H264Frame> ppsList) {
        super(-1, -1);
        this.nalLengthSize = nalLengthSize;
        this.spsList = spsList;
        this.ppsList = ppsList;
        // Needs a non-empty spsList, or parseSps throws IllegalStateException; if reading fails,
        // the size stays -1 by -1.
        this.parseSps();
    }

    /**
     * Reads byte offset+3 of the first SPS frame, masked to 0..255. For offset 1 the data must
     * hold at least 5 bytes to reach index 4. An empty list or short data gives 0 rather than
     * throwing.
     */
    private int readSpsByte(int offset) {
        int result = 0;
        if (!this.getSpsList().isEmpty()) {
            byte[] data = ((H264Frame) this.getSpsList().get(0)).getData();
            if (data.length > offset + 3) {
                result = data[offset + 3] & 255;
            }
        }

        return result;
    }

    private void parseSps() {
        if (this.spsList.size() == 0) {
            throw new IllegalStateException("Sps isn't set");
        } else {
            // An IOException is swallowed, so width and height keep their earlier values and
            // parsed stays false.
            try {
                SpsReader reader = new SpsReader(((H264Frame) this.spsList.get(0)).getData());
                this.setHeight(reader.getHeight());
                this.setWidth(reader.getWidth());
                this.parsed = true;
            } catch (IOException e) {
            }

        }
    }

    public int getNalLengthSize() {
        return this.nalLengthSize;
    }

    public List<H264Frame> getSpsList() {
        return this.spsList;
    }

    public List<H264Frame> getPpsList() {
        return this.ppsList;
    }

    public int getProfileIndication() {
        return this.readSpsByte(1);
    }

    public int getProfileCompatibility() {
        return this.readSpsByte(2);
    }

    public int getLevelIndication() {
        return this.readSpsByte(3);
    }

    @Override
    public String toString() {
        String profileIndication = String.format("  Profile indication: 0x%02X\n", new Object[]{this.getProfileIndication()});
        String profileCompatibility = String.format("  Profile compatibility: 0x%02X\n", new Object[]{this.getProfileCompatibility()});
        String levelIndication = String.format("  Level indication: 0x%02X\n", new Object[]{this.getLevelIndication()});
        String nalLengthSize = "  Nal Unit length size: " + this.getNalLengthSize() + " bytes\n";
        String spsCount = "  SPS count: " + this.getSpsList().size() + "\n";
        String ppsCount = "  PPS count: " + this.getPpsList().size() + "\n";
        return "H264 Video\n" + profileIndication + profileCompatibility + levelIndication + nalLengthSize + spsCount + ppsCount;
    }
}
