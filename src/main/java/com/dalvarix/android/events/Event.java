/*
 * Holds one parsed event: its type, its source and a millisecond timestamp, plus a time-zone id
 * that is used only to render the event as text. equals and hashCode use only the type, source and
 * timestamp, so two events that differ only in zone compare equal.
 */
package com.dalvarix.android.events;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * An event instance read from an event file.
 */
public class Event {

    private EventType type;

    private EventSource source;

    private long timestamp;

    private String timeZoneId = "";

    public Event(EventType type, EventSource source, long timestamp, String timeZoneId) {
        this.timeZoneId = timeZoneId;
        this.setType(type);
        this.setSource(source);
        this.setTimestamp(timestamp);
    }

    public EventType getType() {
        return type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public void setSource(EventSource source) {
        this.source = source;
    }

    /**
     * Returns the source of this event.
     * 
     * @return Source of this event.
     */
    public EventSource getSource() {
        return source;
    }

    /** Returns the timestamp of when this event occurred. */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Event other = (Event) obj;
        // Enum constants are singletons, so an identity comparison is enough for the type.
        if (type != other.type) {
            return false;
        }
        if (source == null) {
            if (other.source != null) {
                return false;
            }
        }
        else if (!source.equals(other.source)) {
            return false;
        }
        if (timestamp != other.timestamp) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        // Folds the 64-bit timestamp into 32 bits by XOR-ing its high and low halves; for
        // 0x100000005 that gives 1 XOR 5 = 4.
        result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // SimpleDateFormat is not thread-safe, so a new one is created on each call instead of
        // being shared.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so a bad id
        // changes the printed offset instead of failing.
        format.setTimeZone(TimeZone.getTimeZone(this.timeZoneId));
        return getType().name() + " // " + getSource() + " // " + format.format(new Date(getTimestamp()));
    }
}
