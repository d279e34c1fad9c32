/*
 * Covers the about screen reached from the home menu and the text helpers behind every screen.
 * nextLine, measureGlyph and countLines must agree on how text 200 wraps at 120 px, and
 * measureItem must shift ids by the language offset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The about text, and the text rules that every screen rests on. */
public class HelpTest {
    /**
     * Rebuilds one word of text textId as a string: itemId gives the glyph entry, whose codes are
     * read up to its length or code 126 and mapped through charset.
     */
    static String word(PetCanvas c, int textId, int word) throws Exception {
        int id = (Integer) Game.call("itemId", textId, word);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < c.glyphLength[id] && c.glyphData[c.glyphStart[id] + i] != 126; i++) {
            s.append(PetCanvas.charset.charAt(c.glyphData[c.glyphStart[id] + i]));
        }
        return s.toString();
    }

    @Test
    public void aboutTextShowsTheJadValuesAndScrolls() throws Exception {
        PetCanvas c = Game.home();
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor(5, -1);
        assertEquals(200, c.textIndex);
        assertTrue(c.pageCount > 1);
        Game.press(Game.DOWN);
        assertTrue(c.listScroll > 0);
        assertTrue(c.pageStart > 0);
        for (int i = 0; i < 20 && c.listScroll > 0; i++) {
            Game.press(Game.UP);
        }
        assertEquals(0, c.pageStart);
        // The name and version words must read the same under every language offset.
        for (int offset : PetCanvas.languageOffsets) {
            c.languageOffset = offset;
            assertEquals("PUPPY", word(c, 200, 2));
            assertEquals("1.0.0", word(c, 200, 5));
        }
        c.languageOffset = 0;
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(4, -1);
    }

    @Test
    public void wrappingLineCountAndTheLanguageShift() throws Exception {
        PetCanvas c = Game.fresh(false);
        c.pause();
        int lines = 0;
        for (int start = 0; start < c.stringLength[200]; lines++) {
            int end = (Integer) Game.call("nextLine", 200, start, 120);
            assertTrue((Integer) Game.call("measureGlyph", 200, start, end) <= 120);
            if (end < c.stringLength[200]) {
                // One more character would pass 120, so each line is as long as it can be.
                assertTrue((Integer) Game.call("measureGlyph", 200, start, end + 1) > 120);
            }
            start = end;
        }
        assertEquals(lines, Game.call("countLines", 200, 120));
        // At width 2 countLines gives 0.
        assertEquals(0, Game.call("countLines", 200, 2));
        c.languageOffset = 47;
        assertEquals(Game.call("measureGlyph", 206, 0, (int) c.stringLength[206]), Game.call("measureItem", 159));
        // Under offset 47, item 159 is measured as text 206 (159 + 47), while item 7 keeps its own
        // text.
        assertEquals(Game.call("measureGlyph", 7, 0, (int) c.stringLength[7]), Game.call("measureItem", 7));
        c.resume();
    }
}
