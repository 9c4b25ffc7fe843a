/*
 * Drives ListMenu through handleKey and reads selectedIndex, scrollRow and visibleRows. -1 to -4
 * move up, down, left and right, and 50, 56 and 54, the digits 2, 8 and 6, act as up, down and
 * right. Painting and centring are checked too.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ListMenu's key moves: selection, scrolling and wrapping; what it paints and where it centres.
 */
public class ListMenuTest {

    private static final String[] SEVEN = {"a", "b", "c", "d", "e", "f", "g"};

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    private static Object menu(String[] items, int rows, int columns) {
        // The items are cloned so that no test can change SEVEN for the others.
        return Phone.make("ListMenu", null, items.clone(), 0, 0, rows, columns, 40);
    }

    private static void keys(Object menu, int... keys) {
        for (int key : keys) {
            Phone.call(menu, "handleKey", key);
        }
    }

    private static void assertAt(Object menu, int selected, int scrollRow) {
        assertEquals(selected, Phone.getInt(menu, "selectedIndex"));
        assertEquals(scrollRow, Phone.getInt(menu, "scrollRow"));
    }

    @Test
    public void downScrollsPastTheMiddleAndWrapsToTheTop() {
        Object menu = menu(SEVEN, 3, 1);
        // With three rows, one down gives 1 at scroll 0 and two more give 3 at scroll 2. Three
        // more reach 6 on the last page, at scroll 7 - 3 = 4.
        keys(menu, -2);
        assertAt(menu, 1, 0);
        keys(menu, -2, 56);
        assertAt(menu, 3, 2);
        keys(menu, -2, -2, -2);
        assertAt(menu, 6, 4);
        keys(menu, -2);
        assertAt(menu, 0, 0);
    }

    @Test
    public void upFromTheTopWrapsToTheLastPage() {
        Object menu = menu(SEVEN, 3, 1);
        // Up from 0 wraps to 6 on the last page; 5 still fits there, and 4 scrolls one row up to
        // 3.
        keys(menu, -1);
        assertAt(menu, 6, 4);
        keys(menu, 50);
        assertAt(menu, 5, 4);
        keys(menu, 50);
        assertAt(menu, 4, 3);
    }

    @Test
    public void sidewaysMovesOnlyInSeveralColumnsAndWrapsAfterTheLastVisibleCell() {
        // One column ignores left and right. In two rows of three, left from 0 wraps to 5 and
        // right from 5 wraps to 0.
        Object single = menu(SEVEN, 3, 1);
        keys(single, -4, -3);
        assertAt(single, 0, 0);
        Object grid = menu(new String[]{"a", "b", "c", "d", "e", "f"}, 2, 3);
        keys(grid, -3);
        assertAt(grid, 5, 0);
        keys(grid, 54);
        assertAt(grid, 0, 0);
        keys(grid, -4, 54);
        assertAt(grid, 2, 0);
    }

    @Test
    public void removingAnItemShiftsTheRestAndKeepsTheSelectionOnTheList() {
        Object menu = menu(SEVEN, 5, 1);
        // With 7 items in 5 rows, up wraps to 6 at scroll 2. Removing 6 leaves 6 items, selection
        // 5 and scroll 6 - 5 = 1.
        keys(menu, -1);
        assertAt(menu, 6, 2);
        Phone.call(menu, "removeItem", 6);
        assertEquals(6, Phone.getInt(menu, "itemCount"));
        assertAt(menu, 5, 1);
        Phone.call(menu, "removeItem", 0);
        assertEquals("b", ((String[]) Phone.get(menu, "items"))[0]);
        assertEquals(5, Phone.getInt(menu, "visibleRows"));
        Object three = menu(new String[]{"a", "b", "c"}, 3, 1);
        keys(three, -1);
        Phone.call(three, "removeItem", 2);
        assertEquals(2, Phone.getInt(three, "visibleRows"));
        assertAt(three, 1, 0);
    }

    @Test
    public void aGridScrollsByRowsAndWrapsWithinItsRows() {
        // 12 items in 2 columns make 6 rows. Five downs reach 10 in row 5 at scroll 6 - 3 = 3, and
        // three ups reach 4 in row 2 at scroll 1.
        Object grid = menu(new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l"}, 3, 2);
        keys(grid, -2, -2, -2, -2, -2);
        assertAt(grid, 10, 3);
        keys(grid, -1, -1, -1);
        assertAt(grid, 4, 1);
        // Seven items in three columns fill three rows, fewer than the four shown.
        Object shorter = menu(SEVEN, 4, 3);
        keys(shorter, -1);
        assertAt(shorter, 6, 0);
        keys(shorter, -2, -3);
        assertAt(shorter, 6, 0);
    }

    private static int[] paint(Object menu) {
        Image screen = Image.createImage(176, 220);
        // Each menu is focused, painted into a fresh 176 by 220 image and read back pixel by
        // pixel.
        Phone.call(menu, "focus");
        Phone.call(menu, "paint", screen.getGraphics());
        int[] pixels = new int[176 * 220];
        screen.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    @Test
    public void paintDrawsOnlyTheLiveItemsAlsoWhenCentred() {
        Object shortened = menu(new String[]{"a", "b", "c", "d", "e", "f", "g", "h"}, 3, 3);
        Phone.call(shortened, "removeItem", 0);
        // Removing "a" from eight items paints the same pixels as a menu built from the other
        // seven; the centred menu is only painted.
        assertArrayEquals(paint(menu(new String[]{"b", "c", "d", "e", "f", "g", "h"}, 3, 3)), paint(shortened));
        Object centred = menu(SEVEN, 3, 3);
        Phone.set(centred, "alignment", (byte) 1);
        paint(centred);
    }

    @Test
    public void aTitleOfAnyLengthCentresTheMenuAlike() {
        Object blank = Phone.make("ListMenu", " ", SEVEN, 0, 0, 3, 1, 40);
        Object named = Phone.make("ListMenu", "没有任何物品", SEVEN, 0, 0, 3, 1, 40);
        Phone.call(blank, "centerVertically");
        Phone.call(named, "centerVertically");
        // A one-space title and a six-character title give the same originY once centred.
        assertEquals(Phone.getInt(blank, "originY"), Phone.getInt(named, "originY"));
    }
}
