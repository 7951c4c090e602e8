/*
 * Robolectric tests of WebviewActivity's routing and screen state. start builds the activity
 * through setup. installBrowser registers a fake browser with the shadow package manager,
 * optionally with the Custom Tabs service that CustomTabsHelper looks for. request builds a
 * minimal main-frame GET request. The tests cover notification links, in-page link handling,
 * reloads, the connection message and error view, and the back key.
 */
package in.wellator.womenwatchesshopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.customtabs.CustomTabsService;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * Package of the fake browser registered by installBrowser.
     */
    static final String BROWSER = "org.example.browser";
    // an outside address that holds the site's name: still outside
    static final String OUTSIDE = "https://www.example.org/watch?ref=wellator.in";

    private ActivityController<WebviewActivity> controller;
    private WebviewActivity activity;
    private WebView webView;

    /**
     * setup runs the lifecycle through resume, so the activity has already loaded its first page.
     * Each call replaces the three fields.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.WebView);
    }

    private static void installBrowser(boolean customTabs) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Browser");
        // The DEFAULT category and the http and https schemes let the browser match the http VIEW
        // intent queried in CustomTabsHelper.
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
        // A service answering ACTION_CUSTOM_TABS_CONNECTION in the same package is what
        // resolveService checks. Without it the browser is skipped.
        if (customTabs) {
            ComponentName tabs = new ComponentName(BROWSER, BROWSER + ".Tabs");
            pm.addServiceIfNotPresent(tabs);
            pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        }
    }

    /**
     * A Custom Tab launch shows up as a VIEW intent pinned to the fake browser's package, with the
     * link as its data.
     */
    private static void assertOpenedInCustomTab(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(BROWSER, intent.getPackage());
        assertEquals(Uri.parse(url), intent.getData());
    }

    /**
     * Main frame, GET, a user gesture and no headers: the minimum the client's override and error
     * callbacks read here.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void notificationUrlOpensInWebViewOrCustomTab() {
        String productUrl = "https://www.wellator.in/product/123";
        start(new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("messageUrl", productUrl));
        // A link on the site itself is loaded in the WebView.
        assertEquals(productUrl, shadowOf(webView).getLastLoadedUrl());

        installBrowser(true);
        start(new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("messageUrl", OUTSIDE));
        assertOpenedInCustomTab(shadowOf(activity).getNextStartedActivity(), OUTSIDE);
        // An outside link goes to the Custom Tab browser, and the WebView falls back to the shop
        // page.
        assertEquals(StartTest.SHOP_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksStayInWebViewOrOpenInCustomTab() {
        start(null);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String inside = "https://www.wellator.in/women/bags";
        // A link on the site stays in the WebView and becomes its last loaded url.
        client.shouldOverrideUrlLoading(webView, request(inside));
        assertEquals(inside, shadowOf(webView).getLastLoadedUrl());

        // a browser without the Custom Tabs service: nothing opens
        installBrowser(false);
        // The outside link is consumed (true) even though no browser can take it, and the WebView
        // stays on the last page.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(OUTSIDE)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(inside, shadowOf(webView).getLastLoadedUrl());

        // addActivityIfNotPresent skips the existing browser, so this call only adds the Custom
        // Tabs service.
        installBrowser(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request(OUTSIDE)));
        assertOpenedInCustomTab(shadowOf(activity).getNextStartedActivity(), OUTSIDE);
        assertEquals(inside, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void swipeAndRefreshButtonReload() {
        start(null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.SwipeRefresh);
        // SwipeRefreshLayout has no getter for its listener, so it is read from the private
        // mListener field.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        ViewGroup errorView = activity.findViewById(R.id.ErrorView);
        // The first child of ErrorView is the retry control, and clicking it raises the reload
        // count to 2.
        errorView.getChildAt(0).performClick();
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void connectivityShowsAndHidesMessageAndErrorView() throws Exception {
        start(null);
        View message = activity.findViewById(R.id.ConnectionMessage);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The activity registers a NetworkCallback during setup; the first one registered is used.
        final ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();

        // onLost is called from another thread, as the system would call it. The message change is
        // posted to the main looper, so the looper must be idled before it is visible.
        Thread lost = new Thread(new Runnable() {
            public void run() { callback.onLost(null); }
        });
        lost.start();
        lost.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, message.getVisibility());
        // Called on the main thread, the UI update runs at once, and no idle is needed.
        callback.onAvailable(null);
        assertEquals(View.GONE, message.getVisibility());

        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The connectivity broadcast path reaches the same message view. With no active network it
        // shows the message, and restoring the network hides it.
        activity.NetworkReceiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(View.VISIBLE, message.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.NetworkReceiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(View.GONE, message.getVisibility());

        View errorView = activity.findViewById(R.id.ErrorView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A host-lookup failure shows ErrorView. The later onPageFinished hides it together with
        // the splash screen.
        client.onReceivedError(webView, request(StartTest.SHOP_URL), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.VISIBLE, errorView.getVisibility());
        client.onPageFinished(webView, StartTest.SHOP_URL);
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.SplashScreen).getVisibility());

        // Tearing the activity down must unregister its network callback.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void backGoesBackThenAsksToExit() {
        start(null);
        ShadowWebView shadowWebView = shadowOf(webView);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowWebView.setCanGoBack(true);
        // With history, back calls goBack and consumes the key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowWebView.getGoBackInvocations());

        shadowWebView.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Without history and without the fashion app installed, back runs the page's ExitModal
        // script and opens no dialog.
        assertEquals("javascript:ExitModal()", shadowWebView.getLastEvaluatedJavascript());
        assertNull(ShadowDialog.getLatestDialog());

        PackageInfo fashion = new PackageInfo();
        fashion.packageName = "in.wellator.fashion.shopping";
        // Once the fashion package is installed, back shows a native exit dialog instead.
        shadowOf(activity.getPackageManager()).installPackage(fashion);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(android.R.id.message);
        assertEquals("Are you sure you want to exit the application?", text.getText().toString());
        // Showing the dialog alone does not finish the activity.
        assertFalse(activity.isFinishing());
    }
}
