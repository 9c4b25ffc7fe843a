/*
 * Exercises saving, loading and continuing through the system and main menus, checks the bytes of
 * the saved record, and drives the purchase form and the pause it leaves behind. Each test starts
 * a new game. play() walks the hero so both scroll values are non-zero, then writes known values
 * into the hero, items, roster, plot slots, date, ticks and a script variable, so a save or load
 * can be checked against them. After a load or a restart the game may hold new objects, so bind()
 * reads the screen, class and player again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Saving and loading, the system menu, the unpaid money purchase and the pause.
 */
public class SaveJobsTest {

    private Object game;
    private Class<?> type;
    private Object player;

    @Before
    public void newGame() {
        Phone.newGame();
        bind();
    }

    private void bind() {
        game = Phone.game();
        type = Phone.type("Game");
        player = Phone.get(type, "player");
    }

    private int hero(String field) {
        return Phone.getInt(player, field);
    }

    private void choose(String menu, int entry) {
        Phone.choose(Phone.get(game, menu), entry, -2);
    }

    /**
     * Reads record 1 of store S1, which the save entry writes.
     */
    private byte[] record() {
        Object store = Phone.make("RecordStorage");
        Phone.call(store, "openStore", "S1");
        byte[] record = (byte[]) Phone.call(store, "readRecord", 1);
        Phone.call(store, "closeStore");
        return record;
    }

    private void deleteTheSave() {
        Phone.call(Phone.type("RecordStorage"), "deleteStore", "S1");
    }

    @SuppressWarnings("unchecked")
    private void play() {
        Phone.walk(-4, () -> hero("positionX") >= 160);
        // Walking down until scrollY drops below zero gives the save a non-zero scroll to restore.
        Phone.walk(-2, () -> Phone.getInt(game, "scrollY") < 0);
        Phone.set(player, "money", 4321);
        Phone.set(player, "health", 222);
        Phone.set(player, "level", 3);
        ((Vector<String>) Phone.get(type, "itemList")).addElement("3");
        Phone.call(game, "addBrother", 4, 1);
        ((int[]) Phone.get(game, "plotSlots"))[1] = 102;
        Phone.set(game, "monthValue", 5);
        Phone.set(game, "elapsedTicks", 77);
        Phone.call(game, "setVariable", "s", 102);
    }

    @Test
    public void saveWritesTheGameFieldByField() throws IOException {
        play();
        Phone.system(0);
        assertArrayEquals(new String[]{"游戏已保存"}, (String[]) Phone.get(type, "speechLines"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record()));
        assertEquals(6, in.readShort());
        // A short count of 6 comes first, then the six script variable values as ints; 's' is the
        // second one and holds 102.
        assertArrayEquals(new int[]{0, 102, 0, 0, 0, 0}, new int[]{in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()});
        assertEquals(Phone.getInt(game, "scrollX"), in.readShort());
        assertEquals(Phone.getInt(game, "scrollY"), in.readShort());
        // From here the fields follow the game's write order; the values play() set appear at
        // fixed places (level 3, money 4321, health 222), and the other fields are either skipped
        // or checked as written.
        assertEquals(3, in.readShort());
        assertEquals(0, in.readInt());
        assertEquals(4321, in.readInt());
        in.readInt();
        assertEquals(222, in.readInt());
        assertEquals(500, in.readInt());
        in.readInt();
        assertEquals(1, in.readInt());
        assertEquals(50, in.readInt());
        assertEquals(20, in.readInt());
        assertEquals(hero("positionX"), in.readShort());
        assertEquals(hero("positionY"), in.readShort());
        assertEquals(hero("offsetX"), in.readShort());
        assertEquals(hero("offsetY"), in.readShort());
        assertEquals(hero("direction"), in.readByte());
        assertEquals(0, in.readByte());
        assertEquals(77, in.readInt());
        // Year is a short, and month and day are bytes: month 5 comes from play(), while year and
        // day are the new game's 1936 and 2.
        assertArrayEquals(new int[]{1936, 5, 2}, new int[]{in.readShort(), in.readByte(), in.readByte()});
        assertEquals(0, in.readByte());
        assertEquals(1, in.readShort());
        assertEquals(3, in.readByte());
        // Thirty plot slots follow as shorts, with only slot 1 set to 102.
        for (int slot = 0; slot < 30; slot++) {
            assertEquals(slot == 1 ? 102 : 0, in.readShort());
        }
        // Two names with a one-byte length prefix follow, and then the stream must be at its end.
        byte[] name = new byte[in.readByte()];
        in.readFully(name);
        assertEquals("/city.pak", new String(name));
        name = new byte[in.readByte()];
        in.readFully(name);
        assertEquals("/city.s", new String(name));
        assertEquals(-1, in.read());
    }

    @Test
    public void loadRestoresTheSavedGameAndTheHeroOnHisSpot() {
        play();
        int x = hero("positionX");
        int y = hero("positionY");
        int scrollY = Phone.getInt(game, "scrollY");
        Phone.system(0);
        // This dismisses the saved message; walking up to scrollY 0 then moves the hero and camera
        // away from the saved spot.
        Phone.press(-5);
        Phone.walk(-1, () -> Phone.getInt(game, "scrollY") == 0);
        Phone.set(player, "money", 1);
        Phone.set(game, "monthValue", 9);
        Phone.call(game, "setVariable", "s", 0);
        Phone.system(1);
        Phone.waitForTheMap();
        assertEquals(x, hero("positionX"));
        assertEquals(y, hero("positionY"));
        assertEquals(scrollY, Phone.getInt(game, "scrollY"));
        assertEquals(4321, hero("money"));
        assertEquals(222, hero("health"));
        assertEquals(3, hero("level"));
        assertArrayEquals(new Object[]{"3"}, ((Vector<?>) Phone.get(type, "itemList")).toArray());
        assertEquals(1, Phone.getInt(game, "rosterSize"));
        assertEquals(102, ((int[]) Phone.get(game, "plotSlots"))[1]);
        assertEquals(5, Phone.getInt(game, "monthValue"));
        assertEquals(102, Phone.call(game, "getVariable", "s"));
        assertEquals("去兴隆赌场", Phone.get(game, "currentTask"));
        // The load must not add units: the list still holds the six the level starts with.
        assertEquals(6, ((Vector<?>) Phone.get(type, "actors")).size());
    }

    @Test
    public void loadingWithNoSaveStartsANewGame() {
        Phone.walk(-4, () -> hero("positionX") >= 100);
        deleteTheSave();
        Phone.system(1);
        bind();
        Phone.waitForTheMap();
        // With no save, load starts a new game, so the hero is back at x 48 with 1000 money.
        assertEquals(48, hero("positionX"));
        assertEquals(1000, hero("money"));
    }

    @Test
    public void continueStartsTheSavedGameAfterARestartOrANewGameWithoutASave() {
        Phone.set(player, "money", 777);
        // Entry 4 returns to the title, and the later continue shows that 777 was stored on the
        // way.
        Phone.system(4);
        assertEquals(101, Phone.state());
        Phone.press('1');
        choose("mainMenu", 5);
        // Exit from the main menu destroys the MIDlet, so Phone.start launches a fresh one.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet());
        Phone.start();
        bind();
        Phone.press('1');
        choose("mainMenu", 1);
        Phone.waitForTheMap();
        // bind() runs again once the map shows, so hero() reads the player that the continue left
        // in place.
        bind();
        assertEquals(777, hero("money"));

        deleteTheSave();
        Phone.title();
        Phone.press('1');
        // Without a save, continue starts a new game with 1000 money.
        choose("mainMenu", 1);
        Phone.waitForTheMap();
        bind();
        assertEquals(1000, hero("money"));
    }

    @Test
    public void theSystemMenuTogglesSoundAndReturnsToTheTitle() {
        Phone.system(2);
        assertEquals("音效：关", ((String[]) Phone.get(Phone.get(game, "settingsMenu"), "items"))[2]);
        Phone.press(-5);
        assertEquals("音效：开", ((String[]) Phone.get(Phone.get(game, "settingsMenu"), "items"))[2]);
        // Entry 3 of the system menu returns to the title, state 101.
        choose("settingsMenu", 3);
        assertEquals(101, Phone.state());
    }

    @Test
    public void anUnpaidMoneyPurchaseFailsAndKeepsTheMoney() {
        Phone.press(Phone.RIGHT_SOFT_KEY);
        Phone.waitFor(() -> currentScreen() instanceof Form);
        Form form = (Form) currentScreen();
        assertEquals("购买游戏币:", form.getTitle());
        Phone.waitFor(() -> Phone.state() == 52);
        Command buy = (Command) Phone.get(game, "buyCommand");
        // The buy command is sent through the display twice; the send fails, and the game screen
        // returns with the failure line while money stays at 1000.
        Phone.call(Phone.display(), "commandAction", buy, form);
        Phone.call(Phone.display(), "commandAction", buy, form);
        Phone.waitFor(() -> currentScreen() == game);
        assertArrayEquals(new String[]{"短信发送失败！"}, (String[]) Phone.get(type, "speechLines"));
        assertEquals(1000, hero("money"));
    }

    @Test
    public void theLeftSoftKeyOpensTheStatusMenuAndLeavesThePauseTheFormMade() {
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(16, Phone.state());
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(11, Phone.state());
        Phone.press(Phone.RIGHT_SOFT_KEY);
        Phone.waitFor(() -> currentScreen() instanceof Form);
        // The form's back command returns to the game screen, which after a short wait sits in
        // state 52.
        Phone.call(Phone.display(), "commandAction", Phone.get(game, "backCommand"), currentScreen());
        Phone.waitFor(() -> currentScreen() == game);
        Phone.pause(300);
        assertEquals(52, Phone.state());
        Phone.press(Phone.RIGHT_SOFT_KEY);
        // While paused the right soft key does nothing, and only the left soft key resumes the
        // map.
        assertEquals(52, Phone.state());
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(11, Phone.state());
    }

    private static Displayable currentScreen() {
        return Display.getDisplay(Phone.midlet()).getCurrent();
    }
}
