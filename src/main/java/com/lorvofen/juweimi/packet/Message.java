/*
 * Models a chat or group chat message and writes it as a message element. Type, mode and a
 * positive stamp become attributes. Subjects and bodies are kept per language in insertion order,
 * followed by the optional thread, the offline delay marker and the group sender. Last comes one
 * info element built from the burn flag, the info stamp and the content object that matches the
 * mode. The nested content classes only hold values: appendInfo reads just the one the mode
 * selects, so a content set for another mode is kept but never written.
 */
package com.lorvofen.juweimi.packet;

import com.lorvofen.juweimi.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A chat or group chat message. The mode tells what it carries: text in the body, or media,
 * location and emoticon data in an info element; group messages name their sender in a from
 * element.
 */
public class Message extends Packet {

    public enum Type {
        normal, chat, groupchat, error;

        /** Unknown or missing values give normal. */
        public static Type fromString(String type) {
            if (type == null) {
                return normal;
            }
            try {
                // valueOf is case-sensitive, so "Chat" falls back to normal just like an unknown
                // value.
                return valueOf(type);
            } catch (IllegalArgumentException e) {
                return normal;
            }
        }
    }

    /** Stored as ordinals. */
    public enum Mode {
        /**
         * Inserting or reordering constants shifts the ordinal of every constant after the change.
         */
        text, audio, photo, video, location, show, emoticon, screenshot, invite, asktel, event;

        /** Unknown or missing values give text. */
        public static Mode fromString(String mode) {
            if (mode == null) {
                return text;
            }
            try {
                // This is case-sensitive as well: "Photo" gives text.
                return valueOf(mode);
            } catch (IllegalArgumentException e) {
                return text;
            }
        }
    }

    private Type type = Type.normal;
    private Mode mode = Mode.text;
    /**
     * 0 means unset; toXML leaves the stamp attribute out unless it is positive.
     */
    private long stamp;
    /**
     * Only the value 1 is written, as flag="burn"; any other value writes nothing.
     */
    private int flag;
    private boolean delayed;
    private String thread;
    /**
     * Sent as the stamp attribute of the info element, separate from the message's own stamp.
     */
    private String infoStamp;
    private MessageSender sender;
    /**
     * Keyed by language. LinkedHashMap keeps insertion order, which sets both the order in the XML
     * and which body getBody falls back to.
     */
    private final Map<String, String> bodies = new LinkedHashMap<String, String>();
    private final Map<String, String> subjects = new LinkedHashMap<String, String>();

    private AudioContent audioContent;
    private PhotoContent photoContent;
    private VideoContent videoContent;
    private LocationContent locationContent;
    private ShowContent showContent;
    private EmoticonContent emoticonContent;
    private InviteContent inviteContent;
    private AskContent askContent;

    public Message() {
    }

    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** Server time of the message in milliseconds. */
    public long getStamp() {
        return stamp;
    }

    public void setStamp(long stamp) {
        this.stamp = stamp;
    }

    /** 1 = burn after reading, 0 = normal. */
    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /** True for a message kept by the server while this user was offline. */
    public boolean isDelayed() {
        return delayed;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public String getInfoStamp() {
        return infoStamp;
    }

    public void setInfoStamp(String infoStamp) {
        this.infoStamp = infoStamp;
    }

    public MessageSender getSender() {
        return sender;
    }

    public void setSender(MessageSender sender) {
        this.sender = sender;
    }

    /** The body in the default language, else any body; null when there is none. */
    public String getBody() {
        String body = bodies.get(getDefaultLanguage());
        if (body == null && !bodies.isEmpty()) {
            // Falls back to the first body added. E.g. bodies added for "fr" and then "de", with
            // none in the default language, give the "fr" text.
            body = bodies.values().iterator().next();
        }
        return body;
    }

    public void setBody(String body) {
        // Removing first lets setBody(null) clear the default body instead of storing a null
        // value.
        bodies.remove(getDefaultLanguage());
        if (body != null) {
            bodies.put(getDefaultLanguage(), body);
        }
    }

    public String getBody(String language) {
        return bodies.get(language);
    }

    public void addBody(String language, String body) {
        // A second body for the same language replaces the first and keeps its original position.
        bodies.put(language, body);
    }

    public String getSubject(String language) {
        return subjects.get(language);
    }

    public void addSubject(String language, String subject) {
        subjects.put(language, subject);
    }

    public AudioContent getAudioContent() {
        return audioContent;
    }

    public void setAudioContent(AudioContent audioContent) {
        this.audioContent = audioContent;
    }

    public PhotoContent getPhotoContent() {
        return photoContent;
    }

    public void setPhotoContent(PhotoContent photoContent) {
        this.photoContent = photoContent;
    }

    public VideoContent getVideoContent() {
        return videoContent;
    }

    public void setVideoContent(VideoContent videoContent) {
        this.videoContent = videoContent;
    }

    public LocationContent getLocationContent() {
        return locationContent;
    }

    public void setLocationContent(LocationContent locationContent) {
        this.locationContent = locationContent;
    }

    public ShowContent getShowContent() {
        return showContent;
    }

    public void setShowContent(ShowContent showContent) {
        this.showContent = showContent;
    }

    public EmoticonContent getEmoticonContent() {
        return emoticonContent;
    }

    public void setEmoticonContent(EmoticonContent emoticonContent) {
        this.emoticonContent = emoticonContent;
    }

    public void setInviteContent(InviteContent inviteContent) {
        this.inviteContent = inviteContent;
    }

    public void setAskContent(AskContent askContent) {
        this.askContent = askContent;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<message");
        appendCommonAttributes(buf);
        attr(buf, "type", type);
        attr(buf, "mode", mode);
        attr(buf, "stamp", stamp > 0 ? String.valueOf(stamp) : null);
        buf.append('>');
        // Passed to appendText so that entries in the default language are written without
        // xml:lang.
        String defaultLanguage = getDefaultLanguage();
        for (Map.Entry<String, String> subject : subjects.entrySet()) {
            appendText(buf, "subject", subject.getKey(), defaultLanguage, subject.getValue());
        }
        for (Map.Entry<String, String> body : bodies.entrySet()) {
            appendText(buf, "body", body.getKey(), defaultLanguage, body.getValue());
        }
        element(buf, "thread", thread);
        // An empty delay element in urn:xmpp:delay; only its presence carries meaning.
        if (delayed) {
            buf.append("<delay xmlns=\"urn:xmpp:delay\"/>");
        }
        if (sender != null) {
            sender.appendXML(buf);
        }
        // The info element comes after the sender and before the extensions.
        appendInfo(buf);
        appendExtensions(buf);
        buf.append("</message>");
        return buf.toString();
    }

    private static void appendText(StringBuilder buf, String name, String language,
                                   String defaultLanguage, String text) {
        buf.append('<').append(name);
        // E.g. with default "en", a body under "de" gets xml:lang="de", while one under "en" or
        // under a null key gets none.
        if (language != null && !language.equals(defaultLanguage)) {
            attr(buf, "xml:lang", language);
        }
        // The text is escaped; the element name and the language are written as given.
        buf.append('>').append(StringUtils.escapeForXML(text)).append("</").append(name).append('>');
    }

    /** The info element: the burn flag, the content of the mode and the text it carries. */
    private void appendInfo(StringBuilder buf) {
        // Attributes gather in a separate builder, so the method can decide afterwards whether an
        // info element is needed at all.
        StringBuilder info = new StringBuilder();
        String text = null;
        if (flag == 1) {
            attr(info, "flag", "burn");
        }
        attr(info, "stamp", infoStamp);
        // Only the content of the current mode is read. With mode photo, an audioContent set on
        // the same message is ignored, and a mode without its content object adds nothing here.
        if (mode == Mode.audio && audioContent != null) {
            attr(info, "fsize", audioContent.getFileSize());
            attr(info, "fmd5", audioContent.getMd5());
            attr(info, "reclen", audioContent.getLength());
            text = audioContent.getContent();
        } else if (mode == Mode.photo && photoContent != null) {
            attr(info, "fsize", photoContent.getFileSize());
            attr(info, "fmd5", photoContent.getMd5());
            attr(info, "ttl", photoContent.getTtl());
            text = photoContent.getContent();
        } else if (mode == Mode.video && videoContent != null) {
            attr(info, "fsize", videoContent.getFileSize());
            attr(info, "fmd5", videoContent.getMd5());
            attr(info, "ttl", videoContent.getTtl());
            text = videoContent.getContent();
        } else if (mode == Mode.location && locationContent != null) {
            // The raw strings are written rather than the parsed getters, so the coordinates go
            // out exactly as they were set.
            attr(info, "lat", locationContent.latitude);
            attr(info, "lng", locationContent.longitude);
            attr(info, "add", locationContent.getAddress());
        } else if (mode == Mode.show && showContent != null) {
            attr(info, "like_num", showContent.getLikeNum());
            text = showContent.getContent();
        } else if (mode == Mode.emoticon && emoticonContent != null) {
            attr(info, "width", emoticonContent.getWidth());
            attr(info, "height", emoticonContent.getHeight());
            attr(info, "emcId", emoticonContent.getEmcId());
        } else if (mode == Mode.invite && inviteContent != null) {
            text = inviteContent.getContent();
        } else if (mode == Mode.asktel && askContent != null) {
            // asktel carries no data, but the empty text still forces an info element, written as
            // a self-closing element.
            text = "";
        }
        // No attribute and no text means no info element at all, e.g. a plain text message with
        // flag 0 and no info stamp.
        if (info.length() > 0 || text != null) {
            buf.append("<info").append(info);
            // Empty or missing text gives a self-closing element; otherwise the text is escaped as
            // element content.
            if (text == null || text.length() == 0) {
                buf.append("/>");
            } else {
                buf.append('>').append(StringUtils.escapeForXML(text)).append("</info>");
            }
        }
    }

    /** The sender of a group message and the uids it mentions. */
    public static class MessageSender {
        private String userId;
        private String avatar;
        private String name;
        private List<Long> at = new ArrayList<Long>();

        public String getUserId() {
            return userId;
        }

        /** The sender's uid as a number, 0 when missing. */
        public long getUid() {
            // Null or empty gives 0; non-numeric text throws NumberFormatException.
            return userId == null || userId.length() == 0 ? 0 : Long.parseLong(userId);
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /** The mentioned uids, empty when none. */
        public List<Long> getAt() {
            // A read-only view; changes go through setAt, which replaces the whole list.
            return Collections.unmodifiableList(at);
        }

        /** Takes the comma separated uids of the at attribute. */
        public void setAt(String value) {
            // Replaces the list rather than appending to it. E.g. " 12, 34,,56" gives [12, 34,
            // 56]: each piece is trimmed and blank ones are skipped. A non-numeric piece throws
            // NumberFormatException.
            at = new ArrayList<Long>();
            if (value != null) {
                for (String uid : value.split(",")) {
                    if (uid.trim().length() > 0) {
                        at.add(Long.valueOf(uid.trim()));
                    }
                }
            }
        }

        /**
         * A null array leaves the list empty.
         */
        public void setAt(long[] uids) {
            at = new ArrayList<Long>();
            if (uids != null) {
                for (long uid : uids) {
                    at.add(uid);
                }
            }
        }

        void appendXML(StringBuilder buf) {
            buf.append("<from");
            attr(buf, "uid", userId);
            attr(buf, "avatar", avatar);
            // Only the name passes through StringUtils.encode; uid and avatar are written as
            // stored.
            attr(buf, "name", StringUtils.encode(name));
            // The at attribute is left out when no uid is mentioned.
            if (!at.isEmpty()) {
                StringBuilder uids = new StringBuilder();
                for (Long uid : at) {
                    if (uids.length() > 0) {
                        uids.append(',');
                    }
                    // Joined by commas without spaces, e.g. [12, 34] becomes "12,34", the form
                    // setAt(String) reads back.
                    uids.append(uid);
                }
                attr(buf, "at", uids);
            }
            buf.append("/>");
        }
    }

    /** A media file: its key on the server (content), size and md5. */
    public static abstract class MediaContent {
        /**
         * For audio, photo and video, appendInfo writes content as the info text, fileSize as
         * fsize and md5 as fmd5.
         */
        private String content;
        private int fileSize;
        private String md5;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getFileSize() {
            return fileSize;
        }

        public void setFileSize(int fileSize) {
            this.fileSize = fileSize;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }
    }

    public static class AudioContent extends MediaContent {
        /**
         * Written as the reclen attribute of the info element.
         */
        private int length;

        /** Record length in seconds. */
        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }
    }

    public static class PhotoContent extends MediaContent {
        /**
         * Written as the ttl attribute of the info element.
         */
        private int ttl;

        /** Burn time in seconds, 0 for a normal photo. */
        public int getTtl() {
            return ttl;
        }

        public void setTtl(int ttl) {
            this.ttl = ttl;
        }
    }

    public static class VideoContent extends MediaContent {
        /**
         * Written as ttl on the info element, like the photo's.
         */
        private int ttl;

        public int getTtl() {
            return ttl;
        }

        public void setTtl(int ttl) {
            this.ttl = ttl;
        }
    }

    public static class LocationContent {
        /**
         * Kept as text: appendInfo writes these strings as lat and lng, while the getters parse
         * them.
         */
        private String latitude;
        private String longitude;
        private String address;

        public double getLatitude() {
            // Null or empty gives 0.0; other text that is not a number throws
            // NumberFormatException.
            return latitude == null || latitude.length() == 0 ? 0 : Double.parseDouble(latitude);
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude == null || longitude.length() == 0 ? 0 : Double.parseDouble(longitude);
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    public static class ShowContent {
        private String content;
        /**
         * Written as like_num, while content becomes the info text.
         */
        private int likeNum;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getLikeNum() {
            return likeNum;
        }

        public void setLikeNum(int likeNum) {
            this.likeNum = likeNum;
        }
    }

    public static class EmoticonContent {
        private double width;
        private double height;
        /**
         * Written as emcId, next to width and height, on the info element.
         */
        private String emcId;

        public double getWidth() {
            return width;
        }

        public void setWidth(double width) {
            this.width = width;
        }

        /**
         * Parses the attribute text, e.g. "120" gives 120.0; null or empty gives 0.0.
         */
        public void setWidth(String width) {
            this.width = width == null || width.length() == 0 ? 0 : Double.parseDouble(width);
        }

        public double getHeight() {
            return height;
        }

        public void setHeight(double height) {
            this.height = height;
        }

        public void setHeight(String height) {
            this.height = height == null || height.length() == 0 ? 0 : Double.parseDouble(height);
        }

        public String getEmcId() {
            return emcId;
        }

        public void setEmcId(String emcId) {
            this.emcId = emcId;
        }
    }

    /** The group invitation of an invite message, sent as the info text. */
    public static class InviteContent {
        /**
         * Written as the info text of an invite message.
         */
        private String content;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    /** Marks an asktel message (ask for the telephone number); it carries no data. */
    public static class AskContent {
    }
}
