/*
 * Exercises the JSON classes: parsing and writing back with key order and number types kept,
 * lenient reading of quotes and string values, JSONException for each kind of error, and in-place
 * array edits.
 */
package util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JSONTest {

    @Test
    public void textToObjectAndBack() {
        String text = "{\"z\":1,\"a\":[2.5,true,\"x\\\"y\"],\"big\":12345678901,\"o\":{}}";
        // Spaces around commas and around the whole text are skipped on reading and not written
        // back, so toString gives the original with z still before a.
        JSONObject o = new JSONObject(" " + text.replace(",", " , ") + "\n");
        assertEquals(text, o.toString());
        assertEquals(Integer.class, o.get("z").getClass());
        // 12345678901 is above the int maximum 2147483647, so it is held as a long while 1 stays
        // an Integer.
        assertEquals(12345678901L, o.getLong("big"));
        assertEquals("true", o.getJSONArray("a").getString(1));
        // getters hand out the stored object, so edits show in the parent
        o.getJSONObject("o").put("k", new StringBuilder("v"));
        assertEquals("{\"k\":\"v\"}", o.getJSONObject("o").toString());
    }

    @Test
    public void namesAndLenientValues() {
        // An object with no keys gives null, not an empty array.
        assertNull(JSONObject.getNames(new JSONObject("{}")));
        JSONObject o = new JSONObject("{'b':'2.5','a':'TRUE'}");
        assertEquals("b", JSONObject.getNames(o)[0]);
        assertEquals(2.5, o.getDouble("b"), 0);
        assertEquals(true, o.getBoolean("a"));
        assertEquals("", o.optString("missing"));
        assertEquals("No Results", new JSONArray("['No Results']").getString(0));
    }

    @Test
    public void errorsAreUnchecked() {
        JSONObject o = new JSONObject("{\"s\":\"x\"}");
        // Cases: missing key, non-numeric string read as double, string read as object, unclosed
        // object, missing colon, array text given to JSONObject, text after a closed array.
        for (Runnable r : new Runnable[]{
                () -> o.getString("missing"),
                () -> o.getDouble("s"),
                () -> o.getJSONObject("s"),
                () -> new JSONObject("{\"a\":1"),
                () -> new JSONObject("{\"a\" 1}"),
                () -> new JSONObject("[1]"),
                () -> new JSONArray("[1,]x")}) {
            try {
                r.run();
                // fail throws an AssertionError, which the catch below does not take, so a case
                // that succeeds fails the test.
                fail();
            } catch (JSONException expected) {
                // the unchecked exception the callers catch
            }
        }
    }

    @Test
    public void arrayPutAtAndRemove() {
        JSONArray a = new JSONArray("[1,2,3]");
        JSONObject o = new JSONObject();
        a.put(1, o);
        assertSame(o, a.getJSONObject(1));
        // put at 1 replaced the 2; remove returns the value it takes out.
        assertEquals(1, a.remove(0));
        assertEquals("[{},3]", a.toString());
    }
}
