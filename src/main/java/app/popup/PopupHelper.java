/*
 * Shows the promotion popup from either of two data types and returns null when the
 * FragmentManager is absent or destroyed. It also records a static showing flag that the popup's
 * pause and resume handlers read. Both entry points set the flag, build and show the fragment, and
 * then call LandingConfig.onAdShown, returning null if showing throws.
 */
package app.popup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.drateza.core.PromoLinks;
import com.syvano.hypervpn.mobile.crosspromotion.Data;

public class PopupHelper {

    /**
     * Takes the oneTimeTime argument of the last show call; AdPopupFragment checks it before
     * sending its swipe broadcasts.
     */
    private static boolean showing;

    public static boolean isShowing() {
        return showing;
    }

    public static void setShowing(boolean showing) {
        PopupHelper.showing = showing;
    }

    public static Fragment showAdPopup(FragmentManager fragmentManager, Data data,
                                       int triggerCount, boolean oneTimeTime, boolean showServerList) {
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return null;
        }

        setShowing(oneTimeTime);

        AdPopupFragment fragment = new AdPopupFragment().setData(data, showServerList).build();
        try {
            // show can throw, for example once the host's state has been saved; the caller then
            // gets null, but the showing flag stays as set above.
            fragment.show(fragmentManager, AdPopupFragment.class.getSimpleName());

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

    /**
     * Same flow as showAdPopup, for a card of the connected view: the popup shows the card's app and
     * opens its promotion link.
     */
    public static Fragment showConnectedPopup(FragmentManager fragmentManager, com.syvano.hypervpn.mobile.fragments.connectedview.Data data,
                                              int triggerCount, boolean oneTimeTime, boolean showServerList) {
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return null;
        }

        setShowing(oneTimeTime);

        // Copies the card's fields into a cross-promotion Data, takes the promotion link from
        // PromoLinks, and uses zero or null for the fields the card does not supply.
        AdPopupFragment fragment = new AdPopupFragment().setData(new Data(data.getActiveIconId(), 0, data.getAccentColor(), 0,
                null, data.getAppNameResId(), data.getHeadlineText(), data.getDescriptionText(), null, data.getButtonText(),
                data.getPackageName(), PromoLinks.getPromoUrl(data.getPackageName()), data.isInstalled(), false, null),
                showServerList).build();
        try {
            fragment.show(fragmentManager, AdPopupFragment.class.getSimpleName());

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
