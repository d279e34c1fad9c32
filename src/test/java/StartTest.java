/*
 * Boots the game with no save and with a stored save, and follows the first screens to the home
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start and load. */
public class StartTest {
    @Test
    public void firstRunGoesThroughLanguageAndSplashToHome() throws Exception {
        PetCanvas c = Game.boot();
        Game.waitFor(95, -1);
        // A first boot reaches 95 at load step 5. FIRE leads to 15, and key 7 leads home with the
        // first entry selected.
        assertEquals(5, c.loadStep);
        assertEquals(3, c.prevState);
        Game.press(Game.FIRE);
        Game.waitFor(15, -1);
        Game.press('7');
        Game.waitFor(4, -1);
        assertEquals(0, c.menuHome.selected);
    }

    @Test
    public void withASaveTheSplashFollowsLoadingAndContinueIsPreselected() throws Exception {
        Game.newPet();
        PetCanvas c = Game.fresh(true);
        assertEquals(15, c.state);
        assertEquals(3, c.prevState);
        Game.press(Game.FIRE);
        Game.waitFor(4, -1);
        // With a save, home preselects the entry whose id is 160.
        assertEquals(160, c.menuHome.ids[c.menuHome.selected]);
    }
}
