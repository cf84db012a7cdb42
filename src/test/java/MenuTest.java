/*
 * Drives the main menu and pause lists through the emulator's key codes and checks where each key
 * leads. It covers cursor wrap-around, the mode choice, instruction scrolling, and Back from Score
 * and About. It also checks that turning settings off silences tones and vibration. Each test
 * starts at the title through the @Before method, and later steps rely on the state the earlier
 * keys left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private SeedCanvas canvas;

    @Before
    public void atTheTitle() {
        canvas = Emulator.title();
    }

    private int menuIndex() {
        return (Integer) Emulator.get("nMenuIndex");
    }

    /** Opens item from the menu or pause list on screen; Back must return to that list. */
    private void openAndBack(String item, int screen) {
        // The list on screen now; Back is expected to return to exactly this state.
        int list = canvas.nState;
        boolean menu = list == SeedCanvas.STATE_MENU;
        // Any state other than the main menu is treated as the pause list, so the pause items and
        // the nPauseIndex cursor are used for it.
        Emulator.choose(menu ? SeedCanvas.MENU_ITEMS : SeedCanvas.PAUSE_ITEMS, menu ? "nMenuIndex" : "nPauseIndex", item);
        assertEquals(screen, canvas.nState);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(list, canvas.nState);
    }

    @Test
    public void mainMenuWrapsPastContinueWithoutASave() {
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(SeedCanvas.STATE_MENU, canvas.nState);
        // Steps to the last menu index first, so the next DOWN must wrap.
        while (menuIndex() != SeedCanvas.MENU_ITEMS.length - 1) {
            Emulator.key(Emulator.DOWN);
        }
        // The test expects the wrap to land on Play, passing over Continue because no game has
        // been saved in this run.
        Emulator.key(Emulator.DOWN);
        assertEquals("Play", SeedCanvas.MENU_ITEMS[menuIndex()]);
        // UP from the first reachable item wraps back to the last one.
        Emulator.key(Emulator.UP);
        assertEquals("Quit", SeedCanvas.MENU_ITEMS[menuIndex()]);

        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(SeedCanvas.STATE_TITLE, canvas.nState);
    }

    @Test
    public void menuPlayOffersTheModesAndHardStartsHalfway() {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(SeedCanvas.MENU_ITEMS, "nMenuIndex", "Play");
        assertEquals(SeedCanvas.STATE_MODE, canvas.nState);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(SeedCanvas.STATE_MENU, canvas.nState);

        // The first choose left the cursor on Play, so choose selects it again at once and opens
        // the mode list.
        Emulator.choose(SeedCanvas.MENU_ITEMS, "nMenuIndex", "Play");
        Emulator.choose(Text.MODE_ITEMS, "nModeIndex", "Hard Mode");
        assertEquals(SeedCanvas.STATE_RUN, canvas.nState);
        // Hard Mode starts halfway through the stages: with 20 stages it would start at stage 10.
        assertEquals(SeedCanvas.STAGE_DATA.length / 2, canvas.nStage);
    }

    @Test
    public void instructionsScrollToTheLastLineAndBack() {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(SeedCanvas.MENU_ITEMS, "nMenuIndex", "Instructions");
        assertEquals(SeedCanvas.STATE_INSTRUCTION, canvas.nState);
        assertEquals("left-arrow key", canvas.INSTRUCTION_TEXT[0]);
        assertEquals("monsters temporarily.", canvas.INSTRUCTION_TEXT[canvas.INSTRUCTION_TEXT.length - 1]);

        // Pressing DOWN as many times as there are lines overshoots on purpose, so the check below
        // shows the scroll stops.
        Emulator.keys(Emulator.DOWN, canvas.INSTRUCTION_TEXT.length);
        // Lines that fit in the view: for example, a 200-pixel view and a 14-pixel font give (200
        // - 20) / 15 = 12. With 30 lines, the index stops at 18, so the last line ends the screen.
        int shown = (canvas.VIEW_HEIGHT - 20) / (canvas.FONT_MEDIUM.getHeight() + 1);
        assertEquals(canvas.INSTRUCTION_TEXT.length - shown, Emulator.get("nInstructionIndex"));
        Emulator.key(Emulator.UP);
        assertEquals(canvas.INSTRUCTION_TEXT.length - shown - 1, Emulator.get("nInstructionIndex"));

        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(SeedCanvas.STATE_MENU, canvas.nState);
    }

    @Test
    public void scoreAndAboutReturnToTheMenuOrThePause() {
        Emulator.key(Emulator.SOFT_LEFT);
        openAndBack("Score", SeedCanvas.STATE_SCORE);
        openAndBack("About", SeedCanvas.STATE_ABOUT);

        // Back from the menu goes to the title, where play() expects to start.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.play();
        // In play, the right soft key opens the pause list, so the same two screens are checked
        // against it.
        Emulator.key(Emulator.SOFT_RIGHT);
        openAndBack("Score", SeedCanvas.STATE_SCORE);
        openAndBack("About", SeedCanvas.STATE_ABOUT);
    }

    @Test
    public void settingsOffSilenceTonesAndVibration() {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(SeedCanvas.MENU_ITEMS, "nMenuIndex", "Settings");
        // On the settings screen, this key sequence is expected to leave both of the first two
        // settings off.
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(SeedCanvas.SETTING_OFF, canvas.byGameSetting[0]);
        assertEquals(SeedCanvas.SETTING_OFF, canvas.byGameSetting[1]);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(SeedCanvas.STATE_MENU, canvas.nState);

        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.play();
        // Only output printed after this mark counts, so tones from earlier screens don't fail the
        // checks.
        int mark = Emulator.PRINTED.length();
        Emulator.keys(Emulator.RIGHT, 5);
        assertEquals("a seed was taken", 1, canvas.nScore);
        // Taking a seed and dying are both moments that would otherwise print a tone or a
        // vibration.
        Emulator.fallFrom(Emulator.RIGHT, 2);
        assertFalse(Emulator.printedSince(mark, "Sound.play"));
        assertFalse(Emulator.printedSince(mark, "DeviceControl.startVibra"));

        // SELECT leaves the death screen, and the right soft key then opens the pause list in
        // play.
        Emulator.key(Emulator.SELECT);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.choose(SeedCanvas.PAUSE_ITEMS, "nPauseIndex", "Settings");
        // SELECT on the settings screen reached from the pause list is expected to switch setting
        // 1 back on.
        Emulator.key(Emulator.SELECT);
        assertEquals("Change turns it on again", SeedCanvas.SETTING_ON, canvas.byGameSetting[1]);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(SeedCanvas.STATE_PAUSE, canvas.nState);
    }
}
