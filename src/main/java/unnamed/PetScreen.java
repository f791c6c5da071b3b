package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game canvas: screen size, fonts, texts, math helpers, time, soft keys, the text box and the
 * shared game statics.
 */
public class PetScreen extends GameScreen {
    /** Canvas width in pixels. */
    public static int screenWidth;
    /** Canvas height in pixels. */
    public static int screenHeight;
    /** Half of screenWidth. */
    public static int halfWidth;
    /** The game fonts (0, 1 and 2). */
    public static BitmapFont[] fonts = new BitmapFont[3];

    /** Frame timestamp in ms, taken once per frame. */
    public static long elapsedMs;
    /** ms since the previous frame. */
    public static long frameDelta;
    /** Wall-clock time in ms that drives the pet needs and the calendar. */
    public static long gameClock;
    /** The value of gameClock before the last update. */
    public static long lastClock;
    /** Day counter of the current pet. */
    public static int playDays;

    /** The current game scene. */
    public static int gameState;
    /** True while a modal overlay is open. */
    public static boolean hasIntro;
    /** Debug toggles. */
    public static boolean[] flags = new boolean[10];
    /** Which of the two exit choices was taken. */
    public static boolean resumed;
    /** True once a game has been started. */
    public static boolean gameInProgress;
    /** Set when a scene start is requested. */
    public static boolean scenePending;

    /** Text id of the left soft key, -1 for none. */
    public static int lastSelA = -1;
    /** Text id of the right soft key, -1 for none. */
    public static int lastSelB = -1;
    /** Soft key without a label. */
    public static int sentinelNull = -1;
    /** Left soft key when nothing can be selected. */
    public static int sentinelEmpty = -1;
    /** Left soft key while the name input is empty. */
    public static int continueKey = -1;

    /** The pet's name. */
    public static char[] dogName;
    /** The owner's name. */
    public static char[] playerName;
    /** The money. */
    public static int energy;
    /** Game title for the exit and new-game prompts. */
    public static char[] gameName;

    /** The single RhythmScene. */
    public static RhythmScene playState;
    /** The pet model. */
    public static ActionStateMachine pet;

    /** Skeleton rows, ten per skeleton. */
    public static int[][] frameTable;
    /** Animation stream. */
    public static byte[] textData;
    /** Start offset of each animation in textData. */
    public static int[] textOffsets2;
    /** 4-byte values, frameCount2 * 4 bytes per entry. */
    public static byte[] stringData;
    /** Number of bones. */
    public static int frameCount2;
    /** Number of entries in the draw order. */
    public static int variantA;
    /** Initial draw order. */
    public static int[] baseDrawOrder;
    /** RGB values, 8 per colour set. */
    public static int[] palette;
    /** Outline radius, -1 for none. */
    public static int outlineWidth;

    /** One-shot event for the RhythmScene, which resets it to 0. */
    public int lastCommand;
    /** True while the text box is open. */
    public boolean dialogVisible;

    private static Random randomGenerator = new Random();
    /** Sine in 16.16 for 256 steps per turn. */
    private static int[] sineTable = new int[256];
    /** Tangent in 16.16 at the middle between the steps 0..63 and 1..64. */
    private static int[] tangentBounds = new int[64];
    private static int nextGameState = -1;
    private static boolean active;

    private char[][] hintLines;
    private int stage;
    private int nextStage = -1;
    private boolean inGame;
    /** Set for the first frame and after a suspension: the next frame delta is 0. */
    private boolean frameResync = true;
    private Image background;
    private char[] inputText;

    private char[][] boxLines;
    private int boxFirst;
    private int boxPageLines;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private Image boxIcon;

    private final char[] cmdSelect = new char[0];
    private final char[] cmdOk = new char[0];
    private final char[] cmdBack = new char[0];
    private final char[] cmdCancel = new char[0];
    private final char[] cmdNext = new char[0];
    private final char[] cmdConfirm = new char[0];
    private final char[] cmdAccept = new char[0];
    private final char[] cmdClear = new char[0];
    private final char[] cmdExit = new char[0];

    static {
        for (int i = 0; i < 256; i++) {
            sineTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 65536 + 0.5);
        }
        for (int i = 0; i < 64; i++) {
            double angle = (i + 0.5) * Math.PI / 128;
            tangentBounds[i] = (int) Math.floor(Math.sin(angle) / Math.cos(angle) * 65536 + 0.5);
        }
    }

    public PetScreen() {
        super();
        BitmapFont.canvas = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = screenWidth / 2;
    }

    /**
     * Returns game text id from text group 0.
     */
    public static char[] getString(int id) {
        PetScreen screen = BitmapFont.canvas;
        return screen.getTextLine(id, screen.getHintLines(), 0);
    }

    public static int measureText(char[] text, int font) {
        return fonts[font].lookup(text, 0, text.length);
    }

    public static int measureChar(char c, int font) {
        char[] text = {c};
        return fonts[font].lookup(text, 0, 1);
    }

    /**
     * Draws one line with its top-left corner at x, y.
     */
    public static void drawTextLine(Graphics g, char[] text, int font, int x, int y) {
        fonts[font].drawText(g, text, 0, text.length, x, y, 0);
    }

    /**
     * Draws a text with every character in a cell of cellWidth, except the separator, which keeps
     * its own width.
     */
    public static void drawTextStyled(Graphics g, char[] text, int font, int x, int y, int cellWidth, char separator) {
        BitmapFont f = fonts[font];
        int savedWidth = f.fixedWidth;
        int savedChar = f.posY;
        f.fixedWidth = cellWidth;
        f.posY = separator;
        f.drawText(g, text, 0, text.length, x, y, 0);
        f.fixedWidth = savedWidth;
        f.posY = savedChar;
    }

    /**
     * Draws count lines starting at first, one line height apart; centred in width when centre is
     * set.
     */
    public static void drawLines(Graphics g, BitmapFont font, char[][] lines, int x, int y, int width, int first, int count, boolean centre) {
        int lineHeight = font.getSpeedX() + 1;
        for (int i = 0; i < count && first + i < lines.length; i++) {
            char[] line = lines[first + i];
            int lineX = x;
            if (centre) {
                lineX += (width - font.lookup(line, 0, line.length)) / 2;
            }
            font.drawText(g, line, 0, line.length, lineX, y + i * lineHeight, 0);
        }
    }

    /**
     * Number of lines of this font that fit in height.
     */
    public static int linesFitting(BitmapFont font, int height) {
        return height / (font.getSpeedX() + 1);
    }

    /**
     * Draws the labels of the soft keys set with setSoftKeys.
     */
    public static void drawSoftKeys(Graphics g) {
        char[] left = null;
        char[] right = null;
        if (lastSelA != -1) {
            left = getString(lastSelA);
        }
        if (lastSelB != -1) {
            right = getString(lastSelB);
        }
        BitmapFont.canvas.drawLabels(g, left, right);
    }

    /**
     * Sets the text ids of the soft-key labels; -1 is no label.
     */
    public static void setSoftKeys(int left, int right) {
        lastSelA = left;
        lastSelB = right;
    }

    /**
     * Returns a value in 0..n-1.
     */
    public static int random(int n) {
        return randomGenerator.nextInt(n);
    }

    /**
     * Returns a value in low..high-1.
     */
    public static int randomRange(int low, int high) {
        return low + random(high - low);
    }

    public static int abs(int value) {
        return Math.abs(value);
    }

    public static int falloff(int difference) {
        return abs(difference);
    }

    public static int clamp(int value, int low, int high) {
        return Math.min(Math.max(value, low), high);
    }

    /**
     * Sine in 16.16; 256 steps per turn.
     */
    public static int sin(int angle) {
        return sineTable[angle & 255];
    }

    /**
     * Cosine in 16.16; 256 steps per turn.
     */
    public static int cos(int angle) {
        return sineTable[(angle + 64) & 255];
    }

    /**
     * Returns the angle (0..255) whose cosine goes with x and whose sine goes with y.
     */
    public static int angleOf(int x, int y) {
        long ax = abs(x);
        long ay = abs(y);
        // The angle in the first quarter is the number of tangent bounds below ay / ax.
        int low = 0;
        int high = 64;
        while (low < high) {
            int middle = (low + high) >> 1;
            if ((ay << 16) > tangentBounds[middle] * ax) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        if (x < 0) {
            low = 128 - low;
        }
        if (y < 0) {
            low = -low;
        }
        return low & 255;
    }

    public static int intToFixed(int value) {
        return value << 16;
    }

    public static int fixedToInt(int value) {
        return value >> 16;
    }

    public static int mulFixed(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    public static int divFixed(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /**
     * Moves gameClock to the frame time; the value of the previous frame goes to lastClock, so
     * several calls in one frame do not lose it. With hold set, lastClock is made equal to
     * gameClock: no time has passed.
     */
    public static void updateClock(boolean hold) {
        if (gameClock != elapsedMs) {
            lastClock = gameClock;
            gameClock = elapsedMs;
        }
        if (hold) {
            lastClock = gameClock;
        }
    }

    public static char[] daysSince() {
        return Integer.toString(playDays).toCharArray();
    }

    /**
     * Requests a scene change; renderFrame applies it.
     */
    public static void setNextScreen(int state) {
        nextGameState = state;
    }

    public static void setMode(int state) {
        setNextScreen(state);
    }

    public static void setSuspended(boolean suspended) {
        RhythmScene.paused = suspended;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static void startScene() {
        // completed by the scene issue
    }

    /**
     * Returns the image, or null when it cannot be loaded.
     */
    public static Image loadImage(String path) {
        if (path == null) {
            return null;
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens a resource; null when it does not exist.
     */
    public static DataInputStream openResource(String path) {
        InputStream in = PetScreen.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        return new DataInputStream(in);
    }

    /**
     * Reads a whole resource; null when it cannot be read.
     */
    public static byte[] readResource(String path) {
        try {
            InputStream in = PetScreen.class.getResourceAsStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static char[] getVersionText() {
        return BaseMidlet.getInstance().getAppProperty("MIDlet-Version").toCharArray();
    }

    public static char[] getExtraInfoText() {
        return null;
    }

    /**
     * Opens the text box. Lines are wrapped to the width left by the 5 px margins and the icon,
     * and shown a page at a time.
     */
    public void showText(char[] text, char[][] args, int x, int y, int width, int height, Image icon, int anchor) {
        int textWidth = width - 10;
        if (icon != null) {
            textWidth -= icon.getWidth() + 5;
        }
        boxLines = wrapText(fonts[0], text, textWidth, args);
        boxPageLines = Math.max(1, linesFitting(fonts[0], height - 10));
        boxFirst = 0;
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        boxIcon = icon;
        dialogVisible = true;
    }

    /**
     * True when the last page of the text box is shown.
     */
    public boolean isDialogComplete() {
        return boxLines == null || boxFirst + boxPageLines >= boxLines.length;
    }

    /**
     * Shows the next page. On the last page the box is closed and true is returned.
     */
    public boolean confirmStep() {
        if (isDialogComplete()) {
            dialogVisible = false;
            return true;
        }
        boxFirst += boxPageLines;
        return false;
    }

    public void clearSelection() {
        dialogVisible = false;
    }

    /**
     * Draws the text box when it is open.
     */
    public void drawStatus(Graphics g) {
        if (!dialogVisible) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0);
        g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        int textX = boxX + 5;
        int textWidth = boxWidth - 10;
        if (boxIcon != null) {
            g.drawImage(boxIcon, boxX + 5, boxY + 5, Graphics.TOP | Graphics.LEFT);
            textX += boxIcon.getWidth() + 5;
            textWidth -= boxIcon.getWidth() + 5;
        }
        drawLines(g, fonts[0], boxLines, textX, boxY + 5, textWidth, boxFirst, boxPageLines, false);
    }

    /**
     * Frame delta in ms.
     */
    public int getElapsed() {
        return (int) frameDelta;
    }

    public int getStage() {
        return stage;
    }

    public int topScreen() {
        return stage;
    }

    /**
     * Draws the image region sx, sy, w, h with its top-left corner at x, y.
     */
    public void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y) {
        g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void renderFrame(int delta) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = screenWidth / 2;
        long now = System.currentTimeMillis();
        if (frameResync) {
            frameDelta = 0;
            frameResync = false;
        } else {
            frameDelta = now - elapsedMs;
        }
        elapsedMs = now;
        if (gameName == null) {
            gameName = getTitle().toCharArray();
        }
        if (nextStage != -1) {
            stage = nextStage;
            nextStage = -1;
        }
        if (nextGameState != -1) {
            gameState = nextGameState;
            nextGameState = -1;
        }
        // completed by the start and scene issues
    }

    public void drawScreen(Graphics g) {
        // completed by the start and scene issues
    }

    public void drawUi(Graphics graphics, BitmapFont ui, int state) {
        // completed by the start issue
    }

    /**
     * Records the stage request; renderFrame applies it.
     */
    public void pushScreen(int screen) {
        nextStage = screen;
    }

    public BitmapFont buildScreenState(int state, int previousState) {
        if (inGame) {
            return buildInGameScreen(state);
        }
        return buildScreen(state, previousState);
    }

    public void onSelect(BitmapFont screen, int state) {
        if (inGame) {
            onInGameAction(screen, state);
            return;
        }
        onAction(screen, state);
    }

    public void onChoice(BitmapFont screen, int state, Object target) {
        if (state == 49 || state == 50) {
            onDialogCommand(state, target);
            return;
        }
        onActionTarget(screen, state, target);
    }

    public void onTimeoutElapsed(int state) {
        handleTimeout(state);
    }

    public void onDelayElapsed(int state) {
        handleSoftKeyInput(state);
    }

    public void writeState(DataOutputStream out) {
        // completed by the save issue
    }

    public void readState(DataInputStream in) {
        // completed by the save issue
    }

    public void writeExtra(DataOutputStream out) {
        // completed by the save issue
    }

    public void readExtra(DataInputStream in) {
        // completed by the save issue
    }

    public char[][] splitLines(char[] text, char[][] args) {
        return wrapText(getMainScreen(), text, 128, args);
    }

    public void setBackground(Image image) {
        background = image;
    }

    /**
     * Draws the soft-key labels at the bottom corners; null is no label.
     */
    public void drawLabels(Graphics graphics, char[] start, char[] end) {
        BitmapFont font = fonts[0];
        int y = screenHeight - font.getSpeedX() - 1;
        if (start != null) {
            font.drawText(graphics, start, 0, start.length, 1, y, 0);
        }
        if (end != null) {
            font.drawText(graphics, end, 0, end.length, screenWidth - 1, y, 8);
        }
    }

    public void setInputText(char[] text) {
        inputText = text;
    }

    public String getTitle() {
        return BaseMidlet.getInstance().getAppProperty("MIDlet-Name");
    }

    public String getLeftLabel() {
        return BaseMidlet.getInstance().getAppProperty("MIDlet-Version");
    }

    public String getRightLabel() {
        return BaseMidlet.getInstance().getAppProperty("MIDlet-Vendor");
    }

    public int getFrameDelay() {
        return 50;
    }

    /**
     * Leaves the in-game menu and goes back to the game.
     */
    public int getSubState() {
        inGame = false;
        pushScreen(9);
        return stage;
    }

    public void setOverlay(int overlay) {
        pushScreen(overlay);
    }

    public Object getCmdSelect() {
        return cmdSelect;
    }

    public Object getCmdOk() {
        return cmdOk;
    }

    public Object getCmdBack() {
        return cmdBack;
    }

    public Object getCmdCancel() {
        return cmdCancel;
    }

    public Object getCmdNext() {
        return cmdNext;
    }

    public Object getCmdConfirm() {
        return cmdConfirm;
    }

    public Object getCmdAccept() {
        return cmdAccept;
    }

    public Object getCmdClear() {
        return cmdClear;
    }

    public Object getCmdExit() {
        return cmdExit;
    }

    /**
     * Called by the game thread when it is suspended: the pause is not counted as a frame.
     */
    public void clearState() {
        frameResync = true;
    }

    public void shutdown() {
        if (menu != null) {
            menu.shutdown();
        }
        flushPlayer();
    }

    /**
     * The group-0 text table; loaded on first use.
     */
    public char[][] getHintLines() {
        if (hintLines == null) {
            hintLines = loadTexts(0);
        }
        return hintLines;
    }

    public BitmapFont getMainScreen() {
        return fonts[0];
    }

    public int mapKey(int key) {
        return -1;
    }

    public void openLink(String link) {
    }
}
