/*
 * SQLiteOpenHelper whose database file lives in a database folder under the app storage path. It
 * does this by passing an absolute path in place of a plain name.
 */
package com.dorsarix.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorsarix.util.SysUtil;

import java.io.File;

/**
 * 数据库放在应用存储目录（SysUtil.getAppStoragePath()）的 database 下的 SQLiteOpenHelper
 */
public abstract class SDCardSQLiteOpenHelper extends SQLiteOpenHelper {

	public SDCardSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// The folder is created inside the super call's argument because super must be the first
		// statement. This way the folder exists before SQLiteOpenHelper can open the file.
		super(context, databaseFile(name).getAbsolutePath(), factory, version);
	}

	/** 数据库文件，其目录不存在时先建好 */
	private static File databaseFile(String name) {
		File dir = new File(SysUtil.getAppStoragePath(), "database");
		// mkdirs returns false when the folder already exists; either way the file path is built.
		dir.mkdirs();
		return new File(dir, name);
	}
}
