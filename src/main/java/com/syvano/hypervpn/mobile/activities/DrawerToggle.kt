/*
 * Drawer toggle for MainActivity's toolbar that logs an analytics event each time the drawer
 * finishes opening or closing, after the base class updates its state.
 */
package com.syvano.hypervpn.mobile.activities

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.syvano.analytics.AnalyticsTracker
import com.syvano.hypervpn.R

/**
 * The toolbar argument is cast to Toolbar, so a non-null view of any other type throws
 * ClassCastException.
 */
class DrawerToggle(
    val activity: MainActivity?,
    drawerLayout: DrawerLayout,
    toolbar: View?
) : ActionBarDrawerToggle(
    activity,
    drawerLayout,
    toolbar as Toolbar?,
    R.string.drawer_open,
    R.string.drawer_close
) {
    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)
        AnalyticsTracker.createPrefixedEvent(activity, "Drawer_Menu_close").log()
    }

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        AnalyticsTracker.createPrefixedEvent(drawerView.context, "Drawer_Menu_view").log()
    }
}
