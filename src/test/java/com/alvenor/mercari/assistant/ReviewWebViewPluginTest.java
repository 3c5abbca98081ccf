/*
 * Drives ReviewWebViewPlugin through Shell under Robolectric and checks what the web shell and the
 * page would see: replies, reviewState, shellAction and bridgeMessage events, the overlay's views,
 * and the review WebView's client and JavaScript bridge. The page side is played by hand. The
 * client's callbacks are called directly, evaluation results are fed through the shadow's last
 * evaluate callback, and late page results are posted through the bridge object. Most tests open
 * the overlay first, because reviewWebView() and the view helpers read it from the content view.
 */
package com.alvenor.mercari.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alvenor.mercari.assistant.plugins.ReviewWebViewPlugin;
import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class ReviewWebViewPluginTest {
    /**
     * The canonical review address, with a slash before the hash; open loads this form even when
     * it is given the slashless variant.
     */
    private static final String URL = "https://review.portal.example/#/cases";
    /**
     * Expected both as the rejection for page calls made while no overlay stands and as the
     * message of the reviewState event that close fires.
     */
    private static final String CLOSED_MSG = "审核页已关闭，请点打开审核页后再解析";

    private final Shell shell = new Shell();

    /** The review WebView as the page's engine sees it: records each script evaluated in it. */
    static final class PageView extends WebView {
        final List<String> scripts = new ArrayList<>();

        PageView(Context context) {
            super(context);
        }

        /**
         * Calls neither super nor the callback, so nothing runs in a page and no result comes
         * back; tests read only which scripts arrived and in what order.
         */
        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    /** Records whether the app lets a debugger into its WebViews. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /** View's own key dispatch, which the WebView's engine runs for the back key. */
    @ForType(View.class)
    interface ViewKeys {
        @Direct
        boolean dispatchKeyEvent(KeyEvent event);
    }

    private Shell.Reply open(String options) {
        return shell.call("open", options);
    }

    private void openReview() {
        open("{\"url\":\"" + URL + "\"}");
    }

    private WebViewClient client() {
        return shadowOf(shell.reviewWebView()).getWebViewClient();
    }

    /**
     * Passes a fresh PageView instead of the review WebView, so every script the plugin evaluates
     * in the finished page is captured in order.
     */
    private List<String> finishPage() {
        PageView page = new PageView(shell.activity);
        client().onPageFinished(page, URL);
        return page.scripts;
    }

    private ReviewWebViewPlugin.BridgeInterface bridge() {
        return (ReviewWebViewPlugin.BridgeInterface) shadowOf(shell.reviewWebView()).getJavascriptInterface("MercariAndroidBridge");
    }

    /**
     * The path resolves against the working directory, so the tests must run from the module root,
     * which is Maven's default.
     */
    private static String asset(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/assets/public/inject", name)), StandardCharsets.UTF_8);
    }

    private List<TextView> statusViews() {
        return shell.views(false);
    }

    /**
     * Maps each reviewState event to its open flag as text, in arrival order; an open followed by
     * a close gives [true, false].
     */
    private List<String> reviewStates() {
        List<String> states = new ArrayList<>();
        for (JSObject state : shell.events.get("reviewState")) {
            states.add(String.valueOf(state.opt("open")));
        }
        return states;
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reports a failed load of URL. The description is the text that tests later find in
     * getLastError, in the status title and in the toast.
     */
    private void loadError(boolean mainFrame) {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client().onReceivedError(shell.reviewWebView(), request(URL, mainFrame), error);
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void openLaysTheOverlayCollapsedAndReportsIt() {
        // The spaces around the URL show that open trims it before loading and before reporting
        // it.
        Shell.Reply reply = open("{\"url\":\"  " + URL + " \"}");
        // JSONObject.toString escapes each slash, hence the replace; the reply carries exactly ok,
        // the trimmed url and mode.
        assertEquals("{\"ok\":true,\"url\":\"" + URL.replace("/", "\\/") + "\",\"mode\":\"embedded\"}", reply.data.toString());
        assertEquals(URL, shell.events.get("reviewState").get(0).optString("url"));
        assertEquals(Arrays.asList("true"), reviewStates());
        assertEquals(URL, shadowOf(shell.reviewWebView()).getLastLoadedUrl());
        // Index 0 is the title inside the expanded panel and index 2 is the collapsed line, so
        // open starts with the panel hidden and the one-line bar shown.
        assertEquals(View.GONE, ((View) statusViews().get(0).getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) statusViews().get(2).getParent()).getVisibility());
        // This build is not debuggable, so the review session stays closed to remote debugging.
        assertFalse(DebuggingWebView.debugging);
    }

    @Test
    public void openRejectsBlankUrlAndRewritesTheLegacyOne() {
        assertEquals("url required", open("{\"url\":\"  \"}").message);
        assertEquals("url required", open("{}").message);
        assertNull(shell.overlay());

        // The slashless form is echoed in the reply as given, yet the WebView loads URL, which has
        // a slash before the hash.
        Shell.Reply reply = open("{\"url\":\"https://review.portal.example#/cases\"}");
        assertEquals("https://review.portal.example#/cases", reply.data.optString("url"));
        assertEquals(URL, shadowOf(shell.reviewWebView()).getLastLoadedUrl());
    }

    @Test
    public void reopenReplacesTheOverlayWithNoClosedEvent() {
        openReview();
        WebView first = shell.reviewWebView();
        open("{\"url\":\"https://a.portal.example/\"}");
        // The earlier WebView is destroyed rather than kept behind the new one.
        assertTrue(shadowOf(first).wasDestroyCalled());
        // Content holds the app's own web view plus exactly one overlay, so the old overlay was
        // removed, not stacked.
        assertEquals(2, ((android.view.ViewGroup) shell.activity.findViewById(android.R.id.content)).getChildCount());
        assertEquals(Arrays.asList("true", "true"), reviewStates());
    }

    @Test
    public void closeRemovesTheOverlayAndNotifiesOnce() {
        openReview();
        WebView webView = shell.reviewWebView();
        assertEquals("{\"ok\":true,\"closed\":true}", shell.call("close", "{}").data.toString());
        assertNull(shell.overlay());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // With nothing open, a second close fires no further event, so only one closed state is
        // recorded.
        shell.call("close", "{}");
        assertEquals(Arrays.asList("true", "false"), reviewStates());
        assertEquals(CLOSED_MSG, shell.events.get("reviewState").get(1).optString("message"));
    }

    @Test
    public void isOpenOnlyWhileTheOverlayStands() {
        assertEquals(false, shell.call("isOpen", "{}").data.opt("open"));
        openReview();
        assertEquals(true, shell.call("isOpen", "{}").data.opt("open"));
        shell.call("close", "{}");
        assertEquals(false, shell.call("isOpen", "{}").data.opt("open"));
    }

    @Test
    public void setStatusShowsTitleDetailAndOneLine() {
        openReview();
        shell.call("setStatus", "{\"title\":\"A\",\"detail\":\"x\\ny\"}");
        List<TextView> views = statusViews();
        assertEquals("A", views.get(0).getText().toString());
        assertEquals("x\ny", views.get(1).getText().toString());
        // The collapsed line joins the title and each detail line with a middle dot: title A and
        // detail x, newline, y give A · x · y.
        assertEquals("A · x · y", views.get(2).getText().toString());
    }

    @Test
    public void setBarStateEnablesTheNamedButtonsAndKeepsCloseEnabled() {
        openReview();
        // Buttons follow the flags of each call. Fill and continue enable those two buttons and
        // leave parse and submit off, while close is enabled without any flag.
        shell.call("setBarState", "{\"fill\":true,\"continue\":true}");
        assertFalse(shell.button("解析").isEnabled());
        assertTrue(shell.button("填写").isEnabled());
        assertFalse(shell.button("提交任务").isEnabled());
        assertTrue(shell.button("继续识别").isEnabled());
        assertTrue(shell.button("关闭").isEnabled());
        // A later call replaces the whole set, and flags left out turn their buttons off again.
        shell.call("setBarState", "{\"parse\":true,\"submit\":true}");
        assertTrue(shell.button("解析").isEnabled());
        assertFalse(shell.button("填写").isEnabled());
        assertTrue(shell.button("提交任务").isEnabled());
        assertFalse(shell.button("继续识别").isEnabled());
    }

    @Test
    public void callRejectsWithoutMethodForbiddenClosedAndUnknown() {
        // A missing method is rejected before the overlay is checked, and while no overlay stands
        // the closed message comes before the method is vetted.
        assertEquals("method required", shell.call("call", "{}").message);
        assertEquals(CLOSED_MSG, shell.call("call", "{\"method\":\"parseCase\"}").message);
        openReview();
        assertEquals("安全边界：禁止 autoSubmit", shell.call("call", "{\"method\":\"autoSubmit\"}").message);
        assertEquals("未知方法 reload", shell.call("call", "{\"method\":\"reload\"}").message);
        // None of the rejected calls evaluated any script in the review WebView.
        assertNull(shadowOf(shell.reviewWebView()).getLastEvaluatedJavascript());
    }

    /** Sends call({method, payload}) and plays the page's reply to the evaluated helper. */
    private Shell.Reply callPage(String options, String pageReply) {
        // Null means the call is still pending, since the plugin answers only from the page's
        // result.
        assertNull(shell.call("call", options));
        // The page reply is a JSON-encoded string, the way evaluateJavascript reports results, and
        // the plugin decodes it into the object it resolves with.
        shadowOf(shell.reviewWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(pageReply);
        return shell.lastReply;
    }

    @Test
    public void callParseCaseMergesThePageReply() {
        openReview();
        Shell.Reply reply = callPage("{\"method\":\"parseCase\"}", "\"{\\\"ok\\\":true,\\\"title\\\":\\\"留言 #42\\\"}\"");
        assertTrue(shadowOf(shell.reviewWebView()).getLastEvaluatedJavascript().contains("MercariMobilePage.parseCase()"));
        assertEquals(true, reply.data.opt("ok"));
        assertEquals("留言 #42", reply.data.optString("title"));
    }

    @Test
    public void callFillDraftPassesThePayloadAndTakesThePageFailure() {
        openReview();
        // The payload object is written into the evaluated script as JSON, and the call stays
        // pending after evaluation.
        assertNull(shell.call("call", "{\"method\":\"fillDraft\",\"payload\":{\"text\":\"99\"}}"));
        String script = shadowOf(shell.reviewWebView()).getLastEvaluatedJavascript();
        assertTrue(script.contains("fillDraft({\"text\":\"99\"})"));
        // The page's Promise settles after the script has returned, so its JSON comes back through
        // the bridge under the key that the script names.
        Matcher key = Pattern.compile("postResult\\(\"(\\d+)\"").matcher(script);
        assertTrue(key.find());
        // The key pairs the posted result with this pending call, whose reply becomes the posted
        // JSON.
        bridge().postResult(key.group(1), "{\"ok\":false,\"error\":\"no dialog\"}");
        // Idling runs whatever postResult queued on the main looper, so the reply is read only
        // afterwards.
        Shell.idle();
        Shell.Reply reply = shell.lastReply;
        assertEquals(false, reply.data.opt("ok"));
        assertEquals("no dialog", reply.data.optString("error"));
    }

    @Test
    public void getLastErrorGivesTheMainFrameErrorUntilTheNextOpen() {
        openReview();
        loadError(true);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", shell.call("getLastError", "{}").data.optString("error"));
        // Reopening clears the stored error, which then reads as JSON null.
        openReview();
        assertTrue(shell.call("getLastError", "{}").data.isNull("error"));
    }

    @Test
    public void mainFrameErrorShowsFailureAndSubresourceErrorsChangeNothing() {
        openReview();
        // A subresource error leaves the opening title in place and stores nothing.
        loadError(false);
        assertEquals("正在打开审核页…", statusViews().get(0).getText().toString());
        assertTrue(shell.call("getLastError", "{}").data.isNull("error"));
        // A main-frame error changes the title to the failure text and shows a toast of that text
        // with the error description appended after a colon.
        loadError(true);
        assertEquals("审核页加载失败", statusViews().get(0).getText().toString());
        assertEquals("审核页加载失败: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barButtonsEmitShellActions() {
        openReview();
        // Clicking the four action buttons in this order yields one shellAction event each, with
        // their actions in the same order.
        for (String label : new String[] {"解析", "填写", "提交任务", "继续识别"}) {
            shell.button(label).performClick();
        }
        List<String> actions = new ArrayList<>();
        for (JSObject action : shell.events.get("shellAction")) {
            actions.add(action.optString("action"));
        }
        assertEquals(Arrays.asList("parse", "fillDraft", "submitJob", "continueJob"), actions);
    }

    @Test
    public void bothCloseButtonsClose() {
        // The overlay holds two buttons labelled close. Each pass reopens and clicks the next one
        // in view order, so either one must close the overlay.
        for (int which = 0; which < 2; which++) {
            openReview();
            List<TextView> closes = new ArrayList<>();
            for (TextView button : shell.views(true)) {
                if (button.getText().toString().equals("关闭")) {
                    closes.add(button);
                }
            }
            closes.get(which).performClick();
            assertNull(shell.overlay());
        }
        assertEquals(Arrays.asList("true", "false", "true", "false"), reviewStates());
    }

    @Test
    public void collapseExpandAndStatusTap() {
        openReview();
        View expanded = (View) statusViews().get(0).getParent();
        shell.button("展开 ▴").performClick();
        assertEquals(View.VISIBLE, expanded.getVisibility());
        shell.button("收起底栏 ▾").performClick();
        assertEquals(View.GONE, expanded.getVisibility());

        shell.call("setStatus", "{\"title\":\"已解析\",\"detail\":\"留言 #42\"}");
        // Tapping a status text when the detail is not blank shows the whole detail in a dialog.
        statusViews().get(1).performClick();
        assertEquals("留言 #42", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With a blank detail, tapping the title shows the title in a toast instead.
        shell.call("setStatus", "{\"title\":\"空的\",\"detail\":\" \"}");
        statusViews().get(0).performClick();
        assertEquals("空的", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyGoesBackInThePageElseCloses() {
        openReview();
        WebView webView = shell.reviewWebView();
        View overlay = shell.overlay();
        // With page history available, back on the overlay goes back once and leaves the overlay
        // standing.
        shadowOf(webView).setCanGoBack(true);
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNotNull(shell.overlay());
        // Once the page is tapped, keys go to the WebView, whose engine hands back to View's own
        // dispatch and so to the WebView's key listener.
        shadowOf(webView).setCanGoBack(false);
        // With no history left, the same key sent through the WebView's listener closes the
        // overlay.
        reflector(ViewKeys.class, webView).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(shell.overlay());
    }

    @Test
    public void linkFilterLoadsPortalHostsAndBlocksOthers() {
        openReview();
        WebView webView = shell.reviewWebView();
        // The review host, a deeper subdomain, the bare parent domain and a sibling subdomain all
        // load in place; false means the client does not take over the load.
        for (String url : new String[] {URL, "https://a.review.portal.example/", "https://portal.example/", "https://sso.portal.example/"}) {
            assertFalse(url, client().shouldOverrideUrlLoading(webView, request(url, true)));
        }
        // A host that merely starts with the portal domain is blocked and named in a toast, so
        // matching is not by prefix.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://portal.example.evil.com/", true)));
        assertEquals("已拦截外链: portal.example.evil.com", ShadowToast.getTextOfLatestToast());
        assertTrue(client().shouldOverrideUrlLoading(webView, request("mailto:a@b.c", true)));
    }

    @Test
    public void pageFinishedInjectsTheScriptsInOrderAndSetsStatus() throws Exception {
        openReview();
        List<String> scripts = finishPage();
        List<String> expected = new ArrayList<>();
        // With no injectScripts option, these five assets are evaluated verbatim in this order.
        for (String name : new String[] {"parser.js", "core.js", "panel.js", "mobile-bridge.js", "mobile-content.js"}) {
            expected.add(asset(name));
        }
        assertEquals(expected, scripts.subList(0, 5));
        // A sixth script follows the assets and is recognised by the ma-table-scroll it contains.
        assertTrue(scripts.get(5).contains("ma-table-scroll"));
        assertFalse(String.join("\n", scripts).contains("missing asset"));
        assertEquals("审核页已打开", statusViews().get(0).getText().toString());
    }

    @Test
    public void injectScriptsArePrefixedInOrderAndAnEmptyListFallsBack() throws Exception {
        // Relative entries gain the public/ prefix while already-prefixed ones keep theirs, blank
        // entries are skipped, and a missing file becomes a console.warn in its place. So
        // inject/core.js loads src/main/assets/public/inject/core.js.
        open("{\"url\":\"" + URL + "\",\"injectScripts\":[\"inject/core.js\",\"\",\"public/inject/nope.js\"]}");
        List<String> scripts = finishPage();
        assertEquals(asset("core.js"), scripts.get(0));
        assertEquals("console.warn('[ReviewWebView] missing asset: public/inject/nope.js')", scripts.get(1));
        assertTrue(scripts.get(2).contains("ma-table-scroll"));

        // A list holding only blank entries falls back to the default set, which starts with
        // parser.js.
        open("{\"url\":\"" + URL + "\",\"injectScripts\":[\"\"]}");
        assertEquals(asset("parser.js"), finishPage().get(0));
    }

    @Test
    public void hintAfter1200msOnlyWhileOpen() {
        openReview();
        // idleFor runs the main-looper tasks due within 1200 ms of virtual time, including the
        // delayed hint toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("表格可左右滑看完整列", ShadowToast.getTextOfLatestToast());
        openReview();
        // Closing before the delay runs stops that hint, and the latest toast is then a different
        // message.
        shell.call("close", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("若首次打开"));
    }

    @Test
    public void pageMessagesReachTheShellButForbiddenAndBadJsonAreDropped() {
        openReview();
        ReviewWebViewPlugin.BridgeInterface bridge = bridge();
        // A well-formed message with an allowed method is forwarded unchanged as a bridgeMessage
        // event, and no idling is needed for it to arrive.
        bridge.postMessage("{\"id\":\"m1\",\"method\":\"pageReady\",\"payload\":{\"url\":\"u\"}}");
        // clickSubmit is dropped as forbidden, and non-JSON text is dropped without any event.
        bridge.postMessage("{\"id\":\"m2\",\"method\":\"clickSubmit\"}");
        bridge.postMessage("not json");
        List<JSObject> messages = shell.events.get("bridgeMessage");
        assertEquals(1, messages.size());
        assertEquals("{\"id\":\"m1\",\"method\":\"pageReady\",\"payload\":{\"url\":\"u\"}}", messages.get(0).toString());
    }

    @Test
    public void activityDestroyedClosesTheOverlayWithNoEvent() {
        openReview();
        WebView webView = shell.reviewWebView();
        // Driving the activity through destroy makes its bridge call the plugin's handleOnDestroy.
        shell.controller.pause().stop().destroy();
        Shell.idle();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Teardown destroys the WebView but fires no closed reviewState, so only the open event is
        // recorded.
        assertEquals(Arrays.asList("true"), reviewStates());
    }
}
