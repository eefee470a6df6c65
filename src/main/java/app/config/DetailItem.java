/*
 * One label/value row plus an open map of per-row options. setOptions replaces the map's contents
 * with the JSON object's keys, while setExtra adds to them. Calling setExtra after setOptions
 * keeps both sets; the reverse order discards the extras.
 */
package app.config;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** One label/value row of the transaction details list, with its options (e.g. "copy"). */
public class DetailItem {
    private String label = "";
    private String value = "";
    /**
     * Final and created once, so getOptions hands out the live map, and changes made through it
     * show up in later reads.
     */
    private final HashMap<String, Object> options = new HashMap<>();

    public String getLabel() {
        return label;
    }

    public DetailItem setLabel(String label) {
        // null is stored as "", so getLabel and, below, getValue never return null.
        this.label = label == null ? "" : label;
        return this;
    }

    public String getValue() {
        return value;
    }

    public DetailItem setValue(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    /** Never null; the adapter writes its defaults into it. */
    public HashMap<String, Object> getOptions() {
        return options;
    }

    public DetailItem setOptions(JSONObject json) {
        options.clear();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // opt returns values as the JSON holds them: nested objects stay JSONObject or
                // JSONArray, and a JSON null is stored as JSONObject.NULL, not as Java null.
                options.put(k, json.opt(k));
            }
        }
        return this;
    }

    public DetailItem setExtra(Map<?, ?> extra) {
        if (extra != null) {
            for (Map.Entry<?, ?> e : extra.entrySet()) {
                // Keys go through String.valueOf, so a null key becomes "null"; a key already in
                // the map is overwritten.
                options.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return this;
    }
}
