/*
 * Stores outbound twincodes in one SQLite table, keyed by UUID string, with each twincode
 * serialized into a BLOB through CachedTwincode's write and read. The database reference comes
 * from whichever of createTable, upgradeTable or createTableIfNeeded ran last, so one of them must
 * run before any load, save, update or delete. Row reads and writes lock on the DAO instance.
 */
package org.evroren.device.android.evroren.storage.outbound;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.UUID;

public class TwincodeOutboundDao {

	private SQLiteDatabase database;

	public void createTable(SQLiteDatabase sqLiteDatabase) {
		this.database = sqLiteDatabase;

		this.database
				.execSQL("CREATE TABLE IF NOT EXISTS twincodeOutboundTwincodeOutbound (uuid TEXT PRIMARY KEY, content BLOB);");
	}

	/**
	 * Drops and recreates the table, so every stored twincode is lost on any version change,
	 * whatever the two version numbers are.
	 */
	public void upgradeTable(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {
		this.database = sqLiteDatabase;

		this.database
				.execSQL("DROP TABLE IF EXISTS twincodeOutboundTwincodeOutbound;");

		createTable(this.database);
	}

	public void createTableIfNeeded(SQLiteDatabase sqLiteDatabase) {
		this.database = sqLiteDatabase;
		this.database
				.execSQL("CREATE TABLE IF NOT EXISTS twincodeOutboundTwincodeOutbound (uuid TEXT PRIMARY KEY, content BLOB);");
	}

	/**
	 * Returns null when no row has this UUID. Otherwise the cursor is closed first and then the
	 * blob is decoded by CachedTwincode.read.
	 */
	CachedTwincode loadTwincode(UUID twincodeUUID) {

		synchronized (this) {
			Cursor cursor = this.database.rawQuery(
					"SELECT content FROM twincodeOutboundTwincodeOutbound WHERE uuid =?",
					new String[] { twincodeUUID.toString() });
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}

			byte[] buffer = cursor.getBlob(0);
			cursor.close();

			ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
			DataInputStream dataInputStream = new DataInputStream(inputStream);

			return CachedTwincode.read(dataInputStream);
		}
	}

	void saveTwincode(CachedTwincode twincode) {

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
		DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
		// Serialization runs outside the lock into a buffer that starts at 1024 bytes and grows as
		// needed; when write reports failure, nothing is stored.
		if (!twincode.write(dataOutputStream)) {
			return;
		}

		// The existence check and the update or insert run under one lock, so two saves of the
		// same UUID through this DAO cannot both insert.
		synchronized (this) {
			Cursor cursor = this.database
					.rawQuery(
							"SELECT uuid FROM twincodeOutboundTwincodeOutbound WHERE uuid =?",
							new String[] { twincode.getUuid().toString() });
			if (cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("content", outputStream.toByteArray());
				this.database.update("twincodeOutboundTwincodeOutbound",
						values, "uuid =?", new String[] { twincode.getUuid()
								.toString() });
			} else {
				ContentValues values = new ContentValues();
				values.put("uuid", twincode.getUuid().toString());
				values.put("content", outputStream.toByteArray());
				this.database.insert("twincodeOutboundTwincodeOutbound", null,
						values);
			}

			cursor.close();
		}
	}

	public void updateTwincode(CachedTwincode twincode) {

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
		DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
		if (!twincode.write(dataOutputStream)) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put("content", outputStream.toByteArray());

		synchronized (this) {
			// Rewrites only an existing row. When no row has this UUID, the update affects zero
			// rows and nothing is added.
			this.database.update("twincodeOutboundTwincodeOutbound", values,
					"uuid =?",
					new String[] { twincode.getUuid().toString() });
		}
	}

	public void deleteTwincode(UUID twincodeUUID) {
		synchronized (this) {
			this.database.delete("twincodeOutboundTwincodeOutbound", "uuid =?",
					new String[] { twincodeUUID.toString() });
		}
	}
}
