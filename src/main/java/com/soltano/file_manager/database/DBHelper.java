/*
 * Creates the SQLite database that holds a single table of file records, named by
 * UFileManager.TABLE_NAME; UFileManager makes one instance and asks it for readable or writable
 * handles.
 */
package com.soltano.file_manager.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "zy_file_manager.db";
    /**
     * SQLiteOpenHelper compares this number with the one stored in the database file to decide
     * whether onCreate or onUpgrade runs.
     */
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist. PATH is UNIQUE, which is what lets
     * UFileManager.insertOrReplace replace an existing row with the same path.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // 创建数据表 【专门用于管理zy_file_manager的文件】
            db.execSQL("CREATE TABLE IF NOT EXISTS " + UFileManager.TABLE_NAME + "("
                    + "_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "USER TEXT,"
                    + "NAME TEXT NOT NULL,"
                    + "TYPE TEXT NOT NULL DEFAULT 'default'," // image/video/pdf/word/other...
                    + "SUFFIX TEXT," // png/jpg/jpeg/mp4/pdf/doc/xls...
                    + "PATH TEXT NOT NULL UNIQUE,"
                    + "SIZE INTEGER NOT NULL,"
                    + "TIME INTEGER NOT NULL" + ")");
        } catch (SQLException e) {

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
