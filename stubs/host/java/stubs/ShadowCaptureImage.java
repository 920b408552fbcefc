// Part of the native LPR engine stand-in (see ShadowLPR): a Robolectric shadow of
// at.dortavik.sdk.lpr.CaptureImage for every native. loadYUV builds a GRAY8 image from the Y plane,
// honouring its row and pixel strides; load decodes an image file with javax.imageio, GRAY8 for a
// gray image and RGB24 for a colour one; save writes a PNG; rotate turns or flips the pixel data in
// place; setPixels fills a Bitmap; release has nothing native to free. The pixels it reads, draws
// and writes are those of GRAY8, RGB24, ARGB and RGBA images (4 bytes a pixel in the order of the
// format's name).
package stubs;

import static at.dortavik.sdk.lpr.SVCaptureException.ErrorCode.SVCAP_ERR_COULD_NOT_OPEN;
import static at.dortavik.sdk.lpr.SVCaptureException.ErrorCode.SVCAP_ERR_UNSUPPORTED_IMAGE_TYPE;

import android.graphics.Bitmap;

import at.dortavik.sdk.lpr.CaptureImage;
import at.dortavik.sdk.lpr.Rotation;
import at.dortavik.sdk.lpr.SVCaptureException;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(CaptureImage.class)
public class ShadowCaptureImage {
    @RealObject
    private CaptureImage realImage;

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
    protected static CaptureImage load(String imagepath) {
        byte[] bytes = readFile(imagepath);
        if (bytes == null) throw new SVCaptureException(SVCAP_ERR_COULD_NOT_OPEN.getCode());
        return load(ByteBuffer.wrap(bytes));
    }

    @Implementation
    protected static CaptureImage load(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        CaptureImage image = decode(bytes);
        if (image == null) throw new SVCaptureException(SVCAP_ERR_UNSUPPORTED_IMAGE_TYPE.getCode());
        return image;
    }

    @Implementation
    protected void save(String outputpath) {
        write(realImage, outputpath);
    }

    @Implementation
    protected void setPixels(Bitmap image) {
        int width = realImage.getWidth();
        int[] colours = new int[width * realImage.getHeight()];
        for (int i = 0; i < colours.length; i++) colours[i] = colour(realImage, i % width, i / width);
        image.setPixels(colours, 0, width, 0, 0, width, realImage.getHeight());
    }

    /** Turns (RIGHT is a quarter turn clockwise) or flips the pixels within the image's own buffer. */
    @Implementation
    protected static void rotate(CaptureImage image, Rotation rotation) {
        colourBytes(image);
        int width = image.getWidth(), height = image.getHeight(), channels = image.getChannels();
        boolean quarter = rotation == Rotation.RIGHT || rotation == Rotation.LEFT;
        int turnedWidth = quarter ? height : width, turnedHeight = quarter ? width : height;
        ByteBuffer data = image.getImageData();
        byte[] turned = new byte[width * height * channels];
        for (int y = 0; y < turnedHeight; y++) {
            for (int x = 0; x < turnedWidth; x++) {
                int fromX = x, fromY = y;
                switch (rotation) {
                    case RIGHT: fromX = y; fromY = height - 1 - x; break;
                    case LEFT: fromX = width - 1 - y; fromY = x; break;
                    case INVERT: fromX = width - 1 - x; fromY = height - 1 - y; break;
                    case FLIP_HORIZONTAL: fromX = width - 1 - x; break;
                    case FLIP_VERTICAL: fromY = height - 1 - y; break;
                    default: break;
                }
                for (int c = 0; c < channels; c++) {
                    turned[(y * turnedWidth + x) * channels + c] = data.get(fromY * image.getStep() + fromX * channels + c);
                }
            }
        }
        for (int i = 0; i < turned.length; i++) data.put(i, turned[i]);
        ReflectionHelpers.setField(image, "width", turnedWidth);
        ReflectionHelpers.setField(image, "height", turnedHeight);
        ReflectionHelpers.setField(image, "step", turnedWidth * channels);
    }

    @Implementation
    protected void release() {
    }

    /** The bytes of a file; null when it cannot be read. */
    static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Decodes an image file's bytes: GRAY8 for a gray image, RGB24 for a colour one; null when they are no image. */
    static CaptureImage decode(byte[] bytes) {
        BufferedImage picture;
        try {
            picture = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) return null;
        int width = picture.getWidth(), height = picture.getHeight();
        boolean gray = picture.getColorModel().getNumColorComponents() == 1;
        int channels = gray ? 1 : 3;
        Raster raster = picture.getRaster();
        ByteBuffer data = ByteBuffer.allocateDirect(width * height * channels);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (gray) {
                    data.put((byte) PlateRule.grayLevel(raster, x, y));
                } else {
                    int rgb = picture.getRGB(x, y);
                    data.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb);
                }
            }
        }
        data.rewind();
        return new CaptureImage(width, height, width * channels, channels, data, Rotation.NONE, Instant.now(), "",
                gray ? CaptureImage.PixelFormat.GRAY8 : CaptureImage.PixelFormat.RGB24);
    }

    /** Writes the image as a PNG file. */
    static void write(CaptureImage image, String path) {
        boolean gray = colourBytes(image).length == 1;
        BufferedImage picture = new BufferedImage(image.getWidth(), image.getHeight(),
                gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (gray) picture.getRaster().setSample(x, y, 0, colour(image, x, y) & 0xFF);
                else picture.setRGB(x, y, colour(image, x, y));
            }
        }
        try {
            ImageIO.write(picture, "png", new File(path));
        } catch (IOException | RuntimeException e) {
            throw new SVCaptureException(SVCAP_ERR_COULD_NOT_OPEN.getCode());
        }
    }

    /** Where a pixel's colour lies among its bytes: one gray byte, or red, green and blue. */
    static int[] colourBytes(CaptureImage image) {
        switch (image.getPixelFormat()) {
            case GRAY8: return new int[]{0};
            case RGB24: return new int[]{0, 1, 2};
            case ARGB: return new int[]{1, 2, 3};
            case RGBA: return new int[]{0, 1, 2};
            default: throw new SVCaptureException(SVCAP_ERR_UNSUPPORTED_IMAGE_TYPE.getCode());
        }
    }

    /** The pixel at x, y as an ARGB colour, opaque unless the image carries alpha. */
    static int colour(CaptureImage image, int x, int y) {
        int[] at = colourBytes(image);
        ByteBuffer data = image.getImageData();
        int pixel = y * image.getStep() + x * image.getChannels();
        int alpha = image.getChannels() < 4 ? 0xFF : data.get(pixel + (image.getPixelFormat() == CaptureImage.PixelFormat.RGBA ? 3 : 0)) & 0xFF;
        if (at.length == 1) return alpha << 24 | (data.get(pixel) & 0xFF) * 0x010101;
        return alpha << 24 | (data.get(pixel + at[0]) & 0xFF) << 16 | (data.get(pixel + at[1]) & 0xFF) << 8 | data.get(pixel + at[2]) & 0xFF;
    }

    /** Draws a box's outline into the image's data, white in a gray image and green in a colour one, blended by alpha. */
    static void drawBox(CaptureImage image, int left, int top, int width, int height, float alpha) {
        int[] at = colourBytes(image);
        int[] ink = at.length == 1 ? new int[]{255} : new int[]{0, 255, 0};
        ByteBuffer data = image.getImageData();
        for (int y = Math.max(top, 0); y < Math.min(top + height, image.getHeight()); y++) {
            for (int x = Math.max(left, 0); x < Math.min(left + width, image.getWidth()); x++) {
                if (y != top && y != top + height - 1 && x != left && x != left + width - 1) continue;
                int pixel = y * image.getStep() + x * image.getChannels();
                for (int i = 0; i < at.length; i++) {
                    int old = data.get(pixel + at[i]) & 0xFF;
                    data.put(pixel + at[i], (byte) Math.round(alpha * ink[i] + (1 - alpha) * old));
                }
            }
        }
    }
}
