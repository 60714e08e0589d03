/*
 * Callback that receives a public IP address, or null if none was found.
 */
package com.bravetro.android.ipcheck;

public interface IpCallback {
  void onResult(String ipAddress);
}
