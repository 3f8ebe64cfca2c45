/*
 * Opens the mydb.db SQLite database at version 2 and defines its two channel tables, channel_list
 * and channel_list_isdbt, which have identical columns.
 */
package velrobex.pctv.player;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatebase extends SQLiteOpenHelper{
	private static final  String NAME = "mydb.db";
	private static final String CHANNEL_LIST = "create table " +
			"channel_list (channel_name  varchar(40),id integer ,channel_const_info varchar(40),channel_hz varchar(40))";
	//add for isdbt 
	private static final String CHANNEL_LIST_ISDBT = "create table " +
			"channel_list_isdbt (channel_name  varchar(40),id integer ,channel_const_info varchar(40),channel_hz varchar(40))";
	
	
	private static final int VERSION = 2;
	public MyDatebase(Context context, String name,SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	/**
	 * Uses the fixed name and version; the other constructor lets the caller choose both.
	 */
	public MyDatebase(Context context) {
		super(context, NAME, null, VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CHANNEL_LIST);
		db.execSQL(CHANNEL_LIST_ISDBT);
		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL(CHANNEL_LIST_ISDBT);
	}
	
	
	
}
