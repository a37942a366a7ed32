/*
 * Shows the static about screen from its layout and does nothing beyond setting the content view.
 */
package com.elbelia.mobileapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AboutUsActiivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
    }
}
