/*
 * Shows the shop site inside a WebView with a splash screen, pull-to-refresh and a
 * connection-error overlay, and opens links to other hosts in a Custom Tab. onCreate picks the
 * start URL (the default page, or an on-site "messageUrl" extra), registers connectivity
 * monitoring by API level, stores device data on first launch or updates stored values otherwise,
 * then configures the WebView and loads the page. LGWebViewClient sends every navigation through
 * IsSiteUrl, hides the splash when a page finishes and shows ErrorView on connect, timeout or
 * host-lookup errors. Connectivity changes reach common.ShowErrorMessage through a NetworkCallback
 * on API 28+ or through NetworkChangeReceiver's static listener, which onResume sets and onDestroy
 * clears.
 */
package in.wellator.womenwatchesshopping;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the swipe-refresh listener and the connectivity listener that
 * NetworkChangeReceiver calls through its static field.
 */
public class WebviewActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, NetworkChangeReceiver.ConnectivityListener {

    private WebView webView;
    /**
     * Registered in onCreate only on API 24–27. API 28+ uses networkCallback instead, and below 24
     * neither is registered.
     */
    BroadcastReceiver NetworkReceiver = new NetworkChangeReceiver();
    Common common = new Common();
    AppData appData = new AppData();
    RelativeLayout SplashScreen, ErrorView;
    TextView ConnectionMessage;
    SharedPreferences sharedPreferences = null;
    boolean RegReceiver = false;
    /**
     * Non-null only after onCreate registered it on API 28+. onDestroy uses this to choose which
     * registration to undo.
     */
    ConnectivityManager.NetworkCallback networkCallback = null;
    private SwipeRefreshLayout SwipLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webView = findViewById(R.id.WebView);
        SwipLayout = findViewById(R.id.SwipeRefresh);
        SplashScreen = findViewById(R.id.SplashScreen);
        ErrorView = findViewById(R.id.ErrorView);
        ConnectionMessage = findViewById(R.id.ConnectionMessage);



        // Stays null unless the launching intent carries a "messageUrl" extra. An off-site value
        // is later opened in a Custom Tab while the WebView still loads the default page.
        String messageUrl = null;

        String url = "https://www.wellator.in/women/accessories/watches";

        FirebaseApp.initializeApp(this);

        Bundle getparams = getIntent().getExtras();

        if (getparams != null) {
            if (getparams.getString("messageUrl") != null) {
                messageUrl = getparams.getString("messageUrl");
                // An address on the site's host or one of its subdomains replaces the start page.
                // Any other host leaves url at the default.
                if(IsSiteUrl(messageUrl)){
                    url = messageUrl;
                }
            }
        }


        SwipLayout.setOnRefreshListener(this);

        // Fallback so the splash never stays longer than 5000 ms, even when onPageFinished is
        // never reached, for example on a stalled first load.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (WebviewActivity.this.SplashScreen.getVisibility() == View.VISIBLE) {
                    WebviewActivity.this.SplashScreen.setVisibility(View.GONE);
                }
            }
        }, 5000);

        if (!RegReceiver) {
            // API 28+ gets onAvailable/onLost callbacks; API 24–27 listens for connectivity and
            // airplane-mode broadcasts. Below 24 nothing is registered here, though the flag is
            // still set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.registerNetworkCallback(
                            new NetworkRequest.Builder().build(),
                            networkCallback = new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(Network network) {
                                    // onAvailable passes true and onLost passes false.
                                    common.ShowErrorMessage(WebviewActivity.this, true);
                                }

                                @Override
                                public void onLost(Network network) {
                                    common.ShowErrorMessage(WebviewActivity.this, false);
                                }
                            }
                    );
                } else {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                    registerReceiver(this.NetworkReceiver, intentFilter);
                }
            }
            RegReceiver = true;
        }

        // Runs after monitoring is set up, so the Custom Tab opens over an activity that is still
        // loading the default page beneath it.
        if (messageUrl != null && !IsSiteUrl(messageUrl)) {
            this.OpenCustomeTab(messageUrl);
        }

        // Preferences file named after the app's package, private to the app.
        sharedPreferences = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);

        // A missing "FirstInstall" key reads as true, so device data is written only on the first
        // launch. The flag is cleared even if building the JSON throws, so that step is not
        // retried.
        if (sharedPreferences.getBoolean("FirstInstall", true)) {
            JSONObject device_data = new JSONObject();

            try {
                device_data = (JSONObject) AppData.DeviceData(this);

                appData.WriteFile(getApplicationContext(), device_data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sharedPreferences.edit().putBoolean("FirstInstall", false).apply();
        } else {

            try {
                // Calling equals on the literal keeps this null-safe: a null stored value simply
                // counts as different and triggers the update.
                if (!"1.0.6".equals(appData.GetJson(this,"CurrentVer"))){
                    appData.UpdateJson(this,"CurrentVer");
                }
                // Updated on every launch except the first.
                appData.UpdateJson(this,"viewDates");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Must run before loadUrl so the user agent, JavaScript bridge, cache mode and client all
        // apply to the first load.
        SetWebView();

        webView.loadUrl(url);
        Common.CreateShortCut(this);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void SetWebView() {
        // The WebView's default user-agent string with LGString.USER_AGENT appended after a single
        // space.
        String newUA = webView.getSettings().getUserAgentString() + " " + LGString.USER_AGENT;
        String cache = getApplicationContext().getCacheDir().getAbsolutePath();

        webView.getSettings().setUserAgentString(newUA);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes of application cache, stored in the app's cache
        // directory.
        webView.getSettings().setAppCacheMaxSize(8* 1024 * 1024);
        webView.getSettings().setAppCachePath(cache);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.requestFocusFromTouch();
        webView.getSettings().setJavaScriptEnabled(true);

        final JSReceiver JSI = new JSReceiver(this);
        // Page scripts reach this JSReceiver through a global object named "Android".
        webView.addJavascriptInterface(JSI,"Android");
        webView.setWebChromeClient(new android.webkit.WebChromeClient());

        // Cache mode is chosen once, at setup. Online it uses normal HTTP caching. Offline it
        // serves cached copies even when stale and goes to the network only on a cache miss. Later
        // connectivity changes do not switch it.
        if (Common.IsConnected(this)){
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }else{
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.setWebViewClient(new LGWebViewClient());
    }

    /**
     * Keeps on-site navigation inside this WebView and sends everything else to a Custom Tab.
     */
    private class LGWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Pre-API-24 overload. It returns true in both branches, so the WebView never navigates on
         * its own; on-site URLs are reloaded explicitly. When no Custom Tabs package is found, an
         * off-site link opens nothing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!IsSiteUrl(url)) {
                Activity mContext = WebviewActivity.this;
                String packageName = CustomTabsHelper.getPackageNameToUse(mContext);

                if (packageName != null) {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setStartAnimations(mContext, R.anim.slide_in_left, R.anim.slide_out_left);
                    builder.setExitAnimations(mContext, R.anim.slide_in_right, R.anim.slide_out_right);
                    builder.setToolbarColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.intent.setPackage(packageName);
                    customTabsIntent.launchUrl(mContext, Uri.parse(url));
                }
                return true;
            } else {
                webView.loadUrl(url);
                return true;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            if (!IsSiteUrl(url)) {
                Activity mContext = WebviewActivity.this;
                String packageName = CustomTabsHelper.getPackageNameToUse(mContext);

                if (packageName != null) {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setStartAnimations(mContext, R.anim.slide_in_left, R.anim.slide_out_left);
                    builder.setExitAnimations(mContext, R.anim.slide_in_right, R.anim.slide_out_right);
                    builder.setToolbarColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.intent.setPackage(packageName);
                    customTabsIntent.launchUrl(mContext, Uri.parse(url));
                }
                return true;
            }

            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Stops the spinner that onRefresh or Refresh started with their reload.
            SwipLayout.setRefreshing(false);
            SplashScreen.setVisibility(View.GONE);

            // The overlay is cleared only if the device reports a connection, so a page that
            // finishes while offline leaves the error visible.
            if (ErrorView.getVisibility() == View.VISIBLE && Common.IsConnected(WebviewActivity.this)) {
                ErrorView.setVisibility(View.GONE);
            }
            // Asks the activity to rebuild its options menu after each load or error.
            WebviewActivity.this.invalidateOptionsMenu();
        }



        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Pre-API-23 overload. Only these three connection failures show the overlay; other
            // error codes leave it unchanged.
            if (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_HOST_LOOKUP) {
                ErrorView.setVisibility(View.VISIBLE);
            }
            WebviewActivity.this.invalidateOptionsMenu();
        }


        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // API 23+ overload. isForMainFrame ignores failed subresources such as images, so one
            // broken asset does not cover a page that otherwise loaded.
            if (request.isForMainFrame() && (error.getErrorCode() == ERROR_HOST_LOOKUP || error.getErrorCode() == ERROR_CONNECT || error.getErrorCode() == ERROR_TIMEOUT)) {
                ErrorView.setVisibility(View.VISIBLE);
            }
            WebviewActivity.this.invalidateOptionsMenu();
        }
    }

    @Override
    public void onRefresh() {
        // The reload ends in onPageFinished, which turns the refresh spinner off.
        SwipLayout.setOnRefreshListener(this);
        webView.reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume this instance becomes the static listener, so NetworkChangeReceiver
        // reports changes to onNetworkConnectionChanged.
        setConnectivityListener(this);
    }

    /**
     * The View parameter matches the signature required for an android:onClick handler. Otherwise
     * it behaves the same as onRefresh.
     */
    public void Refresh(View view) {
        SwipLayout.setOnRefreshListener(this);
        webView.reload();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.NetworkReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration: the callback on API 28+, the receiver on API 24–27, and
        // nothing below 24.
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unregisterReceiver(this.NetworkReceiver);
        }
        // Clears the static listener only if it still points here, so a listener set by a newer
        // instance is not wiped.
        if (NetworkChangeReceiver.connectivityListener == this) {
            setConnectivityListener(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeat from a held key, so one press steps back one
        // page rather than many.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                ExitApp();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the same Custom Tab as LGWebViewClient. It returns true even when no suitable package
     * exists and nothing opens.
     */
    public boolean OpenCustomeTab(String links) {
        Activity mContext = WebviewActivity.this;

        String packageName = CustomTabsHelper.getPackageNameToUse(mContext);
        if (packageName != null) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setStartAnimations(mContext, R.anim.slide_in_left, R.anim.slide_out_left);
            builder.setExitAnimations(mContext, R.anim.slide_in_right, R.anim.slide_out_right);
            builder.setToolbarColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(mContext, Uri.parse(links));
        }

        return true;
    }

    // Only the site's own host and its subdomains, not any address that holds the name
    static boolean IsSiteUrl(String url) {
        // Strings with no host, such as "mailto:a@b" or a relative path, parse to a null host and
        // count as off-site.
        String host = Uri.parse(url).getHost();
        return host != null && (host.equalsIgnoreCase("wellator.in") || host.toLowerCase().endsWith(".wellator.in"));
    }

    public void ExitApp() {
        PackageManager packageManager = this.getPackageManager();
        // Looks up the companion package named in the call through the PackageManager.
        boolean isMobileAppInstalled = appData.isPackageInstalled("in.wellator.fashion.shopping", packageManager);

        // Native dialog when the main app is installed or the page's exit modal can't be called
        if (isMobileAppInstalled || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to exit the application?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Saves "AppOnTime" before closing. A JSON failure is only logged, and
                        // exit still goes ahead.
                        appData.UpdateJson(WebviewActivity.this,"AppOnTime");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finish();
                    // After finish, ends the whole process so no other activity or state remains.
                    System.exit(0);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.create().show();
        } else {
            // evaluateJavascript exists from API 19 on, which is why older devices take the dialog
            // branch. The page's ExitModal function handles exiting, and its result is ignored.
            webView.evaluateJavascript("javascript:ExitModal()", null);
        }
    }

    public void setConnectivityListener(NetworkChangeReceiver.ConnectivityListener listener) {
        // A static field shared by all instances. Setting it replaces any earlier listener.
        NetworkChangeReceiver.connectivityListener = listener;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Ignores the isConnected argument and asks Common.IsConnected again for the current
        // state.
        common.ShowErrorMessage(this, Common.IsConnected(this));
    }

}
