/*
 * Tests the level 5 dragon by calling its rule methods directly while the game loop is paused. One
 * emulator serves the whole class and is sent into the boss room once. Before each test the loop
 * is frozen, and the hero and the dragon are put back at fixed spots with fixed health and a
 * resting state, so no test depends on what an earlier one left. The attack helper steps the
 * dragon frame by frame and gathers what it sees into a small array that the attack tests check.
 * The strike helper puts the hero mid-swing beside the resting dragon and reads back its health.
 */
package warrior;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The dragon's three attacks, its shots, and where the hero's strikes hurt it. */
public class BossTest {
    static Game game;
    static Object dragon;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.play();
        game.set("GameCanvas", "levelNumber", 5);
        game.set("GameCanvas", "stage", (byte) 3);
        // Level and stage must be set before state 15 is entered. The setup then waits up to 8 s
        // for state 6 before reading the actors.
        game.call("GameCanvas", "gotoState", (byte) 15);
        game.waitState(6, 8000);
        // Actor 0 of the boss room is the dragon, whose kind 7 LevelTest checks.
        dragon = game.actor(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    @Before
    public void freeze() throws Exception {
        game.freeze();
        game.set("Hero", "posX", 140);
        game.set("Hero", "posY", 36);
        game.set("Hero", "facing", (byte) 1);
        game.set("Hero", "state", 0);
        game.set("Hero", "health", 17);
        // The dragon rests at x 112, y -15. The hero at x 140, y 36 is 28 px to its right and 51
        // px below it.
        game.set(dragon, "posX", 112);
        game.set(dragon, "posY", -15);
        game.set(dragon, "state", (byte) 0);
        game.set(dragon, "health", (short) 30);
    }

    /** Starts an attack and runs the dragon frame by frame, as play does, until it rests again. */
    static int[] attack(int choice) {
        game.set(dragon, "attackChoice", choice);
        game.set(dragon, "state", (byte) 2);
        // seen holds, in order: the lowest x, the lowest y, the most shots live at once, how many
        // times busy switched on, and the most waves. Both minimums start at Integer.MAX_VALUE so
        // that the first frame sets them.
        int[] seen = {Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0, 0};
        boolean busy = false;
        // The 3000-frame cap makes an attack that never ends fail on the state assertion below
        // instead of hanging the run.
        for (int frame = 0; frame < 3000 && game.num(dragon, "state") == 2; frame++) {
            game.call(dragon, "updateState");
            game.call(dragon, "tickEntities");
            seen[0] = Math.min(seen[0], game.num(dragon, "posX"));
            seen[1] = Math.min(seen[1], game.num(dragon, "posY"));
            int live = 0;
            short[] shots = (short[]) game.get(dragon, "entityBuffer");
            // The shot buffer holds records of 9 shorts each, and element 5 of every record is
            // summed as the live count.
            for (int i = 5; i < shots.length; i += 9) live += shots[i];
            seen[2] = Math.max(seen[2], live);
            boolean now = game.num(dragon, "busy") == 1;
            // Only a change from idle to busy is counted, so a busy spell lasting many frames
            // counts as one drop.
            if (now && !busy) seen[3]++;
            busy = now;
            seen[4] = Math.max(seen[4], game.num(dragon, "waves"));
        }
        assertEquals("the attack ends", 0, game.num(dragon, "state"));
        assertEquals("back on the right", 112, game.num(dragon, "posX"));
        assertEquals(-15, game.num(dragon, "posY"));
        return seen;
    }

    @Test
    public void theFirstAttackBouncesThenDropsThreeShotsOverTheHero() {
        game.set("Hero", "posX", 60);
        // The hero is moved to x 60, left of the dragon, before the attack starts.
        int[] seen = attack(0);
        assertEquals("to the left wall", -32, seen[0]);
        assertEquals("one shot at a time", 1, seen[2]);
        assertEquals("three drops", 3, seen[3]);
    }

    @Test
    public void theSecondAttackGoesLeftAndLoosesNineShots() {
        int[] seen = attack(1);
        assertEquals(-32, seen[0]);
        assertEquals(9, seen[2]);
        // Shots can still be in flight when the attack ends, so only the buffer is ticked for 20
        // more frames. After that, element 5 of all nine records must be 0 and busy must be off.
        for (int frame = 0; frame < 20; frame++) game.call(dragon, "tickEntities");
        short[] shots = (short[]) game.get(dragon, "entityBuffer");
        for (int i = 5; i < 81; i += 9) assertEquals("every shot falls and bursts", 0, shots[i]);
        assertEquals(0, game.num(dragon, "busy"));
    }

    @Test
    public void theThirdAttackRisesAndRainsNineShotsAWave() {
        // attackLimit is set to 2, and exactly two waves are expected below.
        game.set(dragon, "nextPhase", (byte) 3);
        game.set(dragon, "attackLimit", 2);
        int[] seen = attack(2);
        assertEquals("it rises off the screen", -90, seen[1]);
        assertEquals(9, seen[2]);
        assertEquals("two waves", 2, seen[4]);
    }

    @Test
    public void aShotHurtsTheHeroOnlyWhereItMeetsHim() {
        short[] shots = (short[]) game.get(dragon, "entityBuffer");
        // With the hero at x 140, y 36, a shot at y 60 leaves his health at 17. A shot at y 10
        // takes 3 and puts him in state 4.
        game.call(dragon, "checkCollision", 145, 60, 4);
        assertEquals("below him", 17, game.num("Hero", "health"));
        game.call(dragon, "checkCollision", 145, 10, 4);
        assertEquals(14, game.num("Hero", "health"));
        assertEquals(4, game.num("Hero", "state"));
        assertEquals("the shot explodes", 1, shots[4]);
        // The same hit again finds the hero still in state 4, so health stays at 14.
        game.call(dragon, "checkCollision", 145, 10, 4);
        assertEquals("not while the hit lasts", 14, game.num("Hero", "health"));
    }

    /**
     * The dragon is reset to state 0 on every call because a hit leaves it in state 3. Its health
     * is not reset, so damage adds up across calls within one test.
     */
    static int strike(int x, int y, int facing) {
        game.set(dragon, "state", (byte) 0);
        game.set("Hero", "posX", x);
        game.set("Hero", "posY", y);
        game.set("Hero", "facing", (byte) facing);
        game.set("Hero", "state", 3);
        game.set("Hero", "step", 0);
        game.call(dragon, "checkStrike");
        return game.num(dragon, "health");
    }

    @Test
    public void strikesHurtTheRestingDragonOnlyFromBelowFacingIt() {
        // The hero is 12 px left of the dragon's x 112 and facing right, so health goes from 30 to
        // 27. Every later assertion expects 27, meaning no further damage.
        assertEquals(27, strike(100, 36, 1));
        assertEquals(3, game.num(dragon, "state"));
        assertEquals("facing away", 27, strike(100, 36, -1));
        assertEquals("too far left", 27, strike(80, 36, 1));
        // At y 30 the hero is 45 px below the dragon's y of -15 instead of 51 px.
        assertEquals("not 51 px below", 27, strike(100, 30, 1));
        // A tick of 31 is past the 30-frame rest, so chooseAttack moves the dragon into state 2.
        game.set(dragon, "tick", 31);
        game.call(dragon, "chooseAttack");
        assertEquals("it picks an attack after 30 frames", 2, game.num(dragon, "state"));
        game.set("Hero", "posX", 100);
        game.call(dragon, "checkStrike");
        assertEquals("not while it attacks", 27, game.num(dragon, "health"));
    }
}
