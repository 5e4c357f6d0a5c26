/*
 * Loads every JSON file in the asset folder "Decoders" once, at construction, into a list of
 * decoders, each holding a list of configuration items whose text is picked by the given language
 * key. The item lookups, the CV search and the two spinner fillers all read that shared list by
 * index. They return nothing or fill nothing until the loaded flag is set. Every decoder's item
 * list starts with a placeholder entry, so items from the file start at index 1. A file that fails
 * to read or parse is left out, so decoder indices follow the order of the files that loaded.
 */
package com.tcs.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecoderRepository {

    /**
     * Indexed by decoder ID in load order; the decoder spinner shows entries in the same order.
     */
    private List<DecoderInfo> decoders;
    /**
     * Set only when the asset folder could be listed; every public lookup checks it first.
     */
    private boolean loaded = false;

    /**
     * Fields keep their defaults when the JSON omits the key, so -1 in min, max or value means the
     * file gave no value.
     */
    public class ItemInfo {
        int cv = 0;
        String name = "";
        String description = "";
        int min = -1;
        int max = -1;
        int value = -1;
        boolean readable = false;
        boolean writable = false;

        /**
         * Falls back to the CV number when no name exists for the language, e.g. cv 29 with an
         * empty name gives "CV #29".
         */
        String getDisplayName() {
            return name.isEmpty() ? "CV #" + cv : name;
        }
    }

    public class DecoderInfo {
        private String name = "";
        String manufacturer = "";
        List<ItemInfo> items = new ArrayList<>();

        /**
         * Every decoder starts with a placeholder item at index 0 (cv 0, name "--------"), which
         * shifts real items to index 1 and up.
         */
        public DecoderInfo() {
            ItemInfo item = new ItemInfo();
            item.name = "--------";
            this.items.add(item);
        }

        String getName() {
            return this.name;
        }
    }

    /**
     * A null folder listing makes the for-each throw NullPointerException, which is caught here,
     * so the repository stays empty and unloaded.
     */
    public DecoderRepository(Context context, String lang) {
        decoders = new ArrayList<>();
        AssetManager am = context.getResources().getAssets();
        try {
            for(String file : am.list("Decoders"))
            {
                loadDecoder(context, "Decoders/" + file, lang);
            }
            // Reached after every file was tried, even when some of them failed and were skipped.
            loaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private DecoderInfo getDecoder(int decoderID) {
        if (!this.loaded)
            return null;

        if (this.decoders.size() <= decoderID)
            return null;

        return this.decoders.get(decoderID);
    }

    /**
     * Expects the key to map to an object of language codes, e.g. {"name":{"en":"Motor"}} gives
     * "Motor" for "en" and "" for "de". A non-object value makes getJSONObject throw, which drops
     * the whole file in loadDecoder.
     */
    private String getStringOrEmpty(JSONObject jObj, String key, String lang) throws JSONException {
        if (jObj == null)
            return "";

        if (!jObj.has(key))
            return "";

        JSONObject jStr = jObj.getJSONObject(key);
        if (jStr == null)
            return "";

        if (!jStr.has(lang))
            return "";
        else
            return jStr.getString(lang);
    }

    /**
     * The decoder is added only after all items parse, so one bad item or a missing "items" array
     * discards the entire file.
     */
    private void loadDecoder(Context context, String path, String lang) {
        try {
            String json = readStream(context.getApplicationContext().getAssets().open(path));
            JSONObject jObj = new JSONObject(json);
            DecoderInfo decoderInfo = new DecoderInfo();
            decoderInfo.name = getStringOrEmpty(jObj, "name", lang);
            decoderInfo.manufacturer = getStringOrEmpty(jObj, "manufacturer", lang);

            JSONArray jItems = jObj.getJSONArray("items");

            for (int q = 0; q < jItems.length(); q++) {
                JSONObject jItem = jItems.getJSONObject(q);
                if (jItem != null) {
                    ItemInfo newItem = new ItemInfo();

                    if (jItem.has("CV"))
                        newItem.cv = jItem.getInt("CV");
                    newItem.name = getStringOrEmpty(jItem, "name", lang);
                    newItem.description = getStringOrEmpty(jItem, "description", lang);
                    if (jItem.has("min"))
                        newItem.min = jItem.getInt("min");
                    if (jItem.has("max"))
                        newItem.max = jItem.getInt("max");
                    if (jItem.has("val"))
                        newItem.value = jItem.getInt("val");
                    if (jItem.has("r"))
                        newItem.readable = jItem.getBoolean("r");
                    if (jItem.has("w"))
                        newItem.writable = jItem.getBoolean("w");

                    decoderInfo.items.add(newItem);
                }
            }
            decoders.add(decoderInfo);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejoins lines with '\n'. On a read error it returns what was read so far, and it closes the
     * stream in every case.
     */
    private String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder jsonData = new StringBuilder();
        try {
            String line;
            while ( (line = reader.readLine()) != null) {
                jsonData.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonData.toString();
    }

    /**
     * Index 0 returns the placeholder item, and an out-of-range decoder or item returns null.
     */
    public ItemInfo getItemInfo(int decoderID, int itemID) {
        if (!this.loaded)
            return null;

        if (this.decoders.size() <= decoderID)
            return null;

        DecoderInfo dec = this.decoders.get(decoderID);
        if (dec == null)
            return null;

        if (dec.items.size() <= itemID)
            return null;

        return dec.items.get(itemID);
    }

    /**
     * Returns the first item whose CV matches. With items [placeholder(cv 0), cv 1, cv 29], CV 29
     * gives 2, while an unknown CV 5 gives 0, the same index as the placeholder.
     */
    public int findItemIndex(int decoderID, int CV) {
        DecoderInfo dec = getDecoder(decoderID);
        if (dec == null)
            return 0;
        for (int q = 0; q < dec.items.size(); q++) {
            ItemInfo item = dec.items.get(q);
            if (item.cv == CV)
                return q;
        }
        return 0;
    }

    /**
     * The adapter is cleared first, so any early return leaves the spinner empty rather than
     * showing another decoder's items.
     */
    public void fillItemSpinner(Context context, Spinner spinner, int decoderID) {
        final List<String> spinnerArray = new ArrayList<>();
        spinner.setAdapter(null);

        if (!this.loaded)
            return;

        if (this.decoders.size() <= decoderID)
            return;

        DecoderInfo dec = this.decoders.get(decoderID);
        if (dec == null) {
            return;
        }

        for (int q = 0; q < dec.items.size(); q++){
            // Labels look like "CV3: Speed", or "CV3: CV #3" without a name; the placeholder shows
            // as "CV0: --------".
            spinnerArray.add("CV" + dec.items.get(q).cv + ": " + dec.items.get(q).getDisplayName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.default_spinner_item, spinnerArray);
        spinner.setAdapter(adapter);
    }

    /**
     * Spinner positions match decoder IDs because both follow the list order.
     */
    public void fillDecoderSpinner(Context context, Spinner spinner) {
        final List<String> spinnerArray = new ArrayList<>();
        spinner.setAdapter(null);

        if (!this.loaded)
            return;



        for (int q = 0; q < this.decoders.size(); q++){
            spinnerArray.add(this.decoders.get(q).getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.default_spinner_item, spinnerArray);
        spinner.setAdapter(adapter);
    }
}
