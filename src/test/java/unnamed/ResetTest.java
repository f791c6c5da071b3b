package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/** Options, reset game: the saved game is dropped and the intro of a new game starts. */
public class ResetTest {
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    @Test
    public void resetStartsANewGame() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.toMainMenu(emu, 0);
        PetScreen.playState.bestsA[0] = 50;
        GameSteps.openMenuEntry(emu, 4, 6);
        emu.key(EmulatorRule.DOWN);
        emu.key(EmulatorRule.DOWN);
        assertEquals("#33", new String(screen.currentScreen.getTexts()[screen.currentScreen.getFrameIndex()][0]));
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> screen.currentState == 24, 5000);
        emu.key(EmulatorRule.SOFT_LEFT);
        EmulatorRule.waitFor(() -> PetScreen.gameState == 5, 5000);
        assertFalse(PetScreen.gameInProgress);
        assertEquals(0, PetScreen.playState.bestsA[0]);
        PetScreen.gameInProgress = true;
        screen.loadRecordA();
        assertFalse(PetScreen.gameInProgress);
        GameSteps.playIntro(emu);
        assertTrue(PetScreen.gameInProgress);
    }
}
