package com.lorvofen.juweimi;

import com.lorvofen.juweimi.filter.PacketTypeFilter;
import com.lorvofen.juweimi.packet.Iq;
import com.lorvofen.juweimi.packet.Packet;
import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.juweimi.packet.RosterPacket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The friend list of the logged-in user. It requests the list at login (with the stored version
 * from the {@link RosterSyncListener}), answers and hands on the server's pushes, reports friends'
 * presence, and creates entries: creating an entry is the friend request.
 */
public class Roster {

    /** What happens to a subscribe request: accepted at once, or left to the application. */
    public enum SubscriptionMode {
        /**
         * accept_all only answers subscribed; it sends no subscribe back.
         */
        accept_all, manual
    }

    private final Connection connection;
    private final List<RosterListener> rosterListeners = new CopyOnWriteArrayList<RosterListener>();
    private SubscriptionMode subscriptionMode = SubscriptionMode.manual;

    /**
     * Created through Connection.getRoster, so its packet listeners are registered once per
     * connection.
     */
    Roster(final Connection connection) {
        this.connection = connection;
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onRosterPacket((RosterPacket) packet);
            }
        }, new PacketTypeFilter(RosterPacket.class));
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onPresence((Presence) packet);
            }
        }, new PacketTypeFilter(Presence.class));
    }

    public SubscriptionMode getSubscriptionMode() {
        return subscriptionMode;
    }

    public void setSubscriptionMode(SubscriptionMode subscriptionMode) {
        this.subscriptionMode = subscriptionMode;
    }

    public void addRosterListener(RosterListener listener) {
        // Repeated listeners are ignored.
        if (!rosterListeners.contains(listener)) {
            rosterListeners.add(listener);
        }
    }

    public void removeRosterListener(RosterListener listener) {
        rosterListeners.remove(listener);
    }

    /** Asks the server for the friends changed since the stored version. */
    public void reload() {
        RosterPacket request = new RosterPacket();
        RosterSyncListener syncListener = connection.getRosterSyncListener();
        // uid is null before login sets it, so login sets it before calling this. "0" is sent when
        // nothing is stored.
        String version = syncListener != null ? syncListener.getFriendMetadata(connection.getUid()) : null;
        request.setVersion(version != null ? version : "0");
        connection.sendPacket(request);
    }

    /**
     * Sends a friend request: adds the user (a jid) to the friend list under the given name,
     * groups and category, waits for the server to accept the entry, then asks the user with a
     * subscribe presence carrying the request text.
     *
     * @throws JvmException the server refused the entry, or gave no answer in time
     */
    public void createEntry(String user, String askMessage, String name, String[] groups,
                            String category) throws JvmException {
        if (!connection.isAuthenticated()) {
            throw new IllegalStateException("Not logged in to server.");
        }
        // Only the part before '@' is the entry id: "42@d/r" gives "42", and a string without '@'
        // is used whole.
        String uid = user.contains("@") ? user.substring(0, user.indexOf('@')) : user;
        RosterPacket.Item item = new RosterPacket.Item(uid, name, null, null, null, null);
        item.setCategory(category);
        if (groups != null) {
            for (String group : groups) {
                // Null and blank group names are skipped.
                if (group != null && group.trim().length() > 0) {
                    item.addGroupName(group);
                }
            }
        }
        RosterPacket request = new RosterPacket();
        request.setType(Iq.Type.SET);
        request.addItem(item);
        // If the server refuses the entry or does not answer, this throws and no subscribe is
        // sent.
        connection.sendAndWait(request);

        Presence subscribe = new Presence(Presence.Type.subscribe);
        // The subscribe goes to the user string as given, not to the trimmed uid.
        subscribe.setTo(user);
        subscribe.setStatus(askMessage);
        connection.sendPacket(subscribe);
    }

    private void onRosterPacket(RosterPacket packet) {
        if (packet.getType() == Iq.Type.SET) {
            // a push: confirm it to the server
            Iq reply = new Iq() {
                @Override
                public String getChildElementXml() {
                    return null;
                }
            };
            reply.setPacketId(packet.getPacketId());
            reply.setTo(packet.getFrom());
            reply.setType(Iq.Type.RESULT);
            connection.sendPacket(reply);
        }
        RosterSyncListener syncListener = connection.getRosterSyncListener();
        // Only pushes and answers to reload carry items; the roster listeners below get every
        // type, errors included.
        if (syncListener != null && (packet.getType() == Iq.Type.SET || packet.getType() == Iq.Type.RESULT)) {
            List<RosterPacket.Item> items = packet.getItems();
            syncListener.onRosterChanged(connection.getUid(), items.toArray(new RosterPacket.Item[items.size()]),
                    packet.getVersion(), packet.getContactType());
        }
        for (RosterListener listener : rosterListeners) {
            listener.rosterChanged(packet);
        }
    }

    private void onPresence(Presence presence) {
        // Only available and unavailable reach the listeners. Subscribe is answered here at most,
        // and other types are dropped.
        switch (presence.getType()) {
            case subscribe:
                if (subscriptionMode == SubscriptionMode.accept_all) {
                    Presence subscribed = new Presence(Presence.Type.subscribed);
                    subscribed.setTo(presence.getFrom());
                    connection.sendPacket(subscribed);
                }
                break;
            case available:
            case unavailable:
                for (RosterListener listener : rosterListeners) {
                    listener.presenceChanged(presence);
                }
                break;
            default:
                break;
        }
    }
}
