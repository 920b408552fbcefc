// Part of the native LPR engine stand-in (see ShadowLPR): a Robolectric shadow of
// at.dortavik.sdk.lpr.CaptureImage for the natives that the app's jobs reach. loadYUV builds a
// GRAY8 image from the Y plane, honouring its row and pixel strides; release has nothing native to
// free.
package stubs;

import at.dortavik.sdk.lpr.CaptureImage;
import at.dortavik.sdk.lpr.Rotation;

import java.nio.ByteBuffer;
import java.time.Instant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CaptureImage.class)
public class ShadowCaptureImage {
    @Implementation
    protected static CaptureImage loadYUV(int width, int height, int format, ByteBuffer[] buffers, int[] rowstrides,
                                          int[] pixelstrides, boolean keepColor, CaptureImage preparedImage) {
        ByteBuffer y = buffers[0].duplicate();
        ByteBuffer gray = ByteBuffer.allocateDirect(width * height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                gray.put(y.get(row * rowstrides[0] + col * pixelstrides[0]));
            }
        }
        gray.rewind();
        return new CaptureImage(width, height, width, 1, gray, Rotation.NONE, Instant.now(), "", CaptureImage.PixelFormat.GRAY8);
    }

    @Implementation
    protected void release() {
    }
}
