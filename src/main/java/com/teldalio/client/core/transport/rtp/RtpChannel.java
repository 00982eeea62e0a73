/*
 * Holds one RTP track's session settings and turns its RTP timestamps into wall-clock values.
 * processTimestamp is fed every packet in arrival order: the first call anchors the first
 * timestamp to the start time, and later calls detect timestamp wraparound and raise cycleOffset.
 * toWallClock then shifts a timestamp by those anchors and that offset. Setting direction to
 * reverse makes decreasing timestamps the normal case. When the static logDeltas flag is set, each
 * change is also appended to a per-channel CSV file.
 */
package com.teldalio.client.core.transport.rtp;

import com.zenvalin.logging.Logger;
import com.media.streaming.rtsp.client.protocol.message.MediaParser;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RtpChannel 
{
	
	private static final String logTag = Logger.tagOf(RtpChannel.class);
	
	// ================================================================================
	// Instance Data
	// ================================================================================
	
	// Channel information
	private int channel = -1;				// The channel this session is on
	private String trackId = "unknownTrack=-1";	
	private int payloadType = -1;
	private boolean initialized = false;	
	private int sampleRate;
	private String sessionName;

	private long timeOffset;      // difference between the start wall clock and the first timestamp
	private long cycleOffset;			// accumulated offset added for each detected timestamp cycle
	private long firstTimestamp;	// timestamp for first packet - will be subtracted from all following timestamps
	private long firstWallClock;
	private long lastTimestamp;	// timestamp for last packet - will be used to detect cycle change
	private long lastDelta;		// the last delta between packets (stored for error report)
	
	private long startTime;
	private int direction;				// time direction of playback.  Either +1 or -1

	// Frame data
	private MediaParser parser;
	private MediaType mediaType;
	private String encodingName;
	
	// data recording
	private BufferedOutputStream deltaStream;
	private static boolean logDeltas = false;

	// time calculation
	private List<Long> recentTimestamps;
	/**
	 * Static and public, so changing it changes the history length of every channel.
	 */
	public static int historySize = 10;
		
	
	
	public RtpChannel(String sessionName, String trackId, int payloadType, int sampleRate, MediaType mediaType, MediaParser parser)
	{
		this.sessionName = sessionName;
		this.trackId = trackId;
		this.payloadType = payloadType;
		this.sampleRate = sampleRate;
		this.mediaType = mediaType;
		this.parser = parser;
		// A negative start time means none was given, and the first processTimestamp call then
		// takes the current time.
		this.startTime = -1;
		this.direction = 1;
		this.recentTimestamps = new ArrayList<Long>();
	}
	
	
	// ================================================================================
	// MediaType enum
	// ================================================================================

	public enum MediaType
	{
		VIDEO,
		AUDIO,
		METADATA
	}
	
	
	// ================================================================================
	// Logging for debug
	// ================================================================================
	
	
	private void writeDeltaLine(String s)
	{
		try
		{
			if (deltaStream == null)
			{
				// The file is opened lazily in append mode with a 512 KiB buffer, and each line is
				// flushed at once so lines already written reach the file.
				deltaStream = new BufferedOutputStream(new FileOutputStream("./logs/deltas/"+"delta-"+this.getChannel()+".csv", true), 512*1024);
			}

			if (deltaStream != null)
			{
				s = s+"\n";
				deltaStream.write(s.getBytes());
				deltaStream.flush();
			}
		}
		catch (FileNotFoundException e) 
		{
			Logger.warn(logTag, "Could not create/find file: delta-" + this.getChannel() + ".csv");
			closeDeltaLog();
		}
		catch (IOException e)
		{
			Logger.warn(logTag, "Unable to write to delta file:", e);
			closeDeltaLog();
		}
	}

	
	private void updateTimestamp(long timestamp) throws IOException
	{
		// Multiplying by direction makes a normal step positive in both playback directions, so a
		// negative delta means the timestamp moved against playback.
		long deltaTime = (timestamp - lastTimestamp) * direction;
		
		if (deltaTime < 0) // new timestamp is less that last one
		{ 
			// The limit uses integer division. At 90000 Hz, sampleRate/1000 is 90, 4294967294/90
			// is 47721858, and the limit is 47661858, so a non-audio drop up to that size throws.
			// Audio drops are treated as a cycle at any size. sampleRate below 1000 makes the
			// divisor zero and throws ArithmeticException.
			if (-deltaTime <= (4294967294L/(sampleRate/1000))-60000 && mediaType != MediaType.AUDIO)
			{
				Logger.warn(logTag,
					"\n\n#####################################################################################################\n" +
					"# RTP timestamp was smaller than last one, but the difference wasn't big enough to be a cycle.\n" +
					"# Last timestamp: " +lastTimestamp+" Current timestamp: "+timestamp+"\n" +
					"# Difference: " + deltaTime + ", last RTP delta: "+ this.lastDelta + "\n" +
					"# RTPChannel:: " + this + "\n" +
					"# Breaking Connection." +
					"\n#####################################################################################################\n");
				throw new IOException("timestamp is lower than last timestamp. " +
									"Possibly two packet streams on single channel");
			}
			else 
			{
				// Each wrap adds one cycle span in the playback direction, which toWallClock then
				// adds to every later timestamp.
				cycleOffset += direction * 4294967294L/(sampleRate/1000);
				Logger.debug(logTag, "RTP Timestamp cycle, from "+lastTimestamp+" to "+timestamp);
				if (logDeltas) writeDeltaLine("RTP Timestamp cycle, from "+lastTimestamp+" to "+timestamp);
			}
		}
		
		lastTimestamp = timestamp;
		lastDelta = deltaTime;
	}
	
	private void logTimestamp(long timestamp)
	{
		long deltaTime = (timestamp - lastTimestamp) ;
		writeDeltaLine(Long.toString(timestamp)+
				", "+toWallClock(timestamp)+
				", "+Long.toString(deltaTime));
	}

	private void closeDeltaLog()
	{
		// logDeltas is static, so after any write error or close on one channel, every channel
		// stops delta logging.
		logDeltas = false;
		if (deltaStream != null)
		{
			try 
			{
				deltaStream.flush();
				deltaStream.close();
			} 
			catch (IOException e) { }
		}
	}
	

	// ================================================================================
	// Getters & Setters
	// ================================================================================
	
	public String getEncodingName()
	{
		return this.encodingName;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public void setStartTime(long start)
	{
		this.startTime = start;
	}
	
	public void setEncodingName(String encodingName)
	{
		this.encodingName = encodingName;
	}
	
	public void setDirection(boolean direction)
	{
		this.direction = direction ? 1 : -1;
	}
	
	public int getPayloadType()
	{
		return payloadType;
	}
	
	
	// Tracks incoming RTP timestamps and detects timestamp cycles
	public void processTimestamp(long timestamp) throws IOException
	{
		recentTimestamps.add(timestamp);
		// Once the list grows past historySize, one oldest entry is removed per call.
		if (recentTimestamps.size() >= historySize + 1)
			recentTimestamps.remove(0);
		
		// take care of some initialisation
		if (!initialized)
		{
			// The first timestamp becomes the anchor that maps to startTime. lastTimestamp is set
			// to it so the check below skips this first call.
			if (startTime < 0) startTime = System.currentTimeMillis();
			timeOffset = startTime - timestamp;
			firstTimestamp = timestamp;
			firstWallClock = startTime;
			lastTimestamp = timestamp;
			initialized = true;
			if (logDeltas)
			{
				writeDeltaLine("Setting time offset. Timestamp: "+timestamp+", current time: "+
						System.currentTimeMillis()+" , difference is : "+timeOffset);
			}
		}

		// A repeated timestamp leaves all timing state untouched.
		if (timestamp != lastTimestamp)
		{
			// Logged before updateTimestamp because logTimestamp measures its delta against
			// lastTimestamp, which updateTimestamp then overwrites.
			if (logDeltas) logTimestamp(timestamp);
			updateTimestamp(timestamp);
		}
	}

	public long toWallClock(long rtpTimestamp)
	{
		// For example, with firstTimestamp 1000, firstWallClock 5000 and no cycle, timestamp 1090
		// maps to 5090.
		return rtpTimestamp - firstTimestamp + firstWallClock + cycleOffset;
	}

	public MediaParser getParser()
	{
		return parser;
	}
	
	public boolean hasChannel()
	{
		return channel != -1;
	}

	public int getChannel()
	{
		if (channel == -1) 
		{
			// After the warning it still returns -1; hasChannel checks the same thing without
			// logging.
			Logger.warn(logTag, "WARNING: channel is not yet set");
		}
		return channel;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public String getSessionName() {
		return sessionName;
	}

	public MediaType getMediaType() {
		return mediaType;
	}
	

	public long getElapsedTime() {
		// Counted in raw RTP units without cycleOffset, so it does not account for a wrap.
		return lastTimestamp - firstTimestamp;
	}

	public String getTrackId()
	{
		return trackId;
	}


	public String toString()
	{
		return "[trackID: "+ trackId +
				" channel: " + channel +
				" payloadType: " + payloadType +
				" parser: " + parser +
				" sampleRate: " + sampleRate +
				"]";
	}
}
