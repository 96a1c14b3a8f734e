/*
 * Opens state 4 from the map before each test, then works through the status, equipment, skill,
 * bag and quest screens at entries 0 to 4, and through leaving for the map or state 2. choose sets
 * menuCursor directly and waits for the entry's state. dialog reads dialogText for the messages
 * those screens show, and colourOf finds a string's colour by passing a recording Graphics to
 * paint. Cells in itemIds pack the item id in the high 16 bits and the count in the low 16, as the
 * checks with >> 16 and & 0xFFFF read them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PauseMenuTest {
    private GameCanvas canvas;
    private Player player;

    @Before
    public void pauseMenu() {
        // canvas and player are set here, so calling pauseMenu again mid-test, as the quest test
        // does, rebinds them to the new game.
        this.canvas = Game.begin(true);
        Game.calm();
        this.player = GameCanvas.playerData;
        Game.press(Game.SOFT_LEFT);
        Game.waitState(4);
    }

    private void choose(int entry, int state) {
        // Sets the cursor directly instead of stepping with keys, then waits for the state the
        // entry should open.
        this.canvas.menuCursor = entry;
        Game.press(Game.FIRE);
        Game.waitState(state);
    }

    private Object dialog() {
        return Game.get(this.canvas, "dialogText");
    }

    /**
     * The colour a paint of the screen draws the text in.
     */
    private int colourOf(final String text) {
        // A one-element array lets the anonymous Graphics write into a local. -1 remains when the
        // text is never drawn, and a later draw of the same text overwrites an earlier one.
        final int[] found = {-1};
        this.canvas.paint(new Graphics() {
            private int colour;

            public void setColor(int rgb) {
                this.colour = rgb;
            }

            public void setColor(int red, int green, int blue) {
                // Packs the components as 0xRRGGBB, the same form the one-argument setColor takes,
                // so either call gives a comparable colour.
                this.colour = red << 16 | green << 8 | blue;
            }

            public void drawString(String string, int x, int y, int anchor) {
                if (string.equals(text)) {
                    found[0] = this.colour;
                }
            }

            // The rest draws nothing.
            public void setFont(Font font) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }
        });
        return found[0];
    }

    @Test
    public void statusShowsNineStatsAndTheNextLevelsNeed() {
        this.choose(0, 9);
        // A new player is at level 1, so the need shown is the experience for level 2.
        assertEquals(Tables.expForLevel(2), this.canvas.levelNeed);
        // Two frames pass so that errorText is checked after the screen has been painted.
        Game.frames(2);
        assertNull(this.canvas.errorText);
        for (int i = 0; i < this.canvas.statIds.length; ++i) {
            assertTrue(Tables.statNames[this.canvas.statIds[i]].length() > 0);
        }
        Game.press(Game.FIRE);
        Game.waitState(4);
    }

    @Test
    public void equipChecksTheLevelSwapsPiecesAndTakesThemOff() {
        // Item 8 joins item 0 in the bag, so two cells fill.
        this.player.itemCounts[8] = 1;
        this.choose(1, 13);
        assertEquals(2, this.canvas.itemFill);
        // Two FIREs pick item 0 and confirm it: item 0 moves from the bag to slot 0, and stats[6]
        // goes from 12 to 17, so item 0 adds 5.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(0, this.player.equipment[0]);
        assertEquals(17, this.player.stats[6]);
        assertEquals(0, this.player.itemCounts[0]);

        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("等级不够!", this.dialog());
        Game.press(Game.FIRE);
        // Raising stats[0] to 3 lets item 8 on. The swap takes 5 off and adds 12, so 17 - 5 + 12 =
        // 24, and item 0 returns to cell 1 with a count of 1.
        this.player.stats[0] = 3;
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(8, this.player.equipment[0]);
        assertEquals("the old piece's stats off, the new one's on", 24, this.player.stats[6]);
        assertEquals(1, this.player.itemCounts[0]);
        assertEquals(0 << 16 | 1, this.canvas.itemIds[1]);

        // The '0' key turns on slotMode, where two FIREs take slot 0 off: equipment goes to -1,
        // stats[6] back to 12, and item 8 back into the bag.
        Game.press('0');
        assertTrue(this.canvas.slotMode);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(-1, this.player.equipment[0]);
        assertEquals(12, this.player.stats[6]);
        assertEquals(1, this.player.itemCounts[8]);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(4);

        // 木剑 worn, and 木剑, 48 布衣 and 铁剑 take every cell: taking it off is refused.
        this.player.equipment[0] = 0;
        this.player.itemCounts[1] = 48;
        this.choose(1, 13);
        Game.press('0');
        Game.press(Game.FIRE);
        // The refusal changes nothing: once it is dismissed, slot 0 still holds item 0 and no
        // error has been raised.
        assertEquals("背包已满!", this.dialog());
        Game.press(Game.FIRE);
        assertEquals(0, this.player.equipment[0]);
        assertNull(this.canvas.errorText);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(4);
    }

    @Test
    public void skillListShowsTheLearntSkillsAndChecksNoCostOutsideBattle() {
        this.choose(2, 16);
        // Three skills fill cells 0 to 2, and cell 3 holds -1 for empty.
        assertEquals(3, this.canvas.itemFill);
        assertEquals(-1, this.canvas.itemIds[3]);
        Game.press(Game.FIRE);
        assertEquals("only shows outside battle", 16, this.canvas.state);
        assertNull(this.dialog());
        // Even with stats[4] at 0, FIRE on a skill here shows no dialog.
        this.player.stats[4] = 0;
        Game.press(Game.FIRE);
        assertNull("costs count in battle only", this.dialog());
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(4);
    }

    @Test
    public void bagUsesConsumablesRefusesTheUnusableAndDiscards() {
        // Items 10 and 11 are added and stats[2] is lowered to 80, so the bag shows four cells and
        // the first use can be checked against the cap.
        this.player.itemCounts[10] = 1;
        this.player.itemCounts[11] = 2;
        this.player.stats[2] = 80;
        this.choose(3, 12);
        assertEquals(4, this.canvas.itemFill);
        // Cell 1 holds item 5: using it lowers its count to 2 and raises stats[2] from 80 no
        // further than 100.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("kept within the maximum", 100, this.player.stats[2]);
        assertEquals(2, this.player.itemCounts[5]);
        assertEquals(2, this.canvas.itemIds[1] & 0xFFFF);

        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("无法使用!", this.dialog());
        Game.press(Game.FIRE);
        assertEquals(1, this.player.itemCounts[10]);

        // On the discard prompt, the first option, 是, is painted in 0x0000FF, so FIRE confirms it
        // and one of the two item 11 goes.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("扔掉物品吗?", this.dialog());
        assertEquals("是, where it starts, in the highlight blue", 0x0000FF, this.colourOf("是"));
        Game.press(Game.FIRE);
        assertEquals(1, this.player.itemCounts[11]);

        // After '4', the same two FIREs discard item 0 as well, leaving its count at 0.
        Game.press('4');
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("equipment is discarded too", 0, this.player.itemCounts[0]);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(4);
    }

    @Test
    public void questListPagesTheActiveQuests() {
        // Quests 0 to 4 are set to 1, then quest 1 to 2, which drops it from the list, so four
        // lines show.
        for (int i = 0; i < 5; ++i) {
            Quest.flags[i] = 1;
        }
        Quest.flags[1] = 2;
        this.choose(4, 6);
        assertEquals("任务列表", this.canvas.pageTitle);
        assertEquals(4, this.canvas.pageLines.length);
        // The flag change shows on reopening: with five lines, pageCount 0 means a single page,
        // and DOWN keeps pageIndex at 0.
        Quest.flags[1] = 1;
        Game.press(Game.FIRE);
        Game.waitState(4);
        this.choose(4, 6);
        assertEquals("five lines are one page", 0, this.canvas.pageCount);
        Game.press(Game.DOWN);
        assertEquals(0, this.canvas.pageIndex);
        Game.press(Game.FIRE);
        Game.waitState(4);

        // Leaving for state 2 and running pauseMenu again begins a fresh game, whose quest list
        // holds only the first quest's line although flags 0 to 4 were set in the last game.
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(2);
        this.pauseMenu();
        this.choose(4, 6);
        assertArrayEquals("a second new game starts the quests over", new String[]{"去找村长谈谈"}, this.canvas.pageLines);
    }

    @Test
    public void continueRevealsTheMapAndMainMenuOpensTheTitleWithContinueSelected() {
        // SOFT_LEFT from state 4 goes to the map and SOFT_LEFT opens state 4 again. SOFT_RIGHT
        // then reaches state 2 with entry 1 selected, resumeFlag set and 4 kept in savedState.
        Game.press(Game.SOFT_LEFT);
        Game.waitOnMap();
        Game.press(Game.SOFT_LEFT);
        Game.waitState(4);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(2);
        assertEquals(1, this.canvas.menuIndex);
        assertTrue(this.canvas.resumeFlag);
        assertEquals(4, this.canvas.savedState);
    }
}
