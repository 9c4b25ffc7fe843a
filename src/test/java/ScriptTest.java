/*
 * Drives the script interpreter of the Game class by reflection. Each test puts lines into the
 * static script fields and advances them with stepScript. It then reads the results through
 * getVariable, findVariableIndex and evaluateCondition. The game is looked up once and shared, so
 * the variable list is emptied before each test and again by hand between two runs in one test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script interpreter's variables, conditions, labels and blocks, run line by line on the game
 * parked at its title, where its frame loop runs no script.
 */
public class ScriptTest {

    private static Object game;
    private static Class<?> type;

    @BeforeClass
    public static void parked() {
        Phone.title();
        game = Phone.game();
        type = Phone.type("Game");
    }

    @Before
    public void noVariables() {
        Phone.set(type, "statItems", new Vector<Object>());
    }

    private static void run(String... lines) {
        Phone.set(type, "scriptLines", new Vector<>(Arrays.asList(lines)));
        Phone.set(type, "scriptIndex", 0);
        Phone.set(type, "flowState", 3);
        // Steps at most 100 times and stops early once flowState becomes 5, so a script that never
        // sets it cannot hang the test.
        for (int i = 0; i < 100 && Phone.getInt(type, "flowState") != 5; i++) {
            Phone.call(game, "stepScript");
        }
    }

    private static int variable(String name) {
        return (Integer) Phone.call(game, "getVariable", name);
    }

    private static boolean holds(String condition) {
        return (Boolean) Phone.call(game, "evaluateCondition", condition);
    }

    @Test
    public void variablesAreDefinedOnceAndChangedByTheirOperator() {
        // Only the first definition of x counts: 5, then +3 gives 8, *2 gives 16, -4 gives 12 and
        // /3 gives 4. Setting the undefined y creates nothing, and the lookup ignores case.
        run("7x,5", "7x,9", "8x,3,+", "8x,2,*", "8x,4,-", "8x,3,/", "8y,1", "8mi,2");
        assertEquals(4, variable("X"));
        assertEquals(-1, Phone.call(game, "findVariableIndex", "y"));
        // Variables carry over from the first run, so the bare set of x assigns 7, and setting the
        // defined mi shows up in the game's missionIndex.
        run("7mi,0", "8x,7", "8mi,2");
        assertEquals(7, variable("x"));
        assertEquals(2, Phone.getInt(game, "missionIndex"));
    }

    @Test
    public void conditionsCompareAVariableWithANumber() {
        run("7x,4");
        assertTrue(holds("x<5"));
        assertTrue(holds("x=4"));
        assertTrue(holds("x>3"));
        assertTrue(holds("x!3"));
        assertFalse(holds("x!4"));
        assertFalse(holds("x>4"));
        assertTrue(holds("unknown=0"));
        assertFalse(holds("x"));
    }

    @Test
    public void aConditionWithALabelJumpsThereAndTheScriptEndsOnSemicolon() {
        // The true condition jumps to yes: even though the label's case differs, which skips the
        // first 100. x then becomes 3, :end skips the second 100, and ; stops before the last.
        run("7x,1", "9x=1,YES", "8x,100", "yes:", "8x,2,+", ":end", "8x,100", "end:", ";", "8x,100");
        assertEquals(3, variable("x"));
        noVariables();
        run("7x,1", "9x=0,yes", "8x,10,+", "yes:");
        assertEquals(11, variable("x"));
    }

    @Test
    public void aConditionWithoutALabelGuardsTheLinesUpToA() {
        // The false condition skips past the 100 to the first a, and the true one runs the +10, so
        // x goes 1, 3, 13.
        run("7x,1", "9x=0", "8x,100", "a", "8x,2,+", "9x=3", "8x,10,+", "a");
        assertEquals(13, variable("x"));
    }
}
