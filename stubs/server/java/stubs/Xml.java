// Stand-in for the cloud service (not the real one): writes the compact, ASCII-only XML its replies use.
package stubs;

import java.util.ArrayDeque;
import java.util.Deque;

/** Builds XML with no whitespace between elements; characters outside ASCII become &#NNN;. */
final class Xml {
    private final StringBuilder out = new StringBuilder();
    private final Deque<String> open = new ArrayDeque<>();

    /** Opens an element; close() ends the most recently opened one. */
    Xml open(String name) {
        out.append('<').append(name).append('>');
        open.push(name);
        return this;
    }

    Xml close() {
        out.append("</").append(open.pop()).append('>');
        return this;
    }

    /** An element holding text; nothing is written for a null value, an empty element for "". */
    Xml leaf(String name, Object value) {
        if (value != null) {
            out.append('<').append(name).append('>');
            escape(String.valueOf(value));
            out.append("</").append(name).append('>');
        }
        return this;
    }

    /** An element with no content, e.g. &lt;Ok/&gt;, and with attributes given as name, value, name, value, ... */
    Xml empty(String name, Object... attributes) {
        out.append('<').append(name);
        for (int i = 0; i < attributes.length; i += 2) {
            out.append(' ').append(attributes[i]).append("=\"");
            escape(String.valueOf(attributes[i + 1]));
            out.append('"');
        }
        out.append("/>");
        return this;
    }

    private void escape(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default:
                    if (c >= 0x20 && c < 0x7f) {
                        out.append(c);
                    } else {
                        out.append("&#").append(Character.codePointAt(s, i)).append(';');
                        if (Character.isHighSurrogate(c)) {
                            i++;
                        }
                    }
            }
        }
    }

    /** The reply document: a root element with the given code around what was written. */
    String envelope(int code) {
        while (!open.isEmpty()) {
            close();
        }
        return "<Response code=\"" + code + "\">" + out + "</Response>";
    }
}
