// Stand-in for the native LPR engine (liblprcarrida with gstreamer_android and c++_shared), which
// cannot be had: a Robolectric shadow of at.dortavik.sdk.lpr.LPR for the natives that the app's
// jobs reach, and no others. It reads the profile ini and the classifier file it names, keeps
// parameters, and reads plates from a frame's own pixels by PlateRule. The engine's licence check
// stays in force: activateLicense always refuses and isActivated is false; only a test's own call
// of setActivatedForTest changes that.
package stubs;

import android.os.Build;

import at.dortavik.sdk.lpr.CaptureImage;
import at.dortavik.sdk.lpr.LPR;
import at.dortavik.sdk.lpr.LPRException;
import at.dortavik.sdk.lpr.LicenseException;
import at.dortavik.sdk.lpr.LicensePlate;
import at.dortavik.sdk.lpr.Listener;
import at.dortavik.sdk.lpr.Parameter;
import at.dortavik.sdk.lpr.Result;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(LPR.class)
public class ShadowLPR {
    private static boolean activated = false;

    @RealObject
    private LPR realEngine;
    private final Map<Parameter, Object> parameters = new EnumMap<>(Parameter.class);
    private String[] classifierInfo = new String[0];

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
    protected String[] getClassifierInfo() {
        return classifierInfo.clone();
    }

    @Implementation
    protected Result[] process(CaptureImage image) {
        List<LicensePlate> plates = new ArrayList<>();
        PlateRule rule = image.getPixelFormat() == CaptureImage.PixelFormat.GRAY8 ? PlateRule.read(firstRow(image)) : null;
        if (rule != null) {
            plates.add(PlatesKt.plateOf(rule));
        }
        LicensePlate[] found = plates.toArray(new LicensePlate[0]);
        return new Result[]{new Result(image, found, found, new LicensePlate[0], 0f, 0f, 0f, 0f)};
    }

    /** Nothing is kept pending between frames, so nothing remains. */
    @Implementation
    protected Result[] processRemaining(boolean clearActiveResults) {
        return new Result[0];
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
    protected static String getFingerprint() {
        String device = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
        return Base64.getEncoder().encodeToString(device.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] firstRow(CaptureImage image) {
        ByteBuffer data = image.getImageData().duplicate();
        data.rewind();
        byte[] row = new byte[Math.min(image.getWidth() * image.getChannels(), data.remaining())];
        data.get(row);
        return row;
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
