/*
 * Tells whether the device runs at least the named Android release by comparing SDK_INT with that
 * release's version code.
 */
package app.consent

import android.os.Build

object SdkLevels {

    fun isLollipop() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    fun isMarshmallow() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    fun isOreo() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun isPie() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
}
