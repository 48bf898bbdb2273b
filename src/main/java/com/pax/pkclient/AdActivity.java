/*
 * Shows the start-ad page full screen, then hands over to the portal after a fixed delay.
 */
package com.pax.pkclient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/** The start ad: shows the page at the extra "StartAdurl", then goes on to the portal. */
public class AdActivity extends AppCompatActivity {

    private static final long AD_MILLIS = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeActivity.showPage(this, getIntent().getStringExtra("StartAdurl"));
        // Posted on the main looper, so the hand-over runs on the UI thread AD_MILLIS (3000 ms)
        // after creation.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AdActivity.this, HomeActivity.class);
                // Carries every extra on, including "site", which HomeActivity loads next.
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
            }
        }, AD_MILLIS);
    }
}
