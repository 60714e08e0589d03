/*
 * Launches the app from DispatchActivity under Robolectric and follows each activity started in
 * turn until one starts no other. It then pumps the main looper around a pause so network replies
 * land, prints the visible texts and saves a screenshot. The class setup touches
 * StubServerSupport.URL, so the stub server exists before any activity runs.
 */
package com.bravetro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravetro.android.activities.DispatchActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (its host here): launches the manifest's launcher activity,
 * follows the screen it opens, lets the main looper run, prints the texts shown and writes a PNG
 * screenshot to target/start-screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  /**
   * Reading URL triggers StubServerSupport's static initializer, which starts the server or takes
   * the preset vpn.stub.url before the test runs.
   */
  @BeforeClass
  public static void startStubServer() {
    System.out.println("stub server: " + StubServerSupport.URL);
  }

  @Test
  public void start() throws Exception {
    Activity activity = Robolectric.buildActivity(DispatchActivity.class).setup().get();
    // Returns the intent this activity started and removes it from the queue, or null when it
    // started none.
    Intent next = shadowOf(activity).getNextStartedActivity();
    while (next != null) {
      // Each next screen is built from the class named in the intent's component, which must be
      // non-null, and receives the intent so its extras arrive.
      activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
          .setup().get();
      next = shadowOf(activity).getNextStartedActivity();
    }
    final Activity shown = activity;
    // An always-true condition makes idleUntil run the looper exactly once. The sleep gives
    // network threads time to answer, and the second pass delivers what they posted.
    StubServerSupport.idleUntil(() -> true);
    Thread.sleep(2000);
    StubServerSupport.idleUntil(() -> true);
    System.out.println("screen: " + shown.getClass().getSimpleName());
    View root = shown.getWindow().getDecorView();
    printTexts(root);
    // The decor view must already have a non-zero size, because createBitmap rejects a zero width
    // or height.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target/start-screen.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: " + file.getAbsolutePath());
  }

  private static void printTexts(View view) {
    // An invisible or gone view is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Empty texts are not printed.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
