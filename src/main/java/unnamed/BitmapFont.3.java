package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BitmapFont implements Runnable {
    private static final Integer CACHE_KEY_FIRST;
    private static final Integer CACHE_KEY_SECOND;
    private static final Integer CACHE_KEY_THIRD;
    private static final Integer CACHE_KEY_FOURTH;
    private static final Integer CACHE_KEY_FIFTH;
    private static final Integer CACHE_KEY_SIXTH;
    public static final int[] primaryTable;
    public static final int[] secondaryTable;
    private BitmapFont fontSheet;
    private static int sharedCounter;
    public static BitmapFont activeSprite;
    public static BitmapFont cursor;
    public static short[][] slotTable;
    public static int pendingValue;
    public static MIDlet midlet;
    public static String statusText = "";
    public static int backdropX;
    public static int backdropY;
    public static int backdropZ;
    public static ActionStateMachine game;
    public static PetScreen canvas;
    public static int cursorMode;
    public static Image sharedImage;
    public static int activeLayer;
    public static int layerCount;
    public static boolean layersVisible;
    public static int layerOffset;
    public static int[] slotCounts;
    public static BitmapFont[] loadedSprites;
    public static BitmapFont[][] cellGrid;
    public static byte[] savedSelection;
    public static short[][] spriteDefs;
    public static int selectedIndex;
    public static int lastImpulse;
    public static int bounceCount;
    private int cursorX;
    private boolean draggingFlag;
    private int state;
    private BitmapFont childLoop;
    private int graphWidth;
    private int contentWidth;
    private Vector pendingList;
    private Vector loadedList;
    private Vector failedList;
    private char[][] wrappedText;
    private Vector extraList;
    private BitmapFont[] children;
    public PetScreen renderer;
    public int[] frameIndices;
    public Object[] properties;
    public String[] frameNames;
    public byte kind;
    public byte defIndex;
    public String caption;
    public short[] offsetsX;
    public short worldX;
    public short[] offsets;
    public short depth;
    public short[] widths;
    public short worldZ;
    public short[] heights;
    public short[] hotspotX;
    public short facing;
    public short screenX;
    public short[] hotspotY;
    public short screenY;
    public short drawX;
    public short drawY;
    public short flags;
    public short velocity;
    public boolean actionPending;
    public int currentIndex;
    public boolean dirty;
    public int posY;
    public int fixedWidth;
    public int cellHeightPx;
    public int frameIndex;
    public long lastTick;
    public long deadline;
    public int tipIndex;
    public boolean dialogShown;

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10) {
        this.frameIndex = -1;
    }

    public BitmapFont(boolean z, boolean z2) {
        this(false, false, false, false);
        // Every instance built through this constructor overwrites the shared static canvas.
        canvas = (PetScreen) BaseMidlet.getScreen();
    }

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4) {
        this(false, false, false, false, false, false, false, false);
    }

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4, boolean z5) {
        this(false, false, false, false, false, false);
    }

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7) {
    }

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11, boolean z12) {
    }

    private static int distanceScaled(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int angle = PetScreen.angleOf(dx, dy);
        // Folds the angle (256 steps per turn) into 0..64: 65..128 becomes 128-angle, 129..192
        // becomes angle-128 and 193..255 becomes 256-angle.
        if (angle > 64) {
            if (angle > 128) {
                if (angle <= 192) {
                    angle -= 128;
                } else {
                    angle = 256 - angle;
                }
            } else {
                angle = 128 - angle;
            }
        }
        // The squared length is widened to long only after the int shift by 8, then shifted by 16
        // more, so it is scaled by 2^24 in all.
        long sq = ((long) (((dx * dx) + (dy * dy)) << 8)) << 16;
        int scale = PetScreen.cosValue(angle) >> 8;
        // The cosine term can round to 0 after the shift by 8; forcing 1 keeps the long division
        // from throwing ArithmeticException.
        if (scale == 0) {
            scale = 1;
        }
        return (int) ((sq / ((long) scale)) >> 8);
    }

    public static int toBucket(int k) {
        // Maps 0..2 to 0 and 3..5 to 1. Negative values and values above 5 map to 2, so
        // toBucket(-1) and toBucket(9) are both 2.
        if (k < 0 || k > 2) {
            return (k < 3 || k > 5) ? 2 : 1;
        } else {
            return 0;
        }
    }

    public boolean isEnabled() {
        if ((this.flags & 2) == 0) {
            return false;
        }
        return true;
    }

    public BitmapFont getChild(int i) {
        // Only a null table or a negative index gives null; an index at or past the length still
        // throws ArrayIndexOutOfBoundsException.
        if (this.children == null || i < 0) {
            return null;
        }
        return this.children[i];
    }

    public boolean loadShortTables(String file) {
        DataInputStream d;
        try {
            d = PetScreen.openResource(file);
        } catch (Throwable th) {
            return false;
        }
        // Layout: frame count (short), one skipped short, two unsigned bytes, then 10 bytes per
        // frame: x and y offset shorts, unsigned width and height bytes, and two hotspot shorts. A
        // negative count throws NegativeArraySizeException, which is caught and returns false with
        // the stream closed.
        try {
            this.frameIndex = d.readShort();
            d.readShort();
            this.cellHeightPx = d.readByte() & 255;
            this.fixedWidth = d.readByte() & 255;
            this.offsetsX = new short[this.frameIndex];
            this.offsets = new short[this.frameIndex];
            this.widths = new short[this.frameIndex];
            this.heights = new short[this.frameIndex];
            this.hotspotX = new short[this.frameIndex];
            this.hotspotY = new short[this.frameIndex];
            for (int i = 0; i < this.frameIndex; i++) {
                this.offsetsX[i] = d.readShort();
                this.offsets[i] = d.readShort();
                this.widths[i] = (short) (d.readByte() & 255);
                this.heights[i] = (short) (d.readByte() & 255);
                this.hotspotX[i] = d.readShort();
                this.hotspotY[i] = d.readShort();
            }
        } catch (Throwable th) {
            try {
                d.close();
            } catch (Throwable th2) {
            }
            return false;
        }
        try {
            d.close();
        } catch (Throwable th) {
        }
        return true;
    }

    private boolean loadChildren(String file) {
        DataInputStream d;
        try {
            d = PetScreen.openResource(file);
        } catch (Throwable th) {
            return false;
        }
        try {
            // The child count is a signed byte, so a count above 127 reads as negative and the
            // array allocation fails into the catch.
            byte len = d.readByte();
            this.children = new BitmapFont[len];
            for (int i = 0; i < len; i++) {
                BitmapFont currentSW = new BitmapFont(d.readUTF());
                currentSW.cellHeightPx = d.readShort();
                currentSW.frameIndex = d.readShort();
                // Frame and name counts are read as unsigned bytes (0..255).
                int len2 = d.readByte();
                if (len2 < 0) {
                    len2 += 256;
                }
                currentSW.frameIndices = new int[len2];
                for (int j = 0; j < len2; j++) {
                    int b = d.readByte();
                    if (b < 0) {
                        b += 256;
                    }
                    currentSW.frameIndices[j] = b;
                }
                int nameCount = d.readByte();
                if (nameCount < 0) {
                    nameCount += 256;
                }
                if (nameCount > 0) {
                    int j2 = 0;
                    // Names are indexed by slot, so each slot must be below the frame count; a
                    // larger slot throws and the load fails.
                    currentSW.frameNames = new String[len2];
                    while (j2 < nameCount) {
                        int slot = d.readByte();
                        if (slot < 0) {
                            slot += 256;
                        }
                        j2++;
                        currentSW.frameNames[slot] = d.readUTF();
                    }
                }
                this.children[i] = currentSW;
            }
        } catch (Throwable th) {
            try {
                d.close();
            } catch (Throwable th2) {
            }
            return false;
        }
        try {
            d.close();
        } catch (Throwable th) {
        }
        return false;
    }

    public static final void enableSprite(int player, int id) {
        // Sets bit 2, the bit isEnabled tests.
        cellGrid[player][id].flags |= 2;
        cellGrid[player][id].advanceAnimation(0L);
    }

    private void drawHorizontalLine(Graphics g, int x1, int x2, int y, int outlineColor, int color) {
        // dx 0 and dy 1 put the outline one pixel above and one pixel below the line.
        drawOutlinedLine(g, x1, y, x2, y, outlineColor, color, 0, 1);
    }

    public static void setMidlet(MIDlet m, String url) {
        midlet = m;
        statusText = url;
    }

    public static HttpConnection openEntryConnection() throws IOException {
        // getAppProperty returns null when the descriptor lacks this key, and trim then throws
        // NullPointerException.
        return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }

    public char[][] getTextLines() {
        return (char[][]) getProperty(6);
    }

    public Object getProperty(int i) {
        return this.properties[i];
    }

    public int getWidth(int i) {
        return this.widths[i];
    }

    public int getHeight(int i) {
        return this.heights[i];
    }

    // Draws the line in color with a one-pixel outline offset by (dx, dy) on both sides.
    private static void drawOutlinedLine(Graphics g, int x1, int y1, int x2, int y2, int outlineColor, int color, int dx, int dy) {
        g.setColor(outlineColor);
        g.drawLine(x1 - dx, y1 - dy, x2 - dx, y2 - dy);
        g.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    public int getFrameCount() {
        return frameOffset(getTexts().length);
    }

    public int getSpeedX() {
        return this.cellHeightPx;
    }

    public static final void setCursorMode(int mode) {
        cursorMode = mode;
    }

    public static void resetCursor() {
        game.aJump = 0;
        game.aKey = 0;
        game.aLimit = 38;
        game.aCount = 55;
        game.cursorSpeed = 2;
        cursorMode = 0;
    }

    public BitmapFont(PetScreen renderer, boolean flag) {
        this(renderer);
    }

    public void applyTo(ActionStateMachine game) {
        game.lastLevel = this.screenX << 8;
        game.altitude = this.depth;
        game.nodeCount = this.screenY << 8;
        game.facing = this.facing;
    }

    public static final void disableSprite(int player, int index) {
        // -3 is ~2, so only bit 2 is cleared and the other flags are kept.
        cellGrid[player][index].flags &= -3;
        cellGrid[player][index].advanceAnimation(0L);
    }

    public static final short computeScreenX(int worldX, int worldZ) {
        // Integer arithmetic runs left to right and truncates. worldX 10, worldZ 256:
        // -3000+580+3620 = 1200, /40 = 30, *128 = 3840, /176 = 21, plus backdropX.
        return (short) ((-3000 + 58 * worldX + (((4000 - 38 * worldX) * worldZ) >> 8)) / 40 * 128 / 176 + backdropX);
    }

    public static final int projectDepth(int terrainY, int cameraY) {
        // Keeps the divisor at least 1 when cameraY is -160 or lower. Example: terrainY 100,
        // cameraY 20 gives 100*180/180 = 100, *128/208 = 61.
        int base = cameraY + 160;
        if (base <= 0) {
            base = 1;
        }
        return terrainY * 180 / base * 128 / 208;
    }

    public static final short projectHeight(int screenY, int depth, int altitude) {
        int base = altitude + 128;
        if (base <= 0) {
            base = 1;
        }
        // screenY is multiplied by 0 and so has no effect. depth 0, altitude 0: 8300/40 = 207,
        // *128/208 = 127.
        return (short) (((8300 + 0 * screenY - (((3400 + 0 * screenY) * altitude) >> 8)) / 40 - depth * 180 / base) * 128 / 208);
    }

    public void allocate(int records) {
        setSlot(1, new char[records][0][0]);
        setSlot(2, new int[records]);
        int[] props = new int[records];
        for (int i = 0; i < records; i++) {
            // Every entry starts at -1 rather than Java's default 0.
            props[i] = -1;
        }
        setSlot(3, props);
    }

    private int frameOffset(int count) {
        int total = 0;
        char[][][] texts = getTexts();
        for (int i = 0; i < count; i++) {
            // Sums the lengths of the first count entries. With lengths 3, 2 and 4, frameOffset(2)
            // is 5 and getFrameCount is 9.
            total += texts[i].length;
        }
        return total;
    }

    public static short[] readShortArray(int pos, String s) {
        // The char at pos holds the count and the next count chars hold the values, so the data
        // spans pos..pos+count.
        char count = s.charAt(pos);
        short[] result = new short[count];
        int next = pos + 1;
        for (int k = 0; k < count; k++) {
            int value = s.charAt(next);
            next++;
            // Characters above 32767 encode negative values.
            if (value > 32767) {
                // 32768 becomes -1 and 65535 becomes -32768.
                value = 32767 - value;
            }
            result[k] = (short) value;
        }
        return result;
    }

    public static int[] readIntArray(int pos, String s) {
        int index = 0;
        char count = s.charAt(pos);
        int[] result = new int[count];
        pos++;
        while (true) {
            int current = pos;
            if (index >= count) {
                return result;
            }
            pos = current + 1;
            // Values are taken unsigned as 0..65535, with no sign mapping.
            result[index] = s.charAt(current);
            index++;
        }
    }

    public int indexOfName(String name) {
        int count = this.children.length;
        for (int i = 0; i < count; i++) {
            // Returns the first child whose caption matches.
            if (this.children[i].caption.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public int adjustForScroll(int pos, int i, boolean isLeft) {
        // A non-dirty instance leaves positions unchanged. Otherwise, with offset 4, width 10 and
        // pos 100, left gives 86 and right gives 104.
        if (!this.dirty) {
            return pos;
        }
        if (!isLeft) {
            return this.offsetsX[i] + pos;
        }
        return (pos - this.offsetsX[i]) - this.widths[i];
    }

    public void shiftOffsets(int x, int y) {
        for (int i = 0; i < this.offsetsX.length; i++) {
            // The casts keep 16 bits, so shifted offsets wrap past the short range.
            this.offsetsX[i] = (short) (this.offsetsX[i] - x);
            this.offsets[i] = (short) (this.offsets[i] - y);
        }
    }

    public static void clearSlots(int row) {
        for (int i = 0; i < slotCounts[row]; i++) {
            clearSlot(row, i);
        }
    }

    public static void releaseSprites() {
        if (loadedSprites != null) {
            for (int i = 0; i < loadedSprites.length; i++) {
                // The array itself is kept and only its entries are dropped before the collection
                // request.
                loadedSprites[i] = null;
            }
        }
        System.gc();
    }

    public static final void updateSelection() {
        selectedIndex = savedSelection[game.currentRow];
        // This tests bit 1, not bit 2 which isEnabled uses. A saved -1 is kept as is.
        if (selectedIndex != -1 && (cellGrid[game.currentRow][selectedIndex].flags & 1) == 0) {
            selectedIndex = nextEnabledIndex(game.currentRow, selectedIndex);
        }
    }

    // Each slot takes four entries in its row of the slot table.
    public static final boolean clearSlot(int row, int slot) {
        // Fields 1, 2 and 3 are always reset. The result is true only when field 0 was not already
        // -1.
        int base = slot * 4;
        slotTable[row][base + 1] = 0;
        slotTable[row][base + 3] = 0;
        slotTable[row][base + 2] = -1;
        if (slotTable[row][base + 0] != -1) {
            slotTable[row][slot * 4 + 0] = -1;
            return true;
        }
        return false;
    }

    public static BitmapFont findSprite(int id, int row) {
        // Row -1 means look the row up from the id. null is returned when either row or index is
        // still -1.
        if (row == -1) {
            row = rowOf(id);
        }
        int index = indexInRow(id, row);
        if (index != -1 && row != -1) {
            return cellGrid[row][index];
        }
        return null;
    }

    public static void stopSprite(int index, int row) {
        // Rows 7 and above are ignored, as is index -1.
        if (index != -1 && row < 7) {
            cellGrid[row][index].fixedWidth = 0;
            cellGrid[row][index].cellHeightPx = 0;
        }
    }

    public static final void launchSprite(int index, int row, int height, int impulse) {
        if (index != -1) {
            // Bit 0x40 and lastImpulse are updated for every kind before the kind-specific motion.
            cellGrid[row][index].flags &= ~0x40;
            lastImpulse = impulse;
            switch (cellGrid[row][index].kind) {
                case 29:
                case 31:
                case 55:
                    cellGrid[row][index].fixedWidth = height;
                    // Kinds 29, 31 and 55 also reroll bounceCount as 1 plus PetScreen.random(6),
                    // narrowed to a byte.
                    bounceCount = (byte) (1 + PetScreen.random(6));
                    return;
                case 38:
                    // Kind 38 only takes the new height while RhythmScene.active is set.
                    if (RhythmScene.active) {
                        cellGrid[row][index].fixedWidth = height;
                    }
                    break;
                case 56:
                    cellGrid[row][index].fixedWidth = height;
                    return;
                default:
                    // Other kinds reuse fixedWidth and cellHeightPx as motion values: height 0,
                    // cellHeightPx 32768, velocity 2048.
                    cellGrid[row][index].velocity = 2048;
                    cellGrid[row][index].fixedWidth = 0;
                    cellGrid[row][index].cellHeightPx = 32768;
                    return;
            }
        }
    }

    public static void triggerSprite(int index, int row, int impulse) {
        switch (cellGrid[row][index].kind) {
            case 29:
            case 55:
                // The impulse is jittered by PetScreen.random(64)-32 for these kinds. Kinds 50 and
                // 56 use fixed values, and unlisted kinds do nothing.
                launchSprite(index, row, 10, impulse + (PetScreen.random(64) - 32));
                return;
            case 31:
                launchSprite(index, row, 8, impulse + (PetScreen.random(64) - 32));
                break;
            case 38:
                launchSprite(index, row, 1, impulse);
                return;
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
            case 57:
                bounceSprite(index, row, PetScreen.random(8) + 8, impulse + (PetScreen.random(64) - 32));
                return;
            case 50:
                launchSprite(index, row, 32, 163);
                return;
            case 56:
                launchSprite(index, row, 8, 64);
                return;
            default:
                break;
        }
    }

    public BitmapFont(int defIndex, int x, int y, int z, int flags, long deadline) {
        this.frameIndex = -1;
        byte kind = (byte) spriteDefs[defIndex][9];
        this.defIndex = (byte) defIndex;
        this.kind = kind;
        this.flags = (short) flags;
        this.deadline = deadline;
        // Flag 0x200: position is given in percent of the screen size.
        if ((flags & 0x200) != 0) {
            this.drawX = (short) (PetScreen.screenWidth * x / 100);
            this.drawY = (short) (PetScreen.screenHeight * y / 100);
        } else {
            this.worldX = (short) x;
            this.depth = (short) y;
            this.worldZ = (short) z;
            this.drawX = computeScreenX(x, z);
            // Arguments map as screenY = x, depth = y, altitude = z.
            this.drawY = projectHeight(x, y, z);
        }
        this.screenX = (short) (x + spriteDefs[defIndex][3]);
        this.screenY = (short) (z + spriteDefs[defIndex][4]);
        // Masked to 0..255, the same 256-step turn used by angleOf.
        this.facing = (short) (PetScreen.angleOf(spriteDefs[defIndex][4], -spriteDefs[defIndex][3]) & 0xff);
        // The first group starts motionless with velocity 16384. The second group only zeroes
        // motion and keeps velocity 0.
        switch (defIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
            case 12:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 64:
            case 67:
                this.fixedWidth = 0;
                this.cellHeightPx = 0;
                this.velocity = 16384;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 66:
            case 68:
                this.fixedWidth = 0;
                this.cellHeightPx = 0;
                return;
            default:
                break;
        }
    }

    public int drawChar(Graphics g, char code, int x, int y) {
        // Spaces and no-break spaces advance by glyph 0's width without the extra spacing and draw
        // nothing.
        if (code == ' ' || code == '\u00a0') {
            return this.fontSheet.getWidth(0);
        }
        int charIdx = this.caption.indexOf(code);
        if (charIdx != -1) {
            // The advance is glyph width plus frameIndex, used here as letter spacing. A null
            // Graphics measures without drawing. Characters missing from caption advance 0.
            int ret = this.fontSheet.getWidth(charIdx) + this.frameIndex;
            if (g != null) {
                this.fontSheet.drawSprite(g, charIdx, x, y, false);
            }
            return ret;
        }
        return 0;
    }

    public static final void drawCursor(Graphics g) {
        // Shown only while aHasNext is set and either aOffset is still ahead of elapsedMs or aCode
        // is 26.
        if ((game.aOffset > PetScreen.elapsedMs || game.aCode == 26) && game.aHasNext) {
            game.computeAnchor();
            int left = game.aJump - game.aLimit;
            int top = game.aKey - game.aCount;
            int centerX = left + (cursor.cellHeightPx >> 1);
            int centerY = top + (cursor.fixedWidth >> 1);
            // Frame 10 is the base. aCode is drawn over it only when it is not negative.
            cursor.drawSprite(g, 10, centerX, centerY, false);
            int code = game.aCode;
            if (code > -1) {
                cursor.drawSprite(g, code, centerX, centerY, false);
            }
        }
    }

    public void drawSelf(Graphics g) {
        if (this.currentIndex >= 0) {
            if (this.cursorX < 0) {
                this.cursorX = 0;
            }
            int idx = getCurrentFrame();
            if (idx >= 0) {
                this.childLoop.drawSprite(g, idx, this.cellHeightPx, this.posY, false);
            }
        }
    }

    public void drawWithAlpha(Graphics g, int alpha) {
        if (this.currentIndex >= 0) {
            if (this.cursorX < 0) {
                this.cursorX = 0;
            }
            int idx = getCurrentFrame();
            if (idx >= 0) {
                this.childLoop.drawAnchored(g, idx, this.cellHeightPx, this.posY, alpha);
            }
        }
    }

    public BitmapFont(String caption) {
        this.caption = caption;
        this.cellHeightPx = 100;
    }

    public BitmapFont(int maxSize) {
        this.properties = new Object[maxSize];
    }

    public int getFrameIndex() {
        // Property 0 is an int[] state: 1 mode, 2 frame, 3 and 4 target indices, 5 loop count, 6
        // variant, 7 aux, 8 line offset.
        return ((int[]) getProperty(0))[2];
    }

    public void resetFrameState() {
        ((int[]) getProperty(0))[2] = 0;
        ((int[]) getProperty(0))[8] = 0;
    }

    public void setVariant(int i) {
        ((int[]) getProperty(0))[6] = i;
    }

    public void setAux(int i) {
        ((int[]) getProperty(0))[7] = i;
    }

    public void setMode(int i) {
        ((int[]) getProperty(0))[1] = i;
    }

    public void setLoopCount(int i) {
        ((int[]) getProperty(0))[5] = i;
    }

    public void setSecondaryTarget(Object o, int i) {
        ((int[]) getProperty(0))[4] = i;
        setSlot(5, o);
    }

    public void setTarget(Object o, int i) {
        ((int[]) getProperty(0))[3] = i;
        setSlot(4, o);
    }

    public int findTarget(Object o) {
        int[] ints = (int[]) getProperty(0);
        Object primary = getProperty(4);
        Object secondary = getProperty(5);
        // Objects are compared by identity. When the same object is in both slots, index 3 wins.
        if (primary != o) {
            if (secondary == o) {
                return ints[4];
            }
            return -1;
        }
        return ints[3];
    }

    public void setFrame(int i) {
        int[] state = (int[]) getProperty(0);
        state[2] = i;
        // In mode -3 the line offset at index 8 is left as it was.
        if (state[1] != -3) {
            state[8] = frameOffset(state[2]);
        }
    }

    public void nextFrame() {
        char[][][] texts = getTexts();
        int[] state = (int[]) getProperty(0);
        int current = state[2];
        if (state[1] != -3) {
            int next;
            // Outside mode -3 the frame wraps to 0 and the line offset is recomputed. In mode -3
            // only index 8 moves, clamped to the last line without wrapping.
            if (current + 1 < texts.length) {
                next = current + 1;
            } else {
                next = 0;
            }
            state[2] = next;
            state[8] = frameOffset(state[2]);
            return;
        }
        state[8] = Math.min(getFrameCount() - 1, current + 1);
    }

    public void previousFrame() {
        char[][][] texts = getTexts();
        int[] state = (int[]) getProperty(0);
        int current = state[2];
        if (state[1] != -3) {
            int previous;
            // Outside mode -3 the frame wraps to the last one. Mode -3 clamps index 8 at 0.
            if (current - 1 < 0) {
                previous = texts.length - 1;
            } else {
                previous = current - 1;
            }
            state[2] = previous;
            state[8] = frameOffset(state[2]);
            return;
        }
        state[8] = Math.max(0, current - 1);
    }

    public final void advanceDialog(boolean skip) {
        if (skip) {
            this.tipIndex++;
            // A skip wraps tipIndex through 0..13, the 14 ids listed in updateDialog.
            if (this.tipIndex >= 14) {
                this.tipIndex = 0;
            }
            this.wrappedText = null;
            this.dialogShown = false;
        } else if (this.deadline != -1 && this.deadline < RhythmScene.nowMillis()) {
            this.lastTick = this.deadline;
            this.deadline = -1;
            if (this.tipIndex < 13) {
                this.tipIndex++;
                // Clearing wrappedText makes the next commit in updateDialog wrap the new tip.
                this.wrappedText = null;
                this.dialogShown = false;
                ((GameScreen) canvas).startPlayer(5, 1);
            }
        }
    }

    public final void updateDialog(boolean commit) {
        if (((GameScreen) canvas).isKeyActive(22)) {
            this.actionPending = false;
            PetScreen.setSoftKeys(62, 30);
        }
        if (!this.draggingFlag && this.wrappedText != null) {
            if (((GameScreen) canvas).isKeyActive(16)) {
                this.cursorX++;
                int fitLines = PetScreen.linesFitting(PetScreen.fonts[0], this.contentWidth);
                if (this.cursorX > this.wrappedText.length - fitLines) {
                    // When the text is shorter than the visible lines this limit goes negative.
                    // drawSelf and drawWithAlpha clamp cursorX back to 0.
                    this.cursorX = this.wrappedText.length - fitLines;
                }
            }
            if (((GameScreen) canvas).isKeyActive(15)) {
                this.cursorX--;
                if (this.cursorX < 0) {
                    this.cursorX = 0;
                }
            }
        }
        if ((commit || ((GameScreen) canvas).isKeyActive(21)) && this.tipIndex >= 0) {
            if (this.wrappedText == null) {
                // tipIndex indexes this array, so it must stay within 0..13.
                int[] tipIds = {144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157};
                String title = new String(PetScreen.getString(143));
                String text = new StringBuffer().append(title).append("\n\n").append(new String(PetScreen.getString(tipIds[this.tipIndex]))).toString();
                char[][] names = {PetScreen.dogName, PetScreen.playerName};
                this.wrappedText = PetScreen.wrapLines(PetScreen.fonts[0], text.toCharArray(), this.graphWidth, names);
            }
            this.cursorX = 0;
            if (!commit) {
                // Only the key toggles draggingFlag; a commit keeps it as it is.
                this.draggingFlag = this.draggingFlag ? false : true;
            }
            if (!this.draggingFlag && !this.dialogShown) {
                this.dialogShown = true;
                // Set once per shown tip: 900000 ms is 15 minutes before advanceDialog moves on.
                this.deadline = RhythmScene.nowMillis() + 900000L;
            }
        }
    }

    public BitmapFont(PetScreen renderer) {
        this.dirty = true;
        this.renderer = renderer;
    }

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11) {
        // The lists are assigned before the thread starts, so the new thread sees them.
        this.pendingList = new Vector<>();
        this.loadedList = new Vector<>();
        this.failedList = new Vector<>();
        this.extraList = new Vector<>();
        this.dirty = false;
        new Thread(this).start();
    }
}
