package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.ClassRule;
import org.junit.Test;

/** The sound prompt answered with Exit turns the sound off and goes on to the splash. */
public class SoundPromptTest {
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    @Test
    public void exitTurnsTheSoundOff() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.chooseLanguage(emu, 0);
        // The sound is set on first, so the off state that follows can only come from this key.
        screen.soundEnabled = true;
        emu.key(EmulatorRule.SOFT_RIGHT);
        // State 3 is the splash.
        EmulatorRule.waitFor(() -> screen.currentState == 3, 5000);
        assertFalse(screen.soundEnabled);
    }
}
