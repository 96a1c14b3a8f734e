/*
 * Walks the hero to tile 15,10, sets stats[17], an item count, an Npc flag and a Quest flag, and
 * saves through entry 5 of state 4. It then scrambles those values and loads with
 * Game.begin(false). The checks show that the load restores the map, tile, facing, stats, item
 * counts and both flag arrays as they were saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void pauseMenuSaveThenLoadBringsBackPlaceStatsAndFlags() {
        GameCanvas canvas = Game.begin(true);
        Player player = GameCanvas.playerData;
        Game.hold(Game.LEFT, new Game.Condition() {
            public boolean holds() {
                return Game.tileX() == 15 && !GameCanvas.playerData.moving;
            }
        });
        player.stats[17] = 777;
        player.itemCounts[7] = 4;
        Npc.flags[5] = 2;
        Quest.flags[2] = 1;
        Game.press(Game.SOFT_LEFT);
        Game.waitState(4);
        canvas.menuCursor = 5;
        Game.press(Game.FIRE);
        assertTrue("保存成功", ((Boolean)Game.get(canvas, "saveDone")).booleanValue());
        Game.press(Game.SOFT_LEFT);
        Game.waitOnMap();

        // Moving and changing the values after the save makes the checks read saved values, not
        // the ones left in memory. Facing 3 is the one left by the walk left before saving.
        Game.holdFrames(Game.DOWN, 10);
        player.stats[17] = 1;
        player.itemCounts[7] = 0;
        Npc.flags[5] = 0;
        Quest.flags[2] = 0;
        Game.begin(false);
        assertEquals(3, GameCanvas.map.id);
        assertEquals(15, Game.tileX());
        assertEquals(10, Game.tileY());
        assertEquals(3, GameCanvas.playerData.facing);
        assertEquals(777, GameCanvas.playerData.stats[17]);
        assertEquals(4, GameCanvas.playerData.itemCounts[7]);
        assertEquals(2, Npc.flags[5]);
        assertEquals(1, Quest.flags[2]);
    }
}
