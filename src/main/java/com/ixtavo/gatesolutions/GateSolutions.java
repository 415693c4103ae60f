/*
 * Keeps one shared instance that every screen reads and writes. A user set at login, or a filter
 * set on one screen, is therefore seen by the next screen. The getters hand out the live lists,
 * not copies, so changes made through them show everywhere. checkScorchedEarthPolicy runs a
 * network request on its own thread and writes the answer into a volatile flag, which other
 * threads read through getScorchedEarth. goToActivity is a shortcut for starting another screen
 * from any activity.
 */
package com.ixtavo.gatesolutions;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The app's state, shared by its screens: the local server, the user, the event and its tiers,
 * the scans not yet sent to the server, the tier filter and the connection.
 */
public class GateSolutions {

    /**
     * Created on the first call to getInstance. The tests clear it by reflection so that each run
     * starts from new state.
     */
    private static GateSolutions instance;

    /**
     * Decides whether LoginActivity writes the user name and password to shared preferences after
     * a successful login.
     */
    public boolean useSharedPrefs = true;

    private LocalServer localServer;
    private User currentUser;
    private Event event;
    private ArrayList<Tier> tiersArray = new ArrayList<>();
    /**
     * Has no setter, so callers add to and clear this same list object; it is never replaced.
     */
    private ArrayList<ScannedData> scanBuffer = new ArrayList<>();
    private ArrayList<ScannedData> duplicatesArray = new ArrayList<>();
    private boolean filtering = false;
    private ArrayList<String> filteredList = new ArrayList<>();
    private boolean hasNet = false;
    /**
     * Starts as "WEB". The tests show it becoming "INTERNAL" when it is picked in the dialog.
     */
    private String connectionType = "WEB";
    private String connectionFlavor = "";
    private boolean firstRun = false;
    /**
     * volatile because the thread in checkScorchedEarthPolicy writes it while other threads read
     * it, so readers see the new value without locking.
     */
    private volatile boolean scorchedEarth = false;

    /**
     * synchronized so that two threads calling at once cannot each create their own instance.
     */
    public static synchronized GateSolutions getInstance() {
        if (instance == null) {
            instance = new GateSolutions();
        }
        return instance;
    }

    public static void goToActivity(Activity activity, Class<?> activityClass) {
        activity.startActivity(new Intent(activity, activityClass));
    }

    /**
     * Asks the ticket server off the main thread whether the scorched-earth policy is in force and
     * keeps its answer; without an answer the policy stays as it was.
     */
    public static void checkScorchedEarthPolicy() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL("http://ticket-server.example/_junk.php?").openConnection();
                    // Each timeout is 1500 ms, so an unreachable server ends the thread through
                    // the catch below rather than hanging it.
                    c.setReadTimeout(1500);
                    c.setConnectTimeout(1500);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    OutputStream outputStream = c.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // The whole body is this one form field; the reply is expected to be a JSON
                    // object with a boolean "scorchedEarth".
                    writer.write("requestCode=scorchedEarth");
                    // Closing the writer flushes the body before getResponseCode sends the request
                    // and waits for the answer.
                    writer.close();
                    // Any status other than 200 leaves the flag as it was. A reply without the
                    // key, or with bad JSON, throws and is only logged.
                    if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        // Only the first line of the reply is parsed.
                        String response = in.readLine();
                        in.close();
                        getInstance().scorchedEarth = new JSONObject(response).getBoolean("scorchedEarth");
                    }
                } catch (Exception e) {
                    Log.d("MY_DEBUG", "SCORCHED EARTH CHECK FAILED: " + e);
                }
            }
        }).start();
    }

    public LocalServer getLocalServer() {
        return localServer;
    }

    public void setLocalServer(LocalServer localServer) {
        this.localServer = localServer;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public ArrayList<Tier> getTiersArray() {
        return tiersArray;
    }

    public void setTiersArray(ArrayList<Tier> tiersArray) {
        this.tiersArray = tiersArray;
    }

    public ArrayList<ScannedData> getScanBuffer() {
        return scanBuffer;
    }

    public ArrayList<ScannedData> getDuplicatesArray() {
        return duplicatesArray;
    }

    public void setDuplicatesArray(ArrayList<ScannedData> duplicatesArray) {
        this.duplicatesArray = duplicatesArray;
    }

    public boolean getFiltering() {
        return filtering;
    }

    public void setFiltering(boolean filtering) {
        this.filtering = filtering;
    }

    public ArrayList<String> getFilteredList() {
        return filteredList;
    }

    public void setFilteredList(ArrayList<String> filteredList) {
        this.filteredList = filteredList;
    }

    public boolean getHasNet() {
        return hasNet;
    }

    public void setHasNet(boolean hasNet) {
        this.hasNet = hasNet;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getConnectionFlavor() {
        return connectionFlavor;
    }

    public void setConnectionFlavor(String connectionFlavor) {
        this.connectionFlavor = connectionFlavor;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public boolean getScorchedEarth() {
        return scorchedEarth;
    }
}
