/*
 * Keeps JSON object members in an insertion-ordered map and holds the static helpers JSONArray
 * shares: text conversion, number and boolean coercion, type checks, writing and a
 * recursive-descent parser. The parser builds JSONObject and JSONArray values directly, filling
 * this class's map itself. Both toString methods call write, which recurses into nested values
 * through their own toString. Typed getters first fetch with get, which throws for a missing key,
 * and then coerce, so strings such as "12" or "TRUE" pass as a number and a boolean.
 */
package util.json;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/**
 * A JSON object whose keys keep their insertion order. Getters return the stored value itself.
 */
public class JSONObject {
    private LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    public JSONObject(String text) {
        Object v = parse(text);
        if (!(v instanceof JSONObject)) throw new JSONException("Not a JSON object: " + text);
        // Adopts the parsed map, keeping the text's key order; a key repeated in the text keeps
        // its first position but ends with its last value.
        map = ((JSONObject) v).map;
    }

    /** The keys in order, or null for an empty object. */
    public static String[] getNames(JSONObject o) {
        // Each call copies the keys into a new array; callers must check for null before
        // iterating.
        return o.map.isEmpty() ? null : o.map.keySet().toArray(new String[0]);
    }

    /**
     * Also true for a key parsed with a JSON null value, which get still treats as missing.
     */
    public boolean has(String key) {
        return map.containsKey(key);
    }

    public Object get(String key) {
        Object v = map.get(key);
        // A key that maps to null, which the parser stores for JSON null, is reported as not found
        // just like an absent key.
        if (v == null) throw new JSONException("JSONObject[\"" + key + "\"] not found.");
        return v;
    }

    public String getString(String key) {
        return get(key).toString();
    }

    public int getInt(String key) {
        // Conversion truncates, so "7.9" becomes BigDecimal 7.9 and then 7; a value outside int
        // range loses its high bits in intValue.
        return number(get(key)).intValue();
    }

    public long getLong(String key) {
        return number(get(key)).longValue();
    }

    public double getDouble(String key) {
        return number(get(key)).doubleValue();
    }

    public boolean getBoolean(String key) {
        return bool(get(key));
    }

    public JSONObject getJSONObject(String key) {
        return cast(get(key), JSONObject.class);
    }

    public JSONArray getJSONArray(String key) {
        return cast(get(key), JSONArray.class);
    }

    /** The value as text, or "" when missing. */
    public String optString(String key) {
        Object v = map.get(key);
        // A key holding a parsed JSON null also yields "".
        return v == null ? "" : v.toString();
    }

    /** A CharSequence is stored as its text; null removes the key. */
    public JSONObject put(String key, Object value) {
        // So put never stores a null value; only the parser does.
        if (value == null) map.remove(key);
        else map.put(key, text(value));
        return this;
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (String key : map.keySet()) {
            // The builder holds only the opening brace until the first member is written, so a
            // length over one means a comma must come first.
            if (b.length() > 1) b.append(',');
            write(b, key);
            b.append(':');
            write(b, map.get(key));
        }
        return b.append('}').toString();
    }

    // Shared with JSONArray.

    /** A CharSequence as its text, anything else as it is. */
    static Object text(Object v) {
        return v instanceof CharSequence ? v.toString() : v;
    }

    static Number number(Object v) {
        if (v instanceof Number) return (Number) v;
        try {
            // Text is trimmed and parsed as BigDecimal, so " 3.5 " gives 3.5; anything else,
            // including a Boolean, fails here.
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new JSONException("Not a number: " + v);
        }
    }

    static boolean bool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        // Case is ignored, so "TRUE" and "False" work, while "1" and "0" are rejected.
        if (v.toString().equalsIgnoreCase("true")) return true;
        if (v.toString().equalsIgnoreCase("false")) return false;
        throw new JSONException("Not a boolean: " + v);
    }

    static <T> T cast(Object v, Class<T> type) {
        // isInstance is false for null, so a null value also fails with this message.
        if (!type.isInstance(v)) throw new JSONException("Not a " + type.getSimpleName() + ": " + v);
        return type.cast(v);
    }

    static void write(StringBuilder b, Object v) {
        // These are appended through their own toString, so nested objects and arrays are written
        // recursively and null is written as null.
        if (v == null || v instanceof Number || v instanceof Boolean
                || v instanceof JSONObject || v instanceof JSONArray) {
            b.append(v);
            return;
        }
        String s = v.toString();
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }

    /** Parses one JSON value; strings may be in single quotes. */
    static Object parse(String text) {
        Parser p = new Parser(text);
        Object v = p.value();
        // Only white space may follow the value; next returns 0 at the end, so any other trailing
        // text, such as a second value, is an error.
        if (p.next() != 0) throw p.error();
        return v;
    }

    private static final class Parser {
        private final String s;
        /**
         * Index of the next unread character; it can run one past the end of the text, because
         * next steps forward even there.
         */
        private int pos;

        Parser(String text) {
            s = text;
        }

        /** The next character that is not white space, or 0 past the end; steps over it. */
        char next() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
            // Past the end, 0 is returned; no JSON token starts with it, so callers take it as the
            // end of input.
            char c = pos < s.length() ? s.charAt(pos) : 0;
            // Steps forward even at the end; value's pos-- steps rely on exactly one step having
            // been taken, and error reports the resulting position.
            pos++;
            return c;
        }

        JSONException error() {
            return new JSONException("Bad JSON at " + pos + ": " + s);
        }

        Object value() {
            char c = next();
            switch (c) {
                case '{':
                    JSONObject o = new JSONObject();
                    if (next() == '}') return o;
                    // Not empty, so the character just consumed is put back for value() to read as
                    // the first key.
                    pos--;
                    do {
                        // Keys go through value(), so a key in either quote style is accepted, and
                        // a non-string key such as 12 is rejected below.
                        Object key = value();
                        if (!(key instanceof String) || next() != ':') throw error();
                        o.map.put((String) key, value());
                        c = next();
                    } while (c == ',');
                    // The loop ends at the first character after a member that is not a comma, and
                    // that character must close the object; "{'a':1,}" fails earlier, because
                    // value() then reads } as an empty word.
                    if (c != '}') throw error();
                    return o;
                case '[':
                    JSONArray a = new JSONArray();
                    if (next() == ']') return a;
                    pos--;
                    do {
                        // put stores each value through text, so a parsed null is kept in the
                        // array.
                        a.put(value());
                        c = next();
                    } while (c == ',');
                    if (c != ']') throw error();
                    return a;
                case '"':
                case '\'':
                    return string(c);
                default:
                    // Steps back to the character next already consumed and reads up to a
                    // delimiter, quote, space, tab, CR or LF, so bare tokens such as true, null or
                    // 12 come out as one word.
                    int start = --pos;
                    while (pos < s.length() && "{}[],:\"' \t\r\n".indexOf(s.charAt(pos)) < 0) pos++;
                    // With nothing readable, as at the end of the text or at a stray }, the word
                    // is empty and falls through to parseDouble, which throws.
                    String word = s.substring(start, pos);
                    if (word.equals("true")) return Boolean.TRUE;
                    if (word.equals("false")) return Boolean.FALSE;
                    if (word.equals("null")) return null;
                    try {
                        // Any 18-digit number fits in a long, so Long.parseLong cannot overflow
                        // here; longer integers go to parseDouble.
                        if (word.matches("-?\\d{1,18}")) {
                            long l = Long.parseLong(word);
                            // Integers in int range come back as Integer and the rest as Long, so
                            // 5 gives Integer 5 and 3000000000 gives Long 3000000000.
                            return l == (int) l ? (Object) (int) l : (Object) l;
                        }
                        // Fractions, exponents and integers over 18 digits become Double, so 1e3
                        // gives 1000.0.
                        return Double.parseDouble(word);
                    } catch (NumberFormatException e) {
                        throw error();
                    }
            }
        }

        /**
         * Called with pos just past the opening quote; reading stops only at the same kind of
         * quote, so a double quote inside a single-quoted string needs no escape.
         */
        String string(char quote) {
            StringBuilder b = new StringBuilder();
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == quote) return b.toString();
                // A backslash as the very last character is kept as is, and the loop then runs
                // out, so the string counts as unclosed.
                if (c == '\\' && pos < s.length()) {
                    c = s.charAt(pos++);
                    switch (c) {
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'u':
                            if (pos + 4 > s.length()) throw error();
                            try {
                                // Four hex digits make one UTF-16 unit, so a character outside the
                                // basic plane needs two such escapes.
                                c = (char) Integer.parseInt(s.substring(pos, pos + 4), 16);
                            } catch (NumberFormatException e) {
                                throw error();
                            }
                            pos += 4;
                            break;
                        default: // \" \' \\ \/ stand for themselves
                    }
                }
                b.append(c);
            }
            // Reached only when the text ends before the closing quote.
            throw error();
        }
    }
}
