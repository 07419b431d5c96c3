/*
 * Part of the local stand-in for the app's backend (stubs/server, test scope only): accounts, SMS
 * codes, profile, search, passwords, facehub ids, version check, feedback, contacts upload,
 * followers and media/avatar uploads.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import stubserver.BackendServer.Account;
import stubserver.BackendServer.Child;
import stubserver.BackendServer.Fail;
import stubserver.BackendServer.Group;
import stubserver.BackendServer.Req;

final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(final BackendServer s) {
        s.route("/v1/sms/send_reg_code", r -> {
            String tel = r.get("telephone");
            if (s.find(tel) != null) {
                throw new Fail(-2002, "already registered");
            }
            s.newSmsCode(tel);
            return Json.obj("remain", 60, "timestamp", System.currentTimeMillis() / 1000);
        });
        s.route("/v1/sms/send_forget_code", r -> {
            String tel = r.get("telephone");
            if (s.find(tel) == null) {
                throw new Fail(-2003, "no such account");
            }
            s.newSmsCode(tel);
            return Json.obj("remain", 60, "timestamp", System.currentTimeMillis() / 1000);
        });
        s.route("/v1/sms/verify_code", r -> {
            s.checkSmsCode(r.get("telephone"), r.get("vcode"));
            return Json.obj("vcode", r.get("vcode"));
        });
        s.route("/v1/user2/is_registed", r -> {
            if (s.find(r.get("username")) != null) {
                throw new Fail(-2002, "already registered");
            }
            return Json.obj();
        });
        s.route("/v1/user/register_user", r -> {
            String tel = r.get("telephone");
            if (s.find(tel) != null) {
                throw new Fail(-2002, "already registered");
            }
            s.checkSmsCode(tel, r.get("vcode"));
            s.dropSmsCode(tel);
            Account a = new Account();
            a.uid = 100000 + s.nextSeq();
            a.telephone = tel;
            a.password = r.get("password");
            a.nickname = r.opt("nickname", tel);
            a.sex = Integer.parseInt(r.opt("sex", "0"));
            a.token = s.newToken();
            a.created = System.currentTimeMillis();
            s.accounts.put(a.uid, a);
            return s.userJson(a, true);
        });
        s.route("/v1/user/login_user", r -> {
            Account a = s.find(r.get("account"));
            if (a == null) {
                throw new Fail(-2003, "no such account");
            }
            if (!a.password.equals(r.get("password"))) {
                throw new Fail(-2004, "wrong password");
            }
            return s.userJson(a, true);
        });
        s.route("/v1/user/forgetpassword", r -> {
            String tel = r.get("telephone");
            Account a = s.find(tel);
            if (a == null || !tel.equals(a.telephone)) {
                throw new Fail(-2003, "no such account");
            }
            if (!r.get("password").equals(r.get("repassword"))) {
                throw new Fail(-1002, "passwords differ");
            }
            s.checkSmsCode(tel, r.get("vcode"));
            s.dropSmsCode(tel);
            a.password = r.get("password");
            return s.userJson(a, true);
        });
        s.route("/v1/user/modifypassword", r -> {
            Account a = r.me();
            if (!a.password.equals(r.get("oldpassword"))) {
                throw new Fail(-2004, "wrong password");
            }
            a.password = r.get("password");
            return s.userJson(a, true);
        });
        s.route("/v1/user/get_userinfo", r -> {
            Account me = r.me();
            Account a = s.account(r.num("uid"));
            return s.userJson(a, a == me || s.friends(me, a.uid));
        });
        s.route("/v1/user/update_myinfo", r -> {
            Account a = r.me();
            Map<String, String> p = r.params;
            if (p.containsKey("nickname")) {
                a.nickname = r.get("nickname");
            }
            if (p.containsKey("sex")) {
                a.sex = (int) r.num("sex");
            }
            if (p.containsKey("district_id")) {
                a.districtId = (int) r.num("district_id");
            }
            if (p.containsKey("remark")) {
                a.sign = p.get("remark");
            }
            if (p.containsKey("address")) {
                a.address = p.get("address");
            }
            s.stream.rosterChanged(a);
            return Json.obj();
        });
        s.route("/v1/user/set_account", r -> {
            Account a = r.me();
            String name = r.get("username");
            Account other = s.find(name);
            if (other != null && other != a) {
                throw new Fail(-2002, "account name taken");
            }
            if (a.username != null && !a.username.equals(name)) {
                throw new Fail(-2000, "account name already set");
            }
            a.username = name;
            return s.userJson(a, true);
        });
        s.route("/v1/user/search_user", r -> {
            Account me = r.me();
            Account a = s.find(r.get("username"));
            if (a == null) {
                throw new Fail(-2003, "no such account");
            }
            return s.userJson(a, a == me || s.friends(me, a.uid));
        });
        s.route("/v1/user/facehub", r -> {
            Account a = r.me();
            return Json.obj("facehub_uid", "fh" + a.uid, "facehub_token", BackendServer.md5(("facehub" + a.token).getBytes(BackendServer.UTF8)));
        });
        s.route("/v1/user/reply_ask_telephone", r -> {
            Account me = r.me();
            Account asker = s.account(r.num("uid"));
            if ("1".equals(r.opt("ret", "0"))) {
                Xml info = new Xml("info").attr("uid", me.uid).attr("nick", BackendServer.enc(me.nickname))
                        .attr("avatar", me.avatar).attr("tel", me.telephone);
                s.notifyUser(asker.uid, "notify_asktel", s.userJid(me.uid), info, me.uid);
            }
            return s.userJson(asker, false);
        });
        s.route("/v1/check_version", r -> {
            String version = r.opt("app_version", "0");
            boolean old = BackendServer.newer(BackendServer.LATEST_VERSION, version);
            return Json.obj("timestamp", System.currentTimeMillis() / 1000, "loginflag", 1,
                    "upgrade_ver", BackendServer.LATEST_VERSION, "upgrade_level", old ? 1 : 0, "upgrade_type", 2,
                    "upgrade_url", "", "upgrade_msg", "");
        });
        s.route("/v1/feedback/report2", r -> {
            s.feedbacks.add(Json.obj("uid", r.opt("uid", "0"), "uuid", r.opt("uuid", ""),
                    "machine", r.opt("machine", ""), "content", r.get("content"), "time", System.currentTimeMillis()));
            return Json.obj();
        });
        s.route("/v1/user/operate", r -> {
            r.me();
            s.feedbacks.add(Json.obj("operate", r.get("data"), "time", System.currentTimeMillis()));
            return Json.obj();
        });
        s.route("/push/register", r -> Json.obj());
        // Red packets: no call of the app offers a share, so the check-in finds none (type 0).
        s.route("/v1/share/check_in", r -> {
            r.me();
            return Json.obj("type", 0);
        });
        s.route("/v1/packet", r -> ("<html><body><p>" + Xml.escape(r.me().nickname)
                + ": no red packet on offer</p></body></html>").getBytes(BackendServer.UTF8));
        s.route("/v1/tool/upload_contacts", r -> {
            Account me = r.me();
            List<Object> found = new ArrayList<Object>();
            try {
                Object parsed = Json.parse(s.aes(r.get("data"), Cipher.DECRYPT_MODE));
                Object list = parsed instanceof Map ? ((Map<?, ?>) parsed).get("contacts") : null;
                if (list instanceof List) {
                    for (Object o : (List<?>) list) {
                        Object tel = o instanceof Map ? ((Map<?, ?>) o).get("t") : null;
                        Account a = tel == null ? null : s.find(tel.toString().replaceAll("[^0-9+]", ""));
                        if (a != null && a != me && tel.toString().replaceAll("[^0-9+]", "").equals(a.telephone)) {
                            Map<String, Object> u = s.userJson(a, false);
                            u.put("telephone", a.telephone);
                            u.put("apply_status", s.friends(me, a.uid) ? 3 : 0);
                            found.add(u);
                        }
                    }
                }
                return found.isEmpty() ? "" : s.aes(Json.write(found), Cipher.ENCRYPT_MODE);
            } catch (Fail f) {
                throw f;
            } catch (Exception e) {
                throw new Fail(-1002, "cannot read contacts");
            }
        });
        s.route("/v1/followers", r -> {
            r.me();
            Account of = s.account(r.num("uid"));
            List<Account> fans = followers(s, of);
            int start = Integer.parseInt(r.opt("start", "0"));
            int size = Integer.parseInt(r.opt("size", "20"));
            List<Object> page = new ArrayList<Object>();
            for (int i = start; i < Math.min(fans.size(), start + size); i++) {
                Account f = fans.get(i);
                page.add(Json.obj("uid", f.uid, "nickname", f.nickname, "avatar", f.avatar == null ? "" : f.avatar,
                        "telephone", "", "fanscount", String.valueOf(followers(s, f).size()),
                        "both", s.friends(of, f.uid) ? "1" : "0"));
            }
            return Json.obj("number", String.valueOf(fans.size()), "followers", page);
        });
        s.route("/v1/followers/number", r -> Json.obj("number", String.valueOf(followers(s, r.me()).size())));

        // ---- media and avatars
        s.route("/v1/send_media", r -> sendMedia(s, r));
        s.route("/v1/share_media/photo", r -> {
            Account me = r.me();
            // the photo named by its file key (a forward of a received photo), else the last one sent
            String key = r.opt("fkey", me.lastPhoto);
            if (key == null || !s.files.containsKey(key)) {
                throw new Fail(-1002, "no photo to share");
            }
            Map<String, String> p = r.params;
            p.put("packetid", r.opt("packetid", "s-" + s.nextSeq()));
            p.put("type", "1".equals(r.get("type")) ? "chat" : "groupchat");
            deliverMedia(s, me, "photo", key, s.files.get(key), r);
            return Json.obj("fkey", key);
        });
        s.route("/v1/change_avatar", r -> {
            Account me = r.me();
            byte[] data = r.uploads.get("avatar");
            if (data == null) {
                throw new Fail(-1002, "missing avatar");
            }
            String type = r.opt("type", "1");
            String key = s.storeFile(data);
            // type 1 the user, 2 a family, 3 an organisation (owner = group id), 4 a child (owner = child id)
            if (type.equals("2") || type.equals("3")) {
                Group g = s.group(r.num("owner"));
                if (s.role(g, me.uid) < 2) {
                    throw new Fail(type.equals("2") ? -4003 : -3003, "not an admin");
                }
                g.avatar = key;
                s.touchGroup(g);
                s.notifyGroup(g, "notify_g_newavatar", me, 0);
            } else if (type.equals("4")) {
                Child c = s.children.get((int) r.num("owner"));
                if (c == null) {
                    throw new Fail(-3005, "no such child");
                }
                if (s.role(s.group(c.familyId), me.uid) < 2) {
                    throw new Fail(-4003, "not a family admin");
                }
                c.avatar = key;
            } else {
                me.avatar = key;
                s.stream.rosterChanged(me);
            }
            return Json.obj("fkey", key);
        });
    }

    /** Users who have the account in their roster as a friend or as a pending request. */
    static List<Account> followers(BackendServer s, Account of) {
        List<Account> out = new ArrayList<Account>();
        for (Account a : s.accounts.values()) {
            BackendServer.RosterItem i = a.roster.get(of.uid);
            if (a != of && i != null && (i.subscription.equals("both") || "subscribe".equals(i.ask))) {
                out.add(a);
            }
        }
        return out;
    }

    private static Object sendMedia(BackendServer s, Req r) throws Fail {
        Account me = r.me();
        String mode = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (!mode.equals("photo") && !mode.equals("audio") && !mode.equals("video")) {
            throw new Fail(-1002, "bad media type");
        }
        byte[] data = r.uploads.get("message");
        String key;
        if (data != null) {
            key = s.storeFile(data);
        } else {
            key = r.opt("forward", r.opt("fkey", null));
            if (key == null || !s.files.containsKey(key)) {
                throw new Fail(-1002, "missing file");
            }
            data = s.files.get(key);
        }
        if (mode.equals("photo")) {
            me.lastPhoto = key;
        }
        deliverMedia(s, me, mode, key, data, r);
        return Json.obj("fkey", key);
    }

    /** Builds the media <message> and routes it like a chat or groupchat the user sent. */
    private static void deliverMedia(BackendServer s, Account me, String mode, String key, byte[] data, Req r) throws Fail {
        boolean group = "groupchat".equals(r.get("type"));
        long to = r.num("to");
        Xml info = new Xml("info").attr("fsize", data.length).attr("fmd5", BackendServer.md5(data)).text(key);
        if (mode.equals("audio")) {
            info.attr("reclen", r.opt("reclen", "0"));
        } else {
            info.attr("ttl", r.opt("ttl", r.opt("reclen", "0")));
        }
        if ("burn".equals(r.params.get("flag"))) {
            info.attr("flag", "burn");
        }
        Xml msg = new Xml("message").attr("id", r.get("packetid"))
                .attr("to", group ? s.groupJid(to) : s.userJid(to))
                .attr("type", group ? "groupchat" : "chat").attr("mode", mode);
        msg.add(info);
        String error = s.stream.route(me, msg);
        if (error != null) {
            throw new Fail(group ? -3002 : -2003, error);
        }
    }
}
