/*
 * Stand-in for the app's chat server, which cannot be had: every path of Constant.SERVER_API, answered
 * from in-memory state seeded from stubs/stubserver/seed.json, plus the rule page (/rule) and, when the
 * app's proxy setting points here, a placeholder picture for the static-map service it asks through it.
 * Run: java stubserver.StubServer [port [seed]]; tests: new StubServer(0, seed).start(), getUrl(), stop().
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StubServer implements HttpHandler {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String RULE = "<html><head><meta charset=\"UTF-8\"><title>利用規約</title></head>"
            + "<body><h1>利用規約</h1><p>This chat service is for business use within your company.</p></body></html>";

    /** Seed file shapes; Gson maps the keys to these fields. */
    static class User {
        String id, login_id, password, name, kana, email, tel, disp, color, token;
        String img_time = "2024-04-01 00:00:00";
        int ver = 1;
        boolean wipe, settingUpdate;
        byte[] img;
        Map<String, String> apush;
        List<String> nfc_idms = new ArrayList<>();
        List<Map<String, String>> bt_addresses = new ArrayList<>();
    }

    static class Talk {
        String id, name, type, created, created_id, modified, modified_id, color;
        byte[] img;
        List<String> members;
        Map<String, String> read = new HashMap<>();
        List<JsonObject> comments = new ArrayList<>();
    }

    static class StampSet {
        String id, name;
        Map<String, String> files;
    }

    static class Seed {
        String cid, min_version;
        long project_id;
        Map<String, String> apush_ids, settings, file_permits;
        List<User> users;
        List<Talk> talks;
        List<StampSet> stamp_sets;
    }

    static class Err extends RuntimeException {
        final String code;

        Err(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final int port;
    private final Seed s;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Talk> talks = new LinkedHashMap<>();
    private final Map<String, String> appli = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> stamps = new HashMap<>();
    private final Map<String, Map<String, String>> last = new HashMap<>();
    private final List<String> proxied = new ArrayList<>();
    private final Set<String> down = new HashSet<>();
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private int seq, requests;
    private long lastTs;
    private HttpServer http;
    private ExecutorService pool;

    public StubServer(int port, String seedPath) throws IOException {
        this.port = port;
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(seedPath), StandardCharsets.UTF_8)) {
            s = GSON.fromJson(r, Seed.class);
        }
        // Users, talks and comments take their ids from one sequence, as the app keeps their pictures side by side.
        for (User u : s.users) {
            users.put(u.id, u);
            seq = Math.max(seq, Integer.parseInt(u.id));
            if (u.color != null) u.img = png(u.color, 48);
        }
        for (Talk t : s.talks) seq = Math.max(seq, Integer.parseInt(t.id));
        for (Talk t : s.talks) {
            talks.put(t.id, t);
            t.modified = t.created;
            t.modified_id = t.created_id;
            if (t.color != null) t.img = png(t.color, 48);
            List<JsonObject> cs = t.comments;
            t.comments = new ArrayList<>();
            for (JsonObject c : cs) add(t, c);
        }
        for (StampSet st : s.stamp_sets) {
            for (Map.Entry<String, String> f : st.files.entrySet()) stamps.put(st.id + "-" + f.getKey(), png(f.getValue(), 64));
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/stubserver/seed.json").start();
        System.out.println("stand-in server on " + server.getUrl());
        Thread.currentThread().join();
    }

    public StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for the app's pref "server". */
    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    // ---- the operator's and other clients' side, for tests ----

    /** Calls an endpoint as the given user, e.g. call("2", "/api_talk/send_comment", "talk_id", "1", "comment", "hi"). */
    public synchronized JsonObject call(String userId, String path, String... kv) {
        Map<String, String> q = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
        return dispatch(path, q, users.get(userId), null, s.cid, null);
    }

    /** Sends a file comment as the given user; returns the comment. */
    public synchronized JsonObject postFile(String userId, String talkId, String name, byte[] data) {
        return fileComment(talk(talkId, users.get(userId)), userId, name, data);
    }

    public synchronized void markRead(String userId, String talkId) {
        Talk t = talks.get(talkId);
        if (!t.comments.isEmpty()) t.read.put(userId, str(t.comments.get(t.comments.size() - 1), "comment_ts"));
    }

    /** Changes a company setting: each user's replies carry setting_update_flg:true until their next get_settings. */
    public synchronized void setSetting(String key, String value) {
        s.settings.put(key, value);
        for (User u : users.values()) u.settingUpdate = true;
    }

    /** The lowest app version accepted: replies to a request from a lower AXTH-APP-VERSION-NAME carry force_update_flg:true. */
    public synchronized void setMinVersion(String version) {
        s.min_version = version;
    }

    public synchronized void setFilePermit(String key, String value) {
        s.file_permits.put(key, value);
    }

    public synchronized void removeTalk(String talkId) {
        talks.remove(talkId);
    }

    /** While on, every reply to that user carries wipe_flg:true; the app's set_local_clear turns it off. */
    public synchronized void setWipe(String userId, boolean on) {
        users.get(userId).wipe = on;
    }

    /** Forgets the user's appli ids: their next request is answered with status 100. */
    public synchronized void revoke(String userId) {
        appli.values().removeIf(userId::equals);
    }

    /** While on, the app's requests to this path fail with HTTP 500, as on a server failure. */
    public synchronized void setDown(String path, boolean on) {
        if (on) down.add(path);
        else down.remove(path);
    }

    public synchronized void setAvatar(String userId, String color) {
        User u = users.get(userId);
        u.img = png(color, 48);
        u.img_time = fmt.format(new Date());
        u.ver++;
    }

    /** A new user of the company, with a picture of the given colour; returns the user's id. */
    public synchronized String addUser(String loginId, String name, String color) {
        User u = new User();
        u.id = String.valueOf(++seq);
        u.login_id = loginId;
        u.name = name;
        u.img = png(color, 48);
        users.put(u.id, u);
        return u.id;
    }

    /** How many requests the app has made to the API. */
    public synchronized int requests() {
        return requests;
    }

    /** The form fields of the app's last request to this path (send_cmt_file: talk_id, file = file name). */
    public synchronized Map<String, String> lastParams(String path) {
        return last.get(path);
    }

    public synchronized String token(String userId) {
        return users.get(userId).token;
    }

    public synchronized Map<String, String> apush(String userId) {
        return users.get(userId).apush;
    }

    public synchronized List<String> nfcIdms(String userId) {
        return new ArrayList<>(users.get(userId).nfc_idms);
    }

    public synchronized List<Map<String, String>> btAddresses(String userId) {
        return new ArrayList<>(users.get(userId).bt_addresses);
    }

    public synchronized List<JsonObject> comments(String talkId) {
        return new ArrayList<>(talks.get(talkId).comments);
    }

    /** Bytes of an uploaded file, by comment id. */
    public synchronized byte[] file(String commentId) {
        return files.get(commentId);
    }

    /** Absolute URIs of the requests that came here as to a proxy. */
    public synchronized List<String> proxied() {
        return new ArrayList<>(proxied);
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange x) throws IOException {
        int code = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out;
        try {
            URI u = x.getRequestURI();
            String path = u.getPath();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            InputStream in = x.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            if (u.getHost() != null) synchronized (this) {
                proxied.add(u.toString());
            }
            // Every /maps/ request gets the same flat grey 200-pixel square whatever its
            // parameters, where a static-map service draws the requested area at the requested
            // size.
            if (path.startsWith("/maps/")) {
                out = png("#B0BEC5", 200);
                type = "image/png";
            } else if (path.equals("/rule")) {
                out = RULE.getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=UTF-8";
            } else {
                Map<String, String> q = new HashMap<>();
                String ct = x.getRequestHeaders().getFirst("Content-Type");
                byte[] file = null;
                if (ct != null && ct.startsWith("multipart/")) file = multipart(ct, b.toByteArray(), q);
                else form(b.toString("UTF-8"), q);
                String id = x.getRequestHeaders().getFirst("AXTH-APPLI-ID");
                JsonObject r;
                synchronized (this) {
                    last.put(path, q);
                    requests++;
                    code = down.contains(path) ? 500 : 200;
                    r = code == 500 ? null : dispatch(path, q, users.get(appli.get(id)), id, x.getRequestHeaders().getFirst("AXTH-CID"), file);
                    if (r != null && older(x.getRequestHeaders().getFirst("AXTH-APP-VERSION-NAME"))) r.addProperty("force_update_flg", true);
                }
                if (r == null && code == 200) code = 404;
                out = r == null ? new byte[0] : GSON.toJson(r).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = new byte[0];
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) x.getResponseBody().write(out);
        x.close();
    }

    private static void form(String body, Map<String, String> q) throws IOException {
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** multipart/form-data: text parts go to q, the file part's name to q under its part name; returns its bytes. */
    private static byte[] multipart(String ct, byte[] body, Map<String, String> q) {
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
        String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : all.split(Pattern.quote("\r\n--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), value = part.substring(h + 4);
            String name = attr(head, "(?<![a-z])name"), fileName = attr(head, "filename");
            if (name == null) continue;
            if (fileName != null) {
                q.put(name, new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                q.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile(key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    // ---- the API ----

    private JsonObject dispatch(String p, Map<String, String> q, User me, String appliId, String cid, byte[] file) {
        Object r;
        try {
            if (me == null && !p.equals("/api_login/login") && !p.equals("/api_set/get_settings")
                    && !p.equals("/api_push/get_project_id")) {
                if (!p.startsWith("/api_")) return null;
                throw new Err("100", "Unknown appli id. Please log in again.");
            }
            Talk t = talks.get(q.get("talk_id"));
            switch (p) {
                case "/api_login/login":
                    me = null;
                    if (!s.cid.equals(cid)) throw new Err("010", "The company ID is wrong.");
                    if (q.get("login_id") == null || q.get("pass_word") == null) throw new Err("012", "Enter your ID and password.");
                    for (User u : users.values()) if (u.login_id.equals(q.get("login_id"))) me = u;
                    if (me == null) throw new Err("011", "The user ID is wrong.");
                    if (!me.password.equals(q.get("pass_word"))) {
                        me = null;
                        throw new Err("013", "The password is wrong.");
                    }
                    if (!me.id.equals(appli.get(appliId))) {
                        appliId = "ap" + UUID.randomUUID().toString().replace("-", "");
                        appli.put(appliId, me.id);
                    }
                    r = devices(me);
                    ((JsonObject) r).addProperty("user_id", me.id);
                    ((JsonObject) r).addProperty("appli_id", appliId);
                    break;
                case "/api_talk/send_comment":
                    JsonObject c = o("user_id", me.id, "comment", q.get("comment"), "location", q.get("location"),
                            "parent_id", q.get("parent_id"), "comment_ts", ts());
                    if (q.get("to_user_ids") != null) c.add("to_user_ids", GSON.toJsonTree(q.get("to_user_ids").split(",")));
                    r = o("Comment", add(talk(t, me), c));
                    break;
                case "/api_talk/send_stamp":
                    String stamp = q.get("stamp_set_id") + "-" + q.get("file_name");
                    if (!stamps.containsKey(stamp)) throw new Err("070", "No such stamp.");
                    r = o("Comment", add(talk(t, me), o("user_id", me.id, "stamp_id", stamp, "comment_ts", ts())));
                    break;
                case "/api_talk/send_cmt_file":
                    if (file == null) throw new Err("071", "No file.");
                    r = o("Comment", fileComment(talk(t, me), me.id, q.get("file"), file));
                    break;
                case "/api_talk/get_comment_list":
                    List<JsonObject> cs = talk(t, me).comments;
                    int lim = q.get("limit") == null ? 20 : Integer.parseInt(q.get("limit")), from = cs.size() - lim, to = cs.size();
                    for (int i = 0; i < cs.size(); i++) {
                        if (!str(cs.get(i), "id").equals(q.get("comment_id"))) continue;
                        boolean older = !"0".equals(q.get("previous_flg"));
                        from = older ? i - lim : i + 1;
                        to = older ? i : Math.min(cs.size(), i + 1 + lim);
                    }
                    JsonArray a = new JsonArray();
                    for (JsonObject cm : cs.subList(Math.max(0, from), to)) a.add(o("Comment", cm));
                    markRead(me.id, t.id);
                    r = a.size() == 0 ? Boolean.FALSE : a;
                    break;
                case "/api_talk/get_comment_detail":
                    c = comment(talk(t, me), q.get("comment_id"));
                    r = c == null ? Boolean.FALSE : o("Comment", c);
                    break;
                case "/api_talk/create_talk":
                    List<String> ids = new ArrayList<>();
                    ids.add(me.id);
                    for (String id : split(q.get("user_id_list"))) if (users.containsKey(id) && !ids.contains(id)) ids.add(id);
                    String type = q.get("type") == null ? "talk_informal" : q.get("type");
                    if (ids.size() < 2 || type.equals("one_to_one") && ids.size() != 2) throw new Err("031", "Choose the members.");
                    t = null;
                    for (Talk o : talks.values()) if (type.equals("one_to_one") && o.type.equals(type) && o.members.containsAll(ids)) t = o;
                    if (t == null) {
                        t = new Talk();
                        t.id = String.valueOf(++seq);
                        t.name = q.get("name") == null ? "" : q.get("name");
                        t.type = type;
                        t.created = t.modified = fmt.format(new Date());
                        t.created_id = t.modified_id = me.id;
                        t.members = ids;
                        talks.put(t.id, t);
                    }
                    r = o("Talk", talkJson(t, me.id));
                    break;
                case "/api_talk/edit_talk":
                    talk(t, me).name = q.get("name") == null ? "" : q.get("name");
                    modified(t, me);
                    r = o("Talk", talkJson(t, me.id));
                    break;
                case "/api_talk/get_talk_list":
                    List<JsonObject> list = new ArrayList<>();
                    for (Talk o : talks.values()) if (o.members.contains(me.id)) list.add(talkJson(o, me.id));
                    list.sort((x, y) -> str(y, "latest_comment_created").compareTo(str(x, "latest_comment_created")));
                    a = new JsonArray();
                    for (JsonObject o : list) a.add(o("Talk", o));
                    r = a;
                    break;
                case "/api_talk/get_talk_detail":
                    r = o("Talk", talkJson(talk(t, me), me.id));
                    break;
                case "/api_talk/get_member_list":
                    if (t == null || !t.members.contains(me.id)) {
                        r = Boolean.FALSE;
                        break;
                    }
                    a = new JsonArray();
                    for (String id : t.members) a.add(o("User", user(users.get(id))));
                    r = a;
                    break;
                case "/api_talk/add_member":
                case "/api_talk/del_member":
                    talk(t, me);
                    boolean add = p.endsWith("add_member");
                    for (String id : split(q.get("user_id_list"))) {
                        if (!users.containsKey(id) || t.members.contains(id) == add) continue;
                        if (add) t.members.add(id);
                        else t.members.remove(id);
                        add(t, o("user_id", "system", "comment_ts", ts(),
                                "comment", users.get(id).name + (add ? " joined the talk." : " left the talk.")));
                    }
                    modified(t, me);
                    if (t.members.isEmpty()) talks.remove(t.id);
                    r = Boolean.TRUE;
                    break;
                case "/api_talk/get_read_list":
                    a = new JsonArray();
                    for (String id : talk(t, me).members) a.add(o("TalkUser", o("user_id", id, "read_ts", t.read.get(id))));
                    r = a;
                    break;
                case "/api_talk/get_talk_img":
                    r = base64(talk(t, me).img);
                    break;
                case "/api_talk/get_cmt_file":
                    c = comment(talk(t, me), q.get("comment_id"));
                    byte[] f = c == null ? null : files.get(str(c, "id"));
                    if (f != null && "movie_thumbnail".equals(q.get("file_type"))) f = png("#455A64", 96);
                    r = base64(f);
                    break;
                case "/api_talk/get_talk_file_permit":
                    r = conf("TalkFilePermit", s.file_permits);
                    break;
                case "/api_user/get_user_img":
                    User u = users.get(q.get("user_id"));
                    r = base64(u == null ? null : u.img);
                    break;
                case "/api_user/get_adduser_list":
                    String w = q.get("search_word");
                    int skip = q.get("offset") == null ? 0 : Integer.parseInt(q.get("offset"));
                    lim = q.get("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(q.get("limit"));
                    a = new JsonArray();
                    for (User o : users.values()) {
                        if (o == me || t != null && t.members.contains(o.id)
                                || w != null && !(o.name + o.kana + o.login_id + o.disp + o.email).contains(w)) continue;
                        if (skip-- <= 0 && a.size() < lim) a.add(o("User", user(o)));
                    }
                    r = a;
                    break;
                case "/api_user/get_user_detail":
                    u = q.get("user_id") == null || "me".equals(q.get("user_id")) ? me : users.get(q.get("user_id"));
                    if (u == null) throw new Err("050", "No such user.");
                    r = o("User", user(u));
                    break;
                case "/api_set/get_settings":
                    if (me != null) me.settingUpdate = false;
                    r = conf("Conf", s.settings);
                    break;
                case "/api_set/set_local_clear":
                    me.wipe = false;
                    r = Boolean.TRUE;
                    break;
                case "/api_push/set_token":
                    me.token = q.get("push_token");
                    r = Boolean.TRUE;
                    break;
                case "/api_push/get_project_id":
                    r = s.project_id;
                    break;
                case "/api_apush/set_apush":
                    me.apush = q;
                    r = Boolean.TRUE;
                    break;
                case "/api_apush/get_apush_ids":
                    r = s.apush_ids;
                    break;
                case "/api_talk/get_stamp_set_list":
                    a = new JsonArray();
                    for (StampSet st : s.stamp_sets) {
                        if (q.get("stamp_set_id") == null || q.get("stamp_set_id").equals(st.id)) {
                            a.add(o("StampSet", o("id", st.id, "name", st.name, "file_name_list", new ArrayList<>(st.files.keySet()))));
                        }
                    }
                    r = a;
                    break;
                case "/api_talk/get_stamp_file":
                    r = base64(stamps.get(q.get("stamp_set_id") + "-" + q.get("file_name")));
                    break;
                case "/api_talk/get_stamp_zip":
                    r = new JsonArray();
                    for (StampSet st : s.stamp_sets) if (st.id.equals(q.get("stamp_set_id"))) r = base64(zip(st));
                    break;
                case "/api_user/regist_nfc_device":
                    String idm = q.get("nfc_idm");
                    if (idm == null) throw new Err("061", "No IDm.");
                    for (User o : users.values()) if (o != me && o.nfc_idms.contains(idm)) throw new Err("060", "Already registered.");
                    if (!"1".equals(q.get("check_only"))) {
                        me.nfc_idms.clear();
                        me.nfc_idms.add(idm);
                    }
                    r = devices(me);
                    break;
                case "/api_user/regist_bt_device":
                case "/api_user/unregist_bt_device":
                    String addr = q.get("bt_addr");
                    if (addr == null) throw new Err("061", "No address.");
                    for (User o : users.values()) {
                        for (Map<String, String> bt : o.bt_addresses) {
                            if (o != me && addr.equals(bt.get("bt_addr")) && p.contains("/regist")) throw new Err("060", "Already registered.");
                        }
                    }
                    if (!"1".equals(q.get("check_only"))) {
                        me.bt_addresses.removeIf(bt -> addr.equals(bt.get("bt_addr")));
                        if (p.contains("/regist")) {
                            Map<String, String> bt = new LinkedHashMap<>();
                            bt.put("name", q.get("bt_name"));
                            bt.put("bt_addr", addr);
                            me.bt_addresses.add(bt);
                        }
                    }
                    r = devices(me);
                    break;
                default:
                    return null;
            }
        } catch (Err e) {
            return flags(o("status", o("code", e.code, "message", e.getMessage())), me);
        }
        return flags(o("status", o("code", "000", "message", ""), "result", r), me);
    }

    /** The user's flags on a reply: wipe, and settings changed since their last get_settings. */
    private static JsonObject flags(JsonObject res, User me) {
        if (me != null && me.wipe) res.addProperty("wipe_flg", true);
        if (me != null && me.settingUpdate) res.addProperty("setting_update_flg", true);
        return res;
    }

    /** Whether the app's version is below the lowest one accepted, compared number by number. */
    private boolean older(String version) {
        if (version == null || version.isEmpty()) return false;
        String[] a = version.split("\\."), b = s.min_version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? lead(a[i]) : 0, y = i < b.length ? lead(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    /** The leading digits of a version part, as in "1(build 17" of "1.5.1(build 17.10.051)". */
    private static int lead(String part) {
        return Integer.parseInt(("0" + part).replaceAll("\\D.*", ""));
    }

    private Talk talk(Talk t, User me) {
        if (t == null || !t.members.contains(me.id)) throw new Err("030", "No such talk.");
        return t;
    }

    private Talk talk(String talkId, User me) {
        return talk(talks.get(talkId), me);
    }

    private static JsonObject comment(Talk t, String id) {
        for (JsonObject c : t.comments) if (str(c, "id").equals(id)) return c;
        return null;
    }

    /** Gives a new comment its id and the fields taken from its sender and talk, and stores it. */
    private JsonObject add(Talk t, JsonObject c) {
        String uid = str(c, "user_id"), ts = str(c, "comment_ts");
        c.addProperty("id", String.valueOf(++seq));
        c.addProperty("talk_id", t.id);
        if (users.containsKey(uid)) c.addProperty("user_name", users.get(uid).name);
        c.addProperty("created", ts);
        c.addProperty("created_id", uid);
        c.addProperty("modified", ts);
        c.addProperty("modified_id", uid);
        t.comments.add(c);
        return c;
    }

    private JsonObject fileComment(Talk t, String userId, String name, byte[] data) {
        String ext = " " + name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) + " ";
        String kind = " jpg jpeg png gif bmp webp ".contains(ext) ? "image" : " aac m4a mp3 wav amr ogg ".contains(ext) ? "sound"
                : " mp4 3gp mov webm mkv ".contains(ext) ? "movie" : "other";
        String ts = ts();
        JsonObject c = add(t, o("user_id", userId, "comment_ts", ts,
                "file_info", o("name", name, "size", String.valueOf(data.length), "type", kind, "time", ts)));
        files.put(str(c, "id"), data);
        return c;
    }

    private void modified(Talk t, User me) {
        t.modified = fmt.format(new Date());
        t.modified_id = me.id;
    }

    /** A talk as the given user sees it. */
    private JsonObject talkJson(Talk t, String me) {
        JsonObject l = t.comments.isEmpty() ? null : t.comments.get(t.comments.size() - 1);
        String read = t.read.get(me), name = t.name;
        int unread = 0;
        for (JsonObject c : t.comments) {
            if (!me.equals(str(c, "created_id")) && (read == null || read.compareTo(str(c, "comment_ts")) < 0)) unread++;
        }
        boolean auto = t.type.equals("one_to_one") || name.isEmpty();
        if (auto) {
            List<String> others = new ArrayList<>();
            for (String id : t.members) if (!id.equals(me)) others.add(users.get(id).name);
            name = String.join(", ", others);
        }
        return o("id", t.id, "name", name, "type", t.type, "created", t.created, "created_id", t.created_id,
                "modified", t.modified, "modified_id", t.modified_id, "auto_name_flg", auto ? "1" : "0",
                "latest_comment_id", l == null ? null : str(l, "id"),
                "latest_comment_created", l == null ? t.created : str(l, "comment_ts"),
                "latest_comment_created_id", l == null ? null : str(l, "created_id"),
                "latest_comment_content", l == null ? null : str(l, "comment"),
                "unread_cnt", String.valueOf(unread), "member_cnt", t.members.size(),
                "file_info", t.img == null ? null : o("name", t.id, "size", String.valueOf(t.img.length), "type", "image", "time", t.created),
                "talk_user_read", GSON.toJson(t.read));
    }

    private static JsonObject user(User u) {
        return o("id", u.id, "name", u.name, "login_id", u.login_id, "kana", u.kana, "email", u.email, "tel", u.tel,
                "disp", u.disp, "cached", String.valueOf(u.ver),
                "file_info", u.img == null ? null : o("name", u.id + ".png", "size", String.valueOf(u.img.length), "type", "image", "time", u.img_time));
    }

    private static JsonObject devices(User u) {
        return o("bt_addresses", u.bt_addresses, "nfc_idms", u.nfc_idms);
    }

    private static JsonArray conf(String wrap, Map<String, String> m) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, String> e : m.entrySet()) a.add(o(wrap, o("key", e.getKey(), "value", e.getValue())));
        return a;
    }

    /** Comment time: now, but always a second after the previous one so that comment_ts orders comments. */
    private String ts() {
        lastTs = Math.max(System.currentTimeMillis() / 1000 * 1000, lastTs + 1000);
        return fmt.format(new Date(lastTs));
    }

    private static Object base64(byte[] b) {
        return b == null ? new JsonArray() : Base64.getEncoder().encodeToString(b);
    }

    private static String[] split(String list) {
        return list == null ? new String[0] : list.split(",");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null ? null : e.getAsString();
    }

    /** A JSON object of key/value pairs; null values are left out. */
    private static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) j.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return j;
    }

    private byte[] zip(StampSet st) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (String f : st.files.keySet()) {
                z.putNextEntry(new ZipEntry(f));
                z.write(stamps.get(st.id + "-" + f));
                z.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    /** A solid square placeholder picture. */
    private static byte[] png(String color, int size) {
        BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < size * size; i++) im.setRGB(i % size, i / size, Integer.parseInt(color.substring(1), 16));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ImageIO.write(im, "png", b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }
}
