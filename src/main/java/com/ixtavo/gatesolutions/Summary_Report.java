/*
 * Shows the local server's summary report as HTML in a WebView and lets the user mail it as an
 * attachment. onCreate asks the local server to build the report and loads its summaryStringView
 * text into the WebView. When the page has finished loading, the progress view is hidden and the
 * email button is shown. sendMail builds the report again with generateReport(true), has the local
 * server write it to a cached file, and starts an ACTION_SEND intent whose stream is a content URI
 * ending in the local server's fileName.
 */
package com.ixtavo.gatesolutions;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;

public class Summary_Report extends AppCompatActivity {

    WebView webView;
    ImageButton emailFab;
    RelativeLayout summaryRefresh;

    GateSolutions gateSolutions = GateSolutions.getInstance();
    LocalServer localServer = gateSolutions.getLocalServer();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary__report);

        emailFab = findViewById(R.id.summary_email_btn);
        summaryRefresh = findViewById(R.id.summary_refresh_progress);

        webView = findViewById(R.id.summary_wv);
        // A scale of 1 together with overview mode and a wide viewport opens the page zoomed out
        // to its full width; the built-in zoom controls let the user enlarge it.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setMinimumFontSize(14);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Hardware layers are used from KitKat (API 19) on, and software layers below it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // generateReport(false) fills summaryStringView. If it fails, nothing is loaded and the
        // loading image gives way to a message.
        if(localServer.generateReport(false)) {
            //*** GENERATE THE ACTUAL PAGE and pass it into memory
            webView.loadDataWithBaseURL("", localServer.summaryStringView, "text/html", "UTF-8", "");
        }else{
            Log.d("MY_DEBUG","PROBLEM GENERATING REPORT: " );
            summaryRefresh.setVisibility(View.GONE);
            Toast.makeText(this, "The summary report could not be generated", Toast.LENGTH_LONG).show();
        }

        // onPageFinished sets up the email button, so mailing is offered only once a page has
        // finished loading.
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                // hide loading image
                summaryRefresh.setVisibility(View.GONE);
                emailFab.setVisibility(View.VISIBLE);

                emailFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMail();
                    }
                });
            }
        });

    }

    /**
     * Removes every view from the window, the WebView included, before the activity finishes.
     */
    @Override
    public void finish() {
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.removeAllViews();
        super.finish();
    }


    /**
     * If building the report or writing the cached file fails, only a log line results and no mail
     * is started. startActivity is called without a chooser, so when no app can handle
     * ACTION_SEND, the exception is caught and the toast is shown.
     */
    public void sendMail(){
        // generate the report, cache it as a file and attach it to the mail intent
        boolean saveCheck = false;

        if(localServer.generateReport(true))
        {
            try {
                saveCheck = localServer.createCachedFile(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(saveCheck){
            try {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                
                String message = "Hello Administrator, please find the final summary for "+localServer.eventName+" attached. "+"It is advised that you download the attachment before viewing in order enable the styles in the CSS.";


                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"admin@mail.example,summaries@mail.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Summary Report for " + localServer.eventName);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                Log.d("MY_DEBUG","content://com.ixtavo.gatesolutions.gmailattach.provider/"+localServer.fileName);
                // The attachment URI names the cached file through the app's provider authority,
                // using the local server's fileName.
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.ixtavo.gatesolutions.gmailattach.provider/"+localServer.fileName));

                startActivity(emailIntent);

            } catch(Exception e) {
                Log.d("MY_DEBUG","sendMailERROR: "+e.getMessage());
                Toast.makeText(this, "Gmail is not available on this device.", Toast.LENGTH_SHORT).show();
            }
        }else{
            Log.d("MY_DEBUG","SAVE TO DISK FAILED");
        }

    }

}
