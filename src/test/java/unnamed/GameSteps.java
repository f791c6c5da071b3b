package unnamed;

import static org.junit.Assert.assertEquals;

/** A user's way through the first screens, the main menu and the rooms, shared by the game tests. */
final class GameSteps {
    private GameSteps() {
    }

    /** Row i of the current dialog, or null while it is not built. */
    static String row(PetScreen screen, int i) {
        // Covers a dialog that is not built yet or a row out of range. Returning null lets waitFor
        // keep polling.
        try {
            return new String(screen.currentScreen.getTexts()[i][0]);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Chooses row language of the first start's language list and waits for the sound prompt. */
    static void chooseLanguage(EmulatorRule emu, int language) throws Exception {
        final PetScreen screen = emu.screen();
        // Row 0 reading "l1" marks the language list. The first load gets 8 s.
        EmulatorRule.waitFor(() -> screen.getStage() == 3 && "l1".equals(row(screen, 0)), 8000);
        for (int i = 0; i < language; i++) {
            emu.key(EmulatorRule.DOWN);
        }
        emu.key(EmulatorRule.FIRE);
        EmulatorRule.waitFor(() -> screen.currentState == 1, 5000);
    }

    /** Answers the first prompts (language row language, sound on, splash), then plays the intro. */
    static void toMainMenu(EmulatorRule emu, int language) throws Exception {
        toMainMenu(emu, language, 0);
    }

    /** As toMainMenu, the dog taking the look (0 to 5) in the intro. */
    static void toMainMenu(EmulatorRule emu, int language, int look) throws Exception {
        final PetScreen screen = emu.screen();
        chooseLanguage(emu, language);
        // SOFT_LEFT answers the sound prompt (state 1) with on.
        emu.key(EmulatorRule.SOFT_LEFT);
        EmulatorRule.waitFor(() -> screen.currentState == 3, 5000);
        emu.key(EmulatorRule.FIRE);
        playIntro(emu, look);
    }

    /** Names the owner and the dog "A" in the new-game intro, which ends in the main menu. */
    static void playIntro(EmulatorRule emu) throws Exception {
        playIntro(emu, 0);
    }

    /** Plays the intro as playIntro does, choosing the dog's look (0 to 5) with RIGHT at its step (text 198). */
    static void playIntro(EmulatorRule emu, int look) throws Exception {
        EmulatorRule.waitFor(() -> PetScreen.gameState == 5, 5000);
        // At most 30 SOFT_LEFT steps. The intro must end in state 28, or the assertion fails.
        for (int i = 0; i < 30 && PetScreen.gameState == 5; i++) {
            // an empty name field offers only the right soft key (13): type a name first
            if (PetScreen.leftSoftKey == PetScreen.continueKey && PetScreen.rightSoftKey == 13) {
                emu.key('2');
                emu.frames(25);
            }
            // With no box shown, shownText gives null, which prints as "null", so this loop only
            // runs at the look step.
            while (PetScreen.pet.lookIndex != look && String.valueOf(shownText(emu.screen())).startsWith("#198")) {
                emu.key(EmulatorRule.RIGHT);
            }
            emu.key(EmulatorRule.SOFT_LEFT);
        }
        assertEquals(28, PetScreen.gameState);
    }

    /** Moves the main menu to the entry and selects it. */
    static void menu(EmulatorRule emu, int entry) throws Exception {
        while (PetScreen.playState.menuIndex != entry) {
            // Entry 7 is reached with LEFT, every other entry with RIGHT.
            emu.key(entry == 7 ? EmulatorRule.LEFT : EmulatorRule.RIGHT);
        }
        emu.key(EmulatorRule.FIRE);
        emu.frames(5);
    }

    /** Resets the game from the options (row text 33) and waits for the score prompt (state 17). */
    static void resetFromOptions(EmulatorRule emu) throws Exception {
        final PetScreen screen = emu.screen();
        openMenuEntry(emu, 4, 6);
        // At most 5 DOWNs are tried. The assertion below fails if row "#33" is not selected by
        // then.
        for (int i = 0; i < 5 && !"#33".equals(row(screen, screen.currentScreen.getFrameIndex())); i++) {
            emu.key(EmulatorRule.DOWN);
        }
        assertEquals("#33", row(screen, screen.currentScreen.getFrameIndex()));
        emu.key(EmulatorRule.FIRE);
        // The reset first asks in state 24. SOFT_LEFT confirms, which leads to the score prompt.
        EmulatorRule.waitFor(() -> screen.currentState == 24, 5000);
        emu.key(EmulatorRule.SOFT_LEFT);
        EmulatorRule.waitFor(() -> screen.currentState == 17, 5000);
    }

    /** Opens main-menu entry index (4 Options, 7 Exit) and waits for its dialog state. */
    static void openMenuEntry(EmulatorRule emu, int index, int state) throws Exception {
        final PetScreen screen = emu.screen();
        menu(emu, index);
        EmulatorRule.waitFor(() -> screen.getStage() == 3 && screen.currentState == state, 5000);
    }

    /**
     * Steers the hand cursor with the arrow keys until it points at an object of the given type,
     * as a user looking at the screen would. From an object (actionCode 1) or the dog (2) the
     * arrow that leads nearest towards the object is tried first, then the others; with the hand
     * on the dog in its gesture modes (-1, where LEFT/RIGHT change the mode) only UP and DOWN.
     * Where every arrow has been tried, the hand goes back along the moves seen so far to a place
     * with an untried arrow. Fails when the object cannot be reached.
     */
    static void point(EmulatorRule emu, int type) throws Exception {
        int room = BitmapFont.game.shownRoom;
        int target = BitmapFont.findIndex(type, room);
        if (target == -1) {
            throw new AssertionError("no object " + type + " in room " + room);
        }
        BitmapFont goal = BitmapFont.cellGrid[room][target];
        int[] keys = {EmulatorRule.LEFT, EmulatorRule.RIGHT, EmulatorRule.UP, EmulatorRule.DOWN};
        // moves seen: place -> arrow -> place reached
        java.util.Map<String, java.util.Map<Integer, String>> seen = new java.util.HashMap<>();
        StringBuilder trail = new StringBuilder();
        // A place is "actionCode:activeIndex". The search gives up after 60 key presses.
        for (int step = 0; step < 60; step++) {
            if (BitmapFont.actionCode == 1 && BitmapFont.activeIndex == target) {
                return;
            }
            String here = BitmapFont.actionCode + ":" + BitmapFont.activeIndex;
            seen.putIfAbsent(here, new java.util.HashMap<>());
            int key = untried(here, seen.get(here), goal, keys);
            if (key == 0) {
                // the shortest way through the moves seen to a place with an untried arrow
                java.util.Map<String, Integer> firstKey = new java.util.HashMap<>();
                java.util.ArrayDeque<String> queue = new java.util.ArrayDeque<>();
                queue.add(here);
                firstKey.put(here, 0);
                while (!queue.isEmpty() && key == 0) {
                    String at = queue.poll();
                    for (java.util.Map.Entry<Integer, String> move : seen.get(at).entrySet()) {
                        String next = move.getValue();
                        if (!firstKey.containsKey(next) && seen.containsKey(next)) {
                            // Places further away inherit the first arrow of the place they were
                            // reached from.
                            int first = at.equals(here) ? move.getKey() : firstKey.get(at);
                            firstKey.put(next, first);
                            if (untried(next, seen.get(next), goal, keys) != 0) {
                                key = first;
                                break;
                            }
                            queue.add(next);
                        }
                    }
                }
            }
            // No untried arrow can be reached, so the loop ends with the AssertionError below.
            if (key == 0) {
                break;
            }
            emu.key(key);
            // The move is recorded after emu.key returned, so it holds the place the arrow really
            // led to.
            seen.get(here).put(key, BitmapFont.actionCode + ":" + BitmapFont.activeIndex);
            trail.append(' ').append(here).append(key == keys[0] ? "<" : key == keys[1] ? ">" : key == keys[2] ? "^" : "v");
        }
        throw new AssertionError("the hand did not reach object " + type + " in room " + room + ", moves:" + trail);
    }

    /** The untried arrow at a place that leads nearest towards the goal, or 0. */
    private static int untried(String place, java.util.Map<Integer, String> tried, BitmapFont goal, int[] keys) {
        int code = Integer.parseInt(place.substring(0, place.indexOf(':')));
        int index = Integer.parseInt(place.substring(place.indexOf(':') + 1));
        // Code 1 with index -1 is not on an object, so the hand's own position is used.
        boolean onObject = code == 1 && index != -1;
        int x = onObject ? BitmapFont.cellGrid[BitmapFont.game.shownRoom][index].drawX : BitmapFont.game.drawX;
        int y = onObject ? BitmapFont.cellGrid[BitmapFont.game.shownRoom][index].drawY : BitmapFont.game.drawY;
        // Each score is larger the more that arrow heads toward the goal. With x 40 and goal x 10,
        // LEFT scores 30 and RIGHT scores -30.
        int[] score = {x - goal.drawX, goal.drawX - x, y - goal.drawY, goal.drawY - y};
        int best = 0;
        for (int k = 0; k < 4; k++) {
            boolean horizontal = k < 2;
            // Left and right are offered only for codes 1 and 2. best is one-based, with 0 for
            // none, and a tie keeps the earlier arrow in LEFT, RIGHT, UP, DOWN order.
            if ((code == 1 || code == 2 || !horizontal) && !tried.containsKey(keys[k]) && (best == 0 || score[k] > score[best - 1])) {
                best = k + 1;
            }
        }
        return best == 0 ? 0 : keys[best - 1];
    }

    /** Points at an object of the given type and presses FIRE on it. */
    static void use(EmulatorRule emu, int type) throws Exception {
        point(emu, type);
        emu.key(EmulatorRule.FIRE);
    }

    /** The text of the box the screen shows (a popup, a prompt), its lines joined, or null. */
    static String shownText(PetScreen screen) throws Exception {
        // boxLines is private, so it is read by reflection.
        java.lang.reflect.Field field = PetScreen.class.getDeclaredField("boxLines");
        field.setAccessible(true);
        char[][] lines = (char[][]) field.get(screen);
        if (!screen.dialogVisible || lines == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (char[] line : lines) {
            // Each line is trimmed and joined with single spaces. A first line that trims to empty
            // puts no space before the next line.
            text.append(text.length() == 0 ? "" : " ").append(new String(line).trim());
        }
        return text.toString();
    }

    /** Uses the arrow object (47 back, 48 on) or the door (46) and waits for the next room or the main menu. */
    static void walk(EmulatorRule emu, int type, int room) throws Exception {
        use(emu, type);
        // The door returns to the main menu (28). An arrow object must show the room outside state
        // 20.
        EmulatorRule.waitFor(() -> type == 46 ? PetScreen.gameState == 28
                : BitmapFont.game.shownRoom == room && PetScreen.gameState != 20, 5000);
        emu.frames(3);
    }
}
