package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BitmapFont implements Runnable {

	private static final Integer CACHE_A;
	private static final Integer CACHE_B;
	private static final Integer CACHE_C;
	private static final Integer CACHE_GAP;
	private static final Integer CACHE_KEY;
	public static final int angleTable[];
	private BitmapFont fontSheet;
	public int[] ids;
	public static BitmapFont activeEntity;
	public static BitmapFont cursor;
	public static BitmapFont focusScreen;
	public static MIDlet midlet;
	public static String statusText = "";
	public static int count;
	public static ActionStateMachine game;
	public static int focusState;
	public static Image background;
	public static int screenMode;
	public static int badgeSprite;
	public static int badgeX;
	public static int badgeY;
	private int cursorX;
	private boolean dragged;
	private int frameTime;
	private BitmapFont parent;
	private int graphX;
	private int contentWidth;
	private int contentX;
	private int contentWidth2;
	private Vector actionList;
	private int graphY;
	private Vector items;
	private int footerY;
	private char[][] textLines;
	public PetScreen renderer;
	public int[] frameIndices;
	public String caption;
	public short[] widths;
	public short[] heights;
	public short[] hotspotX;
	public short[] hotspotY;
	public int textId;
	public int busyFlag;
	public int currentIndex;
	public boolean dirty;
	public int columnCount2;
	public int specialChar;
	public int fixedWidth;
	public int cellHeightPx;
	public int frameIndex;
	public int[] altIds;
	public long lastTick;
	public long startTime;
	public int bannerState;
	public boolean dialogShown;
	public Image image;

	public BitmapFont(final BitmapFont parent, final Descriptor descriptor) {
		this.parent = parent;
		this.currentIndex = -1;
		this.cursorX = -1;
		this.busyFlag = -1;
		this.fixedWidth = -1;
		this.frameIndex = -1;
		this.textId = -1;
		this.startTime = -1;
	}

	public BitmapFont() {
		this(false);
		this.textId = -1;
		this.ids = loadIntTable(622,
				"");
		this.altIds = loadIntTable(662,
				"");
		this.bannerState = -1;
	}

	public BitmapFont(final boolean flag) {
		this(false, false, false, false, false);
		this.frameIndices = new int[]{};
	}

	public void drawSprite(final Graphics graphics, final int n, int n2, int n3, final boolean b) {
		if (n >= 0) {
			final short n4 = this.hotspotX[n];
			final short n5 = this.hotspotY[n];
			final short n6 = this.widths[n];
			final short n7 = this.heights[n];
			final int adjustForScroll = this.adjustForScroll(n2, n, b);
			final int h = offsetBy(n3, n);
			this.renderer.drawImageRegion(graphics, this.image, n4, n5, n6, n7, adjustForScroll, h);
		}
	}

	public void drawAnchored(final Graphics graphics, final int n, int n2, int n3, final int n4) {
		if (n >= 0) {
			final short n5 = this.hotspotX[n];
			final short n6 = this.hotspotY[n];
			final short n7 = this.widths[n];
			final short n8 = this.heights[n];
			if ((n4 & 0x2) != 0x0) {
				n3 -= n8 >> 1;
				n2 -= n7 >> 1;
			}
			if ((n4 & 0x4) != 0x0) {
				n3 -= n8;
			}
			if ((n4 & 0x8) != 0x0) {
				n2 -= n7;
			}
			if ((n4 & 0x10) != 0x0) {
				n2 -= n7 >> 1;
			}
			this.renderer.drawImageRegion(graphics, this.image, n5, n6, n7, n8, n2, n3);
		}
	}

	public int drawText(final Graphics graphics, final char[] array, final int i, final int n, int limit, final int n2, final int n3) {
		int n4 = i;
		if (graphics != null) {
			// Centered or right-aligned text is shifted by its measured width
			switch (n3 & 0xD) {
				case 1: {
					limit -= this.drawText(null, array, i, n, 0, n2, 4) / 2;
					break;
				}
				case 8: {
					limit -= this.drawText(null, array, i, n, 0, n2, 4);
					break;
				}
			}
		}
		while (n4 < i + n) {
			final char c = array[n4];
			int width = this.drawChar(graphics, c, limit, n2);
			if (this.fixedWidth > 0 && c != this.specialChar) {
				width = this.fixedWidth;
			}
			++n4;
			limit += width;
		}
		return limit - this.frameIndex;
	}

	// Plots count percentage values (0..100) as a polyline inside the given box
	private static void drawGraphSegment(final int[] array, final int start, final int count, final Graphics graphics, final int x, final int y, final int width, final int height) {
		int pointY = y + height - (array[start] - 0) * height / 100;
		int pointX = 0;
		int index = start + 1;
		while (true) {
			final int prevX = pointX;
			final int prevY = pointY;
			if (index >= start + count) {
				return;
			}
			pointX = prevX + width / (count - 2);
			pointY = y + height - (array[index] - 0) * height / 100;
			++index;
			graphics.drawLine(x + prevX, prevY, x + pointX, pointY);
		}
	}

	private static void setXY(Graphics graphics, int c, boolean b) {
		int n = 4;
		int n2;
		final int n3 = ((n2 = PetScreen.screenWidth * 5 / 100) + activeEntity.getHeight(1));
		if (!b) {
			n2 = PetScreen.screenWidth - n2;
			n = 12;
		}
		activeEntity.drawAnchored(graphics, c, n2, PetScreen.screenHeight - n3 + 4, n);
	}

	public final void drawBanner(final Graphics graphics) {
		if (this.bannerState >= 0 && !dialogShown && toBucket(game.aLevel) == 0) {
			boolean b = true;
			final short n = (short) (PetScreen.screenWidth * 90 / 100);
			final short n2 = (short) (PetScreen.screenHeight * 10 / 100);
			// Blink during the first five seconds
			if (Clock.nowMillis() - lastTick < 5000L) {
				b = Clock.blinkPhase(500);
			}
			if (b) {
				BitmapFont.cursor.drawAnchored(graphics, 28, n, n2, 2);
			}
		}
	}

	public BitmapFont(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
			boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
		this(8);
		setSlot(0, new int[11]);
	}

	public void setItem(Object o) {
		setSlot(7, o);
	}

	public BitmapFont(final String name, final String entityId, final String caption, final int frameIndex) {
		this.caption = caption;
		this.frameIndex = frameIndex;
		final Image image = PetScreen.loadImage(name);
		this.fontSheet = new BitmapFont((PetScreen) BaseMidlet.getScreen());
		if (image != null && this.fontSheet.loadShortTables(entityId)) {
			this.fontSheet.image = image;
			final int scrollX = this.fontSheet.adjustForScroll(0, 0, false);
			final int offsetY = this.fontSheet.offsetBy(0, 0);
			this.fontSheet.shiftOffsets(scrollX, offsetY);
			this.fontSheet.dirty = false;
			for (int i = 0; i < caption.length(); ++i) {
				this.drawChar(null, caption.charAt(i), 0, 0);
			}
			this.cellHeightPx = this.fontSheet.getHeight(0);
		} else {
			this.cellHeightPx = 0;
		}
		this.specialChar = -1;
	}

	public final void setSelection(final int textId, int x, int y, final int n) {
		if (textId != -1) {
			final int posLeft = PetScreen.measureText(PetScreen.getString(textId), 0) + 3 + 3;
			final int n2 = PetScreen.fonts[0].cellHeightPx + 3 + 3;
			switch (n) {
				case 1: {
					x -= posLeft / 2;
					break;
				}
				case 4: {
					x -= posLeft;
					break;
				}
			}
			// Keep the text box on screen, above the bottom bar
			if (x < 0) {
				x = 0;
			}
			if (x + posLeft > PetScreen.screenWidth) {
				x = PetScreen.screenWidth - posLeft;
			}
			if (y < 0) {
				y = 0;
			}
			final int posBottom = PetScreen.screenHeight - (PetScreen.fonts[1].cellHeightPx << 1);
			if (y + n2 > posBottom) {
				y = posBottom - n2;
			}
		}
		this.textId = textId;
		this.busyFlag = x;
		this.currentIndex = y;
	}

	public final void drawOverlay(final Graphics graphics) {
		if (BitmapFont.screenMode == -1) {
			final int cellHeightPx = BitmapFont.focusScreen.cellHeightPx;
			final int anchorY = BitmapFont.focusScreen.specialChar;
			BitmapFont.focusScreen.draw(graphics);
			if (BitmapFont.focusState == 0) {
				BitmapFont.cursor.drawSprite(graphics, 0, cellHeightPx - PetScreen.screenWidth / 6, anchorY, false);
				BitmapFont.cursor.drawSprite(graphics, 1, cellHeightPx + PetScreen.screenWidth / 6, anchorY, false);
			}
		}
		if ((BitmapFont.screenMode == -6 && this.columnCount2 > 1) || (BitmapFont.screenMode == -7 && this.columnCount2 > 1) || (BitmapFont.screenMode == -8 && this.frameIndex > 0)) {
			final int measureText = PetScreen.measureText(PetScreen.getString(this.textId), 0);
			final int n = PetScreen.screenWidth - measureText >> 2;
			final int n2 = PetScreen.fonts[0].cellHeightPx >> 1;
			BitmapFont.cursor.drawSprite(graphics, 0, n, this.currentIndex + n2, false);
			BitmapFont.cursor.drawSprite(graphics, 1, PetScreen.screenWidth - n, this.currentIndex + n2, false);
		}
		if (this.dirty) {
			BitmapFont.cursor.drawSprite(graphics, BitmapFont.badgeSprite, BitmapFont.badgeX, BitmapFont.badgeY, false);
		}
		if (this.textId != -1) {
			PetScreen.drawTextLine(graphics, PetScreen.getString(this.textId), 0, this.busyFlag, this.currentIndex);
		}
	}

	public final void drawPage(final Graphics graphics) {
		int col = 0;
		graphics.setColor(6065601);
		graphics.fillRect(0, 0, PetScreen.screenWidth, PetScreen.screenHeight);
		for (; col < PetScreen.screenWidth; col += BitmapFont.activeEntity.getWidth(0)) {
			BitmapFont.activeEntity.drawSprite(graphics, 0, col, 0, false);
			BitmapFont.activeEntity.drawAnchored(graphics, 1, col, PetScreen.screenHeight, 4);
		}
		if (this.dragged) {
			// Chart view: axes, five curves of 40 values each and their legend
			int tick = 1;
			final int left = this.graphX;
			final int top = this.graphY;
			final int width = this.contentWidth;
			final int height = this.footerY;
			final int middle = height / 2;
			drawOutlinedLine(graphics, left, left + width - 1, top + middle, 0, 5592405);
			drawCross(graphics, left, top, left, top + height - 1, 0, 5592405, 1, 0);
			for (; tick <= 10; ++tick) {
				final int tickSize = height / 10;
				graphics.setColor(5592405);
				final int tickX = left + width * tick / 10;
				graphics.drawLine(tickX, top + middle - tickSize, tickX, top + middle + tickSize);
			}
			for (int curve = 0; curve < 5; ++curve) {
				final int[] bTable = BitmapFont.game.bTable;
				final int outlineColor = this.frameIndices[curve * 2 + 1];
				final int lineColor = this.frameIndices[curve * 2];
				graphics.setColor(outlineColor);
				final int start = curve * 40;
				drawGraphSegment(bTable, start, 40, graphics, left, top - 1, width, height);
				drawGraphSegment(bTable, start, 40, graphics, left, top + 1, width, height);
				graphics.setColor(lineColor);
				drawGraphSegment(bTable, start, 40, graphics, left, top, width, height);
			}
			graphics.setClip(0, 0, PetScreen.screenWidth, PetScreen.screenHeight);
			final int legendX = this.graphX;
			final int legendTop = this.frameTime;
			final int sampleWidth = PetScreen.screenWidth / 10;
			final int lineHeight = PetScreen.fonts[1].cellHeightPx;
			for (int entry = 0; entry < 5; ++entry) {
				int entryY = legendTop + lineHeight * entry;
				int labelId = 141;
				if (entry != 1) {
					if (entry != 2) {
						if (entry != 3) {
							if (entry == 4) {
								labelId = 140;
							}
						} else {
							labelId = 138;
						}
					} else {
						labelId = 139;
					}
				} else {
					labelId = 142;
				}
				int entryX;
				// Entries after the third go into a second column
				if (entry >= 3) {
					entryY = legendTop + lineHeight * (entry - 3);
					entryX = legendX + PetScreen.screenWidth / 2;
				} else {
					entryX = legendX;
				}
				drawOutlinedLine(graphics, entryX, entryX + sampleWidth, entryY + lineHeight / 2, this.frameIndices[entry * 2 + 1], this.frameIndices[entry * 2]);
				PetScreen.drawTextLine(graphics, PetScreen.getString(labelId), 0, entryX + sampleWidth, entryY);
			}
			if (this.bannerState >= 0) {
				setXY(graphics, 2, true);
			}
		} else {
			int firstLine = 0;
			final int linesFitting = PetScreen.linesFitting(PetScreen.fonts[0], this.contentWidth2);
			if (linesFitting < this.textLines.length) {
				final int margin = PetScreen.screenHeight / 10;
				firstLine = this.cursorX;
				if (firstLine > 0) {
					BitmapFont.cursor.drawAnchored(graphics, 2, PetScreen.screenWidth, this.contentX + margin, 8);
				}
				if (firstLine < this.textLines.length - linesFitting) {
					BitmapFont.cursor.drawAnchored(graphics, 3, PetScreen.screenWidth, this.contentX + this.contentWidth2 - margin, 8);
				}
			}
			PetScreen.drawLines(graphics, PetScreen.fonts[0], this.textLines, this.graphX, this.contentX, this.contentWidth, firstLine, linesFitting, false);
			setXY(graphics, 4, true);
		}
		setXY(graphics, 3, false);
	}

}
