/*
 * Drives a new pet through the play ring and the in-game menu with simulated key presses and frame
 * steps, then checks PetCanvas fields and its static tables. Each test starts from Game.newPet in
 * pet(), which sets the shared canvas c. Tests that rewrite the item table or tiles do so between
 * c.pause() and c.resume(). waitLocation and placeItem are shared by the tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The play ring and the in-game menu. */
public class PlayTest {
    PetCanvas c;

    @Before
    public void pet() throws Exception {
        Game.newPet();
        c = Game.c;
    }

    /**
     * Steps one frame at a time until the pet's location is the wanted value, for at most 100
     * frames; the assert then fails if that location was never reached.
     */
    void waitLocation(int location) throws Exception {
        for (int i = 0; i < 100 && c.location != location; i++) {
            Game.frames(1);
        }
        assertEquals(location, c.location);
    }

    /** Puts item slot 1 (tile value 2) of the kind at a tile of a level. */
    void placeItem(int kind, int level, int col, int row) throws Exception {
        // Slot 1 takes itemTable bytes 4 to 7, four bytes a slot: kind, level, column, row. Its
        // timer is set an hour (3600000 ms) past now, and rebuildMap is called so the map picks up
        // the slot.
        PetCanvas.itemTable[4] = (byte) kind;
        PetCanvas.itemTable[5] = (byte) level;
        PetCanvas.itemTable[6] = (byte) col;
        PetCanvas.itemTable[7] = (byte) row;
        PetCanvas.itemTimers[1] = c.now + 3600000L;
        Game.call("rebuildMap");
    }

    @Test
    public void statusShowsTheAgeInDays() throws Exception {
        // Moving startTime back by 2 * 86400000 + 1000 ms, two whole days and one second, gives an
        // age of 2.
        c.startTime -= 2 * 86400000L + 1000;
        Game.ring(0);
        Game.waitFor(18, -1);
        assertEquals(2, c.petAge);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(7, -1);
    }

    @Test
    public void walkingPicksUpStockAndCreditsAndWallsStopThePet() throws Exception {
        Game.ring(5);
        Game.waitFor(19, -1);
        c.pause();
        // Marks all 40 slots empty with a kind byte of -1, so that only the items placed below are
        // on the map.
        for (int i = 0; i < 40; i++) {
            PetCanvas.itemTable[i * 4] = -1;
        }
        // computeTile sets tileX and tileY for the point 12 px right of and 12 px above the pet,
        // where key 3 leads; the item is placed on that tile.
        Game.call("computeTile", c.petX + 12, c.petY - 12);
        placeItem(5, c.currentLevel, c.tileX, c.tileY);
        // camY is kept so that the assert below can show the camera moved up while the pet walked.
        int camY = c.camY;
        c.resume();
        Game.down('3');
        waitLocation(11);
        Game.up('3');
        assertEquals(1, PetCanvas.stockLevels[5]);
        assertTrue(c.itemUsed);
        assertEquals(5, c.itemType);
        assertTrue(c.camY < camY);
        waitLocation(2);
        c.pause();
        Game.call("computeTile", c.petX - 12, c.petY + 12);
        // Kind 58 goes on the tile 12 px left of and 12 px below the pet, toward key 7; picking it
        // up credits profile[2] with 5.
        placeItem(58, c.currentLevel, c.tileX, c.tileY);
        c.resume();
        Game.down('7');
        waitLocation(11);
        Game.up('7');
        assertEquals(5, PetCanvas.profile[2]);
        waitLocation(2);
        Game.down('1');
        // Holds key 1 until petX no longer changes between two-frame steps, that is, until a wall
        // has stopped the pet.
        int x = -1;
        while (x != c.petX) {
            x = c.petX;
            Game.frames(2);
        }
        Game.up('1');
        assertEquals(2, c.location);
        assertTrue(c.petX > 0 && c.petY > 0);
    }

    @Test
    public void usingStockTakesOneAndItsDeltasLandWhenTheAnimationEnds() throws Exception {
        // Two units of stock 0, so that one is left after use.
        PetCanvas.stockLevels[0] = 2;
        Game.ring(1);
        Game.waitFor(27, -1);
        assertEquals(2, c.itemCounts[0]);
        Game.press(Game.FIRE);
        Game.waitFor(28, -1);
        Game.press(Game.FIRE);
        assertEquals(1, PetCanvas.stockLevels[0]);
        // While the item is in use (location 10), stats[0] is still 51. Only when the animation
        // ends (location 11) do the deltas land: stats[0] rises by 10 to 61 and stats[1] reaches
        // 56.
        assertEquals(10, c.location);
        assertEquals(51, PetCanvas.stats[0]);
        waitLocation(11);
        assertEquals(61, PetCanvas.stats[0]);
        assertEquals(56, PetCanvas.stats[1]);
        waitLocation(2);
    }

    @Test
    public void theLastUnitUsedReturnsToTheStockPages() throws Exception {
        PetCanvas.stockLevels[0] = 1;
        Game.ring(1);
        Game.waitFor(27, -1);
        Game.press(Game.FIRE);
        Game.waitFor(28, -1);
        Game.press(Game.FIRE);
        // With the last unit gone, the count is 0 and the game goes back to state 27 instead of
        // staying in play.
        assertEquals(0, PetCanvas.stockLevels[0]);
        Game.waitFor(27, -1);
    }

    @Test
    public void sleepOnlyAtNightAndWakingInTheMorning() throws Exception {
        // lastHour is the hour the game reads. At 12 the sleep entry refuses (location 5), at 22
        // it sleeps (location 3), and at 8 FIRE wakes the pet, raising stats[1] from 56 to 66.
        c.lastHour = 12;
        Game.ring(3);
        assertEquals(5, c.location);
        assertEquals(51, PetCanvas.stats[0]);
        waitLocation(2);
        c.lastHour = 22;
        Game.press(Game.FIRE);
        assertEquals(3, c.location);
        assertEquals(56, PetCanvas.stats[1]);
        c.lastHour = 8;
        Game.press(Game.FIRE);
        assertEquals(11, c.location);
        assertEquals(66, PetCanvas.stats[1]);
        waitLocation(2);
        c.lastHour = 22;
        Game.press(Game.FIRE);
        c.lastHour = 12;
        Game.press(Game.FIRE);
        assertEquals(5, c.location);
        assertEquals(56, PetCanvas.stats[2]);
    }

    @Test
    public void aRoomLoadsWithItsOwnItems() throws Exception {
        c.pause();
        // Kind 7 on level 1 at column 5, row 10. Rows are 17 tiles wide, so the map index is 5 +
        // 10 * 17 = 175, and it holds tile value 2 for slot 1.
        placeItem(7, 1, 5, 10);
        c.resume();
        Game.ring(4);
        Game.waitFor(14, -1);
        // Ring 4 opens a list with the cursor at 0. Ring 1 then loads level 1, and the pet stands
        // at spawnPos[2], because spawnPos holds two entries a level.
        assertEquals(0, c.cursor);
        Game.ring(1);
        Game.waitFor(7, -1);
        assertEquals(1, c.currentLevel);
        assertEquals(2, PetCanvas.tileMaps[1][5 + 10 * 17]);
        assertEquals(PetCanvas.spawnPos[2], c.petX);
    }

    @Test
    public void inGameMenuLeadsBackToPlayToOptionsAndToSaveAndExit() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(10, -1);
        Game.press(Game.FIRE);
        Game.waitFor(7, -1);
        Game.press(Game.SOFT_RIGHT, Game.DOWN, Game.FIRE);
        Game.waitFor(8, -1);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(10, -1);
        // savedSlot is set to -1 so that the assert below can only pass if save and exit wrote
        // slot 1.
        c.savedSlot = -1;
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor(23, -1);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(4, -1);
        assertEquals(90, c.prevState);
        assertEquals(1, c.savedSlot);
        assertFalse(c.menuHome.hiddenFlags[1] != 0);
    }
}
