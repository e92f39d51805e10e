package com.ixririx.ioicommunity.merchant;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt SQLite file shipped in assets as storage.sqlite. It is copied into the app's
 * databases folder on first use rather than created through SQL.
 */
public class StorageDatabaseHelper extends SQLiteOpenHelper {

    private static String databaseName = "storage.sqlite";
    private static String databasePath;
    private SQLiteDatabase database;
    private final Context context;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     */
    public StorageDatabaseHelper(Context context) {

        // Version 1 with empty onCreate and onUpgrade, because the schema comes entirely from the
        // copied asset.
        super(context, databaseName, null, 1);
        this.context = context;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException{

        boolean dbExist = checkDatabase();

        Log.d("DB STATUS: ", " " + dbExist);

        if(!dbExist){

            // Opening and closing once creates the databases folder and an empty file, so
            // FileOutputStream has a directory to write into. The copy then overwrites that file.
            this.getReadableDatabase().close();

            try {

                copyDatabase();

            } catch (IOException e) {
                Log.d("Error", "Copy Database");
                // Rethrown as an Error, so callers catching IOException will not catch a failed
                // copy.
                throw new Error("Error copying database" + e);

            }
        }
    }

    private boolean checkDatabase(){

        // The path is fixed to /data/data/<package>/databases/. The same string is rebuilt in
        // copyDatabase and openDataBase and must stay equal in all three.
        databasePath = "/data/data/" + context.getPackageName() + "/databases/";
        Log.d("DB_PATH ", "" + databasePath);

        File file = new File(databasePath + databaseName);

        Log.d("db", "" + file);

        return file.exists();
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     * */
    private void copyDatabase() throws IOException {

        databasePath = "/data/data/" + context.getPackageName() + "/databases/";

        //Open your local db as the input stream
        InputStream myInput = context.getAssets().open(databaseName);

        //Path to the just created empty db
        String outFileName = databasePath + databaseName;

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;

        // read returns -1 at end of stream, which ends the loop.
        while ((length = myInput.read(buffer)) > 0){
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    public void openDataBase() throws SQLException {
        // Open the database
        databasePath = "/data/data/" + context.getPackageName() + "/databases/";

        String myPath = databasePath + databaseName;

        // Opened read-only. NO_LOCALIZED_COLLATORS lets SQLite open a file without an
        // android_metadata table, which a copied asset may lack.
        database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);

        Log.wtf("Alex", myPath);
    }

    @Override
    public synchronized void close() {
        // database is only set by openDataBase, so null means it was never opened.
        if (database != null) {
            database.close();
        }
        // Also closes any database the helper itself opened through getReadableDatabase or
        // getWritableDatabase.
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

}
