/*
 * Feeds packets straight into PresenceHandler and NotifyDispatcher, each built over a
 * MessageConnection backed by a HostService that Robolectric sets up. In the presence test, a
 * subclass of the connection records each ack as an "id:type" string, and a proxy listener answers
 * every callback with null. The same subscribed presence is dispatched twice, then the test
 * compares the acks with the stored chat messages. The notify test dispatches a group update and
 * reads the group back from the group DAO by its id.
 */
package com.lorvofen.wemeet.im.core.service.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lorvofen.juweimi.MessageConnectionTest;
import com.lorvofen.juweimi.packet.Ack;
import com.lorvofen.juweimi.packet.Notify;
import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.service.MeetController;
import com.lorvofen.wemeet.im.core.service.MessageConnection;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An accepted friend request is acked each time the server delivers it, greeted only once; a
 * group update notify for a group not yet stored saves that group under its id.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceHandlerTest {

    @Test
    public void aRedeliveredSubscribedPresenceIsAckedAgain() {
        Users.freshStores();
        WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
        User me = new User(7001L);
        me.setUid(7001L);
        app.login(me);
        User ann = new User(7002L);
        ann.setUid(7002L);
        ann.setNickname("Ann");
        // Ann must already be in the roster so the accepted request refers to a known friend.
        Users.befriend(app, me, ann);
        final List<String> acks = new ArrayList<String>();
        // Overriding sendAck records each ack instead of sending it, so the test can count acks
        // for repeated deliveries.
        MessageConnection connection = new MessageConnection(app, app.getContentResolver(),
                Robolectric.setupService(MessageConnectionTest.HostService.class)) {
            @Override
            public void sendAck(String ackID, Ack.Type type) {
                acks.add(ackID + ":" + type);
            }
        };
        // Every listener method returns null, so UI callbacks from the handler have no effect
        // during dispatch.
        connection.setEventListener((MeetController.ChatEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MeetController.ChatEventListener.class}, (proxy, method, args) -> null));
        Presence accepted = new Presence(Presence.Type.subscribed);
        // The sender is Ann's full JID, built with the second argument set to true.
        accepted.setFrom(User.getFormatJID(7002L, true));
        accepted.setPacketId("p1");

        PresenceHandler handler = new PresenceHandler(app, connection);
        handler.dispatch(accepted);
        // Dispatching the same packet, same id "p1" included, a second time stands for the server
        // delivering it again.
        handler.dispatch(accepted);

        assertEquals(Arrays.asList("p1:ack_subscribed", "p1:ack_subscribed"), acks);
        // Only one chat message is stored between 7001 and 7002 despite the two deliveries, so the
        // greeting is not written twice.
        assertEquals(1, app.getCoreClient().getMessageDao().countChatMessages(7001L, 7002L));
    }

    @Test
    public void anUpdateForAnUnknownGroupSavesItUnderItsId() {
        Users.freshStores();
        WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
        User me = new User(7001L);
        me.setUid(7001L);
        app.login(me);
        Notify update = new Notify();
        // The update comes from group 501's bare JID to the user's bare JID, and that group is not
        // in the store beforehand.
        update.setType(Notify.Type.notify_g_update);
        update.setFrom(Group.getFormatBareJID(501L));
        update.setTo(User.getFormatBareJID(7001L));
        Notify.Group info = new Notify.Group();
        info.setGroupName("Den");
        update.setGroup(info);

        new NotifyDispatcher(app, new MessageConnection(app, app.getContentResolver(),
                Robolectric.setupService(MessageConnectionTest.HostService.class))).dispatch(update);

        // The group is stored under the id taken from the sender JID, with the name from the
        // notify's group info.
        Group saved = app.getCoreClient().getGroupDao().getGroup(501L);
        assertNotNull(saved);
        assertEquals("Den", saved.getName());
    }
}
