// Part of the camera stand-in (see BackCamera): a Robolectric shadow of android.media.ImageReader
// through which the stand-in's frames reach CameraX, by the reader's own OnImageAvailableListener
// and acquire calls. Robolectric's own capture session writes nothing into a reader.
package stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Readers join READERS when given a listener and leave on a null listener or close; clear empties
 * it between tests. deliver queues one Frame of each listening YUV_420_888 reader's size and calls
 * that reader's listener at once. It then runs the main looper until all those frames are closed,
 * and returns false when no reader listens.
 */
@Implements(ImageReader.class)
public class ShadowFrameImageReader extends ShadowImageReader {
    private static final List<ShadowFrameImageReader> READERS = new CopyOnWriteArrayList<>();

    @RealObject
    private ImageReader reader;
    private ImageReader.OnImageAvailableListener listener;
    private final ArrayDeque<Image> frames = new ArrayDeque<>();

    static void clear() {
        READERS.clear();
    }

    /** Makes a frame of each listening YUV reader's size from its gray levels, and waits until all are closed. */
    static boolean deliver(BiFunction<Integer, Integer, byte[]> grayOfSize) throws InterruptedException {
        List<ShadowFrameImageReader> readers = READERS.stream()
                .filter(r -> r.reader.getImageFormat() == ImageFormat.YUV_420_888).collect(Collectors.toList());
        CountDownLatch closed = new CountDownLatch(readers.size());
        for (ShadowFrameImageReader r : readers) {
            int width = r.reader.getWidth();
            int height = r.reader.getHeight();
            synchronized (r.frames) {
                r.frames.add(new Frame(width, height, grayOfSize.apply(width, height), closed));
            }
            r.listener.onImageAvailable(r.reader);
        }
        return !readers.isEmpty() && BackCamera.runMainLooperUntil(() -> closed.getCount() == 0);
    }

    /**
     * The handler is ignored and deliver calls the listener on its own thread, unlike Android,
     * which calls it on the handler's thread.
     */
    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        READERS.remove(this);
        if (listener != null) READERS.add(this);
    }

    /**
     * There is no maxImages limit here, unlike Android, which throws IllegalStateException once
     * maxImages images are acquired and not yet closed.
     */
    @Implementation
    protected Image acquireNextImage() {
        synchronized (frames) {
            return frames.poll();
        }
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (frames) {
            Image latest = frames.pollLast();
            frames.forEach(Image::close);
            frames.clear();
            return latest;
        }
    }

    @Override
    @Implementation
    protected void close() {
        READERS.remove(this);
        super.close();
    }

    /** A YUV_420_888 frame: the Y plane holds the gray levels, U and V are neutral. */
    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;
        private final CountDownLatch closed;
        private final long timestamp = System.nanoTime();
        private boolean open = true;

        Frame(int width, int height, byte[] gray, CountDownLatch closed) {
            this.width = width;
            this.height = height;
            this.closed = closed;
            byte[] chroma = new byte[(width / 2) * (height / 2)];
            Arrays.fill(chroma, (byte) 128);
            planes = new Plane[]{new FramePlane(gray, width, 1), new FramePlane(chroma, width / 2, 1), new FramePlane(chroma.clone(), width / 2, 1)};
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }

        @Override
        public synchronized void close() {
            if (open) {
                open = false;
                closed.countDown();
            }
        }
    }

    private static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        FramePlane(byte[] data, int rowStride, int pixelStride) {
            this.buffer = ByteBuffer.allocateDirect(data.length).put(data);
            this.buffer.rewind();
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
