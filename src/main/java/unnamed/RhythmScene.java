package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RhythmScene extends BitmapFont
{
	// Placeholder note layouts, 4 ints a note (x and y in %, speed, flags). Zeros leave the notes of
	// the first stages unreachable: the code needs a target x in the range the dog sweeps (50),
	// a speed that is not 0 and free notes (flags 0); the y steps give the jump its height.
	private final int[] tableA = {0, 0, 10, 0, 50, 0, 10, 0, 50, 20, 10, 0, 50, 20, 10, 0, 50, 40, 10, 0};
	private final int[] tableB = new int[56];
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
	private boolean finished;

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
	public BitmapFont topPanel;
	public BitmapFont bottomPanel;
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
	    boolean firePressed = ((GameScreen) BitmapFont.canvas).isKeyPressed(21);
	    boolean backPressed = ((GameScreen) BitmapFont.canvas).isKeyPressed(22);
	    boolean needsUpdate = true;
	    if (firePressed) {
	        if (BitmapFont.canvas.dialogVisible && !BitmapFont.canvas.isDialogComplete()) {
	            BitmapFont.canvas.confirmStep();
	            showResultDialog();
	        } else if (screenState == 8 || screenState == 11) {
	            RhythmScene session = PetScreen.playState;
	            ActionStateMachine sessionView = session.wheelView;
	            BitmapFont.canvas.lastCommand = 0;
	            PetScreen.setActive(false);
	            resetEngine();
	            populateShopRandom();
	            session.deadline = nowMillis() + 60000L;
	            session.tipIndex = -1;
	            session.dialogShown = false;
	            BitmapFont.canvas.clearSelection();
	            panelImage = null;
	            bgImage = null;
	            wheelView = null;
	            PetScreen.pet.setup();
	            PetScreen.score = 0;
	            System.gc();
	            needsUpdate = false;
	            ((GameScreen) BitmapFont.canvas).inputBuffer = new char[0];
	            PetScreen.setNextScreen(28);
	        } else {
	            if (isTextBox) {
	                boolean nonBlankText = false;
	                if (((GameScreen) BitmapFont.canvas).inputBuffer.length != 0) {
	                    if (screenState == 1) {
	                        PetScreen.playerName = ((GameScreen) BitmapFont.canvas).inputBuffer;
	                    }
	                    if (screenState == 6
	                            || screenState == 10) {
	                        PetScreen.dogName = ((GameScreen) BitmapFont.canvas).inputBuffer;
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
	            if (((GameScreen) BitmapFont.canvas).deleteInputChar()) {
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
	    ActionStateMachine model = PetScreen.pet;
	    PetScreen.updateClock(false);

	    if (screenState == 1 || screenState == 6
	            || screenState == 10) {
	        ((GameScreen) BitmapFont.canvas).handleTextInput(BitmapFont.canvas.getElapsed());
	    }

	    if (screenState == 4) {
	        if (((GameScreen) BitmapFont.canvas).isKeyPressed(17)
	                || ((GameScreen) BitmapFont.canvas).isKeyPressed(4)) {
	            model.lookIndex--;
	            if (model.lookIndex < 0) {
	                model.lookIndex += 6;
	            }
	            wheelView.applyLook(model.lookIndex, false);
	            model.applyLook(model.lookIndex, model.aActive);
	            randomizeWheel();
	        }
	        if (((GameScreen) BitmapFont.canvas).isKeyPressed(18)
	                || ((GameScreen) BitmapFont.canvas).isKeyPressed(6)) {
	            model.lookIndex++;
	            if (model.lookIndex >= 6) {
	                model.lookIndex -= 6;
	            }
	            wheelView.applyLook(model.lookIndex, false);
	            model.applyLook(model.lookIndex, model.aActive);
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
	    PetScreen.updateClock(PetScreen.hasIntro);

	    if (!dialogOpen) {
	        if (queueHead != queueTail) {
	            // Show the next queued prompt
	            PetScreen.hasIntro = true;
	            savedCodeA = PetScreen.lastSelA;
	            savedCodeB = PetScreen.lastSelB;

	            showDialogNow(queuedCodes[queueHead],
	                    queuedTexts[queueHead],
	                    queuedImages[queueHead]);
	            popQueue();

	            if (!BitmapFont.canvas.isDialogComplete()) {
	                PetScreen.setSoftKeys(166,
	                        PetScreen.sentinelNull);
	                return;
	            }
	            PetScreen.setSoftKeys(12,
	                    PetScreen.sentinelNull);
	            return;
	        }
	        if (dialogPending) {
	            if (!tutorialShown && BitmapFont.running) {
	                pushQueue(135, new char[][]{
	                    PetScreen.dogName
	                }, "/li.png");
	                ((GameScreen) BitmapFont.canvas).startPlayer(5, 1);
	                tutorialShown = true;
	            }

	            if (BitmapFont.game.lastLevel2 == 0) {
	                if (BitmapFont.canvas.lastCommand != 1) {
	                    if (BitmapFont.canvas.lastCommand != 1) {
	                        if (menuDirty) {
	                            boolean trappedItem = false;
	                            for (int i = 3; i <= 5; i++) {
	                                for (int idx = BitmapFont.findIndex(49, i);
	                                     idx != -1; idx = BitmapFont.findIndex(49, i)) {
	                                    trappedItem = true;
	                                    BitmapFont.removeNode(idx, i);
	                                }
	                            }
	                            if (trappedItem) {
	                                pushQueue(130, null, "/pi.png");
	                                ((GameScreen) BitmapFont.canvas).startPlayer(4, 1);

	                                if (PetScreen.energy <= 0) {
	                                    int bagCount = BitmapFont.countUsed(2);
	                                    int bottleCount = BitmapFont.countUsed(4);
	                                    if (bagCount != 0 || bottleCount != 0) {
	                                        int slot;
	                                        if (bagCount != 0) {
	                                            slot = 2;
	                                        } else {
	                                            slot = 4;
	                                        }
	                                        for (int i = 0; i < BitmapFont.capacities[slot]; i++) {
	                                            if (BitmapFont.cellData[slot][i * 4 + 0] != -1) {
	                                                BitmapFont.clearSlot(slot, i);
	                                                break;
	                                            }
	                                        }
	                                        pushQueue(132, null, "/pi.png");
	                                    } else {
	                                        pushQueue(133, null, "/pi.png");
	                                    }
	                                } else {
	                                    int recover;
	                                    if (PetScreen.energy < 30) {
	                                        recover = PetScreen.energy;
	                                    } else {
	                                        recover = 30;
	                                    }
	                                    PetScreen.energy -= recover;
	                                    pushQueue(131,
	                                            new char[][]{
	                                                    Integer.toString(recover).toCharArray()
	                                            }, "/pi.png");
	                                }
	                            }
	                        }
	                    } else {
	                        BitmapFont.canvas.lastCommand = 0;
	                        pushQueue(122, new char[][]{
	                            PetScreen.dogName
	                        }, "/ni.png");
	                    }
	                } else {
	                    BitmapFont.canvas.lastCommand = 0;
	                    pushQueue(121, new char[][]{
	                        PetScreen.playerName, PetScreen.dogName
	                    }, "/ni.png");
	                }
	            } else if (BitmapFont.game.lastLevel2 == 1) {
	                if (noticeShown
	                        && (!menuDirty || PetScreen.random(10) != 0)) {
	                    if (noticeArmed && menuDirty
	                            && PetScreen.random(8) == 0) {
	                        pushQueue(129, null, "/pi.png");
	                    }
	                } else {
	                    pushQueue(128,
	                            new char[][]{
	                                    PetScreen.playerName, PetScreen.dogName
	                            }, "/pi.png");
	                    noticeShown = true;
	                }
	            }

	            menuDirty = false;
	            dialogPending = false;
	        }

	        refreshDate(true);

	        switch (BitmapFont.sceneMode) {
	            case 0: {
	                if (!paused) {
	                    BitmapFont.game.tick();
	                    if (!actionPending) {
	                        if (isPlaying()) {
	                            if (phase != 3) {
	                                if (!isBusy() && phase == 1 && timeLeft > 0L) {
	                                    timeLeft -= BitmapFont.canvas.getElapsed();
	                                    if (timeLeft < 0L) {
	                                        timeLeft = 0L;
	                                    }
	                                }
	                                if (messageId == -2) {
	                                    BitmapFont.dogSprite.advanceFrame();
	                                }

	                                if (BitmapFont.game.statusCode == 103) {
	                                    if (phase < 2 && ((GameScreen) BitmapFont.canvas).isKeyPressed(21)) {
	                                        perfectFlag = false;
	                                        BitmapFont.game.setStatus(3);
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
	                                                BitmapFont.game.setAnim(animationId);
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
	                                                BitmapFont.game.setAnim(animationId);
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
	                                            BitmapFont.game.setAnim(getNoteSprite());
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
	                                            int wrapSpan = PetScreen.intToFixed(
	                                                    BitmapFont.backScreen.getHeight(0));
	                                            int halfSpan = PetScreen.intToFixed(
	                                                    BitmapFont.backScreen.getHeight(0) / 2);
	                                            int speedK = scaleTime(
	                                                    PetScreen.intToFixed(wheelEdgeK));
	                                            int speedL = scaleTime(
	                                                    PetScreen.intToFixed(wheelEdgeL));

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
	                                                    ypos += PetScreen.intToFixed(PetScreen.screenHeight)
	                                                            + wrapSpan;
	                                                    if ((noteData[base + 3] & 0xc) == 0) {
	                                                        noteData[base + 2] = PetScreen.random(4);
	                                                    }
	                                                    noteData[base + 3] &= ~1;
	                                                }
	                                                if (beatPending
	                                                        && PetScreen.fixedToInt(ypos)
	                                                        < PetScreen.screenHeight * 50 / 100) {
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
	                                                        if (PetScreen.random(2) == 0) {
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

	                                        if (((GameScreen) BitmapFont.canvas).isKeyPressed(14)) {
	                                            beatFlag = false;
	                                            if (mode == 256 && !sliding) {
	                                                pendingY = scaleSpeed(20,
	                                                        PetScreen.screenHeight);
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
	                                                                    PetScreen.random(currentNote - 1));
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
	                                                pendingY = scaleSpeed(-20, PetScreen.screenHeight);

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
	                        updateRoom();
	                        if (BitmapFont.toBucket(BitmapFont.game.shownRoom) == 0) {
	                            advanceDialog(false);
	                            return;
	                        }
	                        break;
	                    }
	                    updateDialog(false);
	                    return;
	                }
	                int[] messages = {};
	                char[][] args = {
	                        PetScreen.playerName,
	                        PetScreen.dogName,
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
	                switch (BitmapFont.counterL) {
	                    case 0:
	                        updateRoom();
	                        break;
	                    case 1:
	                        updateRoom();
	                        break;
	                    case 2:
	                        if (((GameScreen) BitmapFont.canvas).isKeyPressed(21)) {
	                            if (BitmapFont.canvas.isDialogComplete()) {
	                                int next = BitmapFont.payCost();
	                                if (next != 1) {
	                                    if (next != 2) {
	                                        BitmapFont.canvas.clearSelection();
	                                        BitmapFont.setDialog(0);
	                                        if (BitmapFont.levelCount == 55) {
	                                            if (PetScreen.random(15) == 0) {
	                                                PetScreen.energy += 100;
	                                                pushQueue(117, new char[][]{
	                                                        PetScreen.playerName,
	                                                        Integer.toString(100).toCharArray()
	                                                }, null);
	                                                ((GameScreen) BitmapFont.canvas).startPlayer(5, 1);
	                                            } else {
	                                                pushQueue(118, new char[][]{
	                                                        PetScreen.playerName
	                                                }, null);
	                                                ((GameScreen) BitmapFont.canvas).startPlayer(4, 1);
	                                            }
	                                        } else if (BitmapFont.levelCount != 57) {
	                                            if (BitmapFont.levelCount == 54
	                                                    || BitmapFont.levelCount == 56
	                                                    || BitmapFont.levelCount == -15
	                                                    || BitmapFont.levelCount == -16
	                                                    || BitmapFont.levelCount == -17) {
	                                                pushQueue(119, null, null);
	                                            }
	                                        } else {
	                                            BitmapFont.shopIndex = (BitmapFont.shopIndex + 1) % 5;
	                                            pushQueue(120, null, null);
	                                        }
	                                    } else {
	                                        BitmapFont.canvas.clearSelection();
	                                        BitmapFont.setDialog(5);
	                                    }
	                                } else {
	                                    BitmapFont.canvas.clearSelection();
	                                    BitmapFont.setDialog(4);
	                                }
	                            } else if (((GameScreen) BitmapFont.canvas).isKeyPressed(21)) {
	                                BitmapFont.canvas.confirmStep();
	                                if (BitmapFont.canvas.isDialogComplete()) {
	                                    PetScreen.setSoftKeys(105, 13);
	                                } else {
	                                    PetScreen.setSoftKeys(166,
	                                            PetScreen.sentinelNull);
	                                }
	                            }
	                        }
	                        if (((GameScreen) BitmapFont.canvas).isKeyPressed(22)) {
	                            BitmapFont.canvas.clearSelection();
	                            BitmapFont.setDialog(1);
	                            BitmapFont.selectMenu(2);
	                        }
	                        break;
	                    case 3:
	                        if (((GameScreen) BitmapFont.canvas).isKeyPressed(21)) {
	                            if (!BitmapFont.canvas.isDialogComplete()) {
	                                if (((GameScreen) BitmapFont.canvas).isKeyPressed(21)) {
	                                    BitmapFont.canvas.confirmStep();
	                                    if (!BitmapFont.canvas.isDialogComplete()) {
	                                        PetScreen.setSoftKeys(166,
	                                                PetScreen.sentinelNull);
	                                    } else {
	                                        PetScreen.setSoftKeys(106, 13);
	                                    }
	                                }
	                            } else if (BitmapFont.tryDeploy()) {
	                                BitmapFont.canvas.clearSelection();
	                                BitmapFont.setDialog(0);
	                            }
	                        }
	                        if (((GameScreen) BitmapFont.canvas).isKeyPressed(22)) {
	                            BitmapFont.canvas.clearSelection();
	                            BitmapFont.setDialog(1);
	                            BitmapFont.selectMenu(2);
	                        }
	                        break;
	                    case 6:
	                        BitmapFont.setDialog(0);
	                        break;
	                    default:
	                        break;
	                }
	                BitmapFont.updateObjects();
	                return;
	            }
	            default:
	                break;
	        }
	    } else if (((GameScreen) BitmapFont.canvas).isKeyPressed(21)) {
	        if (BitmapFont.canvas.confirmStep()) {
	            if (queueHead == queueTail) {
	                PetScreen.hasIntro = false;
	                dialogOpen = false;
	                PetScreen.setSoftKeys(savedCodeA, savedCodeB);
	                return;
	            }
	            showDialogNow(queuedCodes[queueHead],
	                    queuedTexts[queueHead],
	                    queuedImages[queueHead]);
	            popQueue();

	            if (!BitmapFont.canvas.isDialogComplete()) {
	                PetScreen.setSoftKeys(166,
	                        PetScreen.sentinelNull);
	                return;
	            }
	            PetScreen.setSoftKeys(12,
	                    PetScreen.sentinelNull);
	            return;
	        }
	        if (BitmapFont.canvas.isDialogComplete()) {
	            PetScreen.setSoftKeys(12,
	                    PetScreen.sentinelNull);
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
	        BitmapFont.game.setStatus(3);

	        if (!BitmapFont.flagArray[cellHeightPx]) {
	            BitmapFont.flagArray[cellHeightPx] = true;
	            pushQueue(95,
	                    new char[][]{
	                            PetScreen.dogName,
	                            PetScreen.getString(itemLabels[cellHeightPx])
	                    }, "/li.png");

	            // Every seventh stage completes a set
	            if (cellHeightPx != 0 && (cellHeightPx + 1) % 7 == 0) {
	                char[][] args = new char[2][];
	                args[0] = PetScreen.dogName;
	                int idx = -1;
	                if (fixedWidth != 256) {
	                    if (fixedWidth == 512) {
	                        args[1] = PetScreen.getString(76);
	                        if (!rewardFlagB) {
	                            idx = 1;
	                            rewardFlagB = true;
	                        }
	                    } else {
	                        args[1] = PetScreen.getString(84);
	                        if (!rewardFlagC) {
	                            idx = 2;
	                            rewardFlagC = true;
	                        }
	                    }
	                } else {
	                    args[1] = PetScreen.getString(66);
	                    if (!rewardFlagA) {
	                        rewardFlagA = true;
	                        idx = 0;
	                    }
	                }
	                pushQueue(98, args, "/li.png");
	                ((GameScreen) BitmapFont.canvas).startPlayer(5, 1);

	                if (idx != -1) {
	                    pushQueue(192,
	                            new char[][]{
	                                    PetScreen.dogName,
	                                    PetScreen.getString((new int[]{180, 181, 179})[idx])
	                            }, "/li.png");
	                    pushQueue(178,
	                            new char[][]{
	                                    PetScreen.getString((new int[]{208, 210, 209})[idx])
	                            }, "/li.png");
	                }
	            }
	        }

	        begunPageCount = 0;
	        for (int i = 0; i < BitmapFont.flagArray.length; i += 7) {
	            if (BitmapFont.flagArray[i]) {
	                begunPageCount++;
	            }
	        }

	        phase = 2;
	        PetScreen.setSoftKeys(PetScreen.continueKey,
	                PetScreen.sentinelNull);
	    }
	}
	// Called by the pet's script after a won round (iconIndex set): records the score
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
	            PetScreen.dogName
	        }, "/li.png");
	    }

	    if (getItem) {
	        pushQueue(97, new char[][]{PetScreen.dogName}, "/li.png");
	        ((GameScreen) BitmapFont.canvas).startPlayer(5, 1);

	        if (BitmapFont.countUsed(0) < BitmapFont.capacities[0]) {
	            char[][] args = new char[2][];
	            args[0] = PetScreen.dogName;
	            int[] names = {186, 187, 188};
	            int pick = PetScreen.random(names.length);
	            args[1] = PetScreen.getString(names[pick]);
	            pushQueue(192, args, "/li.png");
	            int[] dMoney = {-5, -3, -2};
	            int[] dComfort = {5, 20, 15};
	            BitmapFont.addEntry(0, 512, 1, dMoney[pick], dComfort[pick]);
	            return total;
	        }
	        pushQueue(192,
	                new char[][]{
	                        PetScreen.dogName,
	                        PetScreen.getString(200)
	                }, "/li.png");
	        BitmapFont.shopIndex = (BitmapFont.shopIndex + 1) % 5;
	    }

	    return total;
	}
	public final void paint(Graphics g) {
	    if (BitmapFont.ready) {
	        if (actionPending) {
	            drawPage(g);
	        } else if (BitmapFont.sceneMode == 0 || BitmapFont.sceneMode == 2) {
	            // Fill the area around a view smaller than the screen
	            if (BitmapFont.roomImageWidth < PetScreen.screenWidth
	                    || BitmapFont.roomImageHeight < PetScreen.screenHeight) {
	                switch (BitmapFont.toBucket(BitmapFont.game.shownRoom)) {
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
	                g.setClip(0, 0, PetScreen.screenWidth, PetScreen.screenHeight);
	                if (BitmapFont.roomImageWidth < PetScreen.screenWidth) {
	                    g.fillRect(0, 0, BitmapFont.backdropX, BitmapFont.roomImageHeight);
	                    g.fillRect(PetScreen.screenWidth - BitmapFont.backdropX, 0,
	                            BitmapFont.backdropX, BitmapFont.roomImageHeight);
	                }
	                if (BitmapFont.roomImageHeight < PetScreen.screenHeight) {
	                    g.fillRect(0, BitmapFont.roomImageHeight,
	                            PetScreen.screenWidth,
	                            PetScreen.screenHeight - BitmapFont.roomImageHeight);
	                }
	            }
	            g.setClip(BitmapFont.backdropX, 0, BitmapFont.roomImageWidth, BitmapFont.roomImageHeight);
	            g.drawImage(image, BitmapFont.backdropX, 0, 20);

	            if (BitmapFont.sceneMode == 2) {
	                int mapCode = BitmapFont.game.shownRoom;
	                for (byte mapNode = BitmapFont.listHeads[mapCode];
	                     mapNode != -1;
	                     mapNode = BitmapFont.nextIndex[mapCode][mapNode]) {
	                    BitmapFont.cellGrid[mapCode][mapNode].draw(g);
	                }

	                BitmapFont.currentLoop.drawSprite(g, 0, 0, 0, false);
	                drawScore(g);

	                if (BitmapFont.counterL == 1) {
	                    BitmapFont.drawBoard(g);
	                }
	                if ((BitmapFont.counterL == 0 || BitmapFont.counterL == 1)
	                        && !BitmapFont.canvas.dialogVisible) {
	                    drawBanner(g);
	                }

	                BitmapFont.canvas.drawStatus(g);
	                PetScreen.drawSoftKeys(g);
	                return;
	            }

	            // Nodes behind the player first, then the player, then the rest
	            int mapCode = BitmapFont.game.shownRoom;
	            for (byte mapNode = BitmapFont.listHeads[mapCode];
	                 mapNode != -1;
	                 mapNode = BitmapFont.nextIndex[mapCode][mapNode]) {
	                if ((BitmapFont.cellGrid[mapCode][mapNode].posZ > BitmapFont.game.fixedZ
	                        || (BitmapFont.cellGrid[mapCode][mapNode].flags & 4) != 0)
	                        && (BitmapFont.cellGrid[mapCode][mapNode].flags & 8) == 0) {
	                    BitmapFont.cellGrid[mapCode][mapNode].draw(g);
	                }
	            }

	            BitmapFont.game.drawAll(g);

	            int mapCode2 = BitmapFont.game.shownRoom;
	            for (byte mapNode = BitmapFont.listHeads[mapCode2];
	                 mapNode != -1;
	                 mapNode = BitmapFont.nextIndex[mapCode2][mapNode]) {
	                if ((BitmapFont.cellGrid[mapCode2][mapNode].posZ <= BitmapFont.game.fixedZ
	                        || (BitmapFont.cellGrid[mapCode2][mapNode].flags & 8) != 0)
	                        && (BitmapFont.cellGrid[mapCode2][mapNode].flags & 4) == 0) {
	                    BitmapFont.cellGrid[mapCode2][mapNode].draw(g);
	                }
	            }

	            BitmapFont.drawCursor(g);

	            if (PetScreen.flags[9]) {
	                g.setClip(0, 0, PetScreen.screenWidth,
	                        PetScreen.screenHeight);
	                BitmapFont.game.drawGauges(g);
	            }

	            if (isPlaying()) {
	                if (BitmapFont.game.statusCode == 103 && phase == 1 && !retryFlag) {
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
	                            BitmapFont.game.showHint(33);
	                            BitmapFont.drawCursor(g);
	                        } else {
	                            BitmapFont.game.showHint(-2);
	                            BitmapFont.drawCursor(g);
	                        }
	                    }
	                }

	                if (phase >= 1) {
	                    // Remaining time as m:ss:hh in the top right corner
	                    BitmapFont.cursor.drawAnchored(g, 34,
	                            PetScreen.screenWidth, 0, 8);

	                    String ch = "";
	                    int x = PetScreen.screenWidth - BitmapFont.cursor.getWidth(34) + 11;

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
	                        int nHWidth = PetScreen.measureChar('0', 2) + 1;
	                        PetScreen.drawTextStyled(
	                                g, ch.toCharArray(), 2,
	                                x, 5, nHWidth, ':');
	                    }
	                }
	            } else {
	                drawOverlay(g);

	                if (BitmapFont.inputMode == 2) {
	                    BitmapFont.drawBoard(g);
	                }

	                if (!BitmapFont.canvas.dialogVisible) {
	                    drawBanner(g);
	                }

	                if (BitmapFont.game.shownRoom == 4) {
	                    drawScore(g);
	                }
	            }

	            if (messageUntil > nowMillis()) {
	                int x = PetScreen.screenWidth * 19 / 20;
	                int y = PetScreen.screenHeight * 1 / 8 + 0;

	                BitmapFont.cursor.drawAnchored(g, 32, x, y, 8);
	                int cx = x - BitmapFont.cursor.getWidth(32) / 2;

	                if (messageId == -2) {
	                    int cy = y + BitmapFont.defaultEntity.fixedWidth / 2
	                            + BitmapFont.defaultEntity.offsetBy(0, BitmapFont.dogSprite.selectedValue());
	                    BitmapFont.dogSprite.setOffset(cx, cy);
	                    BitmapFont.dogSprite.drawWithAlpha(g, 16);
	                } else if (messageId != -1) {
	                    int cy = y + BitmapFont.cursor.fixedWidth / 2
	                            + BitmapFont.cursor.offsetBy(0, messageId);
	                    BitmapFont.cursor.drawAnchored(g, messageId, cx, cy, 16);
	                }
	            }

	            BitmapFont.canvas.drawStatus(g);
	            PetScreen.drawSoftKeys(g);

	            if (PetScreen.flags[8]) {
	                char[] line
	                        = new StringBuffer().append("")
	                        .append(PetScreen.frameDelta)
	                        .toString().toCharArray();
	                PetScreen.drawTextLine(g, line, 1,
	                        PetScreen.screenWidth - PetScreen.measureText(line, 1) >> 1,
	                        PetScreen.screenHeight - PetScreen.fonts[1].cellHeightPx);
	                return;
	            }
	        }
	    }
	}
	public final void drawBackdrop(Graphics g) {
	    g.drawImage(bgImage, 0, 0, 20);
	    if (wheelView != null) {
	        wheelView.drawAll(g);
	    }
	    PetScreen.pet.drawAll(g);

	    if (screenState == 4) {
	        int iconW = BitmapFont.cursor.getWidth(0);
	        BitmapFont.cursor.drawAnchored(g, 0,
	                iconW,
	                PetScreen.screenHeight * 3 / 4,
	                1);
	        BitmapFont.cursor.drawAnchored(g, 1,
	                PetScreen.screenWidth,
	                PetScreen.screenHeight * 3 / 4,
	                8);
	    }

	    if (screenState == 1
	            || screenState == 6
	            || screenState == 10) {
	        // Input text with a blinking cursor
	        String dispText = new String(((GameScreen) BitmapFont.canvas).inputBuffer);
	        char[] withCursor = (dispText + "_").toCharArray();

	        char[] chs;
	        if (!blinkPhase(500)) {
	            chs = ((GameScreen) BitmapFont.canvas).inputBuffer;
	        } else {
	            chs = withCursor;
	        }

	        int len = PetScreen.measureText(withCursor, 1);

	        PetScreen.drawTextLine(g, chs, 1,
	                (PetScreen.screenWidth - len) / 2, PetScreen.screenHeight / 2);
	    }
	}
	public final void drawMenuBar(Graphics g) {
	    if (topBanner != null) {
	        int slackWidth = topBanner.getWidth();
	        int slackHeight = topBanner.getHeight();

	        g.setColor(7763574);

	        if (slackWidth
	                < PetScreen.screenWidth) {
	            g.fillRect(slackWidth, 0,
	                    PetScreen.screenWidth - slackWidth,
	                    PetScreen.screenHeight);
	        }

	        if (slackHeight
	                < PetScreen.screenHeight) {
	            g.fillRect(0, slackHeight,
	                    PetScreen.screenWidth,
	                    PetScreen.screenHeight - slackHeight);
	        }

	        g.drawImage(topBanner, 0, scrollOffset, 0);
	    }

	    if (topPanel != null) {
	        topPanel.drawSprite(g, menuIndex,
	                0, scrollOffset, false);
	    }
	    if (bottomPanel != null) {
	        bottomPanel.drawSelf(g);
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
	    if (((GameScreen) BitmapFont.canvas).hasOperator()) {
	        if (!GameScreen.getOperatorCode().equals("")) {
	            if (!GameScreen.getOperatorCode().equals("")
	                    && !GameScreen.getOperatorCode().equals("")) {
	                linkCodes[3] = 158;
	            } else {
	                linkCodes[3] = 159;
	            }
	        } else {
	            linkCodes[3] = 160;
	        }
	    }
	    char[] title = PetScreen.getString(linkCodes[menuIndex]);

	    int textH = PetScreen.fonts[1].cellHeightPx + 2;
	    int textY = PetScreen.screenHeight
	            - PetScreen.fonts[1].cellHeightPx * 3 / 2 - textH;

	    g.setColor(7047014);
	    g.fillRect(0, textY, PetScreen.screenWidth, textH);

	    g.setColor(16573781);
	    g.drawLine(0, textY, PetScreen.screenWidth, textY);
	    g.drawLine(0, textY + textH, PetScreen.screenWidth, textY + textH);
	    PetScreen.drawTextLine(g, title, 1,
	            (PetScreen.screenWidth
	                    - PetScreen.measureText(title, 1)) / 2,
	            textY + 1);

	    // Left and right arrows
	    int ib = BitmapFont.cursor.getWidth(0);
	    BitmapFont.cursor.drawSprite(g, 0, ib, textY + (textH >> 1), false);
	    BitmapFont.cursor.drawSprite(g, 1, PetScreen.screenWidth - ib, textY + (textH >> 1), false);
	}
	private void drawNote(Graphics g, int i) {
	    if (i >= noteCount) {
	        return;
	    }

	    int flags = noteData[i * 4 + 3];
	    if ((flags & 1) != 0) {
	        return;
	    }
	    int x = PetScreen.fixedToInt(noteData[i * 4 + 0]);
	    boolean canSkip = false;
	    int y = noteData[i * 4 + 1];

	    if (mode == 256 && (i & 1) != 0) {
	        x += PetScreen.halfWidth;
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
	    int cy = PetScreen.fixedToInt(y);
	    if (mode == 256) {
	        cx = PetScreen.screenWidth * 20 / 100
	                - BitmapFont.backScreen.getWidth(sprite) / 2;
	    }

	    cy = PetScreen.screenHeight - cy;

	    BitmapFont.backScreen.drawAnchored(g, sprite,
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
	                * PetScreen.halfWidth / 100;
	        int y = layoutData[base + 1]
	                * PetScreen.screenHeight / 100;

	        noteData[base + 0]
	                = PetScreen.intToFixed(x);
	        noteData[base + 1]
	                = PetScreen.intToFixed(y);
	        if (mode == 256) {
	            noteData[base + 2] = scaleSpeed(layoutData[base + 2], PetScreen.screenWidth);
	        }

	        noteData[base + 3] = layoutData[base + 3];
	    }

	    comboStep = 0;
	    currentNote = 0;
	    sliding = false;
	    PetScreen.setSoftKeys(68, 30);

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
	        noteData[0] = PetScreen.intToFixed(PetScreen.screenWidth * 20 / 100);
	        noteData[3] |= 8;
	        noteData[7] |= 8;
	    }

	    if (mode == 512) {
	        setSpin(0);

	        currentNote = noteCount - 1;
	        noteData[currentNote * 4 + 3]
	                |= 8;

	        targetNote = findFreeNote(
	                PetScreen.random(currentNote - 1));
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
	        int disSpanY = (BitmapFont.backScreen.getHeight(0) + PetScreen.screenHeight) / (notesCountP / 2);

	        colorA = PetScreen.intToFixed(PetScreen.screenWidth * 20 / 100);
	        colorB = PetScreen.intToFixed(PetScreen.screenWidth * 45 / 100);

	        for (int idx = 0; idx < notesCountP; idx++) {
	            if ((idx & 1) == 0) {
	                noteData[idx * 4 + 0] = colorA;
	            } else {
	                noteData[idx * 4 + 0] = colorB;
	            }
	            noteData[idx * 4 + 1] = PetScreen.intToFixed(disSpanY * idx / 2);
	            noteData[idx * 4 + 2] = PetScreen.random(4);
	        }

	        noteData[(noteCount - 1) * 4 + 0]
	                = colorA;
	        noteData[(noteCount - 1) * 4 + 1]
	                = PetScreen.intToFixed(PetScreen.screenHeight * 25 / 100);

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
	            = bottomPanel.advanceFrame();

	    if (BitmapFont.lastUpdateTime != 0L) {
	        if (BitmapFont.lastUpdateTime < System.currentTimeMillis()) {
	            BitmapFont.lastUpdateTime = 0L;
	            int idx = bgmCodes[PetScreen.random(bgmCodes.length)];
	            if (idx != -1) {
	                bottomPanel.selectByName(bgmFiles[idx]);
	            }
	        }
	    } else if (!musicNow) {
	        BitmapFont.lastUpdateTime = System.currentTimeMillis() + 2000
	                + PetScreen.random(2000);
	    }

	    if (((GameScreen) BitmapFont.canvas).isKeyPressed(17)) {
	        menuIndex--;
	        // Skip entries that are unavailable on this device
	        if (!((GameScreen) BitmapFont.canvas).hasOperator() && menuIndex == 3) {
	            menuIndex--;
	        }
	        if (!GameScreen.hasCatalogUrl() && menuIndex == 5) {
	            menuIndex--;
	        }
	        if (menuIndex < 0) {
	            menuIndex = 7;
	        }
	    }
	    if (((GameScreen) BitmapFont.canvas).isKeyPressed(18)) {
	        menuIndex++;
	        if (!((GameScreen) BitmapFont.canvas).hasOperator() && menuIndex == 3) {
	            menuIndex++;
	        }
	        if (!GameScreen.hasCatalogUrl() && menuIndex == 5) {
	            menuIndex++;
	        }
	        if (menuIndex > 7) {
	            menuIndex = 0;
	        }
	    }

	    if (((GameScreen) BitmapFont.canvas).isKeyPressed(21)
	            || ((GameScreen) BitmapFont.canvas).isKeyPressed(5)
	            || ((GameScreen) BitmapFont.canvas).isKeyPressed(14)) {
	        switch (menuIndex) {
	            case 0:
	                BitmapFont.sceneMode = 0;
	                BitmapFont.game.roomToLoad = 0;
	                PetScreen.setNextScreen(20);
	                BitmapFont.game.petRoom = 0;
	                BitmapFont.game.previousRoom = 0;
	                BitmapFont.game.shownRoom = 0;
	                BitmapFont.game.petArea = 0;
	                BitmapFont.actionCode = -3;
	                BitmapFont.game.setAnim(62);
	                BitmapFont.game.tick();
	                menuDirty = true;
	                break;
	            case 1: {
	                BitmapFont.sceneMode = 0;
	                BitmapFont.game.roomToLoad = 3;
	                PetScreen.setNextScreen(20);
	                BitmapFont.game.petRoom = 3;
	                BitmapFont.game.previousRoom = 3;
	                BitmapFont.game.shownRoom = 3;
	                BitmapFont.game.petArea = 1;
	                BitmapFont.actionCode = -3;
	                BitmapFont.game.setAnim(62);
	                BitmapFont.game.hiddenObjectReadyMs = PetScreen.elapsedMs + 60000L;

	                int slot = BitmapFont.findFirstValue(36);
	                if (slot != -1) {
	                    if (!BitmapFont.game.active) {
	                        BitmapFont.cellGrid[3][slot].flags &= ~2;
	                        BitmapFont.cellGrid[3][slot].flags |= 1;
	                    } else {
	                        BitmapFont.cellGrid[3][slot].flags |= 2;
	                        BitmapFont.cellGrid[3][slot].flags &= ~1;
	                    }
	                }
	                int slot2 = BitmapFont.findFirstValue(35);
	                if (slot2 != -1) {
	                    if (BitmapFont.game.active) {
	                        BitmapFont.cellGrid[3][slot2].flags |= 2;
	                        BitmapFont.cellGrid[3][slot2].flags &= ~1;
	                    } else {
	                        BitmapFont.cellGrid[3][slot2].flags &= ~2;
	                        BitmapFont.cellGrid[3][slot2].flags |= 1;
	                    }
	                }

	                BitmapFont.game.tick();
	                menuDirty = true;
	                return;
	            }
	            case 2:
	                BitmapFont.sceneMode = 2;
	                BitmapFont.game.roomToLoad = 6;
	                PetScreen.setNextScreen(29);
	                return;
	            case 3:
	                BitmapFont.canvas.requestStage(3);
	                ((GameScreen) BitmapFont.canvas).startState = 45;
	                return;
	            case 4:
	                BitmapFont.canvas.requestStage(3);
	                ((GameScreen) BitmapFont.canvas).startState = 6;
	                return;
	            case 5:
	                BitmapFont.canvas.requestStage(3);
	                ((GameScreen) BitmapFont.canvas).startState = 8;
	                return;
	            case 6:
	                BitmapFont.canvas.requestStage(3);
	                ((GameScreen) BitmapFont.canvas).startState = 11;
	                return;
	            case 7:
	                BitmapFont.canvas.requestStage(3);
	                ((GameScreen) BitmapFont.canvas).startState = 15;
	                return;
	            default:
	                break;
	        }
	    }
	}
	public final void initMenu() {
	    BitmapFont.actionCode = 0;
	    BitmapFont.focusState = 0;
	    BitmapFont.inputMode = 0;
	    BitmapFont.game.animEvent = 0;
	    BitmapFont.game.initialize();
	    BitmapFont.setPosition(BitmapFont.game.homeX, BitmapFont.game.homeZ);
	    BitmapFont.resetCursor();

	    messageId = -1;
	    this.messageUntil = 0L;
	    BitmapFont.game.poopDueMs = 0L;

	    BitmapFont.game.fixedX = 32768;
	    BitmapFont.game.fixedZ = 20480;

	    BitmapFont.game.heading = 32;
	    BitmapFont.game.targetHeading
	            = BitmapFont.game.heading;

	    BitmapFont.game.setBoneFlag(5, false);
	    BitmapFont.game.setBoneFlag(6, false);

	    BitmapFont.game.cursorBone = 1;
	    BitmapFont.game.toiletTrainingCount = 0;
	    BitmapFont.game.setStatus(3);
	    BitmapFont.game.setAction(2, 1);

	    menuIndex = 0;
	    if (BitmapFont.timeOfDay != 1) {
	        topBanner
	                = PetScreen.loadImage("");
	    } else {
	        topBanner = BitmapFont.loadPalettedImage("", "");
	    }

	    // Scroll the banner up when it is taller than the screen. The night banner can be missing,
	    // as drawMenuBar allows.
	    if (topBanner != null && topBanner.getHeight()
	            > PetScreen.screenHeight) {
	        scrollOffset = PetScreen.screenHeight - topBanner.getHeight();
	    }
	    topPanel = new BitmapFont(BitmapFont.canvas, false);
	    topPanel.loadAll("", "", "");

	    bottomPanel = new BitmapFont(topPanel, BitmapFont.canvas);
	    bottomPanel.setOffset(0, scrollOffset);

	    BitmapFont.lastUpdateTime = 0L;
	}
	public final void updateActors() {
	    ActionStateMachine model = PetScreen.pet;
	    model.drawX = BitmapFont.computeScreenX(model.fixedX >> 8,
	            model.fixedZ >> 8);
	    model.drawY = BitmapFont.projectHeight(model.fixedX >> 8,
	            model.altitude, model.fixedZ >> 8);

	    model.drawScale
	            = BitmapFont.projectDepth(model.baseScale, model.fixedZ >> 8);
	    model.drawScale = model.drawScale * 320 >> 8;

	    if (PetScreen.pet.step() == 1) {
	        randomizeWheel();
	    }
	    PetScreen.pet.updateSkeleton(model.drawX, model.drawY,
	            model.fixedZ,
	            14,
	            model.current,
	            model.drawScale);

	    if (wheelView != null) {
	        wheelView.drawX = BitmapFont.computeScreenX(wheelView.fixedX >> 8,
	                wheelView.fixedZ >> 8);
	        wheelView.drawY = BitmapFont.projectHeight(wheelView.fixedX >> 8,
	                wheelView.altitude, wheelView.fixedZ >> 8);

	        wheelView.drawScale
	                = BitmapFont.projectDepth(wheelView.baseScale, wheelView.fixedZ >> 8);
	        wheelView.drawScale = wheelView.drawScale * 384 >> 8;

	        if (wheelView.step() == 1) {
	            int[] idleSkills = {0};
	            int action = PetScreen.random(idleSkills.length);
	            wheelView.setAnim(idleSkills[action]);
	        }
	        wheelView.updateSkeleton(wheelView.drawX, wheelView.drawY,
	                wheelView.fixedZ,
	                227,
	                wheelView.current,
	                wheelView.drawScale);
	    }
	}
	// Called by the pet each time its animation ends during the round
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

	    BitmapFont.game.setAnim(notePos);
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
	    int max = PetScreen.intToFixed(256);
	    int y = angle + scaleTime(
	            PetScreen.intToFixed(velocity));

	    if (y >= 0) {
	        if (y <= max) {
	            return y;
	        }
	        return y - max;
	    }
	    return y + max;
	}
	public final void loadStage(boolean res) {
	    bgImage = PetScreen.loadImage("/sS.png");
	    wheelView = null;
	    System.gc();

	    if (!res) {
	        wheelView = new ActionStateMachine();
	        wheelView.initCaches();
	        wheelView.setupPose(0, true);
	    }
	    PetScreen.pet.setupPose(0, false);
	    randomizeWheel();
	    updateActors();

	    panelImage = PetScreen.loadImage("/li.png");

	    screenState = 0;
	    advanceDialog(0);
	}
	public final int showMessage(int txt) {
	    if (txt != -1) {
	        if (txt == -2) {
	            BitmapFont.dogSprite.selectByName("clap");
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
	    int[] acts = {0};
	    int act = PetScreen.random(acts.length);
	    PetScreen.pet.setAnim(acts[act]);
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
	// Ends the round (quit key, or the pet's script after a won round)
	public final void showGameOver() {
	    finished = true;
	    PetScreen.setSoftKeys(62, 30);
	    phase = 3;
	}
	// Ends a running round at once (quit from the in-game menu)
	public final void stop() {
	    finished = true;
	    phase = 4;
	}
	// Clears the records, rewards, unlocked stages and queued prompts for a new game
	public final void restart() {
	    populateShop();
	    phase = 4;
	    messageId = -1;
	    messageUntil = 0L;
	    bestsA = new int[7];
	    bestsB = new int[7];
	    bestsC = new int[7];
	    rewardFlagA = false;
	    rewardFlagB = false;
	    rewardFlagC = false;
	    bonusFlagA = false;
	    bonusFlagB = false;
	    bonusFlagC = false;
	    noticeShown = false;
	    noticeArmed = false;
	    tutorialShown = false;
	    dialogPending = false;
	    selectedIndex = 0;
	    for (int i = 0; i < BitmapFont.flagArray.length; i++) {
	        BitmapFont.flagArray[i] = false;
	    }
	    begunPageCount = 0;
	}
	public static void initEngine() {
	    BitmapFont.loadSprites();
	    BitmapFont.releaseSprites();
	    BitmapFont.ready = true;
	}
	public static void resetEngine() {
	    BitmapFont.initObjects();
	    BitmapFont.initTiles();
	    BitmapFont.loadSprites(1024, 0);
	}
	// Scales a per-mille value of size into fixed point
	private static int scaleSpeed(int value, int size) {
	    return PetScreen.divFixed(PetScreen.mulFixed(PetScreen.intToFixed(value), size), 100);
	}
	// Converts a per-second fixed-point speed into the distance of this frame
	private static int scaleTime(int speed) {
	    return PetScreen.divFixed(PetScreen.mulFixed(speed, BitmapFont.canvas.getElapsed()), 1000);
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
	            && Math.abs(PetScreen.fixedToInt(noteData[a * 4 + axis])
	            - PetScreen.fixedToInt(noteData[b * 4 + axis]))
	            < span * PetScreen.screenWidth / 100) {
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
	    BitmapFont.game = machine;
	}
	public RhythmScene(boolean ddt) {
	    phase = 4;
	    messageId = -1;
	    // The trick page starts at the first (256, base 0): with at most one page begun
	    // (begunPageCount <= 1) the treat reads it before the book or the hand-mode scan sets one
	    fixedWidth = 256;
	}
	// Places the notes on a circle around the screen centre
	public final void moveWheel() {
	    wheelAngleA = nextIndexWrap(wheelAngleA, spinA);
	    this.wheelAngleB = nextIndexWrap(this.wheelAngleB, spinB);
	    int size;
	    if (PetScreen.screenWidth >= PetScreen.screenHeight) {
	        size = PetScreen.screenHeight;
	    } else {
	        size = PetScreen.screenWidth;
	    }
	    int radius = size / 2 - size / 15 * 2;
	    int centerX = PetScreen.screenWidth / 2;
	    int last = noteCount - 1;
	    int centerY = size / 2;
	    for (int i = 0; i < noteCount; i++) {
	        int base;
	        if (i == currentNote) {
	            base = this.wheelAngleB;
	        } else {
	            base = wheelAngleA;
	        }
	        int angle = 256 * i / last + PetScreen.fixedToInt(base);
	        if (angle <= 256) {
	            if (angle < 0) {
	                angle += 256;
	            }
	        } else {
	            angle -= 256;
	        }
	        noteData[i * 4 + 2] = angle;
	        int x = centerX + (radius * PetScreen.cos(angle) >> 16);
	        int y = centerY + (radius * PetScreen.sin(angle) >> 16);
	        noteData[i * 4 + 0] = PetScreen.intToFixed(x);
	        noteData[i * 4 + 1] = PetScreen.intToFixed(y);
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

	    int minX = PetScreen.intToFixed(
	            PetScreen.screenWidth * 5 / 100);
	    int maxX = PetScreen.intToFixed(
	            PetScreen.screenWidth * 20 / 100);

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
	    } else if (ncnx > PetScreen.intToFixed(PetScreen.halfWidth) - maxX) {
	        ncnx = PetScreen.intToFixed(PetScreen.screenWidth) - maxX * 2 - ncnx;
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
	    PetScreen.hasIntro = false;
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
	    BitmapFont.clearSlots(7);
	    if (BitmapFont.indexOfKey(1, 21) == -1) {
	        BitmapFont.addEntry(7, 513, 7, 21, 10);
	    }
	    if (BitmapFont.indexOfKey(1, 22) == -1) {
	        BitmapFont.addEntry(7, 513, 7, 22, 20);
	    }
	    if (BitmapFont.indexOfKey(1, 23) == -1) {
	        BitmapFont.addEntry(7, 513, 7, 23, 15);
	    }
	    if (BitmapFont.indexOfKey(1, 24) == -1) {
	        BitmapFont.addEntry(7, 513, 7, 24, 12);
	    }

	    BitmapFont.clearSlots(6);
	    BitmapFont.addEntry(6, 512, 1, -1, 12);
	    BitmapFont.addEntry(6, 512, 1, -2, 15);
	    BitmapFont.addEntry(6, 512, 1, -3, 20);
	    BitmapFont.addEntry(6, 512, 1, -4, 7);
	    BitmapFont.addEntry(6, 512, 1, -5, 5);
	    BitmapFont.addEntry(6, 512, 1, -6, 10);
	    BitmapFont.addEntry(6, 512, 1, -7, 9);
	    BitmapFont.addEntry(6, 512, 1, -8, 9);
	    BitmapFont.addEntry(6, 512, 1, -9, 5);
	    BitmapFont.addEntry(6, 512, 1, -10, 15);
	    BitmapFont.addEntry(6, 512, 1, -11, 8);
	    BitmapFont.addEntry(6, 512, 2, -12, 8);
	    BitmapFont.addEntry(6, 512, 2, -13, 10);
	    BitmapFont.addEntry(6, 512, 2, -14, 9);
	    BitmapFont.addEntry(6, 512, 1, -15, 6);
	    BitmapFont.addEntry(6, 512, 1, -16, 5);
	    BitmapFont.addEntry(6, 512, 1, -17, 5);

	    BitmapFont.clearSlots(8);
	    BitmapFont.addEntry(8, 515, 7, 0, 15);
	    BitmapFont.addEntry(8, 515, 7, 1, 20);
	    BitmapFont.addEntry(8, 515, 7, 2, 8);
	    BitmapFont.addEntry(8, 515, 7, 3, 12);
	    BitmapFont.addEntry(8, 515, 7, 4, 2);
	    BitmapFont.addEntry(8, 515, 7, 5, 45);
	    BitmapFont.addEntry(8, 515, 7, 7, 70);
	    BitmapFont.addEntry(8, 515, 7, 8, 60);
	    BitmapFont.addEntry(8, 515, 7, 9, 20);
	    BitmapFont.addEntry(8, 1280, 7, 16, 10);
	    BitmapFont.addEntry(8, 516, 7, 10, 15);
	    BitmapFont.addEntry(8, 516, 7, 11, 5);
	    BitmapFont.addEntry(8, 516, 7, 12, 20);
	    BitmapFont.addEntry(8, 515, 7, 55, 1);
	    if (BitmapFont.indexOfKey(2, 54) == -1) {
	        BitmapFont.addEntry(8, 515, 7, 54, 25);
	    }
	    if (BitmapFont.indexOfKey(2, 56) == -1) {
	        BitmapFont.addEntry(8, 515, 7, 56, 35);
	    }
	    BitmapFont.addEntry(8, 515, 7, 57, 10);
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
	    if (PetScreen.random(3) == 0) {
	        pick = PetScreen.random(extras.length);
	    }

	    BitmapFont.clearSlots(7);
	    if (BitmapFont.indexOfKey(1, 21) == -1) {
	        BitmapFont.addEntry(7, 513, 7, 21, 10);
	    }
	    if (BitmapFont.indexOfKey(1, 22) == -1) {
	        BitmapFont.addEntry(7, 513, 7, 22, 20);
	    }
	    if (BitmapFont.indexOfKey(1, 23) == -1) {
	        BitmapFont.addEntry(7, 513, 7, 23, 15);
	    }
	    if (BitmapFont.indexOfKey(1, 24) == -1) {
	        BitmapFont.addEntry(7, 513, 7, 24, 12);
	    }

	    BitmapFont.clearSlots(6);
	    BitmapFont.addEntry(6, 512, 1, -1, 12);
	    BitmapFont.addEntry(6, 512, 1, -2, 15);
	    BitmapFont.addEntry(6, 512, 1, -3, 20);
	    BitmapFont.addEntry(6, 512, 1, -4, 7);
	    BitmapFont.addEntry(6, 512, 1, -5, 5);
	    BitmapFont.addEntry(6, 512, 1, -6, 10);
	    BitmapFont.addEntry(6, 512, 1, -7, 9);
	    BitmapFont.addEntry(6, 512, 1, -8, 9);
	    BitmapFont.addEntry(6, 512, 1, -9, 5);
	    BitmapFont.addEntry(6, 512, 1, -10, 15);
	    BitmapFont.addEntry(6, 512, 1, -11, 8);
	    BitmapFont.addEntry(6, 512, 2, -12, 8);
	    BitmapFont.addEntry(6, 512, 2, -13, 10);
	    BitmapFont.addEntry(6, 512, 2, -14, 9);
	    if (pick != -1) {
	        if (extras[pick] != -15) {
	            if (extras[pick] != -16) {
	                if (extras[pick] == -17) {
	                    BitmapFont.addEntry(6, 512, 1, -17, 5);
	                }
	            } else {
	                BitmapFont.addEntry(6, 512, 1, -16, 5);
	            }
	        } else {
	            BitmapFont.addEntry(6, 512, 1, -15, 6);
	        }
	    }

	    BitmapFont.clearSlots(8);
	    BitmapFont.addEntry(8, 515, 7, 0, 15);
	    BitmapFont.addEntry(8, 515, 7, 1, 20);
	    BitmapFont.addEntry(8, 515, 7, 2, 8);
	    BitmapFont.addEntry(8, 515, 7, 3, 12);
	    BitmapFont.addEntry(8, 515, 7, 4, 2);
	    BitmapFont.addEntry(8, 515, 7, 5, 45);
	    BitmapFont.addEntry(8, 515, 7, 7, 70);
	    BitmapFont.addEntry(8, 515, 7, 8, 60);
	    BitmapFont.addEntry(8, 515, 7, 9, 20);
	    BitmapFont.addEntry(8, 1280, 7, 16, 10);
	    BitmapFont.addEntry(8, 516, 7, 10, 15);
	    BitmapFont.addEntry(8, 516, 7, 11, 5);
	    BitmapFont.addEntry(8, 516, 7, 12, 20);
	    BitmapFont.addEntry(8, 515, 7, 55, 1);
	    if (pick != -1) {
	        if (extras[pick] == 54 && BitmapFont.indexOfKey(2, 54) == -1) {
	            BitmapFont.addEntry(8, 515, 7, 54, 25);
	            return;
	        }
	        if (extras[pick] == 56 && BitmapFont.indexOfKey(2, 56) == -1) {
	            BitmapFont.addEntry(8, 515, 7, 56, 35);
	            return;
	        }
	        if (extras[pick] == 57) {
	            BitmapFont.addEntry(8, 515, 7, 57, 10);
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
	        if (((GameScreen) BitmapFont.canvas).inputBuffer.length == 0) {
	            PetScreen.setSoftKeys(PetScreen.continueKey, 13);
	            return;
	        }
	        PetScreen.setSoftKeys(12, 170);
	        return;
	    }
	    if (!canPopStack) {
	        PetScreen.setSoftKeys(12, -1);
	        return;
	    }
	    PetScreen.setSoftKeys(12, 13);
	}
	private static void showDialogNow(int textId, char[][] msg, String image) {
	    int w = PetScreen.screenWidth - 10;
	    int h = PetScreen.screenHeight >> 1;

	    char[] textMessage = PetScreen.getString(textId);
	    Image imgImage = PetScreen.loadImage(image);

	    if (imgImage != null) {
	        h = imgImage.getHeight() + 10;
	    }

	    BitmapFont.canvas.showText(textMessage, msg, 5, 5, w, h, imgImage, 16);

	    dialogOpen = true;
	}
	private void advanceDialog(int step) {
	    int wrapWidth = PetScreen.screenWidth - 10;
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
	    if (((GameScreen) BitmapFont.canvas).getNickname(true).length > 0
	            && screenState == 1) {
	        screenState += step;
	        PetScreen.playerName
	                = ((GameScreen) BitmapFont.canvas).getNickname(true);
	    }

	    if (prompts[screenState] != -1) {
	        char[][] t = {
	            PetScreen.playerName, PetScreen.dogName,
	        };
	        BitmapFont.canvas.showText(PetScreen.getString(prompts[screenState]), t,
	                5, 5, wrapWidth, PetScreen.screenHeight / 2 + 0, panelImage, 16);
	    } else {
	        BitmapFont.canvas.clearSelection();
	    }

	    ((GameScreen) BitmapFont.canvas).inputBuffer
	            = new char[0];

	    showResultDialog();
	}
	public final void refreshDate(boolean add) {
	    startDate.setTime(PetScreen.gameClock);
	    endDate.setTime(PetScreen.lastClock);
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
	            PetScreen.energy += 40;
	        }
	    }

	    BitmapFont.dateText = PetScreen.daysSince();

	    int month = dayCalendar.get(Calendar.MONTH);
	    BitmapFont.hour = dayCalendar.get(Calendar.HOUR_OF_DAY);

	    // Daytime is longer from April to September
	    BitmapFont.timeOfDay = 1;
	    if (month >= 3 && month <= 8) {
	        if (BitmapFont.hour > 5 && BitmapFont.hour < 22) {
	            BitmapFont.timeOfDay = 0;
	            return;
	        }
	    } else if (BitmapFont.hour > 6 && BitmapFont.hour < 18) {
	        BitmapFont.timeOfDay = 0;
	    }
	}
	private static void drawScore(Graphics g) {
	    char[][] args = {Integer.toString(PetScreen.energy).toCharArray()};
	    char[] line = GameScreen.wrapText(PetScreen.fonts[1], PetScreen.getString(207),
	            PetScreen.screenWidth, args)[0];
	    int w = PetScreen.measureText(line, 1);
	    int h = PetScreen.fonts[1].cellHeightPx;
	    int x = (PetScreen.screenWidth - w - 1) / 2;
	    g.setColor(13226705);
	    g.fillRect(x - 1, 0, w + 2, h + 2);
	    g.setColor(8165520);
	    g.fillRect(x, 1, w, h);
	    PetScreen.drawTextLine(g, line, 1, x, 1);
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
