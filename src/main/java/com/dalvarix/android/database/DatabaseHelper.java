/*
 * Creates and upgrades the "cameramanager" SQLite database for the content provider. The
 * constructor hands the static version to SQLiteOpenHelper, then overwrites that static with the
 * app's versionCode. onCreate runs a raw-resource script line by line inside one transaction.
 * onUpgrade drops the cameras table and reruns that script.
 */
package com.dalvarix.android.database;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prosegur.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Database helper class
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static int version = 3;    
    Context context;

    public DatabaseHelper(Context context) {
        super(context, "cameramanager", null, version);
        this.context = context;
       
        try {
        	// Only helpers built later see this value: the first helper opens at version 3, and if
        	// versionCode is 5 the next one opens at 5, triggering onUpgrade(3, 5).
        	version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
        	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	BufferedReader reader = null;
    	InputStream stream;
    	stream = context.getResources().openRawResource(R.raw.create);
    	reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder builder = new StringBuilder();
		String line;
		db.beginTransaction();
		try {
			// one SQL statement per line of the raw script
			while ((line = reader.readLine()) != null) {
				// Each line must hold one complete SQL statement, because no statement spans
				// lines.
				db.execSQL(line);
			}
			// Reached only when every line ran; an IOException skips it, so all statements roll
			// back.
			db.setTransactionSuccessful();
		} 
		catch (IOException e) {
			e.printStackTrace();
		} 
		finally {
			db.endTransaction();
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Dropping the table discards all stored camera rows before onCreate rebuilds the schema.
    	db.execSQL("DROP TABLE IF EXISTS cameras");    	
        onCreate(db);
    }
}
