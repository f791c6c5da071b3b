package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/** First start: sound prompt, splash, the new-game intro, then the main menu. */
public class StartTest {
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    private static String row(PetScreen screen) {
        return new String(screen.currentScreen.getTexts()[0][0]);
    }

    @Test
    public void firstScreensLeadToTheMainMenu() throws Exception {
        final PetScreen screen = emu.screen();
        EmulatorRule.waitFor(() -> screen.currentState == 1, 5000);
        assertEquals("#0 10", row(screen));
        EmulatorRule.waitFor(() -> row(screen).equals("#0 9"), 3000);
        emu.key(EmulatorRule.SOFT_LEFT);
        assertTrue(screen.alternateMode);

        EmulatorRule.waitFor(() -> screen.currentState == 3, 5000);
        boolean shown = screen.soundOn;
        EmulatorRule.waitFor(() -> screen.soundOn != shown, 2000);
        emu.key(EmulatorRule.FIRE);

        EmulatorRule.waitFor(() -> PetScreen.gameState == 5, 5000);
        for (int i = 0; i < 30 && PetScreen.gameState == 5; i++) {
            // an empty name field offers only the right soft key (13): type a name first
            if (PetScreen.lastSelA == PetScreen.continueKey && PetScreen.lastSelB == 13) {
                emu.key('2');
                emu.frames(25);
            }
            emu.key(EmulatorRule.SOFT_LEFT);
        }
        assertEquals(28, PetScreen.gameState);
        assertEquals("A", new String(PetScreen.playerName));
        assertEquals("A", new String(PetScreen.dogName));

        RhythmScene menu = PetScreen.playState;
        int[] expected = {1, 2, 4, 6, 7, 0};
        for (int i = 0; i < expected.length; i++) {
            emu.key(EmulatorRule.RIGHT);
            assertEquals(expected[i], menu.menuIndex);
        }
        emu.key(EmulatorRule.LEFT);
        assertEquals(7, menu.menuIndex);
    }
}
