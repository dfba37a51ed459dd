/*
 * Stores records as JSON rows keyed by "record_id" in two separate key-value databases, one for
 * home and one for personal home, each a shared instance with the same schema. Records are
 * formatted with DataFormat on write and parsed with DataParser on read. Public methods are
 * synchronized on the instance, so bulk replaces and reads on one database don't interleave.
 */
package com.dorsarix.cache;

import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean._Record;
import com.dorsarix.dataformat.DataFormat;
import com.dorsarix.dataparser.DataParser;

public final class RecordDatabase extends KeyValueDatabase
{
	private static RecordDatabase mHomeRecordDatabase = new RecordDatabase("home_records");

	private static RecordDatabase mPersonalHomeRecordDatabase = new RecordDatabase("personal_home_records");
	
	public static RecordDatabase getHomeRecordDatabase()
	{
		return mHomeRecordDatabase;
	}

	public static RecordDatabase getPersonalHomeRecordDatabase()
	{
		return mPersonalHomeRecordDatabase;
	}

	private RecordDatabase(String dbName)
	{
		super(dbName);
	}
	
	public synchronized void setRecords(JSONObject[] recordJsonDatas)
	{
		setJsons(recordJsonDatas);
	}

	@Override
	public synchronized void clear()
	{
		super.clear();
	}
	
	/**
	 * Formats each record and passes it through putJson, so a record whose JSON has no "record_id"
	 * is skipped. A failure rolls the whole replacement back and keeps the old rows.
	 */
	public synchronized void setRecords(_Record[] records)
	{
		try
		{
			beginTransaction();
			clear();
			for(int i=0;i<records.length;i++)
			{
				putJson(DataFormat.formatRecord(records[i]));
			}
			setTransactionSuccessful();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			endTransaction();
		}
	}

	public synchronized void putRecord(_Record record)
	{
		JSONObject json = DataFormat.formatRecord(record);
		// Keyed by getRecordID directly, without checking the JSON for "record_id".
		put(record.getRecordID(), json.toJSONString());
	}

	public synchronized void putRecord(JSONObject recordJsonData)
	{
		putJson(recordJsonData);
	}
	
	public synchronized boolean updateRecord(_Record record)
	{
		// Returns false when no stored row has this record's id; it does not insert.
		return updateJson(record.getRecordID(), DataFormat.formatRecord(record));
	}
	
	public synchronized boolean deleteRecord(long recordId)
	{
		return remove(recordId);
	}

	public synchronized _Record[] getRecords()
	{
		_Record[] records;
		Cursor cursor = null;
		try
		{
			cursor = getValues();
			if (cursor != null)
			{
				// The array is sized from the row count before parsing. Any parse failure returns
				// an empty array instead of a partial one.
				records = new _Record[cursor.getCount()];
				int index = 0;
				while (cursor.moveToNext())
				{
					records[index] = DataParser.parserRecord(JSONObject
							.parseObject(cursor.getString(1)));
					index++;
				}
			} else
				records = new _Record[0];
			return records;
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		records = new _Record[0];
		return records;
	}

	@Override
	protected boolean hasKeyFromJson(JSONObject json)
	{
		return json.containsKey("record_id");
	}

	@Override
	protected long getKeyFromJson(JSONObject json)
	{
		return json.getLongValue("record_id");
	}
}
