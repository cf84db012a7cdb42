/*
 * Starts the MIDlet itself and follows its start-up without any skipping: a key ends the first
 * splash, and the second lasts about 3 s. Loading then reaches the title, with every image and
 * sound loaded and the title's commands, lights and tone set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void aKeySkipsTheFirstSplashTheSecondEndsAfter3sThenLoadingReachesTheTitle() {
        SeedCanvas canvas = Emulator.start();
        Emulator.waitFor("the first splash", () -> canvas.nState == SeedCanvas.STATE_CARRIER);
        // Any key, here the 1 key, ends the first splash at once.
        Emulator.press(SeedCanvas.KEY_NUM1);
        assertEquals(SeedCanvas.STATE_COM2US, canvas.nState);
        long shown = System.currentTimeMillis();
        Emulator.waitFor("the second splash's end", () -> canvas.nState != SeedCanvas.STATE_COM2US);
        // Allows 100 ms less than 3 s, to leave room for timer and clock granularity.
        assertTrue(System.currentTimeMillis() - shown >= 2900);
        Emulator.waitFor("the title", () -> canvas.nState == SeedCanvas.STATE_TITLE);

        // The loader's index stops after the last image and the last sound.
        assertEquals(SeedCanvas.IDB_COUNT + SeedCanvas.IDS_COUNT, Emulator.get("nCurrentIndex"));
        assertEquals(14, canvas.TILE_WIDTH);
        assertEquals("Options", canvas.leftCommand);
        assertEquals("Play", canvas.rightCommand);
        // The stored lights setting (on in a new store) reaches the backlight, and the title plays its tone.
        assertTrue(Emulator.PRINTED.indexOf("DeviceControl.setLights 0 100") >= 0);
        assertTrue(Emulator.PRINTED.indexOf("Sound.play 110 bytes") >= 0);
    }
}
