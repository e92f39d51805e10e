/*
 * Part of the stand-in for the app's web service (see StubServer): the actions whose replies are
 * not one table's rows: logins and sessions, the account settings, profile choice and passwords.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Special {

    private Special() {
    }

    static Map<String, Object> run(Engine.Spec s, StubServer.Req r, Engine.Ctx c) {
        Store st = StubServer.store;
        switch (s.op) {
            case "login": {
                Map<String, String> u = user(r);
                if (u == null) {
                    return Engine.fail("Invalid username or password", "INVALID_LOGIN");
                }
                List<Map<String, String>> ps = profiles(u);
                Map<String, String> p = ps.isEmpty() ? u : ps.get(0);
                String token = token(p);
                Engine.Ctx n = Engine.ctx(token);
                Map<String, String> co = n.company == null ? Collections.emptyMap() : n.company;
                // Login answers at the top level: WebServiceClient reads these fourteen keys and no "data".
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("message", "Success");
                m.put("token", token);
                m.put("userid", Engine.id(u));
                m.put("companyid", co.getOrDefault("id", ""));
                m.put("companytype", co.getOrDefault("type", ""));
                m.put("companypropertytype", co.getOrDefault("propertytype", ""));
                m.put("usertype", p.getOrDefault("role", ""));
                m.put("username", u.get("name"));
                m.put("usergender", u.get("gender"));
                m.put("companyname", co.getOrDefault("name", ""));
                m.put("condoid", co.getOrDefault("id", ""));
                m.put("companylogo", co.getOrDefault("logo", ""));
                m.put("userphoto", u.get("photo"));
                m.put("language", u.get("language"));
                m.put("profilenumber", String.valueOf(ps.size()));
                return m;
            }
            case "login2": {
                Map<String, String> u = user(r);
                if (u == null) {
                    return Engine.fail("Invalid username or password", "INVALID_LOGIN");
                }
                return loginReply(s, u);
            }
            case "signup": {
                // A new account (or an existing one, given its password) with a profile in the unit
                // (iPropertyId) or neighbourhood (iCompanyId, or one created from sCompanyName).
                Map<String, String> u = user(r.p("sEmail"));
                if (u != null && !passwordOk(u, r.p("sPassword"))) {
                    return Engine.fail("Email already registered", "EMAIL_EXIST");
                }
                Map<String, String> unit = st.byId("unit", r.p("iPropertyId"));
                Map<String, String> co = unit != null ? st.byId("company", unit.get("companyid"))
                        : s.table.equals("company") && r.p("iCompanyId").isEmpty() ? Engine.insert(s, r, new Engine.Ctx())
                        : st.byId("company", r.p("iCompanyId"));
                String role = s.defs.getOrDefault("role", "RESIDENTOWNER");
                if (co == null && !role.equals("VISITOR")) {
                    return Engine.fail("No Record", "No Record");
                }
                if (u == null) {
                    u = Engine.insert(spec("user"), r, new Engine.Ctx());
                    u.remove("companyid");
                    u.remove("role");
                    u.put("username", r.p("sEmail"));
                    u.putIfAbsent("language", "EN");
                    u.put("status", "Active");
                }
                Map<String, String> p = new LinkedHashMap<>();
                p.put("id", st.nextId());
                p.put("userid", Engine.id(u));
                p.put("role", role);
                p.put("companyid", Engine.id(co));
                p.put("unitid", Engine.id(unit));
                p.put("status", "Active");
                st.t("profile").add(p);
                if (!s.keys.isEmpty()) {
                    Map<String, String> view = new LinkedHashMap<>(u);
                    view.put("token", token(p));
                    return Engine.reply(s, view, c);
                }
                return s.table.equals("user") ? loginReply(s, u) : Engine.ok(s, "Success");
            }
            case "validate": {
                boolean exists = user(r.p("sEmail")) != null;
                if (s.keys.isEmpty()) {
                    return exists ? Engine.fail("Email already registered", "EMAIL_EXIST") : Engine.ok(s, Collections.emptyList());
                }
                return Engine.ok(s, Json.write(Collections.singletonMap("exist", exists ? "Y" : "N")));
            }
            case "activation": {
                // The activation code a committee handed out for a unit (see addMyUnitResident).
                Map<String, String> p = st.find("profile", "activationcode", r.p("sCode"));
                if (p == null) {
                    return Engine.fail("Invalid activation code", "INVALID_CODE");
                }
                Map<String, String> u = st.byId("user", p.get("userid"));
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("companyid", p.get("companyid"));
                o.put("propertyid", p.get("unitid"));
                o.put("occupancy", p.getOrDefault("occupancystatus", ""));
                o.put("name", u != null ? u.get("name") : p.getOrDefault("name", ""));
                o.put("email", u != null ? u.get("email") : p.getOrDefault("email", ""));
                o.put("mobile", u != null ? u.get("mobile") : p.getOrDefault("mobile", ""));
                o.put("exist", u != null ? "Y" : "N");
                return Engine.ok(s, s.keys.isEmpty() ? "Success" : Json.write(o));
            }
            case "wslogin": {
                Map<String, String> u = user(r);
                if (u == null) {
                    return Engine.fail("Invalid username or password", "INVALID_LOGIN");
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("message", "Success");
                m.put("token", token(profiles(u).isEmpty() ? u : profiles(u).get(0)));
                return m;
            }
            case "session": {
                if (c.profile == null) {
                    return Engine.fail("Invalid session", "INVALID_TOKEN");
                }
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("status", c.user == null ? "Inactive" : c.user.getOrDefault("status", "Active"));
                o.put("belongsTo", c.user == null ? "" : c.user.getOrDefault("belongsto", ""));
                return Engine.ok(s, Collections.singletonList(o));
            }
            case "logout":
                st.sessions.remove(r.p("sToken"));
                return Engine.ok(s, "Success");
            case "profiles": {
                if (c.user == null) {
                    return Engine.fail("Invalid session", "INVALID_TOKEN");
                }
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("COUNT", profiles(c.user).size());
                o.put("PROFILE", profileList(c.user));
                return Engine.ok(s, Collections.singletonList(o));
            }
            case "select": {
                // Switches the session to the caller's profile in the chosen neighbourhood and unit.
                String token = r.p("sToken");
                for (Map<String, String> p : profiles(c.user)) {
                    if (p.get("companyid").equals(r.p("iCompanyId")) && r.p("iPropertyId").equals(p.get("unitid"))) {
                        st.sessions.put(token, p);
                        return Engine.ok(s, "Success");
                    }
                }
                return Engine.fail("No Record", "No Record");
            }
            case "password": {
                Map<String, String> u = c.user != null ? c.user : user(r.p("sEmail"));
                if (u == null) {
                    return Engine.fail("No Record", "No Record");
                }
                String old = r.p("sPassword"), neu = r.p("sNewPassword");
                if (!neu.isEmpty()) {
                    if (!passwordOk(u, old)) {
                        return Engine.fail("Wrong password", "INVALID_PASSWORD");
                    }
                    u.put("password", neu);
                }
                return Engine.ok(s, "Success");
            }
            case "blacklist": {
                Map<String, String> v = Engine.blacklisted(r.p("sIdentityNo"));
                if (v == null) {
                    v = Engine.blacklisted(r.p("sVisitorName"));
                }
                Map<String, String> row = new LinkedHashMap<>(v != null ? v : Collections.<String, String>emptyMap());
                row.put("blacklisted", v != null ? "Y" : "N");
                return Engine.reply(s, row, c);
            }
            case "checksum": {
                // One row a synced table, its hash taken over its current rows.
                List<Object> out = new ArrayList<>();
                int n = 0;
                for (String t : new String[]{"country", "timezone"}) {
                    Map<String, Object> o = new LinkedHashMap<>();
                    o.put("id", String.valueOf(++n));
                    o.put("tablename", t);
                    o.put("hash", Engine.md5(String.valueOf(st.t(t))));
                    out.add(o);
                }
                return Engine.ok(s, out);
            }
            case "poll": {
                // A new poll under the columns the poll screens read; sQuestions holds the questions
                // split by "//", sOptions each question's options split by "||", questions by "//".
                Map<String, String> poll = Engine.insert(s, r, c);
                poll.put("pollingtittle", r.p("sTitle"));
                poll.put("pollingdesc", r.p("sDescription"));
                poll.put("minimumresponse", r.p("sResponse"));
                poll.put("maximunresponse", r.p("iMaxResponse"));
                poll.put("pollingexpiry", r.p("sExpiryDate"));
                String day = r.p("sExpiryDate").split(" ")[0];
                poll.put("expirydays", day.matches("\\d{4}-\\d\\d-\\d\\d") ? String.valueOf(Math.max(0,
                        java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), java.time.LocalDate.parse(day)))) : "0");
                poll.put("totalresponse", "0");
                poll.put("canvote", "Y");
                poll.put("voted", "N");
                String who = "," + r.p("sParticipant") + ",";
                poll.put("hasadmin", who.contains(",ADMIN,") ? "Y" : "N");
                poll.put("hascommittee", who.contains(",COMMITTEE,") ? "Y" : "N");
                poll.put("hasresidentowner", who.contains(",RESIDENTOWNER,") ? "Y" : "N");
                poll.put("hasresident", who.contains(",RESIDENT,") ? "Y" : "N");
                String[] qs = r.p("sQuestions").split("//"), os = r.p("sOptions").split("//");
                for (int i = 0; i < qs.length; i++) {
                    Map<String, String> q = new LinkedHashMap<>();
                    q.put("id", st.nextId());
                    q.put("pollingid", Engine.id(poll));
                    q.put("question", qs[i]);
                    st.t("question").add(q);
                    String[] as = i < os.length ? os[i].split("\\|\\|") : new String[0];
                    for (int j = 0; j < as.length; j++) {
                        Map<String, String> o = new LinkedHashMap<>();
                        o.put("id", st.nextId());
                        o.put("questionid", Engine.id(q));
                        o.put("option", String.valueOf((char) ('A' + j)));
                        o.put("optionanswer", as[j]);
                        o.put("optionresponse", "0");
                        o.put("responsepercentage", "0");
                        st.t("option").add(o);
                    }
                }
                return Engine.ok(s, Engine.id(poll));
            }
            case "vote": {
                // Counts the vote on the option, its poll and the percentages of the question's options.
                Map<String, String> opt = st.byId("option", r.p("iOptionsId"));
                Map<String, String> q = opt == null ? null : st.byId("question", opt.get("questionid"));
                Map<String, String> poll = q == null ? null : st.byId("polling", q.get("pollingid"));
                if (poll == null || !"A".equalsIgnoreCase(poll.get("pollingstatus"))) {
                    return Engine.fail("No Record", "No Record");
                }
                Engine.insert(s, r, c);
                opt.put("optionresponse", String.valueOf(num(opt.get("optionresponse")) + 1));
                poll.put("totalresponse", String.valueOf(num(poll.get("totalresponse")) + 1));
                poll.put("voted", "Y");
                q.put("selectedoptionid", Engine.id(opt));
                int total = 0;
                for (Map<String, String> o : st.t("option")) {
                    total += Engine.id(q).equals(o.get("questionid")) ? num(o.get("optionresponse")) : 0;
                }
                for (Map<String, String> o : st.t("option")) {
                    if (Engine.id(q).equals(o.get("questionid"))) {
                        o.put("responsepercentage", String.valueOf(100 * num(o.get("optionresponse")) / Math.max(1, total)));
                    }
                }
                return Engine.ok(s, Collections.emptyList());
            }
            case "previous": {
                // The visitor's earlier visits, each with what a new check-in may do.
                List<Object> out = new ArrayList<>();
                for (Map<String, String> v : Engine.select(s, r, c)) {
                    Map<String, String> row = new LinkedHashMap<>(v);
                    String st0 = v.getOrDefault("status", "");
                    row.put("result", st0.equalsIgnoreCase("BLACKLISTED") ? "BLACKLISTED"
                            : st0.equalsIgnoreCase("CHECKIN") ? "CHECKED_IN" : "ALLOW_CHECKIN");
                    out.add(Engine.format(row, s.keys, s.table, c));
                }
                return out.isEmpty() ? Engine.fail("No Record", "No Record") : Engine.ok(s, out);
            }
            case "panic": {
                // A panic event and whom it reached: the sender's emergency contacts, the management, the guards.
                Map<String, String> row = Engine.target(s, r, c);
                if (row == null) {
                    return Engine.fail("No Record", "No Record");
                }
                Map<String, Object> o = Engine.format(row, s.keys, s.table, c);
                List<Object> groups = new ArrayList<>();
                for (String g : new String[]{"RESIDENT", "ADMIN", "GUARD"}) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    List<Object> people = new ArrayList<>();
                    for (Map<String, String> p : st.t(g.equals("RESIDENT") ? "emergencycontact" : "profile")) {
                        String role = " " + p.getOrDefault("role", "") + " ";
                        if (g.equals("RESIDENT") ? p.getOrDefault("userid", "").equals(row.get("userid"))
                                : p.getOrDefault("companyid", "").equals(row.get("companyid")) && !p.getOrDefault("userid", "").isEmpty()
                                && (g.equals("GUARD") ? " SECGUARDHS " : " OWNER STAFF ").contains(role)) {
                            people.add(Engine.format(p, Engine.keys("name gender photo mobile"), g.equals("RESIDENT") ? "emergencycontact" : "profile", c));
                        }
                    }
                    m.put("type", g);
                    m.put("contacts", people);
                    groups.add(m);
                }
                o.put("Contacts", groups);
                return Engine.ok(s, Collections.singletonList(o));
            }
            case "mark": {
                // sStatusType READ (or UNREAD) marks the row, DELETE removes it.
                Map<String, String> row = Engine.target(s, r, c);
                if (row == null) {
                    return Engine.fail("No Record", "No Record");
                }
                String t = r.p("sStatusType").toUpperCase();
                if (t.equals("DELETE")) {
                    st.t(s.table).remove(row);
                } else {
                    row.put("read", t.equals("UNREAD") ? "N" : "Y");
                }
                return Engine.ok(s, s.data == 'a' ? Collections.emptyList() : "Success");
            }
            case "events": {
                // The caller's neighbourhood's events: Current (started), Upcoming (not started), History (ended or not active).
                String today = Engine.now().substring(0, 10);
                List<Object> cur = new ArrayList<>(), up = new ArrayList<>(), hist = new ArrayList<>();
                for (Map<String, String> ev : Engine.select(s, r, c)) {
                    eventFacts(ev, c);
                    String start = Engine.val(ev, "eventStartDate", "event"), end = Engine.val(ev, "eventEndDate", "event");
                    (!"A".equalsIgnoreCase(ev.get("eventstatus")) || (end.isEmpty() ? start : end).compareTo(today) < 0 ? hist
                            : start.compareTo(today) > 0 ? up : cur).add(Engine.format(ev, s.keys, s.table, c));
                }
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("Current", cur);
                o.put("Upcoming", up);
                o.put("History", hist);
                return Engine.ok(s, Collections.singletonList(o));
            }
            case "event": {
                Map<String, String> ev = Engine.target(s, r, c);
                if (ev == null) {
                    return Engine.fail("No Record", "No Record");
                }
                eventFacts(ev, c);
                return Engine.reply(s, ev, c);
            }
            case "respond": {
                // One answer a person and event (sType JOIN or WITHDRAW), changed by a later answer.
                Map<String, String> ev = st.byId("event", r.p("iEventId")), p = null;
                if (ev == null) {
                    return Engine.fail("No Record", "No Record");
                }
                for (Map<String, String> x : st.t("participant")) {
                    p = Engine.id(ev).equals(x.get("eventid")) && Engine.id(c.user).equals(x.get("userid")) ? x : p;
                }
                if (p == null) {
                    p = Engine.insert(s, r, c);
                }
                p.put("joined", r.p("sType").equalsIgnoreCase("JOIN") ? "Y" : "N");
                return Engine.ok(s, Collections.emptyList());
            }
            case "bycategory": {
                // The neighbourhood's incident types with reports of the sType asked (RESOLVED: status RS;
                // IN_PROGRESS: any other), each with its count and latest times; one row with the total.
                boolean resolved = r.p("sType").equalsIgnoreCase("RESOLVED");
                List<Object> types = new ArrayList<>();
                int total = 0;
                for (Map<String, String> t : Engine.select(s, r, c)) {
                    int n = 0;
                    String latest = "", updated = "";
                    for (Map<String, String> rep : st.t("report")) {
                        if (Engine.id(t).equals(rep.get("incidentid")) && resolved == "RS".equalsIgnoreCase(rep.get("status"))) {
                            n++;
                            latest = rep.getOrDefault("createdtime", "").compareTo(latest) > 0 ? rep.get("createdtime") : latest;
                            updated = rep.getOrDefault("modifiedtime", latest).compareTo(updated) > 0 ? rep.getOrDefault("modifiedtime", latest) : updated;
                        }
                    }
                    if (n > 0) {
                        Map<String, String> row = new LinkedHashMap<>(t);
                        row.put("count", String.valueOf(n));
                        row.put("latestreporttime", shown(latest));
                        row.put("latestupdatetime", shown(updated));
                        types.add(Engine.format(row, s.keys, s.table, c));
                        total += n;
                    }
                }
                return total == 0 ? Engine.fail("No Record", "No Record") : Engine.ok(s, one("total", String.valueOf(total), "type", types));
            }
            case "reports": {
                // The neighbourhood's reports of the iIncidentId and sType asked (as bycategory), the
                // caller's under "My Report", the rest under "Others"; an empty group is null.
                boolean resolved = r.p("sType").equalsIgnoreCase("RESOLVED");
                List<Object> mine = new ArrayList<>(), others = new ArrayList<>();
                for (Map<String, String> rep : Engine.select(s, r, c)) {
                    if (resolved == "RS".equalsIgnoreCase(rep.get("status"))) {
                        (Engine.id(c.user).equals(rep.get("userid")) ? mine : others).add(Engine.format(rep, s.keys, s.table, c));
                    }
                }
                return Engine.ok(s, one("My Report", mine.isEmpty() ? null : mine, "Others", others.isEmpty() ? null : others));
            }
            case "setting":
                return Engine.ok(s, Collections.singletonList(settings(c)));
            case "ok":
                return Engine.ok(s, s.data == 'a' ? Collections.emptyList() : "Success");
            default:
                return Engine.fail("Unknown action " + s.name, "INVALID_ACTION");
        }
    }

    private static Engine.Spec spec(String table) {
        Engine.Spec s = new Engine.Spec();
        s.name = "";
        s.table = table;
        return s;
    }

    static String token(Map<String, String> profile) {
        return Engine.newToken(profile);
    }

    private static Map<String, String> user(String name) {
        Store st = StubServer.store;
        Map<String, String> u = st.find("user", "username", name);
        return u != null ? u : st.find("user", "email", name);
    }

    /** The user the request names (sUserName or sEmail) when its sPassword matches, else null. */
    private static Map<String, String> user(StubServer.Req r) {
        Map<String, String> u = user(r.p("sUserName").isEmpty() ? r.p("sEmail") : r.p("sUserName"));
        return u != null && passwordOk(u, r.p("sPassword")) ? u : null;
    }

    /** The app sends the password plain or as its MD5 hex. */
    static boolean passwordOk(Map<String, String> u, String sent) {
        String pw = u.getOrDefault("password", "");
        return !sent.isEmpty() && (sent.equals(pw) || sent.equalsIgnoreCase(Engine.md5(pw)));
    }

    static List<Map<String, String>> profiles(Map<String, String> u) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> p : StubServer.store.t("profile")) {
            if (u != null && Engine.id(u).equals(p.get("userid"))) {
                out.add(p);
            }
        }
        return out;
    }

    private static Map<String, Object> loginReply(Engine.Spec s, Map<String, String> u) {
        List<Map<String, String>> ps = profiles(u);
        Map<String, Object> user = new LinkedHashMap<>();
        for (String k : new String[]{"userId:id", "userName:name", "userGender:gender", "userIdentityNo:identityno",
                "userPhoto:photo", "userLanguage:language"}) {
            user.put(k.split(":")[0], u.getOrDefault(k.split(":")[1], ""));
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("TOKEN", token(ps.isEmpty() ? u : ps.get(0)));
        o.put("COUNT", ps.size());
        o.put("USER", user);
        o.put("PROFILE", ps.isEmpty() ? null : profileList(u));
        List<Object> data = Collections.singletonList(o);
        return Engine.ok(s, s.data == 'a' ? data : Json.write(data));
    }

    /** [{"RESIDENT": {"ProfileId", "COMPANY": {...}, "UNIT": {"unitId", "unit"}}}, ...] */
    private static List<Object> profileList(Map<String, String> u) {
        Store st = StubServer.store;
        List<Object> out = new ArrayList<>();
        for (Map<String, String> p : profiles(u)) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("ProfileId", Engine.id(p));
            Map<String, String> co = st.byId("company", p.get("companyid"));
            Map<String, Object> company = null;
            if (co != null) {
                company = new LinkedHashMap<>();
                company.put("companyId", Engine.id(co));
                company.put("cloudCompanyId", co.getOrDefault("cloudcompanyid", ""));
                company.put("companyType", co.getOrDefault("type", ""));
                company.put("companyName", co.getOrDefault("name", ""));
                company.put("companyLogo", co.getOrDefault("logo", ""));
            }
            body.put("COMPANY", company);
            Map<String, String> un = st.byId("unit", p.get("unitid"));
            Map<String, Object> unit = null;
            if (un != null) {
                unit = new LinkedHashMap<>();
                unit.put("unitId", Engine.id(un));
                unit.put("unit", un.getOrDefault("unit", ""));
            }
            body.put("UNIT", unit);
            out.add(Collections.singletonMap(p.get("role"), body));
        }
        return out;
    }

    /** getAccountSetting: the neighbourhood's switches, read from its company row. */
    private static Map<String, Object> settings(Engine.Ctx c) {
        Map<String, String> co = c.company == null ? Collections.emptyMap() : c.company;
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("FACILITY", one("available", flag(co, "facility"), "facilityRequireBooking", flag(co, "facilitybooking")));
        o.put("SMART_LOCK", one("available", flag(co, "smartlock"), "hasAccess", flag(co, "smartlock")));
        o.put("EPI_CAMERA", one("available", flag(co, "camera")));
        o.put("BLE2", one("available", flag(co, "ble"), "hasAccess", flag(co, "ble")));
        o.put("IADV", one("enable", flag(co, "ads"), "suspended", "0", "setting", null));
        o.put("BLE_LIFT", one("available", flag(co, "blelift"), "hasAccess", flag(co, "blelift")));
        o.put("EMERGENCY_CONTACT", co.getOrDefault("emergencycontact", "Y"));
        o.put("PANIC", one("enablePanic", flag(co, "panic"), "latitude", co.getOrDefault("latitude", ""),
                "longitude", co.getOrDefault("longitude", ""), "radius", co.getOrDefault("radius", "")));
        Map<String, String> unit = c.unit;
        Map<String, String> block = unit == null ? null : StubServer.store.byId("block", unit.get("blockid"));
        o.put("BLOCK", block == null ? null : block.get("name"));
        o.put("BLOCK_LEVEL", unit == null ? null : unit.getOrDefault("level", null));
        // The modules the screens look up (AccountSettingManager.loadModuleSettings), each switched on.
        List<Object> modules = new ArrayList<>();
        for (String m : new String[]{"ANNOUNCEMENTS", "VISITOR", "MY_VISIT", "FACILITIES", "MANAGE_EVENT", "E-POLLING",
                "E-DOCUMENTS", "CONTACTS", "COMMITTEE_MEMBERS", "INCIDENT_REPORT", "DEFECT_REPORT", "PANIC_BUTTON",
                "E-BILLING", "ACCOUNT_STATEMENT", "FAVOURITE_CONTACT", "GREETING_MESSAGE", "SMART_LOCK", "SMART_BARRIER",
                "SMART_TURNSTILE", "BLE_LIFT"}) {
            modules.addAll(one("module", m, "enable", "Y", "systemEnable", "Y"));
        }
        o.put("MODULE_SETTING", Json.write(modules));
        for (String k : new String[]{"SYSTEM_ROLE", "DEFECT_REPORT",
                "NEIGHBOURHOOD_DETAIL", "GLOBAL_SETTING"}) {
            o.put(k, null);
        }
        // e-billing's switches, read by the payment screens as the text of one object.
        o.put("ACCOUNTING", Json.write(one("enablePayment", flag(co, "enablepayment"), "accountingSoftwareType",
                co.getOrDefault("accountingsoftwaretype", "IFCA"), "paymentGatewayType", co.getOrDefault("paymentgatewaytype", "")).get(0)));
        // The greeting shows until the caller reports it seen (updtGreetingMessage), or always.
        Map<String, String> g = StubServer.store.find("greeting", "companyid", co.get("id"));
        boolean seen = c.user != null && StubServer.store.find("greetingread", "userid", Engine.id(c.user)) != null;
        o.put("GREETING_MESSAGE", g == null ? null : one("alwaysDisplay", g.getOrDefault("alwaysdisplay", "N"), "displayGreeting", seen ? "N" : "Y"));
        o.put("FORCE_UPDATE", Json.write(one("type", "ANDROID", "enableForceUpdate", flag(co, "forceupdate"),
                "currentVersion", co.getOrDefault("appversion", ""))));
        o.put("RESIDENT_SETTING", Json.write(one("requiredApproval", flag(co, "residentapproval")).get(0)));
        Map<String, Object> walkIn = new LinkedHashMap<>();
        for (String k : new String[]{"requiredIdentityType", "requiredGender", "requiredMobile", "requiredApproval",
                "visitIntervalTime", "watermark"}) {
            walkIn.put(k, co.getOrDefault(Engine.norm(k), "0"));
        }
        Map<String, Object> visitor = new LinkedHashMap<>();
        visitor.put("WALKIN_SETTING", walkIn);
        visitor.put("EXTRA_FIELD", null);
        o.put("VISITOR_SETTING", visitor);
        o.put("VISITOR_PASS", one("available", flag(co, "visitorpass")));
        // Devices a check-in or check-out opens: a lock (SMART_LOCK) or a BLE2 gate.
        List<Object> hw = new ArrayList<>();
        for (Map<String, String> h : StubServer.store.t("hardware")) {
            Map<String, String> d = StubServer.store.byId("SMART_LOCK".equals(h.get("type")) ? "lock" : "ble", h.get("deviceid"));
            if (d != null && d.get("companyid").equals(co.get("id"))) {
                Map<String, Object> m = Engine.format(h, Engine.keys("action type"), "hardware", c);
                m.put("DETAIL", Engine.format(d, Engine.keys("model name pairingCode password serialNo macAddress=address"), "lock", c));
                hw.add(m);
            }
        }
        o.put("INTERLINK_WITH_HARDWARE", hw.isEmpty() ? null : hw);
        return o;
    }

    /** An event's count of people joining, and the caller's answer (Y, N, or "" for none). */
    private static void eventFacts(Map<String, String> ev, Engine.Ctx c) {
        int n = 0;
        String mine = "";
        for (Map<String, String> p : StubServer.store.t("participant")) {
            if (Engine.id(ev).equals(p.get("eventid"))) {
                n += "Y".equals(p.get("joined")) ? 1 : 0;
                mine = Engine.id(c.user).equals(p.get("userid")) ? p.getOrDefault("joined", "") : mine;
            }
        }
        ev.put("participant", String.valueOf(n));
        ev.put("participate", mine);
        ev.put("joined", mine);
    }

    /** A stored time as the report screens show it ("dd MMM yyyy, hh:mm a"). */
    static String shown(String t) {
        try {
            return new java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", java.util.Locale.ENGLISH)
                    .format(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t));
        } catch (java.text.ParseException e) {
            return t;
        }
    }

    private static int num(String v) {
        return v != null && v.matches("\\d+") ? Integer.parseInt(v) : 0;
    }

    private static String flag(Map<String, String> co, String k) {
        return co.getOrDefault(k, "0");
    }

    private static List<Object> one(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return Collections.singletonList(m);
    }
}
