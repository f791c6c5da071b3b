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

public abstract class GameScreen extends GameCanvas implements Runnable {
    private volatile int runState;
    public volatile boolean running;
    public static final int recordStride;
    private Object paintLock;
    private static int langCount;
    public static boolean catalogOpened;
    public static Vector menuItems = null;
    private Object bufferLock;
    private int[] prevKeyStates;
    private Thread thread;
    private BitmapFont builder;
    private long lastFrameTime;
    private boolean initialized;
    private Player[] players;
    private short[] itemData;
    private int[] keyHeld;
    private long idleTicks;
    private Object playerLock;
    private int timeLeft;
    private String langList;
    private long timeoutTicks;
    private char[][] infoLines;
    private String textPathPattern;
    private Vector pendingCommands;
    private boolean multiTapActive;
    private int lastKeyIndex;
    private int[] textOffsets;
    private StringBuffer typedDigits;
    private Vector dictionary;
    private int tapCount;
    private int idleCounter;
    private int frameCounter;
    private int playerPriority;
    private int currentItem;
    private int pendingIndex;
    private int maxWordLength;
    private int currentPlayer;
    private int subMode;
    public int textIndex;
    public int[] wordLengths;
    public char[][] wordList;
    public int selectedIndex;
    public int lastRank;
    public char[][] textLines;
    public boolean soundOn;
    public int stateCode;
    public int rankingFilter;
    public char[][] footerLines;
    public int startState;
    public char[] displayText;
    public boolean paused;
    public BitmapFont menu;
    public GameScreen selfRef;
    public char[] statusText;
    public int timeout;
    public BitmapFont pendingUi;
    public int pendingState;
    public int queuedState;
    public BitmapFont bannerUi;
    public BitmapFont currentScreen;
    public int currentState;
    public int maxSecondaryInput;
    public int maxInput;
    public char[][] keyChars;
    public char[] digits;
    public char[] inputBuffer;
    public char[] secondaryInput;
    public boolean alternateMode;
    public Object leftAction;
    public Object rightAction;

    static {
        // length of one "/text_xx.utf8" entry in textPathPattern
        recordStride = "/text_".length() + 2 + ".utf8".length();
        langCount = 0;
        catalogOpened = false;
    }

    public final BitmapFont buildInGameScreen(int state) {
        BitmapFont result = this.currentScreen;
        switch (state) {
            case 12:
            case 13:
            case 21:
            case 22:
            case 23:
                return buildHelpScreen(state, 51);
            case 14:
                {
                    char[][] labels = {getTitle().toCharArray(), getLeftLabel().toCharArray(), getRightLabel().toCharArray()};
                    return buildEntryScreen(14, -10, getTextLine(28, getHintLines(), 0), getHintLines(), 0, 29, labels, 51);
                }
            case 15:
                addCommand(15, -3, getTextLine(9, getHintLines(), 0), 20, 49, getCmdOk(), getCmdExit());
                addOptionRow(15, 0, getTextLine(18, getHintLines(), 0), (char[][]) null, -1);
                return finishScreen();
            case 20:
                {
                    addCommand(20, -2, getTextLine(9, getHintLines(), 0), -2, 15, getCmdConfirm(), getCmdCancel());
                    char[][] args = {PetScreen.gameName};
                    addOptionRow(20, 0, getTextLine(16, getHintLines(), 0), args, -1);
                    addOptionRow(20, 1, getTextLine(17, getHintLines(), 0), args, -1);
                    return finishScreen();
                }
            case 49:
                {
                    addCommand(49, -2, getTextLine(31, getHintLines(), 0), -2, -1, getCmdConfirm(), getCmdCancel());
                    char[][] noArgs = (char[][]) null;
                    addOptionRow(49, 0, getTextLine(32, getHintLines(), 0), noArgs, -1);
                    char[] soundLabel;
                    if (alternateMode) {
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
                addCommand(50, -3, null, -1, 49, getCmdOk(), getCmdExit());
                addOptionRow(50, 0, getTextLine(36, getHintLines(), 0), (char[][]) null, -4);
                return finishScreen();
            case 51:
                return buildHelpScreen(state, 49);
            default:
                return result;
        }
    }

    public final BitmapFont buildScreen(int state, int arg) {
        BitmapFont result = this.currentScreen;
        switch (state) {
            case 0:
                if (isMultiLanguage()) {
                    addCommand(0, -2, null, -2, -3, getCmdConfirm(), getCmdCancel());
                    for (int lang = 0; lang < langCount; lang++) {
                        addOptionRow(0, lang, getLangName(lang), (char[][]) null, -1);
                    }
                    return finishScreen();
                }
                break;
            case 1:
                {
                    addCommand(1, -3, null, -2, -1, getCmdOk(), getCmdExit());
                    char[][] args = new char[1][];
                    args[0] = Integer.toString(timeLeft).toCharArray();
                    if (alternateMode) {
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
                    addCommand(3, -6, null, -3, -3, getCmdAccept(), getCmdCancel());
                    if (soundOn) {
                        addOptionRow(3, 0, getTextLine(2, getHintLines(), 0), (char[][]) null, -1);
                    } else {
                        addOptionRow(3, 0, "".toCharArray(), (char[][]) null, -1);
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
                if (((PetScreen) BaseMidlet.getScreen()).getStage() != 8) {
                    pushScreen(9);
                    return result;
                }
                pushScreen(7);
                break;
            case 6:
                {
                    isLanguageSelectable();
                    addCommand(6, -2, getTextLine(7, getHintLines(), 0), -2, 5, getCmdConfirm(), getCmdCancel());
                    if (isLanguageSelectable()) {
                        addOptionRow(6, 0, getTextLine(285, textLines, 1), (char[][]) null, -1);
                    }
                    char[] soundLabel;
                    if (!alternateMode) {
                        soundLabel = getTextLine(15, getHintLines(), 0);
                    } else {
                        soundLabel = getTextLine(14, getHintLines(), 0);
                    }
                    char[][] noArgs = (char[][]) null;
                    addOptionRow(6, 1, soundLabel, noArgs, -1);
                    addOptionRow(6, 3, getTextLine(33, getHintLines(), 0), noArgs, 24);
                    addOptionRow(6, 4, getTextLine(211, getHintLines(), 0), noArgs, 25);
                    return finishScreen();
                }
            case 8:
                {
                    addCommand(8, -3, null, -1, 5, getCmdOk(), getCmdExit());
                    addOptionRow(8, 0, getTextLine(282, textLines, 1), (char[][]) null, -1);
                    BitmapFont screen = finishScreen();
                    catalogOpened = false;
                    return screen;
                }
            case 9:
                return buildPickScreen(9, getCmdAccept(), -2, null, 5);
            case 10:
                return buildPickScreen(10, getCmdAccept(), -2, null, -3);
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
                    char[][] labels = {getTitle().toCharArray(), getLeftLabel().toCharArray(), getRightLabel().toCharArray()};
                    return buildEntryScreen(14, -10, getTextLine(28, getHintLines(), 0), getHintLines(), 0, 29, labels, 11);
                }
            case 15:
                addCommand(15, -3, getTextLine(9, getHintLines(), 0), 20, 5, getCmdOk(), getCmdExit());
                addOptionRow(15, 0, getTextLine(18, getHintLines(), 0), (char[][]) null, -1);
                return finishScreen();
            case 16:
                if (isMultiLanguage()) {
                    addCommand(16, -2, getTextLine(285, textLines, 1), -2, 6, getCmdConfirm(), getCmdCancel());
                    for (int lang = 0; lang < langCount; lang++) {
                        addOptionRow(16, lang, getLangName(lang), (char[][]) null, -1);
                    }
                    addOptionRow(16, langCount + 1, getTextLine(13, getHintLines(), 0), (char[][]) null, 6);
                    return finishScreen();
                }
                break;
            case 17:
                if (!hasOperator()) {}
                addCommand(17, -3, null, -1, 5, getCmdOk(), getCmdExit());
                addOptionRow(17, 0, getTextLine(284, textLines, 1), (char[][]) null, -1);
                return finishScreen();
            case 18:
                {
                    char[] input = this.inputBuffer;
                    char[] shown;
                    if (!isInputFull()) {
                        shown = new char[input.length + 1];
                        System.arraycopy(input, 0, shown, 0, input.length);
                        shown[shown.length - 1] = '_';
                    } else {
                        shown = input;
                    }
                    int leftTarget;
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
                    addCommand(18, -4, null, leftTarget, -1, left, right);
                    addOptionRow(18, 0, getTextLine(283, textLines, 1), (char[][]) null, -1);
                    addOptionRow(18, 1, shown, (char[][]) null, -1);
                    return finishScreen();
                }
            case 19:
                addCommand(19, -3, null, -2, -3, getCmdAccept(), getCmdCancel());
                addOptionRow(19, 0, getTextLine(286, textLines, 1), (char[][]) null, -1);
                return finishScreen();
            case 20:
                {
                    addCommand(20, -2, getTextLine(9, getHintLines(), 0), -2, 15, getCmdConfirm(), getCmdCancel());
                    char[][] args = {PetScreen.gameName};
                    addOptionRow(20, 0, getTextLine(16, getHintLines(), 0), args, -1);
                    addOptionRow(20, 1, getTextLine(17, getHintLines(), 0), args, -1);
                    return finishScreen();
                }
            case 24:
                {
                    char[][] args = {PetScreen.gameName};
                    addCommand(24, -3, null, -1, 6, getCmdOk(), getCmdExit());
                    addOptionRow(24, 0, getTextLine(34, getHintLines(), 0), args, -1);
                    return finishScreen();
                }
            case 25:
                {
                    addCommand(25, -3, null, 6, -3, getCmdAccept(), getCmdCancel());
                    char[][] args = new char[2][];
                    args[0] = PetScreen.getVersionText();
                    args[1] = PetScreen.getExtraInfoText();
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
                    int[] firstPageLabels = {69, 70, 71, 72, 73, 74, 75};
                    int[] labels = {77, 78, 79, 80, 81, 82, 83};
                    int[] thirdPageLabels = {85, 86, 87, 88, 89, 90, 91};
                    int[] values = PetScreen.playState.bestsC;
                    int titleId = 76;
                    if (state != 55) {
                        if (state == 57) {
                            labels = thirdPageLabels;
                            values = PetScreen.playState.bestsA;
                            titleId = 84;
                        }
                    } else {
                        values = PetScreen.playState.bestsB;
                        titleId = 66;
                        labels = firstPageLabels;
                    }
                    StringBuffer title = new StringBuffer();
                    title.append(getTextLine(65, getHintLines(), 0));
                    title.append("\n");
                    title.append(getTextLine(titleId, getHintLines(), 0));
                    addCommand(state, -2, title.toString().toCharArray(), -2, 5, getCmdConfirm(), getCmdCancel());
                    for (int row = 0; row < labels.length; row++) {
                        StringBuffer line = new StringBuffer();
                        line.append(getTextLine(labels[row], getHintLines(), 0));
                        line.append("\n");
                        line.append(Integer.toString(values[row]));
                        addOptionRow(state, 5, line.toString().toCharArray(), (char[][]) null, -1);
                    }
                    return finishScreen();
                }
            case 61:
                addCommand(state, -3, getTextLine(67, getHintLines(), 0), arg, -1, getCmdAccept(), null);
                addOptionRow(state, 0, getTextLine(191, getHintLines(), 0), (char[][]) null, -1);
                return finishScreen();
            default:
                if (hasOperator()) {
                    switch (state) {
                        case 32:
                            {
                                int rightTarget;
                                if (subMode == -1) {
                                    rightTarget = -3;
                                } else {
                                    rightTarget = -1;
                                }
                                Object right;
                                if (subMode == -1) {
                                    right = null;
                                } else {
                                    right = getCmdSelect();
                                }
                                addCommand(32, -3, null, -3, rightTarget, null, right);
                                addOptionRow(32, 0, getTextLine(227, textLines, 1), (char[][]) null, -1);
                                BitmapFont screen = finishScreen();
                                screen.setAux(60000);
                                return screen;
                            }
                        case 33:
                            addCommand(33, -2, getTextLine(252, textLines, 1), -1, -3, getCmdConfirm(), getCmdCancel());
                            addOptionRow(33, 0, new StringBuffer().append(new String(getTextLine(228, textLines, 1))).append(" ")
                                    .append(new String(getDisplayText(true))).toString().toCharArray(), (char[][]) null, -1);
                            addOptionRow(33, 1, getTextLine(253, textLines, 1), (char[][]) null, -1);
                            return finishScreen();
                        case 34:
                            addCommand(34, -2, getTextLine(251, textLines, 1), -1, -3, getCmdConfirm(), getCmdCancel());
                            if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                if (getOperatorCode().equals("CNG")) {
                                    addOptionRow(34, 0, getTextLine(229, textLines, 1), (char[][]) null, -1);
                                } else {
                                    addOptionRow(34, 0, getTextLine(266, textLines, 1), (char[][]) null, -1);
                                }
                            } else {
                                addOptionRow(34, 0, getTextLine(230, textLines, 1), (char[][]) null, -1);
                            }
                            addOptionRow(34, 1, getTextLine(253, textLines, 1), (char[][]) null, -1);
                            return finishScreen();
                        case 35:
                            {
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
                                    addCommand(35, -4, title, -1, -1, left, right);
                                    addOptionRow(35, 1, getTextLine(232, textLines, 1), (char[][]) null, -1);
                                    addOptionRow(35, 2, input, (char[][]) null, -1);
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
                                char[] secondary = this.secondaryInput;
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
                                addCommand(35, -4, title, -1, -1, left, right);
                                char[][] noArgs = (char[][]) null;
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
                                char[] secondary = this.secondaryInput;
                                char[] shown = new char[secondary.length + 1];
                                System.arraycopy(secondary, 0, shown, 0, secondary.length);
                                shown[shown.length - 1] = '_';
                                char[] input = this.inputBuffer;
                                char[] title = getTextLine(231, textLines, 1);
                                Object left;
                                if (this.secondaryInput.length == 0) {
                                    left = null;
                                } else {
                                    left = getCmdConfirm();
                                }
                                Object right;
                                if (this.secondaryInput.length != 0) {
                                    right = getCmdClear();
                                } else {
                                    right = getCmdCancel();
                                }
                                char[][] noArgs = (char[][]) null;
                                addCommand(36, -5, title, -1, -1, left, right);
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
                                if (timeout <= 0 && timeout > -40) {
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
                                addCommand(37, -3, null, -2, -3, getCmdAccept(), null);
                                addOptionRow(37, 0, text, (char[][]) null, target);
                                return finishScreen();
                            }
                        case 38:
                            addCommand(38, -3, null, -2, -3, getCmdAccept(), null);
                            if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                if (!getOperatorCode().equals("CNG")) {
                                    if (getOperatorCode().equals("IPC")) {
                                        addOptionRow(38, 0, getTextLine(269, textLines, 1), (char[][]) null, -1);
                                    }
                                } else {
                                    addOptionRow(38, 0, getTextLine(254, textLines, 1), (char[][]) null, -1);
                                }
                            } else {
                                addOptionRow(38, 0, getTextLine(255, textLines, 1), (char[][]) null, -1);
                            }
                            return finishScreen();
                        case 39:
                            addCommand(39, -3, null, -2, -3, getCmdAccept(), getCmdCancel());
                            addOptionRow(39, 0, this.statusText, (char[][]) null, -1);
                            return finishScreen();
                        case 40:
                            if (!getOperatorCode().equals("IPC")) {
                                if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                    char[][] noArgs = (char[][]) null;
                                    addCommand(40, -2, getTextLine(246, textLines, 1), -2, 45, getCmdConfirm(), getCmdCancel());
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
                                    char[][] noArgs = (char[][]) null;
                                    addCommand(40, -2, getTextLine(246, textLines, 1), -2, 45, getCmdConfirm(), getCmdCancel());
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
                                addCommand(40, -2, getTextLine(246, textLines, 1), -2, 45, getCmdConfirm(), getCmdCancel());
                                char[][] noArgs = (char[][]) null;
                                addOptionRow(40, 5, getTextLine(270, textLines, 1), noArgs, -1);
                                addOptionRow(40, 6, getTextLine(271, textLines, 1), noArgs, -1);
                                addOptionRow(40, 7, getTextLine(272, textLines, 1), noArgs, -1);
                                addOptionRow(40, 8, getTextLine(273, textLines, 1), noArgs, -1);
                                addOptionRow(40, 9, getTextLine(274, textLines, 1), noArgs, -1);
                            }
                            result = finishScreen();
                            if (getOperatorCode().equals("CNG")) {
                                result.setFrame(5);
                                return result;
                            }
                            break;
                        case 41:
                            {
                                int filter = this.rankingFilter;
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
                                        addCommand(41, -3, null, 45, 40, getCmdNext(), getCmdCancel());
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
                                addCommand(41, -3, null, 45, 40, getCmdNext(), getCmdCancel());
                                addOptionRow(41, 0, getTextLine(248, textLines, 1), args, -1);
                                return finishScreen();
                            }
                        case 42:
                            addCommand(42, -3, null, -2, -3, getCmdAccept(), null);
                            addOptionRow(42, 0, getTextLine(249, textLines, 1), (char[][]) null, -1);
                            return finishScreen();
                        case 43:
                            addCommand(43, -3, null, -2, -3, getCmdAccept(), null);
                            addOptionRow(43, 0, getTextLine(243, textLines, 1), (char[][]) null, -1);
                            return finishScreen();
                        case 44:
                            if (!getOperatorCode().equals("IPC")) {}
                            addCommand(44, -9, getTextLine(281, textLines, 1), -2, 45, null, getCmdCancel());
                            if (pendingUi.cellHeightPx != 0) {
                                int count = pendingUi.cellHeightPx;
                                for (int row = 0; row < count; row++) {
                                    addOptionRow(44, row + 1, formatEntry(row + 1, pendingUi.frameNames[row].toCharArray(), pendingUi.ids[row]), (char[][]) null, -1);
                                }
                            } else {
                                addOptionRow(44, 0, getTextLine(250, textLines, 1), (char[][]) null, -1);
                            }
                            if (pendingUi.frameIndex != 0) {
                                char[][] args = {new StringBuffer().append("").append(pendingUi.frameIndex).toString().toCharArray()};
                                footerLines = wrapText(getMainScreen(), getTextLine(275, textLines, 1), 128, args);
                            } else {
                                footerLines = wrapText(getMainScreen(), getTextLine(276, textLines, 1), 128, (char[][]) null);
                            }
                            return finishScreen();
                        case 45:
                            if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                if (!getOperatorCode().equals("CNG")) {
                                    addCommand(45, -2, getTextLine(160, getHintLines(), 0), -2, 5, getCmdConfirm(), getCmdCancel());
                                } else {
                                    addCommand(45, -2, getTextLine(158, getHintLines(), 0), -2, 5, getCmdConfirm(), getCmdCancel());
                                }
                            } else {
                                addCommand(45, -2, getTextLine(159, getHintLines(), 0), -2, 5, getCmdConfirm(), getCmdCancel());
                            }
                            if (!getOperatorCode().equals("IPC") && (getOperatorCode().equals("SPR") || getOperatorCode().equals("NXT"))) {
                                addOptionRow(45, 0, getTextLine(236, textLines, 1), (char[][]) null, -1);
                                addOptionRow(45, 1, getTextLine(240, textLines, 1), (char[][]) null, -1);
                            } else {
                                addOptionRow(45, 0, getTextLine(236, textLines, 1), (char[][]) null, -1);
                                addOptionRow(45, 1, getTextLine(240, textLines, 1), (char[][]) null, -1);
                            }
                            if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                if (getOperatorCode().equals("CNG")) {
                                    addOptionRow(45, 3, getTextLine(237, textLines, 1), (char[][]) null, -1);
                                }
                            } else {
                                addOptionRow(45, 3, getTextLine(238, textLines, 1), (char[][]) null, -1);
                                if (getOperatorCode().equals("SPR")) {
                                    addOptionRow(45, 2, getTextLine(241, textLines, 1), (char[][]) null, -1);
                                }
                            }
                            return finishScreen();
                        case 46:
                            if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT") && !getOperatorCode().equals("CNG")) {
                                break;
                            }
                            addCommand(46, -3, null, -2, -3, getCmdAccept(), getCmdCancel());
                            addOptionRow(47, 0, getTextLine(239, textLines, 1), (char[][]) null, -1);
                            return finishScreen();
                        case 47:
                            {
                                if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT") && !getOperatorCode().equals("CNG")) {
                                    break;
                                }
                                addCommand(47, -3, getTextLine(238, textLines, 1), -4, 45, null, getCmdCancel());
                                StringBuffer text = new StringBuffer();
                                text.insert(0, getTextLine(244, textLines, 1));
                                text.append("\n\n");
                                for (int item = 0; item < menuItems.size(); item++) {
                                    String name = (String) menuItems.elementAt(item);
                                    if (item == 0) {
                                        text.append(' ');
                                    } else {
                                        text.append(',');
                                    }
                                    text.append(name);
                                }
                                char[] chars = new char[text.length()];
                                text.getChars(0, text.length(), chars, 0);
                                addOptionRow(47, 0, chars, (char[][]) null, -4);
                                return finishScreen();
                            }
                        case 48:
                            if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT") && !getOperatorCode().equals("CNG")) {
                                break;
                            }
                            addCommand(48, -3, null, -2, -3, getCmdAccept(), null);
                            addOptionRow(48, 0, getTextLine(245, textLines, 1), (char[][]) null, -1);
                            return finishScreen();
                        case 52:
                            addCommand(52, -3, null, -1, -1, getCmdOk(), getCmdExit());
                            if (!getOperatorCode().equals("CNG")) {
                                addOptionRow(52, 0, getTextLine(280, textLines, 1), (char[][]) null, -1);
                            } else {
                                addOptionRow(52, 0, getTextLine(278, textLines, 1), (char[][]) null, -1);
                            }
                            return finishScreen();
                        case 53:
                            addCommand(53, -3, null, -2, -3, getCmdAccept(), null);
                            addOptionRow(53, 0, getTextLine(277, textLines, 1), (char[][]) null, -1);
                            return finishScreen();
                        case 54:
                            addCommand(54, -3, null, -2, -3, getCmdAccept(), null);
                            if (this.statusText == null) {
                                addOptionRow(54, 0, getTextLine(279, textLines, 1), (char[][]) null, -1);
                            } else {
                                addOptionRow(54, 0, this.statusText, (char[][]) null, -1);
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

    public final BitmapFont buildHelpScreen(int state, int backState) {
        switch (state) {
            case 11:
            case 51:
                {
                    addCommand(state, -2, getTextLine(8, getHintLines(), 0), -2, backState, getCmdConfirm(), getCmdCancel());
                    char[][] noArgs = (char[][]) null;
                    addOptionRow(state, 1, getTextLine(20, getHintLines(), 0), noArgs, 13);
                    addOptionRow(state, 11, getTextLine(19, getHintLines(), 0), noArgs, 21);
                    addOptionRow(state, 22, getTextLine(21, getHintLines(), 0), noArgs, 22);
                    addOptionRow(state, 23, getTextLine(22, getHintLines(), 0), noArgs, 23);
                    addOptionRow(state, 8, getTextLine(28, getHintLines(), 0), noArgs, 14);
                    return finishScreen();
                }
            case 12:
                return buildEntryScreen(state, -10, null, getHintLines(), 0, 23, (char[][]) null, backState);
            case 13:
                {
                    char[][] args = new char[2][];
                    args[0] = (char[]) getCmdBack();
                    return buildEntryScreen(state, -10, getTextLine(20, getHintLines(), 0), getHintLines(), 0, 25, args, backState);
                }
            case 21:
                return buildEntryScreen(state, -10, getTextLine(19, getHintLines(), 0), getHintLines(), 0, 23, (char[][]) null, backState);
            case 22:
                return buildEntryScreen(state, -10, getTextLine(21, getHintLines(), 0), getHintLines(), 0, 26, (char[][]) null, backState);
            case 23:
                return buildEntryScreen(state, -10, getTextLine(22, getHintLines(), 0), getHintLines(), 0, 27, (char[][]) null, backState);
            default:
                return null;
        }
    }

    public final void addCommand(int id, int type, char[] title, int leftTarget, int rightTarget, Object leftCommand, Object rightCommand) {
        builder = new BitmapFont(false, false, false, false, false, false, false, false, false, false, false, false, false);
        builder.setMode(type);
        char[][] titleRows;
        if (title != null) {
            titleRows = splitLines(title, (char[][]) null);
        } else {
            titleRows = (char[][]) null;
        }
        builder.setLabels(titleRows);
        // A target of -3 removes the soft key. Its command is cleared and its target becomes -2.
        if (leftTarget == -3) {
            builder.setTarget((Object) null, -2);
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
        builder.setItem((Object) null);
    }

    /**
     * Replaces "$n" with the n-th argument and breaks the text into lines
     * no wider than maxWidth, splitting at spaces or soft hyphens.
     */
    public static char[][] wrapText(BitmapFont font, char[] text, int maxWidth, char[][] args) {
        // "$n" is replaced only when n is a single digit below args.length. A '$' that is not
        // followed by such a digit stays in the text.
        if (args != null && args.length > 0) {
            boolean afterDollar = false;
            int length = text.length;
            StringBuffer buffer = new StringBuffer();
            int copyStart = 0;
            for (int pos = 0; pos < length; pos++) {
                char c = text[pos];
                if (c != '$') {
                    if (afterDollar && c >= '0' && c <= '9' && c - 48 < args.length) {
                        // The '$' is one character before the digit. It is left out of the copied
                        // run, so "a$0b" with arg "X" appends "a", then "X", then "b".
                        int count = pos - 1 - copyStart;
                        if (text.length != 0) {
                            buffer.append(text, copyStart, count);
                        }
                        char[] arg = args[c - 48];
                        if (arg.length != 0) {
                            buffer.append(arg, 0, arg.length);
                        }
                        afterDollar = false;
                        // Copying resumes after the digit. For "a$0b" that is position 3, so "b"
                        // is appended by the tail copy below.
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
            text = new char[buffer.length()];
            if (buffer.length() != 0) {
                buffer.getChars(0, buffer.length(), text, 0);
            }
        }
        int length = text.length;
        Vector lines = new Vector(10);
        if (text.length != 0) {
            int lineStart = 0;
            StringBuffer buffer = new StringBuffer();
            int lastSpace = 0;
            int lastSpaceInBuffer = 0;
            for (int pos = 0; pos < length; pos++) {
                char c = text[pos];
                boolean endLine = false;
                // Line-break hints (U+0082, zero-width space, soft hyphen, ZWNJ) and '\n' are
                // never put in the output. They only mark places where a line may be split.
                if (c != '\n' && c != '\u0082' && c != '\u200b' && c != '\u00ad' && c != '\u200c') {
                    buffer.append(c);
                }
                // A line is measured only at a space, a newline or the last character. Words are
                // never split unless a single word is wider than maxWidth.
                if (c == ' ' || pos == length - 1 || c == '\n') {
                    int lineLength = buffer.length();
                    // The trailing space is left out of the measured width so that a word that
                    // exactly fits is not pushed to the next line.
                    if (c == ' ') {
                        lineLength--;
                    }
                    char[] line = new char[lineLength];
                    if (lineLength != 0) {
                        buffer.getChars(0, lineLength, line, 0);
                    }
                    if (font.measureChars(line, 0, lineLength) > maxWidth) {
                        // lastSpace == 0 means no space has been seen on this line. The word has
                        // to be broken inside itself, at a hint character if possible.
                        if (lastSpace == 0) {
                            boolean split = false;
                            int tailLength = 0;
                            for (int back = 0; back < pos - lineStart - lastSpace; back++) {
                                if (text[pos - back] != '\u0082' && text[pos - back] != '\u200b' && text[pos - back] != '\u00ad'
                                        && text[pos - back] != '\u200c') {
                                    tailLength++;
                                } else if (text[pos - back] == '\u00ad') {
                                    char[] hyphen = {'-'};
                                    // A soft hyphen is used only if the head of the word plus a
                                    // '-' still fits in maxWidth. Otherwise the search moves
                                    // further back.
                                    if (maxWidth - font.measureChars(hyphen, 0, hyphen.length) >= font.measureChars(line, 0, buffer.length() - tailLength)) {
                                        split = true;
                                        buffer.delete(buffer.length() - tailLength, buffer.length());
                                        buffer.append('-');
                                        // Moving pos back makes the loop re-read the tail of the
                                        // word as the start of the next line.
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
                            if (!split) {
                                // This is the last resort when there is no usable hint: the word
                                // is cut at the first character count that overflows maxWidth.
                                for (int cut = lastSpace; cut < buffer.length() - lastSpaceInBuffer - 1; cut++) {
                                    if (font.measureChars(line, 0, cut) > maxWidth) {
                                        buffer.delete(cut - 1, pos - lineStart + 1);
                                        pos = lineStart + cut - 1;
                                    }
                                }
                            }
                        } else {
                            // The text is broken at the last space. Everything after it is dropped
                            // from the buffer and pos rewinds so it is read again on the next
                            // line.
                            buffer.delete(lastSpaceInBuffer, buffer.length());
                            pos = lastSpace;
                        }
                        endLine = true;
                    } else if (pos != length - 1 && c != '\n') {
                        // This remembers the latest space that still fits. It is where the line
                        // breaks if a later word overflows.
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
                    // The next line starts after the character that ended this one, so the space
                    // or newline at the break is consumed.
                    lineStart = pos + 1;
                    buffer = new StringBuffer();
                    lines.addElement(line);
                }
            }
        } else {
            // Empty text still yields one empty line, so callers always get at least one row.
            lines.addElement(text);
        }
        char[][] result = new char[lines.size()][];
        for (int index = 0; index < lines.size(); index++) {
            result[index] = (char[]) lines.elementAt(index);
        }
        return result;
    }

    private char[] formatEntry(int prefix, char[] value, int number) {
        StringBuffer sb = new StringBuffer();
        sb.append(prefix);
        sb.append(getTextLine(226, textLines, 1));
        sb.append(" ");
        StringBuffer truncated = new StringBuffer();
        // Names are cut to 3 characters plus the suffix text 163. Shorter non-empty names are
        // copied in full, and an empty name adds nothing.
        if (value.length > 3) {
            truncated.append(value, 0, 3);
            truncated.append(getTextLine(163, getHintLines(), 0));
        } else if (value.length > 0) {
            truncated.append(value, 0, value.length);
        }
        sb.append(truncated.toString().toCharArray());
        sb.append(" ");
        sb.append(getTextLine(225, textLines, 1));
        sb.append(" ");
        sb.append(number);
        return sb.toString().toCharArray();
    }

    /**
     * Saves the extra data into the record store "b".
     *
     * @return true if the record was written.
     */
    public final boolean saveRecordB(int degrade) {
        boolean result = false;
        // Saving is only allowed after a load has set initialized, so stored data is never
        // overwritten by default values. Level values above 4 skip the save.
        if (degrade <= 4 && initialized) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                writeExtra(out);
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
    public final boolean saveRecordA(int degrade) {
        boolean result = false;
        // Saving is only allowed after a load has set initialized, so stored data is never
        // overwritten by default values. Level values above 4 skip the save.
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

    public final void loadRecordA() {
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
        // This is set even when there is no record or reading it fails, so later saves can store
        // the default state.
        initialized = true;
    }

    public final void loadRecordB() {
        byte[] data = readRecord("b");
        if (data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            try {
                readExtra(in);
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

    public static byte[] readRecord(String name) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return null;
        }
        byte[] record;
        try {
            // Each store keeps its data as a single record with id 1. A missing store or record
            // yields null.
            record = store.getRecord(1);
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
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

    public static boolean writeRecord(byte[] data, String name) {
        RecordStore store;
        try {
            try {
                // Deleting the store first means its single record is always created again as id
                // 1.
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
            } catch (Exception e1) {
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

    public final boolean loadSound(String path, String contentType, int index) {
        try {
            byte[] data = PetScreen.readResource(path);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            // If creating or realizing the player fails, the slot stays null, but true is still
            // returned because the slot was handled.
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
        boolean live = (key & 0x8000000) != 0;
        // Clearing bit 0x8000000 leaves the key slot index (0 to 22) used by keyHeld and
        // prevKeyStates.
        int slot = key & 0xf7ffffff;
        int[] states;
        if (!live) {
            states = this.prevKeyStates;
        } else {
            states = keyHeld;
        }
        // A live check first tries the per-frame snapshot, so a press seen this frame counts even
        // after the live slot has changed.
        if (live && isKeyPressed(slot)) {
            return true;
        }
        boolean pressed;
        // A press counts only on the first frame. Once bit 4 is set by the run loop, the same hold
        // no longer reports as a new press.
        if ((states[slot] & 1) != 0 && (states[slot] & 4) == 0) {
            pressed = true;
        } else {
            pressed = false;
        }
        if (!pressed) {
            // If the slot is not pressed, the key alias from mapKey is tried. The live bit is kept
            // so the alias is checked the same way.
            slot = mapKey(slot);
            if (slot != -1) {
                pressed = isKeyPressed(slot | key & 0x8000000);
            }
        }
        if (live && pressed) {
            // Marking the live slot as released (bit 2) lets the run loop clear it on the next
            // frame, so the press is consumed once.
            keyHeld[slot] |= 2;
        }
        return pressed;
    }

    public final boolean isKeyDown(int key) {
        boolean down;
        // A state of 7 means pressed, released and seen, which is the frame in which the key went
        // up, so it is not reported as down.
        if (prevKeyStates[key] != 7 && ((prevKeyStates[key] & 4) != 0 || (prevKeyStates[key] & 1) != 0)) {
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

    public final void handleTimeout(int state) {
        switch (state) {
            case 3:
                if (!isDemoMode()) {
                    setState(5);
                    break;
                }
                pushScreen(9);
                return;
            case 4:
                break;
            default:
                if (hasOperator()) {
                    switch (state) {
                        case 32:
                            resetMenu();
                            switch (stateCode) {
                                case 0:
                                    showConnectionError();
                                    return;
                                case 3:
                                    showAccountError();
                                    return;
                                case 33:
                                    onStatusResult(-1);
                                    return;
                                case 35:
                                case 36:
                                    showTextAt((String) null, -1);
                                    return;
                                case 40:
                                    showRankingError();
                                    return;
                                case 52:
                                    showSubmitError();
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
        if (keyCode == 35) {
            typedDigits = new StringBuffer();
        }
        if (typedDigits != null) {
            // Digits are accepted only while the sequence is shorter than the longest dictionary
            // entry. '*' and '#' are always appended. Any other key ends the sequence.
            if (typedDigits.length() < maxWordLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                typedDigits.append((char) keyCode);
                int index = dictionary.indexOf(typedDigits.toString());
                // The match is handed to the run loop through pendingIndex rather than acted on
                // here on the event thread.
                if (index != -1) {
                    typedDigits = null;
                    pendingIndex = index;
                }
            } else {
                typedDigits = null;
            }
        }
        System.currentTimeMillis();
        recordKey(keyCode, 1);
    }

    public final BitmapFont finishScreen() {
        if (pendingCommands != null) {
            // pendingCommands holds pairs: the wrapped rows, then {rowIndex, accentId}. Its size
            // is therefore twice the item count.
            builder.allocate(pendingCommands.size() / 2);
            for (int i = 0; i < pendingCommands.size(); i += 2) {
                int[] meta = (int[]) pendingCommands.elementAt(i + 1);
                builder.setEntry(i / 2, (char[][]) pendingCommands.elementAt(i + 0), meta[0]);
                builder.setStat(i / 2, meta[1]);
            }
            pendingCommands = null;
        }
        // The finished builder becomes the current screen, and builder is cleared so the next
        // addCommand starts a fresh one.
        currentScreen = builder;
        builder = null;
        return currentScreen;
    }

    public final char[] getDisplayText(boolean truncate) {
        if (this.displayText == null) {
            this.displayText = "".toCharArray();
        }
        char[] result = this.displayText;
        // Long text is cut to 12 characters with the last 3 replaced by "...". A 15-character name
        // shows as its first 9 characters plus "...".
        if (truncate && this.displayText.length > 12) {
            result = new char[12];
            System.arraycopy(this.displayText, 0, result, 0, 12);
            System.arraycopy("...".toCharArray(), 0, result, 9, 3);
        }
        return result;
    }

    public final char[] getTextLine(int textId, char[][] textTable, int group) {
        char[] result = null;
        // textOffsets holds start and end ids per group. Only the start (group*2) is used to turn
        // a global text id into an index in textTable.
        if (group * 2 < textOffsets.length) {
            int relIndex = textId - textOffsets[group * 2 + 0];
            if (relIndex >= 0 && relIndex < textTable.length) {
                result = textTable[relIndex];
                // An empty entry is treated as missing, so callers see the "!MTF!" marker instead
                // of blank text.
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
     * Pushes a scroll level; each level uses 8 slots of itemData:
     * position, page size, max position, item size, item count, previous position, mode, page jump.
     */
    public final void pushScrollState(int viewSize, int itemCount, int itemSize, int mode, boolean pageJump) {
        // Levels run from 0 to 4. Five levels times 8 slots fills the 40 shorts allocated in
        // initScreen, so the level is capped at 4.
        int level = Math.min(currentItem + 1, 4);
        int base = level * 8;
        currentItem = level;
        if (itemSize != 0) {
            // For example, a 60-pixel view with 12-pixel items gives a page of 5. With 8 items the
            // maximum position is 8 - 5 = 3.
            short pageSize = (short) (viewSize / itemSize);
            this.itemData[base + 1] = pageSize;
            this.itemData[base + 2] = (short) (itemCount - pageSize);
        } else {
            // An item size of 0 would divide by zero, so the page and maximum position are set to
            // 0.
            this.itemData[base + 2] = 0;
            this.itemData[base + 1] = 0;
        }
        int flagIndex = base + 7;
        this.itemData[base + 3] = (short) itemSize;
        this.itemData[base + 4] = (short) itemCount;
        this.itemData[base + 0] = 0;
        this.itemData[base + 5] = 0;
        short[] itemData = this.itemData;
        int flag;
        if (pageJump) {
            flag = 1;
        } else {
            flag = 0;
        }
        itemData[flagIndex] = (short) flag;
        this.itemData[base + 6] = (short) mode;
    }

    public final char[] getLangName(int index) {
        int start = 0;
        int count = 0;
        for (int j = 0; j < langList.length(); j++) {
            // langList ends with a ',' (see loadLanguages). For "en,fr," index 1 returns "fr".
            // Past the end the method returns null.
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

    private void handleNavigation() {
        // Property 3 holds the per-row targets set by addOptionRow. -1 hands the choice to
        // onSelect, -4 does nothing, and any other value is a state to switch to.
        int target = ((int[]) currentScreen.getProperty(3))[currentScreen.getFrameIndex()];
        if (target == -1) {
            onSelect(currentScreen, currentState);
        } else if (target != -4) {
            setState(target);
            return;
        }
    }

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

    public static void drawTopArrow(Graphics graphics, int state) {
        if ((state == 55 || state == 56 || state == 57) && BitmapFont.pageArrows != null) {
            BitmapFont.pageArrows.drawAnchored(graphics, 0, 0, PetScreen.screenWidth / 2, 1);
        }
    }

    public static void drawBottomArrow(Graphics graphics, int state) {
        if ((state == 55 || state == 56 || state == 57) && BitmapFont.pageArrows != null) {
            BitmapFont.pageArrows.drawAnchored(graphics, 1, PetScreen.screenHeight, PetScreen.screenWidth / 2, 8);
        }
    }

    public final void onStatusResult(int result) {
        if (result == -40) {
            setState(34);
            return;
        }
        setState(38);
        paused = true;
    }

    public final int countWords() {
        int total;
        // The table holds at most 10 entries. Counting stops at the first empty one.
        for (total = 0; total < 10 && wordList[total] != null; total++) {}
        return total;
    }

    public final void clearKeys() {
        for (int i = 0; i < 23; i++) {
            keyHeld[i] = 0;
        }
    }

    public final synchronized void suspend() {
        if (playerLock != null) {
            flushPlayer();
        }
        // runState: 0 running, 1 suspend requested, 2 the run loop is waiting, 3 resumed before
        // the loop reached its wait.
        if (running && runState != 2) {
            runState = 1;
        }
    }

    public final synchronized void resume() {
        // If the loop has not yet seen the suspend request, switching to 3 makes it clear keys and
        // carry on without waiting. From 2 it is woken with notifyAll.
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

    public final synchronized void start() {
        // The thread is created only once. Later calls just resume it.
        if (thread == null && running) {
            runState = 0;
            thread = new Thread(this);
            thread.start();
            return;
        }
        resume();
    }

    public final void ensureMenu() {
        if (menu == null) {
            menu = new BitmapFont(false, false, false, false, false, false, false, false, false, false, false);
        }
        paused = true;
    }

    public final void resetMenu() {
        menu.shutdown();
        menu = new BitmapFont(false, false, false, false, false, false, false, false, false, false, false);
    }

    public final void initScreen() {
        currentScreen = new BitmapFont(false, false, false, false, false, false, false, false, false, false, false, false, false);
        currentItem = -1;
        itemData = new short[40];
    }

    public final void initTextInput() {
        digits = "0123456789".toCharArray();
        keyChars = new char[][]{"0_".toCharArray(), "1".toCharArray(), "ABCabc2".toCharArray(), "DEFdef3".toCharArray(),
                "GHIghi4".toCharArray(), "JKLjkl5".toCharArray(), "MNOmno6".toCharArray(), "PQRSpqrs7".toCharArray(),
                "TUVtuv8".toCharArray(), "WXYZwxyz9".toCharArray()};
        inputBuffer = new char[0];
        secondaryInput = new char[0];
        maxSecondaryInput = 10;
        maxInput = 15;
    }

    public final void showStatus(String status) {
        displayText = inputBuffer;
        saveRecordB(-1);
        saveRecordA(-1);
        statusText = status.toCharArray();
        setState(39);
        paused = false;
    }

    public final void showMessage(String message) {
        displayText = message.toCharArray();
        saveRecordB(-1);
        saveRecordA(-1);
        setState(33);
    }

    public final void exitGame(boolean soundEnabled) {
        PetScreen.resumed = soundEnabled;
        saveRecordB(-1);
        if (!paused) {
            saveRecordA(-1);
        }
        ((PetScreen) BaseMidlet.getScreen()).shutdown();
        BaseMidlet.getInstance().destroyApp(true);
    }

    public static void openUrl(String url) {
        try {
            ((MIDlet) BaseMidlet.getInstance()).platformRequest(url);
            BaseMidlet.getInstance().destroyApp(true);
        } catch (Exception e) {
        }
    }

    public final void stop() {
        running = false;
        // resume wakes a thread waiting in run so that it can see running == false and leave its
        // loop.
        resume();
        // Joining from the game thread itself would never return, so the join is skipped in that
        // case.
        if (Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (Exception e) {
            }
        }
    }

    public final void flushPlayer() {
        if (playerLock != null) {
            synchronized (playerLock) {
                if (currentPlayer != -1) {
                    stopPlayer(currentPlayer);
                }
            }
        }
    }

    public final void refreshScreen() {
        if (PetScreen.gameState == 5 && PetScreen.playState != null) {
            PetScreen.playState.showResultDialog();
            return;
        }
        setState(currentState);
    }

    public final void showSubmitError() {
        setState(53);
    }

    public final void showRankingError() {
        setState(42);
    }

    public final void showAccountError() {
        setState(48);
    }

    public final boolean isCursorAtEnd() {
        if (currentItem != -1) {
            int base = currentItem * 8;
            // The cursor is at the end when position has reached count - pageSize, that is, the
            // last page is visible. With no scroll level it always counts as at the end.
            if (itemData[base + 0] < itemData[base + 4] - itemData[base + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean deleteSecondaryChar() {
        if (secondaryInput.length != 0) {
            char[] shorter = new char[secondaryInput.length - 1];
            System.arraycopy(secondaryInput, 0, shorter, 0, secondaryInput.length - 1);
            secondaryInput = shorter;
            refreshScreen();
            return true;
        }
        return false;
    }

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

    public final boolean needsLogin() {
        if (hasOperator() && !paused) {
            return true;
        }
        return false;
    }

    public final boolean hasOperator() {
        if (((MIDlet) BaseMidlet.getInstance()).getAppProperty("OPERATORCOMMUNITY") != null && !isDemoMode()) {
            return true;
        }
        return false;
    }

    public static boolean hasCatalogUrl() {
        if (((MIDlet) BaseMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL") != null) {
            return true;
        }
        return false;
    }

    public static boolean isDemoMode() {
        if (((MIDlet) BaseMidlet.getInstance()).getAppProperty("UNITYDEMOMODE") == null) {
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

    public final boolean isInputFull() {
        // While a multi-tap character is still being chosen, the input counts as full, so no '_'
        // cursor is drawn after it.
        if (!multiTapActive && inputBuffer.length < maxInput) {
            return false;
        }
        return true;
    }

    public final boolean isLanguageSelectable() {
        String code = getOperatorCode();
        if (code != null && !code.equals("IPC")) {
            return false;
        }
        return isMultiLanguage();
    }

    public final void setAlternateMode(boolean enabled) {
        this.alternateMode = enabled;
        if (!enabled) {
            flushPlayer();
        }
    }

    public final void selectText(int index) {
        this.textIndex = index;
        if (index != -1) {
            // Each entry in textPathPattern is "/text_xx.utf8", recordStride (13) characters long,
            // so the two language characters sit at offset 6 of the entry. For index 1 that is
            // characters 19 to 21.
            String lang = textPathPattern.substring(index * recordStride + "/text_".length(), index * recordStride + "/text_".length() + 2);
            BitmapFont.setMidlet(BaseMidlet.getInstance(), lang);
        }
    }

    private void cancelPendingRequest() {
        if (pendingState != -1) {
            menu.submitScoreQuietly(pendingState, "", selfRef);
        }
    }

    public final boolean hasPlayer(int index) {
        if (players[index] != null) {
            return true;
        }
        return false;
    }

    private static boolean isValidIndex(int index) {
        if (index >= 0) {
            return true;
        }
        return false;
    }

    public final char[][] loadTexts(int textGroup) {
        if (!isMultiLanguage()) {
            return readTextBlock("/text_.utf8", textGroup);
        }
        int currentLang;
        if (textIndex == -1) {
            currentLang = 0;
        } else {
            currentLang = textIndex;
        }
        // For language 1 this reads characters 13 to 26 of textPathPattern, which is the whole
        // second "/text_xx.utf8" entry.
        char[][] result = readTextBlock(textPathPattern.substring(currentLang * recordStride, currentLang * recordStride + recordStride), textGroup);
        isLanguageSelectable();
        return result;
    }

    public final void openMenu(Vector items) {
        if (items.isEmpty()) {
            setState(46);
            return;
        }
        GameScreen.menuItems = items;
        setState(47);
    }

    public final void setUi(BitmapFont ui) {
        this.pendingUi = ui;
        setState(stateCode);
    }

    public final void drawCurrent(Graphics g) {
        drawUi(g, currentScreen, currentState);
    }

    public final void nextField() {
        if (currentState == 35 && (getOperatorCode().equals("CNG") || getOperatorCode().equals("SPR") || getOperatorCode().equals("NXT"))) {
            setState(36);
        }
    }

    public final void previousField() {
        if (currentState == 36 && (getOperatorCode().equals("CNG") || getOperatorCode().equals("SPR") || getOperatorCode().equals("NXT"))) {
            setState(35);
        }
    }

    public final void handleSoftKeyInput(int state) {
        if (state != 3) {
            if (state == 1) {
                timeLeft--;
                if (timeLeft >= 0) {
                    buildScreen(state, -1);
                    return;
                }
                if (!saveRecordB(-1)) {
                    setState(19);
                    return;
                }
                if (!hasOperator()) {
                    returnToPrevious();
                    return;
                }
                if (getDisplayText(false) != null && getDisplayText(false).length != 0) {
                    setState(33);
                    return;
                }
                setOverlayState(33, 38);
                menu.requestNickname(selfRef);
            }
            return;
        }
        soundOn = !soundOn;
        buildScreen(state, -1);
    }

    public final void paint(Graphics g) {
        synchronized (paintLock) {
            drawScreen(g);
            // The bitmap font is used only for the info lines, which are drawn inside the top-left
            // 128x128 area on a white background.
            if ((infoLines[0] != null || infoLines[2] != null) && bannerUi != null) {
                g.setClip(0, 0, 128, 128);
                int lineHeight = bannerUi.getSpeedX() + 1;
                int y = 0;
                for (int i = 0; i < 3; i++) {
                    char[] line = infoLines[i];
                    if (line != null) {
                        int width = bannerUi.measureChars(line, 0, line.length);
                        g.setColor(16777215);
                        g.fillRect(0, y, width, lineHeight);
                        g.setColor(0);
                        g.drawChars(line, 0, line.length, 0, y, 20);
                    }
                    y += lineHeight;
                }
            }
        }
    }

    private void recordKey(int code, int flags) {
        int slot;
        // Slots: 0-9 for the digits, 10 for '*', 11 for '#', and 14-22 for the negative platform
        // key codes. Unknown codes are ignored.
        if (code >= 48 && code <= 57) {
            slot = code - 48;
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
                case 35:
                    slot = 11;
                    break;
                case 42:
                    slot = 10;
                    break;
                default:
                    slot = -1;
                    break;
            }
        }
        synchronized (bufferLock) {
            if (slot != -1) {
                // A new press resets the slot to "pressed only". A release is OR-ed in, so a press
                // and release in the same frame leave 3.
                if (flags == 1) {
                    keyHeld[slot] = flags;
                } else {
                    keyHeld[slot] |= flags;
                }
            }
        }
    }

    public final boolean isIdle() {
        if (currentItem != -1 && itemData[currentItem * 8 + 0] != 0) {
            return false;
        }
        return true;
    }

    public final int getPageSize() {
        return itemData[currentItem * 8 + 1];
    }

    public final void popScrollState() {
        currentItem = Math.max(currentItem - 1, 0);
    }

    public final void allocateBuffers() {
        keyHeld = new int[23];
        prevKeyStates = new int[23];
        bufferLock = new Object();
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        // The chain of boolean constructors runs every overload in turn. Each one sets part of the
        // fields before this body continues.
        this(false, false, false, false, false, false, false);
        pendingIndex = -1;
        pendingState = -1;
        queuedState = -1;
        lastKeyIndex = -1;
        maxWordLength = 0;
        dictionary = new Vector();
        paintLock = new Object();
        infoLines = new char[3][];
        allocateBuffers();
        addLanguage("#2005");
        addLanguage("#2006");
        running = true;
    }

    public final void allocatePlayers(int count) {
        players = new Player[count];
        currentPlayer = -1;
        playerPriority = 0;
        playerLock = new Object();
    }

    public final void showRankingDetail() {
        setState(41);
    }

    public final void showConnectionError() {
        setState(43);
    }

    public final void resetTimer() {
        setOverlay(7);
    }

    public final void returnToPrevious() {
        pushScreen(5);
        setState(5);
    }

    public GameScreen() {
        this(false);
        startState = 5;
    }

    public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13) {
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

    public final synchronized void setState(int state) {
        int previous = this.currentState;
        this.currentState = state;
        idleTicks = 0L;
        timeoutTicks = 0L;
        // Both tick counters are reset so that the new screen's delay and timeout are measured
        // from its own start.
        currentScreen = buildScreenState(state, previous);
        // Properties 4 and 5 are the soft-key commands. They are kept here because handleInput
        // compares against them on each key press.
        leftAction = currentScreen.getProperty(4);
        rightAction = currentScreen.getProperty(5);
    }

    public final void clearScreen() {
        pendingCommands = null;
        currentState = 0;
        currentScreen.setMode(-1);
        currentScreen.setLabels((char[][]) null);
        currentScreen.setTarget((Object) null, -3);
        currentScreen.setSecondaryTarget(null, -3);
        currentScreen.setAux(-1);
        currentScreen.setVariant(-1);
        currentScreen.resetFrameState();
    }

    public final void unloadScreen() {
        textLines = (char[][]) null;
        setBackground((Image) null);
        clearScreen();
    }

    public final void resetScreen() {
        clearScreen();
        setBackground((Image) null);
    }

    public final void clearPendingState() {
        pendingState = -1;
    }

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

    public static String getOperatorCode() {
        return ((MIDlet) BaseMidlet.getInstance()).getAppProperty("OPERATORCOMMUNITY");
    }

    private Player getPlayer(int index) {
        return players[index];
    }

    public final int getScrollPixels() {
        int base = currentItem * 8;
        return itemData[base + 0] * itemData[base + 3];
    }

    public final int getScrollPosition() {
        int index = currentItem * 8 + 0;
        return itemData[index];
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
        textPathPattern = "";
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

    public final void setOverlayState(int state, int sub) {
        // State 32 is the waiting screen. subMode is where its select key returns, and -1 hides
        // that key.
        this.stateCode = state;
        this.subMode = sub;
        setState(32);
    }

    public final void sizeChanged(int w, int h) {
    }

    public final void addLanguage(String lang) {
        dictionary.addElement(lang);
        maxWordLength = Math.max(lang.length(), maxWordLength);
    }

    public final BitmapFont buildEntryScreen(int state, int flags, char[] imageId, char[][] textData, int textStart, int textEnd, char[][] argText, int accentId) {
        addCommand(state, flags, imageId, -1, accentId, null, getCmdCancel());
        addOptionRow(state, 0, getTextLine(textEnd, textData, textStart), argText, -1);
        return finishScreen();
    }

    public abstract void drawScreen(Graphics g);

    public abstract void writeState(DataOutputStream out);

    public abstract void writeExtra(DataOutputStream out);

    public abstract void onSelect(BitmapFont screen, int state);

    public abstract void readExtra(DataInputStream in);

    public abstract void readState(DataInputStream in);

    public abstract char[][] splitLines(char[] text, char[][] args);

    public abstract void setBackground(Image image);

    public abstract void drawLabels(Graphics graphics, char[] start, char[] end);

    public abstract void drawUi(Graphics graphics, BitmapFont ui, int state);

    public abstract void setInputText(char[] text);

    public abstract String getLeftLabel();

    public abstract String getTitle();

    public abstract String getRightLabel();

    public abstract int getFrameDelay();

    public abstract int getSubState();

    public abstract void pushScreen(int screen);

    public abstract void setOverlay(int overlay);

    public abstract void onTimeoutElapsed(int state);

    public abstract void onDelayElapsed(int state);

    public abstract void renderFrame(int delta);

    public abstract BitmapFont buildScreenState(int state, int previousState);

    public abstract Object getCmdSelect();

    public abstract Object getCmdOk();

    public abstract Object getCmdBack();

    public abstract Object getCmdCancel();

    public abstract Object getCmdNext();

    public abstract Object getCmdConfirm();

    public abstract Object getCmdAccept();

    public abstract Object getCmdClear();

    public abstract Object getCmdExit();

    public abstract void clearState();

    public abstract void shutdown();

    public abstract char[][] getHintLines();

    public final void startRequest(int requestId) {
        // Only one request is outstanding at a time. A second id is queued and the pending request
        // is sent again; showStatusText later sends the queued one.
        if (this.pendingState == -1) {
            this.pendingState = requestId;
            menu.submitScore(requestId, "", null, selfRef);
            return;
        }
        queuedState = requestId;
        menu.submitScore(this.pendingState, "", null, selfRef);
    }

    public final void showStatusText(String text) {
        // The queue is empty, so this was the last result and it is shown. Otherwise the queued
        // request becomes pending and is sent.
        if (queuedState == -1) {
            pendingState = -1;
            statusText = null;
            if (text != null) {
                statusText = text.toCharArray();
            } else {
                statusText = null;
            }
            setState(54);
            return;
        }
        pendingState = queuedState;
        queuedState = -1;
        menu.submitScore(pendingState, "", null, selfRef);
    }

    public final void showTextAt(String text, int timeout) {
        this.timeout = timeout;
        if (text != null) {
            statusText = text.toCharArray();
        } else {
            statusText = null;
        }
        setState(37);
    }

    public final void insertWordChars(char[] word, int score) {
        if (!hasOperator()) {
            if (word == null || word.length == 0) {
                word = "DEFAULT".toCharArray();
            }
            lastRank = insertWord(word, score);
            this.selectedIndex = score;
            if (lastRank != -1 && !paused) {
                saveRecordA(-1);
            }
            return;
        }
        this.selectedIndex = score;
    }

    public final int insertWord(char[] word, int score) {
        // The table is sorted by descending score. A new score is inserted before the first lower
        // one and the last entry drops off.
        for (int index = 0; index < wordLengths.length; index++) {
            if (score > wordLengths[index]) {
                System.arraycopy(wordList, index, wordList, index + 1, wordList.length - index - 1);
                System.arraycopy(wordLengths, index, wordLengths, index + 1, wordLengths.length - index - 1);
                wordList[index] = word;
                wordLengths[index] = score;
                // The returned rank is 1-based. -1 means the score did not beat any entry.
                return index + 1;
            }
        }
        return -1;
    }

    public final BitmapFont buildPickScreen(int state, Object ok, int cancel, Object selectedText, int selectedTextId) {
        addCommand(state, -8, getTextLine(281, textLines, 1), cancel, selectedTextId, ok, selectedText);
        int wordCount = countWords();
        for (int i = 0; i < wordCount; i++) {
            addOptionRow(state, i + 1, formatEntry(i + 1, wordList[i], wordLengths[i]), (char[][]) null, -1);
        }
        return finishScreen();
    }

    public final void addOptionRow(int id, int rowIndex, char[] text, char[][] args, int accentId) {
        if (args == null) {
            args = (char[][]) null;
        }
        char[][] rows = splitLines(text, args);
        if (pendingCommands == null) {
            pendingCommands = new Vector(2);
        }
        pendingCommands.addElement(rows);
        pendingCommands.addElement(new int[]{rowIndex, accentId});
    }

    /**
     * Starts the given player unless a player of higher or equal priority is still playing.
     */
    public final void startPlayer(int key, int priority) {
        synchronized (playerLock) {
            if (alternateMode && isValidIndex(key)) {
                boolean shouldStart = true;
                if (currentPlayer != -1) {
                    Player currentPlayerObject = getPlayer(currentPlayer);
                    // A playing sound with equal or higher priority is never interrupted. The new
                    // sound is simply not started.
                    if (currentPlayerObject.getState() == Player.STARTED && priority <= playerPriority) {
                        shouldStart = false;
                    } else if (currentPlayer != key) {
                        // A different sound being replaced is deallocated first to free its
                        // resources.
                        try {
                            currentPlayerObject.deallocate();
                        } catch (Exception e) {
                        }
                    }
                }
                if (shouldStart) {
                    try {
                        getPlayer(key).start();
                        currentPlayer = key;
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
                // The header is a short group count followed by a start/end pair of ints for each
                // group. The lines follow as modified-UTF strings.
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
                    String line = in.readUTF();
                    if (line == null) {
                        break;
                    } else if (i >= start && i < end) {
                        // Only lines whose running index falls in the group's [start, end) range
                        // are kept, so index 0 of the result is text id start.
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
                int count = in.readShort();
                boolean flag = false;
                // Entries alternate: first a display name, which is appended to langList, then the
                // code used to build the path in textPathPattern.
                for (int i = 0; i < count; i++) {
                    String str = in.readUTF();
                    if (flag) {
                        textPathPattern = new StringBuffer().append(textPathPattern).append("/text_").append(str).append(".utf8").toString();
                        flag = false;
                    } else {
                        langList = new StringBuffer().append(langList).append(str).append(',').toString();
                        langCount++;
                        flag = true;
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // If the file cannot be read, the game falls back to a single language, which hides
            // the language menus.
            langCount = 1;
        }
    }

    public final void run() {
        int frameCount = 0;
        allocateBuffers();
        lastFrameTime = System.currentTimeMillis();
        long statsTimer = System.currentTimeMillis();
        System.currentTimeMillis();
        while (running) {
            if (pendingIndex != -1) {
                // Index 0 toggles the frame-rate line, 1 toggles the two memory lines, and any
                // other match is passed to openLink.
                if (pendingIndex != 0) {
                    if (pendingIndex == 1) {
                        char[] value;
                        if (infoLines[2] == null) {
                            value = "N/A".toCharArray();
                        } else {
                            value = null;
                        }
                        infoLines[1] = value;
                        infoLines[2] = value;
                    } else {
                        openLink((String) dictionary.elementAt(pendingIndex));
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
                pendingIndex = -1;
            }
            synchronized (bufferLock) {
                // The snapshot is taken under bufferLock so that key events arriving during the
                // copy are not lost.
                System.arraycopy(keyHeld, 0, prevKeyStates, 0, 23);
                for (int slot = 0; slot < 23; slot++) {
                    // Slots with both pressed and released (3 or 7) are cleared after being seen
                    // once. Any other non-zero state gets bit 4, "seen", so a hold stops counting
                    // as a new press.
                    if (keyHeld[slot] != 7 && keyHeld[slot] != 3) {
                        if (keyHeld[slot] != 0) {
                            keyHeld[slot] |= 4;
                        }
                    } else {
                        keyHeld[slot] = 0;
                    }
                }
            }
            synchronized (paintLock) {
                renderFrame(getFrameDelay());
            }
            frameCount++;
            repaint();
            serviceRepaints();
            frameCounter++;
            boolean sync;
            synchronized (this) {
                // The wait is inside the synchronized block. resume's notifyAll cannot slip in
                // between setting runState to 2 and waiting.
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
                if (sync) {
                    sync = false;
                    // After the state block the loop sleeps at least 1 ms, even when the frame is
                    // already late, so other threads get a turn.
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
                        // The memory numbers are refreshed on every frame while the memory line is
                        // on. The frame rate is refreshed once per second.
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
        // Both records are saved when the loop ends, before the MIDlet is notified that it is
        // destroyed.
        saveRecordA(-1);
        saveRecordB(-1);
        if (BaseMidlet.getInstance() != null) {
            ((MIDlet) BaseMidlet.getInstance()).notifyDestroyed();
        }
    }

    public final void handleInput(int delta) {
        if (currentScreen.getSpeed() != -2 && currentItem != -1) {
            int base = currentItem * 8;
            boolean horizontal;
            if (itemData[base + 6] != 1) {
                horizontal = false;
            } else {
                horizontal = true;
            }
            short position = itemData[base + 0];
            short maxPosition = itemData[base + 2];
            short previous = itemData[base + 5];
            short count = itemData[base + 4];
            short pageSize = itemData[base + 1];
            boolean pageJump;
            if (itemData[base + 7] != 1) {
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
            if (!isKeyPressed(forwardKey)) {
                int backKey;
                if (horizontal) {
                    backKey = 17;
                } else {
                    backKey = 15;
                }
                if (!isKeyPressed(backKey)) {
                    if (pageJump && isKeyPressed(14)) {
                        // Jumping forward by a page stops at the last item. From position 2 with
                        // page 5 and count 8 it moves to min(7, 7) = 7.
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
            itemData[base + 5] = previous;
            itemData[base + 0] = position;
        }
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
                                if (secondaryInput.length < maxSecondaryInput) {
                                    char[] longer = new char[secondaryInput.length + 1];
                                    System.arraycopy(secondaryInput, 0, longer, 0, secondaryInput.length);
                                    longer[secondaryInput.length] = c;
                                    secondaryInput = longer;
                                }
                                refreshScreen();
                            }
                        }
                    } else {
                        deleteSecondaryChar();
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
        // The local state copy does not change after setState. Each press therefore moves exactly
        // one page: back goes 55 to 56 to 57, forward goes 55 to 57 to 56.
        if (currentScreen.getSpeed() != -4 && currentScreen.getSpeed() != -5 && (isKeyPressed(17) || isKeyPressed(4))) {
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
        if (isKeyPressed(14) && this.currentState != 41) {
            handleNavigation();
        } else if (!isKeyPressed(21)) {
            if (isKeyPressed(22)) {
                Object action = this.rightAction;
                if (action != null) {
                    int target = currentScreen.findTarget(action);
                    // -2 means the command acts like the select key. -1 passes it to onChoice. Any
                    // other value is a state to switch to.
                    if (target != -2) {
                        if (target != -1) {
                            setState(target);
                        } else {
                            onChoice(currentScreen, this.currentState, action);
                        }
                    } else {
                        handleNavigation();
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
                    handleNavigation();
                }
            }
        }
        idleTicks += (long) delta;
        timeoutTicks += (long) delta;
        // Slot 6 of property 0 is the delay in ms and slot 7 the timeout in ms. -1 turns either
        // one off.
        int delay = ((int[]) currentScreen.getProperty(0))[6];
        if (delay != -1 && idleTicks >= delay) {
            onDelayElapsed(this.currentState);
            idleTicks = 0L;
        }
        int limit = ((int[]) currentScreen.getProperty(0))[7];
        timeoutTicks += 0L;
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
                    if (lastKeyIndex != key) {
                        // A different key starts a new character only when there is room.
                        // Otherwise the press is ignored.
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
                        // The same key cycles its characters. For "ABCabc2" the fourth tap shows
                        // 'a', and after '2' it wraps back to 'A'.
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
            idleCounter += delta;
            // After more than 1000 ms without a press, the character is committed. The next press
            // of the same key then adds a new character.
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

    public final void onDialogCommand(int state, Object command) {
        switch (state) {
            case 49:
                if (command == getCmdCancel()) {
                    resetScreen();
                    getSubState();
                    return;
                }
                break;
            case 50:
                if (command == getCmdOk()) {
                    resetScreen();
                    popScrollState();
                    getSubState();
                    if (PetScreen.playState.isPlaying()) {
                        BitmapFont.game.cancelScript();
                        PetScreen.playState.stop();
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

    public final void onInGameAction(BitmapFont screen, int state) {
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
                            if (alternateMode) {
                                enabled = false;
                            } else {
                                enabled = true;
                            }
                            setAlternateMode(enabled);
                            saveRecordB(-1);
                            if (alternateMode) {
                                startPlayer(5, 0);
                            }
                            int index = currentScreen.getFrameIndex();
                            setState(49);
                            currentScreen.setFrame(index);
                        }
                        break;
                    }
                    resetScreen();
                    getSubState();
                    return;
                }
            default:
                break;
        }
    }

    public final void onAction(BitmapFont screen, int state) {
        int selected = screen.getCounter();
        switch (state) {
            case 0:
                if (isMultiLanguage()) {
                    selectText(selected);
                    saveRecordB(-1);
                    pushScreen(11);
                }
                break;
            case 1:
                onActionTarget(screen, state, getCmdOk());
                return;
            case 3:
                if (!isDemoMode()) {
                    setState(5);
                    return;
                }
                pushScreen(9);
                return;
            case 5:
                if (selected == 0) {
                    pushScreen(9);
                    return;
                }
                if (selected == 2) {
                    if (hasOperator() && !paused) {
                        setInputText(getDisplayText(false));
                        pushScreen(9);
                        return;
                    }
                    setState(18);
                    return;
                }
                if (selected == 1) {
                    pushScreen(9);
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
                    if (!alternateMode) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }
                    setAlternateMode(enabled);
                    saveRecordB(-1);
                    if (alternateMode) {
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
                    selectText(selected);
                    pushScreen(10);
                    saveRecordB(-1);
                    return;
                }
                break;
            case 19:
                if (!hasOperator()) {
                    returnToPrevious();
                    return;
                }
                if (getDisplayText(false) != null && getDisplayText(false).length != 0) {
                    setState(33);
                    return;
                }
                setOverlayState(33, 38);
                menu.requestNickname(selfRef);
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
                    // Row 0 is the page entry itself, which is always open and clears the slot.
                    if (index != 0) {
                        if (BitmapFont.flagArray[base + index - 1]) {
                            PetScreen.playState.fixedWidth = page;
                            PetScreen.playState.cellHeightPx = base + index;
                            pushScreen(8);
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
                    pushScreen(8);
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
                                    paused = true;
                                    returnToPrevious();
                                    return;
                                }
                                break;
                            }
                            paused = false;
                            returnToPrevious();
                            return;
                        case 34:
                            if (selected != 0) {
                                returnToPrevious();
                                paused = true;
                                return;
                            }
                            setState(35);
                            return;
                        case 35:
                            if (inputBuffer.length > 0) {
                                if (!getOperatorCode().equals("CNG") && !getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT")) {
                                    menu.requestRegisterUser(new String(inputBuffer), null, selfRef);
                                    setOverlayState(35, 35);
                                    return;
                                }
                                setState(36);
                                return;
                            }
                            break;
                        case 36:
                            if (secondaryInput.length > 0) {
                                menu.requestRegisterUser(new String(inputBuffer), new String(secondaryInput), selfRef);
                                setOverlayState(36, 36);
                                return;
                            }
                            break;
                        case 37:
                        case 38:
                        case 39:
                            returnToPrevious();
                            return;
                        case 40:
                            cancelPendingRequest();
                            rankingFilter = selected;
                            menu.requestRateGame(10 - selected, null, selfRef);
                            setOverlayState(40, 40);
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
                            if (selected != 1) {
                                if (selected != 0) {
                                    if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("CNG") && !getOperatorCode().equals("NXT") || selected != 3) {
                                        if (!getOperatorCode().equals("SPR") && !getOperatorCode().equals("NXT") || selected != 2) {
                                            break;
                                        }
                                        StringBuffer url = new StringBuffer();
                                        url.append(((MIDlet) BaseMidlet.getInstance()).getAppProperty("PCS-Game-Lobby-URI"));
                                        url.append(((MIDlet) BaseMidlet.getInstance()).getAppProperty("PCS-Game-Main"));
                                        openUrl(url.toString());
                                        return;
                                    }
                                    cancelPendingRequest();
                                    menu.requestRecommendations(selfRef);
                                    setOverlayState(3, 45);
                                    return;
                                }
                                cancelPendingRequest();
                                menu.requestHighScores("", 0, selfRef);
                                setOverlayState(44, 45);
                                return;
                            }
                            setState(40);
                            return;
                        case 53:
                        case 54:
                            if (!isCursorAtEnd()) {
                                int base = currentItem * 8;
                                short position = itemData[base + 0];
                                short count = itemData[base + 4];
                                short pageSize = itemData[base + 1];
                                short next;
                                if (position < count - pageSize) {
                                    next = (short) Math.min(position + pageSize, count - 1);
                                } else {
                                    next = position;
                                }
                                itemData[base + 5] = position;
                                itemData[base + 0] = next;
                                return;
                            }
                            pushScreen(5);
                            return;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    public final void onActionTarget(BitmapFont screen, int state, Object command) {
        switch (state) {
            case 1:
                if (command != getCmdOk()) {
                    if (command == getCmdExit()) {
                        setAlternateMode(false);
                    }
                } else {
                    setAlternateMode(true);
                }
                if (!saveRecordB(-1)) {
                    setState(19);
                    return;
                }
                if (hasOperator()) {
                    if (getDisplayText(false) != null && getDisplayText(false).length != 0) {
                        setState(33);
                        return;
                    }
                    setOverlayState(33, 38);
                    menu.requestNickname(selfRef);
                    return;
                }
                returnToPrevious();
                return;
            case 7:
            case 28:
            case 29:
            case 30:
                break;
            case 8:
                if (command == getCmdOk()) {
                    saveRecordB(-1);
                    saveRecordA(-1);
                    openUrl(((MIDlet) BaseMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL"));
                    catalogOpened = true;
                    setState(5);
                }
                break;
            case 17:
                if (command == getCmdOk()) {
                    if (hasOperator() && !paused) {
                        setInputText(getDisplayText(false));
                        pushScreen(9);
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
                    pushScreen(9);
                    return;
                }
                break;
            case 24:
                {
                    PetScreen.gameInProgress = false;
                    saveRecordA(-1);
                    PetScreen.playState.restart();
                    setState(17);
                    BitmapFont.running = false;
                    PetScreen.setNextScreen(5);
                    if (0 != 0) {
                        getSubState();
                        return;
                    }
                    break;
                }
            default:
                if (hasOperator()) {
                    switch (state) {
                        case 32:
                            if (command == getCmdSelect()) {
                                resetMenu();
                                setState(subMode);
                                return;
                            }
                            break;
                        case 33:
                            {
                                int selected = screen.getCounter();
                                if (selected == 0) {
                                    paused = false;
                                    returnToPrevious();
                                    return;
                                }
                                if (selected == 1) {
                                    paused = true;
                                    returnToPrevious();
                                    return;
                                }
                                break;
                            }
                        case 34:
                            if (command == getCmdConfirm()) {
                                if (screen.getCounter() != 0) {
                                    paused = true;
                                    returnToPrevious();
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
                                menu.requestRegisterUser(new String(inputBuffer), null, selfRef);
                                setOverlayState(35, 35);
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
                                deleteSecondaryChar();
                                return;
                            }
                            menu.requestRegisterUser(new String(inputBuffer), new String(secondaryInput), selfRef);
                            setOverlayState(36, 36);
                            return;
                        case 40:
                            {
                                if (command != getCmdConfirm()) {
                                    setState(45);
                                    return;
                                }
                                // Rows run from the highest filter down, so row 0 requests ranking
                                // 10 and row 9 requests ranking 1.
                                int ranking = 10 - screen.getCounter();
                                cancelPendingRequest();
                                menu.requestRateGame(ranking, null, selfRef);
                                setOverlayState(40, 40);
                                return;
                            }
                        case 52:
                            if (command == getCmdOk()) {
                                setOverlayState(52, 5);
                                startRequest(selectedIndex);
                                return;
                            }
                            pushScreen(5);
                            return;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    public abstract void onChoice(BitmapFont screen, int state, Object target);

    public abstract BitmapFont getMainScreen();

    public abstract int mapKey(int key);

    public abstract void openLink(String link);
}
