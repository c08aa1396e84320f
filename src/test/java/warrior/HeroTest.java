/*
 * Tests the hero's falls, his item caps and his health limits by setting his fields and calling
 * his methods once each, with the game loop frozen. One game on level 0 serves all three tests,
 * and it is frozen again before each one. The fall test unpauses the loop at its end so that the
 * death runs on into state 17.
 */
package warrior;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The hero's landing, his items and their caps, and his health, on level 0. */
public class HeroTest {
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.play();
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    @Before
    public void freeze() throws Exception {
        game.freeze();
    }

    /** Lets the hero fall one frame from y at x. */
    static void fall(int x, int y) {
        game.set("Hero", "posX", x);
        game.set("Hero", "posY", y);
        game.set("Hero", "state", 2);
        game.set("Hero", "jumpPhase", (byte) 1);
        game.set("Hero", "speed", 4);
        // One jump call advances one frame of the fall, starting with jumpPhase 1 at speed 4.
        game.call(game.hero(), "jump");
    }

    @Test
    public void aFallLandsOnGroundPassesWallsAndDiesOnTheDeadlyFloor() throws Exception {
        // At x 100 a fall from y 100 lands at y 120 and jumpPhase becomes 2. The next jump call
        // completes the landing into state 0.
        fall(100, 100);
        assertEquals("feet on row 5's top, less landOffset 40", 120, game.num("Hero", "posY"));
        assertEquals(2, game.num("Hero", "jumpPhase"));
        game.call(game.hero(), "jump");
        assertEquals(0, game.num("Hero", "state"));

        // At x 4, over the wall, nothing stops the fall: after one frame jumpPhase is still 1 and
        // y is 121.
        fall(4, 100);
        assertEquals("over the wall he falls on", 1, game.num("Hero", "jumpPhase"));
        assertEquals(121, game.num("Hero", "posY"));

        fall(1100, 100);
        assertEquals(0, game.num("Hero", "health"));
        assertEquals(7, game.num("Hero", "state"));
        assertEquals(1, game.num("Hero", "fellToDeath"));
        // Unpausing lets the game loop carry the death on to state 17.
        game.set(game.canvas(), "paused", false);
        game.waitState(17, 5000);
    }

    @Test
    public void itemsStopAtTheirCapsAndNoneIsSpentThatIsNotHeld() {
        // Four of each item is more than either cap: rock falls stop at 2 and hearts at 3.
        for (int i = 0; i < 4; i++) {
            game.call("Hero", "addItem", 0);
            game.call("Hero", "addItem", 1);
        }
        assertEquals(2, game.num("Hero", "rockFallCount"));
        assertEquals(3, game.num("Hero", "heartCount"));

        game.set("Hero", "rockFallCount", (byte) 0);
        game.set("Hero", "heartCount", (byte) 0);
        game.set("Hero", "demonCount", (byte) 0);
        game.set("Hero", "state", 0);
        game.set("Hero", "health", 5);
        // With all item counts at 0, none of the three input masks starts a special state or
        // heals. State stays 0 and health stays 5.
        for (int mask : new int[] {8, 512, 0x80000}) {
            game.call(game.hero(), "handleInput", mask);
            assertEquals(0, game.num("Hero", "state"));
        }
        assertEquals(5, game.num("Hero", "health"));
    }

    @Test
    public void healthStopsAt17AndAtZeroEndsTheGame() {
        // GameCanvas is put in state 4 first so that the change to 17 can be seen. 17 + 10 is
        // capped at 17, 17 - 5 gives 12, and 12 - 12 reaches 0, which moves the game to state 17.
        game.set("GameCanvas", "state", (byte) 4);
        game.set("Hero", "health", 17);
        game.call("Hero", "addHealth", 10);
        assertEquals(17, game.num("Hero", "health"));
        game.call("Hero", "addHealth", -5);
        assertEquals(12, game.num("Hero", "health"));
        assertEquals(4, game.state());
        game.call("Hero", "addHealth", -12);
        assertEquals(17, game.state());
    }
}
