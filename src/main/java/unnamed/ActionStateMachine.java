package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionStateMachine {
    public static short[][] levelNumbers = {new short[]{140, 160},
            new short[]{90, 100},
            new short[]{140, 160},
            new short[]{90, 100},
            new short[]{140, 160},
            new short[]{90, 100},
            new short[]{140, 160},
            new short[]{90, 100},
            new short[]{140, 160},
            new short[]{90, 100}};

    // ---- joined from ActionStateMachine.2.java ----
    /**
     * The class is final and holds only fields, so all behaviour lives in the code that reads and
     * writes them; every public field can be changed from anywhere in the package or beyond.
     */

    /**
     * The static arrays are shared by every instance, so reassigning or editing one changes what
     * all instances see. They stay null until some code assigns them.
     */
    public static int[] cooldownMsByKind;

    public static short[] shortTableA;

    public static short[] cosineTable;

    /**
     * These private fields can be read or written only inside this class.
     */
    private long startTime;
    private int[] drawOrder;

    private int[] boneBuffer;
    private int[] buffer;

    private int bitCount;
    private int inputIndex;

    private int cachedKeyB;
    private int blockSize;
    private int cachedKeyA;
    private int cachedSubB;

    public int counterA;
    public int blockCount;

    public int codeWidth;

    public boolean active;

    public boolean hasLineOfSight;
    public int frameCount;
    public int groupIndex;
    public int hitFlag;
    public int lastLevel;
    public int altitude;
    public int nodeCount;
    public int mode;
    public int pointer;
    public int baseIndex;
    public int resultIndex;
    public int drawAngle;
    public int current;
    public int frameIndex;
    public int defaultColor;
    public int flashTimer;
    public int baseScale;
    public int scaleFixed;
    public int cameraIndex;
    public int alphaSize;
    public int bitOffset;
    public long checksumValue;
    public int beamCount;

    /**
     * Instance arrays start as null, so each one must be assigned before it is indexed.
     */
    public int[] actionWeights;

    public int[] beamOffsets;

    public int[] beamSpeeds;

    /**
     * Numeric fields start at zero and booleans at false until set.
     */
    public int flags;
    public int index;
    public long jumpOffset;

    public int lastLevel2;

    public boolean active2;

    public boolean isFrozen;

    public boolean hasMap;

    public boolean hasRing;

    public boolean hasBell;

    public boolean hasCoin;

    public int cooldown;

    public int idleTime;

    public int depth;

    public int aLimit;

    public int aCount;

    public int aCode;

    public long aOffset;

    public int aFlags;

    public int aGroup;

    public int aHeight;

    public int aIndex;

    public int aJump;

    public int aKey;

    public int aLength;

    public int aMark;

    public int aNode;

    public int aOutput;

    public int aPosition;

    public int aQueue;

    public int aRun;

    public int aSize;

    public int aTotal;

    public long aTimestamp;

    public int aValue;

    public long aWindow;

    public boolean aActive;

    public int aBase;

    public boolean aChanged;

    public boolean aDone;

    public int aEnd;

    public int aFirst;

    public int aGap;

    public boolean aHasNext;

    public int aInit;

    public int aLevel;

    public int aMax;

    public int aMin;

    public int aNext;

    public int aOffsetBase;

    public int aPrev;

    public int aRank;

    public int aScale;

    public boolean aSorted;

    public boolean aSwapped;

    public long aStart;

    public long aStep;

    public int aTail;

    public boolean aVisited;

    public int aWeight;

    public long aBits;

    public boolean aBool;

    public int bCount;

    public long bChecksum;

    public int bDepth;

    public int bEnd;

    public int bFlags;

    public int bGroup;

    public int bHeight;

    public int bIndex;

    public int bJump;

    public long bKey;

    public long bLength;

    public int[] bTable;

    public long bOffset;

    public int bBase;

    public int bCode;

    public int bMark;

    public int bNode;

    public int bOutput;

    public int bPosition;

    public int bQueue;

    public int bRun;

    public int bSize;

    public int bTotal;

    public int bValue;

    public int bWindow;

    public int bLimit;

    public long bStamp;

    public long[] bWords;

    public byte[] bBytes;

    public int[] angleArray;

    public int[] bRanks;

    public int[] bWeights;

    public int bMode;

    public int bState;

    public int bPhase;

    public int bTick;

    public int bTicks;

    // ---- joined from ActionStateMachine.3.java ----

    public static final int[] angleTable = new int[9];

    public static final int[] offsetTable = new int[9];

    // Placeholder scripts of the sizes the table offsets imply: zero steps do nothing. The trick
    // scripts 17 and 18, which setBgState leads to, first stand the pet (a zero step, action 3, so
    // the round's steps are not read as the end of a rest or a walk), then start the stage (-7),
    // show the trick (-9) and end the round (-11).
    public static final int[][] SCRIPTS = {new int[6], new int[9], new int[9], new int[6], new int[8], new int[8], new int[5], new int[5], new int[7], new int[6], new int[6], new int[5], new int[8], new int[8], new int[6], new int[7], new int[8], {0, 0, 0, -7, -9, -11, 0, 0}, {0, 0, 0, -7, -9, -11, 0, 0, 0}, new int[4], new int[5], new int[9], new int[9], new int[4], new int[4], new int[5], new int[5]};

    // The mutable tables are loaded after the final ones, in this order.
    static {
        shortTableA = new short[70];
        cosineTable = new short[70];
        cooldownMsByKind = new int[6];
    }

    // ---- joined from ActionStateMachine.4.java ----

    // Each add* method raises a value and fires its follow-up action when that value
    // crosses the 10813 mark measured from 32767.
    public final void addDelta(int i, boolean flag)
    {
        int j = 0;
        if(32767 - bTick > 10813)
        {
            j = 1;
        }
        int k = 0;
        // k also needs bTick at 16384 or more (32767 - 16383). Example: 20000 gives j = 1 and k =
        // 1, but 10000 gives only j.
        if(j != 0 && 32767 - bTick <= 16383)
        {
            k = 1;
        }
        int l = 0;
        bTick += cosineLookup(i);
        if(!flag)
        {
            bState += sineLookup(i);
        } else
        {
            bTicks += sineLookup(i);
        }
        // Clamping happens before the after-check, so a crossing is judged on the clamped value,
        // not the raw sum.
        clampLimits();
        // l is set once bTick is above 21954. Example: 20000 + 3000 = 23000 leaves 9767 < 10813,
        // so both follow-ups fire.
        if(32767 - bTick >= 10813)
        {
            l = 0;
        } else
        {
            l = 1;
        }
        // Damage needs k, so a crossing that started below 16384 triggers only the timed mode.
        if((k & l) != 0)
        {
            accumulateDamage();
        }
        if((j & l) != 0)
        {
            setTimedMode(17);
        }
    }

    /**
     * Same crossing test as addDelta, but on bTicks, and the follow-up mode is 23.
     */
    public final void addAlt(int i, boolean flag)
    {
        int j = 0;
        if(32767 - bTicks > 10813)
        {
            j = 1;
        }
        int k = 0;
        if(j != 0 && 32767 - bTicks <= 16383)
        {
            k = 1;
        }
        int l = 0;
        bTicks += sineLookup(i);
        if(!flag)
        {
            bCount += cosineLookup(i);
        } else
        {
            bTick += cosineLookup(i);
        }
        clampLimits();
        if(32767 - bTicks < 10813)
        {
            l = 1;
        } else
        {
            l = 0;
        }
        if((k & l) != 0)
        {
            accumulateDamage();
        }
        if((j & l) != 0)
        {
            setTimedMode(23);
        }
    }

    /**
     * Same crossing test on bCount alone, with follow-up mode 20.
     */
    public final void addPending(int i)
    {
        int j = 0;
        if(32767 - bCount > 10813)
        {
            j = 1;
        }
        int k = 0;
        if(j != 0 && 32767 - bCount <= 16383)
        {
            k = 1;
        }
        int l = 0;
        bCount += cosineLookup(i);
        clampLimits();
        if(32767 - bCount < 10813)
        {
            l = 1;
        } else
        {
            l = 0;
        }
        if((k & l) != 0)
        {
            accumulateDamage();
        }
        if((j & l) != 0)
        {
            setTimedMode(20);
        }
    }

    /**
     * Same crossing test on bPhase, with follow-up mode 11. It also moves bTick, but bTick's own
     * crossing is not checked here.
     */
    public final void addTimed(int i)
    {
        int j = 0;
        if(32767 - bPhase > 10813)
        {
            j = 1;
        }
        int k = 0;
        if(j != 0 && 32767 - bPhase <= 16383)
        {
            k = 1;
        }
        int l = 0;
        bPhase += sineLookup(i);
        bTick += cosineLookup(i);
        clampLimits();
        if(32767 - bPhase < 10813)
        {
            l = 1;
        } else
        {
            l = 0;
        }
        // aStep is reset on every call to 60000 ms (0xea60) past now, whether or not a crossing
        // happened.
        aStep = RhythmScene.nowMillis() + 0xea60L;
        if((k & l) != 0)
        {
            accumulateDamage();
        }
        if((j & l) != 0)
        {
            setTimedMode(11);
        }
    }

    /**
     * Returns -1 for any code not listed. When aOffsetBase already equals a case's target, that
     * target is returned and bCode and bBase are left untouched. Otherwise the target goes to
     * bCode and bBase is returned.
     */
    public final int mapCode(int i)
    {
        switch(i)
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
            if(aOffsetBase == 20)
            {
                return 20;
            } else
            {
                bCode = 20;
                bBase = 13;
                return 13;
            }

        case 5: // '\005'
        case 8: // '\b'
        case 66: // 'B'
        case 68: // 'D'
            // This case always overwrites bCode and bBase and returns bCode (38), not bBase.
            bCode = 38;
            bBase = 12;
            return 38;

        case 6: // '\006'
        case 7: // '\007'
            bCode = 19;
            bBase = 12;
            return 19;

        case 10: // '\n'
        case 11: // '\013'
        case 13: // '\r'
            if(aOffsetBase == 24)
            {
                return 24;
            } else
            {
                bCode = 24;
                bBase = 13;
                return 13;
            }

        case 12: // '\f'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
            // This case returns bBase (12), not bCode.
            bCode = 16;
            bBase = 12;
            return 12;

        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
            // bStamp is recorded for these codes even when aOffsetBase already matches.
            bStamp = PetScreen.elapsedMs;
            if(aOffsetBase == 34)
            {
                return 34;
            } else
            {
                bCode = 34;
                bBase = 11;
                return 11;
            }

        case 30: // '\036'
        case 70: // 'F'
            if(aOffsetBase == 36)
            {
                return 36;
            } else
            {
                bCode = 36;
                bBase = 11;
                return 11;
            }

        case 34: // '"'
            if(aOffsetBase == 23)
            {
                return 23;
            } else
            {
                bCode = 23;
                bBase = 11;
                bWidth = 192;
                return 11;
            }

        case 41: // ')'
            bCode = 39;
            bBase = 11;
            return 11;
        }
        return -1;
    }

    public final void applyPhase(int i)
    {
        // Highlights 5 and 6 are cleared before the animation change. Codes other than 28 to 30
        // still update the grid and status.
        if(aValue == 7)
        {
            setBoneFlag(5, false);
            setBoneFlag(6, false);
        }
        switch(i)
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
        setGrid(i, 2);
        setStatus(11);
    }

    public final boolean tryStep(int i)
    {
        // The step is refused when lastLevel is 49408 or more (lastLevel >> 8 exceeds 192), or
        // when aEnd differs from aLevel.
        if(lastLevel >> 8 > 192 || aEnd != aLevel)
        {
            return false;
        }
        switch(i)
        {
        case 1: // '\001'
            // Code 1 breaks instead of returning, so it still reaches the final return true.
            applyPhase(28);
            break;

        case 2: // '\002'
            applyPhase(29);
            return true;

        case 3: // '\003'
            applyPhase(30);
            return true;

        case 4: // '\004'
            // In mode 10, reaching node 27 comes first: the step is refused and grid 27 is set
            // instead.
            if(aValue == 10 && aOffsetBase != 27)
            {
                setAnim(37);
                setGrid(27, 4);
                return false;
            }
            setTimedMode(-1);
            setGrid(25, 26);
            setAnim(35);
            setBoneFlag(5, false);
            setBoneFlag(6, false);
            setStatus(10);
            return true;
        }
        return true;
    }

    public final int setMode(int i, int j, int k)
    {
        switch(i)
        {
        // Unlisted modes ignore j and k, use animation 15 with status 0, and return early.
        default:
            setAnim(15);
            setGrid(i, 1);
            setStatus(0);
            return i;

        case 2: // '\002'
        case 3: // '\003'
            // aQueue changes only for animation 17 on cases 2 and 3. Case 32 takes animation k
            // without touching aQueue.
            if(k == 17)
            {
                if(heading > 128)
                {
                    aQueue = 240;
                } else
                {
                    aQueue = 32;
                }
            }
            // fall through

        case 32: // ' '
            setAnim(k);
            break;
        }
        setGrid(i, j);
        setStatus(3);
        return i;
    }

    public final void resetPending()
    {
        bitCount = -1;
    }

    public final void clearPending()
    {
        bitCount = -1;
    }

    public final void reset()
    {
        lastLevel = 32768;
        nodeCount = 20480;
        aEnd = 0;
        // aFirst copies aEnd after aEnd is zeroed, so both end at 0. aQueue likewise copies heading,
        // giving 32.
        aFirst = aEnd;
        aInit = 0;
        aLevel = 0;
        aMin = 0;
        heading = 32;
        aQueue = heading;
        setStatus(3);
        setGrid(2, 1);
        aDone = true;
        aChanged = true;
        setAnim(108);
    }

    public final void initialize()
    {
        PetScreen.playDays = 0;
        startTime = RhythmScene.nowMillis();
        resetLevels();
        PetScreen.updateClock(true);
        // bKey is set 30000 ahead of the clock only after updateClock has refreshed gameClock.
        bKey = PetScreen.gameClock + 30000;
        aEnd = 0;
        aFirst = aEnd;
        aBase = 17920;
        aGap = -1;
        lastLevel = 61440;
        altitude = 0;
        nodeCount = 2560;
        current = 0;
        active = false;
        blockCount = 0;
        heading = 0;
        aOffsetBase = 11;
        aPrev = 1;
        bCode = 0;
        aWeight = 0;
        aVisited = true;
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

    // ---- joined from ActionStateMachine.5.java ----
    public static PetScreen engine;
    public int aZone;
    public int aState;
    public int aScore;
    public int heading;
    public int bonusLevel;

    public final void tick() {
        // Drop the held object reference once the object's 0x2 state bit is cleared, so no later
        // step indexes an object that is no longer in that state.
        if (this.bOutput != -1 && (BitmapFont.cellGrid[this.bPosition][this.bOutput].flags & 2) == 0) {
            this.bOutput = -1;
        }
        if (!this.aBool) {
            // aBool latches: once lastTickTime has passed 300000 it stays true and is not tested
            // again.
            this.aBool = BitmapFont.lastTickTime > 300000L;
        }
        // decay the stats by the time passed since the last update
        if (this.bOffset <= PetScreen.gameClock) {
            // Decay runs at most once per 30000 clock units. Between runs the stats stay as they
            // are.
            this.bOffset = PetScreen.gameClock + 30000L;
            // delta counts whole 90-unit periods since bKey. bKey only moves when at least one
            // period has passed, so short gaps keep building up until they reach a full period.
            final long delta = (PetScreen.gameClock - this.bKey) / 90L;
            if (delta > 0L) {
                this.bKey = PetScreen.gameClock;
                // Decay rates are 16.16 fixed point per period. For example, delta 400 with a rate
                // of 65536 subtracts 400, and with a rate of 32768 it subtracts 200.
                this.bState -= (int)(delta * this.bDepth >> 16);
                this.bPhase -= (int)(delta * this.bEnd >> 16);
                this.bTick -= (int)(delta * this.bFlags >> 16);
                this.bCount -= (int)(delta * this.bHeight >> 16);
                this.bTicks -= (int)(delta * this.bGroup >> 16);
                // The subtractions can push stats below their limits, so they are clamped straight
                // away.
                this.clampLimits();
            }
        }
        this.update();
        actions:
        switch (this.aValue) {
            case 0: {
                if (this.step() == 1) {
                    this.dispatchAction(this.aPrev);
                    break;
                }
                break;
            }
            case 1: {
                short targetX = 0;
                short targetY = 0;
                final boolean finished = this.step() == 1;
                // The approach logic runs only when no pending target is set. Otherwise the pet
                // just moves until updateMotion reports arrival.
                if (this.aGap == -1) {
                    if (this.aOffsetBase == 12) {
                        if (this.bOutput != -1) {
                            targetX = BitmapFont.cellGrid[this.bPosition][this.bOutput].posX;
                            targetY = BitmapFont.cellGrid[this.bPosition][this.bOutput].posZ;
                            this.setTargetPoint(targetX, targetY);
                            if (BitmapFont.cellGrid[this.bPosition][this.bOutput].behavior == 55 && finished) {
                                if (this.aRank == 20 && PetScreen.random(10) < 3) {
                                    this.setAnim(22);
                                    this.groupIndex = 20;
                                }
                            }
                            else if (finished && this.aRank == 20 && PetScreen.random(10) < 6) {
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
                                this.groupIndex = 20;
                            }
                        }
                        // When bOutput is -1, targetX and targetY stay 0, so this proximity test
                        // is against the origin.
                        if (this.isWithin(targetX, targetY, 10)) {
                            this.dispatchAction(this.aPrev);
                            break;
                        }
                    }
                    if (this.aOffsetBase == 13) {
                        if (this.bOutput != -1) {
                            final short anchor1 = BitmapFont.cellGrid[this.bPosition][this.bOutput].approachX;
                            final short anchor2 = BitmapFont.cellGrid[this.bPosition][this.bOutput].approachZ;
                            this.setTargetPoint(anchor1, anchor2);
                            if (!this.isWithin(anchor1, anchor2, 10)) {
                                if (this.updateMotion(true)) {
                                    this.flags &= ~0x40;
                                }
                                break;
                            }
                            this.dispatchAction(this.aPrev);
                            break;
                        }
                        // For offset base 13, a missing object sends the pet back to action 1
                        // instead of moving.
                        this.dispatchAction(1);
                        break;
                    }
                }
                // Free movement: the previous action resumes once motion finishes.
                if (this.updateMotion(true)) {
                    this.dispatchAction(this.aPrev);
                }
                break;
            }
            case 5: {
                // Pending flags abort the interaction. The object gets a keyframe and the pet
                // returns to action 1.
                if (this.hasPendingFlags()) {
                    this.applyObjectState(this.bOutput, this.bPosition);
                    this.dispatchAction(1);
                    break;
                }
                // finished is true once the current animation step reports completion. The
                // offset-base blocks below run every frame, and the age handling further down
                // waits for it.
                final boolean finished = this.step() == 1;
                switch (this.aOffsetBase) {
                    case 20: {
                        if (this.bOutput == -1) {
                            break;
                        }
                        if (this.aHasNext && (BitmapFont.cellGrid[this.bPosition][this.bOutput].kind == 4 || BitmapFont.cellGrid[this.bPosition][this.bOutput].kind == 0 && RhythmScene.rewardFlagA)) {
                            ((GameScreen) engine).startPlayer(8, 1);
                            break;
                        }
                        break;
                    }
                    case 36: {
                        // Turn the heading gradually toward aQueue instead of snapping to it.
                        this.heading = interpolateAngle(this.aQueue, this.heading);
                        break;
                    }
                    case 34: {
                        if (this.bOutput != -1) {
                            // Clear bit 0x4 and set bit 0x8 while the object is being carried.
                            // Case 34 below reverses this when the object is let go.
                            BitmapFont.cellGrid[this.bPosition][this.bOutput].flags &= 0xFFFFFFFB;
                            BitmapFont.cellGrid[this.bPosition][this.bOutput].flags |= 0x8;
                            // The carry offset comes from the frame table column 13, rows
                            // baseIndex+3 and baseIndex+4.
                            BitmapFont.cellGrid[this.bPosition][this.bOutput].drawX = (short) PetScreen.frameTable[this.baseIndex + 3][13];
                            BitmapFont.cellGrid[this.bPosition][this.bOutput].drawY = (short) PetScreen.frameTable[this.baseIndex + 4][13];
                            // wobble runs from 0 to 15 and steps every 64 elapsedMs units. For
                            // example, elapsedMs 1000 gives 1000 >> 6 = 15.
                            final int wobble = (int)(PetScreen.elapsedMs >> 6) & 0xF;
                            switch (BitmapFont.cellGrid[this.bPosition][this.bOutput].kind) {
                                case 20: {
                                    BitmapFont.cellGrid[this.bPosition][this.bOutput].drawX += wobble >> 1;
                                    BitmapFont.cellGrid[this.bPosition][this.bOutput].drawY += wobble;
                                    break;
                                }
                                case 23:
                                case 24:
                                case 22: {
                                    // These kinds are pinned to the screen centre instead of the
                                    // pet.
                                    BitmapFont.cellGrid[this.bPosition][this.bOutput].drawX = (short)(PetScreen.screenWidth >> 1);
                                    BitmapFont.cellGrid[this.bPosition][this.bOutput].drawY = (short)(PetScreen.screenHeight >> 1);
                                    // Flip the 0x20 bit every 500 elapsedMs units so the object
                                    // blinks.
                                    if (PetScreen.elapsedMs - this.bStamp > 500L) {
                                        if ((BitmapFont.cellGrid[this.bPosition][this.bOutput].flags & 0x20) != 0x0) {
                                            BitmapFont.cellGrid[this.bPosition][this.bOutput].flags &= 0xFFFFFFDF;
                                        }
                                        else {
                                            BitmapFont.cellGrid[this.bPosition][this.bOutput].flags |= 0x20;
                                        }
                                        this.bStamp = PetScreen.elapsedMs;
                                        break;
                                    }
                                    break;
                                }
                                default: {
                                    // Shifts cellX by 15 down to 0 as wobble rises.
                                    BitmapFont.cellGrid[this.bPosition][this.bOutput].drawX += 15 - wobble;
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 24: {
                        if (this.bOutput != -1) {
                            BitmapFont.cellGrid[this.bPosition][this.bOutput].flags |= 0x10;
                        }
                        this.heading = interpolateAngle(this.aQueue, this.heading);
                        break;
                    }
                    case 40: {
                        if (this.hitFlag == 7) {
                            BitmapFont.useItem(this.bOutput, this.bPosition);
                        }
                        if (finished) {
                            this.dispatchAction(4);
                            this.addDelta(65, true);
                        }
                        // Leave the whole action here so the age-based handling below never runs
                        // for this offset base.
                        break actions;
                    }
                    case 41: {
                        if (finished) {
                            // A reward is given only when the pet is on its own layer, and then
                            // only by a 1-in-8 chance or when one of the four item flags forces
                            // it.
                            if (this.aHasNext && (PetScreen.random(8) == 0 || this.isFrozen || this.hasMap || this.hasRing || this.hasBell || this.hasCoin)) {
                                final char[][] strs = { PetScreen.dogName, null };
                                final int[] array = { 2, 1, 54, 58 };
                                // The pick is random unless a flag forces it. Priority is map,
                                // then ring, then bell, then coin.
                                int reward = array[PetScreen.random(array.length)];
                                if (this.hasMap) {
                                    reward = array[0];
                                }
                                else if (this.hasRing) {
                                    reward = array[1];
                                }
                                else if (this.hasBell) {
                                    reward = array[2];
                                }
                                else if (this.hasCoin) {
                                    reward = array[3];
                                }
                                boolean granted = false;
                                switch (reward) {
                                    case 2: {
                                        // Items 2, 1 and 54 are granted only when none is already
                                        // held. If one is held, nothing is shown.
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
                                    case 58: {
                                        granted = true;
                                        // Choice 58 always succeeds and adds 50 energy instead of
                                        // an item.
                                        PetScreen.energy += 50;
                                        strs[1] = PetScreen.getString(184);
                                        break;
                                    }
                                }
                                if (granted) {
                                    RhythmScene.pushQueue(182, strs, "/pi.png");
                                    ((GameScreen) engine).startPlayer(5, 1);
                                }
                                // The forcing flags are cleared whether or not anything was
                                // granted.
                                this.hasCoin = false;
                                this.hasBell = false;
                                this.hasRing = false;
                                this.hasMap = false;
                            }
                            // aBits is set 60000 elapsedMs units ahead and is refreshed every time
                            // this step finishes.
                            this.aBits = PetScreen.elapsedMs + 60000L;
                            this.addDelta(65, true);
                            this.dispatchAction(4);
                        }
                        break actions;
                    }
                }
                // Wait for the animation to finish while the object still exists. A vanished
                // object is handled at once.
                if (!finished && this.bOutput != -1) {
                    break;
                }
                // The default of 100 lies outside the 0–20 window, so with no object every branch
                // takes its "stale" path.
                long ageSeconds = 100L;
                if (this.bOutput != -1) {
                    // Age in whole seconds since placement. The 0–20 checks below treat a negative
                    // age, from a future deadline, as stale.
                    ageSeconds = (PetScreen.elapsedMs - BitmapFont.cellGrid[this.bPosition][this.bOutput].deadline) / 1000L;
                }
                switch (this.aOffsetBase) {
                    case 16:
                    case 17:
                    case 18:
                    case 38: {
                        // A fresh object is attached to the pet at its current heading. The pet
                        // then goes to action 12, and bCode records which kind was picked up.
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            BitmapFont.triggerSprite(this.bOutput, this.bPosition, this.heading);
                            this.bCode = 16;
                            this.dispatchAction(12);
                            break;
                        }
                        this.applyObjectState(this.bOutput, this.bPosition);
                        this.dispatchAction(2);
                        break;
                    }
                    case 19: {
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            BitmapFont.triggerSprite(this.bOutput, this.bPosition, this.heading);
                            this.bCode = 19;
                            this.dispatchAction(12);
                            break;
                        }
                        this.applyObjectState(this.bOutput, this.bPosition);
                        this.dispatchAction(2);
                        break;
                    }
                    case 20: {
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            if (this.aRank == 31 && PetScreen.random(10) < 5) {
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
                                this.groupIndex = 31;
                            }
                            else {
                                this.setAnim(31);
                            }
                            break;
                        }
                        this.applyObjectState(this.bOutput, this.bPosition);
                        // A stale object is keyframed, released, and the pet goes to action 4.
                        BitmapFont.useItem(this.bOutput, this.bPosition);
                        this.dispatchAction(4);
                        break;
                    }
                    case 24: {
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            this.setAnim(38);
                            break;
                        }
                        this.applyObjectState(this.bOutput, this.bPosition);
                        if (this.bOutput != -1) {
                            BitmapFont.cellGrid[this.bPosition][this.bOutput].flags &= 0xFFFFFFEF;
                        }
                        this.dispatchAction(4);
                        break;
                    }
                    case 34: {
                        // Once the object is older than 20 s, it is consumed. It is fed to addAlt,
                        // its carry bit 0x8 is cleared and 0x4 is restored, and then it is
                        // released.
                        if ((ageSeconds < 0L || ageSeconds > 20L) && this.bOutput != -1) {
                            final byte itemId = BitmapFont.cellGrid[this.bPosition][this.bOutput].behavior;
                            this.addAlt(itemId, false);
                            BitmapFont.cellGrid[this.bPosition][this.bOutput].flags &= 0xFFFFFFF7;
                            BitmapFont.cellGrid[this.bPosition][this.bOutput].flags |= 0x4;
                            BitmapFont.useItem(this.bOutput, this.bPosition);
                            this.dispatchAction(4);
                            // Some item ids play a follow-up animation. Ids 67–69 also set
                            // active2.
                            if (itemId == 46) {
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
                        // Within the window, keep playing the hold animation. With no object,
                        // return to the previous action.
                        if (this.bOutput != -1) {
                            this.setAnim(39);
                            break;
                        }
                        this.dispatchAction(this.aPrev);
                        break;
                    }
                    case 36: {
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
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
                        this.applyObjectState(this.bOutput, this.bPosition);
                        this.dispatchAction(4);
                        break;
                    }
                    default: {
                        this.dispatchAction(this.aPrev);
                        break;
                    }
                }
                break;
            }
            case 3: {
                this.heading = interpolateAngle(this.aQueue, this.heading);
                if (this.hasPendingFlags()) {
                    this.dispatchAction(1);
                    break;
                }
                switch (this.step()) {
                    case 1: {
                        this.dispatchAction(this.aPrev);
                        break;
                    }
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
            case 2: {
                if (this.step() == 1) {
                    if (this.aEnd != 5) {
                        int usedItem = -1;
                        if (this.aOffsetBase == 14) {
                            usedItem = BitmapFont.findIndex(27, 0);
                            switch (this.bNode) {
                                case -15: {
                                    this.bonusLevel = 6;
                                    ((GameScreen) engine).startPlayer(5, 1);
                                    break;
                                }
                                case -16: {
                                    this.scaleFixed = 49152;
                                    ((GameScreen) engine).startPlayer(5, 1);
                                    break;
                                }
                                case -17: {
                                    this.scaleFixed = 81920;
                                    ((GameScreen) engine).startPlayer(5, 1);
                                    break;
                                }
                                default: {
                                    final int bNode = this.bNode;
                                    // The thresholds work on 32767 - bState. wasAbove means bState
                                    // < 21954, inBand means 16384 <= bState < 21954, and isBelow
                                    // means bState > 21954. A value of exactly 21954 counts as
                                    // neither.
                                    final boolean wasAbove = 32767 - this.bState > 10813;
                                    final boolean inBand = wasAbove && 32767 - this.bState <= 16383;
                                    // The nonnegative bNode values index the sine and cosine
                                    // tables to get the bState and bTick gains. Codes -15 to -17
                                    // are handled above instead.
                                    this.bState += sineLookup(bNode);
                                    this.bTick += cosineLookup(bNode);
                                    this.clampLimits();
                                    final boolean isBelow = 32767 - this.bState < 10813;
                                    // aStart is set 30000 ahead of RhythmScene.nowMillis() after
                                    // each such use.
                                    this.aStart = RhythmScene.nowMillis() + 30000L;
                                    // Damage builds up only when bState crosses upward from the
                                    // band. The timed mode starts on any crossing from below the
                                    // threshold.
                                    if (inBand & isBelow) {
                                        this.accumulateDamage();
                                    }
                                    if (wasAbove & isBelow) {
                                        this.setTimedMode(14);
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                        if (this.aOffsetBase == 15) {
                            usedItem = BitmapFont.findIndex(28, 0);
                            this.addTimed(this.bMark);
                        }
                        if (usedItem != -1) {
                            // The matching inventory item is used up only if one was found.
                            BitmapFont.disableSprite(0, usedItem);
                        }
                        // On the pet's own layer the object is placed 32 px right of it. Layer 5
                        // places it 32 px left and calls addTimed(-1) instead.
                        this.startMove(this.bRun = (this.lastLevel >> 8) + 32, this.bSize = this.nodeCount >> 8, this.aEnd, -1, 37, 90);
                        break;
                    }
                    this.startMove(this.bRun = (this.lastLevel >> 8) - 32, this.bSize = this.nodeCount >> 8, this.aEnd, -1, 37, 90);
                    this.addTimed(-1);
                    break;
                }
                break;
            }
            case 6: {
                if (this.step() == 1) {
                    switch (this.aOffsetBase) {
                        case 22: {
                            this.aSwapped = false;
                            this.aStep = 0L;
                            break;
                        }
                        case 21: {
                            if (this.aSorted) {
                                this.aSorted = false;
                                this.aStart = 0L;
                                int inBowl = 0;
                                if (this.aVisited) {
                                    // Squared distance to the bowl at (140,210) within 16 px,
                                    // since 16² = 256. For example, a pet at (150,220) gives 100 +
                                    // 100 = 200, which counts as inside.
                                    inBowl = ((((this.lastLevel >> 8) - 140) * ((this.lastLevel >> 8) - 140) + ((this.nodeCount >> 8) - 210) * ((this.nodeCount >> 8) - 210) <= 256) ? 1 : 0);
                                }
                                int dropX;
                                int dropY;
                                if (inBowl != 0) {
                                    dropX = 140;
                                    dropY = 210;
                                    this.advanceTutorial(true);
                                }
                                else {
                                    // Otherwise drop 36 px ahead along the heading. sin and cos
                                    // are 16.16, hence the >> 16. The result is clamped to x
                                    // 80–192 and y 64–200.
                                    dropX = (this.lastLevel >> 8) - ((36 * PetScreen.sin(this.heading) >> 16));
                                    dropY = (this.nodeCount >> 8) + ((36 * PetScreen.cos(this.heading) >> 16));
                                    dropX = PetScreen.clamp(dropX, 80, 192);
                                    dropY = PetScreen.clamp(dropY, 64, 200);
                                    this.advanceTutorial(false);
                                }
                                BitmapFont.addSortedEntity(this.aEnd, 49, dropX, 0, dropY, 7, PetScreen.elapsedMs);
                                // The notice is queued only once, while noticeArmed is still
                                // false.
                                if (this.lastLevel2 == 1 && !RhythmScene.noticeArmed) {
                                    RhythmScene.pushQueue(129, null, "/pi.png");
                                    RhythmScene.noticeArmed = true;
                                }
                                break;
                            }
                            break;
                        }
                    }
                    this.setAnim(16);
                    this.dispatchAction(2);
                    break;
                }
                break;
            }
            case 7: {
                int anim = 34;
                if (PetScreen.random(2) != 0) {
                    anim = 161;
                }
                this.heading = interpolateAngle(this.aQueue, this.heading);
                switch (this.aRank) {
                    case 32:
                    case 33: {
                        // Flag bits 0x200 or 0x400 cut ranks 32 and 33 short: the pet plays the
                        // exit animation and both highlights are switched off.
                        if ((this.flags & 0x200) != 0x0 || (this.flags & 0x400) != 0x0) {
                            this.bCode = 1;
                            this.setAnim(anim);
                            this.setBoneFlag(5, false);
                            this.setBoneFlag(6, false);
                            break actions;
                        }
                        break;
                    }
                }
                if (this.step() == 1) {
                    switch (this.aRank) {
                        case 32: {
                            this.setAnim(33);
                            this.setBoneFlag(5, true);
                            this.setBoneFlag(6, true);
                            break;
                        }
                        case 33: {
                            // Leaving rank 33 is considered only before aBool latches, and only
                            // once 30000 units have passed since bChecksum.
                            if (!this.aBool && RhythmScene.nowMillis() - this.bChecksum > 30000L) {
                                final int nextAction = this.chooseNextAction();
                                // Code 8 and the result 1 mean the current state is kept.
                                if (this.bCode != 8 && nextAction != 1) {
                                    this.bCode = nextAction;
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
                            this.dispatchAction(this.bCode);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 8: {
                switch (this.step()) {
                    case 1: {
                        // Rank 28 chains into a further animation. Any other rank sets up a target
                        // at (aRun, aSize) and moves to action 4.
                        if (this.aRank == 28) {
                            this.addAlt(66, true);
                            this.setAnim(29);
                            break;
                        }
                        this.bRun = this.aRun;
                        this.bSize = this.aSize;
                        this.bTotal = 7;
                        this.bValue = this.aLevel;
                        this.bBase = 11;
                        this.bCode = 3;
                        this.aNext = 29;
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
                // The orbit angle advances 92 units per 1000 ms of frame time and wraps at 256.
                // One lap takes about 2.8 s, on a 40 px circle around (128,128).
                this.aTotal += (int)(92L * (PetScreen.elapsedMs - PetScreen.lastClock) / 1000L);
                this.aTotal &= 0xFF;
                this.setTargetPoint(128 + (40 * PetScreen.sin(this.aTotal) >> 16), 128 + (40 * PetScreen.cos(this.aTotal) >> 16));
                this.updateMotion(false);
                // Leave the orbit only when the step has finished and more than 20 ms have passed
                // since aTimestamp.
                if (this.step() == 1 && RhythmScene.nowMillis() - this.aTimestamp > 20L) {
                    this.addDelta(62, false);
                    this.dispatchAction(2);
                    break;
                }
                break;
            }
            case 10: {
                // Keep the pet on layer aLevel during this action.
                this.aEnd = this.aLevel;
                this.aFirst = this.aEnd;
                this.aInit = this.lastLevel2;
                final boolean finished = this.step() == 1;
                if (finished) {
                    switch (this.aOffsetBase) {
                        case 25: {
                            this.setAnim(36);
                            // Offset base 25 moves on to 26 after its animation, so this branch
                            // runs only once.
                            this.aOffsetBase = 26;
                            break;
                        }
                        case 27: {
                            if (this.aSorted && this.aVisited) {
                                this.finishSkill(21, 4);
                                break;
                            }
                            this.setMode(2, 1, 17);
                            break;
                        }
                    }
                }
                int targetX = this.aRun;
                int targetY = this.aSize;
                if (this.aSorted && this.aVisited && this.aEnd == 0) {
                    targetX = 140;
                    targetY = 210;
                }
                final int dx = targetX - (this.lastLevel >> 8);
                final int dy = targetY - (this.nodeCount >> 8);
                // Near the target the pet snaps exactly onto it. Farther away it closes 1/16 of
                // the gap per frame. For example, dx 64 gives 64 >> 4 = 4 px, stored as 4 << 8.
                if (PetScreen.abs(dx) < 16) {
                    this.lastLevel = targetX << 8;
                }
                else {
                    this.lastLevel += dx >> 4 << 8;
                }
                if (PetScreen.abs(dy) < 16) {
                    this.nodeCount = targetY << 8;
                }
                else {
                    this.nodeCount += dy >> 4 << 8;
                }
                break;
            }
            case 11: {
                if (this.step() == 1) {
                    // While BitmapFont.busy is set, only the matching animation replays and
                    // nothing is queued.
                    if (BitmapFont.busy) {
                        switch (this.aOffsetBase) {
                            case 30: {
                                switch (this.aRank) {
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
                    if (this.aOffsetBase == 30) {
                        switch (this.aRank) {
                            case 27:
                            case 40: {
                                this.setAnim(151);
                                break actions;
                            }
                        }
                    }
                    // Each offset base queues its own pending index before the pet returns to
                    // action 2.
                    if (this.aOffsetBase == 30) {
                        this.addPending(2);
                    }
                    if (this.aOffsetBase == 29) {
                        this.addPending(1);
                    }
                    if (this.aOffsetBase == 28) {
                        this.addPending(0);
                    }
                    this.dispatchAction(2);
                    break;
                }
                break;
            }
            case 102: {
                if (this.step() == 1) {
                    this.dispatchAction(1);
                }
                break;
            }
            default: {
                this.dispatchAction(0);
                break;
            }
            case 101: {
                this.step();
                break;
            }
            case 99: {
                if (this.step() == 1 || 0 != 0) {
                    // This picks one of four idle animations at random. The action itself does not
                    // change.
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
                this.heading = interpolateAngle(this.aQueue, this.heading);
                if (this.step() == 1) {
                    // The move to the next play state happens only after the animation step
                    // finishes.
                    PetScreen.playState.chooseMarker();
                    break;
                }
                break;
            }
        }
        // positions are kept in 8.8 fixed point
        BitmapFont.tickMonsters(this.lastLevel >> 8, this.nodeCount >> 8, this.aEnd);
        if (this.aChanged) {
            this.mode = BitmapFont.computeScreenX(this.lastLevel >> 8, this.nodeCount >> 8);
            this.pointer = BitmapFont.projectHeight(this.lastLevel >> 8, this.altitude, this.nodeCount >> 8);
            // Both factors are 16.16, so the product is shifted back by 16. For example, 65536 ×
            // 49152 >> 16 = 49152, which is 0.75.
            this.aGroup = BitmapFont.projectDepth((int)(this.baseScale * (long)this.scaleFixed >> 16), this.nodeCount >> 8);
            // The draw scale is kept between 20480 and 65536, that is 0.3125 to 1.0 in 16.16.
            this.aGroup = PetScreen.clamp(this.aGroup, 20480, 65536);
            this.drawAngle = this.heading;
        }
        else {
            this.mode = this.lastLevel >> 8;
            this.pointer = this.nodeCount >> 8;
            this.drawAngle = this.heading;
        }
        // The pet is drawn only when it is on the shown layer aLevel, or when aDone forces it.
        this.aHasNext = (this.aLevel == this.aEnd);
        BitmapFont.updateObjects();
        if (this.aHasNext || this.aDone) {
            this.updateSkeleton(this.mode, this.pointer, this.nodeCount, this.drawAngle, this.current, this.aGroup);
        }
    }

    // ---- joined from ActionStateMachine.6.java ----
    public int[] sTable;
    public int[] lanes;
    public int[] eastTargets;
    public int[] columnBuffer;
    public int rowSpan;
    public int pickedAnim;
    public int pickedAction;

    /**
     * 动作具体的执行逻辑.
     */
    public final void dispatchAction(int c) {
        // When bit 0x400 is set the normal choice is skipped: the action is drawn from
        // startScript(17 or 18), chosen by whether the 0x700 field of bQueue equals 512, and the
        // bit is then cleared so this path runs once per setting.
        if ((this.flags & 0x400) == 0) {
            // 异常/特殊导向判定 (是否应该插入某种状态)
            int c2;
            if ((this.flags & 0x300) != 0) {
                switch (this.aOffsetBase) {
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
                        // Whole seconds since jumpOffset; a negative result (jumpOffset ahead of
                        // PetScreen.elapsedMs) fails the 0..30 test just like a gap over 30 seconds,
                        // e.g. 31500 ms elapsed gives 31 and falls through.
                        long svar1 = (PetScreen.elapsedMs
                                - this.jumpOffset) / 1000;
                        if ((svar1 >= 0L) && (svar1 <= 30L)) {
                            // Bit 0x200 selects index as the target value and also sets 0x40,
                            // which chooseNextAction clears on entry; otherwise aEnd is the
                            // target.
                            if ((this.flags & 0x200) != 0) {
                                this.bValue =
                                        this.index;
                                this.flags |= 0x40;
                            } else {
                                this.bValue = this.aEnd;
                            }
                            // -769 is ~0x300, clearing both bits tested above, so this resumption
                            // happens once; the aRun/aSize pair is copied into bRun/bSize for the
                            // later launch.
                            this.flags &= -769;
                            this.bRun = this.aRun;
                            this.bSize = this.aSize;
                            c2 = 1;
                            break;
                        }
                        // -833 is ~0x340, clearing 0x40 along with 0x300, so a stale resumption
                        // also drops the 0x40 mark.
                        this.flags &= -833; // 超过 30 秒，清除标志
                        c2 = 0;
                        break;
                    }
                    default:
                        c2 = 0;
                        break;
                }
            } else {
                c2 = 0;
            }
            // c2 is 1 only when a resumption within 30 seconds was taken; in that case the normal
            // choice is replaced by action 4 with bBase 11 and bCode 3 stored for the next pass.
            if (c2 == 0) {
                if (c == 1) {
                    switch (this.aOffsetBase) {
                        case 4:
                        case 6:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 37:
                        case 42: {
                            if (this.bCode == 0) {
                                // With no stored code, about 7 in 10 draws give 10 and the rest
                                // 11, assuming random(n) returns a value in 0..n-1 as its
                                // other uses here suggest.
                                c = (PetScreen.random(10) >= 3)
                                        ? 10
                                        : 11;
                            } else {
                                c = this.bBase;
                            }
                            boolean needsScript;
                            switch (c) {
                                case 2:
                                case 3:
                                case 32:
                                case 90:
                                    needsScript = true;
                                    break;
                                default:
                                    needsScript = false;
                            }
                            // Only actions 2, 3, 32 and 90 may be replaced by the running script's
                            // next step; other stored actions are kept as they are.
                            if (needsScript && isScriptRunning()) {
                                c = stepScript();
                            }
                            break;
                        }
                        // scanEvents returning 1 means nothing was found, and only then does the
                        // weighted chooser run.
                        default: // 非脚本状态下，触发 AI 事件扫描
                            if (!isScriptRunning()) {
                                c = scanEvents();
                                if (c == 1) {
                                    c = chooseNextAction();
                                }
                                break;
                            }
                            c = stepScript();
                            break;
                    }
                } else if (c == 90) {
                    if (isScriptRunning()) {
                        c = stepScript();
                    } else {
                        c = 1;
                    }
                }
            } else {
                this.bBase = 11;
                this.bCode = 3;
                c = 4;
            }
        } else {
            if ((this.bQueue & 0x700) == 512) {
                c = this.startScript(18);
            } else {
                c = this.startScript(17);
            }
            this.flags &= ~0x400;
        }
        // Actions are carried out only while play is stopped, except action 11 which runs during
        // play too; aValue 103 blocks all of them.
        if ((!PetScreen.playState.isPlaying() || c == 11) && this.aValue != 103) {
            // 执行核心动作逻辑
            switch (c) {
                case 2:
                case 3:
                case 32:
                    // Modes 2, 3 and 32 take aNext as their target, which chooseNextAction fills
                    // before returning these codes.
                    this.setMode(c, 1, this.aNext);
                    return;
                case 4:
                case 6:
                    this.setAnim(0);
                    this.setGrid(c, 1);
                    this.setStatus(0);
                    break;
                case 8:
                    BitmapFont.stopSprite(this.bOutput, this.bPosition);
                    this.setAnim(32);
                    // bChecksum records when action 8 started, on the same clock as
                    // RhythmScene.nowMillis used for cooldowns.
                    this.bChecksum = RhythmScene.nowMillis();
                    this.aQueue = 149;
                    this.setGrid(c, 8);
                    this.setStatus(7);
                    return;
                case 10:
                case 11:
                case 12:
                case 13:
                case 37:
                case 42: {
                    int fromRow;
                    if (this.bCode == 0) {
                        // The random pick draws from the first 7 entries of levelNumbers when aEnd
                        // is 0, otherwise from the first 10.
                        int sRand = (this.aEnd == 0)
                                ? 7
                                : 10;
                        // 随机选取坐标，直到该位置可用且 bSize 非负
                        do {
                            int randTgt = PetScreen.random(sRand);
                            this.bRun = levelNumbers[randTgt][0];
                            this.bSize = levelNumbers[randTgt][1];
                        }
                        while (this.isWithin(this.bRun, this.bSize, 32)
                                || this.bSize < 0);

                        fromRow = 3;
                        this.bValue = this.aEnd;
                    } else {
                        fromRow = this.bCode;
                        // A stored bCode is used once as the starting row and then reset to 0, so
                        // the next pass draws a fresh position.
                        this.bCode = 0;
                    }
                    this.startMove(this.bRun, this.bSize,
                            this.bValue,
                            this.bTotal, c, fromRow);
                    // bTotal is reset to -1 after each launch, so a value is only passed on once.
                    this.bTotal = -1;
                    return;
                }
                case 16:
                case 17:
                case 18:
                case 19:
                case 38:
                    this.applyAction(c, 1);
                    return;
                case 20:
                case 24:
                case 34:
                case 36:
                case 39:
                    this.applyAction(c, 4);
                    return;
                case 21:
                case 22:
                    this.finishSkill(c, 4);
                    return;
                case 23: {
                    int ry = BitmapFont.findIndex(34, 3);
                    // ry is -1 when no entry 34 exists in row 3; the tiles lookup is skipped then,
                    // so only a found entry with tile flag 2 counts.
                    boolean isReviving = (ry != -1)
                            && ((BitmapFont.cellGrid[3][ry].flags & 2) != 0);
                    if (isReviving) {
                        switch (c) {
                            case 23:
                                this.setAnim(28);
                                break;
                            default:
                                break;
                        }
                        this.setGrid(c, 4);
                        this.setStatus(8);
                        return;
                    }
                    // Without that flag, action 23 falls back to mode 2 with target 17.
                    this.setMode(2, 1, 17);
                    return;
                }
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
        // -65 is ~0x40, dropping the mark set by a resumption in dispatchAction.
        this.flags &= -65;
        if (!this.aSorted) {
            for (int i = 0; i < this.bMode; i++) {
                int idx = this.bWeights[i];
                byte kind = this.bBytes[idx];
                // kind indexes cooldownMsByKind directly, so every byte in bBytes must be a valid
                // index; a kind whose cooldown has not elapsed is skipped without resetting its
                // timer.
                int cd = cooldownMsByKind[kind];
                long dt = RhythmScene.nowMillis()
                        - this.bWords[idx];
                if (cd <= (int) dt) {
                    // The timer is restarted as soon as the cooldown elapses, even if the distance
                    // test below starts nothing.
                    this.bWords[idx] = RhythmScene.nowMillis();
                    // distVar grows as angleArray falls; bands are over 21626, 16384..21626, and
                    // 10814..16383, while 10813 or less starts no script. For example angleArray
                    // 10000 gives 22767, the top band.
                    int distVar = 32767 - this.angleArray[idx];
                    switch (kind) {
                        case 2:
                            if (this.aInit == 0) {
                                if (distVar <= 21626) {
                                    if (distVar <= 16383) {
                                        if (distVar > 10813) {
                                            return this.startScript(3);
                                        }
                                    } else {
                                        this.setTimedMode(12);
                                        return this.startScript(4);
                                    }
                                } else {
                                    this.setTimedMode(13);
                                    return this.startScript(5);
                                }
                            }
                            break;
                        case 1:
                            if (this.aInit == 0) {
                                if (distVar <= 21626) {
                                    if (distVar <= 16383) {
                                        if (distVar > 10813) {
                                            return this.startScript(0);
                                        }
                                    } else {
                                        this.setTimedMode(15);
                                        return this.startScript(1);
                                    }
                                } else {
                                    this.setTimedMode(16);
                                    return this.startScript(2);
                                }
                            }
                            break;
                        case 5:
                            if (this.aInit == 0) {
                                if (distVar <= 21626) {
                                    if (distVar <= 16383) {
                                        if (distVar > 10813) {
                                            return this.startScript(8);
                                        }
                                    } else {
                                        this.setTimedMode(21);
                                        return this.startScript(9);
                                    }
                                } else {
                                    this.setTimedMode(22);
                                    return this.startScript(10);
                                }
                            }
                            break;
                        case 4:
                            if (this.aInit == 0) {
                                if (distVar <= 21626) {
                                    if (distVar <= 16383) {
                                        if (distVar > 10813) {
                                            int row = this.aEnd;
                                            int cz = BitmapFont.countMatching(49,
                                                    row);
                                            // In the middle band kind 4 picks script 20 when row
                                            // aEnd holds entry 49, else 14; the upper band swaps
                                            // this to 21 or 15.
                                            if (cz <= 0) {
                                                return this.startScript(14);
                                            }
                                            return this.startScript(20);
                                        }
                                    } else {
                                        this.setTimedMode(24);
                                        int row = this.aEnd;
                                        int cz = BitmapFont.countMatching(49,
                                                row);
                                        if (cz > 0) {
                                            return this.startScript(21);
                                        }
                                        return this.startScript(15);
                                    }
                                } else {
                                    this.setTimedMode(25);
                                    return this.startScript(16);
                                }
                            }
                            break;
                        case 3:
                            if (this.aInit == 0) {
                                if (distVar <= 21626) {
                                    if (distVar <= 16383) {
                                        if (distVar > 10813) {
                                            return this.startScript(11);
                                        }
                                    } else {
                                        this.setTimedMode(18);
                                        return this.startScript(12);
                                    }
                                } else {
                                    this.setTimedMode(19);
                                    return this.startScript(13);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // Everything below runs only when no row is pending; otherwise script 24 is started.
            if (this.pickTarget() == -1) {
                if (this.aSwapped && (this.aMin == 1) && !BitmapFont.hasFlag(3, 34)) {
                    return this.startScript(26);
                }
                if ((this.aValue == 3) || (this.aValue == 7)) {
                    if (this.aBool) {
                        this.aBool = false;
                        this.aNext = 15;
                        return 8;
                    }
                    // Seconds since aWindow; once past a random limit of 10..19 seconds the choice
                    // is action 4.
                    long svr4 = (PetScreen.elapsedMs
                            - this.aWindow) / 1000;
                    int var11 = 10 + PetScreen.random(10);
                    // checksumValue works as a deadline: when it passes, the counter resets, the
                    // next deadline is set 60000 ms ahead, and script 23 starts.
                    if (this.checksumValue < RhythmScene.nowMillis()) {
                        this.lastLevel2 = 0;
                        this.checksumValue = RhythmScene.nowMillis() + 60000L;
                        return this.startScript(23);
                    }
                    if (svr4 > var11) {
                        return 4;
                    }
                    // lastLevel2 works as a small state: below 0 means a candidate was just picked
                    // and a follow-up move with a random target is due, 0 means pick a new
                    // candidate, above 0 counts idle animations still to play.
                    if (this.lastLevel2 < 0) {
                        switch (this.aOffsetBase) {
                            case 2:
                                this.aNext =
                                        this.lanes[PetScreen.random(this.lanes.length)];
                                // After a move 1..3 idle animations follow (1..2 for the default
                                // table) before the next weighted pick.
                                this.lastLevel2 = 1 + PetScreen.random(3);
                                return 2;
                            case 32:
                                this.aNext = this.eastTargets[PetScreen
                                        .random(this.eastTargets.length)];
                                this.lastLevel2 = 1 + PetScreen.random(3);
                                return 32;
                            default:
                                this.aNext = this.sTable[PetScreen.random(this.sTable.length)];
                                this.lastLevel2 = 1 + PetScreen.random(2);
                                return 3;
                        }
                    }
                    if (this.lastLevel2 <= 0) { // 等于 0 -> 按权重随机选择候选动作
                        // Set to -1 first so the next call performs the follow-up move even if no
                        // candidate is picked here.
                        this.lastLevel2 = -1;
                        // Candidate lists are rebuilt from empty on each pick; addBeam
                        // appends with a weight, an anim and an action code.
                        this.beamCount = 0;
                        switch (this.aOffsetBase) {
                            case 32:
                                this.addBeam(224, 60, 27, 32);
                                this.addBeam(80, 40, 25, 2);
                                this.addBeam(144, 40, 24, 2);
                                this.addBeam(160, 40, 26, 2);
                                this.addBeam(224, 40, 22, 3);
                                this.addBeam(144, 40, 43, 3);
                                this.addBeam(160, 40, 42, 3);
                                this.addBeam(144, 40, 160, 32);
                                this.addBeam(144, 40, 175, 32);
                                this.addBeam(144, 40, 176, 32);
                                break;
                            default:
                                if (this.aInit == 1) {
                                    this.addBeam(160, 100, 105, 31);
                                }
                                this.addBeam(112, 40, 2, 32);
                                this.addBeam(32, 40, 52, 3);
                                this.addBeam(96, 40, 25, 2);
                                this.addBeam(144, 40, 24, 2);
                                this.addBeam(160, 40, 26, 2);
                                this.addBeam(224, 40, 22, 3);
                                this.addBeam(144, 40, 43, 3);
                                this.addBeam(160, 40, 42, 3);
                                break;
                        }
                        // For the default list the weights sum to 528, or 688 with the aInit 1
                        // extra; a draw r falls on the first candidate whose running sum exceeds
                        // r, e.g. r 120 lands on the second entry whose sum is 152.
                        int randMax = 0;
                        for (int i = 0; i < this.beamCount; i++) {
                            randMax += this.actionWeights[i];
                        }
                        int ring = -1;
                        // With a zero total no draw is made and the method returns 1.
                        if (randMax > 0) {
                            int acc = 0;
                            int rand = PetScreen.random(randMax);
                            for (int i = 0; i < this.beamCount; i++) {
                                acc += this.actionWeights[i];
                                if (rand < acc) {
                                    this.pickedAnim = this.beamOffsets[i];
                                    this.pickedAction = this.beamSpeeds[i];
                                    ring = i;
                                    break;
                                }
                            }
                        }
                        if (ring != -1) {
                            this.aNext = this.pickedAnim;
                            return this.pickedAction;
                        }
                    } else { // 大于 0 -> 播放随机动画并递减计数
                        switch (this.aOffsetBase) {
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
                return 1;
            }
            return this.startScript(24);
        }
        // Reached only when aSorted is true: cooldowns and idle logic are skipped and script 22
        // always starts.
        this.setTimedMode(26);
        return this.startScript(22);
    }

    // ---- joined from ActionStateMachine.7.java ----
    public static final byte[] EMPTY_BYTES = { 1, 6, 7, -1, -1, -1, -1, -1, -121, -1,
                                               -1, -1, -1, -1, -1, -1 };

    public int[] outputBuffer;
    public int primaryCounter;
    public int secondaryCounter;
    public int rowCursor;
    public int abortCode;
    public int firstDecay;

    /**
     * Runs one step of the active script, indexed by bitCount at position inputIndex. A return of
     * 3 means the script is still waiting, 4 ends a step, 90 means an action was queued, and other
     * values are grid or skill codes.
     */
    public final int stepScript() {
        // A startTime of -1 means no wait is pending. While the clock is still short of startTime,
        // the step stalls with bCode 90 and inputIndex does not move.
        if(startTime != -1 && startTime > RhythmScene.nowMillis())
        {
            bCode = 90;
            return 3;
        }

        // Stepping past the end of the script puts the target back on the current aRun/aSize
        // position with no bTotal. It then clears bitCount, so isScriptRunning turns false.
        if(bitCount >= 0 && inputIndex >= SCRIPTS[bitCount].length)
        {
            
            bSize = aSize;
            bRun = aRun;
            bTotal = -1;
            bCode = 3;
            aPrev = 10;
            bitCount = -1;
            return 4;
        }

        // With bitCount at -1 there is no script, so the step returns 3 without touching SCRIPTS.
        if(bitCount >= 0)
        {
            // Flag bits in the script header may divert to another script
            int i = -1;
            int j;
            // The header bits are checked in order 1, 2, 4 and only when aInit is 0, so the first
            // matching bit wins. On every step, even mid-script, a matching bit switches to script
            // 6, 7 or 19.
            if ((j = SCRIPTS[bitCount][1]) != 0) {
                if ((j & 1) != 0 && aInit == 0 && BitmapFont.findSprite(27, 0) != null && BitmapFont.findSprite(27, 0).isEnabled())
                    i = 6;
                else if ((j & 2) != 0 && aInit == 0 && BitmapFont.findSprite(28, 0) != null && BitmapFont.findSprite(28, 0).isEnabled())
                    i = 7;
                else if ((j & 4) != 0 && aInit == 0 && BitmapFont.findActive(2) != -1)
                    i = 19;
            }

            if(i != -1)
                return startScript(i);
        } else
        {
            return 3;
        }
        // Steps of zero or below are commands, and the script's object id in slot [0] is their
        // operand. Positive steps are action codes that go to queueAction.
        int currentFrame = SCRIPTS[bitCount][inputIndex];
        int result = 3;
        if(currentFrame <= 0)
        {   
            int i1 = currentFrame;
            
            int j2 = SCRIPTS[bitCount][0];
            bCode = 90;
            // These command checks are separate ifs, not else-ifs, so a case can rewrite i1 for a
            // later check to see. -23 sets i1 to -13 on its default branch, and that only works
            // because the -13 check comes after it.
            if(i1 == -4) {
                result = 4;
                setBox(0, 140, 160, 85);
                aPrev = 10;
            }
            if(i1 == -3)
            {
                setBox(0, 90, 100, 199);
                result = 4;
                aPrev = 10;
            }
            if(i1 == -5)
            {
                setBox(2, 160, 145, 96);
                aPrev = 10;
                result = 4;
            }
            if(i1 == -1)
            {
                attachToObject(j2, -1, -1, -1);
                result = 4;
                aPrev = 10;
            }
            if(i1 == -29)
            {
                setBox(5, 200, 256, 96);
                aPrev = 11;
                result = 4;
            }
            if(i1 == -30)
            {
                result = 4;
                setBox(3, 64, 160, 110);
                aPrev = 11;
            }
            if(i1 == -16)
            {
                bTotal = 14;
                bRun = aRun;
                bSize = aSize;
                bCode = 3;
                bValue = aLevel;
                aPrev = 42;
                result = 4;
            }
            if(i1 == -6)
            {
                bTotal = 21;
                bRun = aRun;
                bSize = aSize;
                bCode = 3;
                bValue = aLevel;
                aPrev = 11;
                result = 4;
            }
            if(i1 == -10)
            {
                result = 4;
                bTotal = 0;
                bSize = aSize;
                bRun = 160;
                aPrev = 11;
                bValue = aLevel;
            }
            if(i1 == -7)
            {
                // -7 only has an effect when aEnd equals aLevel. Otherwise it cancels the script
                // by setting bitCount to -1 and abortCode to 1. result stays 3 and inputIndex
                // still moves on.
                if(aEnd == aLevel)
                {
                    setTimedMode(-1);
                    setAnim(17);
                    setStatus(103);
                   
                    aQueue = 248;
                    PetScreen.playState.setStage(bQueue);
                    
                } else
                {
                    bCode = 0;
                    bitCount = -1;
                    abortCode = 1;
                }
            }
            if(i1 == -14)
            {
                bSize = aSize + 20;
                bRun = aRun - 10;
                bTotal = -1;
                aPrev = 10;
                bValue = aLevel;
                result = 4;
            }
            if(i1 == -15)
            {
                bSize = aSize;
                bRun = aRun;
                bTotal = -1;
                aPrev = 11;
                bValue = aLevel;
                result = 4;
            }
            if(i1 == -11)
            {
                PetScreen.playState.showGameOver();
                currentFrame = BitmapFont.findFirstValue(36);
                if(currentFrame != -1) {
                    BitmapFont.setTarget(5, currentFrame, 3);
                }
            }
            if(i1 == -9)
            {
                bCode = 2;
                if(PetScreen.playState.iconIndex != -1)
                {
                    PetScreen.playState.awardScore();
                    result = queueAction(PetScreen.playState.iconIndex);
                } else
                {
                    result = queueAction(PetScreen.playState.count());
                    chooseNextAction();
                }
            }
            if(i1 == -12)
            {
                aPrev = 90;
                // The wait length from showMessage(-2) is added to the current time. The
                // top-of-method check then holds later steps until that moment.
                startTime = PetScreen.playState.showMessage(-2) + RhythmScene.nowMillis();
                result = queueAction(17);
            }
            if(i1 == -8)
            {
                // When a slot in group 2 is found and its animation loads, the slot and group are
                // kept in bOutput/bPosition, and finishSkill later passes them to
                // BitmapFont.stopSprite.
                currentFrame = BitmapFont.findActive(2);
                if(currentFrame != -1)
                {
                    byte i3 = BitmapFont.cellGrid[2][currentFrame].kind;
                    if(attachToObject(i3, 2, -1, -1))
                    {
                        bOutput = currentFrame;
                        bPosition = 2;
                        chooseNextAction();
                        result = mapCode(i3);
                    }
                }
            }
            if(i1 == -27)
            {
                aPrev = 11;
                j2 = pickTarget();
                if(j2 != -1)
                    result = j2;
            }
            if(i1 == -28)
            {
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
            if(i1 == -2)
            {
                // result starts at 0 and i2 at 101. If no object matches, or the id is not 27, 28
                // or 40, setGrid(0, 4) and setStatus(101) still run.
                result = 0;
                BitmapFont flavanone = BitmapFont.findSprite(j2, aEnd);
                int i2 = 101;
                if(flavanone != null)
                    switch(j2)
                    {
                    case 27: // '\033'
                        i2 = 2;
                        flavanone.applyTo(this);
                        if(bNode != 13)
                            setAnim(columnBuffer[PetScreen.random(columnBuffer.length)]);
                        else
                            setAnim(59);
                        result = 14;
                        break;

                    case 28: // '\034'
                    case 40: // '('
                        // Ids 28 and 40 share this branch, but only 28 attaches the object.
                        if(j2 == 28)
                            flavanone.applyTo(this);
                        setAnim(outputBuffer[PetScreen.random(outputBuffer.length)]);
                        i2 = 2;
                        result = 15;
                        break;
                    }
                setGrid(result, 4);
                setStatus(i2);
            }
            if(i1 == -18)
            {
                aPrev = 10;
                bCode = 3;
                result = 31;
                beginSkill(3);
            }
            if(i1 == -19)
            {
                result = 31;
                aPrev = 42;
                bCode = 3;
                beginSkill(3);
            }
            if(i1 == -23)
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
                    i1 = -13;
                    break;
                }
            }
            if(i1 == -24)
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
            if(i1 == -13)
            {
                result = 31;
                aPrev = 11;
                bCode = 3;
                beginSkill(3);
            }
            if(i1 == -21)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(25);
                else
                    result = queueAction(105);
            }
            if(i1 == -31)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(26);
                else
                    result = queueAction(186);
            }
            if(i1 == -32)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(107);
                else
                    result = queueAction(186);
            }
            if(i1 == -22)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(42);
                else
                    result = queueAction(105);
            }
            if(i1 == -17)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(42);
                else
                    result = queueAction(105);
            }
            if(i1 == -33)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(154);
                else
                    result = queueAction(106);
            }
            if(i1 == -34)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(38);
                else
                    result = queueAction(165);
            }
            if(i1 == -35)
            {
                if(PetScreen.random(2) != 0)
                    result = queueAction(105);
                else
                    result = queueAction(183);
            }
            if(i1 == -20)
            {
                bValue = aLevel;
                aPrev = 10;
                result = 4;
                BitmapFont drago = BitmapFont.findSprite(49, aEnd);
                bRun = aRun;
                bSize = aSize;
                if(drago != null)
                {
                    bRun = drago.posX + 20;
                    bSize = drago.posZ;
                    bTotal = 199;
                }
            }
            // -25 only acts while the tutorial count aWeight is under 5 or aMin is nonzero.
            // Otherwise it does nothing and just moves on.
            if(i1 == -25 && (aWeight < 5 || aMin != 0))
            {
                setTimedMode(-1);
                result = 21;
                finishSkill(21, 4);
            }
            if(i1 == -26)
            {
                finishSkill(22, 4);
                result = 22;
            }
            inputIndex++;
            return result;
        }
        // Positive steps queue an action; bit 0x200 makes the step wait until ready
        int i = currentFrame & 0xff;
        // If the object is not ready, the step returns 3 and inputIndex still advances, so a
        // waiting step is skipped rather than retried.
        if ((currentFrame & 0x200) != 0)
            if (!BitmapFont.ready)
            {
                result = 3;
                bCode = 90;
            } else
            {
                queueAction(i);
            }
        else
        {
            result = queueAction(i);
        }
        inputIndex = 1 + inputIndex;
        return result;
    }

    /**
     * Checks the slots in bWeights and starts the first script whose trigger matches. dist is
     * 32767 minus the slot angle and must be over 10813. If nothing matches, it returns 1.
     */
    public final int scanEvents() {
        for (int k = 0; k < bMode; k++) {
            int slot = bWeights[k];
            byte code = bBytes[slot];
            int dist = 32767 - angleArray[slot];
            switch (code) {
            case 1:
                if (aInit == 0 && dist > 10813) {
                    BitmapFont font = BitmapFont.findSprite(27, 0);
                    if (font != null && font.isEnabled()) return startScript(6);
                }
                break;
            case 2:
                if (aInit == 0 && dist > 10813) {
                    BitmapFont font = BitmapFont.findSprite(28, 0);
                    if (font != null && font.isEnabled()) return startScript(7);
                }
                if (aInit == 1 && dist > 10813) {
                    BitmapFont font = BitmapFont.findSprite(40, 5);
                    if (font != null && font.isEnabled()) return startScript(25);
                }
                break;
            case 3:
                if (dist > 10813) {
                    if (pickTarget() != -1) return startScript(24);
                }
                break;
            }
        }
        return 1;
    }

    public final void resetLimits() {
        bState = 32767;
        bPhase = 32767;
        bTick = 32767;
        bCount = 32767;
        bTicks = 32767;
    }

    public final void clampLimits() {
        bState = PetScreen.clamp(bState, 0, 0x7fff);
        bPhase = PetScreen.clamp(bPhase, 0, 0x7fff);
        bTick = PetScreen.clamp(bTick, 0, 0x7fff);
        bTicks = PetScreen.clamp(bTicks, 0, 0x7fff);
        bCount = PetScreen.clamp(bCount, 0, 0x7fff);
    }

    /**
     * Meters fall once for each full 90 ticks of gameClock since bKey. Each rate is multiplied by
     * the tick count and shifted by 17; the fifth meter is shifted by 16, so it falls twice as
     * fast. For example, a rate of 131072 over 3 ticks takes 3 off. bKey is only moved when at
     * least one tick has passed, so leftover time carries over.
     */
    public final void updateDrift() {
        long l = (PetScreen.gameClock - bKey) / 90L;
        if(l > 0L)
        {
            bKey = PetScreen.gameClock;
            // The work is done in long so that rate times tick count cannot overflow before the
            // shift. clampLimits then keeps every meter in 0..32767.
            bState = (int)((long)bState - ((long)firstDecay * l >> 17));
            bPhase = (int)((long)bPhase - ((long)bBase * l >> 17));
            bTick = (int)((long)bTick - ((long)bEnd * l >> 17));
            bCount = (int)((long)bCount - ((long)bDepth * l >> 17));
            bTicks = (int)((long)bTicks - ((long)bGroup * l >> 16));
            clampLimits();
        }
        update();
    }

    /**
     * -1 starts the timed mode right away. Any other mode starts 3000 ms after elapsedMs.
     */
    public final void setTimedMode(int i) {
        if(i == -1) {
            aCode = i;
            aOffset = PetScreen.elapsedMs;
        } else {
            aCode = i;
            aOffset = 3000 + PetScreen.elapsedMs;
        }
    }

    /**
     * aWindow is only reset when the status really changes, so setting the same status again keeps
     * the original timestamp.
     */
    public final void setStatus(int i) {
        if (aValue != i) {
            aValue = i;
            aWindow = PetScreen.elapsedMs;
        }
    }

    public ActionStateMachine(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9)
    {
        this(false, false, false, false, false, false, false, false);
        aFlags = 2;
        cachedKeyA = -1;
        cachedKeyB = -1;
        blockSize = -1;
        cachedSubB = -1;
    }

    public ActionStateMachine(boolean flag, boolean flag1, boolean flag2)
    {
        this(false, false, false, false);
        startTime = -1;
        bTotal = -1;
    }

    public ActionStateMachine(boolean flag, boolean flag1, boolean flag2, boolean flag3)
    {
        this(false, false, false, false, false);
    }

    /**
     * Negative indexes read a fixed built-in table, where -1 maps to entry 0. Indexes beyond
     * either table return 0.
     */
    public static int sineLookup(int idx) {
        if (idx < 0) {
            int[] table = new int[] {
                21844, 24575, 27305, 13652, 10922, 19114, 16383, 16383, 
                8191, 16383, 8191, 13652, 21844, 16383, 2730, 8191, 2730
            };
            int negIdx = (-idx) - 1;
            return (negIdx < table.length) ? table[negIdx] : 0;
        }
        return (idx < shortTableA.length) ? shortTableA[idx] : 0;
    }

    public static int cosineLookup(int idx) {
        if (idx < 0) {
            short[] sArray = new short[] {
                5461, 8191, 10922, 0, 0, 2730, 2730, 2730, 
                10922, 16383, 13652, 0, 0, 2730, 5461, 2730, 2730
            };
            int negIdx = (-idx) - 1;
            return (negIdx < sArray.length) ? sArray[negIdx] : 0;
        }
        return (idx < cosineTable.length) ? (int)cosineTable[idx] : 0;
    }

    /**
     * Eases an 8-bit angle halfway toward the target, taking the shorter way around 256, with the
     * step capped at 21. A half-step of 1 or less leaves base as it is. For example, base 250 and
     * target 4 become 250 and 260, a half of 5, giving 255.
     */
    public static int interpolateAngle(int base, int target) {
        int diff = target - base;
        if (PetScreen.abs(diff) > 128) {
            if (target <= base) {
                target += 256;
            } else {
                base += 256;
            }
        }
        int halfDiff = (target - base) >> 1; 
        
        if (PetScreen.abs(halfDiff) > 1) {
            if (PetScreen.abs(halfDiff) >= 21) {
                if (halfDiff >= 0) {
                    base = target - 21;
                } else {
                    base = target + 21;
                }
            } else {
                base = target - halfDiff;
            }
        }
        
        return base & 255;
    }

    public final int indexOfByte(int i) {
        int i1;
        for(i1 = 0; i1 < bBytes.length; i1++)
            if(bBytes[i1] == i)
                return i1;

        return -1;
    }

    /**
     * Out-of-range ids return 1 and start nothing. A running script whose header has bit 8 cannot
     * be replaced, but it still gets stepped. A new script begins at index 2, just past its
     * header.
     */
    public final int startScript(int i)
    {
        
        if(i < 0 || i >= SCRIPTS.length)
            return 1;
        if(bitCount == -1 || (SCRIPTS[bitCount][1] & 8) == 0)
        {
            bitCount = i;
            inputIndex = 2;
        }
        return stepScript();
    }

    public final void applySoundEffect(int i)
    {
        // Only the low 4 bits index the table. An entry of -1 does nothing. An entry with bit 0x80
        // set only stores its low 7 bits in hitFlag. Any other entry plays a sound, if sound is
        // on.
        byte byte0 = EMPTY_BYTES[i & 0xf];
        if(byte0 != -1)
        {
            if((byte0 & 0x80) != 0)
            {
                hitFlag = byte0 & 0x7f;
                return;
            }
            
            if(((GameScreen)BitmapFont.canvas).soundOn)
                ((GameScreen)BitmapFont.canvas).startPlayer(byte0, 2);
        }
    }

    public final void advanceTutorial(boolean flag)
    {
        // Any failure before five successes starts the count again at 0. The fifth success pushes
        // the message once.
        if(aWeight < 5)
        {
            if(!flag)
            {
                aWeight = 0;
                ((GameScreen)engine).startPlayer(4, 1);
                return;
            }
        
            setTimedMode(36 + aWeight);
            aWeight++;
            if(aWeight == 5)
                RhythmScene.pushQueue(136, new char[][] {
                    PetScreen.dogName
                }, "/li.png");
            ((GameScreen)engine).startPlayer(5, 1);
        }
    }

    public final void setBgState(int i)
    {
        flags |= 0x400;
        bQueue = i;
    }

    public final void startTimer()
    {
        // Bit 0x40 blocks the timer from starting.
        if((flags & 0x40) == 0)
        {
            flags |= 0x200;
            jumpOffset = PetScreen.elapsedMs;
            index = aLevel;
        }
    }

    public final boolean hasPendingFlags()
    {
        // Bits 0x100, 0x200 and 0x400 count as pending, covering the flags set by startTimer and
        // setBgState.
        return (flags & 0x700) != 0;
    }

    public final boolean isScriptRunning()
    {
        return bitCount != -1;
    }

    public final boolean hasTarget()
    {
        return aGap != -1 && aGap != aLevel;
    }

    private int queueAction(int candidate) {
            aPrev = 3;
            bCode = 3;
            setAnim(candidate);
            setStatus(102);
            return 90;
    }

    /**
     * Plays the value picked in a page menu as an animation, the way a script step queues one.
     */
    public final void applyChoice(int i)
    {
        queueAction(i);
    }

    public final int beginSkill(int i)
    {
        setAnim(20);
        aTimestamp = RhythmScene.nowMillis();
        aTotal = 0;
        setTarget(aRun, aSize, -1, 17920, aEnd);
        setGrid(31, i);
        setStatus(9);
        return 31;
    }

    /**
     * This always releases the slot saved by the -8 command, even when no slot was saved.
     */
    public final int finishSkill(int i, int j)
    {
        BitmapFont.stopSprite(bOutput, bPosition);
        switch(i) {
            case 21:
                setAnim(44);
                break;
            case 22:
                setAnim(45);
                break;
        }
        
        setGrid(i, j);
        setStatus(6);
        return i;
    }

    // ---- joined from ActionStateMachine.8.java ----
	public int position;
	public int status;

	public ActionStateMachine(boolean first, boolean second) {
		this(false);
		this.actionWeights = new int[12];
		this.beamOffsets = new int[12];
		this.beamSpeeds = new int[12];
		// Load the lookup tables by their numeric ids
		this.sTable = new int[4];
		this.lanes = new int[3];
		this.eastTargets = new int[3];
		this.columnBuffer = new int[5];
		this.outputBuffer = new int[6];
	}

    // ---- joined from ActionStateMachine.9.java ----

    // ── static state ────────────────────────────────────────────────────────────
    // Animation transition table: the row is the low nibble of the current
    // animation's header byte, the column the high nibble of the requested one.
    // A non-negative entry is the animation to play in between.
    public static final byte[] EMPTY_BUFFER = {-1, 1, 1, 3, 13, 4, -1, 5, 6, 4, 7, 8, -1, 9, 9, 10, 11, 12, -1, 10, 14, 1, 1, 3,
            -1};
    public int scanIndex;

    public ActionStateMachine(boolean flag) {
        this(false, false, false);
        bWords = new long[6];
        bBytes = new byte[6];
        angleArray = new int[6];
        bRanks = new int[6];
        bWeights = new int[6];
        bTable = new int[200];
    }

    public ActionStateMachine() {
        this(false, false);
    }

    private void updateMaxIndex() {
        inputIndex = SCRIPTS[bitCount].length - 1;
    }

    // ── helpers ─────────────────────────────────────────────────────────────────

    public final void setTarget(int length, int unused, int mark) {
        aLength = length;
        aMark = mark;
        setStatus(1);
    }

    public final void setBox(int value, int run, int size, int total) {
        bRun = run;
        bSize = size;
        bTotal = total;
        bValue = value;
    }

    public final void setGrid(int offsetBase, int prev) {
        aOffsetBase = offsetBase;
        aPrev = prev;
    }

    // ── actions ──────────────────────────────────────────────────────────────────

    public final void computeAnchor() {
        int x = PetScreen.frameTable[baseIndex + 3][2];
        int y = PetScreen.frameTable[baseIndex + 4][2] - (PetScreen.frameTable[baseIndex + 7][2] * aGroup >> 16);
        aJump = x;
        aKey = y;
    }

    public final void computeScreen(int index0) {
        int x = PetScreen.frameTable[baseIndex + 3][index0];
        int y = PetScreen.frameTable[baseIndex + 4][index0] - (PetScreen.frameTable[baseIndex + 7][index0] * aGroup >> 16);
        aHeight = x;
        aIndex = y;
    }

    public final void initialize2() {
        PetScreen.scenePending = true;
        setStatus(3);
        setGrid(3, 1);
        aDone = true;
        aChanged = true;
        setAnim(15);
        initialize();
        bJump = PetScreen.randomRange(32, 208);
        PetScreen.startScene();
        reset();
    }

    /**
     * Starts the animation for an action code and returns the code that ends up stored. Code 39
     * becomes 40 or 41 depending on a piece flag. The first call also stamps the chosen slot's
     * first-seen time.
     */
    public final int applyAction(int code, int arg) {
        if(bOutput != -1 && BitmapFont.cellGrid[bPosition][bOutput].lastTick == 0L) {
            BitmapFont.cellGrid[bPosition][bOutput].lastTick = PetScreen.elapsedMs;
        }
        switch (code) {
            case 16:
                BitmapFont.useItem(bOutput, bPosition);
                setAnim(30);
                break;
            case 17:
                setAnim(21);
                break;
            case 18:
                setAnim(2);
                break;
            case 19:
                arg = 12;
                setAnim(22);
                bCode = 19;
                break;

            case 20:
                placeAtObject(bOutput, bPosition);
                setAnim(2);
                break;
            case 24:
                placeAtObject(bOutput, bPosition);
                setAnim(38);
                break;
            case 34:
                placeAtObject(bOutput, bPosition);
                setAnim(39);
                break;
            case 36:
                aQueue = 85;
                setAnim(116);
                break;
            case 38:
                setAnim(22);
                arg = 12;
                bCode = 38;
                break;
            case 39:
                if(!BitmapFont.hasFlag(5, 41)) {
                    code = 41;
                    setAnim(162);
                } else {
                    setAnim(163);
                    code = 40;
                }
                break;
        }
        setGrid(code, arg);
        setStatus(5);
        return code;
    }

    /**
     * Scans three slots (3..5 when aInit is 1, else 0..2) and picks the first occupied one. Slot
     * aEnd wins when it is occupied because it scores higher, and a tie keeps the earlier slot. It
     * returns the mapped kind, or -1 when nothing is found or the animation fails to load.
     */
    public final int pickTarget() {
        int bestIdleMatch = -1;
        int maxLength = 0;
        int bestEnd = -1;
        int end;
        int j;
        if(aInit == 1) {
            end = 3 + 3;
            j = 3;
        } else {
            end = 0 + 3;
            j = 0;
        }
        for(; j < end; j++) {
            int length = 0;
            int n = BitmapFont.findActive(j);
            if(n != -1) {
                length++;
                if (aEnd == j) {
                    length++;
                }
            }
            if(length <= maxLength) {
                length = maxLength;
                n = bestIdleMatch;
            } else {
                bestEnd = j;
            }
            bestIdleMatch = n;
            maxLength = length;
        }

        bWindow = bestIdleMatch;
        bLimit = bestEnd;
        if(bWindow != -1) {
            int height = -1;
            int width = -1;
            byte _kind = BitmapFont.cellGrid[bLimit][bWindow].kind;
            switch (_kind) {
                case 30:
                    width = 180;
                    height = 160;
                    break;
                case 34:
                    width = 160;
                    height = 100;
                    break;
                case 38:
                    width = 192;
                    height = 192;
                    break;
            }
            if(attachToObject(_kind, bLimit, height, width)) {
                bOutput = bWindow;
                bPosition = bLimit;
                maxLength = _kind;
            } else {
                maxLength = 0;
            }
        } else {
            maxLength = 0;
        }
        if(maxLength != 0) {
            maxLength = mapCode(maxLength);
        } else {
            maxLength = -1;
        }

        return maxLength;
    }

    public final void initCaches() {
        buffer = new int[PetScreen.frameCount2 * 3];
        boneBuffer = new int[PetScreen.frameCount2 * 3];
        drawOrder = new int[PetScreen.baseDrawOrder.length];
        for (int k = 0; k < PetScreen.baseDrawOrder.length; k++)
            drawOrder[k] = PetScreen.baseDrawOrder[k];
    }

    /**
     * These levels are on a 0..32767 scale. Each history row of 40 is filled with the level as a
     * percentage. For example, 18021 gives 54.
     */
    public final void resetLevels() {
        bState = 18021;
        bPhase = 19660;
        bTick = 21298;
        bCount = 16383;
        bTicks = 26213;
        // bTable holds five rows of 40 samples: state, phase, tick, count and ticks, at offsets 0,
        // 40, 80, 120 and 160.
        for (int i = 0; i < 40; i++) {
            bTable[0 + i] = bState * 100 / 32767;
            bTable[40 + i] = bPhase * 100 / 32767;
            bTable[80 + i] = bTick * 100 / 32767;
            bTable[120 + i] = bCount * 100 / 32767;
            bTable[160 + i] = bTicks * 100 / 32767;
        }
        aSorted = false;
        aSwapped = false;
        aStart = aStep = 0L;
    }

    // ── run stuff ────────────────────────────────────────────────────────────

    public final void setup() {
        for (int i = 0; i < bWeights.length; i++)
            bWeights[i] = i;
        for (int k = 0; k < 6; k++)
            bWords[k] = RhythmScene.nowMillis();
        bitCount = -1;
        aRun = 128;
        aSize = 80;
        bDepth = 110;
        bEnd = 125;
        bFlags = 100;
        bGroup = 50;
        bHeight = 75;
        bIndex = 960;
        // These rates become 16.16 per-unit values over half of bIndex. For example, 110<<16 / 480
        // gives 15018.
        bDepth <<= 16;
        bEnd <<= 16;
        bFlags <<= 16;
        bGroup <<= 16;
        bHeight <<= 16;
        bDepth /= (bIndex / 2);
        bEnd /= (bIndex / 2);
        bFlags /= (bIndex / 2);
        bGroup /= (bIndex / 2);
        bHeight /= (bIndex / 2);
        lastLevel = aRun << 8;
        nodeCount = aSize << 8;
        scanIndex = 0;
        aOffset = PetScreen.elapsedMs;
        aCode = -1;
        PetScreen.updateClock(true);
        PetScreen.lastClock = PetScreen.gameClock;
        bOffset = PetScreen.gameClock + 30000;
        aChanged = true;
        aVisited = true;
        initialize();
    }

    public final void update() {
        aTail = BitmapFont.countMatching(49, 0);
        aTail += BitmapFont.countMatching(49, 1);
        aTail += BitmapFont.countMatching(49, 2);
        bMode = 0;
        // This rebuilds up to 6 entries each frame. The rank grows as the level drops below 32767,
        // weighted by r/256.
        addEntry((byte) 1, bState, 491);
        addEntry((byte) 2, bPhase, 589);
        addEntry((byte) 3, bTick, 262);
        addEntry((byte) 5, bCount, 262);
        addEntry((byte) 4, bTicks, 327);
        if(aStart != 0L && (aStart < RhythmScene.nowMillis()))
        {
            aSorted = true;
            aStart = 0L;
        }
        if(aStep != 0L && (aStep < RhythmScene.nowMillis()))
        {
            aSwapped = true;
            aStep = 0L;
        }
        // Every 30 seconds, except in gameState 18, each history row shifts left by one and the
        // newest percentage goes into its last cell.
        if(bLength < RhythmScene.nowMillis() && PetScreen.gameState != 18)
        {
            bLength = RhythmScene.nowMillis() + 30000;
            for(int i = 0; i < 5; i++)
            {
                for(int j = 0; j < 39; j++)
                    bTable[i * 40 + j] = bTable[i * 40 + j + 1];

            }

            bTable[39] = angleArray[indexOfByte(1)] * 100 / 32767;
            bTable[79] = angleArray[indexOfByte(2)] * 100 / 32767;
            bTable[119] = angleArray[indexOfByte(3)] * 100 / 32767;
            bTable[159] = angleArray[indexOfByte(5)] * 100 / 32767;
            bTable[199] = angleArray[indexOfByte(4)] * 100 / 32767;
        }
        // This bubble sort orders bWeights so that index 0 holds the highest rank. bWeights must
        // stay a permutation of 0..5, as set up in setup().
        for(int k = 1; k <= bMode - 1; k++)
        {
            for(int l = 0; l < bMode - k; l++)
            {
                int i1 = bWeights[l];
                int k1 = bWeights[l + 1];
                if(bRanks[i1] < bRanks[k1])
                {
                    bWeights[l] = k1;
                    bWeights[l + 1] = i1;
                }
            }

        }

        if(bMode > 0)
        {
            byte _kind = bBytes[bWeights[0]];
        }
    }

    /**
     * Swaps in a bridging animation when one is needed. The row comes from the current animation
     * (aRank) and the column from the requested one. When a bridge is found, the requested index
     * is kept in groupIndex, and step() starts it once the bridge ends.
     */
    public final void setAnim(int index2) {
        groupIndex = -1;
        // The offset table holds big-endian 16-bit pointers, two bytes per animation. A header
        // byte of 255 counts as nibble 0.
        int ptr = (PetScreen.textData[index2 * 2 + 1] & 255) + ((PetScreen.textData[index2 * 2] & 255) << 8);
        int h = PetScreen.textData[ptr] & 255;
        int l = h == 255 ? 0 : (h & 240) >> 4;
        ptr = (PetScreen.textData[aRank * 2 + 1] & 255) + ((PetScreen.textData[aRank * 2] & 255) << 8);
        h = PetScreen.textData[ptr] & 255;
        int n = h == 255 ? 0 : h & 15;
        // The row stride is 5, so each nibble must be 0..4 to stay inside the 25-entry table. For
        // example, n=2 and l=3 read entry 13.
        byte animCode = EMPTY_BUFFER[n * 5 + l];
        if (animCode != -1) {
            groupIndex = index2;
            index2 = animCode;
        }
        aScale = 0;
        loadFrame(index2);
    }

    public final void clearLevels() {
        bState = bPhase = bCount = bTick = bTicks = 32767;
    }

    public final void addBeam(int speed, int density, int weight, int offset) {
        if (beamCount < 12) {
            // Beams whose weight is not positive are dropped, and at most 12 are kept. The divisor
            // is 256 minus the falloff, so it is zero when the falloff equals 256.
            int total = (density << 8) / (256 - PetScreen.abs(speed - bJump));
            if(total > 0) {
                actionWeights[beamCount] = total;
                beamOffsets[beamCount] = weight;
                beamSpeeds[beamCount] = offset;
                beamCount++;
            }
        }
    }

    public final void addEntry(byte _kind, int level, int r) {
        if (bMode < 6) {
            bBytes[bMode] = _kind;
            angleArray[bMode] = level;
            bRanks[bMode] = (32767 - level) * r >> 8;
            bMode++;
        }
    }

    public final boolean isWithin(int x, int y, int r) {
        // The positions are stored in 8.8 fixed point, so they are shifted down to pixels before
        // the squared-distance test. The test is strict, so a point exactly on the rim is outside.
        int px = (lastLevel >> 8) - x;
        int py = (nodeCount >> 8) - y;
        if((px * px) + (py * py) < r * r) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps two decoded poses so blending between two frames doesn't decode every call. The second
     * slot is used only when the first already holds key at keyB. Otherwise the first slot is
     * overwritten and the second is left stale.
     */
    public final int[] getCache(int key, int frame, int keyB) {
        if(cachedKeyA == key && blockSize == frame) {
            return buffer;
        } else if(cachedKeyB == key && cachedSubB == frame)
            return boneBuffer;
        else if(cachedKeyA == key && blockSize == keyB) {
            decodePose(frame, key, boneBuffer);
            cachedKeyB = key;
            cachedSubB = frame;
            return boneBuffer;
        } else {
            decodePose(frame, key, buffer);
            cachedKeyA = key;
            blockSize = frame;
            return buffer;
        }
    }

    public static void fillCircle(Graphics graphics, int x, int y, int size, int color)
    {
        graphics.setColor(color);
        graphics.fillArc(x, y, size, size, 0, 360);
    }

    /**
     * Loads keyframe number aScale of animation key. It returns true when the animation has no
     * data or its keyframe list is finished, and resets aScale to 0 in both cases. Otherwise it
     * fills the playback fields, advances aScale and returns false.
     */
    public final boolean loadFrame(int key) {
        int ptr = (PetScreen.textData[key * 2 + 1] & 255) + ((PetScreen.textData[key * 2] & 255) << 8);
        if(ptr != 0) {
            // Keyframes are 6 bytes each. The first one also has an extra header byte in front, so
            // keyframe k starts at ptr + 6k + 1 for k > 0. For example, aScale=2 reads from
            // ptr+13.
            int b = ptr + aScale * 6 + (aScale != 0 ? 1 : 0);
            int h = PetScreen.textData[b++] & 255;
            if(h != 255) {
                // For the first keyframe, the byte just read was the header, so the real frame
                // byte follows it.
                if(aScale == 0)
                    h = PetScreen.textData[b++] & 255;
                int i = PetScreen.textData[b++] & 255;
                int j = PetScreen.textData[b++] & 255;
                int f = PetScreen.textData[b++] & 255;
                byte target = PetScreen.textData[b++];
                int g = PetScreen.textData[b] & 255;
                // In the flags byte, bit 7 gives direction (set means play backwards), bit 6 means
                // loop, and bits 0..5 give the repeat count.
                int d = (f & 128) == 0 ? 1 : -1;
                boolean loop = (f & 64) != 0;
                frameIndex = h;
                frameCount = f & 63;
                cooldown = d;
                // The high nibble of g sets speed, scaled by 4. For example, g=0x30 gives idleTime
                // 192. The low nibble is the sound delay code.
                idleTime = (g & 240) << 2;
                int delay = g & 15;
                current = i << 16;
                depth = j << 16;
                // This is the span of one pass in 16.16 fixed point, signed by direction. It lets
                // step() wrap current back by exactly one pass. For example, i=2, j=7, forward
                // gives 5<<16.
                counterA = (j - i) * d << 16;
                hasLineOfSight = loop;
                // A negative target disables the trigger. A zero target fires the sound at once,
                // but only when this machine is the one shown (aHasNext) and gameState is 9. A
                // positive target arms a trigger at that frame.
                if(target < 0)
                {
                    blockCount = -1;
                    codeWidth = 0;
                } else
                if(target == 0)
                {
                    if(aHasNext && PetScreen.gameState == 9)
                        applySoundEffect(delay);
                    blockCount = -1;
                    codeWidth = 0;
                    active = false;
                } else
                {
                    blockCount = target << 16;
                    codeWidth = delay;
                    active = true;
                }
                aRank = key;
                aScale++;
                return false;
            }
            aScale = 0;
            return true;
        }
        aScale = 0;
        return true;
    }

    /**
     * Advances playback by one frame's time. It returns 1 when the animation has ended with
     * nothing queued or has no speed, 2 when a looping animation reaches the end of its last
     * keyframe, and 0 otherwise.
     */
    public final int step() {
        // This converts idleTime into a 16.16 step per time unit. 1966/256 is about 7.68. For
        // example, idleTime 192 gives 1474.
        int delta = (1966 * idleTime) >> 8;
        hitFlag = 0;
        if(delta <= 0)
            return 1;
        boolean wrapped = false;
        boolean reachedTarget = false;
        int j = (int)PetScreen.frameDelta * delta;
        if(cooldown >= 0)
        {
            current += j;
            // The trigger test runs before wrapping, so a frame passed during this step still
            // fires. After a wrap it can fire again only if the repeat branch below re-arms it.
            if(current >= blockCount)
                reachedTarget = true;
            if(current > depth)
            {
                // This wraps back by one pass. If a large frameDelta overshoots by more than a
                // pass, current is clamped to the end frame so it stays in range.
                current -= counterA;
                if(current > depth)
                    current = depth;
                wrapped = true;
            }
        } else
        {
            current -= j;
            if(current <= blockCount)
                reachedTarget = true;
            if(current < depth)
            {
                current += counterA;
                if(current < depth)
                    current = depth;
                wrapped = true;
            }
        }
        if(active && reachedTarget)
        {
            if(aHasNext && PetScreen.gameState == 9)
                applySoundEffect(codeWidth);
            active = false;
        }
        if(wrapped)
        {
            // Repeats the current keyframe until its count runs out, then moves to the next one.
            // Once the list is finished, it switches to the animation held back by a bridge in
            // setAnim, if there is one.
            if(--frameCount > 0)
            {
                if(blockCount > 0)
                    active = true;
            } else
            if(loadFrame(aRank))
            {
                if(groupIndex == -1)
                    return 1;
                setAnim(groupIndex);
            } else
            if(hasLineOfSight)
                return 2;
        }
        return 0;
    }


    public final void drawGlow(Graphics graphics, int index2, int scale, int color) {
        int r = (PetScreen.frameTable[baseIndex + 7][index2] * scale >> 16) + 1;
        int col = PetScreen.frameTable[baseIndex + 9][index2];
        if(col != 0)
            fillCircle(graphics, PetScreen.frameTable[baseIndex + 3][index2] - r, PetScreen.frameTable[baseIndex + 4][index2] - r + col, r << 1, PetScreen.palette[8 * color]);
    }


    public final void drawItem(Graphics graphics, int index, int scale, int color) {
        int size = PetScreen.frameTable[baseIndex + 7][index];
        int flags = PetScreen.frameTable[baseIndex + 8][index];
        int col;
        if((flags & 0x1000000) != 0) {
            col = PetScreen.palette[8 * color + ((flags & 240) >> 4)];
        } else {
            col = PetScreen.palette[8 * color + (flags & 15)];
        }
        int r = (size * scale >> 16) + 1;
        fillCircle(graphics, PetScreen.frameTable[baseIndex + 3][index] - r, PetScreen.frameTable[baseIndex + 4][index] - r, r << 1, col);
    }

    public final void drawAll(Graphics graphics) {
        int col = defaultColor;
        if(flashTimer != -1)
            col = flashTimer;
        // Only the machine whose aLevel matches aEnd is drawn and plays sounds, unless aDone
        // forces it to be drawn.
        if(aLevel != aEnd) {
            aHasNext = false;
        } else {
            aHasNext = true;
        }
        if(aHasNext || aDone) {
            graphics.setClip(0, 0, PetScreen.screenWidth, PetScreen.screenHeight);
            if(PetScreen.outlineWidth != -1) {
                graphics.setColor(PetScreen.palette[8 * col]);
                int r = PetScreen.outlineWidth;
                // The outline width is scaled down only when shrinking, and never goes below 1
                // pixel.
                if(aGroup < 65536)
                {
                    r = (r * aGroup) >> 16;
                    if(r < 1)
                        r = 1;
                }
                for(int a = 0; a < PetScreen.variantA; a++) {
                    // The upper bits of a drawOrder entry point to a group inside drawOrder: a
                    // count followed by element indices. Otherwise the low byte is a single
                    // element, where 0 means empty.
                    int b = drawOrder[a] >>> 8;
                    int b3;
                    int element;
                    int b4;
                    if(b != 0) {
                        b3 = 0;
                        b4 = drawOrder[b++];
                        while (b3 < b4) {
                            element = drawOrder[b++];
                            int _r = r + ((PetScreen.frameTable[baseIndex + 7][element] * aGroup) >> 16) + 1;
                            fillCircle(graphics, PetScreen.frameTable[baseIndex + 3][element] - _r, PetScreen.frameTable[baseIndex + 4][element] - _r, _r << 1, PetScreen.palette[col * 8]);
                            b3++;
                        }
                    } else {
                        element = drawOrder[a] & 255;
                        if(element != 0) {
                            int _r = r + ((PetScreen.frameTable[baseIndex + 7][element] * aGroup) >> 16) + 1;
                            fillCircle(graphics, PetScreen.frameTable[baseIndex + 3][element] - _r, PetScreen.frameTable[baseIndex + 4][element] - _r, _r << 1, PetScreen.palette[col * 8]);
                        }
                    }
                }
            }
            // Outlines are drawn in a first full pass so that no body circle is covered by a later
            // outline.
            for(int i = 0; i < PetScreen.variantA; i++)
            {
                int j = drawOrder[i] >>> 8;
                if(j != 0)
                {
                    int k = drawOrder[j++];
                    for(int b2 = 0; b2 < k; b2++)
                        if(PetScreen.frameTable[baseIndex + 9][drawOrder[j + b2]] != 0)
                            drawGlow(graphics, drawOrder[j + b2], aGroup, col);

                    for(int c = 0; c < k; c++)
                        drawItem(graphics, drawOrder[j++], aGroup, col);

                } else
                {
                    int element = drawOrder[i] & 255;
                    if(element != 0)
                    {
                        if(PetScreen.frameTable[baseIndex + 9][element] != 0)
                            drawGlow(graphics, element, aGroup, col);
                        drawItem(graphics, element, aGroup, col);
                    }
                }
            }

        }
    }

    // ---- joined from ActionStateMachine.10.java ----
    // Skeletal pose building and depth sorting, movement toward targets, camera mode setup and packed table reading.


    private int[] currentPose;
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
    public int anchorX;
    public int anchorZ;
    public int anchorState;
    public int anchorSlot;
    public int[] extraValues;

    // interpolates the pose for the given animation time, places every bone in the world and depth-sorts the draw order
    public final void updateSkeleton(int x, int y, int z, int angle, int frameTime, int varBias) {
        int prev = 0;
        // interpolated frame data
        int[] offsets = new int[PetScreen.frameCount2 * 3];

        // rotation sin/cos
        int sin = PetScreen.sin(-angle);
        int cos = PetScreen.cos(-angle);

        // key count, followed by three-byte key entries
        int index = PetScreen.textOffsets2[this.frameIndex];
        int keys = index + 1;
        byte keyCount = PetScreen.textData[index];

        int next = 0;
        // frameTime is 16.16 fixed point, so the integer tick is its upper half; the key ticks it
        // is compared with are single unsigned bytes.
        int pos = frameTime >> 0x10;
        int last = 0;
        int key;
        int fromKey;
        int toKey;
        // find the key frames around the current tick
        while (true) {
            key = next;
            fromKey = prev;
            prev = last;
            // Running past the last key keeps the previous key as the target, and the check below
            // then pins both ends to the final key.
            if (key >= keyCount) {
                toKey = prev;
                break;
            }
            // Each key entry is three bytes, and its first byte is the tick; keys must be stored
            // in ascending tick order for this scan to work.
            if ((PetScreen.textData[keys + key * 3] & 0xFF) == pos) {
                // we found the key frame itself
                toKey = key;
                fromKey = key;
                break;
            }
            // tick lies between two key frames
            if ((PetScreen.textData[keys + key * 3] & 0xFF) > pos) {
                fromKey = prev;
                toKey = key;
                break;
            }
            next = key + 1;
            last = key;
        }

        int startKey = fromKey;
        // current frame's tick start
        int startTick = PetScreen.textData[keys + startKey * 3] & 0xFF;
        // length of the interval between two frames
        int span = (PetScreen.textData[keys + toKey * 3] & 0xFF) - startTick;
        // the end of the current frame sequence?
        if (key == keyCount) {
            startKey = keyCount - 1;
            toKey = startKey;
        }

        // interpolation between two poses?
        if (span != 0) {
            int[] offsets1 = getCache(this.frameIndex, startKey, toKey);
            int[] offsets2 = getCache(this.frameIndex, toKey, startKey);

            // calculate ratio for interpolation between the two
            int ratio = (frameTime - (startTick << 0x10)) / span;

            // blend each of the three axes in 16.16 fixed point, then halve
            for (int i = 0; i < PetScreen.frameCount2 * 3; i += 3) {
                int fromX = offsets1[i + 0];
                int fromY = offsets1[i + 1];
                int fromZ = offsets1[i + 2];

                // Adding 0x7FFF rounds the scaled delta before the shift, and the final >> 1
                // halves the blended value.
                offsets[i + 0] = fromX + ((offsets2[i + 0] - fromX) * ratio + 0x7FFF >> 0x10) >> 1;
                offsets[i + 1] = fromY + ((offsets2[i + 1] - fromY) * ratio + 0x7FFF >> 0x10) >> 1;
                offsets[i + 2] = fromZ + ((offsets2[i + 2] - fromZ) * ratio + 0x7FFF >> 0x10) >> 1;
            }
        } else {
            int[] offsets3 = getCache(this.frameIndex, startKey, -1);
            for (int i = 0; i < PetScreen.frameCount2 * 3; i++) {
                // This is halved too, so a pose sitting on a key matches the scale of a blended
                // pose.
                offsets[i] = offsets3[i] >> 1;
            }
        }

        // offsets of the root bone
        int rotAxis1 = -offsets[0];
        int rotAxis2 = offsets[2];

        // rotate around the vertical axis, then project the height
        int belowRotMtx = ((rotAxis2 * cos) - (rotAxis1 * sin)) >> 0x10;
        // The same two constants scale the height and tilt the depth for the child bones below, so
        // the root and the children are projected alike.
        int rotMtx1 = ((belowRotMtx * -17479) + (offsets[1] * 63162)) >> 0x10;
        // position of the root bone
        PetScreen.frameTable[this.baseIndex + 3][0] = x + (((rotAxis1 * cos) + (rotAxis2 * sin)) >> 0x10);
        PetScreen.frameTable[this.baseIndex + 4][0] = y + rotMtx1;
        PetScreen.frameTable[this.baseIndex + 5][0] = z + belowRotMtx;

        // for each bone
        for (int i = 1; i < PetScreen.frameCount2; i++) {
            // Bone 0 is the root set above; a parent must have a smaller index than its child,
            // otherwise its position from an earlier call is read.
            int parent = PetScreen.frameTable[this.baseIndex + 6][i];

            // position of the parent bone
            int copyX = PetScreen.frameTable[this.baseIndex + 3][parent];
            int copyY = PetScreen.frameTable[this.baseIndex + 4][parent];
            int copyZ = PetScreen.frameTable[this.baseIndex + 5][parent];

            // scaled offset from the parent
            rotAxis1 = -(offsets[i * 3] * varBias) >> 0x10;
            int rotMtxOnce = ((offsets[i * 3 + 1] * varBias) >> 0x10) * 63162;
            rotAxis2 = ((offsets[i * 3 + 2] * varBias) >> 0x10);

            PetScreen.frameTable[this.baseIndex + 3][i] = (((rotAxis1 * cos) + (rotAxis2 * sin)) >> 0x10) + copyX;
            belowRotMtx = ((rotAxis2 * cos) - (rotAxis1 * sin)) >> 0x10;
            PetScreen.frameTable[this.baseIndex + 4][i] = ((rotMtxOnce - (belowRotMtx * 17479)) >> 0x10) + copyY;
            PetScreen.frameTable[this.baseIndex + 5][i] = belowRotMtx + copyZ;
        }

        // reference point taken from bones 4 and 3
        BitmapFont.cameraX = PetScreen.frameTable[this.baseIndex + 3][4];
        BitmapFont.cameraY = PetScreen.frameTable[this.baseIndex + 4][3];

        // sort the draw order by depth, farthest first
        int max = PetScreen.variantA;
        boolean swap = true;
        int left = 0;
        while (swap) {
            swap = false;
            for (int i = 1; i < max - left; i++) {
                if (PetScreen.frameTable[this.baseIndex + 5][(drawOrder[i - 1] & 0xFF)] <
                        PetScreen.frameTable[this.baseIndex + 5][(drawOrder[i] & 0xFF)]) {
                    int tmp = drawOrder[i - 1];
                    drawOrder[i - 1] = drawOrder[i];
                    drawOrder[i] = tmp;
                    swap = true;
                }
            }
            left++;
        }
    }

    public ActionStateMachine(boolean p0, boolean p1, boolean p2, boolean p3, boolean p4, boolean p5, boolean p6) {
    }

    public ActionStateMachine(boolean p0, boolean p1, boolean p2, boolean p3, boolean p4, boolean p5, boolean p6, boolean p7, boolean p8) {
        this(false, false, false, false, false, false, false);
    }

    public ActionStateMachine(boolean p0, boolean p1, boolean p2, boolean p3, boolean p4, boolean p5) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public ActionStateMachine(boolean p0, boolean p1, boolean p2, boolean p3, boolean p4, boolean p5, boolean p6, boolean p7) {
        this(false, false, false, false, false, false, false, false, false);
        zoom = -1;
        flashTimer = -1;
        baseScale = 0x10000;
        zoomSin = 0x10000;
        aActive = true;
        engine = (PetScreen) BaseMidlet.getScreen();
    }

    public ActionStateMachine(boolean p, boolean p0, boolean p1, boolean p2, boolean p3) {
        this(false, false, false, false, false, false);
        aNode = -1;
    }

    // adds 50 to the score for every gauge that is nearly full
    private void accumulateDamage() {
        int full = 0;
        // A gauge counts as nearly full when its value is above 21954, that is 32767 - 10813; the
        // bars drawn in drawGauges grow as the value falls.
        if (32767 - bState < 10813) {
            full++;
        }
        if (32767 - bPhase < 10813) {
            full++;
        }
        if (32767 - bTick < 10813) {
            full++;
        }
        if (32767 - bTicks < 10813) {
            full++;
        }
        if (32767 - bCount < 10813) {
            full++;
        }
        PetScreen.score += 50 * full;
    }

    // draws the five gauge values as bars
    public final void drawGauges(Graphics graphics) {
        graphics.setColor(16711680);
        // Bar height runs from 100 pixels at value 0 down to 0 at 32767, inside a 10 by 100
        // outline.
        graphics.fillRect(0, 0, 10, (32767 - bState) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(0, 0, 10, 100);
        graphics.setColor(255);
        graphics.fillRect(10, 0, 10, (32767 - bPhase) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(10, 0, 10, 100);
        graphics.setColor(16776960);
        graphics.fillRect(20, 0, 10, (32767 - bTick) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(20, 0, 10, 100);
        graphics.setColor(65280);
        graphics.fillRect(30, 0, 10, (32767 - bCount) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(30, 0, 10, 100);
        graphics.setColor(16711935);
        graphics.fillRect(40, 0, 10, (32767 - bTicks) * 100 / 32767);
        graphics.setColor(0);
        graphics.drawRect(40, 0, 10, 100);
        if (PetScreen.flags[9]) {
            graphics.drawString(new StringBuffer().append("MOD ").append(modIndex).append(",").append(modStep - 2).toString(), 1,
                    101, 0);
        }
    }

    // picks speed and animation for the action, then starts moving toward the target
    public final int startMove(int targetX, int targetZ, int layer, int finalHeading, int action, int actionArg) {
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
                // A negative speed walks backwards; updateMotion turns the heading around when the
                // step is negative.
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
        setTarget(targetX, targetZ, finalHeading, speed, layer);
        setGrid(action, actionArg);
        setStatus(1);
        return action;
    }

    // anchors to an object of the group; -1 takes the default slot or the object's own coordinates
    public final boolean attachToObject(int group, int slot, int x, int z) {
        if (slot == -1) {
            slot = BitmapFont.findFirstRoom(group);
        }
        BitmapFont object = BitmapFont.findSprite(group, slot);
        // Only objects with one of the 0x102 flag bits can be anchored to; otherwise nothing
        // changes and false is returned.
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
            this.anchorSlot = slot;
            anchorState = -1;
            return true;
        }
        return false;
    }

    // copies position and heading from an object
    public final void placeAtObject(int slot, int group) {
        if (slot != -1) {
            heading = BitmapFont.cellGrid[group][slot].facing;
            aQueue = heading;
            // Horizontal positions are held with 8 fractional bits, so screenX and screenY are
            // shifted, while the height is copied as it is.
            lastLevel = BitmapFont.cellGrid[group][slot].approachX << 8;
            altitude = BitmapFont.cellGrid[group][slot].altitude;
            nodeCount = BitmapFont.cellGrid[group][slot].approachZ << 8;
        }
    }

    // with a slot, the second argument is the group and the object's state is used; without, it is the state itself
    public final void applyObjectState(int slot, int groupOrState) {
        if (slot != -1) {
            groupOrState = BitmapFont.cellGrid[groupOrState][slot].behavior;
        }
        addDelta(groupOrState, false);
    }

    // while a layer change is pending, the point is kept for after it
    public final void setTargetPoint(int x, int z) {
        // aGap other than -1 means a layer change is under way, and the final target is applied
        // once the transition point is reached.
        if (aGap != -1) {
            this.aOutput = x;
            this.aPosition = z;
            return;
        }
        aLength = x;
        aMark = z;
    }

    public final void setBoneFlag(int bone, boolean set) {
        if (set) {
            // Bit 24 of the bone's entry in row +8 of this skeleton's block is set or cleared, and
            // the other bits are left unchanged.
            PetScreen.frameTable[baseIndex + 8][bone] |= 0x1000000;
            return;
        }
        PetScreen.frameTable[baseIndex + 8][bone] &= 0xfeffffff;
    }

    public final void setupPose(int mode, boolean alternate) {
        placed = true;
        pending = false;
        if (!alternate) {
            // Positions are in the same 8-bit fixed point as the rest of the movement code, e.g.
            // 25088 is 98 whole units.
            lastLevel = 25088;
            altitude = 0;
            nodeCount = 20480;
            setCameraMode(mode, true);
            setAnim(17);
            return;
        }
        lastLevel = 34304;
        altitude = 0;
        nodeCount = 24576;
        setCameraMode(mode, false);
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
        int index = PetScreen.textOffsets2[frame];
        int keys = index + 1;
        byte keyCount = PetScreen.textData[index];

        // key is clamped to the range 0 to keyCount - 1.
        if (key < 0) {
            key = 0;
        }
        if (key > keyCount - 1) {
            key = keyCount - 1;
        }

        if (out == null) {
            out = new int[PetScreen.frameCount2 * 3];
        }
        for (int i = 0; i < PetScreen.frameCount2 * 3; i += 3) {
            out[i + 0] = 0;
            out[i + 1] = 0;
            out[i + 2] = 0;
        }

        // Every key up to the requested one is applied, so each key's stream holds changes
        // relative to the pose built so far.
        for (int k = 0; k <= key; k++) {
            int bone = 0;
            // The 16-bit offset is counted from the key-count byte of this animation.
            int pointer = (((PetScreen.textData[keys + k * 3 + 1] & 0xFF) << 0x08) |
                    (PetScreen.textData[keys + k * 3 + 2] & 0xFF)) + (keys - 1);

            // the stream of each key ends with -1
            while (PetScreen.textData[pointer] != -1) {
                // the top two bits select the entry type
                if ((PetScreen.textData[pointer] & 0xC0) == 0) {
                    // three packed 10-bit deltas for the next bone
                    int packed = (PetScreen.textData[pointer] & 0xFF);
                    packed = (packed << 0x08) | (PetScreen.textData[pointer + 1] & 0xFF);
                    packed = (packed << 0x08) | (PetScreen.textData[pointer + 2] & 0xFF);
                    packed = (packed << 0x08) | (PetScreen.textData[pointer + 3] & 0xFF);
                    pointer += 4;

                    // Each 10-bit field carries a bias of 0x200, so the range is -512 to 511, and
                    // a raw value of 0x200 adds nothing.
                    out[bone * 3 + 0] += ((packed >> 0x14) & 0x3FF) - 0x200;
                    out[bone * 3 + 1] += ((packed >> 0x0A) & 0x3FF) - 0x200;
                    out[bone * 3 + 2] += (packed & 0x3FF) - 0x200;

                    bone++;
                } else if ((PetScreen.textData[pointer] & 0x40) == 0) {
                    // jump to the bone in the low six bits
                    pointer++;
                    bone = PetScreen.textData[pointer - 1] & 0x3F;
                } else {
                    // replace the whole pose with a stored one; this ends the key's stream
                    int tablePointer = (PetScreen.textData[pointer + 1] & 0xFF) * (PetScreen.frameCount2 * 4);

                    for (int j = 0; j < PetScreen.frameCount2; j++) {
                        int quartet = (((PetScreen.stringData[tablePointer] & 0xFF) << 0x08) | (PetScreen.stringData[tablePointer + 1] & 0xFF));
                        quartet = ((quartet << 0x08) | (PetScreen.stringData[tablePointer + 2] & 0xFF));
                        quartet = ((quartet << 0x08) | (PetScreen.stringData[tablePointer + 3] & 0xFF));
                        tablePointer += 4;

                        out[j * 3 + 0] = ((quartet >> 0x14) & 0x3FF) - 0x200;
                        out[j * 3 + 1] = ((quartet >> 0x0A) & 0x3FF) - 0x200;
                        out[j * 3 + 2] = (quartet & 0x3FF) - 0x200;
                    }
                    // This leaves only the current key's stream, and the later keys still add
                    // their changes on top of the stored pose.
                    break;
                }
            }
        }
    }

    public final void setCameraMode(int forwardYaw, boolean writeBases) {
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
        if (forwardYaw >= 6) {
            forwardYaw = 5;
        }
        this.cameraIndex = forwardYaw;
        this.aActive = writeBases;
        int offset = forwardYaw * 0x04;

        if (writeBases == false) {
            // Each skeleton owns a block of ten frameTable rows, and the code here uses rows +3 to
            // +8 of it.
            this.baseIndex = modeVars[offset] * 10;
            this.baseScale = modeVars[offset + 1];
        } else {
            // With writeBases set, the table's row and scale are ignored; only the default color
            // still comes from the mode.
            this.baseScale = 0xA000;
            this.baseIndex = 10;
        }
        this.defaultColor = modeVars[offset + 2];
    }

    // sets a new target; a change of layer first moves to the transition point
    public final void setTarget(int targetX, int targetZ, int finalHeading, int speed, int layer) {
        this.aBase = speed;
        if (layer != this.aEnd) {
            if (this.aLevel != this.aEnd) {
                // offsetTable and angleTable are 3 by 3 tables indexed by the old layer and the
                // new layer, both taken mod 3.
                this.lastLevel = offsetTable[this.aEnd % 3 * 3 + layer % 3] << 0x08;
                this.nodeCount = 2560;
                this.setTarget(targetX, altitude, targetZ);

                this.aFirst = this.aEnd;
                this.aEnd = layer;
                this.aInit = BitmapFont.toBucket(layer);
                // aGap set to -1 here means the position jump completes the change at once, with
                // no second stage.
                this.aGap = -1;
            } else {
                // keep the target for after the transition
                this.aOutput = targetX;
                this.aPosition = targetZ;
                int offset = angleTable[this.aEnd % 3 * 3 + layer % 3];
                this.aFirst = this.aEnd;
                this.aGap = layer;
                // This moves first to the transition point; the stored target is used once
                // updateMotion arrives there.
                this.setTarget(offset, altitude, 10);
            }
        } else {
            this.aGap = -1;
            this.setTarget(targetX, altitude, targetZ);
        }
        this.aNode = finalHeading;
    }

    // steps toward the target; returns true once it is reached and no layer change is pending
    public final boolean updateMotion(boolean animated) {
        // distance for this frame from elapsed time and speed
        int T = (int) (PetScreen.frameDelta * this.aBase / 1000);
        int Tu = T >> 8;
        if (PetScreen.abs(Tu) < 0x02) {
            Tu = 0x02;
        }
        // Arrival counts only when the caller passes animated; otherwise the pet keeps moving or
        // stays where it is.
        if ((this.isWithin(this.aLength, this.aMark, Tu)) && animated) {
            this.heading = this.aQueue;
            if (this.aGap == -1) {
                this.lastLevel = this.aLength << 0x08;
                this.nodeCount = this.aMark << 0x08;
                if (this.aNode != -1) {
                    this.heading = this.aQueue = this.aNode;
                }
                this.aNode = -1;
                return true;
            }
            // finish the pending layer change
            this.lastLevel = offsetTable[this.aFirst % 3 * 3 + this.aGap % 3] << 0x08;
            this.nodeCount = 2560;
            this.setTarget(this.aOutput, 0, this.aPosition);

            this.aEnd = this.aGap;
            this.aGap = -1;
        } else if (this.aRank == 0x13 || this.aRank == 0x14 || this.aRank == 0x83 || this.aRank == 0x2F
                || this.aOffsetBase == 0x0C) {
            int dx = (this.aLength << 0x08) - this.lastLevel;
            int dz = (this.aMark << 0x08) - this.nodeCount;
            // direction to the target, reversed when moving backwards
            if (T < 0x00) {
                this.aQueue = PetScreen.angleOf(dz, -dx) & 0xFF;
            } else {
                this.aQueue = PetScreen.angleOf(-dz, dx) & 0xFF;
            }
            this.heading = ActionStateMachine.interpolateAngle(this.aQueue, this.heading);
            // Moving along the heading adds sin to x and subtracts cos from z, in step with
            // angleOf(-dz, dx) above.
            this.lastLevel += T * PetScreen.sin(this.heading) >> 0x10;
            this.nodeCount -= T * PetScreen.cos(this.heading) >> 0x10;
            return false;
        }
        return false;
    }
}
