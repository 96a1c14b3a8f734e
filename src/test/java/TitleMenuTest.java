/*
 * Exercises the title menu and the screens it opens, always starting from the title through the
 * setup method. Tests move the cursor with DOWN presses, confirm with FIRE, and read the canvas
 * fields to see which state, menu entry, settings values or help page resulted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class TitleMenuTest {
    private GameCanvas canvas;

    /**
     * Runs before every test, so each one starts on the title menu and reads the canvas singleton
     * that Game.toTitle leaves behind.
     */
    @Before
    public void toTitle() {
        Game.toTitle();
        this.canvas = GameCanvas.instance;
    }

    /**
     * Steps DOWN until the cursor sits on the wanted entry, then confirms with FIRE; this finishes
     * only because DOWN wraps after the last entry, and an index outside 0..5 would never be
     * reached.
     */
    private void choose(int index) {
        while (this.canvas.menuIndex != index) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void upAndDownWrapAndTheMemoryGateRefusesStartContinueAndLoad() throws Exception {
        // Pausing through the host must stop the frame loop: frameCount is still the same after a
        // full second, and startApp lets frames run again.
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMIDlet.instance);
        host.pauseApp();
        long frame = GameCanvas.frameCount;
        Game.sleep(1000L);
        assertEquals("no frame runs while paused", frame, GameCanvas.frameCount);
        host.startApp();
        this.canvas.menuIndex = 0;
        // The menu has six entries, 0 to 5, and the cursor wraps both ways: UP from 0 lands on 5,
        // DOWN from 5 lands back on 0.
        Game.press(Game.UP);
        assertEquals(5, this.canvas.menuIndex);
        Game.press(Game.DOWN);
        assertEquals(0, this.canvas.menuIndex);
        // Entries 0, 1 and 2 are each refused, so the state stays 2 and no player data is ever
        // created.
        for (int i = 0; i < 3; ++i) {
            this.choose(i);
            Game.frames(3);
            assertEquals("refused on this heap", 2, this.canvas.state);
        }
        assertEquals(null, GameCanvas.playerData);
    }

    @Test
    public void settingsConfirmSavesTheRecordAndBackDropsTheEdit() {
        boolean sound = this.canvas.soundOn;
        this.choose(3);
        Game.waitState(5);
        // These edits are thrown away by SOFT_RIGHT, so the live flag keeps the value it had
        // before the settings screen opened.
        Game.press(Game.LEFT);
        Game.press(Game.UP);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(2);
        assertEquals("back keeps the live value", sound, this.canvas.soundOn);

        this.choose(3);
        Game.waitState(5);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertEquals(!sound, this.canvas.soundOn);
        assertTrue(this.canvas.musicOn);
        // The stored record holds two bytes, the second being the new sound flag; for example, if
        // sound started on, the record is {1, 0}.
        assertArrayEquals(new byte[]{1, (byte)(sound ? 0 : 1)}, Util.record(true, null, "sound"));
        // Putting the old value back and reloading proves loadSettings takes the flag from the
        // record rather than from the field.
        this.canvas.soundOn = sound;
        this.canvas.loadSettings();
        assertEquals("the next start reads the record", !sound, this.canvas.soundOn);
    }

    @Test
    public void helpPagesFiveLinesWithItsLabelAndConfirmReturns() {
        this.choose(4);
        Game.waitState(6);
        int lines = this.canvas.pageLines.length;
        assertTrue("more than one page", lines > 5);
        // pageCount is the index of the last page, five lines to a page; for example, 12 lines
        // give (12 + 4) / 5 - 1 = 2, so pages 0, 1 and 2.
        assertEquals((lines + 4) / 5 - 1, this.canvas.pageCount);
        Game.press(Game.UP);
        assertEquals(0, this.canvas.pageIndex);
        // Pressing DOWN pageCount + 2 times overshoots the last page on purpose, to show the index
        // stops there instead of wrapping.
        for (int i = 0; i <= this.canvas.pageCount + 1; ++i) {
            Game.press(Game.DOWN);
        }
        assertEquals("clamped at the last page", this.canvas.pageCount, this.canvas.pageIndex);
        Game.press(Game.UP);
        assertEquals(this.canvas.pageCount - 1, this.canvas.pageIndex);
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertFalse(this.canvas.pageLines != null);
    }
}
