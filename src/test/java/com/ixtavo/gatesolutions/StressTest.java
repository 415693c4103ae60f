package com.ixtavo.gatesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import ticketserver.TicketServer;

/** Job 14: the stress test replays one section of the event's barcodes. */
public class StressTest extends AppTest {

    private static void type(Stress stress, int id, String text) {
        ((EditText) stress.findViewById(id)).setText(text);
    }

    /** Runs the main looper one task at a time until the toast shows or the time is up. */
    private static void runUntilToast(String toast, long millis) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (!toast.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }

    private void runFirstSection() throws Exception {
        openSampleEvent();
        Stress stress = Robolectric.buildActivity(Stress.class).setup().get();
        type(stress, R.id.stress_interval_ti, "200");
        type(stress, R.id.stress_sections_ti, "2");
        // a section that does not exist is refused, and pause does nothing before the start
        type(stress, R.id.stress_section_number, "3");
        stress.findViewById(R.id.stress_pause_btn).performClick();
        stress.findViewById(R.id.stress_start_btn).performClick();
        assertEquals("CHOOSE A SECTION FROM 1 TO 2", ShadowToast.getTextOfLatestToast());
        type(stress, R.id.stress_section_number, "1");

        stress.findViewById(R.id.stress_start_btn).performClick();
        stress.findViewById(R.id.stress_pause_btn).performClick();
        stress.findViewById(R.id.stress_pause_btn).performClick();
        // one main-thread task at a time, so that the count is read as the run ends
        runUntilToast("STRESS TESTING DONE!", 20000);
        assertEquals("STRESS TESTING DONE!", ShadowToast.getTextOfLatestToast());
        assertEquals("3", text(stress, R.id.stress_num_scanned));

        // the run is over: the button no longer resumes it past its section
        stress.findViewById(R.id.stress_pause_btn).performClick();
        runUntilToast("none", 1000);
        assertEquals("3", text(stress, R.id.stress_num_scanned));

        stress.findViewById(R.id.stress_quit_btn).performClick();
        assertTrue(stress.isFinishing());
    }

    @Test
    public void replaysASectionLocallyWithTheServerDown() throws Exception {
        runFirstSection();
    }

    /** On a server slower than the interval, each barcode of the section is still sent once. */
    @Test
    public void replaysASectionOnASlowServer() throws Exception {
        TicketServer answers = new TicketServer(Paths.get("stubs/data"));
        HttpServer slow = serve(exchange -> {
            byte[] answer;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Thread.sleep(500); // longer than the interval
                answer = (answers.answer(body) + "\n").getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        try {
            runFirstSection();
        } finally {
            slow.stop(0);
        }
        String rows = answers.answer("requestCode=loadScannedData&client_name=SAMPLE_CLIENT&event_name=SUMMER_FEST");
        for (String code : new String[] {"SF-G-001", "SF-G-002", "SF-G-003"}) {
            assertEquals(code, 2, rows.split("\"code\":\"" + code + "\"").length);
        }
    }

    @Test
    public void leavingTheScreenStopsTheRun() throws Exception {
        openSampleEvent();
        ActivityController<Stress> controller = Robolectric.buildActivity(Stress.class).setup();
        Stress stress = controller.get();
        type(stress, R.id.stress_interval_ti, "200");
        type(stress, R.id.stress_sections_ti, "1");
        type(stress, R.id.stress_section_number, "1");
        stress.findViewById(R.id.stress_start_btn).performClick();

        stress.onBackPressed();
        controller.pause().stop().destroy();
        runUntilToast("STRESS TESTING DONE!", 2000);
        assertEquals("0", text(stress, R.id.stress_num_scanned));
    }
}
