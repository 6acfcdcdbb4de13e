/*
 * Wraps the helper with string-built queries over any table, and each call opens a readable or
 * writable database first. Read calls convert rows from the shared cursor into plain Java objects
 * and then close the cursor, database and helper. Write calls leave the database open until
 * Dispose is called. Because the cursor and database are fields, calls on one instance must not
 * overlap.
 */
package com.telmero.iransound;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

public class DatabaseProvider {
	private DatabaseHelper helper;
	private SQLiteDatabase db;
	private Cursor cursor;

	public DatabaseProvider(Context context) {
		this.helper = new DatabaseHelper(context);
	}

	/**
	 * Any failure, including null input, prints the stack trace and yields 0.
	 */
	public static int ToInt(Object input) {
		try {
			return Integer.parseInt(input.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	public static float ToFloat(Object input) {
		try {
			return Float.parseFloat(input.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * 0 opens the database readable and 1 writable; any other value leaves db unchanged.
	 */
	private void MakeReady(int DbAsReadable0_DbAsWritable1) {
		if (DbAsReadable0_DbAsWritable1 == 0) db = helper.getReadableDatabase();
		else if (DbAsReadable0_DbAsWritable1 == 1) db = helper.getWritableDatabase();
	}

	/**
	 * Returns true only when the songs table has at least one row. Dispose runs even when the
	 * query throws.
	 */
	public boolean IsDBExists() {
		MakeReady(0);

		try {
			cursor = db.rawQuery("SELECT * FROM " + DatabaseHelper.SongsTable.TABLE_NAME, null);
			if (cursor == null) return false;
			return cursor.moveToFirst();
		} finally {
			Dispose();
		}
	}

	public void ExecuteSQL(String query) {
		MakeReady(1);
		db.execSQL(query);
	}

	public int Delete(String sTable, String where) {

		MakeReady(1);
		return db.delete(sTable, where, null);
	}

	/**
	 * values must be at least as long as columns, and every value is stored as text. The result is
	 * the new row id, or -1 on failure.
	 */
	public long Insert(String sTable, String[] columns, String[] values) {

		MakeReady(1);

		ContentValues content = new ContentValues(columns.length);
		for (int i = 0; i < columns.length; i++) content.put(columns[i], values[i]);

		return db.insert(sTable, null, content);
	}

	public int Update(String sTable, String[] columns, String[] values, String where) {

		// A null or empty column list, or null values, returns 0 without opening the database.
		if (columns == null || columns.length < 1 || values == null) return 0;

		MakeReady(1);

		ContentValues content = new ContentValues(columns.length);
		for (int i = 0; i < columns.length; i++) content.put(columns[i], values[i]);
		return db.update(sTable, content, where, null);
	}

	/**
	 * Update's count of changed rows decides the result. With 0 rows it inserts and returns the
	 * new row id; otherwise it returns the count, so two matching rows give 2.
	 */
	public long UpdateOrInsert(String sTable, String[] columns, String[] values, String where) {
		long id = Update(sTable, columns, values, where);
		if (id < 1) id = Insert(sTable, columns, values);
		return id;
	}

	public Object GetField(String sTable, String sColumn, String sWhere) {
		MakeReady(0);

		String sQuery = "SELECT " + sColumn + " FROM " + sTable + " WHERE " + sWhere;
		cursor = db.rawQuery(sQuery, null);

		try {
			// Only the first row's value is returned; with no match the result is null.
			if (cursor.moveToFirst()) return GetValue(sColumn);
			else return null;
		} finally {
			Dispose();
		}
	}

	public SparseArray<Object[]> GetRows(String sTable, String[] sColumns, String sWhere) {
		return GetRows(sTable, sColumns, sWhere, "", "", 0);
	}

	public SparseArray<Object[]> GetRows(String sTable, String[] sColumns, String sWhere, String sGroupBy, String sOrderBy, int nLimit) {
		MakeReady(0);

		String sFields = "";
		for (int i = 0; i < sColumns.length; i++) sFields += sColumns[i] + ",";
		// Removes the trailing comma, so sColumns must not be empty.
		sFields = sFields.substring(0, sFields.length() - 1);
		// Empty strings and a limit of 0 leave out their clauses. For example, table t, columns
		// {a,b}, order a and limit 5 give SELECT a,b FROM t ORDER BY a LIMIT 5.
		String sQuery = "SELECT " + sFields + " FROM " + sTable + (sWhere.length() > 0 ? (" WHERE " + sWhere) : "") +
				(sGroupBy.length() > 0 ? (" GROUP BY " + sGroupBy) : "") +
				(sOrderBy.length() > 0 ? (" ORDER BY " + sOrderBy) : "") +
				(nLimit > 0 ? (" LIMIT " + nLimit) : "");

		cursor = db.rawQuery(sQuery, null);
		cursor.moveToFirst();

		SparseArray<Object[]> arr = new SparseArray<Object[]>();

		Object[] sub;
		for (int h = 0; h < cursor.getCount(); h++) {
			sub = new Object[sColumns.length];

			for (int i = 0; i < sub.length; i++) sub[i] = GetValue(sColumns[i]);

			// Keys run 0, 1, 2… in row order because each row is appended at the current size.
			arr.append(arr.size(), sub);

			if (!cursor.moveToNext()) break;
		}

		Dispose();

		return arr;
	}

	private Object GetValue(String sColumn) {

		Object obj = null;

		int idx = cursor.getColumnIndexOrThrow(sColumn);

		switch (cursor.getType(idx)) {

			case Cursor.FIELD_TYPE_NULL:
				obj = null;
				break;
			// Integer columns come back as Integer and float columns as Float; the To* calls
			// reparse the boxed value's text.
			case Cursor.FIELD_TYPE_INTEGER:

				obj = cursor.getInt(idx);
				obj = ToInt(obj);

				break;
			case Cursor.FIELD_TYPE_FLOAT:
				obj = cursor.getFloat(idx);
				obj = ToFloat(obj);
				break;
			case Cursor.FIELD_TYPE_STRING:
				obj = cursor.getString(idx);
				break;
			case Cursor.FIELD_TYPE_BLOB:
				obj = cursor.getBlob(idx);
				break;
			default:
				obj = null;
				break;
		}

		return obj;
	}

	/**
	 * Each close is tried on its own, so a failure in one still lets the others run.
	 */
	public void Dispose() {
		try {
			if (cursor != null) cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			if (db != null) db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			if (helper != null) helper.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
