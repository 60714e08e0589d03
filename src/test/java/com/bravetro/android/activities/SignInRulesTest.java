/*
 * Tests the rules the sign-in screens apply at their boundary values: the password rule on login
 * and register, rounding of lock-out seconds to minutes, the delayed retry after a server error,
 * and what a failed network call does to the screen. It reuses SignInJobTest's static helpers, so
 * its screens are driven and its dialogs awaited exactly the same way. Tests that need answers the
 * shared stub does not give point ApiClient at their own MockWebServer. They reset it to
 * StubServerSupport.URL in a finally block, because that setting is shared by every later test.
 */
package com.bravetro.android.activities;

import static com.bravetro.android.activities.SignInJobTest.RULE;
import static com.bravetro.android.activities.SignInJobTest.expectDialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bravetro.android.AppSettings;
import com.bravetro.android.StubServerSupport;
import com.bravetro.android.utils.ActivityLauncher;
import com.bravetro.android.utils.ApiClient;
import com.velrolio.sdk.smb.SaferApiClient;
import com.webroot.mobile.android.securewifi.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

/** The sign-in rules the jobs rest on, at the values their branches turn on. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

  @BeforeClass
  public static void startStubServer() {
    // length() throws if the address is null, failing the class before any test runs.
    StubServerSupport.URL.length();
  }

  /** 9-30 characters, at least 6 letters/specials and 3 digits, no < or >; login and register alike. */
  @Test
  public void passwordRule() {
    // Both screens are opened once and reused; each password goes through login and through
    // register, so the two screens must agree.
    LoginActivity login = SignInJobTest.openLogin();
    ActivityLauncher.startRegisterActivity(login, "purchase-token", "sub.trial.monthly.3", false, 1);
    Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
    RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    // Refused: 9 characters but only 2 digits; 4 digits but only 5 letters; a < sign; and 31
    // characters, one over the limit.
    String[] refused = {"abcdefg12", "abcde1234", "abcdef12<3", "abcdefghij1234567890abcdefghijk"};
    // Accepted: exactly 9 characters with 6 letters and 3 digits; 6 specials counting like
    // letters; and exactly 30 characters.
    String[] accepted = {"abcdef123", "#$@!%&123", "abcdefghij1234567890abcdefghij"};
    for (String password : refused) {
      SignInJobTest.logIn(login, "nobody@example.com", password);
      expectDialog(RULE);
      SignInJobTest.submit(register, "nobody@example.com", password);
      expectDialog(RULE);
    }
    // Passing the rule shows up as the next refusal coming from the server instead: a failed login
    // and an unverified purchase.
    for (String password : accepted) {
      SignInJobTest.logIn(login, "nobody@example.com", password);
      expectDialog(login.getString(R.string.login_failed));
      SignInJobTest.submit(register, "nobody@example.com", password);
      expectDialog("The store purchase could not be verified.");
    }
  }

  /** Lock-out seconds become whole minutes rounded up, on login and on password reset. */
  @Test
  public void lockoutMinutesRoundUp() throws Exception {
    // A local MockWebServer answers as the accounts API, so each 403 can carry its own lock-out
    // time.
    MockWebServer accounts = new MockWebServer();
    accounts.start();
    ApiClient.Companion.initialize(accounts.url("/").toString());
    try {
      LoginActivity login = SignInJobTest.openLogin();
      ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
      // Worked: 61 s is about 1.02 min, rounded up to 2; 120 s is exactly 2; 59 s rounds up to 1.
      int[][] secondsToMinutes = {{61, 2}, {120, 2}, {59, 1}};
      for (int[] pair : secondsToMinutes) {
        String body = "{\"lockedOutTimeInSeconds\":" + pair[0] + "}";
        // One response per request: login takes this one, and the reset below takes the second.
        accounts.enqueue(new MockResponse().setResponseCode(403).setBody(body));
        SignInJobTest.logIn(login, "user@example.com", "Password123");
        expectDialog(login.getString(R.string.for_security_reasons_accounts, pair[1]));
        accounts.enqueue(new MockResponse().setResponseCode(403).setBody(body));
        SignInJobTest.sendReset(forgot, "user@example.com");
        expectDialog(forgot.getString(R.string.for_security_reason_password, pair[1]));
      }
    } finally {
      // ApiClient's base URL is shared, so it is put back even when an assertion fails.
      ApiClient.Companion.initialize(StubServerSupport.URL);
      accounts.shutdown();
    }
  }

  /** A 500 is retried once, ten seconds later, without holding the screen; a failed implicit login gives the screen back. */
  @Test
  public void serverErrorsRetryLaterAndGiveTheScreenBack() throws Exception {
    // The first 500 gives the screen back without waiting; the retry runs ten seconds later on the
    // main looper's clock, and a second 500 ends in the error dialog.
    MockWebServer accounts = new MockWebServer();
    accounts.start();
    ApiClient.Companion.initialize(accounts.url("/").toString());
    try {
      LoginActivity login = SignInJobTest.openLogin();
      accounts.enqueue(new MockResponse().setResponseCode(500));
      accounts.enqueue(new MockResponse().setResponseCode(500));
      SignInJobTest.logIn(login, "user@example.com", "Password123");
      StubServerSupport.idleUntil(() -> login.findViewById(R.id.emailEditText).isEnabled());
      // The pause gives an immediate retry time to show up; the count must still be 1.
      Thread.sleep(300);
      assertEquals(1, accounts.getRequestCount());
      // Advances Robolectric's main-looper clock by ten seconds, which runs the scheduled retry
      // without real waiting.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
      expectDialog("Sorry, something went wrong. Please try again later.");
      assertEquals(2, accounts.getRequestCount());

      // The implicit login after a registration is checked the same way: the loading view is
      // hidden after the first 500, before the retry.
      Intent registered = new Intent(login, LoginActivity.class).putExtra("showVerificationRequired", true)
          .putExtra("ApplicationTemporaryToken", "temp-token");
      LoginActivity verify = Robolectric.buildActivity(LoginActivity.class, registered).setup().get();
      View loading = verify.findViewById(R.id.loading);
      accounts.enqueue(new MockResponse().setResponseCode(500));
      accounts.enqueue(new MockResponse().setResponseCode(500));
      ShadowDialog.getLatestDialog().findViewById(R.id.button1TextView).performClick();
      StubServerSupport.idleUntil(() -> accounts.getRequestCount() == 3 && loading.getVisibility() == View.GONE);
      Thread.sleep(300);
      assertEquals(3, accounts.getRequestCount());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
      expectDialog("Sorry, something went wrong. Please try again later.");
      assertEquals(View.GONE, loading.getVisibility());

      LoginActivity again = Robolectric.buildActivity(LoginActivity.class, registered).setup().get();
      // Dropped connections instead of 500s: the loading view must be hidden again here too.
      accounts.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
      accounts.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
      ShadowDialog.getLatestDialog().findViewById(R.id.button1TextView).performClick();
      StubServerSupport.idleUntil(() -> again.findViewById(R.id.loading).getVisibility() == View.GONE);
    } finally {
      ApiClient.Companion.initialize(StubServerSupport.URL);
      accounts.shutdown();
    }
  }

  /** An installation that cannot be created for want of a network gives the inputs back. */
  @Test
  public void installationFailureGivesTheInputsBack() throws Exception {
    // Reflection on SaferApiClient's static instance field lets the test clear the held client
    // around the URL change below.
    Field client = SaferApiClient.class.getDeclaredField("instance");
    client.setAccessible(true);
    ApiClient.Companion.initialize(StubServerSupport.URL); // the accounts API answers
    // Binding to port 0 picks a free port; closing it leaves a port nothing listens on, so
    // connections there fail.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    System.setProperty("vpn.stub.url", "http://localhost:" + closed.getLocalPort() + "/");
    client.set(null, null);
    // Reuses SignInJobTest's reset, and the installation id is cleared so none is stored when
    // login runs.
    new SignInJobTest().clearSession();
    AppSettings.setSmdInstallationId(null);
    try {
      LoginActivity login = SignInJobTest.openLogin();
      SignInJobTest.logIn(login, "user@example.com", "Password123");
      // Passing means the email field is enabled again after the failure.
      StubServerSupport.idleUntil(() -> login.findViewById(R.id.emailEditText).isEnabled());
    } finally {
      // Restores the property to the stub's address and clears the held client again.
      System.setProperty("vpn.stub.url", StubServerSupport.URL);
      client.set(null, null);
    }
  }
}
