package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RhythmScene extends Map
{
	private final int[] tableA = decodeTable(57,
	        "");
	private final int[] tableB = decodeTable(0,
	        "");
	public Calendar dayCalendar;
	public Calendar savedCalendar;
	// Soft keys saved while queued prompts are shown
	private static int savedCodeA;
	private static int savedCodeB;
	// Fixed-capacity ring queue of prompt dialogs
	private static int[] queuedCodes = new int[5];
	private static char[][][] queuedTexts = new char[5][][];
	private static String[] queuedImages = new String[5];
	private static int queueHead;
	private static int queueTail;
	public static boolean rewardFlagA;
	public static boolean rewardFlagB;
	public static boolean rewardFlagC;
	public static boolean dialogOpen;
	public static boolean dialogPending;
	public static boolean bonusFlagA;
	public static boolean bonusFlagB;
	public static boolean bonusFlagC;
	public static boolean noticeShown;
	public static boolean noticeArmed;
	public static boolean tutorialShown;
	public static boolean paused;
	public static int selectedIndex;

	private int comboStep;
	private boolean swapped;
	private boolean chainedFlag;
	private int streak;
	private int mode;
	private int scrollOffset;
	private long timeLeft;
	private Image panelImage;
	private int screenState;
	private int score;
	private int phase;
	private boolean retryFlag;
	private boolean initialBeat;
	private boolean beatFlag;
	private int beatResult;
	private long introDeadline;
	private long hitDeadline;
	private long missDeadline;
	private long nextBeatTime;
	private long pulseDeadline;
	private long resetDeadline;
	private long advanceDeadline;
	private int wheelAngleA;
	private int wheelAngleB;
	private int spinA;
	private int spinB;
	// Bit mask of the extra effects of the current mode-768 stage
	private int bonusMask;
	private long nextBonusTime;
	private long bonusPeriod;
	private long flashDeadline;
	private int colorA;
	private int colorB;
	private boolean beatPending;
	// Note table: four ints per note (x, y, speed or angle or colour, flags)
	private int[] layoutData;
	private int[] noteData;
	private int stageId;
	private boolean tutorialMode;
	private int noteCount;
	private int currentNote;
	private int targetNote;
	private int targetRow;
	private int offsetX;
	private int pendingY;
	private boolean sliding;

	// Best scores per stage
	public int[] bestsA = new int[7];
	public int iconIndex;
	public int[] bestsB = new int[7];
	public int[] bestsC = new int[7];
	public long messageUntil;
	public int messageId;
	public boolean perfectFlag;
	public int wheelEdgeK;
	public int wheelEdgeL;
	public boolean menuDirty;
	public Date startDate;
	public Date endDate;
	// Currently highlighted main-menu entry (0..7)
	public int menuIndex;
	public Image topBanner;
	public Map topPanel;
	public Map bottomPanel;
	public Image bgImage;
	public ActionStateMachine wheelView;

	public final void handleInput() {
	    // Text-entry dialog states
	    boolean isTextBox = false;
	    if (screenState == 1
	            || screenState == 6
	            || screenState == 10) {
	        isTextBox = true;
	    }
	    boolean firePressed = ((Screen) Map.current).isKeyActive(21);
	    boolean backPressed = ((Screen) Map.current).isKeyActive(22);
	    boolean needsUpdate = true;
	    if (firePressed) {
	        if (Map.current.dialogVisible && !Map.current.isEmpty()) {
	            Map.current.confirmStep();
	            showResultDialog();
	        } else if (screenState == 8 || screenState == 11) {
	            RhythmScene session = ServerSession.playState;
	            ActionStateMachine sessionView = session.wheelView;
	            Map.current.lastCommand = 0;
	            ServerSession.setActive(false);
	            resetEngine();
	            populateShopRandom();
	            session.stopTime = nowMillis() + 60000L;
	            session.lastIndex = -1;
	            session.locked = false;
	            Map.current.clearSelection();
	            panelImage = null;
	            bgImage = null;
	            wheelView = null;
	            ServerSession.pet.reinitialize();
	            System.gc();
	            needsUpdate = false;
	            ((Screen) Map.current).inputBuffer = new char[0];
	            ServerSession.setNextScreen(28);
	        } else {
	            if (isTextBox) {
	                boolean nonBlankText = false;
	                if (((Screen) Map.current).inputBuffer.length != 0) {
	                    if (screenState == 1) {
	                        ServerSession.playerName = ((Screen) Map.current).inputBuffer;
	                    }
	                    if (screenState == 6
	                            || screenState == 10) {
	                        ServerSession.dogName = ((Screen) Map.current).inputBuffer;
	                    }
	                    nonBlankText = true;
	                }
	                if (nonBlankText) {
	                    advanceDialog(1);
	                }
	            } else {
	                advanceDialog(1);
	            }
	        }
	    } else if (backPressed) {
	        boolean goBack = false;
	        if (screenState != 0 && screenState != 8
	                && screenState != 9) {
	            goBack = true;
	        }
	        if (isTextBox) {
	            // Only go back when there was nothing left to delete
	            if (((Screen) Map.current).deleteChar()) {
	                goBack = false;
	            } else {
	                goBack = true;
	            }
	            showResultDialog();
	        }
	        if (goBack) {
	            advanceDialog(-1);
	        }
	    }
	    ActionStateMachine model = ServerSession.pet;
	    ServerSession.updateClock(false);

	    if (screenState == 1 || screenState == 6
	            || screenState == 10) {
	        ((Screen) Map.current).handleKeypad(Map.current.getElapsed());
	    }

	    if (screenState == 4) {
	        if (((Screen) Map.current).isKeyActive(17)
	                || ((Screen) Map.current).isKeyActive(4)) {
	            model.cameraIndex--;
	            if (model.cameraIndex < 0) {
	                model.cameraIndex += 6;
	            }
	            wheelView.setCameraMode(model.cameraIndex, false);
	            model.setCameraMode(model.cameraIndex, model.active);
	            randomizeWheel();
	        }
	        if (((Screen) Map.current).isKeyActive(18)
	                || ((Screen) Map.current).isKeyActive(6)) {
	            model.cameraIndex++;
	            if (model.cameraIndex >= 6) {
	                model.cameraIndex -= 6;
	            }
	            wheelView.setCameraMode(model.cameraIndex, false);
	            model.setCameraMode(model.cameraIndex, model.active);
	            randomizeWheel();
	        }
	    }

	    if (needsUpdate) {
	        updateActors();
	    }
	}
	public static long nowMillis() {
	    return System.currentTimeMillis();
	}
	public final void update() {
	    ServerSession.updateClock(ServerSession.hasIntro);

	    if (!dialogOpen) {
	        if (queueHead != queueTail) {
	            // Show the next queued prompt
	            ServerSession.hasIntro = true;
	            savedCodeA = ServerSession.lastSelA;
	            savedCodeB = ServerSession.lastSelB;

	            showDialogNow(queuedCodes[queueHead],
	                    queuedTexts[queueHead],
	                    queuedImages[queueHead]);
	            popQueue();

	            if (!Map.current.isEmpty()) {
	                ServerSession.setSoftKeys(166,
	                        ServerSession.sentinelNull);
	                return;
	            }
	            ServerSession.setSoftKeys(12,
	                    ServerSession.sentinelNull);
	            return;
	        }
	        if (dialogPending) {
	            if (!tutorialShown && Map.running) {
	                pushQueue(135, new char[][]{
	                    ServerSession.dogName
	                }, "/li.png");
	                ((Screen) Map.current).startPlayer(5, 1);
	                tutorialShown = true;
	            }

	            if (Map.machine.kind == 0) {
	                if (Map.current.lastCommand != 1) {
	                    if (Map.current.lastCommand != 1) {
	                        if (menuDirty) {
	                            boolean trappedItem = false;
	                            for (int i = 3; i <= 5; i++) {
	                                for (int idx = Map.findItem(49, i);
	                                     idx != -1; idx = Map.findItem(49, i)) {
	                                    trappedItem = true;
	                                    Map.removeItem(idx, i);
	                                }
	                            }
	                            if (trappedItem) {
	                                pushQueue(130, null, "/pi.png");
	                                ((Screen) Map.current).startPlayer(4, 1);

	                                if (ServerSession.energy <= 0) {
	                                    int bagCount = Map.countItems(2);
	                                    int bottleCount = Map.countItems(4);
	                                    if (bagCount != 0 || bottleCount != 0) {
	                                        int slot;
	                                        if (bagCount != 0) {
	                                            slot = 2;
	                                        } else {
	                                            slot = 4;
	                                        }
	                                        for (int i = 0; i < Map.slotCounts[slot]; i++) {
	                                            if (Map.slotKeys[slot][i * 4 + 0] != -1) {
	                                                Map.selectItem(slot, i);
	                                                break;
	                                            }
	                                        }
	                                        pushQueue(132, null, "/pi.png");
	                                    } else {
	                                        pushQueue(133, null, "/pi.png");
	                                    }
	                                } else {
	                                    int recover;
	                                    if (ServerSession.energy < 30) {
	                                        recover = ServerSession.energy;
	                                    } else {
	                                        recover = 30;
	                                    }
	                                    ServerSession.energy -= recover;
	                                    pushQueue(131,
	                                            new char[][]{
	                                                    Integer.toString(recover).toCharArray()
	                                            }, "/pi.png");
	                                }
	                            }
	                        }
	                    } else {
	                        Map.current.lastCommand = 0;
	                        pushQueue(122, new char[][]{
	                            ServerSession.dogName
	                        }, "/ni.png");
	                    }
	                } else {
	                    Map.current.lastCommand = 0;
	                    pushQueue(121, new char[][]{
	                        ServerSession.playerName, ServerSession.dogName
	                    }, "/ni.png");
	                }
	            } else if (Map.machine.kind == 1) {
	                if (noticeShown
	                        && (!menuDirty || ServerSession.isValidIndex(10) != 0)) {
	                    if (noticeArmed && menuDirty
	                            && ServerSession.isValidIndex(8) == 0) {
	                        pushQueue(129, null, "/pi.png");
	                    }
	                } else {
	                    pushQueue(128,
	                            new char[][]{
	                                    ServerSession.playerName, ServerSession.dogName
	                            }, "/pi.png");
	                    noticeShown = true;
	                }
	            }

	            menuDirty = false;
	            dialogPending = false;
	        }

	        refreshDate(true);

	        switch (Map.viewState) {
	            case 0: {
	                if (!paused) {
	                    Map.machine.tick();
	                    if (!bannerOpen) {
	                        if (isPlaying()) {
	                            if (phase != 3) {
	                                if (!isBusy() && phase == 1 && timeLeft > 0L) {
	                                    timeLeft -= Map.current.getElapsed();
	                                    if (timeLeft < 0L) {
	                                        timeLeft = 0L;
	                                    }
	                                }
	                                if (messageId == -2) {
	                                    Map.textEngine.isSoundBusy();
	                                }

	                                if (Map.machine.mapCode == 103) {
	                                    if (phase < 2 && ((Screen) Map.current).isKeyActive(21)) {
	                                        perfectFlag = false;
	                                        Map.machine.setStatus(3);
	                                        showGameOver();
	                                        return;
	                                    }

	                                    // Countdown before the round starts
	                                    if (introDeadline != -1 && introDeadline < nowMillis()) {
	                                        introDeadline = -1;
	                                        if (!tutorialMode) {
	                                            int mlsec;
	                                            switch (stageId) {
	                                                case 257:
	                                                    mlsec = 30000;
	                                                    break;
	                                                case 258:
	                                                    mlsec = 45000;
	                                                    break;
	                                                case 259:
	                                                    mlsec = 30000;
	                                                    break;
	                                                case 260:
	                                                    mlsec = 30000;
	                                                    break;
	                                                case 261:
	                                                    mlsec = 40000;
	                                                    break;
	                                                case 262:
	                                                    mlsec = 45000;
	                                                    break;
	                                                case 512:
	                                                    mlsec = 12000;
	                                                    break;
	                                                case 513:
	                                                    mlsec = 17000;
	                                                    break;
	                                                case 514:
	                                                    mlsec = 25000;
	                                                    break;
	                                                case 515:
	                                                    mlsec = 30000;
	                                                    break;
	                                                case 516:
	                                                    mlsec = 35000;
	                                                    break;
	                                                case 517:
	                                                    mlsec = 35000;
	                                                    break;
	                                                case 518:
	                                                    mlsec = 40000;
	                                                    break;
	                                                case 768:
	                                                    mlsec = 15000;
	                                                    break;
	                                                case 769:
	                                                    mlsec = 20000;
	                                                    break;
	                                                case 770:
	                                                    mlsec = 30000;
	                                                    break;
	                                                case 771:
	                                                    mlsec = 40000;
	                                                    break;
	                                                case 772:
	                                                    mlsec = 50000;
	                                                    break;
	                                                case 773:
	                                                    mlsec = 50000;
	                                                    break;
	                                                case 774:
	                                                    mlsec = 40000;
	                                                    break;
	                                                default:
	                                                    mlsec = 10000;
	                                                    break;
	                                            }
	                                            timeLeft = mlsec;
	                                        }

	                                        phase = 1;
	                                        if (mode == 768) {
	                                            pulseDeadline
	                                                    = nowMillis() + 1000;
	                                        }
	                                        if (mode == 512) {
	                                            pulseDeadline
	                                                    = nowMillis() + 1000;
	                                        }
	                                    }

	                                    if (advanceDeadline != -1 && advanceDeadline < nowMillis()) {
	                                        advanceDeadline = -1;
	                                        currentNote = nextIndex(currentNote);
	                                    }

	                                    // Play the hit or miss animation of the last press
	                                    if (hitDeadline != -1 && hitDeadline < nowMillis()) {
	                                        hitDeadline = -1;
	                                        if (beatResult != 3) {
	                                            if (beatResult != 2) {
	                                                int animationId;
	                                                if (mode != 256) {
	                                                    if (mode != 512) {
	                                                        if (mode == 768) {
	                                                            int maxStep = stageId & ~0x700;
	                                                            if (comboStep < maxStep) {
	                                                                maxStep = comboStep;
	                                                            }
	                                                            switch (maxStep) {
	                                                                case 0:
	                                                                    animationId = 145;
	                                                                    break;
	                                                                case 1:
	                                                                    animationId = 147;
	                                                                    break;
	                                                                case 2:
	                                                                    animationId = 155;
	                                                                    break;
	                                                                case 3:
	                                                                    animationId = 167;
	                                                                    break;
	                                                                case 4:
	                                                                    animationId = 157;
	                                                                    break;
	                                                                case 5:
	                                                                    animationId = 165;
	                                                                    break;
	                                                                default:
	                                                                    animationId = 173;
	                                                                    break;
	                                                            }
	                                                        } else {
	                                                            animationId = 22;
	                                                        }
	                                                    } else {
	                                                        switch (comboStep) {
	                                                            case 0:
	                                                                animationId = 143;
	                                                                break;
	                                                            case 1:
	                                                                animationId = 136;
	                                                                break;
	                                                            case 2:
	                                                                animationId = 134;
	                                                                break;
	                                                            case 3:
	                                                                animationId = 138;
	                                                                break;
	                                                            case 4:
	                                                                animationId = 140;
	                                                                break;
	                                                            case 5:
	                                                                animationId = 169;
	                                                                break;
	                                                            default:
	                                                                animationId = 171;
	                                                                break;
	                                                        }
	                                                    }
	                                                } else {
	                                                    switch (comboStep) {
	                                                        case 0:
	                                                            animationId = 60;
	                                                            break;
	                                                        case 1:
	                                                            animationId = 64;
	                                                            break;
	                                                        case 2:
	                                                            if (stageId != 257) {
	                                                                animationId = 66;
	                                                                break;
	                                                            }
	                                                            animationId = 62;
	                                                            break;
	                                                        case 3:
	                                                            animationId = 68;
	                                                            break;
	                                                        case 4:
	                                                            animationId = 71;
	                                                            break;
	                                                        case 5:
	                                                            animationId = 73;
	                                                            break;
	                                                        case 6:
	                                                            animationId = 76;
	                                                            break;
	                                                        case 7:
	                                                            animationId = 78;
	                                                            break;
	                                                        case 8:
	                                                            animationId = 81;
	                                                            break;
	                                                        case 9:
	                                                            animationId = 83;
	                                                            break;
	                                                        default:
	                                                            animationId = 25;
	                                                            break;
	                                                    }
	                                                }
	                                                Map.machine.setAnim(animationId);
	                                            } else {
	                                                int animationId;
	                                                if (mode != 256) {
	                                                    if (mode != 512) {
	                                                        if (mode == 768) {
	                                                            int maxStep = stageId & ~0x700;
	                                                            if (comboStep < maxStep) {
	                                                                maxStep = comboStep;
	                                                            }
	                                                            switch (maxStep) {
	                                                                case 0:
	                                                                    animationId = 146;
	                                                                    break;
	                                                                case 1:
	                                                                    animationId = 148;
	                                                                    break;
	                                                                case 2:
	                                                                    animationId = 156;
	                                                                    break;
	                                                                case 3:
	                                                                    animationId = 168;
	                                                                    break;
	                                                                case 4:
	                                                                    animationId = 158;
	                                                                    break;
	                                                                case 5:
	                                                                    animationId = 166;
	                                                                    break;
	                                                                default:
	                                                                    animationId = 174;
	                                                                    break;
	                                                            }
	                                                        } else {
	                                                            animationId = 116;
	                                                        }
	                                                    } else {
	                                                        switch (comboStep) {
	                                                            case 0:
	                                                                animationId = 144;
	                                                                break;
	                                                            case 1:
	                                                                animationId = 137;
	                                                                break;
	                                                            case 2:
	                                                                animationId = 135;
	                                                                break;
	                                                            case 3:
	                                                                animationId = 139;
	                                                                break;
	                                                            case 4:
	                                                                animationId = 141;
	                                                                break;
	                                                            case 5:
	                                                                animationId = 170;
	                                                                break;
	                                                            default:
	                                                                animationId = 172;
	                                                                break;
	                                                        }
	                                                    }
	                                                } else {
	                                                    switch (comboStep) {
	                                                        case 1:
	                                                            animationId = 65;
	                                                            break;
	                                                        case 2:
	                                                            if (stageId <= 257) {
	                                                                animationId = 63;
	                                                                break;
	                                                            }
	                                                            animationId = 67;
	                                                            break;
	                                                        case 3:
	                                                            animationId = 69;
	                                                            break;
	                                                        case 4:
	                                                            animationId = 72;
	                                                            break;
	                                                        case 5:
	                                                            animationId = 74;
	                                                            break;
	                                                        case 6:
	                                                            animationId = 77;
	                                                            break;
	                                                        case 7:
	                                                            animationId = 79;
	                                                            break;
	                                                        case 8:
	                                                            animationId = 82;
	                                                            break;
	                                                        case 9:
	                                                            animationId = 84;
	                                                            break;
	                                                        default:
	                                                            animationId = 61;
	                                                            break;
	                                                    }
	                                                }
	                                                Map.machine.setAnim(animationId);
	                                            }
	                                            comboStep = nextIndex(comboStep);

	                                            if (mode == 768) {
	                                                if ((bonusMask & 1) != 0) {
	                                                    swapNoteColor();
	                                                }
	                                                if ((bonusMask & 4) != 0) {
	                                                    bumpColor(currentNote);
	                                                }
	                                            }
	                                        } else {
	                                            retryFlag = true;
	                                            Map.machine.setAnim(getNoteSprite());
	                                            comboStep = 0;
	                                        }
	                                        missDeadline = nowMillis() + 2000;
	                                    }

	                                    if (missDeadline != -1 && missDeadline < nowMillis()) {
	                                        missDeadline = -1;
	                                        if (beatResult != 3) {
	                                            int bestId;
	                                            if (beatResult != 2) {
	                                                bestId = 29;
	                                            } else {
	                                                bestId = 31;
	                                            }
	                                            nextBeatTime = nowMillis() + showMessage(bestId);
	                                        } else {
	                                            showMessage(30);
	                                            setupBeats(layoutData,
	                                                    noteCount, targetRow, true);
	                                        }
	                                        beatResult = 0;
	                                        if (mode == 768) {
	                                            beatPending = true;
	                                        }
	                                    }

	                                    if (nextBeatTime != -1 && nextBeatTime < nowMillis()) {
	                                        nextBeatTime = -1;
	                                    }

	                                    if (resetDeadline != -1 && resetDeadline < nowMillis()) {
	                                        resetDeadline = -1;
	                                        resetTimer();
	                                    }

	                                    if (!isBusy()) {
	                                        if (mode == 256 && phase == 1) {
	                                            bounceNote(currentNote);
	                                            bounceNote(currentNote + 2);
	                                        }
	                                        if (mode == 512) {
	                                            moveWheel();
	                                        }

	                                        if (mode == 768) {
	                                            int wrapSpan = ServerSession.intToFixed(
	                                                    Map.spriteFont.height(0));
	                                            int halfSpan = ServerSession.intToFixed(
	                                                    Map.spriteFont.height(0) / 2);
	                                            int speedK = scaleTime(
	                                                    ServerSession.intToFixed(wheelEdgeK));
	                                            int speedL = scaleTime(
	                                                    ServerSession.intToFixed(wheelEdgeL));

	                                            // Notes rise and wrap around to the bottom
	                                            for (int i = 0; i < noteCount - 1; i++) {
	                                                int speed;
	                                                if ((i & 1) != 0) {
	                                                    speed = speedL;
	                                                } else {
	                                                    speed = speedK;
	                                                }
	                                                int base = i * 4;
	                                                int ypos = noteData[base + 1] - speed;
	                                                if (ypos < -halfSpan) {
	                                                    ypos += ServerSession.intToFixed(ServerSession.screenHeight)
	                                                            + wrapSpan;
	                                                    if ((noteData[base + 3] & 0xc) == 0) {
	                                                        noteData[base + 2] = ServerSession.isValidIndex(4);
	                                                    }
	                                                    noteData[base + 3] &= ~1;
	                                                }
	                                                if (beatPending
	                                                        && ServerSession.fixedToInt(ypos)
	                                                        < ServerSession.screenHeight * 50 / 100) {
	                                                    noteData[base + 3] |= 1;
	                                                }
	                                                noteData[base + 1] = ypos;
	                                            }
	                                            beatPending = false;

	                                            if (nextBonusTime < nowMillis()) {
	                                                if ((bonusMask & 2) != 0) {
	                                                    swapNoteColor();
	                                                }
	                                                if ((bonusMask & 8) != 0) {
	                                                    bumpColor(currentNote);
	                                                }
	                                                if ((bonusMask & 0x10) != 0) {
	                                                    for (int i = 0; i < noteCount; i++) {
	                                                        if (ServerSession.isValidIndex(2) == 0) {
	                                                            bumpColor(i);
	                                                        }
	                                                    }
	                                                }
	                                                if ((bonusMask & 0x20) != 0) {
	                                                    for (int i = 0; i < noteCount; i++) {
	                                                        bumpColor(i);
	                                                    }
	                                                }
	                                                nextBonusTime
	                                                        = nowMillis() + bonusPeriod;
	                                            }
	                                        }

	                                        if (((Screen) Map.current).isKeyActive(14)) {
	                                            beatFlag = false;
	                                            if (mode == 256 && !sliding) {
	                                                pendingY = scaleSpeed(20,
	                                                        ServerSession.screenHeight);
	                                                sliding = true;
	                                            }
	                                            if (mode == 512) {
	                                                if (isMatchLeft()) {
	                                                    if ((noteData[targetNote * 4 + 3]
	                                                            & 0xc) == 0) {
	                                                        hitDeadline = nowMillis()
	                                                                + 3000;

	                                                        if (isHitSucceeded()) {
	                                                            score++;
	                                                            if (chainedFlag) {
	                                                                streak++;
	                                                            } else {
	                                                                streak += 2;
	                                                            }
	                                                            beatResult = 2;
	                                                            noteData[targetNote * 4 + 3]
	                                                                    |= 8;
	                                                            noteData[currentNote * 4 + 3]
	                                                                    |= 8;
	                                                            chainedFlag = true;
	                                                        } else {
	                                                            perfectFlag = false;
	                                                            beatResult = 1;
	                                                            noteData[targetNote * 4 + 3]
	                                                                    |= 4;
	                                                            noteData[currentNote * 4 + 3]
	                                                                    &= ~8;
	                                                            noteData[currentNote * 4 + 3]
	                                                                    |= 4;
	                                                            chainedFlag = false;
	                                                            swapped = false;
	                                                        }

	                                                        int count = countHit();
	                                                        if (count != targetRow) {
	                                                            targetNote = findFreeNote(
	                                                                    ServerSession.isValidIndex(currentNote - 1));
	                                                            setSpin(count);
	                                                        } else {
	                                                            resetDeadline = nowMillis() + 3000;
	                                                        }
	                                                    }
	                                                } else {
	                                                    beatResult = 3;
	                                                    hitDeadline = nowMillis() + 1000;
	                                                }
	                                            }
	                                            if (mode == 768) {
	                                                boolean hasNote = false;
	                                                for (int i = 0; i < noteCount - 1; i++) {
	                                                    targetNote = i;
	                                                    if (isMatchLeft()) {
	                                                        hasNote = true;
	                                                        if ((noteData[targetNote * 4
	                                                                + 3] & 0xc) == 0) {
	                                                            hitDeadline = nowMillis()
	                                                                    + 2000;

	                                                            if (isHitSucceeded()) {
	                                                                score++;
	                                                                if (chainedFlag) {
	                                                                    streak++;
	                                                                } else {
	                                                                    streak += 2;
	                                                                }
	                                                                beatResult = 2;
	                                                                noteData[targetNote * 4
	                                                                        + 3] |= 8;
	                                                                noteData[currentNote * 4
	                                                                        + 3] |= 8;
	                                                                chainedFlag = true;
	                                                            } else {
	                                                                perfectFlag = false;
	                                                                beatResult = 1;
	                                                                noteData[targetNote * 4
	                                                                        + 3] |= 4;
	                                                                noteData[currentNote * 4
	                                                                        + 3] &= ~8;
	                                                                noteData[currentNote * 4
	                                                                        + 3] |= 4;
	                                                                chainedFlag = false;
	                                                                swapped = false;
	                                                            }

	                                                            if (countHit() == targetRow) {
	                                                                resetDeadline
	                                                                        = nowMillis() + 2000;
	                                                            }
	                                                        }
	                                                    }
	                                                }

	                                                if (!hasNote) {
	                                                    beatResult = 3;
	                                                    hitDeadline = nowMillis() + 1000;
	                                                }
	                                            }
	                                        }

	                                        if (initialBeat && isMatchRight()) {
	                                            initialBeat = false;
	                                            beatFlag = true;
	                                        }
	                                    }

	                                    if (mode == 256) {
	                                        int numIterations = noteCount - 2;
	                                        if (sliding && currentNote < numIterations) {
	                                            offsetX += scaleTime(pendingY);

	                                            int off = noteData[(currentNote + 2) * 4 + 1]
	                                                    - noteData[currentNote * 4 + 1];

	                                            if (offsetX > off) {
	                                                offsetX = off;
	                                                pendingY = scaleSpeed(-20, ServerSession.screenHeight);

	                                                if (isMatchLeft()) {
	                                                    hitDeadline = nowMillis() + 1000;

	                                                    if (isHitSucceeded()) {
	                                                        score++;
	                                                        if (chainedFlag) {
	                                                            if (!swapped) {
	                                                                swapped = true;
	                                                                streak += 2;
	                                                            } else {
	                                                                streak++;
	                                                            }
	                                                        }
	                                                        chainedFlag = true;
	                                                        beatResult = 2;
	                                                        noteData[(currentNote + 2) * 4 + 3] |= 8;
	                                                    } else {
	                                                        perfectFlag = false;
	                                                        beatResult = 1;
	                                                        noteData[(currentNote + 2) * 4 + 3] |= 4;
	                                                        chainedFlag = false;
	                                                        swapped = false;
	                                                    }
	                                                } else {
	                                                    hitDeadline = nowMillis() + 1000;
	                                                    beatResult = 3;
	                                                }
	                                            }
	                                            if (offsetX < 0) {
	                                                offsetX = 0;
	                                                sliding = false;
	                                            }
	                                        }
	                                        if (!sliding && (beatResult & 3) != 0) {
	                                            if (currentNote + 1 >= noteCount - 2) {
	                                                resetDeadline = nowMillis()
	                                                        + 1000;
	                                                break;
	                                            }
	                                            advanceDeadline = nowMillis() + 7000;
	                                            return;
	                                        }
	                                    }
	                                }
	                                break;
	                            }
	                            phase = 4;
	                            return;
	                        }
	                        enter();
	                        if (Map.tileState(Map.machine.currentSlot) == 0) {
	                            finishStage(false);
	                            return;
	                        }
	                        break;
	                    }
	                    updateBanner(false);
	                    return;
	                }
	                int[] messages = {};
	                char[][] args = {
	                        ServerSession.playerName,
	                        ServerSession.dogName,
	                };
	                pushQueue(messages[selectedIndex], args, "/pi.png");
	                selectedIndex++;
	                if (selectedIndex >= messages.length) {
	                    selectedIndex = 0;
	                    return;
	                }
	                break;
	            }
	            case 2: {
	                switch (Map.subState) {
	                    case 0:
	                        enter();
	                        break;
	                    case 1:
	                        enter();
	                        break;
	                    case 2:
	                        if (((Screen) Map.current).isKeyActive(21)) {
	                            if (Map.current.isEmpty()) {
	                                int next = Map.pollInput();
	                                if (next != 1) {
	                                    if (next != 2) {
	                                        Map.current.clearSelection();
	                                        Map.setMapState(0);
	                                        if (Map.lastPurchase == 55) {
	                                            if (ServerSession.isValidIndex(15) == 0) {
	                                                ServerSession.energy += 100;
	                                                pushQueue(117, new char[][]{
	                                                        ServerSession.playerName,
	                                                        Integer.toString(100).toCharArray()
	                                                }, null);
	                                                ((Screen) Map.current).startPlayer(5, 1);
	                                            } else {
	                                                pushQueue(118, new char[][]{
	                                                        ServerSession.playerName
	                                                }, null);
	                                                ((Screen) Map.current).startPlayer(4, 1);
	                                            }
	                                        } else if (Map.lastPurchase != 57) {
	                                            if (Map.lastPurchase == 54
	                                                    || Map.lastPurchase == 56
	                                                    || Map.lastPurchase == -15
	                                                    || Map.lastPurchase == -16
	                                                    || Map.lastPurchase == -17) {
	                                                pushQueue(119, null, null);
	                                            }
	                                        } else {
	                                            Map.shopIndex = (Map.shopIndex + 1) % 5;
	                                            pushQueue(120, null, null);
	                                        }
	                                    } else {
	                                        Map.current.clearSelection();
	                                        Map.setMapState(5);
	                                    }
	                                } else {
	                                    Map.current.clearSelection();
	                                    Map.setMapState(4);
	                                }
	                            } else if (((Screen) Map.current).isKeyActive(21)) {
	                                Map.current.confirmStep();
	                                if (Map.current.isEmpty()) {
	                                    ServerSession.setSoftKeys(105, 13);
	                                } else {
	                                    ServerSession.setSoftKeys(166,
	                                            ServerSession.sentinelNull);
	                                }
	                            }
	                        }
	                        if (((Screen) Map.current).isKeyActive(22)) {
	                            Map.current.clearSelection();
	                            Map.setMapState(1);
	                            Map.selectMenu(2);
	                        }
	                        break;
	                    case 3:
	                        if (((Screen) Map.current).isKeyActive(21)) {
	                            if (!Map.current.isEmpty()) {
	                                if (((Screen) Map.current).isKeyActive(21)) {
	                                    Map.current.confirmStep();
	                                    if (!Map.current.isEmpty()) {
	                                        ServerSession.setSoftKeys(166,
	                                                ServerSession.sentinelNull);
	                                    } else {
	                                        ServerSession.setSoftKeys(106, 13);
	                                    }
	                                }
	                            } else if (Map.canAfford()) {
	                                Map.current.clearSelection();
	                                Map.setMapState(0);
	                            }
	                        }
	                        if (((Screen) Map.current).isKeyActive(22)) {
	                            Map.current.clearSelection();
	                            Map.setMapState(1);
	                            Map.selectMenu(2);
	                        }
	                        break;
	                    case 6:
	                        Map.setMapState(0);
	                        break;
	                    default:
	                        break;
	                }
	                Map.refreshView();
	                return;
	            }
	            default:
	                break;
	        }
	    } else if (((Screen) Map.current).isKeyActive(21)) {
	        if (Map.current.confirmStep()) {
	            if (queueHead == queueTail) {
	                ServerSession.hasIntro = false;
	                dialogOpen = false;
	                ServerSession.setSoftKeys(savedCodeA, savedCodeB);
	                return;
	            }
	            showDialogNow(queuedCodes[queueHead],
	                    queuedTexts[queueHead],
	                    queuedImages[queueHead]);
	            popQueue();

	            if (!Map.current.isEmpty()) {
	                ServerSession.setSoftKeys(166,
	                        ServerSession.sentinelNull);
	                return;
	            }
	            ServerSession.setSoftKeys(12,
	                    ServerSession.sentinelNull);
	            return;
	        }
	        if (Map.current.isEmpty()) {
	            ServerSession.setSoftKeys(12,
	                    ServerSession.sentinelNull);
	            return;
	        }
	    }
	}
	public final void resetTimer() {
	    if (phase == 1) {
	        int animationId;
	        if (mode != 256) {
	            if (mode != 512) {
	                if (mode == 768) {
	                    switch (stageId) {
	                        case 768:
	                            animationId = 145;
	                            break;
	                        case 769:
	                            animationId = 147;
	                            break;
	                        case 770:
	                            animationId = 155;
	                            break;
	                        case 771:
	                            animationId = 167;
	                            break;
	                        case 772:
	                            animationId = 157;
	                            break;
	                        case 773:
	                            animationId = 165;
	                            break;
	                        default:
	                            animationId = 173;
	                            break;
	                    }
	                } else {
	                    animationId = 116;
	                }
	            } else {
	                switch (stageId) {
	                    case 512:
	                        animationId = 143;
	                        break;
	                    case 513:
	                        animationId = 136;
	                        break;
	                    case 514:
	                        animationId = 134;
	                        break;
	                    case 515:
	                        animationId = 138;
	                        break;
	                    case 516:
	                        animationId = 140;
	                        break;
	                    case 517:
	                        animationId = 169;
	                        break;
	                    default:
	                        animationId = 171;
	                        break;
	                }
	            }
	        } else {
	            switch (stageId) {
	                case 256:
	                    animationId = 25;
	                    break;
	                case 257:
	                    animationId = 96;
	                    break;
	                case 258:
	                    animationId = 26;
	                    break;
	                case 259:
	                    animationId = 70;
	                    break;
	                case 260:
	                    animationId = 75;
	                    break;
	                case 261:
	                    animationId = 80;
	                    break;
	                case 262:
	                    animationId = 85;
	                    break;
	                default:
	                    animationId = 22;
	                    break;
	            }
	        }
	        iconIndex = animationId;
	        Map.machine.setStatus(3);

	        if (!Map.unlocked[stageIndex]) {
	            Map.unlocked[stageIndex] = true;
	            pushQueue(95,
	                    new char[][]{
	                            ServerSession.dogName,
	                            ServerSession.getString(shopNames[stageIndex])
	                    }, "/li.png");

	            // Every seventh stage completes a set
	            if (stageIndex != 0 && (stageIndex + 1) % 7 == 0) {
	                char[][] args = new char[2][];
	                args[0] = ServerSession.dogName;
	                int idx = -1;
	                if (shopKind != 256) {
	                    if (shopKind == 512) {
	                        args[1] = ServerSession.getString(76);
	                        if (!rewardFlagB) {
	                            idx = 1;
	                            rewardFlagB = true;
	                        }
	                    } else {
	                        args[1] = ServerSession.getString(84);
	                        if (!rewardFlagC) {
	                            idx = 2;
	                            rewardFlagC = true;
	                        }
	                    }
	                } else {
	                    args[1] = ServerSession.getString(66);
	                    if (!rewardFlagA) {
	                        rewardFlagA = true;
	                        idx = 0;
	                    }
	                }
	                pushQueue(98, args, "/li.png");
	                ((Screen) Map.current).startPlayer(5, 1);

	                if (idx != -1) {
	                    pushQueue(192,
	                            new char[][]{
	                                    ServerSession.dogName,
	                                    ServerSession.getString((new int[]{180, 181, 179})[idx])
	                            }, "/li.png");
	                    pushQueue(178,
	                            new char[][]{
	                                    ServerSession.getString((new int[]{208, 210, 209})[idx])
	                            }, "/li.png");
	                }
	            }
	        }

	        unlockedCount = 0;
	        for (int i = 0; i < Map.unlocked.length; i += 7) {
	            if (Map.unlocked[i]) {
	                unlockedCount++;
	            }
	        }

	        phase = 2;
	        ServerSession.setSoftKeys(ServerSession.continueKey,
	                ServerSession.sentinelNull);
	    }
	}
	public final int awardScore() {
	    score -= streak;

	    int total = (int) (timeLeft / 10) * ((2 << streak) + score);
	    int stage = stageId & ~0x700;
	    boolean getItem = false;
	    boolean scoreSetted = false;

	    if (mode == 256) {
	        if (bestsB[stage] < total) {
	            scoreSetted = true;
	            bestsB[stage] = total;
	        }
	        if (perfectFlag && stage >= 3) {
	            getItem = true;
	        }
	    }

	    if (mode == 768) {
	        if (bestsA[stage] < total) {
	            scoreSetted = true;
	            bestsA[stage] = total;
	        }
	        if (perfectFlag && stage >= 3) {
	            getItem = true;
	        }
	    }

	    if (mode == 512) {
	        if (bestsC[stage] < total) {
	            bestsC[stage] = total;
	            scoreSetted = true;
	        }
	        if (perfectFlag && stage >= 3) {
	            getItem = true;
	        }
	    }

	    if (scoreSetted) {
	        pushQueue(96, new char[][]{
	            ServerSession.dogName
	        }, "/li.png");
	    }

	    if (getItem) {
	        pushQueue(97, new char[][]{ServerSession.dogName}, "/li.png");
	        ((Screen) Map.current).startPlayer(5, 1);

	        if (Map.countItems(0) < Map.slotCounts[0]) {
	            char[][] args = new char[2][];
	            args[0] = ServerSession.dogName;
	            int[] names = {186, 187, 188};
	            int pick = ServerSession.isValidIndex(names.length);
	            args[1] = ServerSession.getString(names[pick]);
	            pushQueue(192, args, "/li.png");
	            int[] dMoney = {-5, -3, -2};
	            int[] dComfort = {5, 20, 15};
	            Map.addItem(0, 512, 1, dMoney[pick], dComfort[pick]);
	            return total;
	        }
	        pushQueue(192,
	                new char[][]{
	                        ServerSession.dogName,
	                        ServerSession.getString(200)
	                }, "/li.png");
	        Map.shopIndex = (Map.shopIndex + 1) % 5;
	    }

	    return total;
	}
	public final void paint(Graphics g) {
	    if (Map.ready) {
	        if (bannerOpen) {
	            drawBanner(g);
	        } else if (Map.viewState == 0 || Map.viewState == 2) {
	            // Fill the area around a view smaller than the screen
	            if (Map.viewWidth < ServerSession.screenWidth
	                    || Map.viewHeight < ServerSession.screenHeight) {
	                switch (Map.tileState(Map.machine.currentSlot)) {
	                    case 0:
	                        g.setColor(16039564);
	                        break;
	                    case 1:
	                        g.setColor(8179340);
	                        break;
	                    case 2:
	                        g.setColor(9725463);
	                        break;
	                    default:
	                        return;
	                }
	                g.setClip(0, 0, ServerSession.screenWidth, ServerSession.screenHeight);
	                if (Map.viewWidth < ServerSession.screenWidth) {
	                    g.fillRect(0, 0, Map.viewX, Map.viewHeight);
	                    g.fillRect(ServerSession.screenWidth - Map.viewX, 0,
	                            Map.viewX, Map.viewHeight);
	                }
	                if (Map.viewHeight < ServerSession.screenHeight) {
	                    g.fillRect(0, Map.viewHeight,
	                            ServerSession.screenWidth,
	                            ServerSession.screenHeight - Map.viewHeight);
	                }
	            }
	            g.setClip(Map.viewX, 0, Map.viewWidth, Map.viewHeight);
	            g.drawImage(backImage, Map.viewX, 0, 20);

	            if (Map.viewState == 2) {
	                int mapCode = Map.machine.currentSlot;
	                for (byte mapNode = Map.firstNode[mapCode];
	                     mapNode != -1;
	                     mapNode = Map.nextNode[mapCode][mapNode]) {
	                    Map.nodes[mapCode][mapNode].render(g);
	                }

	                Map.overlay.drawFrame(g, 0, 0, 0, false);
	                drawScore(g);

	                if (Map.subState == 1) {
	                    Map.drawCursor(g);
	                }
	                if ((Map.subState == 0 || Map.subState == 1)
	                        && !Map.current.dialogVisible) {
	                    drawOverlayHint(g);
	                }

	                Map.current.drawStatus(g);
	                ServerSession.drawScreen(g);
	                return;
	            }

	            // Nodes behind the player first, then the player, then the rest
	            int mapCode = Map.machine.currentSlot;
	            for (byte mapNode = Map.firstNode[mapCode];
	                 mapNode != -1;
	                 mapNode = Map.nextNode[mapCode][mapNode]) {
	                if ((Map.nodes[mapCode][mapNode].sortKey > Map.machine.depth
	                        || (Map.nodes[mapCode][mapNode].flags & 4) != 0)
	                        && (Map.nodes[mapCode][mapNode].flags & 8) == 0) {
	                    Map.nodes[mapCode][mapNode].render(g);
	                }
	            }

	            Map.machine.draw(g);

	            int mapCode2 = Map.machine.currentSlot;
	            for (byte mapNode = Map.firstNode[mapCode2];
	                 mapNode != -1;
	                 mapNode = Map.nextNode[mapCode2][mapNode]) {
	                if ((Map.nodes[mapCode2][mapNode].sortKey <= Map.machine.depth
	                        || (Map.nodes[mapCode2][mapNode].flags & 8) != 0)
	                        && (Map.nodes[mapCode2][mapNode].flags & 4) == 0) {
	                    Map.nodes[mapCode2][mapNode].render(g);
	                }
	            }

	            Map.drawStatusBar(g);

	            if (ServerSession.flags[9]) {
	                g.setClip(0, 0, ServerSession.screenWidth,
	                        ServerSession.screenHeight);
	                Map.machine.drawDebug(g);
	            }

	            if (isPlaying()) {
	                if (Map.machine.mapCode == 103 && phase == 1 && !retryFlag) {
	                    int nums = currentNote % noteCount;
	                    for (int i = 0; i < nums; i++) {
	                        drawNote(g, i);
	                    }
	                    drawNote(g, currentNote + 1);
	                    drawNote(g, currentNote + 2);
	                    drawNote(g, currentNote);

	                    if (beatFlag) {
	                        boolean nearMatch = false;
	                        boolean match = false;
	                        if (mode == 768) {
	                            for (int i = 0; i < noteCount - 1; i++) {
	                                targetNote = i;
	                                if (isMatchRight()) {
	                                    nearMatch = true;
	                                }
	                                if (isMatchLeft()) {
	                                    match = true;
	                                }
	                            }
	                        } else {
	                            nearMatch = isMatchRight();
	                            match = isMatchLeft();
	                        }

	                        if (blinkPhase(500) && match
	                                || nearMatch && !match) {
	                            Map.machine.setTimedMode(33);
	                            Map.drawStatusBar(g);
	                        } else {
	                            Map.machine.setTimedMode(-2);
	                            Map.drawStatusBar(g);
	                        }
	                    }
	                }

	                if (phase >= 1) {
	                    // Remaining time as m:ss:hh in the top right corner
	                    Map.iconFont.draw(g, 34,
	                            ServerSession.screenWidth, 0, 8);

	                    String ch = "";
	                    int x = ServerSession.screenWidth - Map.iconFont.width(34) + 11;

	                    int ms = (int) timeLeft;
	                    int hd = ms * 100 / 1000 % 100;
	                    int secs = ms / 1000;
	                    int min = secs / 60;
	                    int s = secs % 60;

	                    int showMinutes = 1;
	                    if (showMinutes != 0) {
	                        ch += min + ":";
	                    }
	                    if (s < 10) {
	                        ch += "0";
	                    }
	                    ch += s;
	                    if (showMinutes != 0) {
	                        ch += ":";
	                        if (hd < 10) {
	                            ch += "0";
	                        }
	                        ch += hd;
	                    }

	                    if (ch != null) {
	                        int nHWidth = ServerSession.measureChar('0', 2) + 1;
	                        ServerSession.drawTextStyled(
	                                g, ch.toCharArray(), 2,
	                                x, 5, nHWidth, ':');
	                    }
	                }
	            } else {
	                drawOverlay(g);

	                if (Map.subState2 == 2) {
	                    Map.drawCursor(g);
	                }

	                if (!Map.current.dialogVisible) {
	                    drawOverlayHint(g);
	                }

	                if (Map.machine.currentSlot == 4) {
	                    drawScore(g);
	                }
	            }

	            if (messageUntil > nowMillis()) {
	                int x = ServerSession.screenWidth * 19 / 20;
	                int y = ServerSession.screenHeight * 1 / 8 + 0;

	                Map.iconFont.draw(g, 32, x, y, 8);
	                int cx = x - Map.iconFont.width(32) / 2;

	                if (messageId == -2) {
	                    int cy = y + Map.labelFont.lineHeight / 2
	                            + Map.labelFont.measureText(0, Map.textEngine.currentFrame());
	                    Map.textEngine.setScroll(cx, cy);
	                    Map.textEngine.paint(g, 16);
	                } else if (messageId != -1) {
	                    int cy = y + Map.iconFont.lineHeight / 2
	                            + Map.iconFont.measureText(0, messageId);
	                    Map.iconFont.draw(g, messageId, cx, cy, 16);
	                }
	            }

	            Map.current.drawStatus(g);
	            ServerSession.drawScreen(g);

	            if (ServerSession.flags[8]) {
	                char[] line
	                        = new StringBuffer().append("")
	                        .append(Map.machine.frameDelta)
	                        .toString().toCharArray();
	                ServerSession.drawTextLine(g, line, 1,
	                        ServerSession.screenWidth - ServerSession.measureText(line, 1) >> 1,
	                        ServerSession.screenHeight - ServerSession.fonts[1].fontHeight);
	                return;
	            }
	        }
	    }
	}
	public final void drawBackdrop(Graphics g) {
	    g.drawImage(bgImage, 0, 0, 20);
	    if (wheelView != null) {
	        wheelView.draw(g);
	    }
	    ServerSession.pet.draw(g);

	    if (screenState == 4) {
	        int iconW = Map.iconFont.width(0);
	        Map.iconFont.draw(g, 0,
	                iconW,
	                ServerSession.screenHeight * 3 / 4,
	                1);
	        Map.iconFont.draw(g, 1,
	                ServerSession.screenWidth,
	                ServerSession.screenHeight * 3 / 4,
	                8);
	    }

	    if (screenState == 1
	            || screenState == 6
	            || screenState == 10) {
	        // Input text with a blinking cursor
	        String dispText = new String(((Screen) Map.current).inputBuffer);
	        char[] withCursor = (dispText + "_").toCharArray();

	        char[] chs;
	        if (!blinkPhase(500)) {
	            chs = ((Screen) Map.current).inputBuffer;
	        } else {
	            chs = withCursor;
	        }

	        int len = ServerSession.measureText(withCursor, 1);

	        ServerSession.drawTextLine(g, chs, 1,
	                (ServerSession.screenWidth - len) / 2, ServerSession.screenHeight / 2);
	    }
	}
	public final void drawMenuBar(Graphics g) {
	    if (topBanner != null) {
	        int slackWidth = topBanner.getWidth();
	        int slackHeight = topBanner.getHeight();

	        g.setColor(7763574);

	        if (slackWidth
	                < ServerSession.screenWidth) {
	            g.fillRect(slackWidth, 0,
	                    ServerSession.screenWidth - slackWidth,
	                    ServerSession.screenHeight);
	        }

	        if (slackHeight
	                < ServerSession.screenHeight) {
	            g.fillRect(0, slackHeight,
	                    ServerSession.screenWidth,
	                    ServerSession.screenHeight - slackHeight);
	        }

	        g.drawImage(topBanner, 0, scrollOffset, 0);
	    }

	    if (topPanel != null) {
	        topPanel.drawFrame(g, menuIndex,
	                0, scrollOffset, false);
	    }
	    if (bottomPanel != null) {
	        bottomPanel.draw(g);
	    }

	    // Caption text for each menu entry
	    int[] linkCodes = new int[8];
	    linkCodes[0] = 3;
	    linkCodes[1] = 4;
	    linkCodes[2] = 5;
	    linkCodes[3] = 160;
	    linkCodes[4] = 7;
	    linkCodes[5] = 6;
	    linkCodes[6] = 8;
	    linkCodes[7] = 9;
	    if (((Screen) Map.current).hasOperator()) {
	        if (!Screen.getOperatorCode().equals("")) {
	            if (!Screen.getOperatorCode().equals("")
	                    && !Screen.getOperatorCode().equals("")) {
	                linkCodes[3] = 158;
	            } else {
	                linkCodes[3] = 159;
	            }
	        } else {
	            linkCodes[3] = 160;
	        }
	    }
	    char[] title = ServerSession.getString(linkCodes[menuIndex]);

	    int textH = ServerSession.fonts[1].fontHeight + 2;
	    int textY = ServerSession.screenHeight
	            - ServerSession.fonts[1].fontHeight * 3 / 2 - textH;

	    g.setColor(7047014);
	    g.fillRect(0, textY, ServerSession.screenWidth, textH);

	    g.setColor(16573781);
	    g.drawLine(0, textY, ServerSession.screenWidth, textY);
	    g.drawLine(0, textY + textH, ServerSession.screenWidth, textY + textH);
	    ServerSession.drawTextLine(g, title, 1,
	            (ServerSession.screenWidth
	                    - ServerSession.measureText(title, 1)) / 2,
	            textY + 1);

	    // Left and right arrows
	    int ib = Map.iconFont.width(0);
	    Map.iconFont.drawFrame(g, 0, ib, textY + (textH >> 1), false);
	    Map.iconFont.drawFrame(g, 1, ServerSession.screenWidth - ib, textY + (textH >> 1), false);
	}
	private void drawNote(Graphics g, int i) {
	    if (i >= noteCount) {
	        return;
	    }

	    int flags = noteData[i * 4 + 3];
	    if ((flags & 1) != 0) {
	        return;
	    }
	    int x = ServerSession.fixedToInt(noteData[i * 4 + 0]);
	    boolean canSkip = false;
	    int y = noteData[i * 4 + 1];

	    if (mode == 256 && (i & 1) != 0) {
	        x += ServerSession.halfWidth;
	    }

	    if (mode == 256) {
	        if (isMatchLeft() && i == currentNote + 2) {
	            canSkip = true;
	        } else {
	            canSkip = false;
	        }
	    }
	    if (mode == 512) {
	        if (i == targetNote) {
	            canSkip = true;
	        } else {
	            canSkip = false;
	        }
	    }
	    if (mode == 768 && (bonusMask & 2) != 0
	            && nextBonusTime - 2000 < nowMillis()) {
	        if (i == currentNote) {
	            canSkip = true;
	        } else {
	            canSkip = false;
	        }
	    }

	    if (mode == 768) {
	        int speed;
	        if ((i & 1) == 0) {
	            speed = wheelEdgeK;
	        } else {
	            speed = wheelEdgeL;
	        }
	        if (speed == 0) {
	            return;
	        }
	    }

	    // Highlighted notes blink while the round is waiting for input
	    boolean flickerTiming = phase == 1 && !sliding;
	    if (canSkip && flickerTiming && !isBusy() && blinkPhase(250)) {
	        return;
	    }

	    if (i == currentNote && phase == 1 && sliding) {
	        y += offsetX;
	    }

	    int sprite = 0;
	    if ((flags & 8) == 0) {
	        if ((flags & 4) != 0) {
	            sprite = 4;
	        }
	    } else {
	        sprite = 8;
	    }

	    if (mode == 768) {
	        sprite += noteData[i * 4 + 2];
	    }

	    int cx = 0;
	    int cy = ServerSession.fixedToInt(y);
	    if (mode == 256) {
	        cx = ServerSession.screenWidth * 20 / 100
	                - Map.spriteFont.width(sprite) / 2;
	    }

	    cy = ServerSession.screenHeight - cy;

	    Map.spriteFont.draw(g, sprite,
	            x - cx,
	            cy,
	            2);
	}
	private void setupBeats(int[] table, int beatCount, int row, boolean res) {
	    perfectFlag = !res;
	    iconIndex = -1;

	    layoutData = table;
	    noteCount = beatCount;
	    targetRow = row;
	    tutorialMode = res;

	    noteData = null;
	    noteData = new int[noteCount * 4];

	    for (int i = 0; i < noteCount; i++) {
	        int base = i * 4;

	        int x = layoutData[base + 0]
	                * ServerSession.halfWidth / 100;
	        int y = layoutData[base + 1]
	                * ServerSession.screenHeight / 100;

	        noteData[base + 0]
	                = ServerSession.intToFixed(x);
	        noteData[base + 1]
	                = ServerSession.intToFixed(y);
	        if (mode == 256) {
	            noteData[base + 2] = scaleSpeed(layoutData[base + 2], ServerSession.screenWidth);
	        }

	        noteData[base + 3] = layoutData[base + 3];
	    }

	    comboStep = 0;
	    currentNote = 0;
	    sliding = false;
	    ServerSession.setSoftKeys(68, 30);

	    finished = false;

	    flashDeadline = -1;
	    pulseDeadline = -1;
	    missDeadline = -1;
	    hitDeadline = -1;
	    resetDeadline = -1;
	    advanceDeadline = -1;

	    phase = 0;
	    beatResult = 0;

	    if (!retryFlag) {
	        introDeadline = nowMillis() + 2000;
	    } else {
	        introDeadline = nowMillis() + 4000;
	        retryFlag = false;
	    }

	    swapped = false;
	    chainedFlag = false;
	    streak = 0;
	    score = 0;

	    if (mode == 256) {
	        noteData[0] = ServerSession.intToFixed(ServerSession.screenWidth * 20 / 100);
	        noteData[3] |= 8;
	        noteData[7] |= 8;
	    }

	    if (mode == 512) {
	        setSpin(0);

	        currentNote = noteCount - 1;
	        noteData[currentNote * 4 + 3]
	                |= 8;

	        targetNote = findFreeNote(
	                ServerSession.isValidIndex(currentNote - 1));
	        moveWheel();
	    }

	    if (mode == 768) {
	        currentNote = noteCount - 1;
	        noteData[currentNote * 4 + 3]
	                |= 8;

	        int bonusStyle = stageId & ~0x700;
	        wheelEdgeK = 30;
	        wheelEdgeL = 30;

	        switch (bonusStyle) {
	            case 0:
	                bonusMask = 0;
	                wheelEdgeK = 50;
	                wheelEdgeL = 0;
	                bonusPeriod = 5000;
	                break;
	            case 1:
	                bonusMask = 4;
	                wheelEdgeK = 55;
	                wheelEdgeL = 0;
	                bonusPeriod = 5000;
	                break;
	            case 2:
	                wheelEdgeK = 60;
	                wheelEdgeL = 60;
	                bonusMask = 1;
	                bonusPeriod = 5000;
	                break;
	            case 3:
	                bonusMask = 5;
	                wheelEdgeK = 65;
	                wheelEdgeL = 65;
	                bonusPeriod = 5000;
	                break;
	            case 4:
	                wheelEdgeK = 70;
	                wheelEdgeL = 70;
	                bonusMask = 10;
	                bonusPeriod = 5000;
	                break;
	            case 5:
	                wheelEdgeK = 72;
	                wheelEdgeL = 72;
	                bonusMask = 18;
	                bonusPeriod = 5000;
	                break;
	            case 6:
	                wheelEdgeK = 75;
	                wheelEdgeL = 75;
	                bonusMask = 34;
	                bonusPeriod = 5000;
	                break;
	            default:
	                break;
	        }

	        // The last note is the fixed origin note
	        int notesCountP = noteCount - 1;
	        int disSpanY = (Map.spriteFont.height(0) + ServerSession.screenHeight) / (notesCountP / 2);

	        colorA = ServerSession.intToFixed(ServerSession.screenWidth * 20 / 100);
	        colorB = ServerSession.intToFixed(ServerSession.screenWidth * 45 / 100);

	        for (int idx = 0; idx < notesCountP; idx++) {
	            if ((idx & 1) == 0) {
	                noteData[idx * 4 + 0] = colorA;
	            } else {
	                noteData[idx * 4 + 0] = colorB;
	            }
	            noteData[idx * 4 + 1] = ServerSession.intToFixed(disSpanY * idx / 2);
	            noteData[idx * 4 + 2] = ServerSession.isValidIndex(4);
	        }

	        noteData[(noteCount - 1) * 4 + 0]
	                = colorA;
	        noteData[(noteCount - 1) * 4 + 1]
	                = ServerSession.intToFixed(ServerSession.screenHeight * 25 / 100);

	        int hidden = noteCount - 1;
	        for (int i = 0; i < hidden; i++) {
	            noteData[i * 4 + 3] |= 1;
	        }

	        nextBonusTime
	                = nowMillis() + bonusPeriod;
	    }

	    if ((stageId & ~0x700) == 0) {
	        initialBeat = true;
	    }
	}
	public final void setStage(int tes) {
	    int goal = 0;
	    int noteTotal = 0;
	    stageId = tes;
	    mode = tes & 0x700;

	    int[] mapData = tableB;

	    if (mode == 256) {
	        if (tes == 256) {
	            mapData = tableA;
	            noteTotal = 1;
	        }
	        if (tes == 257) {
	            mapData = tableA;
	            noteTotal = 3;
	        }
	        if (tes == 258) {
	            noteTotal = 2;
	        }
	        if (tes == 259) {
	            noteTotal = 4;
	        }
	        if (tes == 260) {
	            noteTotal = 6;
	        }
	        if (tes == 261) {
	            noteTotal = 8;
	        }
	        if (tes == 262) {
	            noteTotal = 10;
	        }
	    } else if (mode != 512) {
	        if (mode == 768) {
	            noteTotal = 8;
	            switch (tes) {
	                case 768:
	                    goal = 1;
	                    break;
	                case 769:
	                    goal = 2;
	                    break;
	                case 770:
	                    goal = 4;
	                    break;
	                case 771:
	                    goal = 4;
	                    break;
	                case 772:
	                    goal = 6;
	                    break;
	                case 773:
	                    goal = 6;
	                    break;
	                case 774:
	                    goal = 6;
	                    break;
	                default:
	                    break;
	            }
	        }
	    } else {
	        goal = (tes & ~0x700) + 1;
	        noteTotal = 7;
	    }

	    if (noteTotal != 0) {
	        if (mode != 256) {
	            noteTotal++;
	        } else {
	            noteTotal += 2;
	        }
	        setupBeats(mapData, noteTotal, goal, false);
	    }
	}
	public final void updateMenu() {
	    String[] bgmFiles = new String[3];
	    bgmFiles[0] = "flashingshopsign";
	    bgmFiles[1] = "notes";
	    bgmFiles[2] = "menuballoon";

	    int[] bgmCodes = {
	            0, 0, 1, 0, 1, 2, 0, 2, 1,
	    };

	    boolean musicNow
	            = bottomPanel.isSoundBusy();

	    if (Map.nextEventTime != 0L) {
	        if (Map.nextEventTime < System.currentTimeMillis()) {
	            Map.nextEventTime = 0L;
	            int idx = bgmCodes[ServerSession.isValidIndex(bgmCodes.length)];
	            if (idx != -1) {
	                bottomPanel.playSound(bgmFiles[idx]);
	            }
	        }
	    } else if (!musicNow) {
	        Map.nextEventTime = System.currentTimeMillis() + 2000
	                + ServerSession.isValidIndex(2000);
	    }

	    if (((Screen) Map.current).isKeyActive(17)) {
	        menuIndex--;
	        // Skip entries that are unavailable on this device
	        if (!((Screen) Map.current).hasOperator() && menuIndex == 3) {
	            menuIndex--;
	        }
	        if (!Screen.hasCatalogUrl() && menuIndex == 5) {
	            menuIndex--;
	        }
	        if (menuIndex < 0) {
	            menuIndex = 7;
	        }
	    }
	    if (((Screen) Map.current).isKeyActive(18)) {
	        menuIndex++;
	        if (!((Screen) Map.current).hasOperator() && menuIndex == 3) {
	            menuIndex++;
	        }
	        if (!Screen.hasCatalogUrl() && menuIndex == 5) {
	            menuIndex++;
	        }
	        if (menuIndex > 7) {
	            menuIndex = 0;
	        }
	    }

	    if (((Screen) Map.current).isKeyActive(21)
	            || ((Screen) Map.current).isKeyActive(5)
	            || ((Screen) Map.current).isKeyActive(14)) {
	        switch (menuIndex) {
	            case 0:
	                Map.viewState = 0;
	                Map.machine.targetSlot = 0;
	                ServerSession.setNextScreen(20);
	                Map.machine.homeArea = 0;
	                Map.machine.spawnArea = 0;
	                Map.machine.lastArea = 0;
	                Map.machine.zone = 0;
	                Map.entryCode = -3;
	                Map.machine.setAnim(62);
	                Map.machine.tick();
	                menuDirty = true;
	                break;
	            case 1: {
	                Map.viewState = 0;
	                Map.machine.targetSlot = 3;
	                ServerSession.setNextScreen(20);
	                Map.machine.homeArea = 3;
	                Map.machine.spawnArea = 3;
	                Map.machine.lastArea = 3;
	                Map.machine.zone = 1;
	                Map.entryCode = -3;
	                Map.machine.setAnim(62);
	                Map.machine.idleUntil = ServerSession.elapsedMs + 60000L;

	                int slot = Map.findSlot(36);
	                if (slot != -1) {
	                    if (!Map.machine.active) {
	                        Map.nodes[3][slot].flags &= ~2;
	                        Map.nodes[3][slot].flags |= 1;
	                    } else {
	                        Map.nodes[3][slot].flags |= 2;
	                        Map.nodes[3][slot].flags &= ~1;
	                    }
	                }
	                int slot2 = Map.findSlot(35);
	                if (slot2 != -1) {
	                    if (Map.machine.active) {
	                        Map.nodes[3][slot2].flags |= 2;
	                        Map.nodes[3][slot2].flags &= ~1;
	                    } else {
	                        Map.nodes[3][slot2].flags &= ~2;
	                        Map.nodes[3][slot2].flags |= 1;
	                    }
	                }

	                Map.machine.tick();
	                menuDirty = true;
	                return;
	            }
	            case 2:
	                Map.viewState = 2;
	                Map.machine.targetSlot = 6;
	                ServerSession.setNextScreen(29);
	                return;
	            case 3:
	                Map.current.setState(3);
	                ((Screen) Map.current).startState = 45;
	                return;
	            case 4:
	                Map.current.setState(3);
	                ((Screen) Map.current).startState = 6;
	                return;
	            case 5:
	                Map.current.setState(3);
	                ((Screen) Map.current).startState = 8;
	                return;
	            case 6:
	                Map.current.setState(3);
	                ((Screen) Map.current).startState = 11;
	                return;
	            case 7:
	                Map.current.setState(3);
	                ((Screen) Map.current).startState = 15;
	                return;
	            default:
	                break;
	        }
	    }
	}
	public final void initMenu() {
	    Map.entryCode = 0;
	    Map.viewState2 = 0;
	    Map.subState2 = 0;
	    Map.machine.hitFlag = 0;
	    Map.machine.initialize();
	    Map.setPosition(Map.machine.startX, Map.machine.startY);
	    Map.resetView();

	    messageId = -1;
	    this.messageUntil = 0L;
	    Map.machine.counterA = 0L;

	    Map.machine.posX = 32768;
	    Map.machine.depth = 20480;

	    Map.machine.drawAngle = 32;
	    Map.machine.drawAngleTarget
	            = Map.machine.drawAngle;

	    Map.machine.setFlag(5, false);
	    Map.machine.setFlag(6, false);

	    Map.machine.direction = 1;
	    Map.machine.bonusCount = 0;
	    Map.machine.setStatus(3);
	    Map.machine.setOption(2, 1);

	    menuIndex = 0;
	    if (Map.timeOfDay != 1) {
	        topBanner
	                = ServerSession.loadImage("");
	    } else {
	        topBanner = Map.loadImageSet("", "");
	    }

	    // Scroll the banner up when it is taller than the screen
	    if (topBanner.getHeight()
	            > ServerSession.screenHeight) {
	        scrollOffset = ServerSession.screenHeight - topBanner.getHeight();
	    }
	    topPanel = new Map(Map.current, false);
	    topPanel.addEntry("", "", "");

	    bottomPanel = new Map(topPanel, Map.current);
	    bottomPanel.setScroll(0, scrollOffset);

	    Map.nextEventTime = 0L;
	}
	public final void updateActors() {
	    ActionStateMachine model = ServerSession.pet;
	    model.mapX = Map.tileX(model.posX >> 8,
	            model.depth >> 8);
	    model.mapY = Map.tileY(model.posX >> 8,
	            model.altitude, model.depth >> 8);

	    model.scaleFactor
	            = Map.tileZ(model.elevation, model.depth >> 8);
	    model.scaleFactor = model.scaleFactor * 320 >> 8;

	    if (ServerSession.pet.step() == 1) {
	        randomizeWheel();
	    }
	    ServerSession.pet.updateSkeleton(model.mapX, model.mapY,
	            model.depth,
	            14,
	            model.frame,
	            model.scaleFactor);

	    if (wheelView != null) {
	        wheelView.mapX = Map.tileX(wheelView.posX >> 8,
	                wheelView.depth >> 8);
	        wheelView.mapY = Map.tileY(wheelView.posX >> 8,
	                wheelView.altitude, wheelView.depth >> 8);

	        wheelView.scaleFactor
	                = Map.tileZ(wheelView.elevation, wheelView.depth >> 8);
	        wheelView.scaleFactor = wheelView.scaleFactor * 384 >> 8;

	        if (wheelView.step() == 1) {
	            int[] idleSkills = {};
	            int action = ServerSession.isValidIndex(idleSkills.length);
	            wheelView.setAnim(idleSkills[action]);
	        }
	        wheelView.updateSkeleton(wheelView.mapX, wheelView.mapY,
	                wheelView.depth,
	                227,
	                wheelView.frame,
	                wheelView.scaleFactor);
	    }
	}
	public final void chooseMarker() {
	    int notePos;
	    if (mode == 256) {
	        int step = this.comboStep;
	        if (stageId > 257) {
	            switch (step) {
	                case 0:
	                    notePos = 17;
	                    break;
	                case 1:
	                    notePos = 109;
	                    break;
	                case 2:
	                    notePos = 110;
	                    break;
	                case 3:
	                    notePos = 111;
	                    break;
	                case 4:
	                    notePos = 115;
	                    break;
	                case 5:
	                    notePos = 115;
	                    break;
	                case 6:
	                    notePos = 115;
	                    break;
	                case 7:
	                    notePos = 124;
	                    break;
	                case 8:
	                    notePos = 115;
	                    break;
	                default:
	                    notePos = 123;
	                    break;
	            }
	        } else {
	            switch (step) {
	                case 0:
	                    notePos = 17;
	                    break;
	                default:
	                    notePos = 109;
	                    break;
	            }
	        }
	    } else if (mode != 512) {
	        if (mode == 768) {
	            notePos = 153;
	        } else {
	            notePos = 17;
	        }
	    } else {
	        notePos = 99;
	    }

	    Map.machine.setAnim(notePos);
	}
	private int getNoteSprite() {
	    if (mode != 256) {
	        if (mode == 512) {
	            return 142;
	        }
	        return 154;
	    }
	    switch (comboStep) {
	        case 0:
	            return 122;
	        case 1:
	            return 112;
	        case 2:
	            if (stageId != 257) {
	                return 113;
	            }
	            return 86;
	        case 3:
	            return 114;
	        case 4:
	        case 5:
	        case 6:
	            return 125;
	        case 7:
	            return 126;
	        case 8:
	            return 127;
	        default:
	            return 128;
	    }
	}
	private boolean isMatchLeft() {
	    if (mode != 256) {
	        if (mode == 512) {
	            return pairClose(targetNote, currentNote, 14);
	        }
	        if (mode == 768) {
	            int ky = currentNote * 4 + 2;
	            int ty = targetNote * 4 + 2;
	            if (noteData[ky] == noteData[ty]
	                    && notesAligned(currentNote, targetNote, 10, 1)
	                    && notesAligned(currentNote, targetNote, 10, 0)) {
	                return true;
	            }
	        }
	        return false;
	    }
	    return notesAligned(currentNote + 2, currentNote, 6, 0);
	}
	private boolean isMatchRight() {
	    if (mode == 256) {
	        return notesAligned(currentNote + 2, currentNote, 12, 0);
	    }
	    if (mode == 512) {
	        return pairClose(targetNote, currentNote, 21);
	    }
	    if (mode == 768) {
	        int ky = currentNote * 4 + 2;
	        int ty = targetNote * 4 + 2;
	        if (noteData[ky] == noteData[ty]
	                && notesAligned(currentNote, targetNote, 12, 1)
	                && notesAligned(currentNote, targetNote, 12, 0)) {
	            return true;
	        }
	    }
	    return false;
	}
	private boolean isHitSucceeded() {
	    if (mode != 256) {
	        if (mode == 512) {
	            return pairClose(this.targetNote, this.currentNote, 7);
	        }
	        if (mode == 768) {
	            int noteA = this.currentNote;
	            int noteB = this.targetNote;
	            if (noteData[noteA * 4 + 2] == noteData[noteB * 4 + 2]) {
	                return notesAligned(noteA, noteB, 3, 1) & notesAligned(noteA, noteB, 3, 0);
	            }
	        }
	        return false;
	    }
	    return notesAligned(this.currentNote + 2, this.currentNote, 3, 0);
	}
	// Advances a wheel angle and wraps it into 0..256 (fixed point)
	private int nextIndexWrap(int angle, int velocity) {
	    int max = ServerSession.intToFixed(256);
	    int y = angle + scaleTime(
	            ServerSession.intToFixed(velocity));

	    if (y >= 0) {
	        if (y <= max) {
	            return y;
	        }
	        return y - max;
	    }
	    return y + max;
	}
	public final void loadStage(boolean res) {
	    bgImage = ServerSession.loadImage("/sS.png");
	    wheelView = null;
	    System.gc();

	    if (!res) {
	        wheelView = new ActionStateMachine();
	        wheelView.initCaches();
	        wheelView.setDriveMode(0, true);
	    }
	    ServerSession.pet.setDriveMode(0, false);
	    randomizeWheel();
	    updateActors();

	    panelImage = ServerSession.loadImage("/li.png");

	    screenState = 0;
	    advanceDialog(0);
	}
	public final int showMessage(int txt) {
	    if (txt != -1) {
	        if (txt == -2) {
	            Map.textEngine.startAnim("clap");
	        }
	        messageId = txt;
	        messageUntil = nowMillis() + 3000;
	    }
	    return 3000;
	}
	private void setSpin(int ll) {
	    switch (ll) {
	        case 0:
	            spinA = 0;
	            spinB = 28;
	            return;
	        case 1:
	            spinA = 0;
	            spinB = -35;
	            return;
	        case 2:
	            spinA = -21;
	            spinB = 21;
	            return;
	        case 3:
	            spinA = 28;
	            spinB = -28;
	            return;
	        case 4:
	            spinA = -28;
	            spinB = 35;
	            return;
	        case 5:
	            spinA = 35;
	            spinB = -35;
	            return;
	        default:
	            spinA = -42;
	            spinB = 49;
	            return;
	    }
	}
	private void bumpColor(int note) {
	    int idx = note * 4 + 2;
	    noteData[idx]++;
	    noteData[idx] %= 4;
	}
	public static void randomizeWheel() {
	    int[] acts = {};
	    int act = ServerSession.isValidIndex(acts.length);
	    ServerSession.pet.setAnim(acts[act]);
	}
	public RhythmScene() {
	    this(false);
	}
	public final void releaseViews() {
	    topBanner = null;
	    bottomPanel = null;
	    topPanel = null;
	    System.gc();
	}
	public final void showGameOver() {
	    finished = true;
	    ServerSession.setSoftKeys(62, 30);
	    phase = 3;
	}
	public static void initEngine() {
	    Map.reset();
	    Map.clear();
	    Map.ready = true;
	}
	public static void resetEngine() {
	    Map.resetAll();
	    Map.resetSound();
	    Map.setRegion(1024, 0);
	}
	// Scales a per-mille value of size into fixed point
	private static int scaleSpeed(int value, int size) {
	    return ServerSession.divFixed(ServerSession.mulFixed(ServerSession.intToFixed(value), size), 100);
	}
	// Converts a per-second fixed-point speed into the distance of this frame
	private static int scaleTime(int speed) {
	    return ServerSession.divFixed(ServerSession.mulFixed(speed, Map.current.getElapsed()), 1000);
	}
	private void swapNoteColor() {
	    if (noteData[currentNote * 4 + 0] != colorA) {
	        noteData[currentNote * 4 + 0] = colorA;
	        return;
	    }
	    noteData[currentNote * 4 + 0] = colorB;
	}
	private int findFreeNote(int start) {
	    for (int i = start; i < start + currentNote; i++) {
	        int idx = i % currentNote;
	        if ((noteData[idx * 4 + 3] & 0xc) == 0) {
	            return idx;
	        }
	    }
	    return -1;
	}
	private int countHit() {
	    int count = 0;
	    for (int i = 0; i < currentNote; i++) {
	        if ((noteData[i * 4 + 3] & 0xc) != 0) {
	            count++;
	        }
	    }
	    return count;
	}
	private int nextIndex(int idx) {
	    int count = idx;
	    do {
	        count++;
	    } while (count < noteCount
	            && (noteData[count * 4 + 3] & 1) != 0);

	    return count;
	}
	private boolean isNoteFree(int idx) {
	    if ((noteData[idx * 4 + 3] & 1) != 0) {
	        return false;
	    }
	    return true;
	}
	// Whether the wheel angles of two notes are closer than limit
	private boolean pairClose(int a, int b, int limit) {
	    int aBeat = noteData[a * 4 + 2];
	    int bBeat = noteData[b * 4 + 2];

	    int interval = Math.abs(aBeat - bBeat);
	    if (interval > 128) {
	        if (aBeat < bBeat) {
	            aBeat += 256;
	        } else {
	            bBeat += 256;
	        }

	        int free = Math.abs(aBeat - bBeat);
	        if (free < interval) {
	            interval = free;
	        }
	    }

	    if (interval >= limit) {
	        return false;
	    }
	    return true;
	}
	/**
	 * Whether two visible notes lie within {@code span} percent of the
	 * screen width of each other on the given axis (0 is x, 1 is y).
	 */
	private boolean notesAligned(int a, int b, int span, int axis) {
	    if (isNoteFree(a) && isNoteFree(b)
	            && Math.abs(ServerSession.fixedToInt(noteData[a * 4 + axis])
	            - ServerSession.fixedToInt(noteData[b * 4 + axis]))
	            < span * ServerSession.screenWidth / 100) {
	        return true;
	    }
	    return false;
	}
	public RhythmScene(ActionStateMachine machine) {
	    this();
	    dayCalendar = Calendar.getInstance();
	    savedCalendar = Calendar.getInstance();
	    startDate = new Date();
	    endDate = new Date();
	    Map.machine = machine;
	}
	public RhythmScene(boolean ddt) {
	    phase = 4;
	    messageId = -1;
	}
	// Places the notes on a circle around the screen centre
	public final void moveWheel() {
	    wheelAngleA = nextIndexWrap(wheelAngleA, spinA);
	    this.wheelAngleB = nextIndexWrap(this.wheelAngleB, spinB);
	    int size;
	    if (ServerSession.screenWidth >= ServerSession.screenHeight) {
	        size = ServerSession.screenHeight;
	    } else {
	        size = ServerSession.screenWidth;
	    }
	    int radius = size / 2 - size / 15 * 2;
	    int centerX = ServerSession.screenWidth / 2;
	    int last = noteCount - 1;
	    int centerY = size / 2;
	    for (int i = 0; i < noteCount; i++) {
	        int base;
	        if (i == currentNote) {
	            base = this.wheelAngleB;
	        } else {
	            base = wheelAngleA;
	        }
	        int angle = 256 * i / last + ServerSession.fixedToInt(base);
	        if (angle <= 256) {
	            if (angle < 0) {
	                angle += 256;
	            }
	        } else {
	            angle -= 256;
	        }
	        noteData[i * 4 + 2] = angle;
	        int x = centerX + (radius * ServerSession.cosine(angle) >> 16);
	        int y = centerY + (radius * ServerSession.sine(angle) >> 16);
	        noteData[i * 4 + 0] = ServerSession.intToFixed(x);
	        noteData[i * 4 + 1] = ServerSession.intToFixed(y);
	    }
	    // Reverse the spin every five seconds at this step
	    if (comboStep == 6) {
	        if (flashDeadline == -1) {
	            flashDeadline = nowMillis() + 5000;
	        } else if (flashDeadline < nowMillis()) {
	            spinA = -spinA;
	            flashDeadline = nowMillis() + 5000;
	            return;
	        }
	    }
	}
	private void bounceNote(int note) {
	    if (note >= noteCount) {
	        return;
	    }

	    int minX = ServerSession.intToFixed(
	            ServerSession.screenWidth * 5 / 100);
	    int maxX = ServerSession.intToFixed(
	            ServerSession.screenWidth * 20 / 100);

	    if ((note & 1) == 0) {
	        int temp = minX;
	        minX = maxX;
	        maxX = temp;
	    }

	    boolean moving = (noteData[note * 4 + 3]
	            & 2) != 0;

	    if (!(moving && note != currentNote)) {
	        if (note != currentNote
	                || sliding || phase != 1) {
	            return;
	        }
	    }

	    int ncnx = scaleTime(noteData[note * 4 + 2]) + noteData[note * 4 + 0];

	    // Reflect at the edges and reverse the speed
	    if (ncnx < minX) {
	        ncnx = -(ncnx - minX)
	                + minX;
	        noteData[note * 4 + 2]
	                = -noteData[note * 4 + 2];
	    } else if (ncnx > ServerSession.intToFixed(ServerSession.halfWidth) - maxX) {
	        ncnx = ServerSession.intToFixed(ServerSession.screenWidth) - maxX * 2 - ncnx;
	        noteData[note * 4
	                + 2] = -noteData[note * 4 + 2];
	    }

	    noteData[note * 4 + 0] = ncnx;
	}
	public final int count() {
	    if (mode == 256 && comboStep >= 3) {
	        return getNoteSprite();
	    }
	    return 87;
	}
	public static boolean blinkPhase(int period) {
	    if (System.currentTimeMillis() % period < period / 2) {
	        return true;
	    }
	    return false;
	}
	public final boolean isPlaying() {
	    if (phase != 4) {
	        return true;
	    }
	    return false;
	}
	public static void populateShop() {
	    for (int i = 0; i < queuedCodes.length; i++) {
	        queuedCodes[i] = -1;
	        queuedTexts[i] = null;
	        queuedImages[i] = null;
	    }

	    queueTail = 0;
	    queueHead = 0;
	    ServerSession.hasIntro = false;
	    dialogOpen = false;
	}
	private static void popQueue() {
	    queuedCodes[queueHead] = -1;
	    queuedTexts[queueHead] = null;
	    queuedImages[queueHead] = null;

	    queueHead++;
	    if (queueHead == queuedCodes.length) {
	        queueHead = 0;
	    }
	}
	public static void pushQueue(int cmd, char[][] param, String img) {
	    queuedCodes[queueTail] = cmd;
	    queuedTexts[queueTail] = param;
	    queuedImages[queueTail] = img;

	    queueTail++;
	    if (queueTail == queuedCodes.length) {
	        queueTail = 0;
	    }
	}
	private boolean isBusy() {
	    if (mode != 256) {
	        if ((hitDeadline != -1 && hitDeadline > nowMillis())
	                || (missDeadline != -1 && missDeadline > nowMillis())
	                || beatResult == 3) {
	            return true;
	        }
	    }

	    if (resetDeadline != -1 && resetDeadline > nowMillis()) {
	        return true;
	    } else if (advanceDeadline != -1 && advanceDeadline > nowMillis()) {
	        return true;
	    }
	    if (introDeadline != -1 && introDeadline > nowMillis()) {
	        return true;
	    }
	    if (pulseDeadline != -1 && pulseDeadline > nowMillis()) {
	        return true;
	    }

	    return false;
	}
	public static final void stockAllShops() {
	    Map.clearSlot(7);
	    if (Map.findStock(1, 21) == -1) {
	        Map.addItem(7, 513, 7, 21, 10);
	    }
	    if (Map.findStock(1, 22) == -1) {
	        Map.addItem(7, 513, 7, 22, 20);
	    }
	    if (Map.findStock(1, 23) == -1) {
	        Map.addItem(7, 513, 7, 23, 15);
	    }
	    if (Map.findStock(1, 24) == -1) {
	        Map.addItem(7, 513, 7, 24, 12);
	    }

	    Map.clearSlot(6);
	    Map.addItem(6, 512, 1, -1, 12);
	    Map.addItem(6, 512, 1, -2, 15);
	    Map.addItem(6, 512, 1, -3, 20);
	    Map.addItem(6, 512, 1, -4, 7);
	    Map.addItem(6, 512, 1, -5, 5);
	    Map.addItem(6, 512, 1, -6, 10);
	    Map.addItem(6, 512, 1, -7, 9);
	    Map.addItem(6, 512, 1, -8, 9);
	    Map.addItem(6, 512, 1, -9, 5);
	    Map.addItem(6, 512, 1, -10, 15);
	    Map.addItem(6, 512, 1, -11, 8);
	    Map.addItem(6, 512, 2, -12, 8);
	    Map.addItem(6, 512, 2, -13, 10);
	    Map.addItem(6, 512, 2, -14, 9);
	    Map.addItem(6, 512, 1, -15, 6);
	    Map.addItem(6, 512, 1, -16, 5);
	    Map.addItem(6, 512, 1, -17, 5);

	    Map.clearSlot(8);
	    Map.addItem(8, 515, 7, 0, 15);
	    Map.addItem(8, 515, 7, 1, 20);
	    Map.addItem(8, 515, 7, 2, 8);
	    Map.addItem(8, 515, 7, 3, 12);
	    Map.addItem(8, 515, 7, 4, 2);
	    Map.addItem(8, 515, 7, 5, 45);
	    Map.addItem(8, 515, 7, 7, 70);
	    Map.addItem(8, 515, 7, 8, 60);
	    Map.addItem(8, 515, 7, 9, 20);
	    Map.addItem(8, 1280, 7, 16, 10);
	    Map.addItem(8, 516, 7, 10, 15);
	    Map.addItem(8, 516, 7, 11, 5);
	    Map.addItem(8, 516, 7, 12, 20);
	    Map.addItem(8, 515, 7, 55, 1);
	    if (Map.findStock(2, 54) == -1) {
	        Map.addItem(8, 515, 7, 54, 25);
	    }
	    if (Map.findStock(2, 56) == -1) {
	        Map.addItem(8, 515, 7, 56, 35);
	    }
	    Map.addItem(8, 515, 7, 57, 10);
	}
	// Restocks the shops with the base goods plus at most one random extra
	public static void populateShopRandom() {
	    int[] extras = new int[6];
	    extras[0] = -15;
	    extras[1] = -16;
	    extras[2] = -17;
	    extras[3] = 54;
	    extras[4] = 56;
	    extras[5] = 57;
	    int pick = -1;
	    if (ServerSession.isValidIndex(3) == 0) {
	        pick = ServerSession.isValidIndex(extras.length);
	    }

	    Map.clearSlot(7);
	    if (Map.findStock(1, 21) == -1) {
	        Map.addItem(7, 513, 7, 21, 10);
	    }
	    if (Map.findStock(1, 22) == -1) {
	        Map.addItem(7, 513, 7, 22, 20);
	    }
	    if (Map.findStock(1, 23) == -1) {
	        Map.addItem(7, 513, 7, 23, 15);
	    }
	    if (Map.findStock(1, 24) == -1) {
	        Map.addItem(7, 513, 7, 24, 12);
	    }

	    Map.clearSlot(6);
	    Map.addItem(6, 512, 1, -1, 12);
	    Map.addItem(6, 512, 1, -2, 15);
	    Map.addItem(6, 512, 1, -3, 20);
	    Map.addItem(6, 512, 1, -4, 7);
	    Map.addItem(6, 512, 1, -5, 5);
	    Map.addItem(6, 512, 1, -6, 10);
	    Map.addItem(6, 512, 1, -7, 9);
	    Map.addItem(6, 512, 1, -8, 9);
	    Map.addItem(6, 512, 1, -9, 5);
	    Map.addItem(6, 512, 1, -10, 15);
	    Map.addItem(6, 512, 1, -11, 8);
	    Map.addItem(6, 512, 2, -12, 8);
	    Map.addItem(6, 512, 2, -13, 10);
	    Map.addItem(6, 512, 2, -14, 9);
	    if (pick != -1) {
	        if (extras[pick] != -15) {
	            if (extras[pick] != -16) {
	                if (extras[pick] == -17) {
	                    Map.addItem(6, 512, 1, -17, 5);
	                }
	            } else {
	                Map.addItem(6, 512, 1, -16, 5);
	            }
	        } else {
	            Map.addItem(6, 512, 1, -15, 6);
	        }
	    }

	    Map.clearSlot(8);
	    Map.addItem(8, 515, 7, 0, 15);
	    Map.addItem(8, 515, 7, 1, 20);
	    Map.addItem(8, 515, 7, 2, 8);
	    Map.addItem(8, 515, 7, 3, 12);
	    Map.addItem(8, 515, 7, 4, 2);
	    Map.addItem(8, 515, 7, 5, 45);
	    Map.addItem(8, 515, 7, 7, 70);
	    Map.addItem(8, 515, 7, 8, 60);
	    Map.addItem(8, 515, 7, 9, 20);
	    Map.addItem(8, 1280, 7, 16, 10);
	    Map.addItem(8, 516, 7, 10, 15);
	    Map.addItem(8, 516, 7, 11, 5);
	    Map.addItem(8, 516, 7, 12, 20);
	    Map.addItem(8, 515, 7, 55, 1);
	    if (pick != -1) {
	        if (extras[pick] == 54 && Map.findStock(2, 54) == -1) {
	            Map.addItem(8, 515, 7, 54, 25);
	            return;
	        }
	        if (extras[pick] == 56 && Map.findStock(2, 56) == -1) {
	            Map.addItem(8, 515, 7, 56, 35);
	            return;
	        }
	        if (extras[pick] == 57) {
	            Map.addItem(8, 515, 7, 57, 10);
	        }
	    }
	}
	public final void showResultDialog() {
	    int state = this.screenState;
	    boolean nameAlter = false;
	    if (state == 1
	            || state == 6
	            || state == 10) {
	        nameAlter = true;
	    }

	    boolean canPopStack = false;
	    if (state != 0 && state != 8
	            && state != 9) {
	        canPopStack = true;
	    }

	    if (nameAlter) {
	        if (((Screen) Map.current).inputBuffer.length == 0) {
	            ServerSession.setSoftKeys(ServerSession.continueKey, 13);
	            return;
	        }
	        ServerSession.setSoftKeys(12, 170);
	        return;
	    }
	    if (!canPopStack) {
	        ServerSession.setSoftKeys(12, -1);
	        return;
	    }
	    ServerSession.setSoftKeys(12, 13);
	}
	private static void showDialogNow(int textId, char[][] msg, String image) {
	    int w = ServerSession.screenWidth - 10;
	    int h = ServerSession.screenHeight >> 1;

	    char[] textMessage = ServerSession.getString(textId);
	    Image imgImage = ServerSession.loadImage(image);

	    if (imgImage != null) {
	        h = imgImage.getHeight() + 10;
	    }

	    Map.current.showText(textMessage, msg, 5, 5, w, h, imgImage, 16);

	    dialogOpen = true;
	}
	private void advanceDialog(int step) {
	    int wrapWidth = ServerSession.screenWidth - 10;
	    int[] prompts = new int[12];
	    prompts[0] = 123;
	    prompts[1] = 196;
	    prompts[2] = 124;
	    prompts[3] = 197;
	    prompts[4] = 198;
	    prompts[5] = 125;
	    prompts[6] = 199;
	    prompts[7] = 126;
	    prompts[8] = 127;
	    prompts[9] = 218;
	    prompts[10] = 219;
	    prompts[11] = 221;

	    screenState += step;

	    // Skip the name entry when a name is already known
	    if (((Screen) Map.current).getDisplayText(true).length > 0
	            && screenState == 1) {
	        screenState += step;
	        ServerSession.playerName
	                = ((Screen) Map.current).getDisplayText(true);
	    }

	    if (prompts[screenState] != -1) {
	        char[][] t = {
	            ServerSession.playerName, ServerSession.dogName,
	        };
	        Map.current.showText(ServerSession.getString(prompts[screenState]), t,
	                5, 5, wrapWidth, ServerSession.screenHeight / 2 + 0, panelImage, 16);
	    } else {
	        Map.current.clearSelection();
	    }

	    ((Screen) Map.current).inputBuffer
	            = new char[0];

	    showResultDialog();
	}
	public final void refreshDate(boolean add) {
	    startDate.setTime(ServerSession.gameClock);
	    endDate.setTime(ServerSession.lastClock);
	    dayCalendar.setTime(startDate);
	    savedCalendar.setTime(endDate);

	    // A new day restocks the shops
	    if (dayCalendar.get(Calendar.DATE)
	            != savedCalendar.get(Calendar.DATE)
	            || dayCalendar.get(Calendar.MONTH)
	            != savedCalendar.get(Calendar.MONTH)
	            || dayCalendar.get(Calendar.YEAR)
	            != savedCalendar.get(Calendar.YEAR)) {
	        populateShopRandom();
	        if (add) {
	            ServerSession.energy += 40;
	        }
	    }

	    Map.dateText = ServerSession.daysSince();

	    int month = dayCalendar.get(Calendar.MONTH);
	    Map.hour = dayCalendar.get(Calendar.HOUR_OF_DAY);

	    // Daytime is longer from April to September
	    Map.timeOfDay = 1;
	    if (month >= 3 && month <= 8) {
	        if (Map.hour > 5 && Map.hour < 22) {
	            Map.timeOfDay = 0;
	            return;
	        }
	    } else if (Map.hour > 6 && Map.hour < 18) {
	        Map.timeOfDay = 0;
	    }
	}
	private static void drawScore(Graphics g) {
	    char[][] args = {Integer.toString(ServerSession.energy).toCharArray()};
	    char[] line = Screen.wrapText(ServerSession.fonts[1], ServerSession.getString(207),
	            ServerSession.screenWidth, args)[0];
	    int w = ServerSession.measureText(line, 1);
	    int h = ServerSession.fonts[1].fontHeight;
	    int x = (ServerSession.screenWidth - w - 1) / 2;
	    g.setColor(13226705);
	    g.fillRect(x - 1, 0, w + 2, h + 2);
	    g.setColor(8165520);
	    g.fillRect(x, 1, w, h);
	    ServerSession.drawTextLine(g, line, 1, x, 1);
	}
	// Reads a length-prefixed int table; chars above 127 encode negative values
	public static int[] decodeTable(int baseCodePoint, String escaped) {
	    int len = escaped.charAt(baseCodePoint++);
	    int[] rules = new int[len];
	    int c;
	    for (int i = 0; i < len; i++) {
	        c = escaped.charAt(baseCodePoint++);
	        if (c > 127) {
	            c = 127 - c;
	        }
	        rules[i] = c;
	    }
	    return rules;
	}
}
