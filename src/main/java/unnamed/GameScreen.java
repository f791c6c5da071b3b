/*
 * Base canvas for a menu-driven MIDP game. It runs a fixed-rate frame loop on its own thread and
 * drives numbered menu states. Key events from the event thread are recorded in 23 slots of
 * liveKeyStates, copied into frameKeyStates once per frame, and read through isKeyPressed by
 * handleInput, which scrolls, edits text fields, switches pages and fires the left and right
 * commands. setState changes the state by asking the subclass for a screen, and that screen is
 * built by calling beginScreen, then addOptionRow any number of times, then finishScreen. Settings
 * and game state are kept in two one-record stores, texts and languages come from resource files,
 * and sound runs through an array of Players guarded by playerLock. Online features go through
 * requestQueue, with wait, result and failure states that the request callbacks and handleTimeout
 * switch between.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply the drawing, the persisted payloads, the command objects and the choice of
 * screen per state, while this class owns the loop, the key state, the menus, the texts, the
 * records and the sound. After construction, start() creates the loop thread. stop() ends the
 * loop, after which run saves both records and tells the platform the MIDlet is destroyed.
 */
public abstract class GameScreen extends GameCanvas implements Runnable {
    /**
     * Pause handshake between suspend/resume and the run loop: 0 running, 1 pause requested, 2
     * paused inside wait(), 3 resume arrived before the loop honoured the pause request. It is
     * written only by the constructor chain and inside methods or blocks synchronized on this
     * object.
     */
    private volatile int runState;
    /**
     * Loop condition of run. The constructor chain sets it, stop clears it, and start creates the
     * thread only while it is true.
     */
    public volatile boolean running;
    /**
     * Length of one language path entry, 13 characters. selectLanguage and loadTexts slice
     * textPaths in steps of this size, so every language code read by loadLanguages must be
     * exactly two characters, or later entries are sliced at the wrong offsets.
     */
    public static final int textPathLength;
    /**
     * Held by paint while drawing and by the loop around renderFrame, so the subclass never
     * updates a frame while it is being painted.
     */
    private Object paintLock;
    /**
     * Number of languages counted by loadLanguages. It is 0 until then and is forced to 1 if
     * reading fails; any value of 1 or less means single-language texts.
     */
    private static int langCount;
    /**
     * Set once the catalog URL has been opened from state 8, and cleared each time state 8 is
     * built again.
     */
    public static boolean catalogOpened;
    /**
     * Names shown on state 47. showRecommendList stores only non-empty lists here.
     */
    public static Vector recommendList = null;
    /**
     * Guards liveKeyStates between recordKey on the event thread and the per-frame snapshot in
     * run. allocateKeyStates replaces it together with both key arrays.
     */
    private Object keyStateLock;
    /**
     * Per-frame copy of liveKeyStates that isKeyPressed and isKeyDown read, so every check within
     * one frame sees the same key state.
     */
    private int[] frameKeyStates;
    /**
     * Loop thread, created by the first start() while running, and the thread that stop() joins.
     */
    private Thread thread;
    /**
     * Screen under construction between beginScreen and finishScreen, and null otherwise.
     * addOptionRow rows are attached to it only in finishScreen.
     */
    private BitmapFont builder;
    /**
     * Time at which the last frame's wait ended. The next frame waits until getFrameDelay()
     * milliseconds have passed since then.
     */
    private long lastFrameTime;
    /**
     * Set by either load method. Both save methods refuse to write until it is true, so a stored
     * record is not replaced by defaults before it has been read.
     */
    private boolean initialized;
    /**
     * Sound players by slot. A null entry has no sound loaded, or its Player failed to create or
     * realize.
     */
    private Player[] players;
    /**
     * Stack of up to five scroll levels of 8 shorts each, laid out as described at
     * pushScrollState. scrollLevel is the top entry and is -1 while the stack is empty.
     */
    private short[] scrollData;
    /**
     * Key state per slot, written from the event thread by recordKey: bit 1 pressed, bit 2
     * released, bit 4 already copied into an earlier frame.
     */
    private int[] liveKeyStates;
    /**
     * Milliseconds since the screen was set or since its delay last fired. It is compared with
     * entry 6 of the screen's property 0 in handleInput.
     */
    private long delayTicks;
    /**
     * Lock for the players array and the current player. It stays null until allocatePlayers,
     * which is why suspend and flushPlayer check it first.
     */
    private Object playerLock;
    /**
     * Countdown shown on state 1. initStep(2) sets it to 10 and each delay of state 1 decrements
     * it.
     */
    private int timeLeft;
    /**
     * Language display names, each followed by a comma, e.g. "Aa,Bb," for two languages. The
     * trailing comma is what getLangName uses to end the last entry.
     */
    private String langList;
    /**
     * Milliseconds since the screen was set or since its timeout last fired. It is compared with
     * entry 7 of the screen's property 0.
     */
    private long timeoutTicks;
    private char[][] infoLines;
    /**
     * Concatenated "/text_xx.utf8" paths, one per language in the same order as langList.
     */
    private String textPaths;
    /**
     * Rows queued since beginScreen, stored as alternating entries: first the wrapped lines, then
     * {rowIndex, target}.
     */
    private Vector pendingRows;
    /**
     * True while a multi-tap character is still being cycled. It makes isInputFull true, so the
     * builders show no cursor at that time.
     */
    private boolean multiTapActive;
    /**
     * Key slot of the character currently being cycled. It is -1 when the next digit press starts
     * a new character.
     */
    private int lastKeyIndex;
    /**
     * Pairs {start, end} of line numbers, one pair per text group, taken from the header of the
     * file last read by readTextBlock. getTextLine uses these offsets.
     */
    private int[] textOffsets;
    /**
     * Keys typed since the last '#', or null while no code is being typed.
     */
    private StringBuffer typedCode;
    /**
     * Registered key codes. The index of a matched code is passed to matchedCodeIndex.
     */
    private Vector secretCodes;
    /**
     * Position within keyChars[lastKeyIndex] of the character shown last.
     */
    private int tapCount;
    /**
     * Milliseconds since the last digit press during text entry. Once it passes 1000, the cycled
     * character is committed.
     */
    private int idleCounter;
    private int frameCounter;
    /**
     * Priority of the player started last. A player that is still playing is interrupted only by a
     * strictly higher priority.
     */
    private int playerPriority;
    /**
     * Index of the top scroll level. It is -1 until the first push, and popScrollState never
     * lowers it below 0.
     */
    private int scrollLevel;
    /**
     * Index into secretCodes of a code matched on the event thread. The run loop consumes it and
     * resets it to -1.
     */
    private int matchedCodeIndex;
    /**
     * Length of the longest registered code. Digits typed beyond this length cancel the code.
     */
    private int maxCodeLength;
    /**
     * Slot of the player started last, or -1 before any has started.
     */
    private int currentPlayer;
    /**
     * State that the wait screen's select command returns to. A value of -1 hides that command.
     */
    private int cancelState;
    /**
     * Selected language index, -1 while none has been chosen, in which case loadTexts uses
     * language 0.
     */
    public int langIndex;
    /**
     * Local high score values, best first, kept parallel to highScoreNames by insertHighScore.
     */
    public int[] highScores;
    /**
     * Names for highScores. A null entry marks the end of the table for countHighScores, which
     * reads at most 10 entries.
     */
    public char[][] highScoreNames;
    /**
     * Score of the last finished round. With an operator it is submitted later from state 52.
     */
    public int lastScore;
    /**
     * 1-based rank that the last score reached in the local table, or -1 if it did not enter.
     */
    public int lastRank;
    /**
     * Text group 1 of the current language, loaded by initStep and cleared by unloadScreen.
     */
    public char[][] textLines;
    /**
     * Flipped by each delay of state 3, so that screen's row alternates between its text and a
     * blank line.
     */
    public boolean blinkOn;
    /**
     * State whose request the wait screen is waiting on. handleTimeout and showHighScores decide
     * where to go based on it.
     */
    public int requestState;
    /**
     * Row chosen on the rating screen 40. State 41 looks up that row's label.
     */
    public int ratingRow;
    /**
     * Footer text of the online high score screen 44, wrapped to 128 pixels.
     */
    public char[][] footerLines;
    /**
     * State the game starts in. The no-argument constructor sets 5, and 55 makes initStep skip the
     * background image.
     */
    public int startState;
    /**
     * Player name, stored by onRegistered and onNicknameFound. getNickname replaces a null value
     * with an empty array.
     */
    public char[] nickname;
    /**
     * True while online features are off. Failed lookups, declining on states 33 or 34 and
     * ensureRequestQueue set it; registration or accepting on state 33 clears it.
     */
    public boolean offline;
    /**
     * Sends online requests, each given selfRef. resetRequestQueue replaces it with a fresh
     * instance.
     */
    public BitmapFont requestQueue;
    /**
     * This instance, set by the constructor chain and passed with each requestQueue call.
     */
    public GameScreen selfRef;
    /**
     * Text of the last server reply, shown by states 37, 39 and 54. When it is null, state 54
     * shows a fixed text instead.
     */
    public char[] statusText;
    /**
     * Result code passed to onRegisterFailed. State 37 chooses its message and its row target from
     * it.
     */
    public int registerResult;
    /**
     * Table received by showHighScores and shown by state 44.
     */
    public BitmapFont highScoreTable;
    /**
     * Score that has been sent but not yet confirmed, or -1 when there is none.
     */
    public int pendingScore;
    /**
     * Score waiting behind pendingScore, or -1. A further submit while one is already queued
     * replaces it.
     */
    public int queuedScore;
    /**
     * Font of the debug overlay. paint skips the overlay while it is null.
     */
    public BitmapFont infoFont;
    /**
     * Screen shown now. finishScreen replaces it, and clearScreen resets it in place.
     */
    public BitmapFont currentScreen;
    /**
     * State shown now. setState sets it and clearScreen resets it to 0.
     */
    public int currentState;
    /**
     * Longest password handleInput accepts, 10 after initTextInput.
     */
    public int maxPasswordInput;
    /**
     * Longest name handleTextInput accepts, 15 after initTextInput.
     */
    public int maxInput;
    /**
     * Characters cycled by each digit key slot, indexed by the digit.
     */
    public char[][] keyChars;
    /**
     * Characters appended by the digit slots on the password screen.
     */
    public char[] digits;
    /**
     * Name being typed. Its length is always the number of characters entered, since it grows and
     * shrinks by copying into a new array and only the last character is replaced in place.
     */
    public char[] inputBuffer;
    /**
     * Password being typed. It holds digits only and grows by copying.
     */
    public char[] passwordInput;
    /**
     * While false, startPlayer does nothing, and setSoundEnabled(false) also stops the current
     * player.
     */
    public boolean soundEnabled;
    /**
     * Left command of the current screen, cached by setState and fired by handleInput on slot 21.
     */
    public Object leftAction;
    /**
     * Right command of the current screen, cached by setState and fired by handleInput on slot 22.
     */
    public Object rightAction;

    static {
        // length of one "/text_xx.utf8" entry in textPaths
        textPathLength = "/text_".length() + 2 + ".utf8".length();
        langCount = 0;
        catalogOpened = false;
    }

    /**
     * Builds the in-game menu screens, plus the same help and info pages as buildScreen but with
     * back targets 49 and 51. Any other state returns the current screen unchanged. On state 49,
     * row 3 opens help list 51, and row 4 (target 50) is added only while PetScreen.gameState is 9
     * or 30.
     */
    public final BitmapFont buildInGameScreen(int state) {
        BitmapFont result = this.currentScreen;
        switch (state) {
            case 12:
            case 13:
            case 21:
            case 22:
            case 23:
                // Help pages return to the in-game help list 51 rather than the main help list 11.
                return buildHelpScreen(state, 51);
            case 14:
                {
                    char[][] labels = {getTitle().toCharArray(), getAppVersion().toCharArray(), getAppVendor().toCharArray()};
                    // Title, version and vendor are passed as arguments 0 to 2 of text 29.
                    return buildEntryScreen(14, -10, getTextLine(28, getHintLines(), 0), getHintLines(), 0, 29, labels, 51);
                }
            case 15:
                // The left command goes to state 20 and the right one back to the in-game menu 49.
                beginScreen(15, -3, getTextLine(9, getHintLines(), 0), 20, 49, getCmdOk(), getCmdExit());
                addOptionRow(15, 0, getTextLine(18, getHintLines(), 0), null, -1);
                return finishScreen();
            case 20:
                {
                    // onInGameSelect passes true to exitGame for row 0 and false for row 1.
                    beginScreen(20, -2, getTextLine(9, getHintLines(), 0), -2, 15, getCmdConfirm(), getCmdCancel());
                    char[][] args = {PetScreen.gameName};
                    addOptionRow(20, 0, getTextLine(16, getHintLines(), 0), args, -1);
                    addOptionRow(20, 1, getTextLine(17, getHintLines(), 0), args, -1);
                    return finishScreen();
                }
            case 49:
                {
                    beginScreen(49, -2, getTextLine(31, getHintLines(), 0), -2, -1, getCmdConfirm(), getCmdCancel());
                    char[][] noArgs = null;
                    addOptionRow(49, 0, getTextLine(32, getHintLines(), 0), noArgs, -1);
                    char[] soundLabel;
                    // The sound row label reflects the current setting, and onInGameSelect
                    // rebuilds this screen after each toggle.
                    if (soundEnabled) {
                        soundLabel = getTextLine(14, getHintLines(), 0);
                    } else {
                        soundLabel = getTextLine(15, getHintLines(), 0);
                    }
                    addOptionRow(49, 2, soundLabel, noArgs, -1);
                    addOptionRow(49, 3, getTextLine(8, getHintLines(), 0), noArgs, 51);
                    if (PetScreen.gameState == 9 || PetScreen.gameState == 30) {
                        addOptionRow(49, 4, getTextLine(35, getHintLines(), 0), noArgs, 50);
                    }
                    return finishScreen();
                }
            case 50:
                // The row target -4 makes selecting the row inert. The left command, with target
                // -1, is left to onChoice, and the right one returns to 49.
                beginScreen(50, -3, null, -1, 49, getCmdOk(), getCmdExit());
                addOptionRow(50, 0, getTextLine(36, getHintLines(), 0), null, -4);
                return finishScreen();
            case 51:
                return buildHelpScreen(state, 49);
            default:
                return result;
        }
    }

    /**
     * Builds the screen for a menu state from the texts and current settings. States 32 to 54 are
     * built only when hasOperator() is true, so getOperatorCode() is non-null inside them.
     * previousState is read only by state 61. States 4, 5, 7 and 28 to 31, and states without a
     * case, return the current screen unchanged.
     */
    public final BitmapFont buildScreen(int state, int previousState) {
        BitmapFont result = this.currentScreen;
        switch (state) {
            case 0:
                // With a single language the picker is skipped and the current screen is kept.
                if (isMultiLanguage()) {
                    beginScreen(0, -2, null, -2, -3, getCmdConfirm(), getCmdCancel());
                    // Row ids are the language indexes, which onMenuSelect passes to
                    // selectLanguage.
                    for (int lang = 0; lang < langCount; lang++) {
                        addOptionRow(0, lang, getLangName(lang), null, -1);
                    }
                    return finishScreen();
                }
                break;
            case 1:
                {
                    beginScreen(1, -3, null, -2, -1, getCmdOk(), getCmdExit());
                    char[][] args = new char[1][];
                    // The countdown value goes in as argument 0 of the prompt. handleDelay
                    // rebuilds this screen after each decrement.
                    args[0] = Integer.toString(timeLeft).toCharArray();
                    if (soundEnabled) {
                        addOptionRow(1, 0, PetScreen.getString(1), args, -1);
                    } else {
                        addOptionRow(1, 0, PetScreen.getString(0), args, -1);
                    }
                    BitmapFont screen = finishScreen();
                    screen.setVariant(1000);
                    return screen;
                }
            case 3:
                {
                    beginScreen(3, -6, null, -3, -3, getCmdAccept(), getCmdCancel());
                    // blinkOn is flipped by handleDelay, so on each delay the row switches between
                    // text 2 and an empty line.
                    if (blinkOn) {
                        addOptionRow(3, 0, getTextLine(2, getHintLines(), 0), null, -1);
                    } else {
                        addOptionRow(3, 0, "".toCharArray(), null, -1);
                    }
                    BitmapFont screen = finishScreen();
                    screen.setVariant(600);
                    screen.setAux(10000);
                    return screen;
                }
            case 4:
            case 7:
            case 28:
            case 29:
            case 30:
            case 31:
                break;
            case 5:
                // Outside stage 8 this requests stage 9, and in stage 8 it requests stage 7. In
                // both cases the current screen is returned as it is.
                if (((PetScreen) BaseMidlet.getScreen()).getStage() != 8) {
                    requestStage(9);
                    return result;
                }
                requestStage(7);
                break;
            case 6:
                {
                    beginScreen(6, -2, getTextLine(7, getHintLines(), 0), -2, 5, getCmdConfirm(), getCmdCancel());
                    // The language row (id 0) appears only when isLanguageSelectable(), and
                    // onMenuSelect then opens state 16 for it.
                    if (isLanguageSelectable()) {
                        addOptionRow(6, 0, getTextLine(285, textLines, 1), null, -1);
                    }
                    char[] soundLabel;
                    if (!soundEnabled) {
                        soundLabel = getTextLine(15, getHintLines(), 0);
                    } else {
                        soundLabel = getTextLine(14, getHintLines(), 0);
                    }
                    char[][] noArgs = null;
                    addOptionRow(6, 1, soundLabel, noArgs, -1);
                    // Rows 3 and 4 open states 24 and 25 directly through their targets.
                    addOptionRow(6, 3, getTextLine(33, getHintLines(), 0), noArgs, 24);
                    addOptionRow(6, 4, getTextLine(211, getHintLines(), 0), noArgs, 25);
                    return finishScreen();
                }
            case 8:
                {
                    beginScreen(8, -3, null, -1, 5, getCmdOk(), getCmdExit());
                    addOptionRow(8, 0, getTextLine(282, textLines, 1), null, -1);
                    BitmapFont screen = finishScreen();
                    // Reset on each build, so the flag stays true only from the moment
                    // onMenuCommand opens the catalog until state 8 is shown again.
                    catalogOpened = false;
                    return screen;
                }
            case 9:
                // Local high score list. State 9 goes back to 5, and state 10 has no right command
                // because of target -3.
                return buildHighScoreScreen(9, getCmdAccept(), -2, null, 5);
            case 10:
                return buildHighScoreScreen(10, getCmdAccept(), -2, null, -3);
            case 11:
                return buildHelpScreen(state, 5);
            case 12:
            case 13:
            case 21:
            case 22:
            case 23:
                return buildHelpScreen(state, 11);
            case 14:
                {
                    char[][] labels = {getTitle().toCharArray(), getAppVersion().toCharArray(), getAppVendor().toCharArray()};
                    return buildEntryScreen(14, -10, getTextLine(28, getHintLines(), 0), getHintLines(), 0, 29, labels, 11);
                }
            case 15:
                beginScreen(15, -3, getTextLine(9, getHintLines(), 0), 20, 5, getCmdOk(), getCmdExit());
                addOptionRow(15, 0, getTextLine(18, getHintLines(), 0), null, -1);
                return finishScreen();
            case 16:
                if (isMultiLanguage()) {
                    beginScreen(16, -2, getTextLine(285, textLines, 1), -2, 6, getCmdConfirm(), getCmdCancel());
                    for (int lang = 0; lang < langCount; lang++) {
                        addOptionRow(16, lang, getLangName(lang), null, -1);
                    }
                    // The back row uses id langCount + 1, outside the language indexes 0 to
                    // langCount − 1, and its target returns to state 6.
                    addOptionRow(16, langCount + 1, getTextLine(13, getHintLines(), 0), null, 6);
                    return finishScreen();
                }
                break;
            case 17:
                beginScreen(17, -3, null, -1, 5, getCmdOk(), getCmdExit());
                addOptionRow(17, 0, getTextLine(284, textLines, 1), null, -1);
                return finishScreen();
            case 18:
                {
                    char[] input = this.inputBuffer;
                    char[] shown;
                    // While the name is not full, an underscore cursor is appended to a display
                    // copy only; inputBuffer itself is left as it is.
                    if (!isInputFull()) {
                        shown = new char[input.length + 1];
                        System.arraycopy(input, 0, shown, 0, input.length);
                        shown[shown.length - 1] = '_';
                    } else {
                        shown = input;
                    }
                    int leftTarget;
                    // With an empty name the left command is hidden (target -3) and the right one
                    // cancels. Otherwise left accepts through onChoice and right clears one
                    // character.
                    if (this.inputBuffer.length != 0) {
                        leftTarget = -1;
                    } else {
                        leftTarget = -3;
                    }
                    Object left;
                    if (this.inputBuffer.length != 0) {
                        left = getCmdAccept();
                    } else {
                        left = null;
                    }
                    Object right;
                    if (this.inputBuffer.length != 0) {
                        right = getCmdClear();
                    } else {
                        right = getCmdCancel();
                    }
                    beginScreen(18, -4, null, leftTarget, -1, left, right);
                    addOptionRow(18, 0, getTextLine(283, textLines, 1), null, -1);
                    addOptionRow(18, 1, shown, null, -1);
                    return finishScreen();
                }
            case 19:
                beginScreen(19, -3, null, -2, -3, getCmdAccept(), getCmdCancel());
                addOptionRow(19, 0, getTextLine(286, textLines, 1), null, -1);
                return finishScreen();
            case 20:
                {
                    beginScreen(20, -2, getTextLine(9, getHintLines(), 0), -2, 15, getCmdConfirm(), getCmdCancel());
                    char[][] args = {PetScreen.gameName};
                    addOptionRow(20, 0, getTextLine(16, getHintLines(), 0), args, -1);
                    addOptionRow(20, 1, getTextLine(17, getHintLines(), 0), args, -1);
                    return finishScreen();
                }
            case 24:
                {
                    char[][] args = {PetScreen.gameName};
                    beginScreen(24, -3, null, -1, 6, getCmdOk(), getCmdExit());
                    addOptionRow(24, 0, getTextLine(34, getHintLines(), 0), args, -1);
                    return finishScreen();
                }
            case 25:
                {
                    beginScreen(25, -3, null, 6, -3, getCmdAccept(), getCmdCancel());
                    char[][] args = new char[2][];
                    args[0] = PetScreen.getVersionText();
                    args[1] = PetScreen.getExtraInfoText();
                    // Text 213 is followed by the version as $0. Text 214 and the extra info as $1
                    // are appended only when that info is not null.
                    String text = new StringBuffer().append(new String(getTextLine(213, getHintLines(), 0))).append("\n$0").toString();
                    if (args[1] != null) {
                        text = new StringBuffer().append(text).append("\n\n").append(new String(getTextLine(214, getHintLines(), 0)))
                                .append("\n$1").toString();
                    }
                    addOptionRow(25, 0, text.toCharArray(), args, -1);
                    return finishScreen();
                }
            case 55:
            case 56:
            case 57:
                {
                    // Pages 55, 56 and 57 each show seven best values under their labels. The
                    // defaults are page 56's arrays and are swapped for 55 or 57.
                    int[] firstPageLabels = {69, 70, 71, 72, 73, 74, 75};
                    int[] labels = {77, 78, 79, 80, 81, 82, 83};
                    int[] thirdPageLabels = {85, 86, 87, 88, 89, 90, 91};
                    int[] values = PetScreen.playState.secondPageBests;
                    int titleId = 76;
                    if (state != 55) {
                        if (state == 57) {
                            labels = thirdPageLabels;
                            values = PetScreen.playState.thirdPageBests;
                            titleId = 84;
                        }
                    } else {
                        values = PetScreen.playState.firstPageBests;
                        titleId = 66;
                        labels = firstPageLabels;
                    }
                    StringBuffer title = new StringBuffer();
                    title.append(getTextLine(65, getHintLines(), 0));
                    title.append("\n");
                    title.append(getTextLine(titleId, getHintLines(), 0));
                    beginScreen(state, -2, title.toString().toCharArray(), -2, 5, getCmdConfirm(), getCmdCancel());
                    for (int row = 0; row < labels.length; row++) {
                        StringBuffer line = new StringBuffer();
                        line.append(getTextLine(labels[row], getHintLines(), 0));
                        line.append("\n");
                        line.append(Integer.toString(values[row]));
                        // Every row uses id 5, so onMenuSelect tells the rows apart by the focused
                        // frame index instead.
                        addOptionRow(state, 5, line.toString().toCharArray(), null, -1);
                    }
                    return finishScreen();
                }
            case 61:
                // Only a left command, which returns to previousState.
                beginScreen(state, -3, getTextLine(67, getHintLines(), 0), previousState, -1, getCmdAccept(), null);
                addOptionRow(state, 0, getTextLine(191, getHintLines(), 0), null, -1);
                return finishScreen();
            default:
                // Operator-only screens. Outside these cases getOperatorCode() may be null.
                if (hasOperator()) {
                    switch (state) {
                        case 32:
                            {
                                int rightTarget;
                                // cancelState -1 hides the right command. Otherwise the right
                                // command is getCmdSelect with target -1, which onMenuCommand
                                // turns into a reset of the queue and a move to cancelState.
                                if (cancelState == -1) {
                                    rightTarget = -3;
                                } else {
                                    rightTarget = -1;
                                }
                                Object right;
                                if (cancelState == -1) {
                                    right = null;
                                } else {
                                    right = getCmdSelect();
                                }
                                beginScreen(32, -3, null, -3, rightTarget, null, right);
                                addOptionRow(32, 0, getTextLine(227, textLines, 1), null, -1);
                                BitmapFont screen = finishScreen();
                                screen.setAux(60000);
                                return screen;
                            }
                        case 33:
                            beginScreen(33, -2, getTextLine(252, textLines, 1), -1, -3, getCmdConfirm(), getCmdCancel());
                            addOptionRow(33, 0, new StringBuffer().append(new String(getTextLine(228, textLines, 1))).append(" ")
                                    .append(new String(getNickname(true))).toString().toCharArray(), null, -1);
                            addOptionRow(33, 1, getTextLine(253, textLines, 1), null, -1);
                            return finishScreen();
                        case 34:
                            beginScreen(34, -2, getTextLine(251, textLines, 1), -1, -3, getCmdConfirm(), getCmdCancel());
                            // The registration text depends on the operator code, and SPR and NXT
                            // share one text.
                            if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                if (getOperatorCode().equals("CNG")) {
                                    addOptionRow(34, 0, getTextLine(229, textLines, 1), null, -1);
                                } else {
                                    addOptionRow(34, 0, getTextLine(266, textLines, 1), null, -1);
                                }
                            } else {
                                addOptionRow(34, 0, getTextLine(230, textLines, 1), null, -1);
                            }
                            addOptionRow(34, 1, getTextLine(253, textLines, 1), null, -1);
                            return finishScreen();
                        case 35:
                            {
                                // Other operators get a single name field. CNG, SPR and NXT get a
                                // name field and a password field, with the password moved to
                                // state 36.
                                if (!getOperatorCode().equals("CNG") && !getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                    char[] input = this.inputBuffer;
                                    if (!isInputFull()) {
                                        char[] withCursor = new char[input.length + 1];
                                        System.arraycopy(input, 0, withCursor, 0, input.length);
                                        input = withCursor;
                                        withCursor[withCursor.length - 1] = '_';
                                    }
                                    char[] title = getTextLine(231, textLines, 1);
                                    Object left;
                                    if (this.inputBuffer.length == 0) {
                                        left = null;
                                    } else {
                                        left = getCmdConfirm();
                                    }
                                    Object right;
                                    if (this.inputBuffer.length != 0) {
                                        right = getCmdClear();
                                    } else {
                                        right = getCmdCancel();
                                    }
                                    beginScreen(35, -4, title, -1, -1, left, right);
                                    addOptionRow(35, 1, getTextLine(232, textLines, 1), null, -1);
                                    addOptionRow(35, 2, input, null, -1);
                                    BitmapFont screen = finishScreen();
                                    screen.setFrame(0);
                                    return screen;
                                }
                                char[] input = this.inputBuffer;
                                char[] shown;
                                if (!isInputFull()) {
                                    shown = new char[input.length + 1];
                                    System.arraycopy(input, 0, shown, 0, input.length);
                                    shown[shown.length - 1] = '_';
                                } else {
                                    shown = input;
                                }
                                // While the name field is active, the password is shown as typed,
                                // without a cursor.
                                char[] secondary = this.passwordInput;
                                char[] title = getTextLine(231, textLines, 1);
                                Object left;
                                if (this.inputBuffer.length != 0) {
                                    left = getCmdConfirm();
                                } else {
                                    left = null;
                                }
                                Object right;
                                if (this.inputBuffer.length != 0) {
                                    right = getCmdClear();
                                } else {
                                    right = getCmdCancel();
                                }
                                beginScreen(35, -4, title, -1, -1, left, right);
                                char[][] noArgs = null;
                                addOptionRow(35, 1, getTextLine(232, textLines, 1), noArgs, -1);
                                if (shown.length == 0) {
                                    addOptionRow(35, 2, new char[0], noArgs, -1);
                                } else {
                                    addOptionRow(35, 2, shown, noArgs, -1);
                                }
                                addOptionRow(35, 3, getTextLine(233, textLines, 1), noArgs, -1);
                                if (secondary.length == 0) {
                                    addOptionRow(35, 4, new char[0], noArgs, -1);
                                } else {
                                    addOptionRow(35, 4, secondary, noArgs, -1);
                                }
                                return finishScreen();
                            }
                        case 36:
                            {
                                if (!getOperatorCode().equals("CNG") && !getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                    break;
                                }
                                // On the password screen the cursor moves to the password field
                                // and the name is shown plain. The commands depend on the password
                                // length instead of the name length.
                                char[] secondary = this.passwordInput;
                                char[] shown = new char[secondary.length + 1];
                                System.arraycopy(secondary, 0, shown, 0, secondary.length);
                                shown[shown.length - 1] = '_';
                                char[] input = this.inputBuffer;
                                char[] title = getTextLine(231, textLines, 1);
                                Object left;
                                if (this.passwordInput.length == 0) {
                                    left = null;
                                } else {
                                    left = getCmdConfirm();
                                }
                                Object right;
                                if (this.passwordInput.length != 0) {
                                    right = getCmdClear();
                                } else {
                                    right = getCmdCancel();
                                }
                                char[][] noArgs = null;
                                beginScreen(36, -5, title, -1, -1, left, right);
                                addOptionRow(36, 1, getTextLine(232, textLines, 1), noArgs, -1);
                                if (input.length == 0) {
                                    addOptionRow(36, 2, new char[0], noArgs, -1);
                                } else {
                                    addOptionRow(36, 2, input, noArgs, -1);
                                }
                                addOptionRow(36, 3, getTextLine(233, textLines, 1), noArgs, -1);
                                if (shown.length == 0) {
                                    addOptionRow(36, 4, new char[0], noArgs, -1);
                                } else {
                                    addOptionRow(36, 4, shown, noArgs, -1);
                                }
                                BitmapFont screen = finishScreen();
                                screen.setFrame(3);
                                return screen;
                            }
                        case 37:
                            {
                                int target = 35;
                                char[] text = this.statusText;
                                // Codes from -39 to 0 show a fixed operator text on a row with
                                // target -1. Any other code shows statusText on a row that returns
                                // to name entry 35. For example, -1 from a timeout gives the fixed
                                // text, and -40 gives statusText.
                                if (registerResult <= 0 && registerResult > -40) {
                                    target = -1;
                                    if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                        if (!getOperatorCode().equals("CNG")) {
                                            text = getTextLine(267, textLines, 1);
                                        } else {
                                            text = getTextLine(234, textLines, 1);
                                        }
                                    } else {
                                        text = getTextLine(235, textLines, 1);
                                    }
                                }
                                beginScreen(37, -3, null, -2, -3, getCmdAccept(), null);
                                addOptionRow(37, 0, text, null, target);
                                return finishScreen();
                            }
                        case 38:
                            beginScreen(38, -3, null, -2, -3, getCmdAccept(), null);
                            if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                if (!getOperatorCode().equals("CNG")) {
                                    if (getOperatorCode().equals("IPC")) {
                                        addOptionRow(38, 0, getTextLine(269, textLines, 1), null, -1);
                                    }
                                } else {
                                    addOptionRow(38, 0, getTextLine(254, textLines, 1), null, -1);
                                }
                            } else {
                                addOptionRow(38, 0, getTextLine(255, textLines, 1), null, -1);
                            }
                            return finishScreen();
                        case 39:
                            beginScreen(39, -3, null, -2, -3, getCmdAccept(), getCmdCancel());
                            addOptionRow(39, 0, this.statusText, null, -1);
                            return finishScreen();
                        case 40:
                            // IPC uses rows 5 to 9 with its own labels, while the other operators
                            // use rows 0 to 9. These row ids become ratingRow and the rating 10 −
                            // id.
                            if (!getOperatorCode().equals("IPC")) {
                                if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                    char[][] noArgs = null;
                                    beginScreen(40, -2, getTextLine(246, textLines, 1), -2, 45, getCmdConfirm(), getCmdCancel());
                                    addOptionRow(40, 0, getTextLine(256, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 1, getTextLine(257, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 2, getTextLine(258, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 3, getTextLine(259, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 4, getTextLine(260, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 5, getTextLine(261, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 6, getTextLine(262, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 7, getTextLine(263, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 8, getTextLine(264, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 9, getTextLine(265, textLines, 1), noArgs, -1);
                                } else {
                                    char[][] noArgs = null;
                                    beginScreen(40, -2, getTextLine(246, textLines, 1), -2, 45, getCmdConfirm(), getCmdCancel());
                                    addOptionRow(40, 0, getTextLine(256, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 1, getTextLine(257, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 2, getTextLine(258, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 3, getTextLine(259, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 4, getTextLine(260, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 5, getTextLine(261, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 6, getTextLine(262, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 7, getTextLine(263, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 8, getTextLine(264, textLines, 1), noArgs, -1);
                                    addOptionRow(40, 9, getTextLine(265, textLines, 1), noArgs, -1);
                                }
                            } else {
                                beginScreen(40, -2, getTextLine(246, textLines, 1), -2, 45, getCmdConfirm(), getCmdCancel());
                                char[][] noArgs = null;
                                addOptionRow(40, 5, getTextLine(270, textLines, 1), noArgs, -1);
                                addOptionRow(40, 6, getTextLine(271, textLines, 1), noArgs, -1);
                                addOptionRow(40, 7, getTextLine(272, textLines, 1), noArgs, -1);
                                addOptionRow(40, 8, getTextLine(273, textLines, 1), noArgs, -1);
                                addOptionRow(40, 9, getTextLine(274, textLines, 1), noArgs, -1);
                            }
                            result = finishScreen();
                            // Both paths return the finished screen. Only CNG moves the focus to
                            // frame 5.
                            if (getOperatorCode().equals("CNG")) {
                                result.setFrame(5);
                                return result;
                            }
                            break;
                        case 41:
                            {
                                // ratingRow selects the label inserted as argument 0 of text 248.
                                // An id outside the operator's rows leaves the argument null.
                                int filter = this.ratingRow;
                                if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT") && !getOperatorCode().equals("CNG")) {
                                    if (getOperatorCode().equals("IPC")) {
                                        char[][] args = new char[1][];
                                        switch (filter) {
                                            case 5:
                                                args[0] = getTextLine(270, textLines, 1);
                                                break;
                                            case 6:
                                                args[0] = getTextLine(271, textLines, 1);
                                                break;
                                            case 7:
                                                args[0] = getTextLine(272, textLines, 1);
                                                break;
                                            case 8:
                                                args[0] = getTextLine(273, textLines, 1);
                                                break;
                                            case 9:
                                                args[0] = getTextLine(274, textLines, 1);
                                                break;
                                            default:
                                                break;
                                        }
                                        beginScreen(41, -3, null, 45, 40, getCmdNext(), getCmdCancel());
                                        addOptionRow(41, 0, getTextLine(248, textLines, 1), args, -1);
                                        return finishScreen();
                                    }
                                    break;
                                }
                                char[][] args = new char[1][];
                                switch (filter) {
                                    case 0:
                                        args[0] = getTextLine(256, textLines, 1);
                                        break;
                                    case 1:
                                        args[0] = getTextLine(257, textLines, 1);
                                        break;
                                    case 2:
                                        args[0] = getTextLine(258, textLines, 1);
                                        break;
                                    case 3:
                                        args[0] = getTextLine(259, textLines, 1);
                                        break;
                                    case 4:
                                        args[0] = getTextLine(260, textLines, 1);
                                        break;
                                    case 5:
                                        args[0] = getTextLine(261, textLines, 1);
                                        break;
                                    case 6:
                                        args[0] = getTextLine(262, textLines, 1);
                                        break;
                                    case 7:
                                        args[0] = getTextLine(263, textLines, 1);
                                        break;
                                    case 8:
                                        args[0] = getTextLine(264, textLines, 1);
                                        break;
                                    case 9:
                                        args[0] = getTextLine(265, textLines, 1);
                                        break;
                                    default:
                                        break;
                                }
                                beginScreen(41, -3, null, 45, 40, getCmdNext(), getCmdCancel());
                                addOptionRow(41, 0, getTextLine(248, textLines, 1), args, -1);
                                return finishScreen();
                            }
                        case 42:
                            beginScreen(42, -3, null, -2, -3, getCmdAccept(), null);
                            addOptionRow(42, 0, getTextLine(249, textLines, 1), null, -1);
                            return finishScreen();
                        case 43:
                            beginScreen(43, -3, null, -2, -3, getCmdAccept(), null);
                            addOptionRow(43, 0, getTextLine(243, textLines, 1), null, -1);
                            return finishScreen();
                        case 44:
                            beginScreen(44, -9, getTextLine(281, textLines, 1), -2, 45, null, getCmdCancel());
                            // The table's cellHeightPx is used as the row count. With 0 rows a
                            // single fixed text is shown instead.
                            if (highScoreTable.cellHeightPx != 0) {
                                int count = highScoreTable.cellHeightPx;
                                for (int row = 0; row < count; row++) {
                                    addOptionRow(44, row + 1, formatEntry(row + 1, highScoreTable.frameNames[row].toCharArray(), highScoreTable.ids[row]), null, -1);
                                }
                            } else {
                                addOptionRow(44, 0, getTextLine(250, textLines, 1), null, -1);
                            }
                            // The footer is text 275 with frameIndex as $0 when it is non-zero,
                            // and text 276 otherwise, wrapped to 128 pixels with the main font.
                            if (highScoreTable.frameIndex != 0) {
                                char[][] args = {new StringBuffer().append("").append(highScoreTable.frameIndex).toString().toCharArray()};
                                footerLines = wrapText(getMainFont(), getTextLine(275, textLines, 1), 128, args);
                            } else {
                                footerLines = wrapText(getMainFont(), getTextLine(276, textLines, 1), 128, null);
                            }
                            return finishScreen();
                        case 45:
                            if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                if (!getOperatorCode().equals("CNG")) {
                                    beginScreen(45, -2, getTextLine(160, getHintLines(), 0), -2, 5, getCmdConfirm(), getCmdCancel());
                                } else {
                                    beginScreen(45, -2, getTextLine(158, getHintLines(), 0), -2, 5, getCmdConfirm(), getCmdCancel());
                                }
                            } else {
                                beginScreen(45, -2, getTextLine(159, getHintLines(), 0), -2, 5, getCmdConfirm(), getCmdCancel());
                            }
                            // Rows 0 and 1 are added in both branches. Row 3 is added for CNG, SPR
                            // and NXT, and row 2 only for SPR.
                            if (!getOperatorCode().equals("IPC") && (getOperatorCode().equals("SPR") || getOperatorCode().equals("NXT"))) {
                                addOptionRow(45, 0, getTextLine(236, textLines, 1), null, -1);
                                addOptionRow(45, 1, getTextLine(240, textLines, 1), null, -1);
                            } else {
                                addOptionRow(45, 0, getTextLine(236, textLines, 1), null, -1);
                                addOptionRow(45, 1, getTextLine(240, textLines, 1), null, -1);
                            }
                            if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                if (getOperatorCode().equals("CNG")) {
                                    addOptionRow(45, 3, getTextLine(237, textLines, 1), null, -1);
                                }
                            } else {
                                addOptionRow(45, 3, getTextLine(238, textLines, 1), null, -1);
                                if (getOperatorCode().equals("SPR")) {
                                    addOptionRow(45, 2, getTextLine(241, textLines, 1), null, -1);
                                }
                            }
                            return finishScreen();
                        case 46:
                            if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT") && !getOperatorCode().equals("CNG")) {
                                break;
                            }
                            beginScreen(46, -3, null, -2, -3, getCmdAccept(), getCmdCancel());
                            addOptionRow(47, 0, getTextLine(239, textLines, 1), null, -1);
                            return finishScreen();
                        case 47:
                            {
                                if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT") && !getOperatorCode().equals("CNG")) {
                                    break;
                                }
                                beginScreen(47, -3, getTextLine(238, textLines, 1), -4, 45, null, getCmdCancel());
                                StringBuffer text = new StringBuffer();
                                text.insert(0, getTextLine(244, textLines, 1));
                                text.append("\n\n");
                                // Names are joined with commas, with a space before the first, so
                                // {"X", "Y"} adds " X,Y" after the blank line.
                                for (int item = 0; item < recommendList.size(); item++) {
                                    String name = (String) recommendList.elementAt(item);
                                    if (item == 0) {
                                        text.append(' ');
                                    } else {
                                        text.append(',');
                                    }
                                    text.append(name);
                                }
                                char[] chars = new char[text.length()];
                                text.getChars(0, text.length(), chars, 0);
                                addOptionRow(47, 0, chars, null, -4);
                                return finishScreen();
                            }
                        case 48:
                            if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT") && !getOperatorCode().equals("CNG")) {
                                break;
                            }
                            beginScreen(48, -3, null, -2, -3, getCmdAccept(), null);
                            addOptionRow(48, 0, getTextLine(245, textLines, 1), null, -1);
                            return finishScreen();
                        case 52:
                            beginScreen(52, -3, null, -1, -1, getCmdOk(), getCmdExit());
                            if (!getOperatorCode().equals("CNG")) {
                                addOptionRow(52, 0, getTextLine(280, textLines, 1), null, -1);
                            } else {
                                addOptionRow(52, 0, getTextLine(278, textLines, 1), null, -1);
                            }
                            return finishScreen();
                        case 53:
                            beginScreen(53, -3, null, -2, -3, getCmdAccept(), null);
                            addOptionRow(53, 0, getTextLine(277, textLines, 1), null, -1);
                            return finishScreen();
                        case 54:
                            beginScreen(54, -3, null, -2, -3, getCmdAccept(), null);
                            // A null statusText, which onScoreSubmitted stores for a null reply,
                            // falls back to text 279.
                            if (this.statusText == null) {
                                addOptionRow(54, 0, getTextLine(279, textLines, 1), null, -1);
                            } else {
                                addOptionRow(54, 0, this.statusText, null, -1);
                            }
                            return finishScreen();
                        default:
                            break;
                    }
                }
                break;
        }
        return result;
    }

    /**
     * Builds the help list (states 11 and 51) and its pages 12, 13, 21, 22 and 23, each page
     * returning to backState. Any other state gives null. Row ids in the list are not the page
     * states; the target of each row carries the page it opens.
     */
    public final BitmapFont buildHelpScreen(int state, int backState) {
        switch (state) {
            case 11:
            case 51:
                {
                    beginScreen(state, -2, getTextLine(8, getHintLines(), 0), -2, backState, getCmdConfirm(), getCmdCancel());
                    char[][] noArgs = null;
                    addOptionRow(state, 1, getTextLine(20, getHintLines(), 0), noArgs, 13);
                    addOptionRow(state, 11, getTextLine(19, getHintLines(), 0), noArgs, 21);
                    addOptionRow(state, 22, getTextLine(21, getHintLines(), 0), noArgs, 22);
                    addOptionRow(state, 23, getTextLine(22, getHintLines(), 0), noArgs, 23);
                    addOptionRow(state, 8, getTextLine(28, getHintLines(), 0), noArgs, 14);
                    return finishScreen();
                }
            case 12:
                return buildEntryScreen(state, -10, null, getHintLines(), 0, 23, null, backState);
            case 13:
                {
                    char[][] args = new char[2][];
                    // getCmdBack() is cast to char[], so the subclass's back command must be a
                    // char array. It becomes argument 0 of text 25, and argument 1 stays null.
                    args[0] = (char[]) getCmdBack();
                    return buildEntryScreen(state, -10, getTextLine(20, getHintLines(), 0), getHintLines(), 0, 25, args, backState);
                }
            case 21:
                return buildEntryScreen(state, -10, getTextLine(19, getHintLines(), 0), getHintLines(), 0, 23, null, backState);
            case 22:
                return buildEntryScreen(state, -10, getTextLine(21, getHintLines(), 0), getHintLines(), 0, 26, null, backState);
            case 23:
                return buildEntryScreen(state, -10, getTextLine(22, getHintLines(), 0), getHintLines(), 0, 27, null, backState);
            default:
                return null;
        }
    }

    /**
     * Starts a new builder, which finishScreen must later turn into the current screen, after any
     * addOptionRow calls. A target of -3 hides that command by storing null with target -2, while
     * any other target is stored with its command. Loop count, aux, variant, frame state and item
     * are reset so nothing carries over from an earlier screen.
     */
    public final void beginScreen(int id, int type, char[] title, int leftTarget, int rightTarget, Object leftCommand, Object rightCommand) {
        builder = new BitmapFont(false, false, false, false, false, false, false, false, false, false, false, false, false);
        builder.setMode(type);
        char[][] titleRows;
        if (title != null) {
            // Titles go through splitLines without arguments.
            titleRows = splitLines(title, null);
        } else {
            titleRows = null;
        }
        builder.setLabels(titleRows);
        if (leftTarget == -3) {
            builder.setTarget(null, -2);
        } else {
            builder.setTarget(leftCommand, leftTarget);
        }
        if (rightTarget != -3) {
            builder.setSecondaryTarget(rightCommand, rightTarget);
        } else {
            builder.setSecondaryTarget(null, -2);
        }
        builder.setLoopCount(-2);
        builder.setAux(-1);
        builder.setVariant(-1);
        builder.resetFrameState();
        builder.setItem(null);
    }

    /**
     * Replaces "$n" with the n-th argument and breaks the text into lines
     * no wider than maxWidth, splitting at spaces or soft hyphens.
     */
    public static char[][] wrapText(BitmapFont font, char[] text, int maxWidth, char[][] args) {
        // First pass, run only when there are arguments: each "$" followed by a digit below
        // args.length is replaced by that argument. For example, "Score $0" with args {"42"}
        // becomes "Score 42", while "$5" with a single argument is left in the text.
        if (args != null && args.length > 0) {
            boolean afterDollar = false;
            int length = text.length;
            StringBuffer buffer = new StringBuffer();
            int copyStart = 0;
            for (int pos = 0; pos < length; pos++) {
                char c = text[pos];
                if (c != '$') {
                    if (afterDollar && c >= '0' && c <= '9' && c - 48 < args.length) {
                        // count stops one character before the digit, so the "$" marker is dropped
                        // together with the digit.
                        int count = pos - 1 - copyStart;
                        if (text.length != 0) {
                            buffer.append(text, copyStart, count);
                        }
                        char[] arg = args[c - 48];
                        if (arg.length != 0) {
                            buffer.append(arg, 0, arg.length);
                        }
                        afterDollar = false;
                        copyStart = pos + 1;
                    }
                } else {
                    afterDollar = true;
                }
            }
            int rest = length - copyStart;
            if (text.length != 0) {
                buffer.append(text, copyStart, rest);
            }
            // The substituted text replaces the original for the wrapping pass.
            text = new char[buffer.length()];
            if (buffer.length() != 0) {
                buffer.getChars(0, buffer.length(), text, 0);
            }
        }
        int length = text.length;
        Vector lines = new Vector(10);
        // Second pass: characters are copied into buffer except newlines, the soft hyphen and the
        // zero-width break marks. A candidate line is checked at each space, each newline and at
        // the last character. Empty text yields a single empty line.
        if (text.length != 0) {
            int lineStart = 0;
            StringBuffer buffer = new StringBuffer();
            int lastSpace = 0;
            int lastSpaceInBuffer = 0;
            for (int pos = 0; pos < length; pos++) {
                char c = text[pos];
                boolean endLine = false;
                if (c != '\n' && c != '\u0082' && c != '\u200b' && c != '\u00ad' && c != '\u200c') {
                    buffer.append(c);
                }
                // The candidate is measured without its trailing space, so a space at the edge
                // never forces a wrap.
                if (c == ' ' || pos == length - 1 || c == '\n') {
                    int lineLength = buffer.length();
                    if (c == ' ') {
                        lineLength--;
                    }
                    char[] line = new char[lineLength];
                    if (lineLength != 0) {
                        buffer.getChars(0, lineLength, line, 0);
                    }
                    // Too wide: with a remembered space the line is cut there and pos rewinds to
                    // it. For example, with 10 pixels per character and maxWidth 50, "aa bb cc"
                    // remembers the space after "aa bb" (50 pixels wide), overflows at the last
                    // character, and becomes "aa bb" and "cc".
                    if (font.measureChars(line, 0, lineLength) > maxWidth) {
                        // No space on this line: scan back for a soft hyphen, which is replaced by
                        // '-' if the line plus the hyphen fits, or for another break mark at which
                        // the line fits.
                        if (lastSpace == 0) {
                            boolean split = false;
                            int tailLength = 0;
                            for (int back = 0; back < pos - lineStart - lastSpace; back++) {
                                if (text[pos - back] != '\u0082' && text[pos - back] != '\u200b' && text[pos - back] != '\u00ad'
                                        && text[pos - back] != '\u200c') {
                                    tailLength++;
                                } else if (text[pos - back] == '\u00ad') {
                                    char[] hyphen = {'-'};
                                    if (maxWidth - font.measureChars(hyphen, 0, hyphen.length) >= font.measureChars(line, 0, buffer.length() - tailLength)) {
                                        split = true;
                                        buffer.delete(buffer.length() - tailLength, buffer.length());
                                        buffer.append('-');
                                        pos -= back;
                                        break;
                                    }
                                } else if (font.measureChars(line, 0, buffer.length() - tailLength) <= maxWidth) {
                                    buffer.delete(buffer.length() - tailLength, buffer.length());
                                    pos -= back;
                                    split = true;
                                    break;
                                }
                            }
                            // Still no split point: the word is cut at the first width that
                            // overflows.
                            if (!split) {
                                for (int cut = lastSpace; cut < buffer.length() - lastSpaceInBuffer - 1; cut++) {
                                    if (font.measureChars(line, 0, cut) > maxWidth) {
                                        buffer.delete(cut - 1, pos - lineStart + 1);
                                        pos = lineStart + cut - 1;
                                    }
                                }
                            }
                        } else {
                            buffer.delete(lastSpaceInBuffer, buffer.length());
                            pos = lastSpace;
                        }
                        endLine = true;
                    } else if (pos != length - 1 && c != '\n') {
                        lastSpaceInBuffer = buffer.length() - 1;
                        lastSpace = pos;
                    } else {
                        endLine = true;
                    }
                }
                if (endLine) {
                    int lineLength = buffer.length();
                    char[] line = new char[lineLength];
                    if (lineLength != 0) {
                        buffer.getChars(0, lineLength, line, 0);
                    }
                    lastSpace = 0;
                    lastSpaceInBuffer = 0;
                    // The next line starts after pos, which after a cut points at the space or
                    // mark where the line was broken.
                    lineStart = pos + 1;
                    buffer = new StringBuffer();
                    lines.addElement(line);
                }
            }
        } else {
            lines.addElement(text);
        }
        char[][] result = new char[lines.size()][];
        for (int index = 0; index < lines.size(); index++) {
            result[index] = (char[]) lines.elementAt(index);
        }
        return result;
    }

    /**
     * Formats a high score row as rank, text 226, a space, the name, a space, text 225, a space
     * and the score. Names longer than three characters are cut to three and followed by text 163.
     * For example, rank 2, "ABCDE" and 300 give "2" + text 226 + " ABC" + text 163 + " " + text
     * 225 + " 300". An empty name leaves two spaces in a row.
     */
    private char[] formatEntry(int rank, char[] name, int score) {
        StringBuffer sb = new StringBuffer();
        sb.append(rank);
        sb.append(getTextLine(226, textLines, 1));
        sb.append(" ");
        StringBuffer truncated = new StringBuffer();
        if (name.length > 3) {
            truncated.append(name, 0, 3);
            truncated.append(getTextLine(163, getHintLines(), 0));
        } else if (name.length > 0) {
            truncated.append(name, 0, name.length);
        }
        sb.append(truncated.toString().toCharArray());
        sb.append(" ");
        sb.append(getTextLine(225, textLines, 1));
        sb.append(" ");
        sb.append(score);
        return sb.toString().toCharArray();
    }

    /**
     * Saves the extra data into the record store "b".
     *
     * @return true if the record was written.
     */
    public final boolean saveSettingsRecord(int degrade) {
        boolean result = false;
        // A degrade value above 4, or a call before any load method has run, writes nothing and
        // returns false. Failures while serialising or storing also return false.
        if (degrade <= 4 && initialized) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                writeSettings(out);
                out.flush();
                result = writeRecord(buffer.toByteArray(), "b");
            } catch (Exception e) {
            } finally {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            return result;
        }
        return false;
    }

    /**
     * Saves the current state into the record store "a".
     *
     * @return true if the record was written.
     */
    public final boolean saveGameRecord(int degrade) {
        boolean result = false;
        // Same guard as saveSettingsRecord. writeState's bytes replace record "a" completely.
        if (degrade <= 4 && initialized) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                writeState(out);
                out.flush();
                result = writeRecord(buffer.toByteArray(), "a");
            } catch (Exception e) {
            } finally {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            return result;
        }
        return false;
    }

    /**
     * Reads record "a" into readState. A missing record or a read error leaves the current values
     * in place, but initialized is still set so that later saves are allowed.
     */
    public final void loadGameRecord() {
        byte[] data = readRecord("a");
        if (data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            try {
                readState(in);
            } catch (Exception e) {
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        initialized = true;
    }

    /**
     * Reads record "b" into readSettings, with the same handling of missing records and errors as
     * loadGameRecord.
     */
    public final void loadSettingsRecord() {
        byte[] data = readRecord("b");
        if (data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            try {
                readSettings(in);
            } catch (Exception e) {
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        initialized = true;
    }

    /**
     * Returns record 1 of the named store, or null when the store does not exist (it is opened
     * without creating), has no record 1, or fails to close.
     */
    public static byte[] readRecord(String name) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return null;
        }
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
            return null;
        }
        try {
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Deletes and recreates the store so it holds only this record. In a new store addRecord gives
     * id 1, which readRecord reads. If the delete failed and records remain, record 1 is
     * overwritten instead. Any failure, including a failed close, returns false.
     */
    public static boolean writeRecord(byte[] data, String name) {
        RecordStore store;
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            return false;
        }
        try {
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
            return false;
        }
        try {
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads the resource, then creates and realizes a Player for the slot, but only if the index
     * is not negative and the slot is empty. A Player that fails to create or realize is stored as
     * null and the call still returns true. A failed read, or an index past the array, returns
     * false.
     */
    public final boolean loadSound(String path, String contentType, int index) {
        try {
            byte[] data = PetScreen.readResource(path);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            if (isValidIndex(index) && getPlayer(index) == null) {
                Player[] players = this.players;
                Player player;
                try {
                    player = Manager.createPlayer(stream, contentType);
                    player.realize();
                } catch (Exception e) {
                    player = null;
                }
                players[index] = player;
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Key state flags: 1 pressed, 2 released, 4 already seen in a previous frame.
     * With bit 0x8000000 set the live state is checked and marked as released.
     */
    public final boolean isKeyPressed(int key) {
        // A frame check reads frameKeyStates, while a live check first tries the frame state and
        // then liveKeyStates. A slot counts as pressed when bit 1 is set and bit 4 is not, so a
        // held key counts in only one frame. If it is not pressed, the subclass's mapKey
        // alternative is tried with the same live bit.
        boolean live = (key & 0x8000000) != 0;
        // Clearing bit 0x8000000 leaves the key slot index (0 to 22) used by liveKeyStates and
        // frameKeyStates.
        int slot = key & 0xf7ffffff;
        int[] states;
        if (!live) {
            states = this.frameKeyStates;
        } else {
            states = liveKeyStates;
        }
        if (live && isKeyPressed(slot)) {
            return true;
        }
        boolean pressed;
        if ((states[slot] & 1) != 0 && (states[slot] & 4) == 0) {
            pressed = true;
        } else {
            pressed = false;
        }
        if (!pressed) {
            slot = mapKey(slot);
            if (slot != -1) {
                pressed = isKeyPressed(slot | key & 0x8000000);
            }
        }
        // A live hit adds the released bit, so the next snapshot in run clears the slot. After a
        // mapKey fallback the mapped slot is marked.
        if (live && pressed) {
            liveKeyStates[slot] |= 2;
        }
        return pressed;
    }

    /**
     * A key is down when it is pressed or still held from an earlier frame (bit 1 or bit 4),
     * unless its state is 7, meaning pressed, released and already seen. For example, 5 (held
     * since an earlier frame) and 3 (pressed and released within this frame) are down. It falls
     * back to mapKey like isKeyPressed.
     */
    public final boolean isKeyDown(int key) {
        boolean down;
        if (frameKeyStates[key] != 7 && ((frameKeyStates[key] & 4) != 0 || (frameKeyStates[key] & 1) != 0)) {
            down = true;
        } else {
            down = false;
        }
        if (!down) {
            int mapped = mapKey(key);
            if (mapped != -1) {
                return isKeyDown(mapped);
            }
        }
        return down;
    }

    /**
     * State 3 continues exactly as selecting it does in onMenuSelect. On the wait screen 32, the
     * request queue is reset and the failure handler matching requestState is called; request
     * states without a case only reset the queue.
     */
    public final void handleTimeout(int state) {
        switch (state) {
            case 3:
                if (!isDemoMode()) {
                    setState(5);
                    break;
                }
                requestStage(9);
                return;
            case 4:
                break;
            default:
                if (hasOperator()) {
                    switch (state) {
                        case 32:
                            resetRequestQueue();
                            switch (requestState) {
                                case 0:
                                    onHighScoresFailed();
                                    return;
                                case 3:
                                    onRecommendFailed();
                                    return;
                                case 33:
                                    onNicknameLookupFailed(-1);
                                    return;
                                case 35:
                                case 36:
                                    onRegisterFailed(null, -1);
                                    return;
                                case 40:
                                    onRatingFailed();
                                    return;
                                case 52:
                                    onScoreSubmitFailed();
                                    return;
                                default:
                                    return;
                            }
                        default:
                            break;
                    }
                }
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        // '#' starts a typed code, matched against the registered codes
        if (keyCode == KEY_POUND) {
            typedCode = new StringBuffer();
        }
        if (typedCode != null) {
            // Digits are accepted only up to maxCodeLength, while '*' and '#' are always appended,
            // and any other key abandons the code. (char) keyCode gives the digit character
            // because the KEY_NUM constants are the codes of '0' to '9'. For example, '#', '2',
            // '0', '0', '5' builds "#2005", index 0, which toggles the frame-rate line.
            if (typedCode.length() < maxCodeLength && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
                typedCode.append((char) keyCode);
                int index = secretCodes.indexOf(typedCode.toString());
                // The match is handed to the run loop through matchedCodeIndex rather than acted on
                // here on the event thread.
                if (index != -1) {
                    typedCode = null;
                    matchedCodeIndex = index;
                }
            } else {
                typedCode = null;
            }
        }
        // Every key, whether part of a code or not, is recorded as pressed.
        recordKey(keyCode, 1);
    }

    public final BitmapFont finishScreen() {
        if (pendingRows != null) {
            // pendingRows holds pairs: the wrapped rows, then {rowIndex, accentId}. Its size
            // is therefore twice the item count.
            builder.allocate(pendingRows.size() / 2);
            for (int i = 0; i < pendingRows.size(); i += 2) {
                int[] meta = (int[]) pendingRows.elementAt(i + 1);
                builder.setEntry(i / 2, (char[][]) pendingRows.elementAt(i + 0), meta[0]);
                builder.setStat(i / 2, meta[1]);
            }
            pendingRows = null;
        }
        // The finished builder becomes the current screen, and builder is cleared so the next
        // beginScreen starts a fresh one.
        currentScreen = builder;
        builder = null;
        return currentScreen;
    }

    /**
     * Returns the stored array itself unless truncation applies. Names longer than 12 characters
     * become their first 9 characters plus "...", so "ABCDEFGHIJKLMNO" gives "ABCDEFGHI...".
     */
    public final char[] getNickname(boolean truncate) {
        if (this.nickname == null) {
            this.nickname = "".toCharArray();
        }
        char[] result = this.nickname;
        if (truncate && this.nickname.length > 12) {
            result = new char[12];
            System.arraycopy(this.nickname, 0, result, 0, 12);
            System.arraycopy("...".toCharArray(), 0, result, 9, 3);
        }
        return result;
    }

    /**
     * Looks textId up in textTable relative to the start of the group's range in textOffsets. If
     * group 1 starts at 200, id 285 reads textTable[85]. Out-of-range ids, groups missing from the
     * header, and null or empty lines all return a fixed marker text, so the result is never null.
     */
    public final char[] getTextLine(int textId, char[][] textTable, int group) {
        char[] result = null;
        if (group * 2 < textOffsets.length) {
            int relIndex = textId - textOffsets[group * 2 + 0];
            if (relIndex >= 0 && relIndex < textTable.length) {
                result = textTable[relIndex];
                if (result != null && result.length == 0) {
                    result = null;
                }
            }
        }
        if (result == null) {
            return "!MTF!".toCharArray();
        }
        return result;
    }

    /**
     * Pushes a scroll level; each level uses 8 slots of scrollData:
     * position, page size, max position, item size, item count, previous position, mode, page jump.
     */
    public final void pushScrollState(int viewSize, int itemCount, int itemSize, int mode, boolean pageJump) {
        // Levels are capped at 4, so a sixth push overwrites level 4 instead of growing the stack.
        // Example: viewSize 100, itemSize 20 and itemCount 12 give page size 5 and max position 7.
        // An itemSize of 0 sets both to 0.
        int level = Math.min(scrollLevel + 1, 4);
        int base = level * 8;
        scrollLevel = level;
        if (itemSize != 0) {
            short pageSize = (short) (viewSize / itemSize);
            this.scrollData[base + 1] = pageSize;
            this.scrollData[base + 2] = (short) (itemCount - pageSize);
        } else {
            this.scrollData[base + 2] = 0;
            this.scrollData[base + 1] = 0;
        }
        int flagIndex = base + 7;
        this.scrollData[base + 3] = (short) itemSize;
        this.scrollData[base + 4] = (short) itemCount;
        this.scrollData[base + 0] = 0;
        this.scrollData[base + 5] = 0;
        short[] itemData = this.scrollData;
        int flag;
        if (pageJump) {
            flag = 1;
        } else {
            flag = 0;
        }
        itemData[flagIndex] = (short) flag;
        this.scrollData[base + 6] = (short) mode;
    }

    /**
     * Walks the comma-terminated langList counting entries. With "Aa,Bb,", index 1 ends at the
     * final comma and gives "Bb", and index 2 or more gives null.
     */
    public final char[] getLangName(int index) {
        int start = 0;
        int count = 0;
        for (int j = 0; j < langList.length(); j++) {
            if (langList.charAt(j) == ',' || j == langList.length() - 1) {
                if (count == index) {
                    return langList.substring(start, j).toCharArray();
                }
                count++;
                start = j + 1;
            }
        }
        return null;
    }

    /**
     * Property 3 holds the target of each row, indexed by frame. -1 hands the selection to the
     * subclass's onSelect, -4 makes the row inert, and any other value opens that state.
     */
    private void activateSelectedRow() {
        int target = ((int[]) currentScreen.getProperty(3))[currentScreen.getFrameIndex()];
        if (target == -1) {
            onSelect(currentScreen, currentState);
        } else if (target != -4) {
            setState(target);
            return;
        }
    }

    /**
     * Step 2 only resets the countdown to 10. Any other step loads text group 1 and, unless the
     * start state is 55, the background image. It always returns true.
     */
    public final boolean initStep(int step) {
        if (step != 2) {
            textLines = loadTexts(1);
            if (startState != 55) {
                setBackground(PetScreen.loadImage("/pawMotif.png"));
                return true;
            }
        } else {
            timeLeft = 10;
        }
        return true;
    }

    /**
     * Drawn only on pages 55 to 57, centred at the top, and only once pageArrows has been loaded.
     */
    public static void drawTopArrow(Graphics graphics, int state) {
        if ((state == 55 || state == 56 || state == 57) && BitmapFont.pageArrows != null) {
            BitmapFont.pageArrows.drawAnchored(graphics, 0, 0, PetScreen.screenWidth / 2, 1);
        }
    }

    /**
     * Same condition as drawTopArrow, drawn at the bottom edge with the other arrow frame.
     */
    public static void drawBottomArrow(Graphics graphics, int state) {
        if ((state == 55 || state == 56 || state == 57) && BitmapFont.pageArrows != null) {
            BitmapFont.pageArrows.drawAnchored(graphics, 1, PetScreen.screenHeight, PetScreen.screenWidth / 2, 8);
        }
    }

    /**
     * A result of -40 offers registration on state 34. Any other result goes to state 38 and turns
     * online features off.
     */
    public final void onNicknameLookupFailed(int result) {
        if (result == -40) {
            setState(34);
            return;
        }
        setState(38);
        offline = true;
    }

    /**
     * Counts the leading non-null names, stopping at 10. highScoreNames needs at least 10 entries
     * if all of them are filled.
     */
    public final int countHighScores() {
        int total;
        for (total = 0; total < 10 && highScoreNames[total] != null; total++) {}
        return total;
    }

    /**
     * Drops live key state without taking the lock. The loop calls it when pausing and resuming,
     * so keys held across a pause are forgotten.
     */
    public final void clearKeys() {
        for (int i = 0; i < 23; i++) {
            liveKeyStates[i] = 0;
        }
    }

    /**
     * Stops sound at once, then asks the loop to pause. A loop that is already paused (2), or one
     * that is not running, keeps its state.
     */
    public final synchronized void suspend() {
        if (playerLock != null) {
            flushPlayer();
        }
        if (running && runState != 2) {
            runState = 1;
        }
    }

    /**
     * A pending pause request (1) becomes 3, which the loop handles by clearing keys and
     * continuing without waiting. From 0 or 2 it sets 0 and wakes the waiting loop. State 3 is
     * left as it is.
     */
    public final synchronized void resume() {
        if (runState != 1) {
            if (runState != 3) {
                runState = 0;
                notifyAll();
                return;
            }
        } else {
            runState = 3;
        }
    }

    /**
     * Creates and starts the loop thread on the first call while running. Later calls act as
     * resume().
     */
    public final synchronized void start() {
        if (thread == null && running) {
            runState = 0;
            thread = new Thread(this);
            thread.start();
            return;
        }
        resume();
    }

    /**
     * Creates the queue once and sets offline, so online use stays off until a lookup or
     * registration clears the flag.
     */
    public final void ensureRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new BitmapFont(false, false, false, false, false, false, false, false, false, false, false);
        }
        offline = true;
    }

    /**
     * Shuts the queue down and replaces it, dropping any outstanding request. A queue must already
     * exist.
     */
    public final void resetRequestQueue() {
        requestQueue.shutdown();
        requestQueue = new BitmapFont(false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * 40 shorts hold the five scroll levels of 8 slots each, and scrollLevel -1 marks the stack as
     * empty.
     */
    public final void initScreen() {
        currentScreen = new BitmapFont(false, false, false, false, false, false, false, false, false, false, false, false, false);
        scrollLevel = -1;
        scrollData = new short[40];
    }

    public final void initTextInput() {
        digits = "0123456789".toCharArray();
        // keyChars[d] lists what digit slot d cycles through. Slot 2 gives A, B, C, a, b, c, 2 and
        // then A again.
        keyChars = new char[][]{"0_".toCharArray(), "1".toCharArray(), "ABCabc2".toCharArray(), "DEFdef3".toCharArray(),
                "GHIghi4".toCharArray(), "JKLjkl5".toCharArray(), "MNOmno6".toCharArray(), "PQRSpqrs7".toCharArray(),
                "TUVtuv8".toCharArray(), "WXYZwxyz9".toCharArray()};
        inputBuffer = new char[0];
        passwordInput = new char[0];
        maxPasswordInput = 10;
        maxInput = 15;
    }

    /**
     * Keeps the typed name as the nickname, saves both records, shows the server text on state 39
     * and turns online features on.
     */
    public final void onRegistered(String status) {
        nickname = inputBuffer;
        saveSettingsRecord(-1);
        saveGameRecord(-1);
        statusText = status.toCharArray();
        setState(39);
        offline = false;
    }

    /**
     * Stores the name returned by the lookup, saves both records, and asks for confirmation on
     * state 33.
     */
    public final void onNicknameFound(String name) {
        nickname = name.toCharArray();
        saveSettingsRecord(-1);
        saveGameRecord(-1);
        setState(33);
    }

    /**
     * firstChoice is true for row 0 of state 20 and is passed on through PetScreen.resumed.
     * Settings are always saved; the game record only while offline is false. Then the screen is
     * shut down and the app destroyed.
     */
    public final void exitGame(boolean firstChoice) {
        PetScreen.resumed = firstChoice;
        saveSettingsRecord(-1);
        if (!offline) {
            saveGameRecord(-1);
        }
        BaseMidlet.getScreen().shutdown();
        BaseMidlet.getInstance().destroyApp(true);
    }

    /**
     * Asks the platform to open the URL and then destroys the app. If platformRequest throws, the
     * exception is ignored and the app keeps running.
     */
    public static void openUrl(String url) {
        try {
            (BaseMidlet.getInstance()).platformRequest(url);
            BaseMidlet.getInstance().destroyApp(true);
        } catch (Exception e) {
        }
    }

    /**
     * Clears running and wakes a paused loop so it can see the change. The thread is joined unless
     * stop is called from the loop thread itself, where the join would never return.
     */
    public final void stop() {
        running = false;
        resume();
        if (Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops and rewinds the current player. currentPlayer keeps its value.
     */
    public final void flushPlayer() {
        if (playerLock != null) {
            synchronized (playerLock) {
                if (currentPlayer != -1) {
                    stopPlayer(currentPlayer);
                }
            }
        }
    }

    /**
     * Redraws after input changes. In game state 5 with a play state only the soft keys are
     * updated; otherwise the current state is rebuilt through setState, which also resets its
     * delay and timeout counters.
     */
    public final void refreshScreen() {
        if (PetScreen.gameState == 5 && PetScreen.playState != null) {
            PetScreen.playState.updateSoftKeys();
            return;
        }
        setState(currentState);
    }

    public final void onScoreSubmitFailed() {
        setState(53);
    }

    public final void onRatingFailed() {
        setState(42);
    }

    public final void onRecommendFailed() {
        setState(48);
    }

    /**
     * True when no level is pushed or when position ≥ count − page size. With 12 items and a page
     * of 5, that is from position 7 on.
     */
    public final boolean isScrolledToEnd() {
        if (scrollLevel != -1) {
            int base = scrollLevel * 8;
            if (scrollData[base + 0] < scrollData[base + 4] - scrollData[base + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the last password digit and redraws. Returns false when the password is already
     * empty.
     */
    public final boolean deletePasswordChar() {
        if (passwordInput.length != 0) {
            char[] shorter = new char[passwordInput.length - 1];
            System.arraycopy(passwordInput, 0, shorter, 0, passwordInput.length - 1);
            passwordInput = shorter;
            refreshScreen();
            return true;
        }
        return false;
    }

    /**
     * Removes the last name character and redraws. lastKeyIndex is set to -1, so the next digit
     * press starts a new character instead of cycling the removed one.
     */
    public final boolean deleteInputChar() {
        if (inputBuffer.length != 0) {
            char[] shorter = new char[inputBuffer.length - 1];
            System.arraycopy(inputBuffer, 0, shorter, 0, inputBuffer.length - 1);
            inputBuffer = shorter;
            refreshScreen();
            tapCount = 0;
            lastKeyIndex = -1;
            return true;
        }
        return false;
    }

    public final boolean isOnline() {
        if (hasOperator() && !offline) {
            return true;
        }
        return false;
    }

    public final boolean hasOperator() {
        // Demo mode turns online features off even when the operator property is present.
        if ((BaseMidlet.getInstance()).getAppProperty("OPERATORCOMMUNITY") != null && !isDemoMode()) {
            return true;
        }
        return false;
    }

    public static boolean hasCatalogUrl() {
        if ((BaseMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL") != null) {
            return true;
        }
        return false;
    }

    public static boolean isDemoMode() {
        if ((BaseMidlet.getInstance()).getAppProperty("UNITYDEMOMODE") == null) {
            return false;
        }
        return true;
    }

    public static boolean isMultiLanguage() {
        if (langCount <= 1) {
            return false;
        }
        return true;
    }

    /**
     * Also true while a character is still being cycled, so the builders show no cursor during
     * that time.
     */
    public final boolean isInputFull() {
        if (!multiTapActive && inputBuffer.length < maxInput) {
            return false;
        }
        return true;
    }

    /**
     * With no operator code, or with IPC, the answer depends on having several languages. Any
     * other operator code hides the language choice.
     */
    public final boolean isLanguageSelectable() {
        String code = getOperatorCode();
        if (code != null && !code.equals("IPC")) {
            return false;
        }
        return isMultiLanguage();
    }

    /**
     * Disabling sound stops the current player at once. Enabling it starts nothing by itself.
     */
    public final void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
        if (!enabled) {
            flushPlayer();
        }
    }

    public final void selectLanguage(int index) {
        this.langIndex = index;
        if (index != -1) {
            // Each entry in textPaths is "/text_xx.utf8", textPathLength (13) characters long,
            // so the two language characters sit at offset 6 of the entry. For index 1 that is
            // characters 19 to 21.
            String lang = textPaths.substring(index * textPathLength + "/text_".length(), index * textPathLength + "/text_".length() + 2);
            BitmapFont.setMidlet(BaseMidlet.getInstance(), lang);
        }
    }

    /**
     * Sends an unconfirmed score again through submitScoreQuietly before the rating, high score
     * and recommendation requests.
     */
    private void resendPendingScore() {
        if (pendingScore != -1) {
            requestQueue.submitScoreQuietly(pendingScore, "", selfRef);
        }
    }

    public final boolean hasPlayer(int index) {
        if (players[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks only that the index is not negative.
     */
    private static boolean isValidIndex(int index) {
        if (index >= 0) {
            return true;
        }
        return false;
    }

    public final char[][] loadTexts(int textGroup) {
        // With one language the single file "/text_.utf8" is read.
        if (!isMultiLanguage()) {
            return readTextBlock("/text_.utf8", textGroup);
        }
        int currentLang;
        if (langIndex == -1) {
            currentLang = 0;
        } else {
            currentLang = langIndex;
        }
        // For language 1 this reads characters 13 to 26 of textPaths, which is the whole
        // second "/text_xx.utf8" entry.
        char[][] result = readTextBlock(textPaths.substring(currentLang * textPathLength, currentLang * textPathLength + textPathLength), textGroup);
        return result;
    }

    /**
     * An empty list shows state 46. Otherwise the list is kept for state 47.
     */
    public final void showRecommendList(Vector items) {
        if (items.isEmpty()) {
            setState(46);
            return;
        }
        GameScreen.recommendList = items;
        setState(47);
    }

    /**
     * Stores the table and shows the state that was waiting for it, taken from requestState.
     */
    public final void showHighScores(BitmapFont ui) {
        this.highScoreTable = ui;
        setState(requestState);
    }

    public final void drawCurrent(Graphics g) {
        drawUi(g, currentScreen, currentState);
    }

    /**
     * Moves from the name field (35) to the password field (36), but only for the three operators
     * that have both fields.
     */
    public final void nextField() {
        if (currentState == 35 && (getOperatorCode().equals("CNG") || getOperatorCode().equals("SPR") || getOperatorCode().equals("NXT"))) {
            setState(36);
        }
    }

    /**
     * Moves from the password field (36) back to the name field (35) for the same three operators.
     */
    public final void previousField() {
        if (currentState == 36 && (getOperatorCode().equals("CNG") || getOperatorCode().equals("SPR") || getOperatorCode().equals("NXT"))) {
            setState(35);
        }
    }

    /**
     * State 3 flips the blink and rebuilds. State 1 counts down and rebuilds until timeLeft falls
     * below 0; starting from 10, the eleventh call ends it. Rebuilding goes through buildScreen
     * directly, so the commands cached by setState are kept.
     */
    public final void handleDelay(int state) {
        if (state != 3) {
            if (state == 1) {
                timeLeft--;
                if (timeLeft >= 0) {
                    buildScreen(state, -1);
                    return;
                }
                // Once the countdown ends, settings are saved, showing state 19 on failure. The
                // flow then returns to the game, confirms a known nickname on 33, or looks the
                // nickname up.
                if (!saveSettingsRecord(-1)) {
                    setState(19);
                    return;
                }
                if (!hasOperator()) {
                    returnToGame();
                    return;
                }
                if (getNickname(false) != null && getNickname(false).length != 0) {
                    setState(33);
                    return;
                }
                // The wait screen is shown first, so requestState is 33 before the request is sent
                // and a timeout reaches onNicknameLookupFailed. Its select command goes to 38.
                showWaitScreen(33, 38);
                requestQueue.requestNickname(selfRef);
            }
            return;
        }
        blinkOn = !blinkOn;
        buildScreen(state, -1);
    }

    /**
     * Runs under paintLock, so renderFrame cannot change the frame while it is drawn. Each overlay
     * line is drawn in black on a white box the width of its text at x 0, one line height below
     * the previous, with the clip set to 128 by 128.
     */
    public final void paint(Graphics g) {
        synchronized (paintLock) {
            drawScreen(g);
            if ((infoLines[0] != null || infoLines[2] != null) && infoFont != null) {
                g.setClip(0, 0, 128, 128);
                int lineHeight = infoFont.getSpeedX() + 1;
                int y = 0;
                for (int i = 0; i < 3; i++) {
                    char[] line = infoLines[i];
                    if (line != null) {
                        int width = infoFont.measureChars(line, 0, line.length);
                        g.setColor(16777215);
                        g.fillRect(0, y, width, lineHeight);
                        g.setColor(0);
                        g.drawChars(line, 0, line.length, 0, y, Graphics.TOP | Graphics.LEFT);
                    }
                    y += lineHeight;
                }
            }
        }
    }

    /**
     * Maps a key code to its slot: digits to 0–9, '*' to 10, '#' to 11, and the listed negative
     * device codes to 14–22. Other codes are ignored. A press overwrites the slot with 1, dropping
     * old released and seen bits, while a release adds bit 2, so a press and release within one
     * frame leaves 3.
     */
    private void recordKey(int code, int flags) {
        int slot;
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            slot = code - KEY_NUM0;
        } else {
            switch (code) {
                case -11:
                    slot = 20;
                    break;
                case -8:
                    slot = 19;
                    break;
                case -7:
                    slot = 22;
                    break;
                case -6:
                    slot = 21;
                    break;
                case -5:
                    slot = 14;
                    break;
                case -4:
                    slot = 18;
                    break;
                case -3:
                    slot = 17;
                    break;
                case -2:
                    slot = 16;
                    break;
                case -1:
                    slot = 15;
                    break;
                case KEY_POUND:
                    slot = 11;
                    break;
                case KEY_STAR:
                    slot = 10;
                    break;
                default:
                    slot = -1;
                    break;
            }
        }
        synchronized (keyStateLock) {
            if (slot != -1) {
                if (flags == 1) {
                    liveKeyStates[slot] = flags;
                } else {
                    liveKeyStates[slot] |= flags;
                }
            }
        }
    }

    /**
     * True when no level is pushed or the top level's position is 0.
     */
    public final boolean isScrolledToTop() {
        if (scrollLevel != -1 && scrollData[scrollLevel * 8 + 0] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Needs a pushed level; with scrollLevel -1 the index would be negative.
     */
    public final int getPageSize() {
        return scrollData[scrollLevel * 8 + 1];
    }

    /**
     * Never goes below 0, so once a level has been pushed the stack is never reported empty again.
     */
    public final void popScrollState() {
        scrollLevel = Math.max(scrollLevel - 1, 0);
    }

    /**
     * Replaces both key arrays and the lock. run calls it again when the thread starts, which
     * drops keys recorded before then.
     */
    public final void allocateKeyStates() {
        liveKeyStates = new int[23];
        frameKeyStates = new int[23];
        keyStateLock = new Object();
    }

    /**
     * One link of a chain of constructors that differ only in argument count and do not read their
     * arguments. This link sets the -1 sentinels, registers the two overlay codes and sets
     * running.
     */
    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false, false);
        matchedCodeIndex = -1;
        pendingScore = -1;
        queuedScore = -1;
        lastKeyIndex = -1;
        maxCodeLength = 0;
        secretCodes = new Vector();
        paintLock = new Object();
        infoLines = new char[3][];
        allocateKeyStates();
        // Registered first, so these codes get indexes 0 and 1, which the loop treats as the
        // overlay toggles.
        addSecretCode("#2005");
        addSecretCode("#2006");
        running = true;
    }

    /**
     * Must run before sound is used, since startPlayer and stopPlayer synchronize on playerLock
     * and read players.
     */
    public final void allocatePlayers(int count) {
        players = new Player[count];
        currentPlayer = -1;
        playerPriority = 0;
        playerLock = new Object();
    }

    public final void onRatingSent() {
        setState(41);
    }

    public final void onHighScoresFailed() {
        setState(43);
    }

    public final void startTraining() {
        setOverlay(7);
    }

    /**
     * Requests stage 5 and shows state 5.
     */
    public final void returnToGame() {
        requestStage(5);
        setState(5);
    }

    /**
     * The chain runs through 1, 2, 3, 15, 16, 18, 17, 6, 4, 5, 7, 8, 12, 10, 11, 9, 13 and 14
     * arguments. Bodies execute innermost first, so the canvas exists before runState, the fields
     * of the 5-argument link, selfRef and the empty language strings are set, and startState is
     * set last.
     */
    public GameScreen() {
        this(false);
        startState = 5;
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13) {
        // super(false) keeps key events delivered to keyPressed and keyReleased, which the key
        // handling depends on. The canvas is switched to full screen.
        super(false);
        setFullScreenMode(true);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
            boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1) {
        this(false, false, false);
    }

    public GameScreen(boolean flag0) {
        this(false, false);
    }

    public final void keyReleased(int keyCode) {
        recordKey(keyCode, 2);
    }

    /**
     * Synchronized with the pause handshake. It resets both timers so the new screen's delay and
     * timeout start from 0, has the subclass build the screen for the state, and caches the
     * screen's commands from properties 4 and 5 for handleInput.
     */
    public final synchronized void setState(int state) {
        int previous = this.currentState;
        this.currentState = state;
        delayTicks = 0L;
        timeoutTicks = 0L;
        currentScreen = buildScreenState(state, previous);
        leftAction = currentScreen.getProperty(4);
        rightAction = currentScreen.getProperty(5);
    }

    /**
     * Resets the current screen object in place instead of building a new one, and drops rows left
     * pending from an unfinished build.
     */
    public final void clearScreen() {
        pendingRows = null;
        currentState = 0;
        currentScreen.setMode(-1);
        currentScreen.setLabels(null);
        currentScreen.setTarget(null, -3);
        currentScreen.setSecondaryTarget(null, -3);
        currentScreen.setAux(-1);
        currentScreen.setVariant(-1);
        currentScreen.resetFrameState();
    }

    /**
     * Also drops the loaded texts, which resetScreen keeps.
     */
    public final void unloadScreen() {
        textLines = null;
        setBackground(null);
        clearScreen();
    }

    public final void resetScreen() {
        clearScreen();
        setBackground(null);
    }

    public final void clearPendingScore() {
        pendingScore = -1;
    }

    /**
     * Platform visibility callbacks pause and resume the loop.
     */
    public final void hideNotify() {
        suspend();
    }

    public final void showNotify() {
        resume();
    }

    public final void onDestroy() {
        shutdown();
    }

    public final void suspendGame() {
        PetScreen.setSuspended(true);
    }

    /**
     * Returns null when the operator property is absent.
     */
    public static String getOperatorCode() {
        return (BaseMidlet.getInstance()).getAppProperty("OPERATORCOMMUNITY");
    }

    private Player getPlayer(int index) {
        return players[index];
    }

    /**
     * Position times item size; for example, position 3 with 20-pixel items gives 60.
     */
    public final int getScrollPixels() {
        int base = scrollLevel * 8;
        return scrollData[base + 0] * scrollData[base + 3];
    }

    public final int getScrollPosition() {
        int index = scrollLevel * 8 + 0;
        return scrollData[index];
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false, false, false, false, false);
        runState = 0;
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
            boolean flag14) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        selfRef = this;
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        langList = "";
        textPaths = "";
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
            boolean flag14, boolean flag15, boolean flag16, boolean flag17) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
            boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
    }

    public final void showWaitScreen(int requestState, int cancelState) {
        // State 32 is the waiting screen. cancelState is where its select key returns, and -1 hides
        // that key.
        this.requestState = requestState;
        this.cancelState = cancelState;
        setState(32);
    }

    public final void sizeChanged(int w, int h) {
    }

    /**
     * A code longer than any registered so far raises maxCodeLength.
     */
    public final void addSecretCode(String code) {
        secretCodes.addElement(code);
        maxCodeLength = Math.max(code.length(), maxCodeLength);
    }

    /**
     * Single-text screen with no left command (target -1) and a cancel command that returns to
     * backState. args fill the $n markers of the text.
     */
    public final BitmapFont buildEntryScreen(int state, int mode, char[] title, char[][] textTable, int group, int textId, char[][] args, int backState) {
        beginScreen(state, mode, title, -1, backState, null, getCmdCancel());
        addOptionRow(state, 0, getTextLine(textId, textTable, group), args, -1);
        return finishScreen();
    }

    /**
     * Draws the game from paint, under paintLock and before the overlay.
     */
    public abstract void drawScreen(Graphics g);

    /**
     * Writes the payload of record "a", which readState must read back in the same layout.
     */
    public abstract void writeState(DataOutputStream out);

    /**
     * Writes the payload of record "b", which readSettings must read back in the same layout.
     */
    public abstract void writeSettings(DataOutputStream out);

    /**
     * Called by activateSelectedRow for a row whose target is -1.
     */
    public abstract void onSelect(BitmapFont screen, int state);

    public abstract void readSettings(DataInputStream in);

    public abstract void readState(DataInputStream in);

    /**
     * Turns a title or row text and its $n arguments into display lines.
     */
    public abstract char[][] splitLines(char[] text, char[][] args);

    public abstract void setBackground(Image image);

    public abstract void drawLabels(Graphics graphics, char[] left, char[] right);

    /**
     * Called by drawCurrent with the current screen and state.
     */
    public abstract void drawUi(Graphics graphics, BitmapFont ui, int state);

    public abstract void setInputText(char[] text);

    public abstract String getAppVersion();

    public abstract String getTitle();

    public abstract String getAppVendor();

    /**
     * Target frame time in milliseconds. The loop passes it to renderFrame and waits until it has
     * elapsed.
     */
    public abstract int getFrameDelay();

    public abstract int closeInGameMenu();

    public abstract void requestStage(int requestedStage);

    public abstract void setOverlay(int overlay);

    /**
     * Called by handleInput when the current screen's timeout elapses.
     */
    public abstract void onTimeoutElapsed(int state);

    /**
     * Called by handleInput when the current screen's delay elapses.
     */
    public abstract void onDelayElapsed(int state);

    public abstract void renderFrame(int delta);

    /**
     * Chooses the screen for a state; setState calls it with the state being left.
     */
    public abstract BitmapFont buildScreenState(int state, int previousState);

    /**
     * Command objects are compared by identity in the command handlers, so each of these getters
     * must return the same object every time.
     */
    public abstract Object getCmdSelect();

    public abstract Object getCmdOk();

    public abstract Object getCmdBack();

    public abstract Object getCmdCancel();

    public abstract Object getCmdNext();

    public abstract Object getCmdConfirm();

    public abstract Object getCmdAccept();

    public abstract Object getCmdClear();

    public abstract Object getCmdExit();

    /**
     * Called by the loop when it pauses and when it resumes.
     */
    public abstract void clearState();

    public abstract void shutdown();

    /**
     * Text table for group 0, passed to getTextLine by most builders.
     */
    public abstract char[][] getHintLines();

    public final void submitScore(int score) {
        // Only one request is outstanding at a time. A second id is queued and the pending request
        // is sent again; onScoreSubmitted later sends the queued one.
        if (this.pendingScore == -1) {
            this.pendingScore = score;
            requestQueue.submitScore(score, "", null, selfRef);
            return;
        }
        queuedScore = score;
        requestQueue.submitScore(this.pendingScore, "", null, selfRef);
    }

    /**
     * Either finishes, when nothing is queued, by clearing pendingScore, storing the reply and
     * showing state 54, or sends the queued score. For example, submits of 100 and then 200 send
     * 100 twice, send 200 once 100 is confirmed, and show 54 after 200 is confirmed.
     */
    public final void onScoreSubmitted(String text) {
        if (queuedScore == -1) {
            pendingScore = -1;
            statusText = null;
            if (text != null) {
                statusText = text.toCharArray();
            } else {
                statusText = null;
            }
            setState(54);
            return;
        }
        pendingScore = queuedScore;
        queuedScore = -1;
        requestQueue.submitScore(pendingScore, "", null, selfRef);
    }

    /**
     * Stores the code and text for state 37, where the code decides between the fixed text and
     * statusText.
     */
    public final void onRegisterFailed(String text, int result) {
        this.registerResult = result;
        if (text != null) {
            statusText = text.toCharArray();
        } else {
            statusText = null;
        }
        setState(37);
    }

    /**
     * Without an operator the score goes into the local table under the given name, or "DEFAULT"
     * if it is empty, and the game record is saved only when the score ranked and offline is
     * false. With an operator only lastScore is kept, for submission from state 52.
     */
    public final void recordScore(char[] name, int score) {
        if (!hasOperator()) {
            if (name == null || name.length == 0) {
                name = "DEFAULT".toCharArray();
            }
            lastRank = insertHighScore(name, score);
            this.lastScore = score;
            if (lastRank != -1 && !offline) {
                saveGameRecord(-1);
            }
            return;
        }
        this.lastScore = score;
    }

    /**
     * Inserts at the first position whose score is strictly lower, shifting the rest down and
     * dropping the last entry. For example, {500, 300, 100} with 300 becomes {500, 300, 300} with
     * rank 3, because a tie keeps the older entry ahead. Returns -1 when the score beats none.
     */
    public final int insertHighScore(char[] name, int score) {
        for (int index = 0; index < highScores.length; index++) {
            if (score > highScores[index]) {
                System.arraycopy(highScoreNames, index, highScoreNames, index + 1, highScoreNames.length - index - 1);
                System.arraycopy(highScores, index, highScores, index + 1, highScores.length - index - 1);
                highScoreNames[index] = name;
                highScores[index] = score;
                return index + 1;
            }
        }
        return -1;
    }

    /**
     * Row ids are the 1-based ranks, and there is one row per counted name.
     */
    public final BitmapFont buildHighScoreScreen(int state, Object leftCommand, int leftTarget, Object rightCommand, int rightTarget) {
        beginScreen(state, -8, getTextLine(281, textLines, 1), leftTarget, rightTarget, leftCommand, rightCommand);
        int scoreCount = countHighScores();
        for (int i = 0; i < scoreCount; i++) {
            addOptionRow(state, i + 1, formatEntry(i + 1, highScoreNames[i], highScores[i]), null, -1);
        }
        return finishScreen();
    }

    /**
     * Wraps the text with its arguments through splitLines and queues it with its id and target
     * for finishScreen. beginScreen must have been called first.
     */
    public final void addOptionRow(int id, int rowIndex, char[] text, char[][] args, int target) {
        char[][] rows = splitLines(text, args);
        if (pendingRows == null) {
            pendingRows = new Vector(2);
        }
        pendingRows.addElement(rows);
        pendingRows.addElement(new int[]{rowIndex, target});
    }

    /**
     * Starts the given player unless a player of higher or equal priority is still playing.
     */
    public final void startPlayer(int index, int priority) {
        synchronized (playerLock) {
            if (soundEnabled && isValidIndex(index)) {
                boolean shouldStart = true;
                if (currentPlayer != -1) {
                    Player currentPlayerObject = getPlayer(currentPlayer);
                    // If the current player is started at priority 2, a request at priority 2 or
                    // lower is dropped, while priority 3 starts the new player after releasing the
                    // old one when it is a different slot. A current player that is not playing
                    // never blocks.
                    if (currentPlayerObject.getState() == Player.STARTED && priority <= playerPriority) {
                        shouldStart = false;
                    } else if (currentPlayer != index) {
                        try {
                            // A different player is deallocated before the new one starts.
                            currentPlayerObject.deallocate();
                        } catch (Exception e) {
                        }
                    }
                }
                if (shouldStart) {
                    try {
                        getPlayer(index).start();
                        currentPlayer = index;
                        playerPriority = priority;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public final void stopPlayer(int index) {
        synchronized (playerLock) {
            if (isValidIndex(index)) {
                Player player = getPlayer(index);
                try {
                    // After stopping, the player is rewound so the next start plays from the
                    // beginning. The nested lock on the same object is simply re-entered.
                    player.stop();
                    if (true) {
                        synchronized (playerLock) {
                            if (isValidIndex(index)) {
                                Player playerObject = getPlayer(index);
                                try {
                                    playerObject.setMediaTime(0L);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads one group of texts from a text file.
     *
     * @return an array of lines or null.
     */
    public final char[][] readTextBlock(String path, int textGroup) {
        char[][] result = null;
        try {
            DataInputStream in = PetScreen.openResource(path);
            try {
                textOffsets = new int[in.readShort() * 2];
                for (int i = 0; i < textOffsets.length; i++) {
                    textOffsets[i] = in.readInt();
                }
                int start = textOffsets[textGroup * 2];
                int end = textOffsets[textGroup * 2 + 1];
                result = new char[end - start][];
                int index = 0;
                // reads until the end of the stream
                for (int i = 0; true; i++) {
                    // readUTF throws at the end of the stream rather than returning null. The
                    // outer catch ends the loop, and the array filled so far is returned.
                    String line = in.readUTF();
                    if (line == null) {
                        break;
                    } else if (i >= start && i < end) {
                        result[index++] = line.toCharArray();
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Loads the language list from langs.utf8.
     */
    public final void loadLanguages() {
        try {
            DataInputStream in = PetScreen.openResource("/langs.utf8");
            try {
                // count includes both names and codes, so 4 strings mean 2 languages.
                int count = in.readShort();
                boolean nextIsCode = false;
                // Entries alternate: first a display name, which is appended to langList, then the
                // code used to build the path in textPaths.
                for (int i = 0; i < count; i++) {
                    String str = in.readUTF();
                    if (nextIsCode) {
                        textPaths = new StringBuffer().append(textPaths).append("/text_").append(str).append(".utf8").toString();
                        nextIsCode = false;
                    } else {
                        langList = new StringBuffer().append(langList).append(str).append(',').toString();
                        langCount++;
                        nextIsCode = true;
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, even part way through the file, leaves a single language.
            langCount = 1;
        }
    }

    public final void run() {
        int frameCount = 0;
        // Fresh key arrays for this thread. Keys recorded before the loop started are dropped.
        allocateKeyStates();
        lastFrameTime = System.currentTimeMillis();
        long statsTimer = System.currentTimeMillis();
        while (running) {
            if (matchedCodeIndex != -1) {
                // Index 0 toggles the frame-rate line, 1 toggles the two memory lines, and any
                // other match is passed to onSecretCode.
                if (matchedCodeIndex != 0) {
                    if (matchedCodeIndex == 1) {
                        char[] value;
                        if (infoLines[2] == null) {
                            value = "N/A".toCharArray();
                        } else {
                            value = null;
                        }
                        infoLines[1] = value;
                        infoLines[2] = value;
                    } else {
                        onSecretCode((String) secretCodes.elementAt(matchedCodeIndex));
                    }
                } else {
                    char[] value;
                    if (infoLines[0] != null) {
                        value = null;
                    } else {
                        value = "N/A".toCharArray();
                    }
                    infoLines[0] = value;
                }
                matchedCodeIndex = -1;
            }
            synchronized (keyStateLock) {
                // The snapshot is taken under keyStateLock so that key events arriving during the
                // copy are not lost.
                System.arraycopy(liveKeyStates, 0, frameKeyStates, 0, 23);
                for (int slot = 0; slot < 23; slot++) {
                    // States 3 and 7 (released) are cleared once copied. Any other non-zero state
                    // gains bit 4, so a held key counts as pressed in one frame only.
                    if (liveKeyStates[slot] != 7 && liveKeyStates[slot] != 3) {
                        if (liveKeyStates[slot] != 0) {
                            liveKeyStates[slot] |= 4;
                        }
                    } else {
                        liveKeyStates[slot] = 0;
                    }
                }
            }
            synchronized (paintLock) {
                // renderFrame runs under paintLock, so paint waits until the frame update is
                // complete.
                renderFrame(getFrameDelay());
            }
            frameCount++;
            repaint();
            // serviceRepaints makes the paint finish before the pause check and the frame wait.
            serviceRepaints();
            frameCounter++;
            boolean sync;
            synchronized (this) {
                // A pause request clears keys and state, marks the loop paused and waits until
                // resume or stop calls notifyAll. A resume that arrived first (3) clears the same
                // things and carries on.
                if (runState == 1) {
                    clearKeys();
                    clearState();
                    runState = 2;
                    try {
                        wait();
                    } catch (Exception e) {
                    }
                } else if (runState == 3) {
                    clearKeys();
                    clearState();
                    runState = 0;
                }
                sync = true;
            }
            while (true) {
                long now = System.currentTimeMillis();
                long elapsed = now - lastFrameTime;
                int remaining = (int) (getFrameDelay() - elapsed);
                // sync forces a sleep of at least 1 ms in every frame, even after an overrun. For
                // example, with a delay of 50 and 20 ms elapsed, the loop sleeps 30 ms, then finds
                // nothing remaining and sets lastFrameTime.
                if (sync) {
                    sync = false;
                    remaining = Math.max(1, remaining);
                }
                if (remaining <= 0) {
                    lastFrameTime = now;
                    char[][] lines = infoLines;
                    if (now - statsTimer > 1000) {
                        if (lines[0] != null) {
                            lines[0] = Integer.toString(frameCount).toCharArray();
                        }
                        statsTimer = now;
                        frameCount = 0;
                    }
                    if (lines[2] != null) {
                        lines[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        lines[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(remaining);
                } catch (Exception e) {
                }
            }
        }
        // After stop, both records are saved and the platform is told the MIDlet is destroyed.
        saveGameRecord(-1);
        saveSettingsRecord(-1);
        if (BaseMidlet.getInstance() != null) {
            (BaseMidlet.getInstance()).notifyDestroyed();
        }
    }

    /**
     * Runs once per frame with the elapsed milliseconds. It moves the scroll position, feeds text,
     * password or focus keys, switches pages, activates rows or fires commands, and finally checks
     * the delay and timeout. Scrolling is skipped on screens built with type -2 and while no level
     * is pushed.
     */
    public final void handleInput(int delta) {
        if (currentScreen.getSpeed() != -2 && scrollLevel != -1) {
            int base = scrollLevel * 8;
            boolean horizontal;
            if (scrollData[base + 6] != 1) {
                horizontal = false;
            } else {
                horizontal = true;
            }
            short position = scrollData[base + 0];
            short maxPosition = scrollData[base + 2];
            short previous = scrollData[base + 5];
            short count = scrollData[base + 4];
            short pageSize = scrollData[base + 1];
            boolean pageJump;
            if (scrollData[base + 7] != 1) {
                pageJump = false;
            } else {
                pageJump = true;
            }
            int forwardKey;
            if (horizontal) {
                forwardKey = 18;
            } else {
                forwardKey = 16;
            }
            // The forward key moves one step, up to the max position, and the back key one step
            // down to 0. Slot 14 with page jump moves a page, capped at count − 1; with count 12
            // and page 5, position 3 goes to 8, and from 8 it stays. previous keeps the position
            // before the key.
            if (!isKeyPressed(forwardKey)) {
                int backKey;
                if (horizontal) {
                    backKey = 17;
                } else {
                    backKey = 15;
                }
                if (!isKeyPressed(backKey)) {
                    if (pageJump && isKeyPressed(14)) {
                        if (position < count - pageSize) {
                            previous = position;
                            position = (short) Math.min(position + pageSize, count - 1);
                        } else {
                            previous = position;
                        }
                    }
                } else {
                    previous = position;
                    position = (short) Math.max(position - 1, 0);
                }
            } else if (position < maxPosition) {
                previous = position;
                position = (short) Math.min(position + 1, maxPosition);
            } else {
                previous = position;
            }
            scrollData[base + 5] = previous;
            scrollData[base + 0] = position;
        }
        // Screens built with type -4 (name entry) get multi-tap text input, and type -5 (password)
        // gets digit entry. Other screens move the focus with slots 16 and 15.
        if (currentScreen.getSpeed() != -4) {
            if (currentScreen.getSpeed() != -5) {
                if (currentScreen.getSpeed() != -4 && currentScreen.getSpeed() != -5 && isKeyPressed(16)) {
                    currentScreen.nextFrame();
                } else if (currentScreen.getSpeed() != -4 && currentScreen.getSpeed() != -5 && isKeyPressed(15)) {
                    currentScreen.previousFrame();
                }
            } else if (!isKeyPressed(15)) {
                if (!isKeyPressed(16)) {
                    if (!isKeyPressed(17)) {
                        for (int digit = 0; digit < digits.length; digit++) {
                            if (isKeyPressed(0 + digit)) {
                                char c = digits[digit];
                                if (passwordInput.length < maxPasswordInput) {
                                    char[] longer = new char[passwordInput.length + 1];
                                    System.arraycopy(passwordInput, 0, longer, 0, passwordInput.length);
                                    longer[passwordInput.length] = c;
                                    passwordInput = longer;
                                }
                                refreshScreen();
                            }
                        }
                    } else {
                        deletePasswordChar();
                    }
                } else {
                    nextField();
                }
            } else {
                previousField();
            }
        } else {
            handleTextInput(delta);
        }
        if (currentScreen.getSpeed() != -4 && currentScreen.getSpeed() != -5 && (isKeyPressed(17) || isKeyPressed(4))) {
            // state is read before setState, so one press moves exactly one page: 55 to 56 to 57
            // and back to 55 on slots 17 or 4, and the reverse on 18 or 6.
            int state = this.currentState;
            if (state == 55) {
                setState(56);
            }
            if (state == 56) {
                setState(57);
            }
            if (state == 57) {
                setState(55);
            }
        } else if (currentScreen.getSpeed() != -4 && currentScreen.getSpeed() != -5 && (isKeyPressed(18) || isKeyPressed(6))) {
            int state = this.currentState;
            if (state == 55) {
                setState(57);
            }
            if (state == 57) {
                setState(56);
            }
            if (state == 56) {
                setState(55);
            }
        }
        // Slot 14 activates the focused row except on state 41. Otherwise slot 21 fires the left
        // command and slot 22 the right one: target -2 activates the focused row, -1 goes to
        // onChoice, and any other value opens that state.
        if (isKeyPressed(14) && this.currentState != 41) {
            activateSelectedRow();
        } else if (!isKeyPressed(21)) {
            if (isKeyPressed(22)) {
                Object action = this.rightAction;
                if (action != null) {
                    int target = currentScreen.findTarget(action);
                    if (target != -2) {
                        if (target != -1) {
                            setState(target);
                        } else {
                            onChoice(currentScreen, this.currentState, action);
                        }
                    } else {
                        activateSelectedRow();
                    }
                }
            }
        } else {
            Object action = this.leftAction;
            if (action != null) {
                int target = currentScreen.findTarget(action);
                if (target != -2) {
                    if (target == -1) {
                        onChoice(currentScreen, this.currentState, action);
                    } else {
                        setState(target);
                    }
                } else {
                    activateSelectedRow();
                }
            }
        }
        delayTicks += delta;
        timeoutTicks += delta;
        // Entry 6 of property 0 is the delay and entry 7 the timeout, in the same units as delta,
        // and -1 disables each. Each counter is reset to 0 when it fires.
        int delay = ((int[]) currentScreen.getProperty(0))[6];
        if (delay != -1 && delayTicks >= delay) {
            onDelayElapsed(this.currentState);
            delayTicks = 0L;
        }
        int limit = ((int[]) currentScreen.getProperty(0))[7];
        if (limit != -1 && timeoutTicks >= limit) {
            timeoutTicks = 0L;
            onTimeoutElapsed(this.currentState);
        }
    }

    /**
     * Multi-tap text entry: repeated presses of the same key cycle through its characters,
     * a pause of more than a second commits the character.
     */
    public final void handleTextInput(int delta) {
        // Slot 15 moves to the previous field, 16 to the next, and 17 deletes the last character.
        if (isKeyPressed(15)) {
            previousField();
            return;
        }
        if (!isKeyPressed(16)) {
            if (isKeyPressed(17)) {
                deleteInputChar();
                return;
            }
            for (int key = 0; key < keyChars.length; key++) {
                if (isKeyPressed(0 + key)) {
                    // A new key appends its first character if there is room. Pressing the same
                    // key again replaces the last character with the next one in its list, so
                    // three presses of slot 2 give 'C' and the eighth wraps back to 'A'.
                    if (lastKeyIndex != key) {
                        if (inputBuffer.length < maxInput) {
                            lastKeyIndex = key;
                            tapCount = 0;
                            multiTapActive = true;
                            char c = keyChars[key][0];
                            if (inputBuffer.length < maxInput) {
                                char[] longer = new char[inputBuffer.length + 1];
                                System.arraycopy(inputBuffer, 0, longer, 0, inputBuffer.length);
                                longer[inputBuffer.length] = c;
                                inputBuffer = longer;
                            }
                            refreshScreen();
                        }
                    } else {
                        tapCount = (tapCount + 1) % keyChars[lastKeyIndex].length;
                        char c = keyChars[lastKeyIndex][tapCount];
                        int last = inputBuffer.length - 1;
                        if (last >= 0 && last < inputBuffer.length) {
                            inputBuffer[last] = c;
                            refreshScreen();
                        }
                    }
                    idleCounter = 0;
                }
            }
            // Idle time accumulates every frame. After more than 1000 ms without a digit press the
            // character is committed and the screen redrawn.
            idleCounter += delta;
            if (idleCounter > 1000) {
                idleCounter = 0;
                lastKeyIndex = -1;
                tapCount = 0;
                multiTapActive = false;
                refreshScreen();
            }
            return;
        }
        nextField();
    }

    /**
     * On state 49 the cancel command closes the menu. On state 50 the OK command leaves the game,
     * aborting a running round and setting game state 28, while any other command returns to 49.
     */
    public final void onInGameCommand(int state, Object command) {
        switch (state) {
            case 49:
                if (command == getCmdCancel()) {
                    resetScreen();
                    closeInGameMenu();
                    return;
                }
                break;
            case 50:
                if (command == getCmdOk()) {
                    resetScreen();
                    popScrollState();
                    closeInGameMenu();
                    if (PetScreen.playState.isPlaying()) {
                        BitmapFont.game.cancelScript();
                        PetScreen.playState.abortRound();
                    }
                    RhythmScene.paused = false;
                    PetScreen.gameState = 28;
                    return;
                }
                setState(49);
                break;
            default:
                break;
        }
    }

    /**
     * Row 0 of state 49 closes the menu. Row 2 toggles sound, plays player 5 when sound is turned
     * on, and rebuilds 49 with the focus restored to the same row, because setState creates a new
     * screen.
     */
    public final void onInGameSelect(BitmapFont screen, int state) {
        int selected = screen.getCounter();
        switch (state) {
            case 20:
                {
                    boolean confirmed;
                    if (selected != 0) {
                        confirmed = false;
                    } else {
                        confirmed = true;
                    }
                    exitGame(confirmed);
                    return;
                }
            case 49:
                {
                    if (selected != 0) {
                        if (selected == 2) {
                            boolean enabled;
                            if (soundEnabled) {
                                enabled = false;
                            } else {
                                enabled = true;
                            }
                            setSoundEnabled(enabled);
                            saveSettingsRecord(-1);
                            if (soundEnabled) {
                                startPlayer(5, 0);
                            }
                            int index = currentScreen.getFrameIndex();
                            setState(49);
                            currentScreen.setFrame(index);
                        }
                        break;
                    }
                    resetScreen();
                    closeInGameMenu();
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Handles selecting a row, comparing selected with the row ids that the builders gave
     * addOptionRow. States without a case, and states 33 to 54 without an operator, do nothing.
     */
    public final void onMenuSelect(BitmapFont screen, int state) {
        int selected = screen.getCounter();
        switch (state) {
            case 0:
                if (isMultiLanguage()) {
                    selectLanguage(selected);
                    saveSettingsRecord(-1);
                    requestStage(11);
                }
                break;
            case 1:
                onMenuCommand(screen, state, getCmdOk());
                return;
            case 3:
                if (!isDemoMode()) {
                    setState(5);
                    return;
                }
                requestStage(9);
                return;
            case 5:
                // Rows 0 and 1 request stage 9 directly. Row 2 goes to stage 9 with the nickname
                // when online, and to name entry 18 otherwise.
                if (selected == 0) {
                    requestStage(9);
                    return;
                }
                if (selected == 2) {
                    if (hasOperator() && !offline) {
                        setInputText(getNickname(false));
                        requestStage(9);
                        return;
                    }
                    setState(18);
                    return;
                }
                if (selected == 1) {
                    requestStage(9);
                    return;
                }
                break;
            case 6:
                if (isMultiLanguage() && selected == 0) {
                    setState(16);
                    return;
                }
                if (selected == 1) {
                    boolean enabled;
                    if (!soundEnabled) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }
                    setSoundEnabled(enabled);
                    saveSettingsRecord(-1);
                    if (soundEnabled) {
                        startPlayer(5, 0);
                    }
                    int index = currentScreen.getFrameIndex();
                    setState(6);
                    currentScreen.setFrame(index);
                    return;
                }
                break;
            case 16:
                if (isMultiLanguage()) {
                    selectLanguage(selected);
                    requestStage(10);
                    saveSettingsRecord(-1);
                    return;
                }
                break;
            case 19:
                if (!hasOperator()) {
                    returnToGame();
                    return;
                }
                if (getNickname(false) != null && getNickname(false).length != 0) {
                    setState(33);
                    return;
                }
                showWaitScreen(33, 38);
                requestQueue.requestNickname(selfRef);
                return;
            case 20:
                {
                    boolean confirmed;
                    if (selected != 0) {
                        confirmed = false;
                    } else {
                        confirmed = true;
                    }
                    exitGame(confirmed);
                    return;
                }
            case 55:
            case 56:
            case 57:
                {
                    int index = currentScreen.getFrameIndex();
                    int page = 256;
                    if (state != 57) {
                        if (state == 56) {
                            page = 512;
                        }
                    } else {
                        page = 768;
                    }
                    // Pages 256, 512 and 768 map to bases 0, 7 and 14. For page 512 row 3, the
                    // lock flag checked is flagArray[9], the slot is 10 and the type is 515.
                    int base = ((page >> 8) - 1) * 7;
                    if (index != 0) {
                        if (BitmapFont.flagArray[base + index - 1]) {
                            PetScreen.playState.fixedWidth = page;
                            PetScreen.playState.cellHeightPx = base + index;
                            requestStage(8);
                            PetScreen.setSoftKeys(62, 30);
                            BitmapFont.game.setBgState(page | index);
                            return;
                        }
                        setState(61);
                        return;
                    }
                    PetScreen.playState.fixedWidth = page;
                    PetScreen.playState.cellHeightPx = base;
                    BitmapFont.resetCursor();
                    requestStage(8);
                    PetScreen.setSoftKeys(62, 30);
                    BitmapFont.game.setBgState(page);
                    return;
                }
            default:
                if (hasOperator()) {
                    switch (state) {
                        case 33:
                            if (selected != 0) {
                                if (selected == 1) {
                                    offline = true;
                                    returnToGame();
                                    return;
                                }
                                break;
                            }
                            offline = false;
                            returnToGame();
                            return;
                        case 34:
                            if (selected != 0) {
                                returnToGame();
                                offline = true;
                                return;
                            }
                            setState(35);
                            return;
                        // The three two-field operators move on to the password field. Other
                        // operators send the name alone and wait on state 35.
                        case 35:
                            if (inputBuffer.length > 0) {
                                if (!getOperatorCode().equals("CNG") && !getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                    requestQueue.requestRegisterUser(new String(inputBuffer), null, selfRef);
                                    showWaitScreen(35, 35);
                                    return;
                                }
                                setState(36);
                                return;
                            }
                            break;
                        case 36:
                            if (passwordInput.length > 0) {
                                requestQueue.requestRegisterUser(new String(inputBuffer), new String(passwordInput), selfRef);
                                showWaitScreen(36, 36);
                                return;
                            }
                            break;
                        case 37:
                        case 38:
                        case 39:
                            returnToGame();
                            return;
                        case 40:
                            resendPendingScore();
                            // The rating is 10 − row, so row 0 rates 10 and row 9 rates 1.
                            ratingRow = selected;
                            requestQueue.requestRateGame(10 - selected, null, selfRef);
                            showWaitScreen(40, 40);
                            return;
                        case 41:
                        case 42:
                        case 43:
                        case 46:
                        case 47:
                        case 48:
                            setState(45);
                            return;
                        case 45:
                            // Row 1 opens rating, row 0 requests high scores, and row 3 (CNG, SPR,
                            // NXT) requests recommendations. Row 2 (SPR, NXT) opens the lobby URL
                            // built from two application properties.
                            if (selected != 1) {
                                if (selected != 0) {
                                    if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("CNG") && !getOperatorCode().equals("NXT") || selected != 3) {
                                        if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT") || selected != 2) {
                                            break;
                                        }
                                        StringBuffer url = new StringBuffer();
                                        url.append((BaseMidlet.getInstance()).getAppProperty("PCS-Game-Lobby-URI"));
                                        url.append((BaseMidlet.getInstance()).getAppProperty("PCS-Game-Main"));
                                        openUrl(url.toString());
                                        return;
                                    }
                                    resendPendingScore();
                                    requestQueue.requestRecommendations(selfRef);
                                    showWaitScreen(3, 45);
                                    return;
                                }
                                resendPendingScore();
                                requestQueue.requestHighScores("", 0, selfRef);
                                showWaitScreen(44, 45);
                                return;
                            }
                            setState(40);
                            return;
                        case 53:
                        case 54:
                            // Until the reply has been scrolled to its end, selecting moves
                            // forward a page like a page jump. After that it returns to stage 5.
                            if (!isScrolledToEnd()) {
                                int base = scrollLevel * 8;
                                short position = scrollData[base + 0];
                                short count = scrollData[base + 4];
                                short pageSize = scrollData[base + 1];
                                short next;
                                if (position < count - pageSize) {
                                    next = (short) Math.min(position + pageSize, count - 1);
                                } else {
                                    next = position;
                                }
                                scrollData[base + 5] = position;
                                scrollData[base + 0] = next;
                                return;
                            }
                            requestStage(5);
                            return;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Handles commands by state, comparing them by identity with the getCmd objects. States 33 to
     * 54 react only when an operator is present.
     */
    public final void onMenuCommand(BitmapFont screen, int state, Object command) {
        switch (state) {
            case 1:
                if (command != getCmdOk()) {
                    if (command == getCmdExit()) {
                        setSoundEnabled(false);
                    }
                } else {
                    setSoundEnabled(true);
                }
                // A failed settings save shows state 19, and selecting there continues the same
                // online flow.
                if (!saveSettingsRecord(-1)) {
                    setState(19);
                    return;
                }
                if (hasOperator()) {
                    if (getNickname(false) != null && getNickname(false).length != 0) {
                        setState(33);
                        return;
                    }
                    showWaitScreen(33, 38);
                    requestQueue.requestNickname(selfRef);
                    return;
                }
                returnToGame();
                return;
            case 7:
            case 28:
            case 29:
            case 30:
                break;
            case 8:
                if (command == getCmdOk()) {
                    saveSettingsRecord(-1);
                    saveGameRecord(-1);
                    openUrl((BaseMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL"));
                    catalogOpened = true;
                    setState(5);
                }
                break;
            case 17:
                if (command == getCmdOk()) {
                    if (hasOperator() && !offline) {
                        setInputText(getNickname(false));
                        requestStage(9);
                        return;
                    }
                    setState(18);
                    return;
                }
                if (command == getCmdExit()) {
                    setState(5);
                    return;
                }
                break;
            case 18:
                if (command != getCmdAccept() && command != getCmdConfirm()) {
                    if (command == getCmdClear()) {
                        deleteInputChar();
                        return;
                    }
                    if (command == getCmdCancel()) {
                        setState(5);
                        return;
                    }
                    break;
                }
                if (inputBuffer.length > 0) {
                    setInputText(inputBuffer);
                    requestStage(9);
                    return;
                }
                break;
            case 24:
                {
                    // Either command on state 24 clears the game, saves the game record, restarts
                    // play and moves on to state 17 and next screen 5.
                    PetScreen.gameInProgress = false;
                    saveGameRecord(-1);
                    PetScreen.playState.restart();
                    setState(17);
                    BitmapFont.running = false;
                    PetScreen.setNextScreen(5);
                    break;
                }
            default:
                if (hasOperator()) {
                    switch (state) {
                        case 32:
                            if (command == getCmdSelect()) {
                                resetRequestQueue();
                                setState(cancelState);
                                return;
                            }
                            break;
                        case 33:
                            {
                                int selected = screen.getCounter();
                                if (selected == 0) {
                                    offline = false;
                                    returnToGame();
                                    return;
                                }
                                if (selected == 1) {
                                    offline = true;
                                    returnToGame();
                                    return;
                                }
                                break;
                            }
                        case 34:
                            if (command == getCmdConfirm()) {
                                if (screen.getCounter() != 0) {
                                    offline = true;
                                    returnToGame();
                                    return;
                                }
                                setState(35);
                                return;
                            }
                            break;
                        case 35:
                            if (command != getCmdConfirm() && command != getCmdAccept()) {
                                if (command == getCmdClear()) {
                                    deleteInputChar();
                                    return;
                                }
                                if (command == getCmdCancel()) {
                                    setState(34);
                                    return;
                                }
                                break;
                            }
                            if (!getOperatorCode().equals("CNG") && !getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                requestQueue.requestRegisterUser(new String(inputBuffer), null, selfRef);
                                showWaitScreen(35, 35);
                                return;
                            }
                            setState(36);
                            return;
                        case 36:
                            if (command != getCmdConfirm() && command != getCmdAccept()) {
                                if (command != getCmdClear()) {
                                    if (command == getCmdCancel()) {
                                        setState(35);
                                        return;
                                    }
                                    break;
                                }
                                deletePasswordChar();
                                return;
                            }
                            requestQueue.requestRegisterUser(new String(inputBuffer), new String(passwordInput), selfRef);
                            showWaitScreen(36, 36);
                            return;
                        case 40:
                            {
                                if (command != getCmdConfirm()) {
                                    setState(45);
                                    return;
                                }
                                int rating = 10 - screen.getCounter();
                                resendPendingScore();
                                requestQueue.requestRateGame(rating, null, selfRef);
                                showWaitScreen(40, 40);
                                return;
                            }
                        case 52:
                            if (command == getCmdOk()) {
                                // The wait screen is shown first, so requestState is 52 and a
                                // timeout calls onScoreSubmitFailed. Its select command returns to
                                // 5.
                                showWaitScreen(52, 5);
                                submitScore(lastScore);
                                return;
                            }
                            requestStage(5);
                            return;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Called by handleInput for a left or right command whose target is -1.
     */
    public abstract void onChoice(BitmapFont screen, int state, Object command);

    public abstract BitmapFont getMainFont();

    /**
     * Returns the alternative slot for a key slot, or -1. isKeyPressed and isKeyDown recurse on
     * the result, so mappings must not form a cycle.
     */
    public abstract int mapKey(int key);

    /**
     * Called on the loop thread for matched codes after the first two registered ones.
     */
    public abstract void onSecretCode(String code);
}
