/*
 * Reads RTSP traffic from a byte stream as text lines, raw lines, fixed-length blocks and
 * big-endian integers, all through one buffered DataInputStream, and keeps a running count of
 * consumed bytes. The buffering provides the mark and reset that readLineBytes needs to stop right
 * after a newline. Most methods turn IOException into an undeclared throw through sneakyThrow, so
 * callers such as RtspConnection read without throws clauses yet still receive EOFException and
 * other I/O errors.
 */
package com.talmefen.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;

public class RtspInputStream {

    private DataInputStream input;
    private long bytesRead;
    private byte[] buffer = new byte[10 * 1024];
    
    public RtspInputStream(InputStream stream) {
        if (stream instanceof BufferedInputStream) {
            this.input = new DataInputStream(stream);
        } else {
            this.input = new DataInputStream(new BufferedInputStream(stream));
        }
        bytesRead = 0;
    }

    public int read(byte[] buff, int start, int len) {
        int read;
        try {
            read = input.read(buff, start, len);
            if (read >= 0) {
                bytesRead += read;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return read;
    }
    
    public long skip(long len) throws IOException {
        long skipped = input.skip(len);
        if(skipped >= 0){
        	bytesRead += skipped;
    	}
        return skipped;
    }
    
    
    // blocks until the entire amount is skipped
    public void skipFully(int len) throws IOException {
        while(len > 0) {
	        long skipped = skip(len);
	        // When skip makes no progress, one byte is read instead, so the loop still advances on
	        // streams whose skip returns 0; readByte throws EOFException at end of stream.
	        len -= skipped;
	        if (skipped == 0 && len > 0) {
	        	long read = readByte();
	        	if(read == -1){
	        		throw new EOFException();
	        	}
	        	len -= 1;
	        }
	        
            // A 50 ms pause separates rounds while bytes remain; an interrupt restores the
            // thread's flag and ends the skip with InterruptedIOException.
            if(len > 0) {
		        try {
		            Thread.sleep(50);
		        } catch (InterruptedException ie) {
		            Thread.currentThread().interrupt();
		            throw new InterruptedIOException("interrupted while skipping");
		        }
	        }
        } 
    }

    public String readLine() {
    	return readLine(false);
    }
    
    public String readLine(boolean ignoreCR) {
        try {
        	StringBuffer line = new StringBuffer();
        	int ch;
        	int count = 0;
        	while(true) {
        		ch = readByte();
        		
        		if ((char) ch == '\n'){
        			break;
        		}
        		
        		// '\r' is always dropped; ignoreCR is not used
        		if ((char) ch != '\r') {
        			// Each byte becomes one char of the same value, and a '\r' is dropped wherever
        			// it appears, not only before the '\n'.
        			line.append((char) ch);
        		}
        		
        		// count includes dropped '\r' bytes, so 2048 bytes without a '\n' end in
        		// IOException, even when the '\n' would be the next byte.
        		count++;
        		// maximum line length
        		if(count == 2048) break;
        	}
        	
        	if(ch < 0) throw new EOFException("End of file on stream while reading string");
        	
        	if(count == 2048) throw new IOException("the line is too long, read so far: " + line.toString());

        	return line.toString();
        } catch(IOException e) {
            throw sneakyThrow(e);
        }

    }

    public byte[] readBytes(int len) {
        byte[] bytes = new byte[len];
        readFully(bytes);
        return bytes;
    }

    // fills the whole buffer
    public void readFully(byte[] buf) {
        readFully(buf, 0, buf.length);
    }
    
    public void readFully(byte[] buf, int offset, int length) {
        try {
            int read = 0;
            while(read < length) {
                int count = read(buf, offset + read, length - read);
                if(count < 0) {
                    throw new EOFException("end of file reached in readFully");
                }
                read += count;
            }
        } catch(IOException e) {
            throw sneakyThrow(e);
        }
    }

    // reads a line of any length as raw bytes, including the trailing '\n'
    public byte[] readLineBytes() throws IOException {
    	int totalRead = 0;
        while(true) {
            // Marks the start of this 128-byte chunk so that reset can return to it once a newline
            // is found.
            mark(128);
            // The buffer grows by 1024 whenever fewer than 1024 free bytes remain after totalRead,
            // so the next 128-byte read always fits.
            if (totalRead + 1024 >= buffer.length) {
            	byte[] newBuffer = new byte[buffer.length + 1024];
            	System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            	buffer = newBuffer;
            }
            int numBytes = read(buffer, totalRead, 128);
            if (numBytes < 0) throw new EOFException("end of file reached in readLineBytes");
            for (int i=totalRead; i<(totalRead+numBytes); ++i) {
                if (((char)buffer[i]) == '\n') {
                    // Rewinds and re-reads only through the newline, leaving later bytes in the
                    // stream: for the chunk OK\r\nRest the newline is at index 3, lineLength is 4
                    // and the result is OK\r\n.
                    reset ();
                    int lineLength = i-totalRead+1;
                    read (buffer, totalRead, lineLength);
                    byte[] line = new byte[totalRead + lineLength];
                    System.arraycopy(buffer, 0, line, 0, totalRead + lineLength);
                    return line;
                }
            }
            totalRead += numBytes;
        }
    }
    
    public int readByte() throws IOException {
        int nextByte = input.read();
        if(nextByte < 0){
            throw new EOFException();
        }
        bytesRead += 1;
        return nextByte;
    }
    
    public void mark(int readAheadLimit)
    {
    	input.mark(readAheadLimit);
    }

    public int readInt() throws IOException {
        bytesRead += 4;
        return input.readInt();
    }

    /**
     * Reads an unsigned int in network byte order
     */
    public long readUnsignedInt() {
        byte[] bytes = new byte[4];
        readFully(bytes);

        // The int expression is widened with sign extension before the mask, which restores the
        // unsigned value: bytes 0x80, 0x00, 0x00, 0x01 give the int -2147483647, and the mask
        // turns it into 2147483649.
        long l = (((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF)) & 0xFFFFFFFFL;

        return l;

    }
    
    public void close() throws IOException {
        input.close();
    }

    public int available() {
        try {
            return input.available();
        } catch(IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void reset() throws IOException {
        input.reset();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
