package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class Map implements Runnable
{

	public static final int MAX_TEXTURES = 9;
	public static final short texBox = 0;
	public static final short texCast = 1;
	public static final short texItem = 2;
	public static final short texJournal = 4;

	public static final short[][] levelTable;

	private int cursorX = 0;

	private Vector items;
	private Vector actionList;
	private Vector animationList;
	private Vector ids2;

	public byte byteC;
	public byte behavior;
	public short posX;
	public short depth;
	public short depth2;
	public short cellX;
	public short cellY;
	public short flags;
	public short accel;
	public int fixedWidth;
	public int cellHeightPx;

	public int frameIndex;
	public long deadline;

	private Map[] children;
	public static int[] capacities;

	public static byte[] byteBufferBl;
	public static byte[] byteBufferBk;
	public static byte[][] nextIndex;
	public static byte[][] byteGridBn;
	public static Map[][] cellGrid;
	public static Map[] templates;


	public static short[][] cellData;

	private static final Integer CACHE_A;
	private static final Integer CACHE_B;
	private static final Integer CACHE_C;
	private static final Integer boxedZeroD;
	private static final Integer CACHE_E;
	private static final Integer CACHE_F;
	private static final Integer CACHE_G;

	public static short[][] objectTable;

	public static int gameStateG = 0;
	public static int counterL = 0;
	public static int counterM = 0;
	public static int counterO = 0;
	private static int commandCounter = 0;
	public static int cellCount = 0;


	public static int cycle = 0;
	public static PetScreen canvas = null;
	public static Engine engine;
	public static Image image;
	public static short[] cellValues;
	public static short[] areaIndex;
	public static int clock = 0;


	public static int baseRow = 0;
	public static int heading;
	public static int cooldown = 0;
	public static long lastUpdateTime = 0;

	/**
	 * counterL always records the requested dialog, including unknown values, which change no soft
	 * keys.
	 */
	public static void setDialog(int dialog)
	{
		counterL = dialog;
		int centerX = Engine.screenWidth >> 1;
		int bottomY = Engine.screenHeight - 10;
		int maxWidth = (Engine.screenWidth >> 1) - Engine.fonts[1].height;
		char[][] params = new char[4][];
		switch (dialog)
		{
			case 0:
				Engine.setSoftKeys(-1, -1);
				return;
			case 1:
				Engine.setSoftKeys(105, 13);
				return;
			case 2:
			{
				char[] text;
				if (cellValues[counterM] != 55)
				{
					text = Engine.getText(107);
				}
				else
				{
					text = Engine.getText(220);
				}
				// Index 3 of entry counterM in row baseRow is shown as the number parameter,
				// matching the 4-short layout built in initTiles.
				params[0] = Integer.toString(cellData[baseRow][counterM * 4 + 3]).toCharArray();
				engine.showDialog(text, params, 5, centerX, bottomY, maxWidth, null, 16);
				// Dialogs 2 and 3 switch soft keys once isDialogComplete reports that the dialog
				// is complete.
				if (!engine.isDialogComplete())
				{
					Engine.setSoftKeys(166, Engine.defaultRightKey);
					break;
				}
				Engine.setSoftKeys(105, 13);
				return;
			}
			case 3:
			{
				char[] text = Engine.getText(110);
				params[0] = Integer.toString(cellData[baseRow][counterM * 4 + 3]).toCharArray();
				engine.showDialog(text, params, 5, centerX, bottomY, maxWidth, null, 16);
				if (engine.isDialogComplete())
				{
					Engine.setSoftKeys(106, 13);
					return;
				}
				Engine.setSoftKeys(166, Engine.defaultRightKey);
				return;
			}
			case 4:
				params[0] = Engine.petName;
				Popup.show(108, params, null);
				// After the popup, this resets to dialog 0, so counterL ends as 0 and the soft
				// keys are cleared. Case 6 does not reset.
				setDialog(0);
				return;
			case 5:
				Popup.show(109, (char[][]) null, null);
				setDialog(0);
				return;
			case 6:
				params[0] = Engine.petName;
				if (gameStateG == 0)
				{
					Popup.show(99, params, null);
					return;
				}
				Popup.show(100, params, null);
				return;
			default:
				break;
		}
	}

	/**
	 * Steps every active object of canvas.area once. The list starts at byteBufferBk[area],
	 * follows nextIndex[area], and ends at -1.
	 */
	public static final void updateObjects()
	{
		int area = canvas.area;
		// walk the linked list of active objects in the current area
		for (byte idx = byteBufferBk[area]; idx != -1; idx = nextIndex[area][idx])
		{
			short kind = (short) cellGrid[area][idx].behavior;
			long elapsed = Engine.now - cellGrid[area][idx].deadline;
			if (elapsed < 0L)
			{
				elapsed = 0L;
			}
			switch (kind)
			{
				case 5:
				case 6:
				case 7:
				case 8:
				case 66:
				case 68:
					// Bit 2 must be set and bit 0x40 clear for the object to move. Bit 0x80
					// reverses both axes, and bit 0x400 reverses only the depth axis.
					if ((cellGrid[area][idx].flags & 2) != 0 && (cellGrid[area][idx].flags & 0x40) == 0)
					{
						if ((cellGrid[area][idx].flags & 0x80) == 0)
						{
							if ((cellGrid[area][idx].flags & 0x400) == 0)
							{
								// The product is shifted right 16 bits before it is added and then
								// narrowed to short. For example, 3 * 32768 >> 16 adds 1.
								cellGrid[area][idx].posX += cellGrid[area][idx].fixedWidth * Engine.cos(heading) >> 16;
								cellGrid[area][idx].depth2 += cellGrid[area][idx].fixedWidth * Engine.sin(heading) >> 16;
							}
							else
							{
								cellGrid[area][idx].posX += cellGrid[area][idx].fixedWidth * Engine.cos(heading) >> 16;
								cellGrid[area][idx].depth2 -= cellGrid[area][idx].fixedWidth * Engine.sin(heading) >> 16;
							}
						}
						else
						{
							cellGrid[area][idx].posX -= cellGrid[area][idx].fixedWidth * Engine.cos(heading) >> 16;
							cellGrid[area][idx].depth2 -= cellGrid[area][idx].fixedWidth * Engine.sin(heading) >> 16;
						}
						boolean hitEdge = false;
						if (cellGrid[area][idx].posX < 48)
						{
							cellGrid[area][idx].posX = 48;
							hitEdge = true;
						}
						if (cellGrid[area][idx].posX > 192)
						{
							hitEdge = true;
							cellGrid[area][idx].posX = 192;
						}
						if (cellGrid[area][idx].depth2 < 80)
						{
							cellGrid[area][idx].depth2 = 80;
							hitEdge = true;
						}
						if (cellGrid[area][idx].depth2 > 200)
						{
							hitEdge = true;
							cellGrid[area][idx].depth2 = 200;
						}
						switch (cellGrid[area][idx].byteC)
						{
							case 29:
							case 31:
							case 55:
								if (hitEdge)
								{
									// heading is kept in 0..255. For example, 240 + 32 = 272 wraps
									// to 16.
									heading += 32;
									heading &= 0xff;
								}
								if (cooldown <= 0)
								{
									// The & binds after the sum, so the result wraps into 0..255.
									// For example, heading 3 with an offset of -10 gives -7 & 0xff
									// = 249.
									int angle = heading + Engine.random(21) - 10 & 0xff;
									switch (cellGrid[area][idx].byteC)
									{
										case 29:
										case 55:
										case 56:
											emit(idx, area, 10, angle);
											break;
										default:
											emit(idx, area, 8, angle);
											break;
									}
									// On the frame that emits, cooldown is left unchanged here. It
									// only counts down on frames where it is still positive.
									break;
								}
								cooldown--;
								break;
							case 38:
								if (hitEdge)
								{
									if ((cellGrid[area][idx].flags & 0x80) != 0)
									{
										cellGrid[area][idx].flags &= ~0x80;
										break;
									}
									cellGrid[area][idx].flags |= 0x80;
								}
								break;
							case 50:
								if (hitEdge)
								{
									if ((cellGrid[area][idx].flags & 0x80) != 0)
									{
										cellGrid[area][idx].flags &= ~0x80;
									}
									else
									{
										cellGrid[area][idx].flags |= 0x80;
									}
									emit(idx, area, 32, 163);
								}
								// cellHeightPx accumulates accel and fixedWidth is its value >>
								// 14. For example, 49152 gives 3. Growth stops once fixedWidth
								// reaches 32.
								if (cellGrid[area][idx].fixedWidth < 32)
								{
									cellGrid[area][idx].cellHeightPx += cellGrid[area][idx].accel;
									cellGrid[area][idx].fixedWidth = cellGrid[area][idx].cellHeightPx >> 14;
								}
								break;
							case 56:
								if (hitEdge)
								{
									heading -= 10;
									heading &= 0xff;
								}
								break;
							default:
								if (hitEdge)
								{
									if ((cellGrid[area][idx].flags & 0x80) == 0)
									{
										cellGrid[area][idx].flags |= 0x80;
									}
									else
									{
										cellGrid[area][idx].flags &= ~0x80;
									}
									emit(idx, area, 1, 163);
								}
								// Here growth stops as soon as fixedWidth reaches 1, which means
								// cellHeightPx has reached 16384.
								if (cellGrid[area][idx].fixedWidth < 1)
								{
									cellGrid[area][idx].cellHeightPx += cellGrid[area][idx].accel;
									cellGrid[area][idx].fixedWidth = cellGrid[area][idx].cellHeightPx >> 14;
								}
								break;
						}
						// Cell coordinates are recomputed after clamping so they match the stored
						// position.
						cellGrid[area][idx].cellX = computeCellX(cellGrid[area][idx].posX, cellGrid[area][idx].depth2);
						cellGrid[area][idx].cellY = computeCellY(cellGrid[area][idx].posX, cellGrid[area][idx].depth, cellGrid[area][idx].depth2);
					}
					break;
				case 12:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
					if ((cellGrid[area][idx].flags & 2) != 0)
					{
						short x = cellGrid[area][idx].posX;
						short y = cellGrid[area][idx].depth2;
						int speedX = cellGrid[area][idx].fixedWidth;
						int speedY = cellGrid[area][idx].cellHeightPx;
						// Speeds are 16.16 fixed point and only the whole part moves the object.
						// For example, speedX 98304 moves 1 unit, and -98304 moves -2 because the
						// arithmetic shift rounds down.
						short newX = (short) (x + (speedX >> 16 >> 0));
						short newY = (short) (y + (speedY >> 16 >> 0));
						// A bounce clamps the position to the 48..192 by 80..200 box and flips the
						// sign of that speed, so the object keeps its magnitude and heads back
						// inside.
						if (newX < 48)
						{
							speedX = -speedX;
							newX = 48;
						}
						if (newX > 192)
						{
							newX = 192;
							speedX = -speedX;
						}
						if (newY < 80)
						{
							newY = 80;
							speedY = -speedY;
						}
						if (newY > 200)
						{
							speedY = -speedY;
							newY = 200;
						}
						// friction slows the speed down towards zero
						if (speedX < 0)
						{
							speedX += cellGrid[area][idx].accel;
							// Friction stops at zero instead of crossing it. A speed zeroed here
							// fails the following speedX > 0 test, so only one side is applied per
							// frame.
							if (speedX > 0)
							{
								speedX = 0;
							}
						}
						if (speedX > 0)
						{
							speedX -= cellGrid[area][idx].accel;
							if (speedX < 0)
							{
								speedX = 0;
							}
						}
						if (speedY < 0)
						{
							speedY += cellGrid[area][idx].accel;
							if (speedY > 0)
							{
								speedY = 0;
							}
						}
						if (speedY > 0)
						{
							speedY -= cellGrid[area][idx].accel;
							if (speedY < 0)
							{
								speedY = 0;
							}
						}
						cellGrid[area][idx].posX = newX;
						cellGrid[area][idx].depth2 = newY;
						cellGrid[area][idx].fixedWidth = speedX;
						cellGrid[area][idx].cellHeightPx = speedY;
						cellGrid[area][idx].cellX = computeCellX(newX, newY);
						cellGrid[area][idx].cellY = computeCellY(newX, cellGrid[area][idx].depth, newY);
					}
					break;
				case 26:
					// After 4000 ms, kind 26 hides itself. petAction is set only when findObject
					// finds a match.
					if ((cellGrid[area][idx].flags & 2) != 0 && Engine.now - cellGrid[area][idx].deadline > 4000)
					{
						hide(area, idx);
						int index = findObject(28, 0);
						if (index != -1)
						{
							show(0, index);
							canvas.petAction = 18;
						}
					}
					break;
				case 51:
				{
					// blink for four seconds, then release the object
					long age = Engine.now - cellGrid[area][idx].deadline;
					if (age <= 4000)
					{
						// The object is hidden in odd half-seconds and shown in even ones. For
						// example, age 1700 gives 3 (hidden) and age 2100 gives 4 (shown). Past
						// 4000 ms it is released.
						if ((age / 500 & 1L) != 0L)
						{
							hide(area, idx);
							break;
						}
						show(area, idx);
						break;
					}
					release(idx, area);
					break;
				}
				case 53:
				{
					String[] names = {
						"birdflock", "leaf", "bee", "ducks", "butterfly",
						"light", "balloon", "fish", "", "fishbowl"
					};
					// per area: template index, then nine name indices (-1 for none)
					int[] table = {
						0, 9, 9, 9, 9, 9, 9, 9, 9, 9,
						1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
						2, 6, 6, 0, 7, 7, 0, 7, 6, 7,
						3, 1, 1, 1, 1, 1, 1, 1, 1, 1,
						4, 3, 3, 3, 3, 4, 4, 4, 4, 4,
						5, 2, 2, 2, 2, 2, 2, 2, 2, 2,
						6, 5, 5, 5, 5, 5, 5, 5, 5, 5
					};
					Map current = cellGrid[area][idx];
					boolean spawned;
					// lastUpdateTime is 0 while nothing is scheduled. It is static, so all areas
					// share one schedule.
					if (lastUpdateTime != 0L)
					{
						if (lastUpdateTime < Engine.now)
						{
							lastUpdateTime = 0L;
							// random(9) + 1 skips the template column at the start of each row. A
							// -1 entry spawns nothing, and every entry in area 1's row is -1.
							int pick = table[area * 10 + (Engine.random(9) + 1)];
							if (pick != -1)
							{
								spawned = true;
								String name = names[pick];
								int source = table[area * 10];
								short anim = (short) templates[source].findAnimation(name);
								// The animation and its template index are written into row 53 of
								// objectTable, and deadline restarts the object's clock.
								objectTable[53][12] = anim;
								objectTable[53][11] = (short) source;
								cellGrid[area][idx].deadline = Engine.now;
							}
							else
							{
								spawned = false;
							}
						}
						else
						{
							spawned = false;
						}
					}
					else
					{
						if (current.frameIndex == -1)
						{
							// When frameIndex is -1, the next spawn is scheduled 2000 to 2000 +
							// random(8000) ms from now.
							lastUpdateTime = Engine.now + 2000 + Engine.random(8000);
						}
						spawned = false;
					}
					if (spawned)
					{
						// A fresh spawn is updated with zero elapsed time.
						elapsed = 0L;
					}
					break;
				}
				default:
					break;
			}
			// Every active object gets update(elapsed), including kinds with no case above.
			// elapsed is never negative because a future deadline counts as 0.
			cellGrid[area][idx].update(elapsed);
		}
	}

	public final void checkUnlock()
	{
		boolean showUnlock = false;
		// Only 256, 512 and 768 show anything, and each shows its popup just once through its
		// Popup flag. For 768 the parameter is left null.
		switch (fixedWidth)
		{
			case 256:
				if (!Popup.firstUnlockShown)
				{
					showUnlock = true;
					break;
				}
				showUnlock = false;
				break;
			case 512:
				if (Popup.secondUnlockShown)
				{
					showUnlock = false;
					break;
				}
				showUnlock = true;
				break;
			case 768:
				if (!Popup.thirdUnlockShown)
				{
					showUnlock = true;
					break;
				}
				showUnlock = false;
				break;
			default:
				break;
		}
		if (showUnlock)
		{
			char[][] params = new char[1][];
			int message;
			if (fixedWidth != 256)
			{
				if (fixedWidth == 512)
				{
					message = 93;
					params[0] = Engine.ownerName;
					Popup.secondUnlockShown = true;
				}
				else
				{
					Popup.thirdUnlockShown = true;
					message = 94;
				}
			}
			else
			{
				message = 92;
				params[0] = Engine.ownerName;
				Popup.firstUnlockShown = true;
			}
			Popup.show(message, params, "/li.png");
		}
	}

	public static void initObjects()
	{
		for (int i = 0; i < 71; ++i)
		{
			objectTable[i] = null;
		}
		for (int i = 0; i < 7; ++i)
		{
			cellGrid[i] = null;
			nextIndex[i] = null;
			byteGridBn[i] = null;
		}
		for (int i = 0; i < 71; ++i)
		{
			objectTable[i] = new short[14];
		}
		for (int i = 0; i < 71; ++i)
		{
			if (i != 49 && i != 50)
			{
				objectTable[i][1] = 54;
			}
			else
			{
				objectTable[i][1] = 55;
			}
			objectTable[i][3] = 0;
			objectTable[i][4] = 0;
			objectTable[i][5] = 0;
			objectTable[i][6] = 0;
			objectTable[i][7] = 0;
			objectTable[i][8] = 0;
			objectTable[i][2] = -1;
			objectTable[i][9] = -1;
			objectTable[i][10] = -1;
			objectTable[i][11] = 0;
			objectTable[i][12] = -1;
			objectTable[i][13] = -1;
		}
		// each row: object id followed by (field, value) pairs
		for (int i = 0; i < levelTable.length; ++i)
		{
			int k = 1;
			short id = levelTable[i][0];
			while (k < levelTable[i].length)
			{
				short field = levelTable[i][k];
				short value = levelTable[i][k + 1];
				// A row with an even length would read past its end at k + 1, so each row must be
				// an id followed by whole pairs. These values override the defaults set above, so
				// this loop must come after them.
				k += 2;
				objectTable[id][field] = value;
			}
		}
		for (int i = 0; i < 7; ++i)
		{
			// Each of the 7 areas gets a pool of 20 slots. A slot with behavior -1 is free, and
			// byteBufferBk -1 marks an empty active list.
			cellGrid[i] = new Map[20];
			for (int k = 0; k < 20; ++k)
			{
				cellGrid[i][k] = new Map(false, false, false, false, false, false, false, false, false, false);
			}
			nextIndex[i] = new byte[20];
			byteGridBn[i] = new byte[20];
			for (int k = 0; k < 20; ++k)
			{
				cellGrid[i][k].behavior = -1;
				nextIndex[i][k] = -1;
				byteGridBn[i][k] = -1;
			}
			byteBufferBl[i] = 20;
			byteBufferBk[i] = -1;
		}
		canvas.petMode = 3;
		canvas.petMode = 18;
		long now = Engine.now;
		// Every area gets objects 52 and 53 before its own objects. refresh() runs only after all
		// areas are filled.
		spawn(0, 52, 0, 0, 500, 4, now);
		spawn(0, 53, 0, 0, 500, 4, now);
		spawn(0, 28, 35, -13, 155, 260, now);
		spawn(0, 27, 35, -15, 108, 260, now);
		spawn(0, 25, 80, 112, 255, 257, now);
		spawn(0, 26, 280, 104, 256, 261, now);
		spawn(0, 69, 140, 0, 210, 262, now);
		spawn(0, 45, 10, 10, 0, 521, now);
		spawn(0, 46, 50, 95, 0, 521, now);
		spawn(0, 47, 5, 50, 0, 521, now);
		spawn(0, 48, 95, 50, 0, 521, now);
		spawn(1, 52, 0, 0, 500, 4, now);
		spawn(1, 53, 0, 0, 500, 4, now);
		spawn(1, 29, 176, 46, 256, 257, now);
		spawn(1, 30, 232, 112, 256, 257, now);
		spawn(1, 45, 10, 10, 0, 521, now);
		spawn(1, 46, 50, 95, 0, 521, now);
		spawn(1, 47, 5, 50, 0, 521, now);
		spawn(1, 48, 95, 50, 0, 521, now);
		spawn(2, 52, 0, 0, 500, 4, now);
		spawn(2, 53, 0, 0, 500, 4, now);
		spawn(2, 31, 208, 16, 224, 257, now);
		spawn(2, 33, 160, 128, 128, 258, now);
		spawn(2, 32, 56, 144, 256, 257, now);
		spawn(2, 45, 10, 10, 0, 521, now);
		spawn(2, 46, 50, 95, 0, 521, now);
		spawn(2, 47, 5, 50, 0, 521, now);
		spawn(2, 48, 95, 50, 0, 521, now);
		spawn(3, 52, 0, 0, 500, 4, now);
		spawn(3, 53, 0, 0, 500, 4, now);
		spawn(3, 34, 16, 40, 208, 257, now);
		spawn(3, 35, 224, 40, 256, 257, now);
		spawn(3, 36, 160, 0, 80, 261, now);
		spawn(3, 45, 10, 10, 0, 521, now);
		spawn(3, 46, 50, 95, 0, 521, now);
		spawn(3, 47, 5, 50, 0, 521, now);
		spawn(3, 48, 95, 50, 0, 521, now);
		spawn(4, 52, 0, 0, 500, 4, now);
		spawn(4, 53, 0, 0, 500, 4, now);
		spawn(4, 37, 224, 72, 256, 257, now);
		spawn(4, 39, 0, 30, 224, 257, now);
		spawn(4, 45, 10, 10, 0, 521, now);
		spawn(4, 46, 50, 95, 0, 521, now);
		spawn(4, 47, 5, 50, 0, 521, now);
		spawn(4, 48, 95, 50, 0, 521, now);
		spawn(5, 52, 0, 0, 500, 4, now);
		spawn(5, 53, 0, 0, 500, 4, now);
		spawn(5, 41, -48, 40, 280, 261, now);
		spawn(5, 40, 264, 120, 256, 261, now);
		spawn(5, 45, 10, 10, 0, 521, now);
		spawn(5, 46, 50, 95, 0, 521, now);
		spawn(5, 47, 5, 50, 0, 521, now);
		spawn(5, 48, 95, 50, 0, 521, now);
		spawn(6, 52, 0, 0, 500, 4, now);
		spawn(6, 53, 0, 0, 500, 4, now);
		spawn(6, 43, 50, 30, 0, 513, now);
		spawn(6, 42, 50, 50, 0, 513, now);
		spawn(6, 44, 50, 70, 0, 513, now);
		spawn(6, 46, 50, 95, 0, 521, now);
		refresh();
	}

	public static void initTiles()
	{
		for (int i = 0; i < MAX_TEXTURES; ++i)
		{
			cellData[i] = null;
		}
		for (int k = 0; k < MAX_TEXTURES; ++k)
		{
			// Each entry takes 4 shorts, so capacities[k] entries need capacities[k] << 2 shorts.
			// For example, 5 entries need 20.
			cellData[k] = new short[capacities[k] << 2];
			for (int ii = 0; ii < (capacities[k] << 2);)
			{
				cellData[k][ii + 0] = -1;
				cellData[k][ii + 1] = 0;
				cellData[k][ii + 2] = -1;
				cellData[k][ii + 3] = 0;
				ii += 4;
			}
		}

		// Entries are added only after every cellData row has been allocated and reset.
		Map.addEntry(Map.texBox, 512, 1, -4, 7);

		Map.addEntry(Map.texCast, 513, 7, 20, 15);

		Map.addEntry(Map.texItem, 515, 7, 4, 2);

		Map.addEntry(Map.texJournal, 1280, 7, 16, 10);

	}

	/**
	 * Every enqueue method appends to the four Vectors in the same order, so index i in each
	 * refers to the same command. A thread waiting on this object is woken by notify().
	 */
	public synchronized void enqueue(GameScreen argAction)
	{
		items.addElement(CACHE_B);
		actionList.addElement(argAction);
		animationList.addElement(null);
		++commandCounter;
		ids2.addElement(new Integer(commandCounter));
		notify();
	}

	public synchronized void enqueueDefault(GameScreen argAction)
	{
		items.addElement(boxedZeroD);
		actionList.addElement(argAction);
		animationList.addElement(null);
		++commandCounter;
		ids2.addElement(new Integer(commandCounter));
		notify();
	}

	public synchronized void enqueueIndexed(int argIndex, String argName, GameScreen argAction)
	{
		items.addElement(CACHE_C);
		actionList.addElement(argAction);
		String argAnim = Integer.toString(argIndex);
		animationList.addElement(argAnim);
		++commandCounter;
		ids2.addElement(new Integer(commandCounter));
		notify();
	}

	public synchronized int enqueueFormatted(int argIndex, String argName, String argAnim, GameScreen argAction)
	{
		items.addElement(CACHE_F);
		actionList.addElement(argAction);
		String argAnim2 = (new StringBuffer()).append(String.valueOf(argIndex)).append("|").append(argName).toString();
		animationList.addElement(argAnim2);
		++commandCounter;
		ids2.addElement(new Integer(commandCounter));
		notify();
		// This is read inside the lock, so the returned number equals the id stored for this
		// command.
		return commandCounter;
	}

	public synchronized int enqueuePrefixed(int argIndex, String argName, GameScreen argAction)
	{
		items.addElement(CACHE_G);
		actionList.addElement(argAction);
		String argAnim = (new StringBuffer()).append(String.valueOf(argIndex)).append("|").append(argName).toString();
		animationList.addElement(argAnim);
		++commandCounter;
		ids2.addElement(new Integer(commandCounter));
		notify();
		return commandCounter;
	}

	public synchronized void enqueueNumbered(String argName, int argIndex, GameScreen argAction)
	{
		items.addElement(CACHE_A);
		actionList.addElement(argAction);
		String argAnim = (new StringBuffer()).append(argName).append("|").append(String.valueOf(argIndex)).toString();
		animationList.addElement(argAnim);
		++commandCounter;
		ids2.addElement(new Integer(commandCounter));
		notify();
	}

	public synchronized void enqueueConcat(String argName, String argAnim, GameScreen argAction)
	{
		items.addElement(CACHE_E);
		actionList.addElement(argAction);
		String argAnim2 = argName;
		// With a null argAnim, the name is stored alone without the "|" separator.
		if (argAnim != null)
		{
			argAnim2 = (new StringBuffer()).append(argName).append("|").append(argAnim).toString();
		}
		animationList.addElement(argAnim2);
		++commandCounter;
		ids2.addElement(new Integer(commandCounter));
		notify();
	}

}
