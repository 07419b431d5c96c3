/*
 * Turns XML stanzas read from an XmlPullParser into packet objects: acks, notifications, chat
 * messages, presence, IQ results, SASL failures, stream errors and stanza errors. Each top-level
 * parse method is entered with the parser on its element's start tag. It reads that tag's
 * attributes first, then pulls events until it meets its own closing tag, so the caller's parser
 * ends up just past the element. Nested parts such as errors, property blocks, roster and group
 * queries are handed to helper methods that consume their own subtree and return. The caller then
 * continues from where the helper stopped.
 */
package com.lorvofen.juweimi.util;

import com.lorvofen.juweimi.PacketSink;
import com.lorvofen.juweimi.auth.sasl.SaslFailure;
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
import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.juweimi.packet.Pong;
import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.juweimi.packet.StreamError;
import com.lorvofen.wemeet.im.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stateless collection of static parsers; every method works only on the parser passed in, so
 * calls share no state beyond the parser's position.
 */
public class PacketParser {

    /**
     * Reads only attributes and never advances the parser, so the caller is still positioned on
     * the ack's start tag and must skip its content itself.
     */
    public static Packet parseAck(XmlPullParser parser) throws Exception {
        Ack ack = new Ack();
        String id = parser.getAttributeValue("", "id");
        // A missing id becomes the fixed placeholder so later id comparisons never meet null.
        ack.setPacketId((id == null) ? "ID_NOT_AVAILABLE" : id);
        ack.setTo(parser.getAttributeValue("", "to"));
        ack.setFrom(parser.getAttributeValue("", "from"));

        // A present, non-empty stamp must be a decimal long or Long.parseLong throws and aborts
        // the parse; without one the packet gets the local receive time instead, via a different
        // setter.
        String stamp = parser.getAttributeValue("", "stamp");
        if (stamp != null && !stamp.equals(""))
            ack.setStamp(Long.parseLong(stamp));
        else
            ack.setLocalStamp(System.currentTimeMillis());

        String type = parser.getAttributeValue("", "type");
        // Passed through even when null; how a missing type is handled is left to
        // Ack.Type.fromString.
        ack.setType(Ack.Type.fromString(type));

        return ack;
    }

    /**
     * Builds a Notify from one element, reading children until the closing "message" tag. The
     * "info" child fills every sub-object at once, so a caller picks whichever one the notify type
     * calls for.
     */
    public static Packet parseNotify(XmlPullParser parser) throws Exception {
        Notify notify = new Notify();
        String id = parser.getAttributeValue("", "id");

        notify.setPacketId((id == null) ? "ID_NOT_AVAILABLE" : id);
        notify.setTo(parser.getAttributeValue("", "to"));
        notify.setFrom(parser.getAttributeValue("", "from"));

        String stamp = parser.getAttributeValue("", "stamp");
        notify.setStamp(stamp);

        String type = parser.getAttributeValue("", "type");
        notify.setType(Notify.Type.fromString(type));

        // Parse language.
        String defaultLanguage = getXmlLang(parser);
        // A usable xml:lang on the root becomes the packet language; otherwise bodies without
        // their own language are keyed under the global default.
        if (defaultLanguage != null && !"".equals(defaultLanguage.trim()))
            notify.setLanguage(defaultLanguage);
        else
            defaultLanguage = Packet.getDefaultLanguage();

        boolean done = false;
        String xmlLang;
        String body;
        Notify.Group group = null;
        Notify.User user = null;
        // The sender starts non-null so the packet always carries one, even when no "sender" child
        // appears; the other sub-objects stay null until an "info" child is seen.
        Notify.User sender = new Notify.User();
        Notify.Child child = null;
        Notify.Event event = null;
        Notify.Feed feed = null;
        Notify.Game game = null;
        Notify.Msg msg = null;
        Notify.EventMessage eventMessage = null;
        Notify.ApplyGroup applyGroup = null;
        List<Notify.Group> groups = null;
        Map<String, Object> properties = null;

        // The loop stops only at a closing "message" tag, so a notify is expected to arrive
        // wrapped in a message element; any other end tag is ignored.
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elemName = parser.getName();
                String namespace = parser.getNamespace();

                if (elemName.equals("body")) {
                    xmlLang = getXmlLang(parser);
                    if (xmlLang == null) {
                        xmlLang = defaultLanguage;
                    }
                    // Consumes text up to this body's own end tag, so the outer loop never sees
                    // the closing "body".
                    body = readBodyText(parser);

                    // Only the first body per language is kept; a second body with the same
                    // xml:lang is read and dropped.
                    if (notify.getBody(xmlLang) == null)
                        notify.addBody(xmlLang, body);
                } else if (elemName.equals("sender")) {
                    sender.setUserId(parser.getAttributeValue("", "uid"));
                    sender.setNickname(StringUtils.decode(parser.getAttributeValue("", "nick")));
                    sender.setAvatar(parser.getAttributeValue("", "avatar"));
                } else if (elemName.equals("list")) {
                    // Each "list" child replaces any earlier list. Its own loop runs until
                    // "</list>", collecting one group per closed "item". For example, two items
                    // with group_name "a" and "b" give groups [a, b].
                    groups = new ArrayList<Notify.Group>();
                    Notify.Group item = null;
                    boolean isDone = false;
                    while (!isDone) {
                        int eType = parser.next();
                        if (eType == XmlPullParser.START_TAG) {
                            // A new Group is made for every start tag, but only "item" sets a
                            // name; the latest one is added when an "item" end tag arrives.
                            item = new Notify.Group();
                            elemName = parser.getName();
                            if (elemName.equals("item")) {
                                item.setGroupName(StringUtils.decode(parser
                                        .getAttributeValue("",
                                                "group_name")));
                            }
                        } else if (eType == XmlPullParser.END_TAG) {
                            if (parser.getName().equals("list")) {
                                isDone = true;
                            }

                            if (parser.getName().equals("item")) {
                                if (item != null)
                                    groups.add(item);
                            }
                        }
                    }
                } else if (elemName.equals("info")) {
                    // Every sub-object is rebuilt here from the same attribute set. A later "info"
                    // element therefore replaces all values from an earlier one, and attributes
                    // such as "title", "msg", "url" and "is_alert" feed several objects at once.
                    group = new Notify.Group();
                    user = new Notify.User();
                    child = new Notify.Child();
                    event = new Notify.Event();
                    feed = new Notify.Feed();
                    game = new Notify.Game();
                    msg = new Notify.Msg();
                    eventMessage = new Notify.EventMessage();
                    applyGroup = new Notify.ApplyGroup();

                    // Group type codes: "fam" gives 0, "tem" gives 2, any other present value
                    // gives 1; an absent gtype leaves the Group's own default.
                    String val = parser.getAttributeValue("", "gtype");
                    if (val != null) {
                        if (val.equals("fam")) {
                            group.setGroupType(0);
                        } else if (val.equals("tem")) {
                            group.setGroupType(2);
                        } else {
                            group.setGroupType(1);
                        }
                    }

                    user.setUserId(parser.getAttributeValue("", "uid"));
                    user.setAvatar(parser.getAttributeValue("", "avatar"));
                    user.setNickname(StringUtils.decode(parser.getAttributeValue("", "nick")));
                    user.setTelephone(parser.getAttributeValue("", "tel"));

                    child.setChildId(parser.getAttributeValue("", "cid"));
                    child.setChildName(StringUtils.decode(parser.getAttributeValue("", "cname")));

                    group.setGroupName(StringUtils.decode(parser.getAttributeValue("", "name")));
                    group.setStamp(parser.getAttributeValue("", "stamp"));
                    group.setGroupAvatar(parser.getAttributeValue("", "avatar"));

                    event.setEventId(parser.getAttributeValue("", "aid"));
                    event.setEventTitle(StringUtils.decode(parser
                            .getAttributeValue("", "title")));
                    event.setStartTime(parser.getAttributeValue("", "begintime"));
                    event.setFinishTime(parser.getAttributeValue("", "endtime"));
                    event.setCreateTime(parser
                            .getAttributeValue("", "createtime"));
                    event.setContent(StringUtils.decode(parser
                            .getAttributeValue("", "content")));
                    event.setReason(StringUtils.decode(parser.getAttributeValue("", "reason")));
                    event.setEventCover(parser.getAttributeValue("", "image"));
                    event.setEventStatus(parser.getAttributeValue("", "status"));
                    event.setEventAddress(StringUtils.decode(parser
                            .getAttributeValue("", "locname")));
                    event.setEventGeoLat(parser.getAttributeValue("", "loc_lat"));
                    event.setEventGeoLon(parser.getAttributeValue("", "loc_lon"));

                    // apply group
                    applyGroup
                            .setApplyMsg(parser.getAttributeValue("", "msg"));

                    game.setGameName(parser.getAttributeValue("", "game_name"));
                    game.setGameId(parser.getAttributeValue("", "game_id"));
                    game.setGameStartUri(parser.getAttributeValue("", "url"));
                    game.setAlertMessage(parser.getAttributeValue("", "msg"));
                    // Only the exact string "1" enables the sound alert; any other present value
                    // disables it, and absence leaves the default.
                    String soundVal = parser.getAttributeValue("", "is_alert");
                    if (soundVal != null)
                        game.setSoundAlert(soundVal.equals("1"));

                    eventMessage.setTitle(parser.getAttributeValue("", "title"));
                    eventMessage.setRedirectUri(parser.getAttributeValue("",
                            "url"));
                    eventMessage.setMessage(parser.getAttributeValue("", "msg"));
                    eventMessage.setIconUrl(parser.getAttributeValue("",
                            "iconurl"));
                    eventMessage.setEventType(parser.getAttributeValue("",
                            "event"));
                    eventMessage.setGrainIncome(parser.getAttributeValue("",
                            "grain_income"));
                    eventMessage
                            .setMyIncome(parser.getAttributeValue("", "my_income"));
                    eventMessage.setInviteNum(parser
                            .getAttributeValue("", "invite_num"));
                    eventMessage.setFinishSend(parser
                            .getAttributeValue("", "finish_send"));
                    eventMessage.setInviteCode(parser
                            .getAttributeValue("", "invite_code"));
                    String eventalert = parser.getAttributeValue("", "is_alert");
                    if (eventalert != null)
                        eventMessage.setSoundAlert(eventalert.equals("1"));

                    feed.setCommentId(parser.getAttributeValue("", "commentid"));
                    feed.setViewsId(parser.getAttributeValue("", "viewid"));
                    feed.setFeedId(parser.getAttributeValue("", "fid"));

                    msg.setMsgId(parser.getAttributeValue("", "msg_id"));
                    msg.setStamp(parser.getAttributeValue("", "stamp"));
                } else if (elemName.equals("error")) {
                    // parseError consumes through the closing "error" tag, so the outer loop
                    // resumes after it.
                    notify.setError(parseError(parser));
                } else if (elemName.equals("properties")
                        && namespace.equals("wemeet")) {
                    // Only a "properties" element in the custom namespace is parsed; one in
                    // another namespace is ignored, and its children fall through to the checks
                    // above.
                    properties = parseProperties(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("message")) {
                    done = true;
                }
            }
        }
        // Sub-objects are attached even when null, which happens when no "info" child was present.
        notify.setUser(user);
        notify.setChild(child);
        notify.setGroup(group);
        notify.setSender(sender);
        notify.setGroups(groups);
        notify.setEvent(event);
        notify.setFeed(feed);
        notify.setMsg(msg);
        notify.setGame(game);
        notify.setEventMessage(eventMessage);
        notify.setApplyGroup(applyGroup);

        // Set packet properties.
        if (properties != null) {
            // Properties are copied last, after all sub-objects are set; a later duplicate name in
            // the map simply overwrites.
            for (String name : properties.keySet()) {
                notify.setProperty(name, properties.get(name));
            }
        }
        return notify;
    }

    /**
     * Parses a message element. Attributes are read first, then the child loop gathers values into
     * locals until the closing "message" tag. The mode attribute then decides which single content
     * object is built from those locals.
     */
    public static Packet parseMessage(XmlPullParser parser) throws Exception {
        Message message = new Message();
        String id = parser.getAttributeValue("", "id");
        message.setPacketId((id == null) ? "ID_NOT_AVAILABLE" : id);
        message.setTo(parser.getAttributeValue("", "to"));
        message.setFrom(parser.getAttributeValue("", "from"));

        // The receive time is the fallback, so every message carries a stamp. A non-numeric stamp
        // attribute makes Long.parseLong throw instead.
        long stampLong = System.currentTimeMillis();
        String stamp = parser.getAttributeValue("", "stamp");
        if (stamp != null && !stamp.equals(""))
            stampLong = Long.parseLong(stamp);

        message.setStamp(stampLong);

        String type = parser.getAttributeValue("", "type");
        message.setType(Message.Type.fromString(type));

        String modeVal = parser.getAttributeValue("", "mode");
        // The mode chosen here drives the content-object branches after the loop; the info
        // attributes alone do not.
        message.setMode(Message.Mode.fromString(modeVal));

        // Parse language.
        String defaultLanguage = getXmlLang(parser);
        // Same language rule as for notifies: a non-blank root xml:lang is stored, otherwise the
        // global default keys unlabelled bodies and subjects.
        if (defaultLanguage != null && !"".equals(defaultLanguage.trim()))
            message.setLanguage(defaultLanguage);
        else
            defaultLanguage = Packet.getDefaultLanguage();

        boolean done = false;
        String subject = null;
        String xmlLang;
        String body;
        String thread = null;


        Message.MessageSender msgSender = new Message.MessageSender();

        Message.AudioContent audioContent = null;
        Message.PhotoContent photoContent = null;
        Message.VideoContent videoContent = null;
        Message.LocationContent locationContent = null;
        Message.ShowContent showContent = null;
        Message.EmoticonContent emoticonContent = null;

        // Numeric info fields default to zero when absent or empty. A non-numeric value makes
        // Integer.valueOf throw out of the parse.
        int likeNum = 0, fileSize = 0, length = 0, ttl = 0;
        String likeTmpVal = null, msgContent = null, fmd5 = null;
        String infoStamp = null;
        Map<String, Object> properties = null;
        String lat = null;
        String lng = null;
        String add = null;
        String width = null;
        String height = null;
        String emcId = null;

        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elemName = parser.getName();
                String namespace = parser.getNamespace();

                // The subject variable holds the language key, not the text. The element's text is
                // read into body and stored under that key if none exists for it yet.
                if (elemName.equals("subject")) {
                    xmlLang = getXmlLang(parser);
                    subject = xmlLang;
                    if (subject == null) {
                        subject = defaultLanguage;
                    }
                    body = readBodyText(parser);

                    if (message.getSubject(subject) == null)
                        message.addSubject(subject, body);
                } else if (elemName.equals("body")) {
                    xmlLang = getXmlLang(parser);
                    if (xmlLang == null) {
                        xmlLang = defaultLanguage;
                    }
                    body = readBodyText(parser);

                    if (message.getBody(xmlLang) == null)
                        message.addBody(xmlLang, body);
                } else if (elemName.equals("delay")) {
                    // Only the presence of a "delay" child is recorded; its attributes and content
                    // are not read.
                    message.setDelayed(true);
                } else if (elemName.equals("thread")) {
                    // The first thread element wins; later ones are skipped without reading their
                    // text, and their end tags fall through harmlessly.
                    if (thread == null)
                        thread = parser.nextText();
                } else if (elemName.equals("from")) {
                    msgSender.setUserId(parser.getAttributeValue("", "uid"));
                    msgSender.setAvatar(parser.getAttributeValue("", "avatar"));
                    msgSender.setAt(parser.getAttributeValue("", "at"));
                    msgSender.setName(StringUtils.decode(parser.getAttributeValue("",
                            "name")));
                } else if (elemName.equals("info")) {
                    // For example, like_num="3" sets likeNum to 3, which only reaches the packet
                    // if the mode is show.
                    likeTmpVal = parser.getAttributeValue("", "like_num");
                    Logger.logInfo("--> recv like:" + likeTmpVal);
                    if (likeTmpVal != null && !likeTmpVal.equals(""))
                        likeNum = Integer.valueOf(likeTmpVal);

                    String fileSizeVal = parser.getAttributeValue("", "fsize");
                    if (fileSizeVal != null && !fileSizeVal.equals(""))
                        fileSize = Integer.valueOf(fileSizeVal);

                    String lengthVal = parser.getAttributeValue("", "reclen");
                    if (lengthVal != null && !lengthVal.equals(""))
                        length = Integer.valueOf(lengthVal);

                    infoStamp = parser.getAttributeValue("", "stamp");
                    fmd5 = parser.getAttributeValue("", "fmd5");
                    lat = parser.getAttributeValue("", "lat");
                    lng = parser.getAttributeValue("", "lng");
                    add = parser.getAttributeValue("", "add");
                    width = parser.getAttributeValue("", "width");
                    height = parser.getAttributeValue("", "height");
                    emcId = parser.getAttributeValue("", "emcId");
                    String videoVal = parser.getAttributeValue("", "flag");
                    Logger.logInfo("---> msg flag:" + videoVal);
                    // flag "burn" sets 1 and any other non-empty value sets 0; an absent or empty
                    // flag leaves the message's flag untouched.
                    if (videoVal != null && !videoVal.equals("")) {
                        message.setFlag(videoVal.equals("burn") ? 1 : 0);
                    }

                    String ttlVal = parser.getAttributeValue("", "ttl");
                    if (ttlVal != null && !ttlVal.equals(""))
                        ttl = Integer.valueOf(ttlVal);

                    // Reads the info element's text content and consumes its end tag, so a later
                    // "info" child would overwrite every value gathered here.
                    msgContent = readElementText(parser);

                } else if (elemName.equals("error")) {
                    message.setError(parseError(parser));
                } else if (elemName.equals("properties")
                        && namespace.equals("wemeet")) {
                    properties = parseProperties(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("message")) {
                    done = true;
                }
            }
        }

        // Thread, sender and info stamp are set for every mode, even when no matching child was
        // present.
        message.setThread(thread);
        message.setSender(msgSender);
        message.setInfoStamp(infoStamp);

        // Each branch copies only the locals its mode uses. For example, mode photo with
        // fsize="2048" and ttl="10" gives a PhotoContent with fileSize 2048 and ttl 10, while the
        // reclen-based length is used only by audio.
        if (message.getMode() == Message.Mode.audio) {
            audioContent = new Message.AudioContent();
            audioContent.setMd5(fmd5);
            audioContent.setFileSize(fileSize);
            audioContent.setContent(msgContent);
            audioContent.setLength(length);
            message.setAudioContent(audioContent);
        }
        if (message.getMode() == Message.Mode.photo) {
            photoContent = new Message.PhotoContent();
            photoContent.setMd5(fmd5);
            photoContent.setFileSize(fileSize);
            photoContent.setContent(msgContent);
            photoContent.setTtl(ttl);
            message.setPhotoContent(photoContent);
        }
        if (message.getMode() == Message.Mode.video) {
            videoContent = new Message.VideoContent();
            videoContent.setMd5(fmd5);
            videoContent.setFileSize(fileSize);
            videoContent.setContent(msgContent);
            videoContent.setTtl(ttl);
            message.setVideoContent(videoContent);
        }
        if (message.getMode() == Message.Mode.location) {
            locationContent = new Message.LocationContent();
            locationContent.setAddress(add);
            locationContent.setLatitude(lat);
            locationContent.setLongitude(lng);
            message.setLocationContent(locationContent);
        }
        if (message.getMode() == Message.Mode.show) {
            showContent = new Message.ShowContent();
            showContent.setContent(msgContent);
            showContent.setLikeNum(likeNum);
            message.setShowContent(showContent);
        }
        if (message.getMode() == Message.Mode.emoticon) {
            emoticonContent = new Message.EmoticonContent();
            emoticonContent.setWidth(width);
            emoticonContent.setHeight(height);
            emoticonContent.setEmcId(emcId);
            message.setEmoticonContent(emoticonContent);
        }

        // Set packet properties.
        if (properties != null) {
            for (String name : properties.keySet()) {
                message.setProperty(name, properties.get(name));
            }
        }
        return message;
    }

    /**
     * Appends text events until the first end tag. Because the pull API returns null text for
     * start tags and end of document, a nested child element or end of input also stops the read,
     * leaving the parser on that event.
     */
    public static String readElementText(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        StringBuffer txt = new StringBuffer();

        while (true) {
            int eventType = parser.next();
            if (eventType != XmlPullParser.END_TAG) {
                String text = parser.getText();
                if (text == null)
                    break;
                txt.append(text);
            } else {
                break;
            }
        }

        return txt.toString();
    }

    /**
     * The parser sits on the element's start tag, whose depth equals that of its matching end tag,
     * so passing the current depth makes reading stop at this element's own close.
     */
    private static String readBodyText(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        return readTextAtDepth(parser, parser.getDepth());
    }

    /**
     * Collects text until an end tag at the given depth. Start tags and end tags of deeper
     * elements have null text under the pull API, so nested markup also ends the loop early. Each
     * event is logged with the current and target depth.
     */
    public static String readTextAtDepth(XmlPullParser parser, int depth)
            throws XmlPullParserException, IOException {
        StringBuffer txt = new StringBuffer();

        while (true) {
            int eventType = parser.next();
            if (eventType != XmlPullParser.END_TAG || parser.getDepth() != depth) {
                Logger.logInfo("---> test get content....:.:" + parser.getDepth() + "-->" + depth);
                String text = parser.getText();
                if (text == null)
                    break;
                txt.append(text);
            } else {
                break;
            }
        }
        return txt.toString();
    }

    /**
     * Parses a presence element and its status, priority, show, error and properties children,
     * stopping at the closing "presence" tag.
     */
    public static Presence parsePresence(XmlPullParser parser) throws Exception {
        // Parse type.
        Presence.Type type = Presence.Type.available;
        String typeString = parser.getAttributeValue("", "type");
        if (typeString != null && !typeString.equals("")) {
            try {
                type = Presence.Type.valueOf(typeString);
            } catch (IllegalArgumentException iae) {
                System.err.println("Found invalid presence type " + typeString);
            }
        }
        Presence presence = new Presence(type);

        presence.setTo(parser.getAttributeValue("", "to"));
        presence.setFrom(parser.getAttributeValue("", "from"));

        // askmessage and name are decoded only when present and non-empty, so the packet keeps its
        // defaults otherwise.
        String os = parser.getAttributeValue("", "askmessage");
        if (os != null && !os.equals("")) {
            presence.setAskMessage(StringUtils.decode(os));
        }

        os = parser.getAttributeValue("", "name");
        if (os != null && !os.equals("")) {
            presence.setName(StringUtils.decode(os));
        }

        presence.setAvatar(parser.getAttributeValue("", "avatar"));
        presence.setTimestamp(parser.getAttributeValue("", "stamp"));

        String id = parser.getAttributeValue("", "id");
        presence.setPacketId((id == null) ? "ID_NOT_AVAILABLE" : id);

        // Parse language.
        String xmlLang = getXmlLang(parser);

        // A blank or missing xml:lang leaves the presence language unset; unlike messages, no
        // default is substituted.
        if (xmlLang != null && !"".equals(xmlLang.trim()))
            presence.setLanguage(xmlLang);

        presence.setPacketId((id == null) ? "ID_NOT_AVAILABLE" : id);

        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elemName = parser.getName();
                String ns = parser.getNamespace();

                if (elemName.equals("status")) {
                    presence.setStatus(parser.nextText());
                } else if (elemName.equals("priority")) {
                    // NumberFormatException is a subclass of IllegalArgumentException, so the
                    // first catch must come first. Unparseable text leaves the priority unchanged,
                    // while any other IllegalArgumentException raised by setPriority resets it to
                    // 0.
                    try {
                        presence.setPriority(Integer.parseInt(parser.nextText()));
                    } catch (NumberFormatException nfe) {
                    } catch (IllegalArgumentException iae) {
                        presence.setPriority(0);
                    }
                } else if (elemName.equals("show")) {
                    // An unknown show value is reported and ignored, keeping the mode the Presence
                    // was built with.
                    String modeText = parser.nextText();
                    try {
                        presence.setMode(Presence.Mode.valueOf(modeText));
                    } catch (IllegalArgumentException iae) {
                        System.err.println("Found invalid presence mode " + modeText);
                    }
                } else if (elemName.equals("error")) {
                    presence.setError(PacketParser.parseError(parser));
                } else if (elemName.equals("properties")
                        && ns.equals("wemeet")) {
                    // Unlike messages, properties are applied as soon as they are read, so a later
                    // properties block overwrites same-named values.
                    Map<String, Object> properties = PacketParser.parseProperties(parser);
                    for (String name : properties.keySet()) {
                        presence.setProperty(name, properties.get(name));
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("presence")) {
                    done = true;
                }
            }
        }
        return presence;
    }

    /**
     * Reads IQ attributes, then dispatches the first recognised child by element name plus
     * namespace to a specific parser. A get or set with no recognised child is answered on the
     * connection with a feature-not-implemented error and yields null. Any other unrecognised IQ
     * becomes an empty Iq.
     */
    public static Iq parseIq(XmlPullParser parser, PacketSink connection) throws Exception {
        String id = parser.getAttributeValue("", "id");
        String to = parser.getAttributeValue("", "to");
        String from = parser.getAttributeValue("", "from");
        String typeString = parser.getAttributeValue("", "type");
        Iq.Type type = Iq.Type.fromString(typeString);

        JvmError error = null;
        Iq iq = null;

        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elemName = parser.getName();
                String namespace = parser.getNamespace();

                // The error child is kept aside and attached at the end, so it survives whichever
                // child parser builds the Iq.
                if (elemName.equals("error")) {
                    error = PacketParser.parseError(parser);
                } else if (elemName.equals("query")
                        && namespace.equals("jabber:iq:roster")) {
                    Logger.logInfo("--> parse roster begin");
                    // Roster queries are parsed with contact type 1, which parseRoster stores on
                    // the packet unchanged.
                    iq = PacketParser.parseRoster(1, parser);
                } else if (elemName.equals("query")
                        && namespace.equals("wo:g:list")) {
                    iq = PacketParser.parseGroupList(parser);
                } else if (elemName.equals("query")
                        && namespace.equals("wo:gm:list")) {
                    iq = PacketParser.parseGroupMembers(parser);
                } else if (elemName.equals("pong")
                        && namespace.equals("urn:xmpp:pong")) {
                    // Pong does not consume its subtree; its end tag reaches this loop and is
                    // ignored, since only "iq" ends it.
                    iq = PacketParser.parsePong(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // The other child parsers stop on their own "query" end tag, so this loop only
                // needs the iq close.
                if (parser.getName().equals("iq")) {
                    done = true;
                }
            }
        }
        if (iq == null) {
            // Unhandled get/set requests are answered with an error reply
            if ((Iq.Type.GET == type) || (Iq.Type.SET == type)) {
                iq = new Iq() {
                    @Override
                    public String getChildElementXml() {
                        return null;
                    }
                };
                iq.setPacketId(id);
                iq.setTo(from);
                iq.setFrom(to);
                iq.setType(Iq.Type.ERROR);
                iq.setError(new JvmError(JvmError.Condition.FEATURE_NOT_IMPLEMENTED));
                connection.sendPacket(iq);
                return null;
            } else {
                iq = new Iq() {
                    @Override
                    public String getChildElementXml() {
                        return null;
                    }
                };
            }
        }
        // These envelope values are applied last and override anything the child parser may have
        // set on the Iq.
        iq.setPacketId(id);
        iq.setTo(to);
        iq.setFrom(from);
        iq.setType(type);
        iq.setError(error);
        return iq;
    }

    /**
     * Expects the parser on the pong start tag and reads only its stamp attribute; a missing or
     * empty stamp leaves the Pong default.
     */
    private static Pong parsePong(XmlPullParser parser) throws Exception {
        Pong pong = new Pong();
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("pong")) {
            String stamp = parser.getAttributeValue("", "stamp");
            if (stamp != null && !stamp.equals("")) {
                pong.setStamp(Long.parseLong(stamp));
            }
        }

        return pong;
    }

    /**
     * Builds a group list from a "wo:g:list" query. Entered on the query start tag, so the first
     * pass reads the "gver" version before advancing. Section tags set a type that carries over to
     * later items, and each item is added when its end tag arrives.
     */
    private static GroupList parseGroupList(XmlPullParser parser) throws Exception {
        GroupList list = new GroupList();
        boolean done = false;
        GroupItem groupItem = null;
        GroupItem.Type groupType = GroupItem.Type.organize;

        while (!done) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("query")) {
                list.setVersion(parser.getAttributeValue(null, "gver"));
            }
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("private")) {
                    // "private" sections mark following items as family and "public" sections as
                    // organize, until another section tag or a t attribute changes it.
                    groupType = GroupItem.Type.family;
                } else if (parser.getName().equals("public")) {
                    groupType = GroupItem.Type.organize;
                } else if (parser.getName().equals("item")) {
                    groupItem = new GroupItem();
                    String gid = parser.getAttributeValue("", "gid");
                    String n = StringUtils.decode(parser.getAttributeValue("", "n"));
                    String avatar = parser.getAttributeValue("", "avatar");
                    String cnt = parser.getAttributeValue("", "cnt");
                    String curCnt = parser.getAttributeValue("", "curcnt");
                    String ct = parser.getAttributeValue("", "ct");
                    String version = parser.getAttributeValue("", "mver");
                    GroupItem.Status status = GroupItem.Status.fromString(parser.getAttributeValue("", "s"));

                    // The t attribute also updates the carried-over type. For example, t="2" makes
                    // this item talk, and a following item without t inside the same section stays
                    // talk.
                    String t = parser.getAttributeValue("", "t");
                    if (t != null) {
                        groupType = t.equals("2") ? GroupItem.Type.talk
                                : GroupItem.Type.organize;
                    }

                    groupItem.setGroupId(gid);
                    groupItem.setName(n);
                    groupItem.setAvatar(avatar);
                    groupItem.setCount(cnt);
                    groupItem.setType(groupType);
                    groupItem.setCurrentCount(curCnt);
                    groupItem.setCreateTime(ct);
                    groupItem.setMemberVersion(version);
                    groupItem.setStatus(status);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Adding on the end tag means an item is only kept once fully closed; groupItem is
                // not cleared afterwards.
                if (parser.getName().equals("item")) {
                    if (groupItem != null)
                        list.addItem(groupItem);
                }
                if (parser.getName().equals("query")) {
                    done = true;
                }
            }
        }
        return list;
    }

    /**
     * Builds group members from a "wo:gm:list" query, reading its "mver" version on the first
     * pass. One member item is created per "item" start tag and added on its end tag.
     */
    private static GroupMembers parseGroupMembers(XmlPullParser parser) throws Exception {
        GroupMembers members = new GroupMembers();
        boolean done = false;
        GroupMemberItem memberItem = null;
        while (!done) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("query")) {
                members.setVersion(parser.getAttributeValue(null, "mver"));
            }
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("item")) {
                    String n = parser.getAttributeValue("", "n");
                    String uid = parser.getAttributeValue("", "uid");
                    String tel = parser.getAttributeValue("", "tel");
                    String r = parser.getAttributeValue("", "r");
                    String sex = parser.getAttributeValue("", "sex");
                    // Display name and remark are decoded, while n, uid, tel, r and sex are stored
                    // as received.
                    String uname = StringUtils.decode(parser.getAttributeValue("", "uname"));
                    String rmk = StringUtils.decode(parser.getAttributeValue("", "rmk"));
                    GroupMemberItem.Status status = GroupMemberItem.Status.fromString(parser.getAttributeValue("", "s"));
                    String avatar = parser.getAttributeValue("", "avatar");

                    memberItem = new GroupMemberItem(status, r, uid, n, avatar,
                            tel, uname, rmk, sex);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("item")) {
                    // Adds whatever member was last built, so the item count equals the number of
                    // closing "item" tags.
                    members.addItem(memberItem);
                }
                if (parser.getName().equals("query")) {
                    done = true;
                }
            }
        }

        return members;
    }

    /**
     * Builds a roster from a "jabber:iq:roster" query. The version comes from the query's "ver"
     * attribute on the first pass. Each item collects its group children until its end tag adds
     * it, and the loop ends at the closing "query".
     */
    private static RosterPacket parseRoster(int contact, XmlPullParser parser) throws Exception {
        RosterPacket roster = new RosterPacket();
        roster.setContactType(contact);
        boolean done = false;
        RosterPacket.Item item = null;
        while (!done) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("query")) {
                roster.setVersion(parser.getAttributeValue(null, "ver"));
            }
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("item")) {
                    String uid = parser.getAttributeValue("", "uid");
                    // The "name" attribute is stored as the remark and "uname" as the user name,
                    // both decoded.
                    String rmk = StringUtils.decode(parser.getAttributeValue("", "name"));
                    String telephone = parser.getAttributeValue("", "telephone");
                    String uname = StringUtils.decode(parser.getAttributeValue("", "uname"));
                    String avatar = parser.getAttributeValue("", "avatar");
                    String perm = parser.getAttributeValue("", "perm");

                    item = new RosterPacket.Item(uid, rmk, telephone, uname, avatar, perm);
                    item.setItemStatus(RosterPacket.ItemStatus.fromString(parser.getAttributeValue("", "ask")));

                    // A missing subscription is treated as "none". A value that is not an ItemType
                    // constant name makes valueOf throw and aborts the roster parse.
                    String subscription = parser.getAttributeValue("", "subscription");
                    if (subscription == null)
                        subscription = "none";
                    item.setItemType(RosterPacket.ItemType.valueOf(subscription));
                }
                // Group children attach to the most recent item; blank names are dropped so no
                // empty group entries appear.
                if (parser.getName().equals("group") && item != null) {
                    String groupName = parser.nextText();
                    if (groupName != null && groupName.trim().length() > 0) {
                        item.addGroupName(groupName);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("item")) {
                    roster.addItem(item);
                }
                if (parser.getName().equals("query")) {
                    done = true;
                }
            }
        }

        Logger.logInfo("-->current roster count:" + roster.getItemCount());

        return roster;
    }

    /**
     * Reads "property" children until the closing "properties" tag. Each yields a name and a
     * value, converted according to the value's type attribute. A property is stored only when
     * both name and converted value are non-null, so unknown types, failed object reads and
     * missing names are silently skipped.
     */
    public static Map<String, Object> parseProperties(XmlPullParser parser) throws Exception {
        Map<String, Object> properties = new HashMap<String, Object>();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("property")) {
                // Parse a property
                boolean done = false;
                String name = null;
                String valueText = null;
                String valueType = null;
                Object value = null;
                while (!done) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        String elemName = parser.getName();
                        if (elemName.equals("name")) {
                            name = parser.nextText();
                        } else if (elemName.equals("value")) {
                            valueType = parser.getAttributeValue("", "type");
                            valueText = parser.nextText();
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        String elemName = parser.getName();
                        if (elemName.equals("property")) {
                            done = true;
                        }
                    }
                }
                // Numeric conversions use the boxed valueOf methods, so a malformed number throws
                // NumberFormatException out of the whole parse, whereas "boolean" maps any text
                // other than "true" (ignoring case) to false.
                if ("integer".equals(valueType)) {
                    value = Integer.valueOf(valueText);
                } else if ("long".equals(valueType)) {
                    value = Long.valueOf(valueText);
                } else if ("float".equals(valueType)) {
                    value = Float.valueOf(valueText);
                } else if ("double".equals(valueType)) {
                    value = Double.valueOf(valueText);
                } else if ("boolean".equals(valueType)) {
                    value = Boolean.valueOf(valueText);
                } else if ("string".equals(valueType)) {
                    value = valueText;
                } else if ("java-object".equals(valueType)) {
                    try {
                        byte[] bytes = StringUtils.decodeBytes(valueText);

                        ObjectInputStream in = new ObjectInputStream(
                                new ByteArrayInputStream(bytes)) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc)
                                    throws IOException, ClassNotFoundException {
                                // Checked for every class descriptor in the stream, including
                                // nested field types, so one disallowed class rejects the whole
                                // object.
                                if (!isAllowedClass(desc.getName())) {
                                    throw new InvalidClassException(desc.getName(), "Class not allowed");
                                }
                                return super.resolveClass(desc);
                            }

                            @Override
                            protected Class<?> resolveProxyClass(String[] interfaces)
                                    throws IOException, ClassNotFoundException {
                                throw new InvalidClassException("Proxy classes not allowed");
                            }
                        };
                        value = in.readObject();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (name != null && value != null) {
                    properties.put(name, value);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("properties")) {
                    break;
                }
            }
        }
        return properties;
    }

    /**
     * Accepts a serialized class name by package prefix. Leading '[' array markers are stripped
     * first. A primitive array such as "[I" is accepted at once. For an object array, the 'L'
     * after the brackets is removed, so "[Ljava.lang.String;" is checked as "java.lang.String;"
     * and passes. The invoke and reflect packages are refused even though they start with
     * "java.lang.".
     */
    private static boolean isAllowedClass(String name) {
        int i = 0;
        while (i < name.length() && name.charAt(i) == '[') {
            i++;
        }
        if (i > 0) {
            if (i >= name.length() || name.charAt(i) != 'L') {
                return true;
            }
            name = name.substring(i + 1);
        }
        if (name.startsWith("java.lang.invoke.") || name.startsWith("java.lang.reflect.")) {
            return false;
        }
        // Only java.lang, java.util and java.math names pass; anything else, for example
        // "[[Lcom.example.Foo;", returns false.
        return name.startsWith("java.lang.") || name.startsWith("java.util.")
                || name.startsWith("java.math.");
    }

    /**
     * The condition becomes the name of the last child element inside "failure"; with no children
     * it stays null.
     */
    public static SaslFailure parseSaslFailure(XmlPullParser parser) throws Exception {
        String condition = null;
        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                if (!parser.getName()
                        .equals("failure")) {
                    condition = parser.getName();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("failure")) {
                    done = true;
                }
            }
        }

        return new SaslFailure(condition);
    }

    /**
     * Parses a stream error. The start depth is recorded so reading ends at this element's own end
     * tag, even when children close earlier. Only children in the XMPP streams namespace count:
     * "text" supplies the message and any other name becomes the condition.
     */
    public static StreamError parseStreamError(XmlPullParser parser)
            throws IOException, XmlPullParserException {

        String errorRes = null;

        String errorText = null;

        int errorDepth = parser.getDepth();
        String errorNamespace = "urn:ietf:params:xml:ns:xmpp-streams";
        boolean done = false;
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {

                if (errorNamespace.equals(parser.getNamespace())) {
                    String name = parser.getName();
                    // A non-empty "text" element is read by advancing one event and taking its
                    // text. An empty "text" element falls to the else branch and is recorded as
                    // the condition name.
                    if (name.equals("text") && !parser.isEmptyElementTag()) {
                        parser.next();
                        errorText = parser.getText();
                    } else {
                        errorRes = name;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (errorDepth == parser.getDepth()) {
                    done = true;
                }
            }
        }

        int code = 0;
        // Only a "conflict" condition maps to code 409; every other condition, or none, gives 0.
        if (errorRes != null && errorRes.equals("conflict")) {
            code = 409;
        } else {
            code = 0;
        }
        return new StreamError(code, errorRes, errorText);
    }

    /**
     * Parses a stanza error, consuming through its closing "error" tag. The code defaults to -1
     * and the type to CANCEL; a code attribute that is not an integer makes Integer.parseInt
     * throw. The condition is any child in the stanza-error namespace, and "text" supplies the
     * message regardless of namespace.
     */
    public static JvmError parseError(XmlPullParser parser)
            throws Exception {
        String errorCode = "-1";
        String errorText = null;
        String errorRes = null;
        String errorType = null;
        String errorTypeNamespace = "urn:ietf:params:xml:ns:xmpp-stanzas";

        // Scanning attribute names only decides whether to look up "code" and "type"; the values
        // are then fetched by name.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // Get the error code.
            if (parser.getAttributeName(i).equals("code")) {
                errorCode = parser.getAttributeValue("", "code");
            }
            // Parse the error type.
            if (parser.getAttributeName(i).equals("type")) {
                errorType = parser.getAttributeValue("", "type");
            }
        }
        // Parse the text and condition tags
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("text")) {
                    errorText = parser.nextText();
                } else {
                    // The condition is the element in the stanza error namespace
                    String elementName = parser.getName();
                    if (errorTypeNamespace.equals(parser.getNamespace())) {
                        errorRes = elementName;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("error")) {
                    done = true;
                }
            }
        }

        // Parse the error type.
        JvmError.Type type = JvmError.Type.CANCEL;
        try {
            if (errorType != null) {
                // Matching is case-insensitive through upper-casing, so type="modify" maps to
                // MODIFY. An unknown type is printed and CANCEL is kept.
                type = JvmError.Type.valueOf(errorType.toUpperCase());
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return new JvmError(Integer.parseInt(errorCode), type, errorRes, errorText);
    }

    /**
     * Finds the xml:lang attribute whether the parser reports it as the literal name "xml:lang" or
     * as "lang" with prefix "xml". Returns the first match, or null when the tag has none.
     */
    private static String getXmlLang(XmlPullParser parser) {
        String answer = null;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);

            if ("xml:lang".equals(attributeName)
                    || ("lang".equals(attributeName) && "xml".equals(parser
                    .getAttributePrefix(i)))) {
                answer = parser.getAttributeValue(i);

                break;
            }
        }

        return answer;
    }
}
