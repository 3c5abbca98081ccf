// Stand-in for Capacitor's Android runtime (see README): one call from the shell, with its options
// and the way back to whoever made it.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

    /** Whoever made the call; a listener call hears every event through it. */
    public interface Receiver {
        void resolved(JSObject data);

        void rejected(String message);
    }

    private final JSObject data;
    private final Receiver receiver;

    public PluginCall(JSObject data, Receiver receiver) {
        this.data = data;
        this.receiver = receiver;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String key) {
        JSONArray value = data.optJSONArray(key);
        try {
            return value == null ? null : new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public JSObject getObject(String key, JSObject defaultValue) {
        JSONObject value = data.optJSONObject(key);
        try {
            return value == null ? defaultValue : new JSObject(value.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void resolve(JSObject result) {
        receiver.resolved(result);
    }

    public void reject(String message) {
        receiver.rejected(message);
    }

    public void reject(String message, Exception e) {
        // Drops the exception, unlike Capacitor, which logs it with the message before rejecting.
        reject(message);
    }
}
