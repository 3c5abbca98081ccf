/*
 * Wraps one Robolectric-built MainActivity and its bridge for tests. The constructor subscribes to
 * the three ReviewWebView events before any call, so nothing fired later is missed. call and
 * callPlugin send through the bridge, idle the main looper, then return whatever reply landed in
 * lastReply. The view helpers work by position: the overlay is the last child of the content view
 * once there is more than the app's own web view, and the overlay's first child is the review
 * WebView.
 */
package com.alvenor.mercari.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the app's web shell: starts MainActivity, listens to ReviewWebView's events the way the
 * shell does, and calls the plugin by name through the bridge that MainActivity built.
 */
final class Shell {
    static final String PLUGIN = "ReviewWebView";

    /** One reply: resolved with data, or rejected with a message. */
    static final class Reply {
        final boolean ok;
        final String message;
        final JSObject data;

        Reply(boolean ok, String message, JSObject data) {
            this.ok = ok;
            this.message = message;
            this.data = data;
        }
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the bridge and its plugins
     * exist before the constructor subscribes.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    /** Every reply and event in order, as the example prints them. */
    final List<String> transcript = new ArrayList<>();
    /**
     * Holds each event name's payloads in arrival order; the constructor fills the keys, so get
     * returns a list for each of the three names.
     */
    final Map<String, List<JSObject>> events = new HashMap<>();
    /** The latest reply to a call, also one that comes after call() has returned. */
    Reply lastReply;

    Shell() {
        for (String event : new String[] {"reviewState", "shellAction", "bridgeMessage"}) {
            events.put(event, new ArrayList<>());
            // Each addListener call stays registered in the plugin and resolves again for every
            // later event, so this receiver appends to the list captured by name.
            send(PLUGIN, "addListener", json("{\"eventName\":\"" + event + "\"}"), new PluginCall.Receiver() {
                @Override
                public void resolved(JSObject data) {
                    events.get(event).add(data);
                    transcript.add("event " + event + " " + data);
                }

                @Override
                public void rejected(String message) {
                    transcript.add("reject addListener " + message);
                }
            });
        }
    }

    /** Calls a ReviewWebView method, runs the main looper and returns the reply (null if none). */
    Reply call(String method, String options) {
        return callPlugin(PLUGIN, method, options);
    }

    Reply callPlugin(String plugin, String method, String options) {
        // Cleared first so that a call which stays pending returns null rather than the previous
        // reply.
        lastReply = null;
        send(plugin, method, json(options), new PluginCall.Receiver() {
            @Override
            public void resolved(JSObject data) {
                lastReply = new Reply(true, null, data);
                transcript.add("resolve " + method + " " + data);
            }

            @Override
            public void rejected(String message) {
                lastReply = new Reply(false, message, null);
                transcript.add("reject " + method + " " + message);
            }
        });
        // Idling runs work the plugin posted to the main looper, so replies given there still
        // arrive before the method returns.
        idle();
        return lastReply;
    }

    private void send(String plugin, String method, JSObject options, PluginCall.Receiver receiver) {
        activity.getBridge().callPluginMethod(plugin, method, options, receiver);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns malformed JSON into an unchecked exception carrying the text, so call sites need no
     * checked handling.
     */
    static JSObject json(String text) {
        try {
            return new JSObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** The overlay laid over android.R.id.content, or null when none stands. */
    ViewGroup overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the content view holding only the app's own web view while nothing is open;
        // any second child is taken as the overlay, the last one added.
        return content.getChildCount() > 1 ? (ViewGroup) content.getChildAt(content.getChildCount() - 1) : null;
    }

    WebView reviewWebView() {
        // Valid only while an overlay stands; otherwise overlay() is null and this throws
        // NullPointerException.
        return (WebView) overlay().getChildAt(0);
    }

    /** The overlay's buttons, then its other texts (status title, detail, collapsed line), in order. */
    List<TextView> views(boolean buttons) {
        List<TextView> found = new ArrayList<>();
        collect(overlay(), buttons, found);
        return found;
    }

    /**
     * Walks depth-first in child order. A matching TextView is not searched further, and a
     * WebView's children are skipped. Button is a TextView, so buttons=true keeps only buttons and
     * false keeps the other TextViews.
     */
    private static void collect(View view, boolean buttons, List<TextView> found) {
        if (view instanceof TextView && (view instanceof Button) == buttons) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), buttons, found);
            }
        }
    }

    /**
     * Returns the first button whose text equals label exactly; when none matches, the test fails
     * with an AssertionError.
     */
    Button button(String label) {
        for (TextView view : views(true)) {
            if (view.getText().toString().equals(label)) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + label);
    }
}
