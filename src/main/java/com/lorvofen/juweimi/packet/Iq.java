package com.lorvofen.juweimi.packet;

import java.util.Locale;

/**
 * An info/query stanza: a get or set request answered by a result or an error with the same id.
 * Subclasses give the child element (query, ping, pong).
 */
public abstract class Iq extends Packet {

    public enum Type {
        GET, SET, RESULT, ERROR;

        /** Unknown or missing values give null. */
        public static Type fromString(String type) {
            if (type == null) {
                return null;
            }
            try {
                // Matching ignores case, so "Result" and "result" both give RESULT; anything else
                // gives null.
                return valueOf(type.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            // Lower case is the form written into the type attribute, e.g. RESULT becomes
            // "result".
            return name().toLowerCase(Locale.US);
        }
    }

    private Type type = Type.GET;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        // Null falls back to GET, so the type is never null.
        this.type = type == null ? Type.GET : type;
    }

    /** The child element as XML, or null for none. */
    public abstract String getChildElementXml();

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<iq");
        appendCommonAttributes(buf);
        attr(buf, "type", type);
        buf.append('>');
        // The child element is written before the extensions; null writes nothing.
        String child = getChildElementXml();
        if (child != null) {
            buf.append(child);
        }
        appendExtensions(buf);
        buf.append("</iq>");
        return buf.toString();
    }
}
