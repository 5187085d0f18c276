package com.elteren.example;

import android.app.Application;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.zalletec.plugin.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.MediaStoreProvider;

/**
 * A caller of FileUtils, run by the README's example command on the file named by -Dfile, under
 * Robolectric with the media store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsExample {

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        MediaStoreProvider.install();
        // Without -Dfile, getProperty gives null, and the File constructor throws
        // NullPointerException.
        File file = new File(System.getProperty("file"));

        File copy = new File(context.getExternalFilesDir(null), file.getName());
        // Without REPLACE_EXISTING, this copy throws if a file of that name is already in the
        // folder.
        Files.copy(file.toPath(), copy.toPath());
        System.out.println("getFileUri: " + FileUtils.getFileUri(context, copy));

        Uri uri = FileUtils.copyFileToExternal(context, "example", file);
        System.out.println("copyFileToExternal: " + uri);
        System.out.println("copyFileToExternal again: " + FileUtils.copyFileToExternal(context, "example", file));
        String path = FileUtils.getPath(context, uri);
        System.out.println("getPath: " + path);
        System.out.println("getContentUri: " + FileUtils.getContentUri(context, new File(path)));
        System.out.println("getName: " + FileUtils.getName(context, uri));
        System.out.println("getMimeType: " + FileUtils.getMimeType(context, uri));
        // Deleting here means the next copyFileToExternal must create a fresh entry with a new id.
        System.out.println("delete " + uri + ": " + FileUtils.delete(context, uri));

        Uri entry = FileUtils.copyFileToExternal(context, "example", file);
        Uri document = DocumentsContract.buildDocumentUri(MediaStoreProvider.DOCUMENTS_AUTHORITY,
                "document:" + ContentUris.parseId(entry));
        System.out.println("deleteSystem " + document + ": " + FileUtils.deleteSystem(context, document));
        System.out.println("getPath after deleteSystem: " + FileUtils.getPath(context, entry));
    }
}
