/*
 * Robolectric tests of the upload path from StravaActivity's upload button, through
 * ReliveActivity, to a local ReliveUploadServer. Before each test the server starts on a free port
 * and its address goes into the relive_upload_url preference that ReliveActivity reads; after the
 * test the server stops. The server stores each accepted upload as a .properties file of fields
 * beside a .tcx file in the temporary folder. upload works the name dialog and returns the intent
 * handed on, and send runs that intent until it finishes and returns the toast.
 */
package com.valratix.pelotontotcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import reliveupload.ReliveUploadServer;

@RunWith(RobolectricTestRunner.class)
public class ReliveActivityTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();
    private HttpServer relive;

    @Before
    public void startRelive() throws Exception {
        StravaActivityTest.newAppStart();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        relive = ReliveUploadServer.start(0, uploads.getRoot());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("relive_upload_url", "http://127.0.0.1:" + relive.getAddress().getPort() + "/upload").commit();
    }

    @After
    public void stopRelive() {
        relive.stop(0);
    }

    /** Presses the upload button, types name (null: keeps the one offered), presses OK: returns what the app handed on. */
    private static Intent upload(StravaActivity screen, String name) {
        screen.findViewById(R.id.ibupload).performClick();
        if (name != null) {
            Host.first(Host.dialog().getWindow().getDecorView(), EditText.class).setText(name);
        }
        Host.press(DialogInterface.BUTTON_POSITIVE);
        return Host.handedOn();
    }

    /** Runs ReliveActivity until it finishes and returns the toast it left. */
    private static String send(Intent upload) throws InterruptedException {
        ReliveActivity sender = Host.start(ReliveActivity.class, upload);
        // The upload runs on a background thread, so the test polls until the posted runnable
        // calls finish.
        Host.waitUntil(sender::isFinishing);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void uploadButtonSendsTheCleanedFileToRelive() throws Exception {
        StravaActivity screen = StravaActivityTest.downloaded("Morning Ride");
        Intent upload = upload(screen, null);
        assertEquals(ReliveActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(screen.getString(R.string.checkrelive), StravaActivityTest.shown(screen));
        assertEquals(screen.getString(R.string.uploadok), send(upload));

        File[] stored = uploads.getRoot().listFiles((dir, name) -> name.endsWith(".properties"));
        assertEquals(1, stored.length);
        Properties fields = new Properties();
        try (FileInputStream in = new FileInputStream(stored[0])) {
            fields.load(in);
        }
        // The offered name is the page title with " by PelotontoTCX app" added; external_id 123
        // matches the activity address, and the type sent is other.
        assertEquals("Morning Ride by PelotontoTCX app", fields.getProperty("name"));
        assertEquals("123", fields.getProperty("external_id"));
        assertEquals("other", fields.getProperty("type"));
        // The stored .tcx file has the same base name as the .properties file.
        assertEquals(StravaActivityTest.CLEANED, StravaActivityTest.read(new File(stored[0].getPath().replace(".properties", ".tcx"))));
    }

    @Test
    public void uploadRules() throws Exception {
        StravaActivity screen = StravaActivityTest.downloaded("");
        screen.findViewById(R.id.ibupload).performClick();
        // With an empty page title, the offered name is built from the activity id instead:
        // Strava-123.
        assertTrue(Host.dialogTexts().contains("Strava-123 by PelotontoTCX app"));
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(screen.getString(R.string.downloadcanceled), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.downloadcanceled), StravaActivityTest.shown(screen));

        // The server rejects an empty name with status 400, so the failure text is the code
        // followed by the error body.
        assertEquals(screen.getString(R.string.uploadfailed, "400 {\"error\":\"no name\"}"), send(upload(screen, "")));

        relive.stop(0);
        // With the server stopped the connection is refused, and the exception text starts the
        // failure message; neither failed attempt leaves a file behind.
        assertTrue(send(upload(screen, "Ride to work")).startsWith(screen.getString(R.string.uploadfailed, "java.net.ConnectException")));
        assertEquals(0, uploads.getRoot().list().length);
    }
}
