/*
 * Stores RTSP header lines in a multi-valued map keyed by a normalized name, so lookups ignore the
 * letter case the sender used. parseLine splits a line at its first colon and hands it to put,
 * which either clears earlier values for that name or leaves them before storing the new one.
 * getValue gives the first stored value, and toString renders every value for logging.
 */
package com.talmefen.header;

import com.teldalio.common.util.LruMultiMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RtspHeaders {

    LruMultiMap<String, String> headers = new LruMultiMap<String, String>(30, 10);

    public RtspHeaders() {
    }

    private static String normalizeName(String name) {
        char[] charArray = name.toCharArray();
        StringBuilder buffer = new StringBuilder();
        boolean upperCase = true;
        for (int i = 0; i < charArray.length; i++) {
            // The first character and any character after '-' are uppercased and the rest
            // lowercased: "content-type" and "CONTENT-TYPE" both become "Content-Type", and "CSeq"
            // becomes "Cseq".
            char c = upperCase ? Character.toUpperCase(charArray[i]) : Character.toLowerCase(charArray[i]);
            upperCase = (c == '-');
            buffer.append(c);
        }

        return buffer.toString();
    }

    /**
     * Cuts values of 300 or more characters
     */
    private String clipForLog(String input) {
        if (input.length() < 300) {
            return input;
        }

        // A 500-character value becomes its first 300 characters followed by the clipped marker.
        String prefix = input.substring(0, 300);
        return prefix + "... <clipped>";
    }

    public Set<Map.Entry<String, List<String>>> entrySet() {
        return headers.entrySet();
    }


    public void addLine(String headerLine) {
        parseLine(headerLine, false);
    }

    public void put(String name, String value, boolean allowMultipleValues) {
        if (allowMultipleValues) {
            // True clears the list already stored under the name, so the new value replaces
            // earlier ones; addLine passes false, so repeated lines keep earlier values.
            if (headers.get(normalizeName(name)) != null)
                headers.get(normalizeName(name)).clear();
        }
        headers.put(normalizeName(name), value);
    }

    public void parseLine(String headerLine, boolean allowMultipleValues) {
        // The limit of 2 splits only at the first colon, so "Range: npt=0:01-" keeps "npt=0:01-"
        // as its value.
        String[] lineParts = headerLine.split(":", 2);
        // An empty line splits into one empty part and is ignored here, as is a line starting with
        // a colon.
        if (lineParts.length > 0 && lineParts[0].length() == 0) {
            // lines without a header name are ignored
        } else if (lineParts.length == 2) {
            String name = lineParts[0].trim();
            String value = lineParts[1].trim();
            put(name, value, allowMultipleValues);
        } else if (lineParts.length == 1) {
            // get the header without the value
            String name = lineParts[0].trim();
            put(name, "", allowMultipleValues);
        }
    }

    public String getValue(String name) {
        String result = null;

        List<String> values = headers.get(normalizeName(name));
        if (values != null && values.size() != 0)
            result = values.get(0);

        return result;
    }

    public List<String> getValues(String name) {
        return headers.get(normalizeName(name));
    }

    public boolean hasHeader(String headerName) {
        return headers.containsKey(normalizeName(headerName));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RtspHeaders other = (RtspHeaders) obj;
        if (headers == null) {
            if (other.headers != null)
                return false;
        } else if (!headers.equals(other.headers))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((headers == null) ? 0 : headers.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> header: entrySet()) {
            for (String value : header.getValue()) {
                // Each value goes on its own CRLF-ended line, with the quoted name right-aligned
                // in 15 columns and the value clipped to 300 characters.
                sb
                        .append(String.format("%15s : \"%s\"", "\"" + header.getKey() + "\"", clipForLog(value)))
                        .append("\r\n");
            }
        }
        return sb.toString();
    }

}
