/*
 * Stand-in for the event platform's servers: one HTTP server on 127.0.0.1 that answers Export.ashx,
 * the .ashx handlers, the Web API, the platform API, the push and chat handlers, the storage server,
 * the FABI API and feeds and the files, from the store of stubs/server/data (see README.md there).
 * Start: java eventplatform.EventPlatformServer <port> <data folder>, or EventPlatformServer.start(port, dir).
 */
package eventplatform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EventPlatformServer {
    private static final String COOKIE = "DGVSESSION";

    private final HttpServer http;
    private final ExecutorService pool;
    private final File dataDir;
    private Store store;
    private final File files;
    private final Set<String> sessioni = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, byte[]> caricati = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final Map<String, JsonObject> dispositivi = Collections.synchronizedMap(new HashMap<String, JsonObject>());

    private EventPlatformServer(int port, File dataDir) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.dataDir = dataDir;
        store = new Store(dataDir, "http://127.0.0.1:" + http.getAddress().getPort() + "/");
        files = new File(dataDir, "files");
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "event-platform");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::gestisci);
    }

    public static EventPlatformServer start(int port, File dataDir) throws Exception {
        EventPlatformServer s = new EventPlatformServer(port, dataDir);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        EventPlatformServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Event platform stand-in on " + s.getBaseUrl());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** BASE_URL: Export.ashx, the .ashx handlers, push and chat, files. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** WEB_API_URL. */
    public String getWebApiUrl() {
        return getBaseUrl() + "webapi/";
    }

    /** DIGIVENTS_API_URL (without the final slash, as the app keeps it). */
    public String getDigiventsApiUrl() {
        return getBaseUrl() + "cms";
    }

    /** PUBLIC_PAHT_URL. */
    public String getPublicUrl() {
        return getBaseUrl() + "cms/public/";
    }

    /** AmazonS3Gateway.STORAGE_URL. */
    public String getStorageUrl() {
        return getBaseUrl() + "storage/";
    }

    /** Address of the FABI API and feeds. */
    public String getFabiUrl() {
        return getBaseUrl() + "fabi/";
    }

    /** The push service's REST API: a device's tags, kept as they are put (an empty value removes one). */
    private Risposta dispositivo(String metodo, String id, byte[] corpo) {
        synchronized (dispositivi) {
            JsonObject d = dispositivi.get(id);
            // An unknown device id gets a new, empty device here on any request, even a GET, and a
            // PUT needs no app_id; OneSignal answers an unknown player id with an error and
            // expects the app's app_id with an edit.
            if (d == null) {
                d = new JsonObject();
                d.addProperty("id", id);
                d.add("tags", new JsonObject());
                dispositivi.put(id, d);
            }
            if (metodo.equals("PUT")) {
                JsonObject tags = d.getAsJsonObject("tags");
                JsonElement nuovi = corpoJson(corpo).getAsJsonObject().get("tags");
                if (nuovi != null)
                    for (Map.Entry<String, JsonElement> t : nuovi.getAsJsonObject().entrySet()) {
                        if (t.getValue().getAsString().isEmpty())
                            tags.remove(t.getKey());
                        else
                            tags.add(t.getKey(), t.getValue());
                    }
                JsonObject ok = new JsonObject();
                ok.addProperty("success", true);
                return json(ok);
            }
            return json(d);
        }
    }

    /** Loads the store again from the data files: what was posted is forgotten. */
    /** A table of an event's store (tests read what the app posted, or change the data). */
    public List<JsonObject> tabella(long ev, String nome) {
        return store.tabella(ev, nome);
    }

    /** Marks a cache section of an event as updated now (as the platform does when data changes). */
    public void tocca(long ev, String sezione) {
        store.tocca(ev, sezione);
    }

    public synchronized void reset() throws Exception {
        store = new Store(dataDir, getBaseUrl());
        sessioni.clear();
        caricati.clear();
        dispositivi.clear();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------------------------------

    static class Risposta {
        int codice = 200;
        String tipo;
        byte[] corpo;
        Map<String, String> header = new HashMap<String, String>();

        Risposta(int codice, String tipo, byte[] corpo) {
            this.codice = codice;
            this.tipo = tipo;
            this.corpo = corpo;
        }
    }

    static Risposta testo(int codice, String tipo, String s) {
        return new Risposta(codice, tipo, s.getBytes(StandardCharsets.UTF_8));
    }

    static Risposta json(JsonElement e) {
        return testo(200, "application/json; charset=utf-8", Store.GSON.toJson(e));
    }

    /** {"status", "result", "error"} of the platform's API. */
    static Risposta servizio(JsonElement result, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("status", error == null ? "ok" : "ko");
        o.add("result", result == null ? JsonNull.INSTANCE : result);
        o.add("error", error == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(error));
        return json(o);
    }

    /** {"Data", "Exception"} of the Web API, always with HTTP 200. */
    private static Risposta webApi(JsonElement data, String errore, int codice) {
        JsonObject o = new JsonObject();
        o.add("Data", data == null ? JsonNull.INSTANCE : data);
        if (errore == null) {
            o.add("Exception", JsonNull.INSTANCE);
        } else {
            JsonObject ex = new JsonObject();
            ex.addProperty("Message", errore);
            ex.addProperty("Code", codice);
            o.add("Exception", ex);
        }
        return json(o);
    }

    private void gestisci(HttpExchange ex) {
        Risposta r;
        try {
            // "//api/..." (BASE_URL + "/api/...") stays a path: URI would read it as a host
            String uri = ex.getRequestURI().toString();
            String path = dec(uri.replaceAll("\\?.*", "")).replaceAll("/+", "/");
            Map<String, String> q = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null)
                for (String p : raw.split("&"))
                    if (!p.isEmpty()) {
                        int i = p.indexOf('=');
                        q.put(dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1)));
                    }
            byte[] corpo = leggiTutto(ex.getRequestBody());
            r = instrada(ex.getRequestMethod(), path, q, corpo, ex.getRequestHeaders());
        } catch (Exception e) {
            e.printStackTrace();
            r = testo(500, "text/plain", String.valueOf(e));
        }
        try {
            if (r.tipo != null)
                ex.getResponseHeaders().set("Content-Type", r.tipo);
            for (Map.Entry<String, String> h : r.header.entrySet())
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.sendResponseHeaders(r.codice, r.corpo.length == 0 ? -1 : r.corpo.length);
            OutputStream os = ex.getResponseBody();
            os.write(r.corpo);
            os.close();
        } catch (Exception e) {
            ex.close();
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] leggiTutto(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static JsonElement corpoJson(byte[] corpo) {
        String s = new String(corpo, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s);
    }

    private Risposta instrada(String metodo, String path, Map<String, String> q, byte[] corpo, Headers h) throws Exception {
        String p = path.toLowerCase();
        if (p.startsWith("/webapi/"))
            return webApi(path.substring(8), q, corpo, h);
        if (p.startsWith("/cms/api/"))
            return piattaforma(p.substring(9), q, corpo, h);
        if (p.matches("/cms/\\d+/qrread\\.ashx"))
            return qrVoto(q);
        if (p.startsWith("/onesignal/players/"))
            return dispositivo(metodo, path.substring(19), corpo);
        if (p.startsWith("/storage/"))
            return storage(metodo, path.substring(9), corpo);
        if (p.startsWith("/fabi/"))
            return fabi(p.substring(6));
        if (p.startsWith("/mediolanum/"))
            return mediolanum(p.substring(12), q, corpo);
        if (p.startsWith("/flickr/"))
            return flickr(p.substring(8), q);
        switch (p) {
            case "/export.ashx":
                return export(q);
            case "/api/evtutenti.ashx":
                return cambioPassword(q);
            case "/api/checkin/checkin.ashx":
                return checkinAshx(q);
            case "/api/query.ashx":
                return query(corpo, h);
            case "/qrread.ashx":
                return qrGamification(q);
            case "/getmessages.ashx":
            case "/getmessagesbetweenusers.ashx":
            case "/sendmessage.ashx":
            case "/getunreadmessagescount.ashx":
            case "/setmessageasread.ashx":
            case "/setmessagedeleted.ashx":
            case "/getunreadchatmessagescount.ashx":
            case "/getrecentchats.ashx":
            case "/setchatmessageasread.ashx":
            case "/setchatstatus.ashx":
                return Push.gestisci(store, p.substring(1, p.length() - 5), q, corpo);
        }
        return file(path);
    }

    // ------------------------------------------------------------------------------------------
    // Export.ashx

    private Risposta export(Map<String, String> q) {
        synchronized (store) {
            return export(q, q.getOrDefault("Tipo", ""));
        }
    }

    private Risposta export(Map<String, String> q, String tipo) {
        String lingua = q.getOrDefault("Lingua", "IT");
        long ev = q.containsKey("IdEvento") ? Store.numero(new com.google.gson.JsonPrimitive(q.get("IdEvento"))) : 0;
        List<JsonObject> righe;
        switch (tipo) {
            case "Evento": {
                Map<String, String> f = new TreeMap<String, String>(q);
                if (ev > 0 && !q.containsKey("Codice"))
                    f.put("Id", String.valueOf(ev));
                righe = Store.filtra(store.eventi, f);
                break;
            }
            case "CacheControl":
                righe = store.cacheControl(ev);
                break;
            case "AssFunzioniTipoOggetto": {
                // every association carries its object type with it: tag, name, base type, labels
                righe = new ArrayList<JsonObject>();
                for (JsonObject a : Store.filtra(store.tabella(ev, tipo), q)) {
                    JsonObject to = store.trova(ev, "TipoOggetto", "Id", Store.numero(a.get("IdTipoOggetto")));
                    if (to == null)
                        continue;
                    JsonObject o = to.deepCopy();
                    o.remove("Id");
                    o.remove("Descrizione");
                    String d = Store.testo(to.get("Descrizione"), lingua);
                    o.addProperty("NomeTipoOggetto", d.substring(0, d.lastIndexOf('@')));
                    o.addProperty("TipoBaseTipoOggetto", d.substring(d.lastIndexOf('@') + 1));
                    for (Map.Entry<String, JsonElement> e : a.entrySet())
                        o.add(e.getKey(), e.getValue());
                    righe.add(o);
                }
                break;
            }
            case "EvtUser":
                righe = new ArrayList<JsonObject>();
                for (JsonObject u : Store.filtra(store.tabella(ev, tipo), q))
                    righe.add(Store.pulito(u, lingua, "Pass"));
                break;
            case "EvtUserMinimal":
                righe = new ArrayList<JsonObject>();
                for (JsonObject u : Store.filtra(store.tabella(ev, "EvtUser"), q))
                    righe.add(minimal(u));
                break;
            default:
                righe = Store.filtra(store.tabella(ev, tipo), q);
        }
        return testo(200, "text/xml; charset=utf-8", Store.xml("root", tipo.isEmpty() ? "Riga" : tipo, righe, lingua));
    }

    static JsonObject minimal(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"Id", "IdEvento", "Nome", "Cognome", "QrCode", "Azienda", "Ruolo", "Tag", "groups", "Email", "User", "Twitter",
                "Facebook", "Linkedin", "GooglePlus", "Youtube", "Instagram", "Url", "PictureUrl", "Chat", "DateFirstLogin", "IdInsertType"})
            if (u.has(k))
                o.add(k, u.get(k));
        String n = Store.testo(u.get("Nome"), null), c = Store.testo(u.get("Cognome"), null);
        o.addProperty("FullName", (n == null ? "" : n) + " " + (c == null ? "" : c));
        o.addProperty("ReversedFullName", (c == null ? "" : c) + " " + (n == null ? "" : n));
        return o;
    }

    // ------------------------------------------------------------------------------------------
    // The platform's API (DIGIVENTS_API_URL + "api/...")

    private boolean sessioneValida(Headers h) {
        String c = h.getFirst("Cookie");
        if (c == null)
            return false;
        Matcher m = Pattern.compile(COOKIE + "=([^;\\s]+)").matcher(c);
        return m.find() && sessioni.contains(m.group(1));
    }

    private Risposta piattaforma(String azione, Map<String, String> q, byte[] corpo, Headers h) {
        if (azione.equals("login")) {
            JsonObject app = store.radice.getAsJsonObject("AppLogin");
            if (!Store.testo(app.get("User"), null).equals(q.get("User")) || !Store.testo(app.get("Pass"), null).equals(q.get("Pass")))
                return servizio(null, "Invalid application credentials");
            String id = UUID.randomUUID().toString().replace("-", "");
            sessioni.add(id);
            Risposta r = servizio(new com.google.gson.JsonPrimitive(id), null);
            r.header.put("Set-Cookie", COOKIE + "=" + id + "; path=/");
            return r;
        }
        if (!sessioneValida(h))
            return servizio(null, "Session expired");
        Utenti u = new Utenti(store);
        switch (azione) {
            case "authenticateuser":
                return u.autentica(q);
            case "saveuser":
                return u.salva(corpoJson(corpo).getAsJsonObject(), false);
            case "saveuserextra":
                return u.salva(corpoJson(corpo).getAsJsonObject(), true);
            case "sendstats":
            case "sendrates": {
                String t = azione.equals("sendstats") ? "Statistica" : "Valutazione";
                int n = 0;
                for (JsonElement e : corpoJson(corpo).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    synchronized (store) {
                        store.tabella(Store.numero(o.get("IdEvento")), t).add(o);
                    }
                    n++;
                }
                return servizio(new com.google.gson.JsonPrimitive(n), null);
            }
            case "savesessiontomyagenda":
                return u.agenda(corpoJson(corpo).getAsJsonObject());
            case "removesessionfrommyagenda":
                return u.togliAgenda(Long.parseLong(q.get("IdAgenda")), Long.parseLong(q.get("IdEvtUser")));
            case "sendcontact":
                return u.contatto(corpoJson(corpo).getAsJsonObject());
            case "deletecontact":
                return u.togliContatto(corpoJson(corpo).getAsJsonObject());
        }
        return testo(404, "text/plain", "Unknown method " + azione);
    }

    // ------------------------------------------------------------------------------------------
    // Web API (WEB_API_URL)

    private Risposta webApi(String azione, Map<String, String> q, byte[] corpo, Headers h) {
        Utenti u = new Utenti(store);
        switch (azione.toLowerCase()) {
            case "contacts/exportcontacts":
                return u.esportaContatti(q);
            case "push/sendpush":
                return Push.inviaPush(store, q, corpoJson(corpo).getAsJsonObject());
        }
        Matcher m = Pattern.compile("Evento: (\\d+)").matcher(String.valueOf(h.getFirst("X-APP")));
        long ev = m.find() ? Long.parseLong(m.group(1)) : 0;
        JsonObject evt = store.evento(ev);
        if (evt == null)
            return webApi(null, "event not found", 404);
        String chiave = "Basic " + Base64.getEncoder().encodeToString((Store.testo(evt.get("DigiventsAppKey"), null) + ":"
                + Store.testo(evt.get("DigiventsClientKey"), null)).getBytes(StandardCharsets.UTF_8));
        if (!chiave.equals(h.getFirst("Authorization")))
            return webApi(null, "unauthorized", 401);
        switch (azione.toLowerCase()) {
            case "checkin/setmovement": {
                JsonObject b = corpoJson(corpo).getAsJsonObject();
                Checkin.Esito e = new Checkin(store).movimento(ev, Store.numero(b.get("IdSessione")), Store.numero(b.get("IdEvtUser")),
                        Store.testo(b.get("QrCode"), null), (int) Store.numero(b.get("MovementType")), Store.vero(b.get("bCheckIn")),
                        Store.testo(b.get("Data"), null));
                if (e.errore != null)
                    return webApi(null, e.errore, e.codice);
                JsonObject d = new JsonObject();
                d.add("Movement", e.movimento);
                d.add("Sessione", e.sessione);
                d.add("EvtUser", e.utente);
                return webApi(d, null, 0);
            }
            case "checkin/getlastmovement":
                return webApi(new Checkin(store).ultimo(ev, Long.parseLong(q.get("IdSession")), Long.parseLong(q.get("IdEvtUser"))), null, 0);
            case "filerepository/getfiles": {
                JsonObject b = corpoJson(corpo).getAsJsonObject();
                Map<String, String> f = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                f.put("IdEvtUser", Store.testo(b.get("IdEvtUser"), null));
                synchronized (store) {
                    return webApi(Store.array(Store.filtra(store.tabella(Store.numero(b.get("IdEvent")), "RepositoryUtente"), f)), null, 0);
                }
            }
            case "logging/logexception": {
                JsonObject b = corpoJson(corpo).getAsJsonObject();
                b.addProperty("_Dispositivo", h.getFirst("X-DEVICE"));
                b.addProperty("_IdEvtUser", h.getFirst("X-IDEVTUSER"));
                synchronized (store) {
                    store.tabella(ev, "LogException").add(b);
                }
                return webApi(null, null, 0);
            }
        }
        return webApi(null, "unknown action " + azione, 404);
    }

    // ------------------------------------------------------------------------------------------
    // .ashx

    private Risposta cambioPassword(Map<String, String> q) {
        if (!"passwordChange".equalsIgnoreCase(q.get("m")))
            return testo(404, "text/plain", "Unknown method");
        return new Utenti(store).cambioPassword(Long.parseLong(q.get("ID_U")), q.get("OP"), q.get("NP"));
    }

    private Risposta checkinAshx(Map<String, String> q) {
        long ev = Long.parseLong(q.get("IdEvento"));
        long sess = Long.parseLong(q.get("idSessione"));
        boolean beacon = "setMovimentoBeacon".equalsIgnoreCase(q.get("m"));
        if (!beacon && !"setMovimentoQrCode".equalsIgnoreCase(q.get("m")))
            return testo(404, "text/plain", "Unknown method");
        Checkin.Esito e = new Checkin(store).movimento(ev, sess, beacon ? Long.parseLong(q.get("idUser")) : 0, beacon ? "" : q.get("qr"),
                beacon ? 2 : 3, true, Store.data(new Date()));
        if (beacon) {
            // errors "NNN text": the app shows the string _NNN
            if (e.errore != null)
                return servizio(null, String.format("%03d %s", e.codice, e.errore));
            return servizio(e.sessione, null);
        }
        if (e.errore != null)
            return servizio(null, e.errore);
        JsonObject res = new JsonObject();
        res.add("EvtUser", e.utente);
        res.add("CheckInSessione", e.sessione);
        return servizio(res, null);
    }

    private Risposta query(byte[] corpo, Headers h) {
        if (!sessioneValida(h))
            return servizio(null, "Session expired");
        JsonObject b = corpoJson(corpo).getAsJsonObject();
        try {
            return servizio(Store.array(new Query(store).esegui(Store.testo(b.get("Fields"), null), Store.testo(b.get("Table"), null),
                    Store.testo(b.get("Where"), null))), null);
        } catch (Exception e) {
            return servizio(null, e.getMessage());
        }
    }

    /** Vote QR codes read by the QR reader: VOTE_<risposta> records the vote; a code of the QrCode table opens its page. */
    private Risposta qrVoto(Map<String, String> q) {
        long ev = Long.parseLong(q.get("IdEvento"));
        String qr = q.getOrDefault("QR", "");
        JsonObject res = new JsonObject();
        synchronized (store) {
            JsonObject c = store.trova(ev, "QrCode", "Codice", qr);
            if (c != null && c.has("Url")) {
                res.add("URL", c.get("Url"));
            } else if (qr.toUpperCase().startsWith("VOTE_") && qr.length() > 5) {
                JsonObject v = new JsonObject();
                v.addProperty("IdUser", q.get("IdUser"));
                v.addProperty("Voto", qr.substring(5));
                v.addProperty("Data", Store.data(new Date()));
                store.tabella(ev, "Voto").add(v);
                res.addProperty("VOTE", qr.substring(5));
            } else {
                return servizio(null, "Invalid QR code");
            }
        }
        return servizio(res, null);
    }

    /** Gamification: "1" when the code is in the event's QrGamification table and had not yet been read by the user. */
    private Risposta qrGamification(Map<String, String> q) {
        long ev = Long.parseLong(q.get("IdEvento"));
        synchronized (store) {
            JsonObject c = store.trova(ev, "QrGamification", "Codice", q.get("QR"));
            if (c == null)
                return testo(200, "text/plain", "0");
            for (JsonObject l : store.tabella(ev, "QrGamificationLetto"))
                if (Store.testo(l.get("Codice"), null).equals(q.get("QR")) && Store.testo(l.get("IdUser"), null).equals(q.get("IdUser")))
                    return testo(200, "text/plain", "0");
            JsonObject l = new JsonObject();
            l.addProperty("Codice", q.get("QR"));
            l.addProperty("IdUser", q.get("IdUser"));
            store.tabella(ev, "QrGamificationLetto").add(l);
        }
        return testo(200, "text/plain", "1");
    }

    // ------------------------------------------------------------------------------------------
    // Storage, FABI, files

    private Risposta storage(String metodo, String chiave, byte[] corpo) {
        if (metodo.equals("PUT")) {
            caricati.put(chiave, corpo);
            JsonObject o = new JsonObject();
            o.addProperty("Chiave", chiave);
            o.addProperty("Byte", corpo.length);
            o.addProperty("Data", Store.data(new Date()));
            long ev = chiave.matches("\\d+/.*") ? Long.parseLong(chiave.substring(0, chiave.indexOf('/'))) : 0;
            synchronized (store) {
                store.tabella(ev, "Upload").add(o);
            }
            return testo(200, "text/plain", "");
        }
        byte[] b = caricati.get(chiave);
        return b == null ? testo(404, "text/plain", "Not found") : new Risposta(200, tipoFile(chiave), b);
    }

    private Risposta fabi(String p) throws Exception {
        JsonObject f = Store.leggi(new File(store.dir, "fabi.json"), getBaseUrl());
        if (p.equals("api/sedi"))
            return servizio(f.get("Sedi"), null);
        String feed = p.replaceAll(".*/", "").replaceAll("\\..*", "");
        if (!f.has(feed))
            return testo(404, "text/plain", "Not found");
        List<JsonObject> righe = new ArrayList<JsonObject>();
        for (JsonElement e : f.getAsJsonArray(feed))
            righe.add(e.getAsJsonObject());
        return testo(200, "text/xml; charset=utf-8", Store.xml("articles", "article", righe, null));
    }

    /** Service of the WOW button of event 453: uid is the user's password; the traces stay in the MediolanumTrace table. */
    private Risposta mediolanum(String azione, Map<String, String> q, byte[] corpo) {
        synchronized (store) {
            if (azione.equals("trace")) {
                JsonObject t = corpoJson(corpo).getAsJsonObject();
                t.addProperty("Data", Store.data(new Date()));
                store.tabella(453, "MediolanumTrace").add(t);
                return testo(200, "text/plain", "ok");
            }
            List<JsonObject> wow = store.tabella(453, "MediolanumWow");
            if (wow.isEmpty() || store.trova(453, "EvtUser", "Pass", q.get("uid")) == null)
                return testo(404, "text/plain", "Not found");
            // wow: since when (GMT seconds) the button is active; download: the media and its version
            if (azione.equals("wow"))
                return testo(200, "text/plain", Store.testo(wow.get(0).get("Abilitazione"), null));
            JsonObject o = new JsonObject();
            o.add("timestamp", wow.get(0).get("Timestamp"));
            o.add("url", wow.get(0).get("Url"));
            return azione.equals("download") ? json(o) : testo(404, "text/plain", "Not found");
        }
    }

    /** Flickr's public feeds: the photos of the Flickr table of an album (set, nsid), of a user (id) or with the tags (tags). */
    private Risposta flickr(String feed, Map<String, String> q) {
        // Each item carries only title and media.m, and the answer is always plain JSON whatever
        // the format or nojsoncallback parameters say; Flickr's public feeds give each item more
        // fields (link, author, tags, dates and more), and their JSON form comes wrapped in a
        // jsonFlickrFeed(...) call unless nojsoncallback=1 is sent.
        JsonArray items = new JsonArray();
        for (JsonElement e : store.radice.getAsJsonArray("Flickr")) {
            JsonObject f = e.getAsJsonObject();
            boolean ok = feed.equals("photoset.gne")
                    ? Store.testo(f.get("Album"), null).equals(q.get("set")) && Store.testo(f.get("Utente"), null).equals(q.get("nsid"))
                    : q.containsKey("id") ? Store.testo(f.get("Utente"), null).equals(q.get("id"))
                    : Store.lista(Store.testo(f.get("Tag"), null)).containsAll(Store.lista(q.get("tags")));
            if (!ok)
                continue;
            JsonObject i = new JsonObject(), m = new JsonObject();
            i.add("title", f.get("Titolo"));
            m.add("m", f.get("Foto"));
            i.add("media", m);
            items.add(i);
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        return json(o);
    }

    private Risposta file(String path) throws Exception {
        // /files/x, /cms/files/x and /cms/public/x are in data/files
        String rel = path.replaceFirst("^/cms/", "/").substring(1).replaceFirst("^files/", "");
        JsonObject alias = store.radice.getAsJsonObject("Alias");
        if (alias != null && alias.has(rel))
            rel = alias.get(rel).getAsString();
        File f = new File(files, rel).getCanonicalFile();
        if (!f.getPath().startsWith(files.getCanonicalPath()))
            return testo(403, "text/plain", "Forbidden");
        if (f.isFile())
            return new Risposta(200, tipoFile(f.getName()), Files.readAllBytes(f.toPath()));
        // a web archive: the folder with the same name, zipped on the spot
        File cartella = new File(f.getPath().replaceAll("\\.zip$", ""));
        if (rel.endsWith(".zip") && cartella.isDirectory()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream z = new ZipOutputStream(bos);
            for (File c : cartella.listFiles()) {
                z.putNextEntry(new ZipEntry(c.getName()));
                z.write(Files.readAllBytes(c.toPath()));
                z.closeEntry();
            }
            z.close();
            return new Risposta(200, "application/zip", bos.toByteArray());
        }
        return testo(404, "text/plain", "Not found: " + path);
    }

    private static String tipoFile(String n) {
        n = n.toLowerCase();
        if (n.endsWith(".png"))
            return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
            return "image/jpeg";
        if (n.endsWith(".pdf"))
            return "application/pdf";
        if (n.endsWith(".html") || n.endsWith(".aspx") || n.endsWith(".htm"))
            return "text/html; charset=utf-8";
        return "application/octet-stream";
    }
}
