/*
 * Checks that a full StringQueue refuses new entries until replacement is switched on.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringQueueTest {
    @Test
    public void fullQueueRefusesOrReplacesItsLargest() {
        StringQueue queue = new StringQueue(1);   // holds two
        assertTrue(queue.put("a", 5));
        assertTrue(queue.put("b", 3));
        assertFalse(queue.put("c", 1));
        assertEquals(2, queue.get().size());
        queue.setReplace(true);
        // With replacement on, c:1 takes the place of a:5, the largest held; d:9 is refused as
        // larger than both.
        assertTrue(queue.put("c", 1));
        assertFalse(queue.put("d", 9));
        assertEquals("[c:1, b:3]", queue.get().toString());
    }
}
