/*
 * Receives links from other apps and forwards them to StravaBrowser as a "url" extra, then
 * finishes. onCreate requests storage permission, binds the views and calls getlink, which reads
 * the launching intent. A VIEW intent is rebuilt into a URL and forwarded directly. A text or
 * image SEND is searched for an activity link, a segment link or an app deep link, and the chosen
 * URL is parked in the hidden et1 before it is forwarded. App deep links are prefixed with a
 * resolver address. onStart shows a privacy notice until it has been acknowledged, and analytics
 * events record which kind of intent arrived.
 */
package com.valratix.pelotontotcx;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenShare extends AppCompatActivity implements View.OnClickListener {

    private TextView tv1, par1;
    private Button bquickinstructions;
    private EditText et1;
    /**
     * getlink sets typeoflink to "StravaActivity", "StravaSegment" or "linkincorrect", and
     * deeplink holds the last app link found.
     */
    String longlink, streamlink, deeplink, typeoflink;
    Integer counter = 1;
    private WebView webView;
    private ImageButton bdownload;
    private Button byoutube;
    ProgressDialog progressDialog;
    StringBuilder builder = new StringBuilder();
    String text = "Empty";
    Integer errorcount = 0;
    Intent myIntent;
    static final int requestCode = 1;
    /**
     * Reset to false at the start of each getlink call, and set to true once an app link is found.
     */
    Boolean isdeeplink;
    private AdView mAdView;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onStart() {
        super.onStart();

        // The privacy notice shows on every start until OK is pressed. Only that button clears
        // "isFirstRun".
        SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
        // Defaults to true, so a fresh install shows the notice.
        if (settings.getBoolean("isFirstRun", true)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.privacytitle)
                    .setMessage(R.string.privacymessage)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only from the OK button, so dismissing the notice any other way
                            // leaves it to show again on the next start.
                            settings.edit().putBoolean("isFirstRun", false).commit();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The result is ignored, and onCreate continues while the system permission prompt is
        // pending.
        isStoragePermissionGranted();

        et1 = findViewById(R.id.et1);
        tv1 = findViewById(R.id.tv1);
        par1 = findViewById(R.id.parametre);

        // et1 is never shown and only carries the chosen link from parsing to forwarding.
        et1.setVisibility(View.GONE);
        typeoflink = getlink();

    }


    /**
     * Reads the launching intent's action and MIME type, starts StravaBrowser with the link it
     * works out and finishes this activity. A VIEW intent is forwarded before the SEND check. A
     * SEND intent fills et1 with the link it picks, or marks the share as "linkincorrect" and
     * shows a toast. The returned label is stored by onCreate.
     */
    private String getlink(){
        isdeeplink = false;
        String typeoflink = "linkincorrect";

        // let's find out what we are trying to do
        Bundle openParams = new Bundle();
        openParams.putString("open", "share");

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (action.equals(Intent.ACTION_VIEW)) {

            Uri data = getIntent().getData();
            URL url = null;
            String myUrl;

            try {
                url = new URL(data.getScheme(), data.getHost(), data.getPath());
                myUrl = url.toString();

                openParams.putString("url", myUrl);
                mFirebaseAnalytics.logEvent("pl_in_op_sh_dl", openParams);

                //strava app link goes through the resolver
                if (myUrl.contains("strava.app.link")) {
                    // App links are wrapped in the resolver address, and appending the URL object
                    // adds its toString, which equals myUrl.
                    myUrl = "https://links.example/cgi-bin/dl.php?dl=" + url;
                }
            } catch (MalformedURLException e) {
                //not expected to happen going straight to strava
                mFirebaseAnalytics.logEvent("pl_in_op_sh_dl_er", openParams);
                // A malformed incoming URL falls back to the site's home page.
                myUrl = "https://www.strava.com";
            }

            myIntent = new Intent(OpenShare.this, StravaBrowser.class);
            myIntent.putExtra("url", myUrl);
            startActivity(myIntent);
            finish();
        }

        if (action.equals(Intent.ACTION_SEND)) {
            if (type.startsWith("text/")) {
                typeoflink = "StravaActivity";
                mFirebaseAnalytics.logEvent("pl_in_op_sh_web", openParams);

                String receivedText = intent.getStringExtra(Intent.EXTRA_TEXT);

                if (receivedText != null) {
                    // contains() is case-insensitive.
                    if (contains(receivedText, "https://www.strava.com/activities/")) {
                        //pick the activity link out of the shared text
                        for (String item : receivedText.split("\\s+")) {
                            if (contains(item, "https://www.strava.com/activities/")) {
                                et1.setText(item);
                            }
                        }
                        typeoflink = "StravaActivity";
                    } else if (contains(receivedText, "https://www.strava.com/segments/")) {
                        //pick the segment link out of the shared text
                        String[] items = receivedText.split(" ");
                        for (String item : items) {
                            if (contains(item, "https://www.strava.com/segments/")) {
                                // The label changes only when a word matches, so a text that
                                // matches only in letter case still ends as a segment through this
                                // assignment.
                                typeoflink = "StravaSegment";
                                et1.setText(item);
                            }
                        }
                    }
                    //deep link
                    else if (receivedText.contains("strava.app.link")) {
                        typeoflink = "StravaSegment";
                        //pick the deep link out of the shared text
                        String[] items = receivedText.split(" ");
                        for (String item : items) {
                            if (contains(item, "strava.app.link")) {
                                deeplink = item;
                                isdeeplink = true;
                                // et1 holds the wrapped link, and the last matching word wins.
                                et1.setText("https://links.example/cgi-bin/dl.php?dl=" + deeplink);
                            }

                        }
                    }else {
                        typeoflink = "linkincorrect";
                        Toast.makeText(getApplicationContext(), R.string.receivedincorrect, Toast.LENGTH_SHORT).show();
                        par1.setText(R.string.receivedincorrect);
                    }
                } else {
                    typeoflink = "linkincorrect";
                }
            } else if (type.startsWith("image/")) {
                typeoflink = "StravaActivity";
                mFirebaseAnalytics.logEvent("pl_in_op_sh_app", openParams);

                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    if (intent.getExtras() != null) {
                        String message = intent.getStringExtra(Intent.EXTRA_TEXT);
                        String stravaactivityurl = "";
                        // Starts as incorrect and is raised only by a deep link or an activity
                        // link found below.
                        typeoflink = "linkincorrect";

                        // A null message makes the matcher throw, and the catch returns a single
                        // "error" entry, which matches neither test, so the share ends as
                        // incorrect.
                        List<String> result = extractUrls(message);
                        for (String url : result) {
                            if (url.contains("www.strava.com")) {
                                // Keeps the last URL that mentions the site, and only that one is
                                // checked as an activity link.
                                stravaactivityurl = url;
                            }
                            //deep link
                            if (url.contains("strava.app.link")) {
                                typeoflink = "StravaActivity";
                                deeplink = url;
                                isdeeplink = true;
                                par1.setText(R.string.pressgpx);
                                et1.setText("https://links.example/cgi-bin/dl.php?dl=" + deeplink);
                            }
                        }
                        // When a deep link was found, et1 already holds the wrapped link, so the
                        // activity-link check is skipped.
                        if (isdeeplink != Boolean.FALSE) {

                        }
                        else if (contains(stravaactivityurl, "https://www.strava.com/activities/")) {
                            //pick the activity link out of the shared text
                            String[] items = stravaactivityurl.split(" ");
                            for (String item : items) {
                                if (contains(item, "https://www.strava.com/activities/")) {
                                    typeoflink = "StravaActivity";
                                    et1.setText(item);
                                }
                            }
                        } else {
                            typeoflink = "linkincorrect";
                            Toast.makeText(getApplicationContext(), R.string.receivedincorrect, Toast.LENGTH_SHORT).show();
                            par1.setText(R.string.receivedincorrect);
                        }

                    } else {
                        typeoflink = "linkincorrect";
                        Toast.makeText(getApplicationContext(), R.string.receivedincorrect, Toast.LENGTH_SHORT).show();
                        par1.setText(R.string.receivedincorrect);
                    }
                }
                else {
                    typeoflink = "linkincorrect";
                    Toast.makeText(getApplicationContext(), R.string.receivedincorrect, Toast.LENGTH_SHORT).show();
                    par1.setText(R.string.receivedincorrect);
                }
            }
            else {
                typeoflink = "linkincorrect";
            }

            // An unrecognised share still opens StravaBrowser, on the dashboard.
            if (typeoflink == "WriteLink" || typeoflink == "linkincorrect") {
                et1.setVisibility(View.GONE);
                par1.setText(R.string.pressgpx);
                myIntent = new Intent(OpenShare.this, StravaBrowser.class);
                myIntent.putExtra("url", "https://www.strava.com/dashboard");
                startActivity(myIntent);
                finish();
            }
            else {
                et1.setVisibility(View.GONE);
                par1.setText(R.string.pressgpx);
                myIntent = new Intent(OpenShare.this, StravaBrowser.class);
                // Forwards the link that parsing left in et1.
                myIntent.putExtra("url", et1.getText().toString());
                startActivity(myIntent);
                finish();
            }
        }

        // onCreate stores this in the typeoflink field.
        return typeoflink;
    }

    private boolean isStoragePermissionGranted() {
        // Below API 23 storage permission is granted at install, so true is returned without a
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                // Asks at runtime with requestCode 1 and returns false, since the answer arrives
                // later in a callback.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Null on either side is treated as empty, and both sides are lowercased so the match ignores
     * case.
     */
    private boolean contains(String haystack, String needle) {
        haystack = haystack != null ? haystack : "";
        needle = needle != null ? needle : "";
        return haystack.toLowerCase().contains(needle.toLowerCase());
    }

    private void progressBarInitialize() {
        progressDialog = ProgressDialog.show(OpenShare.this, "Strava...", getResources().getString(R.string.getting));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    public static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<String>();

        try {
            String regex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(input);
            // find continues after the previous match, so matches never overlap.
            while (m.find()) {
                result.add(input.substring(m.start(0), m.end(0)));
            }

        } catch (Exception e) {
            result.add("error");

        }

        return result;
    }

    @Override
    public void onClick(View v) {
    }

}
