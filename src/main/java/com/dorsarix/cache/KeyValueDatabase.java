/*
 * Base for small SQLite stores that hold JSON text against a numeric key in one table, with one
 * database file per name. Subclasses name the JSON field that supplies the key, and putJson skips
 * objects without it. The database is opened lazily and reused. The package-level transaction
 * methods let subclasses replace all contents in one step.
 */
package com.dorsarix.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;

abstract class KeyValueDatabase
{
	private class KeyValueDatabaseOpenHelper extends SQLiteOpenHelper
	{

		public KeyValueDatabaseOpenHelper(String databaseName)
		{
			// Schema version is fixed at 1, and onUpgrade does nothing.
			super(WuliApplication.getInstance(), databaseName, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// The key column is a plain integer with no uniqueness constraint declared.
			String CREATE_TABLE = "create table " + KeyValueDatabase.TABLE_NAME + "("
					+ KeyValueDatabase.FIELD_KEY_NAME + " integer,"
					+ KeyValueDatabase.FIELD_VALUE_NAME + " text);";

			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

	}

	private final static String TABLE_NAME = "keyValues";
	private final static String FIELD_KEY_NAME = "key";
	private final static String FIELD_VALUE_NAME = "value";

	private SQLiteDatabase mDatabase;
	private String mDatabaseName;

	public KeyValueDatabase(String databaseName)
	{
		mDatabaseName = databaseName;
	}

	private SQLiteDatabase getDatabase()
	{
		// Reuses the open handle; a handle that is closed or was never opened is replaced by a
		// fresh writable database.
		if (mDatabase != null && mDatabase.isOpen())
			return mDatabase;
		else
		{
			KeyValueDatabaseOpenHelper helper = new KeyValueDatabaseOpenHelper(
					mDatabaseName);
			mDatabase = helper.getWritableDatabase();
			return mDatabase;
		}
	}
	
	void beginTransaction()
	{
		getDatabase().beginTransaction();
	}
	
	void setTransactionSuccessful()
	{
		getDatabase().setTransactionSuccessful();
	}
	
	void endTransaction()
	{
		getDatabase().endTransaction();
	}

	/**
	 * The clear and the inserts share one transaction. If any step throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls back, which leaves the previous
	 * contents.
	 */
	void setJsons(JSONObject[] jsons)
	{
		try
		{
			beginTransaction();
			clear();
			putJsons(jsons);
			setTransactionSuccessful();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			endTransaction();
		}
	}

	void putJsons(JSONObject[] jsons)
	{
		for (JSONObject obj : jsons)
		{
			putJson(obj);
		}
	}

	void putJson(JSONObject json)
	{
		if (hasKeyFromJson(json))
		{
			long userId = getKeyFromJson(json);
			put(userId, json.toJSONString());
		}
	}
	
	/**
	 * Rewrites only the value of rows matching the key and returns false when none match; it never
	 * inserts.
	 */
	boolean updateJson(long id, JSONObject json)
	{
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues(1);
		values.put(FIELD_VALUE_NAME, json.toJSONString());
		int rowcount = database.update(KeyValueDatabase.TABLE_NAME, values,
				FIELD_KEY_NAME + "=" + id, null);
		return rowcount > 0;
	}

	void put(long key, String value)
	{
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues(2);
		values.put(FIELD_KEY_NAME, key);
		values.put(FIELD_VALUE_NAME, value);
		int rowcount = database.update(KeyValueDatabase.TABLE_NAME, values,
				FIELD_KEY_NAME + "=?", new String[] { String.valueOf(key) });
		if (rowcount == 0)
			database.insert(KeyValueDatabase.TABLE_NAME, null, values);
	}
	
	boolean remove(long key)
	{
		SQLiteDatabase database = getDatabase();
		int result = database.delete(KeyValueDatabase.TABLE_NAME, FIELD_KEY_NAME+"="+key, null);
		return result > 0;
	}

	protected void clear()
	{
		SQLiteDatabase database = getDatabase();
		database.delete(KeyValueDatabase.TABLE_NAME, null, null);
	}

	/**
	 * Returns every row with the key in column 0 and the value in column 1, with no ordering
	 * requested; the caller must close the cursor.
	 */
	Cursor getValues()
	{
		SQLiteDatabase database = getDatabase();
		Cursor cursor = database.query(KeyValueDatabase.TABLE_NAME,
				new String[] { FIELD_KEY_NAME, FIELD_VALUE_NAME }, null, null, null, null,
				null);
		return cursor;
	}

	/**
	 * Subclasses report whether the JSON carries their key field and read it as a long; putJson
	 * calls these two in that order.
	 */
	protected abstract boolean hasKeyFromJson(JSONObject json);

	protected abstract long getKeyFromJson(JSONObject json);
}
