/*
 * Walks from the language menu through the splash to the home menu, presses up, down four times
 * and fire there, and checks 300 ms later that stopped is set and gameThread cleared.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit from the home menu ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheGameLoop() throws Exception {
        PetCanvas c = Game.boot();
        Game.waitFor(95, -1);
        Game.press(Game.FIRE);
        Game.waitFor(15, -1);
        Game.press(Game.FIRE);
        Game.waitFor(4, -1);
        Game.press(Game.UP, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Thread.sleep(300);
        assertTrue(c.stopped);
        assertNull(c.gameThread);
    }
}
