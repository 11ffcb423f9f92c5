/*
 * Robolectric tests of BlogDialogActivity's one-time dialog. The positive button hands on a page
 * view and the negative one does not, and both finish the screen. A ticked checkbox makes the
 * dialog_status preference true, so a later start shows no dialog and finishes at once. The
 * helpers clear the recorded dialogs before each start, so Host.dialog sees only the new one.
 */
package com.valratix.pelotontotcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BlogDialogActivityTest {

    private static BlogDialogActivity start() {
        // Clearing the shadow's dialog record makes Host.dialog return null when this start shows
        // no dialog, as the second half of each test expects.
        ShadowDialog.reset();
        return Host.start(BlogDialogActivity.class, null);
    }

    private static void tick() {
        // The checkbox is found by walking the dialog's views, so its id does not matter; this
        // expects the dialog to hold exactly one checkbox.
        Host.first(Host.dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
    }

    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void okOpensTheBlogAndRemembersTheBox() {
        BlogDialogActivity screen = start();
        assertTrue(Host.dialogTexts().contains(screen.getString(R.string.blog_notagain)));
        tick();
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://blog.example/apps/", Host.handedOn().getDataString());
        assertTrue(settings().getBoolean("dialog_status", false));
        assertTrue(screen.isFinishing());

        screen = start();
        assertNull(Host.dialog());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void skipRemembersTheBoxToo() {
        BlogDialogActivity screen = start();
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
        // Reading with a default of true proves that false was stored, not merely left unset, so
        // without a tick the dialog returns on the next start.
        assertFalse(settings().getBoolean("dialog_status", true));
        assertNull(Host.handedOn());

        start();
        tick();
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(settings().getBoolean("dialog_status", false));
    }
}
