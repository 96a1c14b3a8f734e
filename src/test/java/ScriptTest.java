/*
 * Exercises the map scripts by standing the hero at fixed tiles and pressing FIRE, then paging
 * text, answering popups with digit keys and waiting for the states the scripts open. The static
 * helpers, several of which PaidPanelTest calls, wrap these steps: talk is face then waitText,
 * read pages one box and returns its first line, and shown reads a boolean field by name. The
 * tests cover text paging and portraits, a popup choice feeding vars[9], script screens that hold
 * the script, npc and tile commands, the shop, and a spawn that reloads into map 1 and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest {
    private GameCanvas canvas;

    @Before
    public void newGame() {
        this.canvas = Game.begin(true);
        Game.calm();
    }

    /**
     * Stands the hero on a tile facing a way and presses select.
     */
    static void talk(int tileX, int tileY, int facing) {
        face(tileX, tileY, facing);
        waitText();
    }

    static void face(int tileX, int tileY, int facing) {
        GameCanvas.placePlayer(tileX, tileY, facing);
        Game.frames(1);
        Game.press(Game.FIRE);
    }

    static void waitText() {
        Game.waitFor("a text box", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.instance.textOpen && GameCanvas.instance.textLines != null;
            }
        });
    }

    /**
     * Pages through the showing text box; returns its first line.
     */
    static String read() {
        // The captured array is compared by identity, so the loop ends when the box closes or a
        // new array replaces it, even one with the same text. Call it with a box already open, as
        // after waitText.
        GameCanvas canvas = GameCanvas.instance;
        String[] lines = canvas.textLines;
        while (canvas.textOpen && canvas.textLines == lines) {
            Game.press(Game.FIRE);
        }
        return lines[0];
    }

    static boolean shown(String flag) {
        // The cast fails unless the named field reads as a Boolean.
        return ((Boolean)Game.get(GameCanvas.instance, flag)).booleanValue();
    }

    static void waitShown(final String flag, final boolean shown) {
        Game.waitFor(flag, new Game.Condition() {
            public boolean holds() {
                return ScriptTest.shown(flag) == shown;
            }
        });
    }

    static Npc npc(String name) {
        // Returns what Game.entity gives for the index; the npc test expects null once the npc is
        // hidden.
        return (Npc)Game.entity(Npc.class, Npc.indexOf(name));
    }

    @Test
    public void talkShowsTheBoxWithPortraitTwoLinesAPageThenTheScriptGoesOn() {
        // From 17,9 facing 0, the hero faces 村长, whom MapTest finds at 17,8.
        talk(17, 9, 0);
        assertTrue(this.canvas.textLines[0].startsWith("村长"));
        assertNotNull(this.canvas.portrait);
        assertTrue(this.canvas.textLines.length > 2);
        // DOWN moves on by one page of two lines, so textLine becomes 2.
        Game.press(Game.DOWN);
        assertEquals(2, this.canvas.textLine);
        read();
        waitText();
        assertNotNull("the hero's own portrait", this.canvas.portrait);
        read();
        // After the hero's reply, the script goes on to a popup and the text box is closed.
        waitShown("showPopup", true);
        assertFalse(this.canvas.textOpen);
    }

    @Test
    public void popupDigitSetsVarNineAndTheScriptBranchesOnIt() {
        talk(17, 9, 0);
        read();
        waitText();
        read();
        waitShown("showPopup", true);
        // Digit 2 stores 2 in vars[9], and the branch for it shows another 村长 line and leaves
        // Quest.flags[2] at 0. On the second talk, digit 1 instead sets Quest.flags[0] to 2 and
        // Quest.flags[2] to 1.
        Game.press('2');
        assertEquals(2, this.canvas.scriptRunner.vars[9]);
        waitText();
        assertTrue(read().startsWith("村长"));
        assertEquals(0, Quest.flags[2]);

        talk(17, 9, 0);
        read();
        waitText();
        read();
        waitShown("showPopup", true);
        Game.press('1');
        waitText();
        assertEquals(2, Quest.flags[0]);
        assertEquals(1, Quest.flags[2]);
        read();
    }

    @Test
    public void scriptScreensEachHoldTheScriptUntilTheyClose() {
        // The script at 8,9 offers three screens by digit, and each one must close before the
        // script shows its next text or state.
        face(8, 9, 0);
        waitShown("showPopup", true);
        Game.press('1');
        assertTrue("the effect shows over the map", shown("showEffect"));
        waitShown("showEffect", false);
        waitText();
        // vars[12] is 1 while the cut-in window shows and 0 once its text has been read; two
        // frames pass before cutinImage is checked.
        assertEquals("the cut-in window", 1, this.canvas.scriptRunner.vars[12]);
        Game.frames(2);
        assertNotNull(this.canvas.cutinImage);
        read();
        assertEquals(0, this.canvas.scriptRunner.vars[12]);

        face(8, 9, 0);
        waitShown("showPopup", true);
        Game.press('2');
        waitText();
        assertEquals("the hidden map", 1, this.canvas.scriptRunner.vars[11]);
        read();
        Game.waitState(11);
        assertEquals(0, this.canvas.scriptRunner.vars[11]);
        // The bound of 2500 ms leaves a margin below the 3 s the timed text holds. In state 18 the
        // image's animY falls over three frames.
        long shown = System.currentTimeMillis();
        Game.waitState(18);
        assertTrue("timed text holds 3 s", System.currentTimeMillis() - shown > 2500L);
        assertNotNull(this.canvas.animImage);
        int y = this.canvas.animY;
        Game.frames(3);
        assertTrue("the image rises", this.canvas.animY < y);
        Game.waitState(10);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(3);

        face(8, 9, 0);
        waitShown("showPopup", true);
        Game.press('3');
        // Digit 3 opens the 天书 page in state 6; after FIRE, the script is back in state 3 and not
        // skippable.
        Game.waitState(6);
        assertEquals("天书", this.canvas.pageTitle);
        Game.press(Game.FIRE);
        Game.waitState(3);
        assertFalse(this.canvas.scriptRunner.skippable);
    }

    @Test
    public void npcAndPlayerCommandsAndTheFadeToTheTitleMenu() {
        talk(20, 7, 0);
        read();
        waitText();
        Npc child = npc("小孩");
        assertNotNull("npc added", child);
        assertEquals("its mode set", 1, child.mode);
        // y is in pixels and >> 4 gives the tile, 16 pixels each. map.tiles is indexed
        // [row][column], so the npc at 19,5 makes tiles[5][19] negative while 19,4 keeps a
        // positive value.
        assertEquals("moved to 19,5", 5, child.y >> 4);
        assertTrue(GameCanvas.map.tiles[5][19] < 0);
        assertTrue(GameCanvas.map.tiles[4][19] > 0);
        read();
        Game.frames(2);
        assertNull("hidden", npc("小孩"));
        // Hiding the npc gives tile 19,5 its value 1 back, and Npc.flags[3] reads 1 after this
        // first talk.
        assertEquals(1, GameCanvas.map.tiles[5][19]);
        assertEquals(1, Npc.flags[3]);
        // A second move gives the tile it leaves (value 2) its own value back.
        GameCanvas.addNpc("小孩", 19, 4, 2);
        GameCanvas.moveNpc("小孩", 4, 2);
        GameCanvas.moveNpc("小孩", 19, 5);
        assertEquals(2, GameCanvas.map.tiles[2][4]);
        GameCanvas.disableNpc("小孩");
        assertEquals(1, GameCanvas.map.tiles[5][19]);

        // Running fight.scr directly ends in state 2 with entry 1 selected.
        this.canvas.scriptRunner.exec("/npc/fight.scr");
        waitText();
        read();
        Game.waitState(2);
        assertEquals("继续 selected", 1, this.canvas.menuIndex);
    }

    @Test
    public void shopBuysWithMoneyAndBagChecksAndSellsForTheSellPrice() {
        Player player = GameCanvas.playerData;
        talk(14, 7, 0);
        read();
        Game.waitState(14);
        // The shop lists ten items; two FIREs buy item 0, taking stats[17] from 100 to 50, so item
        // 0 costs 50.
        assertEquals(10, this.canvas.itemFill);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("购买成功!", Game.get(this.canvas, "dialogText"));
        assertEquals(2, player.itemCounts[0]);
        assertEquals(50, player.stats[17]);
        Game.press(Game.FIRE);
        // DOWN, '6' and LEFT put item 8 under the cursor, and its price is above the 50 left. With
        // 1000 and 47 of item 3, the same purchase is refused for lack of room instead.
        Game.press(Game.DOWN);
        Game.press('6');
        Game.press(Game.LEFT);
        assertEquals(8, this.canvas.itemIds[this.canvas.cursorIndex] >> 16);
        Game.press(Game.FIRE);
        assertEquals("金钱不够!", Game.get(this.canvas, "dialogText"));
        Game.press(Game.FIRE);
        player.stats[17] = 1000;
        player.itemCounts[3] = 47;
        Game.press(Game.FIRE);
        assertEquals("背包已满!", Game.get(this.canvas, "dialogText"));
        Game.press(Game.FIRE);
        player.itemCounts[3] = 0;
        // Item 3 is cleared before leaving; the shop closes to state 3 and the script goes on with
        // the 商人 text.
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(3);
        waitText();
        assertTrue(read().startsWith("商人"));

        // At 13,10 facing 3, the sell list opens in state 15. Selling one of its first item adds
        // that item's stats[18] to the 1000 set earlier, since the refused buys spent nothing.
        talk(13, 10, 3);
        read();
        Game.waitState(15);
        int id = this.canvas.itemIds[0] >> 16;
        int count = player.itemCounts[id];
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(count - 1, player.itemCounts[id]);
        assertEquals(1000 + Item.items[id].stats[18], player.stats[17]);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(3);
    }

    @Test
    public void setSpawnReloadsIntoTheOtherMapAndBack() {
        // errorText is cleared so that the later null check covers only this reload.
        this.canvas.errorText = null;
        talk(21, 12, 1);
        assertNull("卫兵 has no portrait", this.canvas.portrait);
        read();
        // The load runs in state 8, as in MapTest, with the ticker off the map; then map 1 shows
        // with the hero at 3,5.
        Game.waitState(8);
        assertFalse(GameCanvas.ticker.onMap);
        Game.waitOnMap();
        assertEquals(1, GameCanvas.map.id);
        assertNull("the camera above the map draws no error", this.canvas.errorText);
        assertEquals(3, Game.tileX());
        assertEquals(5, Game.tileY());
        Game.calm();

        // Talking at 12,9 spawns 野狗 stopped. Once its text is read and two frames pass, it is
        // reset and Npc.flags[9] is 4, the value PaidPanelTest's hint sets.
        talk(12, 9, 0);
        read();
        waitText();
        final Unit dog = MapTest.unit("野狗");
        assertTrue("spawned and stopped", dog.stopped);
        read();
        Game.frames(2);
        assertFalse("reset", dog.stopped);
        assertEquals(4, Npc.flags[9]);

        // Talking at 3,5 facing 3 reloads map 3 with the hero on 21,12, the tile the first talk
        // stood on.
        talk(3, 5, 3);
        read();
        Game.waitState(8);
        Game.waitOnMap();
        assertEquals(3, GameCanvas.map.id);
        assertEquals(21, Game.tileX());
        assertEquals(12, Game.tileY());
    }
}
