package com.soltano.file_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.soltano.file_manager.database.UFile;
import com.soltano.file_manager.database.UFileManager;

import io.dcloud.feature.uniapp.host.UniHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZYFileManagerModuleTest {

    private Application app;
    private UniHost host;
    private UFileManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new UniHost(app);
        manager = UFileManager.getInstance(app);
        // Emptying the table keeps counts such as the 3 rows in queryFileWith independent of rows
        // any earlier test may have left.
        manager.clear();
    }

    private JSONObject call(String method, String options) throws Exception {
        // A one-slot array lets the lambda store the result, since a lambda can only capture
        // effectively final locals. The slot stays null if the method is posted to the main looper
        // or never calls back, so this helper only suits methods that answer during host.call.
        JSONObject[] result = new JSONObject[1];
        host.call("ZYFileManagerModule", method, options, data -> result[0] = (JSONObject) data);
        return result[0];
    }

    private JSONObject save(String user, String docName, String fileName) throws Exception {
        File doc = UniHost.docDir(app);
        doc.mkdirs();
        // The file's content is its own name, so the recorded size equals docName.length(). For
        // example, "my_doc.txt" gives 10 bytes.
        Files.write(new File(doc, docName).toPath(), docName.getBytes());
        // A null fileName leaves the record named after docName. A value renames it, so b.png is
        // recorded as c.png.
        return call("saveFileWithPath", new JSONObject().fluentPut("user", user).fluentPut("fileType", "doc")
                .fluentPut("fileName", fileName).fluentPut("tempFilePath", "_doc/" + docName).toJSONString());
    }

    @Test
    public void saveFileWithPathMovesTheFileAndRecordsIt() throws Exception {
        JSONObject result = save("ann", "my_doc.txt", null);

        assertEquals("0", result.getString("resultCode"));
        JSONObject record = result.getJSONArray("data").getJSONObject(0);
        assertEquals("my_doc.txt", record.getString("name"));
        assertEquals("txt", record.getString("suffix"));
        assertEquals("my_doc.txt".length(), record.getLongValue("size"));
        assertEquals(new File(app.getExternalFilesDir(""), "file_manager/my_doc.txt").getAbsolutePath(), record.getString("path"));
        // The file is moved, not copied: the _doc original must be gone and the recorded path must
        // exist.
        assertFalse(new File(UniHost.docDir(app), "my_doc.txt").exists());
        assertTrue(new File(record.getString("path")).exists());
        assertEquals("ann", manager.query().get(0).user);
    }

    @Test
    public void saveFileWithPathRefusesAnEmptyPathAndOneThatLeavesDoc() throws Exception {
        JSONObject empty = call("saveFileWithPath", "{\"user\":\"ann\",\"tempFilePath\":\"\"}");
        assertEquals("1", empty.getString("resultCode"));
        assertEquals("临时文件地址不能为空", empty.getString("resultMsg"));

        UniHost.docDir(app).mkdirs();
        // The file x sits in the parent of the doc area. "_doc/../x" therefore names a real file
        // outside _doc, which must still be refused.
        Files.write(new File(UniHost.docDir(app).getParentFile(), "x").toPath(), "secret".getBytes());
        JSONObject outside = call("saveFileWithPath", "{\"tempFilePath\":\"_doc/../x\"}");
        assertEquals("1", outside.getString("resultCode"));
        // A path without the _doc/ prefix is refused as well.
        assertEquals("1", call("saveFileWithPath", "{\"tempFilePath\":\"a.txt\"}").getString("resultCode"));
        // None of the three refused calls may leave a row behind.
        assertTrue(manager.query().isEmpty());
    }

    @Test
    public void queryFileWithMatchesEveryGivenFilter() throws Exception {
        save("ann", "a.txt", null);
        save("ann", "b.png", "c.png");
        save("bob", "d.png", null);

        // Only c.png matches user ann and suffix png. Getting one row back shows that an empty
        // fileName acts as no filter rather than a filter on empty names.
        JSONArray annPng = call("queryFileWith", "{\"user\":\"ann\",\"suffix\":\"png\",\"fileName\":\"\"}").getJSONArray("data");

        assertEquals(1, annPng.size());
        assertEquals("c.png", annPng.getJSONObject(0).getString("name"));
        // With no filters at all, every saved row comes back.
        assertEquals(3, call("queryFileWith", "{}").getJSONArray("data").size());
    }

    @Test
    public void deleteFileWithDeletesTheMatchesAndCountsThem() throws Exception {
        save("ann", "a.txt", null);
        save("bob", "b.txt", null);
        // The five-argument query takes the user first and, as used below, the path last.
        long id = manager.query("ann", null, null, null, null).get(0).id;

        // Both id and user must match, so only ann's row goes and the message reports a count of
        // 1.
        JSONObject result = call("deleteFileWith", "{\"id\":" + id + ",\"user\":\"ann\"}");

        assertEquals("成功删除1条数据", result.getString("resultMsg"));
        List<UFile> left = manager.query();
        assertEquals(1, left.size());
        assertEquals("bob", left.get(0).user);
    }

    @Test
    public void logWritesADebugLineOnTheMainThread() throws Exception {
        host.call("ZYFileManagerModule", "log", "hello", null);
        // log runs on the main thread, so UniHost posts it, and no line exists until the main
        // looper is idled.
        assertTrue(ShadowLog.getLogsForTag("manager").isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        ShadowLog.LogItem item = ShadowLog.getLogsForTag("manager").get(0);
        assertEquals("hello", item.msg);
        assertEquals(android.util.Log.DEBUG, item.type);
    }

    @Test
    public void writesAreKeyedByPath() {
        // Path is the key: bob's insertOrReplace replaces ann's row, while cid's plain insert on
        // the same path adds nothing and leaves bob.
        manager.insertOrReplace(file("ann", "/f/a.txt", 1));
        manager.insertOrReplace(file("bob", "/f/a.txt", 2));
        manager.insert(file("cid", "/f/a.txt", 3));
        manager.insert(file("dan", "/f/b.txt", 4));
        UFile update = file("eve", "/f/b.txt", 5);
        update.id = 999;
        // update finds its row by path, not by id. Eve's values overwrite dan's, and the stored id
        // stays as it was rather than becoming 999.
        manager.update(update);

        List<UFile> rows = manager.query();
        assertEquals(2, rows.size());
        assertEquals("bob", manager.query(null, null, null, null, "/f/a.txt").get(0).user);
        UFile b = manager.query(null, null, null, null, "/f/b.txt").get(0);
        assertEquals("eve", b.user);
        assertEquals(5, b.size);
        assertTrue(b.id != 999);

        manager.clear();
        assertTrue(manager.query().isEmpty());
    }

    /**
     * time is left unset, so it stays 0.
     */
    private static UFile file(String user, String path, long size) {
        UFile file = new UFile();
        file.setUser(user);
        file.setName(new File(path).getName());
        file.setType("doc");
        file.setPath(path);
        file.setSize(size);
        return file;
    }
}
