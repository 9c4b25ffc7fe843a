/*
 * Calls the static KEY=value readers of Unit by reflection. The tests check where a key is
 * matched, when the default is returned, and how booleans read. It also builds the hero from an
 * archive entry and checks the fields loaded from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit's KEY=value parsing, and a unit loaded from the common archive.
 */
public class UnitTest {

    private static Class<?> unit;

    @BeforeClass
    public static void phone() {
        Phone.title();
        unit = Phone.type("Unit");
    }

    private static Object read(String kind, String text, String key, Object defaultValue) {
        return Phone.call(unit, kind, text, key, defaultValue);
    }

    @Test
    public void aKeyIsFoundAtItsFirstOccurrenceAnywhereInTheText() {
        // Matching finds the first "E=" anywhere in the text, even inside HE=24, so 24 wins over
        // the later E=5.
        assertEquals(24, read("readInt", "HE=24\r\nE=5\r\n", "E", 10));
        assertEquals(5, read("readInt", "E=5\r\nHE=24\r\n", "E", 10));
        assertEquals(24, read("readInt", "E=5\r\nHE=24", "HE", 10));
    }

    @Test
    public void missingOrBlankValuesTakeTheDefault() {
        assertEquals(10, read("readInt", "AK=\r\n", "AK", 10));
        assertEquals(7, read("readInt", "DF=3\r\n", "AK", 7));
        assertEquals("X", read("readString", "AK=1\r\n", "NM", "X"));
        // When the key is missing and the default is empty, the result is null rather than the
        // empty string.
        assertNull(read("readString", "AK=1\r\n", "IM", ""));
        // Surrounding spaces are trimmed from string values.
        assertEquals("mark", read("readString", "NM= mark \r\n", "NM", "X"));
    }

    @Test
    public void onlyFalseReadsAsFalse() {
        assertFalse((Boolean) read("readBoolean", "IA=FALSE\r\n", "IA", true));
        // Any value but FALSE reads as true, including a blank one, whereas a missing key takes
        // the default.
        assertTrue((Boolean) read("readBoolean", "IA=no\r\n", "IA", false));
        assertTrue((Boolean) read("readBoolean", "IA=\r\n", "IA", false));
        assertFalse((Boolean) read("readBoolean", "AK=1\r\n", "IA", false));
    }

    @Test
    public void theHeroLoadsHisKeysSheetAndHitBox() {
        // Builds a unit from the archive entry /rl.r with the argument 0.
        Object hero = Phone.make("Unit", "/rl.r", 0);
        assertEquals("阿强", Phone.get(hero, "name"));
        assertEquals(1000, Phone.getInt(hero, "money"));
        assertEquals(500, Phone.getInt(hero, "maxHealth"));
        assertEquals(12, Phone.getInt(hero, "hitWidth"));
        assertEquals(14, Phone.getInt(hero, "hitOffsetY"));
        assertEquals(1, Phone.getInt(hero, "team"));
        assertFalse((Boolean) Phone.get(hero, "animated"));
        assertNotNull(Phone.get(hero, "image"));
        assertNotNull(Phone.get(hero, "icon"));
    }
}
