/*
 * Checks game rules directly on the canvas: high-score ranking, stage-clear bonuses and extra
 * lives, the last stage's end, and a clear by jumping onto the flower. It also covers word
 * wrapping and the difference between a tap and a held key. Several tests set private fields and
 * call private methods through Emulator, so the canvas can be put in a chosen position without
 * playing up to it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {

    private SeedCanvas canvas;

    @Before
    public void atTheTitle() {
        canvas = Emulator.title();
    }

    @Test
    public void aScoreIsRankedBelowItsEqualsAndALowOneDropsOff() {
        // A tied score is placed after the score it equals, and the lowest entry drops off: 40
        // goes after the existing 40, and 20 is lost.
        canvas.nHighScore = new int[] {50, 40, 30, 20};
        canvas.nScore = 40;
        canvas.updateHighScore();
        assertArrayEquals(new int[] {50, 40, 40, 30}, canvas.nHighScore);
        assertEquals("a ranked score is not ranked again", 0, canvas.nScore);

        canvas.nScore = 35;
        canvas.updateHighScore();
        // 35 beats only the last entry, 30, so it replaces it. A new 30 is below every entry and
        // isn't ranked.
        canvas.nScore = 30;
        canvas.updateHighScore();
        assertArrayEquals(new int[] {50, 40, 40, 35}, canvas.nHighScore);
    }

    /** The player on the flower with no seed left, as checkClearStage sees it at the end of a frame. */
    private boolean clear(int stage, int score) {
        canvas.nStage = stage;
        canvas.nScore = score;
        // With no normal seed left, standing on the flower is enough to clear the stage.
        Emulator.set("nNormalSeedCount", 0);
        int[] flower = (int[]) Emulator.get("nFlowerPosition");
        Emulator.player()[0] = flower[0];
        Emulator.player()[1] = flower[1];
        return (Boolean) Emulator.call("checkClearStage");
    }

    @Test
    public void aClearScores100AndALifeAtEvery500ThenTheLastStageEndsTheGame() {
        canvas.nLife = 2;
        assertTrue(clear(0, 337));
        assertEquals(437, canvas.nScore);
        assertEquals(2, canvas.nLife);
        assertEquals(SeedCanvas.RUN_STATE_CLEAR, Emulator.get("nRunState"));
        clear(0, 437);
        assertEquals(3, canvas.nLife);

        // A clear of the last stage ends the game: 12 + 100 = 112.
        clear(SeedCanvas.STAGE_DATA.length - 1, 12);
        assertEquals(SeedCanvas.RUN_STATE_ALL_CLEAR, Emulator.get("nRunState"));
        // The tests start from the title, so the canvas is put into play before FIRE can lead to
        // the game-over screen.
        Emulator.onEventThread(() -> canvas.setCurrentState(SeedCanvas.STATE_RUN));
        Emulator.key(Emulator.SELECT);
        Emulator.waitFor("the game-over screen", () -> canvas.nState == SeedCanvas.STATE_GAMEOVER);
        assertEquals(112, canvas.nScore);
    }

    @Test
    public void aJumpStraightOntoTheFlowerClearsTheStageOnce() {
        Emulator.ready();
        // "STAGE 13", whose flower stands at (6, 8), right above the floor cell (6, 9).
        Emulator.onEventThread(() -> {
            // Stage index 12 is the thirteenth stage. initializeStage rebuilds the stage before
            // the player is placed under its flower.
            canvas.nStage = 12;
            Emulator.call("initializeStage");
            Emulator.set("nNormalSeedCount", 0);
            Emulator.player()[0] = 6;
            Emulator.player()[1] = 9;
        });
        int score = canvas.nScore;
        Emulator.key(Emulator.SELECT);
        // The jump lands on the flower; the score check shows the 100 is added only once.
        Emulator.key(Emulator.UP);
        assertEquals(SeedCanvas.RUN_STATE_CLEAR, Emulator.get("nRunState"));
        assertEquals(score + 100, canvas.nScore);
    }

    @Test
    public void wrappingBreaksAtAmpersandsAndCutsLongWords() {
        Font font = canvas.FONT_MEDIUM;
        // An ampersand forces a break. The long word doesn't fit in 100 pixels, so it is cut into
        // pieces that each end with a hyphen, and the last piece shares its line with "four".
        String[] lines = SeedCanvas.getStringArray(font, "one two&three abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz four", 100);
        assertEquals("one two", lines[0]);
        assertEquals("three", lines[1]);
        StringBuffer word = new StringBuffer();
        for (int i = 2; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 100);
            assertEquals(i < lines.length - 1, lines[i].endsWith("-"));
            // Removing the hyphens and joining the pieces must give back the original text.
            word.append(i < lines.length - 1 ? lines[i].substring(0, lines[i].length() - 1) : lines[i]);
        }
        assertEquals("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz four", word.toString());
    }

    @Test
    public void aTapMovesOneCellAndAHeldKeyKeepsMoving() throws InterruptedException {
        Emulator.play();
        Emulator.key(Emulator.RIGHT);
        // One tap moves exactly one cell, from the start at x 3 to x 4.
        assertEquals(4, Emulator.player()[0]);

        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("three steps", () -> Emulator.player()[0] >= 7);
        Emulator.release(Emulator.RIGHT);
        int x = Emulator.player()[0];
        // Three frames after the release, the player must not have moved.
        Thread.sleep(3 * SeedCanvas.REFRESH_RATE);
        assertEquals("a released key stops", x, Emulator.player()[0]);
    }
}
