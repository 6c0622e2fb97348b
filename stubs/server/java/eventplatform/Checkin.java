/*
 * Stand-in for the event platform's servers: check-in and check-out movements on the check-in
 * sessions, with the platform's rules (unknown user, unknown session, user not allowed, movement
 * already registered, no check-in to close).
 */
package eventplatform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class Checkin {
    static class Esito {
        String errore;
        int codice;
        JsonObject movimento, sessione, utente;

        Esito(String errore, int codice) {
            this.errore = errore;
            this.codice = codice;
        }
    }

    private final Store store;

    Checkin(Store store) {
        this.store = store;
    }

    /**
     * tipo: 1 web, 2 beacon, 3 QR code (CarriedOutCheckIn.Source). With the QR the user is the code's.
     */
    Esito movimento(long ev, long idSessione, long idUtente, String qr, int tipo, boolean ingresso, String data) {
        synchronized (store) {
            JsonObject s = store.trova(ev, "CheckInSessione", "Id", idSessione);
            if (s == null)
                return new Esito("session not found", 4);
            JsonObject u = qr != null && !qr.isEmpty() ? store.trova(ev, "EvtUser", "QrCode", qr) : store.trova(ev, "EvtUser", "Id", idUtente);
            if (u == null)
                return new Esito("user not found", 3);
            if (s.has("_Gruppi") && !Store.incrocia(Store.lista(Store.testo(s.get("_Gruppi"), null)), Store.lista(Store.testo(u.get("groups"), null))))
                return new Esito("unauthorized user for the session", 5);
            JsonObject m = ultimoMovimento(ev, idSessione, Store.numero(u.get("Id")));
            boolean dentro = m != null && !Store.ZERO_DATE.equals(Store.testo(m.get("DataIn"), null))
                    && Store.ZERO_DATE.equals(Store.testo(m.get("DataOut"), null));
            if (ingresso) {
                if (dentro)
                    return new Esito("movement already registered", 6);
                m = new JsonObject();
                m.addProperty("Id", store.nuovoId());
                m.add("IdSessione", s.get("Id"));
                m.add("IdEvtUser", u.get("Id"));
                m.addProperty("DataIn", data);
                m.addProperty("DataOut", Store.ZERO_DATE);
                m.addProperty("IdTipoSessioneIn", tipo);
                m.addProperty("IdTipoSessioneOut", 0);
                store.tabella(ev, "CarriedOutCheckIn").add(m);
            } else {
                if (m == null)
                    return new Esito("movement not found", 7);
                if (!dentro)
                    return new Esito("movement already registered", 6);
                m.addProperty("DataOut", data);
                m.addProperty("IdTipoSessioneOut", tipo);
            }
            Esito e = new Esito(null, 0);
            e.movimento = m.deepCopy();
            e.sessione = sessione(s);
            e.utente = Store.pulito(u, null, "Pass");
            return e;
        }
    }

    JsonObject ultimo(long ev, long idSessione, long idUtente) {
        synchronized (store) {
            JsonObject m = ultimoMovimento(ev, idSessione, idUtente);
            return m == null ? null : m.deepCopy();
        }
    }

    private JsonObject ultimoMovimento(long ev, long idSessione, long idUtente) {
        JsonObject res = null;
        for (JsonObject m : store.tabella(ev, "CarriedOutCheckIn"))
            if (Store.numero(m.get("IdSessione")) == idSessione && Store.numero(m.get("IdEvtUser")) == idUtente)
                res = m;
        return res;
    }

    /** The session in JSON, with the messages after the check-in/out as arrays of {Culture, Valore}. */
    static JsonObject sessione(JsonObject s) {
        JsonObject o = Store.pulito(s, null);
        for (String k : new String[]{"CheckinPostMessage", "CheckoutPostMessage"}) {
            JsonElement v = o.get(k);
            if (v != null && v.isJsonPrimitive())
                o.add(k, JsonParser.parseString(v.getAsString()));
            else if (v == null)
                o.add(k, new JsonArray());
        }
        return o;
    }
}
