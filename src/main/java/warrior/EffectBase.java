/*
 * Animates short one-shot visual effects around the hero, most gated by their own active flag and
 * frame counter: while the flag is 1, each call draws the current frame through
 * GameCanvas.drawActorSprite, advances the counter and, at the last frame, clears the flag so
 * later calls draw nothing. Hero sets the flags, and its update calls the spark, puff and smoke
 * draws once per tick.
 */
package warrior;

public class EffectBase {

    public int ringFrame;

    public static int sparkFrame;

    public int puffFrame;

    public int trailFrame;

    public byte smokeFrame;

    public byte smokeActive;

    public static byte puffActive;

    public byte trailActive;

    public byte ringTimer;

    public static byte ringActive;

    public static int ringScale = 1;

    /**
     * Sprite frames the trail shows in order; starting from trailFrame 0 it draws frames 3 then 4
     * and stops when the counter reaches 2.
     */
    static byte trailFrames[] = { 3, 4, 0, 1, 2 };

    public void drawSmoke(int heroX, int heroY) {
        if (smokeActive == 1) {
            GameCanvas.drawActorSprite(heroX - 32, heroY - 18, 1, smokeFrame, 3);
            smokeFrame++;
            if (smokeFrame == 3) {
                smokeFrame = 0;
                smokeActive = 0;
            }
        }
    }

    public void drawSpark(int heroX, int heroY, int dir) {
        if (Hero.hitEffect == 1) {
            GameCanvas.drawActorSprite(heroX, heroY, dir, sparkFrame, 24);
            // Pre-increment then wrap: frames 0, 1 and 2 are drawn, and the spark ends when the
            // counter reaches 3.
            sparkFrame = ++sparkFrame % 4;
            if (sparkFrame == 3) {
                Hero.hitEffect = 0;
                sparkFrame = 0;
            }
        }
    }

    public void drawPuff(int heroX, int heroY) {
        if (puffActive == 1) {
            GameCanvas.drawActorSprite(heroX, heroY, 1, puffFrame, 12);
            puffFrame = ++puffFrame % 6;
            if (puffFrame == 5) {
                puffFrame = 0;
                puffActive = 0;
            }
        }
    }

    public void drawTrail(int heroX, int heroY) {
        if (trailActive == 1) {
            GameCanvas.drawActorSprite(heroX, heroY, Hero.facing, trailFrames[trailFrame], 25);
            trailFrame = ++trailFrame % 6;
            if (trailFrame == 2 || trailFrame == 5) {
                trailFrame = 0;
                trailActive = 0;
            }
        }
    }

    public void drawRing(int x, int y) {
        ringActive = 1;
        GameCanvas.drawActorSprite(x + 23, y, Hero.facing, ringFrame, 22);
        // Advances only on every second call, because ringTimer is cleared when positive and
        // incremented after. Each pass through frames 0 to 2 doubles ringScale, so with
        // Hero.maxPhase at 8 the ring ends after three passes (1, 2, 4, 8) and returns the hero to
        // idle.
        if (ringTimer > 0) {
            ringTimer = 0;
            ringFrame = ++ringFrame % 4;
            if (ringFrame == 3) {
                ringFrame = 0;
                ringScale <<= 1;
                if (ringScale >= Hero.maxPhase) {
                    ringActive = 0;
                    ringScale = 1;
                    GameCanvas.keyState = 0;
                    Hero.state = 0;
                }
            }
        }
        ringTimer++;
    }
}
