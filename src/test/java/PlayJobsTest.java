/*
 * Plays a fresh game by keys on the shipped level, checking the map, walking, other units,
 * talking, a trigger tile, the status menu and the world map through fields read by reflection.
 * Before each test Phone.newGame goes from the title to the map and waits for the scripts to
 * finish. The test then binds the game screen, the Game class and the player that game created.
 * Most tests hold arrow keys until a position or scroll condition holds, then read positions,
 * screen states and lists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * A new game on the shipped level: the map, walking, talking, triggers, the status menu and the
 * world map, played by keys.
 */
public class PlayJobsTest {

    private Object game;
    private Class<?> type;
    /**
     * Read after newGame so it is this game's unit, not one left from an earlier test.
     */
    private Object player;

    @Before
    public void newGame() {
        Phone.newGame();
        game = Phone.game();
        type = Phone.type("Game");
        player = Phone.get(type, "player");
    }

    private int hero(String field) {
        return Phone.getInt(player, field);
    }

    private int money() {
        return hero("money");
    }

    private String[] shown() {
        return (String[]) Phone.get(type, "speechLines");
    }

    /**
     * Works from the map (state 11), where the left soft key opens the status menu, or from the
     * status menu (16) already open; in any other state the assertion fails.
     */
    private void status(int entry) {
        if (Phone.state() == 11) {
            Phone.press(Phone.LEFT_SOFT_KEY);
        }
        assertEquals(16, Phone.state());
        Phone.choose(Phone.get(game, "statusMenu"), entry, -2);
    }

    @Test
    public void newGameRunsTheScriptsBehindTheLoadingScreenAndShowsTheMap() {
        Phone.title();
        // '1' opens the main menu at entry 0, the new-game entry, and -5 selects it, so the
        // loading screen (13) can be caught before the map (11).
        Phone.press('1', -5);
        Phone.waitFor(() -> Phone.state() == 13);
        Phone.waitFor(() -> Phone.state() == 11);
        Vector<?> variables = (Vector<?>) Phone.get(type, "statItems");
        for (String name : new String[]{"mi", "s", "SLX", "IMS", "box", "thug"}) {
            assertTrue(name, (Integer) Phone.call(game, "findVariableIndex", name) >= 0);
        }
        assertEquals(6, variables.size());
        Vector<?> actors = (Vector<?>) Phone.get(type, "actors");
        assertEquals(6, actors.size());
        assertEquals(Phone.get(type, "player"), actors.elementAt(0));
        assertEquals(24, Phone.getInt(game, "mapWidth"));
        for (String image : new String[]{"numberImage", "yearImages", "moneyImage", "brotherImage", "xImage", "tileImage"}) {
            assertNotNull(image, Phone.get(game, image));
        }
        assertEquals("去兴隆赌场", Phone.get(game, "currentTask"));
    }

    @Test
    public void arrowsWalkTheHeroAndTheCameraFollowsToTheMapsEdges() {
        int startX = hero("positionX");
        Phone.hold(-4, 300);
        assertTrue(hero("positionX") > startX);
        assertEquals(0, Phone.getInt(game, "scrollX"));
        Phone.walk(-4, () -> Phone.getInt(game, "scrollX") < 0);
        assertEquals(hero("offsetX"), hero("positionX") + Phone.getInt(game, "scrollX"));
        // The map is 24·16 = 384 pixels wide and scrolling stops at 176 − 384 = −208; a further
        // 1.5 s hold must not pass it, and the hero stays clear of the last column, which starts
        // at 23·16.
        Phone.walk(-4, () -> Phone.getInt(game, "scrollX") == 176 - 24 * 16);
        Phone.hold(-4, 1500);
        assertEquals(176 - 24 * 16, Phone.getInt(game, "scrollX"));
        assertTrue(hero("positionX") + 16 < 23 * 16);
        // The border wall on row 0 stops him going up.
        Phone.hold(-1, 2500);
        int top = hero("positionY");
        // positionY + 14 ≥ 16 checks that he stopped below the row-0 wall, and holding up longer
        // changes neither y nor scrollY.
        assertTrue(top + 14 >= 16);
        Phone.hold(-1, 500);
        assertEquals(top, hero("positionY"));
        assertEquals(0, Phone.getInt(game, "scrollY"));
    }

    @Test
    public void othersMoveAndTheDateAdvancesADayEveryTwentySeconds() {
        Object walker = ((Vector<?>) Phone.get(type, "actors")).elementAt(2);
        int x = Phone.getInt(walker, "positionX");
        int y = Phone.getInt(walker, "positionY");
        Phone.waitFor(() -> Phone.getInt(walker, "positionX") != x || Phone.getInt(walker, "positionY") != y);
        // Setting the count to 19 means the next tick reaches 20, so the frame loop advances the
        // day by one without waiting out a whole period.
        Phone.set(game, "elapsedTicks", 19);
        int day = Phone.getInt(game, "dayOfMonth");
        Phone.waitFor(() -> Phone.getInt(game, "elapsedTicks") == 20);
        assertEquals(day + 1, Phone.getInt(game, "dayOfMonth"));
    }

    @Test
    public void selectWhileFacingSomeoneShowsTheirSpeechTwoLinesAtATime() {
        Phone.walk(-4, () -> hero("positionX") >= 64);
        Phone.hold(-1, 1500);
        // 阿福 stands in his way; he does not start talking by himself.
        assertTrue(hero("positionY") >= 40);
        assertEquals(11, Phone.state());
        Phone.press(-5);
        assertEquals(12, Phone.state());
        assertEquals("阿福", Phone.get(game, "speakerName"));
        assertTrue((Integer) Phone.call(game, "findActorIndexByName", "阿福") >= 0);
        String[] pages = (String[]) Phone.get(type, "speechPages");
        assertTrue(pages.length >= 5);
        assertEquals(0, Phone.getInt(game, "speechPageStart"));
        Phone.press(-2);
        assertEquals(2, Phone.getInt(game, "speechPageStart"));
        // Select pages on until the speech closes and the map returns.
        while (Phone.state() == 12) {
            Phone.press(-5);
        }
        assertEquals(11, Phone.state());
    }

    @Test
    public void aTriggerTileRunsItsScriptAndTheEmptiedBoxNothingMore() {
        int money = money();
        Phone.walk(-4, () -> hero("positionX") >= 88);
        Phone.walk(-2, () -> Phone.state() == 14);
        assertArrayEquals(new String[]{"你发现了一个木箱。"}, shown());
        Phone.press(-5);
        Phone.waitFor(() -> money() == money + 500);
        Phone.waitFor(() -> ((Vector<?>) Phone.get(type, "itemList")).contains("0"));
        Phone.waitFor(() -> Phone.state() == 15);
        int x = hero("positionX");
        Phone.waitFor(() -> (Boolean) Phone.get(game, "messageActive"));
        // While the script runs, the hero is moved 32 pixels (two tiles) right of where he stood
        // when state 15 began.
        assertEquals(x + 32, hero("positionX"));
        // tileAt with 6, 8 and layer 0 reads 1 once the box is emptied.
        assertEquals(1, (byte) Phone.call(game, "tileAt", 6, 8, 0));
        assertEquals("箱子已经空了", ((String[]) Phone.get(game, "messageLines"))[0]);
        Phone.waitForTheMap();
        // Walking back over the tile keeps the map up and leaves money and items unchanged, so the
        // emptied box runs nothing more.
        Phone.walk(-3, () -> hero("positionX") <= x - 16);
        assertEquals(11, Phone.state());
        assertEquals(money + 500, money());
        assertEquals(1, ((Vector<?>) Phone.get(type, "itemList")).size());
    }

    @Test
    public void theStatusMenuShowsTheHeroUsesHealItemsAndRefusesBattleItems() {
        status(0);
        assertEquals(17, Phone.state());
        String[] page = (String[]) Phone.get(Phone.get(game, "statusPage"), "items");
        assertArrayEquals(new String[]{"经验：0 (1级)", "金钱：1000", "生命：300/500", "小弟：0", "1936年2月2日"}, page);
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(16, Phone.state());
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(11, Phone.state());

        Vector<String> items = (Vector<String>) Phone.get(type, "itemList");
        items.addElement("0");
        items.addElement("2");
        Phone.set(player, "health", 400);
        status(1);
        assertEquals(24, Phone.state());
        Object list = Phone.get(game, "useMenu");
        assertArrayEquals(new String[]{"金创药", "手  雷"}, (String[]) Phone.get(list, "items"));
        assertEquals("补200点生命值", Phone.get(list, "title"));
        // Two selects use the heal item: health goes 400 + 200 = 600, held at the 500 maximum, and
        // the item leaves the list, so the title now describes 手  雷.
        Phone.press(-5, -5);
        assertEquals(500, hero("health"));
        assertEquals(1, items.size());
        assertEquals("攻击：200", Phone.get(list, "title"));
        // Selecting the battle-only item outside battle shows a message and leaves the list at one
        // item.
        Phone.press(-5);
        assertEquals("此物品只能在战斗中使用！", ((String[]) Phone.get(game, "messageLines"))[0]);
        assertEquals(1, items.size());
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(16, Phone.state());

        status(2);
        assertEquals(30, Phone.state());
        assertEquals("没有任何地盘", Phone.get(Phone.get(game, "plotMenu"), "title"));
        Phone.press(Phone.LEFT_SOFT_KEY);
        status(3);
        assertArrayEquals(new String[]{"去兴隆赌场"}, shown());
        Phone.press(-5);
        assertEquals(11, Phone.state());
        status(4);
        assertEquals(46, Phone.state());
        Phone.press(Phone.LEFT_SOFT_KEY);
        status(5);
        assertEquals(18, Phone.state());
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(16, Phone.state());
    }

    @Test
    public void zeroOpensTheWorldMapAndZeroOrEitherSoftKeyClosesIt() {
        // Each round opens the world map with '0' and closes it with a different key, which must
        // return to the map state 11.
        for (int key : new int[]{'0', Phone.RIGHT_SOFT_KEY, Phone.LEFT_SOFT_KEY}) {
            Phone.press('0');
            assertEquals(46, Phone.state());
            Phone.press(key);
            assertEquals(11, Phone.state());
        }
    }

    @Test
    public void aFullBoxRefusesAnotherItem() {
        Vector<String> items = (Vector<String>) Phone.get(type, "itemList");
        for (int i = 0; i < 30; i++) {
            items.addElement("0");
        }
        // With 30 items already in the list, adding one more leaves the size at 30 and shows the
        // full-box line.
        Phone.call(game, "addItem", 1, false);
        assertEquals(30, items.size());
        assertArrayEquals(new String[]{"物品箱已满！"}, shown());
    }
}
