/*
 * Gives each test a freshly started app: the shared GateSolutions instance is cleared and the
 * device appears connected to WiFi. Helpers store the sample event through LocalServer, start the
 * app from Splash, follow the screens it opens, press its buttons and read its views. startServer
 * runs a TicketServer for tests that go online, serve answers port 80 with a single handler
 * instead, and stopServer shuts the TicketServer down after each test. waitFor keeps the main
 * looper running until the app's background tasks and broadcasts have finished.
 */
package com.ixtavo.gatesolutions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ticketserver.TicketServer;

/** Runs the app from its own start under Robolectric, with the ticket server stand-in when online. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Null unless startServer ran, which is why stopServer checks it.
     */
    TicketServer server;

    @Before
    public void freshApp() throws Exception {
        // Clearing the private static field makes the next getInstance build new state, so users,
        // filters and scans from one test do not leak into the next.
        Field instance = GateSolutions.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the device is on WiFi
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Set directly because newInstance takes no type name; code that reads the network's type
        // name then sees "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity()).setActiveNetworkInfo(wifi);
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    void startServer() throws Exception {
        server = new TicketServer(Paths.get("stubs/data"));
        // Serves the data under stubs/data on ports 80 and 443. The keystore path comes from the
        // stub.keystore system property, which must be set or Paths.get throws.
        server.start(80, 443, Paths.get(System.getProperty("stub.keystore")));
    }

    /** Answers the app's posts on port 80 with the handler, in place of the stand-in. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        http.createContext("/", handler);
        http.start();
        return http;
    }

    /** The shared preferences that Splash and LoginActivity keep. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ixtavo.gatesolutions.app.SHARED_PREFS", Context.MODE_PRIVATE);
    }

    static void goOffline() {
        // A null active network is what MyBroadcastReceiver reports as offline.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    static void idle() {
        // Runs only the tasks already due on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The 20 s limit is measured in real time, not on the looper's clock.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the looper clock forward 100 ms so delayed posts run. It then sleeps
            // 10 ms of real time so background threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Waits for the activity to start another, then starts that one as the host would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) throws InterruptedException {
        // A one-slot array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Fails, naming the class actually started, if the app opened a different screen.
        org.junit.Assert.assertEquals(expected.getName(), next[0].getComponent().getClassName());
        // setup takes the new activity through create, start and resume, since a recorded start
        // intent launches nothing by itself.
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    static Splash launch() {
        return Robolectric.buildActivity(Splash.class).setup().get();
    }

    /** The sample event as stubs/data holds it: two tiers and seven barcodes. */
    static final String[][] SAMPLE_BARCODES = {{"SF-G-001", "GENERAL"}, {"SF-G-002", "GENERAL"}, {"SF-G-003", "GENERAL"},
            {"SF-V-001", "VIP"}, {"SF-G-004", "GENERAL"}, {"SF-V-002", "VIP"}, {"SF+V-003", "VIP"}};

    /** Stores an active event through LocalServer's own insert methods. */
    static void storeEvent(String client, String eventName, String summaryPassword) {
        LocalServer localServer = new LocalServer(RuntimeEnvironment.getApplication());
        Event event = new Event();
        event.setClientName(client);
        event.setEventName(eventName);
        // The total is 7, the number of sample barcodes, which is the sum of the GENERAL total of
        // 4 and the VIP total of 3 stored below.
        event.setTotalTickets(SAMPLE_BARCODES.length);
        event.setSummaryPassword(summaryPassword);
        event.setEventStatus("active");
        localServer.insertEvent(event);
        storeTier(localServer, client, eventName, "GENERAL", 4);
        storeTier(localServer, client, eventName, "VIP", 3);
        for (String[] codeTier : SAMPLE_BARCODES) {
            storeBarcode(localServer, client, eventName, codeTier[0], codeTier[1]);
        }
    }

    static void storeTier(LocalServer localServer, String client, String eventName, String tierName, int total) {
        Tier tier = new Tier();
        tier.setClient_name(client);
        tier.setEvent_name(eventName);
        tier.setTierName(tierName);
        tier.setTotal(total);
        localServer.insertTier(tier);
    }

    static void storeBarcode(LocalServer localServer, String client, String eventName, String code, String tierName) {
        Barcode barcode = new Barcode();
        barcode.setClient_name(client);
        barcode.setEvent_name(eventName);
        barcode.setCode(code);
        barcode.setTier(tierName);
        localServer.insertBarcode(barcode);
    }

    /** With the sample event stored on a device that ran the app before, Splash logs in by itself. */
    static EntryActivity openSampleEvent() throws InterruptedException {
        storeEvent("SAMPLE_CLIENT", "SUMMER_FEST", "summary");
        prefs().edit().putInt("version_code", 5).commit();
        return follow(launch(), EntryActivity.class);
    }

    /** Types the event's name on LoadNewEvent and presses Load. */
    static void load(LoadNewEvent loadNewEvent, String eventName) {
        ((android.widget.EditText) loadNewEvent.findViewById(R.id.event_name_ti)).setText(eventName);
        // The click runs the listener at once, but the load itself runs in the background, so
        // callers wait with follow or waitFor.
        loadNewEvent.findViewById(R.id.load_event_btn).performClick();
    }

    /** Types a code and presses Validate. */
    static void check(Activity entry, String code) {
        ((android.widget.EditText) entry.findViewById(R.id.barcodeTxt)).setText(code);
        entry.findViewById(R.id.validateBtn).performClick();
    }

    static boolean shown(Activity activity, int id) {
        // True only for VISIBLE; INVISIBLE and GONE both count as not shown.
        return activity.findViewById(id).getVisibility() == android.view.View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
