/*
 * Stores inbound twincode entries in one SQLite table keyed by the UUID string, each row holding
 * the blob written by the entry's own serialize and read back through its deserialize. One of
 * createTable, upgrade or ensureTable must run first, because each sets the database handle the
 * other methods use; queries and writes lock on the store instance.
 */
package org.evroren.device.android.evroren.storage.inbound;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.UUID;

public class TwincodeInboundStore {
	/**
	 * Null until createTable, upgrade or ensureTable assigns it, so those calls must come before
	 * any query.
	 */
	private SQLiteDatabase database = null;

	public void createTable(SQLiteDatabase database) {
		this.database = database;
		this.database.execSQL("CREATE TABLE IF NOT EXISTS twincodeInboundTwincodeInbound (uuid TEXT PRIMARY KEY, content BLOB);");
	}
	
	public void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		this.database = database;
		// Every stored entry is discarded, whatever the version numbers, before the empty table is
		// recreated.
		this.database.execSQL("DROP TABLE IF EXISTS twincodeInboundTwincodeInbound;"); 
		this.createTable(this.database);
	}

	public void ensureTable(SQLiteDatabase database) {
		this.database = database;
		this.database.execSQL("CREATE TABLE IF NOT EXISTS twincodeInboundTwincodeInbound (uuid TEXT PRIMARY KEY, content BLOB);");
	}
	
	TwincodeInboundEntry getTwincode(UUID uuid) {

		synchronized (this) {
			Cursor c = this.database.rawQuery("SELECT content FROM twincodeInboundTwincodeInbound WHERE uuid =?", new String[] {uuid.toString()});
			// An unknown UUID returns null rather than throwing.
			if (!c.moveToFirst()) {
	
				c.close();
				return null;
	       }

			byte[] content = c.getBlob(0);
			c.close();
	       
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);
			return TwincodeInboundEntry.deserialize(dis);
		}
	}
	
	void saveTwincode(TwincodeInboundEntry twincodeInbound) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		DataOutputStream dos = new DataOutputStream(baos);
		
		// If serialization reports failure, nothing is written and the caller gets no signal.
		if (!twincodeInbound.serialize(dos)) {
			return;
		}
		
		synchronized (this) {
			Cursor c = this.database.rawQuery("SELECT uuid FROM twincodeInboundTwincodeInbound WHERE uuid =?", new String[] {twincodeInbound.getId().toString()});
	
			// An existing row is overwritten and a missing one is inserted, so saving acts as an
			// upsert; the lookup and the write share one lock.
			if (c.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("content", baos.toByteArray());
				this.database.update("twincodeInboundTwincodeInbound", values, "uuid =?", new String[] {twincodeInbound.getId().toString()});					
			} else {
				ContentValues values = new ContentValues();
				values.put("uuid", twincodeInbound.getId().toString());
				values.put("content", baos.toByteArray());
				this.database.insert("twincodeInboundTwincodeInbound", null, values);
			}
	
			c.close();
		}
		
	}
	
	public void updateTwincode(TwincodeInboundEntry twincodeInbound) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		DataOutputStream dos = new DataOutputStream(baos);
		
		if (!twincodeInbound.serialize(dos)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("content", baos.toByteArray());
		synchronized (this) {
			// Unlike saveTwincode, a UUID with no row is not inserted; the update changes zero
			// rows.
			this.database.update("twincodeInboundTwincodeInbound", values, "uuid =?", new String[] {twincodeInbound.getId().toString()});
		}
	}
	
	public void deleteTwincode(UUID uuid) {
		synchronized (this) {
			// Deleting an absent UUID removes nothing and is not reported.
			this.database.delete("twincodeInboundTwincodeInbound", "uuid =?", new String[] {uuid.toString()});
		}
	}
}
