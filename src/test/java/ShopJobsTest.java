/*
 * Plays a fresh game per test through its keys, walking to a keeper and talking until the shop
 * opens. It then checks the game state number, menu titles, money and the item or roster store
 * after each press. Every test starts from 1000 money and an empty item list. The tests fill that
 * list directly before talking when they need items to sell or a full box.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The item shop and the brother shop, reached by talking to their keepers on the map.
 */
public class ShopJobsTest {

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
        // The live item list, so elements added here are what the shop sees and removals by the
        // shop show up here.
        items = (Vector<String>) Phone.get(type, "itemList");
    }

    private int money() {
        return Phone.getInt(player, "money");
    }

    /**
     * Walks right along the hero's row until under the keeper standing at x, then up to him, and
     * talks with him to the end of his speech.
     */
    private void talkTo(int x) {
        // Stops as soon as positionX reaches x, so the hero stands below the keeper.
        Phone.walk(-4, () -> Phone.getInt(player, "positionX") >= x);
        Phone.hold(-1, 1000);
        Phone.press(-5);
        // Each press advances the speech, and the loop ends when the state leaves 12.
        while (Phone.state() == 12) {
            Phone.press(-5);
        }
    }

    private Object menu(String name) {
        return Phone.get(game, name);
    }

    private String message() {
        return ((String[]) Phone.get(game, "messageLines"))[0];
    }

    @Test
    public void buyingAnItemAsksThenTakesItsPriceOrSaysMoneyIsShort() {
        talkTo(160);
        assertEquals(20, Phone.state());
        Phone.press(-5);
        assertEquals(21, Phone.state());
        assertEquals(7, ((String[]) Phone.get(menu("buyItemMenu"), "items")).length);
        assertEquals("补200点生命值", Phone.get(menu("buyItemMenu"), "title"));
        // Two presses of -2 move the selection two entries, so the title shows that entry's text.
        Phone.press(-2, -2);
        assertEquals("攻击：200", Phone.get(menu("buyItemMenu"), "title"));
        Phone.press(-5);
        assertEquals(23, Phone.state());
        // Cancelling the confirmation returns to the list without buying, so the item list stays
        // empty.
        Phone.press(-2, -5);
        assertEquals(21, Phone.state());
        assertEquals(0, items.size());
        // Confirming buys entry 2 for 600, leaving 1000 - 600 = 400 and storing its index "2".
        Phone.press(-5, -5);
        assertEquals(21, Phone.state());
        assertEquals(1000 - 600, money());
        assertEquals("2", items.elementAt(0));
        // A second attempt needs 600 but only 400 is left, so only the message changes.
        Phone.press(-5, -5);
        assertEquals("金钱不足！", message());
        assertEquals(400, money());
        assertEquals(1, items.size());
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(20, Phone.state());
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(11, Phone.state());
    }

    @Test
    public void aFullBoxRefusesAPurchase() {
        // Thirty items fill the box, so the third -5 below is refused before any money is taken.
        for (int i = 0; i < 30; i++) {
            items.addElement("0");
        }
        talkTo(160);
        Phone.press(-5, -5, -5);
        assertEquals(30, items.size());
        assertArrayEquals(new String[]{"物品箱已满！"}, (String[]) Phone.get(type, "speechLines"));
        assertEquals(1000, money());
    }

    @Test
    public void sellingAnItemPaysHalfItsPriceAndShortensTheList() {
        items.addElement("0");
        items.addElement("6");
        talkTo(160);
        Phone.press(-2, -5);
        assertEquals(22, Phone.state());
        Object list = menu("sellItemMenu");
        assertArrayEquals(new String[]{"金创药 - 50大洋", "燃烧瓶 - 250大洋"}, (String[]) Phone.get(list, "items"));
        // Selects the second entry "6", shown at 250, and sells it, so money goes from 1000 to
        // 1250 and only "0" remains.
        Phone.press(-2, -5, -5);
        assertEquals(22, Phone.state());
        assertEquals(1000 + 250, money());
        assertEquals(1, items.size());
        assertEquals("0", items.elementAt(0));
        // The open menu's count drops with the list, so it matches the one item left.
        assertEquals(1, Phone.getInt(list, "itemCount"));
        Phone.press(Phone.LEFT_SOFT_KEY, Phone.LEFT_SOFT_KEY);
        assertEquals(11, Phone.state());
    }

    @Test
    public void buyingABrotherTakesHisPriceAndAddsHimToTheRoster() {
        talkTo(192);
        assertEquals(33, Phone.state());
        Phone.press(-5);
        assertEquals(34, Phone.state());
        assertEquals(3, ((String[]) Phone.get(menu("buyBrotherMenu"), "items")).length);
        assertEquals("攻击力50", Phone.get(menu("buyBrotherMenu"), "title"));
        Phone.press(-2);
        assertEquals("攻击力80", Phone.get(menu("buyBrotherMenu"), "title"));
        // -1 brings the selection back to the first brother, stored as 0 in roster. His price
        // takes all 1000, so the second purchase fails.
        Phone.press(-1, -5, -5);
        assertEquals(34, Phone.state());
        assertEquals(0, money());
        assertEquals(1, Phone.getInt(game, "rosterSize"));
        assertEquals(0, ((byte[]) Phone.get(type, "roster"))[0]);
        Phone.press(-5, -5);
        assertEquals("金钱不足！", message());
        assertEquals(1, Phone.getInt(game, "rosterSize"));
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(33, Phone.state());
        Phone.press(Phone.LEFT_SOFT_KEY);
        assertEquals(11, Phone.state());
        Phone.press(Phone.LEFT_SOFT_KEY);
        // The fourth line of the status page shows the roster count.
        Phone.choose(menu("statusMenu"), 0, -1);
        assertEquals("小弟：1", ((String[]) Phone.get(menu("statusPage"), "items"))[3]);
    }
}
