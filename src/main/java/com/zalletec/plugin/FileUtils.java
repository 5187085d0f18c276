/*
 * Wraps Android file sharing and MediaStore access: FileProvider URIs for a local file, MediaStore
 * row lookups by path, by name and size, or by URI, MIME type and shared-folder choice from a file
 * name, and copying a file into shared storage. copyFileToExternal ties these together: it reuses
 * a row whose name and size match, otherwise inserts a row in the table picked from the MIME type,
 * streams the bytes through copy, deletes the row if copying fails and, from Android Q, clears the
 * pending flag. Every method is static and no state is kept between calls.
 */
package com.zalletec.plugin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Must match the authority of the FileProvider declared for this package, or getUriForFile
     * throws IllegalArgumentException.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".FileProvider";
    }

    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, getAuthority(context), file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Returns null when the file is null or absent, or when no row has a DATA column equal to the
     * absolute path; otherwise the first matching row's id is appended to the table URI.
     */
    public static Uri getContentUri(Context context, File file) {
        Uri contentUri = null;
        if (file != null && file.exists()) {
            String filePath = file.getAbsolutePath();
            String mimeType = getMimeType(file.getName());
            ContentResolver resolver = context.getContentResolver();
            // The table follows the name's MIME type, so an image is searched only among Images
            // rows.
            Uri uri = getContentUri(mimeType);

            Cursor cursor = resolver.query(uri,
                    new String[]{MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.DATA + " = ?",
                    new String[]{filePath}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int id = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    if (id >= 0) {
                        contentUri = ContentUris.withAppendedId(uri, cursor.getLong(id));
                    }
                }
                cursor.close();
            }

        }
        return contentUri;
    }

    /**
     * A match means equal display name and byte size only; content is not compared, so another
     * a.pdf with the same length counts as a duplicate.
     */
    public static Uri getDuplicateFileUri(Context context, File file) {
        Uri duplicateUri = null;
        if (file != null && file.exists()) {
            String fileName = file.getName();
            long fileSize = file.length();
            String mimeType = getMimeType(fileName);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = getContentUri(mimeType);

            Cursor cursor = resolver.query(uri,
                    new String[]{MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.DISPLAY_NAME + " = ? AND " +
                            MediaStore.Files.FileColumns.SIZE + " = ?",
                    new String[]{fileName, String.valueOf(fileSize)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int id = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    if (id >= 0) {
                        duplicateUri = ContentUris.withAppendedId(uri, cursor.getLong(id));
                    }
                }
                cursor.close();
            }
        }
        return duplicateUri;
    }

    /**
     * Reads the DATA column of the row behind uri; null when uri is null, no row comes back or the
     * column is absent.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
            cursor.close();
        }
        return path;
    }


    public static String getName(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // DocumentFile supplies the display name for a single-document URI.
        DocumentFile file = DocumentFile.fromSingleUri(context, uri);
        return file != null ? file.getName() : null;
    }

    public static String getExtension(String fileName) {
        String extension = "";
        int position = fileName.lastIndexOf(".");
        // position > 0 treats a leading dot as no extension: "a.tar.gz" gives "gz", ".nomedia"
        // gives "", no dot gives "". fileName must not be null.
        if (position > 0) {
            extension = fileName.substring(position + 1);
        }
        return extension;
    }

    /**
     * May return null for an unknown or empty extension; getContentUri and getDirName then pick
     * the general Files table and Documents.
     */
    public static String getMimeType(String fileName) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(fileName));
    }

    public static String getMimeType(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        // Uses the MIME type the content provider reports for uri, not one derived from a name.
        return resolver.getType(uri);
    }

    public static Uri getContentUri(String mimeType) {
        Uri uri = null;
        if (mimeType == null) {
            mimeType = "";
        }
        // Matches by prefix, e.g. "image/png" picks Images and "application/pdf" the general
        // external Files table; null is handled like an empty type.
        if (mimeType.startsWith("image")) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.startsWith("video")) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.startsWith("audio")) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Files.getContentUri("external");
        }
        return uri;
    }

    public static String getDirName(String mimeType) {
        String dirName = "";
        if (mimeType == null) {
            mimeType = "";
        }
        // Image and video both map to Pictures, audio to Music and anything else to Documents,
        // e.g. "video/mp4" gives DIRECTORY_PICTURES.
        if (mimeType.startsWith("image")) {
            dirName = Environment.DIRECTORY_PICTURES;
        } else if (mimeType.startsWith("video")) {
            dirName = Environment.DIRECTORY_PICTURES;
        } else if (mimeType.startsWith("audio")) {
            dirName = Environment.DIRECTORY_MUSIC;
        } else {
            dirName = Environment.DIRECTORY_DOCUMENTS;
        }
        return dirName;
    }

    /**
     * Returns the URI of the shared copy, or null when the file is missing, the insert fails or
     * the copy fails.
     */
    public static Uri copyFileToExternal(Context context, String dir, File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        // An existing row with the same name and size is returned as is, without copying.
        Uri duplicateUri = getDuplicateFileUri(context, file);
        if (duplicateUri != null) {
            return duplicateUri;
        }

        String fileName = file.getName();
        String mimeType = getMimeType(fileName);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = getContentUri(mimeType);
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String dirName = getDirName(mimeType);
            // From Q the row goes under the standard folder plus dir, e.g. "image/jpeg" with dir
            // "app" gives "Pictures/app"; before Q dir is not used.
            String realPath = !TextUtils.isEmpty(dir) ?
                    dirName + File.separatorChar + dir : dirName;
            contentValues.put(MediaStore.Files.FileColumns.RELATIVE_PATH, realPath);
            // IS_PENDING = 1 keeps the item hidden from other apps while its bytes are still being
            // written.
            contentValues.put(MediaStore.Files.FileColumns.IS_PENDING, 1);
        }
        // From here uri names the new row rather than the table.
        uri = resolver.insert(uri, contentValues);
        if (uri == null) {
            return null;
        }

        boolean copied = false;
        try {
            // A null stream makes copy fail at its first write or flush, which it catches and
            // reports as false.
            OutputStream os = resolver.openOutputStream(uri);
            try (InputStream is = new FileInputStream(file)) {
                copied = copy(is, os);
            } finally {
                if (os != null) {
                    // The output is closed here because copy closes neither stream; the input is
                    // closed by try-with-resources.
                    os.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!copied) {
            // The inserted row is removed so a failed copy leaves no empty or pending entry
            // behind.
            delete(context, uri);
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing drops the name, MIME type and path values so the update sends only
            // IS_PENDING = 0.
            contentValues.clear();
            contentValues.put(MediaStore.Files.FileColumns.IS_PENDING, 0);
            resolver.update(uri, contentValues, null, null);
        }

        return uri;
    }

    public static boolean copy(InputStream is, OutputStream os) {
        try {
            // Copies in 8192-byte chunks until read returns a non-positive count, then flushes;
            // any exception yields false. Neither stream is closed, so the caller owns both.
            byte[] bytes = new byte[8192];
            int c = 0;
            while ((c = is.read(bytes)) > 0) {
                os.write(bytes, 0, c);
            }
            os.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean deleteSystem(Context context, Uri uri) {
        boolean deleted = false;
        ContentResolver resolver = context.getContentResolver();
        try {
            // Deletes through DocumentsContract; any exception counts as not deleted.
            deleted = DocumentsContract.deleteDocument(resolver, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    public static boolean delete(Context context, Uri uri) {
        boolean deleted = false;
        ContentResolver resolver = context.getContentResolver();
        try {
            // Reports true when the resolver removed at least one row; an exception gives false.
            deleted = resolver.delete(uri, null, null) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }
}
