/*
 * Drives the game's community features end to end against a CommunityServer started once on a free
 * local port. The JAD the emulator loads is a rewritten copy pointing at that port, and the
 * EmulatorRule class rule starts the game with it. The tests run in name order and share one
 * running game, so each starts where the previous one left it: a registers and reaches the
 * community menu, b submits a score after a reset, c to e queue requests straight on the screen's
 * request queue, e stops the server, and g ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.jar.Manifest;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import stubs.CommunityServer;

/**
 * The community jobs (J14) through the game's request queue against the stand-in server on 127.0.0.1,
 * then demo mode (J18). The game runs with community.jad, its entry point moved to the stand-in's free port.
 * Requests are queued as the game queues them: showWaitScreen (the waiting screen) and a menu.request* or submitScore* call.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {
    /**
     * Declared before emu because static initializers run in textual order and jad() uses server
     * while emu is being built; below emu it would still be null there.
     */
    static final CommunityServer server = new CommunityServer();
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule(jad());

    static String jad() {
        try {
            int port = server.start(0);
            Path jad = Files.createTempFile("community", ".jad");
            Files.write(jad, new String(Files.readAllBytes(Paths.get("community.jad")), "UTF-8")
                    .replace("127.0.0.1:8765", "127.0.0.1:" + port).getBytes("UTF-8"));
            jad.toFile().deleteOnExit();
            return jad.toString();
        } catch (Exception e) {
            // This runs during class initialization, so the failure is rethrown unchecked and no
            // test of the class runs.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fails the test if currentState does not reach the value within 5 seconds.
     */
    private static void waitState(int state) throws InterruptedException {
        EmulatorRule.waitFor(() -> emu.screen().currentState == state, 5000);
    }

    @Test
    public void a_startRegistersThenTheNicknameIsKnown() throws Exception {
        PetScreen screen = emu.screen();
        waitState(1);
        emu.key(EmulatorRule.SOFT_LEFT);
        waitState(34); // unknown user: -40
        emu.key(EmulatorRule.FIRE);
        waitState(35);
        // The nickname A asserted below comes from this single press of '2'; the 25 frames pass
        // before FIRE confirms it.
        emu.key('2');
        emu.frames(25);
        emu.key(EmulatorRule.FIRE);
        waitState(36); // CNG asks for a password
        emu.key('1');
        emu.frames(25);
        emu.key(EmulatorRule.FIRE);
        waitState(39);
        // The server's own map shows the registration reached it with the typed nickname.
        assertEquals("A", server.nicknames.get("player1"));
        emu.key(EmulatorRule.FIRE);
        waitState(3); // the splash, as without a community
        boolean shown = screen.blinkOn;
        EmulatorRule.waitFor(() -> screen.blinkOn != shown, 2000);
        emu.key(EmulatorRule.FIRE);
        GameSteps.playIntro(emu);
        for (int i = 0; i < 3; i++) {
            emu.key(EmulatorRule.RIGHT);
        }
        assertEquals(3, PetScreen.playState.menuIndex); // the community entry
        emu.key(EmulatorRule.FIRE);
        waitState(45);

        // Clearing the field first makes the assert below prove that requestNickname filled it
        // from the server's reply.
        screen.nickname = null;
        screen.showWaitScreen(33, 38);
        screen.requestQueue.requestNickname(screen);
        waitState(33);
        assertEquals("A", new String(screen.nickname));
    }

    @Test
    public void b_aResetGamesScoreIsSubmittedToTheTopList() throws Exception {
        PetScreen screen = emu.screen();
        emu.key(EmulatorRule.FIRE); // online
        EmulatorRule.waitFor(() -> screen.getStage() == 9, 5000);
        // Set before the reset so that the score sent from the reset's prompt is 1234, which the
        // top list must show.
        PetScreen.score = 1234;
        GameSteps.resetFromOptions(emu);
        emu.key(EmulatorRule.SOFT_LEFT); // the nickname is the name
        waitState(52);
        emu.key(EmulatorRule.SOFT_LEFT);
        waitState(54);
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> screen.getStage() == 9, 5000);
        GameSteps.playIntro(emu);
        // Entry 3 is the community entry, as asserted in test a.
        GameSteps.openMenuEntry(emu, 3, 45);
        emu.key(EmulatorRule.FIRE);
        waitState(44);
        assertEquals(1, screen.highScoreTable.cellHeightPx);
        assertEquals("A", screen.highScoreTable.frameNames[0]);
        assertEquals(1234, screen.highScoreTable.ids[0]);
        assertEquals(1, screen.highScoreTable.frameIndex); // own rank
    }

    @Test
    public void c_ratingThenRecommendations() throws Exception {
        PetScreen screen = emu.screen();
        screen.showWaitScreen(3, 45);
        screen.requestQueue.requestRecommendations(screen);
        waitState(46); // nothing rated yet
        screen.showWaitScreen(40, 40);
        // Once the rating is accepted (41), the same recommendations request ends in 47 instead of
        // 46.
        screen.requestQueue.requestRateGame(8, null, screen);
        waitState(41);
        screen.showWaitScreen(3, 45);
        screen.requestQueue.requestRecommendations(screen);
        waitState(47);
        assertEquals(Arrays.asList("2"), GameScreen.recommendList); // UNITYGAMEID
    }

    @Test
    public void d_takenNicknameIsRefused() throws Exception {
        PetScreen screen = emu.screen();
        // Gives another user the nickname B first, so registering B below meets a taken name.
        server.nicknames.put("player2", "B");
        screen.showWaitScreen(36, 36);
        screen.requestQueue.requestRegisterUser("B", "1", screen);
        waitState(37);
        assertEquals(-41, screen.registerResult); // retry offered
    }

    @Test
    public void e_serverDownGivesTheErrorStates() throws Exception {
        PetScreen screen = emu.screen();
        // The server stays stopped for the rest of the class, so each request below ends in its
        // error state.
        server.stop();
        screen.submitScore(5);
        waitState(53);
        screen.showWaitScreen(40, 40);
        screen.requestQueue.requestRateGame(8, null, screen);
        waitState(42);
        screen.showWaitScreen(3, 45);
        screen.requestQueue.requestRecommendations(screen);
        waitState(48);
        screen.showWaitScreen(44, 45);
        screen.requestQueue.requestHighScores("", 0, screen);
        waitState(43);
        // FIRE leaves the error for the community menu (45), and SOFT_RIGHT from there leads to
        // state 0.
        emu.key(EmulatorRule.FIRE);
        waitState(45);
        emu.key(EmulatorRule.SOFT_RIGHT);
        waitState(0);
    }

    @Test
    public void f_demoModeHidesTheCommunityEntry() throws Exception {
        // From index 2, RIGHT reaches 3, the community entry, while a community is configured.
        RhythmScene menu = PetScreen.playState;
        menu.menuIndex = 2;
        emu.key(EmulatorRule.RIGHT);
        assertEquals(3, menu.menuIndex);
        // The emulator keeps the parsed JAD in Common's private field jad; adding UNITYDEMOMODE to
        // its main attributes while the game runs makes hasOperator false.
        java.lang.reflect.Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes().putValue("UNITYDEMOMODE", "1");
        assertFalse(emu.screen().hasOperator());
        menu.menuIndex = 2;
        emu.key(EmulatorRule.RIGHT);
        // In demo mode RIGHT from 2 skips index 3.
        assertEquals(4, menu.menuIndex);
        emu.key(EmulatorRule.RIGHT);
        assertEquals(5, menu.menuIndex); // the catalog entry stays
    }

    @Test
    public void g_moreGamesSavesAndEndsTheGame() throws Exception {
        final PetScreen screen = emu.screen();
        // FIRE opens the catalog entry left selected at index 5 by test f.
        emu.key(EmulatorRule.FIRE);
        waitState(8);
        // OK asks the platform to open the catalog and ends the MIDlet: no frame follows the key
        screen.keyPressed(EmulatorRule.SOFT_LEFT);
        screen.keyReleased(EmulatorRule.SOFT_LEFT);
        EmulatorRule.waitFor(() -> !screen.running, 5000);
        // The records a and b existing afterwards show the game saved before ending.
        assertTrue(GameScreen.catalogOpened);
        assertNotNull(GameScreen.readRecord("a"));
        assertNotNull(GameScreen.readRecord("b"));
    }
}
