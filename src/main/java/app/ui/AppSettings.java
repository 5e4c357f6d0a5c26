/*
 * Gathers the app's storage and environment helpers around one Context. The saved device list and
 * Wi‑Fi node list are Java‑serialized into private files through FileStore, while user options
 * live in the default SharedPreferences and are pushed into static TcsManager and AppState holders
 * by loadSettings. loadSettings also reads both files, so TcsManager's devices and nodes are
 * filled only after it runs. saveDevice and removeDevice each reload the whole list, change it and
 * rewrite the file, using findMatchingDevice to match by secretKey. Methods that cast the Context
 * to Activity need an Activity‑backed instance; the rest are small conversions for display,
 * locale, version and time.
 */
package app.ui;

import app.core.TcsManager;
import app.core.Device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.tcs.app.ColoredCheckableBar;
import com.tcs.app.ActivityDevices;
import com.tcs.app.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import v4.DeviceModeChecker;

public class AppSettings {
    /**
     * Source of resources, preferences, private files and package info; setLanguage,
     * setKeepScreenOn and restartToDevices also use it as an Activity.
     */
    private Context context;

    public AppSettings(Context context) {
        this.context = context;
    }

    /**
     * Writes obj and everything it references with Java serialization; any non‑Serializable object
     * in the graph makes writeObject throw.
     */
    public static byte[] serialize(Object obj) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        byte[] data = out.toByteArray();
        os.close();
        return data;
    }

    /**
     * Reads back one object written by serialize and leaves the cast to the caller; throws
     * ClassNotFoundException when the stored class is not available.
     */
    public static Object deserialize(byte[] data) throws java.io.IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        Object obj = is.readObject();
        is.close();
        return obj;
    }

    /**
     * Returns the first device whose secretKey equals key byte for byte, or null. Both arrays must
     * also have the same length, so a prefix does not match. Example: key {1,2} against secretKey
     * {1,2,3} compares two bytes, leaves j at 2 and fails the length check below.
     */
    public static Device findMatchingDevice(List<Device> list, byte[] key) {
        for (int i = 0; i < list.size(); i++) {
            Device d = list.get(i);
            // Comparing only up to the shorter length keeps the indexes inside both arrays.
            int cnt = key.length <= d.secretKey.length ? key.length : d.secretKey.length;
            int j;
            boolean equal = true;
            for (j = 0; j < cnt; j++) {
                if (d.secretKey == null || key[j] != d.secretKey[j]) {
                    equal = false;
                    break;
                }
            }
            // j reaches the end only when no byte differed; requiring it to equal both lengths
            // rejects keys of different length.
            if (j == key.length && j == d.secretKey.length && equal)
                return d;
        }
        return null;
    }

    /**
     * From API 24 (N) the mode‑based Html.fromHtml with FROM_HTML_MODE_LEGACY is used; older
     * levels get the one‑argument form.
     */
    @SuppressLint("NewApi")
    public static Spanned fromHtml(String string) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(string);
        }
    }

    /**
     * Returns the primary locale of the current resources configuration, choosing the accessor by
     * API level.
     */
    private Locale currentLocale() {
        final Configuration config = context.getResources().getConfiguration();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? localeFromConfig(config)
                : localeFromLegacyConfig(config);
    }

    /**
     * From API 24 the configuration holds a locale list, whose first entry is the primary locale.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private Locale localeFromConfig(Configuration config) {
        return config.getLocales().get(0);
    }

    private Locale localeFromLegacyConfig(Configuration config) {
        return config.locale;
    }

    /**
     * Turns a dotted version into three bytes by accumulating decimal digits into the slot chosen
     * by the number of dots seen so far. Example: "1.12.3" puts 1 in slot 0, then 1 and 12 in slot
     * 1, then 3 in slot 2, giving {1,12,3}. The input must have at most three parts, and each part
     * ends up in a signed byte.
     */
    public static byte[] parseVersionBytes(String verStr) {
        byte[] str = verStr.getBytes();
        int index = 0;

        byte[] result = new byte[3];

        for (int i = 0; i < str.length; i++) {
            if (str[i] == '.') {
                index++;
                continue;
            }

            result[index] *= 10;
            result[index] += str[i] - '0';
        }

        return result;
    }

    /**
     * commit() writes synchronously and returns only after the value is stored, unlike apply().
     */
    public void setLoggingEnabled(boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putBoolean("settingsTcsLogging", value)
                .commit();
    }

    /**
     * Upserts a device into the file named TCS and rewrites the whole list. loadDevices also adds
     * every stored device to TcsManager's list as a side effect.
     */
    public void saveDevice(Device device) {
        List<Device> devices = loadDevices();
        // loadDevices returns null when the file is missing or unreadable, so the first save
        // starts from an empty list.
        if (devices == null) {
            devices = new ArrayList<>();
        }

        // Membership is decided by Device.equals, but the entry updated is the one with the same
        // secretKey; when no entry has that key, nothing is updated or added.
        if (devices.contains(device)) {
            Device savedDevice = findMatchingDevice(devices, device.secretKey);
            if (savedDevice != null) {
                savedDevice.copyFrom(device);
            }
        } else {
            devices.add(device);
        }

        try {
            FileStore.writeFileBytes(context.getApplicationContext(), "TCS", serialize(devices));
            // Both password preferences are overwritten with a placeholder only after the file
            // write succeeds; on IOException they keep their old values.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit()
                    .putString("settingsTcsPass", "****")
                    .putString("settingsTcsUserPass", "****")
                    .commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setTcsName(String tcsName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putString("settingsTcsName", tcsName)
                .commit();
    }

    /**
     * Replaces the file TCS_WIFI with the serialized node list. Errors are only printed, so
     * callers are not told when a save fails.
     */
    public void saveWifiList(List<TcsManager.NetworkNode> wifiNodes) {
        try {
            FileStore.writeFileBytes(context.getApplicationContext(), "TCS_WIFI", serialize(wifiNodes));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public void applyBackground(ColoredCheckableBar view, Drawable d) {
        view.setBackground(d);
    }

    /**
     * Maps a display label from resources (tcs_lang_cs or tcs_lang_en) to a language code; any
     * other label keeps the current language. When the code changes, the resources configuration
     * is replaced and the Activity is recreated so the screen is rebuilt with the new strings.
     */
    public void setLanguage(String lang) {
        Locale locale = currentLocale();

        String currentLang = locale.getLanguage();
        String newLang = currentLang;
        if (lang.equals(context.getResources().getString(R.string.tcs_lang_cs))) {
            newLang = "cs";
        } else if (lang.equals(context.getResources().getString(R.string.tcs_lang_en))) {
            newLang = "en";
        }

        // When lang matches neither label, newLang is the same string as currentLang and this
        // returns, so loadSettings does not recreate the Activity in that case.
        if (newLang == currentLang) {
            return;
        }

        Configuration config = new Configuration();
        // An empty language code falls back to the JVM default locale.
        if (!TextUtils.isEmpty(newLang)) {
            config.locale = new Locale(newLang);
        } else {
            config.locale = Locale.getDefault();
        }

        // Applies the locale to the resources of this Context. recreate then needs context to be
        // an Activity; the cast throws otherwise.
        context.getResources().updateConfiguration(config, null);

        ((Activity) context).recreate();
    }

    /**
     * Removes the stored device with the same secretKey as device and rewrites TCS. When there is
     * no match, nothing is written and the password preferences are left alone.
     */
    public void removeDevice(Device device) {
        List<Device> devices = loadDevices();
        if (devices == null) {
            devices = new ArrayList<>();
        }

        Device matchDevice = findMatchingDevice(devices, device.secretKey);
        if (matchDevice != null) {
            devices.remove(matchDevice);
            try {
                FileStore.writeFileBytes(context.getApplicationContext(), "TCS", serialize(devices));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                prefs.edit()
                        .putString("settingsTcsPass", "****")
                        .putString("settingsTcsUserPass", "****")
                        .commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for null input; BitmapFactory also returns null when the bytes are not a
     * decodable image.
     */
    public Bitmap decodeBitmap(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Compresses at JPEG quality 70 out of 100; null input gives null instead of throwing.
     */
    public byte[] encodeJpeg(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return stream.toByteArray();
    }

    /**
     * Scales by densityDpi / 160 (DENSITY_DEFAULT); for example, 10 dp on a 480 dpi screen gives
     * 10 * 3 = 30 px.
     */
    public float dpToPx(float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale; for example, 45 px at
     * scaledDensity 3 gives 15 sp.
     */
    public float pxToSp(float px) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / metrics.scaledDensity;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Formats the time the package was last installed or updated, always with a Czech locale
     * whatever the device locale is. If the package lookup fails, time stays 0 and the result is
     * the epoch in the default time zone.
     */
    public String formatUpdateDate(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, new Locale("cs", "CZ"));
        Calendar cal = Calendar.getInstance();
        long time = 0;
        try {
            time = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        cal.setTimeInMillis(time);
        return sdf.format(cal.getTime());
    }

    /**
     * Reduces the current locale to one of two codes: the listed Czech and Slovak tags give "cz"
     * and anything else gives "en". toLanguageTag writes the language in lowercase and the region
     * in uppercase, so cs‑CZ and sk match, while a tag with another region, such as sk‑CZ, gives
     * "en".
     */
    public String getLanguageCode() {
        Locale locale = currentLocale();

        String lang = locale.toLanguageTag();

        if (lang.equals("cs")
                || lang.equals("CS")
                || lang.equals("cz")
                || lang.equals("CZ")
                || lang.equals("cs-CZ")
                || lang.equals("sk")
                || lang.equals("SK")
                || lang.equals("sk-SK"))
            return "cz";
        else
            return "en";
    }

    /**
     * Estimates the screen diagonal in inches from pixel size over xdpi and ydpi, and returns 0
     * for a null activity. Example: 1080 x 1920 px at 400 dpi on both axes gives sqrt(2.7² + 4.8²)
     * ≈ 5.5.
     */
    public double getScreenDiagonal(Activity activity) {
        if (activity == null) {
            return 0;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        display.getMetrics(dm);
        int x = dm.widthPixels, y = dm.heightPixels;

        // Prefer the real display size when the platform offers it
        try {
            Point point = new Point();
            // getRealSize is looked up by reflection. If it is missing or fails, x and y keep the
            // getMetrics size, which may leave out the system bars.
            Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
            x = point.x;
            y = point.y;
        } catch (Exception ignored) {
        }
        DisplayMetrics dm1 = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm1);
        // Dividing an int pixel count by a float dpi is done in floating point, so fractional
        // inches are kept.
        return Math.sqrt(Math.pow(x / dm1.xdpi, 2) + Math.pow(y / dm1.ydpi, 2));
    }

    public long currentTimeMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public String formatNow(String format) {
        // Uses the default locale and time zone, unlike formatUpdateDate.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Returns the manifest versionName, or an empty string when the package lookup fails.
     */
    public String getVersionName() {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Uses the same digit accumulation as parseVersionBytes, applied to getVersionName.
     */
    public byte[] getVersionBytes() {
        String str = getVersionName();
        byte[] byteData = str.getBytes();
        int index = 0;

        byte[] result = new byte[3];

        for (int i = 0; i < byteData.length; i++) {
            if (byteData[i] == '.') {
                index++;
                continue;
            }

            result[index] *= 10;
            result[index] += byteData[i] - '0';
        }

        return result;
    }

    /**
     * Reads the int versionCode from PackageInfo; it stays 0 when the lookup fails.
     */
    public int getVersionCode() {
        int code = 0;
        try {
            code = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Needs an Activity context; the flag keeps the display on only while this window is visible.
     */
    public void setKeepScreenOn(boolean state) {
        if (state) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Reads every app option from the default preferences into the static TcsManager and AppState
     * holders. It then writes back a subset with their effective values, and finally loads the
     * stored devices into TcsManager and the Wi‑Fi list as its nodes.
     */
    public void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null)
            return;
        TcsManager.setShowPhotos(prefs.getBoolean("settingsAppShowPhotos", true));
        AppState.setStopButtonHidden(prefs.getBoolean("settingsAppHideStop", false));
        TcsManager.setDemoAllowed(prefs.getBoolean("settingsAppAllowDemo", true));
        TcsManager.setKeepScreenOn(prefs.getBoolean("settingsAppKeepScreenOn", true));
        // Numeric options are stored as strings, so a non‑numeric stored value throws
        // NumberFormatException here.
        TcsManager.setMaxTrains(Integer.valueOf(prefs.getString("settingsAppMultipleTrains", "3")));
        AppState.setLandscapeAllowed(prefs.getBoolean("settingsAppAllowLandscape", true));
        AppState.setLandscapeExtended(prefs.getBoolean("settingsAppLandscapeExtended", true));
        AppState.setFunctionRows(Integer.valueOf(prefs.getString("settingsAppFuncRows", "2")));
        AppState.setFunctionColumns(Integer.valueOf(prefs.getString("settingsAppFuncCols", "5")));
        TcsManager.setDirectionSwapped(prefs.getBoolean("settingsAppChangeDir", false));
        AppState.setVolumeForSpeed(prefs.getBoolean("settingsAppUseVolumeForSpeed", false));
        AppState.setTopActiveTrain(prefs.getBoolean("settingsAppTopActiveTrain", false));
        AppState.setShowHiddenFunctions(prefs.getBoolean("settingsAppShowHiddenFunctions", true));
        setLanguage(prefs.getString("settingsAppLanguage", ""));
        String phoneName = prefs.getString("settingsAppPhoneName", "");
        // An unset or empty phone name falls back to the device model.
        if (phoneName == null || phoneName.isEmpty())
            phoneName = Build.MODEL;
        AppState.setOnPhoneCall(prefs.getString("settingsAppOnPhoneCall", ""));
        AppState.setAccAddressHint(prefs.getString("settingsAppAccAddrHint", ""));
        AppState.setDebug(prefs.getBoolean("settingsAppDebug", false));
        AppState.setLegacyDiscovery(prefs.getBoolean("settingsAppDiscoveryLegacy", false));
        AppState.setPingIgnored(prefs.getBoolean("settingsAppIgnorePing", false));
        // requireNonNull turns a stored null into an immediate exception; all three levels default
        // to 1.
        AppState.setLevel("LOW", Integer.parseInt(Objects.requireNonNull(prefs.getString("settingsAppVolumeSpeedRangeLow", "1"))));
        AppState.setLevel("MID", Integer.parseInt(Objects.requireNonNull(prefs.getString("settingsAppVolumeSpeedRangeMid", "1"))));
        AppState.setLevel("HIGH", Integer.parseInt(Objects.requireNonNull(prefs.getString("settingsAppVolumeSpeedRangeHigh", "1"))));
        TcsManager.setPhoneName(phoneName);
        // In this mode the rows are read again with a default of 4, which replaces the earlier
        // default of 2 only when no value is stored.
        if (DeviceModeChecker.isActive()) {
            AppState.setFunctionRows(Integer.valueOf(prefs.getString("settingsAppFuncRows", "4")));
        }
        currentLocale().getDisplayLanguage();
        // Writing the effective values back makes keys that were missing hold their defaults;
        // options not listed here are not written.
        prefs.edit()
                .putBoolean("settingsAppShowPhotos", TcsManager.isShowPhotos())
                .putBoolean("settingsAppHideStop", AppState.isStopButtonHidden())
                .putBoolean("settingsAppAllowDemo", TcsManager.isDemoAllowed())
                .putBoolean("settingsAppAllowLandscape", AppState.isLandscapeAllowed())
                .putBoolean("settingsAppLandscapeExtended", AppState.isLandscapeExtended())
                .putBoolean("settingsAppKeepScreenOn", TcsManager.isKeepScreenOn())
                .putString("settingsAppMultipleTrains", String.valueOf(TcsManager.getMaxTrains()))
                .putString("settingsAppFuncRows", String.valueOf(AppState.getFunctionRows()))
                .putString("settingsAppFuncCols", String.valueOf(AppState.getFunctionColumns()))
                .commit();
        // Called for its side effect of adding the stored devices to TcsManager; the returned list
        // is discarded.
        loadDevices();
        TcsManager.setNodes(loadWifiList());
    }

    /**
     * Reads TCS and returns the stored list, or null when the file is missing or unreadable. Each
     * loaded device is reset and added to TcsManager's list unless an equal device is already
     * there, and that list is then sorted.
     */
    public List<Device> loadDevices() {
        List<Device> list = null;
        try {
            list = (List<Device>) deserialize(FileStore.readFileBytes(context.getApplicationContext(), "TCS"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (list == null)
            return null;

        for (int i = 0; i < list.size(); i++) {
            Device dev = list.get(i);

            // Resets the state flags that were serialized with each device: a loaded device starts
            // inactive, uninitialized and offline, marked connected, with no addresses.
            dev.setActive(false);
            dev.setInitialized(false);
            dev.setConnected(true);
            dev.setOnline(false);
            dev.clearAddresses();
            // An equal device already in TcsManager is kept, so the returned list and TcsManager
            // can hold different instances of an equal device.
            if (!TcsManager.getDevices().contains(dev)) {
                TcsManager.getDevices().add(dev);
            }
        }
        // Sorts by Device's natural ordering.
        Collections.sort(TcsManager.getDevices());
        return list;
    }

    /**
     * Returns null when TCS_WIFI is missing or unreadable, and loadSettings passes that null on to
     * TcsManager.setNodes.
     */
    public List<TcsManager.NetworkNode> loadWifiList() {
        List<TcsManager.NetworkNode> list = null;
        try {
            list = (List<TcsManager.NetworkNode>) deserialize(FileStore.readFileBytes(context.getApplicationContext(), "TCS_WIFI"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Launches ActivityDevices in a new task and finishes the current Activity when context is
     * one. It then clears the static AppState and TcsManager state and ends the process with exit
     * status 0.
     */
    public void restartToDevices(Activity activity) {
        Intent intent = new Intent(context, ActivityDevices.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        AppState.clear();
        TcsManager.clear();
        Runtime.getRuntime().exit(0);
    }
}
