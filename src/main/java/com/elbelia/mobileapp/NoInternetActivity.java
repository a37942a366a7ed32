/*
 * Shown when startup finds no connection. Its only control is a refresh button that checks
 * connectivity again; when a connection is present it restarts SplashScreen in a cleared task and
 * closes this screen. A tap while still offline does nothing.
 */
package com.elbelia.mobileapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.tender247.util.NetworkUtils;

public class NoInternetActivity extends AppCompatActivity {
    private Button refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);

        refresh = (Button) findViewById(R.id.refresh);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    Intent intent = new Intent(NoInternetActivity.this, SplashScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
