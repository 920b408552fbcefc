/*
 * Pins down the SDK's code tables: exception messages and toString, and the look-ups from numbers
 * to enum constants. An exception built from a number must render as its class name, the code's
 * constant name and that code's message. A number that is not listed must still be kept as the raw
 * error code. Each look-up has its own rule for unknown numbers: some give null, some an UNKNOWN
 * constant, and some fall back to a default member.
 */
package at.dortavik.sdk.lpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The SDK's code tables: messages, toString and the look-ups by number. */
public class CodeTablesTest {
    @Test
    public void exceptionsNameTheirCodeAndKeepUnlistedNumbers() {
        assertEquals("LPRException{errorCode=LPR_INVALID_PARAMETER}: Invalid parameters were given to the engine.", new LPRException(5).toString());
        // Code 3 gets the generic unknown-error message, yet getErrorCode still returns the raw 3.
        assertEquals("Unkown Error.", new LPRException(3).getMessage());
        assertEquals(3, new LPRException(3).getErrorCode());
        assertEquals("LicenseException{errorCode=LICENSE_LICENSE_NOT_FOUND}: Sentinel protection key not available.", new LicenseException(7).toString());
        // The companion look-up maps 9999, which is not a listed licence code, to UNKNOWN, and the
        // exception then carries UNKNOWN's message.
        assertEquals(LicenseException.ErrorCode.UNKNOWN, LicenseException.ErrorCode.Companion.valueOf(9999));
        assertEquals(LicenseException.ErrorCode.UNKNOWN.getMessage(), new LicenseException(9999).getMessage());
        assertEquals("SVCaptureException{errorCode=SVCAP_ERR_INVALID_IMAGE_DIMENSION}: Dimensions of the image are invalid.", new SVCaptureException(37).toString());
        assertEquals("Type of image could not be recognized.", new SVCaptureException(9).getMessage());
        // 3 is not a capture code, so this look-up also falls back to UNKNOWN.
        assertEquals(SVCaptureException.ErrorCode.UNKNOWN, SVCaptureException.ErrorCode.Companion.valueOf(3));
    }

    @Test
    public void parametersAreFoundByValueWithGapsEachByItsOwn() {
        assertEquals(Parameter.LPR_PARAM_ROTATION, Parameter.valueOf(54));
        // Parameter values have gaps, and 14 has no parameter, so the look-up gives null rather
        // than a fallback.
        assertNull(Parameter.valueOf(14));
        assertEquals(Parameter.LPR_PARAM_HAS_COLOR_DETECTION, Parameter.valueOf(132));
        // 132 and 133 must map to two different parameters, so neighbouring values are not folded
        // together.
        assertEquals(Parameter.LPR_PARAM_HAS_EXACT_PLATE_POSITION, Parameter.valueOf(133));
        assertEquals(Integer.class, Parameter.LPR_PARAM_ROTATION.getType());
    }

    @Test
    public void rotationsMapDegreesAndCodes() {
        // Angles are reduced modulo 360: 450 lands on RIGHT, -90 on LEFT and 360 on NONE, and 135,
        // which lies between quarter turns, is expected on RIGHT.
        assertEquals(Rotation.RIGHT, Rotation.fromDegrees(450));
        assertEquals(Rotation.LEFT, Rotation.fromDegrees(-90));
        assertEquals(Rotation.RIGHT, Rotation.fromDegrees(135));
        assertEquals(Rotation.INVERT, Rotation.fromDegrees(180));
        assertEquals(Rotation.NONE, Rotation.fromDegrees(360));
        assertEquals(270, Rotation.LEFT.toDegrees());
        // A flip carries no angle, so FLIP_VERTICAL reports 0 degrees.
        assertEquals(0, Rotation.FLIP_VERTICAL.toDegrees());
        assertEquals(Rotation.LEFT, Rotation.valueOf(2));
        // 9 is not a rotation code and falls back to NONE.
        assertEquals(Rotation.NONE, Rotation.valueOf(9));
    }

    @Test
    public void lookupsFallBackForUnknownNumbers() {
        for (Color color : Color.values()) {
            // For every colour, css must be its rgb value as six upper-case hex digits after '#',
            // and its numeric value must look up back to the same colour.
            assertEquals(String.format("#%06X", color.rgb()), color.css());
            assertEquals(color, Color.valueOf(color.getValue()));
        }
        // An unknown colour number such as -3 falls back to BLACK.
        assertEquals(Color.BLACK, Color.valueOf(-3));
        assertEquals(PlateType.LONG, PlateType.valueOf(3));
        assertEquals(PlateType.UNKNOWN, PlateType.valueOf(4));
        assertEquals(Vehicle.CLASSIC, Vehicle.valueOf(14));
        assertEquals(Vehicle.UNKNOWN, Vehicle.valueOf(13));
        assertEquals(Character.Property.REGION, Character.Property.valueOf(2));
        assertEquals(Character.Property.UNKNOWN, Character.Property.valueOf(-5));
        assertEquals(Capture.Type.PIPELINE, Capture.Type.valueOf(12));
        // 12 is a listed capture type, while the unlisted 13 falls back to AUTO.
        assertEquals(Capture.Type.AUTO, Capture.Type.valueOf(13));
        assertEquals(CaptureImage.PixelFormat.SENSOR_NATIVE, CaptureImage.PixelFormat.valueOf(-1));
        // -1 is a listed pixel format, while the unknown 42 gives pixTypeUnknown.
        assertEquals(CaptureImage.PixelFormat.pixTypeUnknown, CaptureImage.PixelFormat.valueOf(42));
    }
}
