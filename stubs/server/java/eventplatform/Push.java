/*
 * Stand-in for the event platform's servers: the push messages of the event (by channel, with
 * read and deleted marks per user or device) and the chat between participants.
 */
package eventplatform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static eventplatform.EventPlatformServer.json;
import static eventplatform.EventPlatformServer.testo;

class Push {
    private static final JsonObject OK = new JsonObject();

    static {
        OK.addProperty("status", "ok");
    }

    static EventPlatformServer.Risposta gestisci(Store store, String azione, Map<String, String> q, byte[] corpo) {
        synchronized (store) {
            long ev = q.containsKey("IdEvento") ? Long.parseLong(q.get("IdEvento")) : 0;
            // who reads: the logged-in user or, without a user, the device
            String chi = q.containsKey("IdUtente") && !"0".equals(q.get("IdUtente")) ? "U" + q.get("IdUtente") : "D" + q.get("UDID");
            String idChi = chi.substring(1);
            List<JsonObject> messaggi = store.tabella(ev, "PushMessage");
            switch (azione) {
                case "getmessages": {
                    JsonArray res = new JsonArray();
                    for (JsonObject m : visibili(messaggi, chi, q.get("Canali"))) {
                        if (q.containsKey("ID_P") && !q.get("ID_P").equals(Store.testo(m.get("objectId"), null)))
                            continue;
                        res.add(messaggio(m, chi, q.getOrDefault("Lingua", "IT")));
                    }
                    if (q.containsKey("ID_P"))
                        return json(res.size() > 0 ? res.get(0) : new JsonObject());
                    return json(res);
                }
                case "getunreadmessagescount": {
                    int push = 0, chat = 0;
                    JsonObject dettaglio = new JsonObject();
                    for (JsonObject m : visibili(messaggi, chi, q.get("Canali")))
                        if (!segni(m, "_Letti").has(chi))
                            push++;
                    if (chi.startsWith("U"))
                        for (JsonObject c : store.tabella(ev, "ChatMessage"))
                            if (Store.testo(c.get("IdRecipient"), null).equals(idChi) && !c.has("readDate")) {
                                chat++;
                                String da = Store.testo(c.get("IdSender"), null);
                                dettaglio.addProperty(da, dettaglio.has(da) ? dettaglio.get(da).getAsInt() + 1 : 1);
                            }
                    String k = "_" + ev + "_" + idChi;
                    JsonObject o = new JsonObject();
                    o.addProperty("PUSH" + k, push);
                    o.addProperty("CHAT" + k, chat);
                    o.addProperty("TOTAL" + k, push + chat);
                    o.add("DETAIL" + k, dettaglio);
                    return json(o);
                }
                case "setmessageasread":
                case "setmessagedeleted":
                    for (JsonObject m : messaggi)
                        if (Store.testo(m.get("objectId"), null).equals(q.get("IdMessaggio")))
                            segni(m, azione.equals("setmessageasread") ? "_Letti" : "_Cancellati").addProperty(chi, Store.data(new Date()));
                    return json(OK);
                case "getmessagesbetweenusers": {
                    JsonArray res = new JsonArray();
                    for (JsonObject c : store.tabella(ev, "ChatMessage")) {
                        String s = Store.testo(c.get("IdSender"), null), r = Store.testo(c.get("IdRecipient"), null);
                        if ((s.equals(q.get("ID_USER1")) && r.equals(q.get("ID_USER2"))) || (s.equals(q.get("ID_USER2")) && r.equals(q.get("ID_USER1"))))
                            res.add(chat(c));
                    }
                    JsonObject o = new JsonObject();
                    o.add("results", res);
                    return json(o);
                }
                case "sendmessage": {
                    JsonObject b = EventPlatformServer.corpoJson(corpo).getAsJsonObject();
                    Object[] mitt = store.utente(Store.numero(b.get("IdSender")));
                    if (mitt == null || store.trova((Long) mitt[0], "EvtUser", "Id", Store.numero(b.get("IdRecipient"))) == null)
                        return testo(400, "text/plain", "User not found");
                    JsonObject c = new JsonObject();
                    c.addProperty("objectId", String.valueOf(store.nuovoId()));
                    c.add("IdSender", b.get("IdSender"));
                    c.add("IdRecipient", b.get("IdRecipient"));
                    c.addProperty("text", Store.testo(b.get("text"), null));
                    Date ora = new Date();
                    c.addProperty("createdAt", Store.data(ora));
                    store.tabella((Long) mitt[0], "ChatMessage").add(c);
                    JsonObject o = new JsonObject();
                    o.add("Id", c.get("objectId"));
                    o.add("ID_SENDER", c.get("IdSender"));
                    o.add("ID_RECEIVER", c.get("IdRecipient"));
                    o.add("TEXT", c.get("text"));
                    o.addProperty("TmstIns", "/Date(" + ora.getTime() + ")/");
                    return json(o);
                }
                case "getunreadchatmessagescount": {
                    // ID_RECEIVER 0: all the unread messages addressed to ID_SENDER
                    String ricevente = q.get("ID_RECEIVER"), mittente = q.get("ID_SENDER");
                    int n = 0;
                    for (JsonObject c : store.tabella(ev, "ChatMessage")) {
                        String s = Store.testo(c.get("IdSender"), null), r = Store.testo(c.get("IdRecipient"), null);
                        if (!c.has("readDate") && ("0".equals(ricevente) ? r.equals(mittente) : s.equals(mittente) && r.equals(ricevente)))
                            n++;
                    }
                    return json(new JsonPrimitive(n));
                }
                case "getrecentchats": {
                    Set<String> altri = new LinkedHashSet<String>();
                    List<JsonObject> chat = new ArrayList<JsonObject>(store.tabella(ev, "ChatMessage"));
                    chat.sort((a, b) -> Store.testo(b.get("createdAt"), null).compareTo(Store.testo(a.get("createdAt"), null)));
                    for (JsonObject c : chat) {
                        String s = Store.testo(c.get("IdSender"), null), r = Store.testo(c.get("IdRecipient"), null);
                        if (s.equals(idChi))
                            altri.add(r);
                        else if (r.equals(idChi))
                            altri.add(s);
                    }
                    JsonArray res = new JsonArray();
                    for (String a : altri) {
                        JsonObject o = new JsonObject();
                        o.addProperty("nIdUser", Long.parseLong(a));
                        res.add(o);
                    }
                    return json(res);
                }
                case "setchatmessageasread":
                    for (long e : store.idEventi())
                        for (JsonObject c : store.tabella(e, "ChatMessage"))
                            if (Store.testo(c.get("objectId"), null).equals(q.get("IdMessaggio")) && !c.has("readDate"))
                                c.addProperty("readDate", Store.data(new Date()));
                    return json(OK);
                case "setchatstatus": {
                    JsonObject u = store.trova(ev, "EvtUser", "Id", idChi);
                    if (u == null)
                        return json(new JsonPrimitive(0));
                    u.addProperty("Chat", Boolean.parseBoolean(q.get("Chat")));
                    store.tocca(ev, "EvtUserChat");
                    return json(new JsonPrimitive(1));
                }
            }
            return testo(404, "text/plain", "Unknown handler");
        }
    }

    /** A message (from the beacon) forwarded to the channels of the user's groups. */
    static EventPlatformServer.Risposta inviaPush(Store store, Map<String, String> q, JsonObject b) {
        synchronized (store) {
            long ev = Long.parseLong(q.get("IdEvento"));
            String lingua = q.getOrDefault("Lingua", "IT");
            JsonObject m = new JsonObject();
            m.addProperty("objectId", String.valueOf(store.nuovoId()));
            for (String k : new String[]{"subject", "text"}) {
                JsonObject t = new JsonObject();
                t.addProperty(lingua, Store.testo(b.get(k), null));
                m.add(k, t);
            }
            JsonArray canali = b.has("channels") ? b.getAsJsonArray("channels") : new JsonArray();
            m.addProperty("recipients", canali.size());
            m.addProperty("createdAt", Store.data(new Date(System.currentTimeMillis() + 1000L * Long.parseLong(q.getOrDefault("Delay", "0")))));
            m.add("_Canali", canali);
            m.addProperty("_Mittente", q.get("IdEvtUser"));
            m.add("_Beacon", b.get("beacon_ID"));
            store.tabella(ev, "PushMessage").add(m);
            return json(new JsonObject());
        }
    }

    private static List<JsonObject> visibili(List<JsonObject> messaggi, String chi, String canali) {
        List<String> c = Store.lista(canali);
        List<JsonObject> res = new ArrayList<JsonObject>();
        for (JsonObject m : messaggi) {
            List<String> mc = new ArrayList<String>();
            if (m.has("_Canali"))
                for (JsonElement e : m.getAsJsonArray("_Canali"))
                    mc.add(e.getAsString());
            boolean perTutti = mc.isEmpty() || mc.contains("*");
            if ((perTutti || Store.incrocia(mc, c)) && !segni(m, "_Cancellati").has(chi)
                    && Store.leggiData(Store.testo(m.get("createdAt"), null)).before(new Date()))
                res.add(m);
        }
        res.sort((a, b) -> Store.testo(b.get("createdAt"), null).compareTo(Store.testo(a.get("createdAt"), null)));
        return res;
    }

    private static JsonObject segni(JsonObject m, String nome) {
        if (!m.has(nome))
            m.add(nome, new JsonObject());
        return m.getAsJsonObject(nome);
    }

    private static JsonObject iso(String locale) {
        JsonObject o = new JsonObject();
        o.addProperty("iso", Store.dataUtc(Store.leggiData(locale)));
        return o;
    }

    private static JsonObject messaggio(JsonObject m, String chi, String lingua) {
        JsonObject o = new JsonObject();
        o.add("objectId", m.get("objectId"));
        for (String k : new String[]{"subject", "text"}) {
            JsonObject t = m.has(k) && m.get(k).isJsonObject() ? m.getAsJsonObject(k).deepCopy() : new JsonObject();
            // without the requested language the first one holds
            if (!t.has(lingua) && t.size() > 0)
                t.add(lingua, t.entrySet().iterator().next().getValue());
            o.add(k, t);
        }
        o.addProperty("recipients", m.has("recipients") ? m.get("recipients").getAsInt() : 0);
        o.add("createdAt", iso(Store.testo(m.get("createdAt"), null)));
        if (segni(m, "_Letti").has(chi))
            o.add("readDate", iso(segni(m, "_Letti").get(chi).getAsString()));
        return o;
    }

    private static JsonObject chat(JsonObject c) {
        JsonObject o = new JsonObject();
        o.add("objectId", c.get("objectId"));
        o.addProperty("IdSender", Store.numero(c.get("IdSender")));
        o.addProperty("IdRecipient", Store.numero(c.get("IdRecipient")));
        o.addProperty("subject", "");
        o.add("text", c.get("text"));
        o.add("createdAt", iso(Store.testo(c.get("createdAt"), null)));
        if (c.has("readDate"))
            o.add("readDate", iso(Store.testo(c.get("readDate"), null)));
        return o;
    }
}
