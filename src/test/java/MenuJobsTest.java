/*
 * Drives the title screen and main menu by key presses through Phone, checking the screen state
 * and menu fields after each one. Every test first returns the running game to the title.
 * openEntry then presses a key to open the main menu, moves the frame down to an entry and selects
 * it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the title and the main menu, played by keys.
 */
public class MenuJobsTest {

    private Object game;
    private Class<?> type;

    @Before
    public void atTitle() {
        Phone.title();
        game = Phone.game();
        type = Phone.type("Game");
    }

    private Object menu() {
        return Phone.get(game, "mainMenu");
    }

    /**
     * Any key at the title opens the menu (state 104) at index 0; pressing -2 then moves down to
     * the entry.
     */
    private void openEntry(int index) {
        Phone.press('1');
        assertEquals(104, Phone.state());
        Phone.choose(menu(), index, -2);
    }

    @Test
    public void startOpensTheArchiveWritesTheSoundSettingsAndShowsTheTitle() {
        assertTrue((Boolean) Phone.get(Phone.get(type, "commonPak"), "loaded"));
        assertNotNull(Phone.get(type, "bgmPlayer"));
        assertNotNull(Phone.get(game, "mainImage"));
        assertNotNull(Phone.get(game, "adImage"));
        Object store = Phone.make("RecordStorage");
        Phone.call(store, "openStore", "ST");
        // Record 1 of store ST must hold the two bytes 1, 1 once the game has started.
        assertArrayEquals(new byte[]{1, 1}, (byte[]) Phone.call(store, "readRecord", 1));
        Phone.call(store, "closeStore");
    }

    @Test
    public void anyKeyOpensTheMenuWhoseFrameWrapsAndTheLeftSoftKeyLeavesIt() {
        Phone.press('1');
        assertEquals(104, Phone.state());
        assertEquals(0, Phone.getInt(menu(), "selectedIndex"));
        Phone.press(-2);
        assertEquals(1, Phone.getInt(menu(), "selectedIndex"));
        // Two ups from entry 1 pass entry 0 and wrap to 5, the last of six entries; one down then
        // wraps back to 0.
        Phone.press(-1, -1);
        assertEquals(5, Phone.getInt(menu(), "selectedIndex"));
        Phone.press(-2);
        assertEquals(0, Phone.getInt(menu(), "selectedIndex"));
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(101, Phone.state());
    }

    @Test
    public void theSoundEntryTogglesTheSound() {
        openEntry(2);
        // Sound starts off here, with soundEnabled 0, and select flips both the label and the
        // flag.
        assertEquals("音效：关", ((String[]) Phone.get(menu(), "items"))[2]);
        assertEquals(0, Phone.getInt(type, "soundEnabled"));
        Phone.press(-5);
        assertEquals("音效：开", ((String[]) Phone.get(menu(), "items"))[2]);
        assertEquals(1, Phone.getInt(type, "soundEnabled"));
    }

    @Test
    public void helpScrollsByItselfEndsWithThePriceAndSelectReturns() {
        openEntry(3);
        assertEquals(102, Phone.state());
        Object help = Phone.get(game, "helpMenu");
        String[] lines = (String[]) Phone.get(help, "items");
        assertTrue(lines[lines.length - 1].endsWith((String) Phone.get(Phone.type("SmsSender"), "price")));
        // Nothing is pressed while waiting, so the help text must scroll by itself within the
        // ten-second wait.
        Phone.waitFor(() -> Phone.getInt(help, "scrollRow") > 0);
        Phone.press(-5);
        assertEquals(104, Phone.state());
    }

    @Test
    public void aboutShowsTheVersionAndTheLeftSoftKeyReturns() {
        openEntry(4);
        assertEquals(102, Phone.state());
        String[] lines = (String[]) Phone.get(Phone.get(game, "helpMenu"), "items");
        assertTrue(String.join("", lines).contains("版本号：1.0.0"));
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(104, Phone.state());
    }

    @Test
    public void exitDestroysTheMidlet() {
        openEntry(5);
        // The emulator's current MIDlet changes once iApp is destroyed, and the next Phone.start
        // sees this and launches it again.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet());
        assertNotEquals("iApp", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
