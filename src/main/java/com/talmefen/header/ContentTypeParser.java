/*
 * Turns a Content-Type value into a ContentTypeInfo: the text before the first ';' becomes a
 * MimeType, and each later ';'-separated name=value pair becomes a parameter. The headers overload
 * first takes the first Content-Type value from RtspHeaders and decides whether its absence is an
 * error. For example, application/json; charset="utf-8" yields JSON with the parameter charset
 * mapped to utf-8.
 */
package com.talmefen.header;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentTypeParser {
	public static ContentTypeInfo parseContentType(RtspHeaders headers, boolean isNullAllowed) throws IOException  {
		String contentType = getContentTypeHeader(headers, isNullAllowed);
		return parseContentType(contentType);
	}
	
	public static ContentTypeInfo parseContentType(String value)  {
		ContentTypeInfo contentTypeInfo = null;
		
		if (value == null) return null;
		
		// A whole header line is accepted too; the prefix is matched case-insensitively and the
		// text is cut at the first colon.
		if (value.toLowerCase().startsWith("content-type:")) {
			value = value.substring(value.indexOf(":") + 1).trim();
		}
		
		MimeType mimeType = parseMimeType(value);
		Map<String, String> parameterTable = parseParameters(value);
		contentTypeInfo = new ContentTypeInfo(mimeType, parameterTable);
	
		return contentTypeInfo;
	}

	public static MimeType parseMimeType(String propertyValue)  {
		if (propertyValue == null) {
			return null;
		}
		
		int semiColonPosition = propertyValue.indexOf (";", 0);
		String mimeTypeStr = propertyValue.substring (0,
			     semiColonPosition == -1 ? propertyValue.length () : semiColonPosition);
		
		// An unknown type, or a known one written in different letter case, falls back to OCTET.
		return MimeType.fromMimeString(mimeTypeStr);
	}
	
	public static String getContentTypeHeader(RtspHeaders headers, boolean canBeNull) throws IOException {
		String contentTypeHeader = null;
		if(headers == null) {
			// A missing header gives null when canBeNull is true, and parseContentType then
			// returns null in turn.
			if (!canBeNull) {
				throw new IOException("Unable to find Content-Type header");
			}
		}
		else {
			List<String> contentTypeHeaderList = headers.getValues("Content-Type");
			if(contentTypeHeaderList != null && contentTypeHeaderList.size() >= 1)
				contentTypeHeader = contentTypeHeaderList.get(0);
			else if (!canBeNull) {
				throw new IOException("Unable to find Content-Type header");
			}
		}
	
		return contentTypeHeader;
	}
	
	private static Map<String, String> parseParameters(String value) {
		Map<String, String> parameterTable = new HashMap<String, String>();
		// With no ';' start is -1, so the first pass treats the whole string as one segment; a
		// segment without '=' is skipped.
		int start = value.indexOf(";", 0);
		int end;
		String parameterStr;
		while(start != value.length()) {
			start = start + 1;
			end = value.indexOf(";", start);
			if(end == -1)
				end = value.length();
			parameterStr = value.substring(start, end);
			int indexEquals = parameterStr.indexOf("=");
			if (indexEquals != -1) {
				String name = parameterStr.substring(0, indexEquals);
				String parameter = parameterStr.substring(indexEquals + 1, parameterStr.length());
				// A value is unquoted only when it both starts and ends with a double quote; names
				// are lowercased and trimmed, but values keep their spaces.
				if(parameter.startsWith("\"") && parameter.endsWith("\"")) {
					parameter = parameter.substring(1, parameter.length() - 1);
				}
				parameterTable.put(name.toLowerCase().trim(), parameter);
			}
			start = end;
		}
		
		return parameterTable;
	}
}
