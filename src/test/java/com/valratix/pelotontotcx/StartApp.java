/*
 * Runs OpenShare once under Robolectric with an intent chosen from the share system property, then
 * prints what it shows and where it hands on, asserting nothing. An empty property gives a
 * launcher start, a single http or https address with no spaces gives VIEW, and any other text is
 * shared as text/plain.
 */
package com.valratix.pelotontotcx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts OpenShare under Robolectric with the intent that -Dshare
 * makes (nothing: the launcher; a link: VIEW; a text: SEND text/plain) and prints what the user
 * sees and where the app went next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String share = System.getProperty("share", "").trim();
        Intent intent;
        if (share.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else if (share.matches("https?://\\S+")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(share));
        } else {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        }
        System.out.println("Start: OpenShare with " + intent);

        Activity screen = Host.start(OpenShare.class, intent);
        // A screen that finished in onCreate was never shown, so its views are not printed.
        if (!screen.isFinishing()) {
            System.out.println("Screen: " + Host.texts(screen.getWindow().getDecorView()));
        }
        if (Host.dialog() != null) {
            System.out.println("Dialog: " + Host.dialogTexts());
        }
        Intent next = Host.handedOn();
        if (next != null) {
            // An intent without a component, such as an implicit view of a page, is named by its
            // action.
            System.out.println("Handed on to: " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction()));
            Bundle extras = next.getExtras();
            for (String key : extras == null ? java.util.Collections.<String>emptySet() : extras.keySet()) {
                Object value = extras.get(key);
                // String arrays are printed element by element, because their own toString shows
                // only the type and hash.
                System.out.println("  " + key + " = " + (value instanceof String[] ? java.util.Arrays.toString((String[]) value) : value));
            }
        }
    }
}
