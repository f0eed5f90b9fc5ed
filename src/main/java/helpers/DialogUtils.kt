package helpers

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper

/**
 * Shows a dialog only while the screen it belongs to can still show one.
 */
object DialogUtils {
    @JvmStatic
    fun showSafely(dialog: Dialog): Boolean {
        var context = dialog.context
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return false
        return try {
            dialog.show()
            true
        } catch (e: RuntimeException) {
            false
        }
    }
}
