/*
 * MIDlet entry point. On the first start in a process it runs a launch-count trial check; if the
 * trial has expired it returns without showing anything. Otherwise it shows one GameCanvas and
 * runs it on its own thread.
 */
package warrior;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Warriors extends MIDlet {
    static Warriors instance;
    static GameCanvas gameCanvas;
    private static boolean isMasTrialStarted = false;

    protected void startApp() throws MIDletStateChangeException {
        if (!isMasTrialStarted) {
            if (TrialOnLaunches.expirationOnLaunches(this))
                return;
            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        startCanvas();
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        gameCanvas = null;
    }

    public void pauseApp() {
    }

    /**
     * Created only once. A resume after pauseApp finds gameCanvas set and keeps the running one.
     */
    public void startCanvas() {
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
            new Thread(gameCanvas).start();

        }
    }

    public Warriors() {
        instance = this;
    }

}
