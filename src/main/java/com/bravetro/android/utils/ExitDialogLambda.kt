/*
 * Fills an Anko alert builder with two buttons: one restarts the flow at the plan-choice screen,
 * the other runs the caller's exit callback.
 */
package com.bravetro.android.utils

import android.app.Activity
import android.content.DialogInterface
import com.bravetro.android.activities.ChoosePlanActivity
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.startActivity

class ExitDialogLambda(private val activity: Activity,
                       private val onExit: () -> Unit) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        with(builder) {
            negativeButton("Start Over") {
                activity.startActivity<ChoosePlanActivity>()
                // Finishes this activity and those below it in the task with the same affinity, so
                // going back does not return to them.
                activity.finishAffinity()
            }
            positiveButton("Continue") { _ ->
                onExit.invoke()
            }
        }
    }
}
