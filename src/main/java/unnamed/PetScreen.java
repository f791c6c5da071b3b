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
    public static long frameTimeMs;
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
    public static boolean overlayOpen;
    /** Debug toggles. */
    public static boolean[] debugFlags = new boolean[10];
    /** Which of the two exit choices was taken. */
    public static boolean resumed;
    /** True once a game has been started. */
    public static boolean gameInProgress;
    /** Set when a scene start is requested. */
    public static boolean scenePending;

    /** Text id of the left soft key, -1 for none. */
    public static int leftSoftKey = -1;
    /** Text id of the right soft key, -1 for none. */
    public static int rightSoftKey = -1;
    /** Soft key without a label. */
    public static int noLabel = -1;
    /** Left soft key when nothing can be selected. */
    public static int emptyCellLabel = -1;
    /** Left soft key while the name input is empty. */
    public static int continueKey = -1;

    /** The pet's name. */
    public static char[] dogName = new char[0];
    /** The owner's name. */
    public static char[] playerName = new char[0];
    /** The money. */
    public static int money;
    /** The score: 50 for each nearly full need after a care action. */
    public static int score;
    /** Game title for the exit and new-game prompts. */
    public static char[] gameName;

    /** The single RhythmScene. */
    public static RhythmScene playState;
    /** The pet model. */
    public static ActionStateMachine pet;

    /** Skeleton rows, ten per skeleton. */
    public static int[][] boneTable;
    /** Animation stream. */
    public static byte[] animationData;
    /** Start offset of each animation in animationData. */
    public static int[] poseClipOffsets;
    /** 4-byte values, boneCount * 4 bytes per entry. */
    public static byte[] storedPoses;
    /** Number of bones. */
    public static int boneCount;
    /** Number of entries in the draw order. */
    public static int drawOrderLength;
    /** Initial draw order. */
    public static int[] baseDrawOrder;
    /** RGB values, 8 per colour set. */
    public static int[] palette;
    /** Outline radius, -1 for none. */
    public static int outlineWidth;

    /** One-shot event for the RhythmScene, which resets it to 0. */
    public int pendingGreeting;
    /** True while the text box is open. */
    public boolean dialogVisible;

    private static Random randomGenerator = new Random();
    /** Sine in 16.16 for 256 steps per turn. */
    private static int[] sineTable = new int[256];
    /** Tangent in 16.16 at the middle between the steps 0..63 and 1..64. */
    private static int[] tangentBounds = new int[64];
    /**
     * -1 when no scene change is requested.
     */
    private static int nextGameState = -1;
    /** The scene that is set up; a new gameState is set up when it differs. */
    private static int scene;
    private static boolean active;

    /**
     * Null until getHintLines loads it, and again after a language change.
     */
    private char[][] gameTexts;
    /** Start-up step done by the next frame; -1 once everything is loaded. */
    private int loadStep;
    /** True once the splash has been shown after the first prompts. */
    private boolean splashShown;
    private int stage;
    /**
     * -1 when no stage request is pending.
     */
    private int nextStage = -1;
    /**
     * Chooses which builder and select handler the dialogs use.
     */
    private boolean inGameMenu;
    /** Set for the first frame and after a suspension: the next frame delta is 0. */
    private boolean frameResync = true;
    private Image background;
    /** The dialog whose text scrolling is registered. */
    private BitmapFont scrolledUi;
    /**
     * The name handed over for the top ten; null when there is none.
     */
    private char[] scoreEntryName;

    /**
     * The wrapped text of the box. boxFirst is the first line of the page shown, and boxPageLines
     * the lines per page.
     */
    private char[][] boxLines;
    private int boxFirst;
    private int boxPageLines;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private Image boxIcon;

    /** The command labels: placeholders that name their command, compared by identity. */
    private final char[] cmdSelect = "#select".toCharArray();
    private final char[] cmdOk = "#ok".toCharArray();
    private final char[] cmdBack = "#back".toCharArray();
    private final char[] cmdCancel = "#cancel".toCharArray();
    private final char[] cmdNext = "#next".toCharArray();
    private final char[] cmdConfirm = "#confirm".toCharArray();
    private final char[] cmdAccept = "#accept".toCharArray();
    private final char[] cmdClear = "#clear".toCharArray();
    private final char[] cmdExit = "#exit".toCharArray();

    static {
        for (int i = 0; i < 256; i++) {
            // Each entry is rounded to the nearest 16.16 value; entry 64 is exactly 65536.
            sineTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 65536 + 0.5);
        }
        for (int i = 0; i < 64; i++) {
            // Bound i sits half a step past step i, so counting the bounds below a tangent rounds
            // to the nearest step. Example: entry 0 is tan(π/256) * 65536, about 804.
            double angle = (i + 0.5) * Math.PI / 128;
            tangentBounds[i] = (int) Math.floor(Math.sin(angle) / Math.cos(angle) * 65536 + 0.5);
        }
    }

    public PetScreen() {
        super();
        // The statics are set first: getString reaches this screen through BitmapFont.canvas.
        BitmapFont.canvas = this;
        ActionStateMachine.engine = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = screenWidth / 2;
        initScreen();
        initTextInput();
        allocatePlayers(9);
        highScoreNames = new char[10][];
        highScores = new int[10];
        // -1 means no language has been chosen yet. The first prompts ask for one while it stays
        // -1.
        langIndex = -1;
    }

    /**
     * Returns game text id from text group 0.
     */
    public static char[] getString(int id) {
        PetScreen screen = BitmapFont.canvas;
        return screen.getTextLine(id, screen.getHintLines(), 0);
    }

    public static int measureText(char[] text, int font) {
        return fonts[font].measureChars(text, 0, text.length);
    }

    public static int measureChar(char c, int font) {
        char[] text = {c};
        return fonts[font].measureChars(text, 0, 1);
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
    public static void drawTextFixedWidth(Graphics g, char[] text, int font, int x, int y, int cellWidth, char separator) {
        BitmapFont f = fonts[font];
        // The fonts are shared, so both fields are restored after drawing. posY carries the
        // separator while drawing.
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
        // Lines sit getSpeedX() + 1 pixels apart, as in linesFitting and drawLabels.
        int lineHeight = font.getSpeedX() + 1;
        for (int i = 0; i < count && first + i < lines.length; i++) {
            char[] line = lines[first + i];
            int lineX = x;
            if (centre) {
                // A line wider than width gets a negative offset and starts left of x.
                lineX += (width - font.measureChars(line, 0, line.length)) / 2;
            }
            font.drawText(g, line, 0, line.length, lineX, y + i * lineHeight, 0);
        }
    }

    /**
     * Number of lines of this font that fit in height.
     */
    public static int linesFitting(BitmapFont font, int height) {
        // Example: height 50 with getSpeedX() 9 gives 5 lines.
        return height / (font.getSpeedX() + 1);
    }

    /**
     * Draws the labels of the soft keys set with setSoftKeys.
     */
    public static void drawSoftKeys(Graphics g) {
        char[] left = null;
        char[] right = null;
        if (leftSoftKey != -1) {
            left = getString(leftSoftKey);
        }
        if (rightSoftKey != -1) {
            right = getString(rightSoftKey);
        }
        BitmapFont.canvas.drawLabels(g, left, right);
    }

    /**
     * Sets the text ids of the soft-key labels; -1 is no label.
     */
    public static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Returns a value in 0..n-1.
     */
    public static int random(int n) {
        // n must be positive; nextInt throws IllegalArgumentException otherwise.
        return randomGenerator.nextInt(n);
    }

    /**
     * Returns a value in low..high-1.
     */
    public static int randomRange(int low, int high) {
        // high must be greater than low.
        return low + random(high - low);
    }

    public static int abs(int value) {
        return Math.abs(value);
    }

    public static int clamp(int value, int low, int high) {
        return Math.min(Math.max(value, low), high);
    }

    /**
     * Sine in 16.16; 256 steps per turn.
     */
    public static int sin(int angle) {
        // & 255 wraps any angle, including negatives: -1 reads entry 255.
        return sineTable[angle & 255];
    }

    /**
     * Cosine in 16.16; 256 steps per turn.
     */
    public static int cos(int angle) {
        // 64 steps is a quarter turn, so cos(0) reads sin(64), which is 65536.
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
            // The sides are compared as ay * 65536 against bound * ax in long arithmetic, so no
            // division is needed and ax == 0 counts as steeper than every bound. Example: x = 1, y
            // = 1 passes the bound of step 31 (just under 65536) but not that of step 32 (just
            // over), giving 32, an eighth of a turn.
            if ((ay << 16) > tangentBounds[middle] * ax) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        // Mirroring by x gives the second quarter (128 - low), and negating by y gives the lower
        // half. The final & 255 folds negatives, so x = -1, y = -1 yields -96 & 255 = 160.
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
        // The arithmetic shift rounds towards minus infinity: -0.5 (-32768) gives -1.
        return value >> 16;
    }

    public static int mulFixed(int a, int b) {
        // The long keeps the full product before the shift. Example: mulFixed(196608, 32768), that
        // is 3.0 * 0.5, gives 98304, which is 1.5.
        return (int) (((long) a * b) >> 16);
    }

    public static int divFixed(int a, int b) {
        // The dividend is widened before the 16-bit shift so it cannot overflow. b = 0 throws
        // ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    /**
     * Moves gameClock to the frame time; the value of the previous frame goes to lastClock, so
     * several calls in one frame do not lose it. With hold set, lastClock is made equal to
     * gameClock: no time has passed.
     */
    public static void updateClock(boolean hold) {
        // The equality check stops a second call in the same frame from copying the current time
        // into lastClock.
        if (gameClock != frameTimeMs) {
            lastClock = gameClock;
            gameClock = frameTimeMs;
        }
        if (hold) {
            lastClock = gameClock;
        }
    }

    public static char[] daysSince() {
        // Returns the day counter as decimal digits; 12 gives "12".
        return Integer.toString(playDays).toCharArray();
    }

    /**
     * Requests a scene change; renderFrame applies it.
     */
    public static void setNextScreen(int state) {
        nextGameState = state;
    }

    public static void setSuspended(boolean suspended) {
        RhythmScene.paused = suspended;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    /**
     * Called when the pet is set up (setUpPet, which sets scenePending): the next frame shows it,
     * so there is nothing more to start.
     */
    public static void startScene() {
    }

    /**
     * Returns the image, or null when it cannot be loaded.
     */
    public static Image loadImage(String path) {
        if (path == null) {
            return null;
        }
        try {
            return Image.createImage(placeholder(path, "/blank.png"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens a resource; null when it does not exist.
     */
    public static DataInputStream openResource(String path) {
        InputStream in = PetScreen.class.getResourceAsStream(placeholder(path, "/blank.dat"));
        if (in == null) {
            return null;
        }
        return new DataInputStream(in);
    }

    /**
     * Fills the pet-model tables in their plainest working form, as the model data is not in the
     * code: one dog of circles for every skeleton block, and one still pose that every animation
     * id plays once.
     */
    static void loadPetModel() {
        // Per bone: parent, x, y and z offset from the parent in pixels at full scale, radius, and
        // the colour nibbles (low: normal, high: while setBoneFlag is set). 0 root on the ground
        // (never drawn), 1 chest, 2 head, 3 snout, 4 and 14 ears, 5 and 6 eyes, 7 rear, 8 to 11
        // legs, 12 tail, 13 nose (the carry point), 15 to 24 points in the chest (the petting hand
        // uses 24). The head is towards -z, the walking direction at heading 0.
        final int[] bones = {
            0, 0, 0, 0, 0, 0x00,
            0, 0, -20, -7, 12, 0x01,
            1, 0, -16, -8, 11, 0x01,
            2, 0, 4, -9, 6, 0x02,
            2, -8, -8, 2, 4, 0x04,
            2, -4, -3, -9, 2, 0x13,
            2, 4, -3, -9, 2, 0x13,
            1, 0, 1, 14, 11, 0x01,
            1, -7, 13, -3, 5, 0x02,
            1, 7, 13, -3, 5, 0x02,
            7, -7, 12, 2, 5, 0x02,
            7, 7, 12, 2, 5, 0x02,
            7, 0, -9, 9, 4, 0x04,
            3, 0, -2, -6, 3, 0x03,
            2, 8, -8, 2, 4, 0x04,
            1, 0, 0, 0, 0, 0x01, 1, 0, 0, 0, 0, 0x01, 1, 0, 0, 0, 0, 0x01, 1, 0, 0, 0, 0, 0x01, 1, 0, 0, 0, 0, 0x01,
            1, 0, 0, 0, 0, 0x01, 1, 0, 0, 0, 0, 0x01, 1, 0, 0, 0, 0, 0x01, 1, 0, 0, 0, 0, 0x01, 1, 0, 0, 0, 0, 0x01
        };
        // Per colour set: outline, coat, patches, eyes and nose, ears, then the coat again. Sets 0
        // to 2 are brown, sets 3 to 5 light.
        final int[] coats = {
            0x301c0c, 0xa8682c, 0xf0ece0, 0x181818, 0x6c4420, 0xa8682c, 0xa8682c, 0xa8682c,
            0x301c0c, 0xe8d8b4, 0xf8f8f8, 0x181818, 0xb89868, 0xe8d8b4, 0xe8d8b4, 0xe8d8b4
        };
        // At 512, the one animation script: header 0 (no bridge), one keyframe (pose clip 0, ticks
        // 0 to 16, forward, once, no sound trigger, speed 3) and the end mark. At 520, pose clip 0:
        // two keys, at tick 0 "stored pose 0" and at tick 16 "no change".
        final byte[] scripts = {0, 0, 0, 16, 1, -1, 0x30, -1, 2, 0, 0, 7, 16, 0, 10, 0x40, 0, -1, -1};
        // 150 values at six per bone give 25 bones.
        boneCount = bones.length / 6;
        boneTable = new int[40][boneCount];
        storedPoses = new byte[boneCount * 4];
        // Bone 0 is the root and is left out of the draw order, so 25 bones give 24 entries.
        baseDrawOrder = new int[boneCount - 1];
        for (int i = 0; i < boneCount; i++) {
            // The same dog goes into all four ten-row blocks of the 40 rows. Rows 6, 7 and 8 of
            // each block take parent, radius and colour.
            for (int b = 0; b < 40; b += 10) {
                boneTable[b + 6][i] = bones[i * 6];
                boneTable[b + 7][i] = bones[i * 6 + 4];
                boneTable[b + 8][i] = bones[i * 6 + 5];
            }
            // Three 10-bit fields biased by 512, doubled because the skeleton halves the pose.
            int packed = (bones[i * 6 + 1] * 2 + 512 << 20) | (bones[i * 6 + 2] * 2 + 512 << 10) | (bones[i * 6 + 3] * 2 + 512);
            for (int k = 0; k < 4; k++) {
                // Big-endian byte order: k = 0 takes bits 24..31.
                storedPoses[i * 4 + k] = (byte) (packed >> 24 - 8 * k);
            }
            if (i > 0) {
                baseDrawOrder[i - 1] = i;
            }
        }
        drawOrderLength = baseDrawOrder.length;
        outlineWidth = 1;
        palette = new int[48];
        for (int i = 0; i < 48; i++) {
            // 48 entries are six sets of eight. The first 24 copy the brown row and the rest the
            // light row; for example, entry 27 is coats[8 + 3].
            palette[i] = coats[(i < 24 ? 0 : 8) + (i & 7)];
        }
        // Animation ids 0 to 255 all point to the script at 512 (big-endian 0x0200).
        animationData = new byte[512 + scripts.length];
        for (int id = 0; id < 256; id++) {
            // Only the high byte is written and the low byte stays 0, so every two-byte offset
            // reads 0x0200.
            animationData[id * 2] = 2;
        }
        System.arraycopy(scripts, 0, animationData, 512, scripts.length);
        // The first eight bytes of scripts hold the script, so the pose clip begins at 512 + 8.
        poseClipOffsets = new int[] {520};
    }

    /**
     * A blank resource name stands for missing art or data: the blank placeholder serves it.
     */
    private static String placeholder(String path, String blank) {
        // path must not be null, as length() is called on it.
        if (path.length() == 0) {
            return blank;
        }
        return path;
    }

    /**
     * Reads a whole resource; null when it cannot be read.
     */
    public static byte[] readResource(String path) {
        try {
            // A missing resource gives a null stream. The exception that follows is caught below,
            // so null is returned.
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
        // There is a 5 px margin on each side, and an icon takes its width plus a 5 px gap.
        // Example: width 120 with a 16 px icon leaves 89 px.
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
    public boolean nextTextPage() {
        // With boxLines null the box counts as complete, so the call just closes it.
        if (isDialogComplete()) {
            dialogVisible = false;
            return true;
        }
        boxFirst += boxPageLines;
        return false;
    }

    public void closeTextBox() {
        dialogVisible = false;
    }

    /**
     * Draws the text box when it is open.
     */
    public void drawTextBox(Graphics g) {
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

    /**
     * Draws the image region sx, sy, w, h with its top-left corner at x, y.
     */
    public void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y) {
        g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void renderFrame(int delta) {
        // The size is read every frame so a canvas size change reaches halfWidth and the layout.
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = screenWidth / 2;
        long now = System.currentTimeMillis();
        // frameTimeMs starts at 0, so without the resync the first delta would be the whole
        // wall-clock time. After a suspension the pause would count as one long frame.
        if (frameResync) {
            frameDelta = 0;
            frameResync = false;
        } else {
            frameDelta = now - frameTimeMs;
        }
        frameTimeMs = now;
        if (gameName == null) {
            gameName = getTitle().toCharArray();
        }
        if (loadStep != -1) {
            // While loading, each frame does one step and nothing else runs or is drawn but the
            // blank screen.
            loadNext();
            return;
        }
        if (nextStage != -1) {
            // The request is cleared before enterStage, so one made while it runs is kept for the
            // next frame.
            int requested = nextStage;
            nextStage = -1;
            enterStage(requested);
        }
        if (stage == 3) {
            handleInput(delta);
        } else if (gameState == 5) {
            playState.updateIntro();
        } else if (gameState == 28) {
            playState.updateMenu();
        } else if (gameState == 0) {
            // no scene yet: the first one is set up at the end of this frame
        } else if (isKeyPressed(22) && rightSoftKey == 30 && !overlayOpen && !dialogVisible) {
            // the right soft key of the room view opens the in-game menu
            inGameMenu = true;
            stage = 3;
            initStep(0);
            setState(49);
        } else {
            playState.update();
        }
        // A scene requested during the frame is set up before the frame is drawn; one requested
        // under the dialogs (the reset's new game) once they close, as its text fields need them.
        if (nextGameState != -1 && stage != 3) {
            gameState = nextGameState;
            nextGameState = -1;
        }
        // enterScene may replace gameState (20 becomes 9, 29 becomes 30). scene is set afterwards
        // from the replaced value, so the room is not loaded again on the next frame.
        if (gameState != scene) {
            enterScene(gameState);
            scene = gameState;
        }
    }

    /**
     * Loads one part of the game per frame; the MIDlet is known from the first frame on.
     */
    private void loadNext() {
        // Post-increment: the switch sees the step before it advances, and default sets -1 to end
        // loading.
        switch (loadStep++) {
            case 0:
                loadLanguages();
                // the request sender needs the MIDlet; a saved language choice sets it again
                BitmapFont.setMidlet(BaseMidlet.getInstance(), BitmapFont.statusText);
                loadSettingsRecord();
                break;
            case 1:
                StringBuffer charset = new StringBuffer();
                // Characters 33 to 126 are the printable ASCII range without the space: 94 glyphs.
                for (char c = 33; c < 127; c++) {
                    charset.append(c);
                }
                for (int i = 0; i < fonts.length; i++) {
                    fonts[i] = new BitmapFont("/f" + i + ".png", "/f" + i + ".dat", charset.toString(), 0);
                }
                infoFont = fonts[0];
                break;
            case 2:
                // Sounds 1 to 8 go to slots 1 to 8 of the nine players allocated in the
                // constructor.
                for (int i = 1; i < 9; i++) {
                    loadSound("/s" + i + ".wav", "audio/x-wav", i);
                }
                break;
            case 3:
                if (hasOperator()) {
                    ensureRequestQueue();
                }
                break;
            case 4:
                loadPetModel();
                pet = new ActionStateMachine();
                pet.initCaches();
                playState = new RhythmScene(pet);
                RhythmScene.initEngine();
                RhythmScene.resetEngine();
                pet.setUpPet();
                // The saved game is read only after pet and playState exist, as readState writes
                // into both.
                loadGameRecord();
                // the first menu and room are drawn for the time of day; a day that passed while the
                // game was closed restocks the shop
                updateClock(false);
                playState.refreshDate(false);
                if (gameInProgress) {
                    // a resumed game greets the owner and the dog in the first room
                    pendingGreeting = 1;
                }
                break;
            default:
                loadStep = -1;
                stage = 3;
                initStep(0);
                initStep(2);
                // the language is asked for until one is chosen
                if (isLanguageSelectable() && langIndex == -1) {
                    setState(0);
                } else {
                    setState(1);
                }
                break;
        }
    }

    /**
     * Applies a stage request: 3 opens the dialogs at startState, 5 and 9 go back to the game scene
     * (after the splash on the first start; a name handed over by states 17/18 first enters the
     * score in the top ten), 7 and 8 run the training game, 10 and 11 reload the texts of a new
     * language and go on in the options or with the first prompts.
     */
    private void enterStage(int requested) {
        switch (requested) {
            case 3:
                stage = 3;
                initStep(0);
                setState(startState);
                break;
            case 5:
            case 9:
                // The first request only shows the splash and stays in the dialogs. A later
                // request of 5 or 9 goes on below.
                if (!splashShown) {
                    splashShown = true;
                    setState(3);
                    break;
                }
                if (scoreEntryName != null) {
                    // once: the top ten when the score made it; with a community, state 52 submits
                    // it online, and offline play keeps no table
                    recordScore(scoreEntryName, score);
                    // Cleared right after recording so the score is entered only once.
                    scoreEntryName = null;
                    if (hasOperator()) {
                        setState(offline ? 5 : 52);
                    } else {
                        setState(lastRank != -1 ? 9 : 5);
                    }
                    break;
                }
                stage = 9;
                unloadScreen();
                // With no scene yet, a game in progress opens the menu; otherwise the new-game
                // intro starts.
                if (gameState == 0) {
                    setNextScreen(gameInProgress ? 28 : 5);
                }
                break;
            case 7:
            case 8:
                stage = 8;
                unloadScreen();
                break;
            case 10:
            case 11:
                // Dropping the texts makes getHintLines load them again in the new language.
                gameTexts = null;
                initStep(0);
                if (requested == 10) {
                    setState(6);
                } else {
                    initStep(2);
                    setState(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a game scene: 5 the new-game intro, 28 the main menu, 20 and 29 load the room that
     * game.roomToLoad names, which then runs as scene 9 (30 for the shop).
     */
    private void enterScene(int next) {
        switch (next) {
            case 5:
                // nothing is scheduled in the world while the intro runs, as in the rooms and the menu
                BitmapFont.lastUpdateTime = 0L;
                playState.loadIntro(false);
                break;
            case 28:
                // the menu is reached once the intro has set up a game
                gameInProgress = true;
                playState.initMenu();
                break;
            case 20:
            case 29:
                playState.releaseMenu();
                playState.loadLevel(BitmapFont.game.roomToLoad);
                setSoftKeys(62, 30);
                gameState = next == 20 ? 9 : 30;
                break;
            default:
                break;
        }
    }

    public void drawScreen(Graphics g) {
        if (loadStep != -1 || stage == 3) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (stage == 3) {
                drawCurrent(g);
            }
            return;
        }
        switch (gameState) {
            case 5:
                playState.drawIntro(g);
                break;
            case 28:
                playState.drawMenu(g);
                break;
            default:
                playState.paint(g);
                return;
        }
        drawTextBox(g);
        drawSoftKeys(g);
    }

    /**
     * Draws a dialog: background, title, rows (the selected one of a list marked; a longer text
     * scrolled), the input fields, the page arrows of the training pages and the soft-key labels.
     */
    public void drawUi(Graphics graphics, BitmapFont ui, int state) {
        if (background != null) {
            graphics.drawImage(background, halfWidth, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        BitmapFont font = fonts[0];
        int lineHeight = font.getSpeedX() + 1;
        int y = 2;
        char[][] title = (char[][]) ui.getProperty(6);
        if (title != null) {
            drawLines(graphics, font, title, 0, y, screenWidth, 0, title.length, true);
            y += title.length * lineHeight + lineHeight / 2;
        }
        char[][][] rows = ui.getTexts();
        // The bottom leaves one line height plus 2 px for the soft-key labels that drawLabels puts
        // one line height above the screen edge.
        int bottom = screenHeight - lineHeight - 2;
        // The scroll state is pushed once per dialog object. Lists (speed -2) are not scrolled;
        // they mark the selected row instead.
        if (rows != null && ui.getSpeed() != -2 && ui != scrolledUi) {
            // a text taller than the room below the title scrolls a line at a time (updateIntro)
            scrolledUi = ui;
            int count = 0;
            for (int i = 0; i < rows.length; i++) {
                count += rows[i].length;
            }
            pushScrollState(bottom - y, count, lineHeight, 0, false);
        }
        int skip = ui.getSpeed() == -2 ? 0 : getScrollPosition();
        // The clip keeps the rows between the title and the soft-key line. It is reset to the
        // whole screen after the rows.
        graphics.setClip(0, y, screenWidth, bottom - y);
        for (int i = 0; rows != null && i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                // Lines scrolled off the top are skipped, counted across all rows rather than per
                // row.
                if (skip > 0) {
                    skip--;
                    continue;
                }
                if (ui.getSpeed() == -2 && i == ui.getFrameIndex()) {
                    graphics.setColor(0xC0C0FF);
                    graphics.fillRect(0, y, screenWidth, lineHeight);
                }
                drawLines(graphics, font, rows[i], 0, y, screenWidth, j, 1, true);
                y += lineHeight;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (ui.getSpeed() == -4 || ui.getSpeed() == -5) {
            // the text field, and for -5 the digits field below it
            drawLines(graphics, font, new char[][] {inputBuffer}, 0, y + lineHeight / 2, screenWidth, 0, 1, true);
            if (ui.getSpeed() == -5) {
                drawLines(graphics, font, new char[][] {passwordInput}, 0, y + lineHeight * 2, screenWidth, 0, 1, true);
            }
        }
        if (state >= 55 && state <= 57) {
            drawTopArrow(graphics, state);
            drawBottomArrow(graphics, state);
        }
        drawLabels(graphics, (char[]) ui.getProperty(4), (char[]) ui.getProperty(5));
    }

    /**
     * Records the stage request; renderFrame applies it.
     */
    public void requestStage(int requestedStage) {
        nextStage = requestedStage;
    }

    public BitmapFont buildScreenState(int state, int previousState) {
        if (inGameMenu) {
            return buildInGameScreen(state);
        }
        return buildScreen(state, previousState);
    }

    public void onSelect(BitmapFont screen, int state) {
        // The top ten is checked before inGameMenu, so its accept always returns to the game.
        if (state == 9) {
            // the top ten's accept goes on where its right target (5) leads: back to the game
            setState(5);
            return;
        }
        if (inGameMenu) {
            onInGameSelect(screen, state);
            return;
        }
        onMenuSelect(screen, state);
    }

    public void onChoice(BitmapFont screen, int state, Object target) {
        // 49 and 50 are the in-game menu states; renderFrame opens the menu at 49.
        if (state == 49 || state == 50) {
            onInGameCommand(state, target);
            return;
        }
        onMenuCommand(screen, state, target);
    }

    public void onTimeoutElapsed(int state) {
        handleTimeout(state);
    }

    public void onDelayElapsed(int state) {
        handleDelay(state);
    }

    /** Writes record store "a": the local top ten, then the game when one is in progress. */
    public void writeState(DataOutputStream out) {
        // The field order here must match readState exactly, as the record carries no tags.
        try {
            int count = countHighScores();
            // The count is one byte and is read back signed. readState fills the arrays of ten
            // made in the constructor, so the count must not exceed ten.
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF(new String(highScoreNames[i]));
                out.writeInt(highScores[i]);
            }
            out.writeBoolean(gameInProgress);
            if (!gameInProgress) {
                return;
            }
            out.writeUTF(new String(playerName));
            out.writeUTF(new String(dogName));
            out.writeInt(money);
            out.writeInt(score);
            out.writeLong(gameClock);
            out.writeLong(lastClock);
            out.writeInt(playDays);
            out.writeInt(pet.foodLevel);
            out.writeInt(pet.waterLevel);
            out.writeInt(pet.bTick);
            out.writeInt(pet.affectionLevel);
            out.writeInt(pet.bTicks);
            out.writeLong(pet.lastDecayClock);
            out.writeLong(pet.nextDecayClock);
            out.writeInt(pet.lookIndex);
            out.writeInt(pet.toiletTrainingCount);
            for (int i = 0; i < pet.needHistory.length; i++) {
                out.writeInt(pet.needHistory[i]);
            }
            for (int row = 0; row < BitmapFont.cellData.length; row++) {
                for (int i = 0; i < BitmapFont.cellData[row].length; i++) {
                    out.writeShort(BitmapFont.cellData[row][i]);
                }
            }
            for (int i = 0; i < BitmapFont.flagArray.length; i++) {
                out.writeBoolean(BitmapFont.flagArray[i]);
            }
            for (int i = 0; i < 7; i++) {
                out.writeInt(playState.thirdPageBests[i]);
                out.writeInt(playState.firstPageBests[i]);
                out.writeInt(playState.secondPageBests[i]);
            }
            out.writeBoolean(RhythmScene.firstPageRewarded);
            out.writeBoolean(RhythmScene.secondPageRewarded);
            out.writeBoolean(RhythmScene.thirdPageRewarded);
            out.writeBoolean(RhythmScene.firstPageUnlockShown);
            out.writeBoolean(RhythmScene.secondPageUnlockShown);
            out.writeBoolean(RhythmScene.thirdPageUnlockShown);
            out.writeBoolean(RhythmScene.noticeShown);
            out.writeBoolean(RhythmScene.noticeArmed);
            out.writeBoolean(RhythmScene.tutorialShown);
            out.writeInt(playState.tipIndex);
            out.writeLong(playState.deadline);
        } catch (Exception e) {
            // saveGameRecord then keeps the previous record
            throw new RuntimeException(e.toString());
        }
    }

    /** Reads record store "a" as writeState wrote it; a game in progress is set up as the intro leaves it. */
    public void readState(DataInputStream in) {
        try {
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                highScoreNames[i] = in.readUTF().toCharArray();
                highScores[i] = in.readInt();
            }
            gameInProgress = in.readBoolean();
            // Without a game only the top ten is read, and the pet keeps the state loadNext set
            // up.
            if (!gameInProgress) {
                return;
            }
            // Any of the fields below that setup sets are then replaced by the saved values read
            // after it.
            pet.setup();
            playerName = in.readUTF().toCharArray();
            dogName = in.readUTF().toCharArray();
            money = in.readInt();
            score = in.readInt();
            gameClock = in.readLong();
            lastClock = in.readLong();
            playDays = in.readInt();
            pet.foodLevel = in.readInt();
            pet.waterLevel = in.readInt();
            pet.bTick = in.readInt();
            pet.affectionLevel = in.readInt();
            pet.bTicks = in.readInt();
            pet.lastDecayClock = in.readLong();
            pet.nextDecayClock = in.readLong();
            // The saved lookIndex comes back through setupPose rather than a plain field write.
            pet.setupPose(in.readInt(), false);
            pet.toiletTrainingCount = in.readInt();
            for (int i = 0; i < pet.needHistory.length; i++) {
                pet.needHistory[i] = in.readInt();
            }
            for (int row = 0; row < BitmapFont.cellData.length; row++) {
                for (int i = 0; i < BitmapFont.cellData[row].length; i++) {
                    BitmapFont.cellData[row][i] = in.readShort();
                }
            }
            for (int i = 0; i < BitmapFont.flagArray.length; i++) {
                BitmapFont.flagArray[i] = in.readBoolean();
            }
            for (int i = 0; i < 7; i++) {
                playState.thirdPageBests[i] = in.readInt();
                playState.firstPageBests[i] = in.readInt();
                playState.secondPageBests[i] = in.readInt();
            }
            RhythmScene.firstPageRewarded = in.readBoolean();
            RhythmScene.secondPageRewarded = in.readBoolean();
            RhythmScene.thirdPageRewarded = in.readBoolean();
            RhythmScene.firstPageUnlockShown = in.readBoolean();
            RhythmScene.secondPageUnlockShown = in.readBoolean();
            RhythmScene.thirdPageUnlockShown = in.readBoolean();
            RhythmScene.noticeShown = in.readBoolean();
            RhythmScene.noticeArmed = in.readBoolean();
            RhythmScene.tutorialShown = in.readBoolean();
            playState.tipIndex = in.readInt();
            playState.deadline = in.readLong();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Writes record store "b": language, sound, nickname and online state. */
    public void writeSettings(DataOutputStream out) {
        try {
            out.writeInt(langIndex);
            out.writeBoolean(soundEnabled);
            out.writeUTF(new String(getNickname(false)));
            out.writeBoolean(offline);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Reads record store "b" as writeSettings wrote it; the saved language is selected again. */
    public void readSettings(DataInputStream in) {
        try {
            // The order must match writeSettings: language, sound, nickname, offline.
            langIndex = in.readInt();
            // The saved language is applied only when more than one is available.
            if (isMultiLanguage()) {
                selectLanguage(langIndex);
            }
            soundEnabled = in.readBoolean();
            nickname = in.readUTF().toCharArray();
            offline = in.readBoolean();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public char[][] splitLines(char[] text, char[][] args) {
        // Wraps to a fixed 128 px, whatever the screen width.
        return wrapText(getMainFont(), text, 128, args);
    }

    public void setBackground(Image image) {
        background = image;
    }

    /**
     * Draws the soft-key labels at the bottom corners; null is no label.
     */
    public void drawLabels(Graphics graphics, char[] left, char[] right) {
        BitmapFont font = fonts[0];
        int y = screenHeight - font.getSpeedX() - 1;
        if (left != null) {
            font.drawText(graphics, left, 0, left.length, 1, y, 0);
        }
        if (right != null) {
            font.drawText(graphics, right, 0, right.length, screenWidth - 1, y, Graphics.RIGHT);
        }
    }

    public void setInputText(char[] text) {
        scoreEntryName = text;
    }

    public String getTitle() {
        return BaseMidlet.getInstance().getAppProperty("MIDlet-Name");
    }

    public String getAppVersion() {
        return BaseMidlet.getInstance().getAppProperty("MIDlet-Version");
    }

    public String getAppVendor() {
        return BaseMidlet.getInstance().getAppProperty("MIDlet-Vendor");
    }

    public int getFrameDelay() {
        // 50 ms per frame allows at most 20 frames a second.
        return 50;
    }

    /**
     * Leaves the in-game menu and goes back to the game.
     */
    public int closeInGameMenu() {
        inGameMenu = false;
        requestStage(9);
        // Returns the stage still in effect. The request for 9 is applied by the next renderFrame.
        return stage;
    }

    public void setOverlay(int requestedStage) {
        requestStage(requestedStage);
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
        if (requestQueue != null) {
            requestQueue.shutdown();
        }
        flushPlayer();
    }

    /**
     * The group-0 text table; loaded on first use.
     */
    public char[][] getHintLines() {
        if (gameTexts == null) {
            gameTexts = loadTexts(0);
        }
        return gameTexts;
    }

    public BitmapFont getMainFont() {
        return fonts[0];
    }

    public int mapKey(int key) {
        return -1;
    }

    public void onSecretCode(String link) {
    }
}
