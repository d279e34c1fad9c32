/*
 * Checks the language menu and the option toggles reached from the home menu, and that
 * Game.fresh(true), restarting on the kept stores, reads them back. Each language shifts text ids
 * by 47: language 1 gives offset 47 and language 2 gives 94.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The language menu and the options, kept in the store VPS. */
public class OptionsTest {
    @Test
    public void languageChoiceShiftsTheTextsAndIsKept() throws Exception {
        PetCanvas c = Game.fresh(false);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(15, -1);
        assertEquals(1, c.language);
        assertEquals(47, c.languageOffset);
        Game.press(Game.FIRE);
        Game.waitFor(4, -1);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(8, -1);
        Game.press(Game.FIRE);
        Game.waitFor(95, -1);
        // Reopened from options, the language menu starts on the current language.
        assertEquals(1, c.activeMenu.selected);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(8, -1);
        assertEquals(94, c.languageOffset);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(4, -1);
        c = Game.fresh(true);
        assertEquals(2, c.language);
    }

    @Test
    public void togglesAndVolumeShowOnlyTheCurrentEntryAndAreKept() throws Exception {
        PetCanvas c = Game.home();
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(8, -1);
        MenuList m = c.menuOptions;
        assertEquals(5, m.countVisible(0, m.count - 1));
        Game.press(Game.DOWN, Game.FIRE);
        assertFalse(c.soundOn);
        // Each toggle swaps the shown entry for its other text while five entries stay shown.
        // Volume shows as 178 plus its value, so 182 at 4, and fire at 4 takes it to 0 and 178.
        assertEquals(173, m.ids[m.selected]);
        Game.press(Game.DOWN, Game.FIRE);
        assertFalse(c.musicOn);
        assertEquals(175, m.ids[m.selected]);
        Game.press(Game.DOWN, Game.FIRE);
        assertFalse(c.vibrateOn);
        assertEquals(177, m.ids[m.selected]);
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(4, c.volume);
        assertEquals(182, m.ids[m.selected]);
        Game.press(Game.FIRE);
        assertEquals(0, c.volume);
        assertEquals(178, m.ids[m.selected]);
        assertEquals(5, m.countVisible(0, m.count - 1));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(4, -1);
        c = Game.fresh(true);
        assertFalse(c.soundOn || c.musicOn || c.vibrateOn);
        assertEquals(0, c.volume);
    }
}
