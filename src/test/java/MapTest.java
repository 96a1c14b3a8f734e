/*
 * Drives the game through the Game test helper and checks what the map does after loading. It
 * covers where a new or fallback player starts and what the load leaves set, and tile-by-tile
 * walking that a taken tile or wall stops while the camera and draw order follow. It also covers a
 * wandering unit that can be stopped and reset, and music that plays on the map only while the
 * setting is on. The unit helper at the end is also called from ScriptTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
    @Test
    public void newGameLoadsRevealsMapThreeAndRunsMapInit() {
        final GameCanvas canvas = Game.start();
        Game.load(true);
        // The wait ends once loading has taken its first step, so the state checked next is the
        // one shown during the load, before the map appears.
        Game.waitFor("the progress bar", new Game.Condition() {
            public boolean holds() {
                return canvas.loadStep > 0;
            }
        });
        assertEquals(8, canvas.state);
        Game.waitOnMap();
        assertEquals(3, GameCanvas.map.id);
        assertEquals(17, Game.tileX());
        assertEquals(10, Game.tileY());
        // loadStep back at 0 and loadingStarted false together show the load has finished and is
        // free to run again for the next map.
        assertEquals(0, canvas.loadStep);
        assertFalse("the loader may run again", ((Boolean)Game.get(canvas, "loadingStarted")).booleanValue());
        assertTrue("the title shows", canvas.mapTitleTime != -1L);
        assertEquals("mapinit.scr raised the first quest", 1, Quest.flags[0]);
        assertEquals(1, GameCanvas.playerData.stats[0]);
    }

    @Test
    public void loadWithNoSaveFallsBackToANewPlayer() {
        // Game.begin(false) asks for a saved game; with none, the checks expect the new-game start
        // of map 3 at tile 17,10, with stats[0] at 1 and stats[2] at 100.
        Game.begin(false);
        assertEquals(3, GameCanvas.map.id);
        assertEquals(17, Game.tileX());
        assertEquals(10, Game.tileY());
        assertEquals(1, GameCanvas.playerData.stats[0]);
        assertEquals(100, GameCanvas.playerData.stats[2]);
    }

    @Test
    public void arrowsWalkTileToTileUntilAWallOrAPersonAndTheCameraFollows() {
        Game.begin(true);
        GameMap map = GameCanvas.map;
        // Walks up from the start row 10 until the hero settles on row 9; the further 12 frames of
        // UP must not move it, because 17,8 is taken.
        Game.hold(Game.UP, new Game.Condition() {
            public boolean holds() {
                return Game.tileY() == 9 && !GameCanvas.playerData.moving;
            }
        });
        Game.holdFrames(Game.UP, 12);
        assertEquals("村长 at 17,8 stops the hero", 9, Game.tileY());
        // Four frames of DOWN take the hero back toward row 10, which the check after the walk
        // right expects; that walk then ends on column 19 with 20,10 blocked.
        Game.holdFrames(Game.DOWN, 4);
        Game.hold(Game.RIGHT, new Game.Condition() {
            public boolean holds() {
                return Game.tileX() == 19 && !GameCanvas.playerData.moving;
            }
        });
        Game.holdFrames(Game.RIGHT, 12);
        assertEquals("the wall at 20,10 stops the hero", 19, Game.tileX());
        assertEquals(10, Game.tileY());
        // The camera keeps the hero 64 pixels from its left edge, so cameraX tracks playerData.x.
        assertEquals(GameCanvas.playerData.x - 64, map.cameraX);
        // Each neighbouring pair in entities must have a nondecreasing y.
        for (int i = 1; i < GameCanvas.entities.size(); ++i) {
            assertTrue("drawn in y order", ((Entity)GameCanvas.entities.elementAt(i - 1)).y <= ((Entity)GameCanvas.entities.elementAt(i)).y);
        }
    }

    @Test
    public void monstersWanderStopAndReset() {
        Game.begin(true);
        final Unit dog = unit("野狗");
        final int startX = dog.x;
        final int startY = dog.y;
        // The dog's pixel position is captured first, so any change proves it moved on its own.
        Game.waitFor("the dog wanders", new Game.Condition() {
            public boolean holds() {
                return dog.x != startX || dog.y != startY;
            }
        });
        GameCanvas.stopUnit("野狗");
        // Stopping lets the step in progress finish; only once moving is false are the 40 frames
        // checked for drift.
        Game.waitFor("the step done", new Game.Condition() {
            public boolean holds() {
                return !dog.moving;
            }
        });
        int x = dog.x;
        int y = dog.y;
        Game.frames(40);
        assertEquals(x, dog.x);
        assertEquals(y, dog.y);
        // After resetUnits and one frame, the dog is no longer stopped and lies within a Manhattan
        // distance of 4 pixels of where it began.
        GameCanvas.resetUnits();
        Game.frames(1);
        assertFalse(dog.stopped);
        assertTrue(Math.abs(dog.x - startX) + Math.abs(dog.y - startY) <= 4);
    }

    @Test
    public void musicPlaysOnTheMapOnlyWhileItIsOn() {
        final GameCanvas canvas = Game.begin(true);
        assertTrue(canvas.musicOn);
        waitMusic(true);
        // SOFT_LEFT then SOFT_RIGHT reach state 2, where the music stops. Entry 3 there opens
        // state 5, and UP, LEFT, FIRE leave musicOn false back in state 2.
        Game.press(Game.SOFT_LEFT);
        Game.waitState(4);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(2);
        waitMusic(false);
        canvas.menuIndex = 3;
        Game.press(Game.FIRE);
        Game.waitState(5);
        Game.press(Game.UP);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertFalse(canvas.musicOn);
        // A further new game keeps the setting: ten frames pass on the map without the ticker
        // playing.
        Game.begin(true);
        Game.frames(10);
        assertFalse("off in the settings", GameCanvas.ticker.playing);
    }

    /**
     * Blocks until the ticker's playing flag equals the wanted value; the description passed to
     * waitFor names that value.
     */
    static void waitMusic(final boolean playing) {
        Game.waitFor("music " + playing, new Game.Condition() {
            public boolean holds() {
                return GameCanvas.ticker.playing == playing;
            }
        });
    }

    /**
     * Looks the unit up by its name's index; assertNotNull fails the test with the name when there
     * is none, so callers always get a Unit.
     */
    static Unit unit(String name) {
        Unit unit = (Unit)Game.entity(Unit.class, Unit.indexOf(name));
        assertNotNull(name, unit);
        return unit;
    }
}
