/*
 * Robolectric tests for MainActivity, which hosts a WebView reached through activity.getBridge().
 * They check that launch loads the configured site and injects the dock script. They check how
 * links and new-window requests are routed, and how the custom-view fullscreen mode with its
 * rotate button works. Every test starts from the activity built in launch(). The WebView shadow
 * records the last loaded URL and the last evaluated script, and the tests read their results from
 * there. Fullscreen state is found by looking at the last child of the window's decor view.
 */
package app.xyz.n131931.appvideo.b202603291614200178;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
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
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Marker text that the injected dock script must contain; tests look for it in the last
     * evaluated JavaScript rather than running the script.
     */
    private static final String DOCK = "apk-home-dock";
    /**
     * Rotate button label expected while the activity requests landscape.
     */
    private static final String TO_PORTRAIT = "\u7ad6\u5c4f";
    /**
     * Rotate button label expected after one tap has switched to portrait.
     */
    private static final String TO_LANDSCAPE = "\u6a2a\u5c4f";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private ViewGroup decor;
    /**
     * Counts calls to the custom-view callback passed to the fullscreen tests, so a test can tell
     * when the activity has given up the custom view.
     */
    private int hidden;

    /**
     * Registers a current WebView package with the shadow before the activity is built, then
     * caches the WebView, its shadow and the decor view that every test and helper uses.
     */
    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        web = shadowOf(webView);
        decor = (ViewGroup) activity.getWindow().getDecorView();
    }

    @Test
    public void launchLoadsTheConfiguredSiteIntoTheSetUpWebView() {
        assertEquals("https://appvideo.example", web.getLastLoadedUrl());
        assertEquals(90, webView.getSettings().getTextZoom());
        assertFalse(webView.getSettings().supportMultipleWindows());
        assertTrue(webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        // The clients must be nested in MainActivity, not default clients, so the routing tests
        // below exercise the activity's own code.
        assertSame(MainActivity.class, web.getWebViewClient().getClass().getEnclosingClass());
        assertSame(MainActivity.class, web.getWebChromeClient().getClass().getEnclosingClass());
        assertTrue(web.getLastEvaluatedJavascript().contains(DOCK));
    }

    @Test
    public void webLinksLoadInTheWebViewAndOtherLinksAreLeftToIt() {
        WebViewClient client = web.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://appvideo.example/v/1")));
        assertEquals("https://appvideo.example/v/1", web.getLastLoadedUrl());
        // Covers the deprecated String overload as well, with http as well as https.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://appvideo.example/v/2"));
        assertEquals("http://appvideo.example/v/2", web.getLastLoadedUrl());

        assertFalse(client.shouldOverrideUrlLoading(webView, request("tel:123")));
        assertFalse(client.shouldOverrideUrlLoading(webView, "mailto:a@appvideo.example"));
        // A relative URL, a null URL, a null request, a subframe request and a redirect all return
        // false. None of them loads anything, which the final assertion confirms by the unchanged
        // last URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, "v/3"));
        assertFalse(client.shouldOverrideUrlLoading(webView, (String) null));
        assertFalse(client.shouldOverrideUrlLoading(webView, (WebResourceRequest) null));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://appvideo.example/frame", false, false)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://appvideo.example/moved", true, true)));
        assertEquals("http://appvideo.example/v/2", web.getLastLoadedUrl());
    }

    @Test
    public void newWindowLoadsTheLinkInTheSameWebView() {
        WebChromeClient chrome = web.getWebChromeClient();
        // The new-window URL is taken from the hit-test result; onCreateWindow still returns
        // false, so no second window is created.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://appvideo.example/v/4"));
        assertFalse(chrome.onCreateWindow(webView, false, true, null));
        assertEquals("https://appvideo.example/v/4", web.getLastLoadedUrl());

        // With no anchor URL, nothing is loaded and the previous URL stays.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(chrome.onCreateWindow(webView, false, true, null));
        assertEquals("https://appvideo.example/v/4", web.getLastLoadedUrl());
    }

    @Test
    public void everyFinishedPageGetsTheDockAgain() {
        // Evaluating a dummy script first ensures the dock assertion sees a fresh injection from
        // onPageFinished and not the one from launch.
        webView.evaluateJavascript("1", null);
        web.getWebViewClient().onPageFinished(webView, "https://appvideo.example/v/5");
        assertTrue(web.getLastEvaluatedJavascript().contains(DOCK));
    }

    @Test
    public void videoGoesFullscreenWithARotateButtonThatHidesAfterAWhile() {
        View video = new View(activity);
        // The lambda increments hidden, so it tracks whether this callback was ever invoked.
        web.getWebChromeClient().onShowCustomView(video, () -> hidden++);

        FrameLayout container = fullscreenContainer();
        assertSame(container, video.getParent());
        assertEquals(Color.BLACK, ((ColorDrawable) container.getBackground()).getColor());
        TextView rotate = rotateButton();
        assertEquals(TO_PORTRAIT, rotate.getText().toString());
        assertEquals(View.VISIBLE, rotate.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // After 2600 ms of idle main looper time the rotate button must be hidden by its own
        // delayed task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(View.GONE, rotate.getVisibility());

        int[] refused = {0};
        // A second custom view while one is shown is refused at once through its own callback. The
        // existing container stays, and the first callback is not called.
        web.getWebChromeClient().onShowCustomView(new View(activity), () -> refused[0]++);
        assertEquals(1, refused[0]);
        assertSame(container, fullscreenContainer());
        assertEquals(0, hidden);
    }

    @Test
    public void rotateButtonSwitchesBetweenPortraitAndLandscape() {
        web.getWebChromeClient().onShowCustomView(new View(activity), () -> hidden++);
        TextView rotate = rotateButton();
        // Lets the auto-hide run first, so the VISIBLE assertion below shows that a click makes
        // the button visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));

        rotate.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(TO_LANDSCAPE, rotate.getText().toString());
        assertEquals(View.VISIBLE, rotate.getVisibility());

        rotate.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(TO_PORTRAIT, rotate.getText().toString());
    }

    @Test
    public void onlyAShortTapShowsTheRotateButtonAgain() {
        web.getWebChromeClient().onShowCustomView(new View(activity), () -> hidden++);
        TextView rotate = rotateButton();
        // The tap tolerance is 18 density-independent pixels converted to pixels with the current
        // display density.
        float slop = 18 * activity.getResources().getDisplayMetrics().density;

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        // Moving 2 px past the tolerance in 100 ms is not a tap. Holding for 400 ms without moving
        // is not a tap either. Moving exactly the tolerance on both axes within 280 ms still
        // counts and shows the button.
        touch(slop + 2, 0, 100);
        assertEquals(View.GONE, rotate.getVisibility());
        touch(0, 0, 400);
        assertEquals(View.GONE, rotate.getVisibility());
        touch(slop, slop, 280);
        assertEquals(View.VISIBLE, rotate.getVisibility());
    }

    @Test
    public void leavingFullscreenRestoresTheActivity() {
        // The requested orientation before fullscreen, which both exit paths must restore.
        int before = activity.getRequestedOrientation();
        web.getWebChromeClient().onShowCustomView(new View(activity), () -> hidden++);
        FrameLayout container = fullscreenContainer();

        // Hiding removes the container, invokes the callback once and clears FLAG_FULLSCREEN.
        web.getWebChromeClient().onHideCustomView();
        assertNull(container.getParent());
        assertEquals(1, hidden);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(before, activity.getRequestedOrientation());

        web.getWebChromeClient().onShowCustomView(new View(activity), () -> hidden++);
        container = fullscreenContainer();
        // Back while in fullscreen only leaves fullscreen. The callback count rises to 2 and the
        // activity keeps running.
        activity.onBackPressed();
        assertNull(container.getParent());
        assertEquals(2, hidden);
        assertEquals(before, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOutsideFullscreenFinishesTheActivity() {
        // Without a custom view shown, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The fullscreen container is taken to be the decor view's last child; outside fullscreen this
     * returns whatever child is last, so call it only after onShowCustomView.
     */
    private FrameLayout fullscreenContainer() {
        return (FrameLayout) decor.getChildAt(decor.getChildCount() - 1);
    }

    /**
     * Index 1 assumes the custom view is child 0 and the rotate button is added after it.
     */
    private TextView rotateButton() {
        return (TextView) fullscreenContainer().getChildAt(1);
    }

    /**
     * Sends a down event at (10, 10) and an up event moved by dx and dy, millis later, straight to
     * the container; no intermediate move events are sent.
     */
    private void touch(float dx, float dy, long millis) {
        long down = SystemClock.uptimeMillis();
        fullscreenContainer().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        fullscreenContainer().dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }

    private static WebResourceRequest request(String url) {
        return request(url, true, false);
    }

    /**
     * Minimal request stub; hasGesture is always true, so only the main-frame and redirect flags
     * vary between cases.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
