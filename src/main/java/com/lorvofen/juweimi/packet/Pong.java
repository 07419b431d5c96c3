package com.lorvofen.juweimi.packet;

/**
 * The answer to a {@link Ping}; stamp is the server time in milliseconds (0 when not given).
 */
public class Pong extends Iq {

    private long stamp;

    public Pong() {
        // A pong is always an answer, so it starts as a result.
        setType(Type.RESULT);
    }

    public long getStamp() {
        return stamp;
    }

    public void setStamp(long stamp) {
        this.stamp = stamp;
    }

    @Override
    public String getChildElementXml() {
        StringBuilder buf = new StringBuilder("<pong xmlns=\"urn:xmpp:pong\"");
        // 0 or negative writes no stamp, and the reader then sees 0, meaning not given.
        attr(buf, "stamp", stamp > 0 ? String.valueOf(stamp) : null);
        buf.append("/>");
        return buf.toString();
    }
}
