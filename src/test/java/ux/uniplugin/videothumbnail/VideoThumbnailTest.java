/*
 * Encodes a small solid-colour clip with jcodec and asks the VideoThumbnail module, through
 * UniHost, for its thumbnail. It then checks the callback JSON and the JPEG that the callback
 * points to. The clip is 5 frames at 10 frames per second, so it lasts 500 ms, which the module
 * reports as the string "500". A second call on the same clip must write a new file, and a missing
 * clip must call back with code 1.
 */
package ux.uniplugin.videothumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.host.UniHost;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VideoThumbnailTest {

    @Test
    public void getVideoThumbnailSavesTheFirstFrameAndTheDuration() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(video, 10);
        BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(200, 40, 40));
        g.fillRect(0, 0, 64, 48);
        for (int i = 0; i < 5; i++) {
            encoder.encodeImage(frame);
        }
        encoder.finish();
        JSONObject[] result = new JSONObject[2];
        UniHost host = new UniHost(RuntimeEnvironment.getApplication());

        for (int i = 0; i < 2; i++) {
            // The lambda needs an effectively final copy of i to know which slot to fill.
            int call = i;
            host.call("VideoThumbnail", "GetVideoThumbnail",
                    "{\"url\":\"" + video.getAbsolutePath() + "\"}", data -> result[call] = (JSONObject) data);
        }

        assertEquals(0, result[0].getIntValue("code"));
        assertEquals("500", result[0].getString("duration"));
        // basepath and path name the same file.
        assertEquals(result[0].getString("basepath"), result[0].getString("path"));
        BufferedImage jpeg = ImageIO.read(new File(result[0].getString("path")));
        assertEquals(64, jpeg.getWidth());
        assertEquals(48, jpeg.getHeight());
        Color center = new Color(jpeg.getRGB(32, 24));
        // The clip and the JPEG are both lossily compressed, so the centre pixel is only checked
        // to be close to the drawn red.
        assertTrue(center.toString(), Math.abs(center.getRed() - 200) < 20 && center.getGreen() < 60 && center.getBlue() < 60);
        assertFalse(result[0].getString("path").equals(result[1].getString("path")));
    }

    @Test
    public void getVideoThumbnailCallsBackAnErrorForAMissingVideo() throws Exception {
        JSONObject[] result = new JSONObject[1];

        new UniHost(RuntimeEnvironment.getApplication()).call("VideoThumbnail", "GetVideoThumbnail",
                "{\"url\":\"/no/such/clip.mp4\"}", data -> result[0] = (JSONObject) data);

        // A missing file still produces a callback, carrying code 1 instead of a path.
        assertEquals(1, result[0].getIntValue("code"));
    }
}
