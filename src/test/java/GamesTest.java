/*
 * Each test registers a new pet and turns the play ring to position 2 (state 11). From there fire
 * starts the catch game (state 36), and ring position 1 opens the slot machine (state 35). Rule
 * tests pause the canvas so the loop stops, set fields directly and call private steps through
 * Game.call. They resume afterwards so the next test finds the loop running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The catch game and the slot machine, and the rules they rest on. */
public class GamesTest {
    PetCanvas c;

    @Before
    public void pet() throws Exception {
        Game.newPet();
        c = Game.c;
        Game.ring(2);
        Game.waitFor(11, -1);
    }

    void toSlotMachine() throws Exception {
        Game.ring(1);
        Game.waitFor(35, -1);
    }

    @Test
    public void catchGameMovesTheCatcherAndEndsWhenTheLivesAreGone() throws Exception {
        Game.press(Game.FIRE);
        Game.waitFor(36, -1);
        assertEquals(3, c.livesLeft);
        int x = c.spriteX;
        Game.press(Game.LEFT);
        assertTrue(c.spriteX < x);
        x = c.spriteX;
        Game.press(Game.RIGHT);
        assertTrue(c.spriteX > x);
        // out of reach of every column, nothing is caught: each item but a hazard costs a life
        Game.down(Game.LEFT);
        Game.frames(20);
        Game.up(Game.LEFT);
        // Rounds can run long, so the wait for state 60 gets 60 s instead of the usual 10.
        Game.waitFor(60, -1, 60000);
        assertEquals(0, c.livesLeft);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(11, -1);
    }

    @Test
    public void catchRulesHazardsCoinsAndSettlement() throws Exception {
        Game.press(Game.FIRE);
        Game.waitFor(36, -1);
        c.pause();
        int[] types = c.spriteTypes;
        java.util.Arrays.fill(types, -1);
        types[0] = 2;
        types[1] = 90;
        types[2] = 34 + 3;
        types[3] = 204;
        types[4] = 205;
        c.spriteCount = 5;
        // items 0..3 at the catcher, item 4 already past the bottom
        for (int i = 0; i < 5; i++) {
            c.spriteSlots[i * 4] = i;
            c.spriteSlots[i * 4 + 1] = c.spriteX;
            c.spriteSlots[i * 4 + 2] = i < 4 ? c.rangeLow + 1 - 3 : 181;
            c.spriteSlots[i * 4 + 3] = 3;
        }
        c.framesLeft = 100;
        c.spawnTimer = 100;
        Game.call("updateSprites");
        // From 3 lives the placed items cost two and clear items 0 and 3 to -1. settleCatch then
        // moves to state 60, counts one coin and one item, adds one credit to profile[2] and puts
        // the type-37 item into stockLevels[3].
        assertEquals(1, c.livesLeft);
        assertEquals(-1, types[0]);
        assertEquals(-1, types[3]);
        int credits = PetCanvas.profile[2];
        Game.call("settleCatch");
        assertEquals(60, c.state);
        assertEquals(1, c.caughtCoins);
        assertEquals(1, c.caughtItems);
        assertEquals(credits + 1, PetCanvas.profile[2]);
        assertEquals(1, PetCanvas.stockLevels[3]);
        c.resume();
    }

    @Test
    public void slotMachineSpendsACreditAndPaysWhatTheReelsShow() throws Exception {
        toSlotMachine();
        PetCanvas.profile[2] = 0;
        Game.press(Game.FIRE);
        // With no credits fire starts nothing; with 3 it spends one before the reels roll.
        assertFalse(c.animating);
        PetCanvas.profile[2] = 3;
        Game.press(Game.FIRE);
        assertEquals(2, PetCanvas.profile[2]);
        assertTrue(c.animating);
        for (int i = 0; i < 400 && (c.animating || c.rollDone || c.coinsFalling); i++) {
            Game.frames(1);
        }
        assertFalse(c.rollDone || c.coinsFalling);
        short[][] r = PetCanvas.reelSymbols;
        // First two reels alike pay the symbol minus 213, times 5 when the third matches too, so
        // 216,216,216 gives 15 and 215,215,214 gives 2; unlike first two pay 0.
        int pay = r[0][0] != r[1][0] ? 0 : (r[1][0] == r[2][0] ? 5 : 1) * (r[0][0] - 213);
        assertEquals(2 + pay, PetCanvas.profile[2]);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(11, -1);
    }

    @Test
    public void slotPayoutsForThreeAlikeAPairAndALoss() throws Exception {
        toSlotMachine();
        c.pause();
        // Each case is three reel symbols and the expected credits; the third matches on reels 0
        // and 2 only and pays nothing.
        int[][] cases = {{216, 216, 216, 15}, {215, 215, 214, 2}, {214, 215, 214, 0}};
        for (int[] k : cases) {
            PetCanvas.profile[2] = 0;
            for (int i = 0; i < 3; i++) {
                PetCanvas.reelSymbols[i][0] = (short) k[i];
                // Reel timers at -1 with rollDone set and bonusTimer 1 make the updateFrame calls
                // below pay out the symbols just set.
                c.reelTimers[i] = -1;
            }
            c.bonusCount = 0;
            c.rollDone = true;
            c.bonusTimer = 1;
            for (int i = 0; i < 200 && (c.rollDone || c.coinsFalling); i++) {
                Game.call("updateFrame");
            }
            assertEquals(k[3], PetCanvas.profile[2]);
        }
        c.resume();
    }
}
