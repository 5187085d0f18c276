/*
 * Exposes a uni-app JS method that opens a video and reads its duration and its first sync frame
 * at or after time zero. It saves that frame as a JPEG in a media folder under the app's external
 * files directory and passes the file path and duration to the JS callback. Exceptions that reach
 * the outer handlers are reported through callbackError with code 1. The retriever is released in
 * the finally block.
 */
package ux.uniplugin.videothumbnail;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoThumbnail extends UniModule {

    /**
     * 获取视频第一帧缩略图
     *
     */
    @UniJSMethod(uiThread = false)
    public void GetVideoThumbnail(JSONObject options, UniJSCallback callback) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The "url" option is the video source. An invalid source throws
            // IllegalArgumentException, which the first catch handles.
            retriever.setDataSource(options.getString("url"));
            // The duration comes back as a string of milliseconds and is passed through unchanged.
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The time is given in microseconds. OPTION_NEXT_SYNC picks the nearest key frame at
            // or after 0.
            Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            String path = mUniSDKInstance.getContext().getExternalFilesDir(null)+ "/media/";
            System.out.println("-----GetVideoThumbnail-----"+path);
            File file = new File(path);
            // The folder has to exist before createNewFile below, which throws IOException when
            // the parent directory is missing.
            if(!file.exists()){
                file.mkdirs();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String format = sdf.format(new Date());
            // The name has one-second resolution; createNewFile claims it at once, and a name already
            // taken gets a counter, e.g. picture_<time>_1.jpg.
            String jpegPath = path + "picture_" + format + ".jpg";
            for (int i = 1; !new File(jpegPath).createNewFile(); i++) {
                jpegPath = path + "picture_" + format + "_" + i + ".jpg";
            }
            System.out.println("-----GetVideoThumbnail jpegname-----"+jpegPath);
            // savedPath is "" when writing fails, while basepath still holds the intended name.
            String savedPath = saveBitmap(jpegPath,bitmap);
            // On success the JS side receives code 0 together with path, duration and basepath.
            JSONObject ret = new JSONObject();
            try {
                ret.put("code", 0);
                ret.put("path", savedPath);
                ret.put("duration", duration);
                ret.put("basepath", jpegPath);
            } catch (JSONException e) {
                ret.put("code", 1);
                ret.put("msg", e.getMessage());
                e.printStackTrace();
            }
            callback.invoke(ret);
        }catch (IllegalArgumentException ex){
            ex.printStackTrace();
            System.out.println("-----GetVideoThumbnail error-----"+ex.getMessage());
            callbackError(callback, ex);
        }catch (RuntimeException | IOException ex){
            ex.printStackTrace();
            System.out.println("-----GetVideoThumbnail error22-----"+ex.getMessage());
            callbackError(callback, ex);
        } finally {
            try {
                // Recent Android levels declare that release throws IOException, which is why it
                // is caught here.
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends code 1 with the exception message, the same shape as the success object but without a
     * path.
     */
    private static void callbackError(UniJSCallback callback, Exception ex) {
        JSONObject ret = new JSONObject();
        ret.put("code", 1);
        ret.put("msg", ex.getMessage());
        callback.invoke(ret);
    }

    private static String saveBitmap(String path,Bitmap bitmap) {
       // Try-with-resources closes the stream on both success and failure. Returns the path only
       // after compress and flush have finished.
       try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
           // Quality 100 is the highest JPEG setting. A null bitmap, possible when no frame is
           // decoded, throws here (the stream is still closed); that exception is not an IOException,
           // so it reaches the RuntimeException handler in the caller, which calls back code 1.
           bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
           bos.flush();
           return path;
       }catch (IOException ex){
           ex.printStackTrace();
           return "";
       }
    }
}
