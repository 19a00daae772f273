/*
 * Opens the equipment SQLite database at version 8 and migrates older schemas in onUpgrade;
 * onCreate only logs, so no tables are created here. The upgrade steps are keyed on the old
 * version, and several can run in one pass: from version 3 it adds the ddnsid columns, then the
 * push columns, then the favourite and image-name columns.
 */
package com.norbero.iuvstab.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = DBOpenHelper.class.getSimpleName();
   
	private static final int dbVersion = 8;
	// 数据文件的名字
	public static String DATABASE_NAME = ApplicationAttr.getEyehomedbdir() + "equipment.db";

	public DBOpenHelper(Context context) {
		this(context, DATABASE_NAME, null, dbVersion);
	}

	public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
	    super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "SQLiteOpenHelper create");
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
	  super.onOpen(db);
	  Log.i(TAG, "SQLiteOpenHelper onOpen");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 4) {
			db.execSQL("alter table dvr_usr add column ddnsid int;");
			db.execSQL("alter table dvr_usr add column useddnsid int default 0;");
		}else if(oldVersion == 5){
				db.execSQL(" alter table dvr_usr rename to temp ;");	
				String createTableStr="create  table dvr_usr(id integer PRIMARY KEY AUTOINCREMENT,devicename TEXT ,deviceip varchar(100),deviceport int DEFAULT 9000,usrname varchar(20) DEFAULT 'admin',usrpwd varchar(20) DEFAULT '',chnum int DEFAULT 4 ,ddnsid int ,useddnsid int DEFAULT 0 );";							
				db.execSQL(createTableStr);	
				Cursor cur = db.rawQuery("select * from temp ", null);
				if(cur!=null&&cur.getCount()>=1){
					while(cur.moveToNext()){
						// Column 0, the old id, is skipped, and null lets AUTOINCREMENT assign a
						// new id; columns 1 to 8 are copied in order, so temp must have the same
						// layout.
						String insertData = "insert into dvr_usr values(null,?,?,?,?,?,?,?,?); ";
						db.execSQL(insertData, new Object[]{
											cur.getString(1), cur.getString(2), cur.getInt(3),
											cur.getString(4), cur.getString(5), cur.getInt(6),
											cur.getString(7), cur.getInt(8)});
					}
				}
				if(cur!=null){
					cur.close();
				}
				db.execSQL("drop table temp ;");
			}
		
		
		//pushid
		if(oldVersion <= 6){
			
			// Runs for any version up to 6, including right after the version 5 rebuild, whose new
			// table has no pushid.
			db.execSQL("alter table dvr_usr add column pushid varchar(20) DEFAULT '';");
			db.execSQL("alter table dvr_usr add column usedpush int default 0;");
		
		}
		// channelinfo and videos are altered but never created here, so they must already exist.
		if (oldVersion < 7) {
			db.execSQL("alter table channelinfo add column favorite int default 0;");
			db.execSQL("alter table videos add column imagename varchar(100) DEFAULT '';");
		}
	}
}
