/*
 * Creates the local passenger.db at schema version 1 with two identical history tables, each
 * holding an autoincrement _id and an address declared varchar(50).
 */
package com.fm1039.taxi.passenger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 管理和维护数据库
 */
public class PassengerOpenHelper extends SQLiteOpenHelper {

	public PassengerOpenHelper(Context context) {
		super(context, "passenger.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {//开始地表
		// onCreate runs only when the database file does not exist yet.
		db.execSQL("create table startaddress (_id integer primary key autoincrement,address varchar(50))");
		db.execSQL("create table endaddress (_id integer primary key autoincrement,address varchar(50))");//目的地表
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
