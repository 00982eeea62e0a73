package com.media.stream.player.multipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.media.frame.codec.mjpeg.MjpegFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import javax.imageio.ImageIO;

/** The live stream's multipart parser, as the player reads a camera's parts. */
@RunWith(RobolectricTestRunner.class)
public class MultipartParserTest {

    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static byte[] part(String type, byte[] body, String extraHeader) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--myboundary\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n" + extraHeader + "\r\n").getBytes("US-ASCII"));
        out.write(body);
        out.write("\r\n".getBytes("US-ASCII"));
        return out.toByteArray();
    }

    @Test
    public void readsJpegPartAsFrameWithSizeAndTimestamp() throws Exception {
        byte[] image = jpeg(64, 48);
        MultipartParser parser = new MultipartParser(new ByteArrayInputStream(
                part("image/jpeg", image, "Timestamp: 1234\r\n")), "myboundary");

        Object frame = parser.readNextObject();

        assertTrue(frame instanceof MjpegFrame);
        MjpegFrame mjpeg = (MjpegFrame) frame;
        assertEquals(64, mjpeg.getWidth());
        assertEquals(48, mjpeg.getHeight());
        assertEquals(1234, mjpeg.getTimestamp());
        assertArrayEquals(image, mjpeg.getData());
    }

    @Test
    public void partThatIsNotJpegComesBackAsBytes() throws Exception {
        byte[] notJpeg = "plainly not a picture".getBytes("US-ASCII");
        MultipartParser parser = new MultipartParser(new ByteArrayInputStream(
                part("image/jpeg", notJpeg, "")), "myboundary");

        assertArrayEquals(notJpeg, (byte[]) parser.readNextObject());
    }

    @Test
    public void partsWithoutContentLengthAreReadUpToTheNextBoundary() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (String body : new String[] {"first body", "second body"}) {
            stream.write(("--myboundary\r\nContent-Type: application/octet-stream\r\n\r\n" + body + "\r\n").getBytes("US-ASCII"));
        }
        stream.write("--myboundary\r\n".getBytes("US-ASCII"));
        MultipartParser parser = new MultipartParser(new ByteArrayInputStream(stream.toByteArray()), "myboundary");

        assertArrayEquals("first body".getBytes("US-ASCII"), (byte[]) parser.readNextObject());
        assertArrayEquals("second body".getBytes("US-ASCII"), (byte[]) parser.readNextObject());
    }

    @Test
    public void jpegPartsWithoutUsableTimestampStillGiveNewerFramesInStep() throws Exception {
        byte[] image = jpeg(640, 480);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(part("image/jpeg", image, ""));
        stream.write(part("image/jpeg", image, ""));
        stream.write(part("image/jpeg", image, "Timestamp: now\r\n"));
        stream.write(part("image/jpeg", image, "Timestamp: 1234\r\n"));
        MultipartParser parser = new MultipartParser(new ByteArrayInputStream(stream.toByteArray()), "myboundary");

        MjpegFrame first = (MjpegFrame) parser.readNextObject();
        Thread.sleep(5);
        MjpegFrame second = (MjpegFrame) parser.readNextObject();
        assertTrue(second.getTimestamp() > first.getTimestamp());

        assertNull(parser.readNextObject());
        assertEquals(1234, ((MjpegFrame) parser.readNextObject()).getTimestamp());
    }

    @Test
    public void nonBlockingParserReadsABodyThatArrivesInTwoPiecesWhole() throws Exception {
        byte[] head = "--myboundary\r\nContent-Type: application/octet-stream\r\n\r\nfirst line\r\n".getBytes("US-ASCII");
        byte[] rest = "second line\r\n--myboundary\r\n".getBytes("US-ASCII");
        MultipartParser parser = new MultipartParser(new SequenceInputStream(
                new ByteArrayInputStream(head), new ByteArrayInputStream(rest)), "myboundary", false);
        assertArrayEquals("first line\r\nsecond line".getBytes("US-ASCII"), (byte[]) parser.readNextObject());
    }
}
