// The start of the app in its host here, Robolectric: does the launching MobilePark app's part and
// no more. It starts MainActivity with the extras given as -Dserial=... and -Dlicense_key=... (or
// with none), answers the camera permission as granted, does the system's part of starting and
// binding OcrService, runs the main looper, and prints what the screen shows: dialogs, Snackbars,
// toasts and, when the activity finishes, its result. With -Dpress=true it presses the shown
// Snackbar action or dialog button and goes on. It sets no licence state.
// Run: mvn -B -q test -Dtest=Launcher -Dserial=SN-1 -Dlicense_key=KEY-1 -Dpress=true
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.dallatix.mobilepark.ocr.MainActivity;
import de.dallatix.mobilepark.ocr.OcrService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private MainActivity activity;
    private Dialog lastDialog;
    private String lastSnackbar;
    private int toasts;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ServiceController<OcrService> service = Robolectric.buildService(OcrService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OcrService.class), service.get().onBind(new Intent()));

        Intent intent = new Intent(app, MainActivity.class);
        if (System.getProperty("serial") != null) intent.putExtra("serial", System.getProperty("serial"));
        if (System.getProperty("license_key") != null) intent.putExtra("license_key", System.getProperty("license_key"));
        System.out.println("start: MainActivity " + intent.getExtras());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
            System.out.println("service: " + started.getComponent().getShortClassName() + " in the foreground");
        }

        boolean press = Boolean.getBoolean("press");
        while (!activity.isFinishing()) {
            View shown = awaitShown();
            if (shown == null || !press) break;
            System.out.println("press: " + ((TextView) shown).getText());
            shown.performClick();
        }
        ShadowLooper.idleMainLooper();
        if (activity.isFinishing()) {
            int code = shadowOf(activity).getResultCode();
            Intent data = shadowOf(activity).getResultIntent();
            System.out.println("finished: result " + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : code)
                    + (data != null && data.getExtras() != null ? " " + data.getExtras() : ""));
        }
    }

    /** Runs the main looper until something new is shown, prints it, and gives its button; null after 10 s of nothing. */
    private View awaitShown() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline && !activity.isFinishing()) {
            ShadowLooper.idleMainLooper();
            while (ShadowToast.shownToastCount() > toasts) {
                toasts++;
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != lastDialog && dialog != null && dialog.isShowing()) {
                lastDialog = dialog;
                TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
                TextView message = dialog.findViewById(android.R.id.message);
                System.out.println("dialog: " + title.getText() + " / " + message.getText());
                return ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            }
            TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            if (text != null && !text.getText().toString().equals(lastSnackbar)) {
                lastSnackbar = text.getText().toString();
                TextView action = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
                System.out.println("snackbar: " + lastSnackbar + " [" + action.getText() + "]");
                return action;
            }
            Thread.sleep(10);
        }
        return null;
    }
}
