/*
 * Opens the app's SQLite database "db" at version 124 and builds or migrates its schema. A new
 * database gets the whole schema from an asset script in onCreate. An older one gets each numbered
 * update script in onUpgrade, chosen by the stored version. One migration step is wrapped between
 * enableWritableSchema and disableWritableSchema, which must be called in that order on the handle
 * that onUpgrade stored.
 */
package com.evritia.skedio.dao;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evritia.skedio.util.DbFileUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Set to true by onCreate; callers can read it or reset it with setCreated.
	 */
	private boolean created = false;
	private Context context;
	/**
	 * Handle kept from onCreate or onUpgrade; the writable-schema methods throw until it is set.
	 */
	private SQLiteDatabase db;
	private boolean isWSchema;
	private int schemaVersion;

	public DatabaseHelper(Context context) {
		
		super(context,"db", null, 124);
		
		this.context = context;
		
	}
        
    /**
     * Throws if there is no stored handle or writable_schema is already on, so each call must be
     * matched by one disableWritableSchema.
     */
    private void enableWritableSchema(){
    	if(db == null || isWSchema){
    		throw new IllegalStateException();
    	}else{
        	db.execSQL("PRAGMA writable_schema = ON;");
        	schemaVersion = (int) DatabaseUtils.longForQuery(db, "PRAGMA schema_version", null);
        	isWSchema = true;

    	}
    }
    
    /**
     * Writes back the schema version read at enable plus one, for example 57 becomes 58, so SQLite
     * sees the schema as changed. It then turns writable_schema off and, if asked, throws when the
     * integrity check fails.
     */
    private void disableWritableSchema(boolean checkIntegrity){
    	if(db == null || !isWSchema){
    		throw new IllegalStateException();
    	}else{
    		schemaVersion++;
    		
    		DbFileUtils.setSchemaVersion(db, schemaVersion);
        	db.execSQL("PRAGMA writable_schema = OFF;");
        	isWSchema = false;
        	
        	if(checkIntegrity && ! db.isDatabaseIntegrityOk()){
        		throw new RuntimeException("DB integrity is compromised");
        	}
    	}
    }        

    public void setCreated(boolean created){
    	this.created = created;
    }
    
    public boolean isCreated(){
    	return created;
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		
		DbFileUtils.executeAssetScript(context, db, "sql/db_create.sql");
		created = true;
		this.db = db;		
		
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onDowngrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.db = db;
		// Each step runs when the stored version is below its threshold, so an upgrade from 115
		// runs every step in turn.
		if (oldVersion < 116) {

			db.execSQL("DELETE FROM sketch WHERE id < 3");
		}

		if (oldVersion < 117) {
			DbFileUtils.executeAssetScript(context, db, "sql/db_update_117.sql");

		}

		if (oldVersion < 118) {
			DbFileUtils.executeAssetScript(context, db, "sql/db_update_118.sql");

		}

		if (oldVersion <119)
			DbFileUtils.executeAssetScript(context, db,
					"sql/db_update_119.sql");

		if (oldVersion < 120) {
			DbFileUtils.executeAssetScript(context, db,
					"sql/db_update_120.sql");

		}

        // Versions below 122 run the combined script and the z-index repair, and skip the branch
        // below. Version 122 runs the 123 script and then the 123_124 script; version 123 runs
        // only the 123_124 script.
        if(oldVersion < 122){
            DbFileUtils.executeAssetScript(context, db, "sql/db_update_120_124.sql");
            ZIndexRepairer.repairAllSketches(db);
        }else if (oldVersion < 124){
        	
        	if(oldVersion < 123){
                DbFileUtils.executeAssetScript(context, db, "sql/db_update_123.sql");

        	}
        	
        	if(oldVersion < 124){
            	// The 123_124 script runs with writable_schema on; disabling with true throws if
            	// the result fails the integrity check.
            	enableWritableSchema();
            	DbFileUtils.executeAssetScript(context, db, "sql/db_update_123_124.sql");
            	disableWritableSchema(true);        		
        	}
        	
        }
                
	}
}
