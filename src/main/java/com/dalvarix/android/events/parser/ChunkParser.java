package com.dalvarix.android.events.parser;

import com.dalvarix.android.io.SeekableData;
import com.dalvarix.android.events.EventType;

import java.io.IOException;

/**
 * Processes and parses a data chunk.
 */
public abstract class ChunkParser {

    /** The input data source. */
    private SeekableData input;

    /** Timestamp the reader is currently at. */
    private long dataOffset;

    /** Timestamp of the stream end event. */
    private long endOffset;

    /** Offset to the end of the chunk. */
    private long chunkEnd;

    /** Base timestamp read from the chunk header. */
    private long timestamp;

    /** Used to determine whether or not this stream is a file or a stream. */
    private boolean streaming;

    /**
     * Parse the chunk from the specified input
     * 
     * @param input
     *            Input data source.
     * @param streaming
     *            Whether or not this is a stream of data or a file.
     */
    public ChunkParser(SeekableData input, boolean streaming) throws IOException {
        // The header is four FourCC bytes, a skipped short and a long base timestamp, 14 bytes in
        // all. The last six bytes of the input hold a StreamEndEvent record. readHeader must come
        // before readEndMarker, because the end timestamp is the base plus the marker's offset.
        this.setInput(input);
        this.setStreaming(streaming);

        // first read the header of this chunk...
        this.readHeader();

        // The data for this chunk begins after the header...
        if (isStreaming()) {
            // This must be taken before readEndMarker moves the position. Streaming data is read
            // forwards from just after the header.
            this.setChunkEnd(this.getInput().getPosition());
        }
        else {
            // For a 100-byte file this is 94, the start of the end marker. The first backward read
            // then covers bytes 88–93.
            this.setChunkEnd(this.getInput().getLength() - 6);
        }

        // find the end marker
        this.readEndMarker();

        // Now seek to the end of our data
        if (isStreaming()) {
            this.setDataOffset(this.getTimestamp());
        }
        else {
            this.setDataOffset(this.getEndOffset());
        }

        // Leaves the input where reading starts: after the header when streaming, at the end
        // marker otherwise.
        this.getInput().seek(this.getChunkEnd());
    }

    protected void readHeader() throws IOException {
        // getFourCC is called here from the superclass constructor, before subclass fields are
        // set, so overrides should return a constant.
        this.verifyFourCC();

        // Read but ignore the next short
        this.skipShort();

        this.readTimestamp();
    }

    protected void readEndMarker() throws IOException {
        // This also runs when streaming, so the input's full length must already be known.
        this.getInput().seek(this.getInput().getLength() - 6);

        // Read the end of stream event from the last six bytes
        EventType endMarker = readEventType();
        long timestamp = this.getTimestamp() + this.getInput().readInt();

        if (endMarker == EventType.StreamEndEvent) {
            // With a base of 1000 and a marker offset of 500, this is 1500.
            this.setEndOffset(timestamp);
        }
        else {
            throw new IOException("Unable to find stream end event marker at end of file.");
        }
    }

    /**
     * Throws rather than returning null, so callers always get a known type.
     */
    protected EventType readEventType() throws IOException {
        short eventId = this.getInput().readShort();
        EventType eventType = EventType.fromId(eventId);

        if (eventType == null) {
            throw new IOException("Unable to determine EventClass from event id " + eventId);
        }

        return eventType;
    }

    /**
     * Skip the next short value in input stream.
     */
    private void skipShort() throws IOException {
        this.getInput().readShort();
    }

    /**
     * Read the FourCC field from the input and verify against expected value.
     */
    private void verifyFourCC() throws IOException {
        byte[] fourccData = new byte[4];
        this.getInput().readFully(fourccData);
        // Decoded with the platform default charset.
        String fourcc = new String(fourccData);

        if (!fourcc.equals(this.getFourCC())) {
            throw new IOException("FourCC code does not match. Received " + fourcc + " but expected " + this.getFourCC());
        }
    }

    /**
     * Reads the timestamp from the data input stream.
     */
    private void readTimestamp() throws IOException {
        this.setTimestamp(this.getInput().readLong());
    }

    /**
     * Returns the four character code used to determine the type of chunk when
     * reading data.
     */
    protected abstract String getFourCC();

    /**
     * @return the input
     */
    public SeekableData getInput() {
        return input;
    }

    /**
     * @param input
     *            the input to set
     */
    public void setInput(SeekableData input) {
        this.input = input;
    }

    /**
     * @return the streaming
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * @param streaming
     *            the streaming to set
     */
    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp
     *            the timestamp to set
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return the chunkEnd
     */
    public long getChunkEnd() {
        return chunkEnd;
    }

    /**
     * @param chunkEnd
     *            the chunkEnd to set
     */
    public void setChunkEnd(long chunkEnd) {
        this.chunkEnd = chunkEnd;
    }

    /**
     * @return the endOffset
     */
    public long getEndOffset() {
        return endOffset;
    }

    /**
     * @param endOffset
     *            the endOffset to set
     */
    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    /**
     * @param dataOffset
     *            the dataOffset to set
     */
    public void setDataOffset(long dataOffset) {
        this.dataOffset = dataOffset;
    }
}
