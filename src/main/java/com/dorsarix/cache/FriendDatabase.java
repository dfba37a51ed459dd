/*
 * Keeps friends as user JSON rows in a key-value SQLite database named "friends", keyed by the
 * "user_id" field, through one shared instance. Writes go through the base class's put, putJson or
 * transactional setJsons. Reads parse each stored value back into a User with DataParser.
 */
package com.dorsarix.cache;

import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.User;
import com.dorsarix.dataformat.DataFormat;
import com.dorsarix.dataparser.DataParser;

import java.util.ArrayList;
import java.util.List;

public class FriendDatabase extends KeyValueDatabase
{
	private static FriendDatabase mFriendDatabase = new FriendDatabase();
	
	public static FriendDatabase getFriendRecordDatabase()
	{
		return mFriendDatabase;
	}

	private FriendDatabase()
	{
		super("friends");
	}
	
	public synchronized void setFriends(JSONObject[] userJsonDatas)
	{
		setJsons(userJsonDatas);
	}
	
	public synchronized void putFriend(
			User user)
	{
		JSONObject json = DataFormat.formatUser(user);
		// Keyed by user.getId() rather than a JSON field, so this path stores the user even when
		// the formatted JSON has no "user_id".
		put(user.getId(), json.toJSONString());
	}
	
	public synchronized void putFriend(JSONObject userJsonData)
	{
		putJson(userJsonData);
	}

	public synchronized List<User> getFriends()
	{
		List<User> users;
		Cursor cursor = null;
		try
		{
			cursor = getValues();
			if(cursor != null)
			{
				users = new ArrayList<User>(cursor.getCount());
				while(cursor.moveToNext())
				{
					// Column 1 is the value column returned by getValues.
					users.add(DataParser.parserUser(JSONObject.parseObject(cursor.getString(1))));
				}
			}else
				users = new ArrayList<User>(0);
			return users;
		} catch (Exception e)
		{
			// Any read or parse failure drops the partial list, and an empty list is returned
			// below.
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		users = new ArrayList<User>(0);
		return users;
	}

	@Override
	protected boolean hasKeyFromJson(JSONObject json)
	{
		return json.containsKey("user_id");
	}
	
	@Override
	public synchronized void clear()
	{
		super.clear();
	}
	
	@Override
	protected long getKeyFromJson(JSONObject json)
	{
		return json.getLongValue("user_id");
	}
	
	public void deleteFriends(long id)
	{
		remove(id);
	}
}
