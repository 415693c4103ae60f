/*
 * Reads an event name and, if it is not empty, passes "name,client" to a background task that asks
 * LocalServer to load that event. If the load succeeds and Splash.checkForEvent then finds the
 * event, it opens EntryActivity and closes this screen. Otherwise it shows a toast and stays open
 * for another try.
 */
package com.ixtavo.gatesolutions;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Loads an event of the current user's client from the data server by its name, makes it the
 * current event and opens the ticket check screen.
 */
public class LoadNewEvent extends AppCompatActivity {

    EditText eventNameTxt;
    Button loadBtn;

    GateSolutions gateSolutions = GateSolutions.getInstance();
    // its own LocalServer, so that findData shows its progress on this screen
    LocalServer localServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_new_event);

        eventNameTxt = findViewById(R.id.event_name_ti);
        loadBtn = findViewById(R.id.load_event_btn);
        localServer = new LocalServer(this);

        loadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String eventName = eventNameTxt.getText().toString();
                if (TextUtils.isEmpty(eventName)) {
                    Toast.makeText(LoadNewEvent.this, "Please enter the event's name", Toast.LENGTH_SHORT).show();
                } else {
                    // The comma joins the event name and the user's client into the one string
                    // that loadNewEvent takes. getCurrentUser must already be set, or this line
                    // throws a NullPointerException.
                    new LoadEventTask().execute(eventName + "," + gateSolutions.getCurrentUser().getClient_name());
                }
            }
        });
    }

    /**
     * A non-static inner class, so it uses this activity's localServer and can finish the activity
     * when the load ends.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadEventTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... matricula) {
            // Runs off the main thread; only the first argument is used.
            return localServer.loadNewEvent(matricula[0]);
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            // Both checks must pass: a successful load alone does not move on unless checkForEvent
            // also finds an event for the current network state.
            if (loaded && Splash.checkForEvent(localServer, gateSolutions.getHasNet())) {
                GateSolutions.goToActivity(LoadNewEvent.this, EntryActivity.class);
                finish();
            } else {
                Toast.makeText(LoadNewEvent.this, "The event could not be loaded", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
