/*
 * Runs a SQL script from the app assets against the given database and treats each non-empty line
 * as one statement, so every statement must fit on a single line. An SQL or I/O error is printed
 * and stops the remaining lines, while statements already run stay applied.
 */
package com.dorsarix.cache;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorsarix.WuliApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class DatabaseUtil
{
	public static void execSqlFromAssetFile(SQLiteDatabase db, String filename)
	{
		InputStream inputStream = null;
		try
		{
			inputStream = WuliApplication.getInstance().getAssets().open(filename);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream));
			String sqlUpdate = null;
			while ((sqlUpdate = bufferedReader.readLine()) != null)
			{
				if (!TextUtils.isEmpty(sqlUpdate))
				{
					db.execSQL(sqlUpdate);
				}
			}
			bufferedReader.close();
			inputStream.close();
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
