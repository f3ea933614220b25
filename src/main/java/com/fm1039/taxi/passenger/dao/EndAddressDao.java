/*
 * Stores, checks and lists the history of destination addresses in the endaddress table of the
 * database that PassengerOpenHelper creates. Each method opens its own writable connection and
 * closes it before returning.
 */
package com.fm1039.taxi.passenger.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fm1039.taxi.passenger.bean.EndAddress;
import com.fm1039.taxi.passenger.db.PassengerOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 目的地查询
 * 
 */
public class EndAddressDao {

	private PassengerOpenHelper helper;
	/**
	 * Carries findIsExist's result and keeps it between calls, starting false.
	 */
	boolean flags;

	public EndAddressDao(Context context) {
		helper = new PassengerOpenHelper(context);
	}

	/**
	 * 添加记录
	 * 
	 * @param endaddress
	 */
	public void add(EndAddress endaddress) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			// Duplicates are not rejected here; findIsExist is the separate check.
			db.execSQL("insert into endaddress (address) values(?)", new Object[] { endaddress.getAddress() });
			db.close();
		}
	}

	/**
	 * 查询是否存在
	 * 
	 * @param name
	 */
	public boolean findIsExist(String name) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			// count(*) yields one row, so the loop runs once and sets flags to whether any address
			// matches exactly.
			Cursor cursor = db.rawQuery("select count(*) from endaddress where address = ?", new String[] { name });
			while (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count == 0) {
					flags = false;
				} else {
					flags = true;
				}
			}
			cursor.close();
		}
		db.close();
		return flags;
	}

	/**
	 * 查询所有纪录
	 * 
	 * @return 搜索记录的集合
	 */
	public List<EndAddress> findAll() {
		SQLiteDatabase db = helper.getWritableDatabase();
		List<EndAddress> endaddress = new ArrayList<EndAddress>();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from endaddress", null);
			EndAddress end = null;
			while (cursor.moveToNext()) {
				end = new EndAddress();
				// Column 1 is address because column 0 is _id in the table schema.
				String address = cursor.getString(1);
				end.setAddress(address);
				endaddress.add(end);
			}
			cursor.close();
		}
		db.close();
		return endaddress;
	}

	/**
	 * 清除所有搜索纪录
	 */
	public void deleteAll() {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL("delete from endaddress");
			db.close();
		}
	}
}
