/*
 * Abstract base for an RTSP link: it holds the target URI, an RtspInputStream, session and server
 * fields and a connected flag. It leaves open, send, describe and disconnect to subclasses. Every
 * read method delegates to the input stream, so a subclass's open must assign input before any of
 * them is called. beginConnect lets open run once per instance, and reopen clears the flag between
 * disconnect and open so the second open passes that check.
 */
package com.talmefen.client;

import com.teldalio.common.util.ByteUtils;
import com.talmefen.io.RtspInputStream;

import java.io.IOException;
import java.net.URI;

/**
 * The base class for connections that implement RTSP.
 */
public abstract class RtspConnection{
           
    protected URI uri;
    protected RtspInputStream input;
    protected String sessionId = null;
    protected String serverName = null;
    protected boolean connected = false;
    
    public RtspConnection(){

    }
    
    public abstract void open() throws IOException;
    
    public void skip(int length) throws IOException{
        this.input.skipFully(length);
    }
    
    public abstract void send(String str) throws IOException;
    public void readFully(byte[] buf){
        this.input.readFully(buf);
    }
    public void readFully(byte[] buf, int offset, int len){
        this.input.readFully(buf, offset, len);
    }
    
    public abstract void describe() throws IOException;
    
    public byte[] readBytes(int len){
        return this.input.readBytes(len);
    }
    
    public abstract void disconnect();
    
    /**
     * Closes the connection and opens it again on the same URI.
     */
    public void reopen() throws IOException {
        disconnect();
        // Without this reset, open would call beginConnect with connected still true and throw
        // IOException.
        this.connected = false;
        open();
    }
    
    public URI getUri(){
        return this.uri;
    }
    
    public String getPassword(){
    	String password = "YOUR_PASSWORD";
    	
    	return password;
    }
    
    public String getUsername(){
    	String username = "root";
    	
    	return username;
    }
    
    protected void beginConnect() throws IOException{
        // a connection may be opened only once
        if(this.connected){
            throw new IOException("connections are being created or have already been created");
        }
        // When called first, as SocketConnection.open does, the flag is set before any connect
        // work, so if that work fails the flag stays true and a later open is rejected until
        // reopen clears it.
        this.connected = true;
    }
    
    protected RtspInputStream getInput(){
        return this.input;
    }
    
    public String readLine(){
        return this.input.readLine();
    }
    
    public int readByte() {
    	// The byte is sign-extended, so results range from -128 to 127 and 0xFF comes back as -1.
    	byte b = readBytes(1)[0];
    	return b;
    }
    
    public short readShort() {
    	byte[] bb = this.input.readBytes(2);
    	// The cast keeps only the low 16 bits of the value ByteUtils builds from the two bytes.
    	short ss = (short) ByteUtils.toInt(bb);
    	
    	return ss;    	
    }
    
    public int readInt() throws IOException {
        return this.input.readInt();
    }
    
    public long readUnsignedInt() {
        return this.input.readUnsignedInt();
    }
    
    
}
