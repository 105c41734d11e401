package com.quaranor.friendslocator;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The local database: the circles this user created (table circledata).
 */
public class DBAdapter extends SQLiteOpenHelper {
    private static final String DB_NAME = "friendslocator.db";

    public DBAdapter(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE circledata (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, code TEXT,"
                + " address TEXT, latitude TEXT, longitude TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Makes the database (and its table) when it does not exist yet. */
    public void createDataBase() throws IOException {
        getWritableDatabase();
    }

    /** Opens the database for reading. */
    public void openDataBase() throws SQLException {
        getReadableDatabase();
    }
}
