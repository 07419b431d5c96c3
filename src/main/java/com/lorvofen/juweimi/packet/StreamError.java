package com.lorvofen.juweimi.packet;

/**
 * A stream level error (stream:error); the server closes the stream after it. A conflict (the
 * same account logged in elsewhere) has code 409, any other condition 0.
 */
public class StreamError {

    public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-streams";

    private final int code;
    private final String condition;
    private final String text;

    public StreamError(int code, String condition, String text) {
        this.code = code;
        this.condition = condition;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getCondition() {
        return condition;
    }

    public String getText() {
        return text;
    }

    /** The text if the error has one, else the condition. */
    public String getMessage() {
        return text != null ? text : condition;
    }

    /**
     * The condition is written unescaped as an empty element in the streams namespace, so it must
     * be a plain element name. Only the text is escaped. With both null the result is an empty
     * stream:error.
     */
    public String toXML() {
        StringBuilder buf = new StringBuilder("<stream:error>");
        if (condition != null) {
            buf.append('<').append(condition).append(" xmlns=\"").append(NAMESPACE).append("\"/>");
        }
        if (text != null) {
            buf.append("<text xmlns=\"").append(NAMESPACE).append("\">")
                    .append(com.lorvofen.juweimi.util.StringUtils.escapeForXML(text)).append("</text>");
        }
        buf.append("</stream:error>");
        return buf.toString();
    }

    @Override
    public String toString() {
        return "stream:error (" + condition + ")" + (text != null ? " " + text : "");
    }
}
