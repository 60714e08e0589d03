// Stand-in for Anko commons' intent helpers (org.jetbrains.anko): startActivity and
// startActivityForResult with the target activity as type argument and extras as name-to-value
// pairs. Extras of the types the app passes (String, Boolean) are put on the intent.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(createIntent(this, T::class.java, params))
}

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    startActivityForResult(createIntent(this, T::class.java, params), requestCode)
}

@PublishedApi
internal fun createIntent(context: Context, target: Class<out Activity>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(context, target)
    for ((name, value) in params) {
        when (value) {
            is String -> intent.putExtra(name, value)
            is Boolean -> intent.putExtra(name, value)
            else -> throw IllegalArgumentException("Intent extra $name has unsupported type ${value?.javaClass?.name}")
        }
    }
    return intent
}
