/*
 * Tests pet life over hours and days by pausing the canvas and calling its private time rules
 * through Game.call, with stats, tables and clock fields set directly. The hour the game reads is
 * steered by moving the default time zone, and the sickness roll by seeding PetCanvas.rng. Tests
 * that move the zone restore it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

/** Pet life over time, and the rules it rests on. */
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

    /** Moves the default time zone so that the clock's hour of day is h. */
    static void atHour(int h) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        // Maps h - utc into -12..11; for h 23 at UTC hour 1, (22 + 36) % 24 - 12 = -2, and GMT-2
        // then reads hour 23.
        int shift = ((h - utc) % 24 + 24 + 12) % 24 - 12;
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (shift < 0 ? "-" : "+") + Math.abs(shift)));
    }

    /** A tick in a new hour h; the sickness roll comes out below 40 when sick is set. */
    void tick(int h, boolean sick) throws Exception {
        atHour(h);
        // lastHour one below h makes the tick see a new hour, and nextTick 0 makes it due now.
        c.lastHour = h - 1;
        c.nextTick = 0;
        long seed = 0;
        // Tries seeds 0, 1, 2 and on until the first nextInt, scaled to about -100..100, has a
        // magnitude below 40 exactly when sick is wanted.
        while (Math.abs(new java.util.Random(seed).nextInt() / (Integer.MAX_VALUE / 100)) < 40 != sick) {
            seed++;
        }
        PetCanvas.rng = new java.util.Random(seed);
        Game.call("updateTime");
        assertEquals(h, c.lastHour);
    }

    @Test
    public void theHourlyScheduleAndTheSicknessRoll() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        c.pause();
        try {
            stats(51, 51, 51, 51, 51);
            Game.call("setLocation", 3);
            tick(12, false);
            // Hour 12 moves the pet from location 3 to 2 and costs nothing. Hours 13 and 23 each
            // take 10 from stats[0], and 23 moves the pet back to 3.
            assertEquals(2, c.location);
            assertEquals(51, s[0]);
            tick(13, false);
            assertEquals(41, s[0]);
            tick(23, false);
            assertEquals(3, c.location);
            assertEquals(31, s[0]);
            assertFalse(c.isSick);
            // the roll is made outside location 3 only
            Game.call("setLocation", 2);
            c.nextRandomEvent = 0;
            tick(22, false);
            // A roll that stays well sets nextRandomEvent to 10800000 ms, three hours.
            assertEquals(10800000L, c.nextRandomEvent);
            assertFalse(c.isSick);
            c.nextRandomEvent = 0;
            tick(21, true);
            assertTrue(c.isSick);
            // A sick roll sets isSick and empties stats[1].
            assertEquals(0, s[1]);
        } finally {
            TimeZone.setDefault(zone);
            c.resume();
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
        // Hunger takes 10 from stats 1 and 2 (95 to 85, 50 to 40) and stops stats 0 at 0. Happy
        // brings stats 1 to 99 and stats 2 to 80, leaves stats 0 at 0, and with zeros left unhappy
        // stays off.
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
        // From all fives, hunger sets unhappy, and a later call keeps the first unhappySince;
        // applyHappy(0) clears unhappy.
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
        // From hour 10, three missed hours each cost 10 (51 to 21) and lastHour ends at 13. From
        // hour 22, one of three costs 10 and the pet ends in location 3. From hour 8, two hours
        // cost one drop and move it to 2.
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
        // With every slot free, slot 39 is taken. The item type is below 60, its life runs 3 to
        // 4.5 hours, and the next roll comes 15 minutes on.
        assertTrue(life >= 10800000L && life < 16200000L);
        assertEquals(t + 900000L, c.nextHourRoll);
        int level = PetCanvas.itemTable[slot * 4 + 1];
        // Tiles are indexed as column plus row times 17, and the marker written there is slot + 1.
        int tile = PetCanvas.itemTable[slot * 4 + 2] + PetCanvas.itemTable[slot * 4 + 3] * 17;
        PetCanvas.tileMaps[level][tile] = (byte) (slot + 1);
        PetCanvas.itemTimers[slot] = c.now - 1;
        Game.call("expireItems");
        assertEquals(-1, PetCanvas.itemTable[slot * 4]);
        assertEquals(0, PetCanvas.tileMaps[level][tile]);
        for (int i = 1; i < 40; i++) {
            PetCanvas.itemTable[i * 4] = 0;
        }
        // With only slot 0 free nothing spawns, since items take slots above 0 only.
        assertFalse((Boolean) Game.call("spawnItem", t));
        c.resume();
    }

    @Test
    public void fiveDaysAtZeroSendThePetAwayAndAgeStops() throws Exception {
        c.pause();
        c.unhappy = true;
        // unhappySince just over five days (432000000 ms) ago sends the pet to location 14 on the
        // next tick.
        c.unhappySince = c.now - 432000000L - 1000;
        c.nextTick = 0;
        Game.call("updateTime");
        assertEquals(14, c.location);
        c.startTime = c.hospitalSince - 10 * 86400000L;
        c.now += 3 * 86400000L;
        Game.call("updateAge");
        // Age counts up to hospitalSince, not to now: 10 days, though now is 3 days later.
        assertEquals(10, c.petAge);
        c.resume();
    }

    @Test
    public void theSevenOClockRespawnLeavesNoMarkerOfAFreedSlot() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        c.pause();
        try {
            atHour(7);
            PetCanvas.itemTable[20] = 3;
            PetCanvas.itemTable[21] = (byte) c.currentLevel;
            PetCanvas.itemTable[22] = 5;
            PetCanvas.itemTable[23] = 10;
            PetCanvas.itemTimers[5] = c.now + 3600000L;
            // Slot 5 (entries 20..23) holds an item timed an hour ahead, and rebuildMap marks it
            // on the map before the tick into hour 7.
            Game.call("rebuildMap");
            c.lastHour = 6;
            c.nextTick = 0;
            Game.call("updateTime");
            assertEquals(7, c.lastHour);
            byte[] tiles = PetCanvas.tileMaps[c.currentLevel];
            for (int i = 0; i < tiles.length; i++) {
                // Every tile marker must point at a slot that still holds an item after the 7
                // o'clock respawn.
                assertTrue(tiles[i] <= 0 || PetCanvas.itemTable[(tiles[i] - 1) * 4] >= 0);
            }
        } finally {
            TimeZone.setDefault(zone);
            c.resume();
        }
    }
}
