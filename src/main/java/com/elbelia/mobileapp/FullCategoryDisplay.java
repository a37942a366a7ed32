/*
 * Shows a category text passed in the launching intent under AppConstants.categoryKey, rendered as
 * HTML, with an Up button that closes the screen.
 */
package com.elbelia.mobileapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.tender247.util.AppConstants;

public class FullCategoryDisplay extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_category_display);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textView = (TextView) findViewById(R.id.text_category);
        Intent intent = getIntent();
        // Without the extra there is nothing to show, so the screen closes at once.
        if (intent != null && intent.hasExtra(AppConstants.categoryKey)) {
            String category = intent.getStringExtra(AppConstants.categoryKey);
            // FROM_HTML_MODE_LEGACY needs API 24. Older devices use the one-argument form, and
            // both turn tags such as <b> into styled text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.setText(Html.fromHtml(category, Html.FROM_HTML_MODE_LEGACY));
            } else {
                textView.setText(Html.fromHtml(category));
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Falls through to super after finishing, so the method returns whatever the base
                // class returns.
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
