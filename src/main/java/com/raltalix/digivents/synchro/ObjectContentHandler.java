/*
 * Builds a list of objects of one given class from parsed content, setting each named property by
 * reflection on the field of the same name. addResultObject and getObject rely on createResultList
 * having run first, since the list starts as null.
 */
package com.raltalix.digivents.synchro;

import android.util.Log;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObjectContentHandler extends BaseContentHandler {
	private Class clazz;
	private List<Object> res=null;
	public ObjectContentHandler(Digivents app, Class c) {
		super(app);
		this.clazz=c;
	}

	@Override
	protected void createResultList() {
		res=new ArrayList<Object>();
	}

	@Override
	protected Object createNewObject() {
		try {
			// Needs an accessible no-argument constructor; any failure is rethrown unchecked.
			return clazz.newInstance();
		} catch (Exception e) {
			
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void  addResultObject(Object obj) {
		res.add(obj);
	}

	@Override
	protected void setProperty(Object obj, String name, Object value, String type,
                               String preview, String group, String invisible,
                               String titolo, String ordineLista, String label, String zoom, String fullWidth, String allineamento, String tipoOrdinamento, String sortOrder, String isTemplate) {
		try {
			// Only fields declared on the object's own class are found, not inherited ones; a
			// missing name or mismatched value type is swallowed by the catch.
			Field field=obj.getClass().getDeclaredField(name);
			boolean canio=field.isAccessible();
			field.setAccessible(true);
			field.set(obj, value);
			field.setAccessible(canio);
			// A DataOra value before year 2000 is only logged; the value stays set.
			if ((name.equalsIgnoreCase("DataOra")) && (Utility.dammiAnno((Date)value) < 2000)) {
				Log.e("DATA", value.toString());
			}
		} catch (Exception e) {
			return;
		}
		
	}

	public List<Object> getObject() {
		return res;
	}

}
