package app.popup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvano.hypervpn.mobile.crosspromotion.Data;

/**
 * Shows the popups. The showing flag is process-wide static state.
 */
public class PopupHelper {

    private static boolean showing;

    /**
     * AdPopupFragment reads this in onPause and onResume to decide whether to broadcast.
     */
    public static boolean isShowing() {
        return showing;
    }

    public static void setShowing(boolean showing) {
        PopupHelper.showing = showing;
    }

    /**
     * Returns null if the manager is missing or destroyed, or if show throws, for example after
     * state is saved. Otherwise it returns the shown fragment.
     */
    public static Fragment showAdPopup(FragmentManager fragmentManager, Data data,
                                       int triggerCount, boolean oneTimeTime, boolean showServerList) {
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return null;
        }

        setShowing(oneTimeTime);

        AdPopupFragment fragment = new AdPopupFragment().setData(data, showServerList).build();
        try {
            fragment.show(fragmentManager, AdPopupFragment.class.getSimpleName());

        } catch (Exception ex) {
            return null;
        }

        // A failure here is swallowed so the caller still receives the shown fragment.
        try {
            LandingConfig.onAdShown();
        } catch (Exception ex) {
            // Do nothing.
        }

        return fragment;
    }

    /**
     * Same flow as showAdPopup, but for the connected-view fragment, which receives oneTimeTime
     * through configure.
     */
    public static Fragment showConnectedPopup(FragmentManager fragmentManager, com.syvano.hypervpn.mobile.fragments.connectedview.Data data,
                                              int triggerCount, boolean oneTimeTime, boolean showServerList) {
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return null;
        }

        setShowing(showing);

        com.syvano.hypervpn.mobile.fragments.connectedview.AdPopupFragment fragment =
                new com.syvano.hypervpn.mobile.fragments.connectedview.AdPopupFragment().configure(data, oneTimeTime, showServerList);
        try {
            fragment.show(fragmentManager, com.syvano.hypervpn.mobile.fragments.connectedview.AdPopupFragment.class.getSimpleName());

        } catch (Exception ex) {
            return null;
        }

        try {
            LandingConfig.onAdShown();
        } catch (Exception ex) {
            // Do nothing.
        }

        return fragment;
    }
}
