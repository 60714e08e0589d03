package com.bravetro.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.bravetro.android.AppSettings;
import com.bravetro.android.utils.ActivityLauncher;

/**
 * Launcher screen with no view of its own. The first launch opens the plan choice for a result
 * and clears the first-launch flag (ChoosePlanActivity sets it again when backed out of); every
 * other launch goes straight to the login screen.
 */
public class DispatchActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (AppSettings.isFirstLaunch()) {
      AppSettings.setFirstLaunch(false);
      ActivityLauncher.startChoosePlanActivity(this, true, false, false);
    } else {
      ActivityLauncher.startLoginActivity(this, false, false);
      finish();
    }
  }

  /**
   * The plan screen closed without leaving the app (back, or a cancelled registration): the login
   * screen follows.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == ActivityLauncher.REQUEST_CHOOSE_PLAN) {
      ActivityLauncher.startLoginActivity(this, false, false);
      finish();
    }
  }
}
