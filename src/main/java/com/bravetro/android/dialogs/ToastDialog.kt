/*
 * Shows a one-button message dialog. create stores the message in the fragment arguments and the
 * click listener in the companion, onCreate reads the message back, onCreateView binds it to the
 * inflated layout, and onStart sizes the window. Tapping OK closes the dialog and then forwards
 * the click to the stored listener.
 */
package com.bravetro.android.dialogs

import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.bravetro.android.utils.DeviceUtils
import com.bravetro.android.utils.FontManager
import com.webroot.mobile.android.securewifi.R

class ToastDialog : DialogFragment() {

    companion object {
        fun getButtonListener(): View.OnClickListener? {
            return buttonListener
        }

        fun setButtonListener(buttonListener: View.OnClickListener?) {
            ToastDialog.buttonListener = buttonListener
        }

        private val titleKey = "title"
        /**
         * Held in the companion rather than in the instance, so every ToastDialog shares it and
         * each create call replaces it.
         */
        private var buttonListener: View.OnClickListener? = null

        @JvmStatic
        fun create(message: String, listener: View.OnClickListener?): ToastDialog {
            val frag = ToastDialog()
            val args = Bundle()
            // Kept in the arguments Bundle so the message survives the fragment being recreated;
            // onCreate casts it back to String.
            args.putSerializable(titleKey, message)
            frag.arguments = args
            setButtonListener(listener)
            return frag
        }
    }

    private var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { message = it.getSerializable(titleKey) as String }
    }

    override fun onStart() {
        super.onStart()

        // Half the screen width on tablets, full width otherwise
        val screenWidth = DeviceUtils.getScreenWidth(activity)
        val factor = if (DeviceUtils.isTablet(activity)) 0.50f else 1.0f
        val newWidth = (factor * screenWidth).toInt()

        // WRAP_CONTENT lets the height follow the message length; for example, a 1080-pixel-wide
        // phone screen gives a width of 1080, while a tablet of the same width gives 540.
        dialog.window.setLayout(newWidth, FrameLayout.LayoutParams.WRAP_CONTENT)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater?.inflate(R.layout.dialog_webroot_toast, null)

        rootView?.let {
            val messageTextView = it.findViewById<View>(R.id.toastMessageTextView) as TextView
            val okButtonTextView = it.findViewById<View>(R.id.toastOkTextView) as TextView

            messageTextView.typeface = FontManager.titilliumBold
            okButtonTextView.typeface = FontManager.titilliumBold

            messageTextView.text = message

            okButtonTextView.setOnClickListener { view ->
                dialog.dismiss()
                getButtonListener()?.onClick(view)
            }
        }

        return rootView
    }
}
