/*
 * Holds one key and one value as plain Objects. Static helpers turn a braced text form such as
 * {a=1,b=2} into a list of pairs and back, look up a key, and replace a key's entries. Parsing
 * splits at every ',' and '=', and StackString escapes values when writing and, in genInputsv2,
 * unescapes them when reading.
 */
package util;

import java.io.Serializable;
import java.util.ArrayList;

//Used when converting messages from AF (simple messages) into their various parts
public class KeyValuePair
        implements Serializable {
    private static final long serialVersionUID = 1L;
    Object key = null;
    Object value = null;

    public KeyValuePair() {
    }

    public KeyValuePair(Object K, Object V) {
        key = K;
        value = V;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setKey(Object k) {
        key = k;
    }

    public void setValue(Object v) {
        value = v;
    }

    @Override
    public String toString() {
        return key.toString() + ":" + value.toString();
    }

    public static ArrayList<KeyValuePair> genInputs(final String test)
            throws Exception {
        try {
            ArrayList<KeyValuePair> ret = new ArrayList<>();
            // Splitting on any of '}', '?' or '{' and taking element 1 keeps the text after the
            // first such mark: "{a=1,b=2}" gives "a=1,b=2".
            String work[] = test.split("[}?{]")[1].split("\\,");
            for (int j = 0; j < work.length; ++j) {
                String pair[] = work[j].split("\\=");
                // An item without '=' has no pair[1]; the resulting exception is rethrown with the
                // input text and stack.
                ret.add(new KeyValuePair(pair[0], pair[1]));
            }
            return ret;
        } catch (Exception e) {
            throw new Exception("For input " + test + " " + StackString.stack(e));
        }
    }

    public static String toString(ArrayList<KeyValuePair> vars)
            throws Exception {
        String ret = "{";
        for (KeyValuePair k : vars) {
            ret += k.getKey() + "=" + StackString.escape(k.getValue().toString()) + ",";
        }
        // Drops the trailing comma. For an empty list it drops the '{' instead, giving "}".
        return ret.substring(0, ret.length() - 1) + "}";
    }

    public static ArrayList<KeyValuePair> genInputsv2(final String test)
            throws Exception {
        ArrayList<KeyValuePair> ret = new ArrayList<>();
        String work[] = test.split("[}?{]")[1].split("\\,");
        for (int j = 0; j < work.length; ++j) {
            String pair[] = work[j].split("\\=");
            // Values are unescaped here, and errors are not wrapped.
            ret.add(new KeyValuePair(pair[0], StackString.unescape(pair[1])));
        }
        return ret;
    }

    public static KeyValuePair getKVP(final ArrayList<KeyValuePair> pairs, final Object key) {
        for (int i = 0; i < pairs.size(); ++i) {
            KeyValuePair kv = pairs.get(i);
            // Array keys are stored as repeated "name[]" entries; asking for "name" joins all
            // their values with an escaped '|'.
            if (key instanceof String) { //array check
                if (((String) kv.getKey()).endsWith("[]")) {
                    if ((key + "[]").equals(kv.getKey())) {
                        String res = "";
                        for (int j = 0; j < pairs.size(); ++j) {
                            KeyValuePair entry = pairs.get(j);
                            if (entry.getKey().equals(kv.getKey())) {
                                res += entry.getValue() + StackString.escape("|");
                            }
                        }
                        // Removes the last three characters, which the code takes as the length of
                        // the escaped separator.
                        res = res.substring(0, res.length() - 3);
                        kv = new KeyValuePair(key, res);
                    }
                }
            }
            // The first match wins, and null means no entry has that key.
            if (kv.getKey().equals(key))
                return kv;
        }
        return null;
    }

    public static ArrayList<KeyValuePair> replaceValue(final ArrayList<KeyValuePair> pairs,
                                                       final Object key, final Object value) {
        // Builds a new list with every entry for key removed and one new pair added at the end;
        // the list passed in is left as it was.
        ArrayList<KeyValuePair> ret = new ArrayList<>();
        for (KeyValuePair i : pairs) {
            if (!i.getKey().equals(key))
                ret.add(i);
        }
        ret.add(new KeyValuePair(key, value));
        return ret;
    }

    @Override
    protected void finalize() {
        clear();
    }

    public void clear() {
        key = null;
        value = null;
    }
}
