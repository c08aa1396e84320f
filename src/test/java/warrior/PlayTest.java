/*
 * Plays level 0 through real key presses and timed waits, with a new game per test that is stopped
 * afterwards. After each action the tests read fields through the harness: the hero's position,
 * state and items, kills, the menu cursor and the GameCanvas state. Every wait has a time limit,
 * so a step that stalls fails instead of hanging the run. The pause test and the gap test also
 * check that a key still held across a screen change does not act again on the new screen.
 */
package warrior;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 7 to 14 and 17: a new game on level 0 and what the player does there. */
public class PlayTest {
    Game game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    @Test
    public void newGameLoadsLevelZeroAndLeadsThroughTutorialIntroAndStoryToPlay() throws Exception {
        game = Game.start();
        game.press(-5);
        game.waitState(12, 5000);
        assertEquals(0, game.num("GameCanvas", "levelNumber"));
        assertEquals(55, game.num("TileMap", "cols"));
        // Level 0 has 55 columns and 7 actors, and the hero starts at x 40.
        assertEquals(7, ((Object[]) game.get("GameCanvas", "actors")).length);
        assertEquals(40, game.num("Hero", "posX"));
        game.press(-6);
        // -6 leads from state 12 through 11 to 6, and -7 then starts play in state 4.
        game.waitState(11, 3000);
        game.waitState(6, 5000);
        game.press(-7);
        game.waitState(4, 3000);
    }

    @Test
    public void theHeroWalksJumpsAndIsStoppedByTheWall() throws Exception {
        game = Game.play();
        game.walkTo(160);
        int x = game.num("Hero", "posX");
        // Starting from x 40 and moving 8 px a frame, x stays 40 plus a multiple of 8, for example
        // 168 after 16 frames.
        assertEquals("8 px a frame", 0, (x - 40) % 8);
        // The camera keeps the hero 73 px from its left edge.
        assertEquals("the camera follows", x - 73, game.num("Hero", "cameraX"));
        game.press(-1);
        game.down(-4);
        // top starts at ground level, y 120, and records the lowest y while the hero is in state
        // 2.
        int top = 120;
        while (game.num("Hero", "state") == 2) {
            top = Math.min(top, game.num("Hero", "posY"));
            Thread.sleep(5);
        }
        game.up(-4);
        // A rise of 50 px from y 120 gives 120 - 50 = 70.
        assertEquals("the jump rises 50 px", 70, top);
        assertEquals("and lands on the ground", 120, game.num("Hero", "posY"));
        assertTrue("steered right in the air", game.num("Hero", "posX") > x);
        game.hold(-3, 3000);
        x = game.num("Hero", "posX");
        // Both values are 40 less a multiple of 8, depending on where the 8 px steps stop against
        // the wall.
        assertTrue("the wall in column 0 stops him at " + x, x == 24 || x == 32);
    }

    @Test
    public void strikesKillBothKindsOfEnemy() throws Exception {
        game = Game.play();
        Object walker = game.actor(1);
        Object guard = game.actor(3);
        game.strike(walker);
        assertEquals(1, game.num("GameCanvas", "kills"));
        game.strike(guard);
        assertEquals(2, game.num("GameCanvas", "kills"));
        // After two kills, element 3 of saveState holds 2.
        assertEquals(2, ((byte[]) game.get("GameCanvas", "saveState"))[3]);
    }

    @Test
    public void pickUpsAddARockFallAndAHeart() throws Exception {
        game = Game.play();
        // Walking to x 216 passes actor 0, the rock fall, and x 436 passes actor 2, the heart.
        // Each turns inactive once taken.
        game.walkTo(216);
        game.waitFor("the rock fall", () -> game.num(game.actor(0), "active") == 0, 2000);
        assertEquals(2, game.num("Hero", "rockFallCount"));
        game.walkTo(436);
        game.waitFor("the heart", () -> game.num(game.actor(2), "active") == 0, 2000);
        assertEquals(2, game.num("Hero", "heartCount"));
    }

    @Test
    public void specialsClearTheEnemiesNearbyAndHeal() throws Exception {
        game = Game.play();
        Object walker = game.actor(1);
        // The hero stops 90 px short of the walker, and the walker must still die from the
        // special.
        game.walkTo(game.num(walker, "posX") - 90);
        int items = game.num("Hero", "rockFallCount");
        // '3' enters state 5 and spends one rock fall at once. The test then waits for a white
        // pixel at 88,100, for state 0 again, and for the walker to die.
        game.press('3');
        assertEquals("rock fall", 5, game.num("Hero", "state"));
        assertEquals(items - 1, game.num("Hero", "rockFallCount"));
        game.waitFor("the white flash", () -> Game.pixel(88, 100) == 0xffffff, 5000);
        game.waitFor("the rocks to end", () -> game.num("Hero", "state") == 0, 15000);
        game.waitFor("the enemy near the hero to die", () -> game.num(walker, "active") == 0, 3000);

        Object guard = game.actor(3);
        game.walkTo(game.num(guard, "posX") - 90);
        // '9' enters state 6 and leaves the demon count at 0.
        game.press('9');
        assertEquals("demon", 6, game.num("Hero", "state"));
        assertEquals(0, game.num("Hero", "demonCount"));
        game.waitFor("the demon to end", () -> game.num("Hero", "state") == 0, 15000);
        game.waitFor("the enemy near the hero to die", () -> game.num(guard, "active") == 0, 3000);

        game.set("Hero", "health", 5);
        int hearts = game.num("Hero", "heartCount");
        // '#' at 5 health heals to the cap of 17 and spends one heart.
        game.press('#');
        assertEquals(17, game.num("Hero", "health"));
        assertEquals(hearts - 1, game.num("Hero", "heartCount"));
    }

    @Test
    public void theItemScreenMovesItsCursorAndReturnsToPlay() throws Exception {
        game = Game.play();
        // The key is held 400 ms, past the change into state 7, and the screen must stay open.
        game.hold(-7, 400);
        assertEquals("a key held past the change does not close it", 7, game.state());
        // The cursor starts at 0. -4 moves it to 1, then 2, and it stays at 2; -3 brings it back
        // to 1.
        int[] moves = {-4, -4, -4, -3};
        int[] cursor = {1, 2, 2, 1};
        for (int i = 0; i < moves.length; i++) {
            game.press(moves[i]);
            assertEquals(cursor[i], game.num("GameCanvas", "menuIndex"));
        }
        game.press(-7);
        game.waitState(4, 2000);
    }

    @Test
    public void thePauseMenuResumesGoesToTheMainMenuAndExits() throws Exception {
        game = Game.play();
        // As with the item screen, holding -6 past the change into state 20 must not resume play.
        game.hold(-6, 400);
        assertEquals("a key held past the change does not resume", 20, game.state());
        // -2 then -1 bring the cursor back to 0, where -5 resumes play in state 4.
        game.press(-2);
        game.press(-1);
        game.press(-5);
        game.waitState(4, 2000);

        game.press(-6);
        game.waitState(20, 2000);
        // Item 1 leads to the main menu, state 2.
        game.press(-2);
        assertEquals(1, game.num("GameCanvas", "menuIndex"));
        game.press(-5);
        game.waitState(2, 2000);

        game.newGame();
        game.press(-6);
        game.waitState(20, 2000);
        // Three presses of -2 stop at item 2, and -5 there destroys the MIDlet.
        game.press(-2);
        game.press(-2);
        game.press(-2);
        assertEquals(2, game.num("GameCanvas", "menuIndex"));
        game.press(-5);
        game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet, 5000);
    }

    @Test
    public void aFallIntoTheGapEndsTheGameWhichRetriesOrGoesToTheMenu() throws Exception {
        game = Game.play();
        // At x 600, holding right for 600 ms walks the hero into the gap.
        game.set("Hero", "posX", 600);
        game.hold(-4, 600);
        game.waitState(17, 3000);
        // -7 from state 17 restarts the level: the hero is back at x 40 with 17 health.
        game.press(-7);
        game.waitState(4, 8000);
        assertEquals("the level starts again", 40, game.num("Hero", "posX"));
        assertEquals(17, game.num("Hero", "health"));
        game.set("Hero", "posX", 600);
        game.hold(-4, 600);
        game.waitState(17, 3000);
        // -6 stays held while the state changes. The wait accepts 2 or 15, so a held key that
        // started a new game fails on the assertion below instead of timing out.
        game.down(-6);
        game.waitFor("the main menu", () -> game.state() == 2 || game.state() == 15, 3000);
        game.up(-6);
        assertEquals("the key held into the menu starts no new game", 2, game.state());
    }

    @Test
    public void aHiddenGameComesBackInThePauseMenu() throws Exception {
        game = Game.play();
        Display display = Display.getDisplay(game.midlet);
        Displayable canvas = display.getCurrent();
        // Showing a Form hides the canvas, which puts the game in the pause state 20. After the
        // canvas is shown again, -5 resumes play.
        display.setCurrent(new Form("call"));
        game.waitState(20, 2000);
        display.setCurrent(canvas);
        game.press(-5);
        game.waitState(4, 2000);
    }
}
