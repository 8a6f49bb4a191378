// Replacement API server: social participation, event directory, known contacts and user search,
// messages, and the event timeline (posts, comments, likes, reports, photo upload URLs, item counts).
package com.telrerix.eventsential.stubs.server;

import static com.telrerix.eventsential.stubs.server.StubServer.err;
import static com.telrerix.eventsential.stubs.server.Store.*;

import com.telrerix.eventsential.stubs.server.StubServer.Req;
import com.telrerix.eventsential.stubs.server.StubServer.Router;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

final class SocialApi {
    private SocialApi() throws Exception {}

    static final List<String> REASONS = List.of("Spam", "Inappropriate content", "Other");

    static void routes(Router r) throws Exception {
        Store st = r.st;

        // ---- social participation and directory
        r.api("GET", "/SocialParticipation/Options/#", q -> st.participation(q.me(), st.eventRec(q.id(0))));
        r.api("POST", "/SocialParticipation/Options/#", q -> {
            JSONObject p = st.participation(q.me(), st.eventRec(q.id(0))), b = q.json();
            for (String k : new String[]{"directoryOption", "messagingOption", "showEmail"}) if (b.has(k)) p.put(k, b.getBoolean(k));
            return p.put("version", String.valueOf(Integer.parseInt(p.getString("version")) + 1)).put("updatedOn", iso(now()));
        });
        r.api("GET", "/Directory/#", q -> directory(st, q, st.eventRec(q.id(0))));

        // ---- contacts
        r.api("GET", "/Contacts/Known/#", q -> {
            JSONObject me = q.me();
            long org = q.id(0);
            JSONArray out = new JSONArray();
            for (JSONObject a : members(st, org, me)) {
                boolean favourite = favourite(me, a);
                long latest = 0;
                for (JSONObject m : st.messages) if (m.optLong("organizationID") == org && between(m, me, a)) latest = Math.max(latest, m.getLong("timestamp"));
                if (favourite || latest > 0) out.put(contact(st, a, org, favourite, latest));
            }
            return new JSONObject().put("contacts", out);
        });
        r.api("GET", "/Contacts/Search/*/#", q -> {
            JSONObject me = q.me();
            if (!q.seg[0].equalsIgnoreCase("Messaging") && !q.seg[0].equalsIgnoreCase("Directory")) throw err(400, "Search type must be Messaging or Directory.");
            String query = String.valueOf(q.q("query")).trim().toLowerCase(Locale.US);
            if (query.length() < 2) throw err(400, "Type at least two characters.");
            JSONArray out = new JSONArray();
            for (JSONObject a : q.id(1) == 0 ? st.accounts : members(st, q.id(1), me)) {
                String text = (a.optString("givenName") + " " + a.optString("familyName") + " " + a.optString("emailAddress") + " " + a.optString("organization")).toLowerCase(Locale.US);
                if (a == me || !text.contains(query)) continue;
                if (q.seg[0].equalsIgnoreCase("Messaging") && !a.optBoolean("_messagingOption", true)) continue;
                out.put(contact(st, a, q.id(1), favourite(me, a), 0));
            }
            return new JSONObject().put("contacts", out);
        });

        // ---- messages
        r.api("GET", "/Messages/All", q -> conversations(st, q, null, null, null));
        r.api("GET", "/Messages/Event/#", q -> conversations(st, q, q.id(0), null, null));
        r.api("GET", "/Organizations/Messages/#", q -> conversations(st, q, null, q.id(0), null));
        r.api("GET", "/Messages/Thread/#/*", q -> conversations(st, q, q.id(0), null, q.seg[1]));
        r.api("GET", "/Organizations/Messages/Thread/#/*", q -> conversations(st, q, null, q.id(0), q.seg[1]));
        r.api("POST", "/Messages/Send", q -> {
            JSONObject me = q.me(), b = q.json(), to = st.account(b.optString("receiverUserID"));
            if (to == null) throw err(404, "No such recipient.");
            if (b.optString("id").isBlank() || b.optString("content").isBlank()) throw err(400, "id and content are required.");
            for (JSONObject m : st.messages) if (m.getString("id").equals(b.getString("id"))) return sent(m);
            JSONObject m = new JSONObject().put("id", b.getString("id")).put("_from", me.getString("id")).put("_to", to.getString("id")).put("content", b.getString("content"));
            if (b.has("eventID") && !b.isNull("eventID")) {
                JSONObject rec = st.eventRec(b.getLong("eventID"));
                if (!st.participation(me, rec).optBoolean("isApproved")) throw err(403, "You cannot message in this event.");
                if (!st.participation(to, rec).optBoolean("isApproved") || !st.participation(to, rec).optBoolean("messagingOption"))
                    throw err(400, "This person does not accept messages.");
                m.put("eventID", b.getLong("eventID"));
            } else {
                JSONObject t = st.tenantRec(b.optLong("organizationID"));
                if (!t.getJSONObject("tenant").optBoolean("hasBologna")) throw err(403, "This organization has no messaging.");
                if (!to.optBoolean("_messagingOption", true)) throw err(400, "This person does not accept messages.");
                m.put("organizationID", b.getLong("organizationID"));
            }
            long ts = st.stamp();
            st.messages.add(m.put("timestamp", ts).put("sentOn", iso(ts)));
            return sent(m);
        });

        // ---- timeline
        r.api("GET", "/Timeline/Updates/#", q -> timeline(st, q, false));
        r.api("GET", "/Timeline/Older/#", q -> timeline(st, q, true));
        r.api("GET", "/Timeline/Item/#/Counts", q -> {
            int n = 0;
            for (JSONObject rec : st.events.values())
                for (JSONObject p : posts(st, rec)) if (!p.optBoolean("isRemoved") && p.has("_eventItem") && p.getJSONObject("_eventItem").getLong("id") == q.id(0)) n++;
            return new JSONObject().put("posts", n);
        });
        r.api("POST", "/Timeline/PhotoUploadUrl", q -> {
            JSONObject b = q.json();
            approved(st, q.me(), st.eventRec(b.optLong("eventID")));
            JSONObject slot = st.uploadSlot(b.optString("extension", "jpg"), b.optString("contentType", "image/jpeg")).put("_assetId", st.newId());
            return new JSONObject().put("assetID", slot.getLong("_assetId")).put("imageURL", slot.getString("uploadUrl"));
        });
        r.api("POST", "/Timeline", q -> {
            JSONObject me = q.me(), b = q.json(), rec = st.eventRec(b.optLong("eventID"));
            approved(st, me, rec);
            if (b.optString("id").isBlank()) throw err(400, "A post needs its id.");
            for (JSONObject p : posts(st, rec))
                if (p.getString("id").equals(b.getString("id"))) {
                    if (!p.getString("_posterId").equals(me.getString("id"))) throw err(409, "A post with this id exists.");
                    return post(st, rec, p, me);
                }
            JSONObject p = new JSONObject().put("id", b.getString("id")).put("eventID", b.getLong("eventID")).put("_posterId", me.getString("id"))
                    .put("content", b.optString("content"));
            if (b.optLong("photoAssetID") > 0) {
                JSONObject slot = null;
                for (JSONObject s : st.uploads.values()) if (s.optLong("_assetId") == b.getLong("photoAssetID") && s.has("_bytes")) slot = s;
                if (slot == null) throw err(400, "The photo has not been uploaded.");
                p.put("photoURL", slot.getString("url"));
            } else if (b.optString("content").isBlank()) throw err(400, "A post needs text or a photo.");
            if (b.optLong("eventItemID") > 0) {
                Object[] item = st.findItem(b.getLong("eventItemID"));
                if (item == null || item[2] != rec) throw err(400, "No such item in this event.");
                p.put("_eventItem", new JSONObject().put("id", b.getLong("eventItemID")).put("name", itemName((JSONObject) item[1])).put("type", itemType((String) item[0])));
            }
            long ts = st.stamp();
            p.put("timestamp", ts).put("postedOn", iso(ts)).put("latestContentOn", iso(ts)).put("isRemoved", false).put("_activity", ts);
            rec.getJSONArray("posts").put(p);
            return post(st, rec, p, me);
        });
        r.api("POST", "/Timeline/Comment", q -> {
            JSONObject me = q.me(), b = q.json();
            Object[] found = findPost(st, b.optString("postID"));
            JSONObject rec = (JSONObject) found[0], p = (JSONObject) found[1];
            approved(st, me, rec);
            if (b.optString("content").isBlank() || b.optString("id").isBlank()) throw err(400, "A comment needs its id and text.");
            JSONObject c = null;
            for (JSONObject x : list(p, "_comments")) if (x.getString("id").equals(b.getString("id"))) c = x;
            if (c == null) {
                long ts = st.stamp();
                c = new JSONObject().put("id", b.getString("id")).put("postID", p.getString("id")).put("_posterId", me.getString("id"))
                        .put("content", b.getString("content")).put("postedOn", iso(ts)).put("isRemoved", false);
                p.getJSONArray("_comments").put(c);
                p.put("latestContentOn", iso(ts)).put("_activity", ts);
            }
            return comment(st, rec, c, me);
        });
        r.api("PUT", "/Timeline/Like/*", q -> like(st, q, true));
        r.api("DELETE", "/Timeline/Like/*", q -> like(st, q, false));
        r.api("POST", "/Timeline/Report/Post", q -> report(st, q, "postID"));
        r.api("POST", "/Timeline/Report/Comment", q -> report(st, q, "commentID"));
    }

    // ---------------------------------------------------------------- directory and contacts

    // shape: DirectoryParser's: entries changed after lastVersion, a page at a time; nextPageURL carries the page's last version
    static JSONObject directory(Store st, Req q, JSONObject rec) throws Exception {
        JSONObject user = q.user(), e = rec.getJSONObject("event");
        st.checkAccess(user, rec);
        if (!e.optBoolean("hasSocial")) throw err(404, "This event has no directory.");
        long id = e.getLong("id");
        List<JSONObject> entries = new ArrayList<>();
        for (JSONObject o : list(rec, "directory")) entries.add(pub(o).put("eventID", id).put("type", o.optString("type", "Roster")));
        for (JSONObject a : st.accounts) {
            if (!contains(a.optJSONArray("_selectedEvents"), id) || !st.admitted(a, rec)) continue;
            JSONObject p = st.participation(a, rec);
            if (!p.optBoolean("directoryOption")) continue;
            JSONObject d = new JSONObject().put("eventID", id).put("id", a.getString("id")).put("type", "Profile").put("emailHash", emailHash(a.getString("emailAddress")))
                    .put("messagingOption", p.optBoolean("messagingOption")).put("hideEmail", !p.optBoolean("showEmail"));
            for (String k : new String[]{"givenName", "familyName", "title", "organization", "websiteURL", "phoneNumber", "bio", "pictureURL"}) d.putOpt(k, a.opt(k));
            if (p.optBoolean("showEmail")) d.put("emailAddress", a.getString("emailAddress"));
            JSONArray social = new JSONArray();
            for (JSONObject x : list(a, "externalIdentities"))
                social.put(new JSONObject().put("source", x.optString("auth")).put("name", x.optString("name")).put("value", x.optString("externalName"))
                        .putOpt("key", x.opt("externalKey")).putOpt("provider", x.opt("provider")).putOpt("url", x.opt("profileURL")));
            entries.add(d.put("social", social));
        }
        Versions v = st.versions("directory/" + id);
        Set<String> present = new HashSet<>();
        List<Object[]> changes = new ArrayList<>();
        long since = q.qLong("lastVersion", 0);
        for (JSONObject d : entries) {
            present.add(d.getString("id"));
            long ver = v.of(d.getString("id"), d.toString());
            if (ver > since) changes.add(new Object[]{ver, d.put("version", String.valueOf(ver)).put("updatedOn", iso(now()))});
        }
        for (Map.Entry<String, Long> g : v.gone(present).entrySet()) if (g.getValue() > since) changes.add(new Object[]{g.getValue(), g.getKey()});
        changes.sort(Comparator.comparingLong((Object[] c) -> (Long) c[0]));
        int size = Integer.getInteger("stubs.server.directoryPageSize", 50);
        JSONArray out = new JSONArray(), deleted = new JSONArray();
        long last = since;
        for (Object[] c : changes.subList(0, Math.min(size, changes.size()))) {
            if (c[1] instanceof JSONObject) out.put(c[1]); else deleted.put(c[1]);
            last = (Long) c[0];
        }
        JSONObject reply = new JSONObject().put("eventID", id).put("entries", out).put("deletedIDs", deleted)
                .putOpt("custom1Label", e.opt("socialDirectoryCustom1Label")).putOpt("custom2Label", e.opt("socialDirectoryCustom2Label"));
        if (changes.size() > size) return reply.put("lastVersion", String.valueOf(last)).put("nextPageURL", st.root + "/Directory/" + id + "?lastVersion=" + last);
        return reply.put("lastVersion", String.valueOf(Math.max(since, v.counter)));
    }

    /** Accounts that selected the organization (active), other than me. */
    static List<JSONObject> members(Store st, long org, JSONObject me) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : st.accounts)
            for (JSONObject s : list(a, "selectedOrgs")) if (a != me && s.optLong("organizationID") == org && s.optBoolean("isActive")) out.add(a);
        return out;
    }

    static boolean favourite(JSONObject me, JSONObject a) throws Exception {
        for (JSONObject f : list(me, "favoritePeople")) if (f.optString("emailHash").equals(emailHash(a.getString("emailAddress"))) && f.optBoolean("isActive")) return true;
        return false;
    }

    static JSONObject contact(Store st, JSONObject a, long org, boolean favourite, long latest) throws Exception {
        JSONObject c = st.person(a, null, org).put("isFavorite", favourite);
        return latest > 0 ? c.put("latestMessageDate", iso(latest)) : c;
    }

    // ---------------------------------------------------------------- messages

    static boolean between(JSONObject m, JSONObject a, JSONObject b) throws Exception {
        return m.getString("_from").equals(a.getString("id")) && m.getString("_to").equals(b.getString("id"))
                || m.getString("_from").equals(b.getString("id")) && m.getString("_to").equals(a.getString("id"));
    }

    static JSONObject sent(JSONObject m) throws Exception {
        return new JSONObject().put("id", m.get("id")).put("otherPartyID", m.get("_to")).put("content", m.get("content")).put("sentOn", m.get("sentOn")).put("timestamp", m.get("timestamp"));
    }

    // shape: MessagesParser's
    static JSONObject conversations(Store st, Req q, Long eventId, Long orgId, String other) throws Exception {
        JSONObject me = q.me();
        if (eventId != null) st.checkAccess(me, st.eventRec(eventId));
        if (orgId != null) st.tenantRec(orgId);
        if (other != null && st.account(other) == null) throw err(404, "No such person.");
        long since = q.qLong("since", 0), olderThan = q.qLong("olderThan", 0), through = since;
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        if (other != null) groups.put((eventId != null ? "e" + eventId : "o" + orgId) + "/" + other, new ArrayList<>());
        List<JSONObject> sorted = new ArrayList<>(st.messages);
        sorted.sort(Comparator.comparingLong(m -> m.optLong("timestamp")));
        for (JSONObject m : sorted) {
            boolean out = m.getString("_from").equals(me.getString("id"));
            if (!out && !m.getString("_to").equals(me.getString("id"))) continue;
            String party = out ? m.getString("_to") : m.getString("_from");
            if (eventId != null && m.optLong("eventID") != eventId || orgId != null && m.optLong("organizationID") != orgId || other != null && !party.equals(other)) continue;
            through = Math.max(through, m.getLong("timestamp"));
            String ctx = m.has("eventID") ? "e" + m.getLong("eventID") : "o" + m.getLong("organizationID");
            groups.computeIfAbsent(ctx + "/" + party, k -> new ArrayList<>()).add(m);
        }
        int size = 20;
        JSONArray convs = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> g : groups.entrySet()) {
            String ctx = g.getKey().substring(0, g.getKey().indexOf('/')), party = g.getKey().substring(g.getKey().indexOf('/') + 1);
            Long ev = ctx.startsWith("e") ? Long.valueOf(ctx.substring(1)) : null, org = ctx.startsWith("o") ? Long.valueOf(ctx.substring(1)) : null;
            List<JSONObject> msgs = new ArrayList<>();
            for (JSONObject m : g.getValue()) if (m.getLong("timestamp") > since && (olderThan <= 0 || m.getLong("timestamp") < olderThan)) msgs.add(m);
            if (msgs.isEmpty() && other == null) continue;
            List<JSONObject> page = msgs.subList(Math.max(0, msgs.size() - size), msgs.size());
            JSONObject c = new JSONObject().put("otherPartyID", party).put("otherParty", st.person(st.account(party), ev, org))
                    .put("currentThrough", page.isEmpty() ? through : page.get(page.size() - 1).getLong("timestamp"));
            if (ev != null) c.put("eventID", ev); else c.put("organizationID", org);
            boolean olderExist = false;
            for (JSONObject m : g.getValue()) olderExist |= !page.isEmpty() && m.getLong("timestamp") < page.get(0).getLong("timestamp");
            if (olderExist)
                c.put("nextPageURL", st.root + (ev != null ? "/Messages/Thread/" + ev : "/Organizations/Messages/Thread/" + org) + "/" + party + "?olderThan=" + page.get(0).getLong("timestamp"));
            c.put("discontinuity", since > 0 && msgs.size() > size ? page.get(0).getLong("timestamp") : 0);
            JSONArray ms = new JSONArray();
            for (JSONObject m : page) {
                JSONObject o = new JSONObject().put("id", m.get("id")).put("otherPartyID", party).put("isOutgoing", m.getString("_from").equals(me.getString("id")))
                        .put("content", m.get("content")).put("sentOn", m.get("sentOn")).put("timestamp", m.get("timestamp"));
                ms.put(ev != null ? o.put("eventID", ev) : o.put("organizationID", org));
            }
            convs.put(c.put("messages", ms));
        }
        return new JSONObject().put("currentThrough", through).put("conversations", convs);
    }

    // ---------------------------------------------------------------- timeline

    /** The event's posts, seed ones completed with their stamps. */
    static List<JSONObject> posts(Store st, JSONObject rec) throws Exception {
        List<JSONObject> ps = list(rec, "posts");
        for (JSONObject p : ps) {
            if (!p.has("timestamp")) p.put("timestamp", parseIso(p.getString("postedOn"), now()));
            if (!p.has("_activity")) p.put("_activity", p.getLong("timestamp"));
            if (!p.has("latestContentOn")) p.put("latestContentOn", p.getString("postedOn"));
            p.put("eventID", rec.getJSONObject("event").getLong("id"));
            list(p, "_comments");
            list(p, "_likes");
        }
        return ps;
    }

    static Object[] findPost(Store st, String id) throws Exception {
        for (JSONObject rec : st.events.values()) for (JSONObject p : posts(st, rec)) if (p.getString("id").equals(id)) return new Object[]{rec, p};
        throw err(404, "No such post.");
    }

    static void approved(Store st, JSONObject me, JSONObject rec) throws Exception {
        if (!st.participation(me, rec).optBoolean("isApproved")) throw err(403, "You are not approved for this event's social features.");
    }

    /** A post as the app reads one (POST /Timeline reply, dashboard cards, timeline sets), for this viewer. */
    static JSONObject post(Store st, JSONObject rec, JSONObject p, JSONObject viewer) throws Exception {
        long eventId = rec.getJSONObject("event").getLong("id");
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "eventID", "content", "photoURL", "postedOn", "timestamp", "latestContentOn", "isRemoved"}) o.putOpt(k, p.opt(k));
        o.put("posterID", p.getString("_posterId")).put("poster", st.person(st.account(p.getString("_posterId")), eventId, null));
        if (p.has("_eventItem")) o.put("eventItem", p.get("_eventItem"));
        JSONArray comments = new JSONArray(), likers = new JSONArray();
        for (JSONObject c : list(p, "_comments")) if (!c.optBoolean("isRemoved")) comments.put(comment(st, rec, c, viewer));
        for (String u : strings(p.optJSONArray("_likes"))) likers.put(st.person(st.account(u), eventId, null));
        String me = viewer == null ? "" : viewer.getString("id");
        return o.put("commentsCount", comments.length()).put("likesCount", likers.length()).put("likedByUser", contains(p.optJSONArray("_likes"), me))
                .put("hasBeenReportedByUser", contains(p.optJSONArray("_reports"), me)).put("comments", comments).put("likers", likers);
    }

    static JSONObject comment(Store st, JSONObject rec, JSONObject c, JSONObject viewer) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "postID", "content", "postedOn", "isRemoved"}) o.putOpt(k, c.opt(k));
        return o.put("posterID", c.getString("_posterId")).put("poster", st.person(st.account(c.getString("_posterId")), rec.getJSONObject("event").getLong("id"), null))
                .put("hasBeenReportedByUser", viewer != null && contains(c.optJSONArray("_reports"), viewer.getString("id")));
    }

    // shape: {"eventID":long, "cursor":long, "pageSize":int, "discontinuity":long, "nextPageUrl":str, "removedPostIDs":[str], "posts":[post…]}
    static JSONObject timeline(Store st, Req q, boolean older) throws Exception {
        JSONObject viewer = q.user(), rec = st.eventRec(q.id(0)), e = rec.getJSONObject("event");
        st.checkAccess(viewer, rec);
        if (!e.optBoolean("hasSocial")) throw err(404, "This event has no timeline.");
        long item = q.qLong("itemId", 0), cursor = q.qLong("cursor", 0), activity = 0;
        int size = e.optInt("socialTimelinePageSize", 20);
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject p : posts(st, rec)) {
            activity = Math.max(activity, p.getLong("_activity"));
            if (item <= 0 || p.has("_eventItem") && p.getJSONObject("_eventItem").getLong("id") == item) all.add(p);
        }
        all.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("timestamp")).reversed());
        List<JSONObject> page = new ArrayList<>(), changed = new ArrayList<>();
        JSONArray removed = new JSONArray();
        long discontinuity = 0;
        boolean more = false;
        if (!older) for (JSONObject p : all) if (cursor > 0 && p.getLong("_activity") > cursor) changed.add(p);
        if (!older && cursor > 0 && changed.size() <= size) {
            for (JSONObject p : changed) if (p.optBoolean("isRemoved")) removed.put(p.getString("id")); else page.add(p);
        } else {
            List<JSONObject> live = new ArrayList<>();
            for (JSONObject p : all) if (!p.optBoolean("isRemoved") && (!older || p.getLong("timestamp") < cursor)) live.add(p);
            page.addAll(live.subList(0, Math.min(size, live.size())));
            more = live.size() > size;
            if (!older && !page.isEmpty()) discontinuity = page.get(page.size() - 1).getLong("timestamp");
        }
        JSONObject out = new JSONObject().put("eventID", e.getLong("id")).put("cursor", older ? 0 : activity).put("pageSize", size).put("discontinuity", discontinuity);
        if (more)
            out.put("nextPageUrl", st.root + "/Timeline/Older/" + e.getLong("id") + "?cursor=" + page.get(page.size() - 1).getLong("timestamp") + (item > 0 ? "&itemId=" + item : ""));
        JSONArray posts = new JSONArray();
        for (JSONObject p : page) posts.put(post(st, rec, p, viewer));
        return out.put("removedPostIDs", removed).put("posts", posts);
    }

    static JSONObject like(Store st, Req q, boolean on) throws Exception {
        JSONObject me = q.me();
        for (JSONObject rec : st.events.values())
            for (JSONObject p : posts(st, rec))
                if (p.getString("id").equals(q.seg[0])) {
                    approved(st, me, rec);
                    JSONArray likes = p.getJSONArray("_likes");
                    boolean has = contains(likes, me.getString("id"));
                    if (on && !has) likes.put(me.getString("id"));
                    if (!on && has) AccountApi.removeString(likes, me.getString("id"));
                    if (on != has) p.put("_activity", st.stamp());
                    return null;
                }
        Object[] item = q.seg[0].matches("\\d+") ? st.findItem(Long.parseLong(q.seg[0])) : null;
        if (item == null) throw err(404, "No such post or item.");
        Set<String> likes = st.itemLikes.computeIfAbsent(q.seg[0], k -> new HashSet<>());
        if (on) likes.add(me.getString("id")); else likes.remove(me.getString("id"));
        return null;
    }

    static JSONObject report(Store st, Req q, String key) throws Exception {
        JSONObject me = q.me(), b = q.json();
        if (!REASONS.contains(b.optString("reason"))) throw err(400, "reason must be one of " + REASONS);
        String id = b.optString(key);
        for (JSONObject rec : st.events.values())
            for (JSONObject p : posts(st, rec))
                for (JSONObject target : key.equals("postID") ? List.of(p) : list(p, "_comments"))
                    if (target.getString("id").equals(id)) {
                        list(target, "_reports");
                        if (!contains(target.optJSONArray("_reports"), me.getString("id"))) target.getJSONArray("_reports").put(me.getString("id"));
                        st.record("reports", new JSONObject().put(key, id).put("reason", b.getString("reason")).put("userID", me.getString("id")));
                        // enough distinct reports remove the content for everyone
                        if (target.getJSONArray("_reports").length() >= Integer.getInteger("stubs.server.reportsToRemove", 3)) {
                            target.put("isRemoved", true);
                            p.put("_activity", st.stamp());
                        }
                        return null;
                    }
        throw err(404, "No such " + (key.equals("postID") ? "post." : "comment."));
    }
}
