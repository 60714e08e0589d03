/*
 * Referral screen that lets a signed-in user share their personal share link by email, SMS,
 * Twitter or Facebook, or copy it with a long press on the share text. onCreate first checks for a
 * current velrolio UserSession and leaves for the dispatch screen if there is none; otherwise it
 * wires one click handler per channel. Each handler logs an analytics event and then builds an
 * intent whose text comes from buildShareText or buildSmsText. Both helpers embed getReferralLink,
 * which reads the link from the session on every call instead of holding it. onResume fills in the
 * promotional text each time the screen comes to the foreground.
 */
package com.bravetro.android.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrolio.sdk.UserSession;
import com.bravetro.android.utils.ActivityLauncher;
import com.bravetro.android.utils.Analytics;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.utils.MiscUtils;
import com.bravetro.android.views.ColorButton;
import com.webroot.mobile.android.securewifi.R;

import java.util.List;

public class GetFreeMonthActivity extends BaseActivity {
    private ColorButton facebookButton;
    private TextView twitterButton, emailButton, messageButton, shareTextView, titleTextView;
    private String referralCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.drawable.icons_logo_white);
        actionBar.hide();

        setContentView(R.layout.activity_friends_referral);

        // This view event is logged before the session check, so it is recorded even when the user
        // is redirected away.
        Analytics.logEvent(this,"refer_view",null);

        // Without a session, getReferralLink would call getShareLink on null. The code redirects,
        // finishes and returns before any view is wired.
        if(UserSession.fromCurrentUser() == null) {
            ActivityLauncher.startDispatchActivity(this, true);
            finish();
            return;
        }
        referralCode = UserSession.fromCurrentUser().getUsername();
        titleTextView = (TextView) findViewById(R.id.friendsTitleTextView);
        shareTextView = (TextView) findViewById(R.id.friendsShareTextView);

        // Registering the view makes a long press on the share text open the menu built in
        // onCreateContextMenu.
        this.registerForContextMenu(shareTextView);

        ImageButton backButton = (ImageButton) findViewById(R.id.friendsReferralBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emailButton = (TextView) findViewById(R.id.friendsEmailTextView);
        emailButton.setTypeface(FontManager.openSansBold);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(v.getContext(),"refer_email_clck",null);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Brightway");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.refer_recommend_text, getReferralLink()));
                // The rfc822 type narrows the chooser to apps that handle email messages rather
                // than every text-sharing app.
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, "Choose app to send email with"));
            }
        });

        messageButton = (TextView) findViewById(R.id.friendsMessageTextView);
        messageButton.setTypeface(FontManager.openSansBold);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(v.getContext(),"refer_sms_clck",null);
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The smsto: URI with no recipient opens a messaging app with an empty "to" field,
                // and the body is prefilled from the sms_body extra.
                intent.setData(Uri.parse("smsto:"));
                intent.putExtra("sms_body", buildSmsText());
                startActivity(intent);
            }
        });

        twitterButton = (TextView) findViewById(R.id.friendsTwitterTextView);
        twitterButton.setTypeface(FontManager.openSansBold);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(v.getContext(),"refer_twtr_clck",null);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, buildShareText());
                intent.putExtra(Intent.EXTRA_SUBJECT, buildShareText());
                // The code scans the apps that can take this text share for an activity whose
                // class name contains the Twitter package prefix. A match pins the intent to that
                // component, so no chooser appears. With no match it falls back to
                // MiscUtils.shareOnTwitter with the same text.
                boolean found = false;
                PackageManager packManager =  v.getContext().getPackageManager();
                List<ResolveInfo> resolverList = packManager.queryIntentActivities(intent, 0);
                for (ResolveInfo info : resolverList){
                    if (info.activityInfo.name.contains("com.twitter.android.")){
                        intent.setComponent(new ComponentName(
                                info.activityInfo.applicationInfo.packageName,
                                info.activityInfo.name));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    MiscUtils.shareOnTwitter(v.getContext(), buildShareText());
                } else {
                    v.getContext().startActivity(intent);
                }
            }
        });

        facebookButton = (ColorButton) findViewById(R.id.friendsFacebookButton);
        facebookButton.setTypeface(FontManager.openSansBold);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(v.getContext(),"refer_fb_clck",null);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // This intent carries no EXTRA_TEXT. The message reaches Facebook only through the
                // clipboard copy made in the dialog below.
                intent.putExtra(Intent.EXTRA_SUBJECT, "Brightway");

                boolean found = false;
                PackageManager packageManager = v.getContext().getPackageManager();
                List<ResolveInfo> resolvedInfoList = packageManager.queryIntentActivities(intent, 0);
                for (ResolveInfo resolveInfo : resolvedInfoList) {
                    // Only activity class names that start with the Facebook composer prefix
                    // qualify. The first match wins.
                    if (resolveInfo.activityInfo.name.startsWith("com.facebook.composer")) {
                        ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // The composer starts in a task of its own rather than on top of this
                        // activity's task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intent.setComponent(cn);
                        found = true;
                        break;
                    }
                }
                // When no composer is installed, the Facebook website opens and the handler
                // returns before any dialog is built.
                if(!found) {
                    MiscUtils.openUrl(v.getContext(), "http://www.facebook.com");
                    return;
                }
                // The hint dialog appears only when a composer was found. Confirming copies the
                // SMS text to the clipboard and then launches the composer so the user can paste
                // it. Go back has a null listener, so it only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(GetFreeMonthActivity.this);
                builder.setTitle(R.string.hint);
                builder.setMessage(R.string.we_prepared_message_template);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.got_it_continue,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ClipboardManager clipboardManager = (ClipboardManager)
                                        getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("", buildSmsText());
                                clipboardManager.setPrimaryClip(clipData);
                                v.getContext().startActivity(intent);
                            }
                        });
                builder.setNegativeButton(R.string.go_back, null);
                builder.create().show();
            }
        });

        titleTextView.setTypeface(FontManager.latoBlack);
        shareTextView.setTypeface(FontManager.latoRegular);
    }

    /**
     * The tweet text is hard-coded English rather than a string resource, with the link appended
     * after a trailing space.
     */
    private String buildShareText() {
        return "I use @Brightway to secure and unblock the web!" +
                " Sign up and we both get 1 FREE month! " + getReferralLink();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // There is only one item, and its id is the long-pressed view's id.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.copy_link);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The selected item is not checked, so any selection copies the link. The super result is
        // ignored, and true marks the selection as handled.
        super.onContextItemSelected(item);
        ClipboardManager clipboardManager = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("", getReferralLink());
        clipboardManager.setPrimaryClip(clipData);
        return true;
    }

    private String buildSmsText() {
        return getString(R.string.hey_i_think_you_will_really_like_bravetro, getReferralLink());
    }

    private String getReferralLink() {
        // This call assumes the session that onCreate checked still exists whenever a share or
        // copy runs.
        return UserSession.fromCurrentUser().getShareLink();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Html.fromHtml renders the markup stored in the string resource. Setting it here rather
        // than in onCreate refreshes it on every resume.
        shareTextView.setText(Html.fromHtml(getString(R.string.get_30_free_days)));
    }
}
