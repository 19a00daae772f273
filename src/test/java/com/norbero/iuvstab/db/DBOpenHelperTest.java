/*
 * Checks DBOpenHelper's upgrade from version 5 to version 8. It builds an old database file by
 * hand, opens it through the helper and reads the result back with raw SQL.
 */
package com.norbero.iuvstab.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBOpenHelperTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Makes a database file at the given version, running the given SQL. */
	private String oldDb(int version, String... sql) {
		// Same file name on every run; it is deleted first so an earlier run's file cannot leak
		// in.
		File f = ctx.getDatabasePath("equipment.db");
		f.getParentFile().mkdirs();
		f.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		// Every old database gets these two tables, since the upgrade alters them and the test
		// checks channelinfo's new favorite column.
		db.execSQL("create table channelinfo(devicename TEXT, channel int, name TEXT)");
		db.execSQL("create table videos(devicename TEXT, channel int, videoname TEXT)");
		for (String s : sql) {
			db.execSQL(s);
		}
		// A user_version of 5 is what makes the helper run its upgrade path when it is opened at
		// 8.
		db.setVersion(version);
		db.close();
		return f.getPath();
	}

	private static List<String> columns(SQLiteDatabase db, String table) {
		List<String> names = new ArrayList<String>();
		Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
		while (c.moveToNext()) {
			names.add(c.getString(1));
		}
		c.close();
		return names;
	}

	/**
	 * Joins the first row's values with |; getString of an SQL NULL is null, which the builder
	 * writes as "null", while '' leaves an empty field.
	 */
	private static String row(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		assertTrue(c.moveToFirst());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < c.getColumnCount(); i++) {
			sb.append(i == 0 ? "" : "|").append(c.getString(i));
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void upgradeFromVersion5RebuildsDvrUsrWithRenumberedIds() {
		// The ids 3 and 7 leave a gap, so renumbering shows in the result.
		String path = oldDb(5, "create table dvr_usr(id integer primary key autoincrement, devicename TEXT,"
				+ " deviceip varchar(100), deviceport int, usrname varchar(20), usrpwd varchar(20), chnum int,"
				+ " ddnsid int, useddnsid int default 0)",
				"insert into dvr_usr values(3, 'a', '127.0.0.1', 9000, 'admin', 'pw', 8, 'V41Y', 1)",
				"insert into dvr_usr values(7, 'b', '10.0.0.2', 37777, 'u', '', 4, null, 0)");
		SQLiteDatabase db = new DBOpenHelper(ctx, path, null, 8).getWritableDatabase();
		// The rebuild must leave no table named temp behind.
		assertEquals("0", row(db, "select count(*) from sqlite_master where name='temp'"));
		assertEquals("2", row(db, "select count(*) from dvr_usr"));
		// id 3 becomes 1 and id 7 becomes 2; the two trailing fields are the columns the upgrade
		// adds, read as '' and 0 rather than NULL.
		assertEquals("1|a|127.0.0.1|9000|admin|pw|8|V41Y|1||0", row(db, "select * from dvr_usr where id=1"));
		assertEquals("2|b|10.0.0.2|37777|u||4|null|0||0", row(db, "select * from dvr_usr where id=2"));
		assertTrue(columns(db, "channelinfo").contains("favorite"));
		db.close();
	}
}
