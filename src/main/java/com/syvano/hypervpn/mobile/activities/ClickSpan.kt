/*
 * Clickable text span that runs the given lambda on tap and discards its result.
 */
package com.syvano.hypervpn.mobile.activities

import android.text.style.ClickableSpan
import android.view.View

class ClickSpan(private val action: () -> Any) : ClickableSpan() {
    override fun onClick(widget: View) {
        action.invoke()
    }
}
