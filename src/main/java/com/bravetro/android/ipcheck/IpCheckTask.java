/*
 * Finds the device's public IP address on a background thread and hands it to an IpCallback on the
 * main thread. doInBackground calls fetchPublicIp, which waits 1.5 s, then makes up to three
 * attempts to fetch a JSON reply and read its IP field. A reply whose IP matches Application's
 * last known original IP does not count as a result. Every failure ends as null, and onPostExecute
 * passes the address or null through deliver.
 */
package com.bravetro.android.ipcheck;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrolio.sdk.VpnManager;
import com.bravetro.android.Application;
import com.bravetro.android.utils.HttpFetcher;

import java.io.IOException;
import java.util.Map;

public class IpCheckTask extends AsyncTask<Void, String, String> {
  private static final String logTag = "b";

  private IpCallback callback;

  public IpCheckTask(IpCallback callback) {
    this.callback = callback;
  }

  @Override
  protected String doInBackground(Void... params) {
    String ip = null;
    try {
      // Any exception, including an interrupted sleep, is dropped here, so the callback receives
      // null.
      ip = fetchPublicIp();
    } catch (Exception e) {}
    return ip;
  }

  @Override
  protected void onPostExecute(String ip) {
    // AsyncTask runs onPostExecute on the main thread, so the callback runs there too.
    deliver(ip);
  }

  protected void deliver(String ip) {
    callback.onResult(ip);
  }

  private String fetchPublicIp() throws IOException, InterruptedException {
    String url = "http://www.trackip.net/ip?json";
    try {
      // A "publicIPInfoUrl" config value replaces the default URL. If that lookup throws
      // NullPointerException, the default URL is kept.
      url = VpnManager.getInstance().getConfigString("publicIPInfoUrl", url);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    // Grab the external Ip
    int attempts = 0;

    // initial delay before the first check
    Thread.sleep(1500);

    String ipCheckResult;
    // attempts counts from 0 to 2, so there are at most three fetches. A null reply waits 0.5 s
    // before the next try, and an unchanged IP waits 1 s. An exception retries at once, unless it
    // happens on the third try, where it is logged and null is returned.
    while (attempts <= 2) {
      try {
        ipCheckResult = HttpFetcher.fetchText(url);
        if (ipCheckResult == null) {
          attempts++;
          Thread.sleep(500);
          continue;
        }
        // The reply must be a JSON object. The address is read from "ip", or from "IP" if "ip" is
        // absent.
        Map<String, String> ipCheckResultMap = new ObjectMapper().readValue(ipCheckResult, Map.class);
        String newIp = ipCheckResultMap.get("ip");
        if(newIp == null) {
          newIp = ipCheckResultMap.get("IP");
        }
        String oldIp = Application.getLastKnownOriginalIp();
        // If all three replies match the original IP, attempts reaches 3, the loop ends, and null
        // is returned.
        if (newIp != null && oldIp != null && newIp.equals(oldIp)) {
          attempts++;
          Thread.sleep(1000);
          continue;
        }
        return newIp;
      } catch (Throwable t) {
        if (attempts == 2) {
          Log.e(logTag, "Unexpected exception while checking ip address after VPN connection established.", t);
          return null;
        }
        attempts++;
      }
    }
    return null;
  }
}
