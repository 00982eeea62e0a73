/*
 * Keeps header values in a multi-map under a canonical capitalization of each name, so put and
 * getFirst match names whatever their case. Several values can sit under one key, and toString
 * prints each value on its own line.
 */
package com.teldalio.client.core.transport.rtp;

import com.teldalio.common.util.LruMultiMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class HeaderStore 
{
	
	// ================================================================================
	// Internal data
	// ================================================================================
	LruMultiMap<String, String> headers = new LruMultiMap<String, String>(30, 10);
	
	/**
	 * Uppercases the first character and every character right after a hyphen, and lowercases all
	 * the others. For example "content-TYPE" and "CONTENT-type" both become "Content-Type", and an
	 * empty key stays empty.
	 */
	private static String normalizeKey(String key)
	{
		char[] chars = key.toCharArray();
		StringBuilder builder = new StringBuilder();
		boolean upCaseNext = true;

		for (char c : chars)
		{
			builder.append(upCaseNext ? Character.toUpperCase(c) : Character.toLowerCase(c));
			upCaseNext = (c == '-');
		}

		return builder.toString();
	}
	
	private String clip(String value)
	{
		// Values of 300 characters or more are cut to their first 300 and marked, so a value of
		// exactly 300 characters is marked even though nothing is dropped.
		if (value.length() >= 300) return value.substring(0, 300)+"... <clipped>";
		return value;
	}
	
	
	// ================================================================================
	// Public interface
	// ================================================================================

	
	public String getFirst(String key)
	{
		List<String> list = headers.get(HeaderStore.normalizeKey(key));
		// Returns null both when the key was never stored and when its list is empty.
		if (list == null || list.size() == 0) return null;		
		else return list.get(0);
	}
	
	public Set<Map.Entry<String,List<String>>> entries()
	{
		return headers.entrySet();
	}
	
	public void put(String key, String value)
	{
		headers.put(HeaderStore.normalizeKey(key), value);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		HeaderStore other = (HeaderStore) obj;
		if (headers == null)
		{
			if (other.headers != null) return false;
		}
		else if (!headers.equals(other.headers)) return false;
		return true;
	}
	

	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((headers == null) ? 0 : headers.hashCode());
		return result;
	}



	
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : entries())
		{
			for (String value : entry.getValue())
			{
				// The quoted key is right-aligned in a 15-character field, and each line ends with
				// CRLF.
				builder.append(String.format("%15s : \"%s\"", "\"" + entry.getKey() + "\"", clip(value))).append("\r\n");
			}
		}

		return builder.toString();
	}

	
	
}
