/*
 * Calls the static text helpers of the Game class by reflection, with literal inputs and the
 * outputs they are expected to give. It covers UTF-8 decoding from an offset, 1-based field
 * splitting, strict integer parsing and width-based line wrapping. The wrapping test measures its
 * own output with measureTextWidth.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text rules the scripts and screens rest on: UTF-8 decoding, fields, numbers and wrapping.
 */
public class TextRulesTest {

    private static Class<?> game;

    @BeforeClass
    public static void phone() {
        Phone.start();
        game = Phone.type("Game");
    }

    private static Object call(String name, Object... args) {
        return Phone.call(game, name, args);
    }

    @Test
    public void decodesOneTwoAndThreeByteSequencesAndSkipsAByteOrderMark() throws Exception {
        // The byte order mark takes 3 bytes, a takes 1, é takes 2 and 中 takes 3, so the array
        // holds 9 bytes.
        byte[] bytes = "\ufeffaé中".getBytes("UTF-8");
        byte[] padded = new byte[bytes.length + 2];
        System.arraycopy(bytes, 0, padded, 2, bytes.length);
        assertEquals("aé中", call("decodeUtf8Bytes", padded, 2, bytes.length));
        // Starting at offset 5, just past the mark, with 6 bytes gives the same text, so the mark
        // is optional.
        assertEquals("aé中", call("decodeUtf8Bytes", padded, 5, bytes.length - 3));
    }

    @Test
    public void splitFieldsCountFromOneAndNumbersThatDoNotParseAreZero() {
        assertEquals("b", call("getSplitField", "a,b,c", 2, ","));
        assertEquals("c", call("getSplitField", "a,b,c", 3, ","));
        assertEquals("", call("getSplitField", "a,,c", 2, ","));
        assertNull(call("getSplitField", "a,b,c", 4, ","));
        assertNull(call("getSplitField", "a,b,c", 0, ","));
        assertEquals(-12, call("parseInt", "-12"));
        // A leading space is not trimmed, so the number fails to parse and reads as 0.
        assertEquals(0, call("parseInt", " 3"));
        assertEquals(0, call("parseInt", (Object) null));
    }

    @Test
    public void wrapBreaksAtNewlinesAndWhereTheWidthIsReached() {
        assertArrayEquals(new String[]{"ab", "cd"}, (String[]) call("wrapText", "ab\ncd", 100));
        // A trailing newline yields a final empty line, while empty text yields no lines at all.
        assertArrayEquals(new String[]{"ab", ""}, (String[]) call("wrapText", "ab\n", 100));
        assertEquals(0, ((String[]) call("wrapText", "", 100)).length);
        String text = "浪奔浪流，万里涛涛江水永不休。鱼龙混杂的旧上海，你会成为龙头老大吗。";
        String[] lines = (String[]) call("wrapText", text, 60);
        assertTrue(lines.length > 1);
        // Joining the lines gives back the text, so wrapping drops no character.
        assertEquals(text, String.join("", lines));
        // The character that reaches the width starts the next line and is not counted there.
        for (String line : lines) {
            assertTrue((Integer) call("measureTextWidth", line.substring(1)) < 60);
        }
    }
}
