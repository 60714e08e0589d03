/*
 * Robolectric tests of LinkHelper's link building and opening, and of the MD4, NT-hash and
 * certificate loading beneath it, run against the stub back end of StubServerSupport. The link
 * test signs in, lets openLink work asynchronously and idles until an activity start or a toast
 * shows up, then checks the exact URL or message. The hash test checks Md4Digest against known
 * vectors, fed whole, byte by byte and from an array offset, and then both NtHash outputs. The
 * certificate test gives CertificateLoader inline PEM text, a temporary file and text with no
 * certificate.
 */
package com.velrolio.sdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bravetro.android.StubServerSupport;
import com.velrolio.sdk.Resources2;
import com.velrolio.sdk.classes.core.CertificateLoader;
import com.velrolio.sdk.web.hash.Md4Digest;
import com.velrolio.sdk.web.hash.NtHash;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** The subscription link job (LinkHelper.openLink) and the hash, token and certificate rules under it. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobTest {

  /**
   * Two self-signed PEM certificates; the tests tell them apart only by the subjects they assert,
   * CN=Test A and CN=Test B.
   */
  private static final String CERT_A = "-----BEGIN CERTIFICATE-----\n"
      + "MIIBeTCCAR+gAwIBAgIUXUMl0KZKy8u2m/COnzcVklofYMswCgYIKoZIzj0EAwIw\n"
      + "ETEPMA0GA1UEAwwGVGVzdCBBMCAXDTI2MTIxNjIwMjUzM1oYDzIxMjYxMTIyMjAy\n"
      + "NTMzWjARMQ8wDQYDVQQDDAZUZXN0IEEwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC\n"
      + "AASYqKZgKrlBUsXZScOe3saTHOaIy9Ax+DuZyJu5ib2tfwysyn2xQwFgs/hfu/Wk\n"
      + "rpypfPtl/DFNThkgd5EBfiyAo1MwUTAdBgNVHQ4EFgQUN3YsxpHWutJWp/orva/q\n"
      + "d7JDPBgwHwYDVR0jBBgwFoAUN3YsxpHWutJWp/orva/qd7JDPBgwDwYDVR0TAQH/\n"
      + "BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiEAq3jc2L312V2D3mAYRFSe0TNGxcmI\n"
      + "hL+gRAqA8wAsLYcCIB2vkAaI3AzlVsL2a2PxyktXRA7ri+ZrCovOc+HqFkIJ\n"
      + "-----END CERTIFICATE-----\n";
  private static final String CERT_B = "-----BEGIN CERTIFICATE-----\n"
      + "MIIBeTCCAR+gAwIBAgIUXfFAAkkDIaUoSQgmrJiZkyeRxjgwCgYIKoZIzj0EAwIw\n"
      + "ETEPMA0GA1UEAwwGVGVzdCBCMCAXDTI2MTIxNjIwMjUzM1oYDzIxMjYxMTIyMjAy\n"
      + "NTMzWjARMQ8wDQYDVQQDDAZUZXN0IEIwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC\n"
      + "AAQ5R0PTCNy8HtBYPPMFsYI2Lk9ZBbHjQlCUEwYoB1eKN6qOJK3mJsiFF7iGpgd4\n"
      + "ajzwCaBIKR9b1Z/SSqgM17wJo1MwUTAdBgNVHQ4EFgQUe0tAaYyfX29E+7BDRc61\n"
      + "a1UsaqMwHwYDVR0jBBgwFoAUe0tAaYyfX29E+7BDRc61a1UsaqMwDwYDVR0TAQH/\n"
      + "BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiEA4Hv++8r92gawUbjZe9bEdBBOiQez\n"
      + "z1QR920ZH4fpGIYCIB2ruHXsQ1nto2IF/P+zVE4CGxEtJiupK0MfqzZO+rvf\n"
      + "-----END CERTIFICATE-----\n";

  @BeforeClass
  public static void startStubServer() {
    // Fails the whole class up front when StubServerSupport has no URL, rather than letting each
    // test fail on its own.
    assertNotNull(StubServerSupport.URL);
  }

  @Test
  public void editSubscriptionLinkOpensAutoLoginWithNtHashTokenOrAsksForABrowser() {
    // openLink builds its token from the signed-in credentials, so signing in must come first.
    StubServerSupport.signIn();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    LinkHelper.openLink("editSubscriptionLink", activity);
    // openLink finishes asynchronously, so the test idles until an activity start is recorded
    // instead of checking straight after the call.
    StubServerSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // base64(base64("access-key") ";" base64(SHA-1 hex of NT hash of "secret-key"))
    assertEquals("https://www.bravetro.com/api/autoclientarealogin.php?token="
        + "WVdOalpYTnpMV3RsZVE9PTtNRGs1WlRJNE1UUmlZekUxTUdRMFkyWXpaR00xWmpZNVl6UXhNVGt6WlRVMk5qUmlaR0k1Tnc9PQ=="
        + "&desturl=board/upgrade", view.getDataString());

    // With activity checking on, a started intent must resolve to a registered activity, and none
    // handles ACTION_VIEW here, so the second openLink cannot open a browser and must fall back to
    // the toast asserted below.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    LinkHelper.openLink("editSubscriptionLink", activity);
    StubServerSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
    assertEquals(activity.getString(Resources2.Strings.please_install_web_browser), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void buildLinkFillsDomainAndTokenForEachCredentialForm() {
    String url = "https://www.{$domainname}/a?{token}";
    // A null username or password gives the fixed null token instead of a hashed one, whichever of
    // the two is null.
    assertEquals("https://www.bravetro.com/a?token=andr_null_token", LinkHelper.buildLink(url, "user", null, false).toString());
    assertEquals("https://www.bravetro.com/a?token=andr_null_token", LinkHelper.buildLink(url, null, "pw", false).toString());
    // An empty username or password gives a separate fixed token, so null and empty stay
    // distinguishable in the URL.
    assertEquals("https://www.bravetro.com/a?token=andr_empty_token", LinkHelper.buildLink(url, "", "pw", false).toString());
    assertEquals("https://www.bravetro.com/a?token=andr_empty_token", LinkHelper.buildLink(url, "user", "", false).toString());
    // Only the {token} placeholder is replaced; with no {$domainname} in the template, the rest of
    // the URL is kept as given.
    assertEquals("x?token=WVdOalpYTnpMV3RsZVE9PTtNemsyTm1VME5qQTBZalU0T1RGbE5UbGhZakl5TkdNeE16bGxORE5qWmpCak5HSmpZbVJoWkE9PQ==",
        LinkHelper.buildLink("x?{token}", "access-key", "password", false).toString());
    // A null template gives an empty link rather than an exception.
    assertEquals("", LinkHelper.buildLink(null, "user", "pw", false).toString());
  }

  @Test
  public void md4AndNtHashMatchKnownVectors() {
    // RFC 1320, appendix A.5
    String[][] vectors = {
        {"", "31d6cfe0d16ae931b73c59d7e0c089c0"},
        {"a", "bde52cb31de33e46245e05fbdbd6fb24"},
        {"abc", "a448017aaf21d8525fc10ae87aa6729d"},
        {"message digest", "d9130a8164549fe818874806e1c7014b"},
        {"abcdefghijklmnopqrstuvwxyz", "d79e1c308aa5bbcdeea8ed63df412da9"},
        {"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", "043f8582f241db351ce627e153e7f0e4"},
        {"12345678901234567890123456789012345678901234567890123456789012345678901234567890",
            "e33b4ddc9c38f2199c3e7b164fcc0536"}};
    Md4Digest md4 = new Md4Digest();
    for (String[] v : vectors) {
      // The input string is the failure message, so a failing vector names itself; the same
      // Md4Digest is reused, so each digest call must leave it reset for the next vector.
      assertEquals(v[0], v[1], hex(md4.digest(v[0].getBytes(StandardCharsets.US_ASCII))));
    }
    // byte by byte, and from an offset across the 64-byte block boundary
    String eighty = vectors[6][0];
    for (byte b : eighty.getBytes(StandardCharsets.US_ASCII)) {
      md4.update(b);
    }
    // Feeding the 80 bytes one at a time must give the same digest as hashing them in one call.
    assertEquals(vectors[6][1], hex(md4.digest()));
    // Offset 3 skips "xyz", so exactly the 80 digits are hashed, crossing the 64-byte block
    // boundary from a non-zero start; the match also shows that the previous digest() reset the
    // state.
    md4.update(("xyz" + eighty).getBytes(StandardCharsets.US_ASCII), 3, 80);
    assertEquals(vectors[6][1], hex(md4.digest()));

    // ntHash returns upper-case hex, unlike the lower-case hex built by this class's hex helper.
    assertEquals("88710D362516B0F75D6E48043025A8D9", NtHash.ntHash("password"));
    // An empty password gives the MD4 of no bytes, the same value as the empty vector above in
    // upper case.
    assertEquals("31D6CFE0D16AE931B73C59D7E0C089C0", NtHash.ntHash(""));
    // hashPassword gives 40 lower-case hex digits, the form carried in the link token.
    assertEquals("39028685a47e3aee3ea104c3afb33e42edcd6b0f", NtHash.hashPassword("password"));
  }

  @Test
  public void certificateLoaderReadsEachEmbeddedPemBlockOrTheFirstOfAFile() throws Exception {
    // Inside the <ca> block every PEM certificate is read, in the order given.
    Certificate[] embedded = CertificateLoader.loadCertificates("<ca>\n" + CERT_A + CERT_B + "</ca>\n");
    assertEquals(2, embedded.length);
    assertEquals("CN=Test A", ((X509Certificate) embedded[0]).getSubjectX500Principal().getName());
    assertEquals("CN=Test B", ((X509Certificate) embedded[1]).getSubjectX500Principal().getName());

    File file = File.createTempFile("cas", ".pem");
    // The file holds B before A, so reading only the first block yields B.
    Files.write(file.toPath(), (CERT_B + CERT_A).getBytes(StandardCharsets.US_ASCII));
    Certificate[] fromFile = CertificateLoader.loadCertificates(file.getPath());
    assertEquals(1, fromFile.length);
    assertEquals("CN=Test B", ((X509Certificate) fromFile[0]).getSubjectX500Principal().getName());

    try {
      // Text with no PEM block must raise CertificateException, not return an empty array.
      CertificateLoader.loadCertificates("no\ncertificate");
      fail("text without a certificate was accepted");
    } catch (CertificateException expected) {
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      // For a Byte, %02x prints the unsigned value, so -1 becomes "ff" and 10 becomes "0a", always
      // two digits.
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}
