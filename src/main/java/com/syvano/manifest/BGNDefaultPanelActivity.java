/*
 * Hosts the debug panel by delegating to BGNDebugPanelActivityHandler, whose hooks wrap the base
 * activity's onCreate.
 */
package com.syvano.manifest;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.syvano.core.BgnBaseActivity;
import com.syvano.core.debugpanel.BGNDebugPanelActivityHandler;

public class BGNDefaultPanelActivity extends BgnBaseActivity {

    private final BGNDebugPanelActivityHandler debugPanelHandler = new BGNDebugPanelActivityHandler(this);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // onPreCreate must run before super.onCreate and onCreate after it, so the handler can act
        // on both sides of the base setup.
        debugPanelHandler.onPreCreate();
        super.onCreate(savedInstanceState);
        debugPanelHandler.onCreate();
    }
}
