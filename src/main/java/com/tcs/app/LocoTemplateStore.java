/*
 * Keeps the catalogue of locomotive templates. Manufacturers are read from a bundled asset JSON,
 * locomotives are fetched as JSON from a remote address, and the user's saved locomotives are kept
 * as JSON in the file named TrainTemplates. The three lists are static, so all instances and all
 * callers of the getters share them, and building a new instance clears and refills them.
 * markSavedLocomotives merges saved entries into the locomotive list and flags them changed; it
 * runs at construction and again after each remote load replaces the list. saveLocomotive and
 * removeLocomotive rewrite the whole file from a fresh read, not from the in-memory lists.
 */
package com.tcs.app;

import app.core.Locomotive;
import app.core.NamedImage;

import app.ui.FileStore;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocoTemplateStore {
    /**
     * Static and returned live by getManufacturers, so callers holding the list see entries added
     * later.
     */
    private static List<NamedImage> manufacturers = new ArrayList<>();
    private static List<Locomotive> locomotives = new ArrayList<>();
    /**
     * Snapshot of the file taken at construction. saveLocomotive and removeLocomotive do not
     * update it, so the merge after a remote load uses this snapshot.
     */
    private static List<Locomotive> savedLocomotives = new ArrayList<>();
    private Context context = null;
    /**
     * Asset folder prefix: manufacturers.json is opened under it, and getBasePath hands it to
     * callers.
     */
    private final String basePath = "Templates/Locomotives/Manufacturers/";

    /**
     * A saved entry that matches a locomotive through findLocomotive flags that locomotive changed
     * in place. With no match, the saved object itself is flagged and appended, so saved-only
     * entries still appear. A second run over the same list finds the entries appended the first
     * time, so it adds no duplicates.
     */
    private void markSavedLocomotives() {
        for (int i = 0; i < savedLocomotives.size(); i++) {
            Locomotive sl = savedLocomotives.get(i);
            Locomotive test = findLocomotive(locomotives, sl);
            if (test != null) {
                test.setChanged(true);
            } else {
                sl.setChanged(true);
                locomotives.add(sl);
            }
        }
    }

    /**
     * Reads the whole stream line by line and ends each line with a newline. The stream is closed
     * in every case, and on a read error the method returns the text read before the failure.
     */
    private String readStream(InputStream is) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuilder response = new StringBuilder();
        try {
            String inputLine = in.readLine();
            while (true) {
                String line = inputLine;
                if (line != null) {
                    response.append(line);
                    response.append('\n');
                    inputLine = in.readLine();
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return response.toString();
    }

    /**
     * A match needs an equal address and type code, compared with ==, plus equal names. The first
     * match in list order wins, null means none, and the result is the list's own object rather
     * than target.
     */
    public static Locomotive findLocomotive(List<Locomotive> list, Locomotive target) {
        for (int i=0; i < list.size(); i++) {
            Locomotive loco = list.get(i);
            if (loco.getAddress() == target.getAddress() &&
                loco.getLocoTypeCode() == target.getLocoTypeCode() &&
                loco.getName().equals(target.getName())) {
                return loco;
            }
        }
        return null;
    }

    /**
     * The saved file is read and merged before the remote fetch starts, so the list holds saved
     * entries at once. The fetch callback later clears the list and merges again.
     */
    protected  LocoTemplateStore(Context context) {
        this.context = context;

        manufacturers.clear();
        locomotives.clear();

        savedLocomotives = loadSavedLocomotives();
        markSavedLocomotives();
        loadManufacturers(context);
        fetchRemoteLocomotives(context);
    }

    /**
     * Each object in the asset's manufacturers array becomes a NamedImage appended to the shared
     * list. A parse error stops the loop but keeps the entries already added.
     */
    private void loadManufacturers(Context context) {
        try {
            InputStream is = context.getApplicationContext().getAssets().open(basePath + "manufacturers.json");
            String jsonString = readStream(is);

            JSONObject json = new JSONObject(jsonString);
            JSONArray items = json.getJSONArray("manufacturers");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item != null) {
                    NamedImage n = new NamedImage(item);
                    manufacturers.add(n);
                }
            }
        }
        catch(IOException | JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The callback replaces the list. It clears first, so a null result or a parse error leaves
     * only saved entries once the final merge, which runs in every case, is done.
     */
    private void fetchRemoteLocomotives(Context context) {
        JsonLoadTask loadTask = new JsonLoadTask(context, true);
        loadTask.setListener(new JsonLoadTask.JsonListener() {
            @Override
            public void onJsonLoaded(JSONObject json) {
                locomotives.clear();

                if (json != null) {

                    Log.i("JSON Template", json.toString());

                    try {

                        JSONArray items = json.getJSONArray("locomotives");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            if (item != null) {
                                Locomotive l = new Locomotive(item);
                                locomotives.add(l);
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                markSavedLocomotives();

            }
        });
        // The system property tcs.templates points at another template server (the stand-in in stubs/templates).
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, System.getProperty("tcs.templates", "https://trains.example/templates/locos.php"));
    }

    public List<NamedImage> getManufacturers() {
        return manufacturers;
    }
    public List<Locomotive> getLocomotives() {
        return locomotives;
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * Exact, case-sensitive name match that returns the first hit, or null.
     */
    public NamedImage findManufacturerByName(String name)  {
        for(int i=0; i< manufacturers.size(); i++) {
            NamedImage ni = manufacturers.get(i);
            if (ni.getName().equals(name)) {
                return ni;
            }
        }
        return null;
    }

    /**
     * Returns a new list on each call. Below Android 8.0 (API 26) the file is never read, so the
     * result is empty. Empty text gives an empty list, and a parse error gives the entries read
     * before it.
     */
    public List<Locomotive> loadSavedLocomotives() {
        List<Locomotive> result = new ArrayList<>();
        try {

            String fileContent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fileContent = FileStore.readFileText(context.getApplicationContext(), "TrainTemplates");
            }

            if (fileContent != null && !fileContent.isEmpty()) {
                JSONObject json = new JSONObject(fileContent);

                JSONArray items = json.getJSONArray("locomotives");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (item != null) {
                        result.add(new Locomotive(item));
                    }
                }
            }

        } catch (IOException  ex) {
            ex.printStackTrace();
        }
        catch(JSONException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the file afresh, drops the first entry matching toRemove and writes every remaining
     * entry back. When nothing matches, the file is rewritten unchanged. The flag on toRemove is
     * cleared only after a write on API 26 or higher.
     */
    public void removeLocomotive(Locomotive toRemove) {

        JSONObject json = new JSONObject();
        List<Locomotive> savedList = loadSavedLocomotives();
        Locomotive foundLocomotive = findLocomotive(savedList, toRemove);
        if (foundLocomotive != null) {
            savedList.remove(foundLocomotive);
        }
        try {

            JSONArray items = new JSONArray();
            for (int i = 0; i < savedList.size(); i++) {
                Locomotive loco = savedList.get(i);
                items.put(loco.toJson());
            }
            json.put("locomotives", items);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                FileStore.writeFileText(context.getApplicationContext(), "TrainTemplates", json.toString());
                toRemove.setChanged(false);
            }
        }
        catch(JSONException | IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends toSave only when no matching entry exists, so saving twice stores one copy. The file
     * is rewritten either way, and toSave is flagged changed only after a write on API 26 or
     * higher.
     */
    public void saveLocomotive(Locomotive toSave) {

        JSONObject json = new JSONObject();
        List<Locomotive> savedList = loadSavedLocomotives();
        Locomotive foundLocomotive = findLocomotive(savedList, toSave);
        if (foundLocomotive == null) {
            savedList.add(toSave);
        }
        try {

            JSONArray items = new JSONArray();
            for (int i = 0; i < savedList.size(); i++) {
                Locomotive loco = savedList.get(i);
                items.put(loco.toJson());
            }
            json.put("locomotives", items);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                FileStore.writeFileText(context.getApplicationContext(), "TrainTemplates", json.toString());
                toSave.setChanged(true);
            }
        }
        catch(JSONException | IOException ex) {
            ex.printStackTrace();
        }
    }

}
