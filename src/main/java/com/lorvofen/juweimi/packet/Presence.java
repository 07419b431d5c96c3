/*
 * Holds one presence stanza and writes it as XML; the setters fill fields in any order and toXML
 * reads them all in one pass. The type starts as available and can never become null, while every
 * other field starts unset (null, or Integer.MIN_VALUE for priority). Priority and mode are
 * written only once set, and type only when it is not available. Nickname and ask message are
 * URL-encoded on the way out, and status, priority and show become child elements.
 */
package com.lorvofen.juweimi.packet;

import com.lorvofen.juweimi.util.StringUtils;

/**
 * Availability of a user (available/unavailable with a show mode and status text) and the
 * friendship requests between users (subscribe, subscribed, unsubscribe, unsubscribed).
 */
public class Presence extends Packet {

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
    }

    /** Stored as ordinals; unavailable follows xa. */
    public enum Mode {
        /**
         * toXML writes mode.name() into the show element, so these lower-case names are the wire
         * values and renaming one changes what is sent.
         */
        chat, available, away, xa, unavailable, dnd
    }

    private Type type = Type.available;
    private Mode mode = null;
    private String status = null;
    /**
     * Integer.MIN_VALUE marks an unset priority; the range check in setPriority means it can never
     * be set back to this value.
     */
    private int priority = Integer.MIN_VALUE;
    private String nickname = null;
    private String avatar = null;
    private String askMessage = null;
    private String timestamp = null;

    public Presence(Type type) {
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new NullPointerException("Type cannot be null");
        }
        this.type = type;
    }

    /** The show mode, null when the presence had none. */
    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        // Accepts -128 through 128 inclusive; e.g. 5 is stored, while 200 throws and leaves the
        // previous priority in place.
        if (priority < -128 || priority > 128) {
            throw new IllegalArgumentException("Priority value " + priority + " is not valid. Valid range is -128 through 128.");
        }
        this.priority = priority;
    }

    /** The sender's nickname, filled in by the server. */
    public String getNickname() {
        return nickname;
    }

    /**
     * Sets the value getNickname returns and toXML writes as the name attribute.
     */
    public void setName(String name) {
        this.nickname = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAskMessage() {
        return askMessage;
    }

    public void setAskMessage(String askMessage) {
        this.askMessage = askMessage;
    }

    /** The server's stamp (milliseconds as text), null when not given. */
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<presence");
        appendCommonAttributes(buf);
        // Available is the default type, so it is not written; any other type goes out as the type
        // attribute.
        if (type != Type.available) {
            attr(buf, "type", type);
        }
        // StringUtils.encode URL-encodes as UTF-8 and passes null through, e.g. a nickname of a b
        // goes out as a+b.
        attr(buf, "name", StringUtils.encode(nickname));
        attr(buf, "avatar", avatar);
        attr(buf, "askmessage", StringUtils.encode(askMessage));
        attr(buf, "stamp", timestamp);
        buf.append('>');
        element(buf, "status", status);
        if (priority != Integer.MIN_VALUE) {
            element(buf, "priority", Integer.toString(priority));
        }
        if (mode != null) {
            element(buf, "show", mode.name());
        }
        appendExtensions(buf);
        buf.append("</presence>");
        return buf.toString();
    }
}
