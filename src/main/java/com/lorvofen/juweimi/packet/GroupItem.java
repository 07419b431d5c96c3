/*
 * Holds one group entry of the group list as the text attributes it arrives with, and parses the
 * numeric ones only when a getter is called. toXML writes the entry back as an item element.
 * Status and kind start as valid and organize, so an item built without them counts as a live
 * organisation.
 */
package com.lorvofen.juweimi.packet;

import com.lorvofen.juweimi.util.StringUtils;

/**
 * One group of the user in a {@link GroupList}.
 */
public class GroupItem {

    public enum Type {
        family, organize, talk
    }

    /** s attribute: valid (or missing), invalid, remove (the user is no longer in it). */
    public enum Status {
        valid, invalid, remove;

        /**
         * Matches the exact lower-case names. Null, "REMOVE" or any unknown text gives valid and
         * never null, so callers need no null check.
         */
        public static Status fromString(String value) {
            if (value != null) {
                for (Status status : values()) {
                    if (status.name().equals(value)) {
                        return status;
                    }
                }
            }
            return valid;
        }
    }

    /**
     * The group id, counts and create time are kept as strings as received; getGid and the count
     * getters parse them on each call.
     */
    private String groupId;
    private String name;
    private String avatar;
    private String count;
    private String currentCount;
    private String createTime;
    private String memberVersion;
    private Type type = Type.organize;
    private Status status = Status.valid;

    public long getGid() {
        return parseLong(groupId);
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /** How many members the group may have (cnt). */
    public int getCapacityNum() {
        // The long is cast to int, so only values within int range come back unchanged.
        return (int) parseLong(count);
    }

    public void setCount(String count) {
        this.count = count;
    }

    /** How many members the group has (curcnt). */
    public int getMemberNum() {
        return (int) parseLong(currentCount);
    }

    public void setCurrentCount(String currentCount) {
        this.currentCount = currentCount;
    }

    public long getAddTime() {
        return parseLong(createTime);
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /** The version of the group's member list (mver). */
    public String getVersion() {
        return memberVersion;
    }

    public void setMemberVersion(String memberVersion) {
        this.memberVersion = memberVersion;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Null or empty gives 0; other non-numeric text, e.g. "12a", throws NumberFormatException.
     */
    private static long parseLong(String value) {
        return value == null || value.length() == 0 ? 0 : Long.parseLong(value);
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<item");
        Packet.attr(buf, "gid", groupId);
        // Only the name goes through StringUtils.encode; avatar, counts and versions are written
        // as stored.
        Packet.attr(buf, "n", StringUtils.encode(name));
        Packet.attr(buf, "avatar", avatar);
        Packet.attr(buf, "cnt", count);
        Packet.attr(buf, "curcnt", currentCount);
        Packet.attr(buf, "ct", createTime);
        Packet.attr(buf, "mver", memberVersion);
        Packet.attr(buf, "s", status);
        // families stand under private without t; public items always say which kind they are
        if (type != Type.family) {
            // A talk writes t="2" and an organisation t="1". GroupList places the item under
            // private or public from the same type, so type and placement always agree.
            Packet.attr(buf, "t", type == Type.talk ? "2" : "1");
        }
        buf.append("/>");
        return buf.toString();
    }
}
