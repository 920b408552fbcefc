package de.dallatix.mobilepark.ocr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.BackCamera;

/** Does the launching app's and the system's part for the tests: extras, permission, binding. */
public final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<OcrService> service = Robolectric.buildService(OcrService.class).create();
    ActivityController<MainActivity> activity;

    AppHost(boolean cameraGranted) {
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ComponentName name = new ComponentName(app, OcrService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent()));
    }

    MainActivity start() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("serial", "SN-1").putExtra("license_key", "KEY-1");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return activity.get();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, as the camera's threads work meanwhile. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        return BackCamera.runMainLooperUntil(condition);
    }

    /** The text of the shown Snackbar's message or action, or null. */
    String snackbar(int id) {
        View view = activity.get().getWindow().getDecorView().findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** A gray PNG whose first pixel row holds the given text as gray levels. */
    public static File plateImage(File dir, String text) throws IOException {
        return plateImage(dir, text, BufferedImage.TYPE_BYTE_GRAY);
    }

    /** A PNG of the given BufferedImage type whose first pixel row holds the text, each level in every band. */
    public static File plateImage(File dir, String text, int type) throws IOException {
        byte[] row = text.getBytes(StandardCharsets.US_ASCII);
        BufferedImage image = new BufferedImage(64, 8, type);
        for (int x = 0; x < row.length; x++) {
            for (int band = 0; band < image.getRaster().getNumBands(); band++) image.getRaster().setSample(x, 0, band, row[x]);
        }
        File file = File.createTempFile("plate", ".png", dir);
        ImageIO.write(image, "png", file);
        return file;
    }
}
