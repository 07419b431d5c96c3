/*
 * Holds one server notification and writes it back out as a message stanza. The Type enum maps the
 * wire type name to a constant, and the nested holder classes each carry one part of the info data
 * and are attached through the setters. toXML builds the stanza in this order: the Packet base's
 * common attributes, the per-language bodies, and one info element that appendInfo merges from
 * whichever holders are set. After those come an optional sender, an optional group list, and the
 * base's error and properties. Setters and toXML share the fields without any locking.
 */
package com.lorvofen.juweimi.packet;

import com.lorvofen.juweimi.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A notification: a message stanza whose type starts with "notify_". Its info element carries the
 * group, user, child, event, feed, game, read and system data of the notification.
 */
public class Notify extends Packet {

    /** Ordinals travel in broadcasts; unknown types parse as error. */
    public enum Type {
        /**
         * Ordinals follow declaration order, so inserting or reordering a constant shifts the
         * ordinal of every constant after it.
         */
        notify_read, notify_system, notify_asktel, notify_activity_invite_group,
        notify_g_join, notify_g_exit, notify_g_kick, notify_g_update, notify_g_dissolve,
        notify_g_rename, notify_g_newavatar, notify_g_authadmin, notify_g_canceladmin, notify_g_apply,
        notify_g_createchild, notify_g_delchild, notify_gchild_rename, notify_gchild_newavatar,
        notify_feed, notify_feed_remove, notify_feed_comment, notify_feed_comment_remove,
        notify_feed_comment_reply, error;

        /**
         * valueOf would throw NullPointerException on null and IllegalArgumentException on an
         * unknown name, so both cases fall back to error. Matching is exact and case-sensitive:
         * "notify_g_join" maps, but "NOTIFY_G_JOIN" gives error.
         */
        public static Type fromString(String type) {
            if (type == null) {
                return error;
            }
            try {
                return valueOf(type);
            } catch (IllegalArgumentException e) {
                return error;
            }
        }
    }

    /**
     * Starts as error, so a notification whose type was never set still writes a type attribute,
     * as "error".
     */
    private Type type = Type.error;
    private String stamp;
    /**
     * Keyed by language tag. Insertion order is kept, so toXML writes bodies in the order they
     * were added. Adding a language again replaces its text but keeps its place.
     */
    private final Map<String, String> bodies = new LinkedHashMap<String, String>();
    private User user;
    private User sender;
    private Child child;
    private Group group;
    private List<Group> groups;
    private Event event;
    private Feed feed;
    private Game game;
    private Msg msg;
    private EventMessage eventMessage;
    private ApplyGroup applyGroup;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /** The server's stamp (milliseconds as text). */
    public String getTimestamp() {
        return stamp;
    }

    /** The server's stamp as a number, 0 when missing. */
    public long getTime() {
        // Null and empty text give 0. Any other text that is not a decimal long makes
        // Long.parseLong throw NumberFormatException.
        return stamp == null || stamp.length() == 0 ? 0 : Long.parseLong(stamp);
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public String getBody(String language) {
        return bodies.get(language);
    }

    public void addBody(String language, String body) {
        bodies.put(language, body);
    }

    /** The user the notification is about (info uid, nick, avatar, tel). */
    public User getUserInfo() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /** Who caused the notification (sender element). */
    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public Child getChildInfo() {
        return child;
    }

    public void setChild(Child child) {
        this.child = child;
    }

    public Group getGroupInfo() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public Event getEventInfo() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    /**
     * There is no getter; the game is read only by appendInfo.
     */
    public void setGame(Game game) {
        this.game = game;
    }

    /** What a read receipt refers to: one message id, or everything up to a stamp. */
    public Msg getReadInfo() {
        return msg;
    }

    public void setMsg(Msg msg) {
        this.msg = msg;
    }

    /** The official or event message of a notify_system. */
    public EventMessage getSystemInfo() {
        return eventMessage;
    }

    public void setEventMessage(EventMessage eventMessage) {
        this.eventMessage = eventMessage;
    }

    public ApplyGroup getApplyInfo() {
        return applyGroup;
    }

    public void setApplyGroup(ApplyGroup applyGroup) {
        this.applyGroup = applyGroup;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<message");
        appendCommonAttributes(buf);
        // The enum goes through String.valueOf, so its name is written, for example
        // notify_feed_comment.
        attr(buf, "type", type);
        // A null stamp leaves the attribute out.
        attr(buf, "stamp", stamp);
        buf.append('>');
        for (Map.Entry<String, String> body : bodies.entrySet()) {
            buf.append("<body");
            // The body in the JVM's current default language gets no xml:lang. With default "en"
            // and bodies added for "en" and "fr", only the second carries xml:lang="fr". A body
            // added under a null language makes this equals call throw NullPointerException.
            if (!body.getKey().equals(getDefaultLanguage())) {
                attr(buf, "xml:lang", body.getKey());
            }
            buf.append('>').append(StringUtils.escapeForXML(body.getValue())).append("</body>");
        }
        // The info element sits after the bodies and before the sender, the list and the
        // extensions.
        appendInfo(buf);
        // A sender without a user id is dropped entirely, even when its nickname or avatar is set.
        if (sender != null && sender.userId != null) {
            buf.append("<sender");
            attr(buf, "uid", sender.userId);
            attr(buf, "nick", StringUtils.encode(sender.nickname));
            attr(buf, "avatar", sender.avatar);
            buf.append("/>");
        }
        // Null groups write no list element, but an empty list still writes an empty list element.
        if (groups != null) {
            buf.append("<list>");
            for (Group item : groups) {
                buf.append("<item");
                // Only each listed group's name is written; its type, avatar and stamp are not.
                attr(buf, "group_name", StringUtils.encode(item.groupName));
                buf.append("/>");
            }
            buf.append("</list>");
        }
        // The error and properties children come last, just before the closing tag.
        appendExtensions(buf);
        buf.append("</message>");
        return buf.toString();
    }

    /** One info element; an attribute several parts share takes the first part that has it. */
    private void appendInfo(StringBuilder buf) {
        // Attributes collect in a separate builder so the element can be left out when none were
        // written.
        StringBuilder info = new StringBuilder();
        if (group != null) {
            // -1 means no type was given. 0 maps to fam, 2 maps to tem, and any other value,
            // including 1, maps to org.
            if (group.groupType != -1) {
                attr(info, "gtype", group.groupType == 0 ? "fam" : group.groupType == 2 ? "tem" : "org");
            }
            attr(info, "name", StringUtils.encode(group.groupName));
        }
        // The user's avatar wins. The group avatar is used only when there is no user or the user
        // has no avatar.
        String avatar = user != null && user.avatar != null ? user.avatar : group != null ? group.groupAvatar : null;
        attr(info, "avatar", avatar);
        if (user != null) {
            attr(info, "uid", user.userId);
            attr(info, "nick", StringUtils.encode(user.nickname));
            attr(info, "tel", user.telephone);
        }
        if (child != null) {
            attr(info, "cid", child.childId);
            attr(info, "cname", StringUtils.encode(child.childName));
        }
        // title, msg, url and is_alert can come from several holders, so they are resolved first
        // and each written once below.
        String title = null;
        String message = null;
        String url = null;
        Boolean alert = null;
        if (event != null) {
            attr(info, "aid", event.eventId);
            // The event title passes through StringUtils.encode, while an EventMessage title that
            // replaces it below is used as is.
            title = StringUtils.encode(event.eventTitle);
            attr(info, "begintime", event.startTime);
            attr(info, "endtime", event.finishTime);
            attr(info, "createtime", event.createTime);
            attr(info, "content", StringUtils.encode(event.content));
            attr(info, "reason", StringUtils.encode(event.reason));
            attr(info, "image", event.eventCover);
            attr(info, "status", event.eventStatus);
            attr(info, "locname", StringUtils.encode(event.eventAddress));
            attr(info, "loc_lat", event.eventGeoLat);
            attr(info, "loc_lon", event.eventGeoLon);
        }
        if (eventMessage != null) {
            // Only a non-null EventMessage title replaces the event title. Its message, uri and
            // alert are taken even when null, which leaves them open for the game fallbacks.
            if (eventMessage.title != null) {
                title = eventMessage.title;
            }
            message = eventMessage.message;
            url = eventMessage.redirectUri;
            alert = eventMessage.soundAlert;
            attr(info, "iconurl", eventMessage.iconUrl);
            attr(info, "event", eventMessage.eventType);
            attr(info, "grain_income", eventMessage.grainIncome);
            attr(info, "my_income", eventMessage.myIncome);
            attr(info, "invite_num", eventMessage.inviteNum);
            attr(info, "finish_send", eventMessage.finishSend);
            attr(info, "invite_code", eventMessage.inviteCode);
        }
        if (game != null) {
            attr(info, "game_name", game.gameName);
            attr(info, "game_id", game.gameId);
            // Game values fill only what the event message left null. With an event message whose
            // url is "u1" and whose message is null, the game supplies msg while url stays "u1".
            url = url != null ? url : game.gameStartUri;
            message = message != null ? message : game.alertMessage;
            alert = alert != null ? alert : game.soundAlert;
        }
        // The apply text is the last fallback for msg, after the event message and the game.
        if (applyGroup != null && message == null) {
            message = applyGroup.applyMsg;
        }
        attr(info, "title", title);
        attr(info, "msg", message);
        attr(info, "url", url);
        // A set alert becomes "1" or "0"; null leaves is_alert out.
        attr(info, "is_alert", alert == null ? null : alert ? "1" : "0");
        if (feed != null) {
            attr(info, "commentid", feed.commentId);
            attr(info, "viewid", feed.viewsId);
            attr(info, "fid", feed.feedId);
        }
        // The read receipt's stamp takes precedence over the group's stamp. With neither set, no
        // stamp attribute is written.
        String infoStamp = msg != null && msg.stamp != null ? msg.stamp : group != null ? group.stamp : null;
        attr(info, "stamp", infoStamp);
        if (msg != null) {
            attr(info, "msg_id", msg.msgId);
        }
        // The builder is empty only when no holder contributed a non-null attribute, and then no
        // info element is written at all.
        if (info.length() > 0) {
            buf.append("<info").append(info).append("/>");
        }
    }

    public static class User {
        private String userId;
        private String nickname;
        private String avatar;
        private String telephone;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getTelephone() {
            return telephone;
        }

        public void setTelephone(String telephone) {
            this.telephone = telephone;
        }
    }

    /**
     * Its stamp is written as the info stamp only when no read receipt stamp is set.
     */
    public static class Group {
        // 0 family, 1 organize, 2 talk; -1 not given
        private int groupType = -1;
        private String groupName;
        private String groupAvatar;
        private String stamp;

        public int getGroupType() {
            return groupType;
        }

        public void setGroupType(int groupType) {
            this.groupType = groupType;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public String getGroupAvatar() {
            return groupAvatar;
        }

        public void setGroupAvatar(String groupAvatar) {
            this.groupAvatar = groupAvatar;
        }

        public void setStamp(String stamp) {
            this.stamp = stamp;
        }
    }

    public static class Child {
        private String childId;
        private String childName;

        /** The child id, 0 when not given. */
        public int getChildId() {
            // Empty text also gives 0. Non-numeric text, or a number outside int range, makes
            // Integer.parseInt throw NumberFormatException.
            return childId == null || childId.length() == 0 ? 0 : Integer.parseInt(childId);
        }

        public void setChildId(String childId) {
            this.childId = childId;
        }

        public String getChildName() {
            return childName;
        }

        public void setChildName(String childName) {
            this.childName = childName;
        }
    }

    /**
     * Activity data kept as text. appendInfo writes it as given, except that title, content,
     * reason and address pass through StringUtils.encode first.
     */
    public static class Event {
        private String eventId;
        private String eventTitle;
        private String startTime;
        private String finishTime;
        private String createTime;
        private String content;
        private String reason;
        private String eventCover;
        private String eventStatus;
        private String eventAddress;
        private String eventGeoLat;
        private String eventGeoLon;

        /** The activity id, 0 when not given. */
        public int getEventId() {
            // As with the child id, empty text gives 0 and non-numeric text throws
            // NumberFormatException.
            return eventId == null || eventId.length() == 0 ? 0 : Integer.parseInt(eventId);
        }

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public void setEventTitle(String eventTitle) {
            this.eventTitle = eventTitle;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setFinishTime(String finishTime) {
            this.finishTime = finishTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setEventCover(String eventCover) {
            this.eventCover = eventCover;
        }

        public void setEventStatus(String eventStatus) {
            this.eventStatus = eventStatus;
        }

        public void setEventAddress(String eventAddress) {
            this.eventAddress = eventAddress;
        }

        public void setEventGeoLat(String eventGeoLat) {
            this.eventGeoLat = eventGeoLat;
        }

        public void setEventGeoLon(String eventGeoLon) {
            this.eventGeoLon = eventGeoLon;
        }
    }

    public static class Feed {
        private String feedId;
        private String commentId;
        private String viewsId;

        public String getFeedId() {
            return feedId;
        }

        public void setFeedId(String feedId) {
            this.feedId = feedId;
        }

        public String getCommentId() {
            return commentId;
        }

        public void setCommentId(String commentId) {
            this.commentId = commentId;
        }

        public void setViewsId(String viewsId) {
            this.viewsId = viewsId;
        }
    }

    /**
     * Its url, alert message and sound alert only fill the info attributes that an EventMessage
     * left null.
     */
    public static class Game {
        private String gameName;
        private String gameId;
        private String gameStartUri;
        private String alertMessage;
        /**
         * Boxed so that null, meaning never set, can be told apart from false when appendInfo
         * picks a fallback.
         */
        private Boolean soundAlert;

        public void setGameName(String gameName) {
            this.gameName = gameName;
        }

        public void setGameId(String gameId) {
            this.gameId = gameId;
        }

        public void setGameStartUri(String gameStartUri) {
            this.gameStartUri = gameStartUri;
        }

        public void setAlertMessage(String alertMessage) {
            this.alertMessage = alertMessage;
        }

        public void setSoundAlert(boolean soundAlert) {
            this.soundAlert = soundAlert;
        }
    }

    /**
     * Read receipt data: msg_id, plus a stamp that takes precedence over the group stamp in the
     * info element.
     */
    public static class Msg {
        private String msgId;
        private String stamp;

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getStamp() {
            return stamp;
        }

        public void setStamp(String stamp) {
            this.stamp = stamp;
        }
    }

    public static class EventMessage {
        private String title;
        private String redirectUri;
        private String message;
        private String iconUrl;
        private String eventType;
        private String grainIncome;
        private String myIncome;
        private String inviteNum;
        private String finishSend;
        private String inviteCode;
        /**
         * Null until set. getSoundAlert reports null as false, while appendInfo treats null as
         * unset and falls back to the game's alert.
         */
        private Boolean soundAlert;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getRedirectUri() {
            return redirectUri;
        }

        public void setRedirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        /** 1 official message, 2 event message; 0 when not given. */
        public int getEventType() {
            // Empty text also gives 0; other non-numeric text throws NumberFormatException.
            return eventType == null || eventType.length() == 0 ? 0 : Integer.parseInt(eventType);
        }

        public void setEventType(String eventType) {
            this.eventType = eventType;
        }

        public String getGrainIncome() {
            return grainIncome;
        }

        public void setGrainIncome(String grainIncome) {
            this.grainIncome = grainIncome;
        }

        public String getMyIncome() {
            return myIncome;
        }

        public void setMyIncome(String myIncome) {
            this.myIncome = myIncome;
        }

        public String getInviteNum() {
            return inviteNum;
        }

        public void setInviteNum(String inviteNum) {
            this.inviteNum = inviteNum;
        }

        public String getFinishSend() {
            return finishSend;
        }

        public void setFinishSend(String finishSend) {
            this.finishSend = finishSend;
        }

        public String getInviteCode() {
            return inviteCode;
        }

        public void setInviteCode(String inviteCode) {
            this.inviteCode = inviteCode;
        }

        public boolean getSoundAlert() {
            return soundAlert != null && soundAlert;
        }

        public void setSoundAlert(boolean soundAlert) {
            this.soundAlert = soundAlert;
        }
    }

    /**
     * Its text is written as msg only when neither an event message nor a game supplied one.
     */
    public static class ApplyGroup {
        private String applyMsg;

        public String getApplyMsg() {
            return applyMsg;
        }

        public void setApplyMsg(String applyMsg) {
            this.applyMsg = applyMsg;
        }
    }
}
