package com.e.c.a.b.buffer;

import com.e.c.a.b.errors.EndOfStreamException;
import com.e.c.a.b.errors.NoFrameException;
import com.media.frame.MediaFrame;

/**
 * Buffer of frames used for playback.
 *
 */
public interface FrameBuffer<E extends MediaFrame, R extends MediaFrame> {

    /**
     * Adds a new frame to buffer
     * @param frame Frame to add
     */
    void push(E frame);

    /**
     * Retrieve the next frame from buffer
     * @return Retrieved frame
     * @throws EndOfStreamException Thrown if the stream has finished and no more frames are available
     * @throws NoFrameException Thrown if there is no frame available
     */
    R next() throws EndOfStreamException, NoFrameException;

}
