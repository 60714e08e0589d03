/*
 * Service whose only real work happens when the user removes the app's task. It logs the user out
 * at that point unless "remember me" is set. It does not allow binding.
 */
package com.bravetro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bravetro.android.AppSettings;
import com.bravetro.android.utils.ApiUtils;
import com.bravetro.android.utils.ConnectionUtils;

public class DisconnectOnExitService extends Service {

  public DisconnectOnExitService() {

  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Without "remember me", the JWT is cleared, the server logout is called, and the local logout
    // runs with the expired flag false.
    if(!AppSettings.isRememberMe()) { // not remember me
      AppSettings.setJwt("", true);
      ApiUtils.logout(DisconnectOnExitService.this, true);
      ConnectionUtils.handleLogout(DisconnectOnExitService.this, false, true);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_NOT_STICKY means the system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }
}
