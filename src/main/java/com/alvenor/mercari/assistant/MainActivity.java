/*
 * Launches the Capacitor bridge activity, registering ReviewWebViewPlugin first so that the bridge
 * set up in the superclass onCreate includes it.
 */
package com.alvenor.mercari.assistant;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.alvenor.mercari.assistant.plugins.ReviewWebViewPlugin;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register plugins before super.onCreate()
    registerPlugin(ReviewWebViewPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
