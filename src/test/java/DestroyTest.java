/*
 * Checks that ending the MIDlet stores a saved game's later score only while lives remain. With no
 * lives, the stored score stays 0; after the lives come back, the host's destroy stores 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DestroyTest {

    @Test
    public void hostDestroySavesTheProgressOfASavedGameWithLivesLeft() throws Exception {
        SeedCanvas canvas = Emulator.title();
        Emulator.play();
        Emulator.save();
        Emulator.keys(Emulator.RIGHT, 5);

        int lives = canvas.nLife;
        canvas.nLife = 0;
        Emulator.midlet.destroyApp(false);
        assertEquals("no life left: nothing saved", 0, Emulator.stored().nScoreStored);

        canvas.nLife = lives;
        Emulator.host().destroyApp(true);
        assertEquals(1, Emulator.stored().nScoreStored);
    }
}
