/*
 * Keeps a local SQLite list of status strings in one table keyed by an autoincrement id, with
 * calls to add, list, delete matching rows and delete all rows. Each write method opens a writable
 * database, runs one statement and closes it. The list method returns the strings newest first.
 * Raising the version number makes the helper drop the table and build it again, so stored
 * statuses do not survive an upgrade.
 */
package com.zalvavik.fudtime.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.util.ArrayList;

public class StatusDB extends SQLiteOpenHelper {
	
	private static final String DB_Name = "sup.db";
	/**
	 * Raising this value triggers onUpgrade on the next open, which discards every stored row.
	 */
	private static final int DB_Version = 2;
	
	private static final String Table_Name="SUPTABLE_STATUS";
	private static final String UID="_id";
	private static final String STATUS = "status";
		
	private static final String CREATE_TABLE="CREATE TABLE "+Table_Name
			                  + " ("+UID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
			                  +STATUS+" VARCHAR(25)"
			                  +");";
	private static final String DROP_TABLE="DROP TABLE "+Table_Name+";";
	
	private final Context context;
	
	public StatusDB(Context context) {
		super(context, DB_Name, null, DB_Version);
		this.context=context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {  // called for 1st time
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 // Dropping first and then calling onCreate leaves an empty table at the new version; rows
		 // from the old table are lost.
		 db.execSQL(DROP_TABLE);
         Toast.makeText(this.context, "onUpgrade has been called", Toast.LENGTH_SHORT).show();
         onCreate(db);
	}
	
	// insert data
	public void insetData(String status){
		 SQLiteDatabase db = this.getWritableDatabase();    // writable
		 ContentValues cv = new ContentValues();
		 cv.put(STATUS, status);
		 // AUTOINCREMENT fills _id, so each call adds a new row even when the same status text is
		 // already stored.
		 db.insert(Table_Name, null, cv);
		 db.close();
	}
	
	// get data
	public ArrayList<String> displayStatusList(){
		ArrayList<String> data;
		
		SQLiteDatabase db=this.getReadableDatabase();
		data = new ArrayList<String>();
		
		String columns[] = {UID,STATUS};
		
		// Ordering by _id descending puts the last inserted status first, so rows 1, 2, 3 come
		// back as 3, 2, 1.
		Cursor cr = db.query(Table_Name, columns, null, null, null, null, UID+" DESC");
		
		while(cr.moveToNext()){
			// Index 1 is STATUS because the columns array lists UID first.
			String string = cr.getString(1);
			
			data.add(string);
		}
		
		cr.close();
		
		return data;
	}
	
	// delete rows matching the given status
	public void deleteStatus(String statusToDelete) {
		
	       SQLiteDatabase db = this.getWritableDatabase();
	       String whereClause = STATUS + " = ?";
	       // a null status matches no row
	       if (statusToDelete != null) {
	           // Every row whose status equals the argument is removed, so all duplicates go at
	           // once.
	           db.delete(Table_Name, whereClause, new String[]{statusToDelete});
	       }
	       db.close();
	    }
	
	// delete all data
	public void deleteAllStatus() {
	       SQLiteDatabase db = this.getWritableDatabase();
	       // A null where clause makes delete apply to every row.
	       db.delete(Table_Name, null, null);
	       db.close();
	    }

}
