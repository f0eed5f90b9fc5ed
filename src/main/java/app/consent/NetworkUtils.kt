/*
 * Reports whether the active network is connected, treating a missing connectivity service or no
 * active network as offline.
 */
package app.consent

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtils {

    companion object {

        fun isConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return cm?.activeNetworkInfo?.isConnected ?: false
        }
    }
}
