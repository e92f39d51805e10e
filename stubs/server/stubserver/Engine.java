/*
 * Part of the stand-in for the app's web service (see StubServer): answers each sAction from the
 * store, driven by the table in Actions. Replies take the two shapes WebServiceClient reads:
 * {"message":"Success","data":...} or {"status":"Success","data":...}; failures are
 * {"message":<text>,"data":<code>}, "No Record" for an empty list.
 */
package stubserver;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Engine {

    /** One line of the action table. */
    static final class Spec {
        String name, op, table;
        boolean status, mine, all;
        String banned;    // field whose identity number a blacklisted visitor must not have   // answer in the {"status":...} shape
        char data;        // a: array of rows; s: a string; o / j: one object / an array, sent as JSON text
        List<Key> keys = new ArrayList<>();
        List<String> req = new ArrayList<>();
        Map<String, String> filters = new LinkedHashMap<>();
        Map<String, String> where = new LinkedHashMap<>();
        Map<String, String> defs = new LinkedHashMap<>();
    }

    /** A key of a reply row: a plain value, or a nested array [..] / object {..} of keys. */
    static final class Key {
        String name, src; // src: null (same row), "table/fk" (child rows), "@col" (row col points at)
        char kind = ' ';
        List<Key> sub;
    }

    /** Who is calling: the profile the token was opened with, and its user, company and unit. */
    static final class Ctx {
        Map<String, String> profile, user, company, unit;
    }

    static final Map<String, Spec> SPECS = new LinkedHashMap<>();
    private static final Set<String> SKIP = new HashSet<>(Arrays.asList("action", "token", "requesttype"));
    private static final Set<String> NOFILTER = new HashSet<>(Arrays.asList("lastid", "deviceid", "profileid", "id"));
    private static final Map<String, String> ALIAS = new LinkedHashMap<>();
    /** The visit statuses a list category shows, and the status a status change sets. */
    static final Map<String, String> CODES = new LinkedHashMap<>();
    /** Column names the app uses for one thing in different screens. */
    private static final List<List<String>> SAME = new ArrayList<>();

    static {
        for (String a : ("resident:user host:user creator:user owner:user sender:user member:user visitormember:user "
                + "companyuser:user guard:user securityguard:user commenter:user admin:user reporter:user property:unit slots:slot "
                + "neighbourhood:company condo:company blockstreet:block street:block").split(" ")) {
            ALIAS.put(a.split(":")[0], a.split(":")[1]);
        }
        for (String a : ("CHECKED_IN:CHECKIN CHECKED_OUT:CHECKOUT PRE_VISIT:PENDING|APPROVED UPCOMING_REJECTED:REJECTED "
                + "UPCOMING_CANCELLED:CANCELLED HISTORY_REJECTED:REJECTED HISTORY_CANCELLED:CANCELLED EXPIRED:EXPIRED BLACKLISTED:BLACKLISTED APPROVED:APPROVED PENDING:PENDING "
                + "APPROVE_MY_VISIT:APPROVED APPROVE_VISITOR:APPROVED REJECT_MY_VISIT:REJECTED REJECT_VISITOR:REJECTED "
                + "CANCEL_MY_VISIT:CANCELLED CANCEL_VISITOR:CANCELLED").split(" ")) {
            CODES.put(a.split(":")[0], a.split(":")[1]);
        }
        for (String g : ("visittoken,visitortoken gender,sex mobile,contactno,visitorcontactno idno,identityno "
                + "idtype,identitytype name,visitorname email,visitoremail checkin,checkintime checkout,checkouttime "
                + "title,subject content,message status,statustype relation,ownerrelationship pollingtittle,title "
                + "pollingdesc,description eventdesc,description regstart,regstartdate regend,regenddate photo,photo1 "
                + "eventphoto,attachment1,photo1 eventdate,startdate attachment,attachmentfile,file attachmentname,filename "
                + "attachmenttype,attachmentformat,filetype").split(" ")) {
            SAME.add(Arrays.asList(g.split(",")));
        }
        for (String line : Actions.TABLE.split("\n")) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            String[] f = l.split("\\s+", 5);
            Spec s = new Spec();
            s.name = f[0];
            s.op = f[1];
            s.table = f[2];
            s.status = f[3].startsWith("S");
            s.data = f[3].charAt(f[3].length() - 1);
            StringBuilder keys = new StringBuilder();
            for (String t : f.length > 4 ? f[4].split("\\s+") : new String[0]) {
                if (t.startsWith("!")) {
                    s.req.add(t.substring(1));
                } else if (t.startsWith("^")) {
                    s.banned = t.substring(1);
                } else if (t.equals("@me") || t.equals("@all")) {
                    s.mine |= t.equals("@me");
                    s.all |= t.equals("@all");
                } else if (t.startsWith("%")) {
                    s.where.put(norm(t.substring(1, t.indexOf('='))), t.substring(t.indexOf('=') + 1));
                } else if (t.startsWith("~")) {
                    String[] kv = t.substring(1).split("=");
                    s.filters.put(kv[0], kv.length > 1 ? kv[1] : norm(kv[0]));
                } else if (t.startsWith("+")) {
                    s.defs.put(norm(t.substring(1, t.indexOf('='))), t.substring(t.indexOf('=') + 1));
                } else {
                    keys.append(t).append(' ');
                }
            }
            s.keys = parseKeys(keys.toString(), new int[]{0});
            SPECS.put(s.name, s);
        }
    }

    private Engine() {
    }

    /** "sVisitorName", "VisitorName" and "visitor_name" all become "visitorname". */
    static String norm(String k) {
        return k.replaceFirst("^(arr|ar|s|i|d|f|b)(?=[A-Z])", "").replace("_", "").replace(" ", "").replace("~", "").toLowerCase();
    }

    static List<Key> keys(String s) {
        return parseKeys(s, new int[]{0});
    }

    private static List<Key> parseKeys(String s, int[] pos) {
        List<Key> out = new ArrayList<>();
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]);
            if (c == ']' || c == '}') {
                pos[0]++;
                return out;
            }
            if (c == ' ' || c == ',') {
                pos[0]++;
                continue;
            }
            int st = pos[0];
            while (pos[0] < s.length() && " ,[]{}".indexOf(s.charAt(pos[0])) < 0) {
                pos[0]++;
            }
            Key k = new Key();
            k.name = s.substring(st, pos[0]);
            if (pos[0] < s.length() && (s.charAt(pos[0]) == '[' || s.charAt(pos[0]) == '{')) {
                k.kind = s.charAt(pos[0]++);
                int colon = s.indexOf(':', pos[0]);
                int close = s.indexOf(k.kind == '[' ? ']' : '}', pos[0]);
                int open = s.indexOf(k.kind, pos[0]);
                if (colon > 0 && colon < close && (open < 0 || colon < open) && s.substring(pos[0], colon).matches("[?@\\w/='$]+")) {
                    k.src = s.substring(pos[0], colon);
                    pos[0] = colon + 1;
                }
                k.sub = parseKeys(s, pos);
            }
            out.add(k);
        }
        return out;
    }

    // ---- replies ----

    static Map<String, Object> ok(Spec s, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(s != null && s.status ? "status" : "message", "Success");
        m.put("data", data);
        return m;
    }

    static Map<String, Object> fail(String message, String code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", message);
        m.put("data", code);
        return m;
    }

    private static Map<String, Object> noRecord() {
        return fail("No Record", "No Record");
    }

    // ---- dispatch ----

    static Map<String, Object> run(StubServer.Req r) {
        String a = r.p("sAction").isEmpty() ? r.p("action") : r.p("sAction");
        Spec s = SPECS.get(a);
        if (s == null) {
            return fail("Unknown action " + a, "INVALID_ACTION");
        }
        Store st = StubServer.store;
        synchronized (st) {
            Ctx c = ctx(r.p("sToken").isEmpty() ? r.p("token") : r.p("sToken"));
            if (c == null) {
                return fail("Invalid session", "INVALID_TOKEN");
            }
            for (String q : s.req) {
                if (r.p(q).trim().isEmpty() && !r.files.containsKey(q)) {
                    return fail("Missing field " + q, "MISSING_FIELD");
                }
            }
            if (s.banned != null && blacklisted(r.p(s.banned)) != null) {
                return fail("IDENTITY_BLACKLISTED", "IDENTITY_BLACKLISTED");
            }
            switch (s.op) {
                case "list":
                    return list(s, r, c);
                case "count":
                    return count(s, r, c);
                case "one": {
                    Map<String, String> row = target(s, r, c);
                    return row == null ? noRecord() : reply(s, row, c);
                }
                case "add":
                    return reply(s, insert(s, r, c), c);
                case "upd": {
                    Map<String, String> row = target(s, r, c);
                    if (row == null) {
                        return noRecord();
                    }
                    put(row, r, s, c);
                    s.defs.forEach((k, v) -> row.put(k, def(v, row, r)));
                    return reply(s, row, c);
                }
                case "del": {
                    Map<String, String> row = target(s, r, null);
                    if (row == null) {
                        return noRecord();
                    }
                    st.t(s.table).remove(row);
                    return ok(s, s.data == 'a' ? Collections.emptyList() : "Success");
                }
                default:
                    return Special.run(s, r, c);
            }
        }
    }

    /** The blacklisted visit of this identity number (or name), if any. */
    static Map<String, String> blacklisted(String who) {
        for (Map<String, String> v : StubServer.store.t("visitor")) {
            if (!who.isEmpty() && "BLACKLISTED".equalsIgnoreCase(v.get("status"))
                    && (who.equalsIgnoreCase(v.get("idno")) || who.equalsIgnoreCase(v.get("identityno")) || who.equalsIgnoreCase(v.get("name")))) {
                return v;
            }
        }
        return null;
    }

    static Ctx ctx(String token) {
        Ctx c = new Ctx();
        if (token == null || token.isEmpty()) {
            return c;
        }
        Store st = StubServer.store;
        Map<String, String> p = st.sessions.get(token);
        if (p == null) {
            return null;
        }
        c.profile = p;
        c.user = st.byId("user", p.get("userid"));
        c.company = st.byId("company", p.get("companyid"));
        c.unit = st.byId("unit", p.get("unitid"));
        return c;
    }

    static String id(Map<String, String> row) {
        return row == null ? "" : row.getOrDefault("id", "");
    }

    // ---- generic operations ----

    static List<Map<String, String>> select(Spec s, StubServer.Req r, Ctx c) {
        List<Map<String, String>> rows = new ArrayList<>(StubServer.store.t(s.table));
        String cid = id(c.company);
        if (!cid.isEmpty()) {
            rows.removeIf(x -> !x.getOrDefault("companyid", "").isEmpty() && !cid.equals(x.get("companyid")));
        }
        for (Map.Entry<String, String> w : s.where.entrySet()) {
            List<String> ok = Arrays.asList(w.getValue().split("\\|"));
            rows.removeIf(x -> !ok.contains(x.getOrDefault(w.getKey(), "")));
        }
        boolean staff = c.profile != null && " SECGUARDHS OWNER STAFF ".contains(" " + c.profile.get("role") + " ");
        if ((s.mine || s.name.contains("My")) && !(s.all && staff) && c.user != null && !s.table.equals("user")) {
            // The caller's rows: made by them, or a visit they host.
            String me = id(c.user);
            rows.removeIf(x -> x.containsKey("userid") && !me.equals(x.get("userid")) && !me.equals(x.get("hostid"))
                    && !me.equals(x.get("residentid")));
        }
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String n = norm(e.getKey()), v = e.getValue();
            String named = s.filters.get(e.getKey());
            if (v.isEmpty() || v.equals("0") || (named == null && (!n.endsWith("id") || NOFILTER.contains(n)))) {
                continue;
            }
            if (named != null && !named.equals(n)) {
                // List categories ("CHECKED_IN", or several split by ",") name the statuses they show; others show all.
                List<String> ok = new ArrayList<>();
                for (String code : v.toUpperCase().split(",")) {
                    ok.addAll(Arrays.asList(CODES.getOrDefault(code, "").split("\\|")));
                }
                if (ok.stream().anyMatch(x -> !x.isEmpty())) {
                    rows.removeIf(x -> !ok.contains(x.getOrDefault(named, "").toUpperCase()));
                }
                continue;
            }
            String c0 = n.equals(s.table + "id") ? "id" : n;
            String col = rows.stream().noneMatch(x -> x.containsKey(c0)) && n.endsWith("id")
                    ? tableOf(n.substring(0, n.length() - 2)) + "id" : c0;
            if (named != null || rows.stream().anyMatch(x -> x.containsKey(col))) {
                rows.removeIf(x -> !v.equalsIgnoreCase(x.get(col)));
            }
        }
        String kw = (r.p("sKeyword") + r.p("sSearch") + r.p("sSearchKey")).toLowerCase();
        if (!kw.isEmpty()) {
            // a row that points at a user (a profile) is also found by the user's name
            rows.removeIf(x -> x.values().stream().noneMatch(v -> v.toLowerCase().contains(kw))
                    && (x.get("userid") == null || StubServer.store.byId("user", x.get("userid")) == null
                    || StubServer.store.byId("user", x.get("userid")).values().stream().noneMatch(v -> v.toLowerCase().contains(kw))));
        }
        String last = r.p("iLastId");
        if (r.params.containsKey("iLastId")) {
            Collections.reverse(rows);
            if (last.matches("\\d+") && !last.equals("0")) {
                rows.removeIf(x -> !x.getOrDefault("id", "").matches("\\d+") || Long.parseLong(x.get("id")) >= Long.parseLong(last));
            }
        }
        String off = r.p("iOffset") + r.p("iStart") + r.p("iLastCount");
        if (off.matches("\\d+")) {
            rows = rows.subList(Math.min(rows.size(), Integer.parseInt(off)), rows.size());
        }
        String lim = r.p("iLimit") + r.p("iSize");
        if (lim.matches("\\d+") && Integer.parseInt(lim) > 0) {
            rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(lim)));
        }
        return rows;
    }

    private static Map<String, Object> list(Spec s, StubServer.Req r, Ctx c) {
        List<Map<String, String>> rows = select(s, r, c);
        if (rows.isEmpty()) {
            return noRecord();
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, String> row : rows) {
            out.add(format(row, s.keys, s.table, c));
        }
        return ok(s, s.data == 'a' ? out : Json.write(s.data == 'o' ? out.get(0) : out));
    }

    private static Map<String, Object> count(Spec s, StubServer.Req r, Ctx c) {
        int n = select(s, r, c).size();
        if (s.data == 's') {
            return ok(s, String.valueOf(n));
        }
        Map<String, Object> o = new LinkedHashMap<>();
        for (Key k : s.keys) {
            o.put(k.name, String.valueOf(n));
        }
        return ok(s, s.data == 'a' ? Collections.singletonList(o) : Json.write(s.data == 'o' ? o : Collections.singletonList(o)));
    }

    /** The row an update, delete or single read is about: by its id parameter, else the caller's own. */
    static Map<String, String> target(Spec s, StubServer.Req r, Ctx c) {
        Store st = StubServer.store;
        String fallback = null;
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String n = norm(e.getKey());
            if (n.equals(s.table + "id") || n.equals("id")) {
                return st.byId(s.table, e.getValue());
            }
            if (fallback == null && n.endsWith("id") && !n.equals("companyid") && st.byId(s.table, e.getValue()) != null) {
                fallback = e.getValue();
            }
        }
        if (fallback != null || c == null) {
            return st.byId(s.table, fallback);
        }
        switch (s.table) {
            case "user": return c.user;
            case "company": return c.company;
            case "unit": return c.unit;
            case "profile": return c.profile;
            default: return null;
        }
    }

    static Map<String, String> insert(Spec s, StubServer.Req r, Ctx c) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", StubServer.store.nextId());
        put(row, r, s, c);
        if (c.company != null && !s.table.equals("company")) {
            row.putIfAbsent("companyid", id(c.company));
        }
        if (c.user != null && !s.table.equals("user")) {
            row.putIfAbsent("userid", id(c.user));
        }
        if (c.unit != null && !s.table.equals("unit") && !s.table.equals("profile")) {
            row.putIfAbsent("unitid", id(c.unit));
        }
        row.putIfAbsent("createdtime", now());
        for (Map.Entry<String, String> d : s.defs.entrySet()) {
            row.putIfAbsent(d.getKey(), def(d.getValue(), row, r));
        }
        StubServer.store.t(s.table).add(row);
        return row;
    }

    /** A +col=value default: "@field" is the status the field's code names; $id, $base and $now are filled in. */
    private static String def(String v, Map<String, String> row, StubServer.Req r) {
        if (v.startsWith("@")) {
            String code = r.p(v.substring(1));
            return CODES.getOrDefault(code.toUpperCase(), code);
        }
        return v.replace("$id", id(row)).replace("$base", r.base).replace("$now", now());
    }

    /** Copies the request's fields (prefix dropped) and the stored files' addresses into row. */
    static void put(Map<String, String> row, StubServer.Req r, Spec s, Ctx c) {
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String n = norm(e.getKey());
            if (!SKIP.contains(n) && !n.equals(s.table + "id") && !n.equals("id")) {
                row.put(n, e.getValue());
            }
            // "16-Dec-2026, 02:30 PM" sent as sVisitDateTime is also the visit's date and time,
            // which the lists read and narrow by (visitdate 2026-12-16, visittime 14:30:00).
            if (n.endsWith("datetime")) {
                for (String f : new String[]{"dd-MMM-yyyy, hh:mm a", "dd-MMM-yyyy, HH:mm"}) {
                    try {
                        java.time.LocalDateTime t = java.time.LocalDateTime.parse(e.getValue(), new java.time.format.DateTimeFormatterBuilder()
                                .parseCaseInsensitive().appendPattern(f).toFormatter(java.util.Locale.ENGLISH));
                        String p = n.substring(0, n.length() - 8);
                        row.put(p + "date", t.toLocalDate().toString());
                        row.put(p + "time", t.toLocalTime().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")));
                        break;
                    } catch (java.time.format.DateTimeParseException ignored) {
                        // not this form
                    }
                }
            }
        }
        for (Map.Entry<String, String[]> f : r.files.entrySet()) {
            String n = f.getValue()[0];
            row.put(norm(f.getKey()), r.base + "/uploads/" + f.getValue()[1]);
            row.put("file", r.base + "/uploads/" + f.getValue()[1]);
            row.put("filename", n);
            row.put("filetype", n.substring(n.lastIndexOf('.') + 1).toLowerCase());
        }
    }

    static Map<String, Object> reply(Spec s, Map<String, String> row, Ctx c) {
        if (s.data == 's') {
            return ok(s, s.keys.isEmpty() ? (s.op.equals("add") ? id(row) : "Success") : val(row, s.keys.get(0).name, s.table));
        }
        Map<String, Object> o = format(row, s.keys, s.table, c);
        return ok(s, s.data == 'a' ? Collections.singletonList(o) : Json.write(s.data == 'o' ? o : Collections.singletonList(o)));
    }

    // ---- reading rows out with the keys the app reads ----

    static Map<String, Object> format(Map<String, String> row, List<Key> keys, String table, Ctx c) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Key k : keys) {
            int eq = k.name.indexOf('=');
            Key v = k;
            if (eq > 0) {
                v = new Key();
                v.name = k.name.substring(eq + 1);
                v.kind = k.kind;
                v.src = k.src;
                v.sub = k.sub;
            }
            out.put((eq > 0 ? k.name.substring(0, eq) : k.name).replace('~', ' '), value(row, v, table, c));
        }
        return out;
    }

    private static Object value(Map<String, String> row, Key k, String table, Ctx c) {
        if (k.kind == ' ') {
            return val(row, k.name, table);
        }
        List<Object> items = new ArrayList<>();
        if (k.src == null) {
            if (!k.sub.isEmpty()) {
                items.add(format(row, k.sub, table, c));
            }
        } else if (k.src.startsWith("?")) {
            if (!row.getOrDefault(k.src.substring(1), "").isEmpty()) {
                items.add(format(row, k.sub, table, c));
            }
        } else if (k.src.startsWith("@")) {
            String col = k.src.substring(1);
            String t = tableOf(col.replaceFirst("id$", ""));
            Map<String, String> r2 = StubServer.store.byId(t, row.get(col));
            if (r2 != null) {
                items.add(format(r2, k.sub, t, c));
            }
        } else {
            // table/col[/col=x..]: col is this row's id; col=x this row's value x; col='x the text x;
            // col=$unit the caller's unit.
            String[] tf = k.src.split("/");
            for (Map<String, String> r2 : StubServer.store.t(tf[0])) {
                boolean ok = true;
                for (int i = 1; i < tf.length; i++) {
                    String[] cv = tf[i].split("=", -1);
                    ok &= (cv.length == 1 ? id(row) : cv[1].startsWith("'") ? cv[1].substring(1)
                            : cv[1].equals("$unit") ? (c == null || c.unit == null ? "" : id(c.unit)) : val(row, cv[1], table))
                            .equalsIgnoreCase(r2.getOrDefault(cv[0], ""));
                }
                if (ok) {
                    items.add(format(r2, k.sub, tf[0], c));
                }
            }
        }
        if (k.kind == '{') {
            return items.isEmpty() ? null : items.get(0);
        }
        return items;
    }

    static String tableOf(String prefix) {
        return ALIAS.getOrDefault(prefix, prefix);
    }

    /** The row's own column, its id, a column of a row it points at ("residentName" via residentid), or a default. */
    static String val(Map<String, String> row, String key, String table) {
        String v = val(row, key, table, true);
        return v != null ? v : norm(key).endsWith("count") || norm(key).startsWith("total") ? "0" : "";
    }

    private static String val(Map<String, String> row, String key, String table, boolean synonyms) {
        String n = norm(key);
        if (row.containsKey(n)) {
            return row.get(n);
        }
        if (n.equals("id") || n.equals(table + "id")) {
            return id(row);
        }
        // "visitorName" in the visitor table is its "name", and "name" may have been sent as "sVisitorName".
        if (n.startsWith(table) && row.containsKey(n.substring(table.length()))) {
            return row.get(n.substring(table.length()));
        }
        if (row.containsKey(table + n)) {
            return row.get(table + n);
        }
        Store st = StubServer.store;
        // "residentId" / "residentName" of a row that holds userid: the user it points at.
        for (Map.Entry<String, String> a : ALIAS.entrySet()) {
            String ref = null;
            for (String col : a.getValue().equals("user") ? new String[]{a.getKey() + "id", "residentid", "hostid", "userid"}
                    : new String[]{a.getKey() + "id", a.getValue() + "id"}) {
                if (ref == null && !row.getOrDefault(col, "").isEmpty()) {
                    ref = row.get(col);
                }
            }
            if (ref != null && n.startsWith(a.getKey()) && n.length() > a.getKey().length()) {
                String sub = n.substring(a.getKey().length());
                Map<String, String> r2 = st.byId(a.getValue(), ref);
                if (sub.equals("id")) {
                    return ref;
                }
                if (r2 != null && r2 != row && r2.containsKey(sub)) {
                    return r2.get(sub);
                }
            }
        }
        for (int pass = 0; pass < 2; pass++) {
            for (Map.Entry<String, String> e : row.entrySet()) {
                String col = e.getKey();
                if (!col.endsWith("id") || col.length() < 3) {
                    continue;
                }
                String p = col.substring(0, col.length() - 2);
                if (n.equals(tableOf(p) + "id")) {
                    return e.getValue();
                }
                Map<String, String> r2 = st.byId(tableOf(p), e.getValue());
                // Unprefixed keys come from the row pointed at, but not from the neighbourhood
                // or, except for a profile, the user that owns the row.
                if (r2 == null || r2 == row || pass == 1 && (p.equals("company") || p.equals("user") && !table.equals("profile"))) {
                    continue;
                }
                if (pass == 0 && n.startsWith(p) && n.length() > p.length() && r2.containsKey(n.substring(p.length()))) {
                    return r2.get(n.substring(p.length()));
                }
                if (pass == 1 && r2.containsKey(n)) {
                    return r2.get(n);
                }
            }
        }
        for (List<String> g : SAME) {
            for (String o : synonyms && g.contains(n) ? g : Collections.<String>emptyList()) {
                String v = o.equals(n) ? null : val(row, o, table, false);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
                b.append(String.format("%02x", x & 255));
            }
            return b.toString();
        } catch (Exception e) {
            return s;
        }
    }

    static String newToken(Map<String, String> profile) {
        String t = UUID.randomUUID().toString().replace("-", "");
        StubServer.store.sessions.put(t, profile);
        return t;
    }
}
