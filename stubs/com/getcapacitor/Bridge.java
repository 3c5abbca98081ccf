// Stand-in for Capacitor's Android runtime (see README): holds the registered plugins and lets the
// shell call their @PluginMethods by the plugin's @CapacitorPlugin name.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
            if (annotation == null) {
                throw new IllegalArgumentException(pluginClass.getName() + " has no @CapacitorPlugin");
            }
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.load(activity);
                plugins.put(annotation.name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + pluginClass.getName(), e);
            }
        }
    }

    /** Calls pluginName.methodName(options) as the shell does; the reply goes to receiver. */
    public void callPluginMethod(String pluginName, String methodName, JSObject options, PluginCall.Receiver receiver) {
        PluginCall call = new PluginCall(options, receiver);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("plugin not found: " + pluginName);
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("method not found: " + pluginName + "." + methodName);
            return;
        }
        try {
            // The method runs at once on the caller's thread, unlike Capacitor, which posts plugin
            // calls to its own handler thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            call.reject(e.getMessage());
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
