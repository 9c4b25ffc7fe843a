/*
 * Checks the battle's rules by calling Game, Unit and Effect methods directly. parked leaves the
 * game on the title with empty blast frames. unit builds a Unit from a file, key and team at a
 * screen spot, and field puts units into missionActors, which is emptied again after each test.
 * Team 1 is the hero's side and team 0 the enemies'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The battle's rules: hits by facing and item, attacks and what a kill sets off, the count to the
 * battle's end, the floor's bounds, the choice of targets and effects finishing.
 */
public class BattleRulesTest {

    private Object game;
    private Class<?> type;

    private void parked() {
        Phone.title();
        game = Phone.game();
        type = Phone.type("Game");
        // Seven empty frames give each kill's blast a length of seven updates.
        Phone.set(game, "blastFrames", new Image[7]);
    }

    @After
    public void emptyField() {
        field();
    }

    private Object unit(String file, int key, int team, int x, int y) {
        Object unit = Phone.make("Unit", file, key, team);
        Phone.set(unit, "screenX", x);
        Phone.set(unit, "screenY", y);
        return unit;
    }

    private void field(Object... units) {
        Phone.set(type, "missionActors", new Vector<>(Arrays.asList(units)));
    }

    private int health(Object unit) {
        return Phone.getInt(unit, "health");
    }

    @Test
    public void theHeroHitsOnlyWhatIsInFrontOfHimAndItemsReachFurther() {
        parked();
        // The hero at 100 facing left (2) reaches front at 85 but not back at 120, and his hit
        // costs 20, 60 to 40. Facing right (4), he hits only back.
        Object hero = unit("/rl.r", 0, 1, 100, 140);
        Object front = unit("/gang.r", 1, 0, 85, 140);
        Object back = unit("/gang.r", 2, 0, 120, 140);
        Phone.set(type, "player", hero);
        field(hero, front, back);
        Phone.set(game, "remainingEnemies", 5);
        Phone.set(hero, "facing", 2);
        Phone.call(game, "checkHits");
        assertEquals(40, health(front));
        assertEquals(60, health(back));
        Phone.set(hero, "facing", 4);
        Phone.call(game, "checkHits");
        assertEquals(40, health(front));
        assertEquals(40, health(back));
        // The dart reaches back alone, 40 - 20 - 80 = -60, which kills him, sets his slot to -1
        // for the blast and counts 5 down to 4.
        Phone.set(game, "dartShot", true);
        Phone.call(game, "checkHits");
        assertEquals(40, health(front));
        assertEquals(40 - 20 - 80, health(back));
        assertFalse((Boolean) Phone.get(game, "dartShot"));
        assertEquals(-1, Phone.getInt(back, "slot"));
        assertEquals(4, Phone.getInt(game, "remainingEnemies"));
        // The grenade takes 200 from front and counts his kill, leaving 3; back, already dead, is
        // not counted again.
        Phone.set(game, "grenadeActive", true);
        Phone.call(game, "checkHits");
        Phone.set(game, "grenadeActive", false);
        assertEquals(40 - 200, health(front));
        assertEquals(3, Phone.getInt(game, "remainingEnemies"));
    }

    @Test
    public void attacksHurtByTypeAndDistanceAndAKillIsCounted() {
        parked();
        Object brother = unit("/lmft.r", 2, 1, 100, 140);
        // At 40 pixels apart the enemy's attack costs 20 + 10, 100 to 70, and at 60 apart only 10,
        // 70 to 60. The hero, 130 away, keeps his 300.
        Object enemy = unit("/gang.r", 1, 0, 140, 140);
        Object hero = unit("/rl.r", 0, 1, 10, 140);
        Phone.set(game, "remainingEnemies", 5);
        Phone.call(enemy, "attack", brother);
        assertEquals(100 - 20 - 10, health(brother));
        Phone.set(enemy, "screenX", 160);
        Phone.call(enemy, "attack", brother);
        assertEquals(70 - 10, health(brother));
        Phone.call(enemy, "attack", hero);
        assertEquals(300, health(hero));
        Phone.call(brother, "attack", enemy);
        assertEquals(60 - 10, health(enemy));
        // With 10 health left, the brother's blow kills and drops remainingEnemies to 4; a brother
        // killed the same way drops rosterSize from 3 to 2.
        Phone.set(enemy, "health", 10);
        Phone.call(brother, "attack", enemy);
        assertEquals(4, Phone.getInt(game, "remainingEnemies"));
        Phone.set(game, "rosterSize", 3);
        Phone.set(brother, "health", 5);
        Phone.call(enemy, "attack", brother);
        assertEquals(2, Phone.getInt(game, "rosterSize"));
    }

    @Test
    public void theFloorKeepsUnitsOnScreenBelowItsTopLine() {
        parked();
        // At x 0 facing left the unit is out of bounds, and facing right or up at y 120 it is in;
        // y 118 lies above the floor's top line.
        Object unit = unit("/gang.r", 1, 0, 0, 120);
        Phone.set(unit, "facing", 2);
        assertFalse((Boolean) Phone.call(game, "isInBounds", unit));
        Phone.set(unit, "facing", 4);
        assertTrue((Boolean) Phone.call(game, "isInBounds", unit));
        Phone.set(unit, "facing", 3);
        assertTrue((Boolean) Phone.call(game, "isInBounds", unit));
        Phone.set(unit, "screenY", 118);
        assertFalse((Boolean) Phone.call(game, "isInBounds", unit));
        // At x 160 facing right it is out, and so is y 194, that is 220 - 24 - 2, facing down.
        Phone.set(unit, "screenX", 160);
        Phone.set(unit, "facing", 4);
        assertFalse((Boolean) Phone.call(game, "isInBounds", unit));
        Phone.set(unit, "screenY", 220 - 24 - 2);
        Phone.set(unit, "facing", 1);
        Phone.set(unit, "screenX", 50);
        assertFalse((Boolean) Phone.call(game, "isInBounds", unit));
    }

    @Test
    public void effectsFlyAlongTheFacingUntilOffScreenAndAKillPlaysOnce() {
        parked();
        Object[] bank = (Object[]) Phone.get(Phone.type("Effect"), "imageBank");
        // Facing right, the shot moves 10 a step, 150 to 160 to 170, and the third step's 180
        // passes the right edge, which finishes it.
        bank[1] = new Image[4];
        Object shooter = unit("/gang.r", 1, 0, 150, 140);
        Phone.set(shooter, "slot", 1);
        Phone.set(shooter, "facing", 4);
        Object shot = Phone.make("Effect", (byte) 0, shooter, game, 0, 0);
        Phone.call(shot, "update");
        Phone.call(shot, "update");
        assertEquals(170, Phone.getInt(shot, "x"));
        assertFalse((Boolean) Phone.get(shot, "finished"));
        Phone.call(shot, "update");
        assertTrue((Boolean) Phone.get(shot, "finished"));

        // Slot -1 plays the seven blast frames. Six updates reach frame 6, and the seventh wraps
        // to 0 and, with no step, finishes; x stays at the unit's 150.
        Phone.set(shooter, "slot", -1);
        Object blast = Phone.make("Effect", (byte) 0, shooter, game, 0, 0);
        for (int i = 0; i < 6; i++) {
            Phone.call(blast, "update");
        }
        assertFalse((Boolean) Phone.get(blast, "finished"));
        Phone.call(blast, "update");
        assertTrue((Boolean) Phone.get(blast, "finished"));
        assertEquals(150, Phone.getInt(blast, "x"));
    }

    @Test
    public void sidesPickTargetsOnTheOtherTeamAndTheLastKillEndsTheBattle() {
        // A running new game is used here, so the game's own loop picks the targets once the state
        // is 19.
        Phone.newGame();
        game = Phone.game();
        type = Phone.type("Game");
        Object hero = Phone.get(type, "player");
        Phone.set(hero, "health", 100000);
        Object enemy = unit("/lmft.r", 1, 0, 40, 140);
        Object brother = unit("/dp.r", 2, 1, 140, 140);
        Object other = unit("/hun.r", 3, 1, 140, 180);
        for (Object unit : new Object[]{enemy, brother, other}) {
            Phone.set(unit, "health", 100000);
            Phone.set(unit, "targetIndex", -1);
        }
        field(hero, enemy, brother, other);
        Phone.set(game, "nextScript", "");
        Phone.set(game, "remainingEnemies", 2);
        Phone.set(game, "missionActive", true);
        Phone.set(type, "screenState", (byte) 19);
        Phone.waitFor(() -> Phone.getInt(enemy, "targetIndex") >= 0 && Phone.getInt(brother, "targetIndex") >= 0
                && Phone.getInt(other, "targetIndex") >= 0);
        // targetIndex is a position in missionActors: both team-1 units pick 1, the enemy, and the
        // enemy picks someone other than itself.
        assertEquals(1, Phone.getInt(brother, "targetIndex"));
        assertEquals(1, Phone.getInt(other, "targetIndex"));
        assertTrue(Phone.getInt(enemy, "targetIndex") != 1);
        // From remainingEnemies 2, two kills leave the state at 19 and only the third ends the
        // battle: state 11, the mission off and missionActors emptied.
        Phone.call(game, "onActorKilled");
        Phone.call(game, "onActorKilled");
        assertEquals(19, Phone.state());
        Phone.call(game, "onActorKilled");
        assertEquals(11, Phone.state());
        assertFalse((Boolean) Phone.get(game, "missionActive"));
        assertEquals(0, ((Vector<?>) Phone.get(type, "missionActors")).size());
    }
}
