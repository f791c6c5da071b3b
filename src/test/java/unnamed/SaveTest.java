/*
 * Four tests run in name order on one emulator, so the record stores written by one test are what
 * the next test reads. The first checks that neither store exists on a first start. The second
 * toggles the sound. The third fills the top ten through recordScore. The fourth exits through the
 * menu and compares what both stores restore. Each check first overwrites a field in memory and
 * then reloads, so a value that survives must have come from a store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Record stores "a" (game, top ten) and "b" (settings): first start, sound toggle, top ten, exit and load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    @Test
    public void a_firstStartHasNoStoresAndBeginsANewGame() throws Exception {
        assertNull(GameScreen.readRecord("a"));
        assertNull(GameScreen.readRecord("b"));
        GameSteps.toMainMenu(emu, 0);
        // With no game store, reaching the menu has gone through the new-game intro, which leaves
        // a game in progress.
        assertTrue(PetScreen.gameInProgress);
    }

    @Test
    public void b_soundToggleIsSaved() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.openMenuEntry(emu, 4, 6);
        assertTrue(screen.soundEnabled);
        assertEquals("#14", GameSteps.row(screen, 1));
        emu.key(EmulatorRule.DOWN);
        emu.key(EmulatorRule.FIRE);
        // Row 1 reads #14 while the sound is on and #15 once it is off; the redraw comes on a
        // later frame.
        EmulatorRule.waitFor(() -> "#15".equals(GameSteps.row(screen, 1)), 2000);
        assertFalse(screen.soundEnabled);
        screen.soundEnabled = true;
        screen.loadSettingsRecord();
        assertFalse(screen.soundEnabled);
        emu.key(EmulatorRule.SOFT_RIGHT);
        EmulatorRule.waitFor(() -> screen.getStage() == 9, 5000);
    }

    @Test
    public void c_topTenKeepsOrderAndCapsAtTen() throws Exception {
        PetScreen screen = emu.screen();
        // Twelve scores from 10 to 120 leave P12 to P3 (120 down to 30). The extra 65 then lands
        // between P7 (70) and P6 (60) and pushes P3 out. As the expected list shows, the empty
        // name is kept as DEFAULT.
        for (int score = 1; score <= 12; score++) {
            screen.recordScore(("P" + score).toCharArray(), score * 10);
        }
        screen.recordScore(new char[0], 65);
        assertEquals(10, screen.countHighScores());
        String[] names = {"P12", "P11", "P10", "P9", "P8", "P7", "DEFAULT", "P6", "P5", "P4"};
        for (int i = 0; i < 10; i++) {
            assertEquals(names[i], new String(screen.highScoreNames[i]));
            // Scores strictly fall from row to row.
            assertTrue(i == 0 || screen.highScores[i] < screen.highScores[i - 1]);
        }
    }

    @Test
    public void d_exitSavesAndTheStoresRestoreTheGame() throws Exception {
        PetScreen screen = emu.screen();
        // Each of these fields gets a value a new game would not have, so the reload can show that
        // each one was saved.
        PetScreen.money = 345;
        PetScreen.pet.bTicks = 1234;
        BitmapFont.cellData[2][0] = 7;
        BitmapFont.flagArray[3] = true;
        PetScreen.playState.firstPageBests[2] = 77;
        RhythmScene.secondPageRewarded = true;
        GameSteps.openMenuEntry(emu, 7, 15);
        emu.key(EmulatorRule.SOFT_LEFT);
        EmulatorRule.waitFor(() -> screen.currentState == 20, 5000);
        // the first row ends the MIDlet: no frame follows the key, so it is not sent through emu.key
        screen.keyPressed(EmulatorRule.FIRE);
        screen.keyReleased(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> !screen.running, 5000);
        BaseMidlet.getInstance().destroyApp(true);  // joins the game thread, which saved both stores on its way out

        // These values are read after the game thread has ended, so they are the ones it saved.
        int energy = PetScreen.money;
        long clock = PetScreen.gameClock;
        int[] needs = {PetScreen.pet.foodLevel, PetScreen.pet.waterLevel, PetScreen.pet.bTick, PetScreen.pet.affectionLevel, PetScreen.pet.bTicks};
        // Copies are made because the next lines overwrite the live arrays. The name array is
        // replaced outright rather than edited, so the shallow clone keeps the saved rows.
        short[] items = (short[]) BitmapFont.cellData[2].clone();
        char[][] names = (char[][]) screen.highScoreNames.clone();
        // Every field is set away from its saved value before the reload.
        PetScreen.gameInProgress = false;
        PetScreen.money = 0;
        PetScreen.gameClock = 0;
        PetScreen.dogName = new char[0];
        PetScreen.pet.bTicks = 0;
        BitmapFont.cellData[2][0] = -1;
        BitmapFont.flagArray[3] = false;
        PetScreen.playState.firstPageBests[2] = 0;
        RhythmScene.secondPageRewarded = false;
        screen.highScoreNames = new char[10][];
        screen.soundEnabled = true;

        screen.loadSettingsRecord();
        screen.loadGameRecord();
        assertTrue(PetScreen.gameInProgress);
        // The name typed in the intro is back, although dogName was emptied.
        assertEquals("A", new String(PetScreen.dogName));
        assertEquals(energy, PetScreen.money);
        assertEquals(clock, PetScreen.gameClock);
        assertArrayEquals(needs, new int[] {PetScreen.pet.foodLevel, PetScreen.pet.waterLevel, PetScreen.pet.bTick, PetScreen.pet.affectionLevel, PetScreen.pet.bTicks});
        assertArrayEquals(items, BitmapFont.cellData[2]);
        assertTrue(BitmapFont.flagArray[3]);
        assertEquals(77, PetScreen.playState.firstPageBests[2]);
        assertTrue(RhythmScene.secondPageRewarded);
        assertEquals(new String(names[9]), new String(screen.highScoreNames[9]));
        // The sound stays off, as test b saved it, even though the field was set to true before
        // the reload.
        assertFalse(screen.soundEnabled);
    }
}
