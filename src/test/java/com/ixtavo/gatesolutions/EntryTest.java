/*
 * Drives EntryActivity with the sample event stored locally. It checks that typed and scanned
 * codes come out valid, duplicate, fraud or filtered out, and that the summary report and the
 * reset both need the event's summary password. It also checks that the report is mailed as a
 * cached attachment, that losing the network changes the connection type to INTERNAL, and that the
 * help and developer pages open. Every test starts from openSampleEvent, so the data comes from
 * the locally stored event and no ticket server is started.
 */
package com.ixtavo.gatesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Jobs 4, 6 to 10 (local part), 12 and 13 on the ticket check screen. */
public class EntryTest extends AppTest {

    /** Job 12's dialog: picks a connection type by its radio button's text and presses Change. */
    private static void changeConnection(EntryActivity entry, String type) {
        // goChangeConnection shows the dialog, and the newest AlertDialog is taken to be that
        // dialog.
        entry.goChangeConnection();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int id : new int[] {R.id.radio_internal, R.id.radio_lan, R.id.radio_web}) {
            RadioButton button = dialog.findViewById(id);
            // Matches on the button's label, so a type that matches none of the three labels
            // leaves the radio buttons as they were.
            if (button.getText().toString().equals(type)) {
                button.setChecked(true);
            }
        }
        dialog.findViewById(R.id.change_button).performClick();
    }

    @Test
    public void checksTicketsLocallyInInternalMode() throws Exception {
        EntryActivity entry = openSampleEvent();
        // The device is still on WiFi here, but no ticket server is started, so the results below
        // come from the stored sample event.
        changeConnection(entry, "INTERNAL SERVER");

        // An empty code shows none of the three result screens.
        check(entry, "");
        assertFalse(shown(entry, R.id.valid_screen) || shown(entry, R.id.fraud_screen) || shown(entry, R.id.duplicate_screen));

        check(entry, "SF-G-001");
        assertTrue(shown(entry, R.id.valid_screen));
        assertTrue(text(entry, R.id.lastValid).startsWith("Last Valid Ticket: SF-G-001"));

        // The same code a second time is a duplicate, and the text names the verdict of the first
        // check, VALID.
        check(entry, "SF-G-001");
        assertTrue(shown(entry, R.id.duplicate_screen));
        assertTrue(text(entry, R.id.validText).startsWith("SF-G-001 - VALID"));

        // A code that is not stored is FRAUD, and the refresh warning stays hidden.
        check(entry, "NO-SUCH-CODE");
        assertTrue(shown(entry, R.id.fraud_screen));
        assertEquals("FRAUD", text(entry, R.id.fraud_text));
        assertFalse(shown(entry, R.id.refresh_warning));
    }

    @Test
    public void scannerResultIsChecked() throws Exception {
        goOffline();
        EntryActivity entry = openSampleEvent();
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        // Registers an activity for the SCAN intent so that the app finds a scanner to start.
        shadowOf(entry.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

        entry.findViewById(R.id.scanBtn).performClick();
        Intent scan = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // The code comes back in SCAN_RESULT, the extra the activity result is read from.
        Intent result = new Intent().putExtra("SCAN_RESULT", "SF-V-001").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(entry).receiveResult(scan, Activity.RESULT_OK, result);
        assertTrue(shown(entry, R.id.valid_screen));
        assertTrue(text(entry, R.id.lastValid).startsWith("Last Valid Ticket: SF-V-001"));

        // a cancelled scan checks nothing
        entry.findViewById(R.id.scanBtn).performClick();
        shadowOf(entry).receiveResult(shadowOf(entry).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(shown(entry, R.id.fraud_screen));
        // Only the first scan was checked; the cancelled one adds nothing, so the total stays at
        // 1.
        assertEquals(1, entry.localServer.getTotalScanned());
    }

    @Test
    public void filteredTiersComeOutFilteredOut() throws Exception {
        goOffline();
        EntryActivity entry = openSampleEvent();
        ((BottomNavigationView) entry.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.filter_nav);
        FilterActivity filter = follow(entry, FilterActivity.class);
        // Index 1 is the second tier listed; the next line confirms it is VIP.
        TierFilterItem vip = filter.filterItems.get(1);
        assertEquals("VIP", vip.getTierName());
        // Setting the switch runs updateFilter at once, so the filter is in force for the next
        // check even though FilterActivity is still in front.
        vip.getFswitch().setChecked(true);

        check(entry, "SF-G-001");
        assertEquals("FILTERED OUT", text(entry, R.id.fraud_text));
        check(entry, "SF-V-001");
        assertTrue(shown(entry, R.id.valid_screen));

        // Unchecking the only switch empties the list and turns filtering off, so GENERAL codes
        // pass again.
        vip.getFswitch().setChecked(false);
        check(entry, "SF-G-002");
        assertTrue(shown(entry, R.id.valid_screen));
    }

    /**
     * Tries a wrong password first: the dialog must stay open, show "Wrong password!" and start
     * nothing. The event's password "summary" then opens the report.
     */
    private static Summary_Report openReport(EntryActivity entry) throws Exception {
        entry.navigationView.getMenu().performIdentifierAction(R.id.viewSummary_side_nav, 0);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.reset_password_ti)).setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Wrong password!", ((TextView) dialog.findViewById(R.id.sumDiag)).getText().toString());
        assertNull(shadowOf(entry).getNextStartedActivity());

        ((EditText) dialog.findViewById(R.id.reset_password_ti)).setText("summary");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return follow(entry, Summary_Report.class);
    }

    @Test
    public void summaryReportNeedsThePasswordAndHoldsTheTotals() throws Exception {
        goOffline();
        EntryActivity entry = openSampleEvent();
        // a tier whose name has lowercase letters
        storeTier(entry.localServer, "SAMPLE_CLIENT", "SUMMER_FEST", "Guest", 1);
        storeBarcode(entry.localServer, "SAMPLE_CLIENT", "SUMMER_FEST", "SF-X-001", "Guest");
        check(entry, "SF-G-003");
        check(entry, "SF-X-001");
        openReport(entry);
        // Read from the shared LocalServer, not from entry.localServer.
        String html = GateSolutions.getInstance().getLocalServer().summaryStringView;
        // The two checks above show as 2.0; the report prints its counts as decimals.
        assertTrue(html.contains("<td bgcolor=\"#FFFFFF\" class=\"tblcontents\">2.0</td><td bgcolor=\"#FFFFFF\" class=\"tblcontents\">6.0</td>"));
        assertTrue(html.contains("class=\"tblcontents\">GUEST</th><th bgcolor=\"#FFFFCC\" width=\"164\" scope=\"col\" class=\"tblcontents\">1.0</th><th bgcolor=\"#FFFFCC\" width=\"164\" scope=\"col\" class=\"tblcontents\">1.0</th>"));
        assertTrue(html.contains("Entered Tickets:"));
        assertTrue(html.contains("<td class=\"tblcontents\">SF-G-003</td><td class=\"tblcontents\">GENERAL</td>"));
    }

    @Test
    public void reportIsMailedAsAnAttachment() throws Exception {
        goOffline();
        EntryActivity entry = openSampleEvent();
        Summary_Report report = openReport(entry);
        WebView webView = report.findViewById(R.id.summary_wv);
        // onPageFinished is called by hand here because Robolectric never finishes loading the
        // page, and the mail button is expected only after it runs.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "");
        assertTrue(shown(report, R.id.summary_email_btn));

        report.findViewById(R.id.summary_email_btn).performClick();
        Intent mail = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Summary Report for SUMMER_FEST", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the attachment URI through the content resolver goes through
        // GmailAttachProvider, so this checks the HTML of the cached file.
        try (InputStream in = report.getContentResolver().openInputStream(attachment)) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("Event Name:") && html.contains("SUMMER_FEST"));
        }
    }

    @Test
    public void resetNeedsThePasswordAndClearsTheLocalScans() throws Exception {
        goOffline();
        EntryActivity entry = openSampleEvent();
        check(entry, "SF-G-001");
        shadowOf(entry).clickMenuItem(R.id.reset);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.reset_password_ti)).setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Wrong password!", ((TextView) dialog.findViewById(R.id.resetDiag)).getText().toString());
        // A wrong password leaves the one stored check in place.
        assertEquals(1, entry.localServer.getTotalScanned());

        ((EditText) dialog.findViewById(R.id.reset_password_ti)).setText("summary");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, entry.localServer.getTotalScanned());
        // Offline, only the local scans are cleared, and the toast says so.
        assertEquals("Only the local db was reset. Turn on WiFi to reset remote db.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionTypeDialogAndLostConnection() throws Exception {
        EntryActivity entry = openSampleEvent();
        assertEquals("WEB", text(entry, R.id.connectionTypeText));

        goOffline();
        // With no active network, this broadcast makes the receiver report false; waitFor then
        // runs the looper until hasNet turns false.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !GateSolutions.getInstance().getHasNet());
        assertEquals("INTERNAL", text(entry, R.id.connectionTypeText));
        // Losing the connection also opens a dialog, which is still showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        changeConnection(entry, "INTERNAL SERVER");
        assertEquals("INTERNAL", GateSolutions.getInstance().getConnectionType());
        assertEquals("INTERNAL", text(entry, R.id.connectionTypeText));
    }

    @Test
    public void helpAndDeveloperPagesOpen() throws Exception {
        goOffline();
        EntryActivity entry = openSampleEvent();
        entry.navigationView.getMenu().performIdentifierAction(R.id.about_help, 0);
        follow(entry, Help.class);
        entry.navigationView.getMenu().performIdentifierAction(R.id.dev_website, 0);
        teemaltechweb web = follow(entry, teemaltechweb.class);
        // teemaltechweb sets the WebView itself as its content view, so the WebView is the content
        // frame's first child.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://developer.example/", shadowOf(page).getLastLoadedUrl());
    }
}
