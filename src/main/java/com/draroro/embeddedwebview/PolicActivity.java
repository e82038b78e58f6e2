/*
 * Builds its screen in code, with no layout file, and picks both the title and the text from one
 * boolean extra. The up arrow in the action bar closes the screen.
 */
package com.draroro.embeddedwebview;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the privacy policy, or the user terms when the "hasUserTerms" extra is true.
 */
public class PolicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A missing extra reads as false, so a caller that passes nothing gets the privacy policy.
        boolean hasUserTerms = getIntent().getBooleanExtra("hasUserTerms", false);
        setTitle(hasUserTerms ? "用户协议" : "隐私政策");
        // A padded TextView inside a ScrollView lets long text scroll.
        TextView textView = new TextView(this);
        textView.setPadding(32, 32, 32, 32);
        textView.setText(hasUserTerms ? R.string.user_terms : R.string.privacy_policy);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, home or not, so no item reaches the default handling.
        return true;
    }
}
