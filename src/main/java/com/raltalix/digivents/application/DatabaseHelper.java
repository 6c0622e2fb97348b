/*
 * Wraps an ORMLite SQLite open helper around one database file per event. Creation and upgrade
 * only notify the registered EventHandlers; the helper makes no tables there itself. Instead, add,
 * addAll and update create a class's table on demand, and reads return empty results or zero while
 * a table is missing. Table names come from the @DatabaseTable annotation or else the lower-cased
 * simple class name, through tableNameOf. Raw queries hand each row to a FetchResultHandler as
 * ContentValues.
 */
package com.raltalix.digivents.application;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.raltalix.digivents.Digivents;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Passed to the superclass; raising it makes SQLite call onUpgrade with the stored and new
	 * versions, which handlers can compare with the DB_VERSION constants.
	 */
	private static final int DB_CURRENT_VERSION = 4;
	public static final int DB_VERSION_1 = 1;
	public static final int DB_VERSION_2 = 2;
	public static final int DB_VERSION_3 = 3;
	public static final int DB_VERSION_4 = 4;

	/**
	 * Created by the first registerHandler call. Handlers registered after the database was first
	 * opened miss that opening's onCreate or onUpgrade.
	 */
	private List<EventHandler> databaseHandlers;

	public DatabaseHelper(Digivents digivents) {
		// Event 7, for example, uses the file "STORAGE_7.DB".
		super(digivents, "STORAGE_" + digivents.getApplicationData().ID_EVENTO() + ".DB", null,
				DB_CURRENT_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Without handlers a new database starts empty, and tables appear only through add, addAll
		// or update.
		if (databaseHandlers != null) {
			for (EventHandler eh : databaseHandlers) {
				eh.onDbCreate();
			}
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

		if (databaseHandlers != null) {
			for (EventHandler eh : databaseHandlers) {
				eh.onDbUpgrade(database, oldVersion, newVersion);
			}
		}

	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
	}

	public <T> List<T> getAll(Class<T> clazz) throws SQLException, NoSuchFieldException {
		return select(clazz, null);
	}

	public <T> List<T> find(Class<T> type, Map<String, Object> params) throws SQLException,
			NoSuchFieldException {
		return select(type, params);
	}

	public <T> T findFirst(Class<T> type, Map<String, Object> params) throws SQLException,
			NoSuchFieldException {
		List<T> findRes = select(type, params);
		// Returns the first row in the order the query returned them, or null when there are none.
		return findRes.isEmpty() == false ? findRes.get(0) : null;
	}

	private <T> List<T> select(Class<T> type, Map<String, Object> params) throws SQLException,
			NoSuchFieldException {

		List<T> list;
		// A missing table yields an empty list instead of a query error.
		if (tableExists(type, null) == false) {
			list = new ArrayList<T>();
		} else {
			Dao<T, ?> dao = getDao(type);

			if (params != null) {
				Set<String> fields = params.keySet();
				Map<String, Object> findDbParams = new HashMap<String, Object>();
				for (String fieldName : fields) {
					// Keys are Java field names of the class itself. getDeclaredField does not see
					// inherited fields and throws NoSuchFieldException for unknown names; fields
					// without @DatabaseField are left out of the filter.
					Field field = type.getDeclaredField(fieldName);
					DatabaseField dbField = field.getAnnotation(DatabaseField.class);
					if (dbField != null) {
						// An empty columnName means ORMLite's default, so the field name is used.
						// For example, field "nome" with columnName "NOME_COL" filters on
						// NOME_COL.
						if (!dbField.columnName().isEmpty()) {
							findDbParams.put(dbField.columnName(), params.get(fieldName));
						} else {
							findDbParams.put(fieldName, params.get(fieldName));
						}
					}
				}
				list = dao.queryForFieldValues(findDbParams);
			} else {
				list = dao.queryForAll();
			}
		}

		return list;
	}

	public <T> void addAll(Class<T> clazz, List<T> items) throws SQLException {
		// Creating the table first lets inserts succeed on a fresh database.
		TableUtils.createTableIfNotExists(getConnectionSource(), clazz);
		Dao<T, ?> dao = getDao(clazz);
		dao.create(items);
	}

	public <T> boolean add(T item) throws SQLException {
		@SuppressWarnings("unchecked")
		Class<T> clazz = (Class<T>) item.getClass();
		TableUtils.createTableIfNotExists(getConnectionSource(), clazz);
		Dao<T, ?> dao = getDao(clazz);
		// True when at least one row was written.
		return dao.create(item) > 0 ? true : false;
	}

	public <T> boolean update(T item) throws SQLException {
		@SuppressWarnings("unchecked")
		Class<T> clazz = (Class<T>) item.getClass();
		TableUtils.createTableIfNotExists(getConnectionSource(), clazz);
		Dao<T, ?> dao = getDao(clazz);
		return dao.update(item) > 0 ? true : false;
	}

	public <T> boolean delete(T item) throws SQLException {
		@SuppressWarnings("unchecked")
		Class<T> clazz = (Class<T>) item.getClass();
		boolean result = true;
		// With no table there is nothing to delete, and the result stays true.
		if (tableExists(clazz, null)) {
			Dao<T, ?> dao = getDao(clazz);
			result = dao.delete(item) > 0 ? true : false;
		}
		return result;
	}

	public <T> boolean deleteAllItems(Class<T> clazz, List<T> items) throws SQLException {
		boolean result = true;
		// Stops at the first item that deletes no row; earlier deletions remain.
		for (T item : items) {
			if (!delete(item)) {
				result = false;
				break;
			}
		}
		return result;
	}

	public <T> boolean deleteAll(Class<T> clazz) throws SQLException {
		boolean result = true;

		// Removes rows with raw SQL and keeps the table; a missing table counts as success.
		if (tableExists(clazz, null)) {
			DatabaseTable dbTable = clazz.getAnnotation(DatabaseTable.class);
			if (dbTable != null) {
				SQLiteDatabase db = this.getWritableDatabase();
				db.execSQL("delete from " + tableNameOf(clazz, dbTable));
			} else
				result = false;
		}

		return result;
	}

	public <T> int getCount(Class<T> clazz) {
		int count = 0;
		// Gives 0 when the table is missing or the class has no @DatabaseTable.
		if (tableExists(clazz, null)) {
			DatabaseTable dbTable = clazz.getAnnotation(DatabaseTable.class);
			if (dbTable != null) {
				SQLiteDatabase db = this.getReadableDatabase();
				Cursor c = null;
				try {
					c = db.rawQuery("select count(*) from " + tableNameOf(clazz, dbTable), null);
					if (c.moveToFirst()) {
						count = c.getInt(0);
					}
				} finally {
					if (c != null)
						c.close();
				}
			}
		}

		return count;
	}

	public void dropAllTables() {

		// Lists every table in the schema; SQLite does not allow dropping its own sqlite_sequence,
		// so that one is skipped.
		String command = "select name from sqlite_master where type='table'";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery(command, null);
			if (c.moveToFirst()) {
				do {
					String tableName = c.getString(0);
					// Inside do-while, continue jumps to the moveToNext test, so the loop goes on
					// with the next name.
					if (tableName.equalsIgnoreCase("sqlite_sequence"))
						continue;

					command = "drop table if exists " + tableName + ";";
					db.execSQL(command);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}

	}

	public <T> boolean tableExists(Class<T> clazz, @Nullable SQLiteDatabase database) {
		boolean found = false;
		DatabaseTable dbTable = clazz.getAnnotation(DatabaseTable.class);
		if (dbTable != null) {
			String command = "select count(*) from sqlite_master where type='table' and name='"
					+ tableNameOf(clazz, dbTable) + "'";

			SQLiteDatabase db;
			if (database == null)
				db = this.getReadableDatabase();
			else
				db = database;
			Cursor c = null;
			try {
				c = db.rawQuery(command, null);
				if (c.moveToFirst()) {
					found = c.getInt(0) > 0 ? true : false;
				}
			} finally {
				if (c != null)
					c.close();
			}
		}

		return found;
	}

	public <T> void dropTable(Class<T> clazz) throws SQLException {
		// The true argument tells ORMLite to ignore errors from the drop.
		TableUtils.dropTable(getConnectionSource(), clazz, true);
	}

	private static String tableNameOf(Class<?> clazz, DatabaseTable dbTable) {
		// Without an explicit name, class TipoOggetto maps to "tipooggetto". Locale.ENGLISH keeps
		// the lower-casing the same on every device locale.
		if (!dbTable.tableName().isEmpty()) {
			return dbTable.tableName();
		}
		return clazz.getSimpleName().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Executes a query and feed the results to the {@link FetchResultHandler}.
	 * 
	 * @param handler
	 * @param query
	 * @param params
	 */
	public void executeQuery(FetchResultHandler handler, String query, String... params) {
		if (handler != null) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = null;
			try {
				// The params bind in order to the "?" placeholders in the query.
				c = db.rawQuery(query, params);
				if (c.moveToFirst()) {
					// One ContentValues is refilled and cleared for each row, so a handler must
					// copy whatever it keeps beyond fetchRow.
					ContentValues values = new ContentValues();
					do {
						DatabaseUtils.cursorRowToContentValues(c, values);
						handler.fetchRow(values);
						values.clear();
					} while (c.moveToNext());
				}
			} finally {
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Executes a scalar query and returns the scalar value as Object
	 * 
	 * @param query
	 * @param params
	 * @return the scalar value as Object, null if the query returns no results.
	 */
	public Object executeScalar(String query, String... params) {
		Object value = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery(query, params);
			if (c.moveToFirst()) {
				ContentValues values = new ContentValues();
				String[] columns = c.getColumnNames();
				DatabaseUtils.cursorRowToContentValues(c, values);
				// Only the first column of the first row is read; any other rows are ignored.
				value = values.get(columns[0]);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return value;
	}

	/**
	 * Executes a full select (without where clauses) and feed the data to the
	 * {@link FetchResultHandler}
	 * 
	 * @param handler
	 * @param database
	 * @param clazz
	 * @throws SQLException
	 */
	public <T> void rawSelectAll(FetchResultHandler handler, @Nullable SQLiteDatabase database,
			Class<T> clazz) throws SQLException {
		DatabaseTable dbTable = clazz.getAnnotation(DatabaseTable.class);
		if (dbTable != null) {
			String query = "select * from " + tableNameOf(clazz, dbTable);

			SQLiteDatabase db;
			if (database == null)
				db = this.getReadableDatabase();
			else
				db = database;

			Cursor c = null;
			try {
				c = db.rawQuery(query, null);
				if (c.moveToFirst()) {
					ContentValues values = new ContentValues();
					do {
						DatabaseUtils.cursorRowToContentValues(c, values);
						handler.fetchRow(values);
						values.clear();
					} while (c.moveToNext());
				}
			} finally {
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Registers a {@link EventHandler} handler to intercept database operations.
	 * 
	 * @param databaseHandler
	 */
	public void registerHandler(EventHandler databaseHandler) {
		if (databaseHandlers == null) {
			databaseHandlers = new ArrayList<DatabaseHelper.EventHandler>();
		}
		// Adding the same handler twice makes it run twice per event, and each unregisterHandler
		// call removes only one occurrence.
		databaseHandlers.add(databaseHandler);
	}

	/**
	 * Unregisters an already registered {@link EventHandler}.
	 * 
	 * @param databaseHandler
	 */
	public void unregisterHandler(EventHandler databaseHandler) {
		if (databaseHandlers != null) {
			databaseHandlers.remove(databaseHandler);
		}
	}

	/**
	 * A handler to be called by the {@link DatabaseHelper} for database specific
	 * operations.
	 * 
	 */
	public interface EventHandler {

		/**
		 * Called when onCreate is called on the database.
		 */
		public void onDbCreate();

		/**
		 * Called when onUpgrade is called on the database.
		 */
		public void onDbUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
	}

	/**
	 * Handler for fetching raw data from the Database.
	 * 
	 */
	public interface FetchResultHandler {

		/**
		 * Called by {@link DatabaseHelper} when a new row becomes available.
		 * 
		 * @param rowContent
		 */
		public void fetchRow(ContentValues rowContent);
	}

}
