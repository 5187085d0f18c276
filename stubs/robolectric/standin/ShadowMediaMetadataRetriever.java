// Stand-in for the device's video decoder: a Robolectric shadow of MediaMetadataRetriever that
// hands the work to JCodec. Only the members that VideoThumbnail calls; registered with shadows=
// in robolectric.properties.
package standin;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.scale.AWTUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {

    private SeekableByteChannel channel;
    private FrameGrab grab;

    @Implementation
    protected void setDataSource(String path) {
        try {
            channel = NIOUtils.readableChannel(new File(path));
            grab = FrameGrab.createFrameGrab(channel);
        } catch (IOException | JCodecException | RuntimeException e) {
            throw new IllegalArgumentException("cannot decode " + path, e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        // Only the duration key is answered here, unlike Android's retriever, which also returns
        // other keys such as video width and height.
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || grab == null) {
            return null;
        }
        return String.valueOf(Math.round(grab.getVideoTrack().getMeta().getTotalDuration() * 1000));
    }

    /** Decodes the frame at timeUs exactly, which also meets the sync options; null when none. */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            BufferedImage image = AWTUtil.toBufferedImage(grab.seekToSecondPrecise(timeUs / 1e6).getNativeFrame());
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (IOException | JCodecException | RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected void release() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
