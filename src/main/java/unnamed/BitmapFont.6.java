package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * One type serves as a grid cell (byteByte is the object id, shortText holds flag bits), as an
 * animation source (frames, frameIndex as play mode, cellHeightPx as time per frame) and as menu
 * state (fixedWidth as page, cellHeightPx as cursor). Which fields matter depends on the role.
 */
public class BitmapFont
  implements Runnable
{
  private static final Integer boxedFirst;
  private static final Integer boxedSecond;
  private static final Integer boxedThird;
  private static final Integer boxedFourth;
  public static final int[] angleTable;

  public static final int[] cycleOffsets7;

  private BitmapFont linkedEntity;

  public int[] itemLabels = null;
  public static BitmapFont activeEntity;
  public static BitmapFont defaultEntity;
  public static int backdropX;
  public static int cycle;
  public static ActionStateMachine game;
  public static PetScreen canvas;
  public static int frameCounter;
  public static int level;
  public static int focusState;
  public static Image background;
  public static String castleKey;
  public static int actionCode;
  public static boolean[] flagArray;
  public static int clock;
  public static BitmapFont[] clusters;
  public static BitmapFont[] secondaryClusters;
  public static BitmapFont[][] cellGrid;
  public static byte[] listHeads;
  public static byte[][] nextIndex;
  public static short[][] objectTable;
  public static int baseRow;
  private boolean draggingFlag;
  private Vector primaryList;
  private Vector secondaryList;
  private Vector tertiaryList;
  private BitmapFont[] childNodes;
  public int[] frames;
  public byte byteByte;
  public short shortText;
  public boolean actionPending;
  public int selectionTextId;
  public boolean dirty;
  public int columnCount2;
  public int rowCount;
  public int fixedWidth;
  public int cellHeightPx;
  public int frameIndex;
  public int[] itemValues;

  /**
   * Acts on cellGrid[paramInt2][paramInt]. The returned column can differ from paramInt because
   * removeNode and useItem may replace it, so callers should continue with the returned value.
   * bool1 decides whether chooseAction runs at the end, and bool2 decides whether the generic
   * sprite toggle runs.
   */
  public final int processCell(int paramInt, int paramInt2)
  {
    byte b1 = cellGrid[paramInt2][paramInt].byteByte;

    // True when bit 0x2 is clear. The same bit selects the alternate frame column in
    // advanceAnimation.
    boolean bool = !((cellGrid[paramInt2][paramInt].shortText & 0x2) != 0);

    boolean bool1 = true;
    boolean bool2 = true;
    switch (b1)
    {
    case 46:
      frameCounter = 3;
      PetScreen.setNextScreen(28);
      game.resetPending();
      game.cellPos = 32768;
      game.cellInfo = 20480;
      game.cellSize = 32;
      game.cellOffset = game.cellSize;
      bool2 = false;
      game.setStatus(3);
      game.setGrid(2, 1);
      dirty = false;
      selectionTextId = -1;
      bool1 = false;
      break;
    case 41:
      if (bool)
      {
        // The key is "castle" followed by isValidIndex(3) + 1. The name's index becomes the
        // alternate frame of object 41.
        castleKey = new StringBuffer().append("castle").append(PetScreen.isValidIndex(3) + 1).toString();
        short s = (short)clusters[5].indexOfName(castleKey);
        objectTable[41][13] = s;
        // Clears only bit 0x1, so bit 0x2 and the other flags stay as they were.
        cellGrid[paramInt2][paramInt].shortText = (short)(cellGrid[paramInt2][paramInt].shortText & 0xFFFFFFFE);
        actionCode = 0;
        bool1 = false;
      }
      cellGrid[paramInt2][paramInt].deadline = PetScreen.elapsedMs;
      break;
    case 42:
      if (bool)
      {
        int i = 6;
        if (countUsed(i) != 0)
        {
          showMenu(1);
          initGrid(6, 10, 17, 101, true);
          if (secondaryClusters[0] == null)
          {
            clearSpriteCache();
            loadBackdrop(0);
          }
        }
        else
        {
          char[][] arrayOfChar = { PetScreen.playerName };
          RhythmScene.pushQueue(112, arrayOfChar, null);
        }
        bool2 = false;
      }
      break;
    case 43:
      if (bool)
      {
        int j = 7;
        if (countUsed(j) != 0)
        {
          showMenu(1);
          initGrid(7, 10, 5, 102, true);
          if (secondaryClusters[1] == null)
          {
            clearSpriteCache();
            loadBackdrop(1);
          }
        }
        else
        {
          RhythmScene.pushQueue(113, (char[][])null, null);
        }
        bool2 = false;
      }
      break;
    case 44:
      if (bool)
      {
        showMenu(1);
        initGrid(8, 10, 20, 103, true);
        if (secondaryClusters[3] == null)
        {
          clearSpriteCache();
          loadBackdrop(3);
          loadBackdrop(4);
        }
        bool2 = false;
      }
      break;
    case 35:
      canvas.pushScreen(3);
      bool2 = false;
      ((GameScreen)canvas).startState = 55;
      break;
    case 45:
      if (bool)
      {
        bool1 = false;
        dirty = false;
        setSelection(-1, 0, 0, 8);
      }
      actionCode = -2;
      break;
    case 30:
      cellGrid[paramInt2][paramInt].deadline = PetScreen.elapsedMs;
      if (bool)
        ((GameScreen)canvas).startPlayer(3, 0);
      else
        ((GameScreen)canvas).stopPlayer(3);
      break;
    case 36:
      bool2 = false;
      actionCode = -6;
      bool1 = false;
      break;
    case 32:
      if (canvas.topScreen() != 7)
      {
        bool2 = false;
        actionPending = true;
        draggingFlag = true;
        PetScreen.setSoftKeys(-1, -1);
      }
      break;
    case 37:
      if (findIndex(38, BitmapFont.game.aLevel) == -1)
      {
        int k = (PetScreen.screenHeight >> 1) - 0;
        int n = PetScreen.screenWidth - 10;
        int i1 = (PetScreen.screenHeight >> 1) + 0;
        char[][] arrayOfChar = new char[1][];
        char[] title = PetScreen.getString(134);
        arrayOfChar[0] = Integer.toString(6).toCharArray();
        canvas.setTextBox(title, arrayOfChar, 5, k, n, i1, null, 16);
        PetScreen.setSoftKeys(105, 165);
        level = 3;
      }
      bool2 = false;
      break;
    case 39:
      if (bool)
      {
        int i1 = 4;
        initGrid(i1, 9, 10, 56, false);
      }
      bool2 = false;
      break;
    case 29:
      if (bool)
      {
        int i2 = 1;
        initGrid(i2, 4, 5, 56, false);
      }
      bool2 = false;
      break;
    case 31:
      if (bool)
      {
        int i3 = 2;
        initGrid(i3, 5, 10, 56, false);
      }
      bool2 = false;
      break;
    case 25:
      if (bool)
      {
        int i4 = 0;
        initGrid(i4, 3, 6, 56, false);
      }
      bool2 = false;
      break;
    case 26:
      if (bool)
        cellGrid[paramInt2][paramInt].deadline = PetScreen.elapsedMs;
      break;
    case 27:
    case 28:
      break;
    case 34:
    case 40:
      cellGrid[paramInt2][paramInt].deadline = PetScreen.elapsedMs;
      break;
    case 47:
    case 48:
      // Kind 47 steps back and reports -4; kind 48 steps forward and reports -5.
      if (b1 != 47)
      {
        game.aMax = getNextFrame(game.aLevel);
        actionCode = -5;
      }
      else
      {
        game.aMax = getPrevFrame(game.aLevel);
        actionCode = -4;
      }
      PetScreen.setNextScreen(20);
      // In focus state 4 the end value follows the new max.
      if (focusState == 4)
        game.aEnd = game.aMax;
      bool2 = false;
      bool1 = false;
      break;
    case 49:
    case 50:
      // Removal can change the column, so the result replaces paramInt before it is returned.
      paramInt = removeNode(paramInt, paramInt2);
      bool2 = false;
      break;
    default:
      // Kinds 27 and above toggle themselves instead of using the generic toggle below. Enabling
      // places the cell at 128,80, and disabling goes through useItem, which may change the
      // column.
      if ((b1 != -1) && (cellGrid[paramInt2][paramInt].objectKind >= 27))
      {
        bool2 = false;
        if (bool)
        {
          enableSprite(paramInt2, paramInt);
          cellGrid[paramInt2][paramInt].posX = 128;
          cellGrid[paramInt2][paramInt].depth2 = 80;
        }
        else
        {
          disableSprite(paramInt2, paramInt);
          paramInt = useItem(paramInt, paramInt2);
        }
      }
    }

    // Generic toggle: enable when bit 0x2 is clear, otherwise disable.
    if (bool2)
      if (!bool)
        disableSprite(paramInt2, paramInt);
      else
        enableSprite(paramInt2, paramInt);
    if (bool1)
      chooseAction();
    return paramInt;
  }

  /**
   * paramLong is the elapsed time driving the frame choice. Column 10 of objectTable picks the
   * source (1024 default, 256 clusters, 512 secondaryClusters, 768 fixed frames), and column 11
   * indexes into it.
   */
  public void advanceAnimation(long paramLong)
  {
    if (byteByte == -1)
      return;

    short s1 = objectTable[this.byteByte][10];
    short s2 = objectTable[this.byteByte][11];
    BitmapFont localBitmapFont1 = null;
    switch (s1)
    {
    case 1024:
      localBitmapFont1 = defaultEntity;
      break;
    case 256:
      if (s2 >= 0)
        localBitmapFont1 = clusters[s2];
      else
      {
        this.frameIndex = -1;
        return;
      }
      break;
    case 512:
      if (s2 >= 0)
        localBitmapFont1 = secondaryClusters[s2];
      else
      {
        this.frameIndex = -1;
        return;
      }
      break;
    // Fixed frames exist only in the alternate state and only for objects 49, 50 and 51. Every
    // other case ends at -1.
    case 768:
      this.frameIndex = -1;
      if ((shortText & 0x2) != 0)
        switch (this.byteByte)
        {
        case 50:
          this.frameIndex = 27;
          break;
        case 49:
          this.frameIndex = 26;
          break;
        case 51:
          this.frameIndex = 4;
        }

      return;
    default:
      return;
    }

    if (localBitmapFont1 != null)
    {
      // Column 12 holds the normal state and column 13 the alternate one. A negative entry means
      // no frame.
      short k;
      if ((shortText & 0x2) == 0)
        k = objectTable[this.byteByte][12];
      else
        k = objectTable[this.byteByte][13];
      if (k < 0)
      {
        this.frameIndex = -1;
        return;
      }

      BitmapFont localBitmapFont2 = localBitmapFont1.getChild(k);

      // The child's frameIndex is its play mode and cellHeightPx its time per frame. That time
      // must be nonzero for modes 0 to 2, since it is a divisor.
      int m = localBitmapFont2.frameIndex;
      int n = localBitmapFont2.cellHeightPx;
      int i1 = localBitmapFont2.frames.length;

      switch (m)
      {
      // Mode 1 loops. Example: time 1000, 100 per frame, 4 frames gives 10 % 4 = frame 2.
      case 1:
        int i4 = (int)(paramLong / n) % i1;
        if (i4 < i1)
          this.frameIndex = (short)localBitmapFont2.frames[i4];
        else
          this.frameIndex = -1;
        return;
      // Mode 2 plays once and then holds the last frame. With the same numbers, 10 >= 4, so frame
      // 3 is kept.
      case 2:
        int i3 = (int)(paramLong / n);
        if (i3 < i1)
          this.frameIndex = (short)localBitmapFont2.frames[i3];
        else
          this.frameIndex = ((short)localBitmapFont2.frames[(i1 - 1)]);
        return;
      // Mode 3 chooses by baseRow and not by time. Only objects 5 and 7 have a table; others keep
      // their previous frameIndex. frames must be at least as long as the table, because the same
      // index is used in both.
      case 3:
        int[] arrayOfInt = null;
        switch (this.byteByte)
        {
        default:
          break;
        case 7:
          arrayOfInt = cycleOffsets7;
          break;
        case 5:
          arrayOfInt = angleTable;
        }

        if (arrayOfInt != null)
        {
          // pick the entry closest to baseRow, measured modulo 256
          int i2 = 0;
          // Subtraction binds before &, so this is (baseRow - entry) & 0xFF. Example: baseRow 10
          // with entries 0, 20, 64 gives 10, 246 and 202, so entry 0 wins. The nearest entry at or
          // below baseRow wins, wrapping past zero.
          int j = baseRow - arrayOfInt[i2] & 0xFF;
          for (int i5 = 1; i5 < arrayOfInt.length; i5++)
          {
            int i6 = baseRow - arrayOfInt[i5] & 0xFF;
            if (i6 < j)
            {
              i2 = i5;
              j = i6;
            }
          }
          this.frameIndex = (short)localBitmapFont2.frames[i2];
          return;
        }
        break;
      // Mode 0 plays once and then shows nothing (-1).
      case 0:
        int i = (int)(paramLong / n);
        if (i < i1)
          this.frameIndex = (short)localBitmapFont2.frames[i];
        else
          this.frameIndex = -1;
        return;
      }
    }
    else
    {
      if ((shortText & 0x2) == 0)
      {
        this.frameIndex = objectTable[this.byteByte][12];
      }
      else
      {
        this.frameIndex = objectTable[this.byteByte][13];
        // Object 30 cycles through four consecutive frames, one step per 256 units of elapsedMs.
        // Example: elapsedMs 1000 gives 1000 >> 8 = 3, then & 3 = 3.
        if (this.byteByte == 30)
          this.frameIndex += (PetScreen.elapsedMs >> 8 & 0x3);
      }
    }
  }

  /**
   * Walks the linked list of layer paramInt3 (listHeads, then nextIndex, ending at -1) and reacts
   * to cells near the point paramInt1,paramInt2. Only layers below 7 are handled.
   */
  public static final void tickMonsters(int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramInt3 < 7)
    {
      int k = 20;
      int m = 400;
      int n = listHeads[paramInt3];
      if (n != -1)
        for (int i = n; i != -1; i = nextIndex[paramInt3][i])
          if (cellGrid[paramInt3][i].cooldown <= 0)
          {
            int j = 0;
            switch (cellGrid[paramInt3][i].objectKind)
            {
            case 29:
            case 31:
            case 38:
            case 50:
            case 55:
            case 56:
              // Cells with bit 0x40 set are left alone in this group. The second group below
              // ignores that bit.
              if ((cellGrid[paramInt3][i].shortText & 0x40) == 0)
              {
                int i1 = paramInt1 - cellGrid[paramInt3][i].posX;
                int i2 = paramInt2 - cellGrid[paramInt3][i].depth2;
                // The threshold is 20*20 + 400 = 800, so the trigger radius is about 28.3 units.
                if (i1 * i1 + i2 * i2 < k * k + m)
                {
                  switch (cellGrid[paramInt3][i].objectKind)
                  {
                  case 29:
                  case 55:
                  case 56:
                    applyEffect(i, paramInt3, 10, PetScreen.angleOf(i1, i2));
                    break;
                  case 31:
                    applyEffect(i, paramInt3, 8, PetScreen.angleOf(i1, i2));
                    break;
                  case 50:
                    if ((cellGrid[paramInt3][i].shortText & 0x80) == 0)
                      cellGrid[paramInt3][i].shortText = (short)(cellGrid[paramInt3][i].shortText | 0x80);
                    else
                      cellGrid[paramInt3][i].shortText = (short)(cellGrid[paramInt3][i].shortText & 0xFFFFFF7F);
                    // applyEffect sees the flipped bit. The fall-through flips it back, so kind 50
                    // ends with bit 0x80 unchanged.
                    applyEffect(i, paramInt3, 32, 163);
                    // falls through: kind 50 also runs the toggle of kind 38
                  case 38:
                    if ((cellGrid[paramInt3][i].shortText & 0x80) == 0)
                      cellGrid[paramInt3][i].shortText = (short)(cellGrid[paramInt3][i].shortText | 0x80);
                    else
                      cellGrid[paramInt3][i].shortText = (short)(cellGrid[paramInt3][i].shortText & 0xFFFFFF7F);
                    break;
                  default:
                    if ((cellGrid[paramInt3][i].shortText & 0x80) == 0)
                      cellGrid[paramInt3][i].shortText = (short)(cellGrid[paramInt3][i].shortText | 0x80);
                    else
                      cellGrid[paramInt3][i].shortText = (short)(cellGrid[paramInt3][i].shortText & 0xFFFFFF7F);
                    applyEffect(i, paramInt3, 1, 163);
                    break;
                  }

                  j = 1;
                }
              }
              break;
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
            case 57:
              int i3 = paramInt1 - cellGrid[paramInt3][i].posX;
              int i4 = paramInt2 - cellGrid[paramInt3][i].depth2;
              if (i3 * i3 + i4 * i4 < k * k + m)
              {
                setOffsetScaled(i, paramInt3, 16, PetScreen.angleOf(i3, i4));

                j = 1;
              }
              break;
            }

            // A triggered cell waits 10 ticks. Until then each tick only decrements its cooldown.
            if (j != 0)
              cellGrid[paramInt3][i].cooldown = 10;
          }
          else
          {
            cellGrid[paramInt3][i].cooldown--;
          }
    }
  }

  /**
   * Item list for the page in fixedWidth (256, 512 or 768 means page 1, 2 or 3). paramBoolean
   * forces the current item to be applied. Any call that is not forced redraws the label.
   */
  public final void navigateItems(boolean paramBoolean)
  {
    if ((((GameScreen)canvas).isKeyActive(14)) || (((GameScreen)canvas).isKeyActive(5)) || (paramBoolean))
    {
      // Page base. Example: fixedWidth 512 gives (2 - 1) * 7 = 7.
      int i = ((this.fixedWidth >> 8) - 1) * 7;
      int j = this.itemValues[(i + this.cellHeightPx)];
      PetScreen.pet.applyChoice(j);
      actionCode = 1;
    }
    boolean bool = !paramBoolean;
    if (((GameScreen)canvas).isKeyActive(17))
    {
      // The cursor wraps within 0..frameIndex, the last index set by navigateLayout.
      this.cellHeightPx -= 1;
      if (this.cellHeightPx < 0)
        this.cellHeightPx = this.frameIndex;
      bool = true;
    }
    if (((GameScreen)canvas).isKeyActive(18))
    {
      this.cellHeightPx += 1;
      if (this.cellHeightPx > this.frameIndex)
        this.cellHeightPx = 0;
      bool = true;
    }
    if (bool)
    {
      int k = ((this.fixedWidth >> 8) - 1) * 7;
      int m = this.itemLabels[(k + this.cellHeightPx)];
      // Centers the label. Example: screen width 240 and text width 60 give x = 120 - 30 = 90.
      int n = PetScreen.measureText(PetScreen.getString(m), 0) >> 1;
      setSelection(m, (PetScreen.screenWidth >> 1) - n, PetScreen.screenHeight >> 1, 8);
    }
  }

  /**
   * Page chooser. On confirm, the page's last entry in a run of consecutive set flags becomes the
   * item range for navigateItems.
   */
  public final void navigateLayout(boolean paramBoolean)
  {
    if ((((GameScreen)canvas).isKeyActive(14)) || (((GameScreen)canvas).isKeyActive(5)) || (paramBoolean))
    {
      int i = ((this.fixedWidth >> 8) - 1) * 7;
      int j = -1;
      // Example: base 7 with flags 7, 8, 9 set and 10 clear gives j = 2. If flag 7 is clear, j
      // stays -1 and nothing changes.
      for (int k = i; (k < i + 7) && (flagArray[k]); k++)
        j = k % 7;
      if (j >= 0)
      {
        this.cellHeightPx = 0;
        this.frameIndex = j;
        actionCode = -8;
      }
    }
    boolean bool = (this.selectionTextId == 60) && (!paramBoolean);
    // Page switching needs more than one column and row. Targets depend on the first flag of a
    // page (index 0, 7 or 14).
    if ((this.columnCount2 > 1) && (this.rowCount > 1))
    {
      if (((GameScreen)canvas).isKeyActive(17))
      {
        switch (this.fixedWidth)
        {
        case 256:
          if (!flagArray[14])
            this.fixedWidth = 512;
          else
            this.fixedWidth = 768;
          break;
        case 512:
          if (!flagArray[0])
            this.fixedWidth = 768;
          else
            this.fixedWidth = 256;
          break;
        case 768:
          if (!flagArray[7])
            this.fixedWidth = 768;
          else
            this.fixedWidth = 512;
          break;
        }

        bool = true;
      }
      if (((GameScreen)canvas).isKeyActive(18))
      {
        switch (this.fixedWidth)
        {
        case 256:
          if (!flagArray[7])
            this.fixedWidth = 768;
          else
            this.fixedWidth = 512;
          break;
        case 512:
          if (!flagArray[14])
            this.fixedWidth = 256;
          else
            this.fixedWidth = 768;
          break;
        case 768:
          if (!flagArray[0])
            this.fixedWidth = 512;
          else
            this.fixedWidth = 256;
          break;
        }

        bool = true;
      }
    }
    if (bool)
    {
      int m = -1;
      switch (this.fixedWidth)
      {
      case 256:
        m = 66;
        break;
      case 512:
        m = 76;
        break;
      case 768:
        m = 84;
      }

      int n = PetScreen.measureText(PetScreen.getString(m), 0) >> 1;
      setSelection(m, (PetScreen.screenWidth >> 1) - n, PetScreen.screenHeight >> 1, 8);
    }
  }

  /**
   * Tab chooser. On confirm it packs the page and its count of consecutive set flags into the
   * background state.
   */
  public final void navigateTabs(boolean paramBoolean)
  {
    if ((((GameScreen)canvas).isKeyActive(14)) || (((GameScreen)canvas).isKeyActive(5)) || (paramBoolean))
    {
      prepareMenu();
      int i = ((this.fixedWidth >> 8) - 1) * 7;
      this.cellHeightPx = i;
      int j = 0;
      // At most 6 entries are counted. Example: base 0 with flags 0, 1 set and 2 clear gives j = 2
      // and cursor 2.
      for (int k = i; (k < i + 7 - 1) && (flagArray[k]); k++)
      {
        j = k % 7 + 1;
        this.cellHeightPx = (k + 1);
      }
      // Pages are multiples of 256 and j stays below 7, so both fit. Example: 512 | 2 = 514.
      BitmapFont.game.setBgState(j | this.fixedWidth);
      actionCode = 1;
      // Clears bit 0x2 on the cell that findIndex(34, 3) reports, if any.
      int found = findIndex(34, 3);
      if (found != -1)
        cellGrid[3][found].shortText = (short)(cellGrid[3][found].shortText & 0xFFFFFFFD);
    }
    boolean bool = (this.selectionTextId == 67) && (!paramBoolean);
    if (this.columnCount2 > 1)
    {
      if (((GameScreen)canvas).isKeyActive(17))
      {
        // Key 17 cycles backward (256, 768, 512) and key 18 forward. Unlike navigateLayout, no
        // flags are checked.
        switch (this.fixedWidth)
        {
        case 256:
          this.fixedWidth = 768;
          break;
        case 512:
          this.fixedWidth = 256;
          break;
        case 768:
          this.fixedWidth = 512;
        }

        bool = true;
      }
      if (((GameScreen)canvas).isKeyActive(18))
      {
        switch (this.fixedWidth)
        {
        case 256:
          this.fixedWidth = 512;
          break;
        case 512:
          this.fixedWidth = 768;
          break;
        case 768:
          this.fixedWidth = 256;
        }

        bool = true;
      }
    }
    if (bool)
    {
      int m = -1;
      switch (this.fixedWidth)
      {
      case 256:
        m = 66;
        break;
      case 512:
        m = 76;
        break;
      case 768:
        m = 84;
      }

      int n = PetScreen.measureText(PetScreen.getString(m), 0) >> 1;
      setSelection(m, (PetScreen.screenWidth >> 1) - n, PetScreen.screenHeight >> 1, 8);
    }
  }
}
