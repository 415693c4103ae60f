/*
 * Runs the ticket-entry screen: a code from the text field (Enter or validate button) or the ZXing
 * scanner becomes a ScanData that ValidateTask sends to the server, or that LocalServer judges on
 * the device when GateSolutions reports no network or the INTERNAL connection type. translate
 * turns the verdict string into a valid, duplicate or fraud overlay. RemoteScanDataLoader,
 * FullRefreshTask and Reset POST form-encoded requests in the background, and the JSON scan rows
 * that come back are copied into LocalServer. Handlers and tasks share the scanData, numRetries
 * and duplicatesArray fields and the GateSolutions singleton, whose network flag a connectivity
 * receiver updates.
 */
package com.ixtavo.gatesolutions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the listener of MyBroadcastReceiver in onCreate, so onStateChange is called
 * whenever a CONNECTIVITY_ACTION broadcast reaches the receiver while it is registered.
 */
public class EntryActivity extends AppCompatActivity implements MyBroadcastReceiver.Listener {

    DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mToggle;
    NavigationView navigationView;
    Toolbar toolbar;
    BottomNavigationView bottomNavigationView;
    Activity thisActivity;
    EditText barcodeTxt;
    Button scanBtn;
    Button validateBtn;
    TextView lastValidTxt;
    /**
     * Duplicate rows parsed from a DUPLICATE server reply in ValidateTask.onPostExecute.
     * goDuplicate renders them, uses the list held by GateSolutions when this one is empty, and
     * empties the list afterwards.
     */
    ArrayList<ScannedData> duplicatesArray = new ArrayList<>();

    /**
     * Full-screen verdict overlays; clearAllVerdicts hides all three so only one shows at a time,
     * and goValid, goDuplicate and goFraud each make one of them visible.
     */
    RelativeLayout validScreen;
    RelativeLayout duplicateScreen;
    RelativeLayout fraudScreen;
    /**
     * Raised when a scan was judged locally while the connection type is WEB, or after remote
     * validation gave up; tapping it runs fullRefresh when a network is present, and a successful
     * remote verdict or refresh hides it again.
     */
    RelativeLayout refreshWarning;
    /**
     * Sync overlay, made visible by showProgress and hidden by hideProgress.
     */
    RelativeLayout refreshProgress;


    /**
     * The scan currently being judged. Each input path builds a new one,
     * ValidateTask.doInBackground replaces it with its own argument, and translate, validateLocal
     * and ValidateTask.onPostExecute all read this single field, so they see whichever scan was
     * assigned last.
     */
    ScanData scanData;

    GateSolutions gateSolutions = GateSolutions.getInstance();

    /**
     * Starts as the singleton's LocalServer, but onCreate replaces it with new LocalServer(this);
     * the inner task classes keep their own reference taken from GateSolutions.getLocalServer().
     */
    LocalServer localServer = gateSolutions.getLocalServer();

    /**
     * Mirror of connectivity written by onCreate and onStateChange; the scan and refresh paths
     * decide by gateSolutions.getHasNet() instead.
     */
    Boolean hasNet = false;
    TextView connectionTypeView;

    /**
     * Host for every request; null selects the fixed remote server. Every assignment here gives it
     * null, including FullRefreshTask's constructor, which writes this outer field because that
     * task declares no LAN_IP of its own.
     */
    String LAN_IP = null;

    /**
     * Set by the first BACK press and cleared 2000 ms later by a posted runnable.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Once the summary password has matched, goSummPass opens the summary directly for the rest of
     * this activity's life.
     */
    boolean sumpassentered = false;

    /**
     * Set when the user picks INTERNAL SERVER or REMOTE WEB SERVER in the connection dialog;
     * onStateChange then leaves the connection label alone and shows no no-internet warning.
     */
    boolean manualMode = false;

    /**
     * True while the no-internet dialog is open, so a second one is not stacked on top of it; the
     * dialog's OK button clears it.
     */
    boolean isIWarning = false;

    /**
     * Retry counter shared by the chain of ValidateTask instances, since each retry is a new task.
     * It rises to 5, after which the next failure falls back to validateLocal, and an HTTP 200
     * reply resets it to 0.
     */
    int numRetries = 0;


    private MyBroadcastReceiver br;
    /**
     * Kept as fields so onResume and onPause register and unregister the same receiver with the
     * same CONNECTIVITY_ACTION filter.
     */
    private IntentFilter filter;


    /**
     * Wires the views, receiver and listeners, then syncs scan data. Requires GateSolutions to
     * hold a loaded event and a current user, since the title and every ScanData read them.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);


        // Window transitions exist only from API 21, so older devices skip the slide-out return
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setAllowEnterTransitionOverlap(false);

// set the return transition

            Slide slide = new Slide(Gravity.RIGHT);
            getWindow().setReturnTransition(slide);
        }

        thisActivity = this;

        mDrawerLayout = findViewById(R.id.drawerLayout_Entry);
        refreshProgress = findViewById(R.id.refresh_progress);

        toolbar = findViewById(R.id.mtoolbar);
        setSupportActionBar(toolbar);

        // The toggle drives the drawer icon in the toolbar; syncState matches the icon to the
        // drawer's current open or closed state.
        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);

        mDrawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();


        navigationView = findViewById(R.id.nav_view);
        connectionTypeView = findViewById(R.id.connectionTypeText);

        //region MAKE OUR BROADCAST RECEIVER AND REGISTER OUR ACTIVITY
        br = new MyBroadcastReceiver();

        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(br, filter);
        // From here on, connectivity broadcasts reach onStateChange.
        br.registerListener(EntryActivity.this);
        //endregion


        if (gateSolutions.getHasNet() && !manualMode) {
            connectionTypeView.setText(R.string.web_connection);
            hasNet = true;

        } else {
            if(!isIWarning){
                noInternetWarningDiag();
            }
        }

        bottomNavigationView = findViewById(R.id.bottom_navigation);

        refreshWarning = findViewById(R.id.refresh_warning);
        validScreen = findViewById(R.id.valid_screen);
        duplicateScreen = findViewById(R.id.duplicate_screen);
        fraudScreen = findViewById(R.id.fraud_screen);


        //region BOTTOMNAVIGATIONVIEW LOGIC
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Bottom-bar items: filter, password-gated summary and load-new-event; returning
                // true marks the item as handled.
                if (item.getItemId() == R.id.filter_nav) {
                    Log.d("MY_DEBUG", "onBOTTOMNavigationItemSelected: " + item.getTitle());
                    goFilter();

                    return true;
                } else if (item.getItemId() == R.id.viewSummary_bottom_nav) {
                    goSummPass();

                    return true;
                } else if (item.getItemId() == R.id.loadNewEvent_nav) {
                    // Users whose client name is SAMPLE_CLIENT get the freeUserSorry dialog
                    // instead of the event reload.
                    if (!gateSolutions.getCurrentUser().getClient_name().equals("SAMPLE_CLIENT")) {
                        goLoadNewWarn();
                    } else {
                        freeUserSorry();
                    }

                    return true;
                }


                // Unknown items are reported unhandled, so the bar does not select them.
                return false;
            }
        });

        //endregion

        //region NAVIGATIONVIEW LOGIC
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            // if menu item gets clicked:
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Every drawer item ends by closing the drawer below, whatever screen or dialog it
                // opened.
                switch (menuItem.getItemId()) {
                    case R.id.refresh_connection: {
                        fullRefresh();
                        break;

                    }
                    case R.id.dev_website:
                        goTweb();
                        break;
                    case R.id.change_connection_side_nav:
                        goChangeConnection();
                        break;
                    case R.id.filter_side_nav:
                        goFilter();
                        break;
                    case R.id.viewSummary_side_nav:
                        goSummPass();
                        break;

                    case R.id.loadEvent_side_nav: {
                        if (!gateSolutions.getCurrentUser().getClient_name().equals("SAMPLE_CLIENT")) {
                            goLoadNewWarn();
                        } else {
                            freeUserSorry();
                        }
                        break;
                    }
                    case R.id.login_side_nav: {
                        // Finishing first removes this screen from the back stack, so BACK from
                        // the login screen does not return here.
                        finish();
                        goLogin();
                        break;

                    }
                    case R.id.about_help:
                        goHelp();
                        break;

                }

                mDrawerLayout.closeDrawers();
                return true;
            }
        });
        //endregion
        try {
            // Shows the toggle in the action bar; an exception from a missing action bar is caught
            // and printed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }


        barcodeTxt = findViewById(R.id.barcodeTxt);
        // Selecting all text on focus lets the next code or keystroke replace the previous one.
        barcodeTxt.setSelectAllOnFocus(true);
        scanBtn = findViewById(R.id.scanBtn);
        validateBtn = findViewById(R.id.validateBtn);
        lastValidTxt = findViewById(R.id.lastValid);
        localServer = new LocalServer(this);


        barcodeTxt.requestFocus();
        // Labels the soft keyboard's action key Validate; the key listener below reacts to
        // KEYCODE_ENTER.
        barcodeTxt.setImeActionLabel("Validate", KeyEvent.KEYCODE_ENTER);
        getSupportActionBar().setTitle(gateSolutions.getEvent().getEventName().toUpperCase());
        lastValidTxt.setText("");

        barcodeTxt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Validate when the Enter key is released and a code has been entered
                if (event.getAction() != KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER && !TextUtils.isEmpty(barcodeTxt.getText().toString())) {
                    Log.d("MY_DEBUG", "onENTERPRESSED VALIDATE: ");

                    // Builds the scan from the field text plus event name, client name, username
                    // and the device model string as device id.
                    scanData = new ScanData();
                    scanData.setEvent_name(gateSolutions.getEvent().getEventName());
                    scanData.setClient_name(gateSolutions.getCurrentUser().getClient_name());
                    scanData.setCode(barcodeTxt.getText().toString());
                    scanData.setUsername(gateSolutions.getCurrentUser().getUsername());
                    scanData.setDevice_id(android.os.Build.MODEL);
                    // With filtering on, the filter list from GateSolutions travels with the scan;
                    // otherwise an empty list is attached.
                    if (gateSolutions.getFiltering()) {
                        scanData.setFilterArray(gateSolutions.getFilteredList());

                    } else {
                        scanData.setFilterArray(new ArrayList<String>());


                    }

                    // Routing rule shared by all three input paths: remote only when the singleton
                    // reports a network and the connection type is not INTERNAL; otherwise
                    // LocalServer judges the scan on this thread and translate shows the verdict
                    // at once.
                    if (gateSolutions.getHasNet() && !gateSolutions.getConnectionType().equals("INTERNAL")) {
                        Log.d("MY_DEBUG", "Sending to remote server");
                        new ValidateTask(LAN_IP).execute(scanData);
                    } else {

                        String verdict = localServer.validate(scanData);
                        EntryActivity.this.translate(verdict);


                        // In WEB mode a locally judged scan was never sent to the server, so the
                        // refresh warning is raised for the user to push it with fullRefresh.
                        if (gateSolutions.getConnectionType().equals("WEB")) {
                            ScannedData tempData = new ScannedData();
                            tempData.setCode(scanData.getCode());
                            tempData.setUsername(scanData.getUsername());
                            tempData.setDevice_id(scanData.getDevice_id());
                            tempData.setEvent_name(scanData.getEvent_name());
                            tempData.setClient_name(scanData.getClient_name());
                            tempData.setTier_name(scanData.getTier_name());
                            tempData.setVerdict(verdict);
                            refreshWarning.setVisibility(View.VISIBLE);
                        }

                        Log.d("MY_DEBUG", "Sending to local server");

                    }
                    // Consuming the event keeps this Enter release from reaching the text field.
                    return true;
                }
                return false;
            }
        });


        // Tapping the warning does nothing without a network.
        refreshWarning.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (gateSolutions.getHasNet()) {
                            fullRefresh();
                        }
                    }
                });


        validateBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("MY_DEBUG", "onClick VALIDATE BUTTON: ");

                        // An empty field sends no request and shows no verdict.
                        if (!TextUtils.isEmpty(barcodeTxt.getText().toString())) {
                            scanData = new ScanData();
                            scanData.setEvent_name(gateSolutions.getEvent().getEventName());
                            scanData.setClient_name(gateSolutions.getCurrentUser().getClient_name());
                            scanData.setCode(barcodeTxt.getText().toString());
                            scanData.setUsername(gateSolutions.getCurrentUser().getUsername());
                            scanData.setDevice_id(android.os.Build.MODEL);
                            if (gateSolutions.getFiltering()) {
                                scanData.setFilterArray(gateSolutions.getFilteredList());
                            } else {
                                scanData.setFilterArray(new ArrayList<String>());


                            }

                            if (gateSolutions.getHasNet() && !gateSolutions.getConnectionType().equals("INTERNAL")) {


                                new ValidateTask(LAN_IP).execute(scanData);

                            } else {

                                String verdict = localServer.validate(scanData);
                                EntryActivity.this.translate(verdict);

                                if (gateSolutions.getConnectionType().equals("WEB")) {
                                    ScannedData tempData = new ScannedData();
                                    tempData.setCode(scanData.getCode());
                                    tempData.setUsername(scanData.getUsername());
                                    tempData.setDevice_id(scanData.getDevice_id());
                                    tempData.setEvent_name(scanData.getEvent_name());
                                    tempData.setClient_name(scanData.getClient_name());
                                    tempData.setTier_name(scanData.getTier_name());
                                    tempData.setVerdict(verdict);
                                    refreshWarning.setVisibility(View.VISIBLE);
                                }


                            }

                            // Returns focus to the field so the next code is entered there.
                            barcodeTxt.requestFocus();
                        }
                    }
                }
        );

        scanBtn.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts the ZXing scanner; its result comes back through
                        // onActivityResult.
                        IntentIntegrator intentIntegrator = new IntentIntegrator(thisActivity);
                        intentIntegrator.initiateScan();

                    }
                }
        );
        Intent intent = getIntent();
        // isResume comes from the launching intent; without a network the resume branch is skipped
        // and loadRemoteScanData runs anyway.
        if (intent.getBooleanExtra("isResume",
                false) && gateSolutions.getHasNet()) {


            // With rows already stored locally, the user chooses between resetting them and
            // uploading through fullRefresh; with none, loadRemoteScanData runs with a zero count.
            if (localServer.getTotalScanned() > 0) {
                onResumeDiag();
            } else {

                Log.d("MY_DEBUG", "!!!!!!!!!!!!!PERFORMING REMOTE ONLY REFRESH!!!!!!!!!!!!!!!!!!!!!!");
                Toast.makeText(this, "Syncing data with remote server, please wait...", Toast.LENGTH_LONG).show();
                loadRemoteScanData();
            }
        } else {
            loadRemoteScanData();
        }
        // Starts with all three verdict overlays hidden.
        clearAllVerdicts();
    }


    //region SIGNAL_STRENGTH_NETWORK CODE
    @Override
    public void onStateChange(boolean connected) {

        // Updates the label only outside manual mode, then records the state in the field and in
        // GateSolutions, which the scan routing reads. Losing the network outside manual mode also
        // shows the warning unless one is already open.
        if (connected) {
            if(!manualMode) {
                connectionTypeView.setText("WEB");
            }


            hasNet = true;

        } else {
            if(!manualMode) {
                connectionTypeView.setText("INTERNAL");
                if(!isIWarning){
                    noInternetWarningDiag();
                }
            }

            hasNet = false;
        }
        gateSolutions.setHasNet(connected);
    }

    //endregion

    public void onResumeDiag() {
        // Dialog for a resume with stored scans; its buttons are plain views in the layout, not
        // dialog buttons, so each dismisses the dialog itself. Reset clears only the local event
        // data, upload runs fullRefresh.
        final LayoutInflater inflater = this.getLayoutInflater();

        final View dialogLayout = inflater.inflate(R.layout.resetorupload_diag, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Warning...");


        builder.setView(dialogLayout);


        final AlertDialog dialog = builder.create();

        dialog.show();

        Button reset, upload;

        reset = dialogLayout.findViewById(R.id.resetBtn);
        upload = dialogLayout.findViewById(R.id.uploadBtn);

        reset.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        resetDatabaseLocal();
                    }
                });


        upload.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        fullRefresh();


                    }
                });
    }

    public void noInternetWarningDiag(){
        // Raised before the dialog is built; only the OK button lowers it again.
        isIWarning =true;
        AlertDialog.Builder builder = new AlertDialog.Builder(EntryActivity.this);
        final LayoutInflater inflater = this.getLayoutInflater();

        final View dialogLayout = inflater.inflate(R.layout.no_internet_diag, null);

        builder.setTitle("Warning...");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                isIWarning=false;

            }
        });


        builder.setView(dialogLayout);

        builder.create().show();

    }


    protected void freeUserSorry() {

        AlertDialog.Builder builder = new AlertDialog.Builder(EntryActivity.this);
        final LayoutInflater inflater = this.getLayoutInflater();

        final View dialogLayout = inflater.inflate(R.layout.free_users_sorry, null);


        // add a button
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });


        builder.setView(dialogLayout);

        builder.create().show();


    }

    /**
     * Vibrates for 2000 ms on the UI thread; goDuplicate and goFraud call it when a scan is
     * rejected.
     */
    protected void vibe() {
        EntryActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                Vibrator v = (Vibrator) EntryActivity.this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(2000);

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Two BACK presses within 2000 ms exit. Example: presses at 0 ms and 1500 ms leave the
        // screen; presses at 0 ms and 2500 ms only show the toast twice, because the flag was
        // cleared at 2000 ms.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Shows the sync overlay and a toast; hideProgress restores the overlay and the drawer's
     * clickable state.
     */
    public void showProgress() {


        findViewById(R.id.drawerLayout_Entry).setClickable(false);
        refreshProgress.setVisibility(View.VISIBLE);
        Toast.makeText(this, "Syncing data with remote server, please wait...", Toast.LENGTH_LONG).show();


    }

    public void hideProgress() {
        refreshProgress.setVisibility(View.GONE);
        findViewById(R.id.drawerLayout_Entry).setClickable(true);

    }


    /**
     * The local row count is passed as the offset; with 0 the offset parameter is left out of the
     * request.
     */
    public void loadRemoteScanData() {

        RemoteScanDataLoader remoteScanDataLoader = new RemoteScanDataLoader();

        remoteScanDataLoader.execute(localServer.getTotalScanned());

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {


            // Volume-down opens the scanner and is consumed, so it does not change the volume.
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                IntentIntegrator intentIntegrator = new IntentIntegrator(thisActivity);
                intentIntegrator.initiateScan();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for a request that is not the scanner's, and a result
        // with null contents when the scan was cancelled; both show the toast.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            String scanContent = result.getContents();

            // The scanned text is put in the field and read back from it, then routed exactly as a
            // typed code.
            barcodeTxt.setText(scanContent);

            scanData = new ScanData();
            scanData.setCode(barcodeTxt.getText().toString());
            scanData.setUsername(gateSolutions.getCurrentUser().getUsername());
            scanData.setDevice_id(android.os.Build.MODEL);
            scanData.setEvent_name(gateSolutions.getEvent().getEventName());
            scanData.setClient_name(gateSolutions.getCurrentUser().getClient_name());

            if (gateSolutions.getFiltering()) scanData.setFilterArray(gateSolutions.getFilteredList());
            else {
                scanData.setFilterArray(new ArrayList<String>());
            }


            if (gateSolutions.getHasNet() && !gateSolutions.getConnectionType().equals("INTERNAL")) {

                new ValidateTask(LAN_IP).execute(scanData);

            } else {

                String verdict = localServer.validate(scanData);
                EntryActivity.this.translate(verdict);


                if (gateSolutions.getConnectionType().equals("WEB")) {
                    ScannedData tempData = new ScannedData();
                    tempData.setCode(scanData.getCode());
                    tempData.setUsername(scanData.getUsername());
                    tempData.setDevice_id(scanData.getDevice_id());
                    tempData.setEvent_name(scanData.getEvent_name());
                    tempData.setClient_name(scanData.getClient_name());
                    tempData.setTier_name(scanData.getTier_name());
                    tempData.setVerdict(verdict);
                    refreshWarning.setVisibility(View.VISIBLE);
                }

            }

        } else {
            Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Pulls the event's stored scan rows into LocalServer. The parameter is the offset; the result
     * is true only when the reply parsed as a JSON array and every row was inserted, and
     * onPostExecute shows a toast on false.
     */
    public class RemoteScanDataLoader extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {


            try {
                URL url;
                // A null LAN_IP selects the fixed remote host, as in every task here.
                if (LAN_IP != null) {
                    url = new URL("http://" + LAN_IP + "/_junk.php?");
                } else {
                    url = new URL("http://ticket-server.example/_junk.php?");
                }

                int offset = params[0];
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // 15-second connect and read limits, against 5 s for ValidateTask and 1.5 s for
                // FullRefreshTask and Reset.
                c.setReadTimeout(15000);
                c.setConnectTimeout(15000);
                c.setRequestMethod("POST");
                c.setDoInput(true);
                c.setDoOutput(true);
                OutputStream outputStream = c.getOutputStream();

                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));

                String data;

                // Example: offset 37 appends &offset=37; offset 0 sends only the request code and
                // the client and event names, both URL-encoded as UTF-8.
                if (offset > 0) {
                    data = "requestCode=loadScannedData&client_name="
                            + URLEncoder.encode(gateSolutions.getCurrentUser().getClient_name(), "UTF-8")
                            + "&event_name=" + URLEncoder.encode(gateSolutions.getEvent().getEventName(), "UTF-8")
                            + "&offset=" + params[0];

                } else {
                    data = "requestCode=loadScannedData&client_name="
                            + URLEncoder.encode(gateSolutions.getCurrentUser().getClient_name(), "UTF-8")
                            + "&event_name=" + URLEncoder.encode(gateSolutions.getEvent().getEventName(), "UTF-8");

                }

                // The body is written and closed before getResponseCode, which completes the
                // request and waits for the reply.
                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();


                int responseCode = c.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {


                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    c.getInputStream()));
                    StringBuffer tempSB = new StringBuffer("");
                    String tempStr;
                    String response = null;
                    // Only the first line of the reply is read, so the JSON array must arrive on
                    // one line; anything after the first line break is dropped.
                    tempStr = in.readLine();


                    if (tempStr != null) {
                        tempSB.append(tempStr);
                    }
                    in.close();

                    response = tempSB.toString();

                    Log.d("MY_DEBUG", "LOADING SCANNED DATA RESPONSE IS: " + response);


                    try {

                        // Each element needs all eight keys; a missing key throws JSONException,
                        // which returns false, while rows inserted before it stay in LocalServer.
                        JSONArray jarray = new JSONArray(response);

                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject jobj = jarray.getJSONObject(i);
                            ScannedData tempData = new ScannedData();
                            tempData.setEvent_name(jobj.getString("event_name"));
                            tempData.setClient_name(jobj.getString("client_name"));
                            tempData.setCode(jobj.getString("code"));
                            tempData.setTier_name(jobj.getString("tier_name"));
                            tempData.setVerdict(jobj.getString("verdict"));
                            tempData.setDevice_id(jobj.getString("device_id"));
                            tempData.setUsername(jobj.getString("username"));
                            tempData.setTime_stamp(jobj.getString("time_stamp"));


                            localServer.insertScannedData(tempData);

                        }
                        return true;
                    } catch (JSONException je) {
                        Log.d("MY_DEBUG", "Error LOADING SCANNED DATA: " + je.toString());
                        EntryActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgress();
                            }
                        });
                        return false;
                    }


                } else return false;


            } catch (Exception ex) {
                // A malformed URL, a timeout or a stream error all end as false and the same
                // toast.
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!result) {
                Toast.makeText(EntryActivity.this, "The scanned data could not be loaded from the remote server", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the summary report; reached through goSummPass once the password matched.
     */
    public void goSummary() {
        Intent summaryIntent = new Intent(this, Summary_Report.class);

        startActivity(summaryIntent);
    }

    public void goFilter() {
        Intent filterIntent = new Intent(this, FilterActivity.class);
        startActivity(filterIntent);
    }

    public void goLogin() {
        Intent loginIntent = new Intent(this, LoginActivity.class);

        startActivity(loginIntent);
    }

    public void goHelp() {
        Intent helpIntent = new Intent(this, Help.class);

        startActivity(helpIntent);
    }

    public void goTweb() {
        Intent twebIntent = new Intent(this, teemaltechweb.class);

        startActivity(twebIntent);
    }


    /**
     * Expires the current event in LocalServer before opening LoadNewEvent and finishing; a null
     * event name is skipped, and a missing event throws NullPointerException, which is logged.
     */
    public void goLoadNew() {

        try {
            String eventName = gateSolutions.getEvent().getEventName();
            if (eventName != null) {
                localServer.expireEvent(eventName);
            }
        } catch (NullPointerException npe) {
            Log.d("MY_DEBUG", "NO EVENT LOADED SO NULL POINTER EXCEPTION");
        }
        Intent loadEvent = new Intent(this, LoadNewEvent.class);

        startActivity(loadEvent);
        finish();
    }

    /**
     * Connection-type dialog. The choice is read from the checked radio button's label text, so
     * the cases below must match the labels in change_connection_dialog exactly.
     */
    public void goChangeConnection() {

        final LayoutInflater inflater = this.getLayoutInflater();

        final View dialogLayout = inflater.inflate(R.layout.change_connection_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Change Connection Type:");

        builder.setView(dialogLayout);


        final AlertDialog dialog = builder.create();

        dialog.show();

        Button cancel, change;

        cancel = dialogLayout.findViewById(R.id.cancel_button);
        change = dialogLayout.findViewById(R.id.change_button);

        final RadioGroup radioGroup = dialogLayout.findViewById(R.id.radio_button_group);


        cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel restores the label from the stored connection type.
                        connectionTypeView.setText(gateSolutions.getConnectionType());
                        dialog.dismiss();



                    }
                });


        change.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int radio_button_id = radioGroup.getCheckedRadioButtonId();

                        View radioButton = v.getRootView().findViewById(radio_button_id);

                        String selection = ((RadioButton) radioButton).getText().toString();

                        switch (selection) {
                            // INTERNAL routes every later scan to LocalServer and enters manual
                            // mode, so connectivity changes no longer relabel the screen.
                            case "INTERNAL SERVER": {

                                connectionTypeView.setText("INTERNAL");

                                gateSolutions.setConnectionType("INTERNAL");
                                manualMode= true;


                                break;
                            }
                            case "LOCAL AREA NETWORK SERVER": {

                                break;
                            }
                            // WEB is accepted only with a network, and switching runs fullRefresh
                            // to send the buffered scans. Without a network the type is unchanged
                            // and the warning appears.
                            case "REMOTE WEB SERVER": {
                                if (gateSolutions.getHasNet()) {
                                    connectionTypeView.setText("WEB");

                                    gateSolutions.setConnectionType("WEB");
                                    manualMode=true;
                                    fullRefresh();

                                } else {

                                    if(!isIWarning){
                                        noInternetWarningDiag();
                                    }

                                }

                                break;
                            }

                        }
                        dialog.dismiss();

                    }
                });

    }


    /**
     * Opens the summary only after the event's summary password has matched once; the result is
     * kept in sumpassentered.
     */
    public void goSummPass() {

        if (sumpassentered) {
            goSummary();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final LayoutInflater inflater = this.getLayoutInflater();

            final View dialogLayout = inflater.inflate(R.layout.summary_password_dialog, null);

            TextView sumDiag = dialogLayout.findViewById(R.id.sumDiag);
            final TextView sumpass = dialogLayout.findViewById(R.id.reset_password_ti);

            // add a button
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // The empty listener only makes the dialog create an OK button; the real check is
            // attached in onShow, because getButton returns the button only once the dialog has
            // been shown.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // create and show the alert dialog

            builder.setView(dialogLayout);

            final AlertDialog dialog = builder.create();
            // the positive button only closes the dialog when the password matches
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Exact, case-sensitive match against the loaded event's summary
                            // password.
                            if (sumpass.getText().toString().equals(
                                    gateSolutions.getEvent().getSummaryPassword())) {
                                sumpassentered = true;
                                goSummary();
                                dialog.cancel();
                            } else {
                                // On a mismatch the dialog stays open and its text shows the
                                // wrong-password message.
                                dialog.show();
                                Log.d("MY_DEBUG", "WRONG PASSWORD: ");
                                sumDiag.setText(R.string.wrong_summary_password);
                            }
                        }
                    });
                }
            });

            dialog.show();


        }

    }

    public void goLoadNewWarn() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = this.getLayoutInflater();

        final View dialogLayout = inflater.inflate(R.layout.custom_alert_dialog_loadnew, null);

        // add a button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("I'm Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                goLoadNew();
            }
        });
        // create and show the alert dialog

        builder.setView(dialogLayout);

        builder.create().show();

    }

    private void insertLocal(ScanData scanData) {

        ScannedData tempData = new ScannedData();
        tempData.setDevice_id(scanData.getDevice_id());
        tempData.setUsername(scanData.getUsername());
        tempData.setTime_stamp(LocalServer.setTimeStamp());
        tempData.setCode(scanData.getCode());
        tempData.setVerdict(scanData.getVerdict());
        tempData.setClient_name(scanData.getClient_name());
        tempData.setEvent_name(scanData.getEvent_name());
        tempData.setTier_name(scanData.getTier_name());
    }

    /**
     * Sends one scan, or the tabula_rasa reset code, to the server and applies the reply. A failed
     * request starts a fresh ValidateTask for the same scan until numRetries reaches 5, then
     * judges the scan with validateLocal; a null result leaves onPostExecute with nothing to do.
     */
    public class ValidateTask extends AsyncTask<ScanData, Void, String> {

        /**
         * Set in doInBackground when the code is tabula_rasa; it switches both the request body
         * and the way onPostExecute reads the reply.
         */
        boolean isReset = false;
        GateSolutions gateSolutions = GateSolutions.getInstance();
        LocalServer localServer = gateSolutions.getLocalServer();
        /**
         * Serialises the scan and the singleton's scan buffer into JSON request parameters.
         */
        Gson gson = new Gson();
        /**
         * Shadows the activity's LAN_IP; retries pass it on, so every attempt targets the same
         * host.
         */
        String LAN_IP;


        String outputCode;

        public ValidateTask(String myIP) {
            LAN_IP = myIP;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute already runs on the main thread, so this runnable runs at once; it
            // hides the soft keyboard before the verdict appears.
            EntryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = EntryActivity.this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) EntryActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    }

                    // Cancelling before doInBackground begins keeps the code from being sent, and
                    // onPostExecute is then not called.
                    if (scanData.getCode().equals("tabula_rasa")) {
                        // the reset asks for the summary password, as the menu's Reset does
                        cancel(true);
                        goResetDatabase();
                    }

                }

            });

        }

        @Override
        protected String doInBackground(ScanData... scanData) {

            Log.d("MY_DEBUG", "<<<<<<<<<<<<VALIDATING ON REMOTE SQL DATABASE>>>>>>>>>>>>>>>>>>>>>>>");

            // Publishes the argument through the outer field so validateLocal and translate,
            // called later on the main thread, judge this same scan.
            EntryActivity.this.scanData = scanData[0];


            if (EntryActivity.this.scanData.getCode().equals("tabula_rasa")) {
                isReset = true;
            }


            try {
                URL url;
                if (LAN_IP != null) {
                    url = new URL("http://" + LAN_IP + "/_junk.php?");
                } else {
                    url = new URL("http://ticket-server.example/_junk.php?");
                }

                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // A connect timeout arises while the output stream is opened and lands in the
                // outer catch, which falls back to validateLocal at once; a read timeout arises in
                // getResponseCode and goes to the retry branch.
                c.setReadTimeout(5000);
                c.setConnectTimeout(5000);
                c.setRequestMethod("POST");
                c.setDoInput(true);
                c.setDoOutput(true);
                OutputStream outputStream = c.getOutputStream();

                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));

                if (isReset) {
                    // Reset body: the event and client names, URL-encoded.
                    outputCode = "requestCode=resetEvent&eventName="
                            + URLEncoder.encode(EntryActivity.this.scanData.getEvent_name(), "UTF-8")
                            + "&client=" + URLEncoder.encode(EntryActivity.this.scanData.getClient_name(), "UTF-8");

                } else {
                    // Validation body: the scan as JSON, the singleton's scan buffer as JSON and
                    // the local row count as offset, each URL-encoded. Example: 120 local rows
                    // send offset=120.
                    outputCode = "requestCode=validateData&scanData=" +
                            URLEncoder.encode(gson.toJson((EntryActivity.this.scanData)), "UTF-8") + "&scanBuffer=" + URLEncoder.encode(gson.toJson(gateSolutions.getScanBuffer()), "UTF-8") + "&offset="+localServer.getTotalScanned();
                }

                Log.d("MY_DEBUG", outputCode);

                bufferedWriter.write(outputCode);

                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();


                // Stays 0 when getResponseCode throws; that path returns before the 200 check.
                int responseCode = 0;
                try {
                    responseCode = c.getResponseCode();
                } catch (IOException ioe) {
                    Log.d("MY_DEBUG", "IO_ERROR TEST");

                    // Example: five failures in a row start tasks at numRetries 1 to 5, each
                    // toasting its number; the sixth failure finds 5, so it runs validateLocal on
                    // the main thread and raises the refresh warning.
                    if (numRetries < 5) {
                        new ValidateTask(LAN_IP).execute(EntryActivity.this.scanData);
                        numRetries++;
                        final int retry = numRetries;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(EntryActivity.this, "Lost Connection...retrying..." + retry, Toast.LENGTH_SHORT).show();
                            }
                        });
                        Log.d("MY_DEBUG", "IO_ERROR TEST retrying: " + numRetries);
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                EntryActivity.this.validateLocal();
                                refreshWarning.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    // Null makes onPostExecute do nothing, since the retry or the fallback has
                    // taken over.
                    return null;

                }


                // Success resets the shared counter, so the next scan again gets five retries.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    numRetries = 0;


                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    c.getInputStream()));
                    StringBuffer tempSB = new StringBuffer("");
                    String tempStr;
                    String response = null;
                    tempStr = in.readLine();


                    if (tempStr != null) {
                        tempSB.append(tempStr);
                    }
                    in.close();

                    response = tempSB.toString();


                    // The whole one-line reply goes to onPostExecute for parsing.
                    return response;
                } else {

                    // Non-200 replies follow the same retry-then-fallback rule as I/O errors.
                    if (numRetries < 5) {
                        new ValidateTask(LAN_IP).execute(EntryActivity.this.scanData);
                        numRetries++;
                        Log.d("MY_DEBUG", "HTTP NOT OK Retrying" + numRetries);
                        final int retry = numRetries;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(EntryActivity.this, "Lost Connection...retrying..." + retry, Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {


                        runOnUiThread(new Runnable() {
                            public void run() {
                                EntryActivity.this.validateLocal();
                                refreshWarning.setVisibility(View.VISIBLE);

                            }
                        });
                    }


                }

                return null;
            } catch (Exception ex) {
                // Any other failure, including a connect timeout, falls back to local validation
                // with no retry.
                Log.d("MY_DEBUG", "ERROR 2 CAUSE IS: " + ex.toString());

                runOnUiThread(new Runnable() {
                    public void run() {
                        EntryActivity.this.validateLocal();
                        refreshWarning.setVisibility(View.VISIBLE);

                    }
                });


                return null;
            }
        }


        /**
         * The reply is read as the verdict text, then a JSON array of scan rows, and for DUPLICATE
         * a final JSON array of earlier scans. Example: VALID[{...}] gives verdict VALID and the
         * array [{...}]. A reply with no '[' makes substring(0, -1) throw, which the outer catch
         * only prints, so no verdict is shown.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (isReset) {

                // A reset reports success only when the reply contains the word success; otherwise
                // nothing is shown.
                if (result != null && result.contains("success")) {
                    Toast.makeText(getApplicationContext(), "Event data was reset successfully!", Toast.LENGTH_LONG).show();
                }

            } else {

                if (result != null) {

                    try {

                        Log.d("MY_DEBUG", "onPostExecute: RESPONSE WAS: " + result);
                        int verdictIndex = result.indexOf("[");

                        String verdict = result.substring(0, verdictIndex);



                        EntryActivity.this.scanData.setVerdict(verdict);


                        // Spans from the first '[' to the first ']', so the row array must contain
                        // no ']' before its own end.
                        String scannedDataResponse = result.substring(result.indexOf("["), result.indexOf("]") + 1);
                        if (verdict.equals("DUPLICATE")) {
                            // Taken from the last '[' to the last ']', so the duplicate array must
                            // be the final array in the reply.
                            String duplicate_response = result.substring(result.lastIndexOf("["), result.lastIndexOf("]") + 1);
                            try {

                                JSONArray jarray = new JSONArray(duplicate_response);

                                for (int i = 0; i < jarray.length(); i++) {
                                    JSONObject jobj = jarray.getJSONObject(i);
                                    ScannedData tempData = new ScannedData();
                                    tempData.setEvent_name(jobj.getString("event_name"));
                                    tempData.setClient_name(jobj.getString("client_name"));
                                    tempData.setCode(jobj.getString("code"));
                                    tempData.setTier_name(jobj.getString("tier_name"));
                                    tempData.setVerdict(jobj.getString("verdict"));
                                    tempData.setDevice_id(jobj.getString("device_id"));
                                    tempData.setUsername(jobj.getString("username"));
                                    tempData.setTime_stamp(jobj.getString("time_stamp"));

                                    // Appended, not replaced; goDuplicate empties the list after
                                    // showing it.
                                    duplicatesArray.add(tempData);

                                }

                            } catch (JSONException je) {
                                Log.d("MY_DEBUG", "Error LOADING SCANNED DATA: " + je.toString());
                            }
                        }


                        Log.d("MY_DEBUG", "the scanned data response RESPONSE WAS: " + scannedDataResponse);

                        // translate returns false only when getScorchedEarth() is true, and that
                        // path exits the process; otherwise the buffer sent with this request is
                        // cleared, the warning hidden and the returned rows copied into
                        // LocalServer.
                        if (EntryActivity.this.translate(verdict)) {


                            gateSolutions.getScanBuffer().clear();

                            EntryActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    refreshWarning.setVisibility(View.GONE);

                                }
                            });


                            // A malformed row array is only logged; the verdict has already been
                            // shown.
                            try {

                                JSONArray jarray = new JSONArray(scannedDataResponse);

                                for (int i = 0; i < jarray.length(); i++) {
                                    JSONObject jobj = jarray.getJSONObject(i);
                                    ScannedData tempData = new ScannedData();
                                    tempData.setEvent_name(jobj.getString("event_name"));
                                    tempData.setClient_name(jobj.getString("client_name"));
                                    tempData.setCode(jobj.getString("code"));
                                    Log.d("MY_DEBUG", "now entering into local server from remote server the following verdict:  "+jobj.getString("verdict"));
                                    tempData.setTier_name(jobj.getString("tier_name"));
                                    tempData.setVerdict(jobj.getString("verdict"));
                                    tempData.setDevice_id(jobj.getString("device_id"));
                                    tempData.setUsername(jobj.getString("username"));
                                    tempData.setTime_stamp(jobj.getString("time_stamp"));
                                    localServer.insertScannedData(tempData);

                                }

                            } catch (JSONException je) {
                                Log.d("MY_DEBUG", "Error LOADING SCANNED DATA: " + je.toString());
                            }

                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

        }

    }

    /**
     * Uploads the singleton's scan buffer with a fullRefresh request; every row in the JSON reply
     * goes into LocalServer, then the progress overlay and refresh warning are hidden. Any failure
     * keeps the buffer and shows an error toast.
     */
    public class FullRefreshTask extends AsyncTask<Void, Void, String> {


        GateSolutions gateSolutions = GateSolutions.getInstance();
        LocalServer localServer = gateSolutions.getLocalServer();
        Gson gson = new Gson();

        /**
         * Writes the activity's LAN_IP, since this class has no field of that name; fullRefresh
         * passes null.
         */
        public FullRefreshTask(String myIP) {
            LAN_IP = myIP;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            EntryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = EntryActivity.this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) EntryActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                }

            });
        }


        @Override
        protected String doInBackground(Void... params) {
            try {
                URL url;
                if (LAN_IP != null) {
                    url = new URL("http://" + LAN_IP + "/_junk.php?");
                } else {
                    url = new URL("http://ticket-server.example/_junk.php?");
                }
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // 1.5-second limits, so a slow link ends the refresh with the error toast.
                c.setReadTimeout(1500);
                c.setConnectTimeout(1500);
                c.setRequestMethod("POST");
                c.setDoInput(true);
                c.setDoOutput(true);
                OutputStream outputStream = c.getOutputStream();

                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));

                // Only the scan buffer is sent, as URL-encoded JSON; no event, client or offset
                // parameter is added.
                String outputCode = "requestCode=fullRefresh&scanBuffer=" + URLEncoder.encode(gson.toJson(gateSolutions.getScanBuffer()), "UTF-8");

                Log.d("MY_DEBUG", outputCode);

                bufferedWriter.write(outputCode);


                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();


                // An I/O error here leaves the code at 0, so control then also reaches the non-200
                // branch, which returns null.
                int responseCode = 0;
                try {
                    responseCode = c.getResponseCode();
                } catch (IOException ioe) {
                    Log.d("MY_DEBUG", "IO_ERROR TEST");

                    EntryActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(thisActivity, "There was a problem refreshing the data", Toast.LENGTH_LONG).show();
                            hideProgress();
                        }
                    });

                }
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    c.getInputStream()));
                    StringBuffer tempSB = new StringBuffer("");
                    String tempStr;
                    String response = null;
                    tempStr = in.readLine();


                    if (tempStr != null) {
                        tempSB.append(tempStr);
                    }
                    in.close();

                    response = tempSB.toString();


                    return response;
                } else {

                    Log.d("MY_DEBUG", "HTTP NOT OK ");

                    EntryActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgress();
                            Toast.makeText(thisActivity, "There was a problem refreshing the data", Toast.LENGTH_LONG).show();
                        }
                    });

                    return null;
                }
            } catch (Exception ex) {
                Log.d("MY_DEBUG", "ERROR 2 CAUSE IS: " + ex.toString());
                EntryActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgress();
                        Toast.makeText(thisActivity, "There was a problem refreshing the data", Toast.LENGTH_LONG).show();

                    }
                });
                return null;
            }
        }


        /**
         * Runs on the main thread. A null or non-array result fails to parse and ends in one of
         * the two catch blocks, which hide progress and show the error toast; the buffer then
         * stays as it was.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            try {


                try {

                    JSONArray jarray = new JSONArray(result);
                    // the server holds the buffered scans only once it has answered
                    gateSolutions.getScanBuffer().clear();

                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jobj = jarray.getJSONObject(i);
                        ScannedData tempData = new ScannedData();
                        tempData.setEvent_name(jobj.getString("event_name"));
                        tempData.setClient_name(jobj.getString("client_name"));
                        tempData.setCode(jobj.getString("code"));
                        tempData.setTier_name(jobj.getString("tier_name"));
                        tempData.setVerdict(jobj.getString("verdict"));
                        tempData.setDevice_id(jobj.getString("device_id"));
                        tempData.setUsername(jobj.getString("username"));
                        tempData.setTime_stamp(jobj.getString("time_stamp"));

                        // Rows are inserted one by one; a bad row stops the loop with the earlier
                        // rows already stored.
                        localServer.insertScannedData(tempData);

                    }

                    EntryActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgress();
                            refreshWarning.setVisibility(View.GONE);

                        }
                    });

                } catch (JSONException je) {
                    EntryActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgress();
                            Toast.makeText(thisActivity, "There was a problem refreshing the data", Toast.LENGTH_LONG).show();

                        }
                    });
                }


            } catch (Exception ex) {
                EntryActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgress();
                        Toast.makeText(thisActivity, "There was a problem refreshing the data", Toast.LENGTH_LONG).show();

                    }
                });
            }

        }



    }

    /**
     * Shows the progress overlay and starts FullRefreshTask only when localServer.loadAllScanned()
     * returns true; the return value is false on every path.
     */
    public boolean fullRefresh() {

        showProgress();

        Log.d("MY_DEBUG", "!!!!!!!!!!!!!!!!!!!PERFORMING FULL REFRESH!!!!!!!!!!!!!!!!! ");

        if (localServer.loadAllScanned()) {

            FullRefreshTask fullRefreshTask = new FullRefreshTask(null);

            fullRefreshTask.execute();
        }

        return false;
    }


    /**
     * Copies the current scan into a ScannedData row and stores it in the activity's LocalServer;
     * unlike rows parsed from the server, it carries no time stamp.
     */
    private void insertScannedData() {

        ScannedData tempData = new ScannedData();
        tempData.setUsername(scanData.getUsername());
        tempData.setDevice_id(scanData.getDevice_id());
        tempData.setVerdict(scanData.getVerdict());
        tempData.setTier_name(scanData.getTier_name());
        tempData.setCode(scanData.getCode());
        tempData.setClient_name(scanData.getClient_name());
        tempData.setEvent_name(scanData.getEvent_name());

        localServer.insertScannedData(tempData);
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view there is nothing
     * to hide.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Local fallback for the scan in the outer field, run on the main thread after remote
     * validation gives up; in WEB mode it raises the refresh warning like the other local paths.
     */
    private void validateLocal() {

        String verdict = localServer.validate(scanData);
        translate(verdict);

        if (gateSolutions.getConnectionType().equals("WEB")) {
            ScannedData tempData = new ScannedData();
            tempData.setCode(scanData.getCode());
            tempData.setUsername(scanData.getUsername());
            tempData.setDevice_id(scanData.getDevice_id());
            tempData.setEvent_name(scanData.getEvent_name());
            tempData.setClient_name(scanData.getClient_name());
            tempData.setTier_name(scanData.getTier_name());
            tempData.setVerdict(verdict);
            refreshWarning.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Shows the verdict for the current scan and records it on scanData. The verdict is trimmed
     * first, so a reply of VALID followed by a newline still matches VALID; a string matching none
     * of the four cases only clears the field. Returns true except on the getScorchedEarth() path.
     */
    private boolean translate(final String verdict) {

        String verd = verdict.trim();
        Log.d("MY_DEBUG", "translating: " + verd);
        // When this flag is set, any verdict shows the fraud screen captioned FRAUD! and the
        // process ends at once through System.exit.
        if (gateSolutions.getScorchedEarth()) {
            Log.d("MY_DEBUG", "ENACTING SCORCHED EARTH!!!!!!!!!");
            goFraud("FRAUD!");
            System.exit(0);
            return false;


        }

        hideKeyboard();
        // Clearing the field before the switch means an unrecognised verdict still readies the
        // field for the next code.
        barcodeTxt.setText("");

        switch (verd) {

            case "VALID": {

                scanData.setVerdict("VALID");

                barcodeTxt.requestFocus();

                barcodeTxt.setText("");
                // Records the code and the time from LocalServer.setLSTimeStamp under the field.
                lastValidTxt.setText("Last Valid Ticket: " + scanData.getCode() + "\n@ " + localServer.setLSTimeStamp());
                // Every caller of translate runs on the main thread, so this runnable executes
                // immediately.
                EntryActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        goValid();
                    }
                });

                break;
            }

            case "DUPLICATE": {

                scanData.setVerdict("DUPLICATE");
                barcodeTxt.requestFocus();
                barcodeTxt.setText("");
                EntryActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        goDuplicate();
                    }
                });

                break;
            }

            case "FRAUD": {

                scanData.setVerdict("FRAUD");
                Log.d("MY_DEBUG", "translate:FRAUD ");
                barcodeTxt.requestFocus();
                barcodeTxt.setText("");
                EntryActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        goFraud("FRAUD");
                    }
                });

                break;
            }

            // This verdict shows the fraud screen with the caption FILTERED OUT.
            case "FRAUD-FILTERED_OUT": {

                scanData.setVerdict("FRAUD-FILTERED_OUT");
                Log.d("MY_DEBUG", "translate:FRAUD ");
                barcodeTxt.requestFocus();
                barcodeTxt.setText("");
                EntryActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        goFraud("FILTERED OUT");
                    }
                });

                break;
            }

        }

        return true;
    }


    /**
     * Called before each overlay is shown, and once from onCreate.
     */
    private void clearAllVerdicts() {
        validScreen.setVisibility(View.GONE);
        duplicateScreen.setVisibility(View.GONE);
        fraudScreen.setVisibility(View.GONE);

    }

    /**
     * Shows the valid overlay briefly: 2000 ms when the connection flavor is MOBILE, 1500 ms
     * otherwise, after which a posted runnable hides it.
     */
    private void goValid() {

        clearAllVerdicts();

        validScreen.setVisibility(View.VISIBLE);

        int displayTime;

        if (gateSolutions.getConnectionFlavor().equals("MOBILE")) {
            displayTime = 2000;
        } else displayTime = 1500;


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                validScreen.setVisibility(View.GONE);

            }
        }, displayTime);


    }

    /**
     * Vibrates, shows the duplicate overlay and lists the rows for the code. The first row goes
     * into validText and any further rows into the scrollable dupsText; the overlay stays until it
     * is tapped and then dismissed.
     */
    private void goDuplicate() {
        vibe();
        clearAllVerdicts();

        duplicateScreen.setVisibility(View.VISIBLE);
        final TextView dupsText = duplicateScreen.findViewById(R.id.dupsText);
        final TextView validText = duplicateScreen.findViewById(R.id.validText);
        final Button dismissBtn = duplicateScreen.findViewById(R.id.dismiss_btn_duplicate);

        // a local check (offline, INTERNAL or the server's fallback) lists its duplicates there
        if (duplicatesArray.isEmpty()) {
            duplicatesArray = gateSolutions.getDuplicatesArray();
            Log.d("MY_DEBUG", "goDuplicate: SETTING DUPLICATEARRAY FROM STATIC GATESOLUTIONS CLASS ");


        }

        if (duplicatesArray.size() > 0) {
            Log.d("MY_DEBUG", "goDuplicate: SETTING DUPLICATEARRAY FROM REMOTE");
            dupsText.setVisibility(View.VISIBLE);

            dupsText.setMovementMethod(new ScrollingMovementMethod());


            StringBuilder duplicates_stringbuilder = new StringBuilder();


            for (int i = 0; i < duplicatesArray.size(); i++) {
                ScannedData scannedData = duplicatesArray.get(i);
                String time = "";

                if (!TextUtils.isEmpty(scannedData.getTime_stamp())) {
                    Log.d("MY_DEBUG", "TIMESTAMP: " + scannedData.getTime_stamp().length());
                    time = scannedData.getTime_stamp();
                    // Keeps the part after the last space and drops fractional seconds. Example: a
                    // stamp ending in " 10:15:30.123" yields " 10:15:30", leading space included.
                    time = time.substring(time.lastIndexOf(" "), time.length());
                    if (time.indexOf(".") > 0) {
                        time = time.substring(0, time.indexOf("."));
                    }


                }


                if (i == 0) {
                    validText.setText(scannedData.getCode() + " - " + scannedData.getVerdict() +
                            " @" + time + " on " +
                            scannedData.getDevice_id() + "\n");

                } else {
                    duplicates_stringbuilder.append(scannedData.getCode()).append(" - ").append(scannedData.getVerdict()).append(" @").append(time).append(" on ").append(scannedData.getDevice_id()).append("\n");
                }


            }
            dupsText.setText(duplicates_stringbuilder.toString());
            // Both lists are emptied after display, so each duplicate screen shows only the rows
            // gathered for it.
            duplicatesArray.clear();
            gateSolutions.setDuplicatesArray(new ArrayList<ScannedData>());





        } else {
            Log.d("MY_DEBUG", "goDuplicate: NO DUPLICATEARRAY  ");

        }


        // The first tap reveals the dismiss button; only that button hides the overlay and clears
        // the list text.
        duplicateScreen.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("MY_DEBUG", "goDuplicate: clicked duplicates screen ");

                        dismissBtn.setVisibility(View.VISIBLE);
                        dismissBtn.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        duplicateScreen.setVisibility(View.GONE);
                                        dupsText.setVisibility(View.INVISIBLE);

                                        dupsText.setText("");
                                    }

                                });
                    }
                });

    }

    /**
     * Vibrates and shows the fraud overlay with the given caption: FRAUD, FILTERED OUT, or FRAUD!
     * from translate's getScorchedEarth() path. Like the duplicate screen, it needs a tap to
     * reveal the dismiss button before it can be closed.
     */
    private void goFraud(String verdict) {
        vibe();
        clearAllVerdicts();

        fraudScreen.setVisibility(View.VISIBLE);

        TextView text = fraudScreen.findViewById(R.id.fraud_text);

        text.setText(verdict);

        fraudScreen.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        fraudScreen.findViewById(R.id.dismiss_btn_fraud).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        fraudScreen.setVisibility(View.GONE);

                                    }

                                });
                        fraudScreen.findViewById(R.id.dismiss_btn_fraud).setVisibility(View.VISIBLE);

                    }
                });

    }


    /**
     * Opens the Stress activity.
     */
    private void goStressTest() {

        Intent stressTestIntent = new Intent(this, Stress.class);

        startActivity(stressTestIntent);

    }

    /**
     * Action-bar items; no case returns, so every item is then also offered to the drawer toggle
     * and to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("MY_DEBUG", "onOptionsItemSelected: item= " + item.getTitle());


        switch (item.getItemId()) {
            case R.id.reset:
                goResetDatabase();
                break;

            case R.id.action_change_connectionType:
                goChangeConnection();
                break;
            case R.id.filter:
                Intent filterIntent = new Intent(this, FilterActivity.class);

                startActivity(filterIntent);
                break;

            case R.id.refresh_connection:
                fullRefresh();
                break;
        }

        // The toggle returns true for the home icon, which opens or closes the drawer.
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Password-guarded reset of the event's data, using the same summary password and the same
     * keep-open-on-mismatch pattern as goSummPass; a match runs resetDatabase.
     */
    protected void goResetDatabase() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = this.getLayoutInflater();

        final View dialogLayout = inflater.inflate(R.layout.reset_diag, null);

        TextView rDiag = dialogLayout.findViewById(R.id.resetDiag);
        final TextView rpass = dialogLayout.findViewById(R.id.reset_password_ti);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setView(dialogLayout);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (rpass.getText().toString().equals(
                                gateSolutions.getEvent().getSummaryPassword())) {



                            resetDatabase();
                            dialog.cancel();
                        } else {
                            dialog.show();
                            Log.d("MY_DEBUG", "WRONG PASSWORD: ");
                            rDiag.setText("Wrong password!");
                        }
                    }
                });
            }
        });

        dialog.show();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so connectivity callbacks stop while the screen
        // is in the background.
        registerReceiver(br, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(br);
    }

    private void goRefresh() {
    }

    /**
     * Resets only the local copy of the event, chosen from the resume dialog; nothing is sent to
     * the server.
     */
    private void resetDatabaseLocal() {

        final String eventName = gateSolutions.getEvent().getEventName();
        final String client = gateSolutions.getCurrentUser().getClient_name();

        if (localServer.resetEvent(eventName, client)) {
            Toast.makeText(thisActivity, "Local Database was reset successfully!", Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(thisActivity, "There was a problem resetting the database", Toast.LENGTH_LONG).show();
    }

    /**
     * Resets the local copy first; the remote reset is requested only if that succeeded and a
     * network is present, and without one the user is told that only local data was reset.
     */
    public void resetDatabase() {


        final String eventName = gateSolutions.getEvent().getEventName();
        String client = gateSolutions.getCurrentUser().getClient_name();

        Log.d("MY_DEBUG", "Reset Params: " + eventName + " " + client);


        if (localServer.resetEvent(eventName, client)) {

            if (gateSolutions.getHasNet()) {
                new Reset().execute();

            } else {
                Toast.makeText(thisActivity, "Only the local db was reset. Turn on WiFi to reset remote db.", Toast.LENGTH_LONG).show();


            }

        } else
            Toast.makeText(thisActivity, "There was a problem resetting the database", Toast.LENGTH_LONG).show();


    }

    /**
     * Asks the server to reset the current event for the current client. Failures are reported
     * from doInBackground; onPostExecute only confirms a JSON reply whose response field is
     * success.
     */
    public class Reset extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... params) {
            GateSolutions gateSolutions = GateSolutions.getInstance();
            try {


                URL url;
                if (LAN_IP != null) {
                    url = new URL("http://" + LAN_IP + "/_junk.php?");
                } else {
                    url = new URL("http://ticket-server.example/_junk.php?");
                }


                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // 1.5-second limits, as in FullRefreshTask.
                c.setReadTimeout(1500);
                c.setConnectTimeout(1500);
                c.setRequestMethod("POST");
                c.setDoInput(true);
                c.setDoOutput(true);
                OutputStream outputStream = c.getOutputStream();

                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));

                String reset_data = "requestCode=resetEvent&eventName="
                        + URLEncoder.encode(gateSolutions.getEvent().getEventName(), "UTF-8") +
                        "&client="
                        + URLEncoder.encode(gateSolutions.getCurrentUser().getClient_name(), "UTF-8");

                Log.d("MY_DEBUG", reset_data);


                bufferedWriter.write(reset_data);


                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();


                // As in FullRefreshTask, an I/O error leaves the code at 0 and continues into the
                // non-200 branch.
                int responseCode = 0;
                try {
                    responseCode = c.getResponseCode();
                } catch (IOException ioe) {
                    Log.d("MY_DEBUG", "IO_ERROR TEST");

                    EntryActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(thisActivity, "There was a problem resetting the database", Toast.LENGTH_LONG).show();
                            hideProgress();
                        }
                    });

                }
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    c.getInputStream()));
                    StringBuffer tempSB = new StringBuffer("");
                    String tempStr;
                    String response = null;
                    tempStr = in.readLine();


                    if (tempStr != null) {
                        tempSB.append(tempStr);
                    }
                    in.close();

                    response = tempSB.toString();


                    return response;
                } else {

                    Log.d("MY_DEBUG", "HTTP NOT OK ");

                    EntryActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgress();
                            Toast.makeText(thisActivity, "There was a problem resetting the database", Toast.LENGTH_LONG).show();
                        }
                    });

                    return null;
                }
            } catch (Exception ex) {
                Log.d("MY_DEBUG", "ERROR 2 CAUSE IS: " + ex.toString());
                EntryActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgress();
                        Toast.makeText(thisActivity, "There was a problem resetting the database", Toast.LENGTH_LONG).show();

                    }
                });
                return null;
            }
        }


        public Reset() {


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // a failed request has no answer, and doInBackground has already said so
            if (result == null) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);

                // A reply that is not a JSON object or lacks the response key throws
                // JSONException, which is only printed.
                if (jsonObject.getString("response").equals("success")) {
                    EntryActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgress();

                            Toast.makeText(thisActivity, "The Database was reset successfully!", Toast.LENGTH_LONG).show();
                        }
                    });


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}
