// Stand-in for the framework's vn.jalteno.data.json.JSONObject, over org.json.
package vn.jalteno.data.json;

import java.util.Map;

import org.json.JSONException;

/**
 * Getters answer null for an absent key; values added keep their Java types in toMap().
 */
public class JSONObject {
    private final org.json.JSONObject value;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    private JSONObject(org.json.JSONObject value) {
        this.value = value;
    }

    /**
     * @throws IllegalArgumentException when the text is not a JSON object
     */
    public static JSONObject fromString(String text) {
        try {
            return new JSONObject(new org.json.JSONObject(text));
        } catch (JSONException | NullPointerException ex) {
            throw new IllegalArgumentException("Not a JSON object: " + ex.getMessage(), ex);
        }
    }

    public String getString(String key) {
        return value.optString(key, null);
    }

    public Integer getInt(String key) {
        Number number = value.optNumber(key);
        return number == null ? null : number.intValue();
    }

    public Long getLong(String key) {
        Number number = value.optNumber(key);
        return number == null ? null : number.longValue();
    }

    public JSONObject getObject(String key) {
        org.json.JSONObject object = value.optJSONObject(key);
        return object == null ? null : new JSONObject(object);
    }

    public JSONObject addString(String key, String v) {
        value.put(key, v == null ? org.json.JSONObject.NULL : v);
        return this;
    }

    public JSONObject addInt(String key, int v) {
        value.put(key, v);
        return this;
    }

    public JSONObject addLong(String key, long v) {
        value.put(key, v);
        return this;
    }

    public JSONObject addObject(String key, JSONObject v) {
        value.put(key, v == null ? org.json.JSONObject.NULL : v.value);
        return this;
    }

    public Map<String, Object> toMap() {
        return value.toMap();
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
