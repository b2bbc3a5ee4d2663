/*
 * Checks that Bytes turns a 90000-byte UTF-8 text, 30000 three-byte euro signs, into bytes and
 * back unchanged.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BytesTest {
    @Test
    public void longMultibyteTextSurvivesTheRecord() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30000; i++) text.append('\u20ac');   // three bytes each: 90000
        assertEquals(text.toString(), Bytes.BytestoString(Bytes.stringtoBytes(text.toString())));
    }
}
