// Stand-in for the native LPR engine (liblprcarrida with gstreamer_android and c++_shared), which
// cannot be had: a Robolectric shadow of at.dortavik.sdk.lpr.LPR for every native. It reads the
// profile ini and the classifier file it names, keeps parameters, reads plates from an image's own
// pixels by PlateRule (a plate's box is the part of the first row that its text takes up), hands
// each result to the listener, and draws boxes into images (ShadowCaptureImage.drawBox); text that
// drawOptions asks for is not drawn, as no renderer is rebuilt. The engine's licence check stays in
// force: activateLicense and updateLicense always refuse and isActivated is false; only a test's own
// call of setActivatedForTest changes that.
package stubs;

import android.os.Build;

import at.dortavik.sdk.lpr.CaptureImage;
import at.dortavik.sdk.lpr.LPR;
import at.dortavik.sdk.lpr.LPRException;
import at.dortavik.sdk.lpr.LicenseException;
import at.dortavik.sdk.lpr.LicensePlate;
import at.dortavik.sdk.lpr.Listener;
import at.dortavik.sdk.lpr.Parameter;
import at.dortavik.sdk.lpr.PlatePosition;
import at.dortavik.sdk.lpr.Rect;
import at.dortavik.sdk.lpr.Result;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each engine keeps its own parameters, classifier info and last results, but the activation flag
 * is static and so is shared by all engines until a test sets it again. init needs the profile's
 * "file" key and resolves that classifier against workdir or else the profile's folder. It then
 * sets the real object's listener and initialised fields by reflection. process returns one Result
 * per call, with no plates when none is read, hands it to the listener synchronously and keeps it
 * until reset. Path calls decode through ShadowCaptureImage: LPR_COULD_NOT_OPEN for an unreadable
 * file, LPR_INVALID_IMAGE_TYPE for a non-image.
 */
@Implements(LPR.class)
public class ShadowLPR {
    private static boolean activated = false;

    @RealObject
    private LPR realEngine;
    private final Map<Parameter, Object> parameters = new EnumMap<>(Parameter.class);
    private String[] classifierInfo = new String[0];
    private Result[] lastResults = new Result[0];

    /** For tests that begin behind the licence check; nothing else calls it. */
    public static void setActivatedForTest(boolean value) {
        activated = value;
    }

    /** The value that the app last set for a parameter of this engine. */
    public Object parameter(Parameter parameter) {
        return parameters.get(parameter);
    }

    @Implementation
    protected void init(String filename, Listener listener, String workdir) {
        Properties profile = readProperties(new File(filename));
        String classifierName = profile.getProperty("file");
        if (classifierName == null) {
            throw new LPRException(LPRException.ErrorCode.LPR_COULD_NOT_OPEN.getCode());
        }
        File base = workdir != null ? new File(workdir) : new File(filename).getAbsoluteFile().getParentFile();
        File classifierFile = new File(classifierName).isAbsolute() ? new File(classifierName) : new File(base, classifierName);
        Properties classifier = readProperties(classifierFile);
        classifierInfo = new String[]{
                classifier.getProperty("name", classifierFile.getName()) + ": " + classifier.getProperty("version", "")};
        ReflectionHelpers.setField(realEngine, "listener", listener);
        ReflectionHelpers.setField(realEngine, "initialised", true);
    }

    @Implementation
    protected void setParameter(Parameter parameter, Object value) {
        if (!parameter.getType().isInstance(value)) {
            throw new LPRException(LPRException.ErrorCode.LPR_INVALID_PARAMETER.getCode());
        }
        parameters.put(parameter, value);
    }

    @Implementation
    protected Object getParameter(Parameter parameter) {
        if (!parameters.containsKey(parameter)) {
            throw new LPRException(LPRException.ErrorCode.LPR_ITEM_NOT_FOUND.getCode());
        }
        return parameters.get(parameter);
    }

    @Implementation
    protected String[] getClassifierInfo() {
        return classifierInfo.clone();
    }

    @Implementation
    protected Result[] process(CaptureImage image) {
        PlateRule rule = read(image);
        LicensePlate[] found = rule == null ? new LicensePlate[0] : new LicensePlate[]{PlatesKt.plateOf(rule)};
        lastResults = new Result[]{new Result(image, found, found, new LicensePlate[0], 0f, 0f, 0f, 0f)};
        Listener listener = ReflectionHelpers.getField(realEngine, "listener");
        if (listener != null) {
            for (Result result : lastResults) listener.onResultReady(result);
        }
        return lastResults.clone();
    }

    @Implementation
    protected Result[] process(String imagepath) {
        return process(open(imagepath));
    }

    @Implementation
    protected PlatePosition[] findPlates(CaptureImage image) {
        PlateRule rule = read(image);
        return rule == null ? new PlatePosition[0] : new PlatePosition[]{new PlatePosition(0, 0, rule.length, 1, rule.confidence, 0)};
    }

    @Implementation
    protected PlatePosition[] findPlates(String imagepath) {
        return findPlates(open(imagepath));
    }

    /** process outputs every result at once, so nothing is pending. */
    @Implementation
    protected Result[] processRemaining(boolean clearActiveResults) {
        return new Result[0];
    }

    @Implementation
    protected Result[] finish() {
        return new Result[0];
    }

    @Implementation
    protected Result[] getLastResults() {
        return lastResults.clone();
    }

    @Implementation
    protected void reset() {
        lastResults = new Result[0];
    }

    @Implementation
    protected void visualise(CaptureImage image, PlatePosition position) {
        ShadowCaptureImage.drawBox(image, position.getX(), position.getY(), position.getWidth(), position.getHeight(), 1f);
    }

    @Implementation
    protected void visualise(String imagepath, String outputpath, PlatePosition position) {
        drawIntoFile(imagepath, outputpath, image -> visualise(image, position));
    }

    @Implementation
    protected void visualise(CaptureImage image, LicensePlate plate, int drawOptions, float alphaBlending) {
        Rect box = plate.getPosition();
        ShadowCaptureImage.drawBox(image, box.getX(), box.getY(), box.getWidth(), box.getHeight(), alphaBlending);
    }

    @Implementation
    protected void visualise(String imagepath, String outputpath, LicensePlate plate, int drawOptions, float alphaBlending) {
        drawIntoFile(imagepath, outputpath, image -> visualise(image, plate, drawOptions, alphaBlending));
    }

    @Implementation
    protected void visualise(CaptureImage image, Result result, int drawOptions, float alphaBlending) {
        for (LicensePlate plate : result.getPlates()) visualise(image, plate, drawOptions, alphaBlending);
    }

    @Implementation
    protected void visualise(String imagepath, String outputpath, Result result, int drawOptions, float alphaBlending) {
        drawIntoFile(imagepath, outputpath, image -> visualise(image, result, drawOptions, alphaBlending));
    }

    @Implementation
    protected String getCapabilities() {
        return "Stand-in engine: reads one plate from the first pixel row of GRAY8, RGB24, ARGB and RGBA images";
    }

    @Implementation
    protected String getLicenseInfo() {
        return activated ? "Stand-in licence: activated" : "Stand-in licence: not activated";
    }

    @Implementation
    protected static String[] getVersionInfo() {
        return new String[]{"stubs.ShadowLPR: stand-in for the native LPR engine"};
    }

    @Implementation
    protected static boolean isActivated() {
        return activated;
    }

    @Implementation
    protected static void activateLicense(String activation) {
        throw new LicenseException(LicenseException.ErrorCode.LICENSE_INV_UPDATE_OBJ.getCode());
    }

    @Implementation
    protected static void activateLicense(File activationFile) {
        throw new LicenseException(LicenseException.ErrorCode.LICENSE_INV_UPDATE_OBJ.getCode());
    }

    @Implementation
    protected static void updateLicense(String activation) {
        throw new LicenseException(LicenseException.ErrorCode.LICENSE_INV_UPDATE_OBJ.getCode());
    }

    @Implementation
    protected static void updateLicense(File activationFile) {
        throw new LicenseException(LicenseException.ErrorCode.LICENSE_INV_UPDATE_OBJ.getCode());
    }

    @Implementation
    protected static String getFingerprint() {
        String device = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
        return Base64.getEncoder().encodeToString(device.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the plate from the image's first row of gray levels; null for none or another pixel format. */
    private static PlateRule read(CaptureImage image) {
        if (!EnumSet.of(CaptureImage.PixelFormat.GRAY8, CaptureImage.PixelFormat.RGB24, CaptureImage.PixelFormat.ARGB, CaptureImage.PixelFormat.RGBA).contains(image.getPixelFormat())) {
            return null;
        }
        byte[] row = new byte[image.getWidth()];
        for (int x = 0; x < row.length; x++) {
            int colour = ShadowCaptureImage.colour(image, x, 0);
            row[x] = (byte) PlateRule.grayLevel(colour >> 16 & 0xFF, colour >> 8 & 0xFF, colour & 0xFF);
        }
        return PlateRule.read(row);
    }

    /** Reads imagepath, draws into it and writes outputpath as a PNG. */
    private static void drawIntoFile(String imagepath, String outputpath, Consumer<CaptureImage> draw) {
        CaptureImage image = open(imagepath);
        draw.accept(image);
        ShadowCaptureImage.write(image, outputpath);
    }

    /** Decodes an image file for the calls that take a path. */
    private static CaptureImage open(String imagepath) {
        byte[] bytes = ShadowCaptureImage.readFile(imagepath);
        if (bytes == null) throw new LPRException(LPRException.ErrorCode.LPR_COULD_NOT_OPEN.getCode());
        CaptureImage image = ShadowCaptureImage.decode(bytes);
        if (image == null) throw new LPRException(LPRException.ErrorCode.LPR_INVALID_IMAGE_TYPE.getCode());
        return image;
    }

    private static Properties readProperties(File file) {
        Properties properties = new Properties();
        try {
            properties.load(Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new LPRException(LPRException.ErrorCode.LPR_COULD_NOT_OPEN.getCode());
        }
        return properties;
    }
}
