/*
 * Three tests run in name order on one emulator shared through the class rule, so each starts
 * where the last left the game. The first reaches the main menu and opens help. The second starts
 * a game and toggles the sound in the room's in-game menu. The third types a code and watches a
 * private array of the screen fill. Each state change is polled with waitFor, since it only shows
 * after later frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help from the main menu, the in-game menu of a room, and the typed code that shows the frame rate. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuDialogsTest {
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    @Test
    public void a_helpPagesOpenAndLeadBack() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.toMainMenu(emu, 0);
        GameSteps.openMenuEntry(emu, 6, 11);
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> screen.currentState == 13, 5000);
        assertEquals("#25 #back", GameSteps.row(screen, 0));
        emu.key(EmulatorRule.SOFT_RIGHT);
        // The first SOFT_RIGHT backs out of help (state 13) to state 11, and the second reaches
        // the main menu (stage 9, gameState 28).
        EmulatorRule.waitFor(() -> screen.currentState == 11, 5000);
        emu.key(EmulatorRule.SOFT_RIGHT);
        EmulatorRule.waitFor(() -> screen.getStage() == 9 && PetScreen.gameState == 28, 5000);
    }

    @Test
    public void b_theInGameMenuTogglesTheSoundAndResumes() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.menu(emu, 0);
        EmulatorRule.waitFor(() -> PetScreen.gameState == 9, 5000);
        emu.key(EmulatorRule.SOFT_RIGHT);
        EmulatorRule.waitFor(() -> screen.currentState == 49, 5000);
        // Works whichever sound value earlier steps left, since only the change is checked.
        boolean sound = screen.soundEnabled;
        emu.key(EmulatorRule.DOWN);
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> screen.soundEnabled != sound, 5000);
        // The field is put back and the settings store reloaded, so the flipped value must have
        // been written to the store.
        screen.soundEnabled = sound;
        screen.loadSettingsRecord();
        assertEquals(!sound, screen.soundEnabled);
        emu.key(EmulatorRule.SOFT_RIGHT);
        EmulatorRule.waitFor(() -> screen.getStage() == 9 && PetScreen.gameState == 9, 5000);
    }

    @Test
    public void c_typedCodeShowsTheFrameRate() throws Exception {
        // The private field is read by reflection, and its array is taken once and then polled.
        Field info = GameScreen.class.getDeclaredField("infoLines");
        info.setAccessible(true);
        char[][] lines = (char[][]) info.get(emu.screen());
        // Null before typing, so a line that appears afterwards comes from the code.
        assertNull(lines[0]);
        for (char c : "#2005".toCharArray()) {
            emu.key(c);
        }
        EmulatorRule.waitFor(() -> lines[0] != null, 5000);
        assertNull(lines[2]); // the memory lines are #2006's
    }
}
