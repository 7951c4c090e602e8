/*
 * Covers the launch path. The launcher intent resolves to WebviewActivity, which loads the shop
 * page in a WebView with JavaScript, DOM storage, a custom user-agent suffix, the "Android" bridge
 * and its own client. The first launch records one view, clears the FirstInstall preference and
 * pins one shortcut. A second launch counts a second view, stores version 1.0.6 and pins nothing
 * more.
 */
package in.wellator.womenwatchesshopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Also used by WebviewActivityTest as the default page.
     */
    static final String SHOP_URL = "https://www.wellator.in/women/accessories/watches";

    @Test
    public void launcherStartsTheShopAndCountsViews() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(WebviewActivity.class.getName(), launcher.getComponent().getClassName());

        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, launcher).setup().get();
        WebView webView = activity.findViewById(R.id.WebView);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals(SHOP_URL, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" lkapp_women-watches_app"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowWebView.getJavascriptInterface("Android") instanceof JSReceiver);
        // Matched on the end of the class name, which also holds for a nested class named
        // Outer$LGWebViewClient.
        assertTrue(shadowWebView.getWebViewClient().getClass().getName().endsWith("LGWebViewClient"));

        JSONObject data = new AppData().ReadFile(context);
        assertEquals(1, data.getInt("totalViews"));
        assertEquals(context.getPackageName(), data.getString("aPackage"));
        // FirstInstall defaults to true here, so false proves the activity wrote it.
        assertFalse(context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("FirstInstall", true));
        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());

        // Clears the pinned shortcuts, so an empty list after the second launch shows that the
        // stored "ShortCut" flag stopped a second pin request.
        ShadowShortcutManager.reset();
        Robolectric.buildActivity(WebviewActivity.class, launcher).setup();
        data = new AppData().ReadFile(context);
        assertEquals(2, data.getInt("totalViews"));
        assertEquals("1.0.6", data.getString("CurrentVer"));
        assertTrue(shortcuts.getPinnedShortcuts().isEmpty());
    }
}
