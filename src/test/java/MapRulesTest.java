/*
 * Checks tile walkability, unit placement, chasing and the date roll by calling game methods
 * through reflection on state the test writes itself, not by keys. The class setup parks the game
 * at the title once. Before each test a small map and two units are written into the game's
 * fields. The helpers then set a unit's spot or a date, call one method and read back what it
 * changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Walkable tiles, placing units on a small map, chasing, and the calendar, on the game parked at
 * its title, where its frame loop does not touch them.
 */
public class MapRulesTest {

    private static Object game;
    private static Class<?> type;
    private Object hero;
    private Object other;

    @BeforeClass
    public static void parked() {
        Phone.title();
        game = Phone.game();
        type = Phone.type("Game");
    }

    /**
     * An 8 by 6 map of 16-pixel tiles, all ground but tile (2, 1), a wall, tile (1, 2), which has
     * no ground, and tile (3, 3), whose overhead layer blocks; the hero and a gang member on it.
     */
    @Before
    public void smallMap() {
        // Four header bytes (width, height, tile width, tile height), then two bytes per tile: the
        // ground layer at 4 + 2·tile and the overhead layer just after it.
        byte[] map = new byte[4 + 8 * 6 * 2];
        map[0] = 8;
        map[1] = 6;
        map[2] = 16;
        map[3] = 16;
        for (int tile = 0; tile < 48; tile++) {
            map[4 + tile * 2] = 1;
        }
        // Tile 10 is row 1, column 2, because index = row·8 + column; likewise 17 is row 2, column
        // 1 and 27 is row 3, column 3.
        map[4 + (8 + 2) * 2] = -2;
        map[4 + (16 + 1) * 2] = 0;
        map[4 + (24 + 3) * 2 + 1] = -3;
        Phone.set(game, "mapData", map);
        Phone.set(game, "mapWidth", 8);
        Phone.set(game, "mapHeight", 6);
        Phone.set(game, "tileWidth", 16);
        Phone.set(game, "tileHeight", 16);
        hero = Phone.make("Unit", "/rl.r", 0);
        // Its id 5 is what targetActorId reports when the hero runs into this unit.
        other = Phone.make("Unit", "/gang.r", 5);
        Phone.set(other, "positionX", 96);
        Phone.set(type, "player", hero);
        Vector<Object> actors = new Vector<>();
        actors.addElement(hero);
        actors.addElement(other);
        Phone.set(type, "actors", actors);
    }

    private boolean walkable(int tile) {
        return (Boolean) Phone.call(game, "isWalkable", tile);
    }

    private boolean place(Object unit, int x, int y, int direction) {
        Phone.set(unit, "positionX", x);
        Phone.set(unit, "positionY", y);
        Phone.set(unit, "direction", (byte) direction);
        return (Boolean) Phone.call(game, "canPlaceActor", unit);
    }

    @Test
    public void groundIsWalkableUnlessMissingOrNegativeInEitherLayer() {
        assertTrue(walkable(0));
        assertFalse(walkable(8 + 2));
        assertFalse(walkable(16 + 1));
        assertFalse(walkable(24 + 3));
        // An index past the 48 tiles counts as walkable.
        assertTrue(walkable(1000));
        // With integer division, 40/16 = 2 and 20/16 = 1, so the pixel lies in tile 1·8 + 2 = 10,
        // the wall.
        assertEquals(8 + 2, Phone.call(game, "tileIndexAt", 40, 20));
    }

    @Test
    public void aStepIsRefusedIntoAWallOffTheMapOrIntoAnotherUnit() {
        assertTrue(place(hero, 0, 0, 4));
        assertFalse(place(hero, 16, 0, 4));
        assertTrue((Boolean) Phone.get(game, "blockedFlag"));
        assertEquals(8 + 2, Phone.getInt(game, "blockedTile"));
        // A refusal off the map sets neither blockedFlag nor a target, which tells it apart from a
        // wall or a unit.
        assertFalse(place(hero, 0, 0, 2));
        assertFalse((Boolean) Phone.get(game, "blockedFlag"));
        assertEquals(-1, Phone.getInt(game, "targetActorId"));
        // From x 84 the step meets the unit at x 96, and the refusal names its id with no wall
        // flagged.
        assertFalse(place(hero, 84, 0, 4));
        assertFalse((Boolean) Phone.get(game, "blockedFlag"));
        assertEquals(5, Phone.getInt(game, "targetActorId"));
    }

    @Test
    public void onlyAnAlertUnitTurnsTowardItsTargetWithinTwoTiles() {
        place(hero, 96, 48, 1);
        place(other, 64, 48, 1);
        // At its default priority the unit ignores the hero 32 pixels (two tiles) away; at
        // priority 20 it turns to him.
        Phone.call(game, "chaseTarget", other, hero);
        assertEquals(1, Phone.getInt(other, "direction"));
        Phone.set(other, "priority", 20);
        Phone.call(game, "chaseTarget", other, hero);
        assertEquals(4, Phone.getInt(other, "direction"));
        // Now the hero is 32 pixels below and 4 to the right, and the alert unit turns from
        // direction 3 to 1.
        place(other, 96, 16, 3);
        Phone.set(hero, "positionX", 100);
        Phone.call(game, "chaseTarget", other, hero);
        assertEquals(1, Phone.getInt(other, "direction"));
    }

    private void day(int year, int month, int day, int ticks) {
        Phone.set(game, "yearValue", year);
        Phone.set(game, "monthValue", month);
        Phone.set(game, "dayOfMonth", day);
        Phone.set(game, "elapsedTicks", ticks);
        Phone.call(game, "updateGameClock");
    }

    private void assertDate(int year, int month, int day) {
        assertEquals(year + "-" + month + "-" + day, Phone.getInt(game, "yearValue") + "-"
                + Phone.getInt(game, "monthValue") + "-" + Phone.getInt(game, "dayOfMonth"));
    }

    @Test
    public void theCalendarRollsMonthsAndYearsEveryTwentyTicks() {
        // A day passes only on a tick count that is a multiple of 20: 39 leaves the 27th, while 40
        // moves it to the 28th.
        day(1936, 2, 27, 39);
        assertDate(1936, 2, 27);
        day(1936, 2, 27, 40);
        assertDate(1936, 2, 28);
        // February ends on the 28th in 1937 and on the 29th in 1936, and both roll to March 1.
        day(1937, 2, 28, 40);
        assertDate(1937, 3, 1);
        day(1936, 2, 29, 40);
        assertDate(1936, 3, 1);
        day(1936, 4, 30, 60);
        assertDate(1936, 5, 1);
        day(1936, 1, 31, 60);
        assertDate(1936, 2, 1);
        day(1936, 12, 31, 60);
        assertDate(1937, 1, 1);
    }
}
