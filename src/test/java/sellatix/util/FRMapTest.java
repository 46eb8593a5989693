/*
 * FRMap looks up both ways: putting k again drops the old pair, and removing by value also drops
 * its key.
 */
package sellatix.util;

import org.junit.Test;

import static org.junit.Assert.*;

public class FRMapTest {
    @Test public void looksUpBothWaysAndDropsBoth() {
        FRMap m = new FRMap();
        m.put("k", "old");
        m.put("k", "v");
        assertEquals("v", m.get("k"));
        assertEquals("k", m.get("v"));
        assertNull(m.get("old"));
        m.remove("v");
        assertNull(m.get("k"));
        assertFalse(m.containsKey("k"));
    }
}
