/*
 * Robolectric tests of StravaActivity. It downloads an activity's original export through
 * DownloadManager with the browser's cookie and cleans it into a TCX in its cache. Its buttons
 * then open the file in Relive, upload it, or save it to Downloads and open Garmin's import page.
 * The static helpers are shared with ReliveActivityTest: newAppStart grants storage and resets the
 * rating library, start launches the screen as StravaBrowser does, and completeDownload plays the
 * download manager by writing EXPORT and sending the completion broadcast.
 */
package com.valratix.pelotontotcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.widget.TextView;

import com.vorlonsoft.android.rate.AppRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StravaActivityTest {

    static final String ACTIVITY = "https://www.strava.com/activities/123";
    /**
     * An export before cleaning: Sport is Workout, values have decimals, lines are indented, and
     * there is a Creator block.
     */
    static final String EXPORT = String.join("\n",
            "<Activity Sport=\"Workout\">",
            "          <DistanceMeters>1234.0</DistanceMeters>",
            "          <Calories>300.5</Calories>",
            "          <AverageHeartRateBpm><Value>140.6</Value></AverageHeartRateBpm>",
            "          <MaximumHeartRateBpm><Value>170.3</Value></MaximumHeartRateBpm>",
            "            <Cadence>80.7</Cadence>",
            "<Extensions><Watts>187.42</Watts><Watts>200.0</Watts></Extensions>",
            "<Creator><Name>Peloton Bike</Name></Creator>",
            "</Activity>") + "\n";
    /**
     * The same export after cleaning. Sport becomes Other, and distance, calories, average heart
     * rate, cadence and watts lose their fraction by cutting it off (300.5 becomes 300, 140.6
     * becomes 140), while maximum heart rate keeps 170.3. Ten spaces of indent go from each line,
     * so Cadence keeps two, and the Creator line is left empty.
     */
    static final String CLEANED = String.join("\n",
            "<Activity Sport=\"Other\">",
            "<DistanceMeters>1234</DistanceMeters>",
            "<Calories>300</Calories>",
            "<AverageHeartRateBpm><Value>140</Value></AverageHeartRateBpm>",
            "<MaximumHeartRateBpm><Value>170.3</Value></MaximumHeartRateBpm>",
            "  <Cadence>80</Cadence>",
            "<Extensions><Watts>187</Watts><Watts>200</Watts></Extensions>",
            "",
            "</Activity>") + "\n";

    @Before
    public void before() throws ReflectiveOperationException {
        newAppStart();
    }

    static void newAppStart() throws ReflectiveOperationException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The rating library keeps its first context for the process; each test is a new process.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        // Clearing the static field makes the next screen build a fresh instance on this test's
        // application.
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Starts StravaActivity as StravaBrowser's GPX button does. */
    static StravaActivity start(String sourcetype, String webtitle) {
        return Host.start(StravaActivity.class, new Intent()
                .putExtra("source", ACTIVITY).putExtra("sourcetype", sourcetype).putExtra("launched", "browser")
                .putExtra("webtitle", webtitle).putExtra("cookie", "_strava4_session=abc"));
    }

    /** The download manager finishes the export: the file lands in Downloads and the broadcast goes out. */
    static void completeDownload(StravaActivity screen) throws IOException, InterruptedException {
        // Robolectric downloads nothing, so the export is written by hand as 123.tmp in the public
        // Downloads folder before the broadcast.
        File tmp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "123.tmp");
        tmp.getParentFile().mkdirs();
        Files.write(tmp.toPath(), EXPORT.getBytes(StandardCharsets.UTF_8));
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Idling delivers the broadcast to the screen's receiver and runs what it posts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The screen goes on at once; the progress dialog goes a few seconds later.
        assertTrue(screen.progressDialog.isShowing());
        Host.waitUntil(() -> !screen.progressDialog.isShowing());
    }

    static StravaActivity downloaded(String webtitle) throws IOException, InterruptedException {
        StravaActivity screen = start("StravaActivity", webtitle);
        completeDownload(screen);
        return screen;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    static String shown(StravaActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv1)).getText().toString();
    }

    private static boolean ratingArmed() {
        // The presence of this key is how the tests tell that the screen set up the rating
        // library.
        return RuntimeEnvironment.getApplication().getSharedPreferences("androidrate_pref_file", 0).contains("androidrate_install_date");
    }

    @Test
    public void downloadsTheExportWithTheCookieAndSavesItCleaned() throws Exception {
        // The app's own cache needs no storage permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StravaActivity screen = start("StravaActivity", "Morning Ride");
        assertEquals(screen.getString(R.string.wait), shown(screen));
        assertTrue(ratingArmed());
        DownloadManager.Request request = downloads().getRequest(0);
        // The export address is the activity address plus /export_original, and the browser cookie
        // travels as a Cookie header.
        assertEquals(ACTIVITY + "/export_original", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("Cookie", "_strava4_session=abc")));

        completeDownload(screen);
        // The cleaned copy goes to docs/Stravatotcx-123.tcx in the cache even though storage
        // permission was denied above.
        assertEquals(CLEANED, read(new File(screen.getCacheDir(), "docs/Stravatotcx-123.tcx")));
        assertEquals(screen.getString(R.string.pressrelive), shown(screen));
        assertNull(Host.dialog());
    }

    @Test
    public void incorrectLinkDownloadsNothing() {
        // The IncorrectLink sourcetype makes the screen toast linkincorrect, request no download
        // and leave the rating library unset.
        start("IncorrectLink", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.linkincorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
        assertFalse(ratingArmed());
    }

    @Test
    public void buttonsWaitForTheFile() {
        StravaActivity screen = start("StravaActivity", "Morning Ride");
        // Before the download completes, the Relive and Garmin buttons each only toast
        // mustdownload.
        screen.findViewById(R.id.ibrelive).performClick();
        assertEquals(screen.getString(R.string.mustdownload), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        screen.findViewById(R.id.ibweb).performClick();
        assertEquals(screen.getString(R.string.mustdownload), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getCompletedDownloadsCount());
    }

    /** One test: FileProvider keeps the first cache folder it sees for the whole run. */
    @Test
    public void reliveButtonOpensTheFileInReliveOrOffersItsStorePage() throws Exception {
        StravaActivity screen = downloaded("Morning Ride");
        screen.findViewById(R.id.ibrelive).performClick();
        Intent relive = Host.handedOn();
        assertEquals(Intent.ACTION_VIEW, relive.getAction());
        assertEquals("cc.relive.reliveapp", relive.getPackage());
        // The cached file is offered through the app's FileProvider as a content URI, with read
        // permission granted and type application/tcx+xml.
        assertEquals(Uri.parse("content://com.valratix.pelotontotcx.fileprovider/docs/Stravatotcx-123.tcx"), relive.getData());
        assertEquals("application/tcx+xml", relive.getType());
        assertTrue((relive.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With activity checks on, an intent that no installed activity handles fails, so the
        // screen falls back to the installrelive toast and dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.findViewById(R.id.ibrelive).performClick();
        assertEquals(screen.getString(R.string.installrelive), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.dialogTexts().contains(screen.getString(R.string.installrelive)));

        // Checks are switched off again so that the store page intent sent by the neutral button
        // is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Host.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://play.google.com/store/apps/details?id=cc.relive.reliveapp", Host.handedOn().getDataString());

        // After the Garmin button the Relive button still opens the cached file.
        screen.findViewById(R.id.ibweb).performClick();
        // This call only drops the Garmin import intent, so the next handedOn returns the Relive
        // one.
        Host.handedOn();
        screen.findViewById(R.id.ibrelive).performClick();
        assertEquals(relive.getData(), Host.handedOn().getData());
    }

    @Test
    public void garminButtonSavesToDownloadsAndOpensTheImportPage() throws Exception {
        StravaActivity screen = downloaded("Morning Ride");
        screen.findViewById(R.id.ibweb).performClick();
        // The Garmin button writes PelotontoTCX-123.tcx, a different name from the cache copy, and
        // registers it as a completed download.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PelotontoTCX-123.tcx");
        assertEquals(CLEANED, read(saved));
        assertEquals(1, downloads().getCompletedDownloadsCount());
        assertEquals("https://connect.garmin.com/modern/import-data", Host.handedOn().getDataString());
        assertEquals(screen.getString(R.string.filedownloadgpxdata), shown(screen));
    }
}
