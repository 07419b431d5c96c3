package com.lorvofen.juweimi.auth.sasl;

/**
 * The server's refusal of a login (failure element of the SASL namespace) with its condition,
 * such as not-authorized.
 */
public class SaslFailure {

    public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";

    private final String condition;

    public SaslFailure(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * Builds the failure element. A null condition gives an empty failure element with no child.
     */
    public String toXML() {
        StringBuilder buf = new StringBuilder("<failure xmlns=\"").append(NAMESPACE).append("\">");
        if (condition != null) {
            buf.append('<').append(condition).append("/>");
        }
        buf.append("</failure>");
        return buf.toString();
    }
}
