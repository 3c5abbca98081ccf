// Stand-in for Capacitor's Android runtime (see README): the base of a native plugin.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

    private Activity activity;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    /** Called by the bridge when it creates the plugin. */
    void load(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    /** The shell listens with addListener({eventName}); each event resolves the call again. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        if (eventName == null) {
            call.reject("eventName required");
            return;
        }
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall listener : listeners.getOrDefault(eventName, Collections.emptyList())) {
            listener.resolve(data);
        }
    }

    protected void handleOnDestroy() {
    }
}
