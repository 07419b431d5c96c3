package com.lorvofen.juweimi.packet;

/**
 * Acknowledges one packet by its id (attributes only). The server acks what a client sent; the
 * client acks what it received once it has stored it, so the server stops resending it.
 */
public class Ack extends Packet {

    public enum Type {
        ack_chat, ack_groupchat, ack_subscribe, ack_subscribed, ack_notify_read, ack_notify_system,
        ack_notify_asktel, ack_notify_activity_invite_group,
        ack_notify_g_join, ack_notify_g_exit, ack_notify_g_kick, ack_notify_g_update,
        ack_notify_g_dissolve, ack_notify_g_rename, ack_notify_g_newavatar, ack_notify_g_authadmin,
        ack_notify_g_canceladmin, ack_notify_g_apply, ack_notify_g_createchild, ack_notify_g_delchild,
        ack_notify_feed, ack_notify_feed_remove, ack_notify_feed_comment,
        ack_notify_feed_comment_remove, ack_notify_feed_comment_reply;

        /** Unknown or missing values give null. */
        public static Type fromString(String type) {
            if (type == null) {
                return null;
            }
            try {
                return valueOf(type);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    // kept as text: "ack_" + any message or notify type may be sent
    private String type;
    private long stamp;
    private long localStamp;

    public Ack() {
    }

    public Ack(String to, Type type) {
        setTo(to);
        setType(type);
    }

    /**
     * Takes the type text as given, so "ack_" forms the enum does not list can still be sent.
     */
    public Ack(String to, String type) {
        setTo(to);
        this.type = type;
    }

    /**
     * Gives null for any stored text the enum does not list, such as text set through the String
     * constructor. toXML still sends that raw text.
     */
    public Type getType() {
        return Type.fromString(type);
    }

    public void setType(Type type) {
        this.type = type == null ? null : type.name();
    }

    /** The id of the acknowledged packet. */
    public String getMessageId() {
        return getPacketId();
    }

    /** The server's stamp, or the local time of receipt when the ack had none. */
    public long getTimestamp() {
        // A stamp of 0 or less counts as missing.
        return stamp > 0 ? stamp : localStamp;
    }

    public void setStamp(long stamp) {
        this.stamp = stamp;
    }

    public void setLocalStamp(long localStamp) {
        this.localStamp = localStamp;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<ack");
        appendCommonAttributes(buf);
        attr(buf, "type", type);
        // A stamp of 0 or less is left out, so an ack with no server stamp carries no stamp
        // attribute.
        attr(buf, "stamp", stamp > 0 ? String.valueOf(stamp) : null);
        buf.append("/>");
        return buf.toString();
    }
}
