/*
 * Stores and looks up file records (user, name, type, suffix, path, size, time) in the table
 * DBHelper creates. One shared instance, built from the application context, gets a database
 * handle from the helper on every call. Writes turn a UFile into ContentValues, and reads turn
 * each cursor row back into a UFile. The filtered delete and query build their WHERE clause only
 * from the arguments that are non-empty, joined with AND, so each empty argument widens the match.
 */
package com.soltano.file_manager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UFileManager {

    public static final String TABLE_NAME = "file_manager";

    private DBHelper helper;

    private static UFileManager instance;
    private static final String[] AVAILABLE_PROJECTION = new String[]{
            "_ID", "USER", "NAME", "TYPE", "SUFFIX", "PATH", "SIZE", "TIME"
    };

    /**
     * These column names must match the ones in DBHelper's CREATE TABLE statement, because both
     * reads and writes look columns up by name.
     */
    private static String NAME = "NAME";
    private static String TYPE = "TYPE";
    private static String SUFFIX = "SUFFIX";
    private static String PATH = "PATH";
    private static String SIZE = "SIZE";
    private static String TIME = "TIME";
    private static String USER = "USER";
    private static String _ID = "_ID";

    /**
     * The second null check inside the synchronized block stops two threads that both saw null
     * from building two instances. The application context is kept rather than the caller's
     * context.
     */
    public static UFileManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UFileManager.class) {
                if (instance == null) {
                    instance = new UFileManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private UFileManager(Context context) {
        helper = new DBHelper(context);
    }

    public void insert(UFile file) {
        // A PATH that is already stored breaks the UNIQUE constraint. SQLiteDatabase.insert then
        // returns -1 instead of throwing.
        helper.getWritableDatabase().insert(TABLE_NAME, null, toContentValues(file));
    }

    public void insertOrReplace(UFile file) {
        // On a duplicate PATH, CONFLICT_REPLACE deletes the old row and inserts a new one, so the
        // record gets a new _ID.
        helper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, toContentValues(file), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Each non-empty argument adds "COLUMN=?". For example, user "u1" and type "video" give
     * "USER=? AND TYPE=?" with args ["u1","video"]. If every argument is empty, where is null and
     * every row is deleted. Returns the number of rows removed, or 0 when an exception is thrown.
     */
    public int delete(String id, String user, String name, String type, String suffix, String path) {
        List<String> querys = new ArrayList<>();
        List<String> args = new ArrayList<>();
        addArgs(querys, args, _ID, id);
        addArgs(querys, args, USER, user);
        addArgs(querys, args, NAME, name);
        addArgs(querys, args, TYPE, type);
        addArgs(querys, args, SUFFIX, suffix);
        addArgs(querys, args, PATH, path);
        int delete = 0;

        try {
            String where = join(querys.iterator(), " AND ");
            // SQLiteDatabase expects null rather than an empty array when the clause has no
            // placeholders.
            String[] argArr = args.isEmpty() ? null : args.toArray(new String[]{});
            delete = helper.getWritableDatabase().delete(TABLE_NAME, where, argArr);
        } catch (Exception e) {

        }
        return delete;
    }

    /**
     * The row is found by file.path and all its other columns are overwritten. If no row has that
     * path, nothing changes.
     */
    public void update(UFile file) {
        helper.getWritableDatabase().update(TABLE_NAME,
                toContentValues(file),
                PATH + " =? ",
                new String[]{file.path});
    }

    /**
     * Works like delete without the id filter, so all-empty arguments return every row. If an
     * exception is thrown, the rows read so far are returned.
     */
    public List<UFile> query(String user, String name, String type, String suffix, String path) {
        List<String> querys = new ArrayList<>();
        List<String> args = new ArrayList<>();
        addArgs(querys, args, USER, user);
        addArgs(querys, args, NAME, name);
        addArgs(querys, args, TYPE, type);
        addArgs(querys, args, SUFFIX, suffix);
        addArgs(querys, args, PATH, path);
        List<UFile> files = new ArrayList<>();
        Cursor cursor = null;
        try {
            String where = join(querys.iterator(), " AND ");
            String[] argArr = args.isEmpty() ? null : args.toArray(new String[]{});
            cursor = helper.getReadableDatabase().query(TABLE_NAME, AVAILABLE_PROJECTION, where, argArr, null, null, null, null);
            while (cursor.moveToNext()) {
                files.add(getFileFromCursor(cursor));
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return files;
    }

    /**
     * Returns every row in the order SQLite yields them, because no ORDER BY is given.
     */
    public List<UFile> query() {
        List<UFile> files = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query(TABLE_NAME, AVAILABLE_PROJECTION, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                files.add(getFileFromCursor(cursor));
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return files;
    }

    public void clear() {
        // Passing a null where clause deletes every row in the table.
        helper.getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    private void addArgs(List<String> querys, List<String> args, String key, String value) {
        // TextUtils.isEmpty treats null and "" alike, so either one leaves the column out of the
        // filter.
        if (!TextUtils.isEmpty(value)) {
            querys.add(key + "=?");
            args.add(value);
        }
    }

    /**
     * Returns null for no elements so that callers pass a null where clause, and returns a single
     * element unchanged. For example, ["USER=?","TYPE=?"] becomes "USER=? AND TYPE=?".
     */
    private String join(Iterator<?> iterator, String separator) {
        if (iterator == null) {
            return null;
        } else if (!iterator.hasNext()) {
            return null;
        } else {
            Object first = iterator.next();
            if (!iterator.hasNext()) {
                return first != null ? first.toString() : null;
            } else {
                StringBuilder buf = new StringBuilder(256);
                if (first != null) {
                    buf.append(first);
                }

                while (iterator.hasNext()) {
                    if (separator != null) {
                        buf.append(separator);
                    }

                    Object obj = iterator.next();
                    if (obj != null) {
                        buf.append(obj);
                    }
                }

                return buf.toString();
            }
        }
    }

    /**
     * _ID is not put, so SQLite assigns it from AUTOINCREMENT on insert.
     */
    private static ContentValues toContentValues(UFile file) {
        ContentValues values = new ContentValues();
        values.put(USER, file.user);
        values.put(NAME, file.name);
        values.put(TYPE, file.type);
        values.put(SUFFIX, file.suffix);
        values.put(PATH, file.path);
        values.put(SIZE, file.size);
        values.put(TIME, file.time);
        return values;
    }

    /**
     * Columns are looked up by name, so this needs every column in AVAILABLE_PROJECTION and does
     * not depend on their order.
     */
    private static UFile getFileFromCursor(Cursor cursor) {
        UFile file = new UFile();
        file.id = cursor.getLong(cursor.getColumnIndex(_ID));
        file.user = cursor.getString(cursor.getColumnIndex(USER));
        file.name = cursor.getString(cursor.getColumnIndex(NAME));
        file.type = cursor.getString(cursor.getColumnIndex(TYPE));
        file.suffix = cursor.getString(cursor.getColumnIndex(SUFFIX));
        file.path = cursor.getString(cursor.getColumnIndex(PATH));
        file.size = cursor.getLong(cursor.getColumnIndex(SIZE));
        file.time = cursor.getLong(cursor.getColumnIndex(TIME));
        return file;
    }
}
