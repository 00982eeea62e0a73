/*
 * Maps each event type to the numeric id stored in event chunks and to a dotted name that shows
 * its place in the type hierarchy. When the class loads, every constant is indexed both by name
 * and by id. fromId then turns a raw id read from input back into its constant.
 */
package com.dalvarix.android.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumerates the different types of event, each with a numeric id and a
 * hierarchical name.
 */
public enum EventType {
    TripwireEvent((short) 0, "AnalyticsEvent.TripwireEvent"),
    ObjectInAreaEvent((short) 1, "AnalyticsEvent.ObjectInAreaEvent"),
    LoiteringEvent((short) 2, "AnalyticsEvent.AreaAnalyticsEvent.LoiteringEvent"),
    /**
     * Ids run from 0 to 25 with 3 unused, so fromId((short) 3) returns null; ChunkParser treats a
     * null result as an unknown id and throws.
     */
    CleanupEvent((short) 4, "CleanupEvent"),
    AudioEvent((short) 5, "SensorEvent.AudioEvent"),
    IOEvent((short) 6, "SensorEvent.IOEvent"),
    PirEvent((short) 7, "SensorEvent.PirEvent"),
    MotionEvent((short) 8, "SensorEvent.VideoEvent.MotionEvent"),
    BlobDetectionEvent((short) 9, "SensorEvent.VideoEvent.MotionEvent.BlobDetectionEvent"),
    WpssBlobDetectionEvent((short) 10, "SensorEvent.VideoEvent.MotionEvent.BlobDetectionEvent.WpssBlobDetectionEvent"),
    ImageMotionEvent((short) 11, "SensorEvent.VideoEvent.MotionEvent.ImageMotionEvent"),
    CameraAvailableEvent((short) 12, "StatusEvent.CameraStatusEvent.CameraStatusUpdateEvent.CameraAvailableEvent"),
    CameraUnavailableEvent((short) 13, "StatusEvent.CameraStatusEvent.CameraStatusUpdateEvent.CameraUnavailableEvent"),
    ZepcamStatusUpdateEvent((short) 14, "StatusEvent.CameraStatusEvent.CameraStatusUpdateEvent.ZepcamStatusUpdateEvent"),
    GPSEvent((short) 15, "StatusEvent.CameraStatusEvent.GPSEvent"),
    PanicButtonEvent((short) 16, "SensorEvent.PanicButtonEvent"),
    UserCreatedEvent((short) 17, "StatusEvent.UserStatusEvent.UserStatusUpdateEvent.UserCreatedEvent"),
    UserDeletedEvent((short) 18, "StatusEvent.UserStatusEvent.UserStatusUpdateEvent.UserDeletedEvent"),
    UserUpdatedEvent((short) 19, "StatusEvent.UserStatusEvent.UserStatusUpdateEvent.UserUpdatedEvent"),
    HeartBeatEvent((short) 20, "StreamEvent.HeartBeatEvent"),
    StreamEndEvent((short) 21, "StreamEvent.StreamEndEvent"),
    TrackEndEvent((short) 22, "TrackEndEvent"),
    MotionStopEvent((short) 23, "SensorEvent.VideoEvent.MotionEvent.MotionStopEvent"),
    PersonInAreaEvent((short) 24, "AnalyticsEvent.ObjectInAreaEvent.PersonInAreaEvent"),
    PersonTripwireEvent((short) 25, "AnalyticsEvent.ObjectTripwireEvent.PersonTripwireEvent");

    /**
     * These maps are filled in the static block below, which runs only after every constant has
     * been constructed, so the constructor cannot use them.
     */
    private static Map<String, EventType> eventsByName = new HashMap<String, EventType>();
    private static Map<Short, EventType> eventsById = new HashMap<Short, EventType>();

    static {
        for (EventType type : EventType.values()) {
            eventsByName.put(type.getAnalyticsName(), type);
            // Ids must stay unique; a duplicate would replace the earlier constant in eventsById,
            // and fromId would return only the last one.
            eventsById.put(type.getId(), type);
        }
    }

    /**
     * The map is keyed by Short, so the argument must be a Short, and a plain short autoboxes to
     * one; an Integer key would never match. Returns null for any id not listed.
     */
    public static EventType fromId(Short id) {
        return eventsById.get(id);
    }

    private short id;

    private String analyticsName;

    private EventType(short id, String analyticsName) {
        this.setId(id);
        this.setAnalyticsName(analyticsName);
    }

    private void setAnalyticsName(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    private String getAnalyticsName() {
        return analyticsName;
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }
}
