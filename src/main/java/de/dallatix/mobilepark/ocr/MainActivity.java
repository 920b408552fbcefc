/*
 * Lets a calling app scan a license plate with the back camera and returns the recognised plate as
 * the activity result. The flow starts in onStart, which requires the "serial" and "license_key"
 * extras and starts and binds OcrService. It continues through onServiceConnected,
 * checkPermissions for the camera, onServiceReady for the license check or activation and the
 * engine fetch, and then setupCamera. CameraX feeds frames to the analyzer on a background
 * executor, which runs the engine and hands the plates to processResults. A plate read often
 * enough ends the activity with its fields as extras, while Restart clears the counts and rebinds
 * the camera.
 */
package de.dallatix.mobilepark.ocr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.dortavik.sdk.lpr.CaptureImage;
import at.dortavik.sdk.lpr.LPR;
import at.dortavik.sdk.lpr.LicenseException;
import at.dortavik.sdk.lpr.LicensePlate;
import at.dortavik.sdk.lpr.Parameter;
import at.dortavik.sdk.lpr.Result;
import at.dortavik.sdk.lpr.Rotation;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    private final static String TAG = "CaptureActivity";
    private final static boolean DEBUG = false;
    /**
     * Plates below this confidence are skipped by processResults: they neither add to a count nor
     * reset one.
     */
    private final static int MIN_CONFIDENCE = 85;
    /**
     * Number of qualifying sightings of the same state, region and value needed before a plate is
     * accepted; with 5, the fifth frame showing it at confidence 85 or more finishes the activity.
     */
    private final static int MIN_CONFIDENCE_COUNT = 5;

    /**
     * Set in onServiceConnected; onServiceReady and activate use it and rely on the connection
     * having been made first.
     */
    private OcrService ocrService;
    /**
     * True from a successful bindService until onStop unbinds.
     */
    boolean bound = false;
    /**
     * Obtained from the service only once the license is active; the analyzer and
     * updateDebugInformation use it without a null check, so the camera must not start before
     * onServiceReady has set it.
     */
    private LPR engine = null;

    /**
     * Passed back into CaptureImage.fromImage on each frame and replaced with the returned
     * capture's data, so one buffer is carried from frame to frame.
     */
    protected ByteBuffer imageBuffer = null;        /* internal (unmasked) image data buffer */
    /**
     * The last capture that processed without throwing; a failing frame leaves the previous one in
     * place for the next fromImage call.
     */
    private CaptureImage captureBuffer = null;    /* currently captured image */
    private ProcessCameraProvider provider;
    private Camera camera;

    /**
     * Non-zero only between onServiceReady and the first analysed frame, which logs the elapsed
     * time, reveals the camera UI and resets this to zero so that happens once.
     */
    private long totalStartTime = 0;
    // Created once for every setupCamera and shut down in onDestroy.
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the analyzer callback; shut down together with backgroundExecutor in onDestroy.
     */
    private final ExecutorService analyzerExecutor = Executors.newCachedThreadPool();

    private TextView textDebug = null;
    /**
     * Replaced by processResults with an intent carrying the accepted plate, which is returned
     * through setResult.
     */
    Intent resultIntent = new Intent();
    /**
     * Key is "state - region-value" and the value is how many frames showed that plate at
     * sufficient confidence; cleared by Restart.
     */
    private final HashMap<String, Integer> platesCount = new HashMap<>();
    /**
     * Set once a plate is accepted so frames still in flight before finish() cannot select a
     * second result; reset by setupCamera.
     */
    boolean hasResult = false;

    int callId = 0;
    private final ArrayList<String> debugList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.findViewById(R.id.buttonTorch).setOnClickListener(v -> {
            // Flips the torch from its current state: if it is on, it is switched off and the
            // label offers "Licht an" again, otherwise the reverse.
            boolean torchOn = camera.getCameraInfo().getTorchState().getValue() == TorchState.ON;
            camera.getCameraControl().enableTorch(!torchOn);
            ((Button) v).setText(torchOn ? "Licht an" : "Licht aus");
        });
        this.findViewById(R.id.buttonRestart).setOnClickListener(this::onRestartClicked);
        this.findViewById(R.id.buttonSubmit).setOnClickListener(this::onSubmitClicked);
    }

    /**
     * Discards the sightings collected so far so a new scan starts from zero, then rebinds the
     * camera, which also clears hasResult.
     */
    private void onRestartClicked(View view) {
        this.debugList.clear();
        this.platesCount.clear();
        this.updateDebugInformation();

        this.findViewById(R.id.buttonSubmit).setEnabled(false);
        ((Button) this.findViewById(R.id.buttonSubmit)).setText("Submit");

        this.setupCamera();
    }

    /**
     * Returns whatever resultIntent holds, unbinding the camera first so no more frames are
     * analysed after the result is set.
     */
    private void onSubmitClicked(View view) {
        if (this.resultIntent == null) {
            Toast.makeText(this, "No result data set", Toast.LENGTH_SHORT).show();
        } else {
            provider.unbindAll();
            setResult(RESULT_OK, this.resultIntent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);

        // An interrupted permission request delivers empty arrays, which are ignored here.
        if (results.length > 0) {
            if (results[0] == PackageManager.PERMISSION_GRANTED) {
                // Rechecks rather than calling onServiceReady directly, so the same path runs
                // whether the permission was already held or was just granted.
                checkPermissions();
            } else if (results[0] == PackageManager.PERMISSION_DENIED) {
                // When a rationale should be shown the user can still be asked, so the action
                // re-requests; otherwise the system dialog will not appear again and only the
                // app's settings page can grant the permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Snackbar.make(this.findViewById(R.id.text_result), "Zugriff auf Kamera wird benötigt!", BaseTransientBottomBar.LENGTH_INDEFINITE)
                            .setAction("Gewähren", v -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1))
                            .show();
                } else {
                    Snackbar.make(this.findViewById(R.id.text_result), "Zugriff auf Kamera wird benötigt!", BaseTransientBottomBar.LENGTH_INDEFINITE)
                            .setAction("Einstellungen öffnen", v -> {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // "package:" plus this package name makes the settings screen open
                                // this app's details page.
                                intent.setData(Uri.parse("package:" + this.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                            }).show();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both extras are read later by activate; without them no license can be activated, so an
        // error is shown and the activity finishes on OK.
        if(getIntent() != null && getIntent().hasExtra("serial") && getIntent().hasExtra("license_key")) {
            // Bind to OcrService
            Intent intent = new Intent(this, OcrService.class);
            // Starting the service as well as binding keeps it running after the activity unbinds,
            // so the engine survives between launches; onStartCommand also moves it to the
            // foreground.
            this.startService(intent);
            // The service instance arrives later in onServiceConnected, which continues the setup.
            this.bound = this.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Fehler")
                    .setMessage("App muss von MobilePark gestartet werden")
                    .setPositiveButton("OK", (dialogInterface, i) -> {
                        finish();
                    })
                    .show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind whenever onStart bound, connected or not: a binding whose service disconnected
        // stays until it is unbound.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the executors handed to CameraX by setupCamera; tasks already submitted still run.
        this.backgroundExecutor.shutdown();
        this.analyzerExecutor.shutdown();
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to OcrService, cast the IBinder and get the OcrService instance
            OcrService.LocalBinder binder = (OcrService.LocalBinder) service;
            // The cast holds because OcrService.onBind returns its LocalBinder to a client in the
            // same process, so the service object is used directly.
            ocrService = binder.getService();
            bound = true;
            // Setup continues only after the connection, since onServiceReady needs ocrService.
            checkPermissions();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays and reconnects when the service comes back, so bound stays set
            // for onStop to unbind.
        }
    };

    /**
     * Requests with code 1; the answer arrives in onRequestPermissionsResult, which comes back
     * here when the permission is granted.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            onServiceReady();
        }
    }

    private void onServiceReady() {
        // Start time for the setup-to-first-frame duration logged by the analyzer.
        this.totalStartTime = SystemClock.elapsedRealtime();
        boolean isActivated = this.ocrService.isActivated();
        if (isActivated) {
            // The first call unpacks assets and initialises the engine; later calls return the
            // same instance.
            this.engine = ocrService.getEngine();

            Log.i(TAG, "onServiceReady with classifier " + Arrays.toString(this.engine.getClassifierInfo()));
            this.updateDebugInformation();

            // Now that we know we can start our camera ...
            this.setupCamera();
        } else {
            Snackbar.make(this.findViewById(R.id.text_result), "Lizenz nicht aktiviert!", BaseTransientBottomBar.LENGTH_INDEFINITE)
                    .setAction("Aktivieren", v -> new Thread(this::activate).start())
                    .show();
        }
    }


    /**
     * Runs off the UI thread; on success it reruns onServiceReady, which now sees the license as
     * active because activateLicense cleared the service's cached flag.
     */
    private void activate() {
        String serial = getIntent().getStringExtra("serial");
        String licenseKey = getIntent().getStringExtra("license_key");

        try {
            this.ocrService.activateLicense(licenseKey, serial);

            runOnUiThread(() -> {
                Toast.makeText(this, "Lizenz erfolgreich aktiviert!", Toast.LENGTH_SHORT).show();
                onServiceReady();
            });
        } catch (LicenseException e) {
            e.printStackTrace();

            // A license already added to this device is only reported with a toast; the activity
            // stays open and nothing else happens.
            if (e.getErrorCode() == LicenseException.ErrorCode.LICENSE_UPDATE_ALREADY_ADDED.getCode()) {
                runOnUiThread(() -> Toast.makeText(this, "Diese Lizenz ist bereits auf dem Gerät aktiviert!", Toast.LENGTH_SHORT).show());
            } else {
                // Any other license error ends the activity once the dialog is confirmed.
                runOnUiThread(() -> {
                    new AlertDialog.Builder(this)
                            .setTitle("Fehler")
                            .setMessage("Aktivierung fehlgeschlagen!\n\nError: " + e.getErrorCode() + "\n" + e.getMessage())
                            .setPositiveButton("OK", (dialogInterface, i) -> {
                                finish();
                            })
                            .show();
                });
            }
        } catch (IOException e) {
            e.printStackTrace();

            // I/O failures likewise end the activity after the dialog.
            runOnUiThread(() -> {
                new AlertDialog.Builder(this)
                        .setTitle("Fehler")
                        .setMessage("Aktivierung fehlgeschlagen!\n\nError: " + e.getMessage())
                        .setPositiveButton("OK", (dialogInterface, i) -> {
                            finish();
                        })
                        .show();
            });
        }
    }

    private void setupCamera() {
        // Resetting these lets Restart accept a new plate after an earlier one was selected.
        this.hasResult = false;
        this.callId = 0;

        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so the view and button updates below happen on
        // the UI thread.
        providerFuture.addListener(() -> {
            try {
                this.provider = providerFuture.get();

                Preview preview = new Preview.Builder().build();

                // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are dropped
                // and only the newest waits.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setBackgroundExecutor(this.backgroundExecutor)
                        .build();
                analysis.setAnalyzer(this.analyzerExecutor, analyzer);

                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();

                // Unbinding first keeps repeated calls from Restart from binding the use cases
                // twice.
                this.provider.unbindAll();
                this.camera = this.provider.bindToLifecycle(this, cameraSelector, analysis, preview);
                preview.setSurfaceProvider(((PreviewView) this.findViewById(R.id.viewFinder)).getSurfaceProvider());

                // The torch button is enabled only when the bound camera has a flash unit.
                this.findViewById(R.id.buttonTorch).setEnabled(this.camera.getCameraInfo().hasFlashUnit());
                ((Button) this.findViewById(R.id.buttonTorch)).setText("Licht an");
            } catch (Exception e) {
                // Any setup failure is rethrown unchecked from the main-thread listener.
                throw new RuntimeException(e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OCR Stuff
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // This analyzer executed in every analysis call and receives the image and its parameters.
    private final ImageAnalysis.Analyzer analyzer = new ImageAnalysis.Analyzer() {
        @Override
        public void analyze(@NonNull ImageProxy image) {
            // we need to as quick as possible close the image so the next capture can happen

            if (totalStartTime != 0) {
                // Runs only for the first frame after onServiceReady; swaps the loading view for
                // the preview and result text on the UI thread.
                long setupEnd = SystemClock.elapsedRealtime();
                Log.i("Setup", "total setup until first frame took " + (setupEnd - totalStartTime) + "ms");
                runOnUiThread(() -> {
                    findViewById(R.id.viewFinder).setVisibility(View.VISIBLE);
                    findViewById(R.id.text_result).setVisibility(View.VISIBLE);
                    findViewById(R.id.loading).setVisibility(View.GONE);
                });
                totalStartTime = 0;
            }

            @SuppressLint("UnsafeOptInUsageError") final Image media = image.getImage();

            // Without a media image there is nothing to process.
            if (media == null) {
                Log.w(TAG, "analyze: image was NULL!");
                // The frame is closed even when empty, otherwise CameraX delivers no further
                // frames.
                image.close();
                return;
            }

            int rotationDegrees = image.getImageInfo().getRotationDegrees();
            // map the camera rotation onto the engine's rotation index
            int engineRotation = 0;

            // Maps the camera angle to the engine's rotation index: 90 gives 1, 180 gives 3 and
            // 270 gives 2, while 0 or any unlisted value keeps 0. Negative angles map like their
            // positive equivalents, so -90 maps like 270.
            switch (rotationDegrees) {
                case -270:
                case 90:
                    engineRotation = 1;
                    break;
                case -180:
                case 180:
                    engineRotation = 3;
                    break;
                case -90:
                case 270:
                    engineRotation = 2;
                    break;
            }

            // set rotation info
            MainActivity.this.engine.setParameter(Parameter.LPR_PARAM_ROTATION, engineRotation);
            Log.d(TAG, "analyze: processing image at " + rotationDegrees + "°/" + engineRotation);

            try {
                // Reuse the previous buffers for the new capture.
                final CaptureImage capture = CaptureImage.fromImage(
                        media,
                        false,
                        Rotation.valueOf(engineRotation),
                        "",
                        imageBuffer,
                        MainActivity.this.captureBuffer
                );

                // Keeps this capture's data buffer for the next frame's fromImage call.
                imageBuffer = capture.getImageData();

                // Collect the results of this frame and any remaining ones.
                final ArrayList<Result> results = new ArrayList<>();
                // The results of process for this frame and of processRemaining(true) are
                // evaluated together as one list.
                final Result[] frameResults = engine.process(capture);
                final Result[] remainingResults = engine.processRemaining(true);
                results.addAll(Arrays.asList(frameResults));
                results.addAll(Arrays.asList(remainingResults));

                // Results are evaluated here before their images are released below.
                processResults(results);

                // !!! VERY IMPORTANT !!!
                for (Result r : results) {
                    // Each result image is released once processResults has returned.
                    r.getImage().release();
                }

                // Update the image buffer.
                MainActivity.this.captureBuffer = capture;
            } catch (Throwable x) {
                // Any failure, including errors, is only logged; the frame is dropped and the
                // close below still runs.
                Log.w(TAG, "analyze: failed " + x.getMessage());
            }

            // !!! VERY IMPORTANT !!!
            image.close();
        }
    };

    /**
     * Counts each qualifying plate under its state, region and value and accepts the first one
     * whose count reaches MIN_CONFIDENCE_COUNT. It then turns off the torch and finishes the
     * activity with the plate as extras. Once hasResult is set, calls return immediately.
     */
    private void processResults(@NonNull ArrayList<Result> results) {
        if (this.hasResult) {
            Log.d(TAG, "processResults: exit early because we have a result");
            return;
        }
        this.callId++;

        for (Result res : results) {
            for (LicensePlate p : res.getPlates()) {
                if (p.getConfidence() >= MIN_CONFIDENCE) {
                    final String region = p.getRegionAbbreviation();
                    // Drops as many leading characters as the region abbreviation has; for
                    // example, value "ZH12345" with region "ZH" gives "12345".
                    String value = p.getValue().substring(region.length());

                    // Plates from states other than CH always pass; CH plates pass only with a
                    // non-empty region that contains no digit, so region "ZH" passes but "" or
                    // "Z1" does not.
                    if (!"CH".equals(p.getStateAlpha2()) || (!TextUtils.isEmpty(region) && !StringHelper.containNumbers(region))) {
                        Log.i(TAG, "processResults: stateAlpha2=" + p.getStateAlpha2() + ", region=" + region + ", value = " + value + ", confidence=" + p.getConfidence());
                        String text = p.getStateAlpha2() + " - " + region;

                        // wait for the same plate being identified MIN_CONFIDENCE_COUNT times

                        text += ("-" + value);
                        // Example: a key "CH - ZH-12345" already seen 4 times gets count 4 here,
                        // is stored as 5 and, with MIN_CONFIDENCE_COUNT 5, is accepted.
                        int count = this.platesCount.getOrDefault(text, 0);
                        this.platesCount.put(text, count + 1);

                        if (count + 1 >= MIN_CONFIDENCE_COUNT) {
                            if (this.camera.getCameraInfo().hasFlashUnit()) {
                                this.camera.getCameraControl().enableTorch(false);
                            }
                            Log.i(TAG, "processResults: selected final result is " + text + " (hasResult=" + this.hasResult + ")");
                            // Set before the UI-thread work runs, so later frames exit early while
                            // finish is still pending.
                            this.hasResult = true;
                            this.runOnUiThread(() -> {
                                Intent data = new Intent();
                                this.resultIntent = data;
                                data.putExtra("StateAlpha3", p.getStateAlpha3());
                                data.putExtra("RegionAbbreviation", region);
                                data.putExtra("Value", value);
                                data.putExtra("Confidence", p.getConfidence());

                                provider.unbindAll();
                                setResult(RESULT_OK, this.resultIntent);
                                finish();
                            });

                            // Stops at the first accepted plate even if other plates in this batch
                            // also reached the threshold.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns at once when no debug view is set; otherwise it lists the first classifier entry and
     * every debugList line, and posts the text through runOnUiThread.
     */
    private void updateDebugInformation() {
        if (this.textDebug == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Classifier: ").append(this.engine.getClassifierInfo()[0]).append("\n");

        for (String string : MainActivity.this.debugList) {
            sb.append(string).append("\n");
        }

        this.runOnUiThread(() -> this.textDebug.setText(sb.toString()));
    }
}
