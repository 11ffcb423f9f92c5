/*
 * Robolectric tests of StravaBrowser, run with Host.HostWebView so that page loads finish on the
 * main looper 100 ms after they are asked for. start only creates the screen, browse also lets its
 * pages load, and go loads an address as a user or a page would. shows and helpText read the
 * buttons and help text that the screen changes for each page. The tests cover loading the
 * dashboard first, addresses that are turned back to the dashboard, load errors, lost connection,
 * and what the GPX button hands to StravaActivity.
 */
package com.valratix.pelotontotcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostWebView.class)
public class StravaBrowserTest {

    static final String DASHBOARD = "https://www.strava.com/dashboard?feed_type=my_activity";
    static final String ACTIVITY = "https://www.strava.com/activities/123";

    private StravaBrowser browser;
    private WebView webView;

    /** Starts StravaBrowser for url as OpenShare does; its pages have not loaded yet. */
    private void start(String url) {
        browser = Host.start(StravaBrowser.class, new Intent().putExtra("url", url));
        webView = browser.findViewById(R.id.activity_main_webview);
    }

    private void browse(String url) {
        start(url);
        Host.loadPages();
    }

    /** The user, or a page, goes to url. */
    private void go(String url) {
        webView.loadUrl(url);
        Host.loadPages();
    }

    private boolean shows(int id) {
        return browser.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String helpText() {
        return ((TextView) browser.findViewById(R.id.helptext)).getText().toString();
    }

    private Intent pressGpx() {
        browser.findViewById(R.id.bgpx).performClick();
        return Host.handedOn();
    }

    @Test
    public void dashboardLoadsFirstThenTheWantedLinkWithImages() {
        // The dashboard is asked for before the wanted link, with images off; once it loads, the
        // wanted link follows with images on.
        start(ACTIVITY);
        assertEquals(DASHBOARD, shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().getLoadsImagesAutomatically());

        Host.loadPages();
        assertEquals(ACTIVITY, webView.getUrl());
        assertTrue(webView.getSettings().getLoadsImagesAutomatically());
        assertTrue(shows(R.id.bgpx));
        assertTrue(shows(R.id.bhome));
        assertFalse(shows(R.id.progressBar1));

        // After a login the site lands on the dashboard without the feed: the link still opens.
        start(ACTIVITY);
        ((Host.HostWebView) Shadow.extract(webView)).answer = "https://www.strava.com/dashboard";
        Host.loadPages();
        assertEquals(ACTIVITY, webView.getUrl());
    }

    @Test
    public void pageRules() {
        browse(DASHBOARD);
        assertEquals(DASHBOARD, webView.getUrl());
        assertFalse(shows(R.id.bgpx));
        assertEquals(browser.getString(R.string.helpmessage2), helpText());

        // On the login page the help text switches to helpmessage1 and the home button hides.
        go("https://www.strava.com/login");
        assertEquals(browser.getString(R.string.helpmessage1), helpText());
        assertFalse(shows(R.id.bhome));

        // A segment search page shows no GPX button, while a route page shows both GPX and home.
        go("https://www.strava.com/segments/search");
        assertFalse(shows(R.id.bgpx));
        assertTrue(shows(R.id.helptext));
        go("https://www.strava.com/routes/77");
        assertTrue(shows(R.id.bgpx));
        assertTrue(shows(R.id.bhome));

        // The app scheme, the mobile page, the store page and the bare dashboard each end with the
        // browser back on the dashboard with its feed query; the message names the address that
        // failed.
        for (String away : new String[]{"strava://activities/1", "https://www.strava.com/mobile",
                "https://play.google.com/store/apps/details?id=com.strava", "https://www.strava.com/dashboard"}) {
            go(away);
            assertEquals(away, DASHBOARD, webView.getUrl());
        }

        go(ACTIVITY);
        // Back from an activity page returns to the dashboard.
        browser.onBackPressed();
        assertEquals(DASHBOARD, webView.getUrl());
    }

    @Test
    public void loadErrorsAndConnection() {
        browse(ACTIVITY);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A file-not-found error reloads the dashboard silently, while the host lookup error below
        // keeps the page and toasts nointernet.
        client.onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", ACTIVITY);
        assertEquals(DASHBOARD, shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowToast.getTextOfLatestToast());

        go(ACTIVITY);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", ACTIVITY);
        assertEquals(ACTIVITY, shadowOf(webView).getLastLoadedUrl());
        assertEquals(browser.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With no active network, loading a new page toasts nointernet and shows home but no GPX
        // button.
        shadowOf((ConnectivityManager) browser.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        go("https://www.strava.com/segments/9");
        assertEquals(browser.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.id.bhome));
        assertFalse(shows(R.id.bgpx));
    }

    @Test
    public void gpxButtonOpensStravaActivityWithTheSafeTitleAndCookie() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CookieManager.getInstance().setCookie("https://www.strava.com", "_strava4_session=abc");
        start(ACTIVITY);
        ((Host.HostWebView) Shadow.extract(webView)).title = "Ride: A/B \uD83D\uDEB4 \"x\" | Strava";
        Host.loadPages();

        Intent next = pressGpx();
        assertEquals(StravaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ACTIVITY, next.getStringExtra("source"));
        assertEquals("StravaActivity", next.getStringExtra("sourcetype"));
        assertEquals("browser", next.getStringExtra("launched"));
        assertEquals("Ride- A-B  -x- - Strava", next.getStringExtra("webtitle"));
        // The session cookie set for the site in CookieManager is passed on unchanged.
        assertEquals("_strava4_session=abc", next.getStringExtra("cookie"));
    }

    @Test
    public void gpxButtonRules() {
        browse("https://www.strava.com/segments/9");
        // Without storage permission, the GPX button hands on an intent with no component and
        // toasts storagegranted.
        assertNull(pressGpx().getComponent());
        assertEquals(browser.getString(R.string.storagegranted), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // sourcetype follows the kind of page: segments give StravaSegment and routes give
        // StravaRoute.
        assertEquals("StravaSegment", pressGpx().getStringExtra("sourcetype"));
        go("https://www.strava.com/routes/77");
        assertEquals("StravaRoute", pressGpx().getStringExtra("sourcetype"));

        go("https://www.strava.com/athletes/5");
        // An athlete page hands on nothing and toasts openactivitybrowser.
        assertNull(pressGpx());
        assertEquals(browser.getString(R.string.openactivitybrowser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeButtonGoesBackToTheDashboard() {
        browse(ACTIVITY);
        // Home loads the dashboard with its feed query.
        browser.findViewById(R.id.bhome).performClick();
        Host.loadPages();
        assertEquals(DASHBOARD, webView.getUrl());
    }
}
