/*
 * set stores values as strings in insertion order, a repeated name overwriting the earlier value;
 * apply sends every stored value to Firebase Analytics and keeps them, so a second apply sends
 * them again.
 */
package properties

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sets analytics user properties: collected with set, sent together by apply.
 */
class UserProperties private constructor(private val context: Context) {
    private val values = LinkedHashMap<String, String>()

    fun set(name: String, value: Long): UserProperties {
        values[name] = value.toString()
        return this
    }

    fun apply() {
        val analytics = FirebaseAnalytics.getInstance(context)
        for ((name, value) in values) analytics.setUserProperty(name, value)
    }

    companion object {
        /**
         * The application context is kept when there is one, so the instance holds no activity.
         */
        @JvmStatic
        fun with(context: Context) = UserProperties(context.applicationContext ?: context)
    }
}
