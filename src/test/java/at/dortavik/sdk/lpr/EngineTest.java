/*
 * Exercises the recognition engine, image conversion and frame capture under Robolectric, using
 * synthetic images whose first pixel row holds the plate text as gray levels. Frames come either
 * from Image objects faked by the image helper or from PNG files that AppHost.plateImage writes
 * into the test's temporary folder. The engine is built from a profile ini whose Classifier file
 * line names a data file in the same folder. The tests then check the plates the engine reports,
 * how each source format is copied into a CaptureImage, and the order in which capture hands out
 * files.
 */
package at.dortavik.sdk.lpr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import de.dallatix.mobilepark.ocr.AppHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The engine, image and capture calls of the SDK: as the app makes them, and as other callers do. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * TemporaryFolder gives each test an empty directory, so profile.ini and image files from one
     * test never meet another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A single-plane or YUV image of the given format; every plane holds the same bytes. */
    private static Image image(int format, int width, int height, int rowStride, int pixelStride, byte[] data) {
        // A single plane object serves as all three planes, so every plane reports the same
        // strides and shares one buffer and its position.
        Image.Plane plane = new Image.Plane() {
            // The buffer is wrapped once and reused, so a reader that moves its position also
            // affects later getBuffer calls.
            private final ByteBuffer buffer = ByteBuffer.wrap(data);
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
        return new Image() {
            @Override public int getFormat() { return format; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            // The fixed timestamp of 7 nanoseconds is what the Y8 test expects back as
            // Instant.ofEpochSecond(0, 7).
            @Override public long getTimestamp() { return 7; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{plane, plane, plane}; }
            @Override public void close() { }
        };
    }

    private File profile(String classifier) throws Exception {
        // newFile fails if the name already exists, so profile may be called only once per test.
        File ini = folder.newFile("profile.ini");
        // The classifier is named without a path, and the tests place it beside the ini and expect
        // it to be found there.
        Files.write(ini.toPath(), ("[Classifier]\nfile=" + classifier + "\n").getBytes(StandardCharsets.UTF_8));
        return ini;
    }

    /** An engine initialised from a profile in the test's folder. */
    private LPR engine(Listener listener) throws Exception {
        // Writes the classifier file the profile refers to, and its name and version lines are
        // what getClassifierInfo reports as "eu: 7".
        Files.write(folder.getRoot().toPath().resolve("eu.dat"), "name=eu\nversion=7\n".getBytes(StandardCharsets.UTF_8));
        return new LPR(profile("eu.dat").getPath(), listener);
    }

    private static int pixel(CaptureImage image, int index) {
        // The mask maps the signed byte into 0..255, and the absolute get ignores the buffer's
        // position.
        return image.getImageData().get(index) & 0xFF;
    }

    @Test
    public void engineInitialisesFromProfileAndReadsPlatesFromFrames() throws Exception {
        Files.write(folder.getRoot().toPath().resolve("eu.dat"), "name=eu\nversion=7\n".getBytes(StandardCharsets.UTF_8));
        LPR engine = new LPR(profile("eu.dat").getPath());
        assertTrue(engine.isInitialised());
        assertArrayEquals(new String[]{"eu: 7"}, engine.getClassifierInfo());

        // The rotation is passed as an Integer, which is the parameter's type, while passing a
        // String fails with code 5 in the next test.
        engine.setParameter(Parameter.LPR_PARAM_ROTATION, 1);
        // The engine is expected to read this byte row back as state AUT, plate W 12345 and
        // confidence 88, and the frame is exactly this row wide and one row high.
        byte[] row = "AT AUT W 12345 88\0".getBytes(StandardCharsets.US_ASCII);
        // No reusable buffer is passed here, unlike the Y8 test, where the buffer handed in is the
        // one the frame ends up using.
        CaptureImage frame = CaptureImage.fromImage(image(ImageFormat.YUV_420_888, row.length, 1, row.length, 1, row), false, Rotation.RIGHT, "", null, null);
        Result[] results = engine.process(frame);
        assertEquals(1, results.length);
        // value drops the space that valueWithSpaces keeps, so "W 12345" becomes W12345.
        LicensePlate plate = results[0].getPlates()[0];
        assertEquals("W12345", plate.getValue());
        assertEquals("W 12345", plate.getValueWithSpaces());
        assertEquals("AUT", plate.getStateAlpha3());
        assertEquals(88, plate.getConfidence());
        // Nothing is left queued after the single frame, so processRemaining(true) returns an
        // empty array.
        assertEquals(0, engine.processRemaining(true).length);
        byte[] blank = new byte[16];
        // An all-zero frame still yields one Result, but that Result holds no plates.
        assertEquals(0, engine.process(CaptureImage.fromImage(image(ImageFormat.YUV_420_888, 16, 1, 16, 1, blank)))[0].getPlates().length);
    }

    @Test
    public void engineRefusesMissingFilesAndWrongParameterTypes() throws Exception {
        // A missing profile file already fails in the constructor, with the file-open message.
        LPRException missing = assertThrows(LPRException.class, () -> new LPR(new File(folder.getRoot(), "none.ini").getPath()));
        assertEquals("File could not be opened.", missing.getMessage());
        LPR engine = new LPR();
        // A profile whose classifier file does not exist makes init throw and leaves the engine
        // uninitialised.
        assertThrows(LPRException.class, () -> engine.init(profile("missing.dat").getPath()));
        assertFalse(engine.isInitialised());
        // Code 5 is the invalid-parameter code that CodeTablesTest names, raised here because
        // ROTATION is given a String.
        assertEquals(5, assertThrows(LPRException.class, () -> engine.setParameter(Parameter.LPR_PARAM_ROTATION, "90")).getErrorCode());
    }

    @Test
    public void licenceCheckRefusesEveryActivation() throws Exception {
        // Activation is global state reached through static calls, and both the string form and
        // the file form are refused, leaving it not activated.
        assertFalse(LPR.isActivated());
        assertThrows(LicenseException.class, () -> LPR.activateLicense("<hasp/>"));
        assertThrows(LicenseException.class, () -> LPR.activateLicense(folder.newFile()));
        assertFalse(LPR.isActivated());
        // The fingerprint must be non-empty Base64, and the decoder throws on anything that is not
        // Base64.
        assertTrue(Base64.getDecoder().decode(LPR.getFingerprint()).length > 0);
    }

    @Test
    public void yuvFramesBecomeGrayHonouringStrides() {
        // This is a 2x2 frame with row stride 6 and pixel stride 2. The luma bytes sit at offsets
        // 0 and 2 in row 0 and at 6 and 8 in row 1, which gives 1, 2, 3, 4, so the zeros between
        // pixels and the 9s padding each row must be skipped.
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
        // The 8-byte direct buffer is larger than the 4 bytes needed, and the frame must use it
        // rather than allocate its own.
        CaptureImage y8 = CaptureImage.fromImage(image(ImageFormat.Y8, 2, 2, 2, 1, data), false, Rotation.NONE, "y8", reusable, null);
        assertSame(reusable, y8.getImageData());
        assertEquals(5, y8.getImageData().get(0));
        assertEquals(CaptureImage.PixelFormat.GRAY8, y8.getPixelFormat());
        // Image timestamps are in nanoseconds, so 7 becomes 7 ns after the epoch.
        assertEquals(Instant.ofEpochSecond(0, 7), y8.getTimestamp());
        // This format number, with width 1, height 2 and pixel stride 2, must give GRAY16. The
        // 2-byte buffer passed in cannot hold 2 pixels of 2 bytes, so a 4-byte buffer replaces it,
        // and each row's step is 2 bytes.
        CaptureImage y16 = CaptureImage.fromImage(image(540422489, 1, 2, 2, 2, data), false, Rotation.NONE, "", ByteBuffer.allocateDirect(2), null);
        assertEquals(CaptureImage.PixelFormat.GRAY16, y16.getPixelFormat());
        assertEquals(4, y16.getImageData().capacity());
        assertEquals(2, y16.getStep());

        // Formats without a conversion, raw sensor data and NV21 here, are refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CaptureImage.fromImage(image(ImageFormat.RAW_SENSOR, 2, 2, 2, 1, data)));
        assertThrows(IllegalArgumentException.class, () -> CaptureImage.fromImage(image(ImageFormat.NV21, 2, 2, 2, 1, data)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapsAreCopiedByConfigAndImagesCopiedDeeply() {
        Bitmap argb = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        argb.eraseColor(0xFF102030);
        // ARGB_8888 keeps four channels as RGBA, and the step equals the bitmap's row bytes, with
        // byte 3 of the first pixel holding the opaque alpha 0xFF.
        CaptureImage fromArgb = CaptureImage.fromBitmap(argb);
        assertEquals(4, fromArgb.getChannels());
        assertEquals(CaptureImage.PixelFormat.RGBA, fromArgb.getPixelFormat());
        assertEquals((byte) 0xFF, fromArgb.getImageData().get(3));
        assertEquals(argb.getRowBytes(), fromArgb.getStep());

        // ALPHA_8 becomes a single-channel GRAY8 image.
        CaptureImage fromAlpha = CaptureImage.fromBitmap(Bitmap.createBitmap(3, 2, Bitmap.Config.ALPHA_8));
        assertEquals(1, fromAlpha.getChannels());
        assertEquals(CaptureImage.PixelFormat.GRAY8, fromAlpha.getPixelFormat());

        Bitmap rgb565 = Bitmap.createBitmap(3, 2, Bitmap.Config.RGB_565);
        rgb565.eraseColor(0xFFFF0000);
        // RGB_565 is widened to 4 bytes per pixel, so 3 pixels make a step of 12 bytes and 2 rows
        // make 24 bytes.
        CaptureImage widened = CaptureImage.fromBitmap(rgb565);
        assertEquals(12, widened.getStep());
        assertEquals(24, widened.getImageData().capacity());
        // The first widened pixel, read as an int, must equal the erase colour 0xFFFF0000.
        assertEquals(0xFFFF0000, widened.getImageData().getInt(0));

        CaptureImage copy = widened.copy();
        // copy must give the copy its own data buffer, and the original is copied again afterwards
        // to show that it still reads the same.
        assertNotSame(widened.getImageData(), copy.getImageData());
        // The relative getInt expects the copy's buffer position to be 0.
        assertEquals(0xFFFF0000, copy.getImageData().getInt());
        assertEquals(0xFFFF0000, widened.copy().getImageData().getInt());
        copy.release();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void platesAreReadFromImageFilesAndColourImages() throws Exception {
        LPR engine = engine(null);
        File gray = AppHost.plateImage(folder.getRoot(), "DE DEU B AB123 90");
        LicensePlate plate = engine.process(gray.getPath())[0].getPlates()[0];
        assertEquals("BAB123", plate.getValue());
        // The box spans the 17 characters of the text in the first pixel row: x 0, y 0, width 17,
        // height 1.
        assertEquals(new Rect(0, 0, 17, 1), plate.getPosition());
        // findPlates returns the same box with the text's confidence, 90, and no plate value.
        assertArrayEquals(new PlatePosition[]{new PlatePosition(0, 0, 17, 1, 90, 0)}, engine.findPlates(gray.getPath()));

        // An RGB PNG loads as RGB24, and because the text is written into every band, the engine
        // still reads it.
        CaptureImage rgb = CaptureImage.load(AppHost.plateImage(folder.getRoot(), "AT AUT W 12345 88", BufferedImage.TYPE_INT_RGB).getPath());
        assertEquals(CaptureImage.PixelFormat.RGB24, rgb.getPixelFormat());
        assertEquals("W12345", engine.process(rgb)[0].getPlates()[0].getValue());
        byte[] text = "CH CHE ZH 123456 92".getBytes(StandardCharsets.US_ASCII);
        int[] colours = new int[text.length];
        // Each character code goes into all three colour channels at full alpha, so 'C' (67)
        // becomes 0xFF434343.
        for (int x = 0; x < text.length; x++) colours[x] = 0xFF000000 | text[x] * 0x010101;
        CaptureImage argb = CaptureImage.fromBitmap(Bitmap.createBitmap(colours, text.length, 1, Bitmap.Config.ARGB_8888));
        assertEquals("ZH123456", engine.process(argb)[0].getPlates()[0].getValue());
        assertEquals(92, engine.findPlates(argb)[0].getConfidence());

        // A missing image file is expected to fail with code 1, and a file that is not an image
        // with code 4.
        assertEquals(1, assertThrows(LPRException.class, () -> engine.process(new File(folder.getRoot(), "none.png").getPath())).getErrorCode());
        File notes = folder.newFile("notes.txt");
        Files.write(notes.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
        assertEquals(4, assertThrows(LPRException.class, () -> engine.findPlates(notes.getPath())).getErrorCode());
    }

    @Test
    public void listenerReceivesEachResultAndLastResultsFollowProcessing() throws Exception {
        List<Result> heard = new ArrayList<>();
        // heard::add records results in the order the listener receives them.
        LPR engine = engine(heard::add);
        Result[] results = engine.process(AppHost.plateImage(folder.getRoot(), "DE DEU B AB123 90").getPath());
        // The listener must receive exactly the results that process returns, in the same order.
        assertEquals(Arrays.asList(results), heard);
        assertArrayEquals(results, engine.getLastResults());
        // finish has nothing left to return, and reset then empties getLastResults.
        assertEquals(0, engine.finish().length);
        engine.reset();
        assertEquals(0, engine.getLastResults().length);
    }

    @Test
    public void visualiseDrawsPlateBoxesIntoImagesAndFiles() throws Exception {
        LPR engine = engine(null);
        File file = AppHost.plateImage(folder.getRoot(), "CH CHE ZH 123456 92");
        Result result = engine.process(file.getPath())[0];
        CaptureImage gray = CaptureImage.load(file.getPath());
        engine.visualise(gray, result);
        // The box is blended into the first pixel: 80 % of 255 plus 20 % of 'C' (67) is 204 + 13.4
        // = 217.4, which rounds to 217.
        assertEquals(Math.round(0.8f * 255 + 0.2f * 'C'), pixel(gray, 0));
        // Pixel 19 lies just past the 19-character text and outside the box, so it stays 0.
        assertEquals(0, pixel(gray, 19));

        // Empty text gives an all-black colour image to draw on.
        File colourFile = AppHost.plateImage(folder.getRoot(), "", BufferedImage.TYPE_INT_RGB);
        CaptureImage rgb = CaptureImage.load(colourFile.getPath());
        engine.visualise(rgb, new PlatePosition(1, 1, 3, 3, 90, 0));
        // corner is the byte offset of pixel (1,1): one row step plus 3 bytes for one RGB pixel,
        // and that pixel must turn pure green.
        int corner = rgb.getStep() + 3;
        assertArrayEquals(new int[]{0, 255, 0}, new int[]{pixel(rgb, corner), pixel(rgb, corner + 1), pixel(rgb, corner + 2)});
        // Byte 7 of row 2 is the green byte of pixel (2,2), inside the 3x3 box, and it stays 0
        // because the box is not filled.
        assertEquals(0, pixel(rgb, 2 * rgb.getStep() + 7));

        // Visualising by path draws into the file itself, and the drawn box then stops the engine
        // from finding a plate there.
        engine.visualise(file.getPath(), result.getPlates()[0]);
        assertEquals(0, engine.process(file.getPath())[0].getPlates().length);
        File output = new File(folder.getRoot(), "boxes.png");
        // The three-argument form writes the boxed image to a separate output file.
        engine.visualise(colourFile.getPath(), output.getPath(), new PlatePosition(0, 0, 2, 2, 90, 0));
        // Byte 1 of the output is the green byte of pixel (0,0), which lies on the box's edge.
        assertEquals(255, pixel(CaptureImage.load(output.getPath()), 1));
    }

    @Test
    public void parametersAndEngineInformationAreKeptAndLicenceUpdatesRefused() throws Exception {
        LPR engine = new LPR();
        // Parameters are stored without an initialised engine, and one that was never set is
        // reported with code 34.
        engine.setParameter(Parameter.LPR_PARAM_MAX_PLATES, 3);
        assertEquals(Integer.valueOf(3), engine.getParameter(Parameter.LPR_PARAM_MAX_PLATES));
        assertEquals(34, assertThrows(LPRException.class, () -> engine.getParameter(Parameter.LPR_PARAM_MIN_LETTERS)).getErrorCode());
        assertTrue(engine.getCapabilities().contains("GRAY8"));
        // The capabilities mention GRAY8, and the licence info reports "not activated" because no
        // activation succeeds.
        assertTrue(engine.getLicenseInfo().contains("not activated"));
        assertEquals(1, LPR.getVersionInfo().length);

        // Updates are refused like activations, by string or by file, and leave the licence not
        // activated.
        assertThrows(LicenseException.class, () -> LPR.updateLicense("<hasp/>"));
        assertThrows(LicenseException.class, () -> LPR.updateLicense(folder.newFile()));
        assertFalse(LPR.isActivated());
    }

    @Test
    public void imagesAreLoadedSavedRotatedAndTurnedIntoBitmaps() throws Exception {
        BufferedImage red = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        // Fills all 8 pixels of the 4x2 image with red, and because JPEG is lossy, the red channel
        // is later only checked to be above 200.
        for (int i = 0; i < 8; i++) red.setRGB(i % 4, i / 4, 0xFF0000);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(red, "jpg", jpeg);
        // The JPEG plane holds compressed bytes, so the strides are 0, and the frame is decoded to
        // RGB24.
        CaptureImage fromJpeg = CaptureImage.fromImage(image(ImageFormat.JPEG, 4, 2, 0, 0, jpeg.toByteArray()));
        assertEquals(CaptureImage.PixelFormat.RGB24, fromJpeg.getPixelFormat());
        assertEquals(4, fromJpeg.getWidth());
        assertTrue(pixel(fromJpeg, 0) > 200);
        // Three arbitrary bytes are not a known image type and give code 9, while a missing file
        // gives code 1.
        assertEquals(9, assertThrows(SVCaptureException.class, () -> CaptureImage.load(ByteBuffer.wrap(new byte[]{1, 2, 3}))).getErrorCode());
        assertEquals(1, assertThrows(SVCaptureException.class, () -> CaptureImage.load(new File(folder.getRoot(), "none.png").getPath())).getErrorCode());

        ByteBuffer data = ByteBuffer.allocateDirect(6).put(new byte[]{1, 2, 3, 4, 5, 6});
        // A 3x2 gray image with step 3, whose rows are 1 2 3 and 4 5 6.
        CaptureImage gray = new CaptureImage(3, 2, 3, 1, data, Rotation.NONE, Instant.now(), "", CaptureImage.PixelFormat.GRAY8);
        // Rotating right in place swaps the size to 2x3 with step 2, and each new row reads a
        // source column from the bottom up: 4 1, 5 2, 6 3.
        CaptureImage.rotate(gray, Rotation.RIGHT);
        assertArrayEquals(new int[]{2, 3, 2}, new int[]{gray.getWidth(), gray.getHeight(), gray.getStep()});
        File saved = new File(folder.getRoot(), "turned.png");
        // The image is saved to PNG and loaded again, so the check covers save and load as well as
        // rotation.
        gray.save(saved.getPath());
        CaptureImage loaded = CaptureImage.load(saved.getPath());
        byte[] pixels = new byte[6];
        loaded.getImageData().get(pixels);
        assertArrayEquals(new byte[]{4, 1, 5, 2, 6, 3}, pixels);
        // Flipping vertically puts the last row, 6 3, on top, so the first pixel is gray 6, which
        // toBitmap returns as opaque 0xFF060606.
        CaptureImage.rotate(loaded, Rotation.FLIP_VERTICAL);
        assertEquals(0xFF060606, loaded.toBitmap().getPixel(0, 0));
    }

    @Test
    public void captureStreamsImageFilesInNameOrder() throws Exception {
        File frames = folder.newFolder("frames");
        // The renames give 2.png and 1.png a name order opposite to their creation order, and
        // 3.txt is not an image.
        assertTrue(AppHost.plateImage(frames, "AT AUT W 12345 88").renameTo(new File(frames, "2.png")));
        assertTrue(AppHost.plateImage(frames, "DE DEU B AB123 90").renameTo(new File(frames, "1.png")));
        Files.write(frames.toPath().resolve("3.txt"), "no image".getBytes(StandardCharsets.UTF_8));
        Capture capture = new Capture(RuntimeEnvironment.getApplication(), frames.getPath(), Capture.Type.IMAGE_FOLDER);
        assertTrue(capture.isOpen() && capture.isInitialised());
        LPR engine = new LPR();
        assertEquals("BAB123", engine.process(capture.getNextFrame())[0].getPlates()[0].getValue());
        assertEquals("W12345", engine.process(capture.getNextFrame())[0].getPlates()[0].getValue());
        // After the two PNGs the capture returns null, so the text file is never delivered as a
        // frame.
        assertNull(capture.getNextFrame());
        capture.releaseStream();
        // releaseStream leaves the capture neither open nor initialised.
        assertFalse(capture.isOpen() || capture.isInitialised());

        // A single PNG opened as VIDEO_FILE still yields a GRAY8 frame, and it yields no frame
        // after release.
        Capture single = new Capture(RuntimeEnvironment.getApplication(), new File(frames, "1.png").getPath(), Capture.Type.VIDEO_FILE, "");
        assertEquals(CaptureImage.PixelFormat.GRAY8, single.getNextFrame().getPixelFormat());
        single.releaseStream();
        assertNull(single.getNextFrame());
        // AUTO on an empty folder finds nothing to open and fails with code 1.
        assertEquals(1, assertThrows(SVCaptureException.class,
                () -> new Capture(RuntimeEnvironment.getApplication(), folder.newFolder("empty").getPath(), Capture.Type.AUTO)).getErrorCode());
    }
}
