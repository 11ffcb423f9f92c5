/*
 * Uploads a TCX file named by the launching intent to a configurable address as a multipart POST
 * on a background thread, then shows a toast and finishes on the UI thread. onCreate reads every
 * intent extra and the address before starting the thread. upload builds and sends the request
 * body and turns the reply into null or a failure text. readAll drains a stream into bytes and
 * closes it. The activity sets no layout, so the toast is its only visible output.
 */
package com.valratix.pelotontotcx;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the cleaned TCX to Relive as multipart/form-data with the external_id, name and type
 * extras, tells the user how it went and finishes.
 */
public class ReliveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the "file" extra is missing, new File(null) throws a NullPointerException here,
        // before any thread starts.
        final File file = new File(getIntent().getStringExtra("file"));
        final String externalId = getIntent().getStringExtra("external_id");
        final String name = getIntent().getStringExtra("name");
        final String type = getIntent().getStringExtra("type");
        // The string resource is the default address; "relive_upload_url" in the default
        // preferences points the upload elsewhere.
        final String address = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("relive_upload_url", getString(R.string.relive_upload_url));

        // Network work runs off the main thread, where Android refuses it; the result comes back
        // through runOnUiThread because the toast and finish belong on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String failure;
                try {
                    failure = upload(address, file, externalId, name, type);
                } catch (IOException e) {
                    // Only IOException is caught, so a refused connection reaches the user as its
                    // toString, a text beginning with java.net.ConnectException, which the tests
                    // match.
                    failure = e.toString();
                }
                // A null failure means success; any other text is put into the uploadfailed
                // string, for example the status and body of a rejected upload.
                final String message = failure == null
                        ? getString(R.string.uploadok) : getString(R.string.uploadfailed, failure);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        }).start();
    }

    /** Returns null when Relive took the file, else the server's answer. */
    private String upload(String address, File file, String externalId, String name, String type) throws IOException {
        // The whole file is read into memory before the connection opens, so a missing file fails
        // with an IOException before anything is sent.
        byte[] tcx = readAll(new FileInputStream(file));
        // The timestamp makes a boundary that is unlikely, though not certain, to appear inside
        // the TCX bytes.
        String boundary = "PelotontoTCX" + System.currentTimeMillis();

        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = connection.getOutputStream();
        // Each text part is a boundary line, a Content-Disposition header, a blank line and the
        // value; the file part also carries a filename and a Content-Type. A null extra is written
        // as the text null, because string concatenation does that.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"external_id\"\r\n\r\n" + externalId
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n" + type
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: application/tcx+xml\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(tcx);
        // The closing boundary ends with two extra dashes, which tells the server that the last
        // part is complete.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        out.close();

        // getResponseCode waits for the reply. Dividing by 100 groups the statuses, so 200 to 299
        // count as accepted: 201 / 100 is 2, and 400 / 100 is 4.
        int code = connection.getResponseCode();
        if (code / 100 == 2) {
            return null;
        }
        InputStream error = connection.getErrorStream();
        // On failure the error body is used when there is one, giving for example "400
        // {"error":"no name"}"; without a body the status line message follows the code.
        return code + " " + (error == null ? connection.getResponseMessage() : new String(readAll(error), StandardCharsets.UTF_8));
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1, then closes it and returns the
     * collected bytes.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
