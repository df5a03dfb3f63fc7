/*
 * Opens a per-app SQLite file under the app's files directory and creates the gamelog table (id,
 * logtime, logdata) on first use; DBStore builds its queries from the public column constants.
 */
package com.rallara.gameplatform.statistics.base.stroe;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

 public class MySQLiteOpenHelper extends SQLiteOpenHelper{

	 public static final String ID = "id";
	 public static final String LOGTIME = "logtime";
	 public static final String LOGDATA = "logdata";
	 public static final String TABLE_NAME = "gamelog";
	 public static final int VERSION = 1;
	 
	public MySQLiteOpenHelper(Context context) {
		super(context, getFilePath(context), null, VERSION);
	}

	// 取得要操作的数据文件
	 private static String getFilePath(Context context) {
		 // Package name plus "_rallara.db", so each host app has its own file.
		 String DATABASE_NAME = context.getPackageName() + "_rallara.db";

		 // If getFilesDir throws, this empty string is what is passed on as the database name.
		 String retValue= "";
		 try{
			 File file = context.getFilesDir();
			 retValue= file.getAbsolutePath();
		 retValue= retValue+"/" + DATABASE_NAME;
		 }catch(Exception e){
			 
		 }
		Log.d("dbhelper", retValue);
		return retValue;
	 }
		 

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids rising and never reuses them, which lets DBStore's count trim
		// treat the highest ids as the newest rows.
		String str_sql = "CREATE TABLE gamelog(" + ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + LOGTIME
				+ " integer," + LOGDATA + " BLOB " + ");";
		db.execSQL(str_sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
