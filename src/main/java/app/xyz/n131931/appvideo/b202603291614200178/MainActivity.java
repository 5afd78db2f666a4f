/*
 * Hosts the Capacitor bridge WebView, keeps page navigation inside it, and shows HTML5 fullscreen
 * video in an overlay added to the window's decor view. onCreate installs a WebViewClient that
 * reloads top-level http/https links in the same view and reinjects the dock script after each
 * page, plus a WebChromeClient whose custom-view callbacks drive enterFullscreen and
 * exitFullscreen. Those two methods share customView, customViewCallback, fullscreenContainer,
 * rotateButton and portraitFullscreenMode, with a non-null customView marking fullscreen as
 * active. A main-looper Handler hides the rotate button 2600 ms after it is last shown.
 */
package app.xyz.n131931.appvideo.b202603291614200178;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Non-null only while the fullscreen overlay is attached; enterFullscreen, exitFullscreen and
     * onBackPressed all test it as the fullscreen flag.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Orientation requested before fullscreen began, restored by exitFullscreen.
     */
    private int originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private FrameLayout fullscreenContainer;
    private TextView rotateButton;
    /**
     * False means landscape fullscreen; the rotate button flips it, and both entry and exit reset
     * it to false.
     */
    private boolean portraitFullscreenMode = false;
    /**
     * Bound to the main looper so the delayed hide runs on the UI thread that owns the button.
     */
    private final Handler rotateUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Position and time of the latest ACTION_DOWN in the overlay, compared on ACTION_UP to decide
     * whether the touch was a tap.
     */
    private float fullscreenTapDownX = 0f;
    private float fullscreenTapDownY = 0f;
    private long fullscreenTapDownAt = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no bridge or no WebView, none of the clients or scripts below are installed.
        WebView webView = (bridge != null) ? bridge.getWebView() : null;
        if (webView != null) {
            webView.getSettings().setTextZoom(90);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Subframe loads and redirects return false so the WebView handles them
                    // itself; only top-level, non-redirect navigations reach handleUri.
                    if (request != null && (!request.isForMainFrame() || request.isRedirect())) return false;
                    return handleUri(view, request != null ? request.getUrl() : null);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The older String overload is parsed into a Uri so both overloads take the
                    // same path through handleUri.
                    return handleUri(view, url != null ? Uri.parse(url) : null);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs again after every page because a new document drops the previous
                    // script's overrides and dock.
                    injectNoJumpScript(view);
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // Uses the URL from the hit-test result of the last touched element and loads
                    // it in the same view; returning false reports that no new window was created.
                    WebView.HitTestResult result = view.getHitTestResult();
                    String url = result != null ? result.getExtra() : null;
                    if (url != null && !url.isEmpty()) {
                        view.loadUrl(url);
                    }
                    return false;
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    enterFullscreen(view, callback);
                }

                @Override
                public void onHideCustomView() {
                    exitFullscreen();
                }
            });

            // First injection right after setup; the script looks up the dock by its element id,
            // so repeated runs rebind the button handlers instead of adding a second dock.
            injectNoJumpScript(webView);
        }
    }

    @Override
    public void onBackPressed() {
        // While a video is fullscreen, back only closes the overlay instead of leaving the page.
        if (customView != null) {
            exitFullscreen();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Returns true only when it took over the load itself. Other schemes, and URIs without a
     * scheme, return false and get the WebView's default handling.
     */
    private boolean handleUri(WebView view, Uri uri) {
        if (view == null || uri == null) return false;
        String scheme = uri.getScheme();
        if (scheme == null) return false;

        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            view.loadUrl(uri.toString());
            return true;
        }

        return false;
    }

    // Keeps navigation inside the WebView and adds a floating home/back dock to the page.
    private void injectNoJumpScript(WebView view) {
        if (view == null) return;
        // Replaces window.open with a same-page load, rewrites target _blank links, and adds a
        // capture-phase click listener so links added later with an absolute http(s) or
        // root-relative href also open in place. The back button uses history.back when history
        // has more than one entry, otherwise the home URL; body padding of 124px keeps the dock
        // from covering the page bottom. Any script error is swallowed by the outer try/catch.
        String js =
            "(function(){" +
            "try{" +
            "var HOME_URL=\"https://appvideo.example\";" +
            "window.open=function(url){if(url){location.href=url;}return null;};" +
            "document.querySelectorAll('a[target=\"_blank\"]').forEach(function(a){a.setAttribute('target','_self');});" +
            "document.addEventListener('click',function(e){" +
            "var a=e.target&&e.target.closest?e.target.closest('a[href]'):null;" +
            "if(!a)return;" +
            "var href=a.getAttribute('href')||'';" +
            "if(/^https?:/i.test(href)||href.startsWith('/')){a.setAttribute('target','_self');}" +
            "},true);" +
            "var host=document.getElementById('apk-home-dock');" +
            "if(!host){" +
            "host=document.createElement('div');" +
            "host.id='apk-home-dock';" +
            "host.style.cssText='position:fixed;left:0;right:0;bottom:0;z-index:2147483647;display:flex;justify-content:center;padding:0 12px calc(env(safe-area-inset-bottom,0px) + 68px);pointer-events:none;';" +
            "var wrap=document.createElement('div');" +
            "wrap.style.cssText='width:min(100%,420px);display:flex;align-items:center;justify-content:space-between;gap:12px;pointer-events:none;';" +
            "var homeBtn=document.createElement('button');" +
            "homeBtn.type='button';" +
            "homeBtn.id='apk-home-dock-btn';" +
            "homeBtn.textContent='\u8fd4\u56de\u4e3b\u9875';" +
            "homeBtn.style.cssText='pointer-events:auto;appearance:none;border:none;min-height:34px;padding:0 12px;border-radius:999px;background:linear-gradient(135deg,rgba(39,194,103,.86) 0%,rgba(17,153,142,.82) 100%);box-shadow:0 8px 16px rgba(8,79,58,.12);color:#fff;font-size:12px;font-weight:700;letter-spacing:.2px;white-space:nowrap;';" +
            "homeBtn.onclick=function(ev){ev.preventDefault();ev.stopPropagation();location.href=HOME_URL;};" +
            "var backBtn=document.createElement('button');" +
            "backBtn.type='button';" +
            "backBtn.id='apk-back-dock-btn';" +
            "backBtn.textContent='\u540e\u9000\u4e0a\u4e00\u9875';" +
            "backBtn.style.cssText='pointer-events:auto;appearance:none;border:1px solid rgba(39,194,103,.14);min-height:34px;padding:0 12px;border-radius:999px;background:rgba(255,255,255,.84);box-shadow:0 8px 16px rgba(13,34,25,.05);color:#12704d;font-size:12px;font-weight:700;letter-spacing:.2px;white-space:nowrap;';" +
            "backBtn.onclick=function(ev){ev.preventDefault();ev.stopPropagation();if(history.length>1){history.back();}else{location.href=HOME_URL;}};" +
            "wrap.appendChild(homeBtn);wrap.appendChild(backBtn);" +
            "host.appendChild(wrap);" +
            "document.body.appendChild(host);" +
            "if(document.body){document.body.style.paddingBottom='124px';}" +
            "}else{" +
            "var oldBtn=document.getElementById('apk-home-dock-btn');if(oldBtn){oldBtn.onclick=function(ev){ev.preventDefault();ev.stopPropagation();location.href=HOME_URL;};}var oldBackBtn=document.getElementById('apk-back-dock-btn');if(oldBackBtn){oldBackBtn.onclick=function(ev){ev.preventDefault();ev.stopPropagation();if(history.length>1){history.back();}else{location.href=HOME_URL;}};}}" +
            "}catch(e){}}" +
            ")();";
        // A null callback discards the script's result.
        view.evaluateJavascript(js, null);
    }

    private TextView createRotateButton() {
        // Starts hidden; only showRotateButtonTemporarily makes it visible, and its label follows
        // the current mode.
        TextView button = new TextView(this);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(14), dp(8), dp(14), dp(8));

        GradientDrawable bg = new GradientDrawable();
        // Translucent dark fill with a 1dp translucent white border, so it stays readable over
        // video.
        bg.setColor(0xAA141414);
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), 0x55FFFFFF);
        button.setBackground(bg);

        button.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullscreenOrientation();
            }
        });

        updateRotateButtonText(button);
        return button;
    }

    private FrameLayout.LayoutParams createRotateButtonLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Pins the button 18dp in from the top-right corner of the overlay.
        params.gravity = Gravity.TOP | Gravity.END;
        params.topMargin = dp(18);
        params.rightMargin = dp(18);
        return params;
    }

    private void toggleFullscreenOrientation() {
        // Alternates between sensor portrait and sensor landscape; each press also re-shows the
        // button and restarts the hide timer.
        portraitFullscreenMode = !portraitFullscreenMode;
        setRequestedOrientation(
            portraitFullscreenMode
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        );
        updateRotateButtonText(rotateButton);
        showRotateButtonTemporarily();
    }

    private void updateRotateButtonText(TextView button) {
        if (button == null) return;
        button.setText(portraitFullscreenMode ? "\u6a2a\u5c4f" : "\u7ad6\u5c4f");
    }

    private void showRotateButtonTemporarily() {
        if (rotateButton == null) return;
        rotateButton.setVisibility(View.VISIBLE);
        // Dropping the pending hide first lets repeated shows extend the timer: shows at 0 ms and
        // 2000 ms hide the button at 4600 ms, not 2600 ms.
        rotateUiHandler.removeCallbacks(hideRotateButtonRunnable);
        rotateUiHandler.postDelayed(hideRotateButtonRunnable, 2600);
    }

    private final Runnable hideRotateButtonRunnable = new Runnable() {
        @Override
        public void run() {
            // Null-checked because exitFullscreen clears rotateButton.
            if (rotateButton != null) {
                rotateButton.setVisibility(View.GONE);
            }
        }
    };

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.75, dp(18) is round(49.5), which is
        // 50.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void enterFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        if (view == null) return;
        // A second custom view while one is shown is declined at once through its own callback,
        // and the existing overlay stays.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // Saved before the landscape request at the end of this method so exit can restore it.
        originalOrientation = getRequestedOrientation();
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();

        // Each entry starts in landscape, matching the orientation requested below.
        portraitFullscreenMode = false;

        fullscreenContainer = new FrameLayout(this) {
            // A short tap without much movement brings the rotate button back.
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (event != null) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        fullscreenTapDownX = event.getX();
                        fullscreenTapDownY = event.getY();
                        fullscreenTapDownAt = event.getEventTime();
                    } else if (action == MotionEvent.ACTION_UP) {
                        float dx = Math.abs(event.getX() - fullscreenTapDownX);
                        float dy = Math.abs(event.getY() - fullscreenTapDownY);
                        long dt = event.getEventTime() - fullscreenTapDownAt;
                        // A tap means at most 18dp of movement on each axis and 280 ms; at density
                        // 2 that is 36px, so a 40px drag does not show the button.
                        if (dx <= dp(18) && dy <= dp(18) && dt <= 280) {
                            showRotateButtonTemporarily();
                        }
                    }
                }
                // Touches are always passed on, so the video's own controls still receive them.
                return super.dispatchTouchEvent(event);
            }
        };
        fullscreenContainer.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        fullscreenContainer.setBackgroundColor(Color.BLACK);

        fullscreenContainer.addView(
            view,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );

        rotateButton = createRotateButton();
        fullscreenContainer.addView(rotateButton, createRotateButtonLayoutParams());

        // Added to the decor view so the overlay covers the whole window, WebView included.
        decor.addView(fullscreenContainer);

        // Stored only after the overlay is attached, so exitFullscreen never finds customView set
        // without a container to remove.
        customView = view;
        customViewCallback = callback;

        // Hides the status and navigation bars; immersive sticky lets them reappear briefly on a
        // swipe and hide again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        decor.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        showRotateButtonTemporarily();
    }

    private void exitFullscreen() {
        if (customView == null) return;

        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        // Cancels the pending hide before the button is dropped.
        rotateUiHandler.removeCallbacks(hideRotateButtonRunnable);
        if (fullscreenContainer != null) {
            decor.removeView(fullscreenContainer);
            fullscreenContainer = null;
        }
        rotateButton = null;
        // Reset so the next entry and the button label start from landscape.
        portraitFullscreenMode = false;
        customView = null;

        if (customViewCallback != null) {
            // Tells the WebView the custom view is gone; customView is already null, so a nested
            // call back into exitFullscreen returns at its guard.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps only the stable-layout flag, dropping the fullscreen and hide-navigation flags.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setRequestedOrientation(originalOrientation);
    }
}
