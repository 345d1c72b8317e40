/*
 * Defines the followers table: a text ID that is the non-null primary key, plus an optional text
 * name. Any version change, up or down, drops the table and creates it again empty, so all stored
 * followers are lost.
 */
package com.brarono.steambroadcast.db;

import android.database.sqlite.SQLiteDatabase;

public class FollowerTable {

    public static final String TABLE_NAME = "followers";
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + KEY_ID + " TEXT PRIMARY KEY NOT NULL, "
            + KEY_NAME + " TEXT "
            + ")";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        rebuildTable(db);
    }

    public static void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
        rebuildTable(db);
    }

    /**
     * Drops first so that onCreate's plain CREATE TABLE does not fail on an existing table.
     */
    public static void rebuildTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

}
