package com.elrero.android.pivd.ui;

import android.app.Activity;
import android.content.Intent;

import com.elrero.android.pivd.SplashScreenActivity;

public final class ResumerActivity extends Activity {
  @Override
  public void onResume() {
    super.onResume();
    if (isTaskRoot()) {
      // This Activity is the root of its task: navigate to
      // SplashScreenActivity.
      startActivity(new Intent(ResumerActivity.this, SplashScreenActivity.class));
    }

    // Finish this Activity in both cases.
    finish();
  }
}
