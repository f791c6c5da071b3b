/*
 * Checks on a fresh start that picking the second language row loads that language's texts and
 * stores the choice, then that choosing again in Options switches back to the first language and
 * stores that. Each stored value is read back by setting langIndex to the other value and calling
 * loadSettingsRecord, so the assert shows what the record holds, not what the menu left in the
 * field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/** The language chosen at the first start and in Options loads its text file and is saved. */
public class LanguageTest {
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    @Test
    public void aLanguageChangeLoadsTheOtherFile() throws Exception {
        final PetScreen screen = emu.screen();
        EmulatorRule.waitFor(() -> screen.getStage() == 3 && "l1".equals(GameSteps.row(screen, 0)), 8000);
        assertEquals("l2", GameSteps.row(screen, 1));
        emu.key(EmulatorRule.DOWN);
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> screen.currentState == 1, 5000);
        assertTrue(GameSteps.row(screen, 0).startsWith("l2#0 "));
        screen.langIndex = 0;
        screen.loadSettingsRecord();
        assertEquals(1, screen.langIndex);

        emu.key(EmulatorRule.SOFT_LEFT);
        EmulatorRule.waitFor(() -> screen.currentState == 3, 5000);
        emu.key(EmulatorRule.FIRE);
        GameSteps.playIntro(emu);
        GameSteps.openMenuEntry(emu, 4, 6);
        assertEquals("l2#285", GameSteps.row(screen, 0));
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> screen.currentState == 16, 5000);
        emu.key(EmulatorRule.FIRE);
        // Texts of the first language lack the l2 prefix, so waiting for #285 also waits for the
        // reload.
        EmulatorRule.waitFor(() -> screen.currentState == 6 && "#285".equals(GameSteps.row(screen, 0)), 5000);
        assertEquals("#14", GameSteps.row(screen, 1));
        screen.langIndex = 1;
        screen.loadSettingsRecord();
        assertEquals(0, screen.langIndex);
    }
}
