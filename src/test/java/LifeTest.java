import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

/** Job 12: pet life over time, and the rules it rests on. */
public class LifeTest {
    PetCanvas c;
    byte[] s = PetCanvas.stats;

    @Before
    public void pet() throws Exception {
        Game.newPet();
        c = Game.c;
    }

    void stats(int... v) {
        for (int i = 0; i < 5; i++) {
            s[i] = (byte) v[i];
        }
    }

    @Test
    public void anIdlePetPromptsOnTheNextTick() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        c.lastHour = hour == 0 ? 24 : hour;
        s[0] = 40;
        int prompts = c.promptCount;
        c.nextPrompt = 0;
        c.nextTick = 0;
        Game.frames(2);
        assertEquals(5, c.location);
        assertEquals(prompts + 1, c.promptCount);
    }

    @Test
    public void statDeltasAreClampedAndAllZeroStampsUnhappyOnce() throws Exception {
        c.pause();
        stats(5, 95, 50, 0, 0);
        Game.call("applyHunger", 7);
        assertEquals("[0, 85, 40, 0, 0]", java.util.Arrays.toString(s));
        Game.call("applyHappy", 5);
        assertEquals("[0, 99, 80, 0, 0]", java.util.Arrays.toString(s));
        assertFalse(c.unhappy);
        stats(5, 5, 5, 5, 5);
        Game.call("applyHunger", 7);
        assertTrue(c.unhappy);
        long since = c.unhappySince;
        Thread.sleep(100);
        Game.call("applyHunger", 7);
        assertEquals(since, c.unhappySince);
        Game.call("applyHappy", 0);
        assertFalse(c.unhappy);
        c.resume();
    }

    @Test
    public void missedHoursAreReplayedByTheDayAndNightSchedule() throws Exception {
        c.pause();
        stats(51, 51, 51, 51, 51);
        c.hourIndex = 10;
        Game.call("advanceTime", c.now - 3 * 3600000L - 60000L);
        assertEquals(21, s[0]);
        assertEquals(13, c.lastHour);
        stats(51, 51, 51, 51, 51);
        c.hourIndex = 22;
        Game.call("advanceTime", c.now - 3 * 3600000L - 60000L);
        assertEquals(41, s[0]);
        assertEquals(3, c.location);
        c.hourIndex = 8;
        Game.call("advanceTime", c.now - 2 * 3600000L - 60000L);
        assertEquals(2, c.location);
        assertEquals(31, s[0]);
        c.resume();
    }

    @Test
    public void itemsSpawnInAFreeSlotAboveZeroAndExpire() throws Exception {
        c.pause();
        for (int i = 0; i < 40; i++) {
            PetCanvas.itemTable[i * 4] = -1;
        }
        long t = c.now;
        assertTrue((Boolean) Game.call("spawnItem", t));
        int slot = 39;
        assertTrue(PetCanvas.itemTable[slot * 4] >= 0 && PetCanvas.itemTable[slot * 4] < 60);
        long life = PetCanvas.itemTimers[slot] - t;
        assertTrue(life >= 10800000L && life < 16200000L);
        assertEquals(t + 900000L, c.nextHourRoll);
        int level = PetCanvas.itemTable[slot * 4 + 1];
        int tile = PetCanvas.itemTable[slot * 4 + 2] + PetCanvas.itemTable[slot * 4 + 3] * 17;
        PetCanvas.tileMaps[level][tile] = (byte) (slot + 1);
        PetCanvas.itemTimers[slot] = c.now - 1;
        Game.call("expireItems");
        assertEquals(-1, PetCanvas.itemTable[slot * 4]);
        assertEquals(0, PetCanvas.tileMaps[level][tile]);
        for (int i = 1; i < 40; i++) {
            PetCanvas.itemTable[i * 4] = 0;
        }
        assertFalse((Boolean) Game.call("spawnItem", t));
        c.resume();
    }

    @Test
    public void fiveDaysAtZeroSendThePetAwayAndAgeStops() throws Exception {
        c.pause();
        c.unhappy = true;
        c.unhappySince = c.now - 432000000L - 1000;
        c.nextTick = 0;
        Game.call("updateTime");
        assertEquals(14, c.location);
        c.startTime = c.hospitalSince - 10 * 86400000L;
        c.now += 3 * 86400000L;
        Game.call("updateAge");
        assertEquals(10, c.petAge);
        c.resume();
    }
}
