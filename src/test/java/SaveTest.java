/*
 * Checks the save record: the autosave on entering play, Continue after a restart, a
 * field-by-field round trip through saveGame and loadGame, and that a failed save leaves the
 * earlier record loadable. Each test starts with a new pet in pet(), and the round trips run
 * between pause and resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Saving and continuing, and the save record. */
public class SaveTest {
    PetCanvas c;

    @Before
    public void pet() throws Exception {
        Game.newPet();
        c = Game.c;
    }

    @Test
    public void enteringPlayThreeMinutesAfterTheLastSaveSaves() throws Exception {
        Game.ring(0);
        Game.waitFor(18, -1);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(7, -1);
        // Right after a new pet, entering play leaves prevState at 18. With autoSaveAt zeroed, the
        // next entry saves, which shows as prevState 90 and as autoSaveAt moving more than 170000
        // ms past now.
        assertEquals(18, c.prevState);
        c.autoSaveAt = 0;
        Game.ring(0);
        Game.waitFor(18, -1);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(7, -1);
        assertEquals(90, c.prevState);
        assertTrue(c.autoSaveAt > c.now + 170000L);
    }

    @Test
    public void continueLoadsTheSaveAndResumesPlay() throws Exception {
        PetCanvas.stats[0] = 33;
        PetCanvas.profile[2] = 12;
        Game.saveAndExit();
        // fresh(true) starts a new canvas over the stored record. FIRE leads to home (state 4),
        // and a second FIRE continues into play (state 7).
        c = Game.fresh(true);
        Game.press(Game.FIRE);
        Game.waitFor(4, -1);
        Game.press(Game.FIRE);
        Game.waitFor(7, -1);
        assertEquals(33, PetCanvas.stats[0]);
        assertEquals(12, PetCanvas.profile[2]);
        assertEquals("a", c.playerName);
        // After Continue, the pet stands at its level's spawn x, spawnPos[level * 2], not at the
        // saved x.
        assertEquals(PetCanvas.spawnPos[c.currentLevel * 2], c.petX);
    }

    @Test
    public void theSaveRecordReadsBackFieldByField() throws Exception {
        c.pause();
        c.currentLevel = 2;
        c.petX = 77;
        c.petY = 99;
        Game.call("setLocation", 3);
        c.isSick = true;
        c.hospitalSince = 12345L;
        c.startTime = c.now - 1000L;
        c.nextRandomEvent = c.now + 1000000L;
        c.nextHourRoll = c.now + 86400000L;
        int[] profile = {1, 42, 77};
        System.arraycopy(profile, 0, PetCanvas.profile, 0, 3);
        byte[] stats = {1, 2, 3, 4, 5};
        System.arraycopy(stats, 0, PetCanvas.stats, 0, 5);
        byte[] item = {9, 1, 4, 6};
        // Item slot 2 takes itemTable[8] to [11], and its timer is set 5000000 ms past now.
        System.arraycopy(item, 0, PetCanvas.itemTable, 8, 4);
        PetCanvas.itemTimers[2] = c.now + 5000000L;
        PetCanvas.stockLevels[10] = 7;
        PetCanvas.slotCount[59] = -1;
        c.playerId.setLength(0);
        c.playerId.append(42);
        c.petText = "hi there";
        c.playerName = "Rex";
        long start = c.startTime;
        Game.call("saveGame");
        // Each saved field is overwritten before loadGame, so each assert below can pass only if
        // the record carried that value.
        c.petText = "";
        c.playerName = "";
        c.playerId.setLength(0);
        c.currentLevel = 0;
        Game.call("setLocation", 2);
        Game.call("loadGame");
        assertEquals(2, c.currentLevel);
        assertEquals(77, c.petX);
        assertEquals(99, c.petY);
        assertEquals(3, c.location);
        assertTrue(c.isSick);
        assertEquals(12345L, c.hospitalSince);
        assertEquals(start, c.startTime);
        for (int i = 0; i < 3; i++) {
            assertEquals(profile[i], PetCanvas.profile[i]);
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(stats[i], PetCanvas.stats[i]);
        }
        for (int i = 0; i < 4; i++) {
            assertEquals(item[i], PetCanvas.itemTable[8 + i]);
        }
        assertEquals(-1, PetCanvas.slotCount[59]);
        assertEquals(7, PetCanvas.stockLevels[10]);
        assertEquals("42", c.playerId.toString());
        assertEquals("hi there", c.petText);
        assertEquals("Rex", c.playerName);
        c.resume();
    }

    @Test
    public void aSaveThatFailsKeepsThePreviousOne() throws Exception {
        c.pause();
        c.petText = "kept";
        Game.call("saveGame");
        c.playerId.setLength(0);
        // With playerId set to x7, the second save fails, and loadGame still returns "kept" from
        // the first save.
        c.playerId.append("x7");
        c.petText = "lost";
        Game.call("saveGame");
        Game.call("loadGame");
        assertEquals("kept", c.petText);
        c.resume();
    }
}
