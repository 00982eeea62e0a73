/*
 * Packs bits into bytes, most significant bit first, and writes them to an output stream. A full
 * byte is written only when the next bit arrives or flush is called, so callers must flush after
 * the last bit.
 */
package com.e.c.a.camera.io;

import java.io.IOException;
import java.io.OutputStream;

public class BitWriter {
    private OutputStream out;
    private int currentByte;
    private int bitPos;

    public BitWriter(OutputStream outputStream) {
        this.out = outputStream;
        reset();
    }

    public void reset() {
        this.currentByte = 0;
        this.bitPos = 7;
    }

    public synchronized void writeBit(int b) throws IOException {
        if(out == null) {
            throw new IOException("Already closed");
        }
        // A full byte waits here, so exactly eight bits write nothing until flush.
        if(bitPos == -1) {
            flush();
        }
        b &= 0x01;
        currentByte |= b << bitPos;
        bitPos--;
    }

    public synchronized void writeBits(int n, int len) throws IOException {
        while(len > 0) {
            len--;
            // Writes the low len bits of n from the highest down; writeBits(5, 3) emits 1, 0, 1.
            int b = n >> len;
            writeBit(b & 0x01);
        }
    }

    public synchronized void writeBoolean(boolean b) throws IOException {
        writeBit(b?1:0);
    }

    public void flush() throws IOException {
        // bitPos 7 means nothing is pending; a partial byte goes out with zeros in its unused low
        // bits.
        if(bitPos != 7) {
            out.write(currentByte);
            reset();
        }
    }
}
