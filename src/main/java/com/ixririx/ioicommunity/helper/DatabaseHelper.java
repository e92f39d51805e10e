/*
 * Keeps the server's reference lists in a local SQLite database so screens can read them without a
 * request. Each list is written one row at a time and read back in insertion order, sorted by id.
 * The checksum table keeps one hash per table name. All three tables are created with IF NOT
 * EXISTS, so table creation can run any number of times without harm.
 */
package com.ixririx.ioicommunity.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import c.j.a.model.DeviceRecord;
import c.j.a.model.KeyValue;
import c.j.a.model.NamePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Local copy of the server's reference data: countries with their nationality, timezones, and the
 * checksum the server last gave for each table, so that a table is fetched again only when its
 * checksum changes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The database file name; changing it opens a new, empty database and leaves the old file
     * behind.
     */
    private static final String DATABASE_NAME = "i-Neighbour";
    /**
     * Raising this makes onUpgrade run. onUpgrade only adds missing tables, so existing tables
     * keep their old columns.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_COUNTRY = "country";
    private static final String TABLE_TIMEZONE = "timezone";
    private static final String TABLE_CHECKSUM = "checksum";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is dropped here, so stored rows survive a version change.
        createTables(db);
    }

    public void createTables() {
        // getWritableDatabase first runs onCreate or onUpgrade when they are needed, then any
        // missing table is created.
        createTables(getWritableDatabase());
    }

    private void createTables(SQLiteDatabase db) {
        // AUTOINCREMENT ids record insertion order, which the getAll queries sort by.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_COUNTRY
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, nationality TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TIMEZONE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT)");
        // The id is not generated; it comes from the record's code. Because tablename is UNIQUE,
        // each table name has at most one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHECKSUM
                + " (id INTEGER PRIMARY KEY, tablename TEXT UNIQUE, hash TEXT)");
    }

    /** Stores a country, its name as the key and its nationality as the value. */
    public void addCountry(KeyValue country) {
        ContentValues values = new ContentValues();
        values.put("name", country.getKey());
        values.put("nationality", country.getValue());
        // No column is unique, so adding the same country twice stores two rows; clearCountries is
        // the way to reset the list.
        getWritableDatabase().insert(TABLE_COUNTRY, null, values);
    }

    public List<KeyValue> getAllCountries() {
        List<KeyValue> countries = new ArrayList<KeyValue>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, nationality FROM " + TABLE_COUNTRY
                + " ORDER BY id", null);
        while (cursor.moveToNext()) {
            countries.add(new KeyValue(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return countries;
    }

    public void clearCountries() {
        // Removes every row but does not reset the AUTOINCREMENT counter, so new ids continue
        // above the old ones and ordering by id still follows insertion.
        getWritableDatabase().delete(TABLE_COUNTRY, null, null);
    }

    public void addTimezone(NamePair timezone) {
        ContentValues values = new ContentValues();
        values.put("name", timezone.getKey());
        values.put("value", timezone.getValue());
        getWritableDatabase().insert(TABLE_TIMEZONE, null, values);
    }

    public List<NamePair> getAllTimezones() {
        List<NamePair> timezones = new ArrayList<NamePair>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, value FROM " + TABLE_TIMEZONE
                + " ORDER BY id", null);
        while (cursor.moveToNext()) {
            timezones.add(new NamePair(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return timezones;
    }

    /** The stored checksum of a table, or "" when none is stored. */
    public String getChecksum(String tableName) {
        String hash = "";
        Cursor cursor = getReadableDatabase().rawQuery("SELECT hash FROM " + TABLE_CHECKSUM
                + " WHERE tablename = ?", new String[]{tableName});
        // moveToFirst is false when no row matches. A stored null hash also leaves the result as
        // "".
        if (cursor.moveToFirst() && cursor.getString(0) != null) {
            hash = cursor.getString(0);
        }
        cursor.close();
        return hash;
    }

    /** A DeviceRecord here is a checksum: its code is the id, its name the table, its label the hash. */
    public void addChecksum(DeviceRecord checksum) {
        ContentValues values = new ContentValues();
        values.put("id", checksum.getCode());
        values.put("tablename", checksum.getName());
        values.put("hash", checksum.getLabel());
        // With CONFLICT_REPLACE, an existing row that has the same id or the same table name is
        // deleted before the new row is inserted.
        getWritableDatabase().insertWithOnConflict(TABLE_CHECKSUM, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateChecksum(DeviceRecord checksum) {
        ContentValues values = new ContentValues();
        values.put("hash", checksum.getLabel());
        // Only changes a row that already exists; when the table name has no row, nothing is
        // written.
        getWritableDatabase().update(TABLE_CHECKSUM, values, "tablename = ?", new String[]{checksum.getName()});
    }

    // Other names the screens call these by.

    public List<KeyValue> getCountries() { return getAllCountries(); }
    /**
     * All four country getters return the same name and nationality pairs.
     */
    public List<KeyValue> getCountryList() { return getAllCountries(); }
    public List<KeyValue> getNationalities() { return getAllCountries(); }
    public List<KeyValue> getNationalityList() { return getAllCountries(); }
    public List<NamePair> getTimezones() { return getAllTimezones(); }
}
