package com.dalvarix.android.events.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvarix.android.events.EventType;
import com.dalvarix.android.io.RandomAccessBuffer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The event server's "cmei" chunks, read as the recordings' event list reads them. */
public class EventParserTest {

    static byte[] chunk(String fourcc, long base, int[][] events, int endOffset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes(fourcc);
        out.writeShort(0);
        out.writeLong(base);
        for (int[] event : events) {
            out.writeShort(event[0]);
            out.writeInt(event[1]);
        }
        out.writeShort(EventType.StreamEndEvent.getId());
        out.writeInt(endOffset);
        return bytes.toByteArray();
    }

    @Test
    public void streamingChunkGivesEventsInOrderWithAbsoluteTimes() throws IOException {
        byte[] data = chunk("cmei", 1000000L, new int[][] {{8, 100}, {7, 250}}, 400);
        EventParser parser = new EventParser(new RandomAccessBuffer(data), null, true, "UTC");

        assertEquals(1000400L, parser.getEndOffset());
        assertEquals(EventType.MotionEvent, parser.readEvent().getType());
        assertEquals(1000250L, parser.readEvent().getTimestamp());
    }

    @Test
    public void fileChunkIsReadBackwardsFromTheEnd() throws IOException {
        byte[] data = chunk("cmei", 5000L, new int[][] {{8, 10}, {5, 20}}, 30);
        EventParser parser = new EventParser(new RandomAccessBuffer(data), null, false, "UTC");

        assertEquals(EventType.AudioEvent, parser.readEvent().getType());
        assertEquals(5010L, parser.readEvent().getTimestamp());
    }

    @Test
    public void wrongFourCcOrUnknownEventIsRefused() throws IOException {
        try {
            new EventParser(new RandomAccessBuffer(chunk("xxxx", 0, new int[0][], 0)), null, true, "UTC");
            fail("a chunk of another kind was read");
        } catch (IOException expected) {
        }
        EventParser parser = new EventParser(
                new RandomAccessBuffer(chunk("cmei", 0, new int[][] {{3, 1}}, 2)), null, true, "UTC");
        try {
            parser.readEvent();
            fail("event id 3 has no type");
        } catch (IOException expected) {
        }
    }
}
