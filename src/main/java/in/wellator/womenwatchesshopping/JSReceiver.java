/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface: analytics for cart and
 * wishlist actions, a text share sheet, exit or store-page navigation, and read, reset and query
 * access to the AppData usage record. Every call works through one AppData instance and the
 * Activity passed to the constructor, which also serves as the Context. Arguments arrive as
 * strings from the page, and DataShare answers with a JSON string.
 */
package in.wellator.womenwatchesshopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class JSReceiver {

    private Context context;
    private Activity activity;
    private AppData appData = new AppData();
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The Context must be an Activity, or the cast throws ClassCastException; ExitApp uses the
     * Activity to finish.
     */
    JSReceiver(Context _context) {
        this.context = _context;
        activity = (Activity) this.context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @JavascriptInterface
    public void AddToCart(String wishlist, String id, double price, String category) throws JSONException {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "");
        bundle.putDouble(FirebaseAnalytics.Param.QUANTITY, 1);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
        if (wishlist.equals("Addtocart")) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
        }
        if (wishlist.equals("WishList")) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle);
        }
    }

    @JavascriptInterface
    public boolean AppShare(String AppName, String ShareLink, String vw, String text) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, ShareLink + " : " + AppName);
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sharingIntent);
        return true;
    }

    @JavascriptInterface
    public void ExitApp(String extra) {
        // Records the session's seconds first, because System.exit ends the process and nothing
        // after it runs.
        if (extra.equals("Exit")) {
            try {
                appData.UpdateJson(context, "AppOnTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            activity.finish();
            System.exit(0);
        }
        // Opens a store listing URL through ACTION_VIEW in whatever app handles it.
        if (extra.equals("LooksApp")) {
            Intent Play = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=in.wellator.fashion.shopping&referrer=utm_source%3DWomen Watches Online Shopping%26utm_medium%3Daibanner%26utm_campaign%3DWomen Watches Online Shoppingaibanner"));
            context.startActivity(Play);
        }
    }

    @JavascriptInterface
    public String DataShare(String extra) throws JSONException {
        JSONObject json = new JSONObject();
        if (extra.contains("Package_")) {
            PackageManager pm = context.getPackageManager();
            // Strips every "Package_" occurrence, e.g. "Package_a.b" becomes "a.b", and answers
            // {"Status":true} or {"Status":false}.
            String pkName = extra.replace("Package_", "");
            json.put("Status", appData.isPackageInstalled(pkName, pm));
        } else if (extra.equals("NULL")) {
            // Overwrites the record with {}; the next ReadFile sees fewer than eight keys and
            // rebuilds it from device data with the counts restarted.
            JSONObject jsonObject = new JSONObject();
            appData.WriteFile(context, jsonObject.toString());
            json.put("AppData", jsonObject);
        } else if (extra.equals("All")) {
            json.put("AppData", appData.ReadFile(context));
        } else if (extra.length() > 2) {
            JSONObject jsonObject = appData.ReadFile(context);
            // An incomplete record answers false for the key; a complete record that lacks the key
            // makes get throw JSONException to the caller.
            if (jsonObject.length() < 8) {
                json.put(extra, false);
            } else {
                json.put(extra, jsonObject.get(extra));
            }
        } else {
            // Strings of two characters or fewer that match none of the cases above get Status
            // false.
            json.put("Status", false);
        }
        return json.toString();
    }
}
