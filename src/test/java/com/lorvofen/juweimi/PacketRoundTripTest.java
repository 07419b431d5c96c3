/*
 * Checks that each packet kind survives a write and a read. A packet is turned into XML with toXML
 * and wrapped in a stream element, as the connection receives it. Connection.parsePacket then
 * reads it, with the parser placed on the packet's start tag. Replies that parsing produces go
 * through a PacketSink into the answered list rather than over a network. The text values include
 * markup characters and non-ASCII letters to exercise escaping in both directions.
 */
package com.lorvofen.juweimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorvofen.juweimi.packet.Ack;
import com.lorvofen.juweimi.packet.GroupItem;
import com.lorvofen.juweimi.packet.GroupList;
import com.lorvofen.juweimi.packet.GroupMemberItem;
import com.lorvofen.juweimi.packet.GroupMembers;
import com.lorvofen.juweimi.packet.Iq;
import com.lorvofen.juweimi.packet.JvmError;
import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.juweimi.packet.Notify;
import com.lorvofen.juweimi.packet.Packet;
import com.lorvofen.juweimi.packet.Ping;
import com.lorvofen.juweimi.packet.Pong;
import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.juweimi.packet.StreamError;
import com.lorvofen.juweimi.util.PacketParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each packet kind written with toXML() and read back by PacketParser, as the stream carries it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketRoundTripTest {

    /**
     * Filled by the sink in roundTrip; JUnit makes a fresh instance for each test, so the list
     * starts empty in every one.
     */
    private final List<Packet> answered = new ArrayList<Packet>();

    private XmlPullParser streamParser(String xml) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        // The wrapper declares jabber:client as the default namespace and binds the stream prefix,
        // as a stream header does. The factory is namespace aware, so prefixed packets such as
        // stream errors need that binding to parse.
        parser.setInput(new StringReader("<stream:stream xmlns=\"jabber:client\" "
                + "xmlns:stream=\"http://etherx.jabber.org/streams\">" + xml + "</stream:stream>"));
        // Skips the stream start tag at depth 1 and stops on the first element at depth 2, the
        // packet itself; the loop body is empty because next() does the work. The xml must hold at
        // least one element.
        while (parser.next() != XmlPullParser.START_TAG || parser.getDepth() != 2) {
        }
        return parser;
    }

    /**
     * Casts the parse result to whatever type the caller assigns it to, so a wrong expectation
     * shows up as a ClassCastException at the call site. parsePacket may return null, as for the
     * ping below.
     */
    @SuppressWarnings("unchecked")
    private <T extends Packet> T roundTrip(Packet packet) throws Exception {
        return (T) Connection.parsePacket(streamParser(packet.toXML()), new PacketSink() {
            @Override
            public void sendPacket(Packet reply) {
                answered.add(reply);
            }
        });
    }

    @Test
    public void chatMessagesKeepTextFlagsAndMediaInfo() throws Exception {
        Message text = new Message("1002@127.0.0.1", Message.Type.chat);
        // The body holds <, & and quotes, which must be escaped on writing and restored on
        // parsing, plus Chinese text; flag, stamp and the delayed mark must also come back
        // unchanged.
        text.setBody("a < b & \"c\" 你好");
        text.setFlag(1);
        text.setStamp(1765660000000L);
        text.setDelayed(true);
        Message back = roundTrip(text);
        // The packet id comes from the constructed message and must be carried through the XML.
        assertEquals(text.getPacketId(), back.getPacketId());
        assertEquals("1002@127.0.0.1", back.getTo());
        assertEquals(Message.Type.chat, back.getType());
        // No mode was set on this message, yet the parsed copy reports text.
        assertEquals(Message.Mode.text, back.getMode());
        assertEquals("a < b & \"c\" 你好", back.getBody());
        assertEquals(1, back.getFlag());
        assertEquals(1765660000000L, back.getStamp());
        assertTrue(back.isDelayed());

        Message photo = new Message("1002@127.0.0.1", Message.Type.chat);
        photo.setMode(Message.Mode.photo);
        Message.PhotoContent content = new Message.PhotoContent();
        content.setContent("fkey1");
        content.setFileSize(2048);
        content.setMd5("md5");
        content.setTtl(5);
        photo.setPhotoContent(content);
        // Only the photo content fields are compared here; addressing was already covered by the
        // text message.
        Message.PhotoContent photoBack = ((Message) roundTrip(photo)).getPhotoContent();
        assertEquals("fkey1", photoBack.getContent());
        assertEquals(2048, photoBack.getFileSize());
        assertEquals("md5", photoBack.getMd5());
        assertEquals(5, photoBack.getTtl());

        Message location = new Message("1002@127.0.0.1", Message.Type.chat);
        location.setMode(Message.Mode.location);
        Message.LocationContent place = new Message.LocationContent();
        // Coordinates go in as strings and come back as doubles; a delta of 0 requires exactly the
        // double that parsing 39.9 and 116.3 gives.
        place.setLatitude("39.9");
        place.setLongitude("116.3");
        place.setAddress("Road 1");
        location.setLocationContent(place);
        Message.LocationContent placeBack = ((Message) roundTrip(location)).getLocationContent();
        assertEquals(39.9, placeBack.getLatitude(), 0);
        assertEquals(116.3, placeBack.getLongitude(), 0);
        assertEquals("Road 1", placeBack.getAddress());
    }

    @Test
    public void groupMessageKeepsSenderAndMentions() throws Exception {
        Message message = new Message("501@group.127.0.0.1", Message.Type.groupchat);
        message.setMode(Message.Mode.emoticon);
        Message.EmoticonContent emoticon = new Message.EmoticonContent();
        emoticon.setWidth(120.0);
        emoticon.setHeight(80.0);
        emoticon.setEmcId("emc7");
        message.setEmoticonContent(emoticon);
        Message.MessageSender sender = new Message.MessageSender();
        sender.setUserId("1001");
        // The name mixes &, + and Chinese to check escaping inside the sender block.
        sender.setName("Tom & 小明 +1");
        sender.setAvatar("av1");
        sender.setAt(new long[]{1002L, 1003L});
        message.setSender(sender);

        Message back = roundTrip(message);
        assertEquals(Message.Type.groupchat, back.getType());
        // The user id set as the string 1001 reads back as the long uid 1001. The at array comes
        // back as a List of Long in the same order.
        assertEquals(1001L, back.getSender().getUid());
        assertEquals("Tom & 小明 +1", back.getSender().getName());
        assertEquals("av1", back.getSender().getAvatar());
        assertEquals(Arrays.asList(1002L, 1003L), back.getSender().getAt());
        assertEquals(120.0, back.getEmoticonContent().getWidth(), 0);
        assertEquals("emc7", back.getEmoticonContent().getEmcId());
    }

    @Test
    public void errorReplyCarriesCodeAndCondition() throws Exception {
        Message bounce = new Message("1001@127.0.0.1", Message.Type.error);
        // Built with code 503, type CANCEL and the condition service-unavailable; the parsed error
        // exposes that condition through getMessage.
        bounce.setError(new JvmError(503, JvmError.Type.CANCEL, "service-unavailable", null));
        Message back = roundTrip(bounce);
        assertEquals(Message.Type.error, back.getType());
        assertEquals(503, back.getError().getCode());
        assertEquals("service-unavailable", back.getError().getMessage());
    }

    @Test
    public void notifiesKeepTheirInfo() throws Exception {
        Notify read = new Notify();
        read.setTo("1002@127.0.0.1");
        read.setType(Notify.Type.notify_read);
        Notify.Msg msg = new Notify.Msg();
        msg.setMsgId("ab12c-5");
        read.setMsg(msg);
        // The read receipt carries only the id of the message that was read, returned by
        // getReadInfo.
        Notify readBack = roundTrip(read);
        assertEquals(Notify.Type.notify_read, readBack.getType());
        assertEquals("ab12c-5", readBack.getReadInfo().getMsgId());

        Notify join = new Notify();
        join.setFrom("501@group.127.0.0.1");
        join.setType(Notify.Type.notify_g_join);
        // The stamp is set as a string and read back through getTime as the long 1765660000000;
        // the user, group and sender blocks each come back through their own getters.
        join.setStamp("1765660000000");
        Notify.User user = new Notify.User();
        user.setUserId("1003");
        user.setNickname("Ann Lee");
        join.setUser(user);
        Notify.Group group = new Notify.Group();
        group.setGroupType(0);
        group.setGroupName("家 family");
        join.setGroup(group);
        Notify.User sender = new Notify.User();
        sender.setUserId("1003");
        join.setSender(sender);
        Notify joinBack = roundTrip(join);
        assertEquals(Notify.Type.notify_g_join, joinBack.getType());
        assertEquals(1765660000000L, joinBack.getTime());
        assertEquals("1003", joinBack.getUserInfo().getUserId());
        assertEquals("Ann Lee", joinBack.getUserInfo().getNickname());
        assertEquals(0, joinBack.getGroupInfo().getGroupType());
        assertEquals("家 family", joinBack.getGroupInfo().getGroupName());
        assertEquals("1003", joinBack.getSender().getUserId());

        Notify system = new Notify();
        system.setType(Notify.Type.notify_system);
        Notify.EventMessage event = new Notify.EventMessage();
        event.setTitle("Title");
        event.setMessage("Hello");
        // The event type is written as the string 2 and parsed to the int 2; the sound alert stays
        // a boolean on both sides.
        event.setEventType("2");
        event.setSoundAlert(true);
        system.setEventMessage(event);
        Notify.EventMessage eventBack = ((Notify) roundTrip(system)).getSystemInfo();
        assertEquals("Title", eventBack.getTitle());
        assertEquals("Hello", eventBack.getMessage());
        assertEquals(2, eventBack.getEventType());
        assertTrue(eventBack.getSoundAlert());
    }

    @Test
    public void presenceAndAckKeepTypeAndData() throws Exception {
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setFrom("1001@127.0.0.1");
        subscribe.setName("Tom 汤");
        subscribe.setStatus("hello, I am Tom");
        // Unlike the notify stamp, the presence timestamp stays a string after parsing; the
        // nickname set with setName comes back from getNickname.
        subscribe.setTimestamp("1765660000000");
        Presence back = roundTrip(subscribe);
        assertEquals(Presence.Type.subscribe, back.getType());
        assertEquals("Tom 汤", back.getNickname());
        assertEquals("hello, I am Tom", back.getStatus());
        assertEquals("1765660000000", back.getTimestamp());

        Presence available = new Presence(Presence.Type.available);
        available.setMode(Presence.Mode.away);
        assertEquals(Presence.Mode.away, ((Presence) roundTrip(available)).getMode());

        Ack ack = new Ack("10000@127.0.0.1", Ack.Type.ack_groupchat);
        // The id set with setPacketId is the one getMessageId returns; the stamp 42 comes back as
        // a long.
        ack.setPacketId("m-9");
        ack.setStamp(42L);
        Ack ackBack = roundTrip(ack);
        assertEquals("m-9", ackBack.getMessageId());
        assertEquals(Ack.Type.ack_groupchat, ackBack.getType());
        assertEquals(42L, ackBack.getTimestamp());
    }

    @Test
    public void iqQueriesKeepItemsAndVersions() throws Exception {
        RosterPacket roster = new RosterPacket();
        roster.setType(Iq.Type.RESULT);
        roster.setVersion("12");
        // Item fields are passed as strings, and the uid 1002 and the permission 3 come back as
        // numbers. The pending item passes null for every optional field, which checks that nulls
        // survive writing and parsing.
        RosterPacket.Item friend = new RosterPacket.Item("1002", "Bob 鲍", "13800000000", "bob", "av2", "3");
        friend.setItemType(RosterPacket.ItemType.both);
        friend.addGroupName("Friends");
        roster.addItem(friend);
        RosterPacket.Item pending = new RosterPacket.Item("1003", null, null, null, null, null);
        pending.setItemStatus(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING);
        roster.addItem(pending);
        RosterPacket rosterBack = roundTrip(roster);
        assertEquals(Iq.Type.RESULT, rosterBack.getType());
        assertEquals("12", rosterBack.getVersion());
        RosterPacket.Item friendBack = rosterBack.getItems().get(0);
        assertEquals(1002L, friendBack.getUid());
        assertEquals("Bob 鲍", friendBack.getNickname());
        assertEquals(3, friendBack.getPermission());
        assertEquals(RosterPacket.ItemType.both, friendBack.getItemType());
        assertEquals(Arrays.asList("Friends"), friendBack.getGroupNames());
        assertEquals(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING, rosterBack.getItems().get(1).getItemStatus());
        // The pending item had no item type set and reads back as none.
        assertEquals(RosterPacket.ItemType.none, rosterBack.getItems().get(1).getItemType());

        // a talk before an organisation: each public item names its own kind
        GroupList groups = new GroupList();
        groups.setType(Iq.Type.RESULT);
        groups.setVersion("7");
        groups.addItem(group("503", GroupItem.Type.talk));
        groups.addItem(group("502", GroupItem.Type.organize));
        groups.addItem(group("501", GroupItem.Type.family));
        // Items are written as talk, organize, family, yet read back with family first, then talk,
        // then organize, so the parsed order differs from the written one.
        GroupList groupsBack = roundTrip(groups);
        assertEquals("7", groupsBack.getVersion());
        List<GroupItem> items = groupsBack.getItems();
        assertEquals(501L, items.get(0).getGid());
        assertEquals(GroupItem.Type.family, items.get(0).getType());
        assertEquals(GroupItem.Type.talk, items.get(1).getType());
        assertEquals(GroupItem.Type.organize, items.get(2).getType());
        // The count 50 and current count 3 were set as strings and read back as capacity 50 and
        // member count 3.
        assertEquals(50, items.get(0).getCapacityNum());
        assertEquals(3, items.get(0).getMemberNum());
        assertEquals("Fam 1", items.get(0).getName());

        GroupMembers members = new GroupMembers();
        members.setType(Iq.Type.RESULT);
        members.setVersion("4");
        // Arguments are positional strings. The asserts below map status remove, role 3, uid 1001,
        // the nickname and sex 1 back to typed fields, and the other strings go unchecked.
        members.addItem(new GroupMemberItem(GroupMemberItem.Status.remove, "3", "1001", "tom",
                "av1", "138", "Tom 汤", "sign", "1"));
        GroupMemberItem memberBack = ((GroupMembers) roundTrip(members)).getItems().get(0);
        assertEquals(GroupMemberItem.Status.remove, memberBack.getStatus());
        assertEquals(3, memberBack.getRole());
        assertEquals(1001L, memberBack.getUid());
        assertEquals("Tom 汤", memberBack.getNickname());
        assertEquals(1, memberBack.getSex());

        Pong pong = new Pong();
        pong.setStamp(1765660000000L);
        Pong pongBack = roundTrip(pong);
        // A pong keeps both the packet id and the stamp it was written with.
        assertEquals(pong.getPacketId(), pongBack.getPacketId());
        assertEquals(1765660000000L, pongBack.getStamp());
    }

    /**
     * Builds one group item with a fixed name and counts; only the id and the kind vary between
     * calls.
     */
    private static GroupItem group(String gid, GroupItem.Type type) {
        GroupItem item = new GroupItem();
        item.setGroupId(gid);
        item.setName("Fam 1");
        item.setCount("50");
        item.setCurrentCount("3");
        item.setMemberVersion("2");
        item.setType(type);
        return item;
    }

    @Test
    public void unknownRequestIsAnsweredWithFeatureNotImplemented() throws Exception {
        Ping ping = new Ping();
        ping.setFrom("127.0.0.1");
        // A ping is not returned as a packet: parsePacket gives null and instead sends one reply
        // through the sink. The reply is an ERROR iq with the ping's id, addressed to the ping's
        // sender, with error code 501.
        assertNull(roundTrip(ping));
        assertEquals(1, answered.size());
        Iq reply = (Iq) answered.get(0);
        assertEquals(Iq.Type.ERROR, reply.getType());
        assertEquals(ping.getPacketId(), reply.getPacketId());
        assertEquals("127.0.0.1", reply.getTo());
        assertEquals(501, reply.getError().getCode());
    }

    @Test
    public void streamErrorsAndLoginFailuresAreRead() throws Exception {
        // The stream error is written with code 0, yet 409 is read back for the conflict
        // condition, so the parsed code does not come from the value given to the constructor; the
        // text comes back as the message.
        XmlPullParser parser = streamParser(new StreamError(0, "conflict", "Replaced").toXML());
        StreamError conflict = PacketParser.parseStreamError(parser);
        assertEquals(409, conflict.getCode());
        assertEquals("Replaced", conflict.getMessage());

        // The SASL failure is given as raw XML in the SASL namespace; the condition read back is
        // the name of its child element.
        parser = streamParser("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>");
        assertEquals("not-authorized", PacketParser.parseSaslFailure(parser).getCondition());
    }
}
