// Replacement API server: its in-memory state (host side). Loaded from stubs/seed.json, where "{web}"
// stands for https://localhost:PORT, "{root}" for the API root, and "@+30d09:00" / "@-3h" for a time
// relative to now (UTC). Keys starting with "_" are server-only and never sent. Entities are kept as
// JSON objects in the shape they are served in (greenDAO property names, src/schema/.../GreenDaoSchema.java). A state
// saved by save() (the seed's shape plus the server's own maps) is loaded instead of the seed, so a relaunch meets it again.
package com.telrerix.eventsential.stubs.server;

import static com.telrerix.eventsential.stubs.server.StubServer.err;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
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
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    final String web, root;
    final List<JSONObject> accounts = new ArrayList<>();
    final Map<Long, JSONObject> tenants = new LinkedHashMap<>();   // {"tenant":{…}, lists…}
    final Map<Long, JSONObject> events = new LinkedHashMap<>();    // {"event":{…}, lists…}
    final JSONArray providers, communityUsers, tweets, helpCategories;
    final List<JSONObject> messages = new ArrayList<>(), selections = new ArrayList<>(), appointments = new ArrayList<>();
    final List<JSONObject> orgIdentities = new ArrayList<>();       // OrgExternalIdentity + _userId/_tenantId/_roles
    final Map<String, JSONObject> participations = new HashMap<>(); // "userId/eventId"
    final Map<String, JSONObject> codes = new HashMap<>();          // magic-link, e-mail and reset codes
    final Map<String, JSONObject> uploads = new HashMap<>();        // slot id -> {sig, contentType, url, _bytes}
    final Map<String, Versions> versions = new HashMap<>();
    final JSONArray outbox = new JSONArray();
    final Map<String, JSONArray> records = new HashMap<>();         // help, exhibitorContacts, reports
    final Map<String, String[]> tokens = new HashMap<>();           // access -> {userId, refresh, expiresAtMillis}
    final Map<String, String> refreshTokens = new HashMap<>();      // refresh -> access
    final Set<String> reportedSessions = new HashSet<>();          // access tokens that sent their selected events
    final Map<String, Set<String>> itemLikes = new HashMap<>();     // event item id -> user ids
    final Map<String, JSONObject> communityTokens = new HashMap<>(); // community host: token -> user
    final SecureRandom random = new SecureRandom();
    private long lastStamp, nextId = 1_000_000;

    /** From the seed, or from stateFile when it exists (a state save() wrote). */
    Store(String web, File seedFile, File stateFile) throws Exception {
        this.web = web;
        this.root = web + "/api";
        boolean saved = stateFile != null && stateFile.exists();
        String text = new String(Files.readAllBytes((saved ? stateFile : seedFile).toPath()), StandardCharsets.UTF_8);
        JSONObject seed = saved ? new JSONObject(text) : (JSONObject) resolveDates(new JSONObject(text.replace("{web}", web).replace("{root}", root)));
        for (JSONObject a : objs(seed.getJSONArray("accounts"))) accounts.add(a);
        for (JSONObject t : objs(seed.getJSONArray("tenants"))) {
            colour(t.getJSONObject("tenant"));
            tenants.put(t.getJSONObject("tenant").getLong("id"), t);
        }
        for (JSONObject e : objs(seed.getJSONArray("events"))) {
            colour(e.getJSONObject("event"));
            events.put(e.getJSONObject("event").getLong("id"), e);
        }
        providers = seed.getJSONArray("identityProviders");
        communityUsers = seed.getJSONArray("communityUsers");
        tweets = seed.getJSONArray("tweets");
        helpCategories = seed.getJSONArray("helpCategories");
        for (JSONObject m : objs(seed.getJSONArray("messages"))) messages.add(m.has("timestamp") ? m : m.put("timestamp", parseIso(m.getString("sentOn"), 0)));
        for (JSONObject i : objs(seed.getJSONArray("orgIdentities"))) orgIdentities.add(i);
        if (!saved) return;
        selections.addAll(objs(seed.getJSONArray("selections")));
        appointments.addAll(objs(seed.getJSONArray("appointments")));
        fill(participations, seed.getJSONObject("participations"));
        fill(codes, seed.getJSONObject("codes"));
        fill(uploads, seed.getJSONObject("uploads"));
        fill(communityTokens, seed.getJSONObject("communityTokens"));
        for (JSONObject o : objs(seed.getJSONArray("outbox"))) outbox.put(o);
        JSONObject r = seed.getJSONObject("records"), t = seed.getJSONObject("tokens"), rt = seed.getJSONObject("refreshTokens");
        JSONObject l = seed.getJSONObject("itemLikes"), v = seed.getJSONObject("versions");
        for (String k : keys(r)) records.put(k, r.getJSONArray(k));
        for (String k : keys(t)) tokens.put(k, strings(t.getJSONArray(k)).toArray(new String[0]));
        for (String k : keys(rt)) refreshTokens.put(k, rt.getString(k));
        reportedSessions.addAll(strings(seed.getJSONArray("reportedSessions")));
        for (String k : keys(l)) itemLikes.put(k, new HashSet<>(strings(l.getJSONArray(k))));
        for (String k : keys(v)) {
            JSONObject seen = v.getJSONObject(k).getJSONObject("seen");
            Versions to = versions(k);
            to.counter = v.getJSONObject(k).getLong("counter");
            for (String key : keys(seen)) {
                JSONArray a = seen.getJSONArray(key);
                to.seen.put(key, new Object[]{a.getString(0), a.getLong(1), a.getBoolean(2)});
            }
        }
        lastStamp = seed.getLong("lastStamp");
        nextId = seed.getLong("nextId");
    }

    private static void fill(Map<String, JSONObject> to, JSONObject from) throws Exception {
        for (String k : keys(from)) to.put(k, from.getJSONObject(k));
    }

    /** Writes the whole state to file (at the server's end), for the next start to load instead of the seed. */
    synchronized void save(File file) throws Exception {
        JSONObject v = new JSONObject();
        for (Map.Entry<String, Versions> e : versions.entrySet())
            v.put(e.getKey(), new JSONObject().put("counter", e.getValue().counter).put("seen", new JSONObject(e.getValue().seen)));
        JSONObject state = new JSONObject().put("accounts", arr(accounts)).put("tenants", arr(new ArrayList<>(tenants.values())))
                .put("events", arr(new ArrayList<>(events.values()))).put("identityProviders", providers).put("communityUsers", communityUsers)
                .put("tweets", tweets).put("helpCategories", helpCategories).put("messages", arr(messages)).put("orgIdentities", arr(orgIdentities))
                .put("selections", arr(selections)).put("appointments", arr(appointments)).put("participations", new JSONObject(participations))
                .put("codes", new JSONObject(codes)).put("uploads", new JSONObject(uploads)).put("communityTokens", new JSONObject(communityTokens))
                .put("outbox", outbox).put("records", new JSONObject(records)).put("tokens", new JSONObject(tokens)).put("refreshTokens", new JSONObject(refreshTokens))
                .put("reportedSessions", arr(new ArrayList<>(reportedSessions))).put("itemLikes", new JSONObject(itemLikes))
                .put("versions", v).put("lastStamp", lastStamp).put("nextId", nextId);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- JSON and time helpers

    static List<JSONObject> objs(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    static List<JSONObject> list(JSONObject rec, String key) throws Exception {
        if (!rec.has(key)) rec.put(key, new JSONArray());
        return objs(rec.getJSONArray(key));
    }

    /** A copy without the server-only "_" keys. */
    static JSONObject pub(JSONObject o) throws Exception {
        JSONObject c = new JSONObject();
        for (String k : keys(o)) if (!k.startsWith("_")) c.put(k, o.get(k));
        return c;
    }

    static JSONArray pubAll(List<JSONObject> l) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : l) a.put(pub(o));
        return a;
    }

    static JSONArray arr(List<?> l) { return new JSONArray(l); }

    /** Keys of an object (android's org.json: keys() iterator). */
    static List<String> keys(JSONObject o) throws Exception {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> i = o.keys(); i.hasNext(); ) out.add(i.next());
        return out;
    }

    /** Values of an array as strings (android's JSONArray is not Iterable); null gives none. */
    static List<String> strings(JSONArray a) throws Exception {
        List<String> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(String.valueOf(a.opt(i)));
        return out;
    }

    static JSONObject copy(JSONObject o) throws Exception { return new JSONObject(o.toString()); }

    static boolean contains(JSONArray a, Object v) throws Exception {
        if (a != null) for (int i = 0; i < a.length(); i++) if (String.valueOf(a.opt(i)).equals(String.valueOf(v))) return true;
        return false;
    }

    static long now() { return Instant.now().toEpochMilli(); }

    /** Strictly increasing millisecond stamps: post/message timestamps, cursors. */
    long stamp() { lastStamp = Math.max(now(), lastStamp + 1); return lastStamp; }

    long newId() { return ++nextId; }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Dates as Tools.parseDateString reads them: yyyy-MM-dd'T'HH:mm:ss'Z' in UTC. */
    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseIso(String s, long def) {
        try { return Instant.parse(s).toEpochMilli(); } catch (Exception e) { return def; }
    }

    private static final Pattern REL = Pattern.compile("^@([+-]\\d+)([dhm])(\\d\\d:\\d\\d)?$");

    private static Object resolveDates(Object o) throws Exception {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (String k : keys(j)) j.put(k, resolveDates(j.get(k)));
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) a.put(i, resolveDates(a.get(i)));
        } else if (o instanceof String) {
            Matcher m = REL.matcher((String) o);
            if (m.matches()) {
                long n = Long.parseLong(m.group(1));
                if (m.group(2).equals("d")) {
                    LocalTime t = m.group(3) == null ? LocalTime.MIDNIGHT : LocalTime.parse(m.group(3));
                    return iso(LocalDate.now(ZoneOffset.UTC).plusDays(n).atTime(t).toInstant(ZoneOffset.UTC).toEpochMilli());
                }
                return iso(now() + n * (m.group(2).equals("h") ? 3_600_000L : 60_000L));
            }
        }
        return o;
    }

    /** "#RRGGBB" in the seed -> the Android colour int greenDAO keeps (brandingColor:Integer). */
    private static void colour(JSONObject o) throws Exception {
        String hex = o.optString("brandingColor", "");
        if (hex.startsWith("#")) {
            o.put("_brandingHex", hex);
            o.put("brandingColor", (int) (0xFF000000L | Long.parseLong(hex.substring(1), 16)));
        }
    }

    // ---------------------------------------------------------------- accounts and tokens

    static String hash(String password) {
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            return "pbkdf2$20000$" + Base64.getEncoder().encodeToString(salt) + "$" + pbkdf2(password, salt, 20000);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static boolean checkPassword(JSONObject account, String password) throws Exception {
        try {
            String[] p = account.optString("_passwordHash").split("\\$");
            if (p.length != 4 || password == null) return false;
            return MessageDigest.isEqual(p[3].getBytes(), pbkdf2(password, Base64.getDecoder().decode(p[2]), Integer.parseInt(p[1])).getBytes());
        } catch (Exception e) { return false; }
    }

    private static String pbkdf2(String password, byte[] salt, int rounds) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        return Base64.getEncoder().encodeToString(f.generateSecret(new PBEKeySpec(password.toCharArray(), salt, rounds, 256)).getEncoded());
    }

    static String emailHash(String email) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(email.trim().toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte b : d) s.append(String.format("%02x", b));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    JSONObject account(String id) throws Exception {
        for (JSONObject a : accounts) if (a.getString("id").equalsIgnoreCase(id)) return a;
        return null;
    }

    /** The account holding this address (primary or extra, verified or not). */
    JSONObject accountByEmail(String email) throws Exception {
        if (email == null) return null;
        for (JSONObject a : accounts) {
            if (a.optString("emailAddress").equalsIgnoreCase(email.trim())) return a;
            for (JSONObject e : list(a, "emailAddresses")) if (e.optString("emailAddress").equalsIgnoreCase(email.trim())) return a;
        }
        return null;
    }

    static List<String> verifiedEmails(JSONObject a) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject e : list(a, "emailAddresses")) if (e.optBoolean("isVerified")) out.add(e.getString("emailAddress").toLowerCase(Locale.US));
        return out;
    }

    JSONObject createAccount(String email, String password, String given, String family) throws Exception {
        JSONObject a = new JSONObject().put("id", "u" + token(6)).put("emailAddress", email.trim().toLowerCase(Locale.US))
                .put("givenName", given).put("familyName", family).put("_version", 1).put("_messagingOption", true)
                .put("emailAddresses", new JSONArray().put(new JSONObject().put("emailAddress", email.trim().toLowerCase(Locale.US)).put("isVerified", true)));
        if (password != null) a.put("_passwordHash", hash(password));
        accounts.add(a);
        return a;
    }

    /** {access_token, expires_in, refresh_token}; stubs.server.tokenSeconds sets the lifetime (3600). */
    JSONObject issueToken(JSONObject account) throws Exception {
        long seconds = Long.getLong("stubs.server.tokenSeconds", 3600);
        String access = token(16), refresh = token(16);
        tokens.put(access, new String[]{account.getString("id"), refresh, String.valueOf(now() + seconds * 1000)});
        refreshTokens.put(refresh, access);
        return new JSONObject().put("access_token", access).put("expires_in", seconds).put("refresh_token", refresh);
    }

    JSONObject accountForToken(String access) throws Exception {
        String[] t = tokens.get(access);
        if (t == null || Long.parseLong(t[2]) < now()) return null;
        return account(t[0]);
    }

    /** The public User object (parseMyProfile). */
    JSONObject profile(JSONObject a) throws Exception {
        JSONObject p = new JSONObject();
        for (String k : new String[]{"id", "emailAddress", "givenName", "familyName", "title", "organization", "websiteURL", "phoneNumber", "bio", "pictureURL"})
            if (a.has(k)) p.put(k, a.get(k));
        p.put("emailHash", emailHash(a.getString("emailAddress")));
        p.put("name", (a.optString("givenName") + " " + a.optString("familyName")).trim());
        if (a.has("pictureURL")) p.put("displayPictureURL", a.get("pictureURL"));
        p.put("version", String.valueOf(a.optInt("_version", 1)));
        for (String k : new String[]{"emailAddresses", "externalIdentities", "mutedUsers", "favoritePeople", "selectedOrgs"})
            p.put(k, pubAll(list(a, k)));
        return p;
    }

    void touch(JSONObject account) throws Exception { account.put("_version", account.optInt("_version", 1) + 1); }

    // ---------------------------------------------------------------- organizations, events, access

    JSONObject tenantRec(long id) throws Exception {
        JSONObject t = tenants.get(id);
        if (t == null) throw err(404, "No organization " + id);
        return t;
    }

    JSONObject eventRec(long id) throws Exception {
        JSONObject e = events.get(id);
        if (e == null) throw err(404, "No event " + id);
        return e;
    }

    JSONObject eventByCode(String code) throws Exception {
        for (JSONObject e : events.values()) if (code.equalsIgnoreCase(e.getJSONObject("event").optString("previewCode"))) return e;
        throw err(404, "No event with code " + code);
    }

    /** Roles the account holds in an organization, through its active organization identities. */
    Set<String> roles(JSONObject account, long tenantId) throws Exception {
        Set<String> out = new HashSet<>();
        if (account != null) for (JSONObject i : orgIdentities)
            if (i.getString("_userId").equals(account.getString("id")) && i.getLong("_tenantId") == tenantId && i.optBoolean("isActive"))
                out.addAll(strings(i.optJSONArray("_roles")));
        return out;
    }

    /**
     * Restricted events ("authentication" set) admit accounts with a verified address in "_allowedEmails" ("@domain" allowed),
     * and those that signed in on the event's external page ("_admitted").
     */
    boolean admitted(JSONObject account, JSONObject rec) throws Exception {
        JSONObject e = rec.getJSONObject("event");
        if (e.optString("authentication", "").isEmpty()) return true;
        if (account == null) return false;
        if (contains(rec.optJSONArray("_admitted"), account.getString("id"))) return true;
        for (String mail : verifiedEmails(account))
            for (String allowed : strings(rec.optJSONArray("_allowedEmails"))) {
                String a = allowed.toLowerCase(Locale.US);
                if (a.startsWith("@") ? mail.endsWith(a) : mail.equals(a)) return true;
            }
        return false;
    }

    /** 401 without a session, 403 with one that the event does not admit. */
    void checkAccess(JSONObject account, JSONObject rec) throws Exception {
        if (admitted(account, rec)) return;
        if (account == null) throw err(401, "This event requires you to log in.");
        throw err(403, "This event requires an authorized e-mail address.");
    }

    /** The account's social participation in an event (made on first use from the event's defaults). */
    JSONObject participation(JSONObject account, JSONObject rec) throws Exception {
        JSONObject e = rec.getJSONObject("event");
        String key = account.getString("id") + "/" + e.getLong("id");
        JSONObject p = participations.get(key);
        if (p == null) {
            p = new JSONObject().put("eventID", e.getLong("id")).put("directoryOption", e.optBoolean("socialDirectoryDefault", true))
                    .put("messagingOption", e.optBoolean("socialMessagingDefault", true)).put("showEmail", e.optBoolean("socialShowEmailDefault"))
                    .put("version", "1").put("updatedOn", iso(now()));
            JSONObject seeded = rec.optJSONObject("_participation") == null ? null : rec.getJSONObject("_participation").optJSONObject(account.getString("id"));
            if (seeded != null) for (String k : keys(seeded)) p.put(k, seeded.get(k));
            participations.put(key, p);
        }
        // accounts in the event's "_pendingApproval" wait for the organizer's approval of their social participation
        p.put("isApproved", e.optBoolean("hasSocial") && admitted(account, rec) && !contains(rec.optJSONArray("_pendingApproval"), account.getString("id")));
        return p;
    }

    /** A person as the social parsers read one (Tools.parseProfile, MessagesParser's otherParty). */
    JSONObject person(JSONObject a, Long eventId, Long tenantId) throws Exception {
        JSONObject p = new JSONObject().put("userID", a.getString("id")).put("emailHash", emailHash(a.getString("emailAddress")))
                .put("givenName", a.optString("givenName")).put("familyName", a.optString("familyName"));
        for (String k : new String[]{"title", "organization", "pictureURL"}) if (a.has(k)) p.put(k, a.get(k));
        boolean messaging = a.optBoolean("_messagingOption", true);
        if (eventId != null) {
            p.put("eventID", eventId);
            messaging = participation(a, eventRec(eventId)).optBoolean("messagingOption");
        }
        if (tenantId != null) p.put("organizationID", tenantId);
        return p.put("messagingOption", messaging);
    }

    /** An event item (session, speaker, exhibitor, custom list item, handout) by id: {list, item}. */
    Object[] findItem(long id) throws Exception {
        for (JSONObject rec : events.values())
            for (String l : new String[]{"sessions", "speakers", "exhibitors", "customListItems", "handouts"})
                for (JSONObject o : list(rec, l)) if (o.getLong("id") == id) return new Object[]{l, o, rec};
        return null;
    }

    static String itemType(String list) {
        switch (list) {
            case "sessions": return "Session";
            case "speakers": return "Speaker";
            case "exhibitors": return "Exhibitor";
            case "handouts": return "Handout";
            default: return "Custom";
        }
    }

    static String itemName(JSONObject item) throws Exception {
        return item.has("name") ? item.getString("name") : (item.optString("firstName") + " " + item.optString("lastName")).trim();
    }

    // ---------------------------------------------------------------- mail, records, uploads

    /** Stands in for e-mail: kept in the outbox (GET /api/stubs/outbox) and logged. */
    void mail(String to, String kind, String subject, String code, String link) throws Exception {
        outbox.put(new JSONObject().put("to", to).put("kind", kind).put("subject", subject).put("code", code).put("link", link).put("sentOn", iso(now())));
        System.out.println("[stub-server] mail to " + to + ": " + subject + (code != null ? " — code " + code : "") + (link != null ? " — " + link : ""));
    }

    /** A single-use code (magic link, e-mail verification, password reset), valid 30 minutes. */
    String code(String kind, JSONObject data) throws Exception {
        String c = token(5).toUpperCase(Locale.US);
        codes.put(c, data.put("_kind", kind).put("_expires", now() + 30 * 60_000));
        return c;
    }

    JSONObject useCode(String kind, String c) throws Exception {
        JSONObject d = codes.get(c == null ? "" : c.toUpperCase(Locale.US));
        if (d == null || !d.getString("_kind").equals(kind)) throw err(404, "Unknown code.");
        codes.remove(c.toUpperCase(Locale.US));
        if (d.getLong("_expires") < now()) throw err(400, "This code has expired.");
        return d;
    }

    void record(String kind, JSONObject o) throws Exception {
        records.computeIfAbsent(kind, k -> new JSONArray()).put(o.put("receivedOn", iso(now())));
    }

    /** A signed PUT slot: the client PUTs the file to "url?sig=…" and it is then served at "url". */
    JSONObject uploadSlot(String extension, String contentType) throws Exception {
        String id = token(8), sig = token(8);
        String ext = extension == null ? "bin" : extension.replaceAll("[^A-Za-z0-9]", "");
        JSONObject slot = new JSONObject().put("id", id).put("sig", sig).put("contentType", contentType == null ? "application/octet-stream" : contentType)
                .put("url", root + "/stubs/uploads/" + id + "/file." + ext);
        uploads.put(id, slot);
        return slot.put("uploadUrl", slot.getString("url") + "?sig=" + sig);
    }

    // ---------------------------------------------------------------- change versions

    /**
     * Versions kept by content: each key (e.g. "sessions:17") gets a new version, from one counter per
     * scope, whenever its JSON differs from the last one seen; keys no longer present get a tombstone.
     * So any change, from any endpoint, shows up as "changed after version N" without bookkeeping.
     */
    static final class Versions {
        long counter;
        final Map<String, Object[]> seen = new LinkedHashMap<>(); // key -> {json, version, gone}

        long of(String key, String json) {
            Object[] s = seen.get(key);
            if (s == null || !s[0].equals(json) || (Boolean) s[2]) { s = new Object[]{json, ++counter, false}; seen.put(key, s); }
            return (Long) s[1];
        }

        /** Marks every key outside present as gone; returns {key -> version} of all tombstones. */
        Map<String, Long> gone(Set<String> present) {
            Map<String, Long> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object[]> e : seen.entrySet()) {
                if (!present.contains(e.getKey()) && !(Boolean) e.getValue()[2]) e.setValue(new Object[]{"", ++counter, true});
                if ((Boolean) e.getValue()[2]) out.put(e.getKey(), (Long) e.getValue()[1]);
            }
            return out;
        }
    }

    Versions versions(String scope) throws Exception { return versions.computeIfAbsent(scope, k -> new Versions()); }
}
