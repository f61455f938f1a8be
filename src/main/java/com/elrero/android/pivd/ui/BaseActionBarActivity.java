package com.elrero.android.pivd.ui;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity with the action bar set up with a title and, where asked, the Up button, which
 * closes the screen.
 */
public class BaseActionBarActivity extends AppCompatActivity {

    public void setupActionBar(int titleId, boolean showHomeAsUp) {
        setupActionBarWithTitle(getString(titleId), showHomeAsUp);
    }

    public void setupActionBarWithTitle(CharSequence title, boolean showHomeAsUp) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
