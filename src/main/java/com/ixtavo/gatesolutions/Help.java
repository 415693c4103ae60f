package com.ixtavo.gatesolutions;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows how to check tickets and what the menus do.
 */
public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
