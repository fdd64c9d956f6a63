// Stand-in for the open-platform server: what it holds (apps, users, tokens, bindings, measurements, elder data)
// and one answer per endpoint, each built from that state. OpenServerStub does the transport.
package cn.jalvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class OpenPlatform {
    static final String DATA = "openserver/data.json";
    static final long TOKEN_LIFE = 7L * 24 * 3600 * 1000;

    /** A business error: the envelope carries status (not 200) and msg. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** A request after the sign and token checks: params decoded once, plus the caller. */
    static final class Req {
        final String path, host;
        final Map<String, String> p;
        User user;
        String plat;

        Req(String path, Map<String, String> p, String host) {
            this.path = path;
            this.p = p;
            this.host = host;
        }

        String str(String k) {
            String v = p.get(k);
            if (v == null) throw new ApiError(400, "missing " + k);
            return v;
        }

        int num(String k) {
            try {
                return Integer.parseInt(str(k));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "bad " + k);
            }
        }

        long lng(String k) {
            try {
                return Long.parseLong(str(k));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "bad " + k);
            }
        }

        /** device_no is encoded twice by the SDK: the sign covers the once-decoded text, the id is decoded again. */
        String deviceNo() {
            try {
                return URLDecoder.decode(str("device_no"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "bad device_no");
            }
        }
    }

    static final class User {
        String appId, openId, token;
        long expires;
    }

    static final class Binding {
        int id, plat;
        String openId, sn, no;
        long created, updated;
    }

    static final class Rec {
        String openId, kind, sn, no;
        long time;
        JsonObject fields;
    }

    static final class Elder {
        JsonObject seed, info;
        String owner;
        int nextId = 1;
        final Map<Integer, JsonObject> reminders = new LinkedHashMap<>(), relations = new LinkedHashMap<>();
        final List<JsonObject> encouragements = new ArrayList<>();
    }

    /** kind (the path's last part) -> functional_id, then name:type of each uploaded field (i int, l long, f float, s string). */
    static final Map<String, String> UPLOADS = Map.of(
            "bloodglucose", "4 glucose_value:f measure_time:l",
            "bloodpress", "3 heart_rate:i high_press:i low_press:i measure_time:l",
            "temperature", "5 temperature:f measure_time:l",
            "weight", "7 weight:f fat_ratio:f muscle:f bone_mass:f metabolism:f moisture:f bmi:f fat_scale:i measure_time:l",
            "sport", "1 steps:i distance:f calories:f date_time:s",
            "sleep", "2 duration:i effect_duration:i deep_time:i light_time:i date_time:s",
            "heart", "8 heart_rate:i measure_time:l",
            "bloodoxygen", "9 blood_oxygen:i heart_rate:i measure_time:l");
    static final Set<String> OPEN_PATHS = Set.of("v1/application/config", "v1/user/token",
            "v1/device/type/list", "v1/device/list", "v1/device/search");
    static final String[] DAILY = {"step_sum", "sit_long", "liveness", "point_today", "sleep_time", "valid_wear", "step_freq"};

    final Map<String, JsonObject> apps = new HashMap<>();
    final JsonArray types;
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    final JsonObject pkg;
    final byte[] pkgBytes;
    final String pkgMd5;
    final Map<String, User> usersByKey = new HashMap<>(), usersByOpenId = new HashMap<>();
    final List<Binding> bindings = new ArrayList<>();
    final List<Rec> records = new ArrayList<>();
    final Map<String, Elder> elders = new HashMap<>();
    final Map<String, String[]> tickets = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int nextBindingId = 1;

    OpenPlatform() {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(resource(DATA), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement a : data.getAsJsonArray("apps")) apps.put(a.getAsJsonObject().get("open_appid").getAsString(), a.getAsJsonObject());
        types = data.getAsJsonArray("deviceTypes");
        for (JsonElement d : data.getAsJsonArray("devices")) devices.put(d.getAsJsonObject().get("device_sn").getAsString(), d.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("elders")) {
            Elder elder = new Elder();
            elder.seed = e.getAsJsonObject();
            elders.put(elder.seed.get("device_sn").getAsString(), elder);
        }
        pkg = data.getAsJsonObject("package");
        try (InputStream in = resource("openserver/" + pkg.get("file").getAsString())) {
            pkgBytes = in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pkgMd5 = md5(pkgBytes);
    }

    private static InputStream resource(String name) {
        InputStream in = OpenPlatform.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("missing resource " + name);
        return in;
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SDK's sign: sorted keys, empty values skipped, k=v joined by '&', the app secret appended, MD5 in upper case. */
    static String sign(Map<String, String> p, String secret) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (e.getKey().equals("sign") || e.getValue().isEmpty()) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return md5(sb.append(secret).toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    private String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    /** Checks the sign with the app's secret, then the token when the request carries one or the path needs one. */
    synchronized Req accept(String path, Map<String, String> p, String host) {
        JsonObject app = apps.get(p.get("open_appid"));
        String sign = p.get("sign");
        if (app == null || sign == null || !sign.equalsIgnoreCase(sign(p, app.get("secret").getAsString())))
            throw new ApiError(401, "bad sign");
        Req r = new Req(path, p, host);
        if (p.containsKey("access_token") || !OPEN_PATHS.contains(path)) {
            User u = usersByOpenId.get(p.get("open_id"));
            if (u == null || !u.appId.equals(p.get("open_appid")) || !u.token.equals(p.get("access_token"))
                    || u.expires < System.currentTimeMillis())
                throw new ApiError(401, "bad token");
            r.user = u;
        }
        return r;
    }

    synchronized JsonElement handle(Req r) {
        String path = r.path;
        if (path.startsWith("v1/upload/") && UPLOADS.containsKey(path.substring(10))) return upload(r, path.substring(10));
        if (path.startsWith("v1/data/") && UPLOADS.containsKey(path.substring(8))) return query(r, path.substring(8));
        if (path.endsWith("/elder")) return elder(r);
        switch (path) {
            case "v1/application/config": return config(r);
            case "v1/user/token": return token(r);
            case "v1/device/type/list": return types.deepCopy();
            case "v1/device/list": return deviceList(r);
            case "v1/device/search": return search(r);
            case "v1/device/my/list": return myList(r);
            case "v1/device/check/bind": return checkBind(r);
            case "v1/device/bind": return status("device_no", bind(r.user, r.str("device_sn"), r.deviceNo(), r.plat));
            case "v1/device/unbind": return unbind(r);
            case "v1/device/unbind/all": return unbindAll(r);
            case "v1/data/all": return all(r);
            default: throw new ApiError(404, "unknown api " + path);
        }
    }

    private static JsonObject status(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(String.valueOf(value)));
        return o;
    }

    private JsonElement config(Req r) {
        JsonObject out = new JsonObject();
        boolean using = apps.get(r.p.get("open_appid")).get("usingUpdata").getAsBoolean();
        out.addProperty("usingUpdata", using);
        if (using) {
            JsonObject up = new JsonObject();
            up.add("versionCode", pkg.get("versionCode"));
            up.add("versionName", pkg.get("versionName"));
            up.addProperty("md5", pkgMd5);
            up.addProperty("downloadUrl", "https://" + r.host + "/v1/package/" + pkg.get("file").getAsString());
            out.add("updata", up);
        }
        return out;
    }

    private JsonElement token(Req r) {
        String appId = r.str("open_appid"), userId = r.str("user_id");
        if (userId.isEmpty()) throw new ApiError(400, "missing user_id");
        User u = usersByKey.get(appId + "\n" + userId);
        if (u == null) {
            u = new User();
            u.appId = appId;
            u.openId = "o" + newId(12);
            usersByKey.put(appId + "\n" + userId, u);
            usersByOpenId.put(u.openId, u);
        }
        if (u.token == null || u.expires < System.currentTimeMillis()) {
            u.token = newId(16);
            u.expires = System.currentTimeMillis() + TOKEN_LIFE;
        }
        JsonObject out = new JsonObject();
        out.addProperty("open_id", u.openId);
        out.addProperty("access_token", u.token);
        out.addProperty("expires_time", u.expires);
        return out;
    }

    private JsonObject device(String sn) {
        JsonObject d = devices.get(sn);
        if (d == null) throw new ApiError(404, "unknown device " + sn);
        return d;
    }

    private static JsonObject page(List<? extends JsonElement> all, int pageNo, int size) {
        pageNo = Math.max(pageNo, 1);
        size = size > 0 ? size : 20;
        JsonObject out = new JsonObject();
        JsonArray data = new JsonArray();
        for (int i = (pageNo - 1) * size; i < Math.min(all.size(), pageNo * size); i++) data.add(all.get(i));
        out.addProperty("page_no", pageNo);
        out.addProperty("page_size", size);
        out.addProperty("total", all.size());
        out.addProperty("total_page", (all.size() + size - 1) / size);
        out.add("data", data);
        return out;
    }

    /** Catalogue devices of a type (type_id <= 0: all), with the global bind count; isbind stays 0 as no user is sent. */
    private List<JsonObject> catalogue(long typeId, String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : devices.values()) {
            if (typeId > 0 && d.get("type_id").getAsLong() != typeId) continue;
            String label = (d.get("device_name").getAsString() + " " + d.get("connect_name").getAsString()).toLowerCase();
            if (name != null && !label.contains(name.toLowerCase())) continue;
            JsonObject c = d.deepCopy();
            c.addProperty("bindnum", bindings.stream().filter(b -> b.sn.equals(d.get("device_sn").getAsString())).count());
            c.addProperty("isbind", 0);
            out.add(c);
        }
        return out;
    }

    private JsonElement deviceList(Req r) {
        return page(catalogue(r.lng("type_id"), null), r.num("page_no"), r.num("page_size"));
    }

    private JsonElement search(Req r) {
        String name = r.p.get("name");
        List<JsonObject> found = catalogue(r.lng("type_id"), name == null || name.isEmpty() || name.equals("null") ? null : name);
        JsonArray out = new JsonArray();
        for (int i = 0; i < Math.min(found.size(), r.num("page_size")); i++) out.add(found.get(i));
        return out;
    }

    private JsonElement myList(Req r) {
        List<JsonObject> mine = new ArrayList<>();
        for (Binding b : bindings) {
            if (!b.openId.equals(r.user.openId)) continue;
            JsonObject d = device(b.sn), o = new JsonObject();
            o.addProperty("id", b.id);
            o.addProperty("device_sn", b.sn);
            o.addProperty("device_no", b.no);
            o.add("type_id", d.get("type_id"));
            for (String k : new String[]{"device_name", "connect_name", "logo", "connect_type", "link_type", "function_info"})
                o.add(k, d.get(k).deepCopy());
            o.addProperty("create_time", b.created);
            o.addProperty("update_time", b.updated);
            o.addProperty("current_time", System.currentTimeMillis());
            o.addProperty("plat", b.plat);
            mine.add(o);
        }
        return page(mine, r.num("page_no"), r.num("page_size"));
    }

    private Binding findBinding(String sn, String no) {
        for (Binding b : bindings) if (b.sn.equals(sn) && b.no.equals(no)) return b;
        return null;
    }

    /** 0 not bound, 1 bound to this user, 2 bound to another user. */
    private JsonElement checkBind(Req r) {
        String sn = r.str("device_sn");
        device(sn);
        Binding b = findBinding(sn, r.deviceNo());
        return status("status", b == null ? 0 : b.openId.equals(r.user.openId) ? 1 : 2);
    }

    /** Binds (sn, no) to the user; answers the real device_no. Also used by the WebView bind page. */
    synchronized String bind(User user, String sn, String no, String plat) {
        device(sn);
        if (no.isEmpty()) throw new ApiError(400, "missing device_no");
        Binding b = findBinding(sn, no);
        if (b != null && !b.openId.equals(user.openId)) throw new ApiError(40120, "device bound by another user");
        long now = System.currentTimeMillis();
        if (b == null) {
            b = new Binding();
            b.id = nextBindingId++;
            b.openId = user.openId;
            b.sn = sn;
            b.no = no;
            b.created = now;
            b.plat = plat != null && plat.matches("\\d{1,9}") ? Integer.parseInt(plat) : 0;
            bindings.add(b);
        }
        b.updated = now;
        return no;
    }

    private JsonElement unbind(Req r) {
        String sn = r.str("device_sn");
        device(sn);
        Binding b = findBinding(sn, r.deviceNo());
        boolean mine = b != null && b.openId.equals(r.user.openId);
        if (mine) bindings.remove(b);
        return status("status", mine ? 1 : 0);
    }

    private JsonElement unbindAll(Req r) {
        bindings.removeIf(b -> b.openId.equals(r.user.openId));
        return status("summary_rst", 1);
    }

    /** The WebView bind page: checks the device, then hands out a one-time ticket for the form. */
    synchronized String bindTicket(Req r) {
        device(r.str("device_sn"));
        String ticket = newId(16);
        tickets.put(ticket, new String[]{r.user.openId, r.str("device_sn")});
        return ticket;
    }

    /** The bind form's submit: binds and answers {device_no, device_sn}; null when the ticket is unknown. */
    synchronized String[] confirmTicket(String ticket, String deviceNo) {
        String[] t = ticket == null ? null : tickets.remove(ticket);
        return t == null ? null : new String[]{bind(usersByOpenId.get(t[0]), t[1], deviceNo, null), t[1]};
    }

    private JsonElement upload(Req r, String kind) {
        String sn = r.str("device_sn"), no = r.deviceNo();
        JsonObject d = devices.get(sn);
        String source = d != null ? d.get("device_name").getAsString() : sn;
        List<JsonObject> items = new ArrayList<>();
        if (kind.equals("heart")) {
            JsonElement heart;
            try {
                heart = JsonParser.parseString(r.str("heart"));
                for (JsonElement e : heart.getAsJsonArray()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("heart_rate", e.getAsJsonObject().get("value").getAsInt());
                    o.addProperty("measure_time", e.getAsJsonObject().get("time").getAsLong());
                    items.add(o);
                }
            } catch (RuntimeException e) {
                if (e instanceof ApiError) throw e;
                throw new ApiError(400, "bad heart");
            }
        } else {
            JsonObject o = new JsonObject();
            String[] spec = UPLOADS.get(kind).split(" ");
            for (int i = 1; i < spec.length; i++) {
                String name = spec[i].substring(0, spec[i].indexOf(':'));
                char type = spec[i].charAt(spec[i].length() - 1);
                if (name.equals("measure_time") && !r.p.containsKey(name)) {
                    o.addProperty(name, System.currentTimeMillis());
                } else if (type == 's') {
                    o.addProperty(name, r.str(name));
                } else if (type == 'f') {
                    try {
                        double v = Double.parseDouble(r.str(name));
                        if (Double.isNaN(v) || Double.isInfinite(v)) throw new NumberFormatException();
                        o.addProperty(name, v);
                    } catch (NumberFormatException e) {
                        throw new ApiError(400, "bad " + name);
                    }
                } else {
                    o.addProperty(name, type == 'i' ? r.num(name) : r.lng(name));
                }
            }
            if (!o.has("measure_time")) o.addProperty("measure_time", dayStart(o.get("date_time").getAsString()));
            items.add(o);
        }
        for (JsonObject o : items) {
            Rec rec = new Rec();
            rec.openId = r.user.openId;
            rec.kind = kind;
            rec.sn = sn;
            rec.no = no;
            rec.time = o.get("measure_time").getAsLong();
            o.addProperty("device_sn", sn);
            o.addProperty("device_no", no);
            o.addProperty("data_source", source);
            rec.fields = o;
            records.add(rec);
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", items.size());
        return out;
    }

    /** Sport and sleep carry only a date: they are kept at that day's start (this machine's zone), or now if it is no date. */
    private static long dayStart(String date) {
        try {
            return LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return System.currentTimeMillis();
        }
    }

    /** This user's records of a kind (null: all kinds), filtered by device (the text "null" means any) and time range, newest first. */
    private List<Rec> select(Req r, String kind) {
        String sn = r.p.get("device_sn"), no = r.p.containsKey("device_no") ? r.deviceNo() : null;
        long from = r.p.containsKey("start_time") ? r.lng("start_time") : Long.MIN_VALUE;
        long to = r.p.containsKey("end_time") ? r.lng("end_time") : Long.MAX_VALUE;
        List<Rec> out = new ArrayList<>();
        for (Rec rec : records) {
            if (!rec.openId.equals(r.user.openId) || (kind != null && !rec.kind.equals(kind))) continue;
            if (sn != null && !sn.isEmpty() && !sn.equals("null") && !sn.equals(rec.sn)) continue;
            if (no != null && !no.isEmpty() && !no.equals("null") && !no.equals(rec.no)) continue;
            if (rec.time >= from && rec.time <= to) out.add(rec);
        }
        out.sort((a, b) -> Long.compare(b.time, a.time));
        return out;
    }

    private JsonElement query(Req r, String kind) {
        JsonArray out = new JsonArray();
        for (Rec rec : select(r, kind)) out.add(rec.fields.deepCopy());
        if (!kind.equals("heart")) return out;
        JsonObject wrap = new JsonObject();
        wrap.add("data", out);
        return wrap;
    }

    /** One element per device, each with its records tagged by functional_id. */
    private JsonElement all(Req r) {
        Map<String, JsonObject> byDevice = new LinkedHashMap<>();
        for (Rec rec : select(r, null)) {
            JsonObject group = byDevice.get(rec.sn + "\n" + rec.no);
            if (group == null) {
                group = new JsonObject();
                group.addProperty("device_sn", rec.sn);
                group.addProperty("device_no", rec.no);
                group.add("data_source", rec.fields.get("data_source"));
                group.add("data", new JsonArray());
                byDevice.put(rec.sn + "\n" + rec.no, group);
            }
            JsonObject item = rec.fields.deepCopy();
            item.addProperty("functional_id", Integer.parseInt(UPLOADS.get(rec.kind).split(" ")[0]));
            group.getAsJsonArray("data").add(item);
        }
        JsonArray out = new JsonArray();
        byDevice.values().forEach(out::add);
        return out;
    }

    /** Elder endpoints: device_sn is the wearable's key; all but bind/unbind need it bound to this user. */
    private JsonElement elder(Req r) {
        String sn = r.str("device_sn");
        Elder e = elders.get(sn);
        if (e == null) throw new ApiError(404, "unknown elder device " + sn);
        boolean mine = r.user.openId.equals(e.owner);
        switch (r.path) {
            case "v1/bind/elder":
                if (e.owner != null && !mine) throw new ApiError(40120, "device bound by another user");
                e.owner = r.user.openId;
                e.info = new JsonObject();
                for (String k : new String[]{"name", "nickname", "mobile"}) e.info.addProperty(k, r.str(k));
                return status("status", 1);
            case "v1/unbind/elder":
                if (mine) e.owner = null;
                return status("status", mine ? 1 : 0);
            default:
                if (!mine) throw new ApiError(403, "elder device not bound to this user");
        }
        switch (r.path) {
            case "v1/remind/add/elder": return status("status", put(e.reminders, e.nextId++, remindFields(r)));
            case "v1/remind/edit/elder": return status("status", put(e.reminders, existing(e.reminders, r.num("remind_id")), remindFields(r)));
            case "v1/remind/delete/elder": return status("status", e.reminders.remove(existing(e.reminders, r.num("remind_id"))) != null ? 1 : 0);
            case "v1/remind/list/elder": return list(e.reminders, null);
            case "v1/relation/add/elder": return status("status", put(e.relations, e.nextId++, contactFields(r)));
            case "v1/relation/edit/elder": return status("status", put(e.relations, existing(e.relations, r.num("relation_id")), contactFields(r)));
            case "v1/relation/delete/elder": return status("status", e.relations.remove(existing(e.relations, r.num("relation_id"))) != null ? 1 : 0);
            case "v1/relation/list/elder": return list(e.relations, "relation_id");
            case "v1/report/day/elder": {
                JsonObject day = e.seed.getAsJsonObject("daily").getAsJsonObject(r.str("report_day"));
                if (day != null) return day.deepCopy();
                JsonObject zero = new JsonObject();
                for (String k : DAILY) zero.addProperty(k, 0);
                return zero;
            }
            case "v1/wear/info/elder": {
                JsonArray wear = e.seed.getAsJsonObject("wear").getAsJsonArray(r.str("wear_day"));
                return wear != null ? wear.deepCopy() : new JsonArray();
            }
            case "v1/position/elder": return e.seed.getAsJsonArray("positions").deepCopy();
            case "v1/massege/alert/elder": return e.seed.getAsJsonArray("alerts").deepCopy();
            case "v1/health/encourage/elder": {
                JsonObject enc = new JsonObject();
                enc.addProperty("type", r.num("type"));
                enc.addProperty("time", System.currentTimeMillis());
                e.encouragements.add(enc);
                return status("status", 1);
            }
            default: throw new ApiError(404, "unknown api " + r.path);
        }
    }

    private static int existing(Map<Integer, JsonObject> items, int id) {
        if (!items.containsKey(id)) throw new ApiError(404, "unknown id " + id);
        return id;
    }

    private static int put(Map<Integer, JsonObject> items, int id, JsonObject fields) {
        fields.addProperty("id", id);
        items.put(id, fields);
        return 1;
    }

    private static JsonObject remindFields(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("start_at", r.str("start_at"));
        o.addProperty("start_time", r.str("start_time"));
        o.addProperty("remind_type", r.num("remind_type"));
        o.addProperty("repeat_type", r.num("repeat_type"));
        o.addProperty("content", r.str("content"));
        return o;
    }

    private static JsonObject contactFields(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("name", r.str("name"));
        o.addProperty("mobile", r.str("mobile"));
        return o;
    }

    /** Items with their id, and under idAlias too (contacts: the request names it relation_id). */
    private static JsonArray list(Map<Integer, JsonObject> items, String idAlias) {
        JsonArray out = new JsonArray();
        for (JsonObject item : items.values()) {
            JsonObject o = item.deepCopy();
            if (idAlias != null) o.add(idAlias, o.get("id"));
            out.add(o);
        }
        return out;
    }
}
