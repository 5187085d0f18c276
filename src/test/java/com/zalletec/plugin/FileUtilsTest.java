package com.zalletec.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        MediaStoreProvider.install();
    }

    private File file(String name, String text) throws IOException {
        // Files.write truncates, so calling the helper again on a name replaces the earlier
        // content.
        File file = new File(context.getExternalFilesDir(null), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void getFileUriSharesTheFileThroughTheFileProvider() throws Exception {
        assertEquals(Uri.parse("content://com.elteren.FileProvider/external_files/a.txt"),
                FileUtils.getFileUri(context, file("a.txt", "a")));
    }

    @Test
    public void copyFileToExternalCopiesIntoTheCollectionAndReusesTheSameFile() throws Exception {
        File photo = file("photo.png", "png bytes");

        Uri uri = FileUtils.copyFileToExternal(context, "album", photo);

        // Stripping the trailing numeric id leaves the collection uri, which must be the images
        // one for a .png file.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.parse(uri.toString().replaceFirst("/\\d+$", "")));
        File copy = new File(FileUtils.getPath(context, uri));
        // The copy lands in the type's folder, then the given subfolder, then the original name:
        // Pictures/album/photo.png.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Pictures/album/photo.png"), copy);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals("png bytes".getBytes(), in.readAllBytes());
        }
        assertEquals(uri, FileUtils.copyFileToExternal(context, "album", photo));
        Files.write(photo.toPath(), "other png bytes".getBytes());
        assertFalse(uri.equals(FileUtils.copyFileToExternal(context, "album", photo)));

        // With a null subfolder and no extension, the file goes straight into Documents.
        Uri readme = FileUtils.copyFileToExternal(context, null, file("README", "no type"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Documents/README"), new File(FileUtils.getPath(context, readme)));
    }

    @Test
    public void lookUpsOfASharedEntry() throws Exception {
        Uri uri = FileUtils.copyFileToExternal(context, null, file("notes.txt", "notes"));

        assertEquals(uri, FileUtils.getContentUri(context, new File(FileUtils.getPath(context, uri))));
        assertEquals("notes.txt", FileUtils.getName(context, uri));
        assertEquals("text/plain", FileUtils.getMimeType(context, uri));
        // A file never copied into the media store has no entry, so the lookup gives null.
        assertNull(FileUtils.getContentUri(context, file("elsewhere.txt", "notes")));
    }

    @Test
    public void deleteAndDeleteSystemRemoveTheirEntry() throws Exception {
        Uri first = FileUtils.copyFileToExternal(context, null, file("a.mp3", "a"));
        Uri second = FileUtils.copyFileToExternal(context, null, file("b.mp3", "b"));
        Uri document = DocumentsContract.buildDocumentUri(MediaStoreProvider.DOCUMENTS_AUTHORITY,
                "audio:" + second.getLastPathSegment());
        File secondFile = new File(FileUtils.getPath(context, second));

        assertTrue(FileUtils.delete(context, first));
        assertNull(FileUtils.getPath(context, first));
        // The entry is already gone, so nothing is deleted and delete answers false.
        assertFalse(FileUtils.delete(context, first));
        assertTrue(FileUtils.deleteSystem(context, document));
        assertFalse(secondFile.exists());
        assertFalse(FileUtils.deleteSystem(context, document));
    }

    @Test
    public void getExtensionTakesTheTextAfterTheLastDotButNotALeadingOne() {
        // A dot at the very start is not taken as an extension separator, so ".nomedia" has none.
        assertEquals("", FileUtils.getExtension(".nomedia"));
        assertEquals("gz", FileUtils.getExtension("a.tar.gz"));
        assertEquals("", FileUtils.getExtension("README"));
        assertEquals("image/jpeg", FileUtils.getMimeType("a.jpg"));
    }

    @Test
    public void theMimeTypeChoosesTheCollectionAndTheFolder() {
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, FileUtils.getContentUri("image/png"));
        assertEquals(Environment.DIRECTORY_PICTURES, FileUtils.getDirName("image/png"));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, FileUtils.getContentUri("video/mp4"));
        // Video goes into Pictures, the same folder as images.
        assertEquals(Environment.DIRECTORY_PICTURES, FileUtils.getDirName("video/mp4"));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, FileUtils.getContentUri("audio/mpeg"));
        assertEquals(Environment.DIRECTORY_MUSIC, FileUtils.getDirName("audio/mpeg"));
        // A type that is not image, video or audio falls back to the generic files collection and
        // Documents.
        assertEquals(MediaStore.Files.getContentUri("external"), FileUtils.getContentUri("application/pdf"));
        assertEquals(Environment.DIRECTORY_DOCUMENTS, FileUtils.getDirName("application/pdf"));
    }

    @Test
    public void copyCopiesEveryByteAndReportsAFailedRead() {
        byte[] bytes = new byte[20000];
        // Setting the last byte makes a copy that dropped the tail differ from the source.
        bytes[19999] = 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        assertTrue(FileUtils.copy(new ByteArrayInputStream(bytes), out));
        assertArrayEquals(bytes, out.toByteArray());
        // A read that throws is reported as false rather than propagated.
        assertFalse(FileUtils.copy(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        }, out));
    }
}
