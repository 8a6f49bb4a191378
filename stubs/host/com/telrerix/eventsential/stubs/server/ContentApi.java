// Replacement API server: organization catalog, details, content and announcements, preview codes,
// events (details, paged updates, announcements, session assets, beacon messages), agenda selections
// and appointments, help articles and requests, exhibitor contact requests, ads.
//
// Replies whose JSON the app's visible code does not show follow one rule (kept in step with ESApp,
// OrganizationContentParser): a JSON object; each entity an object keyed by its greenDAO property names
// (src/schema/.../GreenDaoSchema.java); a single entity beside lists sits under its lowerCamel name ("tenant", "event",
// "eventTerminology"); lists under the lowerCamel plural ("sessions", "tenantNavMenuItems", the one
// exception "information"); dates yyyy-MM-dd'T'HH:mm:ss'Z' (UTC); brandingColor an Android colour int.
package com.telrerix.eventsential.stubs.server;

import static com.telrerix.eventsential.stubs.server.StubServer.err;
import static com.telrerix.eventsential.stubs.server.Store.*;

import com.telrerix.eventsential.stubs.server.StubServer.Req;
import com.telrerix.eventsential.stubs.server.StubServer.Router;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

final class ContentApi {
    private ContentApi() throws Exception {}

    /** Event tables sent whole by /Events/Detail (each list replaces the local rows of the event). */
    static final String[] DETAIL_LISTS = {"navMenuItems", "tagGroups", "tags", "floorplans", "information", "customListDefinitions", "beacons", "alerts"};
    /** Event item tables sent by /Events/Updates when changed, each with its link rows {list, key}. */
    static final String[][] ITEM_LINKS = {
            {"sessions", "sessionSpeakers:sessionId", "sessionExhibitors:sessionId", "sessionTags:sessionId"},
            {"speakers", "speakerExhibitors:speakerId"},
            {"exhibitors", "exhibitorBooths:exhibitorId", "exhibitorTags:exhibitorId"},
            {"customListItems", "customListItemTags:customListItemId"},
            {"handouts"}};
    /** Organization content tables (/Organizations/content). */
    static final String[] CONTENT_LISTS = {"customListDefinitions", "customListItems", "tenantResources", "tenantTagGroups", "tenantTags", "tenantCustomListItemTags"};

    static int pageSize() throws Exception { return Integer.getInteger("stubs.server.pageSize", 10); }

    static void routes(Router r) throws Exception {
        Store st = r.st;

        // ---- organizations
        // shape: {"tenants":[Tenant…], "events":[abbreviated Event… (as /Preview/Verify's) of theirs that are published]}
        r.api("GET", "/Organizations", q -> {
            List<String> codes = q.q("previewCodes") == null ? List.of() : Arrays.asList(q.q("previewCodes").toUpperCase().split("[,;\\s]+"));
            JSONArray out = new JSONArray(), events = new JSONArray();
            for (JSONObject t : st.tenants.values()) {
                String code = t.optString("_previewCode").toUpperCase();
                boolean previewed = codes.contains(code);
                if (t.getJSONObject("tenant").optBoolean("isPreview") && !previewed) continue;
                out.put(tenant(st, t, q.user(), false, previewed ? code : null));
                for (JSONObject e : st.events.values())
                    if (e.getJSONObject("event").getLong("tenantId") == t.getJSONObject("tenant").getLong("id") && e.getJSONObject("event").optBoolean("isActive") && !e.getJSONObject("event").optBoolean("isPreview"))
                        events.put(abbreviated(st, e, q.user()));
            }
            return new JSONObject().put("tenants", out).put("events", events);
        });
        // shape: {"tenant":Tenant, "events":[Event…], "tenantNavMenuItems", "tenantNavMenuItemGroups", "identitySources", "userRoles"}
        r.api("GET", "/Organizations/#", q -> {
            JSONObject t = st.tenantRec(q.id(0)), user = q.user();
            JSONArray events = new JSONArray();
            for (JSONObject e : st.events.values())
                if (e.getJSONObject("event").getLong("tenantId") == q.id(0) && (!e.getJSONObject("event").optBoolean("isPreview") || t.getJSONObject("tenant").optBoolean("isPreview")))
                    events.put(event(st, e, user)); // an unpublished event of a published organization is reached by its code only
            if (user != null) AccountApi.orgIdentities(st, user, q.id(0)); // links members found by verified e-mail
            JSONArray roles = new JSONArray();
            for (String role : st.roles(user, q.id(0))) roles.put(new JSONObject().put("tenantId", q.id(0)).put("roleId", role));
            return new JSONObject().put("tenant", tenant(st, t, user, true, q.q("previewCode"))).put("events", events)
                    .put("tenantNavMenuItems", pubAll(list(t, "tenantNavMenuItems"))).put("tenantNavMenuItemGroups", pubAll(list(t, "tenantNavMenuItemGroups")))
                    .put("identitySources", pubAll(list(t, "identitySources"))).put("userRoles", roles);
        });
        // shape: {"tenantId", "lastVersion", "customListDefinitions", "customListItems", "tenantResources", "tenantTagGroups",
        //         "tenantTags", "tenantCustomListItemTags", "deleted":{list:[id…]}}: rows changed after changesAfterVersion (or lastVersion); all without either
        r.api("GET", "/Organizations/content/#", q -> {
            JSONObject t = st.tenantRec(q.id(0)), content = t.optJSONObject("content") == null ? new JSONObject() : t.getJSONObject("content");
            Versions v = st.versions("content/" + q.id(0));
            long since = Long.parseLong(q.q("changesAfterVersion") != null ? q.q("changesAfterVersion") : q.q("lastVersion") != null ? q.q("lastVersion") : "0");
            JSONObject out = new JSONObject().put("tenantId", q.id(0));
            Set<String> present = new HashSet<>();
            for (String l : CONTENT_LISTS) {
                JSONArray a = new JSONArray();
                for (JSONObject o : list(content, l)) {
                    String key = l + ":" + o.get("id");
                    present.add(key);
                    if (v.of(key, o.toString()) > since) a.put(pub(o));
                }
                out.put(l, a);
            }
            JSONObject deleted = new JSONObject();
            for (Map.Entry<String, Long> g : v.gone(present).entrySet())
                if (g.getValue() > since) {
                    String l = g.getKey().split(":", 2)[0];
                    if (!deleted.has(l)) deleted.put(l, new JSONArray());
                    deleted.getJSONArray(l).put(g.getKey().split(":", 2)[1]);
                }
            return out.put("deleted", deleted).put("lastVersion", String.valueOf(v.counter));
        });
        r.api("GET", "/Organizations/Verify/*", q -> {
            for (JSONObject t : st.tenants.values())
                if (t.optString("_previewCode").equalsIgnoreCase(q.seg[0])) return tenant(st, t, null, false, q.seg[0].toUpperCase());
            throw err(404, "No organization with this preview code.");
        });
        r.api("GET", "/Organizations/Announcements/#", q -> announcements(st, q, q.q("since"), Long.MAX_VALUE));
        r.api("GET", "/Organizations/Announcements/Older/#", q -> announcements(st, q, null, q.qLong("cursor", Long.MAX_VALUE)));

        // ---- events and previews
        r.api("GET", "/Events/Detail/#", q -> detail(st, q, st.eventRec(q.id(0))));
        r.api("GET", "/Events/Updates/#", q -> updates(st, q, st.eventRec(q.id(0)), "/Events/Updates/" + q.id(0)));
        r.api("GET", "/Preview/Detail/*", q -> detail(st, q, st.eventByCode(q.seg[0])));
        r.api("GET", "/Preview/Updates/*", q -> updates(st, q, st.eventByCode(q.seg[0]), "/Preview/Updates/" + q.seg[0]));
        r.api("GET", "/Preview/Verify/*", q -> {
            JSONObject rec = st.eventByCode(q.seg[0]);
            return abbreviated(st, rec, q.user()).put("organization", tenant(st, st.tenantRec(rec.getJSONObject("event").getLong("tenantId")), null, false, null));
        });
        // shape: {"alerts":[Alert…]} (inactive ones with isActive false)
        r.api("GET", "/Events/Announcements/#", q -> alerts(st, q, st.eventRec(q.id(0))));
        r.api("GET", "/Preview/Announcements/*", q -> alerts(st, q, st.eventByCode(q.seg[0])));
        // shape: {"handouts":[Handout…]}
        r.api("GET", "/Event/#/Sessions/#/Assets", q -> {
            JSONObject rec = st.eventRec(q.id(0)), user = q.me();
            st.checkAccess(user, rec);
            JSONObject session = null;
            for (JSONObject s : list(rec, "sessions")) if (s.getLong("id") == q.id(1)) session = s;
            if (session == null) throw err(404, "No such session.");
            for (String role : strings(session.has("accessRequirements") ? new JSONArray(session.getString("accessRequirements")) : null))
                if (!st.roles(user, rec.getJSONObject("event").getLong("tenantId")).contains(role)) throw err(403, "This session's resources are for members.");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject h : list(rec, "handouts")) if (h.optLong("sessionId") == q.id(1) && h.optBoolean("isActive", true)) out.add(h);
            return new JSONObject().put("handouts", pubAll(out));
        });
        // shape: a BeaconMessage object
        r.api("GET", "/Beacons/Message/#/*/#/#", q -> {
            JSONObject rec = st.eventRec(q.id(0));
            for (JSONObject b : list(rec, "beacons"))
                if (b.getString("uuid").equalsIgnoreCase(q.seg[1]) && b.getLong("major") == q.id(2) && b.getLong("minor") == q.id(3))
                    for (JSONObject m : list(rec, "beaconMessages")) if (m.getLong("_beaconId") == b.getLong("id")) return pub(m);
            throw err(404, "No message for this beacon.");
        });

        // ---- agenda selections and appointments (bodies and replies in AgendaParser's keys)
        r.api("POST", "/Agenda/#", q -> {
            JSONObject user = q.me(), rec = st.eventRec(q.id(0)), body = q.json(), errors = new JSONObject();
            st.checkAccess(user, rec);
            for (JSONObject s : objs(body.optJSONArray("selections")))
                try { select(st, user, s.put("eventID", q.id(0))); } catch (StubServer.HttpError e) { errors.put(String.valueOf(s.opt("agendaItemID")), e.getMessage()); }
            for (JSONObject a : objs(body.optJSONArray("appointments")))
                try { appointment(st, user, a.put("eventID", q.id(0))); } catch (StubServer.HttpError e) { errors.put(String.valueOf(a.opt("clientIdentifier")), e.getMessage()); }
            List<JSONObject> sel = new ArrayList<>(), app = new ArrayList<>();
            for (JSONObject s : st.selections) if (mine(s, user) && s.getLong("eventID") == q.id(0)) sel.add(s);
            for (JSONObject a : st.appointments) if (mine(a, user) && a.getLong("eventID") == q.id(0)) app.add(a);
            return new JSONObject().put("agenda", new JSONObject().put("selections", pubAll(sel)).put("appointments", pubAll(app))).put("errors", errors);
        });
        r.api("GET", "/AgendaSelections/#", q -> {
            JSONObject user = q.me();
            for (JSONObject s : st.selections) if (mine(s, user) && s.getLong("agendaItemID") == q.id(0)) return pub(s);
            throw err(404, "No selection for this item.");
        });
        r.api("POST", "/AgendaSelections", q -> pub(select(st, q.me(), q.json())));
        r.api("POST", "/Appointments", q -> pub(appointment(st, q.me(), q.json())));
        r.api("DELETE", "/Appointments/*", q -> {
            JSONObject user = q.me();
            for (JSONObject a : st.appointments)
                if (mine(a, user) && a.getString("clientIdentifier").equalsIgnoreCase(q.seg[0])) {
                    a.put("isActive", false).put("version", String.valueOf(Integer.parseInt(a.getString("version")) + 1)).put("updatedOn", iso(now()));
                    return pub(a);
                }
            throw err(404, "No such appointment.");
        });

        // ---- help, exhibitor contact, ads
        r.api("GET", "/Help/Articles", q -> {
            String key = "event".equalsIgnoreCase(q.q("context")) ? "_eventIds" : "_tenantIds";
            JSONArray out = new JSONArray();
            for (JSONObject c : objs(st.helpCategories))
                if (!c.has("_eventIds") && !c.has("_tenantIds") || contains(c.optJSONArray(key), q.q("id"))) {
                    JSONObject cat = pub(c);
                    JSONArray arts = new JSONArray();
                    for (JSONObject a : objs(c.getJSONArray("articles"))) arts.put(pub(a).put("publicURL", st.web + "/help/articles/" + a.get("id")));
                    out.put(cat.put("articles", arts));
                }
            return out;
        });
        r.api("POST", "/Help/Contact", q -> {
            JSONObject b = q.json();
            if (b.optString("Subject").isBlank() || b.optString("Message").isBlank()) throw err(400, "Subject and Message are required.");
            String id = String.valueOf(st.newId());
            JSONObject reply = new JSONObject().put("helpRequestID", id);
            JSONArray urls = new JSONArray();
            for (JSONObject u : objs(b.optJSONArray("UploadUrlRequests"))) {
                JSONObject slot = st.uploadSlot(u.optString("FileExtension"), u.optString("ContentType"));
                urls.put(new JSONObject().put("authorizedUploadURL", slot.getString("uploadUrl")).put("fileURL", slot.getString("url")));
            }
            st.record("help", copy(b).put("HelpRequestId", id).put("FileUrls", new JSONArray()));
            return urls.length() > 0 ? reply.put("authorizedUploadUrls", urls) : reply;
        });
        r.api("POST", "/Help/Attachments", q -> {
            JSONObject b = q.json();
            for (JSONObject h : objs(st.records.get("help")))
                if (h.getString("HelpRequestId").equals(b.optString("HelpRequestId"))) {
                    for (String url : strings(b.optJSONArray("FileUrls"))) {
                        JSONObject slot = st.uploads.get(url.replaceAll(".*/uploads/([^/]+)/.*", "$1"));
                        if (slot == null || !slot.has("_bytes")) throw err(400, "Not uploaded: " + url);
                        h.getJSONArray("FileUrls").put(url);
                    }
                    return new JSONObject();
                }
            throw err(404, "No such help request.");
        });
        r.api("POST", "/Exhibitors/Contact", q -> {
            JSONObject user = q.me(), b = q.json();
            Object[] found = st.findItem(b.optLong("itemID"));
            if (found == null || !found[0].equals("exhibitors")) throw err(404, "No such exhibitor.");
            st.checkAccess(user, (JSONObject) found[2]);
            JSONObject ex = (JSONObject) found[1];
            st.record("exhibitorContacts", new JSONObject().put("itemID", ex.getLong("id")).put("userID", user.getString("id")).put("comments", b.optString("comments")));
            if (ex.has("email"))
                st.mail(ex.getString("email"), "exhibitor-contact", user.optString("givenName") + " " + user.optString("familyName") + " (" + user.getString("emailAddress") + ") asks to be contacted", null, null);
            return null;
        });
        r.api("GET", "/Ads/Serve/#", q -> ad(st.eventRec(q.id(0)), st.eventRec(q.id(0)).getJSONObject("event"), q.q("area")));
        r.api("GET", "/Ads/ServeOrganization/#", q -> ad(st.tenantRec(q.id(0)), st.tenantRec(q.id(0)).getJSONObject("tenant"), q.q("area")));
    }

    // ---------------------------------------------------------------- organizations

    /** A Tenant object; isComplete only in details; previewCode only when reached by it. */
    static JSONObject tenant(Store st, JSONObject rec, JSONObject user, boolean complete, String previewCode) throws Exception {
        JSONObject t = pub(rec.getJSONObject("tenant")).put("isComplete", complete);
        // signed in, the organization's identity sources are open to the user (OrgMainActivity then offers to link one)
        if (user != null) t.put("userHasIdentities", !list(rec, "identitySources").isEmpty());
        if (previewCode != null) t.put("previewCode", previewCode);
        return t;
    }

    // shape: {"announcements":[…], "inactiveAnnouncementIDs":[long], "lastVersion":str, "metadata":{"nextPageURL"}}
    static JSONObject announcements(Store st, Req q, String since, long olderThan) throws Exception {
        JSONObject t = st.tenantRec(q.id(0));
        Versions v = st.versions("announcements/" + q.id(0));
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject a : list(t, "announcements")) {
            JSONObject o = pub(a);
            if (!o.has("timestamp")) o.put("timestamp", parseIso(o.getString("postedOn"), 0));
            o.put("version", String.valueOf(v.of(String.valueOf(o.get("id")), o.toString())));
            all.add(o);
        }
        all.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("timestamp")).reversed());
        JSONArray out = new JSONArray(), inactive = new JSONArray();
        JSONObject reply = new JSONObject();
        if (since != null) {
            for (JSONObject o : all)
                if (Long.parseLong(o.getString("version")) > Long.parseLong(since)) {
                    if (o.optBoolean("isActive", true)) out.put(o); else inactive.put(o.getLong("id"));
                }
        } else {
            List<JSONObject> older = new ArrayList<>();
            for (JSONObject o : all) if (o.optBoolean("isActive", true) && o.getLong("timestamp") < olderThan) older.add(o);
            List<JSONObject> page = older.subList(0, Math.min(pageSize(), older.size()));
            page.forEach(out::put);
            if (older.size() > page.size())
                reply.put("metadata", new JSONObject().put("nextPageURL", st.root + "/Organizations/Announcements/Older/" + q.id(0) + "?cursor=" + page.get(page.size() - 1).getLong("timestamp")));
        }
        if (!reply.has("metadata")) reply.put("metadata", new JSONObject());
        if (olderThan == Long.MAX_VALUE) reply.put("lastVersion", String.valueOf(v.counter));
        return reply.put("announcements", out).put("inactiveAnnouncementIDs", inactive);
    }

    static JSONObject ad(JSONObject rec, JSONObject owner, String area) throws Exception {
        if (!owner.optBoolean("hasAdvertising")) return new JSONObject();
        List<JSONObject> fit = new ArrayList<>();
        for (JSONObject a : list(rec, "ads")) if (!a.has("_areas") || contains(a.getJSONArray("_areas"), area)) fit.add(a);
        if (fit.isEmpty()) return new JSONObject();
        int next = rec.optInt("_adIndex");
        rec.put("_adIndex", next + 1);
        JSONObject a = fit.get(next % fit.size());
        a.put("_impressions", a.optInt("_impressions") + 1);
        return pub(a);
    }

    // ---------------------------------------------------------------- events

    /** An Event object (greenDAO keys) with the caller's isSelectedInApi. */
    static JSONObject event(Store st, JSONObject rec, JSONObject user) throws Exception {
        JSONObject e = pub(rec.getJSONObject("event"));
        e.put("isSelectedInApi", user != null && contains(user.optJSONArray("_selectedEvents"), e.get("id")));
        return e;
    }

    /** The short event of /Preview/Verify (keys as EventsFragment.AddEventTask reads them). */
    static JSONObject abbreviated(Store st, JSONObject rec, JSONObject user) throws Exception {
        JSONObject e = rec.getJSONObject("event"), a = new JSONObject();
        a.put("id", e.get("id")).put("organizationID", e.get("tenantId")).put("name", e.get("name"))
                .put("startDate", e.optString("startDate").substring(0, 10)).put("endDate", e.optString("endDate").substring(0, 10));
        for (String k : new String[]{"venue", "locality", "timeZoneName", "aboutContent", "searchKeywords", "authentication", "authInstructions", "isActive", "isPreview", "hasSocial", "childSessionsLabel"})
            if (e.has(k)) a.put(k, e.get(k));
        a.putOpt("logoURL", e.opt("logoUrl")).putOpt("brandingColor", e.opt("_brandingHex")).putOpt("externalAuthLoginURL", e.opt("externalAuthLoginUrl"))
                .putOpt("externalAuthSuccessURL", e.opt("externalAuthSuccessUrl")).putOpt("eventCode", e.opt("previewCode")).putOpt("profileAccessRoleID", e.opt("profileAccessRoleId"));
        a.put("socialDefaults", new JSONObject().put("directoryOption", e.optBoolean("socialDirectoryDefault", true))
                .put("messagingOption", e.optBoolean("socialMessagingDefault", true)).put("showEmail", e.optBoolean("socialShowEmailDefault")));
        return a.put("selectedByUser", user != null && contains(user.optJSONArray("_selectedEvents"), e.get("id")));
    }

    // shape: {"event":Event, "eventTerminology":EventTerminology, "navMenuItems", "tagGroups", "tags", "floorplans", "information",
    //         "customListDefinitions", "beacons", "alerts", "dashboardItems", "eventItemTypes", "userRoles"} — each list whole
    static JSONObject detail(Store st, Req q, JSONObject rec) throws Exception {
        JSONObject user = q.user();
        st.checkAccess(user, rec);
        long id = rec.getJSONObject("event").getLong("id"), tenantId = rec.getJSONObject("event").getLong("tenantId");
        JSONObject out = new JSONObject().put("event", event(st, rec, user));
        // a signed-in download of the event (EventLoaderActivity's, when joining) selects it for the account, as the app's forced
        // reload of an event "selected locally but not in the API" expects; the reply's isSelectedInApi is the state it found
        if (user != null && !contains(user.optJSONArray("_selectedEvents"), id))
            user.put("_selectedEvents", (user.has("_selectedEvents") ? user.getJSONArray("_selectedEvents") : new JSONArray()).put(id));
        if (rec.has("eventTerminology")) out.put("eventTerminology", pub(rec.getJSONObject("eventTerminology")).put("eventId", id));
        for (String l : DETAIL_LISTS) out.put(l, pubAll(list(rec, l)));
        out.put("dashboardItems", dashboard(st, rec, user));
        JSONArray types = new JSONArray();
        for (String[] l : ITEM_LINKS) for (JSONObject o : list(rec, l[0])) types.put(new JSONObject().put("itemId", o.get("id")).put("itemType", itemType(l[0])));
        if (user != null) AccountApi.orgIdentities(st, user, tenantId);
        JSONArray roles = new JSONArray();
        for (String role : st.roles(user, tenantId)) roles.put(new JSONObject().put("tenantId", tenantId).put("eventId", id).put("roleId", role));
        return out.put("eventItemTypes", types).put("userRoles", roles);
    }

    // shape: {"eventId", "catchUpFrom":int, "caughtUpThrough":str, "lastVersion":str, "nextPageUrl"?:str, "sessions", "speakers", "exhibitors",
    //         "customListItems", "handouts", "sessionSpeakers", "sessionExhibitors", "sessionTags", "speakerExhibitors", "exhibitorBooths",
    //         "exhibitorTags", "customListItemTags"}: one page of the items changed after lastVersion up to caughtUpThrough, each item with
    //         all its link rows (they replace the item's local ones); a removed item comes with isActive false. After the last page (no
    //         nextPageUrl) the client holds version lastVersion.
    static JSONObject updates(Store st, Req q, JSONObject rec, String path) throws Exception {
        st.checkAccess(q.user(), rec);
        long id = rec.getJSONObject("event").getLong("id");
        Versions v = st.versions("event/" + id);
        List<Object[]> changed = new ArrayList<>(); // {version, list, item, links}
        long from = q.qLong("lastVersion", 0);
        Set<String> present = new HashSet<>();
        List<Object[]> all = new ArrayList<>();
        for (String[] l : ITEM_LINKS)
            for (JSONObject o : list(rec, l[0])) {
                JSONObject links = new JSONObject();
                for (int i = 1; i < l.length; i++) {
                    String[] lk = l[i].split(":");
                    JSONArray rows = new JSONArray();
                    for (JSONObject row : list(rec, lk[0])) if (row.optLong(lk[1]) == o.getLong("id")) rows.put(pub(row));
                    links.put(lk[0], rows);
                }
                String key = l[0] + ":" + o.get("id");
                present.add(key);
                all.add(new Object[]{v.of(key, o + "|" + links), l[0], pub(o), links});
            }
        for (Map.Entry<String, Long> g : v.gone(present).entrySet())
            all.add(new Object[]{g.getValue(), g.getKey().split(":")[0], new JSONObject().put("id", Long.parseLong(g.getKey().split(":")[1])).put("isActive", false), new JSONObject()});
        long through = q.qLong("caughtUpThrough", v.counter);
        for (Object[] c : all) if ((Long) c[0] > from && (Long) c[0] <= through) changed.add(c);
        changed.sort(Comparator.comparingLong((Object[] c) -> (Long) c[0]));
        int page = (int) Math.max(1, q.qLong("catchUpFrom", 1)), size = pageSize();
        JSONObject out = new JSONObject().put("eventId", id).put("catchUpFrom", page).put("caughtUpThrough", String.valueOf(through)).put("lastVersion", String.valueOf(through));
        for (String[] l : ITEM_LINKS) {
            out.put(l[0], new JSONArray());
            for (int i = 1; i < l.length; i++) out.put(l[i].split(":")[0], new JSONArray());
        }
        for (Object[] c : changed.subList(Math.min((page - 1) * size, changed.size()), Math.min(page * size, changed.size()))) {
            out.getJSONArray((String) c[1]).put(c[2]);
            JSONObject links = (JSONObject) c[3];
            for (String k : keys(links)) for (JSONObject row : objs(links.getJSONArray(k))) out.getJSONArray(k).put(row);
        }
        if (page * size < changed.size())
            out.put("nextPageUrl", st.root + path + "?catchUpFrom=" + (page + 1) + "&lastVersion=" + from + "&caughtUpThrough=" + through);
        return out;
    }

    static JSONObject alerts(Store st, Req q, JSONObject rec) throws Exception {
        st.checkAccess(q.user(), rec);
        return new JSONObject().put("alerts", pubAll(list(rec, "alerts")));
    }

    /** DashboardItem rows; contentJson (a string) computed for timeline, highlight and leaderboard cards. */
    static JSONArray dashboard(Store st, JSONObject rec, JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        long eventId = rec.getJSONObject("event").getLong("id");
        for (JSONObject d : list(rec, "dashboardItems")) {
            JSONObject item = pub(d).put("eventId", eventId);
            Object content = d.opt("contentJson");
            String id = d.getString("id");
            if (id.contains(".timeline.")) {
                JSONObject latest = null;
                for (JSONObject p : SocialApi.posts(st, rec)) if (!p.optBoolean("isRemoved") && (latest == null || p.getLong("timestamp") > latest.getLong("timestamp"))) latest = p;
                if (latest == null) continue;
                content = new JSONObject().put("post", SocialApi.post(st, rec, latest, user));
            } else if (id.contains("MostSelected")) {
                String l = id.contains("Session") ? "sessions" : "exhibitors";
                Map<Long, Integer> counts = new HashMap<>();
                for (JSONObject s : st.selections) if (s.getLong("eventID") == eventId && s.optInt("interestLevel") > 0) counts.merge(s.getLong("agendaItemID"), 1, Integer::sum);
                List<JSONObject> items = new ArrayList<>(list(rec, l));
                items.removeIf(o -> !o.optBoolean("isActive", true));
                items.sort(Comparator.comparingInt((JSONObject o) -> -counts.getOrDefault(o.optLong("id"), 0)));
                JSONArray top = new JSONArray();
                for (JSONObject o : items.subList(0, Math.min(3, items.size())))
                    top.put(new JSONObject().put("id", o.get("id")).put("type", itemType(l)).put("name", itemName(o)).put("visibility", o.optString("visibility", "Visible"))
                            .put("accessRequirements", o.has("accessRequirements") ? new JSONArray(o.getString("accessRequirements")) : new JSONArray()));
                content = new JSONObject().put("items", top);
            } else if (id.contains(".leaderboard.")) {
                Map<String, Integer> score = new HashMap<>();
                for (JSONObject p : SocialApi.posts(st, rec)) {
                    score.merge(p.getString("_posterId"), 2, Integer::sum);
                    for (JSONObject c : list(p, "_comments")) score.merge(c.getString("_posterId"), 1, Integer::sum);
                }
                JSONArray leaders = new JSONArray();
                List<Map.Entry<String, Integer>> ranked = new ArrayList<>(score.entrySet());
                ranked.sort((a, b) -> b.getValue() - a.getValue());
                for (Map.Entry<String, Integer> e : ranked.subList(0, Math.min(5, ranked.size()))) {
                    JSONObject a = st.account(e.getKey());
                    leaders.put(new JSONObject().put("score", e.getValue()).put("poster", new JSONObject().put("userID", a.getString("id"))
                            .put("givenName", a.optString("givenName")).put("familyName", a.optString("familyName")).putOpt("pictureURL", a.opt("pictureURL"))));
                }
                content = new JSONObject().put("leaders", leaders);
            }
            if (content != null) item.put("contentJson", content.toString());
            out.put(item);
        }
        return out;
    }

    // ---------------------------------------------------------------- agenda

    static boolean mine(JSONObject o, JSONObject user) throws Exception { return o.getString("_userId").equals(user.getString("id")); }

    /** Sets the account's interest in a session, exhibitor or custom item; a stale "version" is a 409. */
    static JSONObject select(Store st, JSONObject user, JSONObject b) throws Exception {
        Object[] found = st.findItem(b.optLong("agendaItemID"));
        if (found == null || found[0].equals("speakers") || found[0].equals("handouts")) throw err(400, "No session, exhibitor or list item " + b.opt("agendaItemID"));
        JSONObject rec = (JSONObject) found[2];
        long eventId = rec.getJSONObject("event").getLong("id");
        if (b.has("eventID") && b.optLong("eventID") != eventId) throw err(400, "Item " + b.get("agendaItemID") + " is not in event " + b.get("eventID"));
        st.checkAccess(user, rec);
        JSONObject s = null;
        for (JSONObject x : st.selections) if (mine(x, user) && x.getLong("agendaItemID") == b.getLong("agendaItemID")) s = x;
        if (s == null) {
            s = new JSONObject().put("agendaItemID", b.getLong("agendaItemID")).put("eventID", eventId).put("version", "0").put("_userId", user.getString("id"));
            st.selections.add(s);
        } else if (b.has("version") && !b.optString("version").isEmpty() && !b.getString("version").equals(s.getString("version"))) {
            throw err(409, "The selection was changed elsewhere (version " + s.getString("version") + ").");
        }
        return s.put("interestLevel", b.optInt("interestLevel")).put("version", String.valueOf(Integer.parseInt(s.getString("version")) + 1)).put("updatedOn", iso(now()));
    }

    /** Creates or updates an appointment by its client identifier (a UUID the app chooses). */
    static JSONObject appointment(Store st, JSONObject user, JSONObject b) throws Exception {
        String cid = b.optString("clientIdentifier");
        try { UUID.fromString(cid); } catch (Exception e) { throw err(400, "clientIdentifier must be a UUID."); }
        JSONObject rec = st.eventRec(b.optLong("eventID"));
        st.checkAccess(user, rec);
        if (b.optString("name").isBlank()) throw err(400, "An appointment needs a name.");
        long start = parseIso(b.optString("startTime"), -1), end = parseIso(b.optString("endTime"), -1);
        if (start < 0 || end < start) throw err(400, "startTime and endTime must be dates, the end not before the start.");
        JSONObject a = null;
        for (JSONObject x : st.appointments) if (mine(x, user) && x.getString("clientIdentifier").equalsIgnoreCase(cid)) a = x;
        if (a == null) {
            a = new JSONObject().put("appointmentID", st.newId()).put("clientIdentifier", cid.toLowerCase()).put("eventID", b.getLong("eventID"))
                    .put("version", "0").put("isReadOnly", false).put("_userId", user.getString("id"));
            st.appointments.add(a);
        } else if (a.optBoolean("isReadOnly")) {
            throw err(400, "This appointment cannot be changed.");
        }
        for (String k : new String[]{"name", "aboutContent", "location"}) if (b.has(k) && !b.isNull(k)) a.put(k, b.get(k)); else if (!k.equals("name")) a.remove(k);
        return a.put("startTime", iso(start)).put("endTime", iso(end)).put("isActive", b.optBoolean("isActive", true))
                .put("version", String.valueOf(Integer.parseInt(a.getString("version")) + 1)).put("updatedOn", iso(now()));
    }
}
