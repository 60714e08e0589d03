/*
 * Drives each sign-in screen the way a user would, through Robolectric activities whose network
 * calls go to the stub behind StubServerSupport. It checks the dialogs, screen changes and stored
 * settings that each outcome leaves. Every test starts from DispatchActivity or a screen it leads
 * to and fills fields through the static helpers logIn, sendReset and submit. It then waits with
 * expectDialog or StubServerSupport.idleUntil, because the answers arrive asynchronously.
 * clearSession runs before and after every test so AppSettings' session values and the subscribed
 * flag do not leak between tests, and the helpers are static and package-visible so
 * SignInRulesTest reuses them.
 */
package com.bravetro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.StubServerSupport;
import com.bravetro.android.user.UserSession;
import com.bravetro.android.utils.ActivityLauncher;
import com.bravetro.android.utils.ApiUtils;
import com.velrolio.sdk.VpnManager;
import com.webroot.mobile.android.securewifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The sign-in jobs run from the launcher against the stub server, one test per job. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
  /**
   * The password-rule message, matched as a substring by expectDialog and shared with
   * SignInRulesTest.
   */
  static final String RULE = "Password should have between 9 and 30 characters";

  @BeforeClass
  public static void startStubServer() {
    // Fails the whole class at once if the stub's address is null, instead of each test failing on
    // its own.
    assertNotNull(StubServerSupport.URL);
  }

  /** Session values are kept in memory by AppSettings; start and leave each test without them. */
  @Before
  @After
  public void clearSession() {
    // With no token stored, a fresh login screen has nothing to check, unlike
    // rememberedSessionIsCheckedAndRefusedBackToLogin, which stores one first.
    AppSettings.setSessionToken(null, false);
    AppSettings.setJwt(null, false);
    AppSettings.setConfig(null);
    // logInOutcomes asserts this flag is still false after a refused sign-in, so it must start
    // false.
    Application.subscribed = false;
    // A device has an Android id (the installation id); Robolectric's settings start without one.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
  }

  /**
   * A first launch opens ChoosePlanActivity for a result; cancelling it sends the user to
   * LoginActivity and finishes the dispatcher.
   */
  @Test
  public void launchRoutesFirstToPlanChoiceThenToLogin() {
    Activity dispatch = Robolectric.buildActivity(DispatchActivity.class).setup().get();
    ShadowActivity.IntentForResult plan = shadowOf(dispatch).getNextStartedActivityForResult();
    assertEquals(ChoosePlanActivity.class.getName(), plan.intent.getComponent().getClassName());
    assertEquals(ActivityLauncher.REQUEST_CHOOSE_PLAN, plan.requestCode);
    // receiveResult delivers the cancel as if the plan screen had closed, and that is what
    // triggers the move to login.
    shadowOf(dispatch).receiveResult(plan.intent, Activity.RESULT_CANCELED, null);
    assertEquals(LoginActivity.class.getName(), shadowOf(dispatch).getNextStartedActivity().getComponent().getClassName());
    assertTrue(dispatch.isFinishing());

    // A second dispatcher in the same test goes straight to login, which shows the first pass
    // recorded that the plan screen was already offered.
    Activity again = Robolectric.buildActivity(DispatchActivity.class).setup().get();
    assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
  }

  /**
   * Runs each login branch on one screen, in an order where every refusal is shown and dismissed
   * before the next try.
   */
  @Test
  public void logInOutcomes() {
    LoginActivity login = openLogin();
    ImageView checkImage = login.findViewById(R.id.loginCheckImageView);
    // Tapping the image, not the checkbox, toggles remember-me; the checkbox, the stored setting
    // and the drawable must all follow.
    checkImage.performClick();
    assertTrue(((CheckBox) login.findViewById(R.id.rememberCheckBox)).isChecked());
    assertTrue(AppSettings.isRememberMe());
    assertEquals(R.drawable.login_checked, shadowOf(checkImage.getDrawable()).getCreatedFromResId());
    // A new login screen reads the choice back from AppSettings, so remember-me survives reopening
    // the screen.
    LoginActivity reopened = openLogin();
    assertTrue(((CheckBox) reopened.findViewById(R.id.rememberCheckBox)).isChecked());
    assertEquals(R.drawable.login_checked,
        shadowOf(((ImageView) reopened.findViewById(R.id.loginCheckImageView)).getDrawable()).getCreatedFromResId());

    // Empty fields are refused before any request; "abcdef12" has 8 characters, one short of the 9
    // the rule needs.
    logIn(login, "", "");
    expectDialog("All fields are required");
    logIn(login, "user@example.com", "abcdef12");
    expectDialog(RULE);
    logIn(login, "second@example.com", "Wrong99999x");
    expectDialog(login.getString(R.string.login_failed));
    // The stub locks this account, and its answer formats into a wait of 25 minutes;
    // SignInRulesTest covers how seconds round to minutes.
    logIn(login, "locked@example.com", "Password123");
    expectDialog(login.getString(R.string.for_security_reasons_accounts, 25));
    // After a refusal the email field is enabled again so the user can retry.
    assertTrue(login.findViewById(R.id.emailEditText).isEnabled());

    // These credentials pass the local checks, yet the sign-in still ends in the mismatch dialog;
    // on the way, the Android id set in clearSession becomes the installation id.
    logIn(login, "user@example.com", "Password123");
    expectDialog(login.getString(R.string.sorry_your_email_password_doesnt_match));
    assertEquals(VpnManager.getAndroidId(login), AppSettings.getSmdInstallationId());
    assertTrue(login.findViewById(R.id.emailEditText).isEnabled());
    // The password field is emptied after the failure, and the subscription flag is never set.
    assertEquals("", ((EditText) login.findViewById(R.id.passwordEditText)).getText().toString());
    assertFalse(Application.subscribed);
  }

  /**
   * A remembered user with a stored token sees the login screen locked and prefilled while the
   * token is checked; the stub refuses it, so login restarts itself.
   */
  @Test
  public void rememberedSessionIsCheckedAndRefusedBackToLogin() {
    AppSettings.setRememberMe(true);
    AppSettings.setUsername("user@example.com");
    AppSettings.setSessionToken("stored-session", true);
    LoginActivity login = openLogin();
    EditText email = login.findViewById(R.id.emailEditText);
    assertFalse(email.isEnabled());
    assertEquals("user@example.com", email.getText().toString());

    // peekNextStartedActivity looks without consuming, so the getNextStartedActivity after it
    // still returns the same intent.
    StubServerSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
    Intent next = shadowOf(login).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    // The restarted screen is built from the exact intent the old one sent, so whatever extras it
    // carries reach it.
    LoginActivity back = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    assertTrue(back.findViewById(R.id.emailEditText).isEnabled());
    // The refused token is removed from AppSettings, not just ignored.
    assertEquals(null, AppSettings.getSessionToken());
  }

  /**
   * Forgot-password is opened for a result; each refusal shows its dialog, a successful request
   * finishes the screen with RESULT_OK, and login then asks for verification.
   */
  @Test
  public void forgotPassword() throws Exception {
    LoginActivity login = openLogin();
    login.findViewById(R.id.forgotButton).performClick();
    ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
    // Built from the started intent so the screen gets what login passed to it.
    ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, started.intent).setup().get();

    sendReset(forgot, "");
    expectDialog(forgot.getString(R.string.please_enter_your_email));
    // The stub does not know this address, and its refusal is shown as an invalid-email message.
    sendReset(forgot, "nobody@example.com");
    expectDialog("Please provide valid email address");
    sendReset(forgot, "locked@example.com");
    expectDialog(forgot.getString(R.string.for_security_reason_password, 25));
    sendReset(forgot, "user@example.com");
    // Success shows no dialog, so the test waits for the screen to finish instead.
    StubServerSupport.idleUntil(forgot::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());

    // Hands forgot's result code back to login as the activity result, the same path Android would
    // take.
    shadowOf(login).receiveResult(started.intent, shadowOf(forgot).getResultCode(), null);
    expectDialog(login.getString(R.string.verification_required_change_password_body));

    // Leaving the screen while a reset runs drops its answer instead of showing it on a dead screen.
    ActivityController<ForgotPasswordActivity> left = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
    // The request is sent, then the screen is taken through pause, stop and destroy before the
    // answer can arrive.
    sendReset(left.get(), "nobody@example.com");
    left.pause().stop().destroy();
    Throwable[] crash = new Throwable[1];
    Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e); // where RxJava sends it
    // The real sleep gives the background request time to finish, and idling then runs whatever it
    // posted to the main thread; any Throwable the handler caught fails the test.
    Thread.sleep(1000);
    shadowOf(Looper.getMainLooper()).idle();
    // Restores the default handler so later code on this thread is not silenced.
    Thread.currentThread().setUncaughtExceptionHandler(null);
    assertNull(crash[0]);
  }

  /**
   * Register is opened for a result with a purchase token; local checks refuse a bad email and a
   * short password, and the stub refuses the purchase itself.
   */
  @Test
  public void registerValidatesAndShowsRefusal() {
    LoginActivity login = openLogin();
    ActivityLauncher.startRegisterActivity(login, "purchase-token", "sub.trial.monthly.3", false, 1);
    Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
    RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();

    submit(register, "not-an-email", "Abcdef123");
    expectDialog("Please provide valid email (e.g. user@host.com)");
    submit(register, "new@example.com", "abcdef12");
    expectDialog(RULE);
    submit(register, "new@example.com", "Abcdef123");
    expectDialog("The store purchase could not be verified.");
    // The loading view is hidden again once the refusal arrives.
    assertEquals(View.GONE, register.findViewById(R.id.loading).getVisibility());

    // A completed registration opens login with its temporary token; the dialog's log-in sends it
    // in the implicit login, which the stub answers 401: back to the launcher.
    Intent registered = new Intent(register, LoginActivity.class).putExtra("showVerificationRequired", true)
        .putExtra("ApplicationTemporaryToken", "temp-token");
    // showVerificationRequired makes the new login screen open the verification dialog at once.
    LoginActivity verify = Robolectric.buildActivity(LoginActivity.class, registered).setup().get();
    while (shadowOf(verify).getNextStartedActivity() != null) { } // what earlier screens started
    ShadowDialog.getLatestDialog().findViewById(R.id.button1TextView).performClick();
    StubServerSupport.idleUntil(() -> shadowOf(verify).peekNextStartedActivity() != null);
    // The 401 sends the user back to DispatchActivity rather than leaving them on login.
    assertEquals(DispatchActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
  }

  /**
   * After sign-in, the first location fetch opens the EULA; accepting it saves eula_shown and
   * opens MainActivity, and the next fetch goes straight to MainActivity.
   */
  @Test
  public void eulaShownOnceAfterSignInAndAccepted() {
    StubServerSupport.signIn();
    android.app.Application app = RuntimeEnvironment.getApplication();
    UserSession.getInstance(app).updateUser(app, AppSettings.getUsername());
    ApiUtils.fetchVpnLocations(app, true, null);
    // The EULA is started from the application context, so it is read from the application's
    // shadow, not from an activity's.
    StubServerSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent eulaIntent = shadowOf(app).getNextStartedActivity();
    assertEquals(EulaActivity.class.getName(), eulaIntent.getComponent().getClassName());

    EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
    // The accept button is found by position, as the second child of the content's root layout;
    // reordering that layout breaks this lookup, which the text check below guards.
    ViewGroup layout = (ViewGroup) ((ViewGroup) eula.findViewById(android.R.id.content)).getChildAt(0);
    Button accept = (Button) layout.getChildAt(1);
    assertEquals(eula.getString(R.string.eula_accept), accept.getText().toString());
    accept.performClick();
    // The flag is stored in UserSession's preferences under eula_shown.
    assertTrue(UserSession.getInstance(eula).getPrefs().getBoolean("eula_shown", false));
    assertEquals(MainActivity.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());

    // A second fetch with the flag set skips the EULA.
    ApiUtils.fetchVpnLocations(app, true, null);
    StubServerSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  /** The launcher as a returning user starts it: DispatchActivity opens the login screen. */
  static LoginActivity openLogin() {
    // Without this, a first launch would start ChoosePlanActivity for a result, as in the first
    // test, and getNextStartedActivity would not return the login intent.
    AppSettings.setFirstLaunch(false);
    Activity dispatch = Robolectric.buildActivity(DispatchActivity.class).setup().get();
    // Building login from the dispatcher's intent keeps any extras it set.
    Intent next = shadowOf(dispatch).getNextStartedActivity();
    return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
  }

  /**
   * Only fills the fields and clicks; the answer arrives later, so callers wait with expectDialog
   * or idleUntil.
   */
  static void logIn(LoginActivity login, String email, String password) {
    ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
    ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
    login.findViewById(R.id.loginButton).performClick();
  }

  static void sendReset(ForgotPasswordActivity forgot, String email) {
    ((EditText) forgot.findViewById(R.id.emailEditText)).setText(email);
    forgot.findViewById(R.id.sendEmailButton).performClick();
  }

  static void submit(RegisterActivity register, String email, String password) {
    ((EditText) register.findViewById(R.id.emailField)).setText(email);
    ((EditText) register.findViewById(R.id.passwordField)).setText(password);
    register.findViewById(R.id.submitButton).performClick();
  }

  /** Waits until a shown dialog holds the text, then closes every dialog. */
  static void expectDialog(String text) {
    // Polls until a showing dialog's views contain the text; dismissed dialogs stay in
    // getShownDialogs, so isShowing filters them out.
    StubServerSupport.idleUntil(() -> {
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
        if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text)) {
          return true;
        }
      }
      return false;
    });
    // Every dialog is dismissed, matched or not, so the next expectDialog cannot match a leftover
    // one.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      dialog.dismiss();
    }
  }

  /**
   * Searches the view tree depth-first and returns at the first TextView whose text contains the
   * given text, so the text need not be the whole message.
   */
  private static boolean find(View view, String text) {
    if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
      return true;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (find(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }
}
