package com.dalvarix.android.events;

import java.util.HashMap;

/**
 * Describe the types of entities that generate events.
 */
public enum EntityType {
    Camera("CM"),
    Server("SV"),
    User("US"),
    Stream("ST"),
    Job("JB");

    /**
     * Keyed by the constant name, such as "Camera", not by the two-character code "CM".
     */
    private static HashMap<String, EntityType> entityTypesByName = new HashMap<String, EntityType>();

    static {
        for (EntityType entityType : values()) {
            entityTypesByName.put(entityType.name(), entityType);
        }
    }

    /** The two character code of this entity type. */
    private String code;

    /**
     * Private constructor for entity types.
     * 
     * @param code
     *            Two-Character Code for this entity type.
     */
    private EntityType(String code) {
        this.code = code;
    }

    /**
     * Prints the constant name rather than the code.
     */
    @Override
    public String toString() {
        return name();
    }
}
