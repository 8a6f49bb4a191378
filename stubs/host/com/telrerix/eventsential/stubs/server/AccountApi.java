// Replacement API server: accounts, tokens, magic links, passwords, profile, e-mail addresses, selected
// organizations and events, muted and favourite people, external and organization identities, and the
// third-party community host's three calls (api/HLAuthenticationManager.kt, api/HLNetworkDelegate.kt).
package com.telrerix.eventsential.stubs.server;

import static com.telrerix.eventsential.stubs.server.StubServer.err;
import static com.telrerix.eventsential.stubs.server.Store.*;

import com.telrerix.eventsential.stubs.server.StubServer.Req;
import com.telrerix.eventsential.stubs.server.StubServer.Router;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

final class AccountApi {
    private AccountApi() throws Exception {}

    static void routes(Router r) throws Exception {
        Store st = r.st;

        // ---- account and session
        r.api("POST", "/Account/Login", q -> {
            JSONObject b = q.json();
            JSONObject a = st.accountByEmail(b.optString("emailAddress"));
            if (a == null || !b.optString("emailAddress").equalsIgnoreCase(a.getString("emailAddress")) && !verifiedEmails(a).contains(b.optString("emailAddress").toLowerCase(Locale.US)))
                a = null;
            if (a == null || !checkPassword(a, b.optString("password"))) throw err(400, "The e-mail address or password is incorrect.");
            return login(st, a);
        });
        r.api("POST", "/Account/MagicLink/Login/*", q -> login(st, st.account(st.useCode("magic", q.seg[0]).getString("_userId"))));
        r.api("POST", "/Account/MagicLink/Generate", q -> {
            JSONObject b = q.json();
            String email = b.optString("emailAddress").trim().toLowerCase(Locale.US);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(400, "A valid e-mail address is required.");
            JSONObject a = st.accountByEmail(email);
            if (a == null) {
                // registration: an unknown address with names makes the account
                if (b.optString("givenName").isBlank() || b.optString("familyName").isBlank()) throw err(404, "No account uses this e-mail address.");
                a = st.createAccount(email, null, b.getString("givenName").trim(), b.getString("familyName").trim());
            }
            String code = st.code("magic", new JSONObject().put("_userId", a.getString("id")));
            String link = st.web + "/magic-link/" + code;
            if (b.has("organizationId")) link += "?o=" + b.get("organizationId") + (b.has("eventId") ? "&e=" + b.get("eventId") : "");
            else if (b.has("eventId")) link += "?e=" + b.get("eventId");
            st.mail(email, "magic-link", "Your sign-in link", code, link);
            return null;
        });
        r.api("POST", "/Account/Create", q -> {
            JSONObject b = q.json();
            String email = b.optString("emailAddress").trim();
            if (!email.contains("@") || b.optString("password").length() < 6 || b.optString("givenName").isBlank() || b.optString("familyName").isBlank())
                throw err(400, "E-mail address, a password of 6 or more characters and both names are required.");
            if (st.accountByEmail(email) != null) throw err(409, "This e-mail address is already in use.");
            return login(st, st.createAccount(email, b.getString("password"), b.getString("givenName"), b.getString("familyName")));
        });
        r.api("POST", "/Account/Token/*", q -> {
            String access = st.refreshTokens.remove(q.seg[0]);
            String[] old = access == null ? null : st.tokens.get(access);
            if (old == null) throw err(401, "Unknown refresh token.");
            // the old access token stays valid until it expires: the app's next request may still carry it
            return st.issueToken(st.account(old[0]));
        });
        r.api("POST", "/Account/Logout", q -> {
            q.me();
            String[] t = st.tokens.remove(q.header("Authorization").substring(7).trim());
            st.refreshTokens.remove(t[1]);
            return null;
        });
        r.api("POST", "/Account/ResetPassword", q -> {
            JSONObject a = st.accountByEmail(q.q("emailAddress"));
            if (a == null) throw err(404, "No account uses this e-mail address.");
            String code = st.code("reset", new JSONObject().put("_userId", a.getString("id")));
            st.mail(a.getString("emailAddress"), "reset-password", "Reset your password", code, st.root + "/stubs/reset-password/" + code);
            return null;
        });
        r.api("POST", "/Account/ChangePassword", q -> {
            JSONObject a = q.me(), b = q.json();
            // a wrong old password is a 400: a 401 here would make the app log in again
            if (!checkPassword(a, b.optString("oldPassword"))) throw err(400, "The current password is incorrect.");
            if (b.optString("newPassword").length() < 6) throw err(400, "The new password must have 6 or more characters.");
            a.put("_passwordHash", hash(b.getString("newPassword")));
            return null;
        });

        // ---- profile and e-mail addresses
        r.api("GET", "/Profile", q -> st.profile(q.me()));
        r.api("POST", "/Profile", q -> {
            JSONObject a = q.me(), b = q.json();
            if (b.has("version") && !b.getString("version").equals(String.valueOf(a.optInt("_version", 1))))
                throw err(400, "Your profile was changed elsewhere. Please reload it and try again.");
            if (b.optString("givenName").isBlank() || b.optString("familyName").isBlank()) throw err(400, "Given and family names are required.");
            String email = b.optString("emailAddress", a.getString("emailAddress")).trim().toLowerCase(Locale.US);
            if (!email.equals(a.getString("emailAddress")) && !verifiedEmails(a).contains(email))
                throw err(400, "Only a verified address of yours can be the primary e-mail address.");
            a.put("emailAddress", email);
            for (String k : new String[]{"givenName", "familyName", "title", "organization", "websiteURL", "phoneNumber", "bio", "pictureURL"})
                if (b.has(k) && !b.isNull(k)) a.put(k, b.get(k)); else if (!k.endsWith("Name")) a.remove(k);
            st.touch(a);
            return st.profile(a);
        });
        r.api("POST", "/Profile/Email", q -> {
            JSONObject a = q.me();
            String email = q.json().optString("emailAddress").trim().toLowerCase(Locale.US);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(400, "A valid e-mail address is required.");
            JSONObject holder = st.accountByEmail(email);
            if (holder != null && holder != a) throw err(409, "This e-mail address is in use by another account.");
            JSONObject entry = null;
            for (JSONObject e : list(a, "emailAddresses")) if (e.getString("emailAddress").equalsIgnoreCase(email)) entry = e;
            if (entry != null && entry.optBoolean("isVerified")) return null;
            // a resend (the address already pending) changes nothing in the profile
            if (entry == null) {
                a.getJSONArray("emailAddresses").put(new JSONObject().put("emailAddress", email).put("isVerified", false));
                st.touch(a);
            }
            String code = st.code("verify", new JSONObject().put("_userId", a.getString("id")).put("_email", email));
            st.mail(email, "verify-email", "Confirm your e-mail address", code, st.root + "/stubs/verify-email/" + code);
            return null;
        });
        r.api("DELETE", "/Profile/Email", q -> {
            JSONObject a = q.me();
            String email = String.valueOf(q.q("emailAddress")).toLowerCase(Locale.US);
            if (email.equals(a.getString("emailAddress"))) throw err(400, "The primary e-mail address cannot be removed.");
            if (!removeWhere(a.getJSONArray("emailAddresses"), "emailAddress", email)) throw err(404, "No such e-mail address on this account.");
            st.touch(a);
            return null;
        });
        r.api("GET", "/Profile/ImageUploadUrl", q -> {
            q.me();
            return new JSONObject().put("imageURL", st.uploadSlot(q.q("extension"), q.q("contentType")).getString("uploadUrl"));
        });

        // ---- selected organizations and events, muted and favourite people
        r.api("GET", "/Profile/Organizations", q -> new JSONObject().put("selectedOrgs", pubAll(list(q.me(), "selectedOrgs"))));
        r.api("PUT", "/Profile/Organizations", q -> {
            JSONObject a = q.me();
            for (JSONObject o : objs(q.json().optJSONArray("selectedOrgs")))
                if (st.tenants.containsKey(o.optLong("organizationID"))) merge(a, "selectedOrgs", "organizationID", o);
            st.touch(a);
            return new JSONObject().put("selectedOrgs", pubAll(list(a, "selectedOrgs")));
        });
        r.api("POST", "/SocialParticipation/SelectEvents", q -> {
            JSONObject a = q.me(), b = q.json();
            // a session's first report (on sign-in) adds the device's events; later ones are its whole selection (an event left drops out)
            if (!st.reportedSessions.add(q.header("Authorization").substring(7).trim()) || !a.has("_selectedEvents")) a.put("_selectedEvents", new JSONArray());
            for (String id : strings(b.optJSONArray("eventIDs")))
                if (st.events.containsKey(Long.parseLong(id)) && !contains(a.getJSONArray("_selectedEvents"), id)) a.getJSONArray("_selectedEvents").put(Long.parseLong(id));
            for (String id : strings(b.optJSONArray("organizationIDs")))
                if (st.tenants.containsKey(Long.parseLong(id)))
                    merge(a, "selectedOrgs", "organizationID", new JSONObject().put("organizationID", Long.parseLong(id)).put("isActive", true).put("updatedOn", iso(now())));
            JSONArray social = new JSONArray();
            for (String id : strings(a.getJSONArray("_selectedEvents"))) {
                JSONObject rec = st.events.get(Long.parseLong(id));
                if (rec.getJSONObject("event").optBoolean("hasSocial")) social.put(st.participation(a, rec));
            }
            return new JSONObject().put("socialParticipation", social).put("selectedOrgs", pubAll(list(a, "selectedOrgs")));
        });
        r.api("GET", "/SocialParticipation/Muted", q -> new JSONObject().put("mutedUsers", pubAll(list(q.me(), "mutedUsers"))));
        r.api("PUT", "/SocialParticipation/Muted", q -> {
            JSONObject a = q.me();
            for (JSONObject m : objs(q.json().optJSONArray("mutedUsers"))) {
                JSONObject other = st.account(m.optString("userID"));
                if (other == null) continue;
                merge(a, "mutedUsers", "userID", m.put("name", (other.optString("givenName") + " " + other.optString("familyName")).trim()));
            }
            st.touch(a);
            return null;
        });
        r.api("GET", "/SocialParticipation/Favorites", q -> new JSONObject().put("favoritePeople", pubAll(list(q.me(), "favoritePeople"))));
        r.api("PUT", "/SocialParticipation/Favorites", q -> {
            JSONObject a = q.me();
            for (JSONObject f : objs(q.json().optJSONArray("favoritePeople"))) if (f.has("emailHash")) merge(a, "favoritePeople", "emailHash", f);
            st.touch(a);
            return null;
        });

        // ---- external identities (social networks, community)
        r.api("GET", "/ExternalIdentityProviders", q -> {
            q.me();
            return pubAll(objs(st.providers));
        });
        r.api("GET", "/ExternalIdentityProviders/*/*", q -> {
            for (JSONObject p : objs(st.providers))
                if (p.getString("auth").equalsIgnoreCase(q.seg[0]) && p.getString("provider").equalsIgnoreCase(q.seg[1]) && p.has("_details")) return p.getJSONObject("_details");
            throw err(404, "No such identity provider.");
        });
        r.api("POST", "/Profile/ExternalIdentity", q -> {
            JSONObject a = q.me(), b = q.json();
            if (b.optString("auth").isBlank() || b.optString("externalName").isBlank()) throw err(400, "auth and externalName are required.");
            JSONObject found = null;
            for (JSONObject x : list(a, "externalIdentities"))
                if (x.getString("auth").equalsIgnoreCase(b.getString("auth")) && x.optString("provider").equalsIgnoreCase(b.optString("provider"))) found = x;
            if (found == null) {
                found = new JSONObject().put("id", "xi-" + st.token(4));
                a.getJSONArray("externalIdentities").put(found);
            }
            for (String k : new String[]{"auth", "provider", "externalName", "externalKey", "profileURL"}) if (b.has(k) && !b.isNull(k)) found.put(k, b.get(k));
            for (JSONObject p : objs(st.providers))
                if (p.getString("auth").equalsIgnoreCase(found.getString("auth")) && p.getString("provider").equalsIgnoreCase(found.optString("provider", p.getString("provider"))))
                    found.put("name", p.getString("name"));
            if (!found.has("name")) found.put("name", found.getString("auth"));
            st.touch(a);
            return found;
        });
        r.api("DELETE", "/Profile/ExternalIdentity/*", q -> {
            JSONObject a = q.me();
            if (!removeWhere(a.getJSONArray("externalIdentities"), "id", q.seg[0])) throw err(404, "No such identity.");
            st.touch(a);
            return null;
        });

        // ---- organization (member) identities
        r.api("GET", "/OrganizationIdentity/Identities/#", q -> orgIdentities(st, q.me(), q.id(0)));
        r.api("GET", "/OrganizationIdentity/DescribeForm/#", q -> {
            q.me();
            return source(st, q.id(0)).getJSONObject("_form");
        });
        r.api("POST", "/OrganizationIdentity/Authenticate/#", q -> {
            q.me();
            member(source(st, q.id(0)), q.json());
            return null;
        });
        r.api("POST", "/OrganizationIdentity/AddIdentity/#", q -> {
            JSONObject a = q.me(), src = source(st, q.id(0)), m = member(src, q.json());
            link(st, a, src, m, "Authentication", q.json().optString("username"));
            return orgIdentities(st, a, src.getLong("tenantId"));
        });
        r.api("POST", "/OrganizationIdentity/RemoveIdentities/#", q -> setActive(st, q, false));
        r.api("POST", "/OrganizationIdentity/RelinkIdentities/#", q -> setActive(st, q, true));

        // ---- the community host (https://<community host>/api/v2.0/…), mapped here by stubs/hosts
        r.on("GET", "/api/v2.0/Authentication/GetLogin", q -> {
            String provider = community(st, q);
            for (JSONObject u : objs(st.communityUsers))
                if (u.getString("_provider").equals(provider) && u.getString("_username").equalsIgnoreCase(String.valueOf(q.q("username"))) && checkPassword(u, q.q("password"))) {
                    String token = st.token(16);
                    st.communityTokens.put(token, u);
                    return new JSONObject().put("Token", token);
                }
            throw err(401, "Invalid username or password.");
        });
        r.on("GET", "/api/v2.0/Contacts/GetWhoAmI", q -> {
            JSONObject u = communityUser(st, q);
            return new JSONObject().put("DisplayName", u.get("DisplayName")).put("ContactKey", u.get("ContactKey")).put("LinkToProfile", u.opt("LinkToProfile"));
        });
        r.on("GET", "/api/v2.0/Contacts/GetContact", q -> {
            String provider = community(st, q);
            for (JSONObject u : objs(st.communityUsers))
                if (u.getString("_provider").equals(provider) && u.getString("ContactKey").equalsIgnoreCase(String.valueOf(q.q("contactKey")))) return pub(u);
            throw err(404, "No such contact.");
        });
    }

    static JSONObject login(Store st, JSONObject a) throws Exception {
        if (a == null) throw err(404, "No such account.");
        return new JSONObject().put("token", st.issueToken(a)).put("user", st.profile(a));
    }

    /** Upserts o into the account's list by key (keeps the client's isActive/updatedOn). */
    static void merge(JSONObject account, String list, String key, JSONObject o) throws Exception {
        for (JSONObject x : Store.list(account, list))
            if (String.valueOf(x.opt(key)).equals(String.valueOf(o.opt(key)))) {
                for (String k : keys(o)) x.put(k, o.get(k));
                return;
            }
        account.getJSONArray(list).put(copy(o));
    }

    static boolean removeWhere(JSONArray a, String key, String value) throws Exception {
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).optString(key).equalsIgnoreCase(value)) { a.remove(i); return true; }
        return false;
    }

    static void removeString(JSONArray a, String value) throws Exception {
        for (int i = a.length() - 1; i >= 0; i--) if (String.valueOf(a.opt(i)).equals(value)) a.remove(i);
    }

    static JSONObject source(Store st, long sourceId) throws Exception {
        for (JSONObject t : st.tenants.values())
            for (JSONObject s : list(t, "identitySources")) if (s.getLong("sourceId") == sourceId) return s;
        throw err(404, "No identity source " + sourceId);
    }

    /** The member record matching a filled-in DescribeForm, else 400. */
    static JSONObject member(JSONObject src, JSONObject form) throws Exception {
        for (JSONObject m : list(src, "_members")) {
            boolean ok = m.optString("username").equalsIgnoreCase(form.optString("username")) && checkPassword(m, form.optString("password"));
            for (String g : new String[]{"generic1", "generic2"})
                if (src.getJSONObject("_form").getJSONObject(g).optBoolean("isRequired")) ok &= m.optString(g).equalsIgnoreCase(form.optString(g));
            if (ok) return m;
        }
        throw err(400, "Those details did not match a member record.");
    }

    static void link(Store st, JSONObject a, JSONObject src, JSONObject m, String method, String authIdentifier) throws Exception {
        for (JSONObject i : st.orgIdentities)
            if (i.getString("_userId").equals(a.getString("id")) && i.getLong("sourceID") == src.getLong("sourceId") && i.getString("externalKey").equals(m.getString("externalKey"))) {
                i.put("isActive", true);
                return;
            }
        st.orgIdentities.add(new JSONObject().put("id", "oi-" + st.token(4)).put("sourceID", src.getLong("sourceId")).put("linkMethod", method)
                .put("externalKey", m.getString("externalKey")).put("authIdentifier", authIdentifier).put("emailAddress", m.optString("emailAddress"))
                .put("isActive", true).put("_userId", a.getString("id")).put("_tenantId", src.getLong("tenantId")).put("_roles", m.optJSONArray("roles")));
    }

    /** The account's identities in an organization; sources with e-mail lookup link members whose address the account has verified. */
    static JSONArray orgIdentities(Store st, JSONObject a, long tenantId) throws Exception {
        for (JSONObject src : list(st.tenantRec(tenantId), "identitySources"))
            if (src.optBoolean("supportsEmailLookup"))
                for (JSONObject m : list(src, "_members"))
                    if (verifiedEmails(a).contains(m.optString("emailAddress").toLowerCase(Locale.US)) && !linked(st, a, m)) link(st, a, src, m, "EmailLookup", m.optString("emailAddress"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject i : st.orgIdentities) if (i.getString("_userId").equals(a.getString("id")) && i.getLong("_tenantId") == tenantId) out.add(i);
        return pubAll(out);
    }

    private static boolean linked(Store st, JSONObject a, JSONObject m) throws Exception {
        for (JSONObject i : st.orgIdentities) if (i.getString("_userId").equals(a.getString("id")) && i.getString("externalKey").equals(m.getString("externalKey"))) return true;
        return false;
    }

    private static JSONArray setActive(Store st, Req q, boolean active) throws Exception {
        JSONObject a = q.me();
        List<String> ids = strings(q.jsonArray());
        for (JSONObject i : st.orgIdentities)
            if (i.getString("_userId").equals(a.getString("id")) && i.getLong("_tenantId") == q.id(0) && ids.contains(i.getString("id"))) i.put("isActive", active);
        return orgIdentities(st, a, q.id(0));
    }

    /** The provider code whose IAM key the request carries, else 401. */
    private static String community(Store st, Req q) throws Exception {
        for (JSONObject p : objs(st.providers))
            if (p.getJSONObject("_details").optString("iamKey").equals(q.header("HLIAMKey"))) return p.getString("provider");
        throw err(401, "Unknown IAM key.");
    }

    private static JSONObject communityUser(Store st, Req q) throws Exception {
        String provider = community(st, q);
        JSONObject u = st.communityTokens.get(String.valueOf(q.header("HLAuthToken")));
        if (u == null || !u.getString("_provider").equals(provider)) throw err(401, "Invalid auth token.");
        return u;
    }
}
