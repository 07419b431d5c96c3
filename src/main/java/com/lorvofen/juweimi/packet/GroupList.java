package com.lorvofen.juweimi.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The groups of the user (wo:g:list): a get with the last known version (gver), answered with the
 * groups changed since; families under private, organisations and talks under public.
 */
public class GroupList extends Iq {

    private final List<GroupItem> items = new ArrayList<GroupItem>();
    private String version;

    public void addItem(GroupItem item) {
        items.add(item);
    }

    public List<GroupItem> getItems() {
        // Read-only view: items change only through addItem.
        return Collections.unmodifiableList(items);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getChildElementXml() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"wo:g:list\"");
        attr(buf, "gver", version);
        buf.append('>');
        StringBuilder families = new StringBuilder();
        StringBuilder others = new StringBuilder();
        // The split keeps the added order within each section, but all families are written before
        // all other groups.
        for (GroupItem item : items) {
            (item.getType() == GroupItem.Type.family ? families : others).append(item.toXML());
        }
        // An empty section is left out entirely rather than sent as an empty element.
        if (families.length() > 0) {
            buf.append("<private>").append(families).append("</private>");
        }
        if (others.length() > 0) {
            buf.append("<public>").append(others).append("</public>");
        }
        buf.append("</query>");
        return buf.toString();
    }
}
