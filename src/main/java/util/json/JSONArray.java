/*
 * Keeps JSON array values in a list and relies on JSONObject for parsing, text conversion and
 * writing. Because of that, a CharSequence is stored as a String, and toString output matches
 * JSONObject's format for nested values.
 */
package util.json;

import java.util.ArrayList;

/**
 * A JSON array. Getters return the stored value itself.
 */
public class JSONArray {
    private ArrayList<Object> list = new ArrayList<>();

    public JSONArray() {
    }

    public JSONArray(String text) {
        Object v = JSONObject.parse(text);
        if (!(v instanceof JSONArray)) throw new JSONException("Not a JSON array: " + text);
        // Adopts the parsed array's list reference; the temporary JSONArray built by the parser is
        // then dropped.
        list = ((JSONArray) v).list;
    }

    public int length() {
        return list.size();
    }

    public Object get(int index) {
        // An out-of-range index and a stored null both end in the same not-found exception.
        Object v = index < 0 || index >= list.size() ? null : list.get(index);
        if (v == null) throw new JSONException("JSONArray[" + index + "] not found.");
        return v;
    }

    public String getString(int index) {
        return get(index).toString();
    }

    public JSONObject getJSONObject(int index) {
        return JSONObject.cast(get(index), JSONObject.class);
    }

    public JSONArray put(Object value) {
        // A null value is kept in the list, so toString writes null at that place, but get throws
        // for it.
        list.add(JSONObject.text(value));
        return this;
    }

    /** Replaces the value at index, which must be in range. */
    public JSONArray put(int index, Object value) {
        // ArrayList.set throws IndexOutOfBoundsException for an index outside 0 to length() - 1.
        list.set(index, JSONObject.text(value));
        return this;
    }

    /** Inserts the value at index, shifting the later values up. */
    public JSONArray add(int index, Object value) {
        list.add(index, JSONObject.text(value));
        return this;
    }

    public Object remove(int index) {
        return list.remove(index);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) b.append(',');
            JSONObject.write(b, list.get(i));
        }
        return b.append(']').toString();
    }
}
