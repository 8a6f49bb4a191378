// Replacement API server: what the server serves besides API_ROOT's calls — signed upload slots and
// the files put there, generated images (PNG) and floorplan/handout documents (PDF), dynamic map pages, help article pages,
// events' external sign-in pages, the tweets the Twitter stand-in (stubs/lib) reads, and host-only endpoints for tests and the start
// driver under /api/stubs/: ping, outbox (the e-mails the server "sent": magic links, verification and
// reset codes), the e-mail links themselves, received records (help, exhibitorContacts, reports), and
// changes to event/organization content (to exercise paged updates) and to an organization itself.
package com.telrerix.eventsential.stubs.server;

import static com.telrerix.eventsential.stubs.server.StubServer.err;
import static com.telrerix.eventsential.stubs.server.Store.*;

import com.telrerix.eventsential.stubs.server.StubServer.Reply;
import com.telrerix.eventsential.stubs.server.StubServer.Req;
import com.telrerix.eventsential.stubs.server.StubServer.Router;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

final class HostApi {
    private HostApi() throws Exception {}

    static void routes(Router r) throws Exception {
        Store st = r.st;
        r.on("GET", "/api/stubs/ping", q -> new JSONObject().put("ok", true));

        // ---- e-mail stand-in
        r.on("GET", "/api/stubs/outbox", q -> {
            JSONArray out = new JSONArray();
            for (JSONObject m : objs(st.outbox)) if (q.q("to") == null || m.getString("to").equalsIgnoreCase(q.q("to"))) out.put(m);
            return new JSONObject().put("mail", out);
        });
        r.on("GET", "/api/stubs/magic-link", q -> {
            JSONObject last = null;
            for (JSONObject m : objs(st.outbox)) if (m.getString("kind").equals("magic-link") && m.getString("to").equalsIgnoreCase(String.valueOf(q.q("emailAddress")))) last = m;
            if (last == null) throw err(404, "No magic link was sent to this address.");
            return new JSONObject().put("code", last.get("code")).put("link", last.get("link"));
        });
        StubServer.RouteHandler verify = q -> {
            JSONObject d = st.useCode("verify", q.seg[0]), a = st.account(d.getString("_userId"));
            for (JSONObject e : list(a, "emailAddresses")) if (e.getString("emailAddress").equalsIgnoreCase(d.getString("_email"))) e.put("isVerified", true);
            st.touch(a);
            return Reply.html("<p>" + d.getString("_email") + " is confirmed.</p>");
        };
        r.on("GET", "/api/stubs/verify-email/*", verify);
        r.on("POST", "/api/stubs/verify-email/*", verify);
        StubServer.RouteHandler reset = q -> {
            String password = q.q("password") != null ? q.q("password") : q.json().optString("password");
            if (password == null || password.length() < 6) throw err(400, "Give the new password (6 or more characters) as ?password=.");
            st.account(st.useCode("reset", q.seg[0]).getString("_userId")).put("_passwordHash", hash(password));
            return Reply.html("<p>Your password was changed.</p>");
        };
        r.on("GET", "/api/stubs/reset-password/*", reset);
        r.on("POST", "/api/stubs/reset-password/*", reset);
        r.on("GET", "/api/stubs/records/*", q -> new JSONObject().put(q.seg[0], st.records.getOrDefault(q.seg[0], new JSONArray())));

        // ---- content changes: upsert an item (merged over the one with its id) or remove one
        r.on("POST", "/api/stubs/events/#/*", q -> upsert(target(st.eventRec(q.id(0)), q.seg[1]), q.json()));
        r.on("DELETE", "/api/stubs/events/#/*/*", q -> remove(target(st.eventRec(q.id(0)), q.seg[1]), q.seg[2]));
        r.on("POST", "/api/stubs/organizations/#/*", q -> upsert(target(st.tenantRec(q.id(0)), q.seg[1]), q.json()));
        // the organization itself, e.g. {"isActive": false}: the catalog lists it as not active
        r.on("POST", "/api/stubs/organizations/#", q -> {
            JSONObject t = st.tenantRec(q.id(0)).getJSONObject("tenant"), b = q.json();
            for (String k : keys(b)) t.put(k, b.get(k));
            return t;
        });
        r.on("DELETE", "/api/stubs/organizations/#/*/*", q -> remove(target(st.tenantRec(q.id(0)), q.seg[1]), q.seg[2]));

        // ---- uploads (signed PUT slots) and generated files
        r.on("PUT", "/api/stubs/uploads/*/*", q -> {
            JSONObject slot = st.uploads.get(q.seg[0]);
            if (slot == null || !slot.getString("sig").equals(q.q("sig"))) throw err(403, "Bad or expired upload URL.");
            if (q.raw.length == 0) throw err(400, "Empty upload.");
            slot.put("_bytes", Base64.getEncoder().encodeToString(q.raw));
            if (q.header("Content-Type") != null) slot.put("contentType", q.header("Content-Type"));
            return null;
        });
        r.on("GET", "/api/stubs/uploads/*/*", q -> {
            JSONObject slot = st.uploads.get(q.seg[0]);
            if (slot == null || !slot.has("_bytes")) throw err(404, "Nothing uploaded here.");
            return new Reply(200, slot.getString("contentType"), Base64.getDecoder().decode(slot.getString("_bytes")));
        });
        r.on("GET", "/api/stubs/images/*", q -> new Reply(200, "image/png", png(q.seg[0])));
        r.on("GET", "/api/stubs/files/floorplan/#/*", q -> {
            JSONObject rec = st.eventRec(q.id(0));
            List<String> lines = new ArrayList<>();
            String map = q.seg[1].replaceAll("\\..*", "");
            for (JSONObject b : list(rec, "exhibitorBooths"))
                if (b.optString("mapId").equals(map)) {
                    Object[] ex = st.findItem(b.getLong("exhibitorId"));
                    lines.add(b.getString("booth") + "  " + (ex == null ? "" : itemName((JSONObject) ex[1])));
                }
            return new Reply(200, "application/pdf", pdf(rec.getJSONObject("event").getString("name") + " floorplan", lines, true));
        });
        // the dynamic map provider: a hall's booths as a page, those in ?booths= highlighted
        r.on("GET", "/api/stubs/maps/*", q -> {
            List<String> marked = Arrays.asList(String.valueOf(q.q("booths")).split(","));
            for (JSONObject rec : st.events.values())
                for (JSONObject f : list(rec, "floorplans"))
                    if ("Dynamic".equals(f.optString("type")) && f.optString("mapId").equals(q.seg[0])) {
                        StringBuilder page = new StringBuilder("<h1>" + f.getString("name") + "</h1>");
                        for (JSONObject b : list(rec, "exhibitorBooths"))
                            if (b.optString("mapId").equals(q.seg[0]))
                                page.append(marked.contains(b.getString("booth")) ? "<p><mark>" + b.getString("booth") + "</mark></p>" : "<p>" + b.getString("booth") + "</p>");
                        return Reply.html(page.toString());
                    }
            throw err(404, "No such map.");
        });
        r.on("GET", "/api/stubs/files/handout/*", q -> {
            Object[] h = st.findItem(Long.parseLong(q.seg[0].replaceAll("\\..*", "")));
            if (h == null || !h[0].equals("handouts")) throw err(404, "No such handout.");
            JSONObject o = (JSONObject) h[1];
            return new Reply(200, "application/pdf", pdf(o.getString("name"), List.of(o.optString("aboutContent")), false));
        });
        r.on("GET", "/help/articles/*", q -> {
            for (JSONObject c : objs(st.helpCategories))
                for (JSONObject a : objs(c.getJSONArray("articles")))
                    if (String.valueOf(a.get("id")).equals(q.seg[0])) return Reply.html("<h1>" + a.getString("name") + "</h1><p>" + a.optString("_body") + "</p>");
            throw err(404, "No such article.");
        });

        // ---- an event's external sign-in page (externalAuthLoginUrl): the app hands it its token through authenticationWorkaround();
        // the form posts that token with the attendee's registration code, and the right code admits the account and sends the
        // page on to the event's externalAuthSuccessUrl. Opened with the app's bearer token, the page keeps it in a sign-in
        // cookie too, which signs in a form sent without the script's token.
        r.on("GET", "/external-login/#", q -> {
            if (q.user() != null) q.x.getResponseHeaders().add("Set-Cookie", "signin=" + q.header("Authorization").substring(7).trim() + "; Path=/external-login; HttpOnly");
            return Reply.html("<form method='post'><input type='hidden' name='token' id='token'>"
                + "<input name='code' placeholder='Registration code'><button>Sign in</button></form><script>function authenticationWorkaround(t) "
                + "{ document.getElementById('token').value = t.substring(7); }</script>");
        });
        r.on("POST", "/external-login/#", q -> {
            JSONObject rec = st.eventRec(q.id(0)), form = new JSONObject();
            for (String p : q.body().split("&")) if (p.contains("=")) form.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
            String cookie = q.header("Cookie") == null ? "" : q.header("Cookie").replaceFirst("^(?:.*;\\s*)?signin=([^;]*).*$", "$1");
            JSONObject a = st.accountForToken(form.optString("token").isEmpty() ? cookie : form.optString("token"));
            if (a == null) throw err(401, "Open this page from the app.");
            if (!form.optString("code").trim().equalsIgnoreCase(rec.optString("_registrationCode"))) return Reply.html("<p>Unknown registration code.</p>");
            if (!rec.has("_admitted")) rec.put("_admitted", new JSONArray());
            rec.getJSONArray("_admitted").put(a.getString("id"));
            return Reply.html("<script>location.replace('" + rec.getJSONObject("event").getString("externalAuthSuccessUrl") + "')</script>");
        });

        // ---- tweets for the Twitter stand-in: {"tweets":[{id, text, createdAt, user{name, screenName, profileImageUrl}}]}, newest first
        r.on("GET", "/api/stubs/twitter/tweets", q -> {
            String name = q.q("screen_name") == null ? null : q.q("screen_name").replaceFirst("^@", "");
            List<String> terms = q.q("q") == null ? List.of() : Arrays.asList(q.q("q").toLowerCase(Locale.US).trim().split("\\s+"));
            if (name == null && terms.isEmpty()) throw err(400, "screen_name or q is required.");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject t : objs(st.tweets)) {
                String screen = t.getJSONObject("user").getString("screenName");
                boolean ok = name == null || screen.equalsIgnoreCase(name);
                for (String term : terms)
                    ok &= term.startsWith("from:") ? screen.equalsIgnoreCase(term.substring(5)) : t.getString("text").toLowerCase(Locale.US).contains(term);
                if (ok) out.add(t);
            }
            out.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
            SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONArray tweets = new JSONArray();
            for (JSONObject t : out.subList(0, (int) Math.min(out.size(), q.qLong("count", 50))))
                tweets.put(copy(t).put("createdAt", f.format(new Date(parseIso(t.getString("createdAt"), now())))));
            return new JSONObject().put("tweets", tweets);
        });
    }

    /** The list a change goes to: an event/organization list, or one of the organization's content lists. */
    static JSONArray target(JSONObject rec, String name) throws Exception {
        JSONObject owner = Arrays.asList(ContentApi.CONTENT_LISTS).contains(name) && rec.has("tenant") ? rec.getJSONObject("content") : rec;
        if (!owner.has(name)) throw err(404, "No list " + name);
        return owner.getJSONArray(name);
    }

    static JSONObject upsert(JSONArray list, JSONObject item) throws Exception {
        for (JSONObject o : objs(list))
            if (String.valueOf(o.opt("id")).equals(String.valueOf(item.opt("id")))) {
                for (String k : keys(item)) o.put(k, item.get(k));
                return o;
            }
        list.put(item);
        return item;
    }

    static JSONObject remove(JSONArray list, String id) throws Exception {
        for (int i = 0; i < list.length(); i++)
            // a list of ids (e.g. an event's "_pendingApproval": the organizer approves one) holds the id itself
            if (list.get(i).equals(id) || list.get(i) instanceof JSONObject && String.valueOf(list.getJSONObject(i).opt("id")).equals(id)) {
                // rows that can be inactive stay as such (sent with isActive false); others go
                if (list.get(i) instanceof JSONObject && list.getJSONObject(i).has("isActive")) list.getJSONObject(i).put("isActive", false); else list.remove(i);
                return null;
            }
        throw err(404, "No item " + id);
    }

    // ---------------------------------------------------------------- generated files

    /** A 96x96 PNG in a colour taken from the name, with a lighter diagonal band. */
    static byte[] png(String name) throws Exception {
        int size = 96, rgb = name.hashCode() & 0x7F7F7F | 0x303030;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) {
                    int c = Math.abs(x - y) < 12 ? rgb | 0x808080 : rgb;
                    z.write(c >> 16); z.write(c >> 8 & 0xFF); z.write(c & 0xFF);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(size); d.writeInt(size); d.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t); d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** A one-page PDF: a title and lines; with boxes, each line drawn as a labelled booth. */
    static byte[] pdf(String title, List<String> lines, boolean boxes) throws Exception {
        StringBuilder c = new StringBuilder("BT /F1 18 Tf 40 800 Td (" + esc(title) + ") Tj ET\n");
        for (int i = 0; i < lines.size(); i++) {
            int x = boxes ? 40 + (i % 3) * 180 : 40, y = boxes ? 700 - (i / 3) * 120 : 760 - i * 16;
            if (boxes) c.append(x).append(' ').append(y - 20).append(" 160 90 re S\n");
            c.append("BT /F1 10 Tf ").append(x + (boxes ? 8 : 0)).append(' ').append(y + (boxes ? 50 : 0)).append(" Td (").append(esc(lines.get(i))).append(") Tj ET\n");
        }
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + c.length() + " >>\nstream\n" + c + "endstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String esc(String s) throws Exception {
        return s.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
