/*
 * Drives a launch through its first screens and checks each handover: state 0 shows the logo,
 * state 1 is a splash that stays put across frames, and a key press leads to state 2, the title
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoPlaysThenSplashWaitsForAnyKeyThenTitleMenu() {
        GameCanvas canvas = Game.start();
        assertEquals("the logo shows first", 0, canvas.state);
        Game.waitState(1);
        assertNull("the logo is freed", canvas.logoScene);
        // Five idle frames with no input must leave the state unchanged, so the splash does not
        // advance by time alone.
        Game.frames(5);
        assertEquals("the splash waits for a key", 1, canvas.state);
        Game.press(Game.DOWN);
        Game.waitState(2);
        assertEquals(0, canvas.menuIndex);
        assertNull("no paint ran before the logo existed", canvas.errorText);
    }
}
