// Stand-in for the phone's camera device, for the app under Robolectric: registers one back camera
// with a flash unit through Robolectric's ShadowCameraManager, so that CameraX (the real served
// package) binds to it, and hands frames made from input image files to the ImageReader that
// CameraX created (see ShadowFrameImageReader), as the camera hardware would.
package stubs;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static org.robolectric.Shadows.shadowOf;

public final class BackCamera {
    private static final int FORMAT_BLOB = 0x21;
    private static final int FORMAT_PRIVATE = 0x22;

    private BackCamera() {
    }

    /** Registers the back camera "0" with the device's camera service. */
    public static void install(Context context) {
        ShadowFrameImageReader.clear();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[]{new Size(640, 480), new Size(320, 240)}) {
            for (int format : new int[]{FORMAT_BLOB, FORMAT_PRIVATE, ImageFormat.YUV_420_888}) {
                streams.addOutputSize(format, size);
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /** Shuts CameraX down, which keeps its cameras process-wide, so that a new start finds it anew. */
    public static void uninstall(Context context) throws Exception {
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(context);
        runMainLooperUntil(provider::isDone);
        runMainLooperUntil(provider.get().shutdownAsync()::isDone);
    }

    /** Runs the main looper until the condition holds, while the camera's own threads work; 5 s at most. */
    public static boolean runMainLooperUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /**
     * Hands one frame, made from a PNG file (gray level as Y, neutral U and V), to every YUV
     * ImageReader with a listener, and waits until the frame has been closed by its reader.
     */
    public static boolean deliver(File png) throws IOException, InterruptedException {
        BufferedImage picture = ImageIO.read(png);
        return ShadowFrameImageReader.deliver((width, height) -> {
            byte[] gray = new byte[width * height];
            Raster raster = picture.getRaster();
            for (int y = 0; y < Math.min(height, picture.getHeight()); y++) {
                for (int x = 0; x < Math.min(width, picture.getWidth()); x++) {
                    gray[y * width + x] = (byte) PlateRule.grayLevel(raster, x, y);
                }
            }
            return gray;
        });
    }
}
