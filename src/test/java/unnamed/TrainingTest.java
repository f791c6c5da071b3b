/*
 * Drives the trick training by key presses on the emulator and checks the screen state after each
 * step. The class rule shares one emulator across all tests, and name-ascending order runs them as
 * a, b, c, so each test starts where the previous one stopped. Test a ends back on the stage
 * pages, b starts a stage from there, and c waits for b's stage to clear before reopening the
 * pages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trick training reached from the garden: locked and free stages, giving up, and quitting through the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {
    /**
     * One emulator serves the whole class, so its screen state carries over between tests; this is
     * why the method order is fixed.
     */
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    /** Points at the training object in the garden and opens the first page of stages. */
    private static void openPages() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.point(emu, 35);
        emu.key(EmulatorRule.FIRE);
        // Returns once stage 3 is shown in state 55, the page list the tests start from.
        EmulatorRule.waitFor(() -> screen.getStage() == 3 && screen.currentState == 55, 5000);
    }

    @Test
    public void a_aLockedStageIsRefused() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.toMainMenu(emu, 0);
        GameSteps.menu(emu, 1);
        openPages();
        assertEquals(7, screen.currentScreen.getTexts().length);
        // One step down selects a locked stage, so fire leads to state 61 instead of starting it;
        // the left soft key then returns to the pages, where test b continues.
        emu.key(EmulatorRule.DOWN);
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> screen.currentState == 61, 5000);
        emu.key(EmulatorRule.SOFT_LEFT);
        EmulatorRule.waitFor(() -> screen.currentState == 55, 5000);
    }

    @Test
    public void b_theFreeStageStartsAndTheLeftSoftKeyGivesUp() throws Exception {
        final PetScreen screen = emu.screen();
        // Frame 0 must be current before fire, so that the free stage is the one started.
        assertEquals(0, screen.currentScreen.getFrameIndex());
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> screen.getStage() == 8 && PetScreen.pet.statusCode == 103, 5000);
        assertTrue(PetScreen.playState.isPlaying());
        // The left soft key value is 68 while playing and 62 after giving up.
        assertEquals(68, PetScreen.leftSoftKey);
        emu.key(EmulatorRule.SOFT_LEFT);
        EmulatorRule.waitFor(() -> !PetScreen.playState.isPlaying(), 5000);
        assertEquals(62, PetScreen.leftSoftKey);
    }

    @Test
    public void c_quitInTheInGameMenuEndsTheStageAndGoesToTheMainMenu() throws Exception {
        final PetScreen screen = emu.screen();
        // Status 103, left from the stage in test b, must clear before the pages are reopened.
        EmulatorRule.waitFor(() -> PetScreen.pet.statusCode != 103, 5000);
        openPages();
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> PetScreen.playState.isPlaying(), 5000);
        // The right soft key opens the in-game menu (state 49); three steps down reach the entry
        // whose fire gives state 50, and the left soft key there leads to game state 28.
        emu.key(EmulatorRule.SOFT_RIGHT);
        EmulatorRule.waitFor(() -> screen.currentState == 49, 5000);
        for (int i = 0; i < 3; i++) {
            emu.key(EmulatorRule.DOWN);
        }
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> screen.currentState == 50, 5000);
        emu.key(EmulatorRule.SOFT_LEFT);
        EmulatorRule.waitFor(() -> PetScreen.gameState == 28, 5000);
        assertFalse(PetScreen.playState.isPlaying());
        assertFalse(PetScreen.pet.isScriptRunning());
    }
}
