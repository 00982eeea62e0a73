/*
 * A random-access byte store that combines DataInput and DataOutput with a movable cursor, length
 * and close.
 */
package com.dalvarix.android.io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface SeekableData extends Closeable, DataInput, DataOutput {
  public long getPosition();
  public void seek(long position) throws IOException;
  public long getLength();
}
