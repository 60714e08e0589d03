/*
 * Tests GetFreeMonthActivity and MainActivity's send-logs item under Robolectric. Before a Parse
 * user is present, the referral screen finishes at once and hands off to DispatchActivity. With an
 * automatic Parse user holding shareLink and userid, it shows the share text, builds email, SMS
 * and tweet intents around the link, and copies the link to the clipboard. With mounted storage,
 * send-logs zips the log directory and offers a chooser around an ACTION_SEND that carries a
 * content URI. With unmounted or read-only storage it only shows a toast. Each test signs in
 * through StubServerSupport first.
 */
package com.bravetro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.widget.TextView;

import com.bravetro.android.Application;
import com.bravetro.android.StubServerSupport;
import com.parse.ParseUser;
import com.velrolio.sdk.UserSession;
import com.velrolio.sdk.web.LinkHelper;
import com.webroot.mobile.android.securewifi.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

/** The referral screen (GetFreeMonthActivity) and the log export of the main screen (nav id 101). */
@RunWith(RobolectricTestRunner.class)
public class ReferralAndLogsJobTest {

  @BeforeClass
  public static void startStubServer() {
    // Reading the static URL loads StubServerSupport before any test runs, and the assertion also
    // checks that it is set.
    assertNotNull(StubServerSupport.URL);
  }

  @Test
  public void referralScreenSharesTheUsersLinkAndSendsAGuestToDispatch() throws Exception {
    StubServerSupport.signIn();
    GetFreeMonthActivity guest = Robolectric.buildActivity(GetFreeMonthActivity.class).create().get();
    // With no Parse user yet, create() alone is enough for the screen to finish and start
    // DispatchActivity.
    assertTrue(guest.isFinishing());
    assertEquals(DispatchActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

    String link = "https://www.bravetro.com/?rtoken=dTE6";
    // A local (automatic) Parse user stands for the signed-in one; no server is asked.
    ParseUser.enableAutomaticUser();
    try {
      ParseUser.getCurrentUser().put("shareLink", link);
      ParseUser.getCurrentUser().put("userid", "u1");
      GetFreeMonthActivity screen = Robolectric.buildActivity(GetFreeMonthActivity.class).setup().get();
      TextView share = screen.findViewById(R.id.friendsShareTextView);
      // Html.fromHtml(...).toString() strips the markup, so the check compares plain text only.
      assertEquals(Html.fromHtml(screen.getString(R.string.get_30_free_days)).toString(), share.getText().toString());

      screen.findViewById(R.id.friendsEmailTextView).performClick();
      // The email intent is wrapped in a chooser, so the real intent is read from EXTRA_INTENT.
      Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals("message/rfc822", email.getType());
      assertEquals(screen.getString(R.string.refer_recommend_text, link), email.getStringExtra(Intent.EXTRA_TEXT));

      screen.findViewById(R.id.friendsMessageTextView).performClick();
      Intent sms = shadowOf(screen).getNextStartedActivity();
      // smsto: with no number leaves the recipient for the user to pick, and the text travels in
      // the sms_body extra.
      assertEquals("smsto:", sms.getDataString());
      assertEquals(screen.getString(R.string.hey_i_think_you_will_really_like_bravetro, link), sms.getStringExtra("sms_body"));

      // No Twitter app installed: the web intent carries the same text.
      screen.findViewById(R.id.friendsTwitterTextView).performClick();
      // The expected URL is built with URLEncoder over the fixed text plus the link, so this check
      // also covers how the query is escaped.
      assertEquals("https://twitter.com/intent/tweet?text=" + URLEncoder.encode("I use @Brightway to secure and unblock the web!"
          + " Sign up and we both get 1 FREE month! " + link, "UTF-8"), shadowOf(screen).getNextStartedActivity().getDataString());

      // The long click registers the context menu, and choosing the item with the share view's id
      // copies the link.
      assertTrue(share.performLongClick());
      screen.onContextItemSelected(new RoboMenuItem(R.id.friendsShareTextView));
      ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
      assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

      // Without a stored link it is built from the user id, escaped for the query string.
      ParseUser.getCurrentUser().remove("shareLink");
      ParseUser.getCurrentUser().put("userid", "u1~");
      // Setting the domain makes the built link use the same host as the stored one, so the two
      // links differ only in their token.
      LinkHelper.setDomain("bravetro.com");
      assertEquals("https://www.bravetro.com/?rtoken=dTF%2BOg%3D%3D", UserSession.fromCurrentUser().getShareLink());
    } finally {
      Method disable = ParseUser.class.getDeclaredMethod("disableAutomaticUser");
      disable.setAccessible(true);
      disable.invoke(null);
      ParseUser.logOut();
    }
  }

  @Test
  public void sendLogsZipsTheLogDirectoryToDownloadsAndOffersTheSendIntent() throws Exception {
    StubServerSupport.signIn();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A known file is written into the log directory so the zip contents can be checked below.
    Files.write(new File(Application.logDirectory, "charon.log").toPath(), "tunnel up\n".getBytes(StandardCharsets.UTF_8));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Clearing the starts left over from setup makes the chooser the next started activity.
    shadowOf(main).clearNextStartedActivities();

    main.onNavItemSelected(DrawerActivity.NavDrawerItemId.SEND_LOGS.toDrawerItem());
    Intent chooser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("message/rfc822", send.getType());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", zip.getScheme());
    try (ZipInputStream entries = new ZipInputStream(main.getContentResolver().openInputStream(zip))) {
      // Entries are skipped until charon.log. If it is missing, getNextEntry returns null and the
      // loop fails with a NullPointerException.
      while (!entries.getNextEntry().getName().equals("charon.log")) { }
      assertEquals("tunnel up\n", new String(entries.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void sendLogsWithoutWritableStorageOnlyTellsWhy() {
    StubServerSupport.signIn();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(main).clearNextStartedActivities();

    // Each unusable storage state gives its own toast, and neither state starts an activity, as
    // the final assertion confirms.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    main.onNavItemSelected(DrawerActivity.NavDrawerItemId.SEND_LOGS.toDrawerItem());
    assertEquals(main.getString(R.string.external_storage_is_not_mounted), ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
    main.onNavItemSelected(DrawerActivity.NavDrawerItemId.SEND_LOGS.toDrawerItem());
    assertEquals(main.getString(R.string.external_storage_is_read_only), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(main).getNextStartedActivity());
  }
}
