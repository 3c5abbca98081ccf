/*
 * Shows a full-screen native WebView over the app's content view, loads a review page in it,
 * injects bundled scripts after each page load, and adds a bottom bar with status text and action
 * buttons. open() builds the overlay on the UI thread through openEmbedded. closeEmbedded removes
 * it and nulls every view field, so those fields are non-null only while an overlay exists. Bar
 * taps go to the app's JavaScript as "shellAction" events, and the app drives the bar back through
 * setStatus and setBarState and runs page helpers through call(). Page scripts answer through
 * BridgeInterface, and open and close emit "reviewState" events.
 */
package com.alvenor.mercari.assistant.plugins;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 原生 WebView 覆盖层：审核页 + 手机 overlay（底栏按钮 → Capacitor JS 桥接）。
 */
@CapacitorPlugin(name = "ReviewWebView")
public class ReviewWebViewPlugin extends Plugin {
    /**
     * Host whose pages, and whose subdomains' pages, stay inside the WebView;
     * shouldOverrideUrlLoading also lets the parent domain and its subdomains through.
     */
    private static final String REVIEW_HOST = "review.portal.example";
    /**
     * Rejection text used by call() when no overlay is open, and sent as "message" in the closed
     * reviewState event.
     */
    private static final String CLOSED_MSG = "审核页已关闭，请点打开审核页后再解析";

    /**
     * Desktop Chrome user agent that openEmbedded sets on the overlay WebView, so the page is
     * served its desktop layout.
     */
    private static final String DESKTOP_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 MercariAssistantMobile/0.1.11";

    /**
     * Method names refused on both paths into the page: call() rejects them before posting
     * anything, and BridgeInterface.postMessage drops messages carrying them without emitting an
     * event.
     */
    private static final Set<String> FORBIDDEN = new HashSet<>(Arrays.asList(
        "autoSubmit", "clickSubmit", "submitMessage", "claimMessage", "clickClaim",
        "autoBargain", "rejectMessage", "clickReject", "actionJob", "postAction"
    ));

    /**
     * Asset paths used, in this order, when open() collects no usable injectScripts entries;
     * readAsset loads each from the APK assets.
     */
    private static final List<String> DEFAULT_INJECT = Arrays.asList(
        "public/inject/parser.js",
        "public/inject/core.js",
        "public/inject/panel.js",
        "public/inject/mobile-bridge.js",
        "public/inject/mobile-content.js"
    );

    /**
     * Set together with overlayRoot at the end of openEmbedded and cleared in closeEmbedded.
     */
    private WebView reviewWebView;
    private ViewGroup overlayRoot;
    /**
     * call() and isOpen require both this flag and a non-null reviewWebView.
     */
    private boolean reviewOpen = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** call() replies that wait for a page Promise, by the key that BridgeInterface.postResult gets. */
    private final Map<String, ValueCallback<String>> pendingResults = new HashMap<>();
    /**
     * Source of fillDraft result keys, incremented only on the UI thread, so keys run "1", "2", …
     * for the plugin's lifetime; closing the overlay does not reset it.
     */
    private int resultSeq = 0;

    /**
     * Description of the last main-frame load failure; openEmbedded resets it to null and
     * getLastError reports it.
     */
    private String lastLoadError = null;
    /**
     * Full detail text for showFullStatusDetail, kept because the detail view cuts off after three
     * lines.
     */
    private String lastStatusDetail = "";
    private boolean barCollapsed = false;
    /**
     * Set when the delayed swipe hint is scheduled and cleared by closeEmbedded.
     */
    private boolean swipeHintShown = false;
    private TextView statusTitleView;
    private TextView statusDetailView;
    private TextView collapsedStatusView;
    private LinearLayout bottomExpanded;
    private LinearLayout bottomCollapsed;
    private Button btnParse;
    private Button btnSubmit;
    private Button btnContinue;
    private Button btnFill;
    private Button btnClose;
    private Button btnCollapse;
    private Button btnExpand;
    private Button btnCloseCollapsed;

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("url required");
            return;
        }
        // Each entry is taken as a path under "public/" in the assets; e.g. "inject/core.js"
        // becomes "public/inject/core.js" while "public/inject/core.js" stays as is. Null and
        // empty entries are skipped.
        final List<String> injectOrder = new ArrayList<>();
        JSArray arr = call.getArray("injectScripts");
        if (arr != null) {
            try {
                for (int i = 0; i < arr.length(); i++) {
                    String p = arr.getString(i);
                    if (p != null && !p.isEmpty()) {
                        injectOrder.add(p.startsWith("public/") ? p : "public/" + p);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // If reading the array throws partway, the entries collected so far are kept; the defaults
        // apply only when nothing was collected.
        if (injectOrder.isEmpty()) {
            injectOrder.addAll(DEFAULT_INJECT);
        }
        final String finalUrl = url.trim();
        // The call resolves with mode "embedded" only after openEmbedded returns on the UI thread;
        // if building the overlay throws, it rejects with the exception message.
        mainHandler.post(() -> {
            try {
                openEmbedded(finalUrl, injectOrder);
                JSObject ret = new JSObject();
                ret.put("ok", true);
                ret.put("url", finalUrl);
                ret.put("mode", "embedded");
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        // Resolves closed:true even when nothing was open; closeEmbedded(true) emits reviewState
        // only if an overlay had been open.
        mainHandler.post(() -> {
            closeEmbedded(true);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("closed", true);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void isOpen(PluginCall call) {
        JSObject ret = new JSObject();
        // Read on the calling thread without posting to the UI thread.
        ret.put("open", reviewOpen && reviewWebView != null);
        call.resolve(ret);
    }

    @PluginMethod
    public void setStatus(PluginCall call) {
        // Missing fields become empty strings. The call resolves before the posted update runs;
        // with no overlay the views are null and applyStatus only stores the detail.
        final String title = call.getString("title", "");
        final String detail = call.getString("detail", "");
        mainHandler.post(() -> applyStatus(title, detail));
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void setBarState(PluginCall call) {
        // Boolean.TRUE.equals turns a missing or null flag into false, so
        // setBarState({parse:true}) enables Parse and disables Submit, Fill and Continue;
        // applyBarState always keeps Close enabled.
        final boolean parse = Boolean.TRUE.equals(call.getBoolean("parse", false));
        final boolean submit = Boolean.TRUE.equals(call.getBoolean("submit", false));
        final boolean fill = Boolean.TRUE.equals(call.getBoolean("fill", false));
        final boolean cont = Boolean.TRUE.equals(call.getBoolean("continue", false));
        mainHandler.post(() -> applyBarState(parse, submit, fill, cont));
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void call(PluginCall call) {
        final String method = call.getString("method");
        if (method == null) {
            call.reject("method required");
            return;
        }
        // Checked on the calling thread before anything is posted, so a forbidden name never
        // reaches the page.
        if (FORBIDDEN.contains(method)) {
            call.reject("安全边界：禁止 " + method);
            return;
        }
        // An absent payload yields an empty object, so fillDraft receives {}.
        final JSObject payload = call.getObject("payload", new JSObject());
        mainHandler.post(() -> {
            // Checked on the UI thread, so a close posted earlier is already visible here.
            if (reviewWebView == null || !reviewOpen) {
                call.reject(CLOSED_MSG);
                return;
            }
            String js;
            String resultKey = null;
            switch (method) {
                // The helper runs synchronously and its return value is stringified in the page; a
                // thrown error becomes {ok:false,error} JSON, so the callback always receives a
                // string result.
                case "parseCase":
                    js =
                        "(function(){try{return JSON.stringify(MercariMobilePage.parseCase());}"
                            + "catch(e){return JSON.stringify({ok:false,error:String(e&&e.message||e)});}})()";
                    break;
                case "fillDraft":
                    // evaluateJavascript does not wait for a Promise, so the settled JSON comes back
                    // through MercariAndroidBridge.postResult under resultKey.
                    resultKey = String.valueOf(++resultSeq);
                    // payload.toString() is JSON text spliced in as a JavaScript object literal,
                    // and JSONObject.quote turns the key into a JavaScript string literal.
                    // Promise.resolve(r) handles a plain value and a Promise alike, and a
                    // rejection is turned into {ok:false,error} JSON before postResult.
                    js =
                        "Promise.resolve((function(){try{var r=MercariMobilePage.fillDraft("
                            + payload.toString()
                            + ");return Promise.resolve(r).then(function(v){return JSON.stringify(v);}).catch(function(e){return JSON.stringify({ok:false,error:String(e&&e.message||e)});});}"
                            + "catch(e){return JSON.stringify({ok:false,error:String(e&&e.message||e)});}})())"
                            + ".then(function(s){MercariAndroidBridge.postResult(" + JSONObject.quote(resultKey) + ",s);})";
                    break;
                default:
                    // Only parseCase and fillDraft are accepted; any other name is rejected here
                    // after the forbidden check.
                    call.reject("未知方法 " + method);
                    return;
            }
            // Shared by both paths: the page's JSON string comes in JSON-encoded, as
            // evaluateJavascript reports it. The object's keys are merged over ok:true, so a page
            // result with ok:false overrides it. Any parse failure is swallowed, and the call
            // still resolves with ok:true and resultRaw only.
            ValueCallback<String> onResult = rawValue -> {
                JSObject ret = new JSObject();
                ret.put("ok", true);
                ret.put("resultRaw", rawValue);
                try {
                    String unquoted = rawValue;
                    // Example: the page returns the string {"ok":true,"n":2}, so rawValue is that
                    // text as a quoted JSON string literal. Wrapping it as {"v": rawValue} and
                    // reading v strips one level of quoting and escaping, which gives
                    // {"ok":true,"n":2} again.
                    if (unquoted != null
                        && unquoted.length() >= 2
                        && unquoted.startsWith("\"")
                        && unquoted.endsWith("\"")) {
                        unquoted = new JSONObject("{\"v\":" + rawValue + "}").getString("v");
                    }
                    // Only object text is merged; a bare number, null or array leaves ret with
                    // just ok and resultRaw.
                    if (unquoted != null && unquoted.trim().startsWith("{")) {
                        JSObject parsed = new JSObject(unquoted);
                        for (java.util.Iterator<String> it = parsed.keys(); it.hasNext(); ) {
                            String k = it.next();
                            ret.put(k, parsed.get(k));
                        }
                    }
                } catch (Exception ignored) {
                }
                call.resolve(ret);
            };
            // For fillDraft, the immediate result of evaluateJavascript is not the settled value,
            // so it is dropped and the callback waits in pendingResults until postResult arrives
            // with the same key.
            if (resultKey != null) {
                pendingResults.put(resultKey, onResult);
                reviewWebView.evaluateJavascript(js, null);
            } else {
                reviewWebView.evaluateJavascript(js, onResult);
            }
        });
    }

    @PluginMethod
    public void getLastError(PluginCall call) {
        JSObject ret = new JSObject();
        // Null when the most recent open had no main-frame load error.
        ret.put("error", lastLoadError);
        call.resolve(ret);
    }

    /**
     * Converts density-independent pixels to rounded pixels; e.g. at density 2.0, dp(36) gives 72.
     */
    private int dp(int value) {
        return Math.round(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Width 0 with weight 1 splits a row evenly, e.g. the three buttons in actionsBottom each take
     * a third minus the margins. The background colour is stored as the tag so applyButtonEnabled
     * can restore it.
     */
    private Button makeBarButton(String label, int bgColor) {
        Button b = new Button(getActivity());
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(bgColor);
        b.setTag(bgColor);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(1), 0, dp(1), 0);
        b.setLayoutParams(lp);
        b.setMinHeight(dp(36));
        b.setMinimumHeight(dp(36));
        b.setPadding(dp(1), dp(2), dp(1), dp(2));
        return b;
    }

    /**
     * Does nothing for a null button, which is the case after closeEmbedded has cleared the
     * fields. An untagged button falls back to the Close grey when enabled; the disabled look is
     * the same for every button.
     */
    private void applyButtonEnabled(Button b, boolean enabled) {
        if (b == null) return;
        b.setEnabled(enabled);
        Object tag = b.getTag();
        int enabledBg = tag instanceof Integer ? (Integer) tag : Color.parseColor("#475569");
        if (enabled) {
            b.setAlpha(1f);
            b.setBackgroundColor(enabledBg);
            b.setTextColor(Color.WHITE);
        } else {
            b.setAlpha(0.42f);
            b.setBackgroundColor(Color.parseColor("#64748B"));
            b.setTextColor(Color.parseColor("#CBD5E1"));
        }
    }

    /**
     * Sets no layout params; callers add their own, since the toggles sit in rows with different
     * widths.
     */
    private Button makeThinToggle(String label) {
        Button b = new Button(getActivity());
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        b.setTextColor(Color.parseColor("#E2E8F0"));
        b.setBackgroundColor(Color.parseColor("#334155"));
        b.setMinHeight(dp(36));
        b.setMinimumHeight(dp(36));
        b.setPadding(dp(8), dp(2), dp(8), dp(2));
        return b;
    }

    /**
     * Exactly one of the two bar rows is visible at a time.
     */
    private void setBarCollapsed(boolean collapsed) {
        barCollapsed = collapsed;
        if (bottomExpanded != null) {
            bottomExpanded.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        }
        if (bottomCollapsed != null) {
            bottomCollapsed.setVisibility(collapsed ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Must run on the UI thread. It first tears down any existing overlay without notifying, so
     * reopening replaces the WebView and listeners see only the new open event.
     */
    private void openEmbedded(String url, List<String> injectOrder) {
        closeEmbedded(false);
        lastLoadError = null;
        // Remote debugging of the logged-in review page is for debuggable builds only.
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        FrameLayout.LayoutParams matchParent =
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(matchParent);
        root.setBackgroundColor(0xFF0F172A);
        // A clickable root takes touches that its children do not handle, so they do not fall
        // through to the app's views underneath.
        root.setClickable(true);
        root.setFocusable(true);

        final WebView wv = new WebView(getActivity());
        // Height 0 with weight 1 lets the WebView fill whatever height the bottom bar leaves.
        LinearLayout.LayoutParams webLp =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        wv.setLayoutParams(webLp);
        wv.setBackgroundColor(Color.WHITE);

        // The CookieManager is shared across the process, so a login made in the overlay carries
        // over to the next open; flush() in onPageFinished and closeEmbedded writes the cookies to
        // storage.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(wv, true);

        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // File and content URLs are turned off and mixed content is blocked; injected scripts do
        // not need them because readAsset reads them in Java.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Together with the desktop user agent, these settings show the desktop layout zoomed out
        // to fit, with pinch zoom but no on-screen zoom buttons.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUserAgentString(DESKTOP_UA);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Injected scripts must use this name. postMessage, and postResult for call() replies, are
        // the only methods exposed.
        wv.addJavascriptInterface(new BridgeInterface(), "MercariAndroidBridge");
        wv.setWebChromeClient(new WebChromeClient());
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                CookieManager.getInstance().flush();
                // Scripts are evaluated in list order. A missing or empty asset only logs a
                // console warning, with single quotes removed from the path so it cannot break the
                // JavaScript string literal.
                for (String rel : injectOrder) {
                    String js = readAsset(rel);
                    if (js != null && !js.isEmpty()) {
                        view.evaluateJavascript(js, null);
                    } else {
                        view.evaluateJavascript("console.warn('[ReviewWebView] missing asset: " + rel.replace("'", "") + "')", null);
                    }
                }
                // Adds horizontal scrolling to table body wrappers once per document, using the
                // element id as the guard.
                String tableCss =
                    "(function(){try{var id='ma-table-scroll';if(document.getElementById(id))return;"
                        + "var s=document.createElement('style');s.id=id;"
                        + "s.textContent='.el-table__body-wrapper{overflow-x:auto;-webkit-overflow-scrolling:touch}';"
                        + "document.documentElement.appendChild(s);}catch(e){console.warn('[ReviewWebView] table css',e);}})();";
                view.evaluateJavascript(tableCss, null);
                view.evaluateJavascript(
                    "console.info('[ReviewWebView] inject done · semi-auto only · url=' + location.href)",
                    null
                );
                applyStatus("审核页已打开", "表格可左右滑看完整列 · 打开留言弹窗后点「解析」");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are recorded; failed subresources such as images are
                // ignored. The description is used when present, otherwise the numeric error code.
                if (request != null && request.isForMainFrame() && error != null) {
                    lastLoadError =
                        error.getDescription() != null
                            ? error.getDescription().toString()
                            : "errorCode=" + error.getErrorCode();
                    applyStatus("审核页加载失败", lastLoadError);
                    Toast.makeText(getContext(), "审核页加载失败: " + lastLoadError, Toast.LENGTH_LONG).show();
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request == null || request.getUrl() == null) {
                    return false;
                }
                String host = request.getUrl().getHost();
                if (host != null && (host.equals(REVIEW_HOST) || host.endsWith("." + REVIEW_HOST))) {
                    return false;
                }
                if (host != null && (host.equals("portal.example") || host.endsWith(".portal.example"))) {
                    return false;
                }
                Toast.makeText(getContext(), "已拦截外链: " + host, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        String loadUrl = url;
        // Rewrites a URL whose "#" comes right after the review host so that it has "/#" instead,
        // keeping the hash route; e.g. a hash route "/list" keeps "/list" after the added slash.
        // Other URLs load unchanged.
        String legacyPrefix = "https://review.portal.example#";
        if (loadUrl.startsWith(legacyPrefix)) {
            loadUrl = "https://review.portal.example/#" + loadUrl.substring(legacyPrefix.length());
        }
        wv.loadUrl(loadUrl);

        // Holds the expanded and collapsed rows on top of each other; setBarCollapsed shows one of
        // them.
        LinearLayout bottom = new LinearLayout(getActivity());
        bottom.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bottomLp =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        bottom.setLayoutParams(bottomLp);
        bottom.setBackgroundColor(0xFF1E293B);

        bottomExpanded = new LinearLayout(getActivity());
        bottomExpanded.setOrientation(LinearLayout.VERTICAL);
        bottomExpanded.setLayoutParams(
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );
        bottomExpanded.setPadding(dp(6), dp(3), dp(6), dp(4));

        statusTitleView = new TextView(getActivity());
        statusTitleView.setTextColor(Color.parseColor("#E2E8F0"));
        statusTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusTitleView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        statusTitleView.setMaxLines(1);
        statusTitleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        statusTitleView.setText("空闲");

        statusDetailView = new TextView(getActivity());
        statusDetailView.setTextColor(Color.parseColor("#94A3B8"));
        statusDetailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        statusDetailView.setMaxLines(3);
        statusDetailView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        statusDetailView.setText("半自动：只填不交。不会代点「马上留言」或「提交留言」。");
        // Records the initial detail so tapping the status before any applyStatus still shows the
        // full text.
        lastStatusDetail = statusDetailView.getText().toString();
        statusDetailView.setOnClickListener(v -> showFullStatusDetail());
        statusTitleView.setOnClickListener(v -> showFullStatusDetail());
        LinearLayout.LayoutParams statusLp =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        statusTitleView.setLayoutParams(statusLp);
        statusDetailView.setLayoutParams(statusLp);

        LinearLayout actionsTop = new LinearLayout(getActivity());
        actionsTop.setOrientation(LinearLayout.HORIZONTAL);
        actionsTop.setGravity(Gravity.CENTER_VERTICAL);
        actionsTop.setLayoutParams(
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );
        actionsTop.setPadding(0, dp(2), 0, 0);

        LinearLayout actionsBottom = new LinearLayout(getActivity());
        actionsBottom.setOrientation(LinearLayout.HORIZONTAL);
        actionsBottom.setGravity(Gravity.CENTER_VERTICAL);
        actionsBottom.setLayoutParams(
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );
        actionsBottom.setPadding(0, dp(2), 0, 0);

        // These buttons only emit shellAction events and do nothing natively; the app's listener
        // decides what each one does. Close is the exception and tears the overlay down directly.
        btnParse = makeBarButton("解析", Color.parseColor("#0284C7"));
        btnSubmit = makeBarButton("提交任务", Color.parseColor("#0F766E"));
        btnContinue = makeBarButton("继续识别", Color.parseColor("#B45309"));
        btnFill = makeBarButton("填写", Color.parseColor("#7C3AED"));
        btnClose = makeBarButton("关闭", Color.parseColor("#475569"));

        btnParse.setOnClickListener(v -> emitShellAction("parse"));
        btnSubmit.setOnClickListener(v -> emitShellAction("submitJob"));
        btnContinue.setOnClickListener(v -> emitShellAction("continueJob"));
        btnFill.setOnClickListener(v -> emitShellAction("fillDraft"));
        btnClose.setOnClickListener(v -> closeEmbedded(true));

        actionsTop.addView(btnParse);
        actionsTop.addView(btnFill);
        actionsBottom.addView(btnSubmit);
        actionsBottom.addView(btnContinue);
        actionsBottom.addView(btnClose);

        btnCollapse = makeThinToggle("收起底栏 ▾");
        LinearLayout.LayoutParams collapseLp =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        collapseLp.topMargin = dp(2);
        btnCollapse.setLayoutParams(collapseLp);
        btnCollapse.setOnClickListener(v -> setBarCollapsed(true));

        bottomExpanded.addView(statusTitleView);
        bottomExpanded.addView(statusDetailView);
        bottomExpanded.addView(actionsTop);
        bottomExpanded.addView(actionsBottom);
        bottomExpanded.addView(btnCollapse);

        bottomCollapsed = new LinearLayout(getActivity());
        bottomCollapsed.setOrientation(LinearLayout.HORIZONTAL);
        bottomCollapsed.setGravity(Gravity.CENTER_VERTICAL);
        bottomCollapsed.setLayoutParams(
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );
        bottomCollapsed.setPadding(dp(6), dp(4), dp(6), dp(4));
        bottomCollapsed.setVisibility(View.GONE);

        btnExpand = makeThinToggle("展开 ▴");
        LinearLayout.LayoutParams expandLp =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        btnExpand.setLayoutParams(expandLp);
        btnExpand.setOnClickListener(v -> setBarCollapsed(false));

        collapsedStatusView = new TextView(getActivity());
        collapsedStatusView.setTextColor(Color.parseColor("#E2E8F0"));
        collapsedStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        collapsedStatusView.setMaxLines(1);
        collapsedStatusView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        collapsedStatusView.setText("空闲");
        LinearLayout.LayoutParams collapsedStatusLp =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        collapsedStatusLp.setMargins(dp(8), 0, dp(8), 0);
        collapsedStatusView.setLayoutParams(collapsedStatusLp);
        collapsedStatusView.setOnClickListener(v -> setBarCollapsed(false));

        btnCloseCollapsed = makeThinToggle("关闭");
        btnCloseCollapsed.setBackgroundColor(Color.parseColor("#475569"));
        LinearLayout.LayoutParams closeColLp =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        btnCloseCollapsed.setLayoutParams(closeColLp);
        btnCloseCollapsed.setOnClickListener(v -> closeEmbedded(true));

        bottomCollapsed.addView(btnExpand);
        bottomCollapsed.addView(collapsedStatusView);
        bottomCollapsed.addView(btnCloseCollapsed);

        bottom.addView(bottomExpanded);
        bottom.addView(bottomCollapsed);

        // The overlay starts with the bar collapsed, showing only the expand, one-line status and
        // close row.
        setBarCollapsed(true);

        root.addView(wv);
        root.addView(bottom);

        // 系统返回键：审核页内优先 WebView goBack，否则关闭审核页回壳
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        // Acts only on key release. reviewWebView is read when the key fires, so once the overlay
        // is closed it is never navigated.
        View.OnKeyListener backKey = (v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                WebView current = reviewWebView;
                if (current != null && current.canGoBack()) {
                    current.goBack();
                    return true;
                }
                closeEmbedded(true);
                return true;
            }
            return false;
        };
        root.setOnKeyListener(backKey);
        // Once the page is tapped the WebView holds focus and gets the key events, so it hears back
        // too.
        wv.setOnKeyListener(backKey);

        // Added last to the activity's content frame with match-parent size, so it draws over the
        // app's existing views.
        ViewGroup content = getActivity().findViewById(android.R.id.content);
        content.addView(root, matchParent);

        // Fields are assigned only after the overlay is attached; from this point call() accepts
        // work.
        reviewWebView = wv;
        overlayRoot = root;
        reviewOpen = true;

        // Initial bar: Parse and Close enabled, the rest disabled until setBarState changes them.
        applyBarState(true, false, false, false);
        applyStatus("正在打开审核页…", url);

        Toast.makeText(
                getContext(),
                "若首次打开为空白/登录页：请在此页登录管理端账号（与桌面同一套 cookie，本机会记住）",
                Toast.LENGTH_LONG
            )
            .show();

        if (!swipeHintShown) {
            swipeHintShown = true;
            // Runs 1200 ms later and is skipped if no overlay is open by then.
            mainHandler.postDelayed(() -> {
                if (!reviewOpen) return;
                Toast.makeText(getContext(), "表格可左右滑看完整列", Toast.LENGTH_LONG).show();
                applyStatus("审核页已打开", "表格可左右滑看完整列 · 底栏已收起可点展开 · 打开留言弹窗后点「解析」");
            }, 1200);
        }

        JSObject opened = new JSObject();
        opened.put("open", true);
        opened.put("url", url);
        // The URL reported is the trimmed one open() received, before the hash rewrite.
        notifyListeners("reviewState", opened);
    }

    private void emitShellAction(String action) {
        JSObject data = new JSObject();
        data.put("action", action);
        // Every bar action arrives at the app through this single event name, with the action
        // string as its only field.
        notifyListeners("shellAction", data);
    }

    /**
     * The collapsed row puts everything on one line: e.g. title "A" with detail "x\ny" shows "A ·
     * x · y". An empty detail shows the title alone, and an empty title shows the flattened detail
     * alone.
     */
    private void applyStatus(String title, String detail) {
        String t = title != null ? title : "";
        String d = detail != null ? detail : "";
        lastStatusDetail = d;
        if (statusTitleView != null) {
            statusTitleView.setText(t);
        }
        if (statusDetailView != null) {
            statusDetailView.setText(d);
        }
        if (collapsedStatusView != null) {
            String one = t;
            if (d.length() > 0) {
                String flat = d.replace("\n", " · ");
                one = t.isEmpty() ? flat : (t + " · " + flat);
            }
            collapsedStatusView.setText(one);
        }
    }

    /**
     * A blank detail only gets a toast with the title. If the dialog cannot be shown, a long toast
     * shows the detail, cut to 180 characters plus an ellipsis.
     */
    private void showFullStatusDetail() {
        String title = statusTitleView != null ? String.valueOf(statusTitleView.getText()) : "状态";
        String body = lastStatusDetail != null ? lastStatusDetail : "";
        if (body.trim().isEmpty()) {
            Toast.makeText(getContext(), title, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            new android.app.AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("知道了", null)
                .show();
        } catch (Exception ignored) {
            Toast.makeText(
                    getContext(),
                    body.length() > 180 ? body.substring(0, 180) + "…" : body,
                    Toast.LENGTH_LONG
                )
                .show();
        }
    }

    /**
     * Close is always kept enabled, so the overlay can be left in any bar state.
     */
    private void applyBarState(boolean parse, boolean submit, boolean fill, boolean cont) {
        applyButtonEnabled(btnParse, parse);
        applyButtonEnabled(btnSubmit, submit);
        applyButtonEnabled(btnContinue, cont);
        applyButtonEnabled(btnFill, fill);
        applyButtonEnabled(btnClose, true);
    }

    /**
     * Works with nothing open, since each step checks for null. The event is sent only when notify
     * is set and reviewOpen was true, so internal teardowns from openEmbedded and handleOnDestroy
     * stay silent.
     */
    private void closeEmbedded(boolean notify) {
        CookieManager.getInstance().flush();
        if (overlayRoot != null) {
            ViewGroup parent = (ViewGroup) overlayRoot.getParent();
            if (parent != null) {
                parent.removeView(overlayRoot);
            }
            overlayRoot = null;
        }
        if (reviewWebView != null) {
            try {
                // The view is detached before destroy, and the field is cleared even if stopping
                // or destroying throws.
                reviewWebView.stopLoading();
                reviewWebView.destroy();
            } catch (Exception ignored) {
            }
            reviewWebView = null;
        }
        // With these nulled, later setStatus and setBarState posts leave the old views untouched.
        statusTitleView = null;
        statusDetailView = null;
        collapsedStatusView = null;
        bottomExpanded = null;
        bottomCollapsed = null;
        btnParse = null;
        btnSubmit = null;
        btnContinue = null;
        btnFill = null;
        btnClose = null;
        lastStatusDetail = "";
        btnCollapse = null;
        btnExpand = null;
        btnCloseCollapsed = null;
        barCollapsed = false;
        swipeHintShown = false;
        boolean wasOpen = reviewOpen;
        reviewOpen = false;
        if (notify && wasOpen) {
            JSObject closed = new JSObject();
            closed.put("open", false);
            closed.put("message", CLOSED_MSG);
            notifyListeners("reviewState", closed);
        }
    }

    /**
     * Returns the asset as UTF-8 text with every line ending in '\n'. A missing or unreadable
     * asset returns null, which onPageFinished reports as missing.
     */
    private String readAsset(String relativePath) {
        try (InputStream is = getContext().getAssets().open(relativePath);
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Posted so the teardown runs on the UI thread after this handler returns, without a
        // reviewState event.
        mainHandler.post(() -> closeEmbedded(false));
        super.handleOnDestroy();
    }

    /**
     * Exposed to page scripts; its methods are called on a WebView background thread, not the UI
     * thread.
     */
    public class BridgeInterface {
        @JavascriptInterface
        public void postMessage(String json) {
            try {
                // Malformed JSON and forbidden method names are dropped silently. A missing id or
                // method becomes an empty string, and a missing payload becomes null in the event.
                JSONObject msg = new JSONObject(json);
                String method = msg.optString("method");
                if (FORBIDDEN.contains(method)) {
                    return;
                }
                JSObject data = new JSObject();
                data.put("id", msg.optString("id"));
                data.put("method", method);
                data.put("payload", msg.opt("payload"));
                notifyListeners("bridgeMessage", data);
            } catch (Exception ignored) {
            }
        }

        /** Hands a waiting call() its page helper's settled JSON, encoded as evaluateJavascript would. */
        @JavascriptInterface
        public void postResult(String key, String json) {
            // Posted so pendingResults is touched only on the UI thread, as in call(); an unknown
            // or already used key finds nothing and is ignored. Quoting the JSON lets onResult
            // unquote it exactly like evaluateJavascript output, and a null json becomes "null",
            // which resolves with ok:true and resultRaw "null".
            mainHandler.post(() -> {
                ValueCallback<String> onResult = pendingResults.remove(key);
                if (onResult != null) {
                    onResult.onReceiveValue(json != null ? JSONObject.quote(json) : "null");
                }
            });
        }
    }
}
