package help

import com.syvano.core.BgnBaseActivity
import com.syvano.core.LifecycleBinder
import com.syvano.core.LifecycleHost

/**
 * Binds the drawer's subscription status rows, and the help dialog their help icon opens, to the
 * screen: the rows follow the purchase state while the screen lives and tick while it is started.
 */
class HelpDialogLauncher(private val activity: BgnBaseActivity) : LifecycleBinder(activity) {
    override fun getLifecycle(): LifecycleHost<*> = activity

    override fun canRestore(): Boolean = activity.isStarted

    override fun isRestoring(): Boolean = activity.isAlive

    override fun onDetach() {}
}
