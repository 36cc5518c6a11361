/*
 * Starts the Capacitor host activity by installing the splash screen, registering
 * BluetoothSppPlugin, BackgroundGpsPlugin and OfflineMapStoragePlugin, and then handing control to
 * BridgeActivity's own startup.
 */
package com.tormeren.app;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.tormeren.app.plugins.BackgroundGpsPlugin;
import com.tormeren.app.plugins.BluetoothSppPlugin;
import com.tormeren.app.plugins.OfflineMapStoragePlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Splash is installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        // The app's own plugins are registered before the bridge is created.
        registerPlugin(BluetoothSppPlugin.class);
        registerPlugin(BackgroundGpsPlugin.class);
        registerPlugin(OfflineMapStoragePlugin.class);
        // Kept as the last step so that all three plugins are already registered when the
        // inherited setup builds the bridge.
        super.onCreate(savedInstanceState);
    }
}
