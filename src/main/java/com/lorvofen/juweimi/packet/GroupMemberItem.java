/*
 * Holds one member of a group's member list. Every value is fixed in the constructor and kept as
 * the text received. Numeric getters parse that text on each call, and toXML writes it back
 * unchanged.
 */
package com.lorvofen.juweimi.packet;

import com.lorvofen.juweimi.util.StringUtils;

/**
 * One member of a group in {@link GroupMembers}.
 */
public class GroupMemberItem {

    /** s attribute: valid (or missing), remove (the member left the group). */
    public enum Status {
        valid, remove;

        /**
         * Only the exact text "remove" marks a departed member; null, "valid" or anything else
         * gives valid.
         */
        public static Status fromString(String value) {
            return "remove".equals(value) ? remove : valid;
        }
    }

    private final Status status;
    private final String role;
    private final String uid;
    private final String username;
    private final String avatar;
    private final String telephone;
    private final String nickname;
    private final String sign;
    private final String sex;

    public GroupMemberItem(Status status, String role, String uid, String username, String avatar,
                           String telephone, String nickname, String sign, String sex) {
        this.status = status;
        this.role = role;
        this.uid = uid;
        this.username = username;
        this.avatar = avatar;
        this.telephone = telephone;
        this.nickname = nickname;
        this.sign = sign;
        this.sex = sex;
    }

    public Status getStatus() {
        return status;
    }

    /** 1 member, 2 admin, 3 creator; 0 when not given. */
    public int getRole() {
        // Null or empty gives 0, e.g. "" gives 0 and "2" gives 2 (admin). Non-numeric text throws
        // NumberFormatException, as in getUid and getSex.
        return parseInt(role);
    }

    public long getUid() {
        return uid == null || uid.length() == 0 ? 0 : Long.parseLong(uid);
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getNickname() {
        return nickname;
    }

    /** The member's remark in the group. */
    public String getSign() {
        return sign;
    }

    public int getSex() {
        return parseInt(sex);
    }

    private static int parseInt(String value) {
        return value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<item");
        // The attribute names differ from the fields: n is the username, uname the nickname, rmk
        // the sign and r the role.
        Packet.attr(buf, "uid", uid);
        Packet.attr(buf, "n", username);
        Packet.attr(buf, "tel", telephone);
        Packet.attr(buf, "r", role);
        Packet.attr(buf, "sex", sex);
        // Nickname and sign go through StringUtils.encode, while the username and telephone are
        // written as stored.
        Packet.attr(buf, "uname", StringUtils.encode(nickname));
        Packet.attr(buf, "rmk", StringUtils.encode(sign));
        Packet.attr(buf, "avatar", avatar);
        Packet.attr(buf, "s", status);
        buf.append("/>");
        return buf.toString();
    }
}
