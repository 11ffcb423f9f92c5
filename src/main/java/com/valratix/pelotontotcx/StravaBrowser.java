/*
 * Hosts a WebView on the Strava dashboard, watches each finished page to detect sign-in, send the
 * user on to the link passed in by the launching intent, and keep navigation inside Strava pages.
 * It hides some page elements, shows a home button and a help text, and shows an export button on
 * activity, segment and route pages. Tapping export passes the page URL, a file-safe page title
 * and the WebView's cookie to StravaActivity. A banner ad is loaded once the ads SDK reports it
 * has initialized, and page loads, errors and button taps are logged as analytics events.
 */
package com.valratix.pelotontotcx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * State is shared between the WebViewClient callbacks and the click handlers: onPageFinished
 * writes webTitle and logged, onReceivedError and onPageStarted set and clear errorOccurred, and
 * shareGPX reads webTitle.
 */
public class StravaBrowser extends AppCompatActivity implements View.OnClickListener{

    /**
     * Title of the last finished page; shareGPX cleans it in place before it is sent as the
     * "webtitle" extra.
     */
    String webTitle;
    /**
     * Target page from the launching intent's "url" extra, opened once after sign-in is detected.
     */
    String stravalink;
    /**
     * Stays false until the first dashboard page finishes, so the one-time redirect to stravalink
     * happens on that load only.
     */
    boolean logged;
    Intent myIntent;
    /**
     * System display height in pixels, captured when sign-in is first detected.
     */
    Integer ScreenHeight;
    /**
     * Set by onReceivedError and cleared by onPageStarted, so onPageFinished sees only errors from
     * the load that just ended.
     */
    boolean errorOccurred = false;
    private ImageButton btgpx;
    private ImageButton bthome;
    LinearLayout ad_extra;
    private LinearLayout botons;
    private TextView helptext;
    private ProgressBar spinner;
    private WebView mWebView;
    private AdView mAdView;
    String activityId;
    private FirebaseAnalytics mFirebaseAnalytics;

    private UnifiedNativeAd nativeAd;

    /**
     * Created in onCreate, sized and loaded in loadBanner, and paused, resumed and destroyed with
     * the activity lifecycle.
     */
    private AdView adView;
    private static final String ADMOB_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
    private FrameLayout adContainerView;

    /**
     * Sets up ads first, then views, WebView settings, the first load and the client that drives
     * all later navigation.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so shareGPX has a non-null title to clean even before any page has
        // finished.
        webTitle="";
        activityId="";
        setContentView(R.layout.activity_strava_browser);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //AdMob Banner

        adContainerView = findViewById(R.id.ad_view_container);
        // Initiate a generic adView
        adView = new AdView(this);
        // The ad unit has to be set before loadAd is called in loadBanner.
        adView.setAdUnitId(ADMOB_AD_UNIT_ID);
        adContainerView.addView(adView);
        // The banner is requested only inside this callback, after each adapter's status has been
        // logged, so no ad is loaded before the SDK is ready.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d("MyApp", String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }
                // Start loading ads here...
                loadBanner();
            }
        });


        this.mWebView = findViewById(R.id.activity_main_webview);
        this.spinner = findViewById(R.id.progressBar1);
        this.btgpx = findViewById(R.id.bgpx);
        this.bthome = findViewById(R.id.bhome);
        // The export button starts hidden; onPageFinished shows it only on activity, segment and
        // route pages.
        findViewById(R.id.bgpx).setVisibility(View.GONE);

        this.helptext = findViewById(R.id.helptext);

        findViewById(R.id.bgpx).setOnClickListener(this);
        findViewById(R.id.bhome).setOnClickListener(this);

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is needed for the javascript: URLs that onPageFinished uses to hide page
        // elements.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setUserAgentString("Peloton to TCX app");

        Intent incomingIntent = getIntent();
        stravalink = incomingIntent.getStringExtra("url");

        logged=false;
        // When the target is not the dashboard, images stay off during sign-in and are turned back
        // on when sign-in is detected. Example: for an activity URL, the dashboard loads without
        // images, then images are enabled and the activity is loaded.
        if(!stravalink.equals("https://www.strava.com/dashboard?feed_type=my_activity")) {
            this.mWebView.getSettings().setLoadsImagesAutomatically(false);
        }
        // Loading the dashboard first lets onPageFinished detect sign-in by seeing a dashboard URL
        // finish.
        this.mWebView.loadUrl("https://www.strava.com/dashboard?feed_type=my_activity");

        this.mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!isOnline()) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT);
                    toast.show();
                    mWebView.stopLoading();
                }
                // Returning false lets the WebView load every URL itself; when offline, only a
                // toast is shown and the load is stopped.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new load shows the spinner and hides both buttons until onPageFinished
                // decides which ones this page gets.
                findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                findViewById(R.id.bgpx).setVisibility(View.GONE);
                findViewById(R.id.bhome).setVisibility(View.GONE);
                errorOccurred = false;
                if (!isOnline()) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT);
                    toast.show();
                    mWebView.stopLoading();
                }
            }

            public void onPageFinished(WebView view, String url) {

                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                findViewById(R.id.activity_main_webview).setVisibility(View.VISIBLE);

                // obtain the current url
                String homeUrl = mWebView.getUrl();

                // Saved so a later export tap can use the page title as a file name.
                webTitle=mWebView.getTitle();

                //firebaseAnalytics
                Bundle bundle = new Bundle();
                bundle.putString("url", homeUrl);
                mFirebaseAnalytics.logEvent("pl_in_br_finish", bundle);

                //checks internet connection
                if (!isOnline()) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT);
                    toast.show();
                    // Offline, the home button is shown so the user can retry the dashboard.
                    findViewById(R.id.bhome).setVisibility(View.VISIBLE);
                    mWebView.stopLoading();
                } else {
                    //hides the Strava smart banner
                    mWebView.loadUrl("javascript:(function() { document.getElementsByClassName('container smartbanner-content pt-md pb-md affix-top')[0].style.display='none'; })()");
                    //hide Strava menu buttons
                    mWebView.loadUrl("javascript:(function() { document.getElementsByClassName('btn btn-default btn-mobile-menu')[0].style.display='none'; })()");
                    // Each script hides the first element carrying those classes; if no element
                    // matches, the script fails inside the page and the app carries on.
                    mWebView.loadUrl("javascript:(function() { document.getElementsByClassName('btn btn-icon btn-icon-right dropdown-toggle btn-white')[0].style.display='none'; })()");

                    //Checks whenever login done and if so, redirects to stravalink
                    if (homeUrl.contains("https://www.strava.com/dashboard") && !logged) {
                        logged=true;
                        mWebView.getSettings().setLoadsImagesAutomatically(true); //now images loaded again as first loaded strava homepage
                        ScreenHeight = getScreenHeight();
                        if(!stravalink.equals("https://www.strava.com/dashboard?feed_type=my_activity")) {
                            mWebView.loadUrl(stravalink);
                            // the link replaces this page: the dashboard checks below would undo it
                            return;
                        }

                    }

                    //keeps the dashboard on the user's own activity feed
                    if (homeUrl.contains("https://www.strava.com/dashboard") && !homeUrl.contains("feed_type=my_activity")) {
                        mWebView.loadUrl("https://www.strava.com/dashboard?feed_type=my_activity");
                    }

                    //show home button inside strava
                    if (homeUrl.contains("https://www.strava.com") && (!(homeUrl.contains("https://www.strava.com/login")))&& (!(homeUrl.contains("accounts.google.com")))) {
                        findViewById(R.id.bhome).setVisibility(View.VISIBLE);
                    }

                    // Segment search and new-route pages get only the help text; other activity,
                    // segment and route pages also get the export button.
                    if (homeUrl.contains("https://www.strava.com/activities/") || homeUrl.contains("https://www.strava.com/segments/") || homeUrl.contains("https://www.strava.com/routes/")){
                        if (homeUrl.contains("https://www.strava.com/segments/search") || homeUrl.contains("https://www.strava.com/routes/new")){
                            helpmessage(homeUrl);
                            findViewById(R.id.helptext).setVisibility(View.VISIBLE);
                        }else{
                            findViewById(R.id.bgpx).setVisibility(View.VISIBLE);
                            helpmessage(homeUrl);
                            findViewById(R.id.helptext).setVisibility(View.VISIBLE);
                        }
                    } else{
                            helpmessage(homeUrl);
                            findViewById(R.id.helptext).setVisibility(View.VISIBLE);
                    }

                    //send app links and store pages back to the dashboard
                    if (homeUrl.contains("strava://")) {
                        mWebView.loadUrl("https://www.strava.com/dashboard?feed_type=my_activity");
                    }
                    if (homeUrl.contains("https://www.strava.com/mobile")) {
                        mWebView.loadUrl("https://www.strava.com/dashboard?feed_type=my_activity");
                    }
                    if (homeUrl.contains("https://play.google.com")) {
                        mWebView.loadUrl("https://www.strava.com/dashboard?feed_type=my_activity");
                    }

                    //avoids error page
                    if (errorOccurred){
                        mWebView.loadUrl("https://www.strava.com/dashboard?feed_type=my_activity"); //go back to home page if failure
                    }

                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors also end the spinner, since the page may never finish normally.
                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                findViewById(R.id.activity_main_webview).setVisibility(View.VISIBLE);

                //errors other than connection-related ones go back to the dashboard and are reported; the rest are treated as no internet
                if (isOnline() && (errorCode != ERROR_TIMEOUT) && (errorCode != ERROR_FAILED_SSL_HANDSHAKE) && (errorCode != ERROR_CONNECT) && (errorCode != ERROR_HOST_LOOKUP)) { //ERROR_HOST_LOOKUP -2, ERROR_CONNECT -6, ERROR_TIMEOUT -8, ERROR_FAILED_SSL_HANDSHAKE -11
                    // The URL is read before the dashboard load starts, so the event records the
                    // page that failed.
                    String homeUrl = mWebView.getUrl();
                    Bundle bundle = new Bundle();
                    mWebView.loadUrl("https://www.strava.com/dashboard?feed_type=my_activity");
                    bundle.putString("url", homeUrl);
                    bundle.putString("error", String.valueOf(errorCode));
                    bundle.putString("description", description);
                    //firebaseAnalytics
                    mFirebaseAnalytics.logEvent("pl_in_br_er", bundle);
                } else {

                    Toast toast = Toast.makeText(getApplicationContext(), R.string.nointernet, Toast.LENGTH_SHORT);
                    toast.show();

                    // Connection-type errors, or any error while offline, log a separate event and
                    // stop loading instead of redirecting.
                    String homeUrl = mWebView.getUrl();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", homeUrl);
                    bundle.putString("error", String.valueOf(errorCode));
                    bundle.putString("description", description);
                    //firebaseAnalytics
                    mFirebaseAnalytics.logEvent("pl_in_br_ni", bundle);

                    mWebView.stopLoading();
                }
                // Set in both branches; onPageFinished acts on it only when online.
                errorOccurred=true;
            }


        });

    }

    @Override
    public void onClick(View view) {
        Bundle bundle =new Bundle();
        switch(view.getId()) {
            case R.id.bgpx:
                String url = mWebView.getUrl();
                bundle.putString("url", url);
                mFirebaseAnalytics.logEvent("pl_in_bt2_tcx", bundle);
                // If permission is missing, it is requested and a toast is shown; export runs only
                // on a tap made while permission is already granted.
                if (isStoragePermissionGranted()) {
                    shareGPX(url);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.storagegranted, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.bhome:
                String dashboardUrl = "https://www.strava.com/dashboard?feed_type=my_activity";
                bundle.putString("url", dashboardUrl);
                mFirebaseAnalytics.logEvent("pl_in_bt2_dash", bundle);
                // The home button always opens the user's own activity feed on the dashboard.
                mWebView.loadUrl(dashboardUrl);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when no page is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only activity, segment and route URLs are exported; any other page shows a toast asking the
     * user to open one.
     */
    private void shareGPX(String url) {
        if ((url.contains("https://www.strava.com/activities/")) || (url.contains("https://www.strava.com/segments/")) || (url.contains("https://www.strava.com/routes/"))) {

            // Example: "Morning Ride: 10/5" becomes "Morning Ride- 10-5".
            webTitle = webTitle.replaceAll("[;\\/:*?\"<>|&']", "-");  //replaces characters not allowed in file names
            // Keeps letters, digits, punctuation and separators, so symbols such as "+" or an
            // emoji are dropped: "Ride 🚴 +5" becomes "Ride  5". Running both passes again on a
            // cleaned title changes nothing.
            webTitle = webTitle.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}]", "");  //removes odd characters

            if (url.contains("https://www.strava.com/activities/")) {
                callactivity(url, "StravaActivity", "browser");
            }

            if (url.contains("https://www.strava.com/segments/")) {
                callactivity(url, "StravaSegment", "browser");
            }

            if (url.contains("https://www.strava.com/routes/")) {
                callactivity(url, "StravaRoute", "browser");
            }

        } else {
            Toast.makeText(getApplicationContext(), R.string.openactivitybrowser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each named source type builds the same intent for StravaActivity and differs only in the
     * "sourcetype" value; shareGPX passes only the first three types.
     */
    private void callactivity(String source, String sourcetype, String launched) {

        switch(sourcetype) {
            case "StravaActivity":
                myIntent = new Intent(this, StravaActivity.class);
                myIntent.putExtra("source", source);  //send url
                myIntent.putExtra("sourcetype", sourcetype);
                myIntent.putExtra("launched", launched);
                myIntent.putExtra("webtitle", webTitle);
                // The WebView's cookie for this URL carries the signed-in session to
                // StravaActivity.
                myIntent.putExtra("cookie", CookieManager.getInstance().getCookie(source)); //get Cookie
                startActivity(myIntent);
                break;
            case "StravaSegment":
                myIntent = new Intent(this, StravaActivity.class);
                myIntent.putExtra("source", source);  //send url
                myIntent.putExtra("sourcetype", sourcetype);
                myIntent.putExtra("launched", launched);
                myIntent.putExtra("webtitle", webTitle);
                myIntent.putExtra("cookie", CookieManager.getInstance().getCookie(source)); //get Cookie
                startActivity(myIntent);
                break;
            case "StravaRoute":
                myIntent = new Intent(this, StravaActivity.class);
                myIntent.putExtra("source", source);  //send url
                myIntent.putExtra("sourcetype", sourcetype);
                myIntent.putExtra("launched", launched);
                myIntent.putExtra("webtitle", webTitle);
                myIntent.putExtra("cookie", CookieManager.getInstance().getCookie(source)); //get Cookie
                startActivity(myIntent);
                break;
            case "StravaDeepLink":
                myIntent = new Intent(this, StravaActivity.class);
                myIntent.putExtra("source", source);  //send url
                myIntent.putExtra("sourcetype", sourcetype);
                myIntent.putExtra("launched", launched);
                myIntent.putExtra("webtitle", webTitle);
                myIntent.putExtra("cookie", CookieManager.getInstance().getCookie(source)); //get Cookie
                startActivity(myIntent);
                break;
            default:
                // Any other source type starts nothing and shows a toast.
                Toast.makeText(getApplicationContext(), R.string.receivedincorrect, Toast.LENGTH_SHORT).show();
                break;
        }



    }

    /**
     * Order matters: login, Facebook and Google URLs are checked first, so a store URL containing
     * "google" also gets the sign-in message.
     */
    private void helpmessage(String url) {
        if ((url.contains("https://www.strava.com/login"))||(url.contains("facebook"))||(url.contains("google"))) {
            helptext.setText(R.string.helpmessage1);
        } else if (url.contains("https://www.strava.com/activities/")) {
            // A single space blanks the help text on activity pages while the view stays visible.
            helptext.setText(" ");

        } else {
            helptext.setText(R.string.helpmessage2);
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network counts as offline; a network that is still connecting counts as
        // online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                // Request code 1; the result is not awaited, so this call returns false
                // immediately.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;

            }
        } else { //permission is automatically granted on sdk<23 upon installation

            return true;
        }
    }

    public static int getScreenHeight() {
        // Uses system resources, so the value is the display's height, not the activity window's.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        // The ad is paused before the activity pauses and resumed after it resumes, wrapping the
        // activity's own lifecycle calls.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Runs from the SDK initialization callback; the size must be set on adView before loadAd.
     */
    private void loadBanner() {

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Get the adaptive ad size.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        // Pass height of the ad view to a fixed value
        ViewGroup.LayoutParams params = adView.getLayoutParams();
        // Fixing the height to the ad's pixel height makes the container reserve the banner's
        // space.
        params.height = adSize.getHeightInPixels(this);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The ad width is in density-independent pixels. Example: 1080 px at density 2.75 gives
        // 392.7, truncated to 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    void googlewarningmessage() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "youtubeinstructions");
        // The event is logged on every call, but the dialog is shown only once.
        mFirebaseAnalytics.logEvent("pl_in_logingoogle", bundle);

        //to show this Alert dialog only on first login
        SharedPreferences preferencesLogGo = getSharedPreferences("localPreferences", MODE_PRIVATE);
        boolean isLoginGoogle = preferencesLogGo.getBoolean("isLoginGoogle", true); //returns true if "isLoginGoogle" not exist
        if (isLoginGoogle) {

            SharedPreferences.Editor e = preferencesLogGo.edit();
            // The flag is cleared before the dialog appears, so even a dismissed dialog is not
            // shown again.
            e.putBoolean("isLoginGoogle", false);
            e.apply();
            new AlertDialog.Builder(this)
                    .setTitle("Log in")
                    .setMessage(R.string.googlewarning)
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    })
                    .show();
        }
    }
}
