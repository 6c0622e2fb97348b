package com.raltalix.digivents.domain.models;

import com.raltalix.digivents.XmlParseUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A content object as a list of attributes, each with its value and display metadata. It is
 * built from an object map (addFieldFromMap, reading the "name@@meta" keys) or parsed by
 * XmlParseUtil, where each property element carries the metadata as XML attributes. As a Map it
 * is a read-only view from attribute name to value, in attribute order.
 */
public class Oggetto extends AbstractMap<String, Object> implements XmlParseUtil.XmlParseableObject {

    private List<Attributo> attributi = new ArrayList<Attributo>();

    public static class Attributo implements XmlParseUtil.XmlParseableObject {
        public String name;
        public Object value;
        public String type = "TESTO";
        public boolean invisible;
        public boolean titolo;
        public String label = "";
        public boolean zoom;
        public boolean fullWidth;
        public String allineamento = "";
        public boolean isTemplate;
        public int sortOrder;

        @Override
        public void setValue(String fieldName, String value) {
        }

        @Override
        public XmlParseUtil.XmlParseableObject createAttributeObject(String name) {
            return null;
        }
    }

    public Oggetto() {
    }

    public Iterable<Attributo> attributi() {
        return attributi;
    }

    public Object attrValueByName(String name) {
        Attributo attr = findAttributo(name);
        return attr != null ? attr.value : null;
    }

    /**
     * Adds the attribute key of an object map, with the metadata stored in the same map under
     * key + "@@type", "@@invisible", "@@titolo", "@@label", "@@zoom", "@@fullWidth",
     * "@@allineamento", "@@isTemplate" and "@@sortOrder".
     */
    public void addFieldFromMap(String key, Map<String, Object> map) {
        Attributo attr = new Attributo();
        attr.name = key;
        Object type = map.get(key + "@@type");
        if (type != null)
            attr.type = type.toString();
        attr.invisible = flag(map.get(key + "@@invisible"));
        attr.titolo = flag(map.get(key + "@@titolo"));
        attr.zoom = flag(map.get(key + "@@zoom"));
        attr.fullWidth = flag(map.get(key + "@@fullWidth"));
        attr.isTemplate = flag(map.get(key + "@@isTemplate"));
        Object label = map.get(key + "@@label");
        if (label != null)
            attr.label = label.toString();
        Object allineamento = map.get(key + "@@allineamento");
        if (allineamento != null)
            attr.allineamento = allineamento.toString();
        Object sortOrder = map.get(key + "@@sortOrder");
        if (sortOrder != null) {
            try {
                attr.sortOrder = (int) Double.parseDouble(sortOrder.toString());
            } catch (NumberFormatException e) {
                attr.sortOrder = 0;
            }
        }
        attr.value = convert(attr, map.get(key));
        attributi.add(attr);
    }

    /**
     * Orders the attributes by sortOrder. The sort is stable, so attributes with the same order
     * keep the order they were added in.
     */
    public void sortAttributi() {
        Collections.sort(attributi, new Comparator<Attributo>() {
            @Override
            public int compare(Attributo a1, Attributo a2) {
                return a1.sortOrder < a2.sortOrder ? -1 : (a1.sortOrder == a2.sortOrder ? 0 : 1);
            }
        });
    }

    /**
     * Text of a property element. Its attribute is created here when the element had no XML
     * attributes; blank text of an unknown name (the whitespace inside the entry element) is
     * ignored.
     */
    @Override
    public void setValue(String fieldName, String value) {
        Attributo attr = findAttributo(fieldName);
        if (attr == null) {
            if (value == null || value.trim().isEmpty())
                return;
            attr = new Attributo();
            attr.name = fieldName;
            attributi.add(attr);
        }
        attr.value = convert(attr, value);
    }

    /**
     * The XML attributes of a property element are its metadata: XmlParseUtil fills the returned
     * Attributo by the attribute names.
     */
    @Override
    public XmlParseUtil.XmlParseableObject createAttributeObject(String name) {
        Attributo attr = findAttributo(name);
        if (attr == null) {
            attr = new Attributo();
            attr.name = name;
            attributi.add(attr);
        }
        return attr;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        Set<Entry<String, Object>> entries = new LinkedHashSet<Entry<String, Object>>();
        for (Attributo attr : attributi) {
            entries.add(new SimpleImmutableEntry<String, Object>(attr.name, attr.value));
        }
        return entries;
    }

    private Attributo findAttributo(String name) {
        for (Attributo attr : attributi) {
            if (attr.name != null && attr.name.equalsIgnoreCase(name))
                return attr;
        }
        return null;
    }

    private static boolean flag(Object value) {
        return value != null && "true".equalsIgnoreCase(value.toString());
    }

    /**
     * Text values get the type the screens read: Long for the ids, a list of Long for
     * IdOggettoRelazionato (comma separated), a Date for DATA; other values stay as they are.
     */
    private static Object convert(Attributo attr, Object value) {
        if (!(value instanceof String))
            return value;
        String text = ((String) value).trim();
        try {
            if (attr.name.equalsIgnoreCase("Id") || attr.name.equalsIgnoreCase("IdTipoOggetto")) {
                return Long.parseLong(text);
            } else if (attr.name.equalsIgnoreCase("IdOggettoRelazionato")) {
                List<Long> ids = new ArrayList<Long>();
                for (String id : text.split(",")) {
                    if (!id.trim().isEmpty())
                        ids.add(Long.parseLong(id.trim()));
                }
                return ids;
            } else if ("DATA".equalsIgnoreCase(attr.type)) {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(text);
            }
        } catch (NumberFormatException e) {
            return value;
        } catch (ParseException e) {
            return value;
        }
        return value;
    }
}
