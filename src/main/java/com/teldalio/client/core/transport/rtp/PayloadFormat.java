/*
 * Maps an SDP media encoding name and an optional camera brand to the parser class that
 * depacketizes that RTP payload. The static block folds the enum constants into a table keyed by
 * lowercase media name and then by brand, and findParserClass looks up that table.
 */
package com.teldalio.client.core.transport.rtp;

import com.zenvalin.logging.Logger;
import com.e.c.a.camera.CameraBrand;
import com.teldalio.client.core.transport.rtp.aac.AacRtpParser;
import com.media.streaming.rtsp.client.protocol.message.MediaParser;
import com.e.c.a.e.a.f.h264.H264Depacketizer;

import java.util.HashMap;

public enum PayloadFormat 
{
	H264				("H264",		null,					H264Depacketizer.class),
	AAC_LC				("mpeg4-generic",			null,			AacRtpParser.class),
	;

	private static final String logTag = Logger.tagOf(PayloadFormat.class);

	/**
	 * The inner map is keyed by brand, where a null brand marks the generic parser for that media
	 * name.
	 */
	private static HashMap<String, HashMap<CameraBrand, Class<? extends MediaParser>>> parsersByMedia;

	static
	{
		parsersByMedia = new HashMap<String, HashMap<CameraBrand,Class<? extends MediaParser>>>();
		for(PayloadFormat format : PayloadFormat.values()){
			// Constants without a media name are left out of the table. When two constants share a
			// media name and brand, the later one in declaration order replaces the earlier.
			if (format.getMediaName() == null) continue;
			String mediaString = format.getMediaName().toLowerCase();
			if (parsersByMedia.get(mediaString) == null)
			{
				HashMap<CameraBrand, Class<? extends MediaParser>> brandMap = new HashMap<CameraBrand, Class<? extends MediaParser>>();
				brandMap.put(format.getBrand(), format.getParserClass());
				parsersByMedia.put(mediaString, brandMap);
			}
			else
			{
				parsersByMedia.get(mediaString).put(format.getBrand(), format.getParserClass());
			}
		}
	}

	private final String mediaName;
	private final CameraBrand brand;
	private final Class<? extends MediaParser> parserClass;

	PayloadFormat(String mediaName, CameraBrand brand, Class<? extends MediaParser> parserClass)
	{
		this.mediaName = mediaName;
		this.brand = brand;
		this.parserClass = parserClass;
	}

	/**
	 * mediaName must be non-null and is matched case-insensitively. A parser registered for the
	 * exact brand wins; failing that, the null-brand entry is used; otherwise the result is null.
	 * For example "h264" with any brand returns H264Depacketizer, because H264 is registered with
	 * a null brand.
	 */
	public static Class<? extends MediaParser> findParserClass(String mediaName, CameraBrand brand)
	{
		Logger.debug(logTag, "searching parser for: " + mediaName + " " + brand);
		String name = mediaName.toLowerCase();
		HashMap<CameraBrand, Class<? extends MediaParser>> brandMap = parsersByMedia.get(name);
		Logger.debug(logTag, "brandMap: " + brandMap);
		if (brandMap != null)
		{
			if (brandMap.containsKey(brand))
			{
				return brandMap.get(brand);
			}
			if (brandMap.containsKey(null))
			{
				return brandMap.get(null);
			}
			Logger.debug(logTag, "media type has no known RTP Unit Parsers: "+ name + " from camera brand: " + brand);
		}
		else {
			Logger.debug(logTag, "media type has no known RTP Unit Parsers: "+ name + " from camera brand: " + brand);
		}
		return null;
	}

	private String getMediaName()
	{
		return mediaName;
	}

	private CameraBrand getBrand()
	{
		return brand;
	}

	public Class<? extends MediaParser> getParserClass()
	{
		return parserClass;
	}

}
