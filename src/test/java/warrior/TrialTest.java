/*
 * Launches the game eleven times on one shared emulator and expects the game canvas on the first
 * ten launches only. The eleventh launch must leave the display without any Canvas. A resume
 * through startApp must reuse the running canvas and not count as a new launch.
 */
package warrior;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Job 2: the trial gate in Warriors.startApp. */
public class TrialTest {

    @Test
    public void theLaunchAfterTheTenthStartsNothing() throws Exception {
        Common emulator = Game.emulator();
        Game first = Game.launch(emulator);
        Object canvas = first.canvas();
        assertNotNull(canvas);
        // The platform calls startApp again on every resume; that is not a new launch.
        MIDletBridge.getMIDletAccess(first.midlet).startApp();
        assertSame(canvas, first.canvas());
        first.stop();
        for (int launch = 2; launch <= 10; launch++) {
            Game game = Game.launch(emulator);
            assertNotNull("launch " + launch, game.canvas());
            game.stop();
        }
        Game last = Game.launch(emulator);
        Thread.sleep(500);
        assertNull(last.canvas());
        assertFalse(Display.getDisplay(last.midlet).getCurrent() instanceof javax.microedition.lcdui.Canvas);
    }
}
