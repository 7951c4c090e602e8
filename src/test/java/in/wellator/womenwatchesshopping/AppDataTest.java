/*
 * Robolectric tests of AppData's JSON file. Each test starts from fresh DeviceData, then writes it
 * with WriteFile, applies UpdateJson for one key and reads the file back. The tests cover view
 * counting with a sixteen-day window, the time spent in the app, the background check and
 * rebuilding a deleted file.
 */
package in.wellator.womenwatchesshopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppData appData = new AppData();
    /**
     * Matches the yyyy-MM-dd keys used under viewDates, so today's entry can be looked up.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
    private JSONObject data;

    @Before
    public void writeDeviceData() throws Exception {
        // Runs before every test, so each test starts from newly built device data.
        data = (JSONObject) AppData.DeviceData(context);
    }

    /**
     * The data is written first because UpdateJson works on the stored file, and the result is
     * read back from disk.
     */
    private JSONObject update(String key) throws Exception {
        assertTrue(appData.WriteFile(context, data.toString()));
        appData.UpdateJson(context, key);
        return appData.ReadFile(context);
    }

    @Test
    public void viewsAreCountedAndOnlySixteenDaysKept() throws Exception {
        JSONObject days = new JSONObject();
        // Sixteen days, 2020-01-10 through 2020-01-25, all older than today. Adding today makes
        // seventeen, so the oldest day, 2020-01-10, is dropped to keep sixteen.
        for (int day = 10; day < 26; day++) {
            days.put("2020-01-" + day, new JSONObject().put("V", 1).put("T", 0));
        }
        data.put("viewDates", days);
        JSONObject updated = update("viewDates");
        // Starts from the count of 1 in DeviceData (the rebuild test also reads 1), and one view
        // raises it to 2.
        assertEquals(2, updated.getInt("totalViews"));
        assertEquals(1, updated.getJSONObject("viewDates").getJSONObject(today).getInt("V"));
        assertEquals(16, updated.getJSONObject("viewDates").length());
        assertFalse(updated.getJSONObject("viewDates").has("2020-01-10"));

        data = updated;
        // A second view on the same day raises today's V from 1 to 2 instead of adding another
        // day.
        assertEquals(2, update("viewDates").getJSONObject("viewDates").getJSONObject(today).getInt("V"));
    }

    @Test
    public void timeOnTheAppIsAddedOnceAndVersionKept() throws Exception {
        // StartTime is set five seconds in the past, so AppOnTime must add at least 5 to totalTime
        // and to today's T, then set StartTime to 0.
        data.put("StartTime", Calendar.getInstance().getTimeInMillis() - 5000);
        data.put("CurrentVer", "1.0.5");
        JSONObject updated = update("AppOnTime");
        assertTrue(updated.getDouble("totalTime") >= 5);
        assertTrue(updated.getJSONObject("viewDates").getJSONObject(today).getDouble("T") >= 5);
        assertEquals(0, updated.getLong("StartTime"));

        data = updated;
        // With StartTime now 0, another AppOnTime adds nothing and totalTime is unchanged.
        assertEquals(updated.getDouble("totalTime"), update("AppOnTime").getDouble("totalTime"), 0);
        // The stored "1.0.5" is replaced by "1.0.6".
        assertEquals("1.0.6", update("CurrentVer").getString("CurrentVer"));
    }

    @Test
    public void backgroundCheckRecordsTimeOnlyInTheBackground() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        process.pkgList = new String[]{context.getPackageName()};
        // The shadow supplies the process list that Common.isAppIsInBackground reads.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        data.put("StartTime", Calendar.getInstance().getTimeInMillis() - 5000);
        appData.WriteFile(context, data.toString());
        appData.CheckBackground(context);
        // While this package is in the foreground, the timer is left running.
        assertTrue(appData.ReadFile(context).getLong("StartTime") > 0);

        // The same process object is still in the shadow's list. Once it is CACHED the app counts
        // as in the background, so CheckBackground closes the timer and sets StartTime to 0.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        appData.CheckBackground(context);
        assertEquals(0, appData.ReadFile(context).getLong("StartTime"));
    }

    @Test
    public void deletedFileIsRebuiltOnRead() throws Exception {
        data.put("totalViews", 9);
        appData.WriteFile(context, data.toString());
        assertTrue(appData.DeleteFile(context));
        assertFalse(new File(context.getFilesDir(), "AppData.json").exists());
        // Reading the missing file rebuilds it from device data, so the written 9 is gone and the
        // count is back to 1.
        assertEquals(1, appData.ReadFile(context).getInt("totalViews"));
        assertTrue(new File(context.getFilesDir(), "AppData.json").exists());
    }
}
