/*
 * Drives the JavaScript bridge that WebviewActivity registers on its WebView as "Android", calling
 * its methods as the page would. It checks the activities the bridge starts and the JSON strings
 * it returns for share, exit, installed-package and app-data requests.
 */
package in.wellator.womenwatchesshopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class JSReceiverTest {

    @Test
    public void bridgeAnswersThePage() throws Exception {
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.WebView);
        // "Android" is the name under which the page reaches the bridge.
        JSReceiver bridge = (JSReceiver) shadowOf(webView).getJavascriptInterface("Android");
        ShadowActivity shadowActivity = shadowOf(activity);

        // Firebase Analytics only logs here: these must run through it without failing
        bridge.AddToCart("Addtocart", "W-42", 1999.0, "Watches");
        bridge.AddToCart("WishList", "W-42", 1999.0, "Watches");

        // AppShare returns true and starts an ACTION_SEND whose text is the url, " : ", then the
        // title.
        assertTrue(bridge.AppShare("Watches", "https://www.wellator.in/w/42", "vw", "text"));
        Intent share = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://www.wellator.in/w/42 : Watches", share.getStringExtra(Intent.EXTRA_TEXT));

        // ExitApp("LooksApp") opens a store page whose id query parameter names the fashion app.
        bridge.ExitApp("LooksApp");
        Uri store = shadowActivity.getNextStartedActivity().getData();
        assertEquals("in.wellator.fashion.shopping", store.getQueryParameter("id"));

        String fashion = "in.wellator.fashion.shopping";
        // "Package_" plus a package name reports whether that package is installed: false before
        // installPackage, true after.
        assertEquals("{\"Status\":false}", bridge.DataShare("Package_" + fashion));
        PackageInfo info = new PackageInfo();
        info.packageName = fashion;
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertEquals("{\"Status\":true}", bridge.DataShare("Package_" + fashion));

        // "NULL" answers with an empty AppData object and leaves the file holding "{}", which is
        // two bytes.
        assertEquals("{\"AppData\":{}}", bridge.DataShare("NULL"));
        assertEquals(2, new File(activity.getFilesDir(), "AppData.json").length());
        // "All" returns an AppData object whose aPackage is this app's package.
        JSONObject all = new JSONObject(bridge.DataShare("All")).getJSONObject("AppData");
        assertEquals(activity.getPackageName(), all.getString("aPackage"));
        // A single key returns only that key inside the AppData wrapper.
        assertEquals("{\"CurrentVer\":\"1.0.6\"}", bridge.DataShare("CurrentVer"));
        // An unknown key yields Status false.
        assertEquals("{\"Status\":false}", bridge.DataShare("ab"));
    }
}
