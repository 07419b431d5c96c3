/*
 * Builds and holds a roster query: a list of Items, an optional version and a contact type.
 * getChildElementXml writes the version as the ver attribute and each item's own XML inside the
 * query element. The item list is guarded by its own lock, so items can be added from one thread
 * while another counts, copies or serializes them. Each Item keeps its fields as received text and
 * converts uid and permission to numbers only when read.
 */
package com.lorvofen.juweimi.packet;

import com.lorvofen.juweimi.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The friend list (jabber:iq:roster): a get with the last known version, the result or push with
 * the items changed since, or a set that creates an entry (a friend request).
 */
public class RosterPacket extends Iq {

    /** The subscription between the user and the item; stored as ordinals. */
    public enum ItemType {
        /**
         * Constant order matters because the values are stored by ordinal, so a new constant
         * belongs at the end.
         */
        none, to, from, both, remove
    }

    /** A pending request on the item (ask attribute). */
    public enum ItemStatus {
        SUBSCRIPTION_PENDING("subscribe"), UNSUBSCRIPTION_PENDING("unsubscribe");

        private final String value;

        ItemStatus(String value) {
            this.value = value;
        }

        /** Null when the item has no pending request. */
        public static ItemStatus fromString(String value) {
            // Matches case-insensitively, e.g. Subscribe gives SUBSCRIPTION_PENDING; a null or
            // unknown value matches nothing and yields null.
            for (ItemStatus status : values()) {
                if (status.value.equalsIgnoreCase(value)) {
                    return status;
                }
            }
            return null;
        }

        /**
         * Returns the ask value (subscribe or unsubscribe) rather than the constant name, so
         * toString and fromString round-trip.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Guarded by synchronizing on the list itself in every method that touches it.
     */
    private final List<Item> items = new ArrayList<Item>();
    private String version;
    private int contactType;

    public void addItem(Item item) {
        synchronized (items) {
            items.add(item);
        }
    }

    public int getItemCount() {
        synchronized (items) {
            return items.size();
        }
    }

    public List<Item> getItems() {
        // Copies under the lock and returns a read-only snapshot, so callers can iterate while
        // items are still being added.
        synchronized (items) {
            return Collections.unmodifiableList(new ArrayList<Item>(items));
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** 1 = the friend list. */
    public int getContactType() {
        return contactType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    @Override
    public String getChildElementXml() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:roster\"");
        attr(buf, "ver", version);
        buf.append('>');
        // Held for the whole loop so a concurrent addItem cannot change the list mid-iteration.
        synchronized (items) {
            for (Item item : items) {
                buf.append(item.toXML());
            }
        }
        buf.append("</query>");
        return buf.toString();
    }

    public static class Item {
        private final String uid;
        private final String nickname;
        private final String telephone;
        private final String username;
        private final String avatar;
        private final String permission;
        private String category;
        private ItemType itemType = ItemType.none;
        private ItemStatus itemStatus;
        private final List<String> groupNames = new ArrayList<String>();

        public Item(String uid, String nickname, String telephone, String username, String avatar,
                    String permission) {
            this.uid = uid;
            this.nickname = nickname;
            this.telephone = telephone;
            this.username = username;
            this.avatar = avatar;
            this.permission = permission;
        }

        /**
         * Parses the uid text on every call; null or empty gives 0, and non-numeric text throws
         * NumberFormatException.
         */
        public long getUid() {
            return uid == null || uid.length() == 0 ? 0 : Long.parseLong(uid);
        }

        /** The name shown for the friend (its remark, else its nickname). */
        public String getNickname() {
            return nickname;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getUsername() {
            return username;
        }

        public String getAvatar() {
            return avatar;
        }

        /** Permission bits, 0 when not given. */
        public int getPermission() {
            // Same rule as getUid: e.g. "6" gives 6, while null or empty gives 0.
            return permission == null || permission.length() == 0 ? 0 : Integer.parseInt(permission);
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public ItemType getItemType() {
            return itemType;
        }

        public void setItemType(ItemType itemType) {
            this.itemType = itemType;
        }

        public ItemStatus getItemStatus() {
            return itemStatus;
        }

        public void setItemStatus(ItemStatus itemStatus) {
            this.itemStatus = itemStatus;
        }

        public List<String> getGroupNames() {
            // A read-only view of the live list, so later addGroupName calls show through it.
            return Collections.unmodifiableList(groupNames);
        }

        public void addGroupName(String groupName) {
            // Duplicates are skipped, so adding the same group name twice leaves a single group
            // element.
            if (!groupNames.contains(groupName)) {
                groupNames.add(groupName);
            }
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder("<item");
            attr(buf, "uid", uid);
            // Nickname and username are URL-encoded; uid, telephone, avatar and permission go out
            // as received.
            attr(buf, "name", StringUtils.encode(nickname));
            attr(buf, "telephone", telephone);
            attr(buf, "uname", StringUtils.encode(username));
            attr(buf, "avatar", avatar);
            attr(buf, "perm", permission);
            attr(buf, "category", category);
            attr(buf, "subscription", itemType);
            attr(buf, "ask", itemStatus);
            buf.append('>');
            for (String groupName : groupNames) {
                element(buf, "group", groupName);
            }
            buf.append("</item>");
            return buf.toString();
        }
    }
}
