/*
 * Stores, checks and lists the history of start addresses in the startaddress table of the
 * database that PassengerOpenHelper creates. Every method opens its own writable connection and
 * closes it before returning.
 */
package com.fm1039.taxi.passenger.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fm1039.taxi.passenger.bean.StartAddress;
import com.fm1039.taxi.passenger.db.PassengerOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 开始地查询
 * 
 */
public class StartAddressDao {

	private PassengerOpenHelper helper;
	/**
	 * Holds findIsExist's answer; being a field, it keeps its last value across calls and starts
	 * false.
	 */
	boolean flags;

	public StartAddressDao(Context context) {
		helper = new PassengerOpenHelper(context);
	}

	/**
	 * 添加记录
	 * 
	 * @param startaddress
	 */
	public void add(StartAddress startaddress) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			// The address is bound as a parameter; an already stored address is inserted again.
			db.execSQL("insert into startaddress (address) values(?)", new Object[] { startaddress.getAddress() });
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
			// count(*) yields one row, so the loop runs once and sets flags to whether any stored
			// address equals name.
			Cursor cursor = db.rawQuery("select count(*) from startaddress where address = ?", new String[] { name });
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
	public List<StartAddress> findAll() {
		SQLiteDatabase db = helper.getWritableDatabase();
		List<StartAddress> startaddress = new ArrayList<StartAddress>();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from startaddress", null);
			StartAddress start = null;
			while (cursor.moveToNext()) {
				start = new StartAddress();
				// Index 1 reads address, since _id comes first in the table.
				String address = cursor.getString(1);
				start.setAddress(address);
				startaddress.add(start);
			}
			cursor.close();
		}
		db.close();
		return startaddress;
	}

	/**
	 * 清除所有搜索纪录
	 */
	public void deleteAll() {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL("delete from startaddress");
			db.close();
		}
	}
}
