/*
 * Checks TileMap's terrain answers against one game that is started for the whole class and frozen
 * before any test runs. Each test then places the hero or calls TileMap directly and reads the
 * result. The terrain helper writes the hero's position and then asks terrainState. The probe
 * helper calls a named TileMap method on a single column.
 */
package warrior;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The probes that walking, falling and the enemies' turns rest on, on level 0: a wall in column 0,
 * a gap in column 20, a deadly floor in columns 34 and 35, ground in row 5 elsewhere.
 */
public class TerrainTest {
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.play();
        game.freeze();
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    /**
     * The hero stays wherever the last call put it, because nothing restores its position between
     * calls.
     */
    static int terrain(int x, int y) {
        game.set("Hero", "posX", x);
        game.set("Hero", "posY", y);
        return (Integer) game.call("TileMap", "terrainState");
    }

    static int probe(String name, int x) {
        return ((Number) game.call("TileMap", name, x, 120, 0, 43)).intValue();
    }

    @Test
    public void terrainStateTellsGroundGapDeadlyFloorAndTheBottom() {
        assertEquals("ground", 1, terrain(40, 120));
        assertEquals("one foot on the ground", 1, terrain(630, 120));
        assertEquals("the gap", 2, terrain(644, 120));
        assertEquals("walls are not ground", 2, terrain(4, 120));
        assertEquals("deadly floor", 3, terrain(1100, 120));
        assertEquals("one foot on the deadly floor", 1, terrain(1140, 120));
        assertEquals("below the map", 0, terrain(40, 160));
        assertEquals("and the game goes on", 4, game.state());
        // This gives the same answer as at y 160, but only this depth moves the game's state from
        // 4 to 17, so it is checked last.
        assertEquals(0, terrain(40, 245));
        assertEquals("row 9 ends the game", 17, game.state());
    }

    @Test
    public void onlyWallsAreSolidAndOnlyGroundIsGround() {
        assertEquals(1, probe("isSolid", 0));
        assertEquals(0, probe("isSolid", 100));
        assertEquals(0, probe("isSolid", 1100));
        assertEquals("outside the map", 0, probe("isSolid", 2000));
        assertEquals(2, probe("groundAt", 100));
        assertEquals(0, probe("groundAt", 0));
        assertEquals(0, probe("groundAt", 644));
        assertEquals(0, probe("groundAt", 1100));
        // Past the edge of the map, isSolid answers 0 but groundAt throws. game.call hands that
        // array error back as the cause of an IllegalStateException.
        try {
            probe("groundAt", 2000);
            fail("groundAt outside the map");
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof ArrayIndexOutOfBoundsException);
        }
    }
}
