/*
 * Checks that Quit in the main menu ends the MIDlet without storing the score taken after the last
 * save. A score of 0 is saved, a seed then brings the score to 1, and the stored score must still
 * be 0 once the MIDlet is destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void quitFromTheMainMenuEndsTheMidletAndSavesNothingMore() throws Exception {
        Emulator.title();
        Emulator.play();
        Emulator.save();
        Emulator.keys(Emulator.RIGHT, 5);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.choose(SeedCanvas.PAUSE_ITEMS, "nPauseIndex", "Quit");

        Emulator.key(Emulator.SOFT_LEFT);
        while (!"Quit".equals(SeedCanvas.MENU_ITEMS[(Integer) Emulator.get("nMenuIndex")])) {
            Emulator.key(Emulator.DOWN);
        }
        // Only a press is sent: the press itself ends the MIDlet, so no release follows on its
        // canvas.
        Emulator.press(Emulator.SELECT);
        assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
        Emulator.midlet.destroyApp(true);
        assertEquals("the saved score of 0 stays", 0, Emulator.stored().nScoreStored);
    }
}
