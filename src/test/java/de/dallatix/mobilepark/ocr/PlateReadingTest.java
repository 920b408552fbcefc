/*
 * Covers what MainActivity does once activated: toggling the torch, counting the plates read from
 * camera frames, and finishing with a plate as its result. Each frame is an image whose first
 * pixel row spells the plate as PlateRule reads it, handed to CameraX's reader through BackCamera.
 * That way a test chooses exactly what the engine sees and how often.
 */
package de.dallatix.mobilepark.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import at.dortavik.sdk.lpr.Parameter;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import stubs.BackCamera;
import stubs.ShadowLPR;

/** Behind the licence check: the camera, its torch, and plates read from its frames. */
@RunWith(RobolectricTestRunner.class)
public class PlateReadingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;
    private MainActivity activity;

    /**
     * Every test starts activated and with a camera, and waits until the torch button is enabled
     * as the sign that the camera is bound.
     */
    @Before
    public void startBehindLicenceCheck() throws Exception {
        ShadowLPR.setActivatedForTest(true);
        host = new AppHost(true);
        BackCamera.install(host.app);
        activity = host.start();
        assertTrue(AppHost.await(() -> button(R.id.buttonTorch).isEnabled()));
    }

    @After
    public void resetEngineAndCamera() throws Exception {
        ShadowLPR.setActivatedForTest(false);
        BackCamera.uninstall(RuntimeEnvironment.getApplication());
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    /**
     * Writes one image for the row and delivers it the given number of times. Each delivery must
     * return true, meaning its frame was closed by the reader before the next is sent.
     */
    private void read(String row, int times) throws Exception {
        File image = AppHost.plateImage(folder.getRoot(), row);
        for (int i = 0; i < times; i++) assertTrue(BackCamera.deliver(image));
    }

    /**
     * A null torch-state value counts as off. Any exception becomes an AssertionError, so this
     * method can serve as an await condition.
     */
    private boolean torchOn() {
        try {
            Integer state = ProcessCameraProvider.getInstance(activity).get().getAvailableCameraInfos().get(0).getTorchState().getValue();
            return state != null && state == TorchState.ON;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void torchButtonSwitchesTorchAndLabel() throws Exception {
        // The label names the next action, so it reads "Licht aus" while the torch is on.
        button(R.id.buttonTorch).performClick();
        assertEquals("Licht aus", button(R.id.buttonTorch).getText().toString());
        assertTrue(AppHost.await(this::torchOn));

        button(R.id.buttonTorch).performClick();
        assertEquals("Licht an", button(R.id.buttonTorch).getText().toString());
        assertTrue(AppHost.await(() -> !torchOn()));
    }

    @Test
    public void plateReadFiveTimesEndsWithResultAndTorchOff() throws Exception {
        button(R.id.buttonTorch).performClick();
        assertTrue(AppHost.await(this::torchOn));

        // One reading is not enough: the viewfinder stays up and the activity stays open.
        read("CH CHE ZH 123456 92", 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewFinder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertFalse(activity.isFinishing());

        // Four more readings of the same plate make five, which finishes with RESULT_OK. The
        // extras give the region and the characters apart, "ZH" and "123456", and the torch ends
        // off.
        read("CH CHE ZH 123456 92", 4);
        assertTrue(AppHost.await(activity::isFinishing));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent data = shadow.getResultIntent();
        assertEquals("CHE", data.getStringExtra("StateAlpha3"));
        assertEquals("ZH", data.getStringExtra("RegionAbbreviation"));
        assertEquals("123456", data.getStringExtra("Value"));
        assertEquals(92, data.getIntExtra("Confidence", 0));
        assertTrue(AppHost.await(() -> !torchOn()));
    }

    /**
     * Five readings each that do not count: confidence 84, a Swiss plate without a region, and
     * region "Z1". Two each of ZH and BE are counted apart, as are four of B AB124.
     */
    @Test
    public void onlyConfidentAndValidPlatesCountEachOnItsOwn() throws Exception {
        read("DE DEU B AB123 84", 5);
        read("CH CHE - 123456 95", 5);
        read("CH CHE Z1 23456 95", 5);
        read("CH CHE ZH 123456 92", 2);
        read("CH CHE BE 123456 92", 2);
        read("DE DEU B AB124 92", 4);
        assertFalse(activity.isFinishing());
        assertEquals(1, Shadow.<ShadowLPR>extract(host.service.get().getEngine()).parameter(Parameter.LPR_PARAM_ROTATION));

        // The same characters without a region count as another plate, so this reading leaves B
        // AB124 at four. The next reading brings it to five and finishes.
        read("DE DEU - AB124 92", 1);
        assertFalse(activity.isFinishing());
        read("DE DEU B AB124 92", 1);
        assertTrue(AppHost.await(activity::isFinishing));
        assertEquals("AB124", shadowOf(activity).getResultIntent().getStringExtra("Value"));
        assertEquals("B", shadowOf(activity).getResultIntent().getStringExtra("RegionAbbreviation"));
    }

    /**
     * A German plate without a region ("-") is accepted: five readings finish with an empty
     * RegionAbbreviation.
     */
    @Test
    public void plateWithoutRegionCountsOutsideSwitzerland() throws Exception {
        read("DE DEU - AB123 90", 5);
        assertTrue(AppHost.await(activity::isFinishing));
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("RegionAbbreviation"));
        assertEquals("AB123", shadowOf(activity).getResultIntent().getStringExtra("Value"));
    }

    /**
     * Restart drops the four readings already counted, so one more reading of the same plate does
     * not finish. The torch button is awaited as the sign that the camera is set up again.
     */
    @Test
    public void restartClearsCountsAndSetsCameraUpAgain() throws Exception {
        read("CH CHE ZH 123456 92", 4);
        button(R.id.buttonRestart).performClick();
        assertFalse(button(R.id.buttonSubmit).isEnabled());
        assertTrue(AppHost.await(() -> button(R.id.buttonTorch).isEnabled()));

        read("CH CHE ZH 123456 92", 1);
        assertFalse(activity.isFinishing());
    }

    /**
     * Submit finishes with RESULT_OK even before any frame has been read.
     */
    @Test
    public void submitReturnsCurrentResult() {
        button(R.id.buttonSubmit).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
