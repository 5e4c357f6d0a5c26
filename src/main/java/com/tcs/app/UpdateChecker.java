package com.tcs.app;

import app.core.TcsManager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.AppSettings;

public class UpdateChecker {

    public interface UpdateListener {
        void onUpdateAvailable(String date, String versionName);
    }

    private UpdateListener updateListener = null;
    private boolean checking = false;
    /**
     * Loads the update list off the main thread and notifies only when a newer versionCode is
     * listed for this app's package. appVersion is not used.
     */
    public void checkUpdates(final Context context, String appVersion) {

        // No check runs while TcsManager reports verbose mode.
        if (TcsManager.isVerbose())
            return;

        // Only one request runs at a time; the flag is cleared when the request fails, after the
        // list is parsed, or when parsing throws.
        if (checking)
            return;

        checking = true;

        JsonLoadTask jsonTask = new JsonLoadTask(context, true);
        jsonTask.setListener(new JsonLoadTask.JsonListener() {
            @Override
            public void onJsonLoaded(JSONObject data) {

                AppSettings settings = new AppSettings(context);

                if (data == null) {
                    checking = false;
                    return;
                }

                try {
                    JSONArray apps = data.getJSONArray("apps");
                    if (apps != null) {
                        for (int q = 0; q < apps.length(); q++) {
                            String ownPackage = context.getPackageName();
                            int installedCode = settings.getVersionCode();
                            String packageName = apps.getJSONObject(q).getString("package");

                            if (packageName != null && packageName.equals(ownPackage)) {
                                String date = apps.getJSONObject(q).getString("date");
                                String versionName = apps.getJSONObject(q).getString("versionName");
                                // The listed code must be strictly greater than the installed one;
                                // an equal code is not an update.
                                if (apps.getJSONObject(q).getInt("versionCode") > installedCode) {
                                    TcsManager.setUpdateAvailable(true);
                                    if (updateListener != null)
                                        updateListener.onUpdateAvailable(date, versionName);
                                }
                            }
                        }
                    }

                    checking = false;

                } catch (JSONException e) {
                    e.printStackTrace();
                    checking = false;
                }
            }
        });
        // The thread pool executor lets this run beside other AsyncTasks instead of queueing
        // behind them. The SDK level is sent as a query parameter. The system property tcs.updates
        // points at another update server (the stand-in in stubs/templates).
        jsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, System.getProperty("tcs.updates", "https://app-updates.example/updates/latest_app.php") + "?android=" + Build.VERSION.SDK_INT);
    }

    public void setUpdateListener(UpdateListener listener) {
        this.updateListener = listener;
    }
}
