/*
 * Walks the registration form (state 47) by keys. Each entry opens its own screen, and fire or a
 * soft key returns to the form with the value stored in playerName, profile or petText. Also
 * checks that starting a new game over a saved pet asks first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new pet registered by keys. */
public class NewPetTest {
    @Test
    public void registrationByKeysStartsAndSavesThePet() throws Exception {
        Game.toRegistration();
        PetCanvas c = Game.c;
        Game.press(Game.FIRE);
        Game.waitFor(48, -1);
        // Two taps on 2 give b, then 4 commits it and leaves g pending; clear removes g and 4
        // types it again.
        Game.press('2', '2', '4');
        assertEquals(2, c.nameMenuInput.mode);
        Game.press(Game.CLEAR, '4', Game.FIRE);
        Game.waitFor(47, -1);
        assertEquals("bg", c.playerName);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        // Finishing with only the name filled leads to state 75, and its left soft key returns to
        // entry 1 with blinkCounter running.
        Game.waitFor(75, -1);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(47, -1);
        assertEquals(1, c.menuIndex);
        assertTrue(c.blinkCounter > 0);
        Game.press(Game.FIRE);
        Game.waitFor(50, -1);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(47, -1);
        assertEquals(1, PetCanvas.profile[0]);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(49, -1);
        Game.down(Game.DOWN);
        Game.frames(20);
        Game.up(Game.DOWN);
        assertTrue(c.menuCountry.selected > 4);
        assertTrue(c.menuCountry.first > 0);
        Game.press(Game.FIRE);
        Game.waitFor(47, -1);
        assertEquals(c.menuCountry.selected, PetCanvas.profile[1]);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(51, -1);
        Game.press('3', Game.FIRE);
        Game.waitFor(47, -1);
        assertEquals("d", c.petText);
        for (int i = 0; i < 50; i++) {
            // Alternating digits commits one character per press, yet the pet text stops at 45.
            c.textMenuInput.press(i % 2 + 2);
        }
        assertEquals(45, c.textMenuInput.text.length());
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(7, -1);
        assertEquals(1, c.savedSlot);
        // Finishing the form enters play with the pet saved in slot 1.
        assertEquals(90, c.prevState);
    }

    @Test
    public void aSavedPetIsReplacedOnlyAfterTheQuestion() throws Exception {
        Game.newPet();
        PetCanvas c = Game.fresh(true);
        Game.press(Game.FIRE);
        Game.waitFor(4, -1);
        Game.press(Game.UP, Game.FIRE);
        Game.waitFor(70, -1);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(4, -1);
        assertEquals("a", c.playerName);
        Game.press(Game.FIRE);
        Game.waitFor(70, -1);
        Game.press(Game.SOFT_LEFT);
        // Declining the question keeps the saved name; accepting empties the form and sets
        // profile[0] to -1.
        Game.waitFor(47, -1);
        assertEquals("", c.playerName);
        assertEquals(-1, PetCanvas.profile[0]);
    }

    @Test
    public void petTextWrappedAtASpaceKeepsTheNextWordWhole() throws Exception {
        Game.toRegistration();
        Game.c.pause();
        Game.call("setFont", PetCanvas.colorHighlight);
        int word = (Integer) Game.call("drawWrappedString", null, 0, 0, 115, 55, "gjgj");
        int both = (Integer) Game.call("drawWrappedString", null, 0, 0, 115, 55, "adadadadadadad gjgj");
        // The long first word fills a 115-wide line, so the second word moves down whole and the
        // result is 115 more than for gjgj alone.
        assertEquals(115 + word, both);
        Game.c.resume();
    }
}
