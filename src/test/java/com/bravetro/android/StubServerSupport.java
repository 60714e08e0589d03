/*
 * Supplies the stub server's base URL, starting the server as a child Java process when the class
 * is first loaded. It also offers two test helpers: a bounded wait that pumps the main looper, and
 * a sign-in that fills the settings and singletons a finished licence check would. URL is fixed
 * once per JVM, so all tests there share one server.
 */
package com.bravetro.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.bravetro.android.user.UserSession;
import com.velrolio.sdk.VpnManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.logic.VpnStateService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub server (stubs/server) once per test JVM on a free loopback port and points the
 * app at it through the vpn.stub.url setting, unless that setting is already given.
 */
public final class StubServerSupport {
  /**
   * Set during class initialization, so start runs once per JVM before any member is used. A
   * failure here surfaces as ExceptionInInitializerError.
   */
  public static final String URL = start();

  private StubServerSupport() {
  }

  private static String start() {
    // A preset property takes precedence, and then no process is launched.
    String given = System.getProperty("vpn.stub.url");
    if (given != null) {
      return given;
    }
    try {
      // Uses the running JVM's own java launcher, which can run a single source file directly. The
      // "0" is passed to the server as its port argument.
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      final Process process = new ProcessBuilder(java, "stubs/server/StubServer.java", "0")
          .redirectErrorStream(true).start();
      final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      // Reads the merged stdout and stderr until the line announcing the address, discarding
      // earlier lines.
      while ((line = out.readLine()) != null && !line.contains("listening on ")) {
      }
      // Null here means the process closed its output before announcing an address.
      if (line == null) {
        throw new IllegalStateException("stub server did not start");
      }
      String url = line.substring(line.indexOf("http"));
      // Keeps consuming the server's output so the child never blocks on a full pipe. As a daemon
      // thread it does not keep the JVM alive.
      Thread drain = new Thread(() -> {
        try {
          while (out.readLine() != null) {
          }
        } catch (Exception ignored) {
        }
      });
      drain.setDaemon(true);
      drain.start();
      // Destroys the server process when the test JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
      System.setProperty("vpn.stub.url", url);
      return url;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs the main looper until the condition holds, while network threads answer. */
  public static void idleUntil(BooleanSupplier condition) {
    // The deadline is 15 seconds of wall-clock time. Each pass idles the main looper, checks the
    // condition, then sleeps 20 ms so background threads can post results.
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
    // fail throws AssertionError, so the calling test fails once the deadline passes.
    fail("condition not reached");
  }

  /** The state a successful licence check (LoginActivity.authenticateUser) leaves behind. */
  public static void signIn() {
    AppSettings.setRememberMe(true);
    AppSettings.setUsername("user@example.com");
    AppSettings.setSessionToken("session-token", true);
    AppSettings.setAccessKey("access-key", true);
    AppSettings.setSecretKey("secret-key", true);
    AppSettings.setSmdInstallationId("installation-1");
    // The VPN engine uses the access key as its username and the secret key as its password, the
    // same values stored above.
    VpnManager.getInstance().setUsername("access-key");
    VpnManager.getInstance().setPassword("secret-key");
    Application.subscribed = true;
    android.app.Application app = RuntimeEnvironment.getApplication();
    UserSession.getInstance(app).updateUser(app, "user@example.com");
    // The host binds the VPN engine's state service, as the device would.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class),
        Robolectric.buildService(VpnStateService.class).create().get().onBind(null));
  }
}
