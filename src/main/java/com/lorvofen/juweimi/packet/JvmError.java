/*
 * Describes a stanza error and renders it as an error element, with the condition element and the
 * optional text both in the stanza namespace. JvmException takes getMessage as its own message, so
 * the fallback there decides what callers see.
 */
package com.lorvofen.juweimi.packet;

import java.util.Locale;

/**
 * An error carried by a stanza: a numeric code, a type, a condition element of the stanza error
 * namespace and an optional text.
 */
public class JvmError {

    public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";

    public enum Type {
        WAIT, CANCEL, MODIFY, AUTH, CONTINUE
    }

    /** Conditions this side raises itself, with their code and type. */
    public enum Condition {
        /**
         * Each constant carries its wire name, code and type; e.g. NOT_AUTHORIZED yields code 401,
         * type AUTH and condition "not-authorized".
         */
        NOT_AUTHORIZED("not-authorized", 401, Type.AUTH),
        FEATURE_NOT_IMPLEMENTED("feature-not-implemented", 501, Type.CANCEL);

        private final String name;
        private final int code;
        private final Type type;

        Condition(String name, int code, Type type) {
            this.name = name;
            this.code = code;
            this.type = type;
        }

        /**
         * Returns the wire name, so "feature-not-implemented" rather than FEATURE_NOT_IMPLEMENTED
         * appears when a condition is printed or appended.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    private final int code;
    private final Type type;
    private final String condition;
    private final String message;

    public JvmError(int code, Type type, String condition, String message) {
        this.code = code;
        this.type = type;
        this.condition = condition;
        this.message = message;
    }

    public JvmError(Condition condition) {
        this(condition.code, condition.type, condition.name, null);
    }

    public JvmError(Condition condition, String message) {
        this(condition.code, condition.type, condition.name, message);
    }

    public int getCode() {
        return code;
    }

    public Type getType() {
        return type;
    }

    public String getCondition() {
        return condition;
    }

    /** The text if the error has one, else the condition. */
    public String getMessage() {
        // With no text the condition stands in, e.g. new JvmError(Condition.NOT_AUTHORIZED) gives
        // "not-authorized".
        return message != null ? message : condition;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<error");
        Packet.attr(buf, "code", code);
        // Locale.US keeps the lower-casing independent of the default locale, so AUTH is always
        // written as "auth".
        Packet.attr(buf, "type", type == null ? null : type.name().toLowerCase(Locale.US));
        buf.append('>');
        if (condition != null) {
            buf.append('<').append(condition).append(" xmlns=\"").append(NAMESPACE).append("\"/>");
        }
        if (message != null) {
            // Only the text is escaped with escapeForXML; the condition is written as an element
            // name exactly as stored.
            buf.append("<text xmlns=\"").append(NAMESPACE).append("\">")
                    .append(com.lorvofen.juweimi.util.StringUtils.escapeForXML(message)).append("</text>");
        }
        buf.append("</error>");
        return buf.toString();
    }

    @Override
    public String toString() {
        // E.g. "401 not-authorized" for the not-authorized condition without text.
        return code + " " + getMessage();
    }
}
