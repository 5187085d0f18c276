/*
 * Exposes three JS-callable operations to a uni-app page: moving a file from the app's doc
 * directory into a private folder and recording it, deleting records, and querying records.
 * saveFileWithPath first runs checkPath, which fills rootPath and targetPath once per module
 * instance; delete and query go straight to the UFileManager store. Each of the three answers
 * through callback as an object with resultCode ("0" success, "1" failure), resultMsg and a data
 * list of UFile records. Toasts are posted to the main thread because saveFileWithPath runs off
 * it.
 */
package com.soltano.file_manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.soltano.file_manager.database.UFile;
import com.soltano.file_manager.database.UFileManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ZYFileManagerModule extends UniModule {

    /**
     * Null until checkPath runs; rootPath also serves as the marker that both paths are already
     * set.
     */
    private String rootPath; //DCloud App根目录
    private String targetPath; //目标保存目录

    /**
     * Bound to the main looper so toast can show from the background threads that uiThread = false
     * methods run on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 获取DCloud App根目录和目标保存目录
     */
    private void checkPath() {
        // Runs only once, so later calls keep the first paths even if the bundle URL changes.
        if (rootPath == null) {
            String url = mUniSDKInstance.getBundleUrl();
            Context context = mUniSDKInstance.getContext();
            String appId = "default";
            // Without a bundle URL the first entry listed under filesDir/apps is taken, in
            // directory-listing order, keeping "default" when that folder is empty or missing.
            if (url == null) {
                String[] appIds = new File(context.getFilesDir(), "apps").list();
                if (appIds != null && appIds.length > 0) {
                    appId = appIds[0];
                }
            } else {
                // The app id is the third segment from the end, e.g. "a/b/c/d" split on the
                // separator gives "b".
                String[] paths = url.split(File.separator);
                if (paths.length > 3) {
                    appId = paths[paths.length - 3];
                }
            }

            File filesDir = context.getExternalFilesDir("");
            // Saved files go to "file_manager" under the external files dir; mkdirs creates it
            // when absent.
            targetPath = filesDir.getPath() + File.separator + "file_manager";

            File target = new File(targetPath);
            if (!target.exists()) {
                target.mkdirs();
            }

            // rootPath is an "apps/<appId>" sibling of the external files dir, e.g. a parent of
            // "/x" with no id found gives "/x/apps/default".
            rootPath = filesDir.getParent() + File.separator + "apps" + File.separator + appId;
        }
    }

    @UniJSMethod(uiThread = false)
    public void saveFileWithPath(JSONObject options, UniJSCallback callback) {
        // Paths must be resolved before tempFilePath can be mapped and before the target folder is
        // known to exist.
        checkPath();
        toast("saveFileWithPath" + options.toString());
        String user = getString(options, "user");
        String fileName = getString(options, "fileName");
        String fileType = getString(options, "fileType");
        String tempFilePath = getString(options, "tempFilePath");
        Log.w("manager", user + " " + fileName + " " + fileType);
        if (TextUtils.isEmpty(tempFilePath)) {
            callback(callback, "1", "临时文件地址不能为空", null);
            return;
        }
        String sourceFilePath = null;
        // Only paths starting with "_doc" are mapped, e.g. "_doc/a.jpg" becomes rootPath +
        // "/doc/a.jpg"; other values are refused.
        if (tempFilePath != null && tempFilePath.startsWith("_doc")) {
            sourceFilePath = rootPath + tempFilePath.replaceFirst("_doc", File.separator + "doc");
        } else {
            callback(callback, "1", "保存失败", null);
            return;
        }
        File file = new File(sourceFilePath);
        // Without fileName the source's own name is kept, e.g. "_doc/a.jpg" is saved as a.jpg.
        if (TextUtils.isEmpty(fileName)) {
            fileName = file.getName();
        }
        File targetFile = new File(targetPath, fileName);
        // Both checks compare canonical paths, so a tempFilePath or fileName whose ".." leads out
        // of rootPath/doc or targetPath is refused before anything moves.
        if (!isInside(new File(rootPath, "doc"), file) || !isInside(new File(targetPath), targetFile)) {
            callback(callback, "1", "保存失败", null);
            return;
        }
        // renameTo moves rather than copies, so after success the source under doc no longer
        // exists.
        boolean moved = file.renameTo(targetFile);
        Log.w("manager", file.getPath() + " " + targetFile.getPath() + " " + moved);
        if (moved) {
            // The record is built from the moved file, so path, size and time describe the target,
            // and the suffix comes from the final name.
            UFileManager manager = manager();
            UFile uFile = new UFile();
            uFile.setUser(user);
            uFile.setName(targetFile.getName());
            uFile.setSuffix(getSuffix(targetFile.getName()));
            uFile.setPath(targetFile.getAbsolutePath());
            uFile.setSize(targetFile.length());
            uFile.setType(fileType);
            uFile.setTime(targetFile.lastModified());
            manager.insertOrReplace(uFile);

            callback(callback, "0", "保存成功", Arrays.asList(uFile));
        } else {
            callback(callback, "1", "保存失败", null);
        }
    }

    @UniJSMethod(uiThread = false)
    public void deleteFileWith(JSONObject options, UniJSCallback callback) {
        // Any of the six fields may be absent and is passed on as null; how nulls narrow the
        // delete is decided by UFileManager.delete.
        String id = getString(options, "id");
        String user = getString(options, "user");
        String fileName = getString(options, "fileName");
        String fileType = getString(options, "fileType");
        String suffix = getString(options, "suffix");
        String path = getString(options, "path");
        int n = manager().delete(id, user, fileName, fileType, suffix, path);
        // Always reports resultCode "0", with the removed count in the message, e.g. n = 2 gives
        // 成功删除2条数据.
        callback(callback, "0", String.format("成功删除%s条数据", n), null);
    }

    @UniJSMethod(uiThread = false)
    public void queryFileWith(JSONObject options, UniJSCallback callback) {
        String user = getString(options, "user");
        String fileName = getString(options, "fileName");
        String fileType = getString(options, "fileType");
        String suffix = getString(options, "suffix");
        String path = getString(options, "path");
        // Absent fields are passed as null as in delete, and the whole returned list goes out as
        // data.
        List<UFile> files = manager().query(user, fileName, fileType, suffix, path);
        callback(callback, "0", "查询成功", files);
    }

    private void callback(UniJSCallback callback, String resultCode, String resultMsg, List<UFile> data) {
        // Nothing is sent when the page passed no callback; data is converted to JSON by fastjson.
        if (callback != null) {
            JSONObject object = new JSONObject();
            object.put("resultCode", resultCode);
            object.put("resultMsg", resultMsg);
            object.put("data", JSONArray.toJSON(data));
            callback.invoke(object);
        }
    }

    /**
     * Only writes msg to logcat under the "manager" tag.
     */
    @UniJSMethod(uiThread = true)
    public void log(String msg) {
        Log.d("manager", msg);
    }

    private void toast(String msg) {
        // Toast must be shown from a looper thread, so the call is queued on the main handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mUniSDKInstance.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private UFileManager manager() {
        // The store is obtained on each call from UFileManager.getInstance with the instance's
        // context.
        return UFileManager.getInstance(mUniSDKInstance.getContext());
    }

    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            // The added separator keeps "/a/doc2" from counting as inside "/a/doc", and the base
            // itself is not inside; an IOException while canonicalizing counts as outside.
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Returns null for null data, a missing key or any exception from getString, so callers only
     * test for empty.
     */
    public static String getString(JSONObject data, String key) {
        if (data == null) {
            return null;
        }
        String value = null;
        try {
            value = data.getString(key);
        } catch (Exception e) {
        }
        return value;
    }

    public static String getSuffix(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        String suffix = null;
        // Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and no dot
        // or an empty name gives null.
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            suffix = fileName.substring(index + 1);
        }
        return suffix;
    }
}
