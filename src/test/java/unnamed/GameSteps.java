package unnamed;

import static org.junit.Assert.assertEquals;

/** A user's way through the first screens, the main menu and the rooms, shared by the game tests. */
final class GameSteps {
    private GameSteps() {
    }

    /** Row i of the current dialog, or null while it is not built. */
    static String row(PetScreen screen, int i) {
        try {
            return new String(screen.currentScreen.getTexts()[i][0]);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Chooses row language of the first start's language list and waits for the sound prompt. */
    static void chooseLanguage(EmulatorRule emu, int language) throws Exception {
        final PetScreen screen = emu.screen();
        EmulatorRule.waitFor(() -> screen.getStage() == 3 && "l1".equals(row(screen, 0)), 8000);
        for (int i = 0; i < language; i++) {
            emu.key(EmulatorRule.DOWN);
        }
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> screen.currentState == 1, 5000);
    }

    /** Answers the first prompts (language row language, sound on, splash), then plays the intro. */
    static void toMainMenu(EmulatorRule emu, int language) throws Exception {
        final PetScreen screen = emu.screen();
        chooseLanguage(emu, language);
        emu.key(EmulatorRule.SOFT_LEFT);
        EmulatorRule.waitFor(() -> screen.currentState == 3, 5000);
        emu.key(EmulatorRule.FIRE);
        playIntro(emu);
    }

    /** Names the owner and the dog "A" in the new-game intro, which ends in the main menu. */
    static void playIntro(EmulatorRule emu) throws Exception {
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
    }

    /** Moves the main menu to the entry and selects it. */
    static void menu(EmulatorRule emu, int entry) throws Exception {
        while (PetScreen.playState.menuIndex != entry) {
            emu.key(entry == 7 ? EmulatorRule.LEFT : EmulatorRule.RIGHT);
        }
        emu.key(EmulatorRule.FIRE);
        emu.frames(5);
    }

    /** Opens main-menu entry index (4 Options, 7 Exit) and waits for its dialog state. */
    static void openMenuEntry(EmulatorRule emu, int index, int state) throws Exception {
        final PetScreen screen = emu.screen();
        menu(emu, index);
        EmulatorRule.waitFor(() -> screen.getStage() == 3 && screen.currentState == state, 5000);
    }
}
