/*
 * Drives MainActivity under Robolectric through its start-up gates: the launch extras, the
 * OcrService it starts and binds, the camera permission and the licence check. Each outcome is
 * read from the dialog or Snackbar that is shown. Each test builds its own app through AppHost and
 * acts on the activity or service directly, idling or awaiting the main looper before it asserts.
 * Engine activation and the CameraX camera are process-wide state, so tests that set them rely on
 * the reset after each test.
 */
package de.dallatix.mobilepark.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.R.id;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.BackCamera;
import stubs.ShadowLPR;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Engine activation and the back camera are set through static calls, so they are undone after
     * every test. Shutting CameraX down lets the next start find the camera anew.
     */
    @After
    public void resetEngineAndCamera() throws Exception {
        ShadowLPR.setActivatedForTest(false);
        BackCamera.uninstall(RuntimeEnvironment.getApplication());
    }

    /**
     * Without the launching app's extras, the activity goes no further than a dialog.
     */
    @Test
    public void startedWithoutExtrasShowsErrorDialogWhoseOkFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("App muss von MobilePark gestartet werden", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click's effect is checked only after the main looper has run what the click
        // queued.
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Robolectric records a started service instead of running it, so the test replays the
     * recorded intent on host.service to see the foreground notification the service posts.
     */
    @Test
    public void startedWithExtrasStartsForegroundServiceAndBindsIt() {
        AppHost host = new AppHost(false);
        host.start();

        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(OcrService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        host.service.withIntent(started).startCommand(0, 1);
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(100, shadowOf(host.service.get()).getLastForegroundNotificationId());
        assertEquals("ocr_engine_service", notification.getChannelId());
        assertEquals("Kennzeichenerkennung", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_service, notification.getSmallIcon().getResId());
    }

    @Test
    public void cameraPermissionDeniedWithRationaleAsksAgain() {
        AppHost host = new AppHost(false);
        MainActivity activity = host.start();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // With a rationale allowed, the denial leads to the "grant" Snackbar rather than the
        // settings one.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        // Request code 1 and a denial are fed in as the system would deliver them after the
        // permission dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idle();
        assertEquals("Zugriff auf Kamera wird benötigt!", host.snackbar(id.snackbar_text));
        assertEquals("Gewähren", host.snackbar(id.snackbar_action));
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        activity.getWindow().getDecorView().findViewById(id.snackbar_action).performClick();
        // A new request object proves that the Snackbar action asked again, rather than the first
        // request being read back.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * No rationale is set here, so the denial counts as final and the Snackbar offers the app's
     * settings page, addressed by a package: URI.
     */
    @Test
    public void cameraPermissionDeniedForGoodOpensSettingsAndGrantedGoesOn() {
        AppHost host = new AppHost(false);
        MainActivity activity = host.start();

        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idle();
        assertEquals("Einstellungen öffnen", host.snackbar(id.snackbar_action));
        activity.getWindow().getDecorView().findViewById(id.snackbar_action).performClick();
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:de.dallatix.mobilepark.ocr", settings.getDataString());

        // Granting in the package manager and then reporting the grant lets start-up go on to the
        // licence check. That check fails because no test activation is set, and delayed tasks are
        // run so its Snackbar is shown.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals("Lizenz nicht aktiviert!", host.snackbar(id.snackbar_text));
    }

    /**
     * A licence file whose content is not a licence still leaves the engine unactivated.
     */
    @Test
    public void notActivatedShowsLicenceSnackbarEvenWithRefusedLicenceFile() throws Exception {
        AppHost host = new AppHost(true);
        Files.write(Helper.getLicenseFile(host.app).toPath(), "not a licence".getBytes());
        host.start();

        assertEquals("Lizenz nicht aktiviert!", host.snackbar(id.snackbar_text));
        assertEquals("Aktivieren", host.snackbar(id.snackbar_action));
    }

    @Test
    public void activationFailsAtUnreachableLicenceProxyAndOkFinishes() throws Exception {
        AppHost host = new AppHost(true);
        MainActivity activity = host.start();
        activity.getWindow().getDecorView().findViewById(id.snackbar_action).performClick();

        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Aktivierung fehlgeschlagen!\n\nError: "));
        // A failed activation leaves no licence file behind.
        assertFalse(Helper.getLicenseFile(host.app).exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * retrieveLicense is called on a bare created service, with no activity. Its IOException must
     * come before anything is written, so neither the licence file nor the external
     * "license-retrieveLicense.v2c" file exists, and the engine stays unactivated.
     */
    @Test
    public void retrieveLicenseFailsBeforeSavingOrActivating() {
        OcrService service = Robolectric.buildService(OcrService.class).create().get();
        assertThrows(IOException.class, () -> service.retrieveLicense("SN-1", "4711"));
        assertFalse(Helper.getLicenseFile(service).exists());
        assertFalse(new File(service.getExternalFilesDir(null), "license-retrieveLicense.v2c").exists());
        assertFalse(service.isActivated());
    }

    /**
     * With activation set and a back camera installed, start-up copies the engine's .ini and .dat
     * files into the files directory, initialises the engine and shows no Snackbar. The torch
     * button becoming enabled marks the camera as bound.
     */
    @Test
    public void activatedEngineIsSetUpFromAssetsAndCameraBound() throws Exception {
        ShadowLPR.setActivatedForTest(true);
        AppHost host = new AppHost(true);
        BackCamera.install(host.app);
        host.start();

        File files = host.app.getFilesDir();
        assertTrue(new File(files, "lpr_eu_standard_026.ini").isFile());
        assertTrue(new File(files, "eu_026_standard.dat").isFile());
        assertTrue(host.service.get().getEngine().isInitialised());
        // getEngine hands back one shared instance rather than a new engine per call.
        assertSame(host.service.get().getEngine(), host.service.get().getEngine());
        assertEquals("eu_026_standard: 026", host.service.get().getEngine().getClassifierInfo()[0]);
        assertNull(host.snackbar(id.snackbar_text));
        assertTrue(AppHost.await(() -> host.activity.get().findViewById(R.id.buttonTorch).isEnabled()));
    }
}
