/*
 * Persists directory nodes in SQLite: directoryContext maps a context name to its node id, and
 * directoryNode stores each node's serialized bytes keyed by the id's string form. One of
 * createTables, upgradeTables or ensureTables must run first, since each sets the database that
 * every other method uses. Writes go through synchronized(this) so the read-then-write steps on
 * one store do not interleave.
 */
package org.evroren.device.android.evroren.directory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.UUID;

public class DirectoryStore {
	
	private SQLiteDatabase database;
	
	public DirectoryStore() {

	}
	
	public void createTables(SQLiteDatabase database) {
		
		this.database = database;

		this.database.execSQL("CREATE TABLE IF NOT EXISTS directoryContext (name TEXT PRIMARY KEY, uuid TEXT);");

		this.database.execSQL("CREATE TABLE IF NOT EXISTS directoryNode (uuid TEXT PRIMARY KEY, content BLOB);");
	}
	
	public void upgradeTables(SQLiteDatabase database, int oldVersionCode, int newVersionCode) {
		
		this.database = database;
		// Drops both tables whatever the two version codes are, so every stored context and node
		// is lost before the empty tables are recreated.
		this.database.execSQL("DROP TABLE IF EXISTS directoryContext;");
		this.database.execSQL("DROP TABLE IF EXISTS directoryNode;");
		
		// then recreate the tables as if this is a new installation
		createTables(this.database);
		
	}
	
	public void ensureTables(SQLiteDatabase database) {
		
		this.database = database;

		// Same statements as createTables; IF NOT EXISTS makes repeated calls harmless.
		this.database.execSQL("CREATE TABLE IF NOT EXISTS directoryContext (name TEXT PRIMARY KEY, uuid TEXT);");
		this.database.execSQL("CREATE TABLE IF NOT EXISTS directoryNode (uuid TEXT PRIMARY KEY, content BLOB);");
	}

	/**
	 * The lookup and the insert or update run under the store lock so two callers cannot both
	 * insert the same name. The node row is written afterwards, outside that block.
	 */
	void saveContext(NodeContext context) {
		
		synchronized(this) {
			
			Cursor result = database.rawQuery("SELECT name FROM directoryContext WHERE name=?", new String[]{ context.getName() });
		
			if (result.moveToFirst()) {
				
				ContentValues map = new ContentValues();
				map.put("uuid", context.getNodeId().toString());
				
				database.update("directoryContext", map, "name=?", new String[] { context.getName() });
			
			} else {
				
				ContentValues map = new ContentValues();
				map.put("name", context.getName());
				map.put("uuid", context.getNodeId().toString());
				
				database.insert("directoryContext", null, map);
			}
			
			result.close();
		}
		
		// The context is passed as a DirectoryNode here, so its own node record lands in
		// directoryNode under its id.
		saveNode(context);
	}

	public void updateNode(NodeContext context) {
		updateNodeContent(context);
	}

	void saveNode(DirectoryNode node){
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
		DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
		
		// Serializing happens before the lock is taken; on failure the method returns and the
		// table is left as it was.
		if (!node.serialize(dataOutputStream)) {
			return;
		}
		
		synchronized(this) {
			
			Cursor result = database.rawQuery("SELECT uuid FROM directoryNode WHERE uuid =?", new String[]{ node.getNodeId().toString() });
			// A found row means the blob is updated, otherwise a new row is inserted; the lock
			// keeps this lookup and write together.
			if (result.moveToFirst()) {

				ContentValues map = new ContentValues();
				map.put("content", outputStream.toByteArray());

				database.update("directoryNode", map, "uuid =?", new String[] { node.getNodeId().toString() });

			} else {

				ContentValues map = new ContentValues();
				map.put("uuid", node.getNodeId().toString());
				map.put("content", outputStream.toByteArray());

				database.insert("directoryNode", null, map);
			}

			result.close();
		}
	}
	
	public void updateNodeContent(DirectoryNode node){
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
		DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
		
		if (!node.serialize(dataOutputStream)) {
			return;
		}
		
		ContentValues map = new ContentValues();
		map.put("content", outputStream.toByteArray());
		
		synchronized(this) {
			
			// Update only: if no row has this id, nothing is written and no row is created.
			database.update("directoryNode", map,"uuid =?", new String[] { node.getNodeId().toString() });
			
		}	
	}
	
	public void deleteNode(UUID nodeUuid){
		
		synchronized(this) {
			
			// Removes just the node row; a directoryContext entry holding this id stays.
			database.delete("directoryNode", "uuid =?", new String[] { nodeUuid.toString() });
			
		}
		
	}

}
