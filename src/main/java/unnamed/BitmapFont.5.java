package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances act as sprite sheets, animated sprites and list nodes. The statics hold the grid
 * screen and per-loop node lists: cellGrid[loop][i] nodes are chained by nextIndex/prevIndex from
 * listHeads[loop], and -1 ends a chain.
 */
public class BitmapFont implements Runnable {
	private static final Integer CACHE_A;

	private static final Integer CACHE_B;

	private static final Integer CACHE_C;

	private static final Integer CACHE_E;

	private static final Integer CACHE_F;

	private static final Integer CACHE_G;

    public static final int[] effectColors;
    public static final int[] pageIcons;
    public static final byte[] flagBytes;
    public static final short[] presetFrames;
	private BitmapFont fontSheet;
    public static BitmapFont activeEntity;
    public static BitmapFont backScreen;
	public static BitmapFont cursor;
    /**
     * Each row stores entries four shorts wide, capacities[row] entries long. An entry is free
     * when its first short is -1.
     */
    public static short[][] cellData;
    public static int selectedSlot;
    public static int columnIndex;
    public static int pageIndex;
    public static int cellCount;
    public static int columnCount;
    public static int rowCount;
    public static int cellsPerPage;
    public static int pageCount;
    public static int titleId;
    public static int gridStart;
    public static int panelHeight;
    public static int panelWidth;
    public static int cellGap;
    public static int panelX;
    public static String statusText = "";
	public static int backdropX;
    public static int count;
	public static int cycle;
	public static ActionStateMachine game;
    public static boolean busy;
	public static int frameCounter;
	public static int level;
    public static Image background;
	public static int cellSize;

	public static int actionCode;
    public static int gridTop;
	public static int cellWidth;
	public static int cellHeight;
	public static boolean hasExtraData;
	public static int activeKind;
	public static int labelHeight;
    public static short[] cellTypes;
    public static short[] cellKinds;
    public static short[] cellValues;
    public static short[] areaIndex;
	public static int levelCount;
	public static int clock;
	public static int badgeX;
	public static int badgeY;
    public static int[] capacities;
	public static BitmapFont currentLoop;
	public static BitmapFont[] clusters;
	public static BitmapFont[] spriteSheets;
	public static BitmapFont[][] cellGrid;
    public static byte[] listHeads;
    public static byte[] removedCount;
    public static byte[][] nextIndex;
    public static byte[][] prevIndex;
    public static short[][] objectTable;
    public static int activeIndex;
    public static int searchLoop;
    private int cursorX;
    private boolean draggingFlag;
    private int frameTime;
    private BitmapFont childLoop;
    private int graphWidth;
    private int contentWidth;
    private Vector items;
    private Vector actionList;
    private int footerY;
    private BitmapFont[] children;
	public int[] frameIndices;
	public Object[] slots;
	public byte category;
	public byte behavior;
	public short[] offsets;
	public short cellX;
	public short cellY;
	public short flags;
	public int loopLimit;
	public int busyFlag;
	public int currentIndex;
	public boolean dirty;
	public int auxValue;
    public int fixedWidth;
	public int cellHeightPx;
	public int frameIndex;
	public long lastTick;
	public long deadline;
    public Image image;

	/**
	 * Draws the paged grid. Slots past cellCount on the last page still get an empty cell
	 * background so the layout stays aligned.
	 */
	public static void drawBoard(Graphics graphics) {
		int i = BitmapFont.panelX;
		int k = 6;
		int l = i + BitmapFont.cellGap;
		int i1 = l;
		int j1 = BitmapFont.gridTop + BitmapFont.labelHeight;
		int k1 = BitmapFont.cellWidth + BitmapFont.cellGap;
		int l1 = BitmapFont.cellHeight;
		graphics.setClip(0, 0, PetScreen.screenWidth, PetScreen.screenHeight);
		int i2 = 0x00A3B1A1;
		switch (mapCellCode(game.aLevel)) {
		case 0:
            i2 = 0x00A3B1A1;
			k = 7;
			break;
        case 1:
            i2 = 0x00BEB398;
            k = 8;
            break;
        case 2:
			i2 = 0x0082676D;
			k = 6;
			break;
		default:
			break;
		}
		graphics.setColor(i2);
		graphics.fillRect(0, BitmapFont.gridTop, PetScreen.screenWidth, BitmapFont.panelHeight);
		int j2 = cursor.getWidth(k);
		int k2 = cursor.getHeight(k);
		int l2 = k2 / 2;
		int i3 = BitmapFont.gridTop - l2;
		int j3 = BitmapFont.gridTop + BitmapFont.panelHeight + l2 - 1;
		// One extra tile covers the partial tile at the right edge. For example, width 240 with
		// 16px tiles gives k3 = 16, so 17 tiles (272px) are drawn.
		int k3 = PetScreen.screenWidth / j2 + 1;
		for (int l3 = 0; l3 <= k3; l3++) {
			cursor.drawSprite(graphics, k, j2 * l3, i3, false);
			cursor.drawSprite(graphics, k, j2 * l3, j3, false);
		}

		String s = PetScreen.getString(BitmapFont.titleId);
		int i4 = PetScreen.measureText(s, 1);
		PetScreen.drawTextLine(graphics, s, 1, i + (BitmapFont.panelWidth - i4 >> 1), BitmapFont.gridTop);
		boolean flag;
		if (BitmapFont.frameCounter == 2) {
			flag = true;
		} else {
			flag = false;
		}
		if (flag) {
			// Absolute index of the highlighted cell. Its fourth short is shown as the footer
			// value.
			int j4 = BitmapFont.pageIndex * BitmapFont.cellsPerPage + BitmapFont.columnIndex;
			if (j4 < BitmapFont.cellCount && BitmapFont.cellKinds[j4] != 0) {
				String s2 = Integer.toString(BitmapFont.cellData[BitmapFont.activeKind][j4 * 4 + 3]);
				char ac[][] = { s2.toCharArray() };
				ac = GameScreen.wrapText(PetScreen.fonts[1], PetScreen.getString(207), PetScreen.screenWidth, ac);
				int i5 = PetScreen.measureText(ac[0], 1);
				PetScreen.drawTextLine(graphics, ac[0], 1, i + (BitmapFont.panelWidth - i5 >> 1), BitmapFont.gridTop
						+ BitmapFont.panelHeight - PetScreen.fonts[0].cellHeightPx);
			}
		}
		// Page arrows appear only when there is more than one page.
		if (BitmapFont.pageCount > 1) {
			int k4 = cursor.getWidth(0);
			cursor.drawSprite(graphics, 0, k4, BitmapFont.gridTop + BitmapFont.panelHeight / 2, false);
			cursor.drawSprite(graphics, 1, PetScreen.screenWidth - k4, BitmapFont.gridTop + BitmapFont.panelHeight / 2,
					false);
		}
		int k5 = j1;
		int l4 = 0;
		int i6 = BitmapFont.pageIndex * BitmapFont.cellsPerPage;
		int j6 = i6 + BitmapFont.cellsPerPage;
		for (int k6 = i6; k6 < j6; k6++) {
			int l6 = cursor.getWidth(9);
			int i7 = cursor.getHeight(9);
			cursor.drawSprite(graphics, 9, l + l6 / 2, k5 + i7 / 2, false);
			if (k6 < BitmapFont.cellCount) {
                short c1;
				// The high byte picks how the cell is drawn (0x200 sprite, 0x500 filled circle).
				// The low byte selects the sprite sheet.
				c1 = (short) (BitmapFont.cellTypes[k6] & 0xff00);
                short c2;
				c2 = (short) (BitmapFont.cellTypes[k6] & 0xff);
                int sw;
                switch (c1) {
					case 512:
						if (BitmapFont.cellValues[k6] < 0) {
							// Negative values are 1-based into presetFrames, so -1 reads
							// presetFrames[0]. A resulting frame below zero draws nothing.
							sw = BitmapFont.presetFrames[Math.abs(BitmapFont.cellValues[k6]) - 1];
						} else {
							sw = BitmapFont.objectTable[BitmapFont.cellValues[k6]][2];
						}
						if (sw >= 0) {
							BitmapFont.spriteSheets[c2].drawSprite(graphics, sw, l + l6 / 2, k5 + i7 / 2, false);
						}
						break;

					case 1280:
						graphics.setColor(BitmapFont.effectColors[0]);
						graphics.fillArc(l + l6 / 2 - 7, k5 + i7 / 2 - 7, 14, 14, 0, 360);
						graphics.setColor(0xFFFFFF);
						graphics.drawArc(l + l6 / 2 - 4, k5 + i7 / 2 - 4, 8, 8, 20, 80);
						break;
					}
					l += k1;
					l4++;
					if (l4 == BitmapFont.columnCount) {
						l4 = 0;
						k5 += l1;
						l = i1;
					}
			} else {
				l4++;
				l += k1;
				if (l4 == BitmapFont.columnCount) {
                    l = i1;
					l4 = 0;
					k5 += l1;
				}
			}
		}
	}

	public void setLabels(char[][] sLabelList) {
		setSlot(6, sLabelList);
	}

	public void setOffset(int i, int j) {
		cellHeightPx = i;
		auxValue = j;
	}

	public void setStat(int i, int j) {
		((int[]) (int[]) getProperty(3))[i] = j;
	}

	public void setEntry(int i, char[][] c, int j) {
		((char[][][]) (char[][][]) getProperty(1))[i] = c;
		((int[]) (int[]) getProperty(2))[i] = j;
	}

	public char[][][] getTexts() {
		return (char[][][]) (char[][][]) getProperty(1);
	}

	public int getCounter() {
		return ((int[]) (int[]) getProperty(2))[getFrameIndex()];
	}

	public int getLimit() {
		return ((int[]) (int[]) getProperty(0))[8];
	}

	public int getSpeed() {
		return ((int[]) (int[]) getProperty(0))[1];
	}

    /**
     * Steps the current animation once its deadline passes. Returns true only when the animation
     * ended and fell back to busyFlag, or when it holds on its last frame.
     */
    public boolean advanceFrame() {
        if (currentIndex < 0) return false;
        BitmapFont x;
        long time;
        time = RhythmScene.nowMillis();

        if (time < deadline) return false;
        x = childLoop.getChild(currentIndex);
        // The next step is due after the frame's own duration.
        deadline = time + (long) x.cellHeightPx;
        int i;
        i = x.frameIndex;
        int j;
        j = x.frameIndices.length;
        cursorX++;
        graphWidth++;
        boolean flag;
        flag = cursorX >= j;

        boolean flag1;
        // graphWidth counts steps taken. loopLimit -1 means no step limit.
        if (loopLimit != -1 && graphWidth >= loopLimit) flag1 = true;
		else flag1 = false;
        if (!flag && ! flag1) return false;

		// A queued animation (index in fixedWidth, limit in frameIndex) replaces the current one
		// as soon as the current one finishes.
		if (fixedWidth != -1) {
			currentIndex = fixedWidth;
			cursorX = 0;
			graphWidth = 1;
			loopLimit = frameIndex;
			fixedWidth = -1;
			frameIndex = -1;
			return false;

		}

		// The finished animation's frameIndex chooses what follows: 0 returns to busyFlag, 1 wraps
		// to the first frame, 2 stays on the last frame.
		if (i == 0 || flag1) {
			currentIndex = busyFlag;
			cursorX = 0;
			graphWidth = 0;
			loopLimit = -1;
			return true;

		} else if (i == 1) {
			cursorX = 0;

		} else if (i == 2) {
			cursorX--;
			return true;

		}
		return false;
	}

	public boolean selectByName(String sName) {
		int i = childLoop.indexOfName(sName);
		if (i >= 0) {
			if (i != currentIndex) {
				currentIndex = i;
				// Setting cursorX to -1 with deadline -1 makes the next advanceFrame show frame 0
				// at once.
				cursorX = -1;
				graphWidth = 0;
				loopLimit = -1;
				fixedWidth = -1;
				frameIndex = -1;
				deadline = -1L;
			}
			return true;
		}
		return false;
	}

	public boolean selectIfFound(String sName) {
		int i = childLoop.indexOfName(sName);
		if (i != -1) {
			if (i != currentIndex) {
				currentIndex = i;
			}
			return true;
		}
		return false;
	}

    /**
     * Only the first node with this behavior decides the result.
     */
    static public final boolean hasFlag(int nLoop, int nType) {
		int i = listHeads[nLoop];
		while (i != -1) {
			if (cellGrid[nLoop][i].behavior == nType) {
				return cellGrid[nLoop][i].isEnabled() == true;
			}
			i = nextIndex[nLoop][i];
		}
		return false;
	}

    static public final int countMatching(int nType, int nLoop) {
		int i = listHeads[nLoop];
		if (i == -1) {
			return 0;
		}
		int j = 0;
		while (i != -1) {
			if (cellGrid[nLoop][i].behavior == nType) {
				j++;
			}
			i = nextIndex[nLoop][i];
		}
		return j;
	}

    public static int findIndex(int nType, int nLoop) {
		searchLoop = nLoop;
		// When the loop's removal count reaches 20, lookups report nothing.
		if (removedCount[nLoop] == 20) {
			return -1;
		}
		int i = listHeads[nLoop];
		int j = -1;
		while (i != -1) {
			if (cellGrid[nLoop][i].behavior == nType) {
				j = i;
				break;
			}
			i = nextIndex[nLoop][i];
		}
		return j;
	}

    /**
     * Walks forward, wrapping to the head, until a node with bit 1 set is found. At least one
     * listed node must have bit 1, or the walk never ends.
     */
    public static final int nextValid(int nLoop, int nCur) {
		if (removedCount[nLoop] >= 20) {
			return nCur;
		}

		do {
			nCur = nextIndex[nLoop][nCur];
			if (nCur == -1) {
				nCur = listHeads[nLoop];
			}
		} while ((cellGrid[nLoop][nCur].flags & 1) == 0);
		return nCur;
	}

    public static final void selectFirstTarget(int nLoop) {
		int i = listHeads[nLoop];
		int j = -1;
		while (i != -1) {
			byte x = cellGrid[nLoop][i].category;
			if (x >= 27 && x < 70 && x != 59 && x != 63) {
				j = i;
				break;
			}
			i = nextIndex[nLoop][i];
		}
		if (j != -1) {
			useItem(j, nLoop);
		}
	}

    public static final int findActive(int nLoop) {
		int i = listHeads[nLoop];
		while (i != -1) {
			byte x = cellGrid[nLoop][i].category;
			if (((x >= 27 && x < 70) || x == 61 || x == 59 || x == 63 || x == 65)
					&& (cellGrid[nLoop][i].flags & 2) != 0) {
				return i;
			}
			i = nextIndex[nLoop][i];
		}

		if (game.aBits < PetScreen.elapsedMs) {
			for (i = listHeads[nLoop]; i != -1; i = nextIndex[nLoop][i]) {
				if (cellGrid[nLoop][i].category == 65
						&& (cellGrid[nLoop][i].flags & 2) == 0) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Unlinks a node from the doubly linked list of the given loop and
	 * returns the next node whose visible bit is set, moving the active
	 * selection there if the removed node was selected.
	 */
    public static final int removeNode(int nSlot, int nLoop) {
		removedCount[nLoop]++;
		cellGrid[nLoop][nSlot].behavior = -1;

		byte bPrev = prevIndex[nLoop][nSlot];
		byte bNext = nextIndex[nLoop][nSlot];

		if (bPrev != -1) {
			nextIndex[nLoop][bPrev] = bNext;
		} else {
			listHeads[nLoop] = bNext;
		}

		if (bNext != -1) {
			prevIndex[nLoop][bNext] = bPrev;
		} else {
			// When the removed node was last, the search restarts at the head. The removed node's
			// own links are left as they were.
			bNext = listHeads[nLoop];
		}

        int nNew;
		if ((cellGrid[nLoop][bNext].flags & 1) == 0) {
            nNew = nextValid(nLoop, (byte) bNext);

        } else {
            nNew = bNext;
        }

		if (activeIndex == nSlot && game.aLevel == nLoop) {
			activeIndex = nNew;
		}

		return nNew;
	}

	public static final int useItem(int nSlot, int nLoop) {
		if (nSlot != -1) {
			byte bType = cellGrid[nLoop][nSlot].behavior;
			cellGrid[nLoop][nSlot].lastTick = 0L;
			int result = -1;
			switch (bType) {
			case 22:
			case 23:
			case 24:
				// While active2 is set, the item is removed without a record, and the flag is
				// consumed.
				if (BitmapFont.game.active2) {
					result = removeNode(nSlot, nLoop);
					BitmapFont.game.active2 = false;
				} else {
					// The record packs the two table fields with OR and tags the entry with 7 and
					// the behavior. tryDeploy later finds it through indexOfKey.
					int x = objectTable[bType][11];
					int y = objectTable[bType][10] | x;
					addEntry(nLoop, y, 7, bType, 0);
					result = removeNode(nSlot, nLoop);
				}
				break;

			case 34:
			case 40:
			// These types stay listed. They are only timestamped and disabled.
			case 30:
				cellGrid[nLoop][nSlot].deadline = PetScreen.elapsedMs;
				disableSprite(nLoop, nSlot);
				result = nSlot;
				break;

            case 38:
                result = removeNode(nSlot, nLoop);
                // The type-37 lookup always searches loop 4.
                int bIndex = findIndex(37, 4);
                cellGrid[game.aLevel][bIndex].flags |= 1;
                cellGrid[nLoop][nSlot].flags |= 1;
				cellGrid[nLoop][nSlot].deadline = PetScreen.elapsedMs;
                disableSprite(nLoop, nSlot);
                break;
            case 41:
				result = nSlot;
				cellGrid[nLoop][nSlot].flags |= 1;
				cellGrid[nLoop][nSlot].deadline = PetScreen.elapsedMs;
                disableSprite(nLoop, nSlot);
                break;
			default:
				int x = objectTable[bType][11];
				int y = objectTable[bType][10] | x;
				addEntry(nLoop, y, 7, bType, 0);
				result = removeNode(nSlot, nLoop);
				break;

			}
			// Clears the game's reference when it pointed at the node just used.
			if (game.bOutput == nSlot && game.bPosition == nLoop) {
				game.bOutput = -1;
				game.bPosition = -1;
			}
			return result;

		}
		return -1;
	}

    public static final int indexOfKey(int type, int key) {
		for (int i = 0; i < capacities[type]; i++) {
			// Only entries tagged 7 in their second short match. addEntry from useItem writes that
			// tag.
			if (cellData[type][i * 4 + 1] == 7
					&& cellData[type][i * 4 + 2] == key) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Writes into the first free entry. When the row is full, the entry is silently dropped.
	 */
	public static final void addEntry(int nLoop, int n0, int n1, int n2, int n3) {
		int i = 0;
		// find the first free slot
		while (i < capacities[nLoop]) {
			if (cellData[nLoop][i * 4 + 0] != -1) {
				i++;
				continue;
			}
			break;
		}

		if (i < capacities[nLoop]) {
			cellData[nLoop][i * 4 + 0] = (short) n0;
			cellData[nLoop][i * 4 + 1] = (short) n1;
			cellData[nLoop][i * 4 + 2] = (short) n2;
			cellData[nLoop][i * 4 + 3] = (short) n3;
		}
	}

	public static final int countUsed(int nLoop) {
		int used = 0;
		for (int i = 0; i < capacities[nLoop]; i++) {
			if (cellData[nLoop][i * 4 + 0] != -1) {
				used++;
			}
		}
		return used;
	}

	public static final void initGrid(int type, int start, int totalCells,
			int bannerRow, boolean withXYOff) {
		PetScreen.hasIntro = true;
		level = 2;
		columnIndex = 0;
		pageIndex = 0;
		gridStart = start;
		cellCount = totalCells;
		columnCount = 3;
		rowCount = 2;
		cellsPerPage = columnCount * rowCount;
		// Rounds up. For example, 7 cells at 6 per page gives 2 pages.
		pageCount = cellCount / cellsPerPage;
		if (cellCount % cellsPerPage != 0) {
			pageCount++;

		}
		hasExtraData = withXYOff;
		activeKind = type;
		titleId = bannerRow;
		cellTypes = null;
		cellKinds = null;
		cellValues = null;
		areaIndex = null;
		cellTypes = new short[cellCount];
		cellKinds = new short[cellCount];
		cellValues = new short[cellCount];
		if (hasExtraData) {
			areaIndex = new short[cellCount];
		}

		// Copies the first cellCount entries, so totalCells must not exceed capacities[type].
		for (int i = 0; i < cellCount; i++) {
			cellTypes[i] = cellData[type][i * 4 + 0];
			cellKinds[i] = cellData[type][i * 4 + 1];
			cellValues[i] = cellData[type][i * 4 + 2];
			if (hasExtraData) {
				areaIndex[i] = cellData[type][i * 4 + 3];
			}
		}

		labelHeight = PetScreen.fonts[1].cellHeightPx + 2;
		cellWidth = cursor.getWidth(9) + 2;
		cellHeight = cursor.getHeight(9) + 2;
		panelHeight = rowCount * cellHeight + 2 * labelHeight;
		int requiredWidth = columnCount * cellWidth;
		String s = PetScreen.getString(titleId);
		int w = PetScreen.measureText(s, 1);
		// The spare title width is split across columnCount + 1 gaps. For example, title 100px and
		// three 20px cells gives (100 - 60) / 4 = 10. A title narrower than the cells gives a gap
		// of 0.
		cellGap = (w - requiredWidth) / (columnCount + 1);
		if (cellGap < 0) {
			cellGap = 0;

		}
		if (w <= requiredWidth) {
			w = requiredWidth;
		}
		panelWidth = w;
		// Centers the panel horizontally. gridTop also leaves room for one text line below the
		// panel.
		panelX = PetScreen.screenWidth - panelWidth >> 1;
		gridTop = (PetScreen.screenHeight - PetScreen.fonts[1].cellHeightPx - panelHeight) >> 1;
	}

    public static boolean tryDeploy() {
		short x = cellData[activeKind][selectedSlot * 4 + 3];
		short y = cellData[8][selectedSlot * 4 + 2];
		// Keys above 9 belong to list 4, the rest to list 2.
		int kind = y > 9 ? 4 : 2;
		// A stored record is cleared first. Only without one is a live node of that behavior
		// removed. Either path adds the entry's fourth short back to energy.
		int idx = indexOfKey(kind, y);
		if (idx == -1) {
			int i = findIndex(y, kind);
			if (i != -1) {
				removeNode(i, kind);
				PetScreen.energy += x;
				return true;
			} else {
				return false;
			}

		} else {
			resetTile(kind, idx);
			PetScreen.energy += x;
			return true;

		}
	}

    public static void setTarget(int anim, int slot, int loop) {
		byte bType = cellGrid[loop][slot].behavior;
		int cx = objectTable[bType][5] + cellGrid[loop][slot].cellX;
		int cy = objectTable[bType][6] + cellGrid[loop][slot].cellY;
		// Keeps the badge from starting left of the backdrop.
		if (cx < backdropX) {
			cx = backdropX;
		}
		clock = anim;
		badgeX = cx;
		badgeY = cy;
	}

	public static void setCursor(int anim, int cx, int cy) {
		clock = anim;
		badgeX = cx;
		badgeY = cy;
	}

    /**
     * Each close is attempted even if an earlier one fails, because failures are ignored.
     */
    public static void closeAll(DataInputStream dis, DataOutputStream dos,
			HttpConnection connection) {
		if (dos != null) {
			try {
				dos.close();
			} catch (IOException ie) {
			}
		}
		if (dis != null) {
			try {
				dis.close();
			} catch (IOException ie) {
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException ie) {
			}
		}
	}

    public static DataInputStream readHeader(HttpConnection c) {
		try {
			int rc = 0;
			DataInputStream dis = null;
			try {
				rc = c.getResponseCode();
			} catch (IOException ioe) {
				rc = 0;
			}
			// Returns null on any status other than 200 or when the status cannot be read.
			// Otherwise the four header fields are read and discarded, and the stream is left at
			// the body. The caller must close it.
			if (rc == 200) {
				dis = c.openDataInputStream();
				dis.readLong();
				dis.readInt();
				dis.readUTF();
				dis.readInt();

			}
			return dis;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final void reset() {
        image = null;
        if (clusters != null) {
            for (int j = 0; j < clusters.length; j++) {
                clusters[j] = null;
            }
        }
		// Clears the cluster and name indexes that assignLabel stores for type 52, and the same
		// fields for 53.
		objectTable[52][12] = -1;
		objectTable[52][11] = -1;
		objectTable[53][12] = -1;
		objectTable[53][11] = -1;
		activeEntity = null;
		backScreen = null;
		background = null;
		currentLoop = null;
		clearSpriteCache();
		System.gc();
	}

    private void chooseAction() {
        if (activeIndex == -1) {
            return;
        }
		int anchor;

        dirty = true;
        byte bType = cellGrid[game.aLevel][activeIndex].behavior;
        int anim = -1;
        int image = -1;

		switch (bType) {
		case 47:
            image = pageIcons[getPrevFrame(game.aLevel)];
			anim = 0;
			break;

		case 48:
            image = pageIcons[getNextFrame(game.aLevel)];
			anim = 1;
			break;

		case 46:

			if (frameCounter == 2) {
				image = 104;

			} else {

				if (mapCellCode(game.aLevel) != 0) {
					image = 44;
				} else {
					image = 43;

				}
            }
            anim = 3;
			break;

		default:
			// Bit 2 of the node's flags selects table column 1 instead of 0.
			int i = (cellGrid[game.aLevel][activeIndex].flags & 2) == 0 ? 0 : 1;
			image = objectTable[cellGrid[game.aLevel][activeIndex].behavior][i];
			anim = 5;
			break;
		}
		setTarget(anim, activeIndex, game.aLevel);
		// Anchor value passed to setSelection, chosen by behavior type.
		if (bType == 42 || bType == 43 || bType == 44) {
			anchor = 4;
		} else if (bType == 46) {
			anchor = 1;
		} else {
			anchor = 8;
		}
		setSelection(image, badgeX + (cursor.getWidth(anim) >> 1), badgeY + cursor.getHeight(anim), anchor);
		actionCode = 1;
	}

	private void openMenu() {
		game.aFlags = 13;
		game.computeScreen(game.aFlags);
		dirty = true;

		setCursor(5, game.aHeight, game.aIndex);
        setSelection(61, badgeX + cursor.getWidth(5), badgeY + cursor.getHeight(5), 8);
		actionCode = 2;
	}

    static public void assignLabel(String sName, int nIndex, int nLoop) {
		// The type-52 table row records which cluster and which named entry to use. The matching
		// node is then timestamped.
		short indexOfName = (short) clusters[nIndex].indexOfName(sName);
		objectTable[52][12] = indexOfName;
		objectTable[52][11] = (short) nIndex;
        int i = BitmapFont.findIndex(52, nLoop);
		cellGrid[nLoop][i].deadline = PetScreen.elapsedMs;
	}

	public static final void setOffsetScaled(int slot, int nLoop, int value, int angle) {
        // fixedWidth takes the sine component and cellHeightPx the cosine component.
        cellGrid[nLoop][slot].fixedWidth = value * PetScreen.sinValue(angle);
        cellGrid[nLoop][slot].cellHeightPx = value * PetScreen.cosValue(angle);
	}

	public BitmapFont(boolean f, boolean f1, boolean f2) {
		this(false, false);
	}

	public BitmapFont(boolean f, boolean f1, boolean f2, boolean f3, boolean f4,
			boolean f5) {
		this(false, false, false);
	}

	public void setSlot(int anim, Object p0) {
		slots[anim] = p0;
	}

	public int offsetBy(int i, int from) {
		return i + offsets[from];
	}

	public int lookup(char[] chars, int from, int to) {
		return drawText(null, chars, from, to, 0, 0, 0);
	}

    public BitmapFont(boolean f, boolean f1, boolean f2, boolean f3, boolean f4,
			boolean f5, boolean f6, boolean f7, boolean f8) {
		this(false, false, false, false, false, false, false);
    }

    /**
     * Pays for the selected entry: returns 0 on success, 1 when energy is
     * short, 2 when the destination list has no free slot.
     */
    public static int payCost() {
        int nCost = cellData[activeKind][selectedSlot * 4 + 3];
        if (PetScreen.energy < nCost) {
			return 1;
        }
        int property;
        int iSrc;
        int nNew = -1;
        int fReset = 1;
        levelCount = cellData[activeKind][selectedSlot * 4 + 2];
        switch (activeKind) {
        case 6:
            nNew = 0;
            break;

        case 7:
            nNew = 1;
            break;

        case 8:
            // The key decides the destination. Up to 9 copies to list 2 and keeps the source. 10
            // to 19 copies to list 4 and keeps the source. 54 or 56 copies to list 2 and clears
            // the source. 55 neither copies nor clears. Other keys above 19 only clear.
            property = cellData[activeKind][selectedSlot * 4 + 2];
            if (property > 9) {
                if (property > 19) {
					if (property == 54 || property == 56) {
						nNew = 2;
					} else if (property == 55) {
						fReset = 0;
                    }
                } else {
                    nNew = 4;
                    fReset = 0;
                }
				break;
            }
            nNew = 2;
            fReset = 0;
            break;
        }

        // The destination is checked for a free entry before anything is copied or charged, so a
        // full list changes nothing but level.
        if (nNew != -1) {
            int nDst = 0;
            while ((nDst < capacities[nNew]) && (cellData[nNew][nDst
					* 4 + 0] != -1)) {
				nDst++;

            }
            if (nDst >= capacities[nNew]) {
				level = 1;
				return 2;

            }
			nDst *= 4;
			iSrc = selectedSlot * 4;
            for (int j = 0; j < 4; j++) {
                cellData[nNew][nDst + j] = cellData[activeKind][iSrc + j];
			}

        }
        // The source entry is cleared only after the copy.
        if (fReset != 0) {
			resetTile(activeKind, selectedSlot);
        }
        // Energy is charged only on success. A shortage returns before level is touched.
        PetScreen.energy -= nCost;
		level = 1;
        return 0;
    }
}
