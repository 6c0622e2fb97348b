/*
 * Stand-in for the event platform's servers: users (login, password change, profile and extra
 * fields), personal agenda and contacts, kept in the store.
 */
package eventplatform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static eventplatform.EventPlatformServer.servizio;

class Utenti {
    // password that the app sends when the event asks for no password (LoginActivity)
    private static final String SENZA_PASSWORD = "digivents";
    // the profile fields that the user may change
    private static final String[] MODIFICABILI = {"Nome", "Cognome", "Azienda", "Ruolo", "Email", "Bio", "Url", "Twitter", "Facebook",
            "Linkedin", "GooglePlus", "Youtube", "Instagram", "PictureUrl", "PictureUrlCheckIn", "Chat"};
    private final Store store;

    Utenti(Store store) {
        this.store = store;
    }

    /** The user as he sees himself: with the password and his extra fields. */
    private JsonObject completo(long ev, JsonObject u) {
        JsonObject o = Store.pulito(u, null);
        JsonArray extra = new JsonArray();
        for (JsonObject x : store.tabella(ev, "EvtUserExtra"))
            if (Store.numero(x.get("IdEvtUser")) == Store.numero(u.get("Id")))
                extra.add(Store.pulito(x, null));
        o.add("ExtraDati", extra);
        return o;
    }

    EventPlatformServer.Risposta autentica(Map<String, String> q) {
        synchronized (store) {
            long ev = Long.parseLong(q.get("IdEvento"));
            JsonObject u = store.trova(ev, "EvtUser", "User", q.get("User"));
            if (u == null)
                return servizio(null, "Invalid user or password");
            String pass = Store.testo(u.get("Pass"), null);
            if (pass != null && !pass.isEmpty() && !pass.equals(q.get("Pass")))
                return servizio(null, SENZA_PASSWORD.equals(q.get("Pass")) ? "Password required" : "Invalid user or password");
            if (u.has("Attivo") && !Store.vero(u.get("Attivo")))
                return servizio(null, "User not active");
            String udid = Store.testo(u.get("UDID"), null);
            if (Store.vero(u.get("_UnicoDispositivo")) && udid != null && !udid.isEmpty() && !udid.equals(q.get("UDID")))
                return servizio(null, "User already associated to a device");
            String adesso = Store.data(new Date());
            if (Store.testo(u.get("DateFirstLogin"), null) == null)
                u.addProperty("DateFirstLogin", adesso);
            u.addProperty("DateLastLogin", adesso);
            u.addProperty("UDID", q.get("UDID"));
            return servizio(completo(ev, u), null);
        }
    }

    EventPlatformServer.Risposta cambioPassword(long id, String vecchia, String nuova) {
        synchronized (store) {
            Object[] eu = store.utente(id);
            JsonObject res = new JsonObject();
            String errore = null;
            if (eu == null)
                errore = "User not found";
            else if (!String.valueOf(Store.testo(((JsonObject) eu[1]).get("Pass"), null)).equals(vecchia))
                errore = "Wrong password";
            else if (nuova == null || nuova.trim().isEmpty())
                errore = "Password required";
            else if (nuova.equals(vecchia))
                errore = "The new password must be different from the old one";
            if (errore != null)
                return servizio(null, errore);
            JsonObject u = (JsonObject) eu[1];
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, 90);
            u.addProperty("Pass", nuova);
            u.addProperty("DataScadenzaPassword", Store.data(c.getTime()));
            res.add("Id", u.get("Id"));
            res.add("User", u.get("User"));
            res.add("DataScadenzaPassword", u.get("DataScadenzaPassword"));
            return servizio(res, null);
        }
    }

    /**
     * saveUser changes the profile and writes the extra fields (creating them if missing);
     * saveUserExtra changes only extra fields that the user already has and, if one is missing,
     * answers as the real server does: the app then falls back on saveUser.
     */
    EventPlatformServer.Risposta salva(JsonObject b, boolean soloExtra) {
        synchronized (store) {
            Object[] eu = store.utente(Store.numero(b.get("Id")));
            if (eu == null && !soloExtra && Store.vero(b.get("CreatoInApp")) && Store.testo(b.get("User"), null) != null) {
                // registration from the app (SigninActivity): a new user of the event
                long nuovoEv = Store.numero(b.get("IdEvento"));
                if (store.trova(nuovoEv, "EvtUser", "User", Store.testo(b.get("User"), null)) != null)
                    return servizio(null, "User already exists");
                JsonObject n = new JsonObject();
                n.addProperty("Id", store.nuovoId());
                n.addProperty("IdEvento", nuovoEv);
                n.add("User", b.get("User"));
                n.add("Pass", b.get("Pass"));
                n.addProperty("CreatoInApp", true);
                n.addProperty("Attivo", true);
                store.tabella(nuovoEv, "EvtUser").add(n);
                eu = new Object[]{nuovoEv, n};
            }
            if (eu == null)
                return servizio(null, "User not found");
            long ev = (Long) eu[0];
            JsonObject u = (JsonObject) eu[1];
            List<JsonObject> extra = store.tabella(ev, "EvtUserExtra");
            List<JsonObject[]> cambi = new ArrayList<JsonObject[]>();
            if (b.has("ExtraDati") && b.get("ExtraDati").isJsonArray()) {
                for (JsonElement e : b.getAsJsonArray("ExtraDati")) {
                    JsonObject x = e.getAsJsonObject();
                    long par = Store.numero(x.get("IdParametro"));
                    if (store.trova(ev, "ParametriEvtUser", "Id", par) == null)
                        return servizio(null, "Unknown field " + par);
                    JsonObject vecchio = null;
                    for (JsonObject v : extra)
                        if (Store.numero(v.get("IdEvtUser")) == Store.numero(u.get("Id")) && Store.numero(v.get("IdParametro")) == par)
                            vecchio = v;
                    if (vecchio == null && soloExtra)
                        return servizio(null, "Object reference not set to an instance of an object.");
                    cambi.add(new JsonObject[]{vecchio, x});
                }
            }
            for (JsonObject[] c : cambi) {
                JsonObject v = c[0];
                if (v == null) {
                    v = new JsonObject();
                    v.addProperty("Id", store.nuovoId());
                    v.add("IdEvtUser", u.get("Id"));
                    v.add("IdParametro", c[1].get("IdParametro"));
                    extra.add(v);
                }
                v.addProperty("Value", String.valueOf(Store.testo(c[1].get("Value"), null)));
            }
            if (!soloExtra)
                for (String k : MODIFICABILI)
                    if (b.has(k))
                        u.add(k, b.get(k));
            store.tocca(ev, "EvtUserProfile");
            return servizio(completo(ev, u), null);
        }
    }

    /** The answer is the saved EvtUserAgenda (without envelope). */
    EventPlatformServer.Risposta agenda(JsonObject b) {
        synchronized (store) {
            Object[] eu = store.utente(Store.numero(b.get("IdEvtUser")));
            if (eu == null)
                return EventPlatformServer.testo(404, "text/plain", "User not found");
            long ev = (Long) eu[0];
            JsonObject inc = store.trova(ev, "Incontro", "Id", Store.numero(b.get("IdAgenda")));
            if (inc == null)
                return EventPlatformServer.testo(404, "text/plain", "Session not found");
            togli(ev, Store.numero(b.get("IdAgenda")), Store.numero(b.get("IdEvtUser")));
            JsonObject m = new JsonObject();
            m.add("StartDate", inc.get("DataOra"));
            m.add("EndDate", inc.get("DataOraFine"));
            m.add("IdUtente", b.get("IdEvtUser"));
            m.add("IdObject", b.get("IdAgenda"));
            m.addProperty("TypeMyAgenda", b.has("IdTipoMyAgenda") ? Store.numero(b.get("IdTipoMyAgenda")) : 1);
            m.addProperty("Note", b.has("Note") ? Store.testo(b.get("Note"), null) : "");
            m.add("_IdEvtUser", b.get("IdEvtUser"));
            store.tabella(ev, "MyAgendaView").add(m);
            return EventPlatformServer.json(b);
        }
    }

    EventPlatformServer.Risposta togliAgenda(long idAgenda, long idUtente) {
        synchronized (store) {
            Object[] eu = store.utente(idUtente);
            if (eu == null || !togli((Long) eu[0], idAgenda, idUtente))
                return servizio(new JsonPrimitive(false), "Session not in my agenda");
            return servizio(new JsonPrimitive(true), null);
        }
    }

    private boolean togli(long ev, long idAgenda, long idUtente) {
        return store.tabella(ev, "MyAgendaView").removeIf(m -> Store.numero(m.get("IdObject")) == idAgenda
                && Store.numero(m.get("IdUtente")) == idUtente);
    }

    /** Business-card exchange (QR) or a note on a contact. */
    EventPlatformServer.Risposta contatto(JsonObject b) {
        synchronized (store) {
            long ev = Store.numero(b.get("ID_E"));
            JsonObject lettore = store.trova(ev, "EvtUser", "Id", Store.numero(b.get("ID_UR")));
            JsonObject letto = store.trova(ev, "EvtUser", "Id", Store.numero(b.get("ID_UO")));
            if (lettore == null || letto == null)
                return servizio(null, "User not found");
            if (lettore == letto || (b.has("QR") && !Store.testo(b.get("QR"), null).equals(Store.testo(letto.get("QrCode"), null))))
                return servizio(null, "Invalid QR code");
            JsonObject c = null;
            for (JsonObject s : store.tabella(ev, "ScambioBiglietti"))
                if (Store.numero(s.get("_IdEvtUser")) == Store.numero(lettore.get("Id")) && Store.numero(s.get("IdUtenteLetto")) == Store.numero(letto.get("Id")))
                    c = s;
            if (c == null) {
                c = new JsonObject();
                c.addProperty("Id", store.nuovoId());
                c.add("IdUtenteLetto", letto.get("Id"));
                c.addProperty("Nota", "");
                c.add("_IdEvtUser", lettore.get("Id"));
                c.addProperty("_Data", Store.data(new Date()));
                store.tabella(ev, "ScambioBiglietti").add(c);
            }
            String nota = Store.testo(b.get("NOTE"), null);
            if (b.has("NOTE"))
                c.addProperty("Nota", nota == null ? "" : nota);
            JsonObject res = new JsonObject();
            res.add("contact", Store.pulito(c, null));
            res.add("evtUser", EventPlatformServer.minimal(letto));
            return servizio(res, null);
        }
    }

    EventPlatformServer.Risposta togliContatto(JsonObject b) {
        synchronized (store) {
            long lettore = Store.numero(b.get("ID_UR")), letto = Store.numero(b.get("ID_UO"));
            boolean tolto = store.tabella(Store.numero(b.get("ID_E")), "ScambioBiglietti").removeIf(s ->
                    Store.numero(s.get("_IdEvtUser")) == lettore && Store.numero(s.get("IdUtenteLetto")) == letto);
            return tolto ? servizio(new JsonPrimitive(true), null) : servizio(new JsonPrimitive(false), "Contact not found");
        }
    }

    /** Exports the user's contacts (UserKey) to the given address: the server records the sending. */
    EventPlatformServer.Risposta esportaContatti(Map<String, String> q) {
        synchronized (store) {
            String email = q.getOrDefault("Email", "").trim();
            for (long ev : store.idEventi()) {
                JsonObject u = store.trova(ev, "EvtUser", "UserKey", q.get("UserKey"));
                if (u == null)
                    continue;
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    return servizio(new JsonPrimitive(false), "Invalid e-mail address");
                int n = 0;
                for (JsonObject s : store.tabella(ev, "ScambioBiglietti"))
                    if (Store.numero(s.get("_IdEvtUser")) == Store.numero(u.get("Id")))
                        n++;
                JsonObject e = new JsonObject();
                e.add("IdEvtUser", u.get("Id"));
                e.addProperty("Email", email);
                e.addProperty("Lingua", q.get("Lingua"));
                e.addProperty("Contatti", n);
                e.addProperty("Data", Store.data(new Date()));
                store.tabella(ev, "EsportazioneContatti").add(e);
                return servizio(new JsonPrimitive(true), null);
            }
            return servizio(new JsonPrimitive(false), "User not found");
        }
    }
}
