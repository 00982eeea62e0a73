package com.dalvarix.android.events.parser;

import com.dalvarix.android.io.SeekableData;
import com.dalvarix.android.events.Event;
import com.dalvarix.android.events.EventSource;
import com.dalvarix.android.events.EventType;

import java.io.IOException;

/**
 * Processes and parses a chunk containing events.
 */
public class EventParser extends ChunkParser {

    private EventSource source;

    private String timeZoneId = "";

    public EventParser(SeekableData input, EventSource source, boolean streaming, String timeZoneId) throws IOException {
        super(input, streaming);
        // These fields are set only after the superclass constructor has parsed the header and end
        // marker, so getFourCC must not depend on them.
        this.timeZoneId = timeZoneId;
        this.setSource(source);
    }

    /**
     * Reads the next event; when not streaming, the event before the current
     * position is read and the position is moved back to its start.
     */
    public Event readEvent() throws IOException {
        return this.readEventMaybeRewind(this.isStreaming());
    }

    /**
     * Read the next event and maybe rewind the file pointer.
     * 
     * @param noRewind
     *            When false, the event is read from the six bytes before the
     *            current position and the position is left at its start.
     * @return The parsed event.
     */
    public Event readEventMaybeRewind(boolean noRewind) throws IOException {
        // Each event is six bytes: a short id, then an int offset added to the chunk's base
        // timestamp. When rewinding from position 106, the record at 100–105 is read and the
        // position is left at 100, so repeated calls walk back through the file.
        long position = this.getInput().getPosition();

        if (!noRewind) {
            this.getInput().seek(position - 6);
        }

        short eventId = this.getInput().readShort();

        EventType eventType = EventType.fromId(eventId);

        // On an unknown id, the position is left just past the id, two bytes into the record.
        if (eventType == null) {
            throw new IOException("Unable to determine EventClass from event id " + eventId);
        }

        long audioTimestamp = this.getTimestamp() + this.getInput().readInt();
        // Keeps the parser's current timestamp at the last event read.
        this.setDataOffset(audioTimestamp);

        if (!noRewind) {
            this.getInput().seek(position - 6);
        }

        return new Event(eventType, this.getSource(), audioTimestamp, this.timeZoneId);
    }

    /**
     * Sets the source for this chunk.
     */
    public void setSource(EventSource source) {
        this.source = source;
    }

    @Override
    protected String getFourCC() {
        return "cmei";
    }

    public EventSource getSource() {
        return this.source;
    }
}
