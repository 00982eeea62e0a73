/*
 * An in-memory, growable byte buffer that implements SeekableData, so DataInput and DataOutput
 * values can be written and read back at any seek position, with multibyte values in big-endian
 * order. position is the cursor, length is the logical end, and data is a backing array usually
 * larger than length. Reads stop at length and throw EOFException when too few bytes remain;
 * writes and seeks push length up through syncLength, which grows the array through
 * ensureCapacity. After close, writes throw IOException while reads still work.
 */
package com.dalvarix.android.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

public class RandomAccessBuffer implements SeekableData {
  /**
   * Only indices below length hold content; the rest is spare capacity.
   */
  private byte[] data;
  private boolean closed;
  /**
   * After a seek or write, position never exceeds length, because syncLength raises length to
   * match it.
   */
  private int length, position;

  public RandomAccessBuffer() {
    // Starts with 1000 bytes of capacity and zero length.
    this.data = new byte[1000];
    setLength(0);
    position = 0;
  }

  /**
   * For any non-empty array, syncLength replaces it at once with a copy twice its size, since
   * length * 1.1 always exceeds length. For example, 100 bytes become a 200-byte array, so later
   * writes do not touch the caller's array.
   */
  public RandomAccessBuffer(byte[] data) throws IOException {
    this.data = data;
    setLength(data.length);
    position = 0;
    syncLength();
  }

  private synchronized void ensureCapacity(int capacity) throws IOException {
    // Grows when the request plus a 10% margin does not fit, and doubles the request: capacity
    // 1000 on a 1000-byte array gives 1100 > 1000, so a 2000-byte array is made and the old bytes
    // are copied into it.
    if ((capacity * 1.1) > data.length) {
      int newSize = capacity*2;
      if (newSize > Integer.MAX_VALUE) {
        throw new IOException("Requested new size is too large to fit into an integer");
      }
      byte[] newbuf = new byte[newSize];
      System.arraycopy(data, 0, newbuf, 0, data.length);
      data = newbuf;
    }
  }
  
  /**
   * Raises length to position when a seek or write went past it, then makes the array cover the
   * new length.
   */
  private synchronized void syncLength() throws IOException {
    if (getPosition() > getLength()) {
      setLength((int) getPosition());
    }
    ensureCapacity((int) getLength());
  }
  
  @Override
  public long getPosition() {
    return position;
  }
  
  public void setLength(int len) {
    length = len;
  }

  @Override
  public void seek(long pos) throws IOException {
    if (pos < 0) {
      throw new IOException("Cannot seek to negative position");
    } else if (pos > Integer.MAX_VALUE) {
      throw new EOFException();
    }

    position = (int) pos;
    // Seeking past the end extends length, so the skipped-over bytes become readable.
    syncLength();
  }
  
  @Override
  public long getLength() {
    return length;
  }

  @Override
  public void close() {
    closed = true;
  }

  @Override
  public boolean readBoolean() throws EOFException {
    return readUnsignedByte() > 0;
  }

  @Override
  public byte readByte() throws EOFException {
    // The check is against length, not array size, so spare capacity is never read.
    if (getLength() - getPosition() < 1) {
      throw new EOFException();
    }

    byte ret = data[(int) getPosition()];
    skipBytes(1);
    return ret;
  }

  @Override
  public char readChar() throws EOFException {
    // The first byte is high: bytes 0x01 0x02 give 0x0102.
    return (char) ((readUnsignedByte() << 8) + (readUnsignedByte() << 0));
  }

  @Override
  public double readDouble() throws EOFException {
    return Double.longBitsToDouble(readLong());    
  }

  @Override
  public float readFloat() throws EOFException {
    return Float.intBitsToFloat(readInt());    
  }

  @Override
  public void readFully(byte[] b) throws EOFException {
    readFully(b, 0, b.length);
  }

  @Override
  public void readFully(byte[] b, int off, int size) throws EOFException {
    if (size > getLength() - getPosition()) {
      throw new EOFException("Requested read is larger than the current size of the buffer.");
    }

    System.arraycopy(data, (int) getPosition(), b, off, size);
    skipBytes(size);
  }

  @Override
  public int readInt() throws EOFException {
    // Bytes 00 00 01 00 give 256.
    return (readUnsignedByte() << 24)
      + (readUnsignedByte() << 16)
      + (readUnsignedByte() << 8)
      + (readUnsignedByte() << 0);
  }

  @Override
  public String readLine() throws IOException {
    StringBuffer sb  = new StringBuffer();
    boolean stop = false;
    int ch = 0;
			
    while (!stop){
      // At the end with nothing collected, readUnsignedByte throws EOFException; with some chars
      // collected, -1 ends the line.
      ch = (getPosition() < getLength() || sb.length() == 0) ? readUnsignedByte() : -1;
      switch (ch){
        case '\n':
        case -1: // EOF
          stop = true;
          break;
        case '\r':
          // A '\n' after '\r' is taken as part of the same terminator; any other byte is given
          // back by seeking to fp, so "\r\n", "\r" and "\n" each end a line.
          long fp = getPosition();
          if ( getPosition() < getLength() && readUnsignedByte() != '\n' ){
            seek(fp);  		
          }
          stop = true;
          break;					
        default:
          // Each byte becomes one char, so only single-byte text comes back unchanged.
          sb.append((char)ch);
          break;
      }
    }

    return sb.toString();
  }

  @Override
  public long readLong() throws EOFException {
    // The low int is masked to unsigned so that its sign bit does not subtract from the high half.
    return ((long) readInt() << 32) + (readInt() & 0xFFFFFFFFL);
  }

  @Override
  public short readShort() throws EOFException {
    return (short) ((readUnsignedByte() << 8) + (readUnsignedByte() << 0));
  }

  @Override
  public String readUTF() throws IOException {
    // Reads the two-byte length prefix and modified UTF-8 body through this object's DataInput
    // methods, matching writeUTF.
    return DataInputStream.readUTF(this);
  }

  @Override
  public int readUnsignedByte() throws EOFException {
    return readByte() & 0xff;
  }

  @Override
  public int readUnsignedShort() throws EOFException {
    return (readUnsignedByte() << 8) + (readUnsignedByte() << 0);
  }

  @Override
  public int skipBytes(int n) {
    // Example: with length 10, position 8 and n 5, it returns 2 and leaves position at 10.
    if (n + getPosition() > getLength()) {
      // clamp to the end of the buffer and report the bytes actually skipped
      n = (int) (getLength() - getPosition());
      position = (int) getLength();
    }
    else {
      position += n;
    }

    return n;
  }

  @Override
  public void write(int b) throws IOException {
    if (closed) {
      throw new IOException("Write called after closure.");
    }
    // Grows first if needed (an empty array is never grown by syncLength), so the slot at position
    // exists.
    ensureCapacity((int) getPosition() + 1);
    data[(int) getPosition()] = (byte) b;

    position++;
    // Extends length when writing at the end.
    syncLength();
  }

  @Override
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  @Override
  public void write(byte[] b, int off, int size) throws IOException {
    if (closed) {
      throw new IOException("Write called after closure.");
    }

    ensureCapacity((int) (getLength() + size));
    // arraycopy throws if off and size fall outside b.
    System.arraycopy(b, off, data, (int) getPosition(), size);
    position += size;
    syncLength();
  }

  @Override
  public void writeBoolean(boolean b) throws IOException {
    if (b) {
      write(1);
    }
    else {
      write(0);
    }
  }

  @Override
  public synchronized void writeByte(int b) throws IOException {
    write(b);
  }

  @Override
  public void writeBytes(String s) throws IOException {
    byte[] data = new byte[s.length()];
    // This getBytes keeps only the low byte of each char, so one byte is written per char.
    s.getBytes(0, s.length(), data, 0);
    write(data);
  }

  @Override
  public void writeChar(int c) throws IOException {
    write((c >>> 8) & 0xff);
    write((c >>> 0) & 0xff);
  }

  @Override
  public void writeChars(String s) throws IOException {
    int len = s.length();
    char[] data = new char[len];
    s.getChars(0, len, data, 0);
    // Each char takes two bytes, high byte first, matching readChar.
    byte[] bytes = new byte[len * 2];
    int arrayIndex = 0;
    for (int i = 0; i < len; i++) {
      bytes[arrayIndex++] = (byte) (data[i] >>> 8);
      bytes[arrayIndex++] = (byte) (data[i] >>> 0);
    }
    write(bytes, 0, len * 2);
  }

  @Override
  public void writeDouble(double d) throws IOException {
    writeLong(Double.doubleToLongBits(d));
  }

  @Override
  public void writeFloat(float f) throws IOException {
    writeInt(Float.floatToIntBits(f));
  }

  @Override
  public void writeInt(int i) throws IOException {
    write((i >>> 24) & 0xff);
    write((i >>> 16) & 0xff);
    write((i >>> 8) & 0xff);
    write((i >>> 0) & 0xff);
  }

  @Override
  public void writeLong(long l) throws IOException {
    // Eight bytes, most significant first, so readLong restores the value.
    write((int) ((l >>> 56) & 0xff));
    write((int) ((l >>> 48) & 0xff));
    write((int) ((l >>> 40) & 0xff));
    write((int) ((l >>> 32) & 0xff));
    write((int) ((l >>> 24) & 0xff));
    write((int) ((l >>> 16) & 0xff));
    write((int) ((l >>> 8) & 0xff));
    write((int) ((l >>> 0) & 0xff));
  }

  @Override
  public void writeShort(int s) throws IOException {
    write((s >>> 8) & 0xff);
    write((s >>> 0) & 0xff);
  }

  @Override
  public void writeUTF(String s) throws IOException {
    int strlen = s.length();
    int utflen = 0;
    int c, strpos = 0;

    for (strpos = 0; strpos < strlen; strpos++) {
      c = s.charAt(strpos);
      // Modified UTF-8 sizing: chars 1 to 0x7F take one byte, char 0 and chars up to 0x7FF take
      // two, and higher chars take three. For example, 0xE9 takes 2.
      if ((c >= 0x0001) && (c <= 0x007F)) {
        utflen++;
      }
      else if (c > 0x07FF) {
        utflen += 3;
      }
      else {
        utflen += 2;
      }
    }

    // The length is stored in an unsigned two-byte prefix, so 65535 bytes is the limit.
    if (utflen > 65535)
      throw new UTFDataFormatException(
          "encoded string too long: " + utflen + " bytes");

    // Its size has been calculated previously.
    byte[] bytearr = new byte[utflen + 2];
    bytearr[0] = (byte) ((utflen >>> 8) & 0xFF);
    bytearr[1] = (byte) ((utflen >>> 0) & 0xFF);

    int strpos1, i = 2;
    // Copies leading one-byte chars directly until the first char that needs more bytes.
    for (strpos1 = 0; strpos1 < strlen; strpos1++) {
      c = s.charAt(strpos1);
      if ((c >= 0x0001) && (c <= 0x007F)) {
        bytearr[i++] = (byte) c;
      }
      else {
        break;
      }
    }

    strpos = strpos1;

    while (strpos < strlen) {
      c = s.charAt(strpos);
      if ((c >= 0x0001) && (c <= 0x007F)) {
        bytearr[i++] = (byte) c;
      }
      else {
        if (c > 0x07FF) {
          // Example: 0x20AC encodes as E2 82 AC.
          bytearr[i++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
          bytearr[i++] = (byte) (0x80 | ((c >> 6) & 0x3F));
          bytearr[i++] = (byte) (0x80 | ((c >> 0) & 0x3F));
        }
        else {
          // Example: 0xE9 encodes as C3 A9, and char 0 encodes as C0 80.
          bytearr[i++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
          bytearr[i++] = (byte) (0x80 | ((c >> 0) & 0x3F));
        }
      }
      strpos++;
    }
    
    // Writes the prefix and the body together in a single call.
    write(bytearr, 0, utflen + 2);
  }
}
