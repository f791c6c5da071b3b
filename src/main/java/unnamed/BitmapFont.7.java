package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class BitmapFont
  implements Runnable
{
  public static final int[] effectColors;
  private int cursorX;
  private boolean draggingFlag;
  private int graphX;
  private int graphWidth;
  private int graphY;
  
  public short cellX;
  public short cellY;
  public short flags;
  public int styleId;
  public int busyFlag;
  public static int cycle;
  public static ActionStateMachine game;
  public static PetScreen canvas;
  public int columnCount2;
  public int rowCount;
  public static int cameraX;
  private Vector items;
  public int fixedWidth;
  private Vector actionList;
  private Vector animationList;
  private BitmapFont[] children;
  public int currentIndex;
  public boolean dirty;
  public int cellHeightPx;
  public int frameIndex;
  public long deadline;
  public Image image;
  
  private static final Integer boxedFirst;
  private static final Integer boxedSecond;
  private static final Integer boxedThird;
  private static final Integer boxedFourth;
  private static final Integer boxedFifth;
  private static final Integer boxedSixth;
  public static final byte[] byteTable;
  public static BitmapFont mainInstance;
  public static BitmapFont spareInstance;
  public static BitmapFont focusScreen;
  /**
   * Rows are indexed by level; each cell takes four consecutive shorts, cell i starting at i * 4.
   */
  public static short[][] cellData;
  public static int subMode;
  public static int selectedCell;
  public static int columnIndex;
  public static int pageIndex;
  public static int cellCount;
  public static int columnCount;
  public static int cellsPerPage;
  public static int pageCount;
  public static int screenKind;
  public static int gridOffsetX;
  public static int gridLeft;
  public static String caption = "";
  public static int cameraY;
  public static int frameCounter;
  public static int level;
  public static int focusState;
  public static boolean keyHeld;
  public static long lastTickTime;
  public static int pendingAction;
  public static int actionCode;
  public static String[] labelArray;
  public static boolean[] flagArray;
  public static int gridTop;
  public static int cellWidth;
  public static int cellHeight;
  public static int activeKind;
  public static int gridOffsetY;
  public static short[] cellKinds;
  public static short[] cellValues;
  public static short[] cellExtras;
  public static boolean dirtyFlag;
  public static int anchorX;
  public static int anchorY;
  public static BitmapFont[] instances;
  public static BitmapFont[][] cellGrid;
  public static int activeIndex;
  public static int selectedLevel;
  
  public final void update()
  {
    // Time since the last input; keys 14 or 5 restart it, as does every cursor move.
    lastTickTime += PetScreen.frameDelta;
    if ((((GameCanvas) canvas).isKeyActive(14)) || (((GameCanvas) canvas).isKeyActive(5))) {
      lastTickTime = 0L;
    }
    switch (level)
    {
      // Any level other than 2 or 3 is reset to 0 and handled here.
      default: 
        level = 0;
        if ((level != 2) && (frameCounter != 2) && (!canvas.dirty) && (((GameCanvas) canvas).isKeyActive(21)))
        {
          // A value of -1 means no entity with id 51 exists. After a removal the index is still
          // not -1, so removal and a fresh add never happen in the same tick.
          int index = findFirstValue(51);
          if ((index != -1) && (selectedLevel != game.aLevel)) {
            removeNode(index, selectedLevel);
          }
          if (index == -1)
          {
            addEntity(game.aLevel, 51, 50, 50, 0, 522, PetScreen.elapsedMs);
            game.startTimer();
          }
          lastTickTime = 0L;
          ((GameCanvas) canvas).startPlayer(2, 1);
        }
        // actionCode picks the input mode; modes that need a target fall back to 0 when game has
        // one or aHasNext is false.
        switch (actionCode)
        {
        case -2: 
          if ((((GameCanvas) canvas).isKeyActive(14)) || (((GameCanvas) canvas).isKeyActive(5)) || (((GameCanvas) canvas).isKeyActive(15)) || (((GameCanvas) canvas).isKeyActive(16)) || (((GameCanvas) canvas).isKeyActive(17)) || (((GameCanvas) canvas).isKeyActive(18)) || (((GameCanvas) canvas).isKeyActive(0)) || (((GameCanvas) canvas).isKeyActive(1)) || (((GameCanvas) canvas).isKeyActive(2)) || (((GameCanvas) canvas).isKeyActive(3)) || (((GameCanvas) canvas).isKeyActive(4)) || (((GameCanvas) canvas).isKeyActive(5)) || (((GameCanvas) canvas).isKeyActive(6)) || (((GameCanvas) canvas).isKeyActive(7)) || (((GameCanvas) canvas).isKeyActive(8)) || (((GameCanvas) canvas).isKeyActive(9)) || (((GameCanvas) canvas).isKeyActive(10)) || (((GameCanvas) canvas).isKeyActive(11)))
          {
            int i = findIndex(45, game.aLevel);
            if (i != -1)
            {
              activeIndex = i;
              processCell(activeIndex, game.aLevel);
            }
          }
          // aMax is set to aEnd before the second lookup, so cell 45 is processed on both the
          // current level and the end level.
          if (game.aLevel != game.aEnd)
          {
            PetScreen.setNextScreen(20);
            game.aMax = game.aEnd;
            int i = findIndex(45, game.aLevel);
            if (i != -1)
            {
              activeIndex = i;
              processCell(activeIndex, game.aLevel);
            }
            i = findIndex(45, game.aMax);
            if (i != -1)
            {
              activeIndex = i;
              processCell(activeIndex, game.aMax);
            }
          }
          break;
        case -8: 
          if ((!game.hasTarget()) && (game.aHasNext))
          {
            if (frameIndex <= 0)
            {
              navigateItems(true);
            }
            else
            {
              navigateItems(false);
              
              if (((GameCanvas) canvas).isKeyActive(15)) {
                moveCursorVertical(game.mode, game.pointer, true);
              }
              if (((GameCanvas) canvas).isKeyActive(16)) {
                moveCursorVertical(game.mode, game.pointer, false);
              }
            }
          }
          else {
            actionCode = 0;
          }
          break;
        case -7: 
          if ((!game.hasTarget()) && (game.aHasNext))
          {
            if ((columnCount2 <= 1) || (rowCount <= 1))
            {
              navigateLayout(true);
            }
            else
            {
              navigateLayout(false);
              
              if (((GameCanvas) canvas).isKeyActive(15)) {
                moveCursorVertical(game.mode, game.pointer, true);
              }
              if (((GameCanvas) canvas).isKeyActive(16)) {
                moveCursorVertical(game.mode, game.pointer, false);
              }
            }
          }
          else {
            actionCode = 0;
          }
          break;
        case -6: 
          if (columnCount2 <= 1)
          {
            navigateTabs(true);
          }
          else
          {
            navigateTabs(false);
            if (!canvas.dirty)
            {
              if (((GameCanvas) canvas).isKeyActive(15)) {
                moveCursorVertical(cellGrid[game.aLevel][activeIndex].cellX, cellGrid[game.aLevel][activeIndex].cellY, true);
              }
              if (((GameCanvas) canvas).isKeyActive(16)) {
                moveCursorVertical(cellGrid[game.aLevel][activeIndex].cellX, cellGrid[game.aLevel][activeIndex].cellY, false);
              }
            }
          }
          break;
        case -5: 
        case -4: 
        case -3: 
          if (focusState != 4)
          {
            refreshActiveSprite();
            chooseAction();
          }
          else
          {
            dirty = false;
            actionCode = -1;
          }
          break;
        case -1: 
          if ((!game.hasTarget()) && (game.aHasNext)) {
            // switching to layout navigation skips the rest of the focus handling
            focusInput: {
            if (game.aOffsetBase != 25)
            {
              // The focus state from before this frame's keys; a change is detected further down
              // and makes focusScreen reset and relabel.
              int si = focusState;
              if ((((GameCanvas) canvas).isKeyDown(14)) || (((GameCanvas) canvas).isKeyDown(5)))
              {
                // keyHeld latches the press, so focus is chosen from aFlags and tried once per
                // press, not on every frame the key stays down. An aFlags value not listed leaves
                // focusState as it was and still goes through tryStep.
                if (!keyHeld)
                {
                  keyHeld = true;
                  switch (game.aFlags)
                  {
                  case 1: 
                    focusState = 4;
                    break;
                  case 2: 
                    focusState = 1;
                    break;
                  case 4: 
                    actionCode = -7;
                    break focusInput;
                  case 13: 
                    focusState = 2;
                    break;
                  case 24: 
                    focusState = 3;
                  }
                  // When tryStep refuses the chosen state, focus drops back to 0.
                  if (!game.tryStep(focusState)) {
                    focusState = 0;
                  }
                }
              }
              else {
                // Releasing the key clears every focus except 4, which persists until case
                // -5/-4/-3 or case 1 sends actionCode back to -1.
                if (focusState != 4) {
                  focusState = 0;
                }
                keyHeld = false;
              }
              if (((GameCanvas) canvas).isKeyActive(17))
              {
                keyHeld = false;
                // aFlags cycles only while no focus is held. Key 17 steps 1, 24, 13, 4 or 2, then
                // 2 back to 1; key 18 steps 2, 13, 24, 1, 4 or 2, and 4 always falls back to 2.
                if (focusState == 0) {
                  switch (game.aFlags)
                  {
                  case 1: 
                    game.aFlags = 24;break;
                  case 2: 
                    game.aFlags = 1;break;
                  case 4: 
                    game.aFlags = 2;break;
                  case 13: 
                    int sk = 0;
                    int found = 0;
                    fixedWidth = 0;
                    // flagArray is sampled only at indexes 0, 7, 14 and so on; aFlags 4 is offered
                    // only when one of those is true, otherwise the cycle goes on to 2. fixedWidth
                    // grows by 256 for every slot checked, including the one found: with 21
                    // entries and the first true at index 7 it ends at 512; with none true it ends
                    // at 768. An empty array leaves 0 and picks 2.
                    while (sk < flagArray.length)
                    {
                      fixedWidth += 256;
                      if (flagArray[sk])
                      {
                        found = 1;
                        break;
                      }
                      sk += 7;
                    }
                    if (found != 0) {
                      game.aFlags = 4;
                    } else {
                      game.aFlags = 2;
                    }
                    break;
                  case 24: 
                    game.aFlags = 13;
                  }
                }
              }
              if (((GameCanvas) canvas).isKeyActive(18))
              {
                keyHeld = false;
                if (focusState == 0) {
                  switch (game.aFlags)
                  {
                  case 2: 
                    game.aFlags = 13;break;
                  case 4: 
                    game.aFlags = 2;break;
                  case 13: 
                    game.aFlags = 24;break;
                  case 24: 
                    game.aFlags = 1;break;
                  case 1: 
                    int sk = 0;
                    int found = 0;
                    fixedWidth = 0;
                    // Same scan as for key 17: aFlags 4 is reachable only when a flagArray entry
                    // at a multiple of 7 is true, and fixedWidth ends at 256 per slot checked.
                    while (sk < flagArray.length)
                    {
                      fixedWidth += 256;
                      if (flagArray[sk])
                      {
                        found = 1;
                        break;
                      }
                      sk += 7;
                    }
                    if (found != 0) {
                      game.aFlags = 4;
                    } else {
                      game.aFlags = 2;
                    }
                    break;
                  }
                }
              }
              int targetCode = -1;
              if (game.aLevel == game.aEnd)
              {
                switch (game.aFlags)
                {
                case 1: 
                  if (game.aOffsetBase != 25)
                  {
                    targetCode = 63;
                    if (focusState == 4) {
                      targetCode = 64;
                    }
                  }
                  else
                  {
                    targetCode = -1;
                  }
                  break;
                case 2: 
                  targetCode = 57;break;
                case 4: 
                  targetCode = 60;break;
                case 24: 
                  targetCode = 59;break;
                case 13: 
                  targetCode = 58;break;
                }
                // computeScreen runs before aHeight and aIndex are read; the aOffsetBase 25 branch
                // keeps the same order.
                game.computeScreen(game.aFlags);
                int r = game.aHeight;
                int g = game.aIndex;
                if (si != focusState)
                {
                  // cursorX, graphWidth, fixedWidth, frameIndex and deadline are reset before
                  // selectIfFound, so the new label starts from a clean state.
                  focusScreen.cursorX = -1;
                  focusScreen.graphWidth = 0;
                  focusScreen.fixedWidth = -1;
                  focusScreen.frameIndex = -1;
                  focusScreen.deadline = -1;
                  focusScreen.selectIfFound(labelArray[focusState]);
                }
                focusScreen.setOffset(r, g);
                focusScreen.advanceFrame();
                
                // The selection sits above g by the height of font 0 plus 12 pixels: with
                // cellHeightPx 16 and g 100 it lands at y 72. targetCode stays -1 for aFlags
                // values not mapped above.
                setSelection(targetCode, r, g - PetScreen.fonts[0].cellHeightPx - 12, 8);
              }
            }
            else
            {
              game.computeScreen(game.aFlags);
              focusScreen.setOffset(game.aHeight, game.aIndex);
              focusScreen.advanceFrame();
            }
            }
            // Reached also after the jump out of focusInput. With focus 4, keys 17 and 18 pick the
            // cells with ids 47 and 48 instead of moving the cursor, and vertical keys are
            // ignored.
            if (focusState != 4)
            {
              if ((((GameCanvas) canvas).isKeyActive(15)) && (!keyHeld)) {
                moveCursorVertical(game.mode, game.pointer, true);
              }
              if ((((GameCanvas) canvas).isKeyActive(16)) && (!keyHeld)) {
                moveCursorVertical(game.mode, game.pointer, false);
              }
            }
            else {
              if (((GameCanvas) canvas).isKeyActive(17))
              {
                int i = findIndex(47, game.aLevel);
                if (i != -1)
                {
                  activeIndex = i;
                  chooseAction();
                }
              }
              if (((GameCanvas) canvas).isKeyActive(18))
              {
                int i = findIndex(48, game.aLevel);
                if (i != -1)
                {
                  activeIndex = i;
                  chooseAction();
                }
              }
            }
          }
          else {
            actionCode = 0;
          }
          break;
        case 0: 
          refreshActiveSprite();
          chooseAction();
          break;
        case 1: 
          chooseAction();
          if (focusState != 4)
          {
            if (((GameCanvas) canvas).isKeyActive(17)) {
              moveCursorHorizontal(cellGrid[game.aLevel][activeIndex].cellX, cellGrid[game.aLevel][activeIndex].cellY, true);
            }
            if (((GameCanvas) canvas).isKeyActive(18)) {
              moveCursorHorizontal(cellGrid[game.aLevel][activeIndex].cellX, cellGrid[game.aLevel][activeIndex].cellY, false);
            }
            if (((GameCanvas) canvas).isKeyActive(15)) {
              moveCursorVertical(cellGrid[game.aLevel][activeIndex].cellX, cellGrid[game.aLevel][activeIndex].cellY, true);
            }
            if (((GameCanvas) canvas).isKeyActive(16)) {
              moveCursorVertical(cellGrid[game.aLevel][activeIndex].cellX, cellGrid[game.aLevel][activeIndex].cellY, false);
            }
          }
          else {
            // Leaving focus 4 needs the opposite key: in case -1 key 17 selects cell 47 and key 18
            // cell 48, here key 17 on cell 48 or key 18 on cell 47 returns to actionCode -1.
            if ((((GameCanvas) canvas).isKeyActive(17)) && (findIndex(48, game.aLevel) == activeIndex))
            {
              dirty = false;
              actionCode = -1;
            }
            if ((((GameCanvas) canvas).isKeyActive(18)) && (findIndex(47, game.aLevel) == activeIndex))
            {
              dirty = false;
              actionCode = -1;
            }
          }
          if ((((GameCanvas) canvas).isKeyActive(14)) || (((GameCanvas) canvas).isKeyActive(5))) {
            // processCell's result becomes the new active cell.
            activeIndex = processCell(activeIndex, game.aLevel);
          }
          break;
        case 2: 
          if ((!game.hasTarget()) && (game.aHasNext))
          {
            openMenu();
            if (((GameCanvas) canvas).isKeyActive(17)) {
              moveCursorHorizontal(game.mode, game.pointer, true);
            }
            if (((GameCanvas) canvas).isKeyActive(18)) {
              moveCursorHorizontal(game.mode, game.pointer, false);
            }
            if (((GameCanvas) canvas).isKeyActive(15)) {
              moveCursorVertical(game.mode, game.pointer, true);
            }
            if (((GameCanvas) canvas).isKeyActive(16)) {
              moveCursorVertical(game.mode, game.pointer, false);
            }
            if ((((GameCanvas) canvas).isKeyActive(14)) || (((GameCanvas) canvas).isKeyActive(5)))
            {
              dirty = false;
              actionCode = -1;
            }
          }
          else {
            actionCode = 0;
          }
          break;
        }
        break;
      case 3: 
        if (((GameCanvas) canvas).isKeyActive(21))
        {
          // A balance of exactly 6 coins is enough. Either way keys are cleared and the screen
          // returns to level 0.
          if (PetScreen.coins >= 6)
          {
            PetScreen.coins -= 6;
            addEntity(game.aLevel, 38, 192, 0, 192, 6, System.currentTimeMillis());
            int index = findIndex(37, game.aLevel);
            cellGrid[game.aLevel][index].flags &= ~1;
            actionCode = 0;
          }
          else
          {
            Popup.show(108, new char[][] { PetScreen.messageParam }, null);
          }
          canvas.clearKeys();
          PetScreen.setSoftKeys(62, 30);
          level = 0;
        }
        if (((GameCanvas) canvas).isKeyActive(22))
        {
          canvas.clearKeys();
          PetScreen.setSoftKeys(62, 30);
          level = 0;
          // Cancelling ends the update for this frame.
          return;
        }
        break;
      case 2: 
        setSelection(-1, 0, 0, 8);
        if (frameCounter != 2) {}
        // First index of the row holding the cursor, taken before any key moves it: with
        // columnCount 4 and columnIndex 6 it is 4.
        int rowStart = columnIndex / columnCount * columnCount;
        if ((((GameCanvas) canvas).isKeyActive(14)) || (((GameCanvas) canvas).isKeyActive(5)) || (((GameCanvas) canvas).isKeyActive(21)))
        {
          // Position across all pages: with cellsPerPage 12, pageIndex 2 and columnIndex 5 this is
          // 29. Positions at or past cellCount keep cellKind 0 and trigger nothing.
          int targetIndex = pageIndex * cellsPerPage + columnIndex;
          int cellKind = 0;short cellValue = 0;
          if (columnIndex != -1)
          {
            if (targetIndex < cellCount)
            {
              cellKind = cellKinds[targetIndex];
              cellValue = cellValues[targetIndex];
            }
          }
          else {
            // columnIndex -1 means no grid cell is under the cursor; the screen's own kind is used
            // instead.
            cellKind = screenKind;
          }
          switch (cellKind)
          {
          case 1: 
            PetScreen.hasIntro = false;
            if (frameCounter == 2)
            {
              selectedCell = targetIndex;
              level = 1;
              showMenu(2);
            }
            else
            {
              // Each cell owns four shorts in cellData; slots 0, 1 and 3 are cleared and slot 2 is
              // left in place.
              cellData[0][(columnIndex * 4 + 0)] = -1;
              cellData[0][(columnIndex * 4 + 1)] = 0;
              cellData[0][(columnIndex * 4 + 3)] = 0;
              
              enableSprite(0, findIndex(27, 0));
              
              game.bNode = cellValue;
              level = 1;
              PetScreen.setSoftKeys(62, 30);
              return;
            }
            break;
          case 2: 
            PetScreen.hasIntro = false;
            if (frameCounter == 2)
            {
              selectedCell = targetIndex;
              level = 1;
              showMenu(2);
            }
            else
            {
              cellData[0][(columnIndex * 4 + 0)] = -1;
              cellData[0][(columnIndex * 4 + 1)] = 0;
              cellData[0][(columnIndex * 4 + 3)] = 0;
              
              enableSprite(0, findIndex(28, 0));
              
              game.bMark = cellValue;
              level = 1;
              PetScreen.setSoftKeys(62, 30);
              return;
            }
            break;
          case 7: 
            PetScreen.hasIntro = false;
            selectedCell = targetIndex;
            if (frameCounter == 2)
            {
              // dirtyFlag was set by the soft-key pass of an earlier frame, when the cell's id was
              // found in table 2 or 4.
              if ((activeKind == 8) && (dirtyFlag)) {
                showMenu(3);
              } else {
                showMenu(2);
              }
              level = 1;
            }
            else
            {
              selectFirstTarget(game.aLevel);
              // Slot 2 of the cell's record gives the entity type. Type 54 adds no entity, and
              // type 56 adds type 6 instead.
              switch (cellData[game.aLevel][(targetIndex * 4 + 2)])
              {
              case 6: 
                addEntity(game.aLevel, cellData[game.aLevel][(targetIndex * 4 + 2)], 100, 196, 110, 7, PetScreen.elapsedMs);
                break;
              case 7: 
                addEntity(game.aLevel, cellData[game.aLevel][(targetIndex * 4 + 2)], 100, 196, 110, 1031, PetScreen.elapsedMs);
                break;
              case 54: 
                game.resetLimits();
                ((GameCanvas) canvas).startPlayer(5, 1);
                break;
              case 56: 
                addEntity(game.aLevel, 6, 100, 196, 110, 7, PetScreen.elapsedMs);
                ((GameCanvas) canvas).startPlayer(5, 1);
                break;
              default: 
                addEntity(game.aLevel, cellData[game.aLevel][(targetIndex * 4 + 2)], 100, 0, 110, 7, PetScreen.elapsedMs);
              }
              // Only slots 0, 1 and 3 are cleared after slot 2 was read.
              cellData[game.aLevel][(targetIndex * 4 + 0)] = -1;
              cellData[game.aLevel][(targetIndex * 4 + 1)] = 0;
              cellData[game.aLevel][(targetIndex * 4 + 3)] = 0;
              level = 1;
              PetScreen.setSoftKeys(62, 30);
              return;
            }
            break;
          }
        }
        if (((GameCanvas) canvas).isKeyActive(22))
        {
          PetScreen.hasIntro = false;
          switch (screenKind)
          {
          case 3: 
          case 4: 
          case 5: 
          case 9: 
            PetScreen.setSoftKeys(62, 30);
            level = 1;
            return;
          case 10: 
            level = 1;
            showMenu(0);
            return;
          }
        }
        if (((GameCanvas) canvas).isKeyActive(17))
        {
          // Stepping left from a row's first column also turns the page back, wrapping from page 0
          // to the last one.
          if (columnIndex % columnCount == 0)
          {
            pageIndex -= 1;
            if (pageIndex < 0) {
              pageIndex = (pageCount - 1);
            }
          }
          columnIndex -= 1;
          // The cursor wraps to the end of the same row, clamped for a short final row: with
          // columnCount 4 and cellsPerPage 10, index 8 goes to 7, then 11, then 9.
          if (columnIndex < rowStart)
          {
            columnIndex += columnCount;
            if (columnIndex >= cellsPerPage) {
              columnIndex = (cellsPerPage - 1);
            }
          }
        }
        if (((GameCanvas) canvas).isKeyActive(18))
        {
          // Stepping right from a row's last column also turns the page forward, wrapping back to
          // page 0.
          if (columnIndex % columnCount == columnCount - 1)
          {
            pageIndex += 1;
            if (pageIndex >= pageCount) {
              pageIndex = 0;
            }
          }
          columnIndex += 1;
          // Past the page end the cursor returns to its row start; past the row end it moves back
          // one row width: with columnCount 4 index 7 becomes 8, then 4.
          if (columnIndex >= cellsPerPage) {
            columnIndex = rowStart;
          }
          if (columnIndex >= rowStart + columnCount) {
            columnIndex -= columnCount;
          }
        }
        if (((GameCanvas) canvas).isKeyActive(15)) {
          // cellsPerPage is added so the left operand of % stays non-negative: with cellsPerPage
          // 12 and columnCount 4, index 1 goes up to 9. Vertical moves never change the page.
          columnIndex = ((columnIndex - columnCount + cellsPerPage) % cellsPerPage);
        }
        if (((GameCanvas) canvas).isKeyActive(16)) {
          columnIndex = ((columnIndex + columnCount) % cellsPerPage);
        }
        int row = columnIndex / columnCount;
        int rowFirst = row * columnCount;
        // Cursor cell in pixels from the grid origin; setCursor gets its centre.
        int cellLeft = gridLeft + gridOffsetX + (columnIndex - rowFirst) * cellWidth;
        int cellTop = gridTop + gridOffsetY + row * cellHeight;
        
        setCursor(5, cellLeft + (cellWidth >> 1), cellTop + (cellHeight >> 1));
        if ((frameCounter == 0) || (frameCounter == 0) || ((frameCounter == 2) && (subMode == 1)))
        {
          int targetIndex = pageIndex * cellsPerPage + columnIndex;
          if (targetIndex < cellCount)
          {
            if (cellKinds[targetIndex] != 0)
            {
              if (activeKind == 8)
              {
                short Id = cellData[8][(targetIndex * 4 + 2)];
                
                // Ids up to 9 are looked up in table 2, larger ids in table 4.
                int to = Id <= 9 ? 2 : 4;
                int aVars = (indexOfKey(to, Id) != -1) || (findIndex(Id, to) != -1) ? 1 : 0;
                if (aVars == 0)
                {
                  dirtyFlag = false;
                  PetScreen.setSoftKeys(105, PetScreen.sentinelNull);
                  return;
                }
                dirtyFlag = true;
                PetScreen.setSoftKeys(106, PetScreen.sentinelNull);
                return;
              }
              if ((activeKind != 7) && (activeKind != 6))
              {
                PetScreen.setSoftKeys(171, 13);
                return;
              }
              else
              {
                PetScreen.setSoftKeys(105, PetScreen.sentinelNull);
                return;
              }
            }
            else if (frameCounter == 2)
            {
              PetScreen.setSoftKeys(PetScreen.sentinelEmpty, PetScreen.sentinelNull);
              return;
            }
            PetScreen.setSoftKeys(PetScreen.sentinelEmpty, 13);
            return;
          }
          if (frameCounter != 2)
          {
            PetScreen.setSoftKeys(PetScreen.sentinelEmpty, 13);
            return;
          }
          PetScreen.setSoftKeys(PetScreen.sentinelEmpty, PetScreen.sentinelNull);
          return;
        }
        break;
    }
  }
  
  /**
   * sprite and side are the x and y of the current position. forward looks for cells with a
   * smaller cellX, backward for a larger one; only cells whose behavior is not -1 and whose flag
   * bit 0 is set count.
   */
  private void moveCursorHorizontal(int sprite, int side, boolean forward)
  {
    int targetIndex = -1;
    int index = game.aLevel;
    int shortestDistance = 0;
    for (int i = 0; i < cellGrid[index].length; i++) {
      if ((cellGrid[index][i].behavior != -1) && ((cellGrid[index][i].flags & 0x1) != 0) && (((forward) && (cellGrid[index][i].cellX < sprite)) || ((!forward) && (cellGrid[index][i].cellX > sprite))))
      {
        int distance = distanceScaled(sprite, side, cellGrid[index][i].cellX, cellGrid[index][i].cellY);
        // On equal distance the earlier cell is kept.
        if ((targetIndex != -1) && (distance >= shortestDistance)) {
          continue;
        }
        targetIndex = i;
        shortestDistance = distance;
      }
    }
    if (targetIndex != -1)
    {
      // On the end level, the game.mode/game.pointer point wins when it lies in the same direction
      // and is closer than the nearest cell; with no cell in that direction it is still chosen.
      if ((game.aLevel == game.aEnd) && (((forward) && (game.mode < sprite)) || ((!forward) && (game.mode > sprite))) && (distanceScaled(sprite, side, game.mode, game.pointer) < distanceScaled(sprite, side, cellGrid[game.aLevel][targetIndex].cellX, cellGrid[game.aLevel][targetIndex].cellY)))
      {
        openMenu();
      }
      else
      {
        activeIndex = targetIndex;
        chooseAction();
      }
    }
    else if ((game.aLevel == game.aEnd) && (((forward) && (game.mode < sprite)) || ((!forward) && (game.mode > sprite)))) {
      openMenu();
    }
    lastTickTime = 0L;
  }
  
  /**
   * Vertical twin of moveCursorHorizontal: forward looks for cells with a smaller cellY, using
   * scaledDistance.
   */
  private void moveCursorVertical(int sprite, int side, boolean forward)
  {
    int targetIndex = -1;
    int shortestDistance = 0;
    int index = game.aLevel;
    for (int i = 0; i < cellGrid[index].length; i++) {
      if ((cellGrid[index][i].behavior != -1) && ((cellGrid[index][i].flags & 0x1) != 0) && (((forward) && (cellGrid[index][i].cellY < side)) || ((!forward) && (cellGrid[index][i].cellY > side))))
      {
        int distance = scaledDistance(sprite, side, cellGrid[index][i].cellX, cellGrid[index][i].cellY);
        if ((targetIndex != -1) && (distance >= shortestDistance)) {
          continue;
        }
        targetIndex = i;
        shortestDistance = distance;
      }
    }
    if (targetIndex != -1)
    {
      if ((game.aLevel == game.aEnd) && (((forward) && (game.pointer < side)) || ((!forward) && (game.pointer > side))) && (scaledDistance(sprite, side, game.mode, game.pointer) < scaledDistance(sprite, side, cellGrid[game.aLevel][targetIndex].cellX, cellGrid[game.aLevel][targetIndex].cellY)))
      {
        openMenu();
      }
      else
      {
        activeIndex = targetIndex;
        chooseAction();
      }
    }
    else if ((game.aLevel == game.aEnd) && (((forward) && (game.pointer < side)) || ((!forward) && (game.pointer > side)))) {
      openMenu();
    }
    lastTickTime = 0L;
  }
}
