import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ListMenu's key moves: selection, scrolling and wrapping.
 */
public class ListMenuTest {

    private static final String[] SEVEN = {"a", "b", "c", "d", "e", "f", "g"};

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    private static Object menu(String[] items, int rows, int columns) {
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
        keys(menu, -1);
        assertAt(menu, 6, 4);
        keys(menu, 50);
        assertAt(menu, 5, 4);
        keys(menu, 50);
        assertAt(menu, 4, 3);
    }

    @Test
    public void sidewaysMovesOnlyInSeveralColumnsAndWrapsAfterTheLastVisibleCell() {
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
}
