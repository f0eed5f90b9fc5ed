/*
 * Callback that shows a dialog once it receives a usable FragmentManager.
 */
package com.syvano.hypervpn.base.utils.alertdialog;

import androidx.fragment.app.FragmentManager;

public interface DialogShower {
    void show(FragmentManager manager);
}
