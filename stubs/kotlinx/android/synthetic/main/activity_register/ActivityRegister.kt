// Stand-in for the kotlin-android-extensions synthetic views of layout activity_register (the
// plugin does not exist for Kotlin 2): each view the activity uses, looked up by its id.
package kotlinx.android.synthetic.main.activity_register

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.webroot.mobile.android.securewifi.R

val Activity.enterYourEmailTextView: TextView get() = findViewById<TextView>(R.id.enterYourEmailTextView)!!

val Activity.enterPasswordTextView: TextView get() = findViewById<TextView>(R.id.enterPasswordTextView)!!

val Activity.loginRequirementsTextView: TextView get() = findViewById<TextView>(R.id.loginRequirementsTextView)!!

val Activity.emailField: EditText get() = findViewById<EditText>(R.id.emailField)!!

val Activity.passwordField: EditText get() = findViewById<EditText>(R.id.passwordField)!!

val Activity.submitButton: View get() = findViewById<View>(R.id.submitButton)!!

val Activity.loading: View get() = findViewById<View>(R.id.loading)!!
