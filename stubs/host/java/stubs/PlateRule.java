// Part of the stand-ins for the native LPR engine and the web API server (see ShadowLPR and
// WebApiServer): the one documented rule by which both read a licence plate from an image. No
// served package reads plates, so the stand-ins read what the image itself carries.
//
// Rule: the image's first pixel row (its gray or Y bytes), up to the first 0 byte, read as ASCII,
// holds five fields separated by single spaces: stateAlpha2, stateAlpha3, regionAbbreviation
// ("-" for none), the characters after the region, and the confidence 0 to 100, for example
// "CH CHE ZH 123456 92". A row that does not hold that gives no plate.
package stubs;

import java.awt.image.Raster;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlateRule {
    private static final Pattern FIELDS = Pattern.compile("([A-Z]{2}) ([A-Z]{3}) (-|[A-Z0-9]+) ([A-Z0-9]+) (\\d{1,3})");

    public final String stateAlpha2;
    public final String stateAlpha3;
    public final String region;
    public final String characters;
    public final int confidence;
    /** How many pixels of the row the text takes up. */
    public final int length;

    private PlateRule(Matcher m, int length) {
        stateAlpha2 = m.group(1);
        stateAlpha3 = m.group(2);
        region = "-".equals(m.group(3)) ? "" : m.group(3);
        characters = m.group(4);
        confidence = Integer.parseInt(m.group(5));
        this.length = length;
    }

    public String value() {
        return region + characters;
    }

    public String valueWithSpaces() {
        return region.isEmpty() ? characters : region + " " + characters;
    }

    /** The gray level of a decoded image's pixel: its one band, or the luminance of its colour. */
    public static int grayLevel(Raster raster, int x, int y) {
        return raster.getNumBands() < 3 ? raster.getSample(x, y, 0)
                : grayLevel(raster.getSample(x, y, 0), raster.getSample(x, y, 1), raster.getSample(x, y, 2));
    }

    /** The luminance of a colour. */
    public static int grayLevel(int red, int green, int blue) {
        return (299 * red + 587 * green + 114 * blue) / 1000;
    }

    /** Reads the rule from a row of gray levels; null when the row holds no plate. */
    public static PlateRule read(byte[] row) {
        int end = 0;
        while (end < row.length && row[end] != 0) end++;
        Matcher m = FIELDS.matcher(new String(row, 0, end, StandardCharsets.US_ASCII));
        if (!m.matches() || Integer.parseInt(m.group(5)) > 100) return null;
        return new PlateRule(m, end);
    }
}
