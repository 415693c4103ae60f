/*
 * Checks the typed name and password with LocalServer.checkUser and copies the matching row into a
 * User kept in GateSolutions. It can also save the credentials to shared preferences. It then asks
 * Splash.checkForEvent whether an event is ready, and opens EntryActivity if one is or
 * LoadNewEvent if not. Finally it finishes, so Back does not return to the login form.
 */
package com.ixtavo.gatesolutions;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Logs a user in against the local Users table and opens the user's active event, or the screen
 * that loads one.
 */
public class LoginActivity extends AppCompatActivity {

    EditText userNameTxt;
    EditText passwordTxt;
    Button loginBtn;

    GateSolutions gateSolutions = GateSolutions.getInstance();
    /**
     * Read from the shared state when this activity object is built, so a LocalServer set later is
     * not seen here.
     */
    LocalServer localServer = gateSolutions.getLocalServer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userNameTxt = findViewById(R.id.login_username);
        passwordTxt = findViewById(R.id.login_password);
        loginBtn = findViewById(R.id.login_btn);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        String name = userNameTxt.getText().toString();
        String pass = passwordTxt.getText().toString();
        // Empty fields stop the login here, before the database is queried.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {
            Toast.makeText(this, "Please enter your user name and password", Toast.LENGTH_SHORT).show();
            return;
        }

        Cursor user = localServer.checkUser(name, pass);
        if (user == null) {
            Toast.makeText(this, "Wrong user name or password", Toast.LENGTH_SHORT).show();
            return;
        }

        User u = new User();
        // Columns 1 to 4 are the client, user name, passcode and access level. If several rows
        // match, the last row read wins.
        while (user.moveToNext()) {
            u.setClient_name(user.getString(1));
            u.setUsername(user.getString(2));
            u.setPasscode(user.getString(3));
            u.setAccesslevel(user.getString(4));
        }
        user.close();
        gateSolutions.setCurrentUser(u);

        if (gateSolutions.useSharedPrefs) {
            SharedPreferences.Editor editor = getSharedPreferences("com.ixtavo.gatesolutions.app.SHARED_PREFS", Context.MODE_PRIVATE).edit();
            // The name and password are stored exactly as typed.
            editor.putString("CURRENT_USER_NAME", name);
            editor.putString("CURRENT_USER_PASS", pass);
            editor.apply();
        }

        GateSolutions.goToActivity(this, Splash.checkForEvent(localServer, gateSolutions.getHasNet()) ? EntryActivity.class : LoadNewEvent.class);
        finish();
    }
}
