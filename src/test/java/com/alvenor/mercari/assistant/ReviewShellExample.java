/*
 * Replays a file of calls against a freshly started activity and prints what each call caused. For
 * every nonblank line the transcript size is noted and the call is sent with its options, or an
 * empty object when there are none. Only the entries added since then are printed, so events fired
 * during that call appear beneath its reply. The calls system property must be set, since its
 * value goes straight to Paths.get.
 */
package com.alvenor.mercari.assistant;

import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the app's web shell: starts MainActivity, listens to ReviewWebView's events, sends it each
 * call of the file named by -Dcalls (one {"method", "options"} JSON object a line), and prints every
 * reply and event, then the overlay's status and bar buttons while it stands. Runs only when named:
 * mvn test -Dtest=ReviewShellExample -Dcalls=examples/shell-calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewShellExample {

    @Test
    public void run() throws Exception {
        Shell shell = new Shell();
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            JSONObject options = call.optJSONObject("options");
            int seen = shell.transcript.size();
            shell.call(call.getString("method"), options == null ? "{}" : options.toString());
            shell.transcript.subList(seen, shell.transcript.size()).forEach(System.out::println);
            if (shell.overlay() != null) {
                StringBuilder state = new StringBuilder("  overlay:");
                // The first two non-button texts are the status title and detail. Quoting keeps a
                // multi-line detail on one printed line, so a detail of x, newline, y prints as
                // "x\ny".
                for (TextView text : shell.views(false).subList(0, 2)) {
                    state.append(' ').append(JSONObject.quote(text.getText().toString()));
                }
                for (TextView button : shell.views(true)) {
                    // Buttons are printed in overlay view order, so a label that appears on two
                    // buttons is printed twice.
                    state.append(' ').append(button.getText()).append(button.isEnabled() ? "=on" : "=off");
                }
                System.out.println(state);
            }
        }
    }
}
