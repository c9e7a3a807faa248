/*
 * Persists switch records as serialized blobs in one SQLite table keyed by the UUID string. The
 * service's database hooks hand it the database, and only after that can the save, update and
 * delete calls run. Writes are serialized on this object's lock.
 */
package org.evroren.device.android.evroren.twincodeswitch;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.UUID;

public class TwincodeSwitchStore {

	/**
	 * Each row holds the UUID text as primary key and the bytes from TwincodeSwitch.serialize as
	 * content.
	 */
	private static final String TWINCODE_SWITCH_TABLE = "twincodeSwitchTwincodeSwitch";

	/**
	 * Set by whichever of createTable, upgradeTable or createTableIfMissing ran last. Save,
	 * update and delete need it to be set already.
	 */
	private SQLiteDatabase database;

	public void createTable(SQLiteDatabase sqLiteDatabase) {
		database = sqLiteDatabase;
		database.execSQL("CREATE TABLE IF NOT EXISTS " + TWINCODE_SWITCH_TABLE + " (" +
						 "uuid TEXT PRIMARY KEY, " + 
						 "content BLOB);");
	}

	/**
	 * Drops the table whatever the versions are and recreates it, so every stored row is lost.
	 */
	public void upgradeTable(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		database = sqLiteDatabase;
		database.execSQL("DROP TABLE IF EXISTS " + TWINCODE_SWITCH_TABLE + ";");

		createTable(database);
	}

	public void createTableIfMissing(SQLiteDatabase sqLiteDatabase) {
		database = sqLiteDatabase;
		database.execSQL("CREATE TABLE IF NOT EXISTS " + TWINCODE_SWITCH_TABLE + " (" +
						 "uuid TEXT PRIMARY KEY, " + 
						 "content BLOB);");
	}

	/**
	 * Insert-or-replace. If serialization fails, nothing is written.
	 */
	void saveSwitch(TwincodeSwitch twincodeSwitch) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
		DataOutputStream binaryEncoder = new DataOutputStream(byteArrayOutputStream);
		if (!twincodeSwitch.serialize(binaryEncoder)) {
			return;
		}


		// The lookup and the following write share one lock, so two saves of the same id cannot
		// both choose to insert.
		synchronized(this) {
			Cursor cursor = database.rawQuery("SELECT " + "uuid" + " FROM " + TWINCODE_SWITCH_TABLE 
											  + " WHERE uuid =?",
											  new String[]{twincodeSwitch.getId().toString()});
			
			if (cursor.moveToFirst()) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("content", byteArrayOutputStream.toByteArray());
				
				database.update(TWINCODE_SWITCH_TABLE, contentValues,
								"uuid =?", new String[]{twincodeSwitch.getId().toString()});
			} else {
				ContentValues contentValues = new ContentValues();
				contentValues.put("uuid", twincodeSwitch.getId().toString());
				contentValues.put("content", byteArrayOutputStream.toByteArray());
				
				database.insert(TWINCODE_SWITCH_TABLE, null, contentValues);
			}
			// The cursor is closed only after the write has finished.
			cursor.close();
		}

		return;
	}

	/**
	 * Only updates a row that already exists. When no row matches, the update changes zero rows
	 * and no row is inserted.
	 */
	public void updateSwitch(TwincodeSwitch twincodeSwitch) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
		DataOutputStream binaryEncoder = new DataOutputStream(byteArrayOutputStream);
		if (!twincodeSwitch.serialize(binaryEncoder)) {
			return;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("content", byteArrayOutputStream.toByteArray());

		synchronized(this) {
			database.update(TWINCODE_SWITCH_TABLE, contentValues,
							"uuid =?", new String[]{twincodeSwitch.getId().toString()});
		}

		return;
	}

	/**
	 * Deleting an id that has no row has no effect.
	 */
	public void deleteSwitch(UUID twincodeId) {
		synchronized (this) {
			database.delete(TWINCODE_SWITCH_TABLE,
							"uuid =?", new String[]{twincodeId.toString()});
		}
	}
}
