/*
 * Plays a new game through Phone: the thug is moved next to the hero, the hero answers his
 * question, and the tests follow the battle that starts, its command menu, a win with its
 * follow-up and a save, and a defeat through to the title. Each test starts from Phone.newGame and
 * reads fields by reflection. The states compared are 12 while the thug speaks, 23 for his
 * question, 19 in battle, 14 for the follow-up's messages and 11 on the map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The thug in the level asks whether to fight: the battle, its command menu, winning and defeat.
 */
public class BattleJobsTest {

    private Object game;
    private Class<?> type;
    private Object player;
    private Vector<String> items;

    @Before
    @SuppressWarnings("unchecked")
    public void newGame() {
        Phone.newGame();
        game = Phone.game();
        type = Phone.type("Game");
        player = Phone.get(type, "player");
        // The hero's items are kept as code strings, and tests add codes straight into this list
        // before they open the use menu.
        items = (Vector<String>) Phone.get(type, "itemList");
    }

    /**
     * Walks toward the thug, who wanders and chases, until they meet and he speaks; answers his
     * question with the entry given.
     */
    private void meetTheThug(int answer) {
        // He wanders the map; he is brought two tiles below the hero, within his chasing range.
        Object thug = ((Vector<?>) Phone.get(type, "actors")).elementAt(3);
        Phone.set(thug, "positionX", Phone.getInt(player, "positionX"));
        Phone.set(thug, "positionY", Phone.getInt(player, "positionY") + 32);
        // Walking down ends once the state turns 12; the select presses then page through his
        // lines up to the question's dialog.
        Phone.walk(-2, () -> Phone.state() == 12);
        while (Phone.state() == 12) {
            Phone.press(-5);
        }
        assertEquals(23, Phone.state());
        assertEquals("是否战斗", Phone.get(Phone.get(game, "confirmDialog"), "title"));
        // Entry 0 is the dialog's first entry; for answer 1, -2 moves down one before select
        // confirms.
        if (answer == 1) {
            Phone.press(-2);
        }
        Phone.press(-5);
    }

    @After
    public void endBattle() {
        // callMenu serves here as the sign that a battle was reached, and endMission is then
        // called so that no battle is left running after the test.
        if (game != null && Phone.get(game, "callMenu") != null) {
            Phone.call(game, "endMission");
        }
    }

    private void fight() {
        // Clearing the banner first means the banner a later test reads was made by this fight.
        Phone.set(game, "battleStartBanner", null);
        meetTheThug(0);
        Phone.waitFor(() -> Phone.state() == 19);
        // The huge health keeps the hero alive however long the later waits take.
        Phone.set(player, "health", 100000);
    }

    private Vector<?> fighters() {
        return (Vector<?>) Phone.get(type, "missionActors");
    }

    private void command(int entry) {
        // The right soft key opens the command menu in state 28; the entries used are 0 to call a
        // brother, 1 to use an item and 2 to retreat.
        Phone.press(Phone.RIGHT_SOFT_KEY);
        assertEquals(28, Phone.state());
        Phone.choose(Phone.get(game, "callMenu"), entry, -4);
    }

    @Test
    public void refusingTheFightStoresTheAnswerAndTheScriptGoesOnByIt() {
        meetTheThug(1);
        // SLX holds the index of the answer given, 1 here and 0 after agreeing, and the script
        // goes on with the thug's parting line.
        assertEquals(1, Phone.call(game, "getVariable", "SLX"));
        assertEquals(12, Phone.state());
        assertArrayEquals(new String[]{"哼，算你识相，滚吧！"}, (String[]) Phone.get(type, "speechPages"));
    }

    @Test
    public void theBattlePutsEveryoneOnTheFloorAndTheyFight() {
        Phone.call(game, "addBrother", 0, 1);
        Phone.call(game, "addBrother", 1, 1);
        fight();
        assertEquals(0, Phone.call(game, "getVariable", "SLX"));
        assertArrayEquals(new String[]{"战斗开始"}, (String[]) Phone.get(Phone.get(game, "battleStartBanner"), "items"));
        String[] names = new String[fighters().size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) Phone.get(fighters().elementAt(i), "name");
        }
        assertArrayEquals(new String[]{"阿强", "黑虎", "打手", "打手", "流氓", "地痞"}, names);
        // Holding up for 1.5 s takes the hero to the top of the floor, where he stops at screenY
        // 116.
        Phone.hold(-1, 1500);
        assertEquals(116, Phone.getInt(player, "screenY"));
        Phone.walk(-3, () -> Phone.getInt(player, "screenX") < 96);
        // A select press stamps lastKeyTime with a later value, but key code 53, the digit 5, sent
        // straight to the display's keyPressed leaves it unchanged 100 ms later.
        long struck = (Long) Phone.get(game, "lastKeyTime");
        Phone.press(-5);
        long again = (Long) Phone.get(game, "lastKeyTime");
        assertTrue(again > struck);
        Phone.call(Phone.display(), "keyPressed", 53);
        Phone.pause(100);
        assertEquals(again, Phone.get(game, "lastKeyTime"));
        // Team 0 is the thug's side, so this waits until the fight has wounded at least one enemy.
        Phone.waitFor(() -> {
            for (Object unit : fighters()) {
                if (Phone.getInt(unit, "health") < Phone.getInt(unit, "maxHealth") && Phone.getInt(unit, "team") == 0) {
                    return true;
                }
            }
            return false;
        });
        command(2);
    }

    @Test
    public void theCommandMenuCallsBrothersUsesBattleItemsAndRetreats() {
        Phone.call(game, "addBrother", 0, 1);
        fight();
        // With only brother 0 added, the call shows the no-brother message and the state stays 19.
        // Once brother 2 is added, the state shows 27 until he joins as the sixth fighter.
        command(0);
        assertEquals("现在没有小弟可呼叫", ((String[]) Phone.get(game, "messageLines"))[0]);
        assertEquals(19, Phone.state());
        Phone.call(game, "addBrother", 2, 1);
        command(0);
        assertEquals(27, Phone.state());
        Phone.waitFor(() -> Phone.state() == 19);
        assertEquals(6, fighters().size());
        assertEquals("混混", Phone.get(fighters().lastElement(), "name"));
        // Codes 0, 5 and 6 list as the three names asserted below. -2 and then two selects pick
        // and confirm the second entry, code 5, which leaves the list and sets the hero's slot to
        // 1.
        items.addElement("0");
        items.addElement("5");
        items.addElement("6");
        command(1);
        assertEquals(25, Phone.state());
        assertArrayEquals(new String[]{"金创药", "飞  镖", "燃烧瓶"}, (String[]) Phone.get(Phone.get(game, "useMenu"), "items"));
        Phone.press(-2, -5, -5);
        assertEquals(19, Phone.state());
        assertArrayEquals(new String[]{"0", "6"}, items.toArray());
        assertEquals(1, Phone.getInt(player, "slot"));
        // The second entry is now code 6, which keeps fireBottleActive set until its effect ends.
        command(1);
        Phone.press(-2, -5, -5);
        assertTrue((Boolean) Phone.get(game, "fireBottleActive"));
        Phone.waitFor(() -> !(Boolean) Phone.get(game, "fireBottleActive"));
        command(2);
        // Back on the map; the thug, still at the hero's side, may start talking again at once.
        assertFalse((Boolean) Phone.get(game, "missionActive"));
        assertEquals(0, fighters().size());
    }

    /**
     * Throws a grenade that ends the fight; waits for the follow-up's first message.
     */
    private void winWithAGrenade() {
        items.addElement("2");
        fight();
        command(1);
        // Two selects take the first use-menu entry and confirm it.
        Phone.press(-5, -5);
        Phone.waitFor(() -> Phone.state() == 14);
    }

    @Test
    public void winningEndsTheBattleAndTheFollowUpGivesAPlotThatPays() {
        int money = Phone.getInt(player, "money");
        winWithAGrenade();
        assertArrayEquals(new String[]{"战斗结束"}, (String[]) Phone.get(Phone.get(game, "battleEndBanner"), "items"));
        assertArrayEquals(new String[]{"恶霸的场子归你了！"}, (String[]) Phone.get(type, "speechLines"));
        Phone.press(-5);
        Phone.waitForTheMap();
        // The win fills plot slot 1 with 102, pays 300, raises the hero to level 2, and removes
        // the thug so that his name finds no actor.
        assertEquals(102, ((int[]) Phone.get(game, "plotSlots"))[1]);
        assertEquals(money + 300, Phone.getInt(player, "money"));
        assertEquals(2, Phone.getInt(player, "level"));
        assertEquals(-1, Phone.call(game, "findActorIndexByName", "恶霸"));
        // The status menu's entry 2 lists the one plot, and two left soft presses close both
        // menus.
        Phone.press(Phone.LEFT_SOFT_KEY);
        Phone.choose(Phone.get(game, "statusMenu"), 2, -2);
        assertArrayEquals(new String[]{"兴隆堵场"}, (String[]) Phone.get(Phone.get(game, "plotMenu"), "items"));
        Phone.press(Phone.LEFT_SOFT_KEY, Phone.LEFT_SOFT_KEY);
        // Setting 599 elapsed ticks brings the next payout close, so the wait sees the plot add
        // 100 more, for 400 over the start.
        Phone.set(game, "elapsedTicks", 599);
        Phone.waitFor(() -> Phone.getInt(player, "money") == money + 400);
    }

    @Test
    public void aGameSavedAfterTheWinAndTheOpenedBoxLoadsWithoutTheThugOrTheBoxsTrigger() {
        winWithAGrenade();
        Phone.press(-5);
        Phone.waitForTheMap();
        // The hero walks right to x 88, then down into the box until its message shows in state
        // 14.
        Phone.walk(-4, () -> Phone.getInt(player, "positionX") >= 88);
        Phone.walk(-2, () -> Phone.state() == 14);
        Phone.press(-5);
        Phone.waitForTheMap();
        Phone.system(0);
        Phone.press(-5);
        Phone.system(1);
        Phone.waitForTheMap();
        // After the reload the thug is gone, five actors remain, no trigger has code 8 * 24 + 6 =
        // 198, and the tile at 6, 8 reads 1.
        assertEquals(-1, Phone.call(game, "findActorIndexByName", "恶霸"));
        assertEquals(5, ((Vector<?>) Phone.get(type, "actors")).size());
        assertEquals(-1, Phone.call(game, "findIndexByCode", 8 * 24 + 6));
        assertEquals(1, (byte) Phone.call(game, "tileAt", 6, 8, 0));
    }

    @Test
    public void aBattleWonByAnItemWithNoFollowUpEndsOnTheMap() {
        items.addElement("2");
        fight();
        // The thug stands still, so he cannot walk into the hero and speak once the battle ends.
        Phone.set(((Vector<?>) Phone.get(type, "actors")).elementAt(3), "animating", false);
        // An empty nextScript leaves no follow-up, so the grenade's win goes straight to the map
        // with the mission over.
        Phone.set(game, "nextScript", "");
        command(1);
        Phone.press(-5, -5);
        assertFalse((Boolean) Phone.get(game, "missionActive"));
        assertEquals(11, Phone.state());
    }

    @Test
    public void defeatOffersAnUnpaidReviveThenTheEndingAndTheTitle() {
        fight();
        // With health at 1, the next enemy hit brings the defeat and the revive form.
        Phone.set(player, "health", 1);
        Phone.waitFor(() -> currentScreen() instanceof Form);
        Form form = (Form) currentScreen();
        assertEquals("购买复活:", form.getTitle());
        // The display pauses the game when the form shows; that comes after the form is current.
        Phone.waitFor(() -> Phone.state() == 52);
        Command buy = (Command) Phone.get(game, "buyCommand");
        // The first buy leaves the form current and the second moves to state 10. The game screen
        // then shows endImage, and once titleTick reaches 8 the left soft key leads to state 101.
        Phone.call(Phone.display(), "commandAction", buy, form);
        assertTrue(currentScreen() instanceof Form);
        Phone.call(Phone.display(), "commandAction", buy, form);
        assertEquals(10, Phone.state());
        Phone.waitFor(() -> currentScreen() == game);
        assertNotNull(Phone.get(game, "endImage"));
        Phone.waitFor(() -> Phone.getInt(game, "titleTick") >= 8);
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(101, Phone.state());
    }

    @Test
    public void aNewGameAfterADefeatInWhichAnItemWasUsedDrawsItsMap() {
        items.addElement("6");
        fight();
        command(1);
        Phone.press(-5, -5);
        Phone.set(player, "health", 1);
        Phone.waitFor(() -> currentScreen() instanceof Form);
        Phone.call(Phone.display(), "commandAction", Phone.get(game, "backCommand"), currentScreen());
        assertEquals(10, Phone.state());
        Phone.waitFor(() -> currentScreen() == game);
        Phone.press(Phone.LEFT_SOFT_KEY);
        Phone.newGame();
        // After the new game, the pixel at 2, 100 of a fresh paint must not be white, which shows
        // the map is drawn.
        Image screen = Image.createImage(176, 220);
        Phone.call(game, "paint", screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 2, 100, 1, 1);
        assertNotEquals(0xffffffff, pixel[0]);
    }

    private static Displayable currentScreen() {
        return Display.getDisplay(Phone.midlet()).getCurrent();
    }
}
