package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options, reset game: the saved game is dropped, its score is offered for the top ten under a typed
 * name, and the intro of a new game starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResetTest {
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    /** Resets the game from the options, answers the score prompt (state 17) with OK and types the name "A" (state 18). */
    private static void resetAndEnterTheName() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.resetFromOptions(emu);
        emu.key(EmulatorRule.SOFT_LEFT);
        EmulatorRule.waitFor(() -> screen.currentState == 18, 5000);
        // '2' types A as on a phone keypad. The 25 frames pass before the left soft key confirms
        // the name.
        emu.key('2');
        emu.frames(25);
        emu.key(EmulatorRule.SOFT_LEFT);
    }

    @Test
    public void a_resetEntersTheScoreInTheTopTenThenStartsANewGame() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.toMainMenu(emu, 0);
        PetScreen.playState.thirdPageBests[0] = 50;
        // A score of 150 ranks first in the top ten.
        PetScreen.score = 150;
        resetAndEnterTheName();
        EmulatorRule.waitFor(() -> screen.currentState == 9, 5000);
        assertFalse(PetScreen.gameInProgress);
        assertEquals(0, PetScreen.playState.thirdPageBests[0]);
        // Row 0 reads rank 1, name A, score 150.
        assertEquals("1#226 A #225 150", GameSteps.row(screen, 0));
        // The names are cleared and the flag is set before loading, so both checks read what the
        // reset wrote to the store.
        screen.highScoreNames = new char[10][];
        PetScreen.gameInProgress = true;
        screen.loadGameRecord();
        assertFalse(PetScreen.gameInProgress);
        assertEquals("A", new String(screen.highScoreNames[0]));
        assertEquals(150, screen.highScores[0]);

        emu.key(EmulatorRule.SOFT_LEFT);
        EmulatorRule.waitFor(() -> screen.getStage() == 9, 5000);
        GameSteps.playIntro(emu);
        assertTrue(PetScreen.gameInProgress);
        // The new game starts with a score of 0.
        assertEquals(0, PetScreen.score);
    }

    @Test
    public void b_aScoreOutsideTheTopTenGoesStraightOnToTheNewGame() throws Exception {
        final PetScreen screen = emu.screen();
        // a_ left a new game with a score of 0. After the name is typed, the table still holds
        // only a_'s entry, and the intro (game state 5) follows.
        resetAndEnterTheName();
        EmulatorRule.waitFor(() -> screen.getStage() == 9 && PetScreen.gameState == 5, 5000);
        assertEquals(1, screen.countHighScores());
    }
}
