/*
 * Covers loading an event from the data server and who may do it. A first run reaches
 * LoadNewEvent, and loading SUMMER_FEST opens EntryActivity with that event's tickets, tiers and
 * summary password. An empty or unknown name is refused, and the screen stays open. A user of
 * another client confirms a dialog, which empties their stored event, and then loads a new one.
 * The sample user working offline gets a dialog instead and keeps SUMMER_FEST. Results are read
 * from the activities, the toasts and the application-wide GateSolutions instance.
 */
package com.ixtavo.gatesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.design.widget.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 3: loading an event from the data server. */
public class LoadEventTest extends AppTest {

    /**
     * After the load, the local store holds 7 tickets and GateSolutions holds 2 tiers and the
     * summary password "summary". A code of the event, SF-V-002, must then check as valid, which
     * shows the downloaded tickets are the ones the check uses.
     */
    @Test
    public void firstRunLoadsTheSampleEvent() throws Exception {
        startServer();
        LoadNewEvent loadNewEvent = follow(launch(), LoadNewEvent.class);
        load(loadNewEvent, "SUMMER_FEST");
        EntryActivity entry = follow(loadNewEvent, EntryActivity.class);
        assertEquals("SUMMER_FEST", entry.getSupportActionBar().getTitle().toString());
        // The LoadNewEvent status text must show that the first data server was the one tried.
        assertEquals("Trying Data Serer #1", text(loadNewEvent, R.id.updateDiag));
        assertEquals(7, entry.localServer.getTotalTickets());
        assertEquals(2, GateSolutions.getInstance().getTiersArray().size());
        assertEquals("summary", GateSolutions.getInstance().getEvent().getSummaryPassword());

        check(entry, "SF-V-002");
        waitFor(() -> shown(entry, R.id.valid_screen));
    }

    @Test
    public void unknownOrEmptyEventIsRefused() throws Exception {
        startServer();
        LoadNewEvent loadNewEvent = follow(launch(), LoadNewEvent.class);
        // The empty name is refused at once, so its toast is read without waiting. The unknown
        // name is answered later, so that case uses waitFor.
        load(loadNewEvent, "");
        assertEquals("Please enter the event's name", ShadowToast.getTextOfLatestToast());
        load(loadNewEvent, "NO_SUCH_EVENT");
        waitFor(() -> "The event could not be loaded".equals(ShadowToast.getTextOfLatestToast()));
        // A refused load starts no activity and leaves LoadNewEvent open.
        assertNull(shadowOf(loadNewEvent).getNextStartedActivity());
        assertFalse(loadNewEvent.isFinishing());
    }

    /**
     * Stores the user name and password in the preferences, opens the sample event and selects the
     * load-new-event navigation item. The dialog that this raises is left for the caller to answer
     * or inspect.
     */
    private static EntryActivity openAs(String name, String pass) throws Exception {
        // commit writes synchronously, so the user is in place before the event opens.
        prefs().edit().putString("CURRENT_USER_NAME", name).putString("CURRENT_USER_PASS", pass).commit();
        EntryActivity entry = openSampleEvent();
        ((BottomNavigationView) entry.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.loadNewEvent_nav);
        return entry;
    }

    @Test
    public void anotherClientsUserReplacesTheEvent() throws Exception {
        startServer();
        storeEvent("EXAMPLETECH", "OLD_SHOW", "old");
        EntryActivity entry = openAs("sam", "ADMIN_PASSWORD_PLACEHOLDER");
        assertEquals("OLD_SHOW", entry.getSupportActionBar().getTitle().toString());
        // Confirming the dialog moves on to LoadNewEvent and empties the stored EXAMPLETECH event,
        // which then has 0 rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoadNewEvent loadNewEvent = follow(entry, LoadNewEvent.class);
        assertEquals(0, entry.localServer.loadEvent("EXAMPLETECH").getCount());

        load(loadNewEvent, "TECH_EXPO");
        EntryActivity next = follow(loadNewEvent, EntryActivity.class);
        assertEquals("TECH_EXPO", next.getSupportActionBar().getTitle().toString());
        check(next, "TE-B-001");
        waitFor(() -> shown(next, R.id.valid_screen));
    }

    @Test
    public void sampleUserCannotLoadAnotherEvent() throws Exception {
        // The sample credentials user/pass are used offline. The navigation only shows a dialog,
        // starts nothing and leaves SUMMER_FEST loaded.
        goOffline();
        EntryActivity entry = openAs("user", "pass");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertEquals("SUMMER_FEST", GateSolutions.getInstance().getEvent().getEventName());
    }
}
