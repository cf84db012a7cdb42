/*
 * Checks Save and Continue: Continue resumes the stage, score and lives stored by the last save,
 * not later values. A stored score under 5 makes Continue start a new game. The store is read back
 * as a restarted program would read it, through Emulator.stored.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {

    private SeedCanvas canvas;

    @Before
    public void atTheTitle() {
        canvas = Emulator.title();
    }

    /**
     * Quits from the pause list to the title, opens the menu and takes Continue, which goes
     * straight into play.
     */
    private void quitAndContinue() {
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.choose(SeedCanvas.PAUSE_ITEMS, "nPauseIndex", "Quit");
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(SeedCanvas.MENU_ITEMS, "nMenuIndex", "Continue");
        assertEquals(SeedCanvas.STATE_RUN, canvas.nState);
    }

    @Test
    public void saveThenContinueResumesStageScoreAndLives() {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(SeedCanvas.MENU_ITEMS, "nMenuIndex", "Play");
        Emulator.choose(Text.MODE_ITEMS, "nModeIndex", "Hard Mode");
        canvas.nScore = 42;
        canvas.nLife = 3;
        Emulator.save();
        assertEquals(SeedCanvas.STATE_RUN, canvas.nState);
        // These changes come after the save, so Continue must discard them.
        canvas.nScore = 50;
        canvas.nLife = 1;

        quitAndContinue();
        assertEquals(SeedCanvas.STAGE_DATA.length / 2, canvas.nStage);
        assertEquals(42, canvas.nScore);
        assertEquals(3, canvas.nLife);
        SeedCanvas stored = Emulator.stored();
        assertEquals(1, stored.nFlagStored);
        assertEquals(SeedCanvas.STAGE_DATA.length / 2, stored.nStageStored);
        assertEquals(42, stored.nScoreStored);
        assertEquals(3, stored.nLifeStored);

        // A saved score of 4 is under the limit of 5, so Continue starts a new game: stage 0,
        // score 0 and 5 lives.
        canvas.nScore = 4;
        Emulator.save();
        quitAndContinue();
        assertEquals("a stored score under 5 starts a new game", 0, canvas.nStage);
        assertEquals(0, canvas.nScore);
        assertEquals(5, canvas.nLife);
    }
}
