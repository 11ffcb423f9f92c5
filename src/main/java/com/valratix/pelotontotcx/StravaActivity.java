/*
 * Takes an activity page link from the launching intent, downloads its original export with the
 * passed cookie through the system DownloadManager, rewrites the text into a tidier TCX file and
 * caches it for the buttons to share or upload. onCreate reads the intent extras and, unless the
 * link type is IncorrectLink, shows a blocking progress dialog and calls downloadTCXroute, which
 * registers onCompleteRoute before enqueueing the request. On completion onCompleteRoute calls
 * readfileandsavetocacheRoute, which fills ContentTCX, renames file_name, writes the cache copy
 * and sets Dataget; then a background thread dismisses the dialog. The Relive and web buttons
 * refuse to act until Dataget is true, and every button rebuilds the cache path from file_name at
 * click time. Native ads and analytics events run alongside without touching this data path.
 */
package com.valratix.pelotontotcx;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vorlonsoft.android.rate.AppRate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StravaActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Name of the cached copy under cacheDir/docs; it starts as data.tcx and is replaced by an
     * id-based name once the download is processed, so a click before that points at data.tcx.
     */
    String file_name = "data.tcx";
    /**
     * Name used only for copies written to public storage; callGarminConnect and the save dialog
     * overwrite it right before each save.
     */
    String file_name_user = "data.tcx";
    static final String FOLDER_NAME = "docs";
    static final String AUTHORITIES_NAME = "{applicationId}.fileprovider";
    String title;
    Boolean openamazfit = false;
    Boolean openmovescount = false;
    Boolean openpolarflow = false;
    String longlink;
    String webtitle;
    String deeplink;
    Thread deep;
    String textdebug;


    //Variable StringBuilder
    StringBuilder builder = new StringBuilder();
    /**
     * ContentTCX keeps the literal "Empty" until a download has been read, and that text is what
     * the save paths would write if called earlier.
     */
    String text = "Empty";
    String ContentTCX = "Empty";
    StringBuilder TCXinfo = new StringBuilder();

    /**
     * Gate for the Relive and web buttons: true only after readfileandsavetocacheRoute finished
     * without an exception.
     */
    Boolean Dataget = false;

    Double stravadistance;
    Double stravamaxelevation = 0.0;
    Double stravaminelevation = 99999.0;
    Double stravaelevationpos = 0.0;
    Double stravaelevationneg = 0.0;



    Double alcadapuntnum;
    Double alcadapuntnumant = 0.0;
    String stravalink;
    String origin;
    /**
     * Path segment cut from the link in downloadTCXroute; reused for the temporary download name,
     * the cache file name, default titles and the external_id extra.
     */
    String Identificador;
    /**
     * Absolute path of the temporary download in the public Downloads folder; the completion
     * receiver reads from exactly this path.
     */
    String actualfilepath = "";
    /**
     * Default name offered by the upload dialog; null until the downloaded file has been
     * processed.
     */
    String TCXtitle;

    private EditText et1;
    private TextView tv1;
    private TextView par1;
    private ImageButton ibrelive;
    private ImageButton ibweb;

    LinearLayout ad_extra;

    String posts = "";

    /**
     * Compared with the literal "IncorrectLink" in onCreate; any other value starts the download.
     */
    String typeoflink;
    /**
     * Session cookie from the launcher, sent as the Cookie header of the export request.
     */
    String cookie;
    /**
     * Stays null if progressBarInitialize fails, which the dismiss thread in onCompleteRoute
     * tolerates only through its catch.
     */
    ProgressDialog progressDialog;

    Integer ScreenHeight;


    private static final String ADMOB_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
    private NativeAd nativeAd;

    private FirebaseAnalytics mFirebaseAnalytics;

    private AdView mAdView;
    private WebView webview;
    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strava);

        ScreenHeight = getScreenHeight();



        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // refreshAd calls MobileAds.initialize again and then requests a native ad that fills the
        // template view once loaded.
        refreshAd();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Permissions
        isStoragePermissionGranted();

        // elements de la UI
        et1 = findViewById(R.id.et1);
        tv1 = findViewById(R.id.tv1);
        par1 = findViewById(R.id.parametre);

        ibrelive = findViewById(R.id.ibrelive);
        ibweb = findViewById(R.id.ibweb);
        webview = findViewById(R.id.webView);
        tv1.setText(R.string.version);

        findViewById(R.id.ibrelive).setOnClickListener(this);
        findViewById(R.id.ibupload).setOnClickListener(this);
        findViewById(R.id.ibweb).setOnClickListener(this);


        // All extras come from the launching intent; typeoflink and webtitle are dereferenced with
        // no null check, so the launcher must supply sourcetype and webtitle.
        et1.setText(getIntent().getStringExtra("source"));
        stravalink = getIntent().getStringExtra("source");
        origin = getIntent().getStringExtra("launched");
        webtitle = getIntent().getStringExtra("webtitle");
        typeoflink = getIntent().getStringExtra("sourcetype");
        cookie = getIntent().getStringExtra("cookie");

        // s'ha d'amagar el link
        et1.setVisibility(View.GONE);

        // Only a link of another type starts the progress dialog and the download; the dialog must
        // exist before the download completes so the receiver can dismiss it.
        if (!typeoflink.equals("IncorrectLink")) {
            tv1.setText(R.string.wait);
            progressBarInitialize();
            downloadTCXroute();
            // Rating prompt waits 24*60*60*1000 = 86,400,000 ms (one day) and a launch count of 3;
            // showRateDialogIfMeetsConditions shows it only when the library's conditions hold.
            AppRate.with(this)
                    .setTimeToWait(24*60*60*1000, (short)0)
                    .setLaunchTimes((byte)3)
                    .monitor();
            // Monitor launch times and interval from installation //
            AppRate.showRateDialogIfMeetsConditions(this);
        } else {
            // Nothing is downloaded here, so Dataget stays false and the Relive and web buttons
            // only report that a download is needed.
            Toast toast=Toast.makeText(getApplicationContext(), R.string.linkincorrect,Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void refreshAd() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        // Registers the listed ids as test devices for every later ad request in this process.
        List testDeviceIds = Arrays.asList("YOUR_TEST_DEVICE_ID");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        AdLoader.Builder builder = new AdLoader.Builder(this, ADMOB_AD_UNIT_ID);
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

            // OnLoadedListener implementation.
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // Keeps a reference so onDestroy can destroy the loaded ad.
                StravaActivity.this.nativeAd = nativeAd;
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                TemplateView template = findViewById(R.id.my_template);
                template.setStyles(styles);
                template.setNativeAd(nativeAd);
            }
        });

        AdLoader adLoader = builder.build();


        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onDestroy() {
        // Releases the native ad, then drops the download receiver; the catch covers the case
        // where onCompleteRoute already unregistered itself.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        try {
            unregisterReceiver(onCompleteRoute);
        } catch (IllegalArgumentException e) {
            // already unregistered after the download completed, or never registered
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        // Same cacheDir/docs/file_name path that saveFiletoCache writes, so the buttons read the
        // file produced after the download.
        File downloadDir = new File(getCacheDir(), FOLDER_NAME);
        File cachedFile = new File(downloadDir, file_name);

        switch (view.getId()) {
            case R.id.ibrelive:
                if (Dataget){
                    Toast toast=Toast.makeText(getApplicationContext(), "Relive CC",Toast.LENGTH_SHORT);
                    toast.show();
                    openRelive(cachedFile);
                } else {
                    Toast toast=Toast.makeText(getApplicationContext(), R.string.mustdownload,Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            case R.id.ibupload:
                Toast toastupn=Toast.makeText(getApplicationContext(), "Relive CC auto",Toast.LENGTH_SHORT);
                toastupn.show();
                // Opens the naming dialog, whose OK button starts ReliveActivity with this cached
                // file's path.
                enterFileNameandRelive(cachedFile);
                break;
            case R.id.ibweb:
                if (Dataget){
                    Toast toast=Toast.makeText(getApplicationContext(), "Garmin Connect Web",Toast.LENGTH_SHORT);
                    toast.show();
                    // Writes ContentTCX to public Downloads and opens the import page; the status
                    // text is set after both calls return.
                    callGarminConnect();
                    tv1.setText(R.string.filedownloadgpxdata);
                } else {
                    Toast toast=Toast.makeText(getApplicationContext(), R.string.mustdownload,Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
        }
    }

    private void downloadTCXroute() {
        webview = findViewById(R.id.webView);
        // Setting any WebViewClient makes navigation stay inside this WebView instead of handing
        // the URL to a browser.
        webview.setWebViewClient(new CustomWebViewClient());
        // this will load the url of the website
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // The page is loaded with JavaScript and DOM storage on and a fixed mobile browser
        // user-agent string.
        webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36");

        String[] enllac = stravalink.split("\\?");
        webview.loadUrl(enllac[0]);


        String exportlink = enllac[0] + "/export_original";
        // With the example above, splitting ".../activities/123/export_original" on "/" gives
        // "https:", "", "host", "activities", "123", "export_original", so index 4 is "123"; a
        // link with fewer path segments throws here.
        String[] stringoriginal = exportlink.split("/");

        // Create request for android download manager
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(exportlink));
        request.allowScanningByMediaScanner();
        // Forwards the session cookie so the export request is made with the same login as the
        // launcher.
        request.addRequestHeader("Cookie",cookie);
        // Saves to Downloads/<id>.tmp, the same path stored in actualfilepath for the receiver to
        // read.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, stringoriginal[4] + ".tmp");
        Identificador = stringoriginal[4];
        actualfilepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"  + stringoriginal[4] +".tmp";

        // Registered before enqueue so a fast completion broadcast is not missed.
        registerReceiver(onCompleteRoute, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        try {
            // Blocks the main thread for one second before the old file is removed and the request
            // queued.
            TimeUnit.SECONDS.sleep(1);
        } catch (Exception ex) {
            // could not sleep
        }

        File fileTmp = new File(actualfilepath);
        try {
            // Removes a leftover temporary file from an earlier run so the file read on completion
            // is the new download.
            fileTmp.delete();
        } catch (Exception ex) {
            // ya estaba eliminado
        }
        downloadManager.enqueue(request);
    }

    BroadcastReceiver onCompleteRoute = new BroadcastReceiver() {
        // Fires on a download-complete broadcast; it reads whatever is at actualfilepath and
        // unregisters itself, so only the first completion is handled.
        public void onReceive(Context ctxt, Intent intent) {

            // read the downloaded file and save it to the cache

            File gpxfile = new File(actualfilepath);

            readfileandsavetocacheRoute(gpxfile);
            unregisterReceiver(onCompleteRoute);
            // A thread off the main thread waits in three-second steps, up to nine seconds, for
            // the dialog to be showing, then dismisses it; dismiss() hands that to the main
            // thread. If progressBarInitialize failed and progressDialog is null, the resulting
            // exception is swallowed by the catch below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        } else {
                            TimeUnit.SECONDS.sleep(3);
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            } else {
                                TimeUnit.SECONDS.sleep(3);
                                progressDialog.dismiss();
                            }
                        }

                    } catch (Exception ex) {
                        // could not sleep
                    }
                }
            }).start();
        }
    };


    /**
     * Overwrites destinationFile with body; on IOException only a toast is shown and the caller
     * carries on.
     */
    private void saveFile(String body, File destinationFile) {
        try {
            FileWriter writer = new FileWriter(destinationFile);
            writer.write(body);
            writer.flush();
            writer.close();

        } catch (IOException e) {
            Toast toast=Toast.makeText(getApplicationContext(), R.string.errorsaving,Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Writes body to public Downloads under file_name_user; when permission is missing the request
     * dialog is shown and nothing is saved on this call.
     */
    private void saveFileToDownloads(Context context, String body) {
        if (isStoragePermissionGranted()) {

            //FIREBASE firment accio
            Bundle bundle = new Bundle();
            bundle.putString("action", "DOWNLOAD");
            bundle.putString("version", getString(R.string.version));
            mFirebaseAnalytics.logEvent("pl_in_bt3_download", bundle);
            //END FIREBASE firment accio

            File fileToSave = getFileDownload(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name_user);
            saveFile(body, fileToSave);

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            // Registers the written file with the system Downloads list as application/tcx+xml,
            // visible to the media scanner and with a completion notification.
            downloadManager.addCompletedDownload(fileToSave.getName(), fileToSave.getName(), true,
                    "application/tcx+xml",
                    fileToSave.getAbsolutePath(),
                    fileToSave.length(),
                    true);
        }
    }

    private File getFileDownload(File folder, String filename) {
        return new File(folder, filename);
    }

    /**
     * Only forwards onPageStarted; its effect is that the page stays in the embedded WebView.
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view,url,favicon);
        }
    }

    private void callGarminConnect () {
        // file_name_user names the file in the public Downloads folder; file_name stays the
        // cached file's, which the Relive and upload buttons read.
        file_name_user = "PelotontoTCX-" + Identificador + ".tcx";
        // openGarminConnectImport still runs even if saveFileToDownloads skipped the write for
        // lack of permission.
        saveFileToDownloads(this, ContentTCX);
        openGarminConnectImport();
    }

    /**
     * Asks for a file name, then writes ContentTCX into a tcxdata folder; ".tcx" is appended to
     * whatever is typed, so an empty entry gives ".tcx".
     */
    private void enterFileNameandSave () {
        //crear una dialog amb un texbox
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        builder.setTitle(R.string.enterfilename); //# Set your dialog title
        builder.setView(edittext);

        // Default name is "PelotontoTCX-" plus the id when the page title is empty, otherwise the
        // page title.
        if (webtitle.equals("")) {
            edittext.setText("PelotontoTCX-" + Identificador);
        } else {
            edittext.setText(webtitle);
        }

        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Funcition when pressed (Save)
                String enteredName = edittext.getText().toString();
                file_name_user = enteredName + ".tcx";
                saveFileTotcxdata(StravaActivity.this,ContentTCX);

                // The message differs by SDK because saveFileTotcxdata picks a different folder on
                // Android 10 (Q) and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Toast toast=Toast.makeText(getApplicationContext(), R.string.filedownloadgpxdata,Toast.LENGTH_SHORT);
                    toast.show();
                    tv1.setText(R.string.filedownloadgpxdata);
                } else {
                    Toast toast=Toast.makeText(getApplicationContext(), R.string.filegpxdata,Toast.LENGTH_SHORT);
                    toast.show();
                    tv1.setText(R.string.filegpxdata);
                }


            }
        });


        // Cancel saves nothing and leaves file_name_user unchanged.
        builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Funcition when pressed (Cancel)
                Toast toast=Toast.makeText(getApplicationContext(), R.string.downloadcanceled,Toast.LENGTH_SHORT);
                toast.show();
                tv1.setText(R.string.downloadcanceled);
            }
        });



        builder.show();
    }

    /**
     * Picks Downloads/tcxdata on Android 10 and later and external storage root/tcxdata below
     * that, creates it if needed, writes the file, registers it and opens the import page.
     */
    private void saveFileTotcxdata(Context context, String body) {
        if (isStoragePermissionGranted()) {

            //FIREBASE firment accio
            Bundle bundle = new Bundle();
            bundle.putString("action", "TCXDATA");
            bundle.putString("version", getString(R.string.version));
            mFirebaseAnalytics.logEvent("pl_in_bt3_tcxdata", bundle);
            //END FIREBASE firment accio

            File directory;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tcxdata");
            } else{
                directory = new File(Environment.getExternalStorageDirectory(), "tcxdata");
            }

            if (!directory.exists()) {
                directory.mkdirs();
            }
            // Checked again after mkdirs so a folder that could not be created shows the error
            // toast instead of a failed write.
            if (!directory.exists()) {
                Toast toast=Toast.makeText(getApplicationContext(), R.string.errorsaving,Toast.LENGTH_SHORT);
                toast.show();
            } else {
                File fileToSave = getFileDownload(directory, file_name_user);
                saveFile(body, fileToSave);

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.addCompletedDownload(fileToSave.getName(), fileToSave.getName(), true,
                        "application/tcx+xml",
                        fileToSave.getAbsolutePath(),
                        fileToSave.length(),
                        true);

                // Opened only when the folder exists, after the file has been written and
                // registered.
                openGarminConnectImport();
            }


        }
    }

    /**
     * Hands the cached file to the app pinned by setPackage through a content URI, logging an
     * analytics event first.
     */
    private void openRelive(File fileRelive) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "ACTION_VIEW");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("pl_in_bt3_relive", bundle);


        // This authority string must match the FileProvider declared for the app, and the file
        // must sit under a path that provider exposes, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, "com.valratix.pelotontotcx.fileprovider", fileRelive);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri,"application/tcx+xml");
        // Lets the receiving app read the cache file through the URI without any storage
        // permission.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Pinning the package means startActivity throws ActivityNotFoundException when that app
        // is absent, which leads to the install prompt.
        intent.setPackage("cc.relive.reliveapp");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.installrelive, Toast.LENGTH_SHORT);
            toast.show();
            messageMustInstallRelive();
        }
    }

    /**
     * Returns folder/docs/filename, creating the docs folder first; it does not create the file
     * itself.
     */
    private File getFile (File folder, String filename) {
        File downloadDir = new File(folder, FOLDER_NAME);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        return new File(downloadDir, filename);
    }

    private void saveFiletoCache(Context context, String body) {
        // The app's own cache needs no storage permission.
        saveFile(body, getFile(context.getCacheDir(), file_name));
    }

    /**
     * Returns true only when write permission is already held or the SDK is below 23; otherwise it
     * starts the request (code 1) and returns false right away, so callers skip their work on this
     * call.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }



    /**
     * Case-insensitive substring test with null treated as empty: contains(null, "") is true and
     * contains("ABC", "b") is true.
     */
    private boolean contains(String text, String subtext) {

        // null es tracta com a text buit
        if(subtext==null) subtext="";
        if(text==null) text="";

        return text.toLowerCase().contains(subtext.toLowerCase());

    }

    /**
     * Non-cancelable dialog titled with webtitle; any exception is swallowed and progressDialog
     * keeps its previous value.
     */
    private void progressBarInitialize() {
        try {
            this.progressDialog = ProgressDialog.show(this, webtitle, getResources().getString(R.string.getting));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);

        } catch (java.lang.Exception e) {
        }

    }

    /**
     * Reads the system display metrics, so the height in pixels is available without an activity
     * context.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }


    /**
     * Reads the downloaded file, cleans the text, stores it as ContentTCX and in the cache, and
     * updates the status text; any exception leaves Dataget false.
     */
    public void readfileandsavetocacheRoute(File gpxfile){
        StringBuilder text = new StringBuilder();

        try{
            Toast toast=Toast.makeText(getApplicationContext(), "Reading file",Toast.LENGTH_SHORT);
            toast.show();
            BufferedReader br = new BufferedReader(new FileReader(gpxfile));
            String line;

            // Each line gets a trailing '\n', so the rebuilt text always ends with a newline, even
            // if the file did not.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();

            // Set before the rewrites; if a later step throws, the catch resets it to false.
            Dataget = true;
            //FIREBASE firment accio
            Bundle bundle = new Bundle();
            bundle.putString("action", "OKTCXROUTE");
            bundle.putString("version", getString(R.string.version));
            bundle.putString("url", stravalink);
            mFirebaseAnalytics.logEvent("ok_tcxfile_pl", bundle);
            mFirebaseAnalytics.logEvent("pl_in_routeok", bundle);
            //END FIREBASE firment accio


            TCXinfo = new StringBuilder();
            TCXinfo.append(String.format("%s", getResources().getString(R.string.pressrelive)));

            // Treure la indentació i els decimals .0
            ContentTCX = text.toString().replaceAll("          <", "<");

            // Plain text replace, not a regex: "<DistanceMeters>1500.0</DistanceMeters>" becomes
            // "<DistanceMeters>1500</DistanceMeters>", while "1500.05</" is left alone.
            ContentTCX = ContentTCX.replace(".0</", "</");
            // Because "." does not match a line break, only Creator elements written on a single
            // line are removed.
            ContentTCX = ContentTCX.replaceAll("<Creator><Name>.*</Name></Creator>", "");

            // Any activity marked Sport="Workout" is relabeled Sport="Other".
            ContentTCX = ContentTCX.replaceAll("Sport=\"Workout\"", "Sport=\"Other\"");

            // Passar watts, calories, cadència i pulsacions de decimals a enters
            ContentTCX = ContentTCX.replaceAll("\\.\\b[0-9]+</Watts>", "</Watts>");
            // Same rule as for Watts: a dot and its digits before the closing tag are cut, so
            // "<Calories>312.7</Calories>" becomes "<Calories>312</Calories>", truncated rather
            // than rounded.
            ContentTCX = ContentTCX.replaceAll("\\.\\b[0-9]+</Calories>", "</Calories>");
            ContentTCX = ContentTCX.replaceAll("\\.\\b[0-9]+</Cadence>", "</Cadence>");
            // Only the average heart rate value is truncated; other heart rate elements keep their
            // decimals.
            ContentTCX = ContentTCX.replaceAll("\\.\\b[0-9]+</Value></AverageHeartRateBpm>", "</Value></AverageHeartRateBpm>");


            // Renamed before saveFiletoCache so the cache copy and the path onClick builds use the
            // same id-based name.
            file_name = "Stravatotcx-" + Identificador + ".tcx";

            // Default upload name: the page title plus a suffix, or "Strava-" plus the id when the
            // title is empty.
            if (webtitle.equals("")) {
                TCXtitle = "Strava-" + Identificador + " by PelotontoTCX app";
            } else {
                TCXtitle = webtitle + " by PelotontoTCX app";
            }
            Toast toastsaving=Toast.makeText(getApplicationContext(), "Saving file",Toast.LENGTH_SHORT);
            toastsaving.show();
            // Writes the cleaned text to cacheDir/docs under the new file_name.
            saveFiletoCache(this,ContentTCX);
            Toast toastsaved=Toast.makeText(getApplicationContext(), "File saved",Toast.LENGTH_SHORT);
            toastsaved.show();
            tv1.setText(TCXinfo.toString());

            Toast toastready=Toast.makeText(getApplicationContext(), R.string.gpxfileready,Toast.LENGTH_SHORT);
            toastready.show();

        } catch(Exception ex) {
            // Any failure, from a missing file to a failed resource lookup, ends here with Dataget
            // false.
            Dataget = false;
            Toast.makeText(getApplicationContext(), R.string.errorsaving, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Logs an analytics event and opens the import web page in whatever app handles the URL,
     * showing a toast when none does.
     */
    private void openGarminConnectImport() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "ACTION_RELIVEWEB");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("pl_in_bt3_reliveweb", bundle);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://connect.garmin.com/modern/import-data"));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast toast=Toast.makeText(getApplicationContext(), R.string.installbrowser,Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Asks for an activity name prefilled with TCXtitle and, on OK, starts ReliveActivity with the
     * file path, id, entered name and type "other".
     */
    private void enterFileNameandRelive (File rawfile) {
        //crear una dialog amb un texbox
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        builder.setTitle(R.string.enterfilename); //# Set your dialog title
        builder.setView(edittext);
        edittext.setText(TCXtitle);

        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Funcition when pressed (Relive)
                String enteredName = edittext.getText().toString();


                Intent intent = new Intent(StravaActivity.this, ReliveActivity.class);
                // Passed as a path string, not a URI, so the receiving activity must be able to
                // read this app's cache directory.
                intent.putExtra("file", rawfile.toString());
                intent.putExtra("external_id", Identificador);
                intent.putExtra("name",enteredName);
                intent.putExtra("type","other");
                startActivity(intent);
                // Set after startActivity returns, while the new activity is already being
                // launched.
                tv1.setText(R.string.checkrelive);


            }
        });


        builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Funcition when pressed (Cancel)
                Toast toast=Toast.makeText(getApplicationContext(), R.string.downloadcanceled,Toast.LENGTH_SHORT);
                toast.show();
                tv1.setText(R.string.downloadcanceled);
            }
        });



        builder.show();
    }

    /**
     * The OK button sends the user to the store page for the pinned app; there is no catch if
     * nothing can open it.
     */
    void messageMustInstallRelive() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.info);
        alert.setMessage(R.string.installrelive);
        alert.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse ("https://play.google.com/store/apps/details?id=cc.relive.reliveapp")));
            }
        });
        alert.show();
    }

    /**
     * Shows a maintenance notice, then opens the file in the pinned app once OK is pressed.
     */
    void messageBugRelive(File fileRelive) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.info);
        alert.setMessage(R.string.featuremaintenance);
        alert.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openRelive(fileRelive);
            }
        });
        alert.show();
    }


}
