package com.ixtavo.gatesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the stress test replays one section of the event's barcodes. */
public class StressTest extends AppTest {

    private void runFirstSection() throws Exception {
        openSampleEvent();
        Stress stress = Robolectric.buildActivity(Stress.class).setup().get();
        ((EditText) stress.findViewById(R.id.stress_interval_ti)).setText("200");
        ((EditText) stress.findViewById(R.id.stress_sections_ti)).setText("2");
        ((EditText) stress.findViewById(R.id.stress_section_number)).setText("1");

        stress.findViewById(R.id.stress_start_btn).performClick();
        stress.findViewById(R.id.stress_pause_btn).performClick();
        stress.findViewById(R.id.stress_pause_btn).performClick();
        // one main-thread task at a time, so that the count is read as the run ends
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!"STRESS TESTING DONE!".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        assertEquals("STRESS TESTING DONE!", ShadowToast.getTextOfLatestToast());
        assertEquals("3", text(stress, R.id.stress_num_scanned));

        stress.findViewById(R.id.stress_quit_btn).performClick();
        assertTrue(stress.isFinishing());
    }

    @Test
    public void replaysASectionOnTheServer() throws Exception {
        startServer();
        runFirstSection();
    }

    @Test
    public void replaysASectionLocallyWithTheServerDown() throws Exception {
        runFirstSection();
    }
}
