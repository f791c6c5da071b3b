package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionStateMachine {
    /**
     * Candidate wander points as {x, z} pairs in whole units. Only two distinct points appear,
     * (140,160) and (90,100), alternating. dispatchAction draws a random index from the first 7 or
     * all 10 and keeps drawing while the point lies within 32 units of the pet, so in practice it
     * picks the one of the two points the pet is not standing near.
     */
    public static short[][] wanderPoints = {new short[]{140, 160},
            new short[]{90, 100},
            new short[]{140, 160},
            new short[]{90, 100},
            new short[]{140, 160},
            new short[]{90, 100},
            new short[]{140, 160},
            new short[]{90, 100},
            new short[]{140, 160},
            new short[]{90, 100}};


    /**
     * Cooldown per need kind, indexed by the kind byte stored in entryKinds (1 to 5 in update).
     * The static block allocates it zero-filled; a zero cooldown lets a kind through on every
     * chooseNextAction pass where the elapsed time is not negative.
     */
    public static int[] cooldownMsByKind;

    /**
     * Gain tables for nonnegative effect ids, read through primaryGain; an id at or past the array
     * length yields 0 rather than an exception.
     */
    public static short[] primaryGains;

    /**
     * Same as primaryGains but read through secondaryGain; the two tables are looked up with the
     * same effect id so one item can raise two meters at once.
     */
    public static short[] secondaryGains;

    /**
     * Deadline for script stepping: while the clock is before it, stepScript returns 3 without
     * advancing. The constructor chain sets it to -1 (no wait) and initialize sets it to the
     * current time, which also counts as passed.
     */
    private long scriptWaitUntilMs;
    /**
     * Per-instance copy of PetScreen.baseDrawOrder, re-sorted by depth on every updateSkeleton.
     * The low byte of an entry is a bone index; a nonzero value above bit 8 points back into this
     * array at a group, stored as a count followed by that many bone indexes.
     */
    private int[] drawOrder;

    /**
     * Second pose cache slot, keyed by cachedKeyB/cachedFrameB; getCache decodes into it only when
     * the first slot already holds the partner keyframe needed for blending.
     */
    private int[] boneBuffer;
    /**
     * First pose cache slot of boneCount*3 values, keyed by cachedKeyA/cachedFrameA.
     */
    private int[] buffer;

    /**
     * Index into SCRIPTS of the script being stepped, or -1 when none runs; isScriptRunning only
     * tests this for -1.
     */
    private int activeScript;
    /**
     * Next step to read in SCRIPTS[activeScript]. startScript sets it to 2 because entry 0 is the
     * script's operand and entry 1 its header flags.
     */
    private int scriptPos;

    /**
     * The four cache keys start at -1 in the constructor chain, so the first getCache call cannot
     * match a stale slot and always decodes.
     */
    private int cachedKeyB;
    private int cachedFrameA;
    private int cachedKeyA;
    private int cachedFrameB;

    /**
     * Signed 16.16 distance from the start frame to the end frame, multiplied by the play
     * direction, so it is positive when the keyframe's frames run in its playing direction; step
     * subtracts or adds it to wrap a pass.
     */
    public int passSpan;
    /**
     * 16.16 position at which the keyframe's sound fires, or -1 when no trigger is armed.
     */
    public int triggerPos;

    /**
     * Low-nibble sound code passed to applySoundEffect when the trigger position is reached.
     */
    public int triggerSound;

    /**
     * True while the trigger is armed; step clears it after firing once per pass and re-arms it on
     * a repeat.
     */
    public boolean active;

    public boolean looping;
    /**
     * Remaining passes of the current keyframe, from the low 6 bits of its play flags; step
     * decrements it on each wrap and loads the next keyframe when it reaches 0.
     */
    public int repeatsLeft;
    /**
     * Animation to start once the current one ends, or -1. setAnim fills it with the requested
     * animation when a bridge animation is played first; tick also sets it to return to a walking
     * or eating animation after a random flourish.
     */
    public int queuedAnim;
    /**
     * Cleared at the start of each step() and set by applySoundEffect for table entries with bit
     * 0x80; tick's action 40 uses the item when it reads 7.
     */
    public int animEvent;
    /**
     * World position in 8.8 fixed point: fixedX >> 8 and fixedZ >> 8 give whole units, compared
     * against targets, wander points and object positions.
     */
    public int fixedX;
    public int altitude;
    public int fixedZ;
    public int drawX;
    public int drawY;
    /**
     * First of a block of ten PetScreen.boneTable rows owned by this skeleton; applyLook sets it
     * to 10 or to a table row times 10.
     */
    public int baseIndex;
    public int resultIndex;
    public int drawAngle;
    /**
     * Playback position in 16.16 frames; updateSkeleton receives it as frameTime and uses its
     * integer part to find the surrounding keys.
     */
    public int current;
    /**
     * Pose clip id from the keyframe being played, used to index PetScreen.poseClipOffsets and as
     * the cache key.
     */
    public int frameIndex;
    public int defaultColor;
    public int overrideColor;
    /**
     * baseScale comes from applyLook and scaleFixed is a multiplier on it; tick multiplies them in
     * 16.16 (for example 0xA000 times 49152 gives 30720) before perspective projection.
     */
    public int baseScale;
    public int scaleFixed;
    public int lookIndex;
    public int alphaSize;
    public int bitOffset;
    /**
     * Deadline for the periodic script 23 in chooseNextAction; once passed, the script starts and
     * the deadline moves 60000 ms ahead.
     */
    public long script23DueMs;
    public int candidateCount;

    /**
     * Parallel candidate arrays filled by addCandidate for the weighted idle pick; all three hold
     * 12 entries, the cap addCandidate checks.
     */
    public int[] candidateWeights;

    public int[] candidateAnims;

    public int[] candidateActions;

    /**
     * Behaviour flag bits: 0x200 is set by startTimer and 0x400 by setBgState, and dispatchAction
     * consumes both; 0x40 is set when a call is resumed and cleared by chooseNextAction and in
     * tick, and blocks startTimer while set; hasPendingFlags tests 0x700.
     */
    public int flags;
    public int callRoom;
    public long callStartMs;

    /**
     * Idle counter for chooseNextAction: a negative value makes it pick a new idle mode and count,
     * zero makes it do a weighted candidate pick, a positive value plays one random idle animation
     * and decrements. It also gates the one-time notice after a dropping in tick.
     */
    public int lastLevel2;

    public boolean active2;

    /**
     * Any of these four flags makes the hidden-object search (action 41) always give a reward, and
     * chooses which one in the order map, ring, bell, coin; all four are cleared after a reward
     * round.
     */
    public boolean isFrozen;

    public boolean hasMap;

    public boolean hasRing;

    public boolean hasBell;

    public boolean hasCoin;

    /**
     * Play direction of the current keyframe, +1 or -1 from bit 0x80 of its play flags.
     */
    public int playDirection;

    public int playSpeed;

    /**
     * 16.16 end frame of the current keyframe; step clamps current to it after a wrap.
     */
    public int endPos;

    public int hintOffsetX;

    public int hintOffsetY;

    /**
     * Icon number of the current hint, or -1; showHint sets it together with hintUntilMs.
     */
    public int hintIcon;

    /**
     * Time on the frameTimeMs clock when the hint shown by showHint ends; showHint(-1) sets it to
     * now.
     */
    public long hintUntilMs;

    public int cursorBone;

    /**
     * Final 16.16 draw scale after perspective, clamped in tick to 20480..65536, so the pet is
     * drawn between 0.3125 and 1.0 of its size.
     */
    public int drawScale;

    public int boneScreenX;

    public int boneScreenY;

    public int hintAnchorX;

    public int hintAnchorY;

    /**
     * Current walking target in whole units; updateMotion compares the pet against it and snaps
     * onto it on arrival.
     */
    public int moveTargetX;

    public int moveTargetZ;

    /**
     * Heading to take on arrival, or -1 to keep the walking heading; updateMotion applies it once
     * and resets it.
     */
    public int arrivalHeading;

    /**
     * Final target held during a room change; setTarget stores it and updateMotion applies it once
     * the pet reappears at the door of the new room.
     */
    public int deferredTargetX;

    public int deferredTargetZ;

    /**
     * Heading the pet turns toward, on a 0..255 circle; interpolateAngle eases heading toward it a
     * limited amount each tick.
     */
    public int targetHeading;

    public int homeX;

    public int homeZ;

    /**
     * Angle on the 0..255 circle around (128,128) for the orbit of status 9; beginSkill resets it
     * to 0.
     */
    public int orbitAngle;

    public long orbitStartMs;

    /**
     * Selects which case of tick's big switch runs; set only through setStatus so statusSinceMs
     * follows every change.
     */
    public int statusCode;

    public long statusSinceMs;

    public boolean aActive;

    /**
     * Signed walking speed used by updateMotion; a negative value (action 37) makes the pet walk
     * backwards, facing away from the target.
     */
    public int moveSpeed;

    public boolean usePerspective;

    public boolean forceDraw;

    /**
     * Room (layer) the pet is in. It is compared with shownRoom to decide drawing and sounds, and
     * its value mod 3 indexes the door tables.
     */
    public int petRoom;

    public int previousRoom;

    /**
     * Room the pet is walking toward through a door, or -1 when no room change is pending; while
     * it is set, setTargetPoint defers new targets.
     */
    public int destinationRoom;

    /**
     * True when the pet's room is the one shown; recomputed in tick and drawAll, and it gates
     * drawing, sounds and some rewards.
     */
    public boolean inShownRoom;

    /**
     * Area of the pet's room, set from BitmapFont.toBucket when the room changes and from
     * lastLevel2 in status 10; the need scripts only start while it is 0, and area 1 selects rooms
     * 3..5 in pickTarget.
     */
    public int petArea;

    public int shownRoom;

    public int roomToLoad;

    public int shownArea;

    /**
     * Animation handed to setMode by dispatchAction for modes 2, 3 and 32; chooseNextAction fills
     * it before returning one of those codes.
     */
    public int nextAnim;

    /**
     * currentAction names what the pet is doing; followUpAction is the action dispatched when that
     * phase ends. setAction writes both together.
     */
    public int currentAction;

    public int followUpAction;

    public int currentAnim;

    /**
     * Keyframe to load next within currentAnim; setAnim resets it to 0 and loadFrame advances it.
     */
    public int keyframeIndex;

    public boolean poopDue;

    public boolean peeDue;

    public long poopDueMs;

    public long peeDueMs;

    /**
     * Count of entity 49 across rooms 0, 1 and 2, rebuilt at the start of each update().
     */
    public int houseDroppings;

    public boolean trainingPadShown;

    /**
     * Number of successful visits to the pad in a row, from 0 to 5; a miss resets it to 0, and at
     * 5 advanceToiletTraining stops counting.
     */
    public int toiletTrainingCount;

    /**
     * Set 60000 frameTimeMs units ahead each time the hidden-object search (action 41) finishes.
     */
    public long hiddenObjectReadyMs;

    /**
     * Latches true once BitmapFont.lastTickTime exceeds 300000; chooseNextAction consumes it by
     * sending the pet to sleep and clearing it.
     */
    public boolean inputIdle;

    public int affectionLevel;

    public long sleepStartMs;

    /**
     * Per-meter decay rates in 16.16 per 90 clock units, set up in setup(); bFlags drains bTick
     * and bGroup drains bTicks in tick.
     */
    public int foodDecayRate;

    public int waterDecayRate;

    /**
     * bFlags and bGroup are decay rates like the ones above, not bit fields: tick multiplies them
     * by the elapsed periods.
     */
    public int bFlags;

    public int bGroup;

    public int affectionDecayRate;

    /**
     * Divisor for the decay rates; setup divides each rate by half of it (960 / 2 = 480).
     */
    public int decayDivisor;

    /**
     * Value set by setUpPet from 32..208; addCandidate weighs each idle candidate by how close its
     * affinity lies to it.
     */
    public int personality;

    /**
     * gameClock value of the last applied decay; only moved when at least one whole 90-unit period
     * has passed, so remainders keep accruing.
     */
    public long lastDecayClock;

    public long nextHistoryMs;

    /**
     * Five rows of 40 percentage samples, one row per meter in the order food, water, bTick,
     * affection, bTicks; update() scrolls them left and appends the newest sample at the end of
     * each row.
     */
    public int[] needHistory;

    /**
     * Next gameClock value at which tick applies decay, advanced by 30000 each time it fires.
     */
    public long nextDecayClock;

    /**
     * approachAction is the move action used to reach an object and queuedAction what follows it;
     * mapCode writes both, and dispatchAction reads queuedAction as the follow-up of a move and
     * resets it to 0 after one use.
     */
    public int approachAction;

    public int queuedAction;

    /**
     * Effect ids the feeding objects hand over through applyTo; tick's status 2 passes
     * waterBowlItem to drink and treats foodBowlItem values -15..-17 as special.
     */
    public int waterBowlItem;

    public int foodBowlItem;

    /**
     * Slot and room of the object the pet is using in BitmapFont.cellGrid; objectSlot -1 means
     * none, and tick clears it when the cell loses flag bit 2.
     */
    public int objectSlot;

    public int objectRoom;

    /**
     * Stage number stored by setBgState; dispatchAction reads its 0x700 field to choose trick
     * script 18 or 17, and step -7 passes it to the play state.
     */
    public int trickStage;

    /**
     * Planned move target, heading and room that dispatchAction hands to startMove when it
     * launches a walk; scripts and tick fill them in advance.
     */
    public int plannedX;

    public int plannedZ;

    public int plannedHeading;

    public int plannedRoom;

    /**
     * Slot and room chosen by the last pickTarget scan; -1 when nothing was found.
     */
    public int pickedSlot;

    public int pickedRoom;

    /**
     * frameTimeMs of the last blink toggle of a carried object, also reset by mapCode for codes
     * 20..24.
     */
    public long blinkStampMs;

    /**
     * Per-kind arrays of six slots filled by addEntry in update(): kind byte, level, rank and the
     * time its cooldown last restarted.
     */
    public long[] entryFiredMs;

    public byte[] entryKinds;

    public int[] entryLevels;

    public int[] entryRanks;

    /**
     * Permutation of the entry slots sorted by rank, highest first, rebuilt each update();
     * scanEvents and chooseNextAction walk it in this order.
     */
    public int[] rankOrder;

    /**
     * Number of filled entry slots, reset to 0 and refilled to 5 on each update().
     */
    public int entryCount;

    /**
     * Need meters, each clamped to 0..32767 by clampNeeds; decay lowers them and the add* methods
     * raise them.
     */
    public int foodLevel;

    public int waterLevel;

    public int bTick;

    public int bTicks;


    /**
     * Door x positions for room changes, 3 by 3 tables indexed by (old room mod 3) * 3 + (new room
     * mod 3); setTarget walks to the exit x at z 10 and updateMotion places the pet at the entry
     * x.
     */
    public static final int[] doorExitX = new int[9];

    public static final int[] doorEntryX = new int[9];

    // Placeholder scripts of the sizes the table offsets imply: zero steps do nothing. The trick
    // scripts 17 and 18, which setBgState leads to, first stand the pet (a zero step, action 3, so
    // the round's steps are not read as the end of a rest or a walk), then start the stage (-7),
    // show the trick (-9) and end the round (-11).
    public static final int[][] SCRIPTS = {new int[6], new int[9], new int[9], new int[6], new int[8], new int[8], new int[5], new int[5], new int[7], new int[6], new int[6], new int[5], new int[8], new int[8], new int[6], new int[7], new int[8], {0, 0, 0, -7, -9, -11, 0, 0}, {0, 0, 0, -7, -9, -11, 0, 0, 0}, new int[4], new int[5], new int[9], new int[9], new int[4], new int[4], new int[5], new int[5]};

    // The mutable tables are loaded after the final ones, in this order.
    static {
        // Both gain tables have 70 entries, so effect ids 0..69 reach them; primaryGain and
        // secondaryGain return 0 beyond that.
        primaryGains = new short[70];
        secondaryGains = new short[70];
        cooldownMsByKind = new int[6];
    }


    // Each add* method raises a value and fires its follow-up action when that value
    // crosses the 10813 mark measured from 32767.
    public final void addDelta(int effectId, boolean flag)
    {
        // Crossing test on bTick: wasAbove holds when bTick < 21954, inBand when also bTick >=
        // 16384, and isBelow afterwards when bTick > 21954. For example bTick 20000 is in the
        // band; a gain of 3000 lifts it to 23000, so both the score and hint 17 fire.
        int wasAbove = 0;
        if(32767 - bTick > 10813)
        {
            wasAbove = 1;
        }
        int inBand = 0;
        if(wasAbove != 0 && 32767 - bTick <= 16383)
        {
            inBand = 1;
        }
        int isBelow = 0;
        // The secondary gain always goes to bTick; the flag only picks whether the primary gain
        // goes to foodLevel (false) or bTicks (true).
        bTick += secondaryGain(effectId);
        if(!flag)
        {
            foodLevel += primaryGain(effectId);
        } else
        {
            bTicks += primaryGain(effectId);
        }
        // Clamping before the after-test keeps the threshold comparisons within 0..32767 however
        // large the gains are.
        clampNeeds();
        if(32767 - bTick >= 10813)
        {
            isBelow = 0;
        } else
        {
            isBelow = 1;
        }
        // Bitwise & on the 0/1 ints works as logical and here; the score is added only when the
        // level started in the band and ended above the mark.
        if((inBand & isBelow) != 0)
        {
            addFullNeedsScore();
        }
        if((wasAbove & isBelow) != 0)
        {
            showHint(17);
        }
    }

    /**
     * Same crossing test as addDelta but on bTicks, which takes the primary gain; the secondary
     * gain goes to affectionLevel when flag is false and to bTick when true, and the hint shown is
     * 23.
     */
    public final void addAlt(int effectId, boolean flag)
    {
        int wasAbove = 0;
        if(32767 - bTicks > 10813)
        {
            wasAbove = 1;
        }
        int inBand = 0;
        if(wasAbove != 0 && 32767 - bTicks <= 16383)
        {
            inBand = 1;
        }
        int isBelow = 0;
        bTicks += primaryGain(effectId);
        if(!flag)
        {
            affectionLevel += secondaryGain(effectId);
        } else
        {
            bTick += secondaryGain(effectId);
        }
        clampNeeds();
        if(32767 - bTicks < 10813)
        {
            isBelow = 1;
        } else
        {
            isBelow = 0;
        }
        if((inBand & isBelow) != 0)
        {
            addFullNeedsScore();
        }
        if((wasAbove & isBelow) != 0)
        {
            showHint(23);
        }
    }

    /**
     * Same crossing test on affectionLevel alone, with follow-up mode 20.
     */
    public final void addAffection(int effectId)
    {
        // Before-state of affectionLevel: wasAbove means affectionLevel < 21954, inBand means
        // 16384 <= affectionLevel < 21954.
        int wasAbove = 0;
        if(32767 - affectionLevel > 10813)
        {
            wasAbove = 1;
        }
        int inBand = 0;
        if(wasAbove != 0 && 32767 - affectionLevel <= 16383)
        {
            inBand = 1;
        }
        int isBelow = 0;
        // Only the secondary gain of the effect id is used; a negative id reads the local table in
        // secondaryGain.
        affectionLevel += secondaryGain(effectId);
        clampNeeds();
        if(32767 - affectionLevel < 10813)
        {
            isBelow = 1;
        } else
        {
            isBelow = 0;
        }
        if((inBand & isBelow) != 0)
        {
            addFullNeedsScore();
        }
        if((wasAbove & isBelow) != 0)
        {
            showHint(20);
        }
    }

    /**
     * Same crossing test on waterLevel, with follow-up mode 11. It also moves bTick, but bTick's own
     * crossing is not checked here.
     */
    public final void drink(int effectId)
    {
        // Before-state on waterLevel with the same 21954 and 16384 marks as the other add methods.
        int wasAbove = 0;
        if(32767 - waterLevel > 10813)
        {
            wasAbove = 1;
        }
        int inBand = 0;
        if(wasAbove != 0 && 32767 - waterLevel <= 16383)
        {
            inBand = 1;
        }
        int isBelow = 0;
        // For example drink(-1), used for the room 5 drink, adds primaryGain(-1) = 21844 to
        // waterLevel and secondaryGain(-1) = 5461 to bTick before clamping.
        waterLevel += primaryGain(effectId);
        bTick += secondaryGain(effectId);
        clampNeeds();
        if(32767 - waterLevel < 10813)
        {
            isBelow = 1;
        } else
        {
            isBelow = 0;
        }
        // peeDueMs is reset on every call to 60000 ms (0xea60) past now, whether or not a crossing
        // happened.
        peeDueMs = RhythmScene.nowMillis() + 0xea60L;
        if((inBand & isBelow) != 0)
        {
            addFullNeedsScore();
        }
        if((wasAbove & isBelow) != 0)
        {
            showHint(11);
        }
    }

    /**
     * Returns -1 for any code not listed. When currentAction already equals a case's target, that
     * target is returned and queuedAction and approachAction are left untouched. Otherwise the target goes to
     * queuedAction and approachAction is returned.
     */
    public final int mapCode(int code)
    {
        // Maps an object kind from pickTarget or script step -8 to the action dispatchAction
        // carries out. A return of 11, 12 or 13 is a walk: dispatchAction starts it with
        // queuedAction as its follow-up, so for kind 0 the pet walks with action 13, reaches the
        // object's approach point in status 1, then runs action 20.
        switch(code)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 9: // '\t'
        case 38: // '&'
        case 64: // '@'
        case 65: // 'A'
        case 67: // 'C'
            // Already doing action 20 means the pet stands at the object, so no new approach is
            // queued.
            if(currentAction == 20)
            {
                return 20;
            } else
            {
                queuedAction = 20;
                approachAction = 13;
                return 13;
            }

        case 5: // '\005'
        case 8: // '\b'
        case 66: // 'B'
        case 68: // 'D'
            // This case always overwrites queuedAction and approachAction and returns queuedAction (38), not approachAction.
            queuedAction = 38;
            approachAction = 12;
            return 38;

        case 6: // '\006'
        case 7: // '\007'
            // Codes 6 and 7 likewise skip the walk and go straight to applyAction(19, 1).
            queuedAction = 19;
            approachAction = 12;
            return 19;

        case 10: // '\n'
        case 11: // '\013'
        case 13: // '\r'
            if(currentAction == 24)
            {
                return 24;
            } else
            {
                queuedAction = 24;
                approachAction = 13;
                return 13;
            }

        case 12: // '\f'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
            // This case returns approachAction (12), not queuedAction.
            queuedAction = 16;
            approachAction = 12;
            return 12;

        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
            // blinkStampMs is recorded for these codes even when currentAction already matches.
            blinkStampMs = PetScreen.frameTimeMs;
            if(currentAction == 34)
            {
                return 34;
            } else
            {
                queuedAction = 34;
                approachAction = 11;
                return 11;
            }

        case 30: // '\036'
        case 70: // 'F'
            if(currentAction == 36)
            {
                return 36;
            } else
            {
                queuedAction = 36;
                approachAction = 11;
                return 11;
            }

        case 34: // '"'
            if(currentAction == 23)
            {
                return 23;
            } else
            {
                queuedAction = 23;
                approachAction = 11;
                // bWidth is set to 192 only on this branch, when a new approach to the object is
                // queued.
                bWidth = 192;
                return 11;
            }

        // Code 41 always queues action 39 after an approach with action 11, even when 39 is
        // already running.
        case 41: // ')'
            queuedAction = 39;
            approachAction = 11;
            return 11;
        }
        return -1;
    }

    /**
     * Starts a petting-style phase: for actions 28..30 it picks the opening animation, then sets
     * follow-up 2 and status 11, whose tick case plays the chained animations and adds affection.
     */
    public final void applyPhase(int action)
    {
        // Status 7 is sleep, where anim 33 sets the 0x1000000 flag on bones 5 and 6; they are
        // cleared so drawItem returns to the normal palette nibble.
        if(statusCode == 7)
        {
            setBoneFlag(5, false);
            setBoneFlag(6, false);
        }
        switch(action)
        {
        case 28: // '\034'
            setAnim(23);
            break;

        case 29: // '\035'
            setAnim(23);
            break;

        case 30: // '\036'
            setAnim(28);
            break;
        }
        // setAction runs after the switch, so an action other than 28..30 still becomes
        // currentAction with the animation left unchanged.
        setAction(action, 2);
        setStatus(11);
    }

    /**
     * Returns false only when the step is refused or when focus 4 first switches an existing
     * status 10 to action 27; focus 1 breaks out and returns true like 2 and 3, and an unlisted
     * focus changes nothing and returns true.
     */
    public final boolean tryStep(int focus)
    {
        // The step is refused when fixedX is 49408 or more (fixedX >> 8 exceeds 192), or
        // when petRoom differs from shownRoom.
        if(fixedX >> 8 > 192 || petRoom != shownRoom)
        {
            return false;
        }
        switch(focus)
        {
        case 1: // '\001'
            applyPhase(28);
            break;

        case 2: // '\002'
            applyPhase(29);
            return true;

        case 3: // '\003'
            applyPhase(30);
            return true;

        case 4: // '\004'
            // A second focus-4 call while status 10 runs moves the pet to action 27 with follow-up
            // 4; status 10's tick then ends it with a toilet visit or a standing pose.
            if(statusCode == 10 && currentAction != 27)
            {
                setAnim(37);
                setAction(27, 4);
                return false;
            }
            // First focus-4 call: the hint is cleared, bone flags are reset and status 10 starts
            // with action 25, which tick turns into 26 when its animation ends.
            showHint(-1);
            setAction(25, 26);
            setAnim(35);
            setBoneFlag(5, false);
            setBoneFlag(6, false);
            setStatus(10);
            return true;
        }
        return true;
    }

    /**
     * Returns the action it was given. Actions 2, 3 and 32 use anim and followUp and enter status
     * 3 (idle standing); every other action ignores both, plays animation 15 with follow-up 1 and
     * enters status 0.
     */
    public final int setMode(int action, int followUp, int anim)
    {
        switch(action)
        {
        default:
            setAnim(15);
            setAction(action, 1);
            setStatus(0);
            return action;

        case 2: // '\002'
        case 3: // '\003'
            // targetHeading changes only for animation 17 on cases 2 and 3. Case 32 takes animation k
            // without touching targetHeading.
            if(anim == 17)
            {
                // Headings run 0..255, so above 128 the pet turns to 240 and otherwise to 32.
                if(heading > 128)
                {
                    targetHeading = 240;
                } else
                {
                    targetHeading = 32;
                }
            }
            // fall through

        case 32: // ' '
            setAnim(anim);
            break;
        }
        setAction(action, followUp);
        setStatus(3);
        return action;
    }

    /**
     * cancelScript and clearPending do the same thing; neither touches scriptPos, which
     * startScript resets when a new script begins.
     */
    public final void cancelScript()
    {
        activeScript = -1;
    }

    public final void clearPending()
    {
        activeScript = -1;
    }

    /**
     * Places the pet at (128, 80) in room 0, the same point setup uses as home, standing in status
     * 3 with action 2 and animation 108.
     */
    public final void reset()
    {
        // 32768 is 128 << 8 and 20480 is 80 << 8 in the 8.8 format.
        fixedX = 32768;
        fixedZ = 20480;
        petRoom = 0;
        // previousRoom copies petRoom after petRoom is zeroed, so both end at 0. targetHeading likewise copies heading,
        // giving 32.
        previousRoom = petRoom;
        petArea = 0;
        shownRoom = 0;
        shownArea = 0;
        heading = 32;
        targetHeading = heading;
        setStatus(3);
        setAction(2, 1);
        forceDraw = true;
        usePerspective = true;
        setAnim(108);
    }

    /**
     * Starts a new pet: resets the meters, the decay clock and the position. It sets currentAction
     * and followUpAction directly and not statusCode, so the status keeps whatever the caller set.
     */
    public final void initialize()
    {
        PetScreen.playDays = 0;
        // Setting the wait deadline to now, rather than -1, still lets the first stepScript call
        // pass because the stall needs the deadline to lie after now.
        scriptWaitUntilMs = RhythmScene.nowMillis();
        resetNeeds();
        PetScreen.updateClock(true);
        // lastDecayClock is set 30000 ahead of the clock only after updateClock has refreshed gameClock.
        lastDecayClock = PetScreen.gameClock + 30000;
        petRoom = 0;
        previousRoom = petRoom;
        moveSpeed = 17920;
        destinationRoom = -1;
        // 61440 is 240 << 8 and 2560 is 10 << 8: the pet starts at x 240, z 10, the same z at
        // which setTarget places pets entering through a door.
        fixedX = 61440;
        altitude = 0;
        fixedZ = 2560;
        current = 0;
        active = false;
        triggerPos = 0;
        heading = 0;
        currentAction = 11;
        followUpAction = 1;
        queuedAction = 0;
        toiletTrainingCount = 0;
        trainingPadShown = true;
    }

    public int[] slots;
    private long lastTime;
    private int[] counters;
    private int[] offsets;
    public int amount;
    public int cursor;
    public int limit;
    public boolean enabled;
    public int posX;
    public int posZ;
    public int extra;
    public int bWidth;

    /**
     * Shared by all instances; set from BaseMidlet.getScreen() in the constructor chain and used
     * to play sounds through startPlayer.
     */
    public static PetScreen engine;
    public int aZone;
    public int aState;
    public int aScore;
    /**
     * Facing angle on a 0..255 circle; PetScreen.sin and cos of it drive movement in updateMotion
     * and the drop point in status 6.
     */
    public int heading;
    /**
     * Set to 6 when the food effect code -15 is eaten in status 2.
     */
    public int bonusLevel;

    public final void tick() {
        // An object slot whose cell has lost flag bit 2 is dropped first, so the status cases
        // below only see objects still in play.
        if (this.objectSlot != -1 && (BitmapFont.cellGrid[this.objectRoom][this.objectSlot].flags & 2) == 0) {
            this.objectSlot = -1;
        }
        if (!this.inputIdle) {
            // inputIdle latches: once lastTickTime has passed 300000 it stays true and is not tested
            // again.
            this.inputIdle = BitmapFont.lastTickTime > 300000L;
        }
        // decay the stats by the time passed since the last update
        if (this.nextDecayClock <= PetScreen.gameClock) {
            // The decay check runs at most once per 30000 gameClock units, but the amount uses the
            // full time since lastDecayClock.
            this.nextDecayClock = PetScreen.gameClock + 30000L;
            // delta counts whole 90-unit periods since lastDecayClock. lastDecayClock only moves when at least one
            // period has passed, so short gaps keep building up until they reach a full period.
            final long delta = (PetScreen.gameClock - this.lastDecayClock) / 90L;
            if (delta > 0L) {
                this.lastDecayClock = PetScreen.gameClock;
                // For example 100 periods at the setup rate 15018 (110 << 16 / 480) take 100 *
                // 15018 >> 16 = 22 from foodLevel.
                this.foodLevel -= (int)(delta * this.foodDecayRate >> 16);
                this.waterLevel -= (int)(delta * this.waterDecayRate >> 16);
                this.bTick -= (int)(delta * this.bFlags >> 16);
                this.affectionLevel -= (int)(delta * this.affectionDecayRate >> 16);
                this.bTicks -= (int)(delta * this.bGroup >> 16);
                this.clampNeeds();
            }
        }
        // update() re-ranks the needs and raises the due flags before the switch, so scanEvents
        // and chooseNextAction below see this tick's values.
        this.update();
        // A labelled break to actions leaves the whole status switch and goes straight to drawing,
        // skipping the common code at the end of a case.
        actions:
        switch (this.statusCode) {
            // Status 0 plays one animation; step() returns 1 when it ends with nothing queued, and
            // the follow-up action is dispatched.
            case 0: {
                if (this.step() == 1) {
                    this.dispatchAction(this.followUpAction);
                    break;
                }
                break;
            }
            // Status 1 walks. Actions 12 and 13 track an object each frame; every other action,
            // and any walk with a room change pending, only runs updateMotion and dispatches the
            // follow-up on arrival.
            case 1: {
                short targetX = 0;
                short targetY = 0;
                final boolean finished = this.step() == 1;
                if (this.destinationRoom == -1) {
                    if (this.currentAction == 12) {
                        if (this.objectSlot != -1) {
                            targetX = BitmapFont.cellGrid[this.objectRoom][this.objectSlot].posX;
                            targetY = BitmapFont.cellGrid[this.objectRoom][this.objectSlot].posZ;
                            this.setTargetPoint(targetX, targetY);
                            // Behavior 55 objects get a 3 in 10 chance of animation 22 when the
                            // walking animation 20 finishes a pass; other objects get a 6 in 10
                            // chance of one of three animations, each returning to 20 through
                            // queuedAnim.
                            if (BitmapFont.cellGrid[this.objectRoom][this.objectSlot].behavior == 55 && finished) {
                                if (this.currentAnim == 20 && PetScreen.random(10) < 3) {
                                    this.setAnim(22);
                                    this.queuedAnim = 20;
                                }
                            }
                            else if (finished && this.currentAnim == 20 && PetScreen.random(10) < 6) {
                                switch (PetScreen.random(3)) {
                                    case 0: {
                                        this.setAnim(104);
                                        break;
                                    }
                                    case 1: {
                                        this.setAnim(25);
                                        break;
                                    }
                                    default: {
                                        this.setAnim(22);
                                        break;
                                    }
                                }
                                this.queuedAnim = 20;
                            }
                        }
                        // When objectSlot is -1, targetX and targetY stay 0, so this proximity test
                        // is against the origin.
                        if (this.isWithin(targetX, targetY, 10)) {
                            this.dispatchAction(this.followUpAction);
                            break;
                        }
                    }
                    // Action 12 that is not yet within 10 units falls past this test into the
                    // generic updateMotion call below.
                    if (this.currentAction == 13) {
                        if (this.objectSlot != -1) {
                            final short objectX = BitmapFont.cellGrid[this.objectRoom][this.objectSlot].approachX;
                            final short objectY = BitmapFont.cellGrid[this.objectRoom][this.objectSlot].approachZ;
                            this.setTargetPoint(objectX, objectY);
                            if (!this.isWithin(objectX, objectY, 10)) {
                                // Arrival in this frame only clears flag 0x40; updateMotion's
                                // arrival radius is at least 2, so the within-10 test passes on
                                // the next tick and dispatches the follow-up then.
                                if (this.updateMotion(true)) {
                                    this.flags &= ~0x40;
                                }
                                break;
                            }
                            this.dispatchAction(this.followUpAction);
                            break;
                        }
                        // Action 13 with no object has nothing to approach, so the choice starts
                        // over.
                        this.dispatchAction(1);
                        break;
                    }
                }
                if (this.updateMotion(true)) {
                    this.dispatchAction(this.followUpAction);
                }
                break;
            }
            // Status 5 uses an object. A pending call or trick flag (0x700) interrupts it,
            // applying the object's effect at once and starting a new choice.
            case 5: {
                if (this.hasPendingFlags()) {
                    this.applyObjectState(this.objectSlot, this.objectRoom);
                    this.dispatchAction(1);
                    break;
                }
                final boolean finished = this.step() == 1;
                switch (this.currentAction) {
                    case 20: {
                        if (this.objectSlot == -1) {
                            break;
                        }
                        // For action 20 a sound starts each frame while the pet is shown and the
                        // object is kind 4, or kind 0 once firstPageRewarded is set.
                        if (this.inShownRoom && (BitmapFont.cellGrid[this.objectRoom][this.objectSlot].kind == 4 || BitmapFont.cellGrid[this.objectRoom][this.objectSlot].kind == 0 && RhythmScene.firstPageRewarded)) {
                            engine.startPlayer(8, 1);
                            break;
                        }
                        break;
                    }
                    case 36: {
                        // Turn the heading gradually toward targetHeading instead of snapping to it.
                        this.heading = interpolateAngle(this.targetHeading, this.heading);
                        break;
                    }
                    // Action 34 carries the object: flag 0x4 is swapped for 0x8 and the object is
                    // drawn at bone 13's screen position, which updateSkeleton filled in last
                    // tick.
                    case 34: {
                        if (this.objectSlot != -1) {
                            BitmapFont.cellGrid[this.objectRoom][this.objectSlot].flags &= 0xFFFFFFFB;
                            BitmapFont.cellGrid[this.objectRoom][this.objectSlot].flags |= 0x8;
                            BitmapFont.cellGrid[this.objectRoom][this.objectSlot].drawX = (short) PetScreen.boneTable[this.baseIndex + 3][13];
                            BitmapFont.cellGrid[this.objectRoom][this.objectSlot].drawY = (short) PetScreen.boneTable[this.baseIndex + 4][13];
                            // wobble runs from 0 to 15 and steps every 64 frameTimeMs units. For
                            // example, frameTimeMs 1000 gives 1000 >> 6 = 15.
                            final int wobble = (int)(PetScreen.frameTimeMs >> 6) & 0xF;
                            switch (BitmapFont.cellGrid[this.objectRoom][this.objectSlot].kind) {
                                case 20: {
                                    // Kind 20 moves diagonally, down by wobble and right by half
                                    // of it, so it bobs by up to 15 and 7 pixels.
                                    BitmapFont.cellGrid[this.objectRoom][this.objectSlot].drawX += wobble >> 1;
                                    BitmapFont.cellGrid[this.objectRoom][this.objectSlot].drawY += wobble;
                                    break;
                                }
                                case 23:
                                case 24:
                                case 22: {
                                    // Kinds 22, 23 and 24 are shown at the screen centre instead
                                    // of at the bone.
                                    BitmapFont.cellGrid[this.objectRoom][this.objectSlot].drawX = (short)(PetScreen.screenWidth >> 1);
                                    BitmapFont.cellGrid[this.objectRoom][this.objectSlot].drawY = (short)(PetScreen.screenHeight >> 1);
                                    // Flip the 0x20 bit every 500 frameTimeMs units so the object
                                    // blinks.
                                    if (PetScreen.frameTimeMs - this.blinkStampMs > 500L) {
                                        if ((BitmapFont.cellGrid[this.objectRoom][this.objectSlot].flags & 0x20) != 0x0) {
                                            BitmapFont.cellGrid[this.objectRoom][this.objectSlot].flags &= 0xFFFFFFDF;
                                        }
                                        else {
                                            BitmapFont.cellGrid[this.objectRoom][this.objectSlot].flags |= 0x20;
                                        }
                                        this.blinkStampMs = PetScreen.frameTimeMs;
                                        break;
                                    }
                                    break;
                                }
                                default: {
                                    // Shifts drawX by 15 down to 0 as wobble rises.
                                    BitmapFont.cellGrid[this.objectRoom][this.objectSlot].drawX += 15 - wobble;
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 24: {
                        if (this.objectSlot != -1) {
                            // Flag 0x10 marks the object in use during action 24; the stale branch
                            // below clears it again.
                            BitmapFont.cellGrid[this.objectRoom][this.objectSlot].flags |= 0x10;
                        }
                        this.heading = interpolateAngle(this.targetHeading, this.heading);
                        break;
                    }
                    // Action 40 finishes on its own: it ends with action 4 and addDelta(65, true),
                    // then breaks out to drawing without the age checks below.
                    case 40: {
                        if (this.animEvent == 7) {
                            BitmapFont.useItem(this.objectSlot, this.objectRoom);
                        }
                        if (finished) {
                            this.dispatchAction(4);
                            this.addDelta(65, true);
                        }
                        break actions;
                    }
                    case 41: {
                        if (finished) {
                            // The reward roll happens only when the search animation ends and the
                            // pet is shown; the four flags force it, otherwise 1 in 8 passes.
                            if (this.inShownRoom && (PetScreen.random(8) == 0 || this.isFrozen || this.hasMap || this.hasRing || this.hasBell || this.hasCoin)) {
                                final char[][] strs = { PetScreen.dogName, null };
                                final int[] rewardIds = { 2, 1, 54, 58 };
                                // A random reward id is drawn first and the flags then override
                                // it, so hasMap takes priority over hasRing, hasBell and hasCoin.
                                int reward = rewardIds[PetScreen.random(rewardIds.length)];
                                if (this.hasMap) {
                                    reward = rewardIds[0];
                                }
                                else if (this.hasRing) {
                                    reward = rewardIds[1];
                                }
                                else if (this.hasBell) {
                                    reward = rewardIds[2];
                                }
                                else if (this.hasCoin) {
                                    reward = rewardIds[3];
                                }
                                boolean granted = false;
                                switch (reward) {
                                    case 2: {
                                        // Ids 2, 1 and 54 add an entry only when neither lookup
                                        // finds it yet, so an item already owned gives no reward
                                        // and no message.
                                        if (BitmapFont.indexOfKey(2, reward) == -1 && BitmapFont.findIndex(reward, 2) == -1) {
                                            BitmapFont.addEntry(2, 515, 7, 2, 8);
                                            strs[1] = PetScreen.getString(189);
                                            granted = true;
                                            break;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (BitmapFont.indexOfKey(2, reward) == -1 && BitmapFont.findIndex(reward, 2) == -1) {
                                            BitmapFont.addEntry(2, 515, 7, 1, 20);
                                            strs[1] = PetScreen.getString(190);
                                            granted = true;
                                            break;
                                        }
                                        break;
                                    }
                                    case 54: {
                                        if (BitmapFont.indexOfKey(2, reward) == -1 && BitmapFont.findIndex(reward, 2) == -1) {
                                            BitmapFont.addEntry(2, 515, 7, 54, 25);
                                            strs[1] = PetScreen.getString(183);
                                            granted = true;
                                            break;
                                        }
                                        break;
                                    }
                                    // Id 58 always grants, adding 50 to PetScreen.money.
                                    case 58: {
                                        granted = true;
                                        PetScreen.money += 50;
                                        strs[1] = PetScreen.getString(184);
                                        break;
                                    }
                                }
                                if (granted) {
                                    RhythmScene.pushQueue(182, strs, "/pi.png");
                                    engine.startPlayer(5, 1);
                                }
                                // The four flags are cleared after any reward roll, granted or
                                // not.
                                this.hasCoin = false;
                                this.hasBell = false;
                                this.hasRing = false;
                                this.hasMap = false;
                            }
                            // hiddenObjectReadyMs is set 60000 frameTimeMs units ahead and is refreshed every time
                            // this step finishes.
                            this.hiddenObjectReadyMs = PetScreen.frameTimeMs + 60000L;
                            this.addDelta(65, true);
                            this.dispatchAction(4);
                        }
                        break actions;
                    }
                }
                // While an object is in use, the age checks below run only after the current
                // animation ends; with no object they run every tick.
                if (!finished && this.objectSlot != -1) {
                    break;
                }
                // With no object the age stays 100, outside 0..20, so every case below takes its
                // stale branch.
                long ageSeconds = 100L;
                if (this.objectSlot != -1) {
                    // Age in whole seconds since placement. The 0–20 checks below treat a negative
                    // age, from a future deadline, as stale.
                    ageSeconds = (PetScreen.frameTimeMs - BitmapFont.cellGrid[this.objectRoom][this.objectSlot].deadline) / 1000L;
                }
                switch (this.currentAction) {
                    case 16:
                    case 17:
                    case 18:
                    case 38: {
                        // A fresh object is attached to the pet at its current heading. The pet
                        // then goes to action 12, and queuedAction records which kind was picked up.
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            // For pickup actions queuedAction records 16 or 19, and dispatching 12
                            // walks with the object, whose follow-up is chosen on arrival.
                            BitmapFont.triggerSprite(this.objectSlot, this.objectRoom, this.heading);
                            this.queuedAction = 16;
                            this.dispatchAction(12);
                            break;
                        }
                        // A stale object gives its effect through applyObjectState and the pet
                        // returns to action 2.
                        this.applyObjectState(this.objectSlot, this.objectRoom);
                        this.dispatchAction(2);
                        break;
                    }
                    case 19: {
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            BitmapFont.triggerSprite(this.objectSlot, this.objectRoom, this.heading);
                            this.queuedAction = 19;
                            this.dispatchAction(12);
                            break;
                        }
                        this.applyObjectState(this.objectSlot, this.objectRoom);
                        this.dispatchAction(2);
                        break;
                    }
                    case 20: {
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            // While fresh, animation 31 has a 1 in 2 chance of being swapped for a
                            // random flourish that returns to 31 through queuedAnim.
                            if (this.currentAnim == 31 && PetScreen.random(10) < 5) {
                                switch (PetScreen.random(3)) {
                                    case 0: {
                                        this.setAnim(104);
                                        break;
                                    }
                                    case 1: {
                                        this.setAnim(25);
                                        break;
                                    }
                                    default: {
                                        this.setAnim(42);
                                        break;
                                    }
                                }
                                this.queuedAnim = 31;
                            }
                            else {
                                this.setAnim(31);
                            }
                            break;
                        }
                        // Once stale the object's effect is applied, the object is used up and the
                        // pet goes to action 4.
                        this.applyObjectState(this.objectSlot, this.objectRoom);
                        BitmapFont.useItem(this.objectSlot, this.objectRoom);
                        this.dispatchAction(4);
                        break;
                    }
                    case 24: {
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            this.setAnim(38);
                            break;
                        }
                        this.applyObjectState(this.objectSlot, this.objectRoom);
                        if (this.objectSlot != -1) {
                            BitmapFont.cellGrid[this.objectRoom][this.objectSlot].flags &= 0xFFFFFFEF;
                        }
                        this.dispatchAction(4);
                        break;
                    }
                    case 34: {
                        if ((ageSeconds < 0L || ageSeconds > 20L) && this.objectSlot != -1) {
                            final byte itemId = BitmapFont.cellGrid[this.objectRoom][this.objectSlot].behavior;
                            // Releasing a carried object applies its behavior id through addAlt,
                            // which raises bTicks and affectionLevel.
                            this.addAlt(itemId, false);
                            BitmapFont.cellGrid[this.objectRoom][this.objectSlot].flags &= 0xFFFFFFF7;
                            BitmapFont.cellGrid[this.objectRoom][this.objectSlot].flags |= 0x4;
                            BitmapFont.useItem(this.objectSlot, this.objectRoom);
                            this.dispatchAction(4);
                            if (itemId == 46) {
                                // dispatchAction(4) sets animation 0 when it carries out action 4;
                                // these setAnim calls run after it and replace that animation for
                                // items 46, 30, 67, 68 and 69.
                                this.setAnim(24);
                            }
                            if (itemId == 30) {
                                this.setAnim(102);
                            }
                            if (itemId == 67) {
                                this.setAnim(29);
                                this.active2 = true;
                            }
                            if (itemId == 68) {
                                this.setAnim(28);
                                this.active2 = true;
                            }
                            if (itemId == 69) {
                                this.setAnim(22);
                                this.active2 = true;
                            }
                            break;
                        }
                        // A fresh carried object keeps animation 39 running; without an object the
                        // carry ends with the follow-up.
                        if (this.objectSlot != -1) {
                            this.setAnim(39);
                            break;
                        }
                        this.dispatchAction(this.followUpAction);
                        break;
                    }
                    case 36: {
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            // A fresh object plays animation 171 on a roll of 4 out of 10 and 116
                            // otherwise.
                            switch (PetScreen.random(10)) {
                                case 4: {
                                    this.setAnim(171);
                                    break;
                                }
                                default: {
                                    this.setAnim(116);
                                    break;
                                }
                            }
                            break;
                        }
                        this.applyObjectState(this.objectSlot, this.objectRoom);
                        this.dispatchAction(4);
                        break;
                    }
                    default: {
                        this.dispatchAction(this.followUpAction);
                        break;
                    }
                }
                break;
            }
            // Status 3 stands idle, easing the heading. A pending flag dispatches 1, whose
            // resumption logic in dispatchAction turns it into a walk home.
            case 3: {
                this.heading = interpolateAngle(this.targetHeading, this.heading);
                if (this.hasPendingFlags()) {
                    this.dispatchAction(1);
                    break;
                }
                switch (this.step()) {
                    case 1: {
                        this.dispatchAction(this.followUpAction);
                        break;
                    }
                    // Return 2 means a looping keyframe wrapped. With no script running, the need
                    // scan runs; if it yields no action (1 or less) but pickTarget finds an
                    // object, script 24 starts.
                    case 2: {
                        if (!this.isScriptRunning()) {
                            int next = this.scanEvents();
                            if (next <= 1 && this.pickTarget() != -1) {
                                next = this.startScript(24);
                            }
                            if (next != 1) {
                                this.dispatchAction(next);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Status 2 eats or drinks; the result is applied once the animation ends. In room 5
            // the drink bypasses the bowls and calls drink(-1).
            case 2: {
                if (this.step() == 1) {
                    if (this.petRoom != 5) {
                        int usedItem = -1;
                        if (this.currentAction == 14) {
                            // The room 0 cell of kind 27 is the bowl; its index is remembered so
                            // the bowl sprite is disabled after use.
                            usedItem = BitmapFont.findIndex(27, 0);
                            switch (this.foodBowlItem) {
                                case -15: {
                                    this.bonusLevel = 6;
                                    engine.startPlayer(5, 1);
                                    break;
                                }
                                case -16: {
                                    // 49152 and 81920 are 0.75 and 1.25 in 16.16, scaling the pet
                                    // through baseScale * scaleFixed in tick.
                                    this.scaleFixed = 49152;
                                    engine.startPlayer(5, 1);
                                    break;
                                }
                                case -17: {
                                    this.scaleFixed = 81920;
                                    engine.startPlayer(5, 1);
                                    break;
                                }
                                default: {
                                    final int foodItem = this.foodBowlItem;
                                    // The thresholds work on 32767 - foodLevel. wasAbove means foodLevel
                                    // < 21954, inBand means 16384 <= foodLevel < 21954, and isBelow
                                    // means foodLevel > 21954. A value of exactly 21954 counts as
                                    // neither.
                                    final boolean wasAbove = 32767 - this.foodLevel > 10813;
                                    final boolean inBand = wasAbove && 32767 - this.foodLevel <= 16383;
                                    // The nonnegative foodBowlItem values index the sine and cosine
                                    // tables to get the foodLevel and bTick gains. Codes -15 to -17
                                    // are handled above instead.
                                    this.foodLevel += primaryGain(foodItem);
                                    this.bTick += secondaryGain(foodItem);
                                    this.clampNeeds();
                                    final boolean isBelow = 32767 - this.foodLevel < 10813;
                                    // poopDueMs is set 30000 ahead of RhythmScene.nowMillis() after
                                    // each such use.
                                    this.poopDueMs = RhythmScene.nowMillis() + 30000L;
                                    // Damage builds up only when foodLevel crosses upward from the
                                    // band. The timed mode starts on any crossing from below the
                                    // threshold.
                                    if (inBand & isBelow) {
                                        this.addFullNeedsScore();
                                    }
                                    if (wasAbove & isBelow) {
                                        this.showHint(14);
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                        if (this.currentAction == 15) {
                            // Drinking uses the kind 28 cell of room 0 and applies waterBowlItem
                            // through drink, which also resets the pee deadline.
                            usedItem = BitmapFont.findIndex(28, 0);
                            this.drink(this.waterBowlItem);
                        }
                        if (usedItem != -1) {
                            BitmapFont.disableSprite(0, usedItem);
                        }
                        // On the pet's own layer the object is placed 32 px right of it. Layer 5
                        // places it 32 px left and calls drink(-1) instead.
                        this.startMove(this.plannedX = (this.fixedX >> 8) + 32, this.plannedZ = this.fixedZ >> 8, this.petRoom, -1, 37, 90);
                        break;
                    }
                    this.startMove(this.plannedX = (this.fixedX >> 8) - 32, this.plannedZ = this.fixedZ >> 8, this.petRoom, -1, 37, 90);
                    this.drink(-1);
                    break;
                }
                break;
            }
            case 6: {
                if (this.step() == 1) {
                    switch (this.currentAction) {
                        case 22: {
                            // Action 22 ends the pee need; action 21 ends the poop need and drops
                            // an entity.
                            this.peeDue = false;
                            this.peeDueMs = 0L;
                            break;
                        }
                        case 21: {
                            if (this.poopDue) {
                                this.poopDue = false;
                                this.poopDueMs = 0L;
                                int inBowl = 0;
                                // The pad counts when the pet is within 16 units of (140, 210);
                                // 256 is 16 squared and the test is inclusive.
                                if (this.trainingPadShown) {
                                    inBowl = ((((this.fixedX >> 8) - 140) * ((this.fixedX >> 8) - 140) + ((this.fixedZ >> 8) - 210) * ((this.fixedZ >> 8) - 210) <= 256) ? 1 : 0);
                                }
                                int dropX;
                                int dropY;
                                if (inBowl != 0) {
                                    dropX = 140;
                                    dropY = 210;
                                    this.advanceToiletTraining(true);
                                }
                                else {
                                    // The drop lands 36 units behind the pet: updateMotion moves
                                    // forward by +sin on x and -cos on z, so subtracting sin and
                                    // adding cos points backwards.
                                    dropX = (this.fixedX >> 8) - ((36 * PetScreen.sin(this.heading) >> 16));
                                    dropY = (this.fixedZ >> 8) + ((36 * PetScreen.cos(this.heading) >> 16));
                                    // The drop point is kept inside x 80..192 and z 64..200.
                                    dropX = PetScreen.clamp(dropX, 80, 192);
                                    dropY = PetScreen.clamp(dropY, 64, 200);
                                    this.advanceToiletTraining(false);
                                }
                                // Entity 49 is the same kind update() counts into houseDroppings
                                // and script step -20 walks to.
                                BitmapFont.addSortedEntity(this.petRoom, 49, dropX, 0, dropY, 7, PetScreen.frameTimeMs);
                                // The notice shows once, only when lastLevel2 is 1, and
                                // RhythmScene.noticeArmed blocks it afterwards.
                                if (this.lastLevel2 == 1 && !RhythmScene.noticeArmed) {
                                    RhythmScene.pushQueue(129, null, "/pi.png");
                                    RhythmScene.noticeArmed = true;
                                }
                                break;
                            }
                            break;
                        }
                    }
                    // Both toilet actions end with animation 16 and action 2.
                    this.setAnim(16);
                    this.dispatchAction(2);
                    break;
                }
                break;
            }
            // Status 7 is sleep: animation 32 then the looping 33 with bone flags 5 and 6 set, and
            // a wake animation (34 or 161, 1 in 2 each) whose end dispatches queuedAction.
            case 7: {
                int anim = 34;
                if (PetScreen.random(2) != 0) {
                    anim = 161;
                }
                this.heading = interpolateAngle(this.targetHeading, this.heading);
                switch (this.currentAnim) {
                    case 32:
                    case 33: {
                        // A call (0x200) or trick (0x400) flag wakes the pet at once, with
                        // queuedAction 1 so a fresh choice follows the wake animation.
                        if ((this.flags & 0x200) != 0x0 || (this.flags & 0x400) != 0x0) {
                            this.queuedAction = 1;
                            this.setAnim(anim);
                            this.setBoneFlag(5, false);
                            this.setBoneFlag(6, false);
                            break actions;
                        }
                        break;
                    }
                }
                if (this.step() == 1) {
                    switch (this.currentAnim) {
                        case 32: {
                            this.setAnim(33);
                            this.setBoneFlag(5, true);
                            this.setBoneFlag(6, true);
                            break;
                        }
                        case 33: {
                            // Leaving rank 33 is considered only before inputIdle latches, and only
                            // once 30000 units have passed since sleepStartMs.
                            if (!this.inputIdle && RhythmScene.nowMillis() - this.sleepStartMs > 30000L) {
                                final int nextAction = this.chooseNextAction();
                                // queuedAction 8 would mean the pet is sent to sleep again, so a
                                // wake-up is then skipped.
                                if (this.queuedAction != 8 && nextAction != 1) {
                                    this.queuedAction = nextAction;
                                    this.setAnim(anim);
                                    this.setBoneFlag(5, false);
                                    this.setBoneFlag(6, false);
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        default: {
                            this.dispatchAction(this.queuedAction);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            // Status 8 plays animation 28 then 29 with an addAlt(66, true) boost between them.
            case 8: {
                switch (this.step()) {
                    case 1: {
                        // Rank 28 chains into a further animation. Any other rank sets up a target
                        // at (homeX, homeZ) and moves to action 4.
                        if (this.currentAnim == 28) {
                            this.addAlt(66, true);
                            this.setAnim(29);
                            break;
                        }
                        // After the second animation the walk home is planned and action 4 runs;
                        // when its pause ends, dispatch(1) finds queuedAction 3 set, takes
                        // approachAction 11 and walks to (homeX, homeZ) with follow-up 3.
                        this.plannedX = this.homeX;
                        this.plannedZ = this.homeZ;
                        this.plannedHeading = 7;
                        this.plannedRoom = this.shownRoom;
                        this.approachAction = 11;
                        this.queuedAction = 3;
                        this.nextAnim = 29;
                        this.dispatchAction(4);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 9: {
                if (this.hasPendingFlags()) {
                    this.dispatchAction(1);
                    break;
                }
                // The orbit advances 92 angle units per 1000 time units, for example 500 units of
                // elapsed time give 46.
                this.orbitAngle += (int)(92L * (PetScreen.frameTimeMs - PetScreen.lastClock) / 1000L);
                this.orbitAngle &= 0xFF;
                // The target circles (128, 128) at radius 40; sin and cos are 16.16, so >> 16
                // yields whole units.
                this.setTargetPoint(128 + (40 * PetScreen.sin(this.orbitAngle) >> 16), 128 + (40 * PetScreen.cos(this.orbitAngle) >> 16));
                // With animated false updateMotion never reports arrival, but it still steps the
                // pet, since beginSkill set the walking animation 20.
                this.updateMotion(false);
                // Leave the orbit only when the step has finished and more than 20 ms have passed
                // since orbitStartMs.
                if (this.step() == 1 && RhythmScene.nowMillis() - this.orbitStartMs > 20L) {
                    // The orbit ends with addDelta(62, false) and action 2.
                    this.addDelta(62, false);
                    this.dispatchAction(2);
                    break;
                }
                break;
            }
            case 10: {
                // Keep the pet on layer shownRoom during this action.
                this.petRoom = this.shownRoom;
                this.previousRoom = this.petRoom;
                this.petArea = this.lastLevel2;
                final boolean finished = this.step() == 1;
                if (finished) {
                    switch (this.currentAction) {
                        case 25: {
                            this.setAnim(36);
                            // Action 25 becomes 26 directly, without setAction, so followUpAction
                            // stays 26.
                            this.currentAction = 26;
                            break;
                        }
                        case 27: {
                            if (this.poopDue && this.trainingPadShown) {
                                this.finishSkill(21, 4);
                                break;
                            }
                            this.setMode(2, 1, 17);
                            break;
                        }
                    }
                }
                int targetX = this.homeX;
                int targetY = this.homeZ;
                if (this.poopDue && this.trainingPadShown && this.petRoom == 0) {
                    targetX = 140;
                    targetY = 210;
                }
                // The pet eases toward its home or the pad by 1/16 of the remaining distance per
                // tick and snaps when closer than 16; for example dx 100 moves 6 units, and dx
                // -100 moves -7 because >> rounds down.
                final int dx = targetX - (this.fixedX >> 8);
                final int dy = targetY - (this.fixedZ >> 8);
                if (PetScreen.abs(dx) < 16) {
                    this.fixedX = targetX << 8;
                }
                else {
                    this.fixedX += dx >> 4 << 8;
                }
                if (PetScreen.abs(dy) < 16) {
                    this.fixedZ = targetY << 8;
                }
                else {
                    this.fixedZ += dy >> 4 << 8;
                }
                break;
            }
            // Status 11 is a petting phase; its animations chain while BitmapFont.busy is set, and
            // when it clears, affection is added and the pet returns to action 2.
            case 11: {
                if (this.step() == 1) {
                    if (BitmapFont.busy) {
                        switch (this.currentAction) {
                            case 30: {
                                switch (this.currentAnim) {
                                    case 27: {
                                        this.setAnim(40);
                                        break;
                                    }
                                    case 28: {
                                        this.setAnim(27);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 29: {
                                this.setAnim(24);
                                break;
                            }
                            case 28: {
                                this.setAnim(23);
                                break;
                            }
                        }
                        break;
                    }
                    // Action 30 first plays animation 151 after 27 or 40; the affection is added
                    // when 151 itself ends.
                    if (this.currentAction == 30) {
                        switch (this.currentAnim) {
                            case 27:
                            case 40: {
                                this.setAnim(151);
                                break actions;
                            }
                        }
                    }
                    if (this.currentAction == 30) {
                        // Effect ids 2, 1 and 0 index secondaryGains for actions 30, 29 and 28.
                        this.addAffection(2);
                    }
                    if (this.currentAction == 29) {
                        this.addAffection(1);
                    }
                    if (this.currentAction == 28) {
                        this.addAffection(0);
                    }
                    this.dispatchAction(2);
                    break;
                }
                break;
            }
            // Status 102 plays one animation queued by a script; when it ends dispatch(1) resumes
            // the script through isScriptRunning.
            case 102: {
                if (this.step() == 1) {
                    this.dispatchAction(1);
                }
                break;
            }
            default: {
                // Action 0 has no case in dispatchAction, so only the flag paths at its top can
                // change anything here.
                this.dispatchAction(0);
                break;
            }
            // Status 101 plays its animation with no end handling; script step -2 enters it when
            // no feeder object is found.
            case 101: {
                this.step();
                break;
            }
            case 99: {
                // Status 99 keeps picking a random idle animation each time one ends and never
                // leaves on its own.
                if (this.step() == 1) {
                    switch (PetScreen.random(4)) {
                        case 3: {
                            this.setAnim(22);
                            break;
                        }
                        case 2: {
                            this.setAnim(25);
                            break;
                        }
                        case 1: {
                            this.setAnim(21);
                            break;
                        }
                        default: {
                            this.setAnim(17);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 103: {
                // Status 103 is the trick stage entered by script step -7; when its animation ends
                // the play state's waiting animation starts.
                this.heading = interpolateAngle(this.targetHeading, this.heading);
                if (this.step() == 1) {
                    PetScreen.playState.playWaitAnim();
                    break;
                }
                break;
            }
        }
        // positions are kept in 8.8 fixed point
        BitmapFont.tickMonsters(this.fixedX >> 8, this.fixedZ >> 8, this.petRoom);
        // Perspective mode projects the floor position to the screen; otherwise the 8.8 position
        // is used directly as screen coordinates.
        if (this.usePerspective) {
            this.drawX = BitmapFont.computeScreenX(this.fixedX >> 8, this.fixedZ >> 8);
            this.drawY = BitmapFont.projectHeight(this.fixedX >> 8, this.altitude, this.fixedZ >> 8);
            // The product of baseScale and scaleFixed is a 16.16 scale passed to projectDepth with
            // the depth z.
            this.drawScale = BitmapFont.projectDepth((int)(this.baseScale * (long)this.scaleFixed >> 16), this.fixedZ >> 8);
            this.drawScale = PetScreen.clamp(this.drawScale, 20480, 65536);
            this.drawAngle = this.heading;
        }
        else {
            this.drawX = this.fixedX >> 8;
            this.drawY = this.fixedZ >> 8;
            this.drawAngle = this.heading;
        }
        // The pet is drawn only when it is on the shown layer shownRoom, or when forceDraw forces it.
        this.inShownRoom = (this.shownRoom == this.petRoom);
        // Object updates run every tick, drawn or not; the skeleton is rebuilt only when the pet
        // is shown or forced.
        BitmapFont.updateObjects();
        if (this.inShownRoom || this.forceDraw) {
            this.updateSkeleton(this.drawX, this.drawY, this.fixedZ, this.drawAngle, this.current, this.drawScale);
        }
    }

    /**
     * Idle animation tables for chooseNextAction: lanes while in action 2, eastTargets in action
     * 32, sTable otherwise; all are zero-filled by the constructor.
     */
    public int[] sTable;
    public int[] lanes;
    public int[] eastTargets;
    public int[] eatAnims;
    public int rowSpan;
    public int pickedAnim;
    public int pickedAction;

    /**
     * 动作具体的执行逻辑.
     */
    public final void dispatchAction(int action) {
        // When bit 0x400 is set the normal choice is skipped: the action is drawn from
        // startScript(17 or 18), chosen by whether the 0x700 field of trickStage equals 512, and the
        // bit is then cleared so this path runs once per setting.
        if ((this.flags & 0x400) == 0) {
            // 异常/特殊导向判定 (是否应该插入某种状态)
            int resumed;
            // The call resumption applies only while the pet does one of the listed actions; any
            // other action leaves the flags for later.
            if ((this.flags & 0x300) != 0) {
                switch (this.currentAction) {
                    case 2:
                    case 3:
                    case 12:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 31:
                    case 32:
                    case 34:
                    case 35:
                    case 36:
                    case 38:
                    case 40:
                    case 41: {
                        // Whole seconds since callStartMs; a negative result (callStartMs ahead of
                        // PetScreen.frameTimeMs) fails the 0..30 test just like a gap over 30 seconds,
                        // e.g. 31500 ms elapsed gives 31 and falls through.
                        long secondsSinceCall = (PetScreen.frameTimeMs
                                - this.callStartMs) / 1000;
                        if ((secondsSinceCall >= 0L) && (secondsSinceCall <= 30L)) {
                            // Bit 0x200 selects index as the target value and also sets 0x40,
                            // which chooseNextAction clears on entry; otherwise petRoom is the
                            // target.
                            if ((this.flags & 0x200) != 0) {
                                this.plannedRoom =
                                        this.callRoom;
                                this.flags |= 0x40;
                            } else {
                                this.plannedRoom = this.petRoom;
                            }
                            // -769 is ~0x300, clearing both bits tested above, so this resumption
                            // happens once; the homeX/homeZ pair is copied into plannedX/plannedZ for the
                            // later launch.
                            this.flags &= -769;
                            this.plannedX = this.homeX;
                            this.plannedZ = this.homeZ;
                            resumed = 1;
                            break;
                        }
                        // -833 is ~0x340, so after 30 seconds 0x40 is cleared along with the 0x100
                        // and 0x200 call bits.
                        this.flags &= -833; // 超过 30 秒，清除标志
                        resumed = 0;
                        break;
                    }
                    default:
                        resumed = 0;
                        break;
                }
            } else {
                resumed = 0;
            }
            // c2 is 1 only when a resumption within 30 seconds was taken; in that case the normal
            // choice is replaced by action 4 with approachAction 11 and queuedAction 3 stored for the next pass.
            if (resumed == 0) {
                // Action 1 means the caller wants a fresh choice; the listed actions are walks and
                // pauses that normally lead on to another walk.
                if (action == 1) {
                    switch (this.currentAction) {
                        case 4:
                        case 6:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 37:
                        case 42: {
                            // A walk or pause with nothing queued leads to a random walk; with
                            // something queued, approachAction runs to reach it.
                            if (this.queuedAction == 0) {
                                // With no stored code, about 7 in 10 draws give 10 and the rest
                                // 11, assuming random(n) returns a value in 0..n-1 as its
                                // other uses here suggest.
                                action = (PetScreen.random(10) >= 3)
                                        ? 10
                                        : 11;
                            } else {
                                action = this.approachAction;
                            }
                            boolean needsScript;
                            switch (action) {
                                case 2:
                                case 3:
                                case 32:
                                case 90:
                                    needsScript = true;
                                    break;
                                default:
                                    needsScript = false;
                            }
                            // Only the idle modes and 90 (continue) consult a running script here;
                            // a move action goes ahead even when a script runs.
                            if (needsScript && isScriptRunning()) {
                                action = stepScript();
                            }
                            break;
                        }
                        default: // 非脚本状态下，触发 AI 事件扫描
                            if (!isScriptRunning()) {
                                action = scanEvents();
                                if (action == 1) {
                                    action = chooseNextAction();
                                }
                                break;
                            }
                            action = stepScript();
                            break;
                    }
                } else if (action == 90) {
                    if (isScriptRunning()) {
                        action = stepScript();
                    } else {
                        action = 1;
                    }
                }
            } else {
                this.approachAction = 11;
                this.queuedAction = 3;
                action = 4;
            }
        } else {
            if ((this.trickStage & 0x700) == 512) {
                action = this.startScript(18);
            } else {
                action = this.startScript(17);
            }
            this.flags &= ~0x400;
        }
        // Actions are carried out only while play is stopped, except action 11 which runs during
        // play too; statusCode 103 blocks all of them.
        if ((!PetScreen.playState.isPlaying() || action == 11) && this.statusCode != 103) {
            // 执行核心动作逻辑
            switch (action) {
                case 2:
                case 3:
                case 32:
                    // Modes 2, 3 and 32 take nextAnim as their target, which chooseNextAction fills
                    // before returning these codes.
                    this.setMode(action, 1, this.nextAnim);
                    return;
                // Action 4 is a pause on animation 0 with follow-up 1; when it ends, dispatch(1)
                // finds currentAction 4 and, with nothing queued, walks to a random point, 7 times
                // in 10 with action 10 and otherwise 11.
                case 4:
                case 6:
                    this.setAnim(0);
                    this.setAction(action, 1);
                    this.setStatus(0);
                    break;
                // Sleep: any object sprite is stopped, the pet faces 149 and enters status 7 with
                // follow-up 8; sleepStartMs lets status 7 delay waking by 30000.
                case 8:
                    BitmapFont.stopSprite(this.objectSlot, this.objectRoom);
                    this.setAnim(32);
                    // sleepStartMs records when action 8 started, on the same clock as
                    // RhythmScene.nowMillis used for cooldowns.
                    this.sleepStartMs = RhythmScene.nowMillis();
                    this.targetHeading = 149;
                    this.setAction(action, 8);
                    this.setStatus(7);
                    return;
                case 10:
                case 11:
                case 12:
                case 13:
                case 37:
                case 42: {
                    int followUp;
                    if (this.queuedAction == 0) {
                        // The random pick draws from the first 7 entries of wanderPoints when petRoom
                        // is 0, otherwise from the first 10.
                        int sRand = (this.petRoom == 0)
                                ? 7
                                : 10;
                        // 随机选取坐标，直到该位置可用且 plannedZ 非负
                        do {
                            int pointIndex = PetScreen.random(sRand);
                            this.plannedX = wanderPoints[pointIndex][0];
                            this.plannedZ = wanderPoints[pointIndex][1];
                        }
                        // The retry rejects points within 32 units of the pet or with negative z,
                        // and repeats until a point qualifies.
                        while (this.isWithin(this.plannedX, this.plannedZ, 32)
                                || this.plannedZ < 0);

                        // Follow-up 3 makes the pet stand in idle mode 3 after reaching the random
                        // point.
                        followUp = 3;
                        this.plannedRoom = this.petRoom;
                    } else {
                        followUp = this.queuedAction;
                        // A stored queuedAction is used once as the starting row and then reset to 0, so
                        // the next pass draws a fresh position.
                        this.queuedAction = 0;
                    }
                    // startMove picks speed and animation from the action and handles a room
                    // change when plannedRoom differs from petRoom.
                    this.startMove(this.plannedX, this.plannedZ,
                            this.plannedRoom,
                            this.plannedHeading, action, followUp);
                    // plannedHeading is reset to -1 after each launch, so a value is only passed on once.
                    this.plannedHeading = -1;
                    return;
                }
                // Pickup-style actions enter status 5 with follow-up 1; the group below uses
                // follow-up 4, which ends with a pause.
                case 16:
                case 17:
                case 18:
                case 19:
                case 38:
                    this.applyAction(action, 1);
                    return;
                case 20:
                case 24:
                case 34:
                case 36:
                case 39:
                    this.applyAction(action, 4);
                    return;
                // Toilet actions 21 and 22 go through finishSkill with follow-up 4.
                case 21:
                case 22:
                    this.finishSkill(action, 4);
                    return;
                case 23: {
                    // Action 23 runs only when a kind 34 cell exists in room 3 with flag bit 2
                    // set; otherwise the pet just stands with animation 17.
                    int ry = BitmapFont.findIndex(34, 3);
                    boolean isReviving = (ry != -1)
                            && ((BitmapFont.cellGrid[3][ry].flags & 2) != 0);
                    if (isReviving) {
                        switch (action) {
                            case 23:
                                this.setAnim(28);
                                break;
                            default:
                                break;
                        }
                        this.setAction(action, 4);
                        this.setStatus(8);
                        return;
                    }
                    this.setMode(2, 1, 17);
                    return;
                }
                // Action 31 is the orbit of status 9, with follow-up 3.
                case 31:
                    this.beginSkill(3);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * AI 行为选择逻辑. 根据动作冷却、地图事件和当前状态，计算下一个动作.
     */
    public final int chooseNextAction() {
        // -65 is ~0x40, so a new choice allows startTimer to arm a call again.
        this.flags &= -65;
        if (!this.poopDue) {
            // Entries are tried from the highest rank down; the first kind whose cooldown has
            // passed and whose deficit falls in a band starts its script and ends the search.
            for (int i = 0; i < this.entryCount; i++) {
                int idx = this.rankOrder[i];
                byte kind = this.entryKinds[idx];
                // kind indexes cooldownMsByKind directly, so every byte in entryKinds must be a valid
                // index; a kind whose cooldown has not elapsed is skipped without resetting its
                // timer.
                int cooldownMs = cooldownMsByKind[kind];
                long sinceFiredMs = RhythmScene.nowMillis()
                        - this.entryFiredMs[idx];
                if (cooldownMs <= (int) sinceFiredMs) {
                    // The timer restarts whenever the cooldown has passed, even if the deficit is
                    // too small or petArea is not 0 and no script starts.
                    this.entryFiredMs[idx] = RhythmScene.nowMillis();
                    // distVar grows as entryLevels falls; bands are over 21626, 16384..21626, and
                    // 10814..16383, while 10813 or less starts no script. For example entryLevels
                    // 10000 gives 22767, the top band.
                    int deficit = 32767 - this.entryLevels[idx];
                    // Kind 2 (waterLevel) uses scripts 3..5, kind 1 (foodLevel) 0..2, kind 5
                    // (affectionLevel) 8..10, kind 4 (bTicks) 14..16 or 20..21 and kind 3 (bTick)
                    // 11..13; the two upper bands also show a hint. For example kind 2 with
                    // deficit 18000 shows hint 12 and starts script 4.
                    switch (kind) {
                        case 2:
                            if (this.petArea == 0) {
                                if (deficit <= 21626) {
                                    if (deficit <= 16383) {
                                        if (deficit > 10813) {
                                            return this.startScript(3);
                                        }
                                    } else {
                                        this.showHint(12);
                                        return this.startScript(4);
                                    }
                                } else {
                                    this.showHint(13);
                                    return this.startScript(5);
                                }
                            }
                            break;
                        case 1:
                            if (this.petArea == 0) {
                                if (deficit <= 21626) {
                                    if (deficit <= 16383) {
                                        if (deficit > 10813) {
                                            return this.startScript(0);
                                        }
                                    } else {
                                        this.showHint(15);
                                        return this.startScript(1);
                                    }
                                } else {
                                    this.showHint(16);
                                    return this.startScript(2);
                                }
                            }
                            break;
                        case 5:
                            if (this.petArea == 0) {
                                if (deficit <= 21626) {
                                    if (deficit <= 16383) {
                                        if (deficit > 10813) {
                                            return this.startScript(8);
                                        }
                                    } else {
                                        this.showHint(21);
                                        return this.startScript(9);
                                    }
                                } else {
                                    this.showHint(22);
                                    return this.startScript(10);
                                }
                            }
                            break;
                        case 4:
                            if (this.petArea == 0) {
                                if (deficit <= 21626) {
                                    if (deficit <= 16383) {
                                        if (deficit > 10813) {
                                            int row = this.petRoom;
                                            int droppingsHere = BitmapFont.countMatching(49,
                                                    row);
                                            // In the middle band kind 4 picks script 20 when row
                                            // petRoom holds entry 49, else 14; the upper band swaps
                                            // this to 21 or 15.
                                            if (droppingsHere <= 0) {
                                                return this.startScript(14);
                                            }
                                            return this.startScript(20);
                                        }
                                    } else {
                                        this.showHint(24);
                                        int row = this.petRoom;
                                        int droppingsHere = BitmapFont.countMatching(49,
                                                row);
                                        if (droppingsHere > 0) {
                                            return this.startScript(21);
                                        }
                                        return this.startScript(15);
                                    }
                                } else {
                                    this.showHint(25);
                                    return this.startScript(16);
                                }
                            }
                            break;
                        case 3:
                            if (this.petArea == 0) {
                                if (deficit <= 21626) {
                                    if (deficit <= 16383) {
                                        if (deficit > 10813) {
                                            return this.startScript(11);
                                        }
                                    } else {
                                        this.showHint(18);
                                        return this.startScript(12);
                                    }
                                } else {
                                    this.showHint(19);
                                    return this.startScript(13);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // The idle logic below runs only when no object is worth approaching; otherwise script
            // 24 starts at the end.
            if (this.pickTarget() == -1) {
                // A due pee in area 1 starts script 26 unless flag (3, 34) is set.
                if (this.peeDue && (this.shownArea == 1) && !BitmapFont.hasFlag(3, 34)) {
                    return this.startScript(26);
                }
                if ((this.statusCode == 3) || (this.statusCode == 7)) {
                    // An idle latch sends the pet to sleep (action 8) once and clears the latch.
                    if (this.inputIdle) {
                        this.inputIdle = false;
                        this.nextAnim = 15;
                        return 8;
                    }
                    // Seconds since statusSinceMs; once past a random limit of 10..19 seconds the choice
                    // is action 4.
                    long secondsInStatus = (PetScreen.frameTimeMs
                            - this.statusSinceMs) / 1000;
                    // The limit is drawn fresh on every call, so the exact cut-off between 10 and
                    // 19 seconds varies from pass to pass.
                    int idleLimitSec = 10 + PetScreen.random(10);
                    // script23DueMs works as a deadline: when it passes, the counter resets, the
                    // next deadline is set 60000 ms ahead, and script 23 starts.
                    if (this.script23DueMs < RhythmScene.nowMillis()) {
                        this.lastLevel2 = 0;
                        this.script23DueMs = RhythmScene.nowMillis() + 60000L;
                        return this.startScript(23);
                    }
                    // Standing too long in one status returns the pause action 4, which leads to a
                    // walk.
                    if (secondsInStatus > idleLimitSec) {
                        return 4;
                    }
                    if (this.lastLevel2 < 0) {
                        switch (this.currentAction) {
                            case 2:
                                this.nextAnim =
                                        this.lanes[PetScreen.random(this.lanes.length)];
                                this.lastLevel2 = 1 + PetScreen.random(3);
                                return 2;
                            case 32:
                                this.nextAnim = this.eastTargets[PetScreen
                                        .random(this.eastTargets.length)];
                                this.lastLevel2 = 1 + PetScreen.random(3);
                                return 32;
                            default:
                                this.nextAnim = this.sTable[PetScreen.random(this.sTable.length)];
                                this.lastLevel2 = 1 + PetScreen.random(2);
                                return 3;
                        }
                    }
                    // lastLevel2 0 means a weighted pick; it is set to -1 first so that the next
                    // pass picks a new mode and count.
                    if (this.lastLevel2 <= 0) { // 等于 0 -> 按权重随机选择候选动作
                        this.lastLevel2 = -1;
                        this.candidateCount = 0;
                        switch (this.currentAction) {
                            case 32:
                                // Arguments are affinity, base weight, animation and action; each
                                // weight grows as the affinity nears personality.
                                this.addCandidate(224, 60, 27, 32);
                                this.addCandidate(80, 40, 25, 2);
                                this.addCandidate(144, 40, 24, 2);
                                this.addCandidate(160, 40, 26, 2);
                                this.addCandidate(224, 40, 22, 3);
                                this.addCandidate(144, 40, 43, 3);
                                this.addCandidate(160, 40, 42, 3);
                                this.addCandidate(144, 40, 160, 32);
                                this.addCandidate(144, 40, 175, 32);
                                this.addCandidate(144, 40, 176, 32);
                                break;
                            default:
                                if (this.petArea == 1) {
                                    this.addCandidate(160, 100, 105, 31);
                                }
                                this.addCandidate(112, 40, 2, 32);
                                this.addCandidate(32, 40, 52, 3);
                                this.addCandidate(96, 40, 25, 2);
                                this.addCandidate(144, 40, 24, 2);
                                this.addCandidate(160, 40, 26, 2);
                                this.addCandidate(224, 40, 22, 3);
                                this.addCandidate(144, 40, 43, 3);
                                this.addCandidate(160, 40, 42, 3);
                                break;
                        }
                        // For the default list the weights sum to 528, or 688 with the petArea 1
                        // extra; a draw r falls on the first candidate whose running sum exceeds
                        // r, e.g. r 120 lands on the second entry whose sum is 152.
                        int totalWeight = 0;
                        for (int i = 0; i < this.candidateCount; i++) {
                            totalWeight += this.candidateWeights[i];
                        }
                        int pickedIndex = -1;
                        // A total of zero leaves pickedIndex at -1 and the method returns 1,
                        // making no choice this pass.
                        if (totalWeight > 0) {
                            int acc = 0;
                            int roll = PetScreen.random(totalWeight);
                            for (int i = 0; i < this.candidateCount; i++) {
                                acc += this.candidateWeights[i];
                                if (roll < acc) {
                                    this.pickedAnim = this.candidateAnims[i];
                                    this.pickedAction = this.candidateActions[i];
                                    pickedIndex = i;
                                    break;
                                }
                            }
                        }
                        if (pickedIndex != -1) {
                            this.nextAnim = this.pickedAnim;
                            return this.pickedAction;
                        }
                    } else { // 大于 0 -> 播放随机动画并递减计数
                        // A positive counter plays one more random idle animation at once and
                        // counts down, without changing the action.
                        switch (this.currentAction) {
                            case 2:
                                this.setAnim(
                                        this.lanes[PetScreen
                                                .random(this.lanes.length)]);
                                break;
                            case 32:
                                this.setAnim(
                                        this.eastTargets[PetScreen
                                                .random(this.eastTargets.length)]);
                                break;
                            default:
                                this.setAnim(
                                        this.sTable[PetScreen
                                                .random(this.sTable.length)]);
                                break;
                        }
                        this.lastLevel2--;
                    }
                }
                // 1 tells dispatchAction that nothing was chosen; its switch has no case for 1, so
                // the pet keeps its current state.
                return 1;
            }
            return this.startScript(24);
        }
        // Reached only when poopDue is true: cooldowns and idle logic are skipped and script 22
        // always starts.
        this.showHint(26);
        return this.startScript(22);
    }

    /**
     * Sound table indexed by the low nibble of a code in applySoundEffect: -1 does nothing, an
     * entry with bit 0x80 set sets animEvent, any other plays that sound.
     */
    public static final byte[] SOUND_EVENTS = { 1, 6, 7, -1, -1, -1, -1, -1, -121, -1,
                                               -1, -1, -1, -1, -1, -1 };

    /**
     * Drink animations picked at random by script step -2; zero-filled by the constructor like the
     * other tables.
     */
    public int[] drinkAnims;
    public int primaryCounter;
    public int secondaryCounter;
    public int rowCursor;
    /**
     * Set to 1 when script step -7 cancels the script because the pet is not in the shown room.
     */
    public int abortCode;
    /**
     * Rate updateDrift uses to lower foodLevel.
     */
    public int firstDecay;

    /** Whether the object of the type stands in the room and is switched on. */
    private static boolean isSpriteEnabled(int type, int room) {
        // Returns false when no object of that type is found in the room as well as when it is
        // found but disabled.
        BitmapFont sprite = BitmapFont.findSprite(type, room);
        return sprite != null && sprite.isEnabled();
    }

    /**
     * Runs one step of the active script, indexed by activeScript at position scriptPos. A return of
     * 3 means the script is still waiting, 4 ends a step, 90 means an action was queued, and other
     * values are grid or skill codes.
     */
    public final int stepScript() {
        // A scriptWaitUntilMs of -1 means no wait is pending. While the clock is still short of scriptWaitUntilMs,
        // the step stalls with queuedAction 90 and scriptPos does not move.
        if(scriptWaitUntilMs != -1 && scriptWaitUntilMs > RhythmScene.nowMillis())
        {
            // queuedAction 90 marks that the script still owns the next step; dispatchAction's
            // walk branch then reads approachAction rather than picking a random point.
            queuedAction = 90;
            return 3;
        }

        // Stepping past the end of the script puts the target back on the current homeX/homeZ
        // position with no plannedHeading. It then clears activeScript, so isScriptRunning turns false.
        if(activeScript >= 0 && scriptPos >= SCRIPTS[activeScript].length)
        {
            
            // The script's end plans a walk home with follow-up 10 and returns 4, which
            // dispatchAction carries out as a pause before that walk.
            plannedZ = homeZ;
            plannedX = homeX;
            plannedHeading = -1;
            queuedAction = 3;
            followUpAction = 10;
            activeScript = -1;
            return 4;
        }

        // With activeScript at -1 there is no script, so the step returns 3 without touching SCRIPTS.
        if(activeScript >= 0)
        {
            // Flag bits in the script header may divert to another script
            int i = -1;
            // SCRIPTS[activeScript][1] is the header: bits 1, 2 and 4 redirect to a
            // need-fulfilling script, and bit 8 stops startScript from replacing this script.
            int headerFlags;
            // The header bits are checked in order 1, 2, 4 and only when petArea is 0, so the first
            // matching bit wins. On every step, even mid-script, a matching bit switches to script
            // 6, 7 or 19.
            if ((headerFlags = SCRIPTS[activeScript][1]) != 0) {
                // Bit 1 redirects to script 6 when the room 0 kind 27 object (the one eating step
                // -2 uses) is enabled; bit 2 redirects to script 7 for kind 28, the drinking
                // object; bit 4 to script 19 when room 2 has an active slot.
                if ((headerFlags & 1) != 0 && petArea == 0 && isSpriteEnabled(27, 0))
                    i = 6;
                else if ((headerFlags & 2) != 0 && petArea == 0 && isSpriteEnabled(28, 0))
                    i = 7;
                else if ((headerFlags & 4) != 0 && petArea == 0 && BitmapFont.findActive(2) != -1)
                    i = 19;
            }

            if(i != -1)
                return startScript(i);
        } else
        {
            return 3;
        }
        // A step of zero or less is a command; a positive step queues an animation.
        int stepCode = SCRIPTS[activeScript][scriptPos];
        int result = 3;
        if(stepCode <= 0)
        {   
            int command = stepCode;
            
            // Entry 0 of the script is its operand, used by commands -1 and -2 as an object kind.
            int operand = SCRIPTS[activeScript][0];
            queuedAction = 90;
            // Commands -4, -3, -5, -29 and -30 plan a walk to a fixed point in rooms 0, 0, 2, 5
            // and 3 with a set arrival heading and return 4, a pause that leads to that walk.
            if(command == -4) {
                result = 4;
                planMove(0, 140, 160, 85);
                followUpAction = 10;
            }
            if(command == -3)
            {
                planMove(0, 90, 100, 199);
                result = 4;
                followUpAction = 10;
            }
            if(command == -5)
            {
                planMove(2, 160, 145, 96);
                followUpAction = 10;
                result = 4;
            }
            if(command == -1)
            {
                // With room -1 attachToObject looks up the first room holding the operand's kind;
                // the anchor is set only when that object has flag 0x100 or 0x2.
                attachToObject(operand, -1, -1, -1);
                result = 4;
                followUpAction = 10;
            }
            if(command == -29)
            {
                planMove(5, 200, 256, 96);
                followUpAction = 11;
                result = 4;
            }
            if(command == -30)
            {
                result = 4;
                planMove(3, 64, 160, 110);
                followUpAction = 11;
            }
            if(command == -16)
            {
                // Commands -16, -6 and -10 plan a walk in the shown room to home or near it with
                // headings 14, 21 and 0 and different follow-ups.
                plannedHeading = 14;
                plannedX = homeX;
                plannedZ = homeZ;
                queuedAction = 3;
                plannedRoom = shownRoom;
                followUpAction = 42;
                result = 4;
            }
            if(command == -6)
            {
                plannedHeading = 21;
                plannedX = homeX;
                plannedZ = homeZ;
                queuedAction = 3;
                plannedRoom = shownRoom;
                followUpAction = 11;
                result = 4;
            }
            if(command == -10)
            {
                result = 4;
                plannedHeading = 0;
                plannedZ = homeZ;
                plannedX = 160;
                followUpAction = 11;
                plannedRoom = shownRoom;
            }
            if(command == -7)
            {
                // -7 only has an effect when petRoom equals shownRoom. Otherwise it cancels the script
                // by setting activeScript to -1 and abortCode to 1. result stays 3 and scriptPos
                // still moves on.
                if(petRoom == shownRoom)
                {
                    showHint(-1);
                    setAnim(17);
                    setStatus(103);
                   
                    targetHeading = 248;
                    PetScreen.playState.setStage(trickStage);
                    
                } else
                {
                    queuedAction = 0;
                    activeScript = -1;
                    abortCode = 1;
                }
            }
            // -14 plans a point 10 left of and 20 below home, -15 home itself, both in the shown
            // room.
            if(command == -14)
            {
                plannedZ = homeZ + 20;
                plannedX = homeX - 10;
                plannedHeading = -1;
                followUpAction = 10;
                plannedRoom = shownRoom;
                result = 4;
            }
            if(command == -15)
            {
                plannedZ = homeZ;
                plannedX = homeX;
                plannedHeading = -1;
                followUpAction = 11;
                plannedRoom = shownRoom;
                result = 4;
            }
            if(command == -11)
            {
                // The value found under 36 is passed to BitmapFont.setTarget with 5 and 3; -1
                // means nothing was found and nothing is passed.
                PetScreen.playState.endRound();
                stepCode = BitmapFont.findFirstValue(36);
                if(stepCode != -1) {
                    BitmapFont.setTarget(5, stepCode, 3);
                }
            }
            if(command == -9)
            {
                // queueAction sets queuedAction to 3, replacing the 2 assigned here.
                queuedAction = 2;
                if(PetScreen.playState.completionAnim != -1)
                {
                    PetScreen.playState.awardScore();
                    result = queueAction(PetScreen.playState.completionAnim);
                } else
                {
                    // Without a completion animation, chooseNextAction is still called for its
                    // side effects on flags, timers and the idle counter; its return value is
                    // discarded.
                    result = queueAction(PetScreen.playState.getEndAnim());
                    chooseNextAction();
                }
            }
            if(command == -12)
            {
                followUpAction = 90;
                // showMessage's result is added to the current time, so the next stepScript calls
                // stall until that moment.
                scriptWaitUntilMs = PetScreen.playState.showMessage(-2) + RhythmScene.nowMillis();
                result = queueAction(17);
            }
            if(command == -8)
            {
                // When a slot in group 2 is found and its animation loads, the slot and group are
                // kept in objectSlot/objectRoom, and finishSkill later passes them to
                // BitmapFont.stopSprite.
                stepCode = BitmapFont.findActive(2);
                if(stepCode != -1)
                {
                    byte objectKind = BitmapFont.cellGrid[2][stepCode].kind;
                    if(attachToObject(objectKind, 2, -1, -1))
                    {
                        objectSlot = stepCode;
                        objectRoom = 2;
                        chooseNextAction();
                        // mapCode's return becomes the action, normally a walk to the object kept
                        // in objectSlot and objectRoom.
                        result = mapCode(objectKind);
                    }
                }
            }
            if(command == -27)
            {
                followUpAction = 11;
                // When no object is found, pickTarget returns -1 and the result stays 3.
                operand = pickTarget();
                if(operand != -1)
                    result = operand;
            }
            if(command == -28)
            {
                // Picks one of several animations through queueAction; the step's result is 90.
                switch(PetScreen.random(3))
                {
                case 0: // '\0'
                    result = queueAction(105);
                    break;

                case 1: // '\001'
                    result = queueAction(25);
                    break;

                case 2: // '\002'
                    result = queueAction(21);
                    break;

                case 3: // '\003'
                    result = queueAction(22);
                    break;
                }
            }
            if(command == -2)
            {
                // result starts at 0 and i2 at 101. If no object matches, or the id is not 27, 28
                // or 40, setAction(0, 4) and setStatus(101) still run.
                result = 0;
                BitmapFont feeder = BitmapFont.findSprite(operand, petRoom);
                int nextStatus = 101;
                if(feeder != null)
                    switch(operand)
                    {
                    case 27: // '\033'
                        // Food: the object hands its effect ids to the pet through applyTo, and
                        // animation 59 replaces the random eating animation when foodBowlItem is
                        // 13. Action 14 in status 2 applies the food when the animation ends.
                        nextStatus = 2;
                        feeder.applyTo(this);
                        if(foodBowlItem != 13)
                            setAnim(eatAnims[PetScreen.random(eatAnims.length)]);
                        else
                            setAnim(59);
                        result = 14;
                        break;

                    case 28: // '\034'
                    case 40: // '('
                        // Kind 40 is the room 5 water that scanEvents checks; it skips applyTo,
                        // and tick's room 5 branch drinks with drink(-1) instead of waterBowlItem.
                        if(operand == 28)
                            feeder.applyTo(this);
                        setAnim(drinkAnims[PetScreen.random(drinkAnims.length)]);
                        nextStatus = 2;
                        result = 15;
                        break;
                    }
                setAction(result, 4);
                setStatus(nextStatus);
            }
            if(command == -18)
            {
                // Commands -18, -19 and -13 start the orbit of beginSkill with follow-ups 10, 42
                // and 11.
                followUpAction = 10;
                queuedAction = 3;
                result = 31;
                beginSkill(3);
            }
            if(command == -19)
            {
                result = 31;
                followUpAction = 42;
                queuedAction = 3;
                beginSkill(3);
            }
            if(command == -23)
            {
                switch(PetScreen.random(3))
                {
                case 0: // '\0'
                    result = queueAction(24);
                    break;

                case 1: // '\001'
                    result = queueAction(23);
                    break;

                default:
                    // The third roll rewrites the command to -13, and because the -13 test comes
                    // later in this method the orbit starts in the same step.
                    command = -13;
                    break;
                }
            }
            if(command == -24)
            {
                switch(PetScreen.random(3))
                {
                case 0: // '\0'
                    result = queueAction(29);
                    break;

                case 1: // '\001'
                    result = queueAction(23);
                    break;

                default:
                    result = queueAction(169);
                    break;
                }
            }
            if(command == -13)
            {
                result = 31;
                followUpAction = 11;
                queuedAction = 3;
                beginSkill(3);
            }
            // Commands -21, -31, -32, -22, -17, -33, -34 and -35 each pick one of two animations
            // with equal odds and queue it.
            if(command == -21)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(25);
                else
                    result = queueAction(105);
            }
            if(command == -31)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(26);
                else
                    result = queueAction(186);
            }
            if(command == -32)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(107);
                else
                    result = queueAction(186);
            }
            if(command == -22)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(42);
                else
                    result = queueAction(105);
            }
            if(command == -17)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(42);
                else
                    result = queueAction(105);
            }
            if(command == -33)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(154);
                else
                    result = queueAction(106);
            }
            if(command == -34)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(38);
                else
                    result = queueAction(165);
            }
            if(command == -35)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(105);
                else
                    result = queueAction(183);
            }
            if(command == -20)
            {
                plannedRoom = shownRoom;
                followUpAction = 10;
                result = 4;
                // With a dropping (entity 49) in the pet's room the walk goes 20 units to its
                // right with heading 199; otherwise home.
                BitmapFont dropping = BitmapFont.findSprite(49, petRoom);
                plannedX = homeX;
                plannedZ = homeZ;
                if(dropping != null)
                {
                    plannedX = dropping.posX + 20;
                    plannedZ = dropping.posZ;
                    plannedHeading = 199;
                }
            }
            // -25 only acts while the tutorial count toiletTrainingCount is under 5 or shownArea is nonzero.
            // Otherwise it does nothing and just moves on.
            if(command == -25 && (toiletTrainingCount < 5 || shownArea != 0))
            {
                // showHint(-1) ends any hint at once before the toilet action.
                showHint(-1);
                result = 21;
                finishSkill(21, 4);
            }
            if(command == -26)
            {
                finishSkill(22, 4);
                result = 22;
            }
            // Every command advances scriptPos, including -7 when it cancels and the feeding step
            // when nothing was found.
            scriptPos++;
            return result;
        }
        // Positive steps queue an action; bit 0x200 makes the step wait until ready
        int i = stepCode & 0xff;
        // If the object is not ready, the step returns 3 and scriptPos still advances, so a
        // waiting step is skipped rather than retried.
        if ((stepCode & 0x200) != 0)
            if (!BitmapFont.ready)
            {
                result = 3;
                queuedAction = 90;
            } else
            {
                queueAction(i);
            }
        else
        {
            result = queueAction(i);
        }
        // A positive step also advances scriptPos whether or not it queued.
        scriptPos = 1 + scriptPos;
        return result;
    }

    /**
     * Checks the slots in rankOrder and starts the first script whose trigger matches. dist is
     * 32767 minus the slot angle and must be over 10813. If nothing matches, it returns 1.
     */
    public final int scanEvents() {
        // Only kinds 1, 2 and 3 can start a script here, and only when their deficit exceeds 10813
        // (level below 21954); kinds 4 and 5 are left to chooseNextAction.
        for (int k = 0; k < entryCount; k++) {
            int slot = rankOrder[k];
            byte code = entryKinds[slot];
            int dist = 32767 - entryLevels[slot];
            switch (code) {
            case 1:
                if (petArea == 0 && dist > 10813) {
                    // Same object test as header bit 1 in stepScript, leading to the same script
                    // 6.
                    if (isSpriteEnabled(27, 0)) return startScript(6);
                }
                break;
            case 2:
                if (petArea == 0 && dist > 10813) {
                    if (isSpriteEnabled(28, 0)) return startScript(7);
                }
                if (petArea == 1 && dist > 10813) {
                    // In area 1 the water need uses the kind 40 object in room 5 and script 25.
                    if (isSpriteEnabled(40, 5)) return startScript(25);
                }
                break;
            case 3:
                if (dist > 10813) {
                    // Kind 3 starts script 24 when pickTarget finds an object, which also attaches
                    // the pet to it.
                    if (pickTarget() != -1) return startScript(24);
                }
                break;
            }
        }
        return 1;
    }

    /**
     * Fills every meter to the top of its range; clearLevels does the same.
     */
    public final void resetLimits() {
        foodLevel = 32767;
        waterLevel = 32767;
        bTick = 32767;
        affectionLevel = 32767;
        bTicks = 32767;
    }

    /**
     * All five meters share the 0..32767 range (0x7fff) that the threshold tests assume.
     */
    public final void clampNeeds() {
        foodLevel = PetScreen.clamp(foodLevel, 0, 0x7fff);
        waterLevel = PetScreen.clamp(waterLevel, 0, 0x7fff);
        bTick = PetScreen.clamp(bTick, 0, 0x7fff);
        bTicks = PetScreen.clamp(bTicks, 0, 0x7fff);
        affectionLevel = PetScreen.clamp(affectionLevel, 0, 0x7fff);
    }

    /**
     * Meters fall once for each full 90 ticks of gameClock since lastDecayClock. Each rate is multiplied by
     * the tick count and shifted by 17; the fifth meter is shifted by 16, so it falls twice as
     * fast. For example, a rate of 131072 over 3 ticks takes 3 off. lastDecayClock is only moved when at
     * least one tick has passed, so leftover time carries over.
     */
    public final void updateDrift() {
        long periods = (PetScreen.gameClock - lastDecayClock) / 90L;
        if(periods > 0L)
        {
            lastDecayClock = PetScreen.gameClock;
            // The work is done in long so that rate times tick count cannot overflow before the
            // shift. clampNeeds then keeps every meter in 0..32767.
            foodLevel = (int)(foodLevel - (firstDecay * periods >> 17));
            // The rates here come from other fields than tick uses: firstDecay for foodLevel,
            // approachAction for waterLevel, waterDecayRate for bTick and foodDecayRate for
            // affectionLevel.
            waterLevel = (int)(waterLevel - (approachAction * periods >> 17));
            bTick = (int)(bTick - (waterDecayRate * periods >> 17));
            affectionLevel = (int)(affectionLevel - (foodDecayRate * periods >> 17));
            bTicks = (int)(bTicks - (bGroup * periods >> 16));
            clampNeeds();
        }
        // update() runs after the drift even when no period passed, so the rankings are rebuilt
        // every call.
        update();
    }

    /**
     * -1 starts the timed mode right away. Any other mode starts 3000 ms after frameTimeMs.
     */
    public final void showHint(int icon) {
        // Both branches store the icon; only the end time differs.
        if(icon == -1) {
            hintIcon = icon;
            hintUntilMs = PetScreen.frameTimeMs;
        } else {
            hintIcon = icon;
            hintUntilMs = 3000 + PetScreen.frameTimeMs;
        }
    }

    /**
     * statusSinceMs is only reset when the status really changes, so setting the same status again keeps
     * the original timestamp.
     */
    public final void setStatus(int newStatus) {
        // Writing the same status keeps the old statusSinceMs, which chooseNextAction uses to time
        // how long the pet has idled in one status.
        if (statusCode != newStatus) {
            statusCode = newStatus;
            statusSinceMs = PetScreen.frameTimeMs;
        }
    }

    /**
     * Part of the constructor chain; the boolean arguments are ignored. It starts the cursor at
     * bone 2 and empties both pose cache slots.
     */
    public ActionStateMachine(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9)
    {
        this(false, false, false, false, false, false, false, false);
        cursorBone = 2;
        cachedKeyA = -1;
        cachedKeyB = -1;
        cachedFrameA = -1;
        cachedFrameB = -1;
    }

    /**
     * Part of the constructor chain: no script wait and no planned heading.
     */
    public ActionStateMachine(boolean flag, boolean flag1, boolean flag2)
    {
        this(false, false, false, false);
        scriptWaitUntilMs = -1;
        plannedHeading = -1;
    }

    public ActionStateMachine(boolean flag, boolean flag1, boolean flag2, boolean flag3)
    {
        this(false, false, false, false, false);
    }

    /**
     * Negative ids read a small local table at -idx - 1, for example -1 gives 21844 and -15 gives
     * 2730; the table is built anew on every call. Any id past either table gives 0.
     */
    public static int primaryGain(int idx) {
        if (idx < 0) {
            int[] table = new int[] {
                21844, 24575, 27305, 13652, 10922, 19114, 16383, 16383, 
                8191, 16383, 8191, 13652, 21844, 16383, 2730, 8191, 2730
            };
            int negIdx = (-idx) - 1;
            return (negIdx < table.length) ? table[negIdx] : 0;
        }
        return (idx < primaryGains.length) ? primaryGains[idx] : 0;
    }

    /**
     * Negative ids read a local table at -idx - 1, for example -1 gives 5461; ids beyond the
     * table, or at or past 70, give 0.
     */
    public static int secondaryGain(int idx) {
        if (idx < 0) {
            short[] table = new short[] {
                5461, 8191, 10922, 0, 0, 2730, 2730, 2730, 
                10922, 16383, 13652, 0, 0, 2730, 5461, 2730, 2730
            };
            int negIdx = (-idx) - 1;
            return (negIdx < table.length) ? table[negIdx] : 0;
        }
        return (idx < secondaryGains.length) ? secondaryGains[idx] : 0;
    }

    /**
     * Eases angle toward goal on a 0..255 circle, returning the new angle. For goal 10 and angle
     * 250 the gap crosses zero, so goal becomes 266; halfDiff is -8 and the result is 258 & 255 =
     * 2, half way round the short side. Steps are capped at 21, and a gap of at most 1 half-step
     * snaps onto goal.
     */
    public static int interpolateAngle(int goal, int angle) {
        int diff = angle - goal;
        if (PetScreen.abs(diff) > 128) {
            if (angle <= goal) {
                angle += 256;
            } else {
                goal += 256;
            }
        }
        int halfDiff = (angle - goal) >> 1; 
        
        if (PetScreen.abs(halfDiff) > 1) {
            if (PetScreen.abs(halfDiff) >= 21) {
                if (halfDiff >= 0) {
                    goal = angle - 21;
                } else {
                    goal = angle + 21;
                }
            } else {
                goal = angle - halfDiff;
            }
        }
        
        return goal & 255;
    }

    /**
     * Returns the first slot with the kind, or -1; update() reads entryLevels at the result right
     * after adding all five kinds, so each lookup finds its kind there.
     */
    public final int indexOfKind(int kind) {
        int slot;
        for(slot = 0; slot < entryKinds.length; slot++)
            if(entryKinds[slot] == kind)
                return slot;

        return -1;
    }

    public final int startScript(int scriptId)
    {
        
        // An id outside SCRIPTS returns 1, the no-choice value, without touching the running
        // script.
        if(scriptId < 0 || scriptId >= SCRIPTS.length)
            return 1;
        // A running script with header bit 8 is kept: the new id is ignored and that script takes
        // its next step instead.
        if(activeScript == -1 || (SCRIPTS[activeScript][1] & 8) == 0)
        {
            activeScript = scriptId;
            scriptPos = 2;
        }
        return stepScript();
    }

    /**
     * Looks up a sound code in SOUND_EVENTS and either records an animation event or plays a
     * sound, the latter only while BitmapFont.canvas.blinkOn is set.
     */
    public final void applySoundEffect(int code)
    {
        // Only the low 4 bits index the table. An entry of -1 does nothing. An entry with bit 0x80
        // set only stores its low 7 bits in animEvent. Any other entry plays a sound, if sound is
        // on.
        byte entry = SOUND_EVENTS[code & 0xf];
        if(entry != -1)
        {
            if((entry & 0x80) != 0)
            {
                animEvent = entry & 0x7f;
                return;
            }
            
            if(BitmapFont.canvas.blinkOn)
                BitmapFont.canvas.startPlayer(entry, 2);
        }
    }

    /**
     * Counts pad visits in a row toward 5; a success shows hints 36 to 40 in turn and plays a
     * sound, a miss resets the count and plays another.
     */
    public final void advanceToiletTraining(boolean success)
    {
        if(toiletTrainingCount < 5)
        {
            if(!success)
            {
                toiletTrainingCount = 0;
                engine.startPlayer(4, 1);
                return;
            }
        
            showHint(36 + toiletTrainingCount);
            toiletTrainingCount++;
            // On the fifth success a message naming the pet is queued; later calls do nothing
            // since the count stays 5.
            if(toiletTrainingCount == 5)
                RhythmScene.pushQueue(136, new char[][] {
                    PetScreen.dogName
                }, "/li.png");
            engine.startPlayer(5, 1);
        }
    }

    /**
     * Arms a trick: the next dispatchAction starts script 17 or 18 from this stage and clears
     * 0x400; a sleeping pet also wakes on it.
     */
    public final void setBgState(int stage)
    {
        flags |= 0x400;
        trickStage = stage;
    }

    /**
     * Arms a call: dispatchAction later walks the pet home within 30 seconds, to callRoom, if it
     * is doing one of its listed actions.
     */
    public final void startTimer()
    {
        if((flags & 0x40) == 0)
        {
            flags |= 0x200;
            callStartMs = PetScreen.frameTimeMs;
            callRoom = shownRoom;
        }
    }

    /**
     * True while any of the call bits 0x100 and 0x200 or the trick bit 0x400 is set.
     */
    public final boolean hasPendingFlags()
    {
        return (flags & 0x700) != 0;
    }

    public final boolean isScriptRunning()
    {
        return activeScript != -1;
    }

    /**
     * True while a room change is pending to a room other than the shown one.
     */
    public final boolean hasTarget()
    {
        return destinationRoom != -1 && destinationRoom != shownRoom;
    }

    private int queueAction(int anim) {
            // Queues one animation in status 102 with follow-up 3; the returned 90 has no case in
            // dispatchAction, so the animation simply plays until status 102 dispatches 1.
            followUpAction = 3;
            queuedAction = 3;
            setAnim(anim);
            setStatus(102);
            return 90;
    }

    /**
     * Plays the value picked in a page menu as an animation, the way a script step queues one.
     */
    public final void applyChoice(int anim)
    {
        queueAction(anim);
    }

    public final int beginSkill(int followUp)
    {
        // Starts the orbit of status 9 from angle 0 around home; orbitStartMs lets status 9
        // require at least 20 ms before it ends.
        setAnim(20);
        orbitStartMs = RhythmScene.nowMillis();
        orbitAngle = 0;
        setTarget(homeX, homeZ, -1, 17920, petRoom);
        setAction(31, followUp);
        setStatus(9);
        return 31;
    }

    public final int finishSkill(int action, int followUp)
    {
        // Any object sprite is stopped before the toilet animation starts; actions other than 21
        // and 22 keep the current animation.
        BitmapFont.stopSprite(objectSlot, objectRoom);
        switch(action) {
            case 21:
                setAnim(44);
                break;
            case 22:
                setAnim(45);
                break;
        }
        
        setAction(action, followUp);
        setStatus(6);
        return action;
    }

	public int position;
	public int status;

	/**
	 * Part of the constructor chain: twelve candidate slots match addCandidate's cap, and the
	 * table sizes set how many entries each random pick can reach.
	 */
	public ActionStateMachine(boolean first, boolean second) {
		this(false);
		this.candidateWeights = new int[12];
		this.candidateAnims = new int[12];
		this.candidateActions = new int[12];
		// Load the lookup tables by their numeric ids
		this.sTable = new int[4];
		this.lanes = new int[3];
		this.eastTargets = new int[3];
		this.eatAnims = new int[5];
		this.drinkAnims = new int[6];
	}


    // ── static state ────────────────────────────────────────────────────────────
    // Animation transition table: the row is the low nibble of the current
    // animation's header byte, the column the high nibble of the requested one.
    // A non-negative entry is the animation to play in between.
    public static final byte[] BRIDGE_ANIMS = {-1, 1, 1, 3, 13, 4, -1, 5, 6, 4, 7, 8, -1, 9, 9, 10, 11, 12, -1, 10, 14, 1, 1, 3,
            -1};
    /**
     * Reset to 0 in setup.
     */
    public int scanIndex;

    /**
     * Part of the constructor chain: six entry slots match addEntry's cap, and 200 history values
     * hold five rows of 40.
     */
    public ActionStateMachine(boolean flag) {
        this(false, false, false);
        entryFiredMs = new long[6];
        entryKinds = new byte[6];
        entryLevels = new int[6];
        entryRanks = new int[6];
        rankOrder = new int[6];
        needHistory = new int[200];
    }

    /**
     * Default constructor. The chain runs () to (2) to (1) to (3) to (4) to (5) to (6) to (10) to
     * (8) to (9) to the empty (7), and the bodies then run in reverse, so the field defaults are
     * set from the innermost constructor outward.
     */
    public ActionStateMachine() {
        this(false, false);
    }

    private void updateMaxIndex() {
        // Moves scriptPos to the script's last step.
        scriptPos = SCRIPTS[activeScript].length - 1;
    }

    // ── helpers ─────────────────────────────────────────────────────────────────

    public final void setTarget(int targetX, int unused, int targetZ) {
        moveTargetX = targetX;
        moveTargetZ = targetZ;
        setStatus(1);
    }

    /**
     * Stores a move for dispatchAction to launch later; nothing moves until it does.
     */
    public final void planMove(int room, int x, int z, int heading) {
        plannedX = x;
        plannedZ = z;
        plannedHeading = heading;
        plannedRoom = room;
    }

    /**
     * Writes the current and follow-up actions together; callers pair it with setStatus to choose
     * how the tick handles the phase.
     */
    public final void setAction(int action, int followUp) {
        currentAction = action;
        followUpAction = followUp;
    }

    // ── actions ──────────────────────────────────────────────────────────────────

    public final void computeAnchor() {
        // Row +3 is screen x and +4 screen y; the anchor sits above bone 2 by its radius from row
        // +7 scaled by drawScale.
        int x = PetScreen.boneTable[baseIndex + 3][2];
        int y = PetScreen.boneTable[baseIndex + 4][2] - (PetScreen.boneTable[baseIndex + 7][2] * drawScale >> 16);
        hintAnchorX = x;
        hintAnchorY = y;
    }

    public final void computeScreen(int bone) {
        // Same as computeAnchor but for any bone, stored in boneScreenX/Y.
        int x = PetScreen.boneTable[baseIndex + 3][bone];
        int y = PetScreen.boneTable[baseIndex + 4][bone] - (PetScreen.boneTable[baseIndex + 7][bone] * drawScale >> 16);
        boneScreenX = x;
        boneScreenY = y;
    }

    /**
     * initialize runs after the status and action are set and before reset, so reset's position
     * (128, 80) in room 0 and its action 2 replace initialize's values.
     */
    public final void setUpPet() {
        PetScreen.scenePending = true;
        setStatus(3);
        setAction(3, 1);
        forceDraw = true;
        usePerspective = true;
        setAnim(15);
        initialize();
        // Gives the pet a personality value that weights its idle choices in addCandidate.
        personality = PetScreen.randomRange(32, 208);
        PetScreen.startScene();
        reset();
    }

    public final int applyAction(int code, int followUp) {
        // The cell's lastTick is stamped only once, on the first use of the object.
        if(objectSlot != -1 && BitmapFont.cellGrid[objectRoom][objectSlot].lastTick == 0L) {
            BitmapFont.cellGrid[objectRoom][objectSlot].lastTick = PetScreen.frameTimeMs;
        }
        switch (code) {
            case 16:
                BitmapFont.useItem(objectSlot, objectRoom);
                setAnim(30);
                break;
            case 17:
                setAnim(21);
                break;
            case 18:
                setAnim(2);
                break;
            case 19:
                // Actions 19 and 38 change the follow-up to 12 and record themselves in
                // queuedAction so a later walk with the object knows what was picked up.
                followUp = 12;
                setAnim(22);
                queuedAction = 19;
                break;

            case 20:
                placeAtObject(objectSlot, objectRoom);
                setAnim(2);
                break;
            case 24:
                placeAtObject(objectSlot, objectRoom);
                setAnim(38);
                break;
            case 34:
                placeAtObject(objectSlot, objectRoom);
                setAnim(39);
                break;
            case 36:
                targetHeading = 85;
                setAnim(116);
                break;
            case 38:
                setAnim(22);
                followUp = 12;
                queuedAction = 38;
                break;
            case 39:
                // Action 39 turns into 41 (search, animation 162) while flag (5, 41) is not set,
                // and into 40 (animation 163) once it is.
                if(!BitmapFont.hasFlag(5, 41)) {
                    code = 41;
                    setAnim(162);
                } else {
                    setAnim(163);
                    code = 40;
                }
                break;
        }
        // The returned code may differ from the argument for 39, so callers see the action
        // actually started.
        setAction(code, followUp);
        setStatus(5);
        return code;
    }

    /**
     * Scans three slots (3..5 when petArea is 1, else 0..2) and picks the first occupied one. Slot
     * petRoom wins when it is occupied because it scores higher, and a tie keeps the earlier slot. It
     * returns the mapped kind, or -1 when nothing is found or the animation fails to load.
     */
    public final int pickTarget() {
        // Rooms are scored: 1 for an active slot and 2 when it is also the pet's room; only a
        // strictly higher score replaces the best, so ties keep the earlier room.
        int bestSlot = -1;
        int maxLength = 0;
        int bestRoom = -1;
        int end;
        int room;
        if(petArea == 1) {
            end = 3 + 3;
            room = 3;
        } else {
            end = 0 + 3;
            room = 0;
        }
        for(; room < end; room++) {
            int score = 0;
            int slot = BitmapFont.findActive(room);
            if(slot != -1) {
                score++;
                if (petRoom == room) {
                    score++;
                }
            }
            if(score <= maxLength) {
                score = maxLength;
                slot = bestSlot;
            } else {
                bestRoom = room;
            }
            bestSlot = slot;
            maxLength = score;
        }

        pickedSlot = bestSlot;
        pickedRoom = bestRoom;
        if(pickedSlot != -1) {
            int pointX = -1;
            int pointZ = -1;
            byte kind = BitmapFont.cellGrid[pickedRoom][pickedSlot].kind;
            // Kinds 30, 34 and 38 are approached at fixed points; any other kind is approached at
            // its own position through the -1 arguments.
            switch (kind) {
                case 30:
                    pointZ = 180;
                    pointX = 160;
                    break;
                case 34:
                    pointZ = 160;
                    pointX = 100;
                    break;
                case 38:
                    pointZ = 192;
                    pointX = 192;
                    break;
            }
            if(attachToObject(kind, pickedRoom, pointX, pointZ)) {
                objectSlot = pickedSlot;
                objectRoom = pickedRoom;
                // A kind of 0 is treated like a failure by the test below, so pickTarget then
                // returns -1 even though the pet is attached.
                maxLength = kind;
            } else {
                maxLength = 0;
            }
        } else {
            maxLength = 0;
        }
        if(maxLength != 0) {
            // mapCode can also write queuedAction and approachAction, so a successful pickTarget
            // prepares the approach as well.
            maxLength = mapCode(maxLength);
        } else {
            maxLength = -1;
        }

        return maxLength;
    }

    public final void initCaches() {
        // Both cache slots hold three values per bone; the draw order is copied so each instance
        // can sort its own.
        buffer = new int[PetScreen.boneCount * 3];
        boneBuffer = new int[PetScreen.boneCount * 3];
        drawOrder = new int[PetScreen.baseDrawOrder.length];
        for (int k = 0; k < PetScreen.baseDrawOrder.length; k++)
            drawOrder[k] = PetScreen.baseDrawOrder[k];
    }

    public final void resetNeeds() {
        // Starting levels; each history row is filled with the level as a percentage, for example
        // 18021 * 100 / 32767 = 54.
        foodLevel = 18021;
        waterLevel = 19660;
        bTick = 21298;
        affectionLevel = 16383;
        bTicks = 26213;
        // needHistory holds five rows of 40 samples: state, phase, tick, count and ticks, at offsets 0,
        // 40, 80, 120 and 160.
        for (int i = 0; i < 40; i++) {
            needHistory[0 + i] = foodLevel * 100 / 32767;
            needHistory[40 + i] = waterLevel * 100 / 32767;
            needHistory[80 + i] = bTick * 100 / 32767;
            needHistory[120 + i] = affectionLevel * 100 / 32767;
            needHistory[160 + i] = bTicks * 100 / 32767;
        }
        poopDue = false;
        peeDue = false;
        // No toilet need is due and no deadline is running.
        poopDueMs = peeDueMs = 0L;
    }

    // ── run stuff ────────────────────────────────────────────────────────────

    public final void setup() {
        // rankOrder starts as 0..5 so update's bubble sort has a permutation to reorder.
        for (int i = 0; i < rankOrder.length; i++)
            rankOrder[i] = i;
        // Every kind's cooldown starts from now, so none fires until its cooldown has passed.
        for (int k = 0; k < 6; k++)
            entryFiredMs[k] = RhythmScene.nowMillis();
        activeScript = -1;
        // Home at (128, 80), which reset also uses as the start position.
        homeX = 128;
        homeZ = 80;
        foodDecayRate = 110;
        waterDecayRate = 125;
        bFlags = 100;
        bGroup = 50;
        affectionDecayRate = 75;
        decayDivisor = 960;
        // These rates become 16.16 per-unit values over half of decayDivisor. For example, 110<<16 / 480
        // gives 15018.
        foodDecayRate <<= 16;
        waterDecayRate <<= 16;
        bFlags <<= 16;
        bGroup <<= 16;
        affectionDecayRate <<= 16;
        foodDecayRate /= (decayDivisor / 2);
        waterDecayRate /= (decayDivisor / 2);
        bFlags /= (decayDivisor / 2);
        bGroup /= (decayDivisor / 2);
        affectionDecayRate /= (decayDivisor / 2);
        // This position is set before initialize, which moves the pet to (240, 10) again at the
        // end of setup.
        fixedX = homeX << 8;
        fixedZ = homeZ << 8;
        scanIndex = 0;
        hintUntilMs = PetScreen.frameTimeMs;
        hintIcon = -1;
        PetScreen.updateClock(true);
        // lastClock starts at gameClock; status 9 measures the orbit step from frameTimeMs minus
        // lastClock.
        PetScreen.lastClock = PetScreen.gameClock;
        nextDecayClock = PetScreen.gameClock + 30000;
        usePerspective = true;
        trainingPadShown = true;
        // initialize runs last and also starts the decay clock from the refreshed gameClock.
        initialize();
    }

    public final void update() {
        // Dropping count across rooms 0..2, recomputed on every call.
        houseDroppings = BitmapFont.countMatching(49, 0);
        houseDroppings += BitmapFont.countMatching(49, 1);
        houseDroppings += BitmapFont.countMatching(49, 2);
        // The entries are rebuilt in a fixed order with weights 491, 589, 262, 262 and 327; for
        // example foodLevel 18021 gives a rank of (32767 - 18021) * 491 >> 8 = 28282.
        entryCount = 0;
        addEntry((byte) 1, foodLevel, 491);
        addEntry((byte) 2, waterLevel, 589);
        addEntry((byte) 3, bTick, 262);
        addEntry((byte) 5, affectionLevel, 262);
        addEntry((byte) 4, bTicks, 327);
        // A deadline of 0 means none is set; once it passes, the flag is raised and the deadline
        // is cleared so it fires once.
        if(poopDueMs != 0L && (poopDueMs < RhythmScene.nowMillis()))
        {
            poopDue = true;
            poopDueMs = 0L;
        }
        if(peeDueMs != 0L && (peeDueMs < RhythmScene.nowMillis()))
        {
            peeDue = true;
            peeDueMs = 0L;
        }
        // History sampling pauses while PetScreen.gameState is 18.
        if(nextHistoryMs < RhythmScene.nowMillis() && PetScreen.gameState != 18)
        {
            nextHistoryMs = RhythmScene.nowMillis() + 30000;
            for(int i = 0; i < 5; i++)
            {
                for(int j = 0; j < 39; j++)
                    needHistory[i * 40 + j] = needHistory[i * 40 + j + 1];

            }

            // Since the entries are added in the order 1, 2, 3, 5, 4, the five rows receive food,
            // water, bTick, affection and bTicks, matching resetNeeds.
            needHistory[39] = entryLevels[indexOfKind(1)] * 100 / 32767;
            needHistory[79] = entryLevels[indexOfKind(2)] * 100 / 32767;
            needHistory[119] = entryLevels[indexOfKind(3)] * 100 / 32767;
            needHistory[159] = entryLevels[indexOfKind(5)] * 100 / 32767;
            needHistory[199] = entryLevels[indexOfKind(4)] * 100 / 32767;
        }
        // This bubble sort orders rankOrder so that index 0 holds the highest rank. rankOrder must
        // stay a permutation of 0..5, as set up in setup().
        for(int k = 1; k <= entryCount - 1; k++)
        {
            for(int l = 0; l < entryCount - k; l++)
            {
                int entryA = rankOrder[l];
                int entryB = rankOrder[l + 1];
                if(entryRanks[entryA] < entryRanks[entryB])
                {
                    rankOrder[l] = entryB;
                    rankOrder[l + 1] = entryA;
                }
            }

        }

        if(entryCount > 0)
        {
            byte _kind = entryKinds[rankOrder[0]];
        }
    }

    /**
     * Swaps in a bridging animation when one is needed. The row comes from the current animation
     * (currentAnim) and the column from the requested one. When a bridge is found, the requested index
     * is kept in queuedAnim, and step() starts it once the bridge ends.
     */
    public final void setAnim(int anim) {
        // Any pending queued animation is dropped first; a bridge below may set a new one.
        queuedAnim = -1;
        // animationData starts with a 2-byte big-endian offset per animation; the byte at the
        // offset is the header whose nibbles select the bridge.
        int ptr = (PetScreen.animationData[anim * 2 + 1] & 255) + ((PetScreen.animationData[anim * 2] & 255) << 8);
        int h = PetScreen.animationData[ptr] & 255;
        int column = h == 255 ? 0 : (h & 240) >> 4;
        ptr = (PetScreen.animationData[currentAnim * 2 + 1] & 255) + ((PetScreen.animationData[currentAnim * 2] & 255) << 8);
        h = PetScreen.animationData[ptr] & 255;
        int row = h == 255 ? 0 : h & 15;
        // For example a current header low nibble of 1 and a requested high nibble of 3 read index
        // 1 * 5 + 3 = 8; a header of 255 counts as 0.
        byte animCode = BRIDGE_ANIMS[row * 5 + column];
        if (animCode != -1) {
            queuedAnim = anim;
            anim = animCode;
        }
        // loadFrame starts from keyframe 0; its result is not used here, so an animation without
        // data leaves the old playback fields in place.
        keyframeIndex = 0;
        loadFrame(anim);
    }

    public final void clearLevels() {
        foodLevel = waterLevel = affectionLevel = bTick = bTicks = 32767;
    }

    /**
     * Adds an idle candidate unless 12 are stored. For example personality 128, affinity 160 and
     * base weight 40 give (40 << 8) / (256 - 32) = 45; a closer affinity gives more weight. A
     * weight of 0 is not stored.
     */
    public final void addCandidate(int affinity, int baseWeight, int anim, int action) {
        if (candidateCount < 12) {
            int score = (baseWeight << 8) / (256 - PetScreen.abs(affinity - personality));
            if(score > 0) {
                candidateWeights[candidateCount] = score;
                candidateAnims[candidateCount] = anim;
                candidateActions[candidateCount] = action;
                candidateCount++;
            }
        }
    }

    /**
     * Stores one need entry unless 6 are stored; the rank grows with the deficit 32767 - level
     * times r, shifted down by 8.
     */
    public final void addEntry(byte kind, int level, int r) {
        if (entryCount < 6) {
            entryKinds[entryCount] = kind;
            entryLevels[entryCount] = level;
            entryRanks[entryCount] = (32767 - level) * r >> 8;
            entryCount++;
        }
    }

    /**
     * The test uses whole units and a strict <, so a point exactly r away does not count.
     */
    public final boolean isWithin(int x, int y, int r) {
        int px = (fixedX >> 8) - x;
        int py = (fixedZ >> 8) - y;
        if((px * px) + (py * py) < r * r) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the decoded pose for keyframe frame of clip key. When the first slot holds the
     * partner keyframe keyB, the new pose goes into the second slot so both poses for a blend stay
     * cached; otherwise the first slot is overwritten.
     */
    public final int[] getCache(int key, int frame, int keyB) {
        if(cachedKeyA == key && cachedFrameA == frame) {
            return buffer;
        } else if(cachedKeyB == key && cachedFrameB == frame)
            return boneBuffer;
        else if(cachedKeyA == key && cachedFrameA == keyB) {
            decodePose(frame, key, boneBuffer);
            cachedKeyB = key;
            cachedFrameB = frame;
            return boneBuffer;
        } else {
            decodePose(frame, key, buffer);
            cachedKeyA = key;
            cachedFrameA = frame;
            return buffer;
        }
    }

    /**
     * Fills a circle whose bounding square has its top-left corner at (x, y) and side size.
     */
    public static void fillCircle(Graphics graphics, int x, int y, int size, int color)
    {
        graphics.setColor(color);
        graphics.fillArc(x, y, size, size, 0, 360);
    }

    /**
     * Loads keyframe number keyframeIndex of animation key. It returns true when the animation has no
     * data or its keyframe list is finished, and resets keyframeIndex to 0 in both cases. Otherwise it
     * fills the playback fields, advances keyframeIndex and returns false.
     */
    public final boolean loadFrame(int key) {
        // An offset of 0 means the animation has no data, which counts as finished.
        int ptr = (PetScreen.animationData[key * 2 + 1] & 255) + ((PetScreen.animationData[key * 2] & 255) << 8);
        if(ptr != 0) {
            // Keyframes are 6 bytes each. The first one also has an extra header byte in front, so
            // keyframe k starts at ptr + 6k + 1 for k > 0. For example, keyframeIndex=2 reads from
            // ptr+13.
            int pos = ptr + keyframeIndex * 6 + (keyframeIndex != 0 ? 1 : 0);
            // A clip byte of 255 ends the keyframe list.
            int clip = PetScreen.animationData[pos++] & 255;
            if(clip != 255) {
                // The first keyframe begins with the header byte used by setAnim, so the clip is
                // read from the following byte.
                if(keyframeIndex == 0)
                    clip = PetScreen.animationData[pos++] & 255;
                int startFrame = PetScreen.animationData[pos++] & 255;
                int endFrame = PetScreen.animationData[pos++] & 255;
                int playFlags = PetScreen.animationData[pos++] & 255;
                byte trigger = PetScreen.animationData[pos++];
                int speedAndSound = PetScreen.animationData[pos] & 255;
                // Bit 0x80 of the play flags plays the frames backwards and bit 0x40 marks the
                // keyframe as looping.
                int direction = (playFlags & 128) == 0 ? 1 : -1;
                boolean loop = (playFlags & 64) != 0;
                frameIndex = clip;
                repeatsLeft = playFlags & 63;
                playDirection = direction;
                // The high nibble of g sets speed, scaled by 4. For example, g=0x30 gives playSpeed
                // 192. The low nibble is the sound delay code.
                playSpeed = (speedAndSound & 240) << 2;
                int soundCode = speedAndSound & 15;
                // Start and end frames become 16.16 positions; for example frames 2 to 10 forward
                // give passSpan 8 << 16.
                current = startFrame << 16;
                endPos = endFrame << 16;
                passSpan = (endFrame - startFrame) * direction << 16;
                looping = loop;
                // A negative target disables the trigger. A zero target fires the sound at once,
                // but only when this machine is the one shown (inShownRoom) and gameState is 9. A
                // positive target arms a trigger at that frame.
                if(trigger < 0)
                {
                    triggerPos = -1;
                    triggerSound = 0;
                } else
                if(trigger == 0)
                {
                    if(inShownRoom && PetScreen.gameState == 9)
                        applySoundEffect(soundCode);
                    triggerPos = -1;
                    triggerSound = 0;
                    active = false;
                } else
                {
                    triggerPos = trigger << 16;
                    triggerSound = soundCode;
                    active = true;
                }
                // currentAnim changes only when a keyframe loads, which setAnim's bridge test
                // reads next time.
                currentAnim = key;
                keyframeIndex++;
                return false;
            }
            keyframeIndex = 0;
            return true;
        }
        keyframeIndex = 0;
        return true;
    }

    /**
     * Advances playback and returns 0 while playing, 1 when the animation ended with nothing
     * queued, and 2 when a looping keyframe was just loaded after a wrap.
     */
    public final int step() {
        // This converts playSpeed into a 16.16 step per time unit. 1966/256 is about 7.68. For
        // example, playSpeed 192 gives 1474.
        int delta = (1966 * playSpeed) >> 8;
        animEvent = 0;
        // A zero speed nibble gives delta 0, so the animation counts as finished on the first
        // step.
        if(delta <= 0)
            return 1;
        boolean wrapped = false;
        boolean reachedTarget = false;
        int advance = (int)PetScreen.frameDelta * delta;
        if(playDirection >= 0)
        {
            current += advance;
            if(current >= triggerPos)
                reachedTarget = true;
            // Overshoot wraps by one pass span and keeps the excess: frames 0 to 10 at position 11
            // go back to 1; if the excess is larger than a whole pass, the position stays at the
            // end.
            if(current > endPos)
            {
                current -= passSpan;
                if(current > endPos)
                    current = endPos;
                wrapped = true;
            }
        } else
        {
            current -= advance;
            if(current <= triggerPos)
                reachedTarget = true;
            if(current < endPos)
            {
                current += passSpan;
                if(current < endPos)
                    current = endPos;
                wrapped = true;
            }
        }
        // The sound plays once per pass and only when the pet is shown with gameState 9.
        if(active && reachedTarget)
        {
            if(inShownRoom && PetScreen.gameState == 9)
                applySoundEffect(triggerSound);
            active = false;
        }
        if(wrapped)
        {
            // Repeats left replay the same keyframe; the trigger is re-armed only when it has a
            // positive position.
            if(--repeatsLeft > 0)
            {
                if(triggerPos > 0)
                    active = true;
            } else
            if(loadFrame(currentAnim))
            {
                if(queuedAnim == -1)
                    return 1;
                setAnim(queuedAnim);
            } else
            if(looping)
                return 2;
        }
        return 0;
    }


    public final void drawGlow(Graphics graphics, int bone, int scale, int color) {
        // Glow radius is the bone radius from row +7 scaled by scale plus 1; row +9 shifts the
        // glow down by its value, and a 0 there draws no glow.
        int r = (PetScreen.boneTable[baseIndex + 7][bone] * scale >> 16) + 1;
        int glowDy = PetScreen.boneTable[baseIndex + 9][bone];
        if(glowDy != 0)
            fillCircle(graphics, PetScreen.boneTable[baseIndex + 3][bone] - r, PetScreen.boneTable[baseIndex + 4][bone] - r + glowDy, r << 1, PetScreen.palette[8 * color]);
    }


    public final void drawItem(Graphics graphics, int bone, int scale, int color) {
        // Each colour owns 8 palette entries; flag 0x1000000 from setBoneFlag picks the high
        // nibble of row +8 as the entry, otherwise the low nibble.
        int size = PetScreen.boneTable[baseIndex + 7][bone];
        int boneFlags = PetScreen.boneTable[baseIndex + 8][bone];
        int col;
        if((boneFlags & 0x1000000) != 0) {
            col = PetScreen.palette[8 * color + ((boneFlags & 240) >> 4)];
        } else {
            col = PetScreen.palette[8 * color + (boneFlags & 15)];
        }
        int r = (size * scale >> 16) + 1;
        fillCircle(graphics, PetScreen.boneTable[baseIndex + 3][bone] - r, PetScreen.boneTable[baseIndex + 4][bone] - r, r << 1, col);
    }

    public final void drawAll(Graphics graphics) {
        // overrideColor -1 means none, so defaultColor from applyLook is used.
        int col = defaultColor;
        if(overrideColor != -1)
            col = overrideColor;
        // Only the machine whose shownRoom matches petRoom is drawn and plays sounds, unless forceDraw
        // forces it to be drawn.
        if(shownRoom != petRoom) {
            inShownRoom = false;
        } else {
            inShownRoom = true;
        }
        if(inShownRoom || forceDraw) {
            graphics.setClip(0, 0, PetScreen.screenWidth, PetScreen.screenHeight);
            // An outline width of -1 turns the outline pass off; otherwise every bone is first
            // drawn enlarged in the colour's base entry so the later circles leave a rim.
            if(PetScreen.outlineWidth != -1) {
                graphics.setColor(PetScreen.palette[8 * col]);
                int r = PetScreen.outlineWidth;
                // The outline shrinks with the pet below full scale but never under 1 pixel.
                if(drawScale < 65536)
                {
                    r = (r * drawScale) >> 16;
                    if(r < 1)
                        r = 1;
                }
                for(int a = 0; a < PetScreen.drawOrderLength; a++) {
                    int groupPtr = drawOrder[a] >>> 8;
                    int drawn;
                    int element;
                    int groupSize;
                    // A group entry draws all its members; a plain entry draws its low byte, and
                    // bone 0 is skipped there.
                    if(groupPtr != 0) {
                        drawn = 0;
                        groupSize = drawOrder[groupPtr++];
                        while (drawn < groupSize) {
                            element = drawOrder[groupPtr++];
                            int outlineRadius = r + ((PetScreen.boneTable[baseIndex + 7][element] * drawScale) >> 16) + 1;
                            fillCircle(graphics, PetScreen.boneTable[baseIndex + 3][element] - outlineRadius, PetScreen.boneTable[baseIndex + 4][element] - outlineRadius, outlineRadius << 1, PetScreen.palette[col * 8]);
                            drawn++;
                        }
                    } else {
                        element = drawOrder[a] & 255;
                        if(element != 0) {
                            int outlineRadius = r + ((PetScreen.boneTable[baseIndex + 7][element] * drawScale) >> 16) + 1;
                            fillCircle(graphics, PetScreen.boneTable[baseIndex + 3][element] - outlineRadius, PetScreen.boneTable[baseIndex + 4][element] - outlineRadius, outlineRadius << 1, PetScreen.palette[col * 8]);
                        }
                    }
                }
            }
            // The second pass uses the depth-sorted order; within a group all glows are drawn
            // before the items so the items cover them.
            for(int i = 0; i < PetScreen.drawOrderLength; i++)
            {
                int groupPtr = drawOrder[i] >>> 8;
                if(groupPtr != 0)
                {
                    int groupSize = drawOrder[groupPtr++];
                    for(int member = 0; member < groupSize; member++)
                        if(PetScreen.boneTable[baseIndex + 9][drawOrder[groupPtr + member]] != 0)
                            drawGlow(graphics, drawOrder[groupPtr + member], drawScale, col);

                    for(int c = 0; c < groupSize; c++)
                        drawItem(graphics, drawOrder[groupPtr++], drawScale, col);

                } else
                {
                    int element = drawOrder[i] & 255;
                    if(element != 0)
                    {
                        if(PetScreen.boneTable[baseIndex + 9][element] != 0)
                            drawGlow(graphics, element, drawScale, col);
                        drawItem(graphics, element, drawScale, col);
                    }
                }
            }

        }
    }

    // Skeletal pose building and depth sorting, movement toward targets, camera mode setup and packed table reading.


    private int[] currentPose;
    /**
     * modIndex and modStep are shown by drawGauges when debug flag 9 is set.
     */
    private int[] targetPose;
    private int modIndex;
    private int modStep;
    private int counter;
    public int depthValue;
    public int zoom;
    public int zoomSin;
    public int auxValue;
    public int delay;
    public int holdTime;
    public int stepIndex;
    public boolean moving;
    public boolean pending;
    public boolean placed;
    public int slotIndex;
    /**
     * Anchor point and room chosen by attachToObject; anchorState is reset to -1 there.
     */
    public int anchorX;
    public int anchorZ;
    public int anchorState;
    public int anchorRoom;
    public int[] extraValues;

    // interpolates the pose for the given animation time, places every bone in the world and depth-sorts the draw order
    public final void updateSkeleton(int x, int y, int z, int angle, int frameTime, int scale) {
        int prev = 0;
        // interpolated frame data
        int[] pose = new int[PetScreen.boneCount * 3];

        // rotation sin/cos
        int sin = PetScreen.sin(-angle);
        int cos = PetScreen.cos(-angle);

        // key count, followed by three-byte key entries
        int index = PetScreen.poseClipOffsets[this.frameIndex];
        int keys = index + 1;
        byte keyCount = PetScreen.animationData[index];

        int next = 0;
        // The integer frame, used to find the keys on either side of the current time.
        int pos = frameTime >> 0x10;
        int last = 0;
        int key;
        int fromKey;
        int toKey;
        // find the key frames around the current tick
        while (true) {
            // The loop walks the key ticks in order: an exact match uses that key alone, the first
            // larger tick pairs with the key before it, and running past the end holds the last
            // key.
            key = next;
            fromKey = prev;
            prev = last;
            if (key >= keyCount) {
                toKey = prev;
                break;
            }
            if ((PetScreen.animationData[keys + key * 3] & 0xFF) == pos) {
                // we found the key frame itself
                toKey = key;
                fromKey = key;
                break;
            }
            // tick lies between two key frames
            if ((PetScreen.animationData[keys + key * 3] & 0xFF) > pos) {
                fromKey = prev;
                toKey = key;
                break;
            }
            next = key + 1;
            last = key;
        }

        int startKey = fromKey;
        // current frame's tick start
        int startTick = PetScreen.animationData[keys + startKey * 3] & 0xFF;
        // length of the interval between two frames
        int span = (PetScreen.animationData[keys + toKey * 3] & 0xFF) - startTick;
        // the end of the current frame sequence?
        if (key == keyCount) {
            startKey = keyCount - 1;
            toKey = startKey;
        }

        // interpolation between two poses?
        if (span != 0) {
            int[] fromPose = getCache(this.frameIndex, startKey, toKey);
            int[] toPose = getCache(this.frameIndex, toKey, startKey);

            // calculate ratio for interpolation between the two
            int ratio = (frameTime - (startTick << 0x10)) / span;

            // blend each of the three axes in 16.16 fixed point, then halve
            for (int i = 0; i < PetScreen.boneCount * 3; i += 3) {
                int fromX = fromPose[i + 0];
                int fromY = fromPose[i + 1];
                int fromZ = fromPose[i + 2];

                // + binds tighter than >>, so the rounded blend is added to the start value before
                // the whole sum is halved.
                pose[i + 0] = fromX + ((toPose[i + 0] - fromX) * ratio + 0x7FFF >> 0x10) >> 1;
                pose[i + 1] = fromY + ((toPose[i + 1] - fromY) * ratio + 0x7FFF >> 0x10) >> 1;
                pose[i + 2] = fromZ + ((toPose[i + 2] - fromZ) * ratio + 0x7FFF >> 0x10) >> 1;
            }
        } else {
            int[] keyPose = getCache(this.frameIndex, startKey, -1);
            for (int i = 0; i < PetScreen.boneCount * 3; i++) {
                pose[i] = keyPose[i] >> 1;
            }
        }

        // offsets of the root bone
        int localX = -pose[0];
        // The root offset is rotated around the vertical axis by the heading and its height mixed
        // with depth using fixed 16.16 weights before being placed at the pet's screen point.
        int localZ = pose[2];

        // rotate around the vertical axis, then project the height
        int rotatedZ = ((localZ * cos) - (localX * sin)) >> 0x10;
        int rootY = ((rotatedZ * -17479) + (pose[1] * 63162)) >> 0x10;
        // position of the root bone
        PetScreen.boneTable[this.baseIndex + 3][0] = x + (((localX * cos) + (localZ * sin)) >> 0x10);
        PetScreen.boneTable[this.baseIndex + 4][0] = y + rootY;
        PetScreen.boneTable[this.baseIndex + 5][0] = z + rotatedZ;

        // for each bone
        for (int i = 1; i < PetScreen.boneCount; i++) {
            // Each bone hangs from its parent in row +6, so a parent must come earlier in the bone
            // order for its position to be ready.
            int parent = PetScreen.boneTable[this.baseIndex + 6][i];

            // position of the parent bone
            int parentX = PetScreen.boneTable[this.baseIndex + 3][parent];
            int parentY = PetScreen.boneTable[this.baseIndex + 4][parent];
            int parentZ = PetScreen.boneTable[this.baseIndex + 5][parent];

            // scaled offset from the parent
            localX = -(pose[i * 3] * scale) >> 0x10;
            int scaledY = ((pose[i * 3 + 1] * scale) >> 0x10) * 63162;
            localZ = ((pose[i * 3 + 2] * scale) >> 0x10);

            PetScreen.boneTable[this.baseIndex + 3][i] = (((localX * cos) + (localZ * sin)) >> 0x10) + parentX;
            rotatedZ = ((localZ * cos) - (localX * sin)) >> 0x10;
            PetScreen.boneTable[this.baseIndex + 4][i] = ((scaledY - (rotatedZ * 17479)) >> 0x10) + parentY;
            PetScreen.boneTable[this.baseIndex + 5][i] = rotatedZ + parentZ;
        }

        // reference point taken from bones 4 and 3
        BitmapFont.cameraX = PetScreen.boneTable[this.baseIndex + 3][4];
        BitmapFont.cameraY = PetScreen.boneTable[this.baseIndex + 4][3];

        // sort the draw order by depth, farthest first
        int max = PetScreen.drawOrderLength;
        boolean swap = true;
        int left = 0;
        while (swap) {
            swap = false;
            for (int i = 1; i < max - left; i++) {
                if (PetScreen.boneTable[this.baseIndex + 5][(drawOrder[i - 1] & 0xFF)] <
                        PetScreen.boneTable[this.baseIndex + 5][(drawOrder[i] & 0xFF)]) {
                    int tmp = drawOrder[i - 1];
                    drawOrder[i - 1] = drawOrder[i];
                    drawOrder[i] = tmp;
                    swap = true;
                }
            }
            left++;
        }
    }

    /**
     * End of the constructor chain; it does nothing itself.
     */
    public ActionStateMachine(boolean p0, boolean p1, boolean p2, boolean p3, boolean p4, boolean p5, boolean p6) {
    }

    public ActionStateMachine(boolean p0, boolean p1, boolean p2, boolean p3, boolean p4, boolean p5, boolean p6, boolean p7, boolean p8) {
        this(false, false, false, false, false, false, false);
    }

    public ActionStateMachine(boolean p0, boolean p1, boolean p2, boolean p3, boolean p4, boolean p5) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Part of the constructor chain: no zoom or colour override, scales at 1.0 in 16.16, and the
     * shared engine is fetched from the midlet.
     */
    public ActionStateMachine(boolean p0, boolean p1, boolean p2, boolean p3, boolean p4, boolean p5, boolean p6, boolean p7) {
        this(false, false, false, false, false, false, false, false, false);
        zoom = -1;
        overrideColor = -1;
        baseScale = 0x10000;
        zoomSin = 0x10000;
        aActive = true;
        engine = (PetScreen) BaseMidlet.getScreen();
    }

    /**
     * Part of the constructor chain: no arrival heading.
     */
    public ActionStateMachine(boolean p, boolean p0, boolean p1, boolean p2, boolean p3) {
        this(false, false, false, false, false, false);
        arrivalHeading = -1;
    }

    // adds 50 to the score for every gauge that is nearly full
    private void addFullNeedsScore() {
        // Counts meters above 21954 (deficit under 10813), so one call adds up to 250 to
        // PetScreen.score.
        int full = 0;
        if (32767 - foodLevel < 10813) {
            full++;
        }
        if (32767 - waterLevel < 10813) {
            full++;
        }
        if (32767 - bTick < 10813) {
            full++;
        }
        if (32767 - bTicks < 10813) {
            full++;
        }
        if (32767 - affectionLevel < 10813) {
            full++;
        }
        PetScreen.score += 50 * full;
    }

    // draws the five gauge values as bars
    public final void drawGauges(Graphics graphics) {
        // Bars grow with the deficit: a level of 16383 draws a bar about 50 pixels long in a
        // 100-pixel frame. The colours are red, blue, yellow, green and magenta in the order food,
        // water, bTick, affection, bTicks.
        graphics.setColor(16711680);
        graphics.fillRect(0, 0, 10, (32767 - foodLevel) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(0, 0, 10, 100);
        graphics.setColor(255);
        graphics.fillRect(10, 0, 10, (32767 - waterLevel) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(10, 0, 10, 100);
        graphics.setColor(16776960);
        graphics.fillRect(20, 0, 10, (32767 - bTick) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(20, 0, 10, 100);
        graphics.setColor(65280);
        graphics.fillRect(30, 0, 10, (32767 - affectionLevel) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(30, 0, 10, 100);
        graphics.setColor(16711935);
        graphics.fillRect(40, 0, 10, (32767 - bTicks) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(40, 0, 10, 100);
        if (PetScreen.debugFlags[9]) {
            graphics.drawString(new StringBuffer().append("MOD ").append(modIndex).append(",").append(modStep - 2).toString(), 1,
                    101, 0);
        }
    }

    // picks speed and animation for the action, then starts moving toward the target
    public final int startMove(int targetX, int targetZ, int room, int finalHeading, int action, int followUp) {
        // The walk animations chosen here (19, 20, 47, 131) are the ones updateMotion moves the
        // pet during; other actions keep speed 15360 and the current animation.
        int speed = 15360;
        switch (action) {
            case 10:
                speed = 15360;
                setAnim(19);
                break;
            case 11:
            case 12:
            case 13:
                setAnim(20);
                speed = 17920;
                break;
            case 37:
                // Action 37 walks backwards: the negative speed makes updateMotion aim the heading
                // away from the target.
                speed = -15360;
                setAnim(47);
                break;
            case 42:
                setAnim(131);
                speed = 12800;
                break;
            default:
                break;
        }
        setTarget(targetX, targetZ, finalHeading, speed, room);
        setAction(action, followUp);
        setStatus(1);
        return action;
    }

    // anchors to an object of the group; -1 takes the default slot or the object's own coordinates
    public final boolean attachToObject(int kind, int room, int x, int z) {
        // With room -1 the first room holding the kind is used.
        if (room == -1) {
            room = BitmapFont.findFirstRoom(kind);
        }
        BitmapFont object = BitmapFont.findSprite(kind, room);
        // The object must have flag 0x100 or 0x2; otherwise nothing is anchored and false is
        // returned.
        if (object != null && (object.flags & 0x102) != 0) {
            if (x != -1) {
                this.anchorX = x;
            } else {
                this.anchorX = object.posX;
            }
            if (z != -1) {
                this.anchorZ = z;
            } else {
                this.anchorZ = object.posZ;
            }
            this.anchorRoom = room;
            anchorState = -1;
            return true;
        }
        return false;
    }

    // copies position and heading from an object
    public final void placeAtObject(int slot, int room) {
        if (slot != -1) {
            // The pet takes the object's facing at once, with no easing.
            heading = BitmapFont.cellGrid[room][slot].facing;
            targetHeading = heading;
            // Horizontal positions are held with 8 fractional bits, so approachX and approachZ are
            // shifted, while the height is copied as it is.
            fixedX = BitmapFont.cellGrid[room][slot].approachX << 8;
            altitude = BitmapFont.cellGrid[room][slot].altitude;
            fixedZ = BitmapFont.cellGrid[room][slot].approachZ << 8;
        }
    }

    // with a slot, the second argument is the group and the object's state is used; without, it is the state itself
    public final void applyObjectState(int slot, int groupOrState) {
        // With a slot the object's behavior id is applied; addDelta raises bTick and foodLevel
        // with it.
        if (slot != -1) {
            groupOrState = BitmapFont.cellGrid[groupOrState][slot].behavior;
        }
        addDelta(groupOrState, false);
    }

    // while a layer change is pending, the point is kept for after it
    public final void setTargetPoint(int x, int z) {
        // destinationRoom other than -1 means a layer change is under way, and the final target is applied
        // once the transition point is reached.
        if (destinationRoom != -1) {
            this.deferredTargetX = x;
            this.deferredTargetZ = z;
            return;
        }
        moveTargetX = x;
        moveTargetZ = z;
    }

    /**
     * Toggles bit 0x1000000 in bone flag row +8, which makes drawItem use the high nibble of that
     * row as the palette entry.
     */
    public final void setBoneFlag(int bone, boolean set) {
        if (set) {
            PetScreen.boneTable[baseIndex + 8][bone] |= 0x1000000;
            return;
        }
        PetScreen.boneTable[baseIndex + 8][bone] &= 0xfeffffff;
    }

    public final void setupPose(int look, boolean alternate) {
        // Two fixed placements: (98, 80) with animation 17 and the fixed base, or (134, 96) with
        // animation 100 and the look's own base.
        placed = true;
        pending = false;
        if (!alternate) {
            fixedX = 25088;
            altitude = 0;
            fixedZ = 20480;
            applyLook(look, true);
            setAnim(17);
            return;
        }
        fixedX = 34304;
        altitude = 0;
        fixedZ = 24576;
        applyLook(look, false);
        setAnim(100);
    }

    // Tables packed into strings, one value per char.
    public static short[] readShortTable(int offset, String data) {
        // each block is prefixed with its size
        int blockSize = data.charAt(offset);
        short[] table = new short[blockSize];
        for (int i = 0; i < blockSize; i++) {
            offset++;
            int value = data.charAt(offset);
            // values above 0x7fff encode negative numbers
            if (value > '\u7fff') {
                value = '\u7fff' - value;
            }
            table[i] = (short) value;
        }
        return table;
    }

    /**
     * Reads a count, then a bit width, then one value per char; with width 10 the mask is 1023 and
     * a char of 1024 becomes -1.
     */
    public static int[] readIntTable(int offset, String data) {
        // each block is prefixed with its size
        int blockSize = data.charAt(offset);
        offset++;

        // bit width of the values
        int mask = (1 << data.charAt(offset)) - 1;
        offset++;

        int[] table = new int[blockSize];
        for (int i = 0; i < blockSize; i++) {
            int value = data.charAt(offset);
            offset++;
            // values above the mask encode negative numbers
            if (value > mask) {
                value = mask - value;
            }
            table[i] = value;
        }
        return table;
    }

    // accumulates the bone offsets of an animation up to the given key frame into out
    public static void decodePose(int key, int frame, int[] out) {
        // key count, then three bytes per key: tick and 16-bit stream offset
        int index = PetScreen.poseClipOffsets[frame];
        // The clip starts with a key count, then three bytes per key: its tick and a 16-bit offset
        // to its stream, counted from the clip start.
        int keys = index + 1;
        byte keyCount = PetScreen.animationData[index];

        // The keyframe is clamped to the clip's keys, so out-of-range requests give the first or
        // last pose.
        if (key < 0) {
            key = 0;
        }
        if (key > keyCount - 1) {
            key = keyCount - 1;
        }

        if (out == null) {
            out = new int[PetScreen.boneCount * 3];
        }
        for (int i = 0; i < PetScreen.boneCount * 3; i += 3) {
            out[i + 0] = 0;
            out[i + 1] = 0;
            out[i + 2] = 0;
        }

        // Poses are stored as increments: each key's stream adds to the pose built from all
        // earlier keys.
        for (int k = 0; k <= key; k++) {
            int bone = 0;
            int pointer = (((PetScreen.animationData[keys + k * 3 + 1] & 0xFF) << 0x08) |
                    (PetScreen.animationData[keys + k * 3 + 2] & 0xFF)) + (keys - 1);

            // the stream of each key ends with -1
            while (PetScreen.animationData[pointer] != -1) {
                // the top two bits select the entry type
                if ((PetScreen.animationData[pointer] & 0xC0) == 0) {
                    // three packed 10-bit deltas for the next bone
                    int packed = (PetScreen.animationData[pointer] & 0xFF);
                    packed = (packed << 0x08) | (PetScreen.animationData[pointer + 1] & 0xFF);
                    packed = (packed << 0x08) | (PetScreen.animationData[pointer + 2] & 0xFF);
                    packed = (packed << 0x08) | (PetScreen.animationData[pointer + 3] & 0xFF);
                    pointer += 4;

                    // Each 10-bit field is biased by 512, so 0..1023 decode to -512..511 and 0x200
                    // means no change.
                    out[bone * 3 + 0] += ((packed >> 0x14) & 0x3FF) - 0x200;
                    out[bone * 3 + 1] += ((packed >> 0x0A) & 0x3FF) - 0x200;
                    out[bone * 3 + 2] += (packed & 0x3FF) - 0x200;

                    bone++;
                } else if ((PetScreen.animationData[pointer] & 0x40) == 0) {
                    // jump to the bone in the low six bits
                    pointer++;
                    bone = PetScreen.animationData[pointer - 1] & 0x3F;
                } else {
                    // replace the whole pose with a stored one; this ends the key's stream
                    int tablePointer = (PetScreen.animationData[pointer + 1] & 0xFF) * (PetScreen.boneCount * 4);

                    for (int j = 0; j < PetScreen.boneCount; j++) {
                        int quartet = (((PetScreen.storedPoses[tablePointer] & 0xFF) << 0x08) | (PetScreen.storedPoses[tablePointer + 1] & 0xFF));
                        quartet = ((quartet << 0x08) | (PetScreen.storedPoses[tablePointer + 2] & 0xFF));
                        quartet = ((quartet << 0x08) | (PetScreen.storedPoses[tablePointer + 3] & 0xFF));
                        tablePointer += 4;

                        out[j * 3 + 0] = ((quartet >> 0x14) & 0x3FF) - 0x200;
                        out[j * 3 + 1] = ((quartet >> 0x0A) & 0x3FF) - 0x200;
                        out[j * 3 + 2] = (quartet & 0x3FF) - 0x200;
                    }
                    break;
                }
            }
        }
    }

    public final void applyLook(int look, boolean writeBases) {
        // per mode: bone row index, scale, default color, unused
        final int[] modeVars = {
            0x00, 0x00010000, 0x00, 0x01,
            0x02, 0x00011000, 0x01, 0x00,
            0x03, 0x0000F000, 0x02, 0x01,
            0x00, 0x00010000, 0x03, 0x00,
            0x02, 0x00011000, 0x04, 0x01,
            0x03, 0x0000F000, 0x05, 0x00
        };
        // clamp to the last mode
        if (look >= 6) {
            look = 5;
        }
        this.lookIndex = look;
        this.aActive = writeBases;
        int offset = look * 0x04;

        if (writeBases == false) {
            // Each skeleton owns a block of ten boneTable rows, and the code here uses rows +3 to
            // +8 of it.
            this.baseIndex = modeVars[offset] * 10;
            this.baseScale = modeVars[offset + 1];
        } else {
            // With writeBases the skeleton uses block 10 at scale 0.625 (0xA000), but the colour
            // still comes from the look's row.
            this.baseScale = 0xA000;
            this.baseIndex = 10;
        }
        this.defaultColor = modeVars[offset + 2];
    }

    // sets a new target; a change of layer first moves to the transition point
    public final void setTarget(int targetX, int targetZ, int finalHeading, int speed, int room) {
        // Sets the walk target and speed; a change of room goes through a door, either instantly
        // when the pet is off screen or by walking to the exit.
        this.moveSpeed = speed;
        if (room != this.petRoom) {
            if (this.shownRoom != this.petRoom) {
                // doorEntryX and doorExitX are 3 by 3 tables indexed by the old layer and the
                // new layer, both taken mod 3.
                this.fixedX = doorEntryX[this.petRoom % 3 * 3 + room % 3] << 0x08;
                // 2560 is 10 << 8, the same z 10 as the door exit target, so the pet appears at
                // the door it would have walked to.
                this.fixedZ = 2560;
                this.setTarget(targetX, altitude, targetZ);

                this.previousRoom = this.petRoom;
                this.petRoom = room;
                this.petArea = BitmapFont.toBucket(room);
                // destinationRoom set to -1 here means the position jump completes the change at once, with
                // no second stage.
                this.destinationRoom = -1;
            } else {
                // keep the target for after the transition
                this.deferredTargetX = targetX;
                this.deferredTargetZ = targetZ;
                // While shown, the pet first walks to the exit door at z 10; updateMotion
                // completes the change on arrival.
                int offset = doorExitX[this.petRoom % 3 * 3 + room % 3];
                this.previousRoom = this.petRoom;
                this.destinationRoom = room;
                this.setTarget(offset, altitude, 10);
            }
        } else {
            this.destinationRoom = -1;
            this.setTarget(targetX, altitude, targetZ);
        }
        this.arrivalHeading = finalHeading;
    }

    // steps toward the target; returns true once it is reached and no layer change is pending
    public final boolean updateMotion(boolean animated) {
        // distance for this frame from elapsed time and speed
        int stepDist = (int) (PetScreen.frameDelta * this.moveSpeed / 1000);
        int arrivalRadius = stepDist >> 8;
        if (PetScreen.abs(arrivalRadius) < 0x02) {
            arrivalRadius = 0x02;
        }
        // Arrival is only reported when animated is true; the orbit passes false so it never
        // arrives.
        if ((this.isWithin(this.moveTargetX, this.moveTargetZ, arrivalRadius)) && animated) {
            this.heading = this.targetHeading;
            if (this.destinationRoom == -1) {
                this.fixedX = this.moveTargetX << 0x08;
                this.fixedZ = this.moveTargetZ << 0x08;
                if (this.arrivalHeading != -1) {
                    this.heading = this.targetHeading = this.arrivalHeading;
                }
                this.arrivalHeading = -1;
                return true;
            }
            // finish the pending layer change
            this.fixedX = doorEntryX[this.previousRoom % 3 * 3 + this.destinationRoom % 3] << 0x08;
            this.fixedZ = 2560;
            this.setTarget(this.deferredTargetX, 0, this.deferredTargetZ);

            this.petRoom = this.destinationRoom;
            this.destinationRoom = -1;
        } else if (this.currentAnim == 0x13 || this.currentAnim == 0x14 || this.currentAnim == 0x83 || this.currentAnim == 0x2F
                || this.currentAction == 0x0C) {
            int dx = (this.moveTargetX << 0x08) - this.fixedX;
            int dz = (this.moveTargetZ << 0x08) - this.fixedZ;
            // direction to the target, reversed when moving backwards
            if (stepDist < 0x00) {
                this.targetHeading = PetScreen.angleOf(dz, -dx) & 0xFF;
            } else {
                this.targetHeading = PetScreen.angleOf(-dz, dx) & 0xFF;
            }
            // The heading eases toward the target rather than snapping, so the path curves.
            this.heading = ActionStateMachine.interpolateAngle(this.targetHeading, this.heading);
            this.fixedX += stepDist * PetScreen.sin(this.heading) >> 0x10;
            this.fixedZ -= stepDist * PetScreen.cos(this.heading) >> 0x10;
            return false;
        }
        return false;
    }
}
