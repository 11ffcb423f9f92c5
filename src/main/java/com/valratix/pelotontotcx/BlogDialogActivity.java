/*
 * Shows a modal dialog that invites the user to read a blog, unless the "dialog_status" flag in
 * default shared preferences is already true, in which case the activity finishes at once. Both
 * dialog buttons save the checkbox state as that flag, log an analytics event and finish the
 * activity, and OK also opens the blog through a view intent. Every path through onCreate ends in
 * finish, so the activity exists only to host the dialog. The "pl_in_blogdialog" event is logged
 * on every creation, even when the dialog is skipped.
 */
package com.valratix.pelotontotcx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BlogDialogActivity extends Activity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout stays behind the dialog and is visible only until finish runs.
        setContentView(R.layout.welcome_slide0);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Final so the anonymous listeners can capture it, and every event logged from this
        // activity carries action=BLOG.
        final Bundle params = new Bundle();
        params.putString("action", "BLOG");
        mFirebaseAnalytics.logEvent("pl_in_blogdialog", params);

        // The default of false shows the dialog on first launch, and later launches skip it only
        // after a button stored true.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dialog_status", false)) {
            LayoutInflater inflater = getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.dialog_blog_content, null);
            // Final so the listeners read the checkbox state at click time rather than when the
            // layout was inflated.
            final CheckBox userCheck = dialoglayout.findViewById(R.id.check_box1);

            //prepare the dialog box
            new AlertDialog.Builder(this)
                    .setTitle(R.string.blog_advice)
                    .setView(dialoglayout)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // The dialog cannot be cancelled, so one of these two buttons is the only
                        // way out, and each of them writes the flag.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //Initialize SharedPreferences
                            SharedPreferences getPrefs = PreferenceManager
                                    .getDefaultSharedPreferences(BlogDialogActivity.this);

                            //Remember whether the user asked not to see the dialog again
                            SharedPreferences.Editor e = getPrefs.edit();
                            // Writes whatever the box shows, so an unchecked box stores false and
                            // the dialog comes back on the next launch.
                            e.putBoolean("dialog_status", userCheck.isChecked());
                            // commit writes synchronously, so the flag is stored before finish
                            // closes the activity.
                            e.commit();

                            // read the blog!
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://blog.example/apps/")));
                            dialog.dismiss();
                            mFirebaseAnalytics.logEvent("pl_in_blogyes", params);

                            if (userCheck.isChecked()) {
                                mFirebaseAnalytics.logEvent("pl_in_blognotagain", params);
                            }
                            // Closes only this activity, so the browser started above stays in
                            // front.
                            finish();
                        }
                    })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Initialize SharedPreferences
                        SharedPreferences getPrefs = PreferenceManager
                                .getDefaultSharedPreferences(BlogDialogActivity.this);

                        //Remember whether the user asked not to see the dialog again
                        SharedPreferences.Editor e = getPrefs.edit();
                        e.putBoolean("dialog_status", userCheck.isChecked());
                        e.commit();
                        // Same save, log and finish steps as OK, but without opening the blog.
                        dialog.dismiss();
                        mFirebaseAnalytics.logEvent("pl_in_blogno", params);

                        if (userCheck.isChecked()) {
                            mFirebaseAnalytics.logEvent("pl_in_blognotagain", params);
                        }

                        finish();
                    }
                })
                .show();

        }else {
            // The stored flag is true, so the dialog is skipped.
            finish();
        }
    }
}
