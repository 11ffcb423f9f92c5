/*
 * Robolectric tests of how OpenShare turns launcher starts, opened links and shared texts or
 * images into the url extra it hands to StravaBrowser. urlFor starts OpenShare, checks that it
 * finished and handed on to StravaBrowser, and returns the extra. assertIncorrect adds that a
 * rejected share falls back to the dashboard with the receivedincorrect toast. The expected values
 * show queries being dropped and short links being prefixed with RESOLVER.
 */
package com.valratix.pelotontotcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenShareTest {

    static final String DASHBOARD = "https://www.strava.com/dashboard";
    /**
     * Short links are handed on as this prefix followed by the link, for example RESOLVER plus the
     * Ab12 short link without its query.
     */
    static final String RESOLVER = "https://links.example/cgi-bin/dl.php?dl=";

    /** Starts OpenShare as the host does and returns the "url" it handed StravaBrowser. */
    private static String urlFor(Intent intent) {
        // Toasts are reset so that assertIncorrect and the no-text case see only this start's
        // toast.
        ShadowToast.reset();
        OpenShare screen = Host.start(OpenShare.class, intent);
        assertTrue(screen.isFinishing());
        Intent next = Host.handedOn();
        assertEquals(StravaBrowser.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("url");
    }

    private static Intent sendText(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static Intent sendImage(Uri image, String text) {
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, image).putExtra(Intent.EXTRA_TEXT, text);
    }

    private static void assertIncorrect(Intent intent) {
        assertEquals(DASHBOARD, urlFor(intent));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.receivedincorrect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherShowsThePrivacyNoticeUntilItsOkIsPressed() {
        OpenShare screen = Host.start(OpenShare.class, new Intent(Intent.ACTION_MAIN));
        // A launcher start stays open, showing its layout text as well as the privacy dialog.
        assertTrue(Host.texts(screen.findViewById(android.R.id.content)).contains(screen.getString(R.string.pressgpx)));
        assertTrue(Host.dialogTexts().contains(screen.getString(R.string.privacytitle)));
        // A second launcher start shows the notice again because nothing was pressed; clearing the
        // dialog record lets dialogTexts read the new dialog.
        ShadowDialog.reset();
        Host.start(OpenShare.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(Host.dialogTexts().contains(screen.getString(R.string.privacymessage)));

        // The neutral button stores isFirstRun as false in localPreferences, after which the next
        // start shows no notice.
        Host.press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(RuntimeEnvironment.getApplication()
                .getSharedPreferences("localPreferences", 0).getBoolean("isFirstRun", true));
        ShadowDialog.reset();
        Host.start(OpenShare.class, new Intent(Intent.ACTION_MAIN));
        assertNull(Host.dialog());
    }

    @Test
    public void openedLinkGoesOnWithoutItsQuery() {
        assertEquals("https://www.strava.com/activities/123",
                urlFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.strava.com/activities/123?share_sig=A1"))));
        // Short links lose their query too, before the RESOLVER prefix is added.
        assertEquals(RESOLVER + "https://strava.app.link/Ab12",
                urlFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://strava.app.link/Ab12?_p=c1"))));
    }

    @Test
    public void sharedActivityTextGoesOnAsItsLink() {
        assertEquals("https://www.strava.com/activities/123",
                urlFor(sendText("Morning ride https://www.strava.com/activities/123 with friends")));
    }

    @Test
    public void sharedTextRules() {
        assertEquals("https://www.strava.com/segments/987",
                urlFor(sendText("Segment KOM! https://www.strava.com/segments/987 on Strava")));
        assertEquals(RESOLVER + "https://strava.app.link/Ab12",
                urlFor(sendText("Look at this https://strava.app.link/Ab12 now")));
        assertIncorrect(sendText("https://example.com/activities/123"));

        // A text share with no text goes to the dashboard silently, with no toast, unlike the
        // rejected cases.
        assertEquals(DASHBOARD, urlFor(new Intent(Intent.ACTION_SEND).setType("text/plain")));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedImagePicksTheActivityLinkOutOfItsText() {
        assertEquals("https://www.strava.com/activities/555",
                urlFor(sendImage(Uri.parse("content://media/1"), "My run on Strava: https://www.strava.com/activities/555 Go!")));
    }

    @Test
    public void sharedImageRules() {
        Uri image = Uri.parse("content://media/1");
        assertEquals(RESOLVER + "https://strava.app.link/Zz9",
                urlFor(sendImage(image, "Join me https://strava.app.link/Zz9 https://www.strava.com/athletes/1")));
        // An image share needs both a stream and an accepted link; missing either one, or offering
        // only an athlete page, takes the incorrect path.
        assertIncorrect(sendImage(null, "https://www.strava.com/activities/555"));
        assertIncorrect(sendImage(image, "https://www.strava.com/athletes/1"));
        assertIncorrect(sendImage(image, null));
    }
}
