/*
 * Keeps a per-install usage record as one JSON object in a private file, tracking views and
 * foreground seconds per day plus device and install details. ReadFile loads and parses the file,
 * and when the result has fewer than eight keys it replaces it with a fresh DeviceData record and
 * writes that back, so the first read creates the file. UpdateJson reads the record, changes the
 * part chosen by an event name and rewrites the whole file, while GetJson and the bridge methods
 * only read it. A "viewDates" event stores StartTime and a later "AppOnTime" event turns the time
 * since then into seconds, so the two are expected in that order.
 */
package in.wellator.womenwatchesshopping;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AppData {

    /**
     * WriteFile, ReadFile and DeleteFile all resolve this same name inside the app's private files
     * directory, so changing it leaves any existing record unread.
     */
    private String FileName = "AppData.json";

    /**
     * MODE_PRIVATE truncates rather than appends, so each call replaces the whole record with
     * Data; returns false after logging an IOException.
     */
    boolean WriteFile(Context context, String Data) {
        boolean isWrite;
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(FileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(Data);
            outputStreamWriter.close();
            isWrite = true;
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            isWrite = false;
        }
        return isWrite;
    }

    JSONObject ReadFile(Context context) {

        String ret = "";

        // On first run the file does not exist and openFileInput throws FileNotFoundException, an
        // IOException, so ret stays empty and the parse below falls back to an empty object.
        try {
            InputStream inputStream = context.openFileInput(FileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                // readLine drops line breaks, so lines are joined without them; the single-line
                // text written by toString reads back unchanged.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret = "";
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(ret);
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }

        // Fewer than eight keys counts as a missing or damaged record: an empty file, unparsable
        // text or the {} that DataShare("NULL") writes all land here, and the fresh device data
        // replaces it and is saved at once.
        if (jsonObject.length() < 8) {
            try {
                jsonObject = (JSONObject) DeviceData(context);
                WriteFile(context, jsonObject.toString());
            } catch (JSONException e) {
                jsonObject = new JSONObject();
            }

        }
        return jsonObject;
    }

    /**
     * Builds the default record: today as lastVDate and as the only viewDates entry with V=1 and
     * T=0, totalViews 1, totalTime 0, the same version string for installVer and CurrentVer, the
     * first-install date, OS, device, RAM, ANDROID_ID, package name, and StartTime set to now in
     * epoch milliseconds.
     */
    static Object DeviceData(Context context) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        PackageManager pm = context.getPackageManager();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String firstInstallTime = null;
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long totalram = 0;
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
            totalram = mi.totalMem;
            // totalMem is in bytes, and dividing by 1048576 gives whole MiB, e.g. 4294967296 bytes
            // becomes 4096.
            totalram = totalram / 1048576L;
        }

        // If the app's own package cannot be found, the error is printed and firstInstallTime
        // stays null.
        try {
            calendar.setTimeInMillis(pm.getPackageInfo(context.getPackageName(), 0).firstInstallTime);
            firstInstallTime = dateFormat.format(calendar.getTime());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Finds the release code name by reflection: each public field of Build.VERSION_CODES is
        // compared with SDK_INT and the name of the last match is kept. These fields are static,
        // so the Object passed to getInt is ignored. With no match osName stays null and aVer
        // begins with "null,".
        Field[] fields = Build.VERSION_CODES.class.getFields();
        String osName = null;
        for (Field field : fields) {
            // SDK levels are positive, so a field that cannot be read as an int keeps -1 and is
            // skipped.
            int fieldValue = -1;

            try {
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                osName = field.getName();
            }
        }
        // viewDates maps a yyyy-MM-dd day to {V: views, T: seconds}; the first run counts as one
        // view with no time yet.
        JSONObject vdates = new JSONObject();
        JSONObject vdata = new JSONObject();
        vdata.put("V", 1);
        vdata.put("T", 0);
        vdates.put(dateFormat.format(Calendar.getInstance().getTime()), vdata);

        jsonObject.put("lastVDate", dateFormat.format(Calendar.getInstance().getTime()));
        jsonObject.put("viewDates", vdates);

        jsonObject.put("installVer", "1.0.6");
        jsonObject.put("installDate", firstInstallTime);
        jsonObject.put("CurrentVer", "1.0.6");
        jsonObject.put("totalViews", 1);
        jsonObject.put("totalTime", 0);
        jsonObject.put("aVer", osName + "," + Build.VERSION.RELEASE);
        jsonObject.put("aBrand", Build.BRAND + "," + Build.MODEL);
        jsonObject.put("aRam", totalram);
        jsonObject.put("aID", android_id);
        jsonObject.put("aPackage", context.getPackageName());
        jsonObject.put("StartTime", Calendar.getInstance().getTimeInMillis());
        return jsonObject;
    }

    /**
     * Applies one event to the stored record and rewrites the file. An unrecognised data value
     * changes nothing but still rewrites it. A JSONException from a missing key or from DeviceData
     * propagates to the caller.
     */
    void UpdateJson(Context context, String data) throws JSONException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        JSONObject jsonObject = ReadFile(context);
        // ReadFile already replaces short records, so this only triggers when ReadFile fell back
        // to an empty object.
        if (jsonObject.length() < 8) {
            jsonObject = (JSONObject) DeviceData(context);
        }
        switch (data) {
            case "AppOnTime":
                // StartTime 0 means no open session, so a repeated AppOnTime without a new start
                // adds no time.
                if (jsonObject.getLong("StartTime") > 0) {
                    double lstTime = Calendar.getInstance().getTimeInMillis() - jsonObject.getLong("StartTime");
                    double seconds = 0;
                    if (lstTime > 0) {
                        // Rounds the elapsed time up to whole seconds, e.g. 2500 ms gives 3; a
                        // zero or negative gap, as after a clock change, adds 0.
                        seconds = Math.ceil(lstTime / 1000.0);
                    }

                    JSONObject vdates = jsonObject.getJSONObject("viewDates");
                    JSONObject vdata = new JSONObject();
                    if (vdates.has(dateFormat.format(Calendar.getInstance().getTime()))) {
                        vdata = vdates.getJSONObject(dateFormat.format(Calendar.getInstance().getTime()));
                        vdata.put("T", (vdata.getDouble("T") + seconds));
                    } else {
                        vdata.put("V", 1);
                        vdata.put("T", seconds);
                    }
                    // Caps the day history: once more than 15 entries exist, the first key from
                    // keys() is dropped before today's put. With 15 days a new day makes 16, and
                    // with 16 one is dropped and one added, so the map stays at 16.
                    if (vdates.length() > 15) {
                        vdates.remove(vdates.keys().next());
                    }
                    vdates.put(dateFormat.format(Calendar.getInstance().getTime()), vdata);
                    jsonObject.put("viewDates", vdates);
                    jsonObject.put("totalTime", (jsonObject.getDouble("totalTime") + seconds));
                }
                // Closes the session in every case, even when StartTime was already 0.
                jsonObject.put("StartTime", 0);
                break;
            // Session start: counts one view for today, increments totalViews, records the date
            // and opens a session by setting StartTime to now for the next AppOnTime.
            case "viewDates":
                JSONObject vdates = jsonObject.getJSONObject(data);
                JSONObject vdata = new JSONObject();
                if (vdates.has(dateFormat.format(Calendar.getInstance().getTime()))) {
                    vdata = vdates.getJSONObject(dateFormat.format(Calendar.getInstance().getTime()));
                    vdata.put("V", vdata.getInt("V") + 1);
                } else {
                    vdata.put("V", 1);
                    vdata.put("T", 0);
                }
                // Same trim of the day history as in the AppOnTime branch.
                if (vdates.length() > 15) {
                    vdates.remove(vdates.keys().next());
                }
                vdates.put(dateFormat.format(Calendar.getInstance().getTime()), vdata);
                jsonObject.put("viewDates", vdates);
                jsonObject.put("totalViews", jsonObject.getInt("totalViews") + 1);
                jsonObject.put("lastVDate", dateFormat.format(Calendar.getInstance().getTime()));
                jsonObject.put("StartTime", Calendar.getInstance().getTimeInMillis());
                break;
            // Overwrites only CurrentVer; installVer keeps the value from when the record was
            // first built.
            case "CurrentVer":
                jsonObject.put("CurrentVer", "1.0.6");
                break;
            // Opens a session without counting a view.
            case "StartTime":
                jsonObject.put("StartTime", Calendar.getInstance().getTimeInMillis());
                break;
        }
        WriteFile(context, jsonObject.toString());
    }

    /**
     * Returns the value under Key, or the whole record when Key is null; a key absent from the
     * record makes get throw JSONException.
     */
    Object GetJson(Context context, String Key) throws JSONException {
        JSONObject jsonObject = ReadFile(context);
        if (jsonObject.length() < 8) {
            jsonObject = (JSONObject) DeviceData(context);
        }
        if (Key != null) {
            return jsonObject.get(Key);
        }
        return jsonObject;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, which maps to
     * false.
     */
    boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Deletes the record from the same directory openFileOutput writes to, returning false if
     * nothing was removed; the next ReadFile then rebuilds a fresh record.
     */
    public boolean DeleteFile(Context context) {
        boolean status;
        File file = new File(context.getFilesDir(), FileName);
        status = file.delete();
        return status;
    }

    /**
     * Closes the current session through AppOnTime only when Common.isAppIsInBackground returns
     * true; JSON errors are printed and otherwise ignored.
     */
    public void CheckBackground(Context context) {

        if (Common.isAppIsInBackground(context)) {
            try {
                UpdateJson(context, "AppOnTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
