/*
 * Drives the main menu and its screens with real key presses, using a new emulator per test that
 * is stopped afterwards. menu presses one key and waits for scrolling to reach 0 before reading
 * scrollIndex, so the index is never read mid-scroll. Help and credits are reached by scrolling to
 * items 1 and 2 and pressing -5. Exit is reached by wrapping back from item 0 to item 3.
 */
package warrior;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 3 to 6: launch, the main menu, help, credits and exit. */
public class MenuTest {
    Game game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    /** Moves the menu strip with one press and waits until it has scrolled. */
    int menu(int key) throws Exception {
        game.press(key);
        game.waitFor("the strip to stop", () -> game.num(game.canvas(), "scrolling") == 0, 3000);
        return game.num(game.canvas(), "scrollIndex");
    }

    @Test
    public void launchShowsTheSplashThenLoadsIntoTheMainMenu() throws Exception {
        // launch is used instead of start so that the states before the main menu are seen from
        // the beginning.
        game = Game.launch(Game.emulator());
        game.waitFor("the canvas", () -> game.canvas() != null, 5000);
        List<Integer> states = new ArrayList<>();
        boolean logo = false;
        long end = System.currentTimeMillis() + 15000;
        while (game.state() != 2 && System.currentTimeMillis() < end) {
            int state = game.state();
            // A state is added only when it differs from the last one, giving the sequence of
            // distinct states. The 2 ms poll keeps a short splash from being missed.
            if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
            logo |= state == 1 && game.get("GameCanvas", "logo") != null;
            Thread.sleep(2);
        }
        // The loop exits before adding state 2, so it is added here. On a timeout, whatever state
        // was reached is added instead and the comparison fails.
        states.add(game.state());
        assertEquals(Arrays.asList(1, 0, 2), states);
        assertTrue("the splash shows the logo", logo);
    }

    @Test
    public void theMenuScrollsOneItemAPressAndWrapsAround() throws Exception {
        game = Game.start();
        // There are four items, 0 to 3. -2 and -4 add one and -3 and -1 subtract one. -1 at item 0
        // wraps to 3, and -2 at item 3 wraps to 0.
        assertEquals(1, menu(-2));
        assertEquals(2, menu(-4));
        assertEquals(1, menu(-3));
        assertEquals(0, menu(-1));
        assertEquals(3, menu(-1));
        assertEquals(0, menu(-2));
    }

    @Test
    public void helpPagesByThirteenLinesAndGoesBack() throws Exception {
        game = Game.start();
        menu(-2);
        game.press(-5);
        game.waitState(8, 2000);
        game.press(-2);
        // Each -2 pages forward by 13 lines. At the last page a further press leaves the offset at
        // 13, and -1 goes back to 0.
        assertEquals(13, game.num(game.canvas(), "textOffset"));
        game.press(-2);
        assertEquals("the last page stays", 13, game.num(game.canvas(), "textOffset"));
        game.press(-1);
        assertEquals(0, game.num(game.canvas(), "textOffset"));
        game.press(-7);
        game.waitState(2, 2000);
    }

    @Test
    public void creditsShowAndGoBack() throws Exception {
        game = Game.start();
        menu(-2);
        menu(-2);
        game.press(-5);
        game.waitState(9, 2000);
        game.press(-7);
        game.waitState(2, 2000);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        game = Game.start();
        // -1 from item 0 wraps to item 3, and -5 there destroys the MIDlet.
        menu(-1);
        game.press(-5);
        game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet, 5000);
        // destroyApp drops the canvas just after notifyDestroyed, on the game's own thread.
        game.waitFor("the canvas to be dropped", () -> game.canvas() == null, 2000);
    }
}
