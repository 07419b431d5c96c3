/*
 * Local stand-in for the app's backend, which cannot be had (stubs/server, test scope only): the
 * HTTP JSON APIs the app calls and, through StreamServer, the XML message stream, with all state in
 * memory. It listens on 127.0.0.1 at the ports named in the app's settings file
 * (src/main/res/values/settings.xml: HTTP = port of apiHttpHost, stream = serverPort).
 * Start alone: java -cp CLASSES stubserver.BackendServer [settings.xml]; tests: BackendServer.start().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class BackendServer {

    public static final String DEFAULT_SETTINGS = "src/main/res/values/settings.xml";
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final String LATEST_VERSION = "1.2.0";
    private static final int SMS_INTERVAL_MS = 60000;
    static final int FAMILY = 0, ORG = 1, TALK = 2;

    private static volatile BackendServer current;

    final int httpPort;
    final int streamPort;
    final String domain;
    final String groupDomain;
    private final String encryptionKey;
    final String fileHost;
    private HttpServer http;
    private ExecutorService httpPool;
    StreamServer stream;
    private final SecureRandom random = new SecureRandom();
    private long seq = 1000;

    // ---- state (guarded by this) ----
    final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    private final Map<String, String[]> smsCodes = new HashMap<String, String[]>(); // tel -> {code, sentAt}
    final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
    private final Map<String, Invite> invites = new LinkedHashMap<String, Invite>();
    final Map<Integer, Child> children = new LinkedHashMap<Integer, Child>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final Map<String, Feed> feeds = new LinkedHashMap<String, Feed>();
    final Map<String, String> uploadKeys = new HashMap<String, String>(); // key -> uid:type
    final List<Map<String, Object>> feedbacks = new ArrayList<Map<String, Object>>();
    final Map<String, List<Map<String, Object>>> chunks = new HashMap<String, List<Map<String, Object>>>();
    final Map<Long, Long> systemAccounts = new LinkedHashMap<Long, Long>(); // uid -> made a system account at

    static final class Account {
        long uid;
        String telephone, username, password, nickname, avatar, token, sign, address;
        int sex, districtId;
        long created;
        final Map<Long, RosterItem> roster = new LinkedHashMap<Long, RosterItem>();
        final Map<Long, Long[]> groupVers = new LinkedHashMap<Long, Long[]>(); // gid -> {ver, removed}
        String lastPhoto;
    }

    static final class RosterItem {
        long uid;
        String subscription = "none";
        String ask;
        String remark;
        long ver;
    }

    static final class Group {
        long gid;
        int type, category;
        String name, avatar;
        long creator, created;
        int capacity;
        final Map<Long, long[]> members = new LinkedHashMap<Long, long[]>(); // uid -> {role, ver, removed}
        final Map<Long, String> applies = new LinkedHashMap<Long, String>();
        boolean dissolved;
    }

    static final class Invite {
        String code;
        long gid, creator, created, expire;
        int level;
    }

    static final class Child {
        int id;
        long familyId, time;
        String name, avatar;
        int sex;
        long birth;
    }

    static final class Feed {
        String id, fkey;
        long uid, created, updated;
        int type, ttl, width, height;
        final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
        final List<Map<String, Object>> visits = new ArrayList<Map<String, Object>>();
    }

    /** A failure reply: code from the app's Result codes. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    interface Endpoint {
        Object call(Req r) throws Fail;
    }

    final class Req {
        final String path;
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
        byte[] body = new byte[0];

        Req(String path) {
            this.path = path;
        }

        String get(String key) throws Fail {
            String v = params.get(key);
            if (v == null || v.equals("")) {
                throw new Fail(-1002, "missing " + key);
            }
            return v;
        }

        String opt(String key, String def) {
            String v = params.get(key);
            return v == null || v.equals("") ? def : v;
        }

        long num(String key) throws Fail {
            try {
                return Long.parseLong(get(key));
            } catch (NumberFormatException e) {
                throw new Fail(-1002, "bad " + key);
            }
        }

        Account me() throws Fail {
            Account a = byToken(params.get("token"));
            if (a == null) {
                throw new Fail(-1001, "bad token");
            }
            return a;
        }
    }

    private final Map<String, Endpoint> routes = new HashMap<String, Endpoint>();

    private BackendServer(String settingsPath) throws IOException {
        Map<String, String> s = readSettings(settingsPath);
        this.httpPort = URI.create(s.get("apiHttpHost")).getPort();
        this.streamPort = Integer.parseInt(s.get("serverPort"));
        this.domain = s.get("serverDomain");
        this.groupDomain = s.get("groupServerDomain");
        this.encryptionKey = s.get("encryptionKey");
        this.fileHost = s.get("cdnCacheHost");
        AccountRoutes.register(this);
        GroupRoutes.register(this);
        StoryRoutes.register(this);
    }

    /** Starts the server with the default settings file (src/main/res/values/settings.xml). */
    public static BackendServer start() throws IOException {
        return start(DEFAULT_SETTINGS);
    }

    /** Starts the server on the ports of the given settings file; a running one is returned as is. */
    public static synchronized BackendServer start(String settingsPath) throws IOException {
        if (current != null) {
            return current;
        }
        final BackendServer server = new BackendServer(settingsPath);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        server.http = HttpServer.create(new InetSocketAddress(local, server.httpPort), 50);
        server.httpPool = Executors.newCachedThreadPool();
        server.http.setExecutor(server.httpPool);
        server.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                server.serve(ex);
            }
        });
        try {
            server.stream = new StreamServer(server, local);
        } catch (IOException e) {
            server.http.stop(0);
            server.httpPool.shutdownNow();
            throw e;
        }
        server.http.start();
        current = server;
        return server;
    }

    /** Stops both listeners and drops all state. */
    public static synchronized void stop() {
        if (current != null) {
            current.http.stop(0);
            current.httpPool.shutdownNow();
            current.stream.close();
            current = null;
        }
    }

    /** The last SMS code sent to the telephone number, or null. */
    public static String smsCode(String telephone) {
        BackendServer s = current;
        if (s == null) {
            return null;
        }
        synchronized (s) {
            String[] c = s.smsCodes.get(telephone);
            return c == null ? null : c[0];
        }
    }

    /**
     * Makes a registered account a system account (a hot channel of the story page): the backend's
     * operators do this, no call of the app does.
     */
    public static void makeSystemAccount(long uid) {
        BackendServer s = current;
        synchronized (s) {
            s.systemAccounts.put(uid, System.currentTimeMillis());
        }
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getStreamPort() {
        return streamPort;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? args[0] : DEFAULT_SETTINGS);
        System.out.println("backend stand-in: http 127.0.0.1:" + s.httpPort + ", stream 127.0.0.1:" + s.streamPort);
    }

    private static Map<String, String> readSettings(String path) throws IOException {
        Map<String, String> out = new HashMap<String, String>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) instanceof Element) {
                    Element e = (Element) nodes.item(i);
                    out.put(e.getAttribute("name"), e.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            throw new IOException("cannot read settings " + path, e);
        }
        return out;
    }

    void route(String path, Endpoint e) {
        routes.put(path, e);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Req r = new Req(path);
            parseQuery(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            r.body = body;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0];
                parseMultipart(body, boundary.replace("\"", "").trim(), r);
            } else if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded"))) {
                parseQuery(new String(body, UTF8), r.params);
            }
            if (path.startsWith("/v1/get_media/") || path.startsWith("/v1/get_avatar")
                    || path.startsWith("/v1/feed/get_") || path.startsWith("/v1/activity/get_banner")
                    || path.startsWith("/qiniu/file/")) {
                serveFile(ex, r);
                return;
            }
            Endpoint e = routes.get(path);
            if (e == null && path.startsWith("/v1/send_media/")) {
                e = routes.get("/v1/send_media");
            }
            if (e == null && (path.startsWith("/mkblk/") || path.startsWith("/bput/") || path.startsWith("/mkfile/"))) {
                e = routes.get("/qiniu/chunk");
            }
            if (e == null) {
                send(ex, 404, "text/plain", "not found".getBytes(UTF8));
                return;
            }
            Object data;
            int code = 0;
            String msg = "ok";
            try {
                synchronized (this) {
                    data = e.call(r);
                }
            } catch (Fail f) {
                code = f.code;
                msg = f.getMessage();
                data = Json.obj();
            }
            if (data instanceof byte[]) {
                send(ex, 200, path.equals("/v1/packet") ? "text/html; charset=utf-8" : "application/json", (byte[]) data);
                return;
            }
            String json = Json.write(Json.obj("code", code, "msg", msg, "data", data));
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(UTF8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            String json = Json.write(Json.obj("code", -1005, "msg", String.valueOf(e), "data", Json.obj()));
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, Req r) throws IOException {
        String key;
        if (r.path.startsWith("/qiniu/file/")) {
            key = r.path.substring("/qiniu/file/".length());
        } else {
            key = r.opt("fkey", "");
        }
        byte[] data;
        synchronized (this) {
            if (r.path.startsWith("/v1/get_media/") && byToken(r.params.get("token")) == null) {
                send(ex, 403, "text/plain", "bad token".getBytes(UTF8));
                return;
            }
            data = files.get(key);
            // "T" + key is the thumbnail of key; the original is served for it.
            if (data == null && key.startsWith("T")) {
                data = files.get(key.substring(1));
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain", "no such file".getBytes(UTF8));
        } else {
            send(ex, 200, "application/octet-stream", data);
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("X-Reqid", "r" + nextSeq());
        ex.sendResponseHeaders(status, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseQuery(String q, Map<String, String> into) {
        if (q == null) {
            return;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // the app puts some values in the query without encoding them
        }
    }

    static String enc(String s) {
        try {
            return s == null ? null : URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(UTF8);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            int next = indexOf(body, delim, headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, UTF8);
            byte[] content = new byte[Math.max(0, next - 2 - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = between(head, "name=\"", "\"");
            if (name != null) {
                if (head.contains("filename=")) {
                    r.uploads.put(name, content);
                } else {
                    r.params.put(name, new String(content, UTF8));
                }
            }
            pos = next;
        }
    }

    private static String between(String s, String a, String b) {
        int i = s.indexOf(a);
        if (i < 0) {
            return null;
        }
        int j = s.indexOf(b, i + a.length());
        return j < 0 ? null : s.substring(i + a.length(), j);
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- shared helpers

    synchronized long nextSeq() {
        return ++seq;
    }

    String newToken() {
        return new BigInteger(130, random).toString(32);
    }

    String newSmsCode(String telephone) throws Fail {
        String[] old = smsCodes.get(telephone);
        long now = System.currentTimeMillis();
        if (old != null && now - Long.parseLong(old[1]) < SMS_INTERVAL_MS) {
            throw new Fail(-2005, "sms sent too often");
        }
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsCodes.put(telephone, new String[]{code, String.valueOf(now)});
        return code;
    }

    void checkSmsCode(String telephone, String code) throws Fail {
        String[] c = smsCodes.get(telephone);
        if (c == null || !c[0].equals(code)) {
            throw new Fail(-2001, "wrong verify code");
        }
    }

    void dropSmsCode(String telephone) {
        smsCodes.remove(telephone);
    }

    Account byToken(String token) {
        if (token == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (token.equals(a.token)) {
                return a;
            }
        }
        return null;
    }

    /** By telephone, account name or uid. */
    Account find(String name) {
        for (Account a : accounts.values()) {
            if (name.equals(a.telephone) || name.equals(a.username) || name.equals(String.valueOf(a.uid))) {
                return a;
            }
        }
        return null;
    }

    Account account(long uid) throws Fail {
        Account a = accounts.get(uid);
        if (a == null) {
            throw new Fail(-2003, "no such account");
        }
        return a;
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String storeFile(byte[] data) {
        String key = md5(data).substring(0, 12) + nextSeq();
        files.put(key, data);
        return key;
    }

    String aes(String text, int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
        c.init(mode, new SecretKeySpec(encryptionKey.getBytes(UTF8), "AES"), new IvParameterSpec(new byte[16]));
        if (mode == Cipher.ENCRYPT_MODE) {
            return java.util.Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(UTF8)));
        }
        return new String(c.doFinal(java.util.Base64.getMimeDecoder().decode(text)), UTF8);
    }

    Map<String, Object> userJson(Account a, boolean own) {
        Map<String, Object> m = Json.obj("uid", a.uid, "nickname", a.nickname, "sex", a.sex,
                "avatar", a.avatar == null ? "" : a.avatar, "username", a.username == null ? "" : a.username,
                "district_id", a.districtId, "sign", a.sign == null ? "" : a.sign,
                "address", a.address == null ? "" : a.address);
        if (own) {
            m.put("telephone", a.telephone);
            m.put("token", a.token);
        }
        return m;
    }

    boolean friends(Account a, long other) {
        RosterItem i = a.roster.get(other);
        return i != null && i.subscription.equals("both");
    }

    String userJid(long uid) {
        return uid + "@" + domain;
    }

    String groupJid(long gid) {
        return gid + "@" + groupDomain;
    }

    /** A notify stanza for one user; queued until the user acks it. */
    void notifyUser(long to, String type, String from, Xml info, long senderUid) {
        Xml n = new Xml("message").attr("id", "n-" + nextSeq()).attr("from", from).attr("to", userJid(to))
                .attr("type", type).attr("stamp", System.currentTimeMillis());
        if (info != null) {
            n.add(info);
        }
        if (senderUid > 0) {
            n.add(new Xml("sender").attr("uid", senderUid));
        }
        stream.deliver(to, n);
    }

    // ---------------------------------------------------------------- groups (shared by the routes)

    long newGroup(Account creator, int type, int category, String name) {
        Group g = new Group();
        g.gid = 500 + nextSeq();
        g.type = type;
        g.category = category;
        g.name = name;
        g.creator = creator.uid;
        g.created = System.currentTimeMillis();
        g.capacity = type == FAMILY ? 50 : type == ORG ? 200 : 40;
        groups.put(g.gid, g);
        setMember(g, creator.uid, 3);
        return g.gid;
    }

    /** Adds or updates a member (role 1 member, 2 admin, 3 creator); role 0 removes. */
    void setMember(Group g, long uid, int role) {
        long ver = nextSeq();
        g.members.put(uid, new long[]{role == 0 ? g.members.get(uid)[0] : role, ver, role == 0 ? 1 : 0});
        Account a = accounts.get(uid);
        if (a != null) {
            a.groupVers.put(g.gid, new Long[]{ver, role == 0 ? 1L : 0L});
        }
        for (long m : memberIds(g)) {
            Account ma = accounts.get(m);
            if (ma != null && ma.groupVers.containsKey(g.gid)) {
                ma.groupVers.get(g.gid)[0] = ver;
            }
        }
    }

    /** Marks a group changed (name, avatar) for every member's group list. */
    void touchGroup(Group g) {
        long ver = nextSeq();
        for (long m : memberIds(g)) {
            Account ma = accounts.get(m);
            if (ma != null) {
                ma.groupVers.put(g.gid, new Long[]{ver, 0L});
            }
        }
    }

    List<Long> memberIds(Group g) {
        List<Long> out = new ArrayList<Long>();
        for (Map.Entry<Long, long[]> e : g.members.entrySet()) {
            if (e.getValue()[2] == 0) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    int role(Group g, long uid) {
        long[] m = g.members.get(uid);
        return m == null || m[2] != 0 ? 0 : (int) m[0];
    }

    Group group(long gid) throws Fail {
        Group g = groups.get(gid);
        if (g == null || g.dissolved) {
            throw new Fail(-3002, "no such group");
        }
        return g;
    }

    static String gtype(Group g) {
        return g.type == FAMILY ? "fam" : g.type == TALK ? "tem" : "org";
    }

    /** Sends a notify_g_* / notify_gchild_* about the group to its members (and extra uids). */
    void notifyGroup(Group g, String type, Account actor, long subject, long... extra) {
        notifyGroup(g, type, actor, subject, null, extra);
    }

    void notifyGroup(Group g, String type, Account actor, long subject, Map<String, String> attrs, long... extra) {
        Account s = accounts.get(subject);
        Xml info = new Xml("info").attr("gtype", gtype(g)).attr("name", enc(g.name)).attr("avatar", g.avatar);
        if (attrs != null) {
            info.attrs.putAll(attrs);
        }
        if (s != null) {
            info.attr("uid", s.uid).attr("nick", enc(s.nickname)).attr("tel", s.telephone);
            if (!"notify_g_newavatar".equals(type) && !"notify_g_update".equals(type)) {
                info.attrs.put("avatar", s.avatar == null ? "" : s.avatar);
            }
        }
        List<Long> to = memberIds(g);
        for (long x : extra) {
            if (!to.contains(x)) {
                to.add(x);
            }
        }
        for (long uid : to) {
            if (actor == null || uid != actor.uid) {
                notifyUser(uid, type, groupJid(g.gid), copy(info), actor == null ? 0 : actor.uid);
            }
        }
    }

    static Xml copy(Xml x) {
        Xml c = new Xml(x.name);
        c.attrs.putAll(x.attrs);
        c.text.append(x.text);
        for (Xml ch : x.children) {
            c.add(copy(ch));
        }
        return c;
    }

    Map<String, Object> groupJson(Group g) {
        Account c = accounts.get(g.creator);
        return Json.obj("gid", g.gid, "group_id", g.gid, "name", g.name, "type", g.type, "category", g.category,
                "creator", g.creator, "creator_avatar", c == null || c.avatar == null ? "" : c.avatar,
                "avatar", g.avatar == null ? "" : g.avatar, "member_num", memberIds(g).size(),
                "max_mem", g.capacity, "time", g.created);
    }

    // ---------------------------------------------------------------- invites, children, files (used by routes)

    Invite newInvite(Group g, Account creator, int level, long validSeconds) {
        Invite i = new Invite();
        do {
            i.code = String.valueOf(100000 + random.nextInt(900000));
        } while (invites.containsKey(i.code));
        i.gid = g.gid;
        i.creator = creator.uid;
        i.level = level;
        i.created = System.currentTimeMillis();
        i.expire = validSeconds > 0 ? i.created + validSeconds * 1000 : 0;
        invites.put(i.code, i);
        return i;
    }

    Invite invite(String code, long gid) throws Fail {
        Invite i = invites.get(code);
        if (i == null || (gid > 0 && i.gid != gid) || (i.expire > 0 && i.expire < System.currentTimeMillis())) {
            throw new Fail(-5003, "no such invite code");
        }
        return i;
    }

    List<Invite> invitesOf(long gid) {
        List<Invite> out = new ArrayList<Invite>();
        for (Invite i : invites.values()) {
            if (i.gid == gid && (i.expire == 0 || i.expire > System.currentTimeMillis())) {
                out.add(i);
            }
        }
        return out;
    }

    static boolean newer(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D", "0")) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

}
