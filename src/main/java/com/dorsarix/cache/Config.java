/*
 * Persists app flags and cached objects in a private SharedPreferences file named by FILENAME,
 * reached through one shared instance. Every method reopens the preferences from WuliApplication
 * and writes with a synchronous commit, so a setter's value is stored before it returns and a
 * later getter sees it. Users and areas are kept as JSON text made by DataFormat and read back
 * through DataParser. Help screens are tracked as one string of '0'/'1' characters. Getters fall
 * back to fixed defaults when a key is absent, and clear drops only some of the keys.
 */
package com.dorsarix.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Areas;
import com.dorsarix.bean.User;
import com.dorsarix.dataformat.DataFormat;
import com.dorsarix.dataparser.DataParser;

public class Config
{
	/**
	 * Public key under which setUsed stores the app version current at that call; isUsed compares
	 * it with the value that com.dorsarix.util.Config.getConfigs reports under the same key.
	 */
	public static final String VERSION = "version";
	
	private static final String FILENAME = "config";
	
	private static final String FIELD_MILESTONE_CHANGED = "milestone_changed";
	
	private static final String FIELD_MILESTONE_UPDATETIME = "milestone_updatetime";
	
	private static final String FIELD_CURRENTUSER = "currentUser";

	private static final String FIELD_RECORD_CHANGED = "record_changed";

	private static final String FIELD_USED = "used";
	
	private static final String FIELD_HAS_PUB = "has_pub_record";
	
	private static final String FIELD_HAS_POP_BABY_INFO_SETTNG_DIALOG = "pop_babyinfo_setting_dialog";
	
	private static final String FIELD_SHARE_TO_SINA_WEIBO = "share_to_sina";
	
	private static final String FIELD_SHARE_TO_QZONE = "share_to_qzone";

	private static final String FIELD_ACTIVIED = "activited";
	
	private static final String FIELD_USER_AREA = "user_area";
	
	private static final String FIELD_AREAS = "areas";
	
	/**
	 * Key for a string of '0'/'1' characters, one per help type, read by isHelpShowed and written
	 * by setHelpShowed.
	 */
	private static final String FIELD_HELP = "help";
	
	/**
	 * Created eagerly when the class loads; the private constructor keeps callers on getInstance.
	 */
	private static final Config mInstance = new Config();
	
	private Config()
	{
	}
	
	public static Config getInstance()
	{
		return Config.mInstance;
	}
	
	/**
	 * Removes the listed keys in one commit. FIELD_USED, VERSION, FIELD_AREAS and FIELD_HELP are
	 * not removed, so the used flag, the cached areas and help progress survive a clear.
	 */
	public void clear()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		
		editor.remove(Config.FIELD_CURRENTUSER);
		editor.remove(Config.FIELD_MILESTONE_CHANGED);
		editor.remove(Config.FIELD_MILESTONE_UPDATETIME);
		editor.remove(Config.FIELD_RECORD_CHANGED);
		editor.remove(Config.FIELD_ACTIVIED);
		editor.remove(Config.FIELD_HAS_PUB);
		editor.remove(Config.FIELD_HAS_POP_BABY_INFO_SETTNG_DIALOG);
		editor.remove(Config.FIELD_SHARE_TO_QZONE);
		editor.remove(Config.FIELD_SHARE_TO_SINA_WEIBO);
		editor.remove(Config.FIELD_USER_AREA);
		
		editor.commit();
	}
	
	public void setAreas(String areas)
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		// A null or empty string removes the key instead of storing it, so getAreas then returns
		// null.
		if (!TextUtils.isEmpty(areas))
			editor.putString(Config.FIELD_AREAS, areas);
		else
			editor.remove(Config.FIELD_AREAS);
		editor.commit();
	}
	
	public Areas getAreas()
	{
		Areas area = null;
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);

		// Returns null when the key is absent, when its value is empty, or when parsing throws;
		// parse exceptions are swallowed rather than passed on.
		if (sps.contains(Config.FIELD_AREAS))
		{
			String data = sps.getString(Config.FIELD_AREAS, null);
			if (!TextUtils.isEmpty(data))
			{
				try
				{
					area = DataParser.parserAreas(JSONObject.parseObject(data));
				}catch(Exception ex){}
			}
		}
		
		return area;
	}
	
	public boolean isHelpShowed(int type)
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		String str = sps.getString(Config.FIELD_HELP, null);
		// type indexes one character of the stored string. A missing string, or an index at or
		// past its end, counts as not shown. type must be non-negative, since charAt runs whenever
		// the length check passes.
		if(str != null && str.length() > type && str.charAt(type) == '1')
			return true;
		else
			return false;
	}
	
	public void setHelpShowed(int type)
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		// With no stored string the default holds six '0's, so at first only types 0 to 5 can be
		// set; for example setHelpShowed(2) stores "001000". A type at or past the string's length
		// writes nothing.
		String str = sps.getString(Config.FIELD_HELP, "000000");
		if(str.length() > type)
		{
			char[] array = str.toCharArray();
			array[type] = '1';
			String str1 = new String(array);
			Editor editor = sps.edit();
			editor.putString(Config.FIELD_HELP, str1);
			editor.commit();
		}
	}
	
	public void setIfShareToSinaWeibo(boolean share)
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		editor.putBoolean(Config.FIELD_SHARE_TO_SINA_WEIBO, share);
		editor.commit();
	}
	
	public boolean isShareToSinaWeibo()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		// False until setIfShareToSinaWeibo stores a choice; clear removes the key and brings back
		// this default.
		return sps.getBoolean(Config.FIELD_SHARE_TO_SINA_WEIBO, false);
	}
	
	public void setIfShareToQzone(boolean share)
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		editor.putBoolean(Config.FIELD_SHARE_TO_QZONE, share);
		editor.commit();
	}
	
	public boolean isShareToQzone()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		return sps.getBoolean(Config.FIELD_SHARE_TO_QZONE, false);
	}
	
	public boolean isUsed()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		String old_version = sps.getString(Config.VERSION,"0.0.0.0");
		Object curver = com.dorsarix.util.Config.getConfigs(WuliApplication.getInstance()).get(Config.VERSION);
		if(old_version.equals(curver))
			return sps.getBoolean(Config.FIELD_USED, false);
		else
			return false;
	}
	
	public void setUsed()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		
		// The flag and the current version go into one commit, so isUsed sees them together.
		editor.putBoolean(Config.FIELD_USED, true);
		String curver = (String)com.dorsarix.util.Config.getConfigs(WuliApplication.getInstance()).get(Config.VERSION);
		editor.putString(Config.VERSION, curver);
		
		editor.commit();
	}
	
	public boolean isPubRecord()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		// False until setHasPub runs; there is no setter that turns it back off except clear.
		return sps.getBoolean(Config.FIELD_HAS_PUB, false);
	}
	
	public boolean isSettingBabyInfo()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		return sps.getBoolean(Config.FIELD_HAS_POP_BABY_INFO_SETTNG_DIALOG, false);
	}
	
	public void setSettingBabyInfo()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		
		editor.putBoolean(Config.FIELD_HAS_POP_BABY_INFO_SETTNG_DIALOG, true);
		
		editor.commit();
	}
	
	public boolean isRecordChanged()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		return sps.getBoolean(Config.FIELD_RECORD_CHANGED, false);
	}
	
	public void setHasPub()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		
		editor.putBoolean(Config.FIELD_HAS_PUB, true);
		
		editor.commit();
	}
	
	public void setRecordChanged(boolean changed)
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		
		editor.putBoolean(Config.FIELD_RECORD_CHANGED, changed);
		
		editor.commit();
	}
	
	public void setCurrentUser(User user)
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		
		if(user != null)
			editor.putString(Config.FIELD_CURRENTUSER, DataFormat.formatUser(user).toJSONString());
		else
			editor.remove(Config.FIELD_CURRENTUSER);
		editor.commit();
	}
	
	public User getCurrentUser()
	{
		User user = null;
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		// Same fallback as getAreas: absent, empty or unparsable data gives null.
		if(sps.contains(Config.FIELD_CURRENTUSER))
		{
			String data = sps.getString(Config.FIELD_CURRENTUSER, null);
			if(!TextUtils.isEmpty(data))
			{
				try
				{
					user = DataParser.parserUser(JSONObject.parseObject(data));
				}catch(Exception ex){}
			}
		}
		
		return user;
	}
	
	public void setMilestoneChanged()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		
		editor.putBoolean(Config.FIELD_MILESTONE_CHANGED, true);
		
		editor.commit();
	}
	
	public void setMilestoneUpdated()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		
		// Clears the changed flag and stamps the time in one commit, so getMilestoneUpdateTime
		// reports when isMilestoneChanged was last reset.
		editor.putBoolean(Config.FIELD_MILESTONE_CHANGED, false);
		editor.putLong(Config.FIELD_MILESTONE_UPDATETIME, System.currentTimeMillis());
		
		editor.commit();
	}
	
	public boolean isMilestoneChanged()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install, or one after clear, reports milestones as changed
		// until setMilestoneUpdated runs.
		return sps.getBoolean(Config.FIELD_MILESTONE_CHANGED, true);
	}
	
	public long getMilestoneUpdateTime()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		// Returns 0 when setMilestoneUpdated has never run or after clear.
		return sps.getLong(Config.FIELD_MILESTONE_UPDATETIME, 0);
	}
	
	public boolean isActivited()
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		// False by default; clear removes the key, which brings back this default.
		return sps.getBoolean(Config.FIELD_ACTIVIED, false);
	}
	
	public void setActivited(boolean activited)
	{
		SharedPreferences sps = WuliApplication.getInstance().getSharedPreferences(
				Config.FILENAME, Context.MODE_PRIVATE);
		Editor editor = sps.edit();
		
		editor.putBoolean(Config.FIELD_ACTIVIED, activited);
		
		editor.commit();
	}
}
