// Part of the native LPR engine stand-in (see ShadowLPR): a Robolectric shadow of
// at.dortavik.sdk.lpr.Capture. No camera, video or capture device is rebuilt: for every
// Capture.Type the stream's frames are the image files at the path (a folder's in name order, or
// the one file), decoded as CaptureImage.load does (ShadowCaptureImage.decode).
package stubs;

import at.dortavik.sdk.lpr.Capture;
import at.dortavik.sdk.lpr.CaptureImage;
import at.dortavik.sdk.lpr.SVCaptureException;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Capture.class)
public class ShadowCapture {
    @RealObject
    private Capture realCapture;
    private Deque<CaptureImage> frames;

    @Implementation
    protected void openStream(String path, Capture.Type type, String description) {
        File source = new File(path);
        File[] files = source.isDirectory() ? source.listFiles() : new File[]{source};
        Deque<CaptureImage> found = new ArrayDeque<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                byte[] bytes = ShadowCaptureImage.readFile(file.getPath());
                CaptureImage frame = bytes == null ? null : ShadowCaptureImage.decode(bytes);
                if (frame != null) found.add(frame);
            }
        }
        if (found.isEmpty()) {
            throw new SVCaptureException(SVCaptureException.ErrorCode.SVCAP_ERR_COULD_NOT_OPEN.getCode());
        }
        frames = found;
        ReflectionHelpers.setField(realCapture, "capture", 1L);
    }

    @Implementation
    protected boolean isOpen() {
        return frames != null;
    }

    @Implementation
    protected CaptureImage getNextFrame(CaptureImage frame) {
        return frames == null ? null : frames.poll();
    }

    @Implementation
    protected void releaseStream() {
        frames = null;
        ReflectionHelpers.setField(realCapture, "capture", 0L);
    }
}
