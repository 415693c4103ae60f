/*
 * Tests where a launch leads and which user is in effect, along with the user sync, the login form
 * and the scorched-earth setting. Offline, a first run goes to LoadNewEvent as the sample user.
 * Once that client's event is stored, the next launch opens EntryActivity. An online start copies
 * the server's users into LocalServer, and with the server down the launch still reaches
 * LoadNewEvent. Login tests start offline from the sample event and go through the side
 * navigation.
 */
package com.ixtavo.gatesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2 and 15: the start, logging in and the scorched-earth policy. */
public class StartTest extends AppTest {

    @Test
    public void offlineFirstRunOpensLoadNewEventThenAutoLogsIn() throws Exception {
        goOffline();
        follow(launch(), LoadNewEvent.class);
        // With no stored user, the offline start is in effect as the user "user" of SAMPLE_CLIENT.
        assertEquals("user", GateSolutions.getInstance().getCurrentUser().getUsername());
        assertEquals("SAMPLE_CLIENT", GateSolutions.getInstance().getCurrentUser().getClient_name());

        // Once SUMMER_FEST is stored for SAMPLE_CLIENT, the second launch opens it with its 2
        // tiers.
        storeEvent("SAMPLE_CLIENT", "SUMMER_FEST", "summary");
        EntryActivity entry = follow(launch(), EntryActivity.class);
        assertEquals("SUMMER_FEST", entry.getSupportActionBar().getTitle().toString());
        assertEquals(2, GateSolutions.getInstance().getTiersArray().size());
    }

    @Test
    public void onlineStartSyncsUsersFromTheServer() throws Exception {
        startServer();
        follow(launch(), LoadNewEvent.class);
        // A new LocalServer reads the users the app stored, so finding gate1 shows that the start
        // synced users from the server.
        assertNotNull(new LocalServer(RuntimeEnvironment.getApplication()).checkUser("gate1", "gate1pass"));
    }

    @Test
    public void onlineStartGoesOnWithTheServerDown() throws Exception {
        follow(launch(), LoadNewEvent.class);
        // No server is started, so gate1 is never synced, yet the launch still reaches
        // LoadNewEvent.
        assertNull(new LocalServer(RuntimeEnvironment.getApplication()).checkUser("gate1", "gate1pass"));
    }

    /**
     * Opens the sample event offline, reaches LoginActivity through the side navigation item,
     * fills both fields and presses the button. It returns the activity so that callers can follow
     * where it leads or inspect the refusal.
     */
    private static LoginActivity login(String name, String pass) throws Exception {
        goOffline();
        EntryActivity entry = openSampleEvent();
        entry.navigationView.getMenu().performIdentifierAction(R.id.login_side_nav, 0);
        LoginActivity login = follow(entry, LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(pass);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    @Test
    public void adminLogsInToTheClientsEventAndIsRememberedAtTheNextStart() throws Exception {
        // An ACME EVENTS event is stored first, so the admin lands on WINTER_BALL and becomes a
        // user of that client. The following launch keeps gspadmin as the current user.
        storeEvent("ACME EVENTS", "WINTER_BALL", "ball");
        LoginActivity login = login("gspadmin", "GSP_ADMIN_PASSWORD_PLACEHOLDER");
        EntryActivity entry = follow(login, EntryActivity.class);
        assertEquals("WINTER_BALL", entry.getSupportActionBar().getTitle().toString());
        assertEquals("ACME EVENTS", GateSolutions.getInstance().getCurrentUser().getClient_name());

        follow(launch(), EntryActivity.class);
        assertEquals("gspadmin", GateSolutions.getInstance().getCurrentUser().getUsername());
    }

    @Test
    public void adminWithoutAnEventIsSentToLoadOne() throws Exception {
        startServer();
        // The admin has no stored event, so the login leads to LoadNewEvent. Loading GALA_NIGHT
        // there makes its code GN-B-001 check as valid.
        LoadNewEvent loadNewEvent = follow(login("gspadmin", "GSP_ADMIN_PASSWORD_PLACEHOLDER"), LoadNewEvent.class);
        load(loadNewEvent, "GALA_NIGHT");
        EntryActivity entry = follow(loadNewEvent, EntryActivity.class);
        assertEquals("GALA_NIGHT", entry.getSupportActionBar().getTitle().toString());
        check(entry, "GN-B-001");
        waitFor(() -> shown(entry, R.id.valid_screen));
    }

    @Test
    public void wrongOrEmptyLoginIsRefused() throws Exception {
        // A wrong password and an empty field give different toasts. Neither starts an activity,
        // and the login screen stays open.
        LoginActivity login = login("gspadmin", "wrong");
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.login_password)).setText("");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("Please enter your user name and password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void scorchedEarthFollowsTheServersSetting() throws Exception {
        startServer();
        // The server's setting is flipped between launches, and each launch must pick up the
        // current value. It arrives after the launch, hence waitFor.
        server.setScorchedEarth(true);
        follow(launch(), LoadNewEvent.class);
        waitFor(() -> GateSolutions.getInstance().getScorchedEarth());

        server.setScorchedEarth(false);
        follow(launch(), LoadNewEvent.class);
        waitFor(() -> !GateSolutions.getInstance().getScorchedEarth());
    }
}
