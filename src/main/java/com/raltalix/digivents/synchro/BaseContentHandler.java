package com.raltalix.digivents.synchro;

import com.google.gson.Gson;
import com.raltalix.digivents.Digivents;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML of Export.ashx: a root element (rootName, "root" if not given), one element per
 * record and, inside each record, one element per property whose name is the property's name
 * and whose text is the value. The property's attributes (type, preview, group, invisible,
 * titolo, ordineLista, label, zoom, fullWidth, allineamento, tipoOrdinamento, sortOrder,
 * isTemplate) are passed to setProperty as they are.
 */
public abstract class BaseContentHandler extends DefaultHandler {
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private final Digivents digivents;
	private final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	private String rootName = "root";
	private Attributes attributi = new AttributesImpl();

	/**
	 * Name of the element of the open record.
	 */
	protected String openName;
	/**
	 * Object of the open record; null outside a record.
	 */
	protected Object current;
	/**
	 * Text gathered since the last tag opened or closed.
	 */
	protected String elementValue;

	public BaseContentHandler(Digivents app) {
		this.digivents = app;
	}

	public void setRootName(String rootName) {
		this.rootName = rootName;
	}

	protected abstract void createResultList();

	protected abstract Object createNewObject();

	protected abstract void addResultObject(Object obj);

	protected abstract void setProperty(Object obj, String name, Object value, String type,
										String preview, String group, String invisible,
										String titolo, String ordineLista, String label, String zoom, String fullWidth, String allineamento, String tipoOrdinamento, String sortOrder, String isTemplate);

	@Override
	public void startDocument() throws SAXException {
		// A new parse (also the second attempt from the network) starts again from an empty list.
		createResultList();
		current = null;
		openName = null;
		elementValue = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String name = nome(localName, qName);
		if (name.equals(rootName)) {
			current = null;
		} else if (current == null) {
			openName = name;
			current = createNewObject();
			addResultObject(current);
		} else {
			attributi = new AttributesImpl(attributes);
		}
		elementValue = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String s = new String(ch, start, length);
		elementValue = elementValue == null ? s : elementValue + s;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = nome(localName, qName);
		if (name.equals(openName)) {
			this.current = null;
		} else if (current != null && elementValue != null && elementValue.trim().length() > 0) {
			String type = attributi.getValue("type");
			setProperty(current, name, convertValue(current, name, elementValue, type), type,
					attributi.getValue("preview"), attributi.getValue("group"), attributi.getValue("invisible"),
					attributi.getValue("titolo"), attributi.getValue("ordineLista"), attributi.getValue("label"),
					attributi.getValue("zoom"), attributi.getValue("fullWidth"), attributi.getValue("allineamento"),
					attributi.getValue("tipoOrdinamento"), attributi.getValue("sortOrder"), attributi.getValue("isTemplate"));
		}
		elementValue = null;
	}

	/**
	 * Without namespaces some parsers give the name only in qName. The characters that an XML name
	 * does not allow (the space of "ID EVT USER") arrive encoded as _xHHHH_.
	 */
	private static String nome(String localName, String qName) {
		String name = localName != null && localName.length() > 0 ? localName : qName;
		Matcher m = CARATTERE_CODIFICATO.matcher(name);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		m.appendTail(sb);
		return sb.toString();
	}

	private static final Pattern CARATTERE_CODIFICATO = Pattern.compile("_x([0-9A-Fa-f]{4})_");

	/**
	 * For an object the text is converted to the type of the field declared with that name; for a
	 * map (or a field that is not there) the type attribute and the property's name decide. If the
	 * conversion fails the text stays.
	 */
	private Object convertValue(Object obj, String name, String value, String type) {
		try {
			if (!(obj instanceof Map)) {
				for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
					try {
						Field field = c.getDeclaredField(name);
						return convertToField(field, value);
					} catch (NoSuchFieldException e) {
					}
				}
			}
			String v = value.trim();
			if ("IdOggettoRelazionato".equals(name)) {
				List<Long> ids = new ArrayList<Long>();
				for (String id : v.split(",")) {
					if (id.trim().length() > 0)
						ids.add(Long.parseLong(id.trim()));
				}
				return ids;
			}
			if ((name.startsWith("Id") || name.equals("Ordine")) && v.matches("-?\\d+"))
				return Long.parseLong(v);
			if ("DATA".equalsIgnoreCase(type) || (type == null && v.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*")))
				return parseDate(v);
		} catch (Exception e) {
		}
		return value;
	}

	private Object convertToField(Field field, String value) throws Exception {
		Class<?> t = field.getType();
		String v = value.trim();
		if (t == String.class)
			return value;
		if (t == long.class || t == Long.class)
			return Long.parseLong(v);
		if (t == int.class || t == Integer.class)
			return Integer.parseInt(v);
		if (t == double.class || t == Double.class)
			return Double.parseDouble(v);
		if (t == float.class || t == Float.class)
			return Float.parseFloat(v);
		if (t == boolean.class || t == Boolean.class)
			return Boolean.parseBoolean(v);
		if (t == Date.class)
			return parseDate(v);
		if (t == Calendar.class) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(parseDate(v));
			return cal;
		}
		if (t.isEnum())
			return Enum.valueOf((Class) t, v);
		// lists and other objects arrive as JSON, as in XmlParseUtil's ArrayList fields
		return new Gson().fromJson(v, field.getGenericType());
	}

	private Date parseDate(String v) throws Exception {
		return sdf.parse(v);
	}
}
