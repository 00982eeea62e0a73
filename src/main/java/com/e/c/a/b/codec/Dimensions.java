package com.e.c.a.b.codec;

import com.quavadex.stream.StreamHelper;

/**
 * A primitive object used to store dimensions of video frames.
 */
public abstract class Dimensions extends StreamHelper {
    
    /**
     * Both fields are mutable and used by equals and hashCode, so resizing an object held as a
     * hash key makes it unfindable.
     */
    private int width, height;
    
    /**
     * Creates a new {@link Dimensions} with specified height and width.
     */
    public Dimensions(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
    
    /**
     * Gets the width.
     *
     * @return the width
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * Sets the height.
     *
     * @param height the new height
     */
    public void setHeight(int height) {
        this.height = height;
    }
    
    /**
     * Gets the height.
     *
     * @return the height
     * @see #setHeight(int)
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * Sets the width.
     *
     * @param width the new width
     */
    public void setWidth(int width) {
        this.width = width;
    }
    
    /**
     * Tests whether this object and the specified one are equivalent.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so subclasses of equal size are not equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        
        final Dimensions that = (Dimensions) o;
        return this.height == that.height && this.width == that.width;
    }
    
    /**
     * Gets a hash of this object.
     */
    @Override
    public int hashCode() {
        // Hashes the same fields equals compares; 640x480 gives (31 + 480) * 31 + 640 = 16481.
        final int result = 31 + height;
        return 31 * result + width;
    }
}
