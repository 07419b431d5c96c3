/*
 * Part of the local stand-in for the app's backend (stubs/server, test scope only): families,
 * organisations and talk groups, their members and admins, invite codes, children, group info and
 * the group activity list; every change is pushed to the members as a notify_g_* on the stream.
 */
package stubserver;

import static stubserver.BackendServer.FAMILY;
import static stubserver.BackendServer.ORG;
import static stubserver.BackendServer.TALK;

import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer.Account;
import stubserver.BackendServer.Child;
import stubserver.BackendServer.Fail;
import stubserver.BackendServer.Group;
import stubserver.BackendServer.Invite;
import stubserver.BackendServer.Req;

final class GroupRoutes {

    private GroupRoutes() {
    }

    static void register(final BackendServer s) {
        s.route("/v1/org/create_org", r -> created(s, r, ORG, Integer.parseInt(r.opt("type", "0"))));
        s.route("/v1/family/create_family", r -> created(s, r, FAMILY, 0));
        s.route("/v1/group/create_mchat", r -> {
            Account me = r.me();
            List<Long> uids = uids(s, r.get("uids"));
            Group g = s.groups.get(s.newGroup(me, TALK, 0, r.opt("name", me.nickname)));
            for (long uid : uids) {
                if (uid != me.uid) {
                    s.setMember(g, uid, 1);
                }
            }
            for (long uid : uids) {
                s.notifyGroup(g, "notify_g_join", me, uid);
            }
            return s.groupJson(g);
        });

        s.route("/v1/org/delete_org", r -> dissolve(s, r, typed(s, r.num("org_id"), ORG)));
        s.route("/v1/family/delete_family", r -> dissolve(s, r, typed(s, r.num("family_id"), FAMILY)));
        s.route("/v1/group/delete_mchat", r -> dissolve(s, r, typed(s, r.num("group_id"), TALK)));

        s.route("/v1/org/modify_org", r -> rename(s, r, typed(s, r.num("org_id"), ORG)));
        s.route("/v1/family/modify_family", r -> rename(s, r, typed(s, r.num("family_id"), FAMILY)));
        s.route("/v1/group/modify_mchat", r -> rename(s, r, typed(s, r.num("group_id"), TALK)));

        s.route("/v1/group/add_mchat_user", r -> {
            Account me = r.me();
            Group g = typed(s, r.num("group_id"), TALK);
            member(s, g, me);
            for (long uid : uids(s, r.get("uids"))) {
                if (s.role(g, uid) == 0) {
                    checkRoom(s, g);
                    s.setMember(g, uid, 1);
                    s.notifyGroup(g, "notify_g_join", me, uid);
                }
            }
            return Json.obj();
        });
        s.route("/v1/group/remove_mchat_user", r -> {
            Account me = r.me();
            Group g = typed(s, r.num("group_id"), TALK);
            admin(s, g, me);
            for (long uid : uids(s, r.get("uids"))) {
                kick(s, g, me, uid);
            }
            return Json.obj();
        });
        s.route("/v1/group/quit_mchat", r -> exit(s, r, typed(s, r.num("group_id"), TALK)));
        s.route("/v1/org/exit_member", r -> exit(s, r, typed(s, r.num("org_id"), ORG)));
        s.route("/v1/family/exit_member", r -> exit(s, r, typed(s, r.num("family_id"), FAMILY)));

        s.route("/v1/org/delete_member", r -> {
            Account me = r.me();
            Group g = typed(s, r.num("org_id"), ORG);
            admin(s, g, me);
            kick(s, g, me, r.num("member_uid"));
            return Json.obj();
        });
        s.route("/v1/family/delete_member", r -> {
            Account me = r.me();
            Group g = typed(s, r.num("family_id"), FAMILY);
            admin(s, g, me);
            kick(s, g, me, r.num("member_uid"));
            return Json.obj();
        });
        s.route("/v1/org/add_admin", r -> setAdmin(s, r, 2, "notify_g_authadmin"));
        s.route("/v1/org/rem_admin", r -> setAdmin(s, r, 1, "notify_g_canceladmin"));

        s.route("/v1/org/join_member", r -> join(s, r, typed(s, r.num("org_id"), ORG), "org_id"));
        s.route("/v1/family/join_member", r -> join(s, r, typed(s, r.num("family_id"), FAMILY), "family_id"));

        s.route("/v1/group/apply_join_group", r -> {
            Account me = r.me();
            Group g = s.group(r.num("group_id"));
            if (s.role(g, me.uid) > 0) {
                throw new Fail(-3010, "already a member");
            }
            g.applies.put(me.uid, r.opt("msg", ""));
            Xml info = new Xml("info").attr("gtype", BackendServer.gtype(g)).attr("name", BackendServer.enc(g.name))
                    .attr("uid", me.uid).attr("nick", BackendServer.enc(me.nickname)).attr("avatar", me.avatar)
                    .attr("msg", r.opt("msg", ""));
            for (long uid : s.memberIds(g)) {
                if (s.role(g, uid) >= 2) {
                    s.notifyUser(uid, "notify_g_apply", s.groupJid(g.gid), BackendServer.copy(info), me.uid);
                }
            }
            return Json.obj();
        });
        s.route("/v1/group/agree_join_group", r -> {
            Account me = r.me();
            Group g = s.group(r.num("group_id"));
            admin(s, g, me);
            long uid = r.num("uid");
            if (g.applies.remove(uid) == null) {
                throw new Fail(-1002, "no such request");
            }
            if (s.role(g, uid) == 0) {
                checkRoom(s, g);
                s.setMember(g, uid, 1);
                s.notifyGroup(g, "notify_g_join", me, uid);
            }
            return Json.obj();
        });

        s.route("/v1/group/get_group_info", r -> {
            r.me();
            Group g = s.group(r.num("group_id"));
            return s.groupJson(g);
        });
        s.route("/v1/group/get_push_group_list", r -> {
            Account me = r.me();
            List<Object> list = new ArrayList<Object>();
            for (Group g : s.groups.values()) {
                if (!g.dissolved && g.type == ORG && s.role(g, me.uid) == 0) {
                    list.add(s.groupJson(g));
                }
            }
            return Json.obj("group", list);
        });
        s.route("/v1/activity/get_group_activity", r -> {
            Account me = r.me();
            Group g = s.group(r.num("group_id"));
            member(s, g, me);
            // No call of the app creates group activities, so the list is always empty.
            return Json.obj("activity", new ArrayList<Object>(), "timestamp", System.currentTimeMillis() / 1000,
                    "version", String.valueOf(r.opt("last_time", "0")));
        });

        // ---- invites
        s.route("/v1/invite/create_invite", r -> {
            Account me = r.me();
            Group g = s.group(r.num("group_id"));
            int level = Integer.parseInt(r.opt("level", "1"));
            if (level < 0 || level > 2) {
                throw new Fail(-5002, "bad invite level");
            }
            if (s.role(g, me.uid) == 0 || (level == 2 && s.role(g, me.uid) < 2)) {
                throw new Fail(-5004, "not allowed to invite");
            }
            Invite i = s.newInvite(g, me, level, Long.parseLong(r.opt("valid_second", "0")));
            return inviteCodeJson(s, i);
        });
        s.route("/v1/invite/get_by_group", r -> {
            Account me = r.me();
            Group g = s.group(r.num("group_id"));
            member(s, g, me);
            List<Object> codes = new ArrayList<Object>();
            if (s.invitesOf(g.gid).isEmpty()) {
                s.newInvite(g, me, 0, 864000); // the app expects every group to have a code
            }
            for (Invite i : s.invitesOf(g.gid)) {
                codes.add(inviteCodeJson(s, i));
            }
            return Json.obj("group_id", g.gid, "invitecode", codes);
        });
        s.route("/v1/invite/get_invite", r -> {
            r.me();
            Invite i = s.invite(r.get("invite_code"), 0);
            Group g = s.group(i.gid);
            Account c = s.accounts.get(i.creator);
            return Json.obj("level", i.level, "invite_type", g.type, "group_type", g.category,
                    "group_name", g.name, "max_mem", g.capacity, "cur_mem", s.memberIds(g).size(), "group_id", g.gid,
                    "group_avatar", g.avatar == null ? "" : g.avatar, "group_ctime", g.created,
                    "creator_uid", i.creator, "creator_nick", c.nickname, "creator_user", c.username == null ? "" : c.username,
                    "creator_avatar", c.avatar == null ? "" : c.avatar,
                    "systemTime", System.currentTimeMillis(), "expireTime", i.expire);
        });

        // ---- children of a family
        s.route("/v1/child/get_all_child", r -> {
            Account me = r.me();
            Group g = typed(s, r.num("family_id"), FAMILY);
            member(s, g, me);
            List<Object> list = new ArrayList<Object>();
            for (Child c : s.children.values()) {
                if (c.familyId == g.gid) {
                    list.add(childJson(c));
                }
            }
            return Json.obj("children", list);
        });
        s.route("/v1/child/get_child", r -> {
            r.me();
            return childJson(child(s, r));
        });
        s.route("/v1/child/create_child", r -> {
            Account me = r.me();
            Child c = new Child();
            c.id = (int) s.nextSeq();
            c.name = r.get("name");
            c.sex = Integer.parseInt(r.opt("sex", "0"));
            c.birth = Long.parseLong(r.opt("birth", "0"));
            c.time = System.currentTimeMillis();
            Group g = null;
            if (r.params.containsKey("family_id")) {
                g = typed(s, r.num("family_id"), FAMILY);
                admin(s, g, me);
                if (countChildren(s, g) >= 10) {
                    throw new Fail(-4005, "too many children");
                }
                c.familyId = g.gid;
            }
            s.children.put(c.id, c);
            if (g != null) {
                s.notifyGroup(g, "notify_g_createchild", me, 0, childAttrs(c));
            }
            return childJson(c);
        });
        s.route("/v1/child/edit_child", r -> {
            Account me = r.me();
            Child c = child(s, r);
            Group g = c.familyId > 0 ? s.group(c.familyId) : null;
            if (g != null) {
                admin(s, g, me);
            }
            if (r.params.containsKey("name")) {
                c.name = r.get("name");
            }
            if (r.params.containsKey("sex")) {
                c.sex = (int) r.num("sex");
            }
            if (r.params.containsKey("birth")) {
                c.birth = r.num("birth");
            }
            if (g != null && r.params.containsKey("name")) {
                s.notifyGroup(g, "notify_gchild_rename", me, 0, childAttrs(c));
            }
            return Json.obj();
        });
        s.route("/v1/child/delete_child", r -> {
            Account me = r.me();
            Child c = child(s, r);
            Group g = s.group(c.familyId);
            admin(s, g, me);
            s.children.remove(c.id);
            s.notifyGroup(g, "notify_g_delchild", me, 0, childAttrs(c));
            return Json.obj();
        });
    }

    private static Object created(BackendServer s, Req r, int type, int category) throws Fail {
        Account me = r.me();
        String name = r.get("name").trim();
        if (name.isEmpty() || name.length() > 30) {
            throw new Fail(type == FAMILY ? -4008 : -3008, "bad name");
        }
        Group g = s.groups.get(s.newGroup(me, type, category, name));
        java.util.Map<String, Object> json = s.groupJson(g);
        if (type == FAMILY) {
            json.put("family_id", g.gid);
        }
        return json;
    }

    private static Group typed(BackendServer s, long gid, int type) throws Fail {
        Group g = s.group(gid);
        if (g.type != type) {
            throw new Fail(type == FAMILY ? -4000 : -3000, "wrong group type");
        }
        return g;
    }

    private static void member(BackendServer s, Group g, Account a) throws Fail {
        if (s.role(g, a.uid) == 0) {
            throw new Fail(g.type == FAMILY ? -4004 : -3003, "not a member");
        }
    }

    private static void admin(BackendServer s, Group g, Account a) throws Fail {
        // In a talk group every member may manage members; elsewhere admins and the creator.
        if (s.role(g, a.uid) < (g.type == TALK ? 1 : 2)) {
            throw new Fail(g.type == FAMILY ? -4003 : -3003, "not an admin");
        }
    }

    private static void checkRoom(BackendServer s, Group g) throws Fail {
        if (s.memberIds(g).size() >= g.capacity) {
            throw new Fail(-3006, "group is full");
        }
    }

    private static Object dissolve(BackendServer s, Req r, Group g) throws Fail {
        Account me = r.me();
        if (s.role(g, me.uid) != 3) {
            throw new Fail(g.type == FAMILY ? -4001 : -3001, "only the creator may dissolve");
        }
        s.notifyGroup(g, "notify_g_dissolve", me, me.uid);
        for (long uid : s.memberIds(g)) {
            s.setMember(g, uid, 0);
        }
        g.dissolved = true;
        return Json.obj();
    }

    private static Object rename(BackendServer s, Req r, Group g) throws Fail {
        Account me = r.me();
        admin(s, g, me);
        String name = r.get("name").trim();
        if (name.isEmpty() || name.equals("null")) {
            throw new Fail(g.type == FAMILY ? -4008 : -3008, "bad name");
        }
        g.name = name;
        s.touchGroup(g);
        s.notifyGroup(g, "notify_g_rename", me, 0);
        return Json.obj();
    }

    private static Object exit(BackendServer s, Req r, Group g) throws Fail {
        Account me = r.me();
        member(s, g, me);
        if (s.role(g, me.uid) == 3 && g.type != TALK) {
            throw new Fail(g.type == FAMILY ? -4001 : -3001, "the creator cannot leave");
        }
        s.setMember(g, me.uid, 0);
        s.notifyGroup(g, "notify_g_exit", me, me.uid);
        return Json.obj();
    }

    private static void kick(BackendServer s, Group g, Account me, long uid) throws Fail {
        int role = s.role(g, uid);
        if (role == 0) {
            throw new Fail(g.type == FAMILY ? -4004 : -3003, "not a member");
        }
        if (role >= s.role(g, me.uid) && uid != me.uid) {
            throw new Fail(g.type == FAMILY ? -4001 : -3001, "cannot remove this member");
        }
        s.setMember(g, uid, 0);
        s.notifyGroup(g, "notify_g_kick", me, uid, uid);
    }

    private static Object setAdmin(BackendServer s, Req r, int role, String notify) throws Fail {
        Account me = r.me();
        Group g = typed(s, r.num("org_id"), ORG);
        long uid = r.num("member_uid");
        if (s.role(g, me.uid) != 3) {
            throw new Fail(-3003, "only the creator may change admins");
        }
        if (s.role(g, uid) == 0 || s.role(g, uid) == 3) {
            throw new Fail(-3003, "not a member");
        }
        if (role == 2 && s.role(g, uid) != 2) {
            int admins = 0;
            for (long m : s.memberIds(g)) {
                admins += s.role(g, m) == 2 ? 1 : 0;
            }
            if (admins >= 5) {
                throw new Fail(-3007, "too many admins");
            }
        }
        s.setMember(g, uid, role);
        s.notifyGroup(g, notify, me, uid);
        return Json.obj();
    }

    private static Object join(BackendServer s, Req r, Group g, String idKey) throws Fail {
        Account me = r.me();
        Invite i = s.invite(r.get("invite_code"), g.gid);
        if (s.role(g, me.uid) > 0) {
            throw new Fail(g.type == FAMILY ? -4010 : -3010, "already a member");
        }
        checkRoom(s, g);
        // Every adult of a family is an admin in the app's model; an organisation keeps the code's level.
        s.setMember(g, me.uid, g.type == FAMILY || i.level == 2 ? 2 : 1);
        s.notifyGroup(g, "notify_g_join", me, me.uid);
        return Json.obj(idKey, g.gid, "time", System.currentTimeMillis());
    }

    private static List<Long> uids(BackendServer s, String list) throws Fail {
        List<Long> out = new ArrayList<Long>();
        for (String u : list.split("[,;\\s]+")) {
            if (u.isEmpty()) {
                continue;
            }
            try {
                out.add(s.account(Long.parseLong(u)).uid);
            } catch (NumberFormatException e) {
                throw new Fail(-1002, "bad uid " + u);
            }
        }
        return out;
    }

    private static Object inviteCodeJson(BackendServer s, Invite i) {
        Account c = s.accounts.get(i.creator);
        Group g = s.groups.get(i.gid);
        return Json.obj("invite_code", i.code, "group_id", i.gid, "level", i.level, "type", g.type, "status", 0,
                "expire", i.expire / 1000, "creator_uid", i.creator, "creator_nickname", c.nickname,
                "creator_avatar", c.avatar == null ? "" : c.avatar);
    }

    private static Child child(BackendServer s, Req r) throws Fail {
        Child c = s.children.get((int) r.num("child_id"));
        if (c == null || (r.params.containsKey("family_id") && c.familyId != r.num("family_id"))) {
            throw new Fail(-3005, "no such child");
        }
        return c;
    }

    private static int countChildren(BackendServer s, Group g) {
        int n = 0;
        for (Child c : s.children.values()) {
            n += c.familyId == g.gid ? 1 : 0;
        }
        return n;
    }

    /** The child notifies carry the child in <info>: cid and cname. */
    private static java.util.Map<String, String> childAttrs(Child c) {
        java.util.Map<String, String> m = new java.util.LinkedHashMap<String, String>();
        m.put("cid", String.valueOf(c.id));
        m.put("cname", BackendServer.enc(c.name));
        return m;
    }

    private static Object childJson(Child c) {
        return Json.obj("child_id", c.id, "family_id", c.familyId, "name", c.name, "sex", c.sex, "birth", c.birth,
                "avatar", c.avatar == null ? "" : c.avatar, "time", c.time);
    }
}
