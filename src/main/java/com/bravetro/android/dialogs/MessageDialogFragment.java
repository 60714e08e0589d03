/*
 * Shows a dialog fragment with a title, styled text with clickable links, an optional single
 * button and an optional close icon. newInstance puts the title and text in the arguments. Chained
 * setters add the button text and close visibility to the arguments and keep the listeners in
 * fields. onCreate reads the arguments back, onCreateView inflates and binds the views, and
 * onStart pins the window near the top. Both the button and the close icon dismiss the dialog
 * before calling their listener.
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
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetro.android.utils.DeviceUtils;
import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.android.securewifi.R;

public class MessageDialogFragment extends DialogFragment {
    /**
     * Bundle keys; the button text and close visibility are added only by their setters.
     */
    private static String TITLE_ARG = "title";
    private static String TEXT_ARG = "text";
    private static final String BUTTON_TEXT_ARG = "buttonText";
    private static final String CLOSE_HIDDEN_ARG = "closeHidden";

    private Activity activity;
    /**
     * Holds the fragment most recently built by newInstance.
     */
    private static MessageDialogFragment instance;

    /**
     * These and the fields below are set only through the setters and are read once in
     * onCreateView. Set them before the view is created. The button text and close visibility
     * are kept in the arguments too, so a recreated dialog shows them; the listeners are not.
     */
    private View.OnClickListener closeListener, buttonListener;

    private String title;
    /**
     * Kept as a CharSequence and stored with putCharSequence, so text with spans is shown as given
     * rather than parsed as HTML.
     */
    private CharSequence text;
    private String buttonText;
    private boolean closeHidden;

    private ImageView closeButton;
    private TextView titleView, textView, buttonView;
    private LinearLayout buttonsLayout;
    private View grayView;

    /**
     * Listeners are per instance here, so unlike the error dialog there is no shared listener to
     * reset.
     */
    public static MessageDialogFragment newInstance(String title, CharSequence text) {
        instance = new MessageDialogFragment();
        Bundle b = new Bundle();
        b.putSerializable(TITLE_ARG, title);
        b.putCharSequence(TEXT_ARG, text);
        instance.setArguments(b);
        return instance;
    }

    /**
     * Resolves both string resource ids through the context before delegating.
     */
    public static MessageDialogFragment newInstance(Context context, int title, int text) {
        return newInstance(context.getString(title), context.getString(text));
    }

    public MessageDialogFragment setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public MessageDialogFragment setButtonListener(View.OnClickListener listener) {
        this.buttonListener = listener;
        return this;
    }

    /**
     * Writes into getArguments(), so the fragment must come from newInstance, which sets them; a
     * fragment without arguments gets null there.
     */
    public MessageDialogFragment setButtonText(String buttonText) {
        this.buttonText = buttonText;
        getArguments().putString(BUTTON_TEXT_ARG, buttonText);
        return this;
    }

    public MessageDialogFragment setCloseHidden(boolean closeHidden) {
        this.closeHidden = closeHidden;
        getArguments().putBoolean(CLOSE_HIDDEN_ARG, closeHidden);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        // Missing keys read as null button text and false closeHidden, so by default no button is
        // shown and the close icon is visible.
        if (getArguments() != null) {
            title = (String) getArguments().getSerializable(TITLE_ARG);
            text = getArguments().getCharSequence(TEXT_ARG);
            buttonText = getArguments().getString(BUTTON_TEXT_ARG);
            closeHidden = getArguments().getBoolean(CLOSE_HIDDEN_ARG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_safer_message, null);

        if (view != null) {
            closeButton = (ImageView) view.findViewById(R.id.closeErrorDialogImageView);
            titleView = (TextView) view.findViewById(R.id.titleErrorDialogTextView);
            textView = (TextView) view.findViewById(R.id.textErrorDialogTextView);
            buttonView = (TextView) view.findViewById(R.id.button1TextView);
            buttonsLayout = (LinearLayout) view.findViewById(R.id.buttonsLinearLayout);
            grayView = view.findViewById(R.id.grayView);

            titleView.setText(title);
            textView.setText(text);
            // A transparent highlight stops a tapped link from flashing a colored background.
            textView.setHighlightColor(Color.TRANSPARENT);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses first, then runs the button listener if one is set.
                    getDialog().dismiss();
                    if (buttonListener != null) buttonListener.onClick(view);
                }
            });

            // Only null hides the gray view and the button row; an empty string still shows the
            // row with a blank button.
            if (buttonText == null) {
                grayView.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.GONE);
            } else {
                grayView.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
                buttonView.setText(buttonText);
            }

            // Makes link spans in the text respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDialog().dismiss();
                    if (closeListener != null) closeListener.onClick(view);
                }
            });

            // INVISIBLE rather than GONE keeps the icon's space, so the views around it do not
            // shift.
            closeButton.setVisibility(closeHidden ? View.INVISIBLE : View.VISIBLE);

            titleView.setTypeface(FontManager.titilliumBold);
            textView.setTypeface(FontManager.titilliumRegular);
            buttonView.setTypeface(FontManager.titilliumBold);

            textView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    int layoutCount = 0;

                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on the second layout pass but still sizes
                        // the window in that call, so the width is applied on the first two
                        // passes.
                        layoutCount ++;
                        if (layoutCount >= 2) {
                            // Devices before API 16 only have the older
                            // removeGlobalOnLayoutListener name.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }

                        int screenWidth = DeviceUtils.getScreenWidth(getActivity());
                        // Tablets get 40% of the screen width and phones the full width; a 1600 px
                        // tablet screen gives a 640 px wide window.
                        int width = (int) (screenWidth * (DeviceUtils.isTablet(getActivity()) ? 0.4f : 1f));
                        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }
            );
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog d = getDialog();
        if (d != null) {
            Window window = d.getWindow();
            if(window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // Both branches place the window at the top with a margin of 32% of the container
                // height, about 640 px on a 2000 px tall screen. The dim flag is left unchanged
                // here.
                if(DeviceUtils.isTablet(getActivity())) {
                    params.gravity = Gravity.TOP;
                    params.verticalMargin = 0.32f;
                } else {
                    params.gravity = Gravity.TOP;
                    params.verticalMargin = 0.32f;
                }
                // A transparent window background lets only the inflated layout's own background
                // show.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }
}
