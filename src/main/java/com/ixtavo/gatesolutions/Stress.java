/*
 * Runs a timed stress test that replays barcodes from the local server through the same validation
 * path a scan takes. Start reads an interval, a section count and a section number, then a Timer
 * fires stressValidate, which hands the next barcode of that section to a ValidateTask once the
 * previous task has finished. ValidateTask posts the barcode to the scan server and passes the
 * reply's verdict to translate; after a failure it validates against the local server through
 * validateLocal instead. translate shows a one-second verdict overlay, counts the scan and cancels
 * the timer when the section is done. The fields numScanned, scanData and timer are used by the
 * Timer thread, the task threads and the main thread.
 */
package com.ixtavo.gatesolutions;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stress extends AppCompatActivity
{
    /**
     * Address that both loaders post to when no LAN address is given.
     */
    static final String SCAN_SERVER_URL = "http://scanserver.example/_junk.php?";

    Boolean isStressTesting = true;

    ScheduledExecutorService executor;

    Timer timer = new Timer();
    /**
     * Counts the verdicts translated in the current run and is also the offset of the next barcode
     * within the chosen section, so the tick sends index startIndex + numScanned. It starts at 0
     * and neither pause nor resume resets it.
     */
    Integer numScanned = 0;

    EditText intervalTxt;
    EditText sectionsTxt;
    EditText sectionText;

    /**
     * Filled from the text fields by startStressTesting; resume reads interval again.
     */
    Integer interval;
    Integer sections;
    Integer section;

    TextView numScannedText;
    TextView barcodeTxt;

    Button startBtn;
    Button pauseBtn;
    Button quitBtn;

    ProgressBar progressBar;

    /**
     * The barcodes to replay; onCreate replaces this list with the one from the local server, and
     * sections are cut from it by index.
     */
    ArrayList<ScanData> scanData_stress = new ArrayList<>();
    LocalServer localServer;
    /**
     * The barcode being handled now. doInBackground points it at the barcode it was given, and
     * translate, validateLocal and insertScannedData read it, so the verdict is set on the same
     * object that was sent.
     */
    ScanData scanData = new ScanData();
    GateSolutions gateSolutions = GateSolutions.getInstance();

    /**
     * The last task the tick started; the tick checks its status, so at most one validation from
     * the tick runs at a time.
     */
    ValidateTask validateTask;

    //CONDITIONS TO CONTROL TIMER
    Boolean isPaused = false;
    Boolean isRunning = false; //check if the timer is running
    /**
     * Set by the first successful Start and never cleared, so Start works only once per screen;
     * together with isRunning it decides whether the pause button pauses or resumes.
     */
    Boolean isStarted = false;

    RelativeLayout validScreen;
    RelativeLayout duplicateScreen;
    RelativeLayout fraudScreen;

    /**
     * totalToScan is the number of barcodes per section, startIndex the first list index of the
     * chosen section and endIndex one past its last.
     */
    int totalToScan = 0;
    int startIndex = 0;
    int endIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stress);

        //*** set up the screen
        intervalTxt = findViewById(R.id.stress_interval_ti);
        sectionsTxt = findViewById(R.id.stress_sections_ti);
        sectionText = findViewById(R.id.stress_section_number);
        numScannedText = findViewById(R.id.stress_num_scanned);
        barcodeTxt = findViewById(R.id.stress_barcodeTxt);
        progressBar = findViewById(R.id.stress_progressBar);
        startBtn = findViewById(R.id.stress_start_btn);
        pauseBtn = findViewById(R.id.stress_pause_btn);
        quitBtn = findViewById(R.id.stress_quit_btn);

        //SETUP SCREEN LOAD THE BARCODES ONTO MEMORY AND SET UP NEXT ONE TO SCAN
        localServer = gateSolutions.getLocalServer();
        // loadBarcodes replaces the empty list created with the field.
        scanData_stress = localServer.loadBarcodes();

        numScannedText.setText(String.valueOf(numScanned));
        barcodeTxt.setText("BARCODE TO CHECK");

        //SETUP THE VERDICT PAGES FOR INDICATION
        validScreen = findViewById(R.id.valid_screen_stress);
        duplicateScreen = findViewById(R.id.duplicate_screen_stress);
        fraudScreen = findViewById(R.id.fraud_screen_stress);

        // The barcode list must hold at least one entry, because get(0) throws on an empty list.
        scanData = scanData_stress.get(0);

        //****** SET UP LISTENERS
        quitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancels the timer at once; onDestroy also cancels it, whichever way the screen closes.
                stopStressTesting();
                finish();
            }
        });

        //START THE STRESS TESTING WHEN CLICKED
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The flags are set only when startStressTesting returns true, so Start can be
                // pressed again after a rejected section number.
                if(!isRunning && !isStarted && startStressTesting()) {
                    isRunning = true;
                    isStarted = true;
                }
            }
        });

        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Chooses by isRunning: while running the button pauses; a started run that has not
                // finished its section resumes.
                if(!isPaused && isRunning){
                    pauseBtn.setText("RESUME");
                    pauseStressTesting();

                }else if(!isRunning && isStarted && numScanned < totalToScan){
                    pauseBtn.setText("PAUSE");
                    resumeStressTesting();
                }
            }
        });
    }

    /**
     * Copies the fields of the current barcode into a ScannedData row and stores it in the local
     * server, including the verdict set by translate.
     */
    private void insertScannedData()
    {
        ScannedData scannedData = new ScannedData();
        scannedData.setUsername(scanData.getUsername());
        scannedData.setDevice_id(scanData.getDevice_id());
        scannedData.setVerdict(scanData.getVerdict());
        scannedData.setTier_name(scanData.getTier_name());
        scannedData.setCode(scanData.getCode());
        scannedData.setClient_name(scanData.getClient_name());
        scannedData.setEvent_name(scanData.getEvent_name());

        localServer.insertScannedData(scannedData);
    }

    /**
     * Fetches scan records from the scan server in the background. It reads the local count of
     * entered records first and passes it as the offset, so the loader can leave the offset out
     * when the count is 0.
     */
    public void loadRemoteScanData()
    {
        final RemoteScanDataLoader remoteScanDataLoader = new RemoteScanDataLoader();
        int offsetSize = localServer.getTotalEntered(); //***AN ADITTIONAL QUERY ON THE LOCAL SERVER
        remoteScanDataLoader.execute(offsetSize);
    }

    /**
     * Posts a loadScannedData request for the current user's client and event and stores each
     * returned row in the local server. doInBackground returns true only after an HTTP 200 whose
     * body parses as a JSON array; a different code, a JSON error or any other exception gives
     * false, and onPostExecute does nothing with the result.
     */
    public class RemoteScanDataLoader extends AsyncTask<Integer, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Integer... params)
        {
            try
            {
                URL url = new URL(SCAN_SERVER_URL);
                int localScanned = params[0];
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // Connecting and each read may take up to 15000 ms, ten times the limit
                // ValidateTask uses.
                httpURLConnection.setReadTimeout(15000);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));


                // compose the data to send and write data to the file
                // the offset is only sent when there is already local data
                String requestCode =(localScanned > 0) ? "requestCode=loadScannedData&client_name="+ URLEncoder.encode(gateSolutions.getCurrentUser().getClient_name(), "UTF-8")+"&event_name=" + URLEncoder.encode(gateSolutions.getEvent().getEventName(), "UTF-8")+"&offset="+params[0] : "requestCode=loadScannedData&client_name="+ URLEncoder.encode(gateSolutions.getCurrentUser().getClient_name(), "UTF-8")+"&event_name=" + URLEncoder.encode(gateSolutions.getEvent().getEventName(), "UTF-8");

                bufferedWriter.write(requestCode);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();


                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    //GET THE RESPONSE AND PROCESS IT
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuffer response = new StringBuffer("");

                    // Only the first line of the body is read, so the whole array must arrive on
                    // one line. An empty body leaves response empty, JSONArray then throws, and
                    // the result is false.
                    String line = bufferedReader.readLine();
                    if (line != null)
                    {
                        response.append(line);
                    }

                    bufferedReader.close();

                    //assign the json file into a array...
                    JSONArray jsonArray;

                    try {
                        jsonArray = new JSONArray(response.toString());

                        // Each element must carry all seven string keys. getString throws on a
                        // missing key, which ends the loop with false, and the rows already
                        // inserted stay.
                        for(int i = 0 ; i < jsonArray.length(); i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            ScannedData tmpScanData = new ScannedData();
                            tmpScanData.setEvent_name(jsonObject.getString("event_name"));
                            tmpScanData.setClient_name(jsonObject.getString("client_name"));
                            tmpScanData.setCode(jsonObject.getString("code"));
                            tmpScanData.setTier_name(jsonObject.getString("tier_name"));
                            tmpScanData.setVerdict(jsonObject.getString("verdict"));
                            tmpScanData.setDevice_id(jsonObject.getString("device_id"));
                            tmpScanData.setUsername(jsonObject.getString("username"));

                            //*** save the scan data into the local server
                            localServer.insertScannedData(tmpScanData);
                        }
                        return true;

                    } catch (JSONException e) {
                        Log.d("MY_DEBUG","Error LOADING SCANNED DATA: " +e.toString());
                        return false;
                    }


                }else{
                    return false;
                }
            }
            catch (Exception e)
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
        }
    }



    /**
     * Fallback for when the server cannot be reached or does not answer 200: the local server
     * decides the verdict, and translate shows it and counts it. In WEB mode the scan is also
     * queued in the scan buffer, which ValidateTask sends with its next request and empties once
     * it has handled a server verdict.
     */
    private void validateLocal()
    {
        String scanVerdict = localServer.validate(scanData);
        translate(scanVerdict);

        if(gateSolutions.getConnectionType().equals("WEB")){
            ScannedData scannedData = new ScannedData();
            scannedData.setCode(scanData.getCode());
            scannedData.setUsername(scanData.getUsername());
            scannedData.setDevice_id(scanData.getDevice_id());
            scannedData.setEvent_name(scanData.getEvent_name());
            scannedData.setClient_name(scanData.getClient_name());
            scannedData.setTier_name(scanData.getTier_name());
            scannedData.setVerdict(scanVerdict);
            gateSolutions.getScanBuffer().add(scannedData);
        }
    }

    // shows the verdict and counts the scan; returns false once testing should stop
    private boolean translate(String scanVerdict)
    {
        // Trimming lets a verdict that has surrounding spaces or a trailing newline match the
        // cases below.
        scanVerdict=scanVerdict.trim();

        // When scorched earth is set, the fraud overlay is shown and the process exits, so nothing
        // is counted and the return is never reached.
        if(gateSolutions.getScorchedEarth()){
            Log.d("MY_DEBUG","ENACTING SCORCHED EARTH!!!!!!!!!");
            goFraud("FRAUD!");

            System.exit(0);
            return false;
        }

        // A verdict that matches none of the four cases changes neither scanData nor the screen,
        // but it is still counted below.
        switch (scanVerdict) {
            case "VALID":
                scanData.setVerdict("VALID");
                barcodeTxt.requestFocus();

                // Both callers in this file run on the main thread, so runOnUiThread runs the
                // overlay immediately.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        goValid();
                    }
                });
                break;
            case "DUPLICATE":
                scanData.setVerdict("DUPLICATE");
                barcodeTxt.requestFocus();

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        goDuplicate();
                    }
                });
                break;
            case "FRAUD":
                scanData.setVerdict("FRAUD");
                barcodeTxt.requestFocus();

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        goFraud("FRAUD");
                    }
                });
                break;

            case "FRAUD-FILTERED_OUT":
                scanData.setVerdict("FRAUD-FILTERED_OUT");
                barcodeTxt.requestFocus();

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        goFraud("FILTERED OUT");
                    }
                });
                break;

        }

        try {

            // This is incremented on the main thread, and the tick reads it on the Timer thread to
            // pick the next index.
            numScanned++;
            numScannedText.setText(String.valueOf(numScanned));

            // Example: with totalToScan 333, the 333rd verdict makes numScanned 333, so the timer
            // is cancelled and false is returned. Each earlier verdict returns true.
            if(numScanned == totalToScan) {
                pauseStressTesting();
                Toast.makeText(this, "STRESS TESTING DONE!", Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Hides all three overlays so that only the one about to be shown is visible.
     */
    private void clearAllVerdicts()
    {
        validScreen.setVisibility(View.GONE);
        duplicateScreen.setVisibility(View.GONE);
        fraudScreen.setVisibility(View.GONE);
    }

    /**
     * Shows the valid overlay and hides it after 1000 ms through a Handler on the calling thread,
     * which is the main thread here. A hide posted by an earlier verdict still runs, so an overlay
     * shown less than a second after another can disappear sooner.
     */
    private void goValid()
    {
        clearAllVerdicts();
        validScreen.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                validScreen.setVisibility(View.GONE);
            }
        }, 1000L);
    }

    /**
     * Does the same as goValid, for the duplicate overlay.
     */
    private void goDuplicate()
    {
        clearAllVerdicts();
        duplicateScreen.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                duplicateScreen.setVisibility(View.GONE);
            }
        }, 1000L);
    }

    /**
     * Shows the fraud overlay with the given label, such as FILTERED OUT for a filtered verdict,
     * and hides it after 1000 ms.
     */
    private void goFraud(String verdict)
    {
        clearAllVerdicts();
        fraudScreen.setVisibility(View.VISIBLE);
        TextView verdict_txt = fraudScreen.findViewById(R.id.fraud_text_stress);
        verdict_txt.setText(verdict);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                fraudScreen.setVisibility(View.GONE);
            }
        }, 1000L);
    }

    /**
     * Runs on the Timer thread every interval ms, after a first delay of 1000 ms from Start or
     * with no delay after a resume.
     */
    public TimerTask stressValidate = new TimerTask() {
        @Override
        public void run()
        {
            // A tick sends the next barcode only once the previous task has finished, that is once
            // its verdict has been handled on the main thread.
            if (validateTask != null && validateTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
            // Views may only be changed on the main thread, so the text update is posted there.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    barcodeTxt.setText(scanData.getCode());
                }
            });
            Log.d("MY_DEBUG","TIMER TASK STRESS VALIDATE CALLED CODE IS: " + scanData.getCode());

            //validate it
            validateTask = new ValidateTask(null);
            // numScanned rises only when a verdict is translated, before the task finishes.
            validateTask.execute(scanData_stress.get(startIndex + numScanned));
        }
    };

    /**
     * Reads interval, section count and section number from the inputs. Empty or non-numeric text
     * throws NumberFormatException, 0 sections throws ArithmeticException, and an interval of 0 or
     * less is rejected by Timer.schedule. Example: 1000 barcodes in 3 sections gives 333 each.
     * Section 2 covers indices 333 to 665, and the 1 leftover barcode belongs to no section.
     * Returns false, with the timer not started, for a section number outside 1 to sections.
     */
    private boolean startStressTesting()
    {
        //set up the parameters
        interval = Integer.parseInt(intervalTxt.getText().toString());
        sections = Integer.parseInt(sectionsTxt.getText().toString());

        Log.d("MY_DEBUG","startStressTesting: NUMBER OF SECTIONS " + sections);
        Log.d("MY_DEBUG","startStressTesting: TOTAL BARCODES: " + scanData_stress.size());

        totalToScan = scanData_stress.size() / sections;

        Log.d("MY_DEBUG","startStressTesting: totalToScan: " + totalToScan);


        section = Integer.parseInt(sectionText.getText().toString());
        Log.d("MY_DEBUG","startStressTesting: section chosen to scan " + section);


        // Valid section numbers are 1 to sections; others would start outside the list.
        if(section < 1 || section > sections) {
            Toast.makeText(this, "CHOOSE A SECTION FROM 1 TO " + sections, Toast.LENGTH_SHORT).show();
            return false;
        }
        startIndex = (section - 1) * totalToScan; //-1 cause section starts that 1 not 0

        Log.d("MY_DEBUG","startStressTesting: startINdex: " + startIndex);
        endIndex = startIndex +totalToScan ;
        Log.d("MY_DEBUG","startStressTesting: endIndex: " + endIndex);
        //SETTUP THE TIMER

        timer.schedule(stressValidate, 1000, interval); //*** TIMER SETTINGS CAN BE CHANGED
        return true;
    }

    /**
     * Cancels the timer and its pending runs. A ValidateTask that has already started still
     * completes, and its verdict is still counted.
     */
    private void pauseStressTesting()
    {
        timer.cancel();
        isRunning = false;
    }


    private void resumeStressTesting(){
        //the cancelled timer cannot be reused, so a new one is created
        timer = new Timer();

        interval = Integer.parseInt(intervalTxt.getText().toString());
        // Resumes with no initial delay, rereading the interval field. A TimerTask runs on one
        // timer only, so the new timer gets a new task that runs stressValidate.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                stressValidate.run();
            }
        }, 0, interval); //*** TIMER SETTINGS CAN BE CHANGED

        isRunning = true;

    }

    /**
     * Does the same as pauseStressTesting. Cancelling a Timer that is already cancelled has no
     * effect, so both Quit and onDestroy can call this.
     */
    private void stopStressTesting()
    {
        timer.cancel();
        isRunning = false;
    }

    // Leaving the screen any way, not only by Quit, stops the timer.
    @Override
    protected void onDestroy()
    {
        stopStressTesting();
        super.onDestroy();
    }



    /**
     * Validates one barcode against the scan server and falls back to the local server when that
     * fails. doInBackground returns the first line of a 200 reply; after a failure it posts
     * validateLocal to the main thread and returns null. onPostExecute splits the reply into the
     * verdict and the server's scanned rows.
     */
    public class ValidateTask extends AsyncTask<ScanData, Void , String>
    {

        String outputCode;
        /**
         * The task keeps its own references to the singleton and its local server, which shadow
         * the activity fields of the same names.
         */
        GateSolutions gateSolutions = GateSolutions.getInstance();
        LocalServer localServer = gateSolutions.getLocalServer();
        Gson gson = new Gson();
        /**
         * Server address used in place of SCAN_SERVER_URL when it is not null; the tick in this
         * file always passes null.
         */
        String LAN_IP;
        public ValidateTask(String LAN_IP){
            this.LAN_IP = LAN_IP;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // onPreExecute runs on the thread that calls execute, which is the Timer thread here,
            // so hiding the keyboard is posted to the main thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    View view = getCurrentFocus();
                    if (view != null)
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            });
        }


        @Override
        protected String doInBackground(ScanData... params)
        {

            Log.d("MY_DEBUG","<<<<<<<<<<<<VALIDATING ON REMOTE SQL DATABASE>>>>>>>>>>>>>>>>>>>>>>>");

            // The shared scanData now points at this barcode, so translate sets the verdict on
            // this barcode.
            scanData = params[0];
            // A barcode with exactly this code is not sent and gets no local fallback. null is
            // returned, so onPostExecute does nothing and nothing is counted.
            if(scanData.getCode().equals("ert")){
                return null;
            }

            try{

                URL url;

                if(LAN_IP!=null)
                {
                    url = new URL("http://"+LAN_IP+"/_junk.php?");
                }else
                {
                    url = new URL(SCAN_SERVER_URL);

                }

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                // Each limit is 1500 ms. A failed connect throws from getOutputStream into the
                // outer catch, a slow reply throws from getResponseCode into the inner catch, and
                // both paths end in validateLocal.
                httpURLConnection.setReadTimeout(1500); //**setting timeouts for sending/receiving
                httpURLConnection.setConnectTimeout(1500); //**setting timeouts for sending/receiving
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                // Body carries the barcode as JSON, the pending scan buffer and the local total
                // scanned count as an offset, each URL-encoded.
                outputCode = "requestCode=validateData&scanData=" + URLEncoder.encode(gson.toJson(scanData), "UTF-8") +"&scanBuffer="+URLEncoder.encode(gson.toJson(gateSolutions.getScanBuffer()), "UTF-8")+"&offset="+localServer.getTotalScanned();

                Log.d("MY_DEBUG",outputCode);

                bufferedWriter.write(outputCode);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                int responseCode;
                try {
                    responseCode = httpURLConnection.getResponseCode();
                } catch (IOException e) {
                    Log.d("MY_DEBUG","IO_ERROR TEST");
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            validateLocal();
                        }
                    });
                    return null;
                }

                if (responseCode == HttpURLConnection.HTTP_OK)
                {

                    //GET THE RESPONSE AND PROCESS IT
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    // Only the first line is returned. A body with no line gives an empty string,
                    // which has no '[' and is dropped by onPostExecute's catch.
                    String responseLine = bufferedReader.readLine();
                    String response = "";

                    if (responseLine != null)
                    {
                        response=responseLine;
                    }
                    bufferedReader.close();

                    return response;

                }else{

                    Log.d("MY_DEBUG","HTTP NOT OK ");
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            validateLocal();
                        }
                    });
                }

            }

            catch (Exception e)
            {
                Log.d("MY_DEBUG","ERROR 2 CAUSE IS: " + e.toString());
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        validateLocal();
                    }
                });

            }

            // Reached after the non-200 path and the exception path, which have already posted the
            // local fallback.
            return null;
        }

        @Override
        protected void onPostExecute(String response)
        {
            super.onPostExecute(response);

            // null means either the barcode was skipped or validateLocal has already handled it.
            if(response!=null){
                try{
                    // the response is the verdict followed by a JSON array of scanned data
                    int delimeterIndex = response.indexOf("[");
                    String verdict = response.substring(0,delimeterIndex);

                    String scannedDataResponse = response.substring(response.indexOf("["),response.length());
                    Log.d("MY_DEBUG","the scanned data response RESPONSE WAS: " +  scannedDataResponse);



                    // The raw verdict is set before translate, which trims it and sets the trimmed
                    // value for the four known verdicts.
                    scanData.setVerdict(verdict);

                    //translate it
                    if(translate(verdict))
                    {

                        // The scans queued by validateLocal went out with this request, so the
                        // buffer is emptied here. This block runs only when translate returns
                        // true, which is never on the last barcode of the section.
                        gateSolutions.getScanBuffer().clear();

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                            }
                        });

                        JSONArray jsonArray;

                        try {
                            jsonArray = new JSONArray(scannedDataResponse);

                            // Rows are stored one at a time. A missing key throws JSONException
                            // and stops the loop, and the rows already inserted are kept. Unlike
                            // in RemoteScanDataLoader, each row here must also carry time_stamp.
                            for(int i = 0 ; i < jsonArray.length(); i++){
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                ScannedData tmpScanData = new ScannedData();
                                tmpScanData.setEvent_name(jsonObject.getString("event_name"));
                                tmpScanData.setClient_name(jsonObject.getString("client_name"));
                                tmpScanData.setCode(jsonObject.getString("code"));

                                Log.d("MY_DEBUG","now entering into local server from remote server the following verdict:  " +jsonObject.getString("verdict") );
                                tmpScanData.setTier_name(jsonObject.getString("tier_name"));
                                tmpScanData.setVerdict(jsonObject.getString("verdict"));
                                tmpScanData.setDevice_id(jsonObject.getString("device_id"));
                                tmpScanData.setUsername(jsonObject.getString("username"));
                                tmpScanData.setTime_stamp(jsonObject.getString("time_stamp"));

                                //*** save the scan data into the local server
                                localServer.insertScannedData(tmpScanData);

                            }

                        } catch (JSONException e) {
                            Log.d("MY_DEBUG","Error LOADING SCANNED DATA: " +e.toString());
                        }
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
    }







}
