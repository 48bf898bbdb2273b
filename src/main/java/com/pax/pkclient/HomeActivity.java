package com.pax.pkclient;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/** The portal: shows the page at the extra "site". */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(this, getIntent().getStringExtra("site"));
    }

    /** Shows the page at url as the whole screen of the activity. */
    static void showPage(Activity activity, String url) {
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        webView.loadUrl(url);
    }
}
