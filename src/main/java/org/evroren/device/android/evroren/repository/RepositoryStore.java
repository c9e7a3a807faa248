/*
 * Holds the SQLite database handle used for repository persistence. setDatabase, attachDatabase
 * and upgrade each replace the held handle with the one passed in, and upgrade does not use its
 * two version numbers.
 */
package org.evroren.device.android.evroren.repository;

import android.database.sqlite.SQLiteDatabase;

public class RepositoryStore {
    
    private SQLiteDatabase database;
    
    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }
    
    public void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        this.database = database;
        setDatabase(this.database);
    }
    
    public void attachDatabase(SQLiteDatabase database) {
        this.database = database;
    }
    
    /**
     * Called by RepositoryServiceImpl outside its lock, before observers are notified.
     */
    public void onObjectChanged(RepositoryObject object) {
        
    }

}
