/*
 * Part of the local stand-in for the app's backend (stubs/server, test scope only): the story
 * feed (qiniu-style upload credentials and the form/chunk upload the qiniu SDK speaks, feeds,
 * comments, visits, channels, promotion) with notify_feed* pushes to friends.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.BackendServer.Account;
import stubserver.BackendServer.Fail;
import stubserver.BackendServer.Feed;
import stubserver.BackendServer.Req;

final class StoryRoutes {

    private StoryRoutes() {
    }

    static void register(final BackendServer s) {
        s.route("/v1/story/config", r -> Json.obj("domain", s.fileHost + "/qiniu/file/",
                "pic_thumbnail", "?imageView2/2/w/(W)/h/(H)/interlace/1/q/100", "pic_watermark", "",
                "video_thumbnail", "?vframe/jpg/offset/1/w/(W)/h/(H)", "version", "1"));
        s.route("/qiniu/upload_document", r -> {
            Account me = r.me();
            String key = "s" + me.uid + "x" + s.nextSeq();
            s.uploadKeys.put(key, me.uid + ":" + r.opt("type", "0"));
            // The qiniu SDK reads the bucket from the token's policy: "ak:sign:base64url(policy)".
            String policy = "{\"scope\":\"story:" + key + "\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
            String token = "local:" + BackendServer.md5(key.getBytes(BackendServer.UTF8)) + ":"
                    + java.util.Base64.getUrlEncoder().encodeToString(policy.getBytes(BackendServer.UTF8));
            return Json.obj("key", key, "uptoken", token);
        });
        // qiniu form upload: POST / with token, key, file and x:* fields
        s.route("/", r -> {
            byte[] data = r.uploads.get("file");
            if (data == null) {
                throw new Fail(-1002, "missing file");
            }
            return publish(s, r.get("key"), data, r.params);
        });
        // qiniu chunked upload: mkblk/bput collect the blocks, mkfile joins them
        s.route("/qiniu/chunk", r -> chunk(s, r));

        s.route("/v1/story/qiniu_forward", r -> {
            Account me = r.me();
            String from = r.get("forward");
            Feed orig = s.feeds.get(from);
            String fkey = orig != null ? orig.fkey : from;
            if (!s.files.containsKey(fkey)) {
                throw new Fail(-1002, "nothing to forward");
            }
            Feed f = newFeed(s, me.uid, fkey, orig == null ? 0 : orig.type, orig == null ? 3 : orig.ttl);
            if (orig != null) {
                f.width = orig.width;
                f.height = orig.height;
            }
            return feedJson(s, f, false);
        });
        s.route("/v1/story/list", r -> {
            Account me = r.me();
            long uid = r.num("uid");
            if (uid != me.uid && !s.friends(me, uid)) {
                return new ArrayList<Object>();
            }
            return feedList(s, Collections.singleton(uid), 0);
        });
        s.route("/v1/story/my_list", r -> {
            Account me = r.me();
            Set<Long> authors = new HashSet<Long>();
            authors.add(me.uid);
            for (BackendServer.RosterItem i : me.roster.values()) {
                if (i.subscription.equals("both")) {
                    authors.add(i.uid);
                }
            }
            return feedList(s, authors, Long.parseLong(r.opt("updated_at", "0").replace("null", "0")));
        });
        s.route("/v1/story/info", r -> {
            Account me = r.me();
            Feed f = readable(s, me, r.get("story_id"));
            return feedJson(s, f, true);
        });
        s.route("/v1/story/delete", r -> {
            Account me = r.me();
            Feed f = feed(s, r.get("story_id"));
            if (f.uid != me.uid) {
                throw new Fail(-1002, "not your story");
            }
            s.feeds.remove(f.id);
            for (long friend : friendsOf(s, me)) {
                s.notifyUser(friend, "notify_feed_remove", s.userJid(me.uid), feedInfo(s, me, f, null), me.uid);
            }
            return Json.obj();
        });
        s.route("/v1/story/comment", r -> {
            Account me = r.me();
            Feed f = readable(s, me, r.get("story_id"));
            String content = r.get("content");
            long now = System.currentTimeMillis();
            Map<String, Object> c = Json.obj("comment_id", String.valueOf(s.nextSeq()), "story_id", f.id,
                    "content", content, "uid", me.uid, "nickname", me.nickname,
                    "avatar", me.avatar == null ? "" : me.avatar, "created_at", now, "updated_at", now);
            String reply = r.opt("reply_uid", null);
            if (reply != null) {
                s.account(Long.parseLong(reply));
                c.put("reply_uid", reply);
            }
            f.comments.add(c);
            f.updated = now;
            String cid = (String) c.get("comment_id");
            if (f.uid != me.uid) {
                s.notifyUser(f.uid, "notify_feed_comment", s.userJid(me.uid), feedInfo(s, me, f, cid), me.uid);
            }
            if (reply != null && Long.parseLong(reply) != me.uid && Long.parseLong(reply) != f.uid) {
                s.notifyUser(Long.parseLong(reply), "notify_feed_comment_reply", s.userJid(me.uid),
                        feedInfo(s, me, f, cid), me.uid);
            }
            return c;
        });
        s.route("/v1/story/comment/delete", r -> {
            Account me = r.me();
            String cid = r.get("comment_id");
            for (Feed f : s.feeds.values()) {
                for (Iterator<Map<String, Object>> it = f.comments.iterator(); it.hasNext(); ) {
                    Map<String, Object> c = it.next();
                    if (cid.equals(c.get("comment_id"))) {
                        if (((Long) c.get("uid")) != me.uid && f.uid != me.uid) {
                            throw new Fail(-1002, "not your comment");
                        }
                        it.remove();
                        f.updated = System.currentTimeMillis();
                        if (f.uid != me.uid) {
                            s.notifyUser(f.uid, "notify_feed_comment_remove", s.userJid(me.uid),
                                    feedInfo(s, me, f, cid), me.uid);
                        }
                        return Json.obj();
                    }
                }
            }
            throw new Fail(-1002, "no such comment");
        });
        s.route("/v1/story/comment_list", r -> {
            Account me = r.me();
            Feed f = readable(s, me, r.get("story_id"));
            return after(f.comments, Long.parseLong(r.opt("updated_at", "0")));
        });
        s.route("/v1/story/visit", r -> {
            Account me = r.me();
            Feed f = readable(s, me, r.get("story_id"));
            long now = System.currentTimeMillis();
            for (Map<String, Object> v : f.visits) {
                if (v.get("uid").equals(me.uid)) {
                    v.put("updated_at", now);
                    return v;
                }
            }
            Map<String, Object> v = Json.obj("id", String.valueOf(s.nextSeq()), "story_id", f.id, "uid", me.uid,
                    "nickname", me.nickname, "avatar", me.avatar == null ? "" : me.avatar,
                    "created_at", now, "updated_at", now);
            f.visits.add(v);
            v.put("views_count", f.visits.size());
            return v;
        });
        s.route("/v1/story/visit_list", r -> {
            Account me = r.me();
            Feed f = readable(s, me, r.get("story_id"));
            return after(f.visits, Long.parseLong(r.opt("updated_at", "0")));
        });
        s.route("/v1/story/channel", r -> {
            r.me();
            long since = Long.parseLong(r.opt("timestamp", "0"));
            List<Object> out = new ArrayList<Object>();
            // hot channels are the system accounts' stories
            for (long uid : s.systemAccounts.keySet()) {
                List<Object> list = feedList(s, Collections.singleton(uid), since);
                if (!list.isEmpty()) {
                    out.add(Json.obj("uid", uid, "story_list", list));
                }
            }
            return out;
        });
        s.route("/v1/user/get_system_user_list", r -> {
            r.me();
            long since = Long.parseLong(r.opt("timestamp", "0"));
            List<Object> out = new ArrayList<Object>();
            for (Map.Entry<Long, Long> e : s.systemAccounts.entrySet()) {
                if (e.getValue() > since) {
                    Account a = s.accounts.get(e.getKey());
                    String avatar = a.avatar == null ? "" : a.avatar;
                    // type 1 / state 0: a channel shown on the story page
                    out.add(Json.obj("uid", String.valueOf(a.uid), "type", "1", "state", 0, "nickname", a.nickname,
                            "avatar1", avatar, "avatar2", avatar, "timestamp", String.valueOf(e.getValue())));
                }
            }
            return out;
        });
        s.route("/v1/story/promote_rank", r -> {
            r.me();
            List<Object> out = new ArrayList<Object>();
            int rank = 0;
            for (long uid : rankedAuthors(s)) {
                Account a = s.accounts.get(uid);
                out.add(Json.obj("uid", uid, "nickname", a.nickname, "avatar", a.avatar == null ? "" : a.avatar,
                        "rank", ++rank, "status", 1, "time", String.valueOf(System.currentTimeMillis())));
            }
            return out;
        });
        s.route("/v1/story/promote_story", r -> {
            r.me();
            // users and timestamp are parallel lists ("5,9," and "t5,t9,"): each user's stories after its time
            String[] users = r.get("users").split("[,;\\s]+");
            String[] times = r.opt("timestamp", "").split("[,;\\s]+");
            List<Object> out = new ArrayList<Object>();
            for (int i = 0; i < users.length; i++) {
                if (!users[i].isEmpty()) {
                    long since = i < times.length && !times[i].isEmpty() ? Long.parseLong(times[i]) : 0;
                    out.addAll(feedList(s, Collections.singleton(Long.parseLong(users[i])), since));
                }
            }
            return out;
        });
    }

    private static Object publish(BackendServer s, String key, byte[] data, Map<String, String> p) throws Fail {
        String owner = s.uploadKeys.remove(key);
        if (owner == null) {
            throw new Fail(-1001, "bad upload token");
        }
        long uid = Long.parseLong(owner.substring(0, owner.indexOf(':')));
        int type = Integer.parseInt(p.containsKey("x:type") ? p.get("x:type") : owner.substring(owner.indexOf(':') + 1));
        s.files.put(key, data);
        Feed f = newFeed(s, uid, key, type, Integer.parseInt(p.containsKey("x:ttl") ? p.get("x:ttl") : "3"));
        return Json.write(Json.obj("code", 0, "msg", "ok", "data", feedJson(s, f, false))).getBytes(BackendServer.UTF8);
    }

    private static Object chunk(BackendServer s, Req r) throws Fail {
        String[] parts = r.path.split("/");
        byte[] body = r.body;
        if (parts[1].equals("mkblk") || parts[1].equals("bput")) {
            String ctx = parts[1].equals("mkblk") ? "c" + s.nextSeq() : parts[2];
            List<Map<String, Object>> blocks = s.chunks.get(ctx);
            if (blocks == null) {
                blocks = new ArrayList<Map<String, Object>>();
                s.chunks.put(ctx, blocks);
            }
            blocks.add(Json.obj("data", body));
            long size = 0;
            for (Map<String, Object> b : blocks) {
                size += ((byte[]) b.get("data")).length;
            }
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(body);
            return Json.write(Json.obj("ctx", ctx, "checksum", "", "crc32", crc.getValue(), "offset", size))
                    .getBytes(BackendServer.UTF8);
        }
        // /mkfile/<size>/key/<base64url key>[/x:name/<base64url value>]...; body = ctx list
        String key = null;
        Map<String, String> p = new java.util.HashMap<String, String>();
        for (int i = 3; i + 1 < parts.length; i += 2) {
            String v = new String(java.util.Base64.getUrlDecoder().decode(parts[i + 1]), BackendServer.UTF8);
            if (parts[i].equals("key")) {
                key = v;
            } else {
                p.put(parts[i], v);
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (String ctx : new String(body, BackendServer.UTF8).split(",")) {
            List<Map<String, Object>> blocks = s.chunks.remove(ctx.trim());
            if (blocks == null) {
                throw new Fail(-1002, "unknown block " + ctx);
            }
            for (Map<String, Object> b : blocks) {
                byte[] d = (byte[]) b.get("data");
                all.write(d, 0, d.length);
            }
        }
        if (key == null) {
            throw new Fail(-1002, "missing key");
        }
        return publish(s, key, all.toByteArray(), p);
    }

    private static Feed newFeed(BackendServer s, long uid, String fkey, int type, int ttl) {
        Feed f = new Feed();
        f.id = String.valueOf(s.nextSeq());
        f.uid = uid;
        f.fkey = fkey;
        f.type = type;
        f.ttl = ttl;
        f.created = System.currentTimeMillis();
        f.updated = f.created;
        s.feeds.put(f.id, f);
        Account a = s.accounts.get(uid);
        for (long friend : friendsOf(s, a)) {
            s.notifyUser(friend, "notify_feed", s.userJid(uid), feedInfo(s, a, f, null), uid);
        }
        return f;
    }

    private static Xml feedInfo(BackendServer s, Account a, Feed f, String commentId) {
        return new Xml("info").attr("fid", f.id).attr("commentid", commentId).attr("uid", a.uid)
                .attr("nick", BackendServer.enc(a.nickname)).attr("avatar", a.avatar);
    }

    static List<Long> friendsOf(BackendServer s, Account a) {
        List<Long> out = new ArrayList<Long>();
        for (BackendServer.RosterItem i : a.roster.values()) {
            if (i.subscription.equals("both")) {
                out.add(i.uid);
            }
        }
        return out;
    }

    private static Feed feed(BackendServer s, String id) throws Fail {
        Feed f = s.feeds.get(id);
        if (f == null) {
            throw new Fail(-1002, "no such story");
        }
        return f;
    }

    private static Feed readable(BackendServer s, Account me, String id) throws Fail {
        Feed f = feed(s, id);
        if (f.uid != me.uid && !s.friends(me, f.uid)) {
            throw new Fail(-1002, "story not visible");
        }
        return f;
    }

    private static Map<String, Object> feedJson(BackendServer s, Feed f, boolean full) {
        Account a = s.accounts.get(f.uid);
        Map<String, Object> m = Json.obj("story_id", f.id, "uid", f.uid,
                "author", Json.obj("uid", a.uid, "nickname", a.nickname, "avatar", a.avatar == null ? "" : a.avatar),
                "media", Json.obj("id", f.fkey, "fkey", f.fkey, "type", f.type, "ttl", f.ttl,
                        "origin_width", f.width, "origin_height", f.height),
                "created_at", f.created, "updated_at", f.updated,
                "comment_number", f.comments.size(), "visit_number", f.visits.size());
        if (full) {
            m.put("comments", f.comments);
            m.put("views", f.visits);
        }
        return m;
    }

    private static List<Object> feedList(BackendServer s, Set<Long> authors, long since) {
        List<Object> out = new ArrayList<Object>();
        for (Feed f : s.feeds.values()) {
            if (authors.contains(f.uid) && f.updated > since) {
                out.add(feedJson(s, f, false));
            }
        }
        return out;
    }

    private static List<Object> after(List<Map<String, Object>> items, long since) {
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> m : items) {
            if ((Long) m.get("updated_at") > since) {
                out.add(m);
            }
        }
        return out;
    }

    /** Authors ordered by the visits their stories have received, most first. */
    private static List<Long> rankedAuthors(final BackendServer s) {
        final Map<Long, Integer> visits = new java.util.HashMap<Long, Integer>();
        for (Feed f : s.feeds.values()) {
            Integer v = visits.get(f.uid);
            visits.put(f.uid, (v == null ? 0 : v) + f.visits.size());
        }
        List<Long> out = new ArrayList<Long>(visits.keySet());
        Collections.sort(out, new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                return visits.get(b) - visits.get(a);
            }
        });
        return out;
    }
}
