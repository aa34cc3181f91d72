package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class MivorioAboutActivity extends AppCompatActivity {

    /**
     * Log tag used when the layout has no toolbar.
     */
    protected static final String TAG = "MivorioAboutActivity";

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // When no toolbar is found, getSupportActionBar may still return null, which is why the
        // next step checks it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        else {
            Log.e(TAG, "Could not find toolbar in layout.");
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // The version name is placed into the string resource before Html.fromHtml parses the
            // result, so markup in the resource is rendered.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersionHelper.getVersionName(this))));
        }

        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The bold tags are passed as a format argument and then parsed, so the name appears
            // in bold.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Apps</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            // Set without Html.fromHtml, so this text is shown literally.
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        // Visibility is forced here whatever the layout declares. The analytics notice, mivorio
        // section, logo, banner and custom text are hidden, and the separator is shown.
        View analyticsNoticeView = findViewById(R.id.analytics_notice);
        if (analyticsNoticeView != null) {
            analyticsNoticeView.setVisibility(View.GONE);
        }

        View aboutSeparatorView = findViewById(R.id.about_separator);
        if (aboutSeparatorView != null) {
            aboutSeparatorView.setVisibility(View.VISIBLE);
        }

        View aboutMivorioView = findViewById(R.id.about_mivorio);
        if (aboutMivorioView != null) {

            aboutMivorioView.setVisibility(View.GONE);
        }

        View mivorioLogoView = findViewById(R.id.mivorio_logo);
        if (mivorioLogoView != null) {
            mivorioLogoView.setVisibility(View.GONE);
        }

        View mivorioBannerView = findViewById(R.id.mivorio_banner);
        if (mivorioBannerView != null) {
            mivorioBannerView.setVisibility(View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, but the item still goes to super, and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onResume, onStart and onStop only call through to super.
     */
    @Override

    protected void onResume() {
        super.onResume();
    }

    @Override

    protected void onStart() {
        super.onStart();
    }

    @Override

    protected void onStop() {
        super.onStop();
    }
}
