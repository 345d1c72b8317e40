/*
 * Stores followed users in SQLite, in the single table FollowerTable defines. getInstance lazily
 * creates one shared helper, and table creation and any version change are handed to
 * FollowerTable. Inserts replace a row with the same ID, and queries turn each cursor row into a
 * SteamUser.
 */
package com.brarono.steambroadcast.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarono.steambroadcast.model.SteamUser;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "pooplog";
    public static final int DATABASE_VERSION = 1;
    private static DbHelper mInstance = null;

    /**
     * Built on the application context, so the shared instance keeps no reference to the activity
     * passed in.
     */
    public static DbHelper getInstance(Context activityContext) {
        if(mInstance == null) {
            mInstance = new DbHelper(activityContext.getApplicationContext());
        }
        return mInstance;
    }

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        FollowerTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        FollowerTable.onUpgrade(db, oldVer, newVer);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
        FollowerTable.onDowngrade(db, oldVer, newVer);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Update methods
    //////////////////////////////////////////////////////////////////////////////////

    public void insertFollower(String userID, String userName) {
        // Null, empty or zero-valued IDs ("0", "000") are ignored without error; a non-numeric ID
        // makes Long.valueOf throw NumberFormatException.
        if(userID == null || userID.isEmpty() || Long.valueOf(userID) == 0)
            return;

        ContentValues args = new ContentValues();
        args.put(FollowerTable.KEY_ID, userID);
        args.put(FollowerTable.KEY_NAME, userName);
        SQLiteDatabase db = getWritableDatabase();
        // With CONFLICT_REPLACE, inserting an ID already stored replaces its row, which updates
        // the stored name.
        db.insertWithOnConflict(FollowerTable.TABLE_NAME, null, args, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteFollower(String id) {
        SQLiteDatabase db = getWritableDatabase();
        // A null id becomes the text "null", so it only matches a row whose ID is literally that
        // text.
        db.delete(FollowerTable.TABLE_NAME, FollowerTable.KEY_ID + "=?", new String[]{String.valueOf(id)});
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Query methods
    //////////////////////////////////////////////////////////////////////////////////

    public SteamUser getFollower(String userID) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(FollowerTable.TABLE_NAME, null, FollowerTable.KEY_ID + "=?", new String[]{String.valueOf(userID)}, null, null, null);

        SteamUser user = null;
        // ID is the primary key, so at most one row matches; null is returned when there is none.
        if(c.moveToNext())
            user = new SteamUser(c);

        c.close();
        return user;
    }

    public ArrayList<SteamUser> getFollowers() {
        SQLiteDatabase db = getReadableDatabase();
        // No ORDER BY, so rows come back in whatever order SQLite returns them.
        Cursor c = db.query(FollowerTable.TABLE_NAME, null, null, null, null, null, null);

        ArrayList<SteamUser> users = new ArrayList<>();
        while(c.moveToNext()) {
            users.add(new SteamUser(c));
        }

        c.close();
        return users;
    }

}
