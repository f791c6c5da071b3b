package unnamed;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont implements Runnable
{
    private static final Integer CACHE_A;
    private static final Integer CACHE_B;
    private static final Integer CACHE_C;
    private static final Integer CACHE_E;
    private static final Integer CACHE_G;
    public static final int[] angleTable;
    public static final int[] effectColors;
    /** Number of rooms in each group of {@link #flagBytes}. */
    public static final int[] groupSizes;
    public static final byte[] flagBytes;
    public static BitmapFont activeEntity;
    public static BitmapFont backScreen;
    public static BitmapFont cursor;
    public static BitmapFont defaultEntity;
    public static BitmapFont dogSprite;
    public static int timeOfDay;
    public static int cellCount;
    public static String statusText = "";
    public static int backdropX;
    public static int count;
    public static int cycle;
    public static ActionStateMachine game;
    public static PetScreen canvas;
    public static int cameraX;
    public static int cameraY;
    public static int frameCounter;
    public static Image background;
    public static String castleKey;
    public static int cellSize;
    public static short[] areaIndex;
    public static int levelCount;
    public static BitmapFont currentLoop;
    /** Object sprites for each level. */
    public static BitmapFont[] clusters;
    public static BitmapFont[] backdropSprites;
    public static BitmapFont[][] cellGrid;
    /** First entry of each list in {@link #cellGrid}. */
    public static byte[] listHeads;
    /** Free entries left in each list. */
    public static byte[] freeSlots;
    public static byte[][] nextIndex;
    public static byte[][] prevIndex;
    public static short[][] objectTable;
    public static int cooldown;
    public static long lastUpdateTime;
    private int frameTime;
    private int graphX;
    private int graphWidth;
    private int contentX;
    private int contentWidth;
    private Vector items;
    private int graphY;
    private Vector actionList;
    private int footerY;
    private BitmapFont[] children;
    public int[] frameIndices;
    public String[] frameNames;
    public byte behavior;
    public short depth2;
    public short cellX;
    public short cellY;
    public short flags;
    public int fixedWidth;
    public int cellHeightPx;
    public int frameIndex;
    public Image image;

    /** Load the graphical assets for the level. */
    public final void loadLevel(int level)
    {
        // reset() runs first, so state from the previous level is cleared before the new assets
        // are loaded.
        this.reset();
        if (level == 0) {
            this.image = PetScreen.loadImage("/kiB.png");
            clusters[0] = new BitmapFont(canvas, false);
            clusters[0].loadAnimation("/kiO.ani", "/kiO.png", "/kiO.dat");
            loadSprites(256, 0);
            loadBackdrop(0);
            int idx = findIndex(69, 0);
            if (idx != -1) {
                // Object type 69 in room 0 is shown only while aWeight is below 5, and aVisited
                // records which way it went.
                if (game.aWeight < 5) {
                    game.aVisited = true;
                    enableSprite(0, idx);
                } else {
                    game.aVisited = false;
                    disableSprite(0, idx);
                }
            }
            assignLabel("fridgeClock", 0, 0);
        }
        if (level == 1) {
            this.image = PetScreen.loadImage("/loB.png");
            clusters[1] = new BitmapFont(canvas, false);
            clusters[1].loadAnimation("/loO.ani", "/loO.png", "/loO.dat");
            loadSprites(256, 1);
            if (level != 2) {
                loadBackdrop(1);
            } else {
                loadBackdrop(3);
            }
            assignLabel("lavalamp", 1, 1);
        }
        if (level == 2) {
            // A timeOfDay of 1 selects the night palette variants of the background and objects.
            if (timeOfDay == 1) {
                this.image = loadPalettedImage("/stB.png", "/stB_night.pal");
            } else {
                this.image = PetScreen.loadImage("/stB.png");
            }
            clusters[2] = new BitmapFont(canvas, false);
            if (timeOfDay == 1) {
                clusters[2].loadAnimationWithPalette("/stO.ani", "/stO.png", "/stO_night.pal", "/stO.dat");
            } else {
                clusters[2].loadAnimation("/stO.ani", "/stO.png", "/stO.dat");
            }
            loadSprites(256, 2);
            if (level == 2) {
                loadBackdrop(3);
            }
            BitmapFont.activeEntity = null;
            BitmapFont.activeEntity = new BitmapFont(canvas);
            BitmapFont.activeEntity.image = PetScreen.loadImage("/pc.png");
            BitmapFont.activeEntity.loadShortTables("/pc.dat");
            RhythmScene scene = PetScreen.playState;
            ActionStateMachine wheelView = scene.wheelView;
            // This lays out the level 2 scene from the pc sprite heights. For example, a
            // 240-pixel-wide screen gives graphWidth 216 and graphX 12, centering the graph.
            int margin = PetScreen.screenHeight / 20;
            int gap = PetScreen.screenHeight * 5 / 100;
            int bottom = BitmapFont.activeEntity.getHeight(1) + gap;
            ((BitmapFont) scene).graphWidth = PetScreen.screenWidth * 90 / 100;
            ((BitmapFont) scene).graphX = (PetScreen.screenWidth - ((BitmapFont) scene).graphWidth) / 2;
            ((BitmapFont) scene).frameTime = BitmapFont.activeEntity.getHeight(0) + margin;
            ((BitmapFont) scene).graphY = PetScreen.screenHeight * 30 / 100;
            // graphY is 30% of the screen height but never less than the height of pc frame 0.
            if (BitmapFont.activeEntity.getHeight(0) > ((BitmapFont) scene).graphY) {
                ((BitmapFont) scene).graphY = BitmapFont.activeEntity.getHeight(0);
            }
            ((BitmapFont) scene).contentX = BitmapFont.activeEntity.getHeight(0) + margin;
            ((BitmapFont) scene).contentWidth = PetScreen.screenHeight - ((BitmapFont) scene).contentX * 2 - bottom;
            ((BitmapFont) scene).graphY += 3;
            ((BitmapFont) scene).frameTime -= 4;
            ((BitmapFont) scene).footerY = PetScreen.screenHeight - ((BitmapFont) scene).graphY - bottom - gap - BitmapFont.activeEntity.getHeight(1);
            assignLabel("screensaver", 2, 2);
        }
        if (level == 3) {
            background = PetScreen.loadImage("/wP.png");
            if (timeOfDay != 1) {
                image = PetScreen.loadImage("/grB.png");
            } else {
                image = loadPalettedImage("/grB.png", "/grB_night.pal");
            }
            clusters[3] = new BitmapFont(canvas, false);
            if (timeOfDay != 1) {
                clusters[3].loadAnimation("/grO.ani", "/grO.png", "/grO.dat");
            } else {
                clusters[3].loadAnimationWithPalette("/grO.ani", "/grO.png", "/grO_night.pal", "/grO.dat");
            }
            loadSprites(256, 3);
            BitmapFont.backScreen = new BitmapFont(canvas);
            BitmapFont.backScreen.image = PetScreen.loadImage("/tS.png");
            BitmapFont.backScreen.loadShortTables("/tS.dat");
            // The frame offsets are shifted by half of cellHeightPx and half of fixedWidth.
            BitmapFont.backScreen.shiftOffsets(BitmapFont.backScreen.cellHeightPx / 2, BitmapFont.backScreen.fixedWidth / 2);
        }
        if (level == 4) {
            if (timeOfDay != 1) {
                this.image = PetScreen.loadImage("/laB.png");
            } else {
                this.image = loadPalettedImage("/laB.png", "/laB_night.pal");
            }
            clusters[4] = new BitmapFont(canvas, false);
            if (timeOfDay == 1) {
                clusters[4].loadAnimationWithPalette("/laO.ani", "/laO.png", "/laO_night.pal", "/laO.dat");
            } else {
                clusters[4].loadAnimation("/laO.ani", "/laO.png", "/laO.dat");
            }
            loadSprites(256, 4);
            loadBackdrop(4);
            assignLabel("ripples", 4, 4);
        }
        if (level == 5) {
            if (timeOfDay == 1) {
                this.image = loadPalettedImage("/plB.png", "/plB_night.pal");
            } else {
                this.image = PetScreen.loadImage("/plB.png");
            }
            clusters[5] = new BitmapFont(canvas, false);
            if (timeOfDay != 1) {
                clusters[5].loadAnimation("/plO.ani", "/plO.png", "/plO.dat");
            } else {
                clusters[5].loadAnimationWithPalette("/plO.ani", "/plO.png", "/plO_night.pal", "/plO.dat");
            }
            loadSprites(256, 5);
        }
        if (level == 6) {
            this.image = PetScreen.loadImage("/shB.png");
            clusters[6] = new BitmapFont(canvas, false);
            clusters[6].loadAnimation("/shO.ani", "/shO.png", "/shO.dat");
            BitmapFont.currentLoop = new BitmapFont(canvas);
            BitmapFont.currentLoop.image = PetScreen.loadImage("/sk.png");
            BitmapFont.currentLoop.loadShortTables("/sk.dat");
            assignLabel("movingthing", 6, 6);
        }
        // If the background failed to load, the previous level's size and centering are kept. For
        // example, a 200-pixel image on a 240-pixel screen gives backdropX 20.
        if (this.image != null) {
            BitmapFont.count = this.image.getWidth();
            BitmapFont.cycle = this.image.getHeight();
            BitmapFont.backdropX = (PetScreen.screenWidth - BitmapFont.count) / 2;
        }
        BitmapFont.lastUpdateTime = 0L;
        BitmapFont.game.aLevel = level;
        // aLevel and aMin are updated only after all assets are loaded, and then the active sprite
        // is refreshed.
        BitmapFont.game.aMin = toBucket(level);
        BitmapFont.refreshActiveSprite();
        RhythmScene.dialogPending = true;
    }

    public static void loadBackdrop(int index)
    {
        if (index == 0) {
            BitmapFont.backdropSprites[0] = new BitmapFont(BitmapFont.canvas, false);
            final BitmapFont loop = BitmapFont.backdropSprites[0];
            final String[] label = loop.frameNames;
            // A missing or bad /fO resource is ignored. The backdrop then keeps whatever state the
            // constructor gave it.
            try {
                loop.loadShortTables("/fO.dat");
                loop.image = PetScreen.loadImage("/fO.png");
            } catch (Throwable t) {}
            BitmapFont.backdropSprites[0].shiftOffsets(BitmapFont.backdropSprites[0].cellHeightPx / 2, BitmapFont.backdropSprites[0].fixedWidth / 2);
        }
        if (index == 1) {
            BitmapFont.backdropSprites[1] = new BitmapFont(BitmapFont.canvas, false);
            BitmapFont.backdropSprites[1].loadAnimation("/hO.ani", "/hO.png", "/hO.dat");
            // Each backdrop loaded here also resolves the layer-512 object sprites at the same
            // index.
            loadSprites(512, 1);
            BitmapFont.backdropSprites[1].shiftOffsets(BitmapFont.backdropSprites[1].cellHeightPx / 2, BitmapFont.backdropSprites[1].fixedWidth / 2);
        }
        if (index == 3) {
            BitmapFont.backdropSprites[3] = new BitmapFont(BitmapFont.canvas, false);
            BitmapFont.backdropSprites[3].loadAnimation("/iTO.ani", "/iTO.png", "/iTO.dat");
            loadSprites(512, 3);
            BitmapFont.backdropSprites[3].shiftOffsets(BitmapFont.backdropSprites[3].cellHeightPx / 2, BitmapFont.backdropSprites[3].fixedWidth / 2);
        }
        if (index == 4) {
            BitmapFont.backdropSprites[4] = new BitmapFont(BitmapFont.canvas, false);
            BitmapFont.backdropSprites[4].loadAnimation("/oTO.ani", "/oTO.png", "/oTO.dat");
            loadSprites(512, 4);
            BitmapFont.backdropSprites[4].shiftOffsets(BitmapFont.backdropSprites[4].cellHeightPx / 2, BitmapFont.backdropSprites[4].fixedWidth / 2);
        }
    }

    /** Inserts a new entity into the given list, which is kept ordered by depth. */
    public static void addSortedEntity(int list, int kind, int x, int y, int depth, int param, long time)
    {
        // The list is a doubly linked chain through nextIndex/prevIndex and is kept in descending
        // depth2 order from listHeads. An entry with the same depth as existing ones goes after
        // them.
        byte next = listHeads[list];
        byte slot;
        byte prev;
        if (next != -1) {
            // A non-empty list that has no free entries drops the new entity without any signal.
            if (freeSlots[list] == 0) {
                return;
            }
            // This scan is bounded only because freeSlots > 0 guarantees that some slot still has
            // behavior -1.
            for (slot = 0; cellGrid[list][slot].behavior != -1; slot++) {}
            // When the new depth is greater than the head's depth, it skips the walk and the new
            // entry becomes the head, with the old head as next.
            if (depth <= cellGrid[list][next].depth2) {
                byte following = nextIndex[list][next];
                byte last;
                while (true) {
                    last = next;
                    next = following;
                    if (next == -1) {
                        break;
                    }
                    following = nextIndex[list][next];
                    if (depth > cellGrid[list][next].depth2) {
                        // Forcing following to -1 ends the walk on the first node that is
                        // shallower than the new depth. That node becomes last, and the new entry
                        // is placed before it.
                        following = -1;
                    }
                }
                prev = prevIndex[list][last];
                // Here last is the tail and still at least as deep as the new entry, so the new
                // entry is appended after it.
                if (depth <= cellGrid[list][last].depth2) {
                    prev = last;
                    next = -1;
                } else {
                    next = last;
                }
            } else {
                prev = -1;
            }
        } else {
            next = -1;
            prev = -1;
            slot = 0;
            // The first insert into an empty list resets the list to 20 free entries and uses slot
            // 0. The decrement below leaves 19.
            freeSlots[list] = 20;
        }
        cellGrid[list][slot] = new BitmapFont(kind, x, y, depth, param, time);
        prevIndex[list][slot] = prev;
        nextIndex[list][slot] = next;
        if (next != -1) {
            prevIndex[list][next] = slot;
        }
        if (prev != -1) {
            nextIndex[list][prev] = slot;
        } else {
            listHeads[list] = slot;
        }
        freeSlots[list]--;
        switch (kind) {
            case 5:
            case 6:
            case 7:
            case 66:
            case 68:
                // Flag 0x20 makes draw() skip the entity, so these kinds are stored but not
                // rendered.
                setEntityFlag(slot, list, 32);
                return;
            case 8:
                setEntityFlag(slot, list, 64);
                break;
            default:
                break;
        }
    }

    /** Draws this entity with the sprite set its object type belongs to. */
    public void draw(Graphics graphics)
    {
        if ((flags & 0x20) == 0) {
            byte type = this.behavior;
            // Column 10 selects the sprite set and column 11 the index within it. Columns 7 and 8
            // are the drawing offset.
            short layer = objectTable[type][10];
            short index = objectTable[type][11];
            switch (layer) {
                case 256:
                    // Layer-256 objects are drawn at the background's origin (backdropX, 0), not
                    // at their cell position.
                    if (frameIndex != -1 && index != -1) {
                        clusters[index].drawFrame(graphics, frameIndex, backdropX, 0, false);
                        return;
                    }
                    break;
                case 512: {
                    int x;
                    int y;
                    // Flag 0x10 anchors the object to the camera instead of to its cell.
                    if ((flags & 0x10) == 0) {
                        x = objectTable[type][7] + cellX;
                        y = objectTable[type][8] + cellY;
                    } else {
                        x = objectTable[type][7] + cameraX;
                        y = objectTable[type][8] + cameraY;
                    }
                    if (frameIndex != -1) {
                        backdropSprites[index].drawFrame(graphics, frameIndex, x, y, false);
                    }
                    break;
                }
                case 768: {
                    int x = objectTable[type][7] + cellX;
                    int y = objectTable[type][8] + cellY;
                    if (frameIndex != -1) {
                        cursor.drawFrame(graphics, frameIndex, x, y, false);
                        return;
                    }
                    break;
                }
                case 1024: {
                    // Type 45 is hidden while the play scene is active.
                    if (this.behavior == 45 && PetScreen.playState.isActive()) {
                        break;
                    }
                    int x = objectTable[type][7] + cellX;
                    int y = objectTable[type][8] + cellY;
                    if (frameIndex != -1) {
                        defaultEntity.drawFrame(graphics, frameIndex, x, y, false);
                        return;
                    }
                    break;
                }
                case 1280: {
                    int x = objectTable[type][7] + cellX;
                    int y = objectTable[type][8] + cellY;
                    // This draws a filled disc in effectColors[0] plus a white highlight arc from
                    // 20 to 100 degrees, 3 pixels inside the rim.
                    int radius = scaledSize(14, depth2);
                    int inner = radius - 3;
                    graphics.setColor(effectColors[0]);
                    graphics.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
                    graphics.setColor(16777215);
                    graphics.drawArc(x - inner, y - inner, inner << 1, inner << 1, 20, 80);
                    return;
                }
                default:
                    break;
            }
        }
    }

    public static void loadSprites(final int layer, final int index)
    {
        // triples of object type, animation name index, second animation name index
        final short[] spriteRules = { 26, 0, -1, 27, 1, -1, 28, 2, -1, 1, 3, -1, 21, 4, -1, 5, 5, -1, 11, 6, -1, 10, 7, -1, 20, 8, -1, 4, 9, -1, 69, 10, -1, 45, 12, 11, 30, 13, -1, 33, 14, -1, 34, 15, -1, 38, 16, -1, 36, -1, 17, 40, 18, -1, 41, 20, 19, 0, 21, -1, 2, 22, -1, 3, 23, -1, 6, 24, -1, 7, 25, -1, 12, 26, -1, 12, 27, -1, 22, 28, -1, 23, 29, -1, 24, 30, -1, 54, 31, -1, 55, 32, -1, 56, 33, -1, 57, 34, -1, 8, 35, -1, 9, 36, -1 };
        final String[] spriteNames = { "tap", "foodBowl", "waterBowl", "bone", "dogcomb", "car", "rope", "tugtoy", "dogbrush", "chicken", "paper", "cameraOff", "cameraOn", "music", "flowerdefault", "firehydrant", "icecream1", "treat", "fountain", "dust", "", "teddy", "wellie", "rabbit", "fairy", "heli", "bumbleBall", "bubble", "powder", "shampoo", "tablets", "lamp", "loto", "pixidust", "flowers", "robotdef", "dogdefault" };
        BitmapFont bitmapFont;
        // Only sprite sets 256 (clusters), 512 (backdropSprites) and 1024 (defaultEntity) are
        // resolved. Any other layer returns without changes.
        if (layer != 256) {
            if (layer != 512) {
                if (layer != 1024) {
                    return;
                }
                bitmapFont = BitmapFont.defaultEntity;
            } else {
                bitmapFont = BitmapFont.backdropSprites[index];
            }
        } else {
            bitmapFont = BitmapFont.clusters[index];
        }
        // This covers object types 0 to 70, so objectTable needs at least 71 rows.
        for (int i = 0; i < 71; ++i) {
            int ruleIndex;
            // Only object types whose sprite set (column 10) and set index (column 11) match this
            // call are resolved. Any other type gets ruleIndex -1.
            if (BitmapFont.objectTable[i][10] == layer && BitmapFont.objectTable[i][11] == index) {
                int j = 0;
                do {
                    if (j >= spriteRules.length) {
                        ruleIndex = -1;
                        break;
                    }
                    // The search steps over whole triples and takes the first triple whose object
                    // type matches.
                    if (spriteRules[j] == i) {
                        ruleIndex = j;
                        break;
                    }
                    j += 3;
                } while (true);
            }
            else {
                ruleIndex = -1;
            }
            if (ruleIndex != -1) {
                if (spriteRules[ruleIndex + 2] != -1) {
                    // The second name goes into column 12 and the first into column 13. Column 2
                    // receives the first frame of whichever child is found first, but only while
                    // column 2 is still -1.
                    final int indexOfName = bitmapFont.indexOfName(spriteNames[spriteRules[ruleIndex + 2]]);
                    BitmapFont.objectTable[i][12] = (short)indexOfName;
                    final BitmapFont child = bitmapFont.getChild(indexOfName);
                    if (child != null && BitmapFont.objectTable[i][2] == -1) {
                        BitmapFont.objectTable[i][2] = (short)child.frameIndices[0];
                    }
                }
                if (spriteRules[ruleIndex + 1] != -1) {
                    // Some types pick their animation by state. Type 41 uses castleKey. Type 33
                    // uses "flower" plus cellSize when cellSize is nonzero, so cellSize 3 gives
                    // "flower3". Type 9 uses "doganimation" when rewardFlagB is set, and type 8
                    // uses "robotani" when rewardFlagC is set. Every other type uses the listed
                    // name.
                    int indexOfName = ((spriteRules[ruleIndex] == 41) ? bitmapFont.indexOfName(castleKey) : ((spriteRules[ruleIndex] == 33 && cellSize != 0) ? bitmapFont.indexOfName(new StringBuffer().append("flower").append(cellSize).toString()) : ((spriteRules[ruleIndex] == 9 && RhythmScene.rewardFlagB) ? bitmapFont.indexOfName("doganimation") : ((spriteRules[ruleIndex] == 8 && RhythmScene.rewardFlagC) ? bitmapFont.indexOfName("robotani") : bitmapFont.indexOfName(spriteNames[spriteRules[ruleIndex + 1]])))));
                    BitmapFont.objectTable[i][13] = (short)indexOfName;
                    final BitmapFont child2 = bitmapFont.getChild(indexOfName);
                    if (child2 != null) {
                        if (BitmapFont.objectTable[i][2] == -1) {
                            BitmapFont.objectTable[i][2] = (short)child2.frameIndices[0];
                        }
                        // These tweaks change the shared child animation of the sprite set, so
                        // every entity of that type sees them.
                        switch (i) {
                            case 5:
                            case 7: {
                                child2.frameIndex = 3;
                                break;
                            }
                            case 45: {
                                child2.cellHeightPx = 500;
                                break;
                            }
                            case 30: {
                                child2.cellHeightPx = 250;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public static Image loadPalettedImage(final String pngPath, final String palPath)
    {
        byte[] readRecord;
        try {
            readRecord = PetScreen.readRecord(pngPath);
        }
        catch (Throwable t) {
            return null;
        }
        DataInputStream dataInputStream = null;
        int paletteLength;
        byte[] array;
        try {
            dataInputStream = PetScreen.openResource(palPath);
            // The .pal layout is an int byte count, an ignored int, then that many palette bytes
            // followed by 4 CRC bytes.
            paletteLength = dataInputStream.readInt();
            dataInputStream.readInt();
            array = new byte[paletteLength + 4];
            for (int i = 0; i < paletteLength + 4; ++i) {
                array[i] = dataInputStream.readByte();
            }
        }
        catch (Throwable t) {
            // The stream is null here if openResource itself failed. That NullPointerException is
            // swallowed and null is still returned.
            try {
                dataInputStream.close();
            }
            catch (Throwable ignored) {}
            return null;
        }
        try {
            dataInputStream.close();
            // replace the PLTE chunk's palette data and CRC
            int n = 0;
            do {
                // This matches the ASCII chunk type "PLTE". The new palette bytes start right
                // after it, overwriting the chunk data and then its 4-byte CRC. The chunk length
                // field is not rewritten, so the .pal data must be the same size as the PNG's own
                // palette. If there is no PLTE chunk, the scan runs past the array and the catch
                // returns null.
                if (readRecord[n] == 80 && readRecord[n + 1] == 76 && readRecord[n + 2] == 84 && readRecord[n + 3] == 69) {
                    break;
                }
                ++n;
            } while (true);
            int n2 = n + 4;
            for (int j = 0; j < array.length - 4; ++j) {
                readRecord[n2] = array[j];
                ++n2;
            }
            readRecord[n2++] = array[array.length - 4];
            readRecord[n2++] = array[array.length - 3];
            readRecord[n2++] = array[array.length - 2];
            readRecord[n2++] = array[array.length - 1];
            // This asks for a collection before createImage allocates the decoded image.
            System.gc();
            return Image.createImage(readRecord, 0, readRecord.length);
        }
        catch (Throwable t) {}
        return null;
    }

    public static void loadInitialSprites()
    {
        // Each object type is disabled only in its own room, and only when it is present there.
        final int index0 = findIndex(25, 0);
        if (index0 != -1) {
            disableSprite(0, index0);
        }
        final int index2 = findIndex(29, 2);
        if (index2 != -1) {
            disableSprite(2, index2);
        }
        final int index1 = findIndex(31, 1);
        if (index1 != -1) {
            disableSprite(1, index1);
        }
        final int index4 = findIndex(39, 4);
        if (index4 != -1) {
            disableSprite(4, index4);
        }
    }

    public static void loadAllSlots()
    {
        for (int i = 0; i < 7; ++i) {
            // Object type 45 is disabled in every one of the 7 rooms where it appears.
            final int index = findIndex(45, i);
            if (index != -1) {
                disableSprite(i, index);
            }
        }
    }

    /**
     * Returns the first room, in order 0 to 6, that contains the type, or -1 if none does.
     */
    public static int findFirstSlot(final int type)
    {
        for (int i = 0; i < 7; ++i) {
            if (findIndex(type, i) != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index within the first room that contains the type, not the room itself.
     */
    public static int findFirstValue(final int type)
    {
        for (int i = 0; i < 7; ++i) {
            final int index = findIndex(type, i);
            if (index != -1) {
                return index;
            }
        }
        return -1;
    }

    public static int getNextFrame(final int room)
    {
        if (room < 0 || room >= 7) {
            return -1;
        }
        // Rooms 0 to 2 form group 0 and rooms 3 to 6 form group 1. Group 1's entries in flagBytes
        // start after group 0's groupSizes[0] entries. Stepping wraps within the group, so the
        // last entry's next is the first entry.
        final int group = (room < 3) ? 0 : 1;
        final int groupSize = groupSizes[group];
        final int offset = group * groupSizes[0];
        for (int i = 0; i < groupSize; ++i) {
            if (flagBytes[offset + i] == room) {
                int nextPos;
                if (i < groupSize - 1) {
                    nextPos = i + 1;
                }
                else {
                    nextPos = 0;
                }
                // The result is a room taken from flagBytes, not a position. It is -1 if the room
                // is out of range or not listed in its group.
                return flagBytes[offset + nextPos];
            }
        }
        return -1;
    }

    public static int getPrevFrame(final int room)
    {
        if (room < 0 || room >= 7) {
            return -1;
        }
        final int group = (room >= 3) ? 1 : 0;
        final int groupSize = groupSizes[group];
        final int offset = group * groupSizes[0];
        for (int i = 0; i < groupSize; ++i) {
            if (flagBytes[offset + i] == room) {
                int prevPos;
                if (i > 0) {
                    prevPos = i - 1;
                }
                else {
                    // Stepping back from the first entry wraps to the last entry of the same
                    // group.
                    prevPos = groupSize - 1;
                }
                return flagBytes[offset + prevPos];
            }
        }
        return -1;
    }

    private static int scaledDistance(final int x1, final int y1, final int x2, final int y2)
    {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        final int angle = PetScreen.angleOf(dx, dy);
        int folded;
        // This folds the 0 to 255 angle into 0 to 64. Angles 64 and 192 give 0, and angles 0 and
        // 128 give 64.
        if (angle <= 64) {
            folded = 64 - angle;
        }
        else if (angle <= 128) {
            folded = angle - 64;
        }
        else if (angle <= 192) {
            folded = 192 - angle;
        }
        else {
            folded = angle - 192;
        }
        final int cos = PetScreen.cosValue(folded) >> 8;
        final long distSq = (long) (dx * dx + dy * dy << 8) << 16;
        int divisor;
        // The divisor is clamped to 1 because cosValue(folded) >> 8 can be 0.
        if (cos != 0) {
            divisor = cos;
        }
        else {
            divisor = 1;
        }
        return (int) (distSq / divisor >> 8);
    }
}
