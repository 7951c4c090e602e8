/*
 * Picks a browser package to open links in a Custom Tab. It lists every activity that handles a
 * plain http VIEW intent and keeps only those whose package also answers the Custom Tabs
 * connection service. The system default browser wins if it qualifies; otherwise the first
 * qualifying match in query order is used.
 */
package in.wellator.womenwatchesshopping;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

class CustomTabsHelper {

    // The installed browser that offers Custom Tabs, the default browser first; null when there is none
    static String getPackageNameToUse(Context context) {
        PackageManager pm = context.getPackageManager();
        // Any http address serves here; it only makes the package manager list browser activities.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultBrowser = pm.resolveActivity(viewIntent, 0);
        String packageName = null;
        for (ResolveInfo browser : pm.queryIntentActivities(viewIntent, 0)) {
            String browserPackage = browser.activityInfo.packageName;
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(browserPackage);
            if (pm.resolveService(serviceIntent, 0) != null) {
                // If the default browser supports Custom Tabs it is returned at once, ending the
                // scan.
                if (defaultBrowser != null && browserPackage.equals(defaultBrowser.activityInfo.packageName)) {
                    return browserPackage;
                }
                // Only the first qualifying browser is kept as the fallback; later matches never
                // replace it.
                if (packageName == null) {
                    packageName = browserPackage;
                }
            }
        }
        return packageName;
    }
}
