/*
 * Plays the first stage through real key taps and checks moves, scores, sounds and vibration,
 * deaths and the game-over path. It also covers opening the pause list, both from the Options key
 * and from the host's pauseApp. The player's cell is read from the canvas's private position array
 * through Emulator, and printed tones and vibration are matched only after a mark taken in
 * PRINTED.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {

    private SeedCanvas canvas;

    @Before
    public void atTheTitle() {
        canvas = Emulator.title();
    }

    private int runState() {
        return (Integer) Emulator.get("nRunState");
    }

    @Test
    public void stageOneIsClearedWithKeys() throws InterruptedException {
        Emulator.ready();
        // Waits several frames with no key, to show the stage stays on its ready screen until
        // FIRE.
        Thread.sleep(600);
        assertEquals("STAGE 1 waits for FIRE", SeedCanvas.RUN_STATE_READY, runState());
        Emulator.key(Emulator.SELECT);
        int mark = Emulator.PRINTED.length();

        Emulator.keys(Emulator.RIGHT, 5);
        // Five taps move the player five cells: from the start at x 3 to x 8, on row 3.
        assertArrayEquals(new int[] {8, 3}, new int[] {Emulator.player()[0], Emulator.player()[1]});
        assertEquals(1, canvas.nScore);
        assertTrue(Emulator.printedSince(mark, "Sound.play 28 bytes"));

        Emulator.key(Emulator.UP);
        assertEquals("the jump passes the normal blocks", 1, Emulator.player()[1]);
        assertEquals(2, canvas.nScore);
        // A second jump is only tried once the third entry of the position array is back to 0.
        Emulator.waitFor("the landing", () -> Emulator.player()[2] == 0);
        Emulator.key(Emulator.UP);
        assertEquals("a solid block stops the jump", 1, Emulator.player()[1]);

        mark = Emulator.PRINTED.length();
        // The four steps left raise the score from 2 to 12 and take the leaf, which freezes the
        // monkeys and vibrates.
        Emulator.keys(Emulator.LEFT, 4);
        assertEquals(12, canvas.nScore);
        assertTrue("the leaf freezes the monkeys", (Integer) Emulator.get("nMonkeyFrozenTime") > 0);
        assertTrue(Emulator.printedSince(mark, "DeviceControl.startVibra"));
        // The last step reaches the flower: the clear adds 100, so 12 becomes 112.
        Emulator.key(Emulator.LEFT);
        assertEquals(SeedCanvas.RUN_STATE_CLEAR, runState());
        assertEquals(112, canvas.nScore);

        // FIRE on the clear screen opens the next stage (index 1) at its ready screen.
        Emulator.key(Emulator.SELECT);
        assertEquals(1, canvas.nStage);
        assertEquals(SeedCanvas.RUN_STATE_READY, runState());
    }

    @Test
    public void deathRetriesTheStageWithOneLifeLess() {
        Emulator.play();
        int mark = Emulator.PRINTED.length();
        // Two steps left from x 3 reach x 1, where the player falls into the monkeys' row.
        Emulator.fallFrom(Emulator.LEFT, 2);
        assertEquals(SeedCanvas.RUN_STATE_DEAD, runState());
        assertTrue(Emulator.printedSince(mark, "DeviceControl.startVibra"));

        Emulator.key(Emulator.SELECT);
        // A new game has 5 lives, so the retry has 4, and the player is back at the stage's start,
        // x 3.
        assertEquals(4, canvas.nLife);
        assertEquals(SeedCanvas.RUN_STATE_READY, runState());
        assertEquals(3, Emulator.player()[0]);
    }

    @Test
    public void theLastDeathOpensGameOverAndRanksTheScore() {
        Emulator.play();
        // With no lives left, the next death ends the game instead of retrying.
        canvas.nLife = 0;
        // One seed is taken first, so there is a score of 1 to rank.
        Emulator.keys(Emulator.RIGHT, 5);
        Emulator.fallFrom(Emulator.RIGHT, 2);
        assertEquals(SeedCanvas.RUN_STATE_ALL_DEAD, runState());

        Emulator.key(Emulator.SELECT);
        Emulator.waitFor("the game-over screen", () -> canvas.nState == SeedCanvas.STATE_GAMEOVER);
        assertEquals(1, canvas.nScore);
        assertEquals("Close", canvas.leftCommand);
        assertEquals("Retry", canvas.rightCommand);

        // Close goes to the title and ranks the score both in memory and in the store.
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(SeedCanvas.STATE_TITLE, canvas.nState);
        assertEquals(1, canvas.nHighScore[0]);
        assertEquals(1, Emulator.stored().nHighScore[0]);
    }

    @Test
    public void pauseMenuOpensFromOptionsAndFromTheHost() {
        // On the title, the host's pause changes nothing.
        Emulator.onEventThread(() -> Emulator.host().pauseApp());
        assertEquals("nothing to pause on the title", SeedCanvas.STATE_TITLE, canvas.nState);

        Emulator.play();
        // With no lives left, the pause list is expected to have no Save, so the item under the
        // cursor at first is Instructions.
        canvas.nLife = 0;
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(SeedCanvas.STATE_PAUSE, canvas.nState);
        Emulator.key(Emulator.SELECT);
        assertEquals("no Save with no lives left", SeedCanvas.STATE_INSTRUCTION, canvas.nState);
        Emulator.key(Emulator.SELECT);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(SeedCanvas.STATE_RUN, canvas.nState);

        // The host's pause during play opens the same pause list that Options does.
        Emulator.onEventThread(() -> Emulator.host().pauseApp());
        assertEquals(SeedCanvas.STATE_PAUSE, canvas.nState);
        Emulator.choose(SeedCanvas.PAUSE_ITEMS, "nPauseIndex", "Quit");
        assertEquals(SeedCanvas.STATE_TITLE, canvas.nState);
    }
}
