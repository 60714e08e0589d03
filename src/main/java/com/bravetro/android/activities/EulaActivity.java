/*
 * Builds the licence screen in code, with no layout resource: a vertical LinearLayout holds a
 * scrolling text view above an accept button. Accepting marks the agreement as seen for the
 * current user, opens the main screen and finishes this activity, so back does not return to it.
 */
package com.bravetro.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravetro.android.user.UserSession;
import com.bravetro.android.utils.ActivityLauncher;
import com.webroot.mobile.android.securewifi.R;

/**
 * Shows the licence agreement once per user. Accepting stores "eula_shown" in the user's
 * preferences and goes on to the main screen, as ApiUtils.finishSignIn does when it is already set.
 */
public class EulaActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.eula_title);

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);

    ScrollView scrollView = new ScrollView(this);
    TextView textView = new TextView(this);
    textView.setText(R.string.eula_text);
    scrollView.addView(textView);
    // Height 0 with weight 1 lets the scroll view take all the height the button leaves, so the
    // button stays on screen however long the text is.
    layout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    Button acceptButton = new Button(this);
    acceptButton.setText(R.string.eula_accept);
    acceptButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UserSession.getInstance(EulaActivity.this).getPrefs().edit().putBoolean("eula_shown", true).apply();
        ActivityLauncher.startMainActivityForResult(EulaActivity.this, true, false, false);
        finish();
      }
    });
    layout.addView(acceptButton);

    setContentView(layout);
  }
}
