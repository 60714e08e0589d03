/*
 * Shows a dialog fragment with a title, HTML-formatted text with clickable links, and a close
 * icon. A static factory stores both strings in the arguments, and onCreate reads them back.
 * onCreateView inflates the layout, wires the close icon and sizes the window once layout runs.
 * onStart pins the window near the top with a transparent, undimmed background. The close listener
 * and the last built fragment are static and shared by every instance, so setCloseListener must be
 * called after newInstance.
 */
package com.bravetro.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravetro.android.utils.DeviceUtils;
import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.android.securewifi.R;

public class ErrorDialogFragment extends DialogFragment {
    /**
     * Bundle keys for the title and text, both stored as Serializable strings.
     */
    private static String TITLE_ARG = "title";
    private static String TEXT_ARG = "text";

    private Activity activity;
    /**
     * Last fragment built by newInstance; setCloseListener returns it so a caller can chain it
     * after the factory.
     */
    private static ErrorDialogFragment instance;

    /**
     * Static, so it is shared by every instance; newInstance clears it.
     */
    private static View.OnClickListener closeListener;

    private String title;
    private String text;

    private ImageView closeButton;
    private TextView titleView, textView;

    public static ErrorDialogFragment newInstance(String title, String text) {
        instance = new ErrorDialogFragment();
        // Clearing the shared listener here keeps a listener set for an earlier dialog from firing
        // when this one closes, so setCloseListener has to be called after this.
        closeListener = null;
        Bundle b = new Bundle();
        b.putSerializable(TITLE_ARG, title);
        b.putSerializable(TEXT_ARG, text);
        instance.setArguments(b);
        return instance;
    }

    /**
     * Resolves both string resource ids through the context before delegating.
     */
    public static ErrorDialogFragment newInstance(Context context, int title, int text) {
        return newInstance(context.getString(title), context.getString(text));
    }

    public static ErrorDialogFragment newInstance(Context context, int title, String text) {
        return newInstance(context.getString(title), text);
    }

    public static ErrorDialogFragment newInstance(Context context, String title, String text) {
        return newInstance(title, text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        // Without arguments, as when the fragment is built by its plain constructor, title and
        // text stay null.
        if (getArguments() != null) {
            title = (String) getArguments().getSerializable(TITLE_ARG);
            text = (String) getArguments().getSerializable(TEXT_ARG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_safer_error, null);

        if (view != null) {
            closeButton = (ImageView) view.findViewById(R.id.closeErrorDialogImageView);
            titleView = (TextView) view.findViewById(R.id.titleErrorDialogTextView);
            textView = (TextView) view.findViewById(R.id.textErrorDialogTextView);

            titleView.setText(title);
            textView.setText(Html.fromHtml(text));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses first, then runs the shared close listener if one is set.
                    getDialog().dismiss();
                    if (closeListener != null) closeListener.onClick(view);
                }
            });

            titleView.setTypeface(FontManager.titilliumBold);
            textView.setTypeface(FontManager.titilliumRegular);

            textView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Counts layout passes. The listener removes itself on the second pass but
                    // still sizes the window in that same call, so the width is applied on the
                    // first two passes.
                    int layoutCount = 0;

                    @Override
                    public void onGlobalLayout() {
                        layoutCount ++;
                        if (layoutCount >= 2) {
                            // Before API 16 only the older removeGlobalOnLayoutListener name
                            // exists; removeOnGlobalLayoutListener arrived with Jelly Bean.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }

                        int screenWidth = DeviceUtils.getScreenWidth(getActivity());
                        // Tablets get 60% of the screen width and phones the full width; a 1200 px
                        // tablet screen gives a 720 px wide window.
                        int width = (int) (screenWidth * (DeviceUtils.isTablet(getActivity()) ? 0.6f : 1f));
                        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }
            );
        }
        return view;
    }

    /**
     * Static, so it sets the listener for whichever dialog closes next. It returns the last built
     * fragment, or null if newInstance was never called.
     */
    public static ErrorDialogFragment setCloseListener(View.OnClickListener closeListener) {
        ErrorDialogFragment.closeListener = closeListener;
        return instance;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog d = getDialog();
        if (d != null) {
            Window window = d.getWindow();
            if(window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // Both branches pin the window to the top. verticalMargin is a fraction of the
                // container height, so on a 1000 px tall screen a tablet gets 320 px and a phone
                // about 99 px.
                if(DeviceUtils.isTablet(getActivity())) {
                    params.gravity = Gravity.TOP;
                    params.verticalMargin = 0.32f;
                } else {
                    params.gravity = Gravity.TOP;
                    params.verticalMargin = 0.099f; // top margin
                }
                // Clearing FLAG_DIM_BEHIND leaves the content behind the dialog undimmed.
                params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND; // no dim behind
                window.setAttributes(params);
                // A transparent window background lets only the inflated layout's own background
                // show.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }
}
