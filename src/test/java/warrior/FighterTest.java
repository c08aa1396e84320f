/*
 * Tests how level 0 enemies hurt the hero, how far his strikes reach and where enemies turn, by
 * calling each enemy's rule methods with the game loop frozen. Actor 1 serves as the walking enemy
 * and actor 3 as the guard. Every placement puts the enemy on row y 120 with 6 health. Before each
 * test the hero returns to x 40 on that row, facing right, idle, with 17 health. Each helper sets
 * fields and then makes a single call, so every assertion sees exactly one step of the game's
 * rules.
 */
package warrior;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** How enemies on level 0 hurt the hero, where his strikes reach them, and where they turn. */
public class FighterTest {
    static Game game;
    static Object walker;
    static Object guard;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.play();
        walker = game.actor(1);
        guard = game.actor(3);
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    @Before
    public void freeze() throws Exception {
        game.freeze();
        hero(40, 120, 1, 0);
        game.set("Hero", "health", 17);
    }

    static void hero(int x, int y, int facing, int state) {
        game.set("Hero", "posX", x);
        game.set("Hero", "posY", y);
        game.set("Hero", "facing", (byte) facing);
        game.set("Hero", "state", state);
    }

    static void place(Object enemy, int x, int direction, int state) {
        game.set(enemy, "posX", x);
        game.set(enemy, "posY", 120);
        game.set(enemy, "direction", direction);
        game.set(enemy, "state", (byte) state);
        // Health is set back to 6 on every placement, so strike results are always measured
        // against 6.
        game.set(enemy, "health", (short) 6);
    }

    /** One walking step of a kind 0 enemy, which acts on every second frame. */
    static void step(int x, int direction) {
        place(walker, x, direction, 1);
        // Both timers are set before every step so that each call starts from the same timing.
        game.set(walker, "attackTimer", (byte) 2);
        game.set(walker, "timer", (byte) 10);
        game.call(walker, "updateState");
    }

    @Test
    public void aWalkingEnemyHurtsTheHeroAheadOfItOnItsRow() {
        // A walker at x 60 moving left is 20 px ahead of the hero at x 40 on his row. Health drops
        // from 17 to 16 and the hero enters state 4.
        step(60, -1);
        assertEquals(16, game.num("Hero", "health"));
        assertEquals(4, game.num("Hero", "state"));
        step(60, -1);
        assertEquals("not while the hit lasts", 16, game.num("Hero", "health"));
        // The hero's state is reset to 0, so the misses that follow come from the enemy's
        // direction and the row, not from the hit still lasting.
        hero(40, 120, 1, 0);
        step(60, 1);
        assertEquals("not behind it", 16, game.num("Hero", "health"));
        hero(40, 88, 1, 0);
        step(60, -1);
        assertEquals("not on another row", 16, game.num("Hero", "health"));
    }

    @Test
    public void aGuardAttacksWhenTheHeroStaysInItsRange() {
        place(guard, 70, -1, 0);
        // The guard is 30 px to the hero's right and faces him. The loop allows up to 40 calls and
        // stops as soon as health changes, and the loss must be exactly 2.
        for (int i = 0; i < 40 && game.num("Hero", "health") == 17; i++) {
            game.call(guard, "updateState");
        }
        assertEquals("a kind 2 strike costs 2", 15, game.num("Hero", "health"));
    }

    /** The hero's strike at the given step of his swing, against an enemy dx ahead. */
    static int strike(Object enemy, int dx, int facing, int step, int row) {
        // The enemy stands at 100 + dx facing left, and the hero stands at x 100.
        place(enemy, 100 + dx, -1, 0);
        hero(100, row, facing, 3);
        game.set("Hero", "step", step);
        game.call(enemy, "checkStrike");
        return game.num(enemy, "health");
    }

    @Test
    public void strikesReachOnlyWithinRangeOnTheRowAtTheHittingSteps() {
        // At step 0 the strike takes 3, leaving 6 - 3 = 3. At step 5 it takes 4, leaving 2. At
        // step 1 health stays at 6.
        assertEquals("30 px ahead", 3, strike(walker, 30, 1, 0, 120));
        assertEquals(3, game.num(walker, "state"));
        assertEquals("the third step hits harder", 2, strike(walker, 30, 1, 5, 120));
        assertEquals("60 px ahead is too far", 6, strike(walker, 60, 1, 0, 120));
        assertEquals("behind his back", 6, strike(walker, -30, 1, 0, 120));
        // Facing left, the hero strikes an enemy 30 px behind him. This lies inside the 12 to 44
        // px window that Game.strike uses on that side.
        assertEquals("facing back", 3, strike(walker, -30, -1, 0, 120));
        assertEquals("another row", 6, strike(walker, 30, 1, 0, 88));
        assertEquals("between hitting steps", 6, strike(walker, 30, 1, 1, 120));
        assertEquals("a guard too", 3, strike(guard, 30, 1, 0, 120));
        // In state 4 the walker takes no damage from a strike that reaches it.
        place(walker, 130, -1, 4);
        hero(100, 120, 1, 3);
        game.set("Hero", "step", 0);
        game.call(walker, "checkStrike");
        assertEquals("not once it is dying", 6, game.num(walker, "health"));
    }

    static int turn(int x, int direction) {
        place(walker, x, direction, 1);
        // clampPosition is called once with 8 and 1700, and the resulting direction is returned.
        game.call(walker, "clampPosition", 8, 1700);
        return game.num(walker, "direction");
    }

    @Test
    public void enemiesTurnBackAtWallsGapsAndTheDeadlyFloor() {
        // At x 300 the ground ahead keeps the direction at 1. At the gap (x 600) and the deadly
        // floor (x 1050) it flips to -1. At x 20 moving left, the wall flips it to 1.
        assertEquals("ground ahead", 1, turn(300, 1));
        assertEquals("the gap", -1, turn(600, 1));
        assertEquals("the deadly floor", -1, turn(1050, 1));
        assertEquals("the wall", 1, turn(20, -1));
        // This is read after the wall turn: the walker ends in state 0 although place put it in
        // state 1.
        assertEquals(0, game.num(walker, "state"));
    }
}
