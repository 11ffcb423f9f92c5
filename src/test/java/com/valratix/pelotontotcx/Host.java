/*
 * Shared helpers for the Robolectric tests. start drives an activity through its lifecycle, texts
 * and first walk view trees, and dialog and press act on the dialog being shown. waitUntil and
 * loadPages run the main looper so that posted work happens. HostWebView stands in for WebView, so
 * loads complete on the main looper after a delay and fire client callbacks, and tests can set
 * redirects and titles. Every helper that changes state idles the main looper afterwards, so
 * callers can assert straight away.
 */
package com.valratix.pelotontotcx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the host does and shows in the tests: starts activities, reads screens and dialogs. */
final class Host {

    private Host() {
    }

    /** Starts an activity as the host does: a screen that finishes in onCreate goes no further. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that calls finish in onCreate is never started or resumed, as on a device;
        // OpenShare, for example, hands on and finishes without showing anything.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        // Idling runs what the lifecycle steps posted, such as dialogs shown through a handler.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The activity the app handed on to last, or null. */
    static Intent handedOn() {
        // getNextStartedActivity also removes the intent from the record, so the next call returns
        // the following one or null; tests call this only to drop an intent, too.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The visible texts under a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The first view of a type under root, or null. */
    static <V extends View> V first(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The loop condition doubles as the ViewGroup test, so a leaf that does not match ends
        // this branch at once; the search is depth-first, root before children.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialog on screen, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is returned only while it shows, so one dismissed by a button press reads as
        // null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static List<String> dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    /** Presses a button of the dialog on screen, as DialogInterface.BUTTON_POSITIVE and so on. */
    static void press(int which) {
        Dialog dialog = dialog();
        // Both AppCompat and framework AlertDialogs are handled. Any other dialog fails with a
        // ClassCastException, and no showing dialog fails with a NullPointerException.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ten seconds for work on other threads, running what it posts to the main thread, until done. */
    static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds. The loop ends quietly when time runs out, so
        // callers must assert the outcome themselves.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the pages that the WebViews were asked for load, one after the other. */
    static void loadPages() {
        // Moving the clock on ten seconds runs each 100 ms load callback, and any loads those
        // callbacks start, in order.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
    }

    /**
     * The host's WebView: a load becomes a visited page whose client callbacks come a moment later
     * on the main thread; a javascript: URL runs inside the page and goes nowhere.
     */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        @RealObject
        WebView webView;
        /** The title of every page; null: the URL, as a page with no title. */
        String title;
        /** The page the site answers the next load with, as a redirect; null: the page asked for. */
        String answer;

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // javascript: URLs neither change history nor fire callbacks.
            if (url.startsWith("javascript:")) {
                return;
            }
            super.loadUrl(url, headers);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // answer applies to a single load and is then cleared. Setting it to the bare
                // dashboard turns the next load into that page, and the loads after it go where
                // asked.
                String page = answer != null ? answer : url;
                answer = null;
                // Pushing the entry makes getUrl report page, so a redirected load shows the
                // answer's URL.
                pushEntryToHistory(page);
                WebViewClient client = getWebViewClient();
                // A WebViewClient is expected to be set; both callbacks fire back to back with the
                // final URL.
                client.onPageStarted(webView, page, null);
                client.onPageFinished(webView, page);
            }, 100);
        }

        @Implementation
        @Override
        protected String getTitle() {
            // With no title set, the current URL is returned, as the platform does for a page with
            // no title.
            return title != null ? title : getUrl();
        }
    }
}
