// Stand-in for the system's media store (authority "media") and, for its delete call, the media
// documents provider. Robolectric's own FakeMediaProvider records no _size, so a duplicate is never
// found. This one keeps its entries in SQLite and their bytes in files named by relative path and
// display name under the external storage folder, and records an entry's size when it stops
// pending, as the media scanner does. It serves only the paths that FileUtils uses.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

    public static final String DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";

    private SQLiteDatabase db;

    /** Registers the stand-in for both authorities in place of Robolectric's own. */
    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY + ";" + DOCUMENTS_AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, _size INTEGER, _data TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isEntry(uri)) {
            return db.query("files", projection, "_id = ?", entryId(uri), null, null, sortOrder);
        }
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File folder = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // An existing display name is reused here, so the file is overwritten; MediaStore instead
        // gives the new entry a distinct name.
        values.put(MediaStore.MediaColumns.DATA, new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(column(uri, MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (pending != null && pending == 0) {
            values.put(MediaStore.MediaColumns.SIZE, new File(column(uri, MediaStore.MediaColumns.DATA)).length());
        }
        return db.update("files", values, "_id = ?", entryId(uri));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String path = column(uri, MediaStore.MediaColumns.DATA);
        int deleted = db.delete("files", "_id = ?", entryId(uri));
        if (deleted > 0) {
            new File(path).delete();
        }
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, MediaStore.MediaColumns.MIME_TYPE);
    }

    /** The documents provider's delete: a document id such as "image:12" names entry 12. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            return super.call(method, arg, extras);
        }
        String documentId = DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class));
        Uri entry = MediaStore.Files.getContentUri("external").buildUpon()
                .appendPath(documentId.substring(documentId.indexOf(':') + 1)).build();
        if (delete(entry, null, null) == 0) {
            throw new IllegalArgumentException("no document " + documentId);
        }
        return null;
    }

    private static boolean isEntry(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String[] entryId(Uri uri) {
        return new String[]{uri.getLastPathSegment()};
    }

    private String column(Uri uri, String column) {
        try (Cursor cursor = db.query("files", new String[]{column}, "_id = ?", entryId(uri), null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
