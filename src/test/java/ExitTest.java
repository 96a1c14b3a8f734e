/*
 * Checks that choosing the title menu's entry 5 destroys the running MIDlet and that the game loop
 * then stops advancing frames.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        Game.toTitle();
        final GameCanvas canvas = GameCanvas.instance;
        assertSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        canvas.menuIndex = 5;
        canvas.keyPressed(Game.FIRE);
        Game.waitFor("the MIDlet destroyed", new Game.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance;
            }
        });
        // If frameCount is unchanged over 200 ms, the loop thread has exited rather than just
        // lagging behind.
        long frame = GameCanvas.frameCount;
        Game.sleep(200);
        assertFalse("the game loop has ended", GameCanvas.frameCount != frame);
    }
}
