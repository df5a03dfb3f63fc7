/*
 * Keeps serialized log records as blobs in one SQLite table, shared through a single instance from
 * getInstance. Records go in through addOneLog, which stamps each with the current time. They come
 * out through getNextLog, which reads one row and deletes it within the same locked call, so each
 * record is handed out at most once. deleteNearDateLog prunes rows by age and deleteSomeRecords by
 * count. If the helper could not be built, every method returns at once with null, 0 or nothing.
 */
package com.rallara.gameplatform.statistics.base.stroe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallara.gameplatform.statistics.util.GLogUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * 数据库保存类(单例)
 * 
 */
public class DBStore {

	/**
	 * Null when helper construction threw; each method checks it before touching the database.
	 */
	private MySQLiteOpenHelper myOpenHelper;
    
    private static DBStore instance  = null;

    // 构造函数
	private DBStore(Context context) {
		myOpenHelper = null;
		try {
			myOpenHelper = new MySQLiteOpenHelper(context);
		} catch (Exception e) {
			GLogUtils.d("store",("New DBStore error:" + e.toString()));
			myOpenHelper = null;
		}
	}
	
	public static DBStore getInstance (Context context)
	{
		if (instance == null)
		{
			// The first caller's Context is kept for the helper, and later calls ignore their
			// argument.
			instance = new DBStore(context);
		}
		return instance;
	}

	// 添加一条记录
	public synchronized void addOneLog(byte[] logValue) {
		// add log to table
		if (logValue == null ||  logValue.length == 0 || myOpenHelper == null) 	return;
		long logtime = System.currentTimeMillis();
		try {
			SQLiteDatabase mysql = myOpenHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(MySQLiteOpenHelper.LOGTIME, logtime);
			cv.put(MySQLiteOpenHelper.LOGDATA, logValue);
			mysql.insert(MySQLiteOpenHelper.TABLE_NAME, null, cv);			
		} catch (Exception e) {
			GLogUtils.d("store",("addOneLog  error:" + e.toString()));
		}
		// Logs the row count even when the insert failed; getRecordCound is not synchronized
		// itself, but here it runs under this object's lock.
		GLogUtils.d("store",("insert one log  " + getRecordCound() ));
	}

	// 取得一条记录
	public synchronized byte[] getNextLog() {
		byte[] retValue = null;
		long currentId = -1;
		if (myOpenHelper != null) {
			Cursor cur = null;
			try {
				SQLiteDatabase mysql = myOpenHelper.getReadableDatabase();
				// There is no ORDER BY, so the row returned is whichever one SQLite yields first.
				cur = mysql.rawQuery("SELECT * FROM "
						+ MySQLiteOpenHelper.TABLE_NAME + " Limit 1", null);
				if (cur != null && cur.moveToNext()) {
					// Column 0 is id and column 2 is logdata, matching the CREATE TABLE order id,
					// logtime, logdata.
					currentId = cur.getInt(0);
					retValue = cur.getBlob(2);
				}
			} catch (Exception e) {
				GLogUtils.d("store",("getNextLog Error:" + e.toString()));
			} finally {
				if (cur != null)
					cur.close();
			}
		}
		GLogUtils.d("store",(currentId + " be get"));
		// This runs even when nothing was read, and currentId of -1 makes the delete a no-op;
		// otherwise the row is removed before its bytes are returned.
		deleteCurrentLog(currentId);
		return retValue;
	}

	// 删除当前要发送的的一条记录
	private synchronized void deleteCurrentLog(long currentId) {
		GLogUtils.d("store",(currentId + " be deleted!"));
		if (myOpenHelper != null && currentId != -1) {
			try {
				SQLiteDatabase mysql = myOpenHelper.getWritableDatabase();
				mysql.delete(MySQLiteOpenHelper.TABLE_NAME, "id=" + currentId,
						null);
			} catch (Exception e) {
				GLogUtils.d("store",("deleteCurrentLog Error:" + e.toString()));
			}
		}
	}

	// 删除距离当前时候 days天之前的数据记录
	public synchronized void deleteNearDateLog(int days) {
		if (myOpenHelper != null) {
			try {
				SQLiteDatabase mysql = myOpenHelper.getWritableDatabase();
				mysql.delete(MySQLiteOpenHelper.TABLE_NAME,
						MySQLiteOpenHelper.LOGTIME + "<" + timeDaysAgo(days), null);
			} catch (Exception e) {
				GLogUtils.d("store",("deleteNearDateLog Error:" + e.toString()));
			}
		}
	}

	// 取得当前数据库记录数量
	public long getRecordCound() {
		long retValue = 0;
		if (myOpenHelper != null) {
			Cursor cur = null;
			try {
				SQLiteDatabase mysql = myOpenHelper.getReadableDatabase();
				cur = mysql.rawQuery("SELECT count("
						+ MySQLiteOpenHelper.ID + ") as "
						+ MySQLiteOpenHelper.ID + " FROM "
						+ MySQLiteOpenHelper.TABLE_NAME + "", null);
				if (cur != null && cur.moveToNext()) {
					// The count is aliased as id; the result stays 0 for an empty table or a
					// failed query.
					retValue = cur.getInt(0);
				}
			} catch (Exception e) {
				GLogUtils.d("store",("getRecordCound Error:" + e.toString()));
			} finally {
				if (cur != null)
					cur.close();
			}
		}
		return retValue;
	}

	// 当前时间往前减去days天
	private long timeDaysAgo(int days) {

		long time = System.currentTimeMillis();

		Date d = new Date(time);

		Calendar c = Calendar.getInstance();

		c.setTime(d);

		// Calendar carries the subtraction across month and year boundaries and keeps the same
		// local time of day.
		c.add(Calendar.DAY_OF_MONTH, -days);

		return c.getTimeInMillis();

	}

	// 保留最近maxRecords条数据记录
	public synchronized void deleteSomeRecords(int maxRecords) {
		if (myOpenHelper != null) {
			try {
				// With ids 1 to 10 and maxRecords 3, the inner query picks 10, 9 and 8, the
				// smallest is 8, and rows 1 to 7 are deleted. With no more rows than maxRecords
				// nothing goes. With maxRecords 0 the subquery is NULL, which matches no row.
				String sql = "delete from gamelog where ID<(" 
				       +"select ID from (select ID from gamelog ORDER BY ID DESC limit " 
				       + maxRecords + ") ORDER BY ID ASC limit 1)";
				    SQLiteDatabase mysql = myOpenHelper.getWritableDatabase();
					mysql.execSQL(sql);
			} catch (Exception e) {
				GLogUtils.d("store",("deleteSomeRecords Error:" + e.toString()));
			}
		}
	}
}
