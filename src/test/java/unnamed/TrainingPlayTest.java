package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/** The first trick stage played to the end of its round: FIRE when the hint over the dog says the notes line up. */
public class TrainingPlayTest {
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    @Test
    public void aStagePlayedToItsResultKeepsTheBestUnlocksTheNextAndEndsTheRound() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.toMainMenu(emu, 0);
        GameSteps.menu(emu, 1);
        GameSteps.point(emu, 35);
        // As a player meets it: the dog has done its first idle script and rests (action 4).
        EmulatorRule.waitFor(() -> !PetScreen.pet.isScriptRunning() && PetScreen.pet.currentAction == 4, 5000);
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> screen.getStage() == 3 && screen.currentState == 55, 5000);
        // The trick is not yet learned before its stage is played.
        assertFalse(BitmapFont.flagArray[0]);
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> PetScreen.pet.statusCode == 103, 5000);
        // Stage 256 shows the hint (hintIcon 33) while the dog nears the target and blinks it once they
        // line up: press FIRE the first time it goes off after being on; a miss restarts the stage.
        long end = System.currentTimeMillis() + 60000;
        boolean near = false;
        while (PetScreen.playState.completionAnim == -1) {
            assertTrue("stage not completed", System.currentTimeMillis() < end);
            int hint = BitmapFont.game.hintIcon;
            if (hint == 33) {
                near = true;
            } else if (near) {
                near = false;
                // FIRE is pressed on the falling edge of hint 33, once per blink.
                emu.key(EmulatorRule.FIRE);
            }
            // Short sleeps keep the polling fine enough to catch the hint going off.
            Thread.sleep(5);
        }
        // 25 is the completion animation the stage ends with.
        assertEquals(25, PetScreen.playState.completionAnim);
        assertTrue(BitmapFont.flagArray[0]);
        // The left soft key closes the "trick learned" and "new best" prompts; the pet's script awards the
        // score, then its -11 ends the round: the room's soft keys come back and the in-game menu opens.
        while (PetScreen.playState.isPlaying()) {
            assertTrue("round not ended", System.currentTimeMillis() < end);
            // Each prompt left open is closed, so the pet's script can go on to end the round.
            if (RhythmScene.dialogOpen) {
                emu.key(EmulatorRule.SOFT_LEFT);
            }
            Thread.sleep(10);
        }
        assertTrue(PetScreen.playState.firstPageBests[0] > 0);
        // 62 and 30 are the room's soft keys, which come back once the round ends.
        assertEquals(62, PetScreen.leftSoftKey);
        assertEquals(30, PetScreen.rightSoftKey);
        emu.key(EmulatorRule.SOFT_RIGHT);
        EmulatorRule.waitFor(() -> screen.currentState == 49, 5000);
    }
}
