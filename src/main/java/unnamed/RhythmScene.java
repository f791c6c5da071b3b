/*
 * Runs the pet game's intro, main menu, room and shop scenes, and three timed rhythm rounds. The
 * kind of round comes from the high bits of a stage id: 256 is a jump between notes, 512 a turning
 * wheel and 768 two columns of coloured notes. update advances one step and paint draws the
 * matching frame; both branch on BitmapFont.sceneMode, while the round itself is driven by phase
 * and by absolute wall-clock deadlines reset to -1 once handled. setStage must run before a round:
 * it builds the note table through setupBeats, and completeRound and awardScore then turn the
 * results into prompts, best scores and items. Prompts pass through a static five-slot ring queue
 * that update shows one at a time, saving and restoring the soft keys around it.
 */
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
	private final int[] firstStagesLayout = {0, 0, 10, 0, 50, 0, 10, 0, 50, 20, 10, 0, 50, 20, 10, 0, 50, 40, 10, 0};
	/**
	 * Layout for every stage other than 256 and 257. Its 56 ints hold 14 notes, more than the
	 * largest table setupBeats reads: stage 262 asks for 12 notes, which is 48 ints. With every
	 * field zero, each note starts at x 0 and y 0 with speed 0 and free flags. Modes 512 and 768
	 * then set positions themselves in setupBeats and moveWheel.
	 */
	private final int[] blankLayout = new int[56];
	/**
	 * Reused by refreshDate to compare the day of PetScreen.gameClock with that of
	 * PetScreen.lastClock. Only the constructor taking a machine creates these four objects, so
	 * refreshDate needs an instance built that way.
	 */
	public Calendar clockCalendar;
	public Calendar lastClockCalendar;
	// Soft keys saved while queued prompts are shown
	private static int savedLeftKey;
	private static int savedRightKey;
	// Fixed-capacity ring queue of prompt dialogs
	private static int[] queuedTextIds = new int[5];
	private static char[][][] queuedArgs = new char[5][][];
	private static String[] queuedImages = new String[5];
	private static int queueHead;
	private static int queueTail;
	/**
	 * Each is set when a page's seventh stage is first cleared, so completeRound gives each page
	 * reward only once; restart clears them.
	 */
	public static boolean firstPageRewarded;
	public static boolean secondPageRewarded;
	public static boolean thirdPageRewarded;
	/**
	 * True from showDialogNow until the last queued prompt has been paged through. While it holds,
	 * update only pages the text and runs no scene logic.
	 */
	public static boolean dialogOpen;
	/**
	 * Asks the next update to run the arrival prompts; update clears it together with
	 * enteredFromMenu, so the checks run once per arrival.
	 */
	public static boolean arrivalPending;
	/**
	 * In the code here these are only reset, by restart.
	 */
	public static boolean firstPageUnlockShown;
	public static boolean secondPageUnlockShown;
	public static boolean thirdPageUnlockShown;
	/**
	 * noticeShown records that prompt 128 has been queued. noticeArmed lets a later entry from the
	 * menu queue prompt 129.
	 */
	public static boolean noticeShown;
	public static boolean noticeArmed;
	/**
	 * Limits the first-arrival prompt 135 and its sound to one showing until restart.
	 */
	public static boolean tutorialShown;
	/**
	 * While true, sceneMode 0 skips the game tick and all room and round logic. Instead, each
	 * update queues one pause prompt and steps pauseMessageIndex.
	 */
	public static boolean paused;
	public static int pauseMessageIndex;

	/**
	 * After every judged press that was not out of range, nextVisibleNote moves this step past
	 * hidden indices; an out-of-range press resets it to 0. It selects the reaction, wait and fail
	 * animations, and at 6 it turns on the periodic spin reversal in moveWheel.
	 */
	private int comboStep;
	/**
	 * Used in mode 256 only: the first chained hit adds 2 to streak, and later chained hits add 1.
	 */
	private boolean chainBonusGiven;
	/**
	 * True after a hit and false after a mistimed press. In modes 512 and 768, a hit that starts a
	 * new chain adds 2 to streak and one that continues a chain adds 1.
	 */
	private boolean chainedFlag;
	/**
	 * awardScore subtracts this from score and also uses it as a shift count, so each extra streak
	 * point doubles the bonus term.
	 */
	private int streak;
	/**
	 * The mode bits of stageId (stageId & 0x700): 256, 512 or 768 select the jump, wheel or
	 * two-column round; setStage sets it.
	 */
	private int mode;
	/**
	 * Negative when the banner is taller than the screen, so the banner's bottom meets the screen
	 * bottom. Example: a 400-pixel banner on a 320-pixel screen gives -80.
	 */
	private int scrollOffset;
	/**
	 * Milliseconds left in the round. It is loaded from the stage's limit when the countdown ends,
	 * counted down only in phase 1 and clamped at 0, and awardScore multiplies it into the total.
	 */
	private long timeLeft;
	/**
	 * Image shown beside every intro prompt; loadIntro loads it and it is dropped when the intro
	 * ends.
	 */
	private Image panelImage;
	/**
	 * The intro step. advanceDialog moves it and uses it to index its table of twelve prompts.
	 * Steps 1, 6 and 10 take typed text, steps 0, 8 and 9 offer no way back, and key 21 at steps 8
	 * or 11 leaves the intro.
	 */
	private int screenState;
	/**
	 * Hits in the current round; awardScore subtracts streak from it before using it.
	 */
	private int score;
	/**
	 * Round phase: 0 is the countdown, 1 play, 2 completed, 3 ended and 4 idle. isPlaying is false
	 * only at 4, and update turns a phase-3 round into phase 4 on its next call.
	 */
	private int phase;
	/**
	 * Set by an out-of-range press. The next setupBeats then waits 4000 ms instead of 2000 before
	 * play and clears the flag; paint hides the notes while it is set.
	 */
	private boolean retryFlag;
	/**
	 * hintPending is armed for stage index 0 and becomes hintVisible the first time a note comes
	 * near the hit range. Any press of key 14 hides the hint again.
	 */
	private boolean hintPending;
	private boolean hintVisible;
	/**
	 * Outcome of the last press: 0 none, 1 in range but mistimed, 2 hit, 3 out of range. Mode 256
	 * moves on after any nonzero value, and update resets it to 0 when the result message shows.
	 */
	private int beatResult;
	/**
	 * These hold absolute nowMillis times, with -1 meaning not armed. Each is disarmed in the
	 * update that finds it passed. isBusy treats every armed, unexpired one except
	 * resultMessageEnd as a reason to hold input and movement; outside mode 256, reaction and
	 * result deadlines also count.
	 */
	private long introDeadline;
	private long reactionDeadline;
	private long resultDeadline;
	private long resultMessageEnd;
	private long startDelayDeadline;
	private long completeDeadline;
	private long advanceDeadline;
	/**
	 * Wheel rotations in fixed point, measured in 256ths of a full turn. ringAngle turns every
	 * note, markerAngle only the marker note. The spins are per-second rates passed through
	 * scaleTime, and setSpin sets them from the number of used notes.
	 */
	private int ringAngle;
	private int markerAngle;
	private int ringSpin;
	private int markerSpin;
	// Bit mask of the extra effects of the current mode-768 stage
	private int bonusMask;
	/**
	 * When nextBonusTime has passed, the timed effects in bonusMask fire and the timer is re-armed
	 * bonusPeriod later; every stage uses 5000 ms.
	 */
	private long nextBonusTime;
	private long bonusPeriod;
	/**
	 * Used in mode 512 at comboStep 6: the time when the ring spin next changes sign.
	 */
	private long spinReverseDeadline;
	/**
	 * Fixed-point x of the two mode-768 columns, at 20% and 45% of the screen width.
	 * swapNoteColumn moves the current note between them.
	 */
	private int leftColumnX;
	private int rightColumnX;
	/**
	 * A one-shot flag set when a mode-768 result message shows. It hides every moving note that is
	 * in the lower half at that moment, and the next movement pass clears it.
	 */
	private boolean hideLowerNotes;
	// Note table: four ints per note (x, y, speed or angle or colour, flags)
	private int[] layoutData;
	/**
	 * Working note table. Field 2 holds a speed in mode 256, an angle in 512, or a colour from 0
	 * to 3 in 768. Flag bits: 1 hidden, 2 moves on its own in mode 256, 4 missed, 8 hit. A note
	 * with either 4 or 8 set counts as used.
	 */
	private int[] noteData;
	/**
	 * Holds the mode in bits 8 to 10 and the stage index 0 to 6 in the low bits; stageId & ~0x700
	 * gives the index, so 771 gives 3.
	 */
	private int stageId;
	/**
	 * True for a round rebuilt after a fail. Its countdown then keeps the remaining timeLeft
	 * instead of loading the stage's full limit.
	 */
	private boolean retryRound;
	/**
	 * Number of notes, including the extra ones setStage adds: two in mode 256, one otherwise.
	 */
	private int noteCount;
	/**
	 * In mode 256, the index of the note the dog stands on; currentNote + 2 is the landing note.
	 * In modes 512 and 768, it is the last index, the marker or origin note, which also bounds
	 * findFreeNote and countHit.
	 */
	private int currentNote;
	/**
	 * The note being judged: a free wheel note in mode 512, or in mode 768 each moving note in
	 * turn during a check.
	 */
	private int targetNote;
	/**
	 * Number of used notes (hit or missed) that finishes a mode 512 or 768 round.
	 */
	private int noteGoal;
	/**
	 * Mode 256 jump state. jumpOffset is the dog's fixed-point rise above its note, and jumpSpeed
	 * is its per-second rate: positive while rising, negative after the landing is judged.
	 */
	private int jumpOffset;
	private int jumpSpeed;
	private boolean jumping;
	/**
	 * Set by endRound and abortRound; setupBeats clears it.
	 */
	private boolean finished;

	// Best scores per stage
	public int[] thirdPageBests = new int[7];
	/**
	 * completeRound sets this to the stage's win animation; it stays -1 from setupBeats until
	 * then.
	 */
	public int completionAnim;
	/**
	 * Best totals per stage index 0 to 6, one array per mode. awardScore keeps only a strictly
	 * larger total, and restart replaces all three arrays with zeros.
	 */
	public int[] firstPageBests = new int[7];
	public int[] secondPageBests = new int[7];
	/**
	 * Message bubble state: messageId -1 shows nothing, -2 shows the clap animation, and any other
	 * value shows that cursor frame until messageUntil.
	 */
	public long messageUntil;
	public int messageId;
	/**
	 * True for a fresh round; any mistimed press or a quit clears it. A perfect round at stage
	 * index 3 or above earns an item in awardScore.
	 */
	public boolean perfectFlag;
	/**
	 * Per-second rates of the even and odd mode-768 columns. A rate of 0 hides that column in
	 * drawNote, which stage indices 0 and 1 use for the right column.
	 */
	public int leftColumnSpeed;
	public int rightColumnSpeed;
	/**
	 * Set when a room is entered from the main menu. It gates the trapped-item check and the
	 * random notices of the arrival step.
	 */
	public boolean enteredFromMenu;
	public Date clockDate;
	public Date lastClockDate;
	// Currently highlighted main-menu entry (0..7)
	public int menuIndex;
	/**
	 * Menu resources; initMenu loads them and releaseMenu drops them.
	 */
	public Image topBanner;
	public BitmapFont menuSprite;
	public BitmapFont menuAnimation;
	/**
	 * Intro background and the second dog. introDog is null when loadIntro got true and after the
	 * intro ends.
	 */
	public Image bgImage;
	public ActionStateMachine introDog;

	/**
	 * Runs one intro step. Key 21 pages text, confirms typed names, or starts the game from steps
	 * 8 and 11. Key 22 deletes typed text or steps back. Step 4 cycles the dog's look. The actors
	 * then move unless the game has just been started.
	 */
	public final void updateIntro() {
	    // Text-entry dialog states
	    boolean isTextBox = false;
	    if (screenState == 1
	            || screenState == 6
	            || screenState == 10) {
	        isTextBox = true;
	    }
	    // Key 21 is checked first, so if both keys are pressed in one update, key 22 is ignored.
	    boolean firePressed = BitmapFont.canvas.isKeyPressed(21);
	    boolean backPressed = BitmapFont.canvas.isKeyPressed(22);
	    boolean needsUpdate = true;
	    if (firePressed) {
	        // An unfinished multi-page text is paged before any step change.
	        if (BitmapFont.canvas.dialogVisible && !BitmapFont.canvas.isDialogComplete()) {
	            BitmapFont.canvas.nextTextPage();
	            updateSoftKeys();
	        } else if (screenState == 8 || screenState == 11) {
	            RhythmScene session = PetScreen.playState;
	            BitmapFont.canvas.pendingGreeting = 0;
	            PetScreen.setActive(false);
	            resetEngine();
	            populateShopRandom();
	            session.deadline = nowMillis() + 60000L;
	            session.tipIndex = -1;
	            session.dialogShown = false;
	            BitmapFont.canvas.closeTextBox();
	            panelImage = null;
	            bgImage = null;
	            introDog = null;
	            PetScreen.pet.setup();
	            PetScreen.score = 0;
	            // Asks for the freed images to be collected before the next screen loads.
	            System.gc();
	            needsUpdate = false;
	            BitmapFont.canvas.inputBuffer = new char[0];
	            PetScreen.setNextScreen(28);
	        } else {
	            if (isTextBox) {
	                // Steps 1, 6 and 10 advance only when text has been typed. Step 1 stores it as
	                // the player name, and steps 6 and 10 as the dog name. The stored name keeps
	                // this buffer array, and advanceDialog then gives the canvas a new empty
	                // array.
	                boolean nonBlankText = false;
	                if (BitmapFont.canvas.inputBuffer.length != 0) {
	                    if (screenState == 1) {
	                        PetScreen.playerName = BitmapFont.canvas.inputBuffer;
	                    }
	                    if (screenState == 6
	                            || screenState == 10) {
	                        PetScreen.dogName = BitmapFont.canvas.inputBuffer;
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
	        // States 0, 8 and 9 have no way back.
	        if (screenState != 0 && screenState != 8
	                && screenState != 9) {
	            goBack = true;
	        }
	        if (isTextBox) {
	            // Only go back when there was nothing left to delete
	            if (BitmapFont.canvas.deleteInputChar()) {
	                goBack = false;
	            } else {
	                goBack = true;
	            }
	            updateSoftKeys();
	        }
	        if (goBack) {
	            advanceDialog(-1);
	        }
	    }
	    ActionStateMachine model = PetScreen.pet;
	    PetScreen.updateClock(false);

	    if (screenState == 1 || screenState == 6
	            || screenState == 10) {
	        // Typed characters are read every update during the text steps, with the elapsed time
	        // passed along.
	        BitmapFont.canvas.handleTextInput(BitmapFont.canvas.getElapsed());
	    }

	    if (screenState == 4) {
	        if (BitmapFont.canvas.isKeyPressed(17)
	                || BitmapFont.canvas.isKeyPressed(4)) {
	            // Looks wrap over six: left from 0 gives 5, and right from 5 gives 0. Both the
	            // intro dog and the pet get the new look, followed by a fresh idle animation.
	            model.lookIndex--;
	            if (model.lookIndex < 0) {
	                model.lookIndex += 6;
	            }
	            introDog.applyLook(model.lookIndex, false);
	            model.applyLook(model.lookIndex, model.aActive);
	            playRandomPetAnim();
	        }
	        if (BitmapFont.canvas.isKeyPressed(18)
	                || BitmapFont.canvas.isKeyPressed(6)) {
	            model.lookIndex++;
	            if (model.lookIndex >= 6) {
	                model.lookIndex -= 6;
	            }
	            introDog.applyLook(model.lookIndex, false);
	            model.applyLook(model.lookIndex, model.aActive);
	            playRandomPetAnim();
	        }
	    }

	    // Skipped in the update that left the intro, because the pet has just been set up for the
	    // next screen.
	    if (needsUpdate) {
	        updateActors();
	    }
	}
	/**
	 * Wall-clock milliseconds. Every round deadline is an absolute value of this clock, so
	 * deadlines keep running in updates that do not check them, such as while paused.
	 */
	public static long nowMillis() {
	    return System.currentTimeMillis();
	}
	/**
	 * One scene update. While a prompt is open, only paging runs. Otherwise the next queued prompt
	 * is shown, or the arrival prompts run once, the date is checked, and then either the room and
	 * round logic of sceneMode 0 or the shop states of sceneMode 2 run.
	 */
	public final void update() {
	    PetScreen.updateClock(PetScreen.overlayOpen);

	    if (!dialogOpen) {
	        if (queueHead != queueTail) {
	            // Show the next queued prompt
	            PetScreen.overlayOpen = true;
	            // The soft keys are saved before the prompt replaces them, so that closing the
	            // last prompt can restore them.
	            savedLeftKey = PetScreen.leftSoftKey;
	            savedRightKey = PetScreen.rightSoftKey;

	            showDialogNow(queuedTextIds[queueHead],
	                    queuedArgs[queueHead],
	                    queuedImages[queueHead]);
	            popQueue();

	            // Soft key 166 is shown while more pages remain, and 12 on the last page.
	            if (!BitmapFont.canvas.isDialogComplete()) {
	                PetScreen.setSoftKeys(166,
	                        PetScreen.noLabel);
	                return;
	            }
	            PetScreen.setSoftKeys(12,
	                    PetScreen.noLabel);
	            return;
	        }
	        if (arrivalPending) {
	            // The first arrival prompt needs BitmapFont.running and is shown only once until
	            // restart.
	            if (!tutorialShown && BitmapFont.running) {
	                pushQueue(135, new char[][]{
	                    PetScreen.dogName
	                }, "/li.png");
	                BitmapFont.canvas.startPlayer(5, 1);
	                tutorialShown = true;
	            }

	            // When lastLevel2 is 0, a pendingGreeting of 1 queues greeting 121 with both names
	            // and clears the greeting; otherwise, after an entry from the menu, trapped items
	            // are removed.
	            if (BitmapFont.game.lastLevel2 == 0) {
	                if (BitmapFont.canvas.pendingGreeting != 1) {
	                    if (BitmapFont.canvas.pendingGreeting != 1) {
	                        if (enteredFromMenu) {
	                            boolean trappedItem = false;
	                            // Every node with value 49 is removed from lists 3, 4 and 5.
	                            // findIndex is called again after each removal until it returns
	                            // -1, so duplicates are removed too.
	                            for (int i = 3; i <= 5; i++) {
	                                for (int idx = BitmapFont.findIndex(49, i);
	                                     idx != -1; idx = BitmapFont.findIndex(49, i)) {
	                                    trappedItem = true;
	                                    BitmapFont.removeNode(idx, i);
	                                }
	                            }
	                            // A removal costs something. With money at 0 or below, one item is
	                            // taken from list 2 if it has any used cell, otherwise from list
	                            // 4, followed by prompt 132; prompt 133 shows when both lists are
	                            // empty.
	                            if (trappedItem) {
	                                pushQueue(130, null, "/pi.png");
	                                BitmapFont.canvas.startPlayer(4, 1);

	                                if (PetScreen.money <= 0) {
	                                    int bagCount = BitmapFont.countUsed(2);
	                                    int bottleCount = BitmapFont.countUsed(4);
	                                    if (bagCount != 0 || bottleCount != 0) {
	                                        int slot;
	                                        if (bagCount != 0) {
	                                            slot = 2;
	                                        } else {
	                                            slot = 4;
	                                        }
	                                        // Only the first used cell, the first whose first int
	                                        // is not -1, is cleared; the break stops after one.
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
	                                    // With money left, up to 30 is taken: 12 money loses all
	                                    // 12, and 50 loses 30, leaving 20. Prompt 131 shows the
	                                    // amount.
	                                    int energyLoss;
	                                    if (PetScreen.money < 30) {
	                                        energyLoss = PetScreen.money;
	                                    } else {
	                                        energyLoss = 30;
	                                    }
	                                    PetScreen.money -= energyLoss;
	                                    pushQueue(131,
	                                            new char[][]{
	                                                    Integer.toString(energyLoss).toCharArray()
	                                            }, "/pi.png");
	                                }
	                            }
	                        }
	                    } else {
	                        BitmapFont.canvas.pendingGreeting = 0;
	                        pushQueue(122, new char[][]{
	                            PetScreen.dogName
	                        }, "/ni.png");
	                    }
	                } else {
	                    BitmapFont.canvas.pendingGreeting = 0;
	                    pushQueue(121, new char[][]{
	                        PetScreen.playerName, PetScreen.dogName
	                    }, "/ni.png");
	                }
	            } else if (BitmapFont.game.lastLevel2 == 1) {
	                // Prompt 128 with both names shows while noticeShown is false, or on an entry
	                // from the menu when random(10) returns 0. Otherwise, on an entry from the
	                // menu with noticeArmed set, prompt 129 shows when random(8) returns 0.
	                if (noticeShown
	                        && (!enteredFromMenu || PetScreen.random(10) != 0)) {
	                    if (noticeArmed && enteredFromMenu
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

	            enteredFromMenu = false;
	            arrivalPending = false;
	        }

	        // A changed day restocks the shops and, because true is passed, grants 40 money.
	        refreshDate(true);

	        switch (BitmapFont.sceneMode) {
	            case 0: {
	                if (!paused) {
	                    BitmapFont.game.tick();
	                    // When actionPending is set, the update goes to updateDialog. With no
	                    // round running, the room updates, and a room in bucket 0 calls
	                    // advanceDialog(false).
	                    if (!actionPending) {
	                        if (isPlaying()) {
	                            // A round in phase 3 becomes idle (phase 4) here, and the rest of
	                            // the update is skipped.
	                            if (phase != 3) {
	                                // Time runs only in phase 1 and only while no deadline is
	                                // holding the round. Example: 30 ms left and 50 ms elapsed
	                                // gives -20, clamped to 0. Nothing here ends the round at 0,
	                                // but awardScore then yields a total of 0.
	                                if (!isBusy() && phase == 1 && timeLeft > 0L) {
	                                    timeLeft -= BitmapFont.canvas.getElapsed();
	                                    if (timeLeft < 0L) {
	                                        timeLeft = 0L;
	                                    }
	                                }
	                                if (messageId == -2) {
	                                    BitmapFont.dogSprite.advanceFrame();
	                                }

	                                // All timed round logic runs only while the game model's
	                                // statusCode is 103.
	                                if (BitmapFont.game.statusCode == 103) {
	                                    // Key 21 during the countdown or play quits: the round
	                                    // loses its perfect mark, status 3 is set and endRound
	                                    // runs.
	                                    if (phase < 2 && BitmapFont.canvas.isKeyPressed(21)) {
	                                        perfectFlag = false;
	                                        BitmapFont.game.setStatus(3);
	                                        endRound();
	                                        return;
	                                    }

	                                    // Countdown before the round starts
	                                    if (introDeadline != -1 && introDeadline < nowMillis()) {
	                                        introDeadline = -1;
	                                        // A fresh round loads its stage's limit: stage 258
	                                        // gets 45000 ms, and stages not listed, such as 256,
	                                        // get 10000 ms. A retry keeps whatever time was left.
	                                        if (!retryRound) {
	                                            int timeLimit;
	                                            switch (stageId) {
	                                                case 257:
	                                                    timeLimit = 30000;
	                                                    break;
	                                                case 258:
	                                                    timeLimit = 45000;
	                                                    break;
	                                                case 259:
	                                                    timeLimit = 30000;
	                                                    break;
	                                                case 260:
	                                                    timeLimit = 30000;
	                                                    break;
	                                                case 261:
	                                                    timeLimit = 40000;
	                                                    break;
	                                                case 262:
	                                                    timeLimit = 45000;
	                                                    break;
	                                                case 512:
	                                                    timeLimit = 12000;
	                                                    break;
	                                                case 513:
	                                                    timeLimit = 17000;
	                                                    break;
	                                                case 514:
	                                                    timeLimit = 25000;
	                                                    break;
	                                                case 515:
	                                                    timeLimit = 30000;
	                                                    break;
	                                                case 516:
	                                                    timeLimit = 35000;
	                                                    break;
	                                                case 517:
	                                                    timeLimit = 35000;
	                                                    break;
	                                                case 518:
	                                                    timeLimit = 40000;
	                                                    break;
	                                                case 768:
	                                                    timeLimit = 15000;
	                                                    break;
	                                                case 769:
	                                                    timeLimit = 20000;
	                                                    break;
	                                                case 770:
	                                                    timeLimit = 30000;
	                                                    break;
	                                                case 771:
	                                                    timeLimit = 40000;
	                                                    break;
	                                                case 772:
	                                                    timeLimit = 50000;
	                                                    break;
	                                                case 773:
	                                                    timeLimit = 50000;
	                                                    break;
	                                                case 774:
	                                                    timeLimit = 40000;
	                                                    break;
	                                                default:
	                                                    timeLimit = 10000;
	                                                    break;
	                                            }
	                                            timeLeft = timeLimit;
	                                        }

	                                        // Play starts. The wheel and column modes hold input
	                                        // for one more second through startDelayDeadline,
	                                        // which isBusy honours.
	                                        phase = 1;
	                                        if (mode == 768) {
	                                            startDelayDeadline
	                                                    = nowMillis() + 1000;
	                                        }
	                                        if (mode == 512) {
	                                            startDelayDeadline
	                                                    = nowMillis() + 1000;
	                                        }
	                                    }

	                                    // When the post-result wait of mode 256 ends, the dog's
	                                    // note index moves to the next note that is not hidden.
	                                    if (advanceDeadline != -1 && advanceDeadline < nowMillis()) {
	                                        advanceDeadline = -1;
	                                        currentNote = nextVisibleNote(currentNote);
	                                    }

	                                    // Play the hit or miss animation of the last press
	                                    if (reactionDeadline != -1 && reactionDeadline < nowMillis()) {
	                                        reactionDeadline = -1;
	                                        // Results 1 and 2 play the reaction animation for the
	                                        // mode and combo step, then advance comboStep. Result
	                                        // 3 sets retryFlag, plays the fail animation and
	                                        // resets the combo.
	                                        if (beatResult != 3) {
	                                            if (beatResult != 2) {
	                                                int animationId;
	                                                if (mode != 256) {
	                                                    if (mode != 512) {
	                                                        if (mode == 768) {
	                                                            // Mode 768 caps the step at the stage index.
	                                                            // Example: stage 771 with comboStep 5 uses step 3,
	                                                            // so a mistimed press plays animation 167.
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
	                                                            // In mode 256, step 2 uses its own animation on
	                                                            // stage 257.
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
	                                            comboStep = nextVisibleNote(comboStep);

	                                            // In mode 768, bits 1 and 4 of bonusMask act on
	                                            // every result: bit 1 swaps the current note's
	                                            // column, and bit 4 cycles its colour.
	                                            if (mode == 768) {
	                                                if ((bonusMask & 1) != 0) {
	                                                    swapNoteColumn();
	                                                }
	                                                if ((bonusMask & 4) != 0) {
	                                                    bumpColor(currentNote);
	                                                }
	                                            }
	                                        } else {
	                                            retryFlag = true;
	                                            BitmapFont.game.setAnim(getFailAnim());
	                                            comboStep = 0;
	                                        }
	                                        // The result message follows 2000 ms after the
	                                        // reaction.
	                                        resultDeadline = nowMillis() + 2000;
	                                    }

	                                    if (resultDeadline != -1 && resultDeadline < nowMillis()) {
	                                        resultDeadline = -1;
	                                        // Results 1 and 2 show message 29 or 31 for 3000 ms.
	                                        // Result 3 shows message 30 and rebuilds the round
	                                        // from the same layout as a retry.
	                                        if (beatResult != 3) {
	                                            int resultMessage;
	                                            if (beatResult != 2) {
	                                                resultMessage = 29;
	                                            } else {
	                                                resultMessage = 31;
	                                            }
	                                            resultMessageEnd = nowMillis() + showMessage(resultMessage);
	                                        } else {
	                                            showMessage(30);
	                                            setupBeats(layoutData,
	                                                    noteCount, noteGoal, true);
	                                        }
	                                        // Clearing the result also stops the re-arming of mode
	                                        // 256's advance or completion deadline, so that
	                                        // countdown really starts from here.
	                                        beatResult = 0;
	                                        if (mode == 768) {
	                                            hideLowerNotes = true;
	                                        }
	                                    }

	                                    if (resultMessageEnd != -1 && resultMessageEnd < nowMillis()) {
	                                        resultMessageEnd = -1;
	                                    }

	                                    if (completeDeadline != -1 && completeDeadline < nowMillis()) {
	                                        completeDeadline = -1;
	                                        completeRound();
	                                    }

	                                    // Note movement and key 14 input run only while isBusy is
	                                    // false.
	                                    if (!isBusy()) {
	                                        if (mode == 256 && phase == 1) {
	                                            // Mode 256 offers the dog's note and the landing
	                                            // note two ahead to bounceNote, which decides
	                                            // whether each one actually moves.
	                                            bounceNote(currentNote);
	                                            bounceNote(currentNote + 2);
	                                        }
	                                        if (mode == 512) {
	                                            moveWheel();
	                                        }

	                                        if (mode == 768) {
	                                            // wrapSpan is the height of note sprite 0 in fixed
	                                            // point, and halfSpan is half of it. The two speeds
	                                            // are the per-second column rates converted into
	                                            // this update's distance.
	                                            int wrapSpan = PetScreen.intToFixed(
	                                                    BitmapFont.backScreen.getHeight(0));
	                                            int halfSpan = PetScreen.intToFixed(
	                                                    BitmapFont.backScreen.getHeight(0) / 2);
	                                            int leftSpeed = scaleTime(
	                                                    PetScreen.intToFixed(leftColumnSpeed));
	                                            int rightSpeed = scaleTime(
	                                                    PetScreen.intToFixed(rightColumnSpeed));

	                                            // Notes rise and wrap around to the bottom
	                                            for (int i = 0; i < noteCount - 1; i++) {
	                                                int speed;
	                                                // Even notes use the left rate and odd notes the
	                                                // right. The loop stops before the last note, so the
	                                                // origin note never moves.
	                                                if ((i & 1) != 0) {
	                                                    speed = rightSpeed;
	                                                } else {
	                                                    speed = leftSpeed;
	                                                }
	                                                int base = i * 4;
	                                                // y counts up from the screen bottom, because
	                                                // drawNote draws at screenHeight minus y, so
	                                                // subtracting the rate lowers the note. Past
	                                                // -halfSpan it jumps up by the screen height plus
	                                                // one sprite height: with a 320-pixel screen and a
	                                                // 40-pixel sprite, -21 becomes 339.
	                                                int ypos = noteData[base + 1] - speed;
	                                                if (ypos < -halfSpan) {
	                                                    ypos += PetScreen.intToFixed(PetScreen.screenHeight)
	                                                            + wrapSpan;
	                                                    // A wrapped note gets a new random colour unless it
	                                                    // is used, and it becomes visible again.
	                                                    if ((noteData[base + 3] & 0xc) == 0) {
	                                                        noteData[base + 2] = PetScreen.random(4);
	                                                    }
	                                                    noteData[base + 3] &= ~1;
	                                                }
	                                                // Right after a result, the notes that are now in
	                                                // the lower half of the screen are hidden.
	                                                if (hideLowerNotes
	                                                        && PetScreen.fixedToInt(ypos)
	                                                        < PetScreen.screenHeight * 50 / 100) {
	                                                    noteData[base + 3] |= 1;
	                                                }
	                                                noteData[base + 1] = ypos;
	                                            }
	                                            hideLowerNotes = false;

	                                            // Timed effects: bit 2 swaps the current note's
	                                            // column, 8 cycles its colour, 0x10 cycles the
	                                            // colour of each note for which random(2) gives 0,
	                                            // and 0x20 cycles every note's colour. Example:
	                                            // stage index 4 has mask 10, which is bits 2 and 8.
	                                            if (nextBonusTime < nowMillis()) {
	                                                if ((bonusMask & 2) != 0) {
	                                                    swapNoteColumn();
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

	                                        // Key 14 is the action key in every mode and also
	                                        // hides the hint. In mode 256 it starts a jump at 20
	                                        // units of screen height unless a jump is already
	                                        // under way.
	                                        if (BitmapFont.canvas.isKeyPressed(14)) {
	                                            hintVisible = false;
	                                            if (mode == 256 && !jumping) {
	                                                jumpSpeed = scaleSpeed(20,
	                                                        PetScreen.screenHeight);
	                                                jumping = true;
	                                            }
	                                            if (mode == 512) {
	                                                // In mode 512, a press within 14 angle units of a
	                                                // free target is judged, and within 7 it is a hit. A
	                                                // hit flags both target and marker as hit; a
	                                                // mistimed press flags both as missed. A press
	                                                // outside 14 is result 3 and fails the round.
	                                                if (isInHitRange()) {
	                                                    if ((noteData[targetNote * 4 + 3]
	                                                            & 0xc) == 0) {
	                                                        reactionDeadline = nowMillis()
	                                                                + 3000;

	                                                        if (isHitSucceeded()) {
	                                                            score++;
	                                                            if (chainedFlag) {
	                                                                // A hit that continues a chain adds 1 to streak, and
	                                                                // one that starts a chain adds 2.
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
	                                                            chainBonusGiven = false;
	                                                        }

	                                                        // countHit counts the used notes. Below the goal, a
	                                                        // new free target is searched from a random start
	                                                        // and the spin rates change with the count; at the
	                                                        // goal, the round completes after 3000 ms. Example:
	                                                        // stage 514 has goal 3, so the third used note
	                                                        // completes it.
	                                                        int count = countHit();
	                                                        if (count != noteGoal) {
	                                                            targetNote = findFreeNote(
	                                                                    PetScreen.random(currentNote - 1));
	                                                            setSpin(count);
	                                                        } else {
	                                                            completeDeadline = nowMillis() + 3000;
	                                                        }
	                                                    }
	                                                } else {
	                                                    beatResult = 3;
	                                                    reactionDeadline = nowMillis() + 1000;
	                                                }
	                                            }
	                                            // In mode 768, each moving note is tried as the
	                                            // target. Every free note in range with the origin
	                                            // note's colour is judged, so one press can judge
	                                            // several notes. If no note is in range, the press
	                                            // is result 3.
	                                            if (mode == 768) {
	                                                boolean hasNote = false;
	                                                for (int i = 0; i < noteCount - 1; i++) {
	                                                    targetNote = i;
	                                                    if (isInHitRange()) {
	                                                        hasNote = true;
	                                                        if ((noteData[targetNote * 4
	                                                                + 3] & 0xc) == 0) {
	                                                            reactionDeadline = nowMillis()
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
	                                                                chainBonusGiven = false;
	                                                            }

	                                                            if (countHit() == noteGoal) {
	                                                                completeDeadline
	                                                                        = nowMillis() + 2000;
	                                                            }
	                                                        }
	                                                    }
	                                                }

	                                                if (!hasNote) {
	                                                    beatResult = 3;
	                                                    reactionDeadline = nowMillis() + 1000;
	                                                }
	                                            }
	                                        }

	                                        // The hint appears only once, the first time a note
	                                        // comes near the hit range.
	                                        if (hintPending && isNearHitRange()) {
	                                            hintPending = false;
	                                            hintVisible = true;
	                                        }
	                                    }

	                                    if (mode == 256) {
	                                        // A jump needs a note two ahead, so jumps are only
	                                        // processed while currentNote is below noteCount - 2.
	                                        int numIterations = noteCount - 2;
	                                        if (jumping && currentNote < numIterations) {
	                                            // The dog rises until its offset reaches the height
	                                            // difference to the landing note. There it is
	                                            // clamped, the landing is judged, and it starts back
	                                            // down at -20.
	                                            jumpOffset += scaleTime(jumpSpeed);

	                                            int jumpHeight = noteData[(currentNote + 2) * 4 + 1]
	                                                    - noteData[currentNote * 4 + 1];

	                                            if (jumpOffset > jumpHeight) {
	                                                jumpOffset = jumpHeight;
	                                                jumpSpeed = scaleSpeed(-20, PetScreen.screenHeight);

	                                                // The landing is judged by the x gap between the
	                                                // landing note and the dog's note: under 6% of the
	                                                // screen width is in range, and under 3% is a hit. A
	                                                // landing outside the range is result 3.
	                                                if (isInHitRange()) {
	                                                    reactionDeadline = nowMillis() + 1000;

	                                                    if (isHitSucceeded()) {
	                                                        score++;
	                                                        // In mode 256, streak grows only on chained hits: +2
	                                                        // for the first chained hit, +1 after that.
	                                                        if (chainedFlag) {
	                                                            if (!chainBonusGiven) {
	                                                                chainBonusGiven = true;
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
	                                                        chainBonusGiven = false;
	                                                    }
	                                                } else {
	                                                    reactionDeadline = nowMillis() + 1000;
	                                                    beatResult = 3;
	                                                }
	                                            }
	                                            // When the dog is back at its note, the jump ends.
	                                            if (jumpOffset < 0) {
	                                                jumpOffset = 0;
	                                                jumping = false;
	                                            }
	                                        }
	                                        // After landing with a result, the round completes in
	                                        // 1000 ms if currentNote + 1 reaches noteCount - 2;
	                                        // otherwise the advance waits 7000 ms. Both deadlines
	                                        // are re-armed each update until the result clears.
	                                        // Example: stage 257 has 5 notes, so at currentNote 0,
	                                        // 1 is below 3 and the dog advances.
	                                        if (!jumping && (beatResult & 3) != 0) {
	                                            if (currentNote + 1 >= noteCount - 2) {
	                                                completeDeadline = nowMillis()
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
	                // Pause branch: pushes the prompt at pauseMessageIndex with both names, then
	                // advances the index, going back to 0 past the end of messages.
	                int[] messages = {};
	                char[][] args = {
	                        PetScreen.playerName,
	                        PetScreen.dogName,
	                };
	                pushQueue(messages[pauseMessageIndex], args, "/pi.png");
	                pauseMessageIndex++;
	                if (pauseMessageIndex >= messages.length) {
	                    pauseMessageIndex = 0;
	                    return;
	                }
	                break;
	            }
	            // sceneMode 2 runs the shop by its sub-state counterL and always ends with
	            // updateObjects.
	            case 2: {
	                switch (BitmapFont.counterL) {
	                    case 0:
	                        updateRoom();
	                        break;
	                    case 1:
	                        updateRoom();
	                        break;
	                    case 2:
	                        // In state 2, key 21 on a finished text pays. A payResult of 1 opens
	                        // dialog 4 and 2 opens dialog 5; any other result closes the box and
	                        // applies the bought good by levelCount.
	                        if (BitmapFont.canvas.isKeyPressed(21)) {
	                            if (BitmapFont.canvas.isDialogComplete()) {
	                                int payResult = BitmapFont.payCost();
	                                if (payResult != 1) {
	                                    if (payResult != 2) {
	                                        BitmapFont.canvas.closeTextBox();
	                                        BitmapFont.setDialog(0);
	                                        // Good 55 wins 100 money when random(15) returns 0
	                                        // (prompt 117) and shows prompt 118 otherwise. Good 57
	                                        // advances shopIndex, wrapping from 4 to 0. Goods 54,
	                                        // 56 and -15 to -17 show prompt 119.
	                                        if (BitmapFont.levelCount == 55) {
	                                            if (PetScreen.random(15) == 0) {
	                                                PetScreen.money += 100;
	                                                pushQueue(117, new char[][]{
	                                                        PetScreen.playerName,
	                                                        Integer.toString(100).toCharArray()
	                                                }, null);
	                                                BitmapFont.canvas.startPlayer(5, 1);
	                                            } else {
	                                                pushQueue(118, new char[][]{
	                                                        PetScreen.playerName
	                                                }, null);
	                                                BitmapFont.canvas.startPlayer(4, 1);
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
	                                        BitmapFont.canvas.closeTextBox();
	                                        BitmapFont.setDialog(5);
	                                    }
	                                } else {
	                                    BitmapFont.canvas.closeTextBox();
	                                    BitmapFont.setDialog(4);
	                                }
	                            } else if (BitmapFont.canvas.isKeyPressed(21)) {
	                                BitmapFont.canvas.nextTextPage();
	                                if (BitmapFont.canvas.isDialogComplete()) {
	                                    PetScreen.setSoftKeys(105, 13);
	                                } else {
	                                    PetScreen.setSoftKeys(166,
	                                            PetScreen.noLabel);
	                                }
	                            }
	                        }
	                        // Key 22 closes the box and returns to dialog 1 with menu 2, in both
	                        // state 2 and state 3.
	                        if (BitmapFont.canvas.isKeyPressed(22)) {
	                            BitmapFont.canvas.closeTextBox();
	                            BitmapFont.setDialog(1);
	                            BitmapFont.selectMenu(2);
	                        }
	                        break;
	                    case 3:
	                        // State 3 pages its text the same way; on a finished text, tryDeploy
	                        // decides whether the box closes.
	                        if (BitmapFont.canvas.isKeyPressed(21)) {
	                            if (!BitmapFont.canvas.isDialogComplete()) {
	                                if (BitmapFont.canvas.isKeyPressed(21)) {
	                                    BitmapFont.canvas.nextTextPage();
	                                    if (!BitmapFont.canvas.isDialogComplete()) {
	                                        PetScreen.setSoftKeys(166,
	                                                PetScreen.noLabel);
	                                    } else {
	                                        PetScreen.setSoftKeys(106, 13);
	                                    }
	                                }
	                            } else if (BitmapFont.tryDeploy()) {
	                                BitmapFont.canvas.closeTextBox();
	                                BitmapFont.setDialog(0);
	                            }
	                        }
	                        if (BitmapFont.canvas.isKeyPressed(22)) {
	                            BitmapFont.canvas.closeTextBox();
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
	    } else if (BitmapFont.canvas.isKeyPressed(21)) {
	        if (BitmapFont.canvas.nextTextPage()) {
	            if (queueHead == queueTail) {
	                PetScreen.overlayOpen = false;
	                dialogOpen = false;
	                PetScreen.setSoftKeys(savedLeftKey, savedRightKey);
	                return;
	            }
	            showDialogNow(queuedTextIds[queueHead],
	                    queuedArgs[queueHead],
	                    queuedImages[queueHead]);
	            popQueue();

	            if (!BitmapFont.canvas.isDialogComplete()) {
	                PetScreen.setSoftKeys(166,
	                        PetScreen.noLabel);
	                return;
	            }
	            PetScreen.setSoftKeys(12,
	                    PetScreen.noLabel);
	            return;
	        }
	        if (BitmapFont.canvas.isDialogComplete()) {
	            PetScreen.setSoftKeys(12,
	                    PetScreen.noLabel);
	            return;
	        }
	    }
	}
	/**
	 * Finishes a won round once: only phase 1 passes, and it leaves the round in phase 2. It
	 * stores the stage's win animation (stage 514 gives 134), sets status 3, queues the
	 * first-clear and page prompts, recounts the begun pages and shows the continue key.
	 */
	public final void completeRound() {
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
	        completionAnim = animationId;
	        BitmapFont.game.setStatus(3);

	        // The first clear of the stage whose flag sits at cellHeightPx in flagArray queues
	        // prompt 95 with the stage's label.
	        if (!BitmapFont.flagArray[cellHeightPx]) {
	            BitmapFont.flagArray[cellHeightPx] = true;
	            pushQueue(95,
	                    new char[][]{
	                            PetScreen.dogName,
	                            PetScreen.getString(itemLabels[cellHeightPx])
	                    }, "/li.png");

	            // Every seventh stage completes a set
	            if (cellHeightPx != 0 && (cellHeightPx + 1) % 7 == 0) {
	                // The page is named by fixedWidth: 256 uses string 66, 512 uses 76, and
	                // anything else 84. Index 13 completes a page because (13 + 1) % 7 is 0.
	                // Reward index 0, 1 or 2 picks the strings for prompts 192 and 178, once per
	                // page.
	                char[][] args = new char[2][];
	                args[0] = PetScreen.dogName;
	                int rewardIndex = -1;
	                if (fixedWidth != 256) {
	                    if (fixedWidth == 512) {
	                        args[1] = PetScreen.getString(76);
	                        if (!secondPageRewarded) {
	                            rewardIndex = 1;
	                            secondPageRewarded = true;
	                        }
	                    } else {
	                        args[1] = PetScreen.getString(84);
	                        if (!thirdPageRewarded) {
	                            rewardIndex = 2;
	                            thirdPageRewarded = true;
	                        }
	                    }
	                } else {
	                    args[1] = PetScreen.getString(66);
	                    if (!firstPageRewarded) {
	                        firstPageRewarded = true;
	                        rewardIndex = 0;
	                    }
	                }
	                pushQueue(98, args, "/li.png");
	                BitmapFont.canvas.startPlayer(5, 1);

	                if (rewardIndex != -1) {
	                    pushQueue(192,
	                            new char[][]{
	                                    PetScreen.dogName,
	                                    PetScreen.getString((new int[]{180, 181, 179})[rewardIndex])
	                            }, "/li.png");
	                    pushQueue(178,
	                            new char[][]{
	                                    PetScreen.getString((new int[]{208, 210, 209})[rewardIndex])
	                            }, "/li.png");
	                }
	            }
	        }

	        // Counts begun pages: the flags at 0, 7, 14 and so on, each being the first stage of a
	        // page.
	        begunPageCount = 0;
	        for (int i = 0; i < BitmapFont.flagArray.length; i += 7) {
	            if (BitmapFont.flagArray[i]) {
	                begunPageCount++;
	            }
	        }

	        phase = 2;
	        PetScreen.setSoftKeys(PetScreen.continueKey,
	                PetScreen.noLabel);
	    }
	}
	// Called by the pet's script after a won round (completionAnim set): records the score
	public final int awardScore() {
	    // The total is timeLeft / 10 times (2 << streak) plus score minus streak. Example: 12345
	    // ms, streak 3 and score 5 give 1234 × (16 + 2) = 22212. Java uses only the low five bits
	    // of a shift count, so a streak of 31 makes 2 << 31 equal 0.
	    score -= streak;

	    int total = (int) (timeLeft / 10) * ((2 << streak) + score);
	    // The stage index, from 0 to 6, picks the best-score slot.
	    int stage = stageId & ~0x700;
	    boolean earnsItem = false;
	    boolean newBest = false;

	    // Only a strictly larger total replaces the best. A perfect round at index 3 or higher
	    // earns an item.
	    if (mode == 256) {
	        if (firstPageBests[stage] < total) {
	            newBest = true;
	            firstPageBests[stage] = total;
	        }
	        if (perfectFlag && stage >= 3) {
	            earnsItem = true;
	        }
	    }

	    if (mode == 768) {
	        if (thirdPageBests[stage] < total) {
	            newBest = true;
	            thirdPageBests[stage] = total;
	        }
	        if (perfectFlag && stage >= 3) {
	            earnsItem = true;
	        }
	    }

	    if (mode == 512) {
	        if (secondPageBests[stage] < total) {
	            secondPageBests[stage] = total;
	            newBest = true;
	        }
	        if (perfectFlag && stage >= 3) {
	            earnsItem = true;
	        }
	    }

	    if (newBest) {
	        pushQueue(96, new char[][]{
	            PetScreen.dogName
	        }, "/li.png");
	    }

	    if (earnsItem) {
	        pushQueue(97, new char[][]{PetScreen.dogName}, "/li.png");
	        BitmapFont.canvas.startPlayer(5, 1);

	        // If list 0 has room, one of three goods is added at random, with the values from
	        // dMoney and dComfort at the same pick. Otherwise prompt 192 shows string 200 and
	        // shopIndex advances.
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
	/**
	 * Draws the frame once BitmapFont.ready is set: the page while actionPending holds; otherwise,
	 * for sceneMode 0 or 2, the room and its nodes, then the round notes and timer or the room
	 * overlay, the message bubble, the text box and the soft keys.
	 */
	public final void paint(Graphics g) {
	    if (BitmapFont.ready) {
	        if (actionPending) {
	            drawPage(g);
	        } else if (BitmapFont.sceneMode == 0 || BitmapFont.sceneMode == 2) {
	            // Fill the area around a view smaller than the screen
	            if (BitmapFont.roomImageWidth < PetScreen.screenWidth
	                    || BitmapFont.roomImageHeight < PetScreen.screenHeight) {
	                // The border colour comes from the room's bucket; an unknown bucket returns
	                // with nothing else drawn.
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
	                // Strips of width backdropX on the left and right fill a room narrower than
	                // the screen.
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
	            // The room image is clipped to its own area at backdropX, so the nodes drawn after
	            // it stay inside the room.
	            g.setClip(BitmapFont.backdropX, 0, BitmapFont.roomImageWidth, BitmapFont.roomImageHeight);
	            g.drawImage(image, BitmapFont.backdropX, 0, 20);

	            // Shop mode draws every node in the room's list, then the loop sprite, the money,
	            // the board in state 1, and the banner in states 0 and 1 when no dialog shows.
	            if (BitmapFont.sceneMode == 2) {
	                int mapCode = BitmapFont.game.shownRoom;
	                for (byte mapNode = BitmapFont.listHeads[mapCode];
	                     mapNode != -1;
	                     mapNode = BitmapFont.nextIndex[mapCode][mapNode]) {
	                    BitmapFont.cellGrid[mapCode][mapNode].draw(g);
	                }

	                BitmapFont.currentLoop.drawSprite(g, 0, 0, 0, false);
	                drawMoney(g);

	                if (BitmapFont.counterL == 1) {
	                    BitmapFont.drawBoard(g);
	                }
	                if ((BitmapFont.counterL == 0 || BitmapFont.counterL == 1)
	                        && !BitmapFont.canvas.dialogVisible) {
	                    drawBanner(g);
	                }

	                BitmapFont.canvas.drawTextBox(g);
	                PetScreen.drawSoftKeys(g);
	                return;
	            }

	            // Nodes behind the player first, then the player, then the rest
	            int mapCode = BitmapFont.game.shownRoom;
	            for (byte mapNode = BitmapFont.listHeads[mapCode];
	                 mapNode != -1;
	                 mapNode = BitmapFont.nextIndex[mapCode][mapNode]) {
	                // Drawn behind the player: nodes deeper than the player (posZ greater than
	                // fixedZ) or with flag 4, unless flag 8 is set.
	                if ((BitmapFont.cellGrid[mapCode][mapNode].posZ > BitmapFont.game.fixedZ
	                        || (BitmapFont.cellGrid[mapCode][mapNode].flags & 4) != 0)
	                        && (BitmapFont.cellGrid[mapCode][mapNode].flags & 8) == 0) {
	                    BitmapFont.cellGrid[mapCode][mapNode].draw(g);
	                }
	            }

	            BitmapFont.game.drawAll(g);

	            int frontMapCode = BitmapFont.game.shownRoom;
	            for (byte mapNode = BitmapFont.listHeads[frontMapCode];
	                 mapNode != -1;
	                 mapNode = BitmapFont.nextIndex[frontMapCode][mapNode]) {
	                // Drawn in front: nodes at or before the player's depth or with flag 8, unless
	                // flag 4 is set.
	                if ((BitmapFont.cellGrid[frontMapCode][mapNode].posZ <= BitmapFont.game.fixedZ
	                        || (BitmapFont.cellGrid[frontMapCode][mapNode].flags & 8) != 0)
	                        && (BitmapFont.cellGrid[frontMapCode][mapNode].flags & 4) == 0) {
	                    BitmapFont.cellGrid[frontMapCode][mapNode].draw(g);
	                }
	            }

	            BitmapFont.drawCursor(g);

	            // Debug flag 9 shows the gauges; flag 8 below prints the frame delta.
	            if (PetScreen.debugFlags[9]) {
	                g.setClip(0, 0, PetScreen.screenWidth,
	                        PetScreen.screenHeight);
	                BitmapFont.game.drawGauges(g);
	            }

	            if (isPlaying()) {
	                // Notes show only during play with no fail pending. Notes below currentNote %
	                // noteCount are drawn first, then the next two, and the current note last so
	                // it lies on top; drawNote skips indices past the table.
	                if (BitmapFont.game.statusCode == 103 && phase == 1 && !retryFlag) {
	                    int passedNotes = currentNote % noteCount;
	                    for (int i = 0; i < passedNotes; i++) {
	                        drawNote(g, i);
	                    }
	                    drawNote(g, currentNote + 1);
	                    drawNote(g, currentNote + 2);
	                    drawNote(g, currentNote);

	                    // The hint blinks every 500 ms while a note is in hit range and stays on
	                    // while one is only near; otherwise it shows -2.
	                    if (hintVisible) {
	                        boolean nearMatch = false;
	                        boolean match = false;
	                        if (mode == 768) {
	                            // Every moving note is tried, which leaves targetNote at the last
	                            // moving note.
	                            for (int i = 0; i < noteCount - 1; i++) {
	                                targetNote = i;
	                                if (isNearHitRange()) {
	                                    nearMatch = true;
	                                }
	                                if (isInHitRange()) {
	                                    match = true;
	                                }
	                            }
	                        } else {
	                            nearMatch = isNearHitRange();
	                            match = isInHitRange();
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

	                    String timeText = "";
	                    int x = PetScreen.screenWidth - BitmapFont.cursor.getWidth(34) + 11;

	                    // The time is shown as m:ss:hh. Example: 65432 ms gives 6543 % 100 = 43
	                    // hundredths and 65 s, so the text is 1:05:43.
	                    int ms = (int) timeLeft;
	                    int hundredths = ms * 100 / 1000 % 100;
	                    int secs = ms / 1000;
	                    int min = secs / 60;
	                    int s = secs % 60;

	                    int showMinutes = 1;
	                    if (showMinutes != 0) {
	                        timeText += min + ":";
	                    }
	                    if (s < 10) {
	                        timeText += "0";
	                    }
	                    timeText += s;
	                    if (showMinutes != 0) {
	                        timeText += ":";
	                        if (hundredths < 10) {
	                            timeText += "0";
	                        }
	                        timeText += hundredths;
	                    }

	                    if (timeText != null) {
	                        // Each character gets the width of '0' plus 1, so the text does not
	                        // shift as the digits change.
	                        int digitWidth = PetScreen.measureChar('0', 2) + 1;
	                        PetScreen.drawTextFixedWidth(
	                                g, timeText.toCharArray(), 2,
	                                x, 5, digitWidth, ':');
	                    }
	                }
	            } else {
	                // Outside a round: the overlay, the board in inputMode 2, the banner when no
	                // dialog shows, and the money in room 4.
	                drawOverlay(g);

	                if (BitmapFont.inputMode == 2) {
	                    BitmapFont.drawBoard(g);
	                }

	                if (!BitmapFont.canvas.dialogVisible) {
	                    drawBanner(g);
	                }

	                if (BitmapFont.game.shownRoom == 4) {
	                    drawMoney(g);
	                }
	            }

	            // The bubble is anchored at 95% of the width and 1/8 of the height, with its
	            // content centred on it: the clap animation for -2, or cursor frame messageId.
	            if (messageUntil > nowMillis()) {
	                int x = PetScreen.screenWidth * 19 / 20;
	                int y = PetScreen.screenHeight / 8;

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

	            BitmapFont.canvas.drawTextBox(g);
	            PetScreen.drawSoftKeys(g);

	            if (PetScreen.debugFlags[8]) {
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
	/**
	 * Draws the intro: background, the second dog if present, the pet, look arrows at step 4, and,
	 * in the text steps, the typed text centred at half height.
	 */
	public final void drawIntro(Graphics g) {
	    g.drawImage(bgImage, 0, 0, 20);
	    if (introDog != null) {
	        introDog.drawAll(g);
	    }
	    PetScreen.pet.drawAll(g);

	    if (screenState == 4) {
	        int arrowWidth = BitmapFont.cursor.getWidth(0);
	        BitmapFont.cursor.drawAnchored(g, 0,
	                arrowWidth,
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
	        String dispText = new String(BitmapFont.canvas.inputBuffer);
	        char[] withCursor = (dispText + "_").toCharArray();

	        char[] shownText;
	        if (!blinkPhase(500)) {
	            shownText = BitmapFont.canvas.inputBuffer;
	        } else {
	            shownText = withCursor;
	        }

	        // Centring uses the width including the cursor, so the text stays put while the cursor
	        // blinks on and off every 250 ms.
	        int len = PetScreen.measureText(withCursor, 1);

	        PetScreen.drawTextLine(g, shownText, 1,
	                (PetScreen.screenWidth - len) / 2, PetScreen.screenHeight / 2);
	    }
	}
	/**
	 * Draws the main menu: the banner with a colour fill beyond its edges, the menu frame for
	 * menuIndex at the scroll offset, the idle animation, the entry's caption in a bar, and two
	 * arrows.
	 */
	public final void drawMenu(Graphics g) {
	    if (topBanner != null) {
	        int bannerWidth = topBanner.getWidth();
	        int bannerHeight = topBanner.getHeight();

	        g.setColor(7763574);

	        // Fills the area right of and below a banner smaller than the screen.
	        if (bannerWidth
	                < PetScreen.screenWidth) {
	            g.fillRect(bannerWidth, 0,
	                    PetScreen.screenWidth - bannerWidth,
	                    PetScreen.screenHeight);
	        }

	        if (bannerHeight
	                < PetScreen.screenHeight) {
	            g.fillRect(0, bannerHeight,
	                    PetScreen.screenWidth,
	                    PetScreen.screenHeight - bannerHeight);
	        }

	        g.drawImage(topBanner, 0, scrollOffset, 0);
	    }

	    if (menuSprite != null) {
	        menuSprite.drawSprite(g, menuIndex,
	                0, scrollOffset, false);
	    }
	    if (menuAnimation != null) {
	        menuAnimation.drawSelf(g);
	    }

	    // Caption text for each menu entry
	    int[] captionIds = new int[8];
	    captionIds[0] = 3;
	    captionIds[1] = 4;
	    captionIds[2] = 5;
	    captionIds[3] = 160;
	    captionIds[4] = 7;
	    captionIds[5] = 6;
	    captionIds[6] = 8;
	    captionIds[7] = 9;
	    // Entry 3's caption depends on the operator: 160 without one, otherwise 158 or 159
	    // depending on getOperatorCode.
	    if (BitmapFont.canvas.hasOperator()) {
	        if (!GameScreen.getOperatorCode().equals("")) {
	            if (!GameScreen.getOperatorCode().equals("")
	                    && !GameScreen.getOperatorCode().equals("")) {
	                captionIds[3] = 158;
	            } else {
	                captionIds[3] = 159;
	            }
	        } else {
	            captionIds[3] = 160;
	        }
	    }
	    char[] title = PetScreen.getString(captionIds[menuIndex]);

	    // The bar is one font line plus 2 tall, with its top 1.5 lines plus the bar height above
	    // the bottom. With a 12-pixel font on a 320-pixel screen, it is 14 tall and starts at 288.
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
	    int arrowWidth = BitmapFont.cursor.getWidth(0);
	    BitmapFont.cursor.drawSprite(g, 0, arrowWidth, textY + (textH >> 1), false);
	    BitmapFont.cursor.drawSprite(g, 1, PetScreen.screenWidth - arrowWidth, textY + (textH >> 1), false);
	}
	/**
	 * Draws one note. It skips indices past the table, hidden notes and notes of a stopped column.
	 * A highlighted note blinks every 250 ms while the round waits for a press, the dog's note
	 * rises by jumpOffset, and the sprite follows the hit, missed and colour state.
	 */
	private void drawNote(Graphics g, int note) {
	    if (note >= noteCount) {
	        return;
	    }

	    int flags = noteData[note * 4 + 3];
	    if ((flags & 1) != 0) {
	        return;
	    }
	    int x = PetScreen.fixedToInt(noteData[note * 4 + 0]);
	    boolean highlighted = false;
	    int y = noteData[note * 4 + 1];

	    // In mode 256, odd notes are shifted right by halfWidth.
	    if (mode == 256 && (note & 1) != 0) {
	        x += PetScreen.halfWidth;
	    }

	    if (mode == 256) {
	        if (isInHitRange() && note == currentNote + 2) {
	            highlighted = true;
	        } else {
	            highlighted = false;
	        }
	    }
	    if (mode == 512) {
	        if (note == targetNote) {
	            highlighted = true;
	        } else {
	            highlighted = false;
	        }
	    }
	    // In mode 768 with timed swaps, the current note flashes during the last 2000 ms before a
	    // swap.
	    if (mode == 768 && (bonusMask & 2) != 0
	            && nextBonusTime - 2000 < nowMillis()) {
	        if (note == currentNote) {
	            highlighted = true;
	        } else {
	            highlighted = false;
	        }
	    }

	    if (mode == 768) {
	        int speed;
	        if ((note & 1) == 0) {
	            speed = leftColumnSpeed;
	        } else {
	            speed = rightColumnSpeed;
	        }
	        if (speed == 0) {
	            return;
	        }
	    }

	    // Highlighted notes blink while the round is waiting for input
	    boolean waitingForInput = phase == 1 && !jumping;
	    if (highlighted && waitingForInput && !isBusy() && blinkPhase(250)) {
	        return;
	    }

	    if (note == currentNote && phase == 1 && jumping) {
	        y += jumpOffset;
	    }

	    // Sprite 0 is free, 4 missed and 8 hit, with the hit flag winning. Mode 768 adds the
	    // colour, so a hit note of colour 2 uses sprite 10.
	    int sprite = 0;
	    if ((flags & 8) == 0) {
	        if ((flags & 4) != 0) {
	            sprite = 4;
	        }
	    } else {
	        sprite = 8;
	    }

	    if (mode == 768) {
	        sprite += noteData[note * 4 + 2];
	    }

	    int cx = 0;
	    // Flips y, because stored y counts up from the screen bottom.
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
	/**
	 * Builds the note table for a round from layout, resets all round state and deadlines, and
	 * applies the mode's start setup. The round then stays in phase 0 until introDeadline passes
	 * in update.
	 */
	private void setupBeats(int[] layout, int noteTotal, int goal, boolean retry) {
	    perfectFlag = !retry;
	    completionAnim = -1;

	    layoutData = layout;
	    noteCount = noteTotal;
	    noteGoal = goal;
	    retryRound = retry;

	    noteData = new int[noteCount * 4];

	    for (int i = 0; i < noteCount; i++) {
	        int base = i * 4;

	        // Layout x is a percentage of halfWidth and y a percentage of screenHeight. Example: x
	        // 50 with a halfWidth of 120 gives 60 pixels, stored in fixed point.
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
	    jumping = false;
	    PetScreen.setSoftKeys(68, 30);

	    finished = false;

	    spinReverseDeadline = -1;
	    startDelayDeadline = -1;
	    resultDeadline = -1;
	    reactionDeadline = -1;
	    completeDeadline = -1;
	    advanceDeadline = -1;

	    phase = 0;
	    beatResult = 0;

	    // A round built after a fail waits 4000 ms instead of 2000 and clears retryFlag.
	    if (!retryFlag) {
	        introDeadline = nowMillis() + 2000;
	    } else {
	        introDeadline = nowMillis() + 4000;
	        retryFlag = false;
	    }

	    chainBonusGiven = false;
	    chainedFlag = false;
	    streak = 0;
	    score = 0;

	    // In mode 256, the dog's first note sits at 20% of the width, and notes 0 and 1 start
	    // flagged as hit.
	    if (mode == 256) {
	        noteData[0] = PetScreen.intToFixed(PetScreen.screenWidth * 20 / 100);
	        noteData[3] |= 8;
	        noteData[7] |= 8;
	    }

	    // In mode 512, the last note is the marker, flagged as hit. A random free target is
	    // chosen, and the wheel is placed at once so the first frame shows real positions.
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

	        // The stage index sets the column rates and the bonus mask; indices 0 and 1 use only
	        // the left column.
	        int stage = stageId & ~0x700;
	        leftColumnSpeed = 30;
	        rightColumnSpeed = 30;

	        switch (stage) {
	            case 0:
	                bonusMask = 0;
	                leftColumnSpeed = 50;
	                rightColumnSpeed = 0;
	                bonusPeriod = 5000;
	                break;
	            case 1:
	                bonusMask = 4;
	                leftColumnSpeed = 55;
	                rightColumnSpeed = 0;
	                bonusPeriod = 5000;
	                break;
	            case 2:
	                leftColumnSpeed = 60;
	                rightColumnSpeed = 60;
	                bonusMask = 1;
	                bonusPeriod = 5000;
	                break;
	            case 3:
	                bonusMask = 5;
	                leftColumnSpeed = 65;
	                rightColumnSpeed = 65;
	                bonusPeriod = 5000;
	                break;
	            case 4:
	                leftColumnSpeed = 70;
	                rightColumnSpeed = 70;
	                bonusMask = 10;
	                bonusPeriod = 5000;
	                break;
	            case 5:
	                leftColumnSpeed = 72;
	                rightColumnSpeed = 72;
	                bonusMask = 18;
	                bonusPeriod = 5000;
	                break;
	            case 6:
	                leftColumnSpeed = 75;
	                rightColumnSpeed = 75;
	                bonusMask = 34;
	                bonusPeriod = 5000;
	                break;
	            default:
	                break;
	        }

	        // The last note is the fixed origin note
	        int movingNotes = noteCount - 1;
	        // Notes in one column are spacingY apart, and the two columns are offset by half of
	        // that. Example: 9 notes, a 320-pixel screen and a 40-pixel sprite give 8 moving notes
	        // and 360 / 4 = 90, so y runs 0, 45, 90 up to 315.
	        int spacingY = (BitmapFont.backScreen.getHeight(0) + PetScreen.screenHeight) / (movingNotes / 2);

	        leftColumnX = PetScreen.intToFixed(PetScreen.screenWidth * 20 / 100);
	        rightColumnX = PetScreen.intToFixed(PetScreen.screenWidth * 45 / 100);

	        for (int idx = 0; idx < movingNotes; idx++) {
	            if ((idx & 1) == 0) {
	                noteData[idx * 4 + 0] = leftColumnX;
	            } else {
	                noteData[idx * 4 + 0] = rightColumnX;
	            }
	            noteData[idx * 4 + 1] = PetScreen.intToFixed(spacingY * idx / 2);
	            noteData[idx * 4 + 2] = PetScreen.random(4);
	        }

	        noteData[(noteCount - 1) * 4 + 0]
	                = leftColumnX;
	        noteData[(noteCount - 1) * 4 + 1]
	                = PetScreen.intToFixed(PetScreen.screenHeight * 25 / 100);

	        // All moving notes start hidden and appear once they wrap.
	        int hidden = noteCount - 1;
	        for (int i = 0; i < hidden; i++) {
	            noteData[i * 4 + 3] |= 1;
	        }

	        nextBonusTime
	                = nowMillis() + bonusPeriod;
	    }

	    // Stage index 0 arms the hint.
	    if ((stageId & ~0x700) == 0) {
	        hintPending = true;
	    }
	}
	/**
	 * Sets stageId and mode, picks the layout, note count and goal for the stage, and builds the
	 * round. Modes 512 and 768 get one extra note and 256 gets two; example: 514 gives goal 3 and
	 * 7 + 1 = 8 notes. A stage with no count builds nothing and keeps the previous table.
	 */
	public final void setStage(int stage) {
	    int goal = 0;
	    int noteTotal = 0;
	    stageId = stage;
	    mode = stage & 0x700;

	    int[] layout = blankLayout;

	    if (mode == 256) {
	        if (stage == 256) {
	            layout = firstStagesLayout;
	            noteTotal = 1;
	        }
	        if (stage == 257) {
	            layout = firstStagesLayout;
	            noteTotal = 3;
	        }
	        if (stage == 258) {
	            noteTotal = 2;
	        }
	        if (stage == 259) {
	            noteTotal = 4;
	        }
	        if (stage == 260) {
	            noteTotal = 6;
	        }
	        if (stage == 261) {
	            noteTotal = 8;
	        }
	        if (stage == 262) {
	            noteTotal = 10;
	        }
	    } else if (mode != 512) {
	        if (mode == 768) {
	            noteTotal = 8;
	            switch (stage) {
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
	        goal = (stage & ~0x700) + 1;
	        noteTotal = 7;
	    }

	    if (noteTotal != 0) {
	        if (mode != 256) {
	            noteTotal++;
	        } else {
	            noteTotal += 2;
	        }
	        setupBeats(layout, noteTotal, goal, false);
	    }
	}
	/**
	 * One menu update: the idle animation timer, left and right navigation that skips unavailable
	 * entries, and confirming the highlighted entry.
	 */
	public final void updateMenu() {
	    String[] animNames = new String[3];
	    animNames[0] = "flashingshopsign";
	    animNames[1] = "notes";
	    animNames[2] = "menuballoon";

	    int[] animPicks = {
	            0, 0, 1, 0, 1, 2, 0, 2, 1,
	    };

	    boolean animEnded
	            = menuAnimation.advanceFrame();

	    // When the armed timer passes, a name is picked through animPicks, which holds index 0
	    // four times, 1 three times and 2 twice among nine entries. While no timer runs and
	    // advanceFrame returns false, a new timer is set 2000 plus random(2000) ms ahead.
	    if (BitmapFont.lastUpdateTime != 0L) {
	        if (BitmapFont.lastUpdateTime < System.currentTimeMillis()) {
	            BitmapFont.lastUpdateTime = 0L;
	            int idx = animPicks[PetScreen.random(animPicks.length)];
	            if (idx != -1) {
	                menuAnimation.selectByName(animNames[idx]);
	            }
	        }
	    } else if (!animEnded) {
	        BitmapFont.lastUpdateTime = System.currentTimeMillis() + 2000
	                + PetScreen.random(2000);
	    }

	    // Entry 3 needs an operator and entry 5 a catalog URL; an unavailable entry is stepped
	    // over once more. Example: at 4 with no operator, left goes to 2, and left at 0 wraps to
	    // 7.
	    if (BitmapFont.canvas.isKeyPressed(17)) {
	        menuIndex--;
	        // Skip entries that are unavailable on this device
	        if (!BitmapFont.canvas.hasOperator() && menuIndex == 3) {
	            menuIndex--;
	        }
	        if (!GameScreen.hasCatalogUrl() && menuIndex == 5) {
	            menuIndex--;
	        }
	        if (menuIndex < 0) {
	            menuIndex = 7;
	        }
	    }
	    if (BitmapFont.canvas.isKeyPressed(18)) {
	        menuIndex++;
	        if (!BitmapFont.canvas.hasOperator() && menuIndex == 3) {
	            menuIndex++;
	        }
	        if (!GameScreen.hasCatalogUrl() && menuIndex == 5) {
	            menuIndex++;
	        }
	        if (menuIndex > 7) {
	            menuIndex = 0;
	        }
	    }

	    // Keys 21, 5 and 14 all confirm.
	    if (BitmapFont.canvas.isKeyPressed(21)
	            || BitmapFont.canvas.isKeyPressed(5)
	            || BitmapFont.canvas.isKeyPressed(14)) {
	        switch (menuIndex) {
	            // Entries 0 and 1 enter rooms 0 and 3 in sceneMode 0 through screen 20 and mark
	            // enteredFromMenu for the arrival step. Entry 2 opens the shop in sceneMode 2
	            // through screen 29. Entries 3 to 7 request stage 3 with different start states.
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
	                enteredFromMenu = true;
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
	                // Room 3 gets a 60-second hidden-object timer. Nodes 36 and 35 both follow
	                // game.active: flag 2 on and flag 1 off when it is set, the reverse when it is
	                // not.
	                BitmapFont.game.hiddenObjectReadyMs = PetScreen.frameTimeMs + 60000L;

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
	                enteredFromMenu = true;
	                return;
	            }
	            case 2:
	                BitmapFont.sceneMode = 2;
	                BitmapFont.game.roomToLoad = 6;
	                PetScreen.setNextScreen(29);
	                return;
	            case 3:
	                BitmapFont.canvas.requestStage(3);
	                BitmapFont.canvas.startState = 45;
	                return;
	            case 4:
	                BitmapFont.canvas.requestStage(3);
	                BitmapFont.canvas.startState = 6;
	                return;
	            case 5:
	                BitmapFont.canvas.requestStage(3);
	                BitmapFont.canvas.startState = 8;
	                return;
	            case 6:
	                BitmapFont.canvas.requestStage(3);
	                BitmapFont.canvas.startState = 11;
	                return;
	            case 7:
	                BitmapFont.canvas.requestStage(3);
	                BitmapFont.canvas.startState = 15;
	                return;
	            default:
	                break;
	        }
	    }
	}
	/**
	 * Resets the game model for the menu: action, focus and input codes, home position and cursor,
	 * message, model position 128 and 80 in whole units, heading, two bone flags and status 3. It
	 * then loads the banner and the menu sprites.
	 */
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
	    // The banner depends on timeOfDay, which refreshDate sets.
	    if (BitmapFont.timeOfDay != 1) {
	        topBanner
	                = PetScreen.loadImage("");
	    } else {
	        topBanner = BitmapFont.loadPalettedImage("", "");
	    }

	    // Scroll the banner up when it is taller than the screen. The night banner can be missing,
	    // as drawMenu allows.
	    if (topBanner != null && topBanner.getHeight()
	            > PetScreen.screenHeight) {
	        scrollOffset = PetScreen.screenHeight - topBanner.getHeight();
	    }
	    menuSprite = new BitmapFont(BitmapFont.canvas, false);
	    menuSprite.loadAll("", "", "");

	    menuAnimation = new BitmapFont(menuSprite, BitmapFont.canvas);
	    // The menu animation is shifted with the banner, so both scroll together.
	    menuAnimation.setOffset(0, scrollOffset);

	    BitmapFont.lastUpdateTime = 0L;
	}
	/**
	 * Projects the pet and the intro dog from fixed-point world positions (>> 8 gives whole units)
	 * to screen position and scale, advances their animations, and updates their skeletons. The
	 * scale is multiplied by 320 >> 8 (1.25) for the pet and 384 >> 8 (1.5) for the dog, so 256
	 * becomes 320 and 384.
	 */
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
	        playRandomPetAnim();
	    }
	    PetScreen.pet.updateSkeleton(model.drawX, model.drawY,
	            model.fixedZ,
	            14,
	            model.current,
	            model.drawScale);

	    if (introDog != null) {
	        introDog.drawX = BitmapFont.computeScreenX(introDog.fixedX >> 8,
	                introDog.fixedZ >> 8);
	        introDog.drawY = BitmapFont.projectHeight(introDog.fixedX >> 8,
	                introDog.altitude, introDog.fixedZ >> 8);

	        introDog.drawScale
	                = BitmapFont.projectDepth(introDog.baseScale, introDog.fixedZ >> 8);
	        introDog.drawScale = introDog.drawScale * 384 >> 8;

	        if (introDog.step() == 1) {
	            int[] idleSkills = {0};
	            int action = PetScreen.random(idleSkills.length);
	            introDog.setAnim(idleSkills[action]);
	        }
	        introDog.updateSkeleton(introDog.drawX, introDog.drawY,
	                introDog.fixedZ,
	                227,
	                introDog.current,
	                introDog.drawScale);
	    }
	}
	// Called by the pet each time its animation ends during the round
	public final void playWaitAnim() {
	    int animationId;
	    // Mode 256 picks the wait animation by combo step, from a short table on stages up to 257.
	    // Mode 512 uses 99, 768 uses 153, and anything else 17.
	    if (mode == 256) {
	        int step = this.comboStep;
	        if (stageId > 257) {
	            switch (step) {
	                case 0:
	                    animationId = 17;
	                    break;
	                case 1:
	                    animationId = 109;
	                    break;
	                case 2:
	                    animationId = 110;
	                    break;
	                case 3:
	                    animationId = 111;
	                    break;
	                case 4:
	                    animationId = 115;
	                    break;
	                case 5:
	                    animationId = 115;
	                    break;
	                case 6:
	                    animationId = 115;
	                    break;
	                case 7:
	                    animationId = 124;
	                    break;
	                case 8:
	                    animationId = 115;
	                    break;
	                default:
	                    animationId = 123;
	                    break;
	            }
	        } else {
	            switch (step) {
	                case 0:
	                    animationId = 17;
	                    break;
	                default:
	                    animationId = 109;
	                    break;
	            }
	        }
	    } else if (mode != 512) {
	        if (mode == 768) {
	            animationId = 153;
	        } else {
	            animationId = 17;
	        }
	    } else {
	        animationId = 99;
	    }

	    BitmapFont.game.setAnim(animationId);
	}
	/**
	 * Fail animation: 142 in mode 512 and 154 in other modes besides 256. Mode 256 picks by combo
	 * step, with stage 257 using its own animation at step 2.
	 */
	private int getFailAnim() {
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
	/**
	 * The middle of three tolerances. Mode 256 requires an x gap under 6% of the width between the
	 * landing note and the dog's note; 512 an angle gap under 14; 768 the same colour with both
	 * axes within 10%. The near check uses 12, 21 and 12, and the hit check 3, 7 and 3.
	 */
	private boolean isInHitRange() {
	    if (mode != 256) {
	        if (mode == 512) {
	            return anglesClose(targetNote, currentNote, 14);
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
	/**
	 * The loosest tolerance, used only to show the hint.
	 */
	private boolean isNearHitRange() {
	    if (mode == 256) {
	        return notesAligned(currentNote + 2, currentNote, 12, 0);
	    }
	    if (mode == 512) {
	        return anglesClose(targetNote, currentNote, 21);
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
	/**
	 * The tightest tolerance; it decides between a hit and a mistimed press. The non-short-circuit
	 * & evaluates both checks, which have no side effects.
	 */
	private boolean isHitSucceeded() {
	    if (mode != 256) {
	        if (mode == 512) {
	            return anglesClose(this.targetNote, this.currentNote, 7);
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
	private int advanceAngle(int angle, int velocity) {
	    // Example in whole units: 250 plus 10 gives 260, wrapped to 4; exactly 256 is kept. Only
	    // one wrap is applied, so a single step has to stay under a full turn.
	    int fullTurn = PetScreen.intToFixed(256);
	    int advanced = angle + scaleTime(
	            PetScreen.intToFixed(velocity));

	    if (advanced >= 0) {
	        if (advanced <= fullTurn) {
	            return advanced;
	        }
	        return advanced - fullTurn;
	    }
	    return advanced + fullTurn;
	}
	/**
	 * Loads the intro: background, the second dog unless res is true, the pet's pose and
	 * animation, the panel image, and then step 0's prompt.
	 */
	public final void loadIntro(boolean res) {
	    bgImage = PetScreen.loadImage("/sS.png");
	    introDog = null;
	    System.gc();

	    if (!res) {
	        introDog = new ActionStateMachine();
	        introDog.initCaches();
	        introDog.setupPose(0, true);
	    }
	    PetScreen.pet.setupPose(0, false);
	    playRandomPetAnim();
	    updateActors();

	    panelImage = PetScreen.loadImage("/li.png");

	    screenState = 0;
	    advanceDialog(0);
	}
	/**
	 * Shows the bubble for 3000 ms; -1 leaves it unchanged. It returns 3000 even for -1, and
	 * update adds that to set resultMessageEnd.
	 */
	public final int showMessage(int id) {
	    if (id != -1) {
	        if (id == -2) {
	            BitmapFont.dogSprite.selectByName("clap");
	        }
	        messageId = id;
	        messageUntil = nowMillis() + 3000;
	    }
	    return 3000;
	}
	/**
	 * Spin rates by number of used notes, in 256ths of a turn per second. For 0 and 1 only the
	 * marker turns; from 2 on, ring and marker turn in opposite directions, and from 6 on they use
	 * -42 and 49.
	 */
	private void setSpin(int hits) {
	    switch (hits) {
	        case 0:
	            ringSpin = 0;
	            markerSpin = 28;
	            return;
	        case 1:
	            ringSpin = 0;
	            markerSpin = -35;
	            return;
	        case 2:
	            ringSpin = -21;
	            markerSpin = 21;
	            return;
	        case 3:
	            ringSpin = 28;
	            markerSpin = -28;
	            return;
	        case 4:
	            ringSpin = -28;
	            markerSpin = 35;
	            return;
	        case 5:
	            ringSpin = 35;
	            markerSpin = -35;
	            return;
	        default:
	            ringSpin = -42;
	            markerSpin = 49;
	            return;
	    }
	}
	/**
	 * Cycles a note's colour 0 → 1 → 2 → 3 → 0.
	 */
	private void bumpColor(int note) {
	    int idx = note * 4 + 2;
	    noteData[idx]++;
	    noteData[idx] %= 4;
	}
	/**
	 * Picks from acts, which holds only the id 0.
	 */
	public static void playRandomPetAnim() {
	    int[] acts = {0};
	    int act = PetScreen.random(acts.length);
	    PetScreen.pet.setAnim(acts[act]);
	}
	public RhythmScene() {
	    this(false);
	}
	public final void releaseMenu() {
	    topBanner = null;
	    menuAnimation = null;
	    menuSprite = null;
	    System.gc();
	}
	// Ends the round (quit key, or the pet's script after a won round)
	public final void endRound() {
	    // The next update turns phase 3 into phase 4, which ends the round.
	    finished = true;
	    PetScreen.setSoftKeys(62, 30);
	    phase = 3;
	}
	// Ends a running round at once (quit from the in-game menu)
	public final void abortRound() {
	    finished = true;
	    phase = 4;
	}
	// Clears the records, rewards, unlocked stages and queued prompts for a new game
	public final void restart() {
	    // The queue is cleared first, so no stale prompt from the old game can show.
	    clearQueue();
	    phase = 4;
	    messageId = -1;
	    messageUntil = 0L;
	    thirdPageBests = new int[7];
	    firstPageBests = new int[7];
	    secondPageBests = new int[7];
	    firstPageRewarded = false;
	    secondPageRewarded = false;
	    thirdPageRewarded = false;
	    firstPageUnlockShown = false;
	    secondPageUnlockShown = false;
	    thirdPageUnlockShown = false;
	    noticeShown = false;
	    noticeArmed = false;
	    tutorialShown = false;
	    arrivalPending = false;
	    pauseMessageIndex = 0;
	    for (int i = 0; i < BitmapFont.flagArray.length; i++) {
	        BitmapFont.flagArray[i] = false;
	    }
	    begunPageCount = 0;
	}
	/**
	 * Loads the sprites, releases them, and sets ready; paint draws nothing until ready is set.
	 */
	public static void initEngine() {
	    BitmapFont.loadSprites();
	    BitmapFont.releaseSprites();
	    BitmapFont.ready = true;
	}
	/**
	 * Resets objects and tiles and loads sprite set 1024 before a new game starts.
	 */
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
	/**
	 * Toggles the current note between the two columns; a note in neither column goes to the left
	 * one.
	 */
	private void swapNoteColumn() {
	    if (noteData[currentNote * 4 + 0] != leftColumnX) {
	        noteData[currentNote * 4 + 0] = leftColumnX;
	        return;
	    }
	    noteData[currentNote * 4 + 0] = rightColumnX;
	}
	/**
	 * Scans currentNote candidates from start, wrapping with % currentNote, and returns the first
	 * that is neither hit nor missed, or -1. Example: currentNote 7 and start 5 check 5, 6, 0, 1,
	 * 2, 3, 4. In mode 512 the goal is at most 7, so the round completes before every candidate is
	 * used.
	 */
	private int findFreeNote(int start) {
	    for (int i = start; i < start + currentNote; i++) {
	        int idx = i % currentNote;
	        if ((noteData[idx * 4 + 3] & 0xc) == 0) {
	            return idx;
	        }
	    }
	    return -1;
	}
	/**
	 * Counts the used notes below currentNote, which is every note except the marker or origin.
	 */
	private int countHit() {
	    int count = 0;
	    for (int i = 0; i < currentNote; i++) {
	        if ((noteData[i * 4 + 3] & 0xc) != 0) {
	            count++;
	        }
	    }
	    return count;
	}
	/**
	 * Skips hidden notes and can return noteCount when no visible note follows; drawNote and
	 * bounceNote ignore such an index.
	 */
	private int nextVisibleNote(int idx) {
	    int next = idx;
	    do {
	        next++;
	    } while (next < noteCount
	            && (noteData[next * 4 + 3] & 1) != 0);

	    return next;
	}
	private boolean isNoteVisible(int idx) {
	    if ((noteData[idx * 4 + 3] & 1) != 0) {
	        return false;
	    }
	    return true;
	}
	// Whether the wheel angles of two notes are closer than limit
	private boolean anglesClose(int a, int b, int limit) {
	    int angleA = noteData[a * 4 + 2];
	    int angleB = noteData[b * 4 + 2];

	    // Takes the shortest way round 256 units: 250 and 5 are 245 apart directly but 11 across
	    // the wrap.
	    int interval = Math.abs(angleA - angleB);
	    if (interval > 128) {
	        if (angleA < angleB) {
	            angleA += 256;
	        } else {
	            angleB += 256;
	        }

	        int wrappedInterval = Math.abs(angleA - angleB);
	        if (wrappedInterval < interval) {
	            interval = wrappedInterval;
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
	    if (isNoteVisible(a) && isNoteVisible(b)
	            && Math.abs(PetScreen.fixedToInt(noteData[a * 4 + axis])
	            - PetScreen.fixedToInt(noteData[b * 4 + axis]))
	            < span * PetScreen.screenWidth / 100) {
	        return true;
	    }
	    return false;
	}
	/**
	 * Creates the calendars and dates that refreshDate needs and installs machine as the shared
	 * BitmapFont.game.
	 */
	public RhythmScene(ActionStateMachine machine) {
	    this();
	    clockCalendar = Calendar.getInstance();
	    lastClockCalendar = Calendar.getInstance();
	    clockDate = new Date();
	    lastClockDate = new Date();
	    BitmapFont.game = machine;
	}
	public RhythmScene(boolean ddt) {
	    // Starts idle (phase 4) with no message.
	    phase = 4;
	    messageId = -1;
	    // The trick page starts at the first (256, base 0): with at most one page begun
	    // (begunPageCount <= 1) the treat reads it before the book or the hand-mode scan sets one
	    fixedWidth = 256;
	}
	// Places the notes on a circle around the screen centre
	public final void moveWheel() {
	    ringAngle = advanceAngle(ringAngle, ringSpin);
	    this.markerAngle = advanceAngle(this.markerAngle, markerSpin);
	    // The wheel fits the smaller screen side: radius is half of it minus two fifteenths, so
	    // 240 gives 120 - 32 = 88. It is centred horizontally and at half that side vertically.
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
	            base = this.markerAngle;
	        } else {
	            base = ringAngle;
	        }
	        // Notes are spread over a full turn: with 8 notes, last is 7 and the steps are 36
	        // units. The marker at index 7 sits at 256 plus its own angle, and results are wrapped
	        // into 0 to 256. The >> 16 treats the cos and sin results as scaled by 65536.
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
	        if (spinReverseDeadline == -1) {
	            spinReverseDeadline = nowMillis() + 5000;
	        } else if (spinReverseDeadline < nowMillis()) {
	            ringSpin = -ringSpin;
	            spinReverseDeadline = nowMillis() + 5000;
	            return;
	        }
	    }
	}
	/**
	 * Moves a mode-256 note sideways. A note with flag 2 moves unless it is the dog's note; the
	 * dog's note moves only in phase 1 when no jump is under way.
	 */
	private void bounceNote(int note) {
	    if (note >= noteCount) {
	        return;
	    }

	    int minX = PetScreen.intToFixed(
	            PetScreen.screenWidth * 5 / 100);
	    int maxX = PetScreen.intToFixed(
	            PetScreen.screenWidth * 20 / 100);

	    // Even notes swap the two limits, so even and odd notes use different left and right
	    // bounds.
	    if ((note & 1) == 0) {
	        int temp = minX;
	        minX = maxX;
	        maxX = temp;
	    }

	    boolean moving = (noteData[note * 4 + 3]
	            & 2) != 0;

	    if (!(moving && note != currentNote)) {
	        if (note != currentNote
	                || jumping || phase != 1) {
	            return;
	        }
	    }

	    // A note that crosses a limit is reflected back by its overshoot, and its speed is
	    // negated.
	    int nextX = scaleTime(noteData[note * 4 + 2]) + noteData[note * 4 + 0];

	    // Reflect at the edges and reverse the speed
	    if (nextX < minX) {
	        nextX = -(nextX - minX)
	                + minX;
	        noteData[note * 4 + 2]
	                = -noteData[note * 4 + 2];
	    } else if (nextX > PetScreen.intToFixed(PetScreen.halfWidth) - maxX) {
	        nextX = PetScreen.intToFixed(PetScreen.screenWidth) - maxX * 2 - nextX;
	        noteData[note * 4
	                + 2] = -noteData[note * 4 + 2];
	    }

	    noteData[note * 4 + 0] = nextX;
	}
	/**
	 * Mode 256 from combo step 3 on ends with the fail animation for that step; everything else
	 * uses 87.
	 */
	public final int getEndAnim() {
	    if (mode == 256 && comboStep >= 3) {
	        return getFailAnim();
	    }
	    return 87;
	}
	/**
	 * True for the first half of every period: with 500, true for 0 to 249 ms and false for 250 to
	 * 499.
	 */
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
	public static void clearQueue() {
	    // Empties every slot and resets both indices, then closes the overlay so update no longer
	    // only pages.
	    for (int i = 0; i < queuedTextIds.length; i++) {
	        queuedTextIds[i] = -1;
	        queuedArgs[i] = null;
	        queuedImages[i] = null;
	    }

	    queueTail = 0;
	    queueHead = 0;
	    PetScreen.overlayOpen = false;
	    dialogOpen = false;
	}
	private static void popQueue() {
	    // The slot is cleared before the head moves on, so its arguments and image path are
	    // released.
	    queuedTextIds[queueHead] = -1;
	    queuedArgs[queueHead] = null;
	    queuedImages[queueHead] = null;

	    queueHead++;
	    if (queueHead == queuedTextIds.length) {
	        queueHead = 0;
	    }
	}
	public static void pushQueue(int textId, char[][] args, String imagePath) {
	    // Appends at the tail and wraps at five slots; update shows entries in the order they were
	    // pushed.
	    queuedTextIds[queueTail] = textId;
	    queuedArgs[queueTail] = args;
	    queuedImages[queueTail] = imagePath;

	    queueTail++;
	    if (queueTail == queuedTextIds.length) {
	        queueTail = 0;
	    }
	}
	private boolean isBusy() {
	    // Outside mode 256, a pending reaction or result, or an out-of-range result, holds the
	    // round. In every mode, a pending completion, advance, countdown or start delay holds it.
	    if (mode != 256) {
	        if ((reactionDeadline != -1 && reactionDeadline > nowMillis())
	                || (resultDeadline != -1 && resultDeadline > nowMillis())
	                || beatResult == 3) {
	            return true;
	        }
	    }

	    if (completeDeadline != -1 && completeDeadline > nowMillis()) {
	        return true;
	    } else if (advanceDeadline != -1 && advanceDeadline > nowMillis()) {
	        return true;
	    }
	    if (introDeadline != -1 && introDeadline > nowMillis()) {
	        return true;
	    }
	    if (startDelayDeadline != -1 && startDelayDeadline > nowMillis()) {
	        return true;
	    }

	    return false;
	}
	public static final void stockAllShops() {
	    // Fills lists 7, 6 and 8 with every good. Items 21 to 24 in list 7, and 54 and 56 in list
	    // 8, are added only when indexOfKey does not find them in lists 1 and 2.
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
	    // Only when random(3) returns 0 is one of the six extras picked. Goods -15 to -17 go into
	    // list 6, and 54, 56 and 57 into list 8, the first two only when indexOfKey(2, key) finds
	    // none.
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
	public final void updateSoftKeys() {
	    // Text steps show the continue key and 13 while the buffer is empty, otherwise 12 and 170.
	    // Steps 0, 8 and 9 show only 12; all other steps show 12 and 13.
	    int state = this.screenState;
	    boolean isTextBox = false;
	    if (state == 1
	            || state == 6
	            || state == 10) {
	        isTextBox = true;
	    }

	    boolean canGoBack = false;
	    if (state != 0 && state != 8
	            && state != 9) {
	        canGoBack = true;
	    }

	    if (isTextBox) {
	        if (BitmapFont.canvas.inputBuffer.length == 0) {
	            PetScreen.setSoftKeys(PetScreen.continueKey, 13);
	            return;
	        }
	        PetScreen.setSoftKeys(12, 170);
	        return;
	    }
	    if (!canGoBack) {
	        PetScreen.setSoftKeys(12, PetScreen.noLabel);
	        return;
	    }
	    PetScreen.setSoftKeys(12, 13);
	}
	private static void showDialogNow(int textId, char[][] args, String image) {
	    // The box starts at 5, 5 and is the screen width minus 10 wide. Its height is half the
	    // screen, or the image height plus 10 when an image loads.
	    int w = PetScreen.screenWidth - 10;
	    int h = PetScreen.screenHeight >> 1;

	    char[] textMessage = PetScreen.getString(textId);
	    Image imgImage = PetScreen.loadImage(image);

	    if (imgImage != null) {
	        h = imgImage.getHeight() + 10;
	    }

	    BitmapFont.canvas.showText(textMessage, args, 5, 5, w, h, imgImage, 16);

	    dialogOpen = true;
	}
	private void advanceDialog(int step) {
	    // Moves screenState by step and shows that step's prompt with both names. A known nickname
	    // skips step 1 in the same direction, so back from 2 lands on 0. The input buffer is
	    // replaced with an empty one and the soft keys follow the new step.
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
	    if (BitmapFont.canvas.getNickname(true).length > 0
	            && screenState == 1) {
	        screenState += step;
	        PetScreen.playerName
	                = BitmapFont.canvas.getNickname(true);
	    }

	    if (prompts[screenState] != -1) {
	        char[][] args = {
	            PetScreen.playerName, PetScreen.dogName,
	        };
	        BitmapFont.canvas.showText(PetScreen.getString(prompts[screenState]), args,
	                5, 5, wrapWidth, PetScreen.screenHeight / 2, panelImage, 16);
	    } else {
	        BitmapFont.canvas.closeTextBox();
	    }

	    BitmapFont.canvas.inputBuffer
	            = new char[0];

	    updateSoftKeys();
	}
	public final void refreshDate(boolean grantEnergy) {
	    // Compares day, month and year of the two clocks; any difference counts as a new day.
	    clockDate.setTime(PetScreen.gameClock);
	    lastClockDate.setTime(PetScreen.lastClock);
	    clockCalendar.setTime(clockDate);
	    lastClockCalendar.setTime(lastClockDate);

	    // A new day restocks the shops
	    if (clockCalendar.get(Calendar.DATE)
	            != lastClockCalendar.get(Calendar.DATE)
	            || clockCalendar.get(Calendar.MONTH)
	            != lastClockCalendar.get(Calendar.MONTH)
	            || clockCalendar.get(Calendar.YEAR)
	            != lastClockCalendar.get(Calendar.YEAR)) {
	        populateShopRandom();
	        if (grantEnergy) {
	            PetScreen.money += 40;
	        }
	    }

	    BitmapFont.dateText = PetScreen.daysSince();

	    // Calendar months start at 0, so 3 to 8 is April to September. In those months, hours 6 to
	    // 21 are daytime; otherwise 7 to 17. Example: 21:30 in July is day, 18:00 in January is
	    // night.
	    int month = clockCalendar.get(Calendar.MONTH);
	    BitmapFont.hour = clockCalendar.get(Calendar.HOUR_OF_DAY);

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
	private static void drawMoney(Graphics g) {
	    // Draws string 207 with the money value in a box centred at the top: a lighter frame, then
	    // a darker fill one pixel inside it.
	    char[][] args = {Integer.toString(PetScreen.money).toCharArray()};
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
	public static int[] decodeTable(int offset, String data) {
	    // The first char gives the count. Example: a value char of 130 becomes 127 - 130 = -3,
	    // while chars up to 127 are kept as they are.
	    int len = data.charAt(offset++);
	    int[] values = new int[len];
	    int c;
	    for (int i = 0; i < len; i++) {
	        c = data.charAt(offset++);
	        if (c > 127) {
	            c = 127 - c;
	        }
	        values[i] = c;
	    }
	    return values;
	}
}
