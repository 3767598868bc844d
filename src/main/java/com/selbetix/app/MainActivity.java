/*
 * Starts the Capacitor bridge activity with both native plugins. They are registered before
 * super.onCreate so that the bridge it builds includes them.
 */
package com.selbetix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ZumiNativeTtsPlugin.class);
        registerPlugin(ZumiNativeAuthPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
