/*
 * Walks a first start through its screens by key presses, waiting for each state the game reaches
 * on its own frames. It then checks the names typed in the intro and how the arrows step through
 * the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/** First start: language, sound prompt, splash, the new-game intro, then the main menu. */
public class StartTest {
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    @Test
    public void firstScreensLeadToTheMainMenu() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.chooseLanguage(emu, 0);
        assertEquals("#0 10", GameSteps.row(screen, 0));
        // Row 0 changes from 10 to 9 without a key press.
        EmulatorRule.waitFor(() -> "#0 9".equals(GameSteps.row(screen, 0)), 3000);
        emu.key(EmulatorRule.SOFT_LEFT);
        assertTrue(screen.soundEnabled);

        EmulatorRule.waitFor(() -> screen.currentState == 3, 5000);
        boolean shown = screen.blinkOn;
        // Waiting for blinkOn to flip shows that the splash is animating before FIRE is pressed.
        EmulatorRule.waitFor(() -> screen.blinkOn != shown, 2000);
        emu.key(EmulatorRule.FIRE);

        GameSteps.playIntro(emu);
        assertEquals("A", new String(PetScreen.playerName));
        assertEquals("A", new String(PetScreen.dogName));

        RhythmScene menu = PetScreen.playState;
        // RIGHT skips indices 3 and 5 and wraps from 7 to 0; LEFT from 0 wraps back to 7.
        int[] expected = {1, 2, 4, 6, 7, 0};
        for (int i = 0; i < expected.length; i++) {
            emu.key(EmulatorRule.RIGHT);
            assertEquals(expected[i], menu.menuIndex);
        }
        emu.key(EmulatorRule.LEFT);
        assertEquals(7, menu.menuIndex);
    }
}
