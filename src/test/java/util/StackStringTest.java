package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StackStringTest {
    @Test
    public void escapedTextUnescapesToTheSame() {
        String text = "\u05e9\u05dc\u05d5\u05dd 20 \u20ac ok";   // Hebrew letters and the euro sign are escaped
        assertEquals(text, StackString.unescape(StackString.escape(text)));
    }
}
