/*
 * Stores serialized twincode records in a SQLite table keyed by the UUID string. One of
 * createTable, upgradeTable or ensureTable must run first, because each one sets the database
 * handle that the row methods use. storeTwincode writes a record whether or not its row exists,
 * updateTwincode only rewrites an existing row, and deleteTwincode removes a row by UUID.
 */
package org.evroren.device.android.evroren.storage.factory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.UUID;

/**
 * One row per twincode: the UUID string as primary key and the serialized record as a blob. The
 * same lock guards every row read and write.
 */
public class TwincodeFactoryStore {

    /**
     * Null until a table method has run; the row methods dereference it.
     */
    private SQLiteDatabase database;

    private static final String twincodeFactoryTableName = "twincodeFactoryTwincodeFactory";
    private static final String twincodeFactoryTableCreate = "CREATE TABLE IF NOT EXISTS " + twincodeFactoryTableName +" (uuid TEXT PRIMARY KEY, content BLOB);";

    public TwincodeFactoryStore() {
    }

    public void createTable(SQLiteDatabase database) {
        this.database = database;
        this.database.execSQL(twincodeFactoryTableCreate);
    }

    public void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        this.database = database;
        // Every stored row is discarded whatever the two version numbers are, and the table is
        // then recreated empty.
        this.database.execSQL("DROP TABLE IF EXISTS " + twincodeFactoryTableName + ";");
        createTable(this.database);
    }

    public void ensureTable(SQLiteDatabase database) {
        this.database = database;
        // Runs the same statement as createTable; IF NOT EXISTS leaves an existing table and its
        // rows untouched.
        this.database.execSQL(twincodeFactoryTableCreate);
    }

    void storeTwincode(TwincodeRecord twincodeRecord) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(1024);
        // Serialization happens outside the lock; a false result means no row is touched.
        if (!twincodeRecord.serialize(new DataOutputStream(byteOutputStream))) {
            return;
        }

        // The lookup and the following write share one lock, so two stores of a new UUID through
        // this instance cannot both reach the insert and clash on the primary key.
        synchronized(this) {
            Cursor cursor = database.rawQuery("SELECT uuid FROM " + twincodeFactoryTableName + " WHERE uuid =?", new String[] {twincodeRecord.getUuid().toString()});

            if(cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("content", byteOutputStream.toByteArray());
                database.update(twincodeFactoryTableName, values, "uuid =?", new String[] {twincodeRecord.getUuid().toString()});
            } else {
                ContentValues values = new ContentValues();
                values.put("uuid", twincodeRecord.getUuid().toString());
                values.put("content", byteOutputStream.toByteArray());
                database.insert(twincodeFactoryTableName, null, values);
            }
            cursor.close();
        }
    }

    public void updateTwincode(TwincodeRecord twincodeRecord) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(1024);
        if (!twincodeRecord.serialize(new DataOutputStream(byteOutputStream))) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("content", byteOutputStream.toByteArray());

        synchronized (this) {
            // If no row has this UUID, zero rows change and nothing is inserted.
            database.update(twincodeFactoryTableName, values, "uuid =?", new String[]{twincodeRecord.getUuid().toString()});
        }
    }

    public void deleteTwincode(UUID uuid) {
        synchronized(this) {
            this.database.delete(twincodeFactoryTableName, "uuid =?", new String[]{uuid.toString()});
        }
    }

}
