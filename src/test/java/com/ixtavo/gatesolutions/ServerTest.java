/*
 * Runs the app's ticket checks with the server up, down or failing. It covers the verdict screens,
 * the fallback to a local check, the retries, resets of local and server scans, loading the
 * server's scans at start and the resume dialog's upload and reset. Scans by other gates are made
 * by handing form bodies straight to server.answer. The server's rows are read back the same way,
 * with loadScannedData and SAMPLE.
 */
package com.ixtavo.gatesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 5, 10 and 11 against the ticket server stand-in. */
public class ServerTest extends AppTest {

    /**
     * Form fields that name the sample client and event. They are appended to loadScannedData
     * bodies to read back the server's rows for SUMMER_FEST.
     */
    private static final String SAMPLE = "client_name=SAMPLE_CLIENT&event_name=SUMMER_FEST";

    /** Another gate checks a code on the server. */
    private void scanElsewhere(String code) throws Exception {
        // The body imitates another device (gate-2) with an empty filterArray. After it, the app
        // is expected to treat the same code as already scanned, as in startLoadsTheServersScans.
        server.answer("requestCode=validateData&offset=0&scanData={\"event_name\":\"SUMMER_FEST\",\"client_name\":\"SAMPLE_CLIENT\","
                + "\"code\":\"" + code + "\",\"device_id\":\"gate-2\",\"username\":\"gate2\",\"filterArray\":[]}");
    }

    /** Types the summary password into the reset dialog that shows and presses OK. */
    private static void confirmReset() {
        // Runs pending main-thread work first, so that the reset dialog has been shown before the
        // latest dialog is fetched.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.reset_password_ti)).setText("summary");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Four checks in a row give valid, duplicate, fraud and valid. All four count as scanned,
     * including the duplicate and the fraud. Because the server answered, the refresh warning
     * stays hidden.
     */
    @Test
    public void checksTicketsOnTheServerAndStoresItsRows() throws Exception {
        startServer();
        EntryActivity entry = openSampleEvent();
        check(entry, "SF-G-001");
        waitFor(() -> shown(entry, R.id.valid_screen));
        check(entry, "SF-G-001");
        waitFor(() -> shown(entry, R.id.duplicate_screen));
        // The duplicate screen still carries the text of the first valid scan of SF-G-001.
        assertTrue(text(entry, R.id.validText).startsWith("SF-G-001 - VALID"));
        check(entry, "NO-SUCH-CODE");
        waitFor(() -> shown(entry, R.id.fraud_screen));
        assertEquals("FRAUD", text(entry, R.id.fraud_text));
        // The plus sign in SF+V-003 must come back intact in the last-valid text. A bare '+' in a
        // form body would decode as a space.
        check(entry, "SF+V-003");
        waitFor(() -> text(entry, R.id.lastValid).startsWith("Last Valid Ticket: SF+V-003"));

        assertEquals(4, entry.localServer.getTotalScanned());
        assertFalse(shown(entry, R.id.refresh_warning));

        // the reset code asks for the summary password, as the menu's Reset does
        check(entry, "tabula_rasa");
        // The reset code only opens the password dialog. The count stays at 4 until the dialog is
        // confirmed, and then it drops to 0.
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(4, entry.localServer.getTotalScanned());
        confirmReset();
        waitFor(() -> "The Database was reset successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, entry.localServer.getTotalScanned());
    }

    /**
     * No server is started, so the check falls back to the local one. It shows valid along with
     * the refresh warning and is counted locally.
     */
    @Test
    public void fallsBackToTheLocalCheckWhenTheServerIsDown() throws Exception {
        EntryActivity entry = openSampleEvent();
        check(entry, "SF-V-001");
        waitFor(() -> shown(entry, R.id.valid_screen));
        assertTrue(shown(entry, R.id.refresh_warning));
        assertEquals(1, entry.localServer.getTotalScanned());

        // a refresh that fails keeps the scan, which the next check on the server sends
        entry.findViewById(R.id.refresh_warning).performClick();
        waitFor(() -> "There was a problem refreshing the data".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        // The server starts only after the failed refresh. The next online check hides the
        // warning, and the server's rows then hold the SF-V-001 scan that was made offline.
        startServer();
        check(entry, "SF-G-002");
        waitFor(() -> !shown(entry, R.id.refresh_warning));
        assertTrue(server.answer("requestCode=loadScannedData&" + SAMPLE).contains("\"code\":\"SF-V-001\""));
    }

    /**
     * The server answers 500 to every request and counts only the validateData posts. Six posts
     * are expected: one try plus five retries, the last toast being "retrying...5". The ticket is
     * then checked locally and counted once, not once per try.
     */
    @Test
    public void aFailingServerIsRetriedThenTheTicketIsCheckedLocallyOnce() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        HttpServer failing = serve(exchange -> {
            // Only validateData bodies are counted, so other requests to this server do not move
            // the count.
            if (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("validateData")) {
                checks.incrementAndGet();
            }
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        try {
            EntryActivity entry = openSampleEvent();
            check(entry, "SF-G-001");
            waitFor(() -> checks.get() == 6 && shown(entry, R.id.refresh_warning));
            // Leaves time for late work to post, and idle runs it, so that the last toast and
            // screen are final before they are read.
            Thread.sleep(300);
            idle();
            assertEquals("Lost Connection...retrying...5", ShadowToast.getTextOfLatestToast());
            assertTrue(shown(entry, R.id.valid_screen));
            assertEquals(1, entry.localServer.getTotalScanned());
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            failing.stop(0);
        }
    }

    @Test
    public void resetWithTheServerDownSaysSo() throws Exception {
        // With no server, confirming the reset gives the error toast. The local count still reads
        // 0 afterwards.
        EntryActivity entry = openSampleEvent();
        shadowOf(entry).clickMenuItem(R.id.reset);
        confirmReset();
        waitFor(() -> "There was a problem resetting the database".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertEquals(0, entry.localServer.getTotalScanned());
    }

    @Test
    public void resetClearsTheLocalAndTheServersScans() throws Exception {
        startServer();
        EntryActivity entry = openSampleEvent();
        check(entry, "SF-G-001");
        waitFor(() -> shown(entry, R.id.valid_screen));

        shadowOf(entry).clickMenuItem(R.id.reset);
        confirmReset();
        waitFor(() -> "The Database was reset successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, entry.localServer.getTotalScanned());
        // The server keeps no rows for the sample event after the reset, so it answers "[]".
        assertEquals("[]", server.answer("requestCode=loadScannedData&" + SAMPLE));

        // a refresh with no scans left to send ends too
        entry.findViewById(R.id.refresh_warning).performClick();
        // The refresh has no scans to send and must still end, hiding its progress view.
        waitFor(() -> !shown(entry, R.id.refresh_progress));
    }

    /**
     * The scan is made on the server before the app opens. The start must load it, giving a count
     * of 1, so that the same code checked in the app comes out as a duplicate.
     */
    @Test
    public void startLoadsTheServersScans() throws Exception {
        startServer();
        scanElsewhere("SF-G-003");
        EntryActivity entry = openSampleEvent();
        waitFor(() -> entry.localServer.getTotalScanned() == 1);
        check(entry, "SF-G-003");
        waitFor(() -> shown(entry, R.id.duplicate_screen));
    }

    /** A first session offline checks a code; the next start is online. */
    private EntryActivity resumeWithALocalScan() throws Exception {
        goOffline();
        EntryActivity offline = openSampleEvent();
        check(offline, "SF-G-001");
        // A fresh app keeps the offline SF-G-001 scan, while the server gains SF-G-002 before the
        // second launch. idle lets the resume dialog show before callers fetch it.
        freshApp();
        startServer();
        scanElsewhere("SF-G-002");
        EntryActivity entry = follow(launch(), EntryActivity.class);
        idle();
        return entry;
    }

    @Test
    public void resumeUploadSendsTheLocalScansAndStoresTheServers() throws Exception {
        EntryActivity entry = resumeWithALocalScan();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.uploadBtn).performClick();
        // The count of 2 is the local SF-G-001 plus the server's SF-G-002. The uploaded row must
        // reach the server with tier GENERAL, verdict VALID and device robolectric.
        waitFor(() -> entry.localServer.getTotalScanned() == 2);
        assertTrue(server.answer("requestCode=loadScannedData&" + SAMPLE).contains("\"code\":\"SF-G-001\",\"tier_name\":\"GENERAL\",\"verdict\":\"VALID\",\"device_id\":\"robolectric\""));
    }

    @Test
    public void resumeResetClearsTheLocalScans() throws Exception {
        EntryActivity entry = resumeWithALocalScan();
        // The reset button acts at once, so the count and the toast are checked without waiting.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.resetBtn).performClick();
        assertEquals(0, entry.localServer.getTotalScanned());
        assertEquals("Local Database was reset successfully!", ShadowToast.getTextOfLatestToast());
    }
}
