package com.raltalix.digivents.synchro;

import com.raltalix.digivents.Digivents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One map per record, with the keys in the XML's order. A property's attributes become keys
 * "nome@@attributo": the flags (preview, invisible, titolo, ordineLista, zoom, fullWidth,
 * isTemplate) are Boolean.TRUE and are there only when true, because the screens look at
 * whether they are present; the others are strings.
 */
public class MapContentHandler extends BaseContentHandler {
	private List<Map<String, Object>> res = null;

	public MapContentHandler(Digivents app) {
		super(app);
	}

	@Override
	protected void createResultList() {
		res = new ArrayList<Map<String, Object>>();
	}

	@Override
	protected Object createNewObject() {
		return new PositionPreserveMap<String, Object>();
	}

	@Override
	protected void addResultObject(Object obj) {
		res.add((Map<String, Object>) obj);
	}

	@Override
	protected void setProperty(Object obj, String name, Object value, String type,
							   String preview, String group, String invisible,
							   String titolo, String ordineLista, String label, String zoom, String fullWidth, String allineamento, String tipoOrdinamento, String sortOrder, String isTemplate) {
		Map<String, Object> map = (Map<String, Object>) obj;
		map.put(name, value);
		putTesto(map, name, "type", type);
		putFlag(map, name, "preview", preview);
		putTesto(map, name, "group", group);
		putFlag(map, name, "invisible", invisible);
		putFlag(map, name, "titolo", titolo);
		putFlag(map, name, "ordineLista", ordineLista);
		putTesto(map, name, "label", label);
		putFlag(map, name, "zoom", zoom);
		putFlag(map, name, "fullWidth", fullWidth);
		putTesto(map, name, "allineamento", allineamento);
		putTesto(map, name, "tipoOrdinamento", tipoOrdinamento);
		putTesto(map, name, "sortOrder", sortOrder);
		putFlag(map, name, "isTemplate", isTemplate);
	}

	private static void putTesto(Map<String, Object> map, String name, String attributo, String valore) {
		if (valore != null)
			map.put(name + "@@" + attributo, valore);
	}

	private static void putFlag(Map<String, Object> map, String name, String attributo, String valore) {
		if (Boolean.parseBoolean(valore))
			map.put(name + "@@" + attributo, Boolean.TRUE);
	}

	/**
	 * Null until the parse has started.
	 */
	public List<Map<String, Object>> getMap() {
		return res;
	}
}
