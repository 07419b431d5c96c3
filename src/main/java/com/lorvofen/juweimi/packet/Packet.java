/*
 * Base of every stanza: keeps the id, addressing, language, error and a map of typed properties,
 * and supplies the helpers used to build XML. Ids come from a process-wide counter behind a random
 * prefix and are assigned lazily. The first call to getPacketId fixes the id, and that includes
 * the call inside appendCommonAttributes during toXML or toString. Notify's toXML calls
 * appendCommonAttributes inside its opening tag and appendExtensions before its closing tag.
 * Property reads, writes and serialization share the packet's lock.
 */
package com.lorvofen.juweimi.packet;

import com.lorvofen.juweimi.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base of every stanza of the stream: id, addresses, error, language and typed properties, and
 * the XML form that PacketParser reads back.
 */
public abstract class Packet {

    /** The id an incoming packet without an id gets. */
    public static final String ID_NOT_AVAILABLE = "ID_NOT_AVAILABLE";

    /**
     * Drawn once when the class loads; every id in this run shares it and differs only by counter.
     */
    private static final String prefix = StringUtils.randomString(5) + "-";
    private static long id = 0;

    private String packetId = null;
    private String to = null;
    private String from = null;
    private String language = null;
    private JvmError error = null;
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    /** Returns the next id of this client, such as "x3f9k-7". */
    public static synchronized String nextID() {
        // The counter starts at 0 and is shared by all packets. The class lock keeps two threads
        // from taking the same value.
        return prefix + Long.toString(id++);
    }

    public static String getDefaultLanguage() {
        // Lowercasing with Locale.US keeps the result independent of the default locale's own case
        // rules, such as the Turkish dotted and dotless i.
        return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
    }

    /** A packet made here gets a fresh id at once, so callers can store it before sending. */
    public String getPacketId() {
        // This sentinel marks an incoming packet that had no id. It reports null and is never
        // replaced, so appendCommonAttributes then writes no id attribute.
        if (ID_NOT_AVAILABLE.equals(packetId)) {
            return null;
        }
        // Assigned once and kept, so later calls and the serialized stanza see the same id.
        if (packetId == null) {
            packetId = nextID();
        }
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public JvmError getError() {
        return error;
    }

    public void setError(JvmError error) {
        this.error = error;
    }

    public synchronized Object getProperty(String name) {
        return properties.get(name);
    }

    public synchronized void setProperty(String name, Object value) {
        // A null value also fails instanceof and is rejected. Boxed numbers, Boolean and String
        // pass here and get their own type tag when serialized.
        if (!(value instanceof Serializable)) {
            throw new IllegalArgumentException("Value must be serialiazble");
        }
        properties.put(name, value);
    }

    /** The whole stanza as XML. */
    public abstract String toXML();

    /** Appends id, to, from and xml:lang as the opening tag's attributes. */
    protected void appendCommonAttributes(StringBuilder buf) {
        attr(buf, "id", getPacketId());
        attr(buf, "to", getTo());
        attr(buf, "from", getFrom());
        attr(buf, "xml:lang", getLanguage());
    }

    /** Appends the error and the properties children. */
    protected void appendExtensions(StringBuilder buf) {
        if (error != null) {
            buf.append(error.toXML());
        }
        buf.append(getPropertiesXML());
    }

    /** Appends ` name="value"` with the value escaped; nothing when the value is null. */
    public static void attr(StringBuilder buf, String name, Object value) {
        // Non-string values go through String.valueOf: Integer 5 becomes "5", and an enum becomes
        // its name.
        if (value != null) {
            buf.append(' ').append(name).append("=\"")
                    .append(StringUtils.escapeForXML(String.valueOf(value))).append('"');
        }
    }

    /** Appends `<name>text</name>` with the text escaped; nothing when the text is null. */
    public static void element(StringBuilder buf, String name, String text) {
        if (text != null) {
            buf.append('<').append(name).append('>').append(StringUtils.escapeForXML(text))
                    .append("</").append(name).append('>');
        }
    }

    protected synchronized String getPropertiesXML() {
        // No properties means no element at all rather than an empty one.
        if (properties.isEmpty()) {
            return "";
        }
        StringBuilder buf = new StringBuilder("<properties xmlns=\"wemeet\">");
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object value = entry.getValue();
            String type;
            String text;
            // For example, setProperty("count", 3) yields a property whose name element is count
            // and whose value element has type="integer" and text 3.
            if (value instanceof Integer) {
                type = "integer";
                text = value.toString();
            } else if (value instanceof Long) {
                type = "long";
                text = value.toString();
            } else if (value instanceof Float) {
                type = "float";
                text = value.toString();
            } else if (value instanceof Double) {
                type = "double";
                text = value.toString();
            } else if (value instanceof Boolean) {
                type = "boolean";
                text = value.toString();
            } else if (value instanceof String) {
                type = "string";
                text = (String) value;
            } else {
                // Any other Serializable value is written with Java serialization, and its bytes
                // are turned into text by StringUtils.encodeBytes.
                type = "java-object";
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(bytes);
                    out.writeObject(value);
                    out.close();
                    text = StringUtils.encodeBytes(bytes.toByteArray());
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
            buf.append("<property>");
            // A null name writes no name element.
            element(buf, "name", entry.getKey());
            buf.append("<value type=\"").append(type).append("\">")
                    .append(StringUtils.escapeForXML(text)).append("</value></property>");
        }
        buf.append("</properties>");
        return buf.toString();
    }

    @Override
    public String toString() {
        // Printing a packet builds its full XML and, through getPacketId, assigns an id if none
        // was set.
        return toXML();
    }
}
