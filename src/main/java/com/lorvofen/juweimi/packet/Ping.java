package com.lorvofen.juweimi.packet;

/**
 * The keep-alive request; the server answers with a {@link Pong} carrying its time.
 */
public class Ping extends Iq {

    @Override
    public String getChildElementXml() {
        // The same payload every time, because a ping carries no data.
        return "<ping xmlns=\"urn:xmpp:ping\"/>";
    }
}
