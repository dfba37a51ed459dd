/*
 * Serves contact lookups from an in-memory SQLite database. install registers the provider with
 * Robolectric, and onCreate builds the three tables. add fills them through the returned instance,
 * and query picks a table from the URI and runs the caller's projection, selection, arguments and
 * sort on it.
 */
package com.dorsarix.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * 测试用的手机通讯录：注册为 com.android.contacts，联系人、电话、邮箱三张表用 ContactsContract 的列名（邮箱的 data4 是它的显示名），
 * 应用的查询条件（如 contact_id = 3 AND data2=2）照原样执行
 */
public class AddressBook extends ContentProvider {
	/**
	 * Null until onCreate runs, which install triggers.
	 */
	private SQLiteDatabase mDb;

	public static AddressBook install() {
		// Robolectric creates the provider, calls onCreate and registers it, so add on the
		// returned instance fills the tables the app's resolver queries reach.
		return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each install starts with empty tables.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("create table contacts (_id integer primary key, display_name text, has_phone_number integer)");
		mDb.execSQL("create table phones (contact_id integer, display_name text, data1 text, data2 integer)");
		mDb.execSQL("create table emails (contact_id integer, display_name text, data1 text, data4 text)");
		return true;
	}

	/** 加一个联系人，手机号或邮箱可为 null */
	public AddressBook add(String name, String mobile, String email) {
		ContentValues c = new ContentValues();
		c.put("display_name", name);
		c.put("has_phone_number", mobile != null ? 1 : 0);
		// The integer primary key makes insert return the new _id, which links this contact's
		// phone and email rows through contact_id.
		long id = mDb.insert("contacts", null, c);
		// The phones and emails tables lack this column; display_name stays in the values, so
		// those rows carry the contact's name too.
		c.remove("has_phone_number");
		c.put("contact_id", id);
		if (mobile != null) {
			c.put("data1", mobile);
			c.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			mDb.insert("phones", null, c);
			// emails has no data2 column; data1 is overwritten with the address next.
			c.remove("data2");
		}
		if (email != null) {
			c.put("data1", email);
			// For add("A", null, "a@b") the emails row becomes (id, "A", "a@b", "A") and no phones
			// row is written.
			c.put("data4", name);
			mDb.insert("emails", null, c);
		}
		return this;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// Uri.equals compares the whole URI string; any other URI, including the plain contacts
		// one, reads the contacts table.
		String table = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? "phones"
				: uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? "emails" : "contacts";
		return mDb.query(table, projection, selection, args, null, null, sort);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Resolver writes change nothing; rows come only from add.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
