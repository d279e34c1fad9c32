/*
 * Builds an eight-entry list with ids 100..107 and entries 1 and 2 hidden, then checks counting,
 * moving past hidden entries and scrolling the window.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules of MenuList that every menu screen rests on. */
public class MenuListTest {
    @Test
    public void moveSkipsHiddenEntriesStopsAtTheEndsAndScrollsTheWindow() {
        MenuList menu = new MenuList(8, 100, null);
        menu.setHidden(101, true);
        menu.setHidden(102, true);
        assertEquals(6, menu.countVisible(0, 7));
        assertEquals(1, menu.countVisible(1, 3));
        menu.move(false);
        assertEquals(3, menu.selected);
        menu.move(true);
        menu.move(true);
        assertEquals(0, menu.selected);
        menu.maxRows = 3;
        for (int i = 0; i < 10; i++) {
            menu.move(false);
        }
        assertEquals(7, menu.selected);
        // With maxRows 3, the bottom window holds entries 5, 6 and 7, so first is 5. Moving up to
        // 4 pulls first down to 4.
        assertEquals(5, menu.first);
        menu.move(true);
        menu.move(true);
        menu.move(true);
        assertEquals(4, menu.selected);
        assertEquals(4, menu.first);
        menu.refresh(true);
        assertEquals(0, menu.first);
        assertEquals(0, menu.selected);
        menu.setHidden(100, true);
        menu.refresh(true);
        // With entry 0 hidden too, reset skips to entry 3.
        assertEquals(3, menu.selected);
    }
}
