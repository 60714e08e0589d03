// Stand-in for the kotlin-android-extensions synthetic views of layout activity_forgot_password
// (the plugin does not exist for Kotlin 2): each view the activity uses, looked up by its id.
package kotlinx.android.synthetic.main.activity_forgot_password

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.webroot.mobile.android.securewifi.R

val Activity.forgotYourPasswordTextView: TextView get() = findViewById<TextView>(R.id.forgotYourPasswordTextView)!!

val Activity.enterTheEmailAddressTextView: TextView get() = findViewById<TextView>(R.id.enterTheEmailAddressTextView)!!

val Activity.emailEditText: EditText get() = findViewById<EditText>(R.id.emailEditText)!!

val Activity.sendEmailButton: TextView get() = findViewById<TextView>(R.id.sendEmailButton)!!

val Activity.wifiSecurityTextView: TextView get() = findViewById<TextView>(R.id.wifiSecurityTextView)!!

val Activity.forgotPasswordLoadingFrameLayout: FrameLayout get() = findViewById<FrameLayout>(R.id.forgotPasswordLoadingFrameLayout)!!

val Activity.closeButton: View get() = findViewById<View>(R.id.closeButton)!!
