/*
 * Checks level changes with a fresh game per test, stopped afterwards. walkOff puts the hero near
 * the right edge and holds right until the level number rises, then waits for the intro. The first
 * test chains walkOff from level 0 up to level 5 and records each stage. The second starts one
 * level early and fights the dragon with real key presses until the victory state.
 */
package warrior;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Jobs 15 and 16: walking off each level's right edge, and the dragon on the last one. */
public class LevelTest {
    Game game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    /** Walks off the right edge of the level and waits for the next one's intro. */
    void walkOff() throws Exception {
        int level = game.num("GameCanvas", "levelNumber");
        // At x 1690 the hero is near the right edge. Right is held for up to 3 s until levelNumber
        // is one higher.
        game.set("Hero", "posX", 1690);
        game.down(-4);
        game.waitFor("the next level", () -> game.num("GameCanvas", "levelNumber") == level + 1, 3000);
        game.up(-4);
        game.waitState(11, 5000);
    }

    @Test
    public void eachRightEdgeLoadsTheNextLevelAndStage() throws Exception {
        game = Game.play();
        List<Integer> stages = new ArrayList<>();
        stages.add(game.num("GameCanvas", "stage"));
        for (int level = 1; level <= 5; level++) {
            walkOff();
            // The level 5 map has 6 columns and the others have 55. The boss room stops in state
            // 6, the other levels in state 4.
            assertEquals(level == 5 ? 6 : 55, game.num("TileMap", "cols"));
            stages.add(game.num("GameCanvas", "stage"));
            game.waitState(level == 5 ? 6 : 4, 5000);
        }
        assertEquals(Arrays.asList(0, 0, 1, 1, 2, 3), stages);
        assertEquals("the boss room holds the dragon", 7, game.num(game.actor(0), "kind"));
    }

    @Test
    public void theDragonCanBeStruckDownForTheVictoryText() throws Exception {
        game = Game.play();
        // Setting level 4 and stage 2 and then walking off loads level 5, the boss room, without
        // playing levels 1 to 4.
        game.set("GameCanvas", "levelNumber", 4);
        game.set("GameCanvas", "stage", (byte) 2);
        walkOff();
        boolean burst = false;
        long end = System.currentTimeMillis() + 120000;
        while (game.state() != 18 && System.currentTimeMillis() < end) {
            if (game.state() == 17) game.press(-7); // the hero died: the room starts again
            if (game.state() == 6) {
                game.press(-7);
                game.waitState(4, 3000);
                game.walkTo(140);
            }
            short[] shots = (short[]) game.get(game.actor(0), "entityBuffer");
            // A record whose elements 4 and 5 are both 1 marks a shot that has burst. Once seen,
            // burst stays true.
            for (int i = 4; i < shots.length; i += 9) burst |= shots[i] == 1 && shots[i + 1] == 1;
            // Strikes begin only in state 4 and only after a burst has been seen, so the shots are
            // checked before the fight.
            if (game.state() != 4 || !burst) { // the dragon attacks first
                Thread.sleep(10);
                continue;
            }
            // '#' uses a heart when health is below 8 and a heart is held.
            if (game.num("Hero", "health") < 8 && game.num("Hero", "heartCount") > 0) game.press('#');
            game.hold(-5, 80);
            Thread.sleep(60);
        }
        assertTrue("the dragon's shots fly and burst", burst);
        assertTrue(game.num(game.actor(0), "health") <= 0);
        game.waitState(18, 5000);
        game.press(-7);
        game.waitState(2, 3000);
    }
}
