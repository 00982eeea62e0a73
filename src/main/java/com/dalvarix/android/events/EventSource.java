package com.dalvarix.android.events;

import java.util.HashMap;
import java.util.Map;

/**
 * A source for a given event.
 */
public class EventSource {
    /**
     * The static block fills this through clearCache, so it is never null. clearCache swaps in a
     * new map rather than emptying the old one.
     */
    private static Map<EntityType, Map<Integer, EventSource>> sourceCache;

    static {
        clearCache();
    }

    public static void clearCache() {
        sourceCache = new HashMap<EntityType, Map<Integer, EventSource>>();
    }

    /** The category of this event source. */
    private EntityType category;

    /** The index of this event source. */
    private int index;

    /**
     * Returns the category of this event source.
     * 
     * @return Category of this event source.
     */
    public EntityType getCategory() {
        return category;
    }

    /**
     * Returns the index of this event source.
     * 
     * @return Index of this event source.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Sources are equal when category and index match. hashCode uses the same two fields, so
     * sources work as map keys.
     */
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
        EventSource other = (EventSource) obj;
        if (index != other.index) {
            return false;
        }
        if (category != other.category) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + index;
        result = prime * result + ((category == null) ? 0 : category.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "[ " + getCategory() + " ][ " + getIndex() + " ]";
    }
}
