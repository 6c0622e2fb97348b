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
 * Legge l'XML di Export.ashx: un elemento radice (rootName, "root" se non indicato), un elemento
 * per record e, dentro ciascun record, un elemento per proprieta' il cui nome e' quello della
 * proprieta' e il cui testo e' il valore. Gli attributi della proprieta' (type, preview, group,
 * invisible, titolo, ordineLista, label, zoom, fullWidth, allineamento, tipoOrdinamento,
 * sortOrder, isTemplate) sono passati a setProperty cosi' come sono.
 */
public abstract class BaseContentHandler extends DefaultHandler {
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private final Digivents digivents;
	private final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	private String rootName = "root";
	private Attributes attributi = new AttributesImpl();

	/**
	 * Nome dell'elemento del record aperto.
	 */
	protected String openName;
	/**
	 * Oggetto del record aperto; null fuori da un record.
	 */
	protected Object current;
	/**
	 * Testo accumulato dall'ultimo tag aperto o chiuso.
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
		// Un nuovo parse (anche il secondo tentativo dalla rete) riparte da una lista vuota.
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
	 * Senza namespace alcuni parser danno il nome solo in qName. I caratteri che un nome XML non
	 * ammette (lo spazio di "ID EVT USER") arrivano codificati come _xHHHH_.
	 */
	private static String nome(String localName, String qName) {
		String name = localName != null && localName.length() > 0 ? localName : qName;
		Matcher m = CARATTERE_CODIFICATO.matcher(name);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, String.valueOf((char) Integer.parseInt(m.group(1), 16)));
		m.appendTail(sb);
		return sb.toString();
	}

	private static final Pattern CARATTERE_CODIFICATO = Pattern.compile("_x([0-9A-Fa-f]{4})_");

	/**
	 * Per un oggetto il testo e' convertito nel tipo del campo dichiarato con quel nome; per una
	 * mappa (o un campo che non c'e') decidono l'attributo type e il nome della proprieta'. Se la
	 * conversione fallisce resta il testo.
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
		// liste e altri oggetti arrivano come JSON, come nei campi ArrayList di XmlParseUtil
		return new Gson().fromJson(v, field.getGenericType());
	}

	private Date parseDate(String v) throws Exception {
		return sdf.parse(v);
	}
}
