/*
 * Shows a splash screen that fades in a label, decides from a stored version code whether this is
 * a first run or upgrade, and then sends the user to a new-event, login or entry screen. When the
 * fade-in ends, a delayed connectivity check picks one of two paths: online, a background user
 * sync over HTTP whose completion does the routing; offline, a further delay before routing.
 * Routing rebuilds the current user from preferences and the local database, then checkForEvent
 * loads the event and its tiers into the shared GateSolutions singleton. The isFirstRun flag set
 * in onCreate steers both paths, and the local server must be installed on the singleton before
 * checkFirstRun reads its upgraded flag.
 */
package com.ixtavo.gatesolutions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Explode;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity implements Animation.AnimationListener {
    private TextView diag;
    private Animation fadeIn;
    private LocalServer localServer;
    private View mContentView;
    private boolean mVisible;
    private SharedPreferences sharedPreferences;
    private TextView teemalTechText;
    /**
     * Captured when the activity is constructed; onCreate uses a local variable for the same
     * singleton.
     */
    private GateSolutions gateSolutions = GateSolutions.getInstance();
    private SyncUsersTask updater = null;
    private boolean hasNet = false;
    /**
     * Set once in onCreate by checkFirstRun and read later by attemptAutoLogin and by the sync
     * task's onPostExecute to choose the route.
     */
    boolean isFirstRun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        GateSolutions gateSolutions = GateSolutions.getInstance();
        gateSolutions.setLocalServer(new LocalServer(getApplicationContext()));
        mVisible = true;
        mContentView = findViewById(R.id.fullscreen_content);
        teemalTechText = this.findViewById(R.id.teemaltech);
        diag = findViewById(R.id.updateDiag);
        localServer = gateSolutions.getLocalServer();


        fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        fadeIn.setAnimationListener(this);
        // Starting the fade-in begins the whole startup chain, because the routing only starts
        // from onAnimationEnd.
        teemalTechText.startAnimation(fadeIn);


        isFirstRun = checkFirstRun();

        Calendar calendar = Calendar.getInstance();
        // In SimpleDateFormat "S" means milliseconds, so SSSSSS prints milliseconds zero-padded to
        // six digits: 123 ms becomes 000123, not microseconds.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd H:mm:ss.SSSSSS");
        String strDt = simpleDate.format(calendar.getTime());
        Log.d("MY_DEBUG", "onCreate: " + strDt);


        // allowed transitions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Explode is only available from API 21, hence the version guard around setting the
            // exit transition.
            Explode explode = new Explode();
            getWindow().setExitTransition(explode);
        }
    }

    /**
     * Returns true when the active network is connected or connecting, and only in that case
     * records the flag and the network type name on the singleton; the disconnected case leaves
     * the singleton untouched, so the caller sets hasNet to false itself.
     */
    private boolean checkInternet()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = null;
        try {
            // A null ConnectivityManager leaves activeNetworkInfo null, which falls through below
            // as not connected.
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (NullPointerException e){
            //if there's no network connection
            e.printStackTrace();
        }

        Boolean isConnected = false;
        if (activeNetworkInfo != null) {
            isConnected = activeNetworkInfo.isConnectedOrConnecting();
        }

        if (isConnected) {
            this.gateSolutions.setHasNet(isConnected);
            // getTypeName gives a label such as "WIFI" or "MOBILE", stored as the connection
            // flavor.
            this.gateSolutions.setConnectionFlavor(activeNetworkInfo.getTypeName());
            Log.d("MY_DEBUG", "connectionFlavor: " + this.gateSolutions.getConnectionFlavor());
        }

        return isConnected;
    }



    /**
     * Compares the stored version_code with the constant 5. The upgraded flag wins over
     * everything; a saved 5 means a normal launch and returns false; -1 (nothing stored) or
     * anything below 5, such as 3, clears the preferences, stores 5 and returns true. A saved
     * value above 5, such as 7, matches no branch and returns false without changing the stored
     * code or the singleton's first-run flag.
     */
    private boolean checkFirstRun() {
        Log.d("MY_DEBUG", "currentVersionCode =  " + 5);
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixtavo.gatesolutions.app.SHARED_PREFS", Context.MODE_PRIVATE);
        // Get saved version code
        int savedVersionCode = sharedPreferences.getInt("version_code", -1);

        Log.d("MY_DEBUG", "savedVersionCode =  " + savedVersionCode);

        if (this.localServer.getUpgraded()) {
            Log.d("MY_DEBUG", "PREFS CLEARED BECAUSE OF FIRST RUN OR UPGRADE ");
            // The clear and the put use separate editors; apply updates the in-memory preferences
            // in call order, so version_code survives the clear. The clear also removes any saved
            // user name and pass.
            sharedPreferences.edit().clear().apply();
            sharedPreferences.edit().putInt("version_code", 5).apply();
            this.gateSolutions.setFirstRun(true);
            return true;
        } else if (5 == savedVersionCode) {
            // App has been run before
            // Update savedVersionCode in shared prefs to current version
            this.gateSolutions.setFirstRun(false);
            sharedPreferences.edit().putInt("version_code", 5).apply();
            // not first or new login.

        } else if (savedVersionCode == -1) {
            Log.d("MY_DEBUG", "FIRST RUN");
            // It's a new installation and the app has been run for the first time.

            // clear the shared preferences for a clean slate
            sharedPreferences.edit().clear().commit();

            this.gateSolutions.setFirstRun(true);

            // Update savedVersionCode in shared prefs to current version
            sharedPreferences.edit().putInt("version_code", 5).apply();
            // apply has already updated the in-memory copy, so this read returns 5, not the
            // default 99.
            Log.d("MY_DEBUG", "NEW SAVED VERSION CODE: " + sharedPreferences.getInt("version_code", 99));
            return true;
        } else if (5 > savedVersionCode) {
            Log.d("MY_DEBUG", "FIRST RUN AFTER UPGRADE ");
            sharedPreferences.edit().clear().apply();
            sharedPreferences.edit().putInt("version_code", 5).apply();
            this.gateSolutions.setFirstRun(true);
            return true;
        }

        return false;
    }

    /**
     * Installs a placeholder user for client SAMPLE_CLIENT as the current user, optionally saves
     * its name and pass so a later attemptAutoLogin can restore it, then opens LoadNewEvent with
     * FIRST_RUN set to true and finishes the splash so Back does not return here.
     */
    private void goNewUser()
    {
        User u = new User();
        u.setClient_name("SAMPLE_CLIENT");
        u.setUsername("user");
        u.setPasscode("pass");
        u.setAccesslevel("user");

        this.gateSolutions.setCurrentUser(u);

        if (this.gateSolutions.useSharedPrefs) {
            // Any failure while saving preferences is swallowed and navigation still goes ahead.
            try {
                this.sharedPreferences = getSharedPreferences("com.ixtavo.gatesolutions.app.SHARED_PREFS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = this.sharedPreferences.edit();

                // save user name
                editor.putString("CURRENT_USER_NAME", "user");
                // and password
                editor.putString("CURRENT_USER_PASS", "pass");
                // apply changes
                editor.apply();
            } catch (Exception e) {

            }
        }

        Intent intent = new Intent(this, LoadNewEvent.class);
        intent.putExtra("FIRST_RUN",true);
        startActivity(intent);
        finish();
    }


    // checks for event and loads it to it's local object
    public Boolean checkForEvent()
    {
        // Delegates with this activity's localServer and hasNet field.
        return checkForEvent(localServer, hasNet);
    }

    // the same for the current user of LoginActivity and LoadNewEvent
    public static Boolean checkForEvent(LocalServer localServer, boolean hasNet)
    {
        GateSolutions gateSolutions = GateSolutions.getInstance();
        // load up the current events
        Cursor c = localServer.loadEvent(gateSolutions.getCurrentUser().getClient_name());
        if (c.getCount() == 0) {
            c.close();
            return false;
        } else {
            Event event = new Event();

            while (c.moveToNext()) {
                String clientName = c.getString(1);
                String eventName = c.getString(2);
                String eventDate = c.getString(3);
                String eventVenue = c.getString(4);
                Integer totalTickets = c.getInt(5);
                String summaryPassword = c.getString(6);
                String eventStatus = c.getString(7);
                Log.d("MY_DEBUG", "eventStatus: " + eventStatus);

                event.setClientName(clientName);
                event.setEventName(eventName);
                event.setEventDate(eventDate);
                event.setEventVenue(eventVenue);
                event.setTotalTickets(totalTickets);
                event.setSummaryPassword(summaryPassword);
                event.setEventStatus(eventStatus);

                // The same Event instance is stored on every pass, so the singleton ends up
                // holding the last row's values.
                gateSolutions.setEvent(event);
            }
            c.close();
            // load tiers
            c = localServer.loadTiers( gateSolutions.getCurrentUser().getClient_name(),gateSolutions.getEvent().getEventName());
            if (c.getCount() > 0) {
                ArrayList<Tier> tiers = new ArrayList<Tier>();
                while (c.moveToNext()) {
                    Tier t = new Tier();
                    t.setClient_name(c.getString(1));
                    t.setEvent_name(c.getString(2));
                    t.setTierName(c.getString(3));
                    t.setTotal(c.getInt(4));

                    tiers.add(t);
                }
                gateSolutions.setTiersArray(tiers);
            }
            // The tiers cursor is closed whether or not it had rows.
            c.close();

            if (hasNet) {
                gateSolutions.getEvent().getClientName().equals("SAMPLE_CLIENT");
            }

            return true;
        }

    }

    /**
     * Decision order: on a first run, set up the placeholder user; after an upgrade, go to login;
     * if shared preferences are in use, restore the saved user and open EntryActivity when an
     * event exists, or LoadNewEvent when none does. Every other case goes to LoginActivity. Every
     * branch finishes the splash.
     */
    private void attemptAutoLogin()
    {

        if (this.isFirstRun) {
            goNewUser();
        } else {
            if (this.gateSolutions.getLocalServer().getUpgraded()) {
                goLogin();
            } else {

                if (this.gateSolutions.useSharedPrefs) {
                    Log.d("MY_DEBUG", "RETRIEVING SHARED PREFERENCES");

                    this.sharedPreferences = getSharedPreferences("com.ixtavo.gatesolutions.app.SHARED_PREFS", Context.MODE_PRIVATE);
                    // These defaults match what goNewUser writes, so preferences that were cleared
                    // still look up the same name and pass.
                    String currentUserName = this.sharedPreferences.getString("CURRENT_USER_NAME", "user");
                    String currentUserPass = this.sharedPreferences.getString("CURRENT_USER_PASS", "pass");


                    if (currentUserName != null && currentUserPass != null) {
                        Cursor user = localServer.checkUser(currentUserName, currentUserPass);
                        if (user != null) {
                            User u = new User();
                            // Only the last matching row is kept, using columns 1 to 4.
                            while (user.moveToNext()) {
                                u.setClient_name(user.getString(1));
                                u.setUsername(user.getString(2));
                                u.setPasscode(user.getString(3));
                                u.setAccesslevel(user.getString(4));
                            }
                            user.close();
                            this.gateSolutions.setCurrentUser(u);
                            if (checkForEvent()) {
                                Intent intent = new Intent(this, EntryActivity.class);
                                // Tells EntryActivity that it is being opened to resume an
                                // existing event.
                                intent.putExtra("isResume", true);
                                startActivity(intent);
                                finish();
                            } else {
                                // user with no local_server set event, let's goto new event activity to "set" one
                                GateSolutions.goToActivity(this, LoadNewEvent.class);
                                finish();
                            }
                        } else {
                            GateSolutions.goToActivity(this, LoginActivity.class);
                            finish();
                        }
                    } else {
                        GateSolutions.goToActivity(this, LoginActivity.class);
                        finish();
                    }
                } else {
                    // no shared preferences used
                    GateSolutions.goToActivity(this, LoginActivity.class);
                    finish();
                }
            }
        }
    }

    /**
     * Opens the login screen and finishes the splash so it leaves the back stack.
     */
    private void goLogin()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    // background task for getting the users file
    @SuppressLint("StaticFieldLeak")
    public class SyncUsersTask extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            // Sets the status text before the background request starts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    diag.setText("Updating users...");
                }
            });

        }

        /**
         * Sends requestCode=loadAllUsers as a form POST and returns the first line of the body on
         * HTTP 200. Otherwise it returns "false : <code>" or "Exception: <message>". Those error
         * strings are not JSON, so onPostExecute fails to parse them and goes straight to routing.
         */
        @Override
        protected String doInBackground(String... args) {

            String requestCode = "loadAllUsers";

            try {
                URL url = new URL("https://server.example/_junk.php?");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // 1500 ms limits for both connect and read keep a slow server from holding the
                // splash screen for long.
                conn.setReadTimeout(1500);
                conn.setConnectTimeout(1500);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String post_data = "requestCode=" + requestCode;

                writer.write(post_data);
                writer.flush();
                // Closing the writer and stream finishes the request body before getResponseCode
                // sends the request and waits for the reply.
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    // only the first line of the response is used
                    String linea = in.readLine();
                    if (linea != null) {
                        sb.append(linea);
                    }
                    in.close();
                    return sb.toString();
                } else {
                    return "false : " + responseCode;
                }


            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {


                JSONArray jsonArray = new JSONArray(result);


                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject user = jsonArray.getJSONObject(i);
                    // org.json getString throws when "name" is absent, so an element without it
                    // ends the loop before it is inserted.
                    user.getString("name");
                    localServer.insertUser(user);

                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        diag.setText(R.string.users_update_success_txt);
                    }
                });

            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            }
            // allows the first login to occur without an event
            if (!isFirstRun) {
                attemptAutoLogin();
            } else {
                goNewUser();
            }
        }       //onPostExecute

    }





    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // when animation starts.
    }

    /**
     * Waits 1 s and then checks the network. Online, the user sync runs and its completion does
     * the routing; offline, it waits 2 s more before attemptAutoLogin, about 3 s after the fade-in
     * ends. Both handlers are created on the UI thread, so both runnables run there.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // when animation ends.

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (checkInternet()) {
                    GateSolutions.checkScorchedEarthPolicy();
                    gateSolutions.setHasNet(true);
                    // had a net, go check to see if there's any updates for users
                    updater = new SyncUsersTask();
                    // No routing call follows here because SyncUsersTask.onPostExecute performs it
                    // when the request completes.
                    updater.execute();
                } else {
                    // nah, no net.
                    gateSolutions.setHasNet(false);
                    Log.d("MY_DEBUG", "NO INTERNET! 2 ");


                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MY_DEBUG", "attempting autologin ");
                            // This is the offline path, where routing happens without any user
                            // sync.
                            attemptAutoLogin();
                        }
                    }, 2000);


                }

            }
        }, 1000);

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public void checkForRefresh(String refreshMethod) {
    }

    public void updateLocal() {
    }

    public void updateRemote() {
    }

}
