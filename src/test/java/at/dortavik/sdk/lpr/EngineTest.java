package at.dortavik.sdk.lpr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The engine and image calls of the SDK as the app makes them (S5, S6). */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A single-plane or YUV image of the given format; every plane holds the same bytes. */
    private static Image image(int format, int width, int height, int rowStride, int pixelStride, byte[] data) {
        Image.Plane plane = new Image.Plane() {
            private final ByteBuffer buffer = ByteBuffer.wrap(data);
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
        return new Image() {
            @Override public int getFormat() { return format; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 7; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{plane, plane, plane}; }
            @Override public void close() { }
        };
    }

    private File profile(String classifier) throws Exception {
        File ini = folder.newFile("profile.ini");
        Files.write(ini.toPath(), ("[Classifier]\nfile=" + classifier + "\n").getBytes(StandardCharsets.UTF_8));
        return ini;
    }

    @Test
    public void engineInitialisesFromProfileAndReadsPlatesFromFrames() throws Exception {
        Files.write(folder.getRoot().toPath().resolve("eu.dat"), "name=eu\nversion=7\n".getBytes(StandardCharsets.UTF_8));
        LPR engine = new LPR(profile("eu.dat").getPath());
        assertTrue(engine.isInitialised());
        assertArrayEquals(new String[]{"eu: 7"}, engine.getClassifierInfo());

        engine.setParameter(Parameter.LPR_PARAM_ROTATION, 1);
        byte[] row = "AT AUT W 12345 88\0".getBytes(StandardCharsets.US_ASCII);
        CaptureImage frame = CaptureImage.fromImage(image(ImageFormat.YUV_420_888, row.length, 1, row.length, 1, row), false, Rotation.RIGHT, "", null, null);
        Result[] results = engine.process(frame);
        assertEquals(1, results.length);
        LicensePlate plate = results[0].getPlates()[0];
        assertEquals("W12345", plate.getValue());
        assertEquals("W 12345", plate.getValueWithSpaces());
        assertEquals("AUT", plate.getStateAlpha3());
        assertEquals(88, plate.getConfidence());
        assertEquals(0, engine.processRemaining(true).length);
        byte[] blank = new byte[16];
        assertEquals(0, engine.process(CaptureImage.fromImage(image(ImageFormat.YUV_420_888, 16, 1, 16, 1, blank)))[0].getPlates().length);
    }

    @Test
    public void engineRefusesMissingFilesAndWrongParameterTypes() throws Exception {
        LPRException missing = assertThrows(LPRException.class, () -> new LPR(new File(folder.getRoot(), "none.ini").getPath()));
        assertEquals("File could not be opened.", missing.getMessage());
        LPR engine = new LPR();
        assertThrows(LPRException.class, () -> engine.init(profile("missing.dat").getPath()));
        assertFalse(engine.isInitialised());
        assertEquals(5, assertThrows(LPRException.class, () -> engine.setParameter(Parameter.LPR_PARAM_ROTATION, "90")).getErrorCode());
    }

    @Test
    public void licenceCheckRefusesEveryActivation() throws Exception {
        assertFalse(LPR.isActivated());
        assertThrows(LicenseException.class, () -> LPR.activateLicense("<hasp/>"));
        assertThrows(LicenseException.class, () -> LPR.activateLicense(folder.newFile()));
        assertFalse(LPR.isActivated());
        assertTrue(Base64.getDecoder().decode(LPR.getFingerprint()).length > 0);
    }

    @Test
    public void yuvFramesBecomeGrayHonouringStrides() {
        byte[] data = {1, 0, 2, 0, 9, 9, 3, 0, 4, 0, 9, 9};
        CaptureImage gray = CaptureImage.fromImage(image(ImageFormat.YUV_420_888, 2, 2, 6, 2, data));
        assertEquals(CaptureImage.PixelFormat.GRAY8, gray.getPixelFormat());
        byte[] pixels = new byte[4];
        gray.getImageData().get(pixels);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, pixels);
    }

    @Test
    public void grayFramesAreCopiedIntoReusedBufferAndOthersRejected() {
        byte[] data = {5, 6, 7, 8};
        ByteBuffer reusable = ByteBuffer.allocateDirect(8);
        CaptureImage y8 = CaptureImage.fromImage(image(ImageFormat.Y8, 2, 2, 2, 1, data), false, Rotation.NONE, "y8", reusable, null);
        assertSame(reusable, y8.getImageData());
        assertEquals(5, y8.getImageData().get(0));
        assertEquals(CaptureImage.PixelFormat.GRAY8, y8.getPixelFormat());
        CaptureImage y16 = CaptureImage.fromImage(image(540422489, 1, 2, 2, 2, data), false, Rotation.NONE, "", ByteBuffer.allocateDirect(2), null);
        assertEquals(CaptureImage.PixelFormat.GRAY16, y16.getPixelFormat());
        assertEquals(4, y16.getImageData().capacity());
        assertEquals(2, y16.getStep());

        assertThrows(IllegalArgumentException.class, () -> CaptureImage.fromImage(image(ImageFormat.RAW_SENSOR, 2, 2, 2, 1, data)));
        assertThrows(IllegalArgumentException.class, () -> CaptureImage.fromImage(image(ImageFormat.NV21, 2, 2, 2, 1, data)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapsAreCopiedByConfigAndImagesCopiedDeeply() {
        Bitmap argb = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        argb.eraseColor(0xFF102030);
        CaptureImage fromArgb = CaptureImage.fromBitmap(argb);
        assertEquals(4, fromArgb.getChannels());
        assertEquals(CaptureImage.PixelFormat.ARGB, fromArgb.getPixelFormat());
        assertEquals(argb.getRowBytes(), fromArgb.getStep());

        CaptureImage fromAlpha = CaptureImage.fromBitmap(Bitmap.createBitmap(3, 2, Bitmap.Config.ALPHA_8));
        assertEquals(1, fromAlpha.getChannels());
        assertEquals(CaptureImage.PixelFormat.GRAY8, fromAlpha.getPixelFormat());

        Bitmap rgb565 = Bitmap.createBitmap(3, 2, Bitmap.Config.RGB_565);
        rgb565.eraseColor(0xFFFF0000);
        CaptureImage widened = CaptureImage.fromBitmap(rgb565);
        assertEquals(12, widened.getStep());
        assertEquals(24, widened.getImageData().capacity());
        assertEquals(0xFFFF0000, widened.getImageData().getInt(0));

        CaptureImage copy = widened.copy();
        assertNotSame(widened.getImageData(), copy.getImageData());
        assertEquals(0xFFFF0000, copy.getImageData().getInt(0));
        copy.release();
    }
}
