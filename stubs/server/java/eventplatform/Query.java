/*
 * Stand-in for the event platform's servers: the read queries of api/query.ashx
 * ("select Fields from Table where Where") on the store's tables. Table and column names match the
 * store's without regard to case and underscores (my_agenda_view = MyAgendaView, id_object = IdObject).
 */
package eventplatform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Query {
    private final Store store;

    Query(Store store) {
        this.store = store;
    }

    private static String norma(String s) {
        return s.replace("_", "").trim().toLowerCase();
    }

    private static JsonElement colonna(JsonObject r, String c) {
        if (norma(c).equals("type") && r.has("TypeMyAgenda"))
            return r.get("TypeMyAgenda");
        for (String k : r.keySet())
            if (norma(k).equals(norma(c)))
                return r.get(k);
        return null;
    }

    List<JsonObject> esegui(String fields, String table, String where) throws Exception {
        if (table == null || table.trim().isEmpty())
            throw new Exception("Table required");
        List<JsonObject> righe = new ArrayList<JsonObject>();
        synchronized (store) {
            for (long ev : store.idEventi())
                for (String t : new String[]{"MyAgendaView", "ScambioBiglietti", "Statistica", "Valutazione", "CarriedOutCheckIn", "EvtUserExtra",
                        "Incontro", "CheckInSessione", "PushMessage", "ChatMessage", "Upload", "Voto"})
                    if (norma(t).equals(norma(table)))
                        for (JsonObject r : store.tabella(ev, t))
                            if (soddisfa(r, where))
                                righe.add(r);
        }
        List<JsonObject> res = new ArrayList<JsonObject>();
        String f = fields == null || fields.trim().isEmpty() ? "*" : fields.trim();
        Matcher conta = Pattern.compile("(?i)count\\(\\*\\)(\\s+as\\s+(\\w+))?").matcher(f);
        if (conta.matches()) {
            JsonObject o = new JsonObject();
            o.addProperty(conta.group(2) != null ? conta.group(2) : "count", righe.size());
            res.add(o);
            return res;
        }
        for (JsonObject r : righe) {
            if (f.equals("*")) {
                res.add(Store.pulito(r, null));
                continue;
            }
            JsonObject o = new JsonObject();
            for (String c : f.split(",")) {
                String[] p = c.trim().split("(?i)\\s+as\\s+");
                JsonElement v = colonna(r, p[0]);
                if (v == null)
                    throw new Exception("Invalid column name '" + p[0].trim() + "'");
                o.add(p.length > 1 ? p[1].trim() : p[0].trim(), v);
            }
            res.add(o);
        }
        return res;
    }

    private static boolean soddisfa(JsonObject r, String where) throws Exception {
        if (where == null || where.trim().isEmpty())
            return true;
        for (String cond : where.split("(?i)\\s+and\\s+")) {
            Matcher m = Pattern.compile("\\s*(\\w+)\\s*(=|!=|<>)\\s*'?([^']*?)'?\\s*").matcher(cond);
            if (!m.matches())
                throw new Exception("Invalid condition '" + cond + "'");
            JsonElement v = colonna(r, m.group(1));
            boolean uguale = v != null && String.valueOf(Store.testo(v, null)).equalsIgnoreCase(m.group(3));
            if (uguale != m.group(2).equals("="))
                return false;
        }
        return true;
    }
}
