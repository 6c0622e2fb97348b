/*
 * Stand-in for the event platform's servers: the store. It loads the events and their tables from
 * the data files, keeps what the app posts, filters the rows by the request's parameters and
 * writes them in the formats the app reads (see stubs/server/README.md).
 */
package eventplatform;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {
    static final String ZERO_DATE = "0001-01-01T00:00:00";
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();
    static final List<String> SEZIONI = Arrays.asList("SplashScreen", "Sfondo", "Header", "Font", "Tasti", "Parametri", "Contenuti",
            "Repository", "Agenda", "SessioniCheckin", "Beacon", "EvtUserChat", "Gallery", "EvtUserProfile");
    // Export.ashx parameters that do not filter the rows
    private static final List<String> STANDARD = Arrays.asList("typedevice", "releaseparserengine", "tipo", "lingua", "idevento",
            "gruppo", "devicewidth", "deviceheight", "f");

    final File dir;
    final JsonObject radice;
    final List<JsonObject> eventi = new ArrayList<JsonObject>();
    private final Map<Long, Map<String, List<JsonObject>>> tabelle = new HashMap<Long, Map<String, List<JsonObject>>>();
    private final Map<Long, Map<String, String>> sezioni = new HashMap<Long, Map<String, String>>();
    private long prossimoId = 900000;

    Store(File dir, String base) throws Exception {
        this.dir = dir;
        radice = leggi(new File(dir, "eventi.json"), base);
        for (JsonElement e : radice.getAsJsonArray("Evento"))
            eventi.add(e.getAsJsonObject());
        String adesso = data(new Date());
        for (JsonObject e : eventi) {
            long id = e.get("Id").getAsLong();
            Map<String, List<JsonObject>> t = new LinkedHashMap<String, List<JsonObject>>();
            File f = new File(dir, id + ".json");
            if (f.exists()) {
                for (Map.Entry<String, JsonElement> en : leggi(f, base).entrySet()) {
                    List<JsonObject> righe = new ArrayList<JsonObject>();
                    for (JsonElement r : en.getValue().getAsJsonArray())
                        righe.add(r.getAsJsonObject());
                    t.put(en.getKey(), righe);
                }
            }
            tabelle.put(id, t);
            Map<String, String> s = new LinkedHashMap<String, String>();
            for (String n : SEZIONI)
                s.put(n, adesso);
            sezioni.put(id, s);
        }
    }

    /**
     * {DAY}, {DAY+n}, {DAY-n} become today's date moved by n days; {BASE} the server's address.
     */
    static JsonObject leggi(File f, String base) throws Exception {
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{BASE}", base);
        Matcher m = Pattern.compile("\\{DAY([+-]\\d+)?\\}").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Calendar c = Calendar.getInstance();
            if (m.group(1) != null)
                c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1).replace("+", "")));
            m.appendReplacement(sb, new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        }
        m.appendTail(sb);
        return JsonParser.parseString(sb.toString()).getAsJsonObject();
    }

    // ------------------------------------------------------------------------------------------

    synchronized List<JsonObject> tabella(long ev, String nome) {
        Map<String, List<JsonObject>> t = tabelle.get(ev);
        if (t == null)
            return new ArrayList<JsonObject>();
        List<JsonObject> l = t.get(nome);
        if (l == null) {
            l = new ArrayList<JsonObject>();
            t.put(nome, l);
        }
        return l;
    }

    synchronized List<Long> idEventi() {
        return new ArrayList<Long>(tabelle.keySet());
    }

    JsonObject evento(long id) {
        for (JsonObject e : eventi)
            if (e.get("Id").getAsLong() == id)
                return e;
        return null;
    }

    synchronized long nuovoId() {
        return ++prossimoId;
    }

    synchronized void tocca(long ev, String sezione) {
        if (sezioni.containsKey(ev))
            sezioni.get(ev).put(sezione, data(new Date()));
    }

    synchronized List<JsonObject> cacheControl(long ev) {
        List<JsonObject> res = new ArrayList<JsonObject>();
        if (sezioni.containsKey(ev)) {
            for (Map.Entry<String, String> s : sezioni.get(ev).entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("Sezione", s.getKey());
                o.addProperty("UltimoAggiornamento", s.getValue());
                res.add(o);
            }
        }
        return res;
    }

    /**
     * The first row of the table whose field equals valore (ignoring case).
     */
    JsonObject trova(long ev, String tabella, String campo, Object valore) {
        for (JsonObject r : tabella(ev, tabella))
            if (valore != null && String.valueOf(valore).equalsIgnoreCase(testo(r.get(campo), null)))
                return r;
        return null;
    }

    /**
     * The user and his event, searched in all the events.
     */
    Object[] utente(long id) {
        for (long ev : idEventi()) {
            JsonObject u = trova(ev, "EvtUser", "Id", id);
            if (u != null)
                return new Object[]{ev, u};
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Values

    private static boolean conAttributi(JsonElement v) {
        if (v == null || !v.isJsonObject())
            return false;
        for (String k : v.getAsJsonObject().keySet())
            if (k.startsWith("@"))
                return true;
        return false;
    }

    /**
     * Text of a value: an object with keys "@IT", "@EN" or "@v" gives the value in the requested language
     * (or the first); its other keys are attributes. Any other objects and arrays become JSON text.
     */
    static String testo(JsonElement v, String lingua) {
        if (v == null || v.isJsonNull())
            return null;
        if (v.isJsonPrimitive())
            return v.getAsString();
        if (conAttributi(v)) {
            JsonObject o = v.getAsJsonObject();
            if (lingua != null && o.has("@" + lingua.toUpperCase()))
                return testo(o.get("@" + lingua.toUpperCase()), lingua);
            if (o.has("@v"))
                return testo(o.get("@v"), lingua);
            for (String k : o.keySet())
                if (k.startsWith("@"))
                    return testo(o.get(k), lingua);
        }
        return v.toString();
    }

    static long numero(JsonElement v) {
        try {
            return Long.parseLong(testo(v, null).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean vero(JsonElement v) {
        String s = testo(v, null);
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("S"));
    }

    /**
     * The row for JSON answers: without the "_" keys (the server's only), with the values in the requested language.
     */
    static JsonObject pulito(JsonObject r, String lingua, String... tolti) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : r.entrySet()) {
            if (e.getKey().startsWith("_") || Arrays.asList(tolti).contains(e.getKey()))
                continue;
            o.add(e.getKey(), conAttributi(e.getValue()) ? new JsonPrimitive(testo(e.getValue(), lingua)) : e.getValue().deepCopy());
        }
        return o;
    }

    static String data(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
    }

    static String dataUtc(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static Date leggiData(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    static List<String> lista(String csv) {
        List<String> l = new ArrayList<String>();
        if (csv != null)
            for (String s : csv.split(","))
                if (!s.trim().isEmpty() && !s.trim().equalsIgnoreCase("null"))
                    l.add(s.trim());
        return l;
    }

    static boolean incrocia(List<String> a, List<String> b) {
        for (String s : a)
            if (b.contains(s))
                return true;
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Filters

    /**
     * Keeps the rows that have, for every request parameter naming one of their fields (or the field
     * "_"+name), the same value. With Gruppo the rows without "_Gruppi" or with a group in common stay.
     */
    static List<JsonObject> filtra(List<JsonObject> righe, Map<String, String> q) {
        List<JsonObject> res = new ArrayList<JsonObject>();
        for (JsonObject r : righe) {
            boolean ok = true;
            if (q.containsKey("Gruppo") && r.has("_Gruppi"))
                ok = incrocia(lista(testo(r.get("_Gruppi"), null)), lista(q.get("Gruppo")));
            for (Map.Entry<String, String> p : q.entrySet()) {
                if (!ok)
                    break;
                if (STANDARD.contains(p.getKey().toLowerCase()))
                    continue;
                JsonElement v = campo(r, p.getKey());
                if (v == null)
                    v = campo(r, "_" + p.getKey());
                if (v != null && !p.getValue().equalsIgnoreCase(String.valueOf(testo(v, null))))
                    ok = false;
            }
            if (ok)
                res.add(r);
        }
        return res;
    }

    static JsonElement campo(JsonObject r, String nome) {
        for (String k : r.keySet())
            if (k.equalsIgnoreCase(nome))
                return r.get(k);
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // XML of Export.ashx

    /**
     * root, one element per row (name = Tipo) and one element per property with the attributes; each
     * element on a line of its own.
     */
    static String xml(String radice, String record, List<JsonObject> righe, String lingua) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + radice + ">\n");
        for (JsonObject r : righe) {
            sb.append('<').append(record).append(">\n");
            for (Map.Entry<String, JsonElement> e : r.entrySet()) {
                String t = testo(e.getValue(), lingua);
                if (e.getKey().startsWith("_") || t == null || t.isEmpty())
                    continue;
                String n = nomeXml(e.getKey());
                sb.append('<').append(n);
                if (conAttributi(e.getValue()))
                    for (Map.Entry<String, JsonElement> a : e.getValue().getAsJsonObject().entrySet())
                        if (!a.getKey().startsWith("@"))
                            sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue().getAsString())).append('"');
                sb.append('>').append(esc(t)).append("</").append(n).append(">\n");
            }
            sb.append("</").append(record).append(">\n");
        }
        return sb.append("</").append(radice).append(">\n").toString();
    }

    /**
     * The characters that an XML name does not allow (the space of "ID EVT USER") become _xHHHH_.
     */
    static String nomeXml(String k) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < k.length(); i++) {
            char c = k.charAt(i);
            if (Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.')))
                sb.append(c);
            else
                sb.append(String.format("_x%04X_", (int) c));
        }
        return sb.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static JsonElement json(Object o) {
        return o == null ? JsonNull.INSTANCE : GSON.toJsonTree(o);
    }

    static JsonArray array(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l)
            a.add(o);
        return a;
    }
}
