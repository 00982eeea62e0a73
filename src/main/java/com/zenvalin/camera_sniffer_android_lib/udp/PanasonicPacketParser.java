/*
 * Parses one UDP datagram as a Panasonic camera message. It checks size, header, identifier,
 * checksum and message type, then copies the six-byte MAC and walks a list of code/length/data
 * fields from byte 48 into an enum-keyed map. The constructor does the whole parse, so the getters
 * only read the state it leaves behind. If the packet is rejected, the map and MAC stay null and
 * every getter throws FieldNotFoundException. Static helpers handle big-endian 16-bit reads, the
 * checksum, byte matching and hex text for the logs.
 */
package com.zenvalin.camera_sniffer_android_lib.udp;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;

/**
 * A class for parsing UDP "Inform" messages sent by Panasonic cameras.
 */
public class PanasonicPacketParser {
	
	/**
	 * Values compared against the big-endian 16-bit type read from bytes 4 and 5.
	 */
	public static enum MessageType {
        LOOKUP(0x000d),
        INFORM(0x000e);
        
        private int value;
        MessageType(int value) { this.value = value; }
        int getValue() { return value; }
    }    
    
    /**
     * Field type codes; parse keeps only fields whose code appears here, keyed by these constants.
     */
    public static enum FieldCode {
        SETUP_REQUEST(0x0000),
        IPV4_ADDRESS(0x0020),
        IPV4_SUBNET(0x0021),
        IPV4_GATEWAY(0x0022),
        IPV4_DNS(0x0023),
        IPV4_PORT(0x0025),
        IPV6_ADDRESS(0x0040),
        IPV6_PORT(0x0044),
        DHCP_HOST(0x0060),
        WAN_IP(0x0061),
        DDNS_ENABLE(0x0080),
        DDNS_EMAIL(0x0081),
        DDNS_URL(0x0082),
        DDNS_REG_URL(0x0083),
        IPV4_ADDRESS_ROM(0x00A0),
        IPV4_SUBNET_ROM(0x00A1),
        IPV4_GATEWAY_ROM(0x00A2),
        IPV4_DNS_ROM(0x00A3),
        BANDWIDTH(0x00A4),
        NETWORK_MODE(0x00A6),
        CAMERA_NAME(0x00A7),
        MODEL_NAME(0x00A8),
        APL_VERSION(0x00A9),
        BOOT_VERSION(0x00AA),
        AUTOSETTING_PHASE(0x00AD),
        REQUEST_DATA(0xfff0),
        TERMINATION(0xffff), // end code -- end of the field code data,
                             // marks the end of the information fields
        POWER_FREQ(0x00B0),
        FUNCTION_CODE(0x00B3),
        AUTOSETTING_ERROR(0x00B4),
        IP_SEC_FLAG(0x00B5),
        NETWORK_MODE_V6(0x00B6),
        CAMERA_REVISON(0x00B7);
        
        private int code;
        FieldCode(int code) { this.code = code; }
        int getCode() { return code; }
    }
    
    /**
     * Byte pattern expected at offset 24 of each message; a mismatch is only logged.
     */
    static final byte[] identifier = new byte[] {
            (byte) 0x20, (byte) 0x11, (byte) 0x1e, (byte) 0x11,
            (byte) 0x23, (byte) 0x1f, (byte) 0x1e, (byte) 0x19,
            (byte) 0x13, (byte) 0x00
    };
    
    /**
     * Combines two bytes big-endian into an unsigned value from 0 to 65535; masking with 0xFF
     * stops sign extension, so msb 0x01 and lsb 0x2C give 300.
     */
    public static final int bytesToShort(byte msb, byte lsb) {
        return  (lsb & 0xFF) | (msb & 0xFF) << 8;
    }
    
    /**
     * Starts at 1 and adds each of the first length bytes as unsigned; for bytes 0x10, 0x20 the
     * result is 1 + 16 + 32 = 49.
     */
    static int checksum(byte[] bytes, int length) {
        int checksumValue = 0x0001;
        for (int i = 0; i < length; i++) {
            checksumValue += (bytes[i] & 0xFF);
        }
        return checksumValue;
    }

    /**
     * Stops at the first differing byte; the caller must ensure offset + other.length fits in
     * bytes or an index exception follows.
     */
    public static final boolean matches(byte[] bytes, int offset, byte[] other) {
        boolean matches = false;
        for (int i = 0; i < other.length; i++) {
            if( bytes[offset+i] != other[i] ){
                return matches;
            }
        }
        return true;
    }
    
    /**
     * Integer.toHexString sign-extends negative bytes, so -100 gives "ffffff9c" and only the last
     * two digits are kept; single digits get a leading zero, giving output such as "0A 9C".
     */
    public static final String toHex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        int limit = offset + length;
        while (offset < limit) {
            String hex = Integer.toHexString(data[offset]);
            if (hex.length() == 1) {
                sb.append("0").append(hex);
            } else if (hex.length() == 2) {
                sb.append(hex);
            } else {
                sb.append(hex.substring(hex.length() - 2));
            }
            offset++;
            if (offset < limit) {
                sb.append(" "); // separate by space when more than one byte
            }
        }
        return sb.toString().toUpperCase(Locale.ENGLISH); // to capital letters
    }
    
    /**
     * All parsing happens here; a rejected packet leaves the parser empty rather than throwing.
     */
    public PanasonicPacketParser(DatagramPacket packet) {
        parse(packet);
    }

    /**
     * Filled only by parse; stays null when the packet is rejected for size or offset.
     */
    private EnumMap<FieldCode, byte[]> fields;
    private byte[] mac;
    
    
    
    
	private void parse( DatagramPacket packet ) {
        byte[] requiredMessageHeader = new byte[] { (byte) 0x00, (byte) 0x01 };

        // check the length of the message; header and checksum problems are only logged
        byte[] buffer = packet.getData();
        // Caps the length at what the backing array holds after the packet offset.
        int length = Math.min(packet.getLength(), buffer.length - packet.getOffset());
        // Only messages that start at the array's beginning and hold at least 48 bytes are parsed,
        // since the MAC and the field list sit at fixed positions.
        if (packet.getOffset() != 0 || length < 48 || buffer.length < 48) {
        	Log.e("Parsing Panasonic: ", "message is too small");
        	return;
        }
        
        if( !matches(buffer, 0, requiredMessageHeader) ){
        	Log.e("Parsing Panasonic: ", "incorrect message header:" + toHex(buffer, 0, requiredMessageHeader.length));
        }
        
        if( !matches(buffer, 24, identifier)) {
        	Log.e("Parsing Panasonic: ", "incorrect identifier found in the message header: " + toHex(buffer, 24, identifier.length));
        }

        // The last two bytes hold the big-endian checksum of every byte before them.
        if (bytesToShort(buffer[length - 2], buffer[length - 1]) != checksum(buffer, length - 2)) {
        	Log.e("Parsing Panasonic: ", "invalid checksum");
        }

        if (bytesToShort(buffer[4], buffer[5]) != MessageType.INFORM.getValue()) {
        	Log.e("Parsing Panasonic: ", "not an inform message: " + toHex(buffer, 4, 2));
        }
        
        // extract the MAC address from the Panasonic Inform (discovery) message
        mac = new byte[6];
        // The MAC occupies bytes 6 to 11.
        System.arraycopy(buffer, 6, mac, 0, mac.length);

        // loop through any number of optional fields starting at offset 48 of the message
        this.fields = new EnumMap<FieldCode, byte[]>(FieldCode.class);
        // Reverse lookup from numeric code to constant, rebuilt on each parse.
        HashMap<Integer,FieldCode> mapCode2Field = new HashMap<Integer,FieldCode>();
        for( FieldCode fc : FieldCode.values() ) {
        	mapCode2Field.put(fc.getCode(), fc);
        }
        
        int offset = 48;
        // Each field is a 2-byte code, a 2-byte length, then data, so four bytes must remain.
        // Example: bytes 00 25 00 02 1F 90 at offset 48 store IPV4_PORT with data 1F 90 and move
        // the offset to 54.
        while( offset+3 < length ) {
        	// get the type of this field (2 bytes)
        	int code = bytesToShort(buffer[offset++],buffer[offset++]);
            if (code == FieldCode.TERMINATION.getCode()){
            	// termination code means we have reached the end of the message:
                break;
            }

            // next 2 bytes are the length of the data for this field
            int dataLength = bytesToShort(buffer[offset++],buffer[offset++]);
            // A field that ends exactly at the message end logs here but is still stored; only one
            // running past the end stops the loop and is dropped.
            if( (offset+dataLength) >= length ){
            	Log.e("Parsing Panasonic: ", "termination code not found before end of message");
            }
            if( (offset+dataLength) > length ){
            	break;
            }
            
            byte[] data = new byte[dataLength];
            System.arraycopy(buffer, offset, data, 0, dataLength);
            
            // Unknown codes are skipped; a repeated code overwrites the earlier data.
            if( mapCode2Field.containsKey(code) ){
            	this.fields.put(mapCode2Field.get(code),data);
            }
            
            // done with this field
            offset += dataLength; 
        }
	}
        
    /**
     * Throws rather than returning null, both for an unparsed message and for an absent field.
     */
    private byte[] getField(FieldCode code)
        throws FieldNotFoundException {
        if (fields == null)
            throw new FieldNotFoundException("no message parsed");
        byte[] value = fields.get(code);
        if (value == null) {
            throw new FieldNotFoundException(
                "code " + code + " was not found in the message");
        }
        return value;
    }
    
    /**
     * Drops only trailing 0x00 bytes and keeps inner ones, so {'A',0,'B',0,0} becomes {'A',0,'B'}
     * and an all-zero array becomes empty.
     */
    private static byte[] trimZeros(byte[] in) {
        int i = in.length; // index of the first trailing null character - 0x00
        for (int j = in.length - 1; j >= 0; j--) { 
            if (in[j] != 0x00) {
                break;
            } else {
                i = j;
            }
        }
        byte[] out = new byte[i];
        System.arraycopy(in, 0, out, 0, out.length);
        return out;
    }

    public byte[] getMac()
        throws FieldNotFoundException {
        if (mac == null)
            throw new FieldNotFoundException("no message parsed");
        return mac;
    }

    /**
     * Reads the first two data bytes big-endian, so 1F 90 gives 8080; fewer than two bytes throws.
     */
    public int getPort()
        throws FieldNotFoundException {
        byte[] value = getField(FieldCode.IPV4_PORT);
        if (value.length < 2) {
            throw new FieldNotFoundException(
                "code " + FieldCode.IPV4_PORT + " is too short in the message");
        }
        return bytesToShort(value[0], value[1]);
    }
    
    /**
     * Decodes with the platform default charset, then trim also strips leading and trailing spaces
     * and control characters.
     */
    public String getModelName()
        throws FieldNotFoundException {
        byte[] value = trimZeros(getField(FieldCode.MODEL_NAME));
        return new String(value).trim();
    }

    /**
     * Unlike getModelName, surrounding spaces are kept.
     */
    public String getCameraName()
        throws FieldNotFoundException {
        byte[] value = trimZeros(getField(FieldCode.CAMERA_NAME));   
        return new String(value);
    }

    /**
     * getByAddress throws UnknownHostException unless the data is 4 or 16 bytes long.
     */
    public InetAddress getIpAddress()
        throws FieldNotFoundException,
        UnknownHostException {
        byte[] value = getField(FieldCode.IPV4_ADDRESS);
        return InetAddress.getByAddress(value);
    }
}
