// Stand-in for the Toasty library (es.dmoral:toasty, not served by Maven Central): a plain Toast, no icon.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {
    fun info(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)
}
