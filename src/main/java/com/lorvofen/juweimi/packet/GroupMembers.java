package com.lorvofen.juweimi.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The members of one group (wo:gm:list), sent to the group's jid: a get with the last known member
 * version (mver) and the kind of group (gtype fam|org), answered with the members changed since.
 */
public class GroupMembers extends Iq {

    private final List<GroupMemberItem> items = new ArrayList<GroupMemberItem>();
    private String version;
    private String groupType;

    public void addItem(GroupMemberItem item) {
        items.add(item);
    }

    public List<GroupMemberItem> getItems() {
        // Read-only view: items change only through addItem.
        return Collections.unmodifiableList(items);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    @Override
    public String getChildElementXml() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"wo:gm:list\"");
        attr(buf, "mver", version);
        // Written after mver as plain text, such as fam or org.
        attr(buf, "gtype", groupType);
        buf.append('>');
        // Members are written in the order they were added.
        for (GroupMemberItem item : items) {
            buf.append(item.toXML());
        }
        buf.append("</query>");
        return buf.toString();
    }
}
