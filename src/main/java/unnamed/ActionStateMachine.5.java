package unnamed;

/**
 * Per-frame behaviour of one pet: decays its stats over time, runs the current action in aValue,
 * then projects and draws it. Positions lastLevel and nodeCount are 8.8 fixed point, so >> 8 gives
 * whole pixels.
 */
public final class ActionStateMachine {
    public int[] buffer;
    public static PetScreen engine;
    private long startTime;
    private int[] lanes;
    private int[] boneBuffer;
    private int inputIndex;
    private int blockSize;
    private int cachedKeyA;
    public int aZone;
    public int aState;
    public boolean active;
    public boolean enabled;
    public int aScore;
    public int groupIndex;
    public int hitFlag;
    public int lastLevel;
    public int altitude;
    public int nodeCount;
    public int mode;
    public int pointer;
    public int baseIndex;
    public int heading;
    public int drawAngle;
    public int current;
    public int aFlags;
    public int bonusLevel;
    public int baseScale;
    public int scaleFixed;
    public int cameraIndex;
    public int frameIndex;
    public int depth;
    public int flags;
    public int index;
    public int frameCount;
    public boolean active2;
    public boolean isFrozen;
    public boolean hasMap;
    public boolean hasRing;
    public boolean hasBell;
    public boolean hasCoin;
    public int codeWidth;
    public int idleTime;
    public int beamCount;
    public int aGroup;
    public int aQueue;
    public int aRun;
    public int aSize;
    public int aTotal;
    public long aTimestamp;
    public int aValue;
    public boolean aChanged;
    public boolean aDone;
    public int aEnd;
    public int aFirst;
    public int pendingTarget;
    public boolean aHasNext;
    public int aInit;
    public int aLevel;
    public int aCount;
    public int lastLevel2;
    public int aNext;
    public int aOffsetBase;
    public int aPrev;
    public int aRank;
    public boolean aSorted;
    public boolean aSwapped;
    public long aStart;
    public long aStep;
    public boolean aVisited;
    public long aBits;
    public boolean aBool;
    public int bCount;
    public long bChecksum;
    public int bDepth;
    public int bEnd;
    public int bFlags;
    public int bGroup;
    public int bHeight;
    public long bKey;
    public long bOffset;
    public int bBase;
    public int bCode;
    public int bMark;
    public int bNode;
    public int bOutput;
    public int bPosition;
    public int bRun;
    public int bSize;
    public int bTotal;
    public int bValue;
    public long bStamp;
    public int bState;
    public int bPhase;
    public int bTick;
    public int bTicks;

    public final void tick() {
        // Drop the held object reference once the object's 0x2 state bit is cleared, so no later
        // step indexes an object that is no longer in that state.
        if (this.bOutput != -1 && (BitmapFont.objects[this.bPosition][this.bOutput].stateFlags & 2) == 0) {
            this.bOutput = -1;
        }
        if (!this.aBool) {
            // aBool latches: once totalPlayTime has passed 300000 it stays true and is not tested
            // again.
            this.aBool = BitmapFont.totalPlayTime > 300000L;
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
                if (this.pendingTarget == -1) {
                    if (this.aOffsetBase == 12) {
                        if (this.bOutput != -1) {
                            targetX = BitmapFont.objects[this.bPosition][this.bOutput].posX;
                            targetY = BitmapFont.objects[this.bPosition][this.bOutput].posY;
                            this.setTargetPosition(targetX, targetY);
                            if (BitmapFont.objects[this.bPosition][this.bOutput].itemId == 55 && finished) {
                                if (this.aRank == 20 && PetScreen.isValidIndex(10) < 3) {
                                    this.setAnim(22);
                                    this.groupIndex = 20;
                                }
                            }
                            else if (finished && this.aRank == 20 && PetScreen.isValidIndex(10) < 6) {
                                switch (PetScreen.isValidIndex(3)) {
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
                        if (this.isNear(targetX, targetY, 10)) {
                            this.dispatchAction(this.aPrev);
                            break;
                        }
                    }
                    if (this.aOffsetBase == 13) {
                        if (this.bOutput != -1) {
                            final short anchor1 = BitmapFont.objects[this.bPosition][this.bOutput].anchor;
                            final short anchor2 = BitmapFont.objects[this.bPosition][this.bOutput].anchor;
                            this.setTargetPosition(anchor1, anchor2);
                            if (!this.isNear(anchor1, anchor2, 10)) {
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
                    this.setKeyframe(this.bOutput, this.bPosition);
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
                        if (this.aHasNext && (BitmapFont.objects[this.bPosition][this.bOutput].kind == 4 || BitmapFont.objects[this.bPosition][this.bOutput].kind == 0 && RhythmScene.rewardFlagA)) {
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
                            BitmapFont.objects[this.bPosition][this.bOutput].stateFlags &= 0xFFFFFFFB;
                            BitmapFont.objects[this.bPosition][this.bOutput].stateFlags |= 0x8;
                            // The carry offset comes from the frame table column 13, rows
                            // baseIndex+3 and baseIndex+4.
                            BitmapFont.objects[this.bPosition][this.bOutput].offsetX = (short) PetScreen.frameTable[this.baseIndex + 3][13];
                            BitmapFont.objects[this.bPosition][this.bOutput].offsetY = (short) PetScreen.frameTable[this.baseIndex + 4][13];
                            // wobble runs from 0 to 15 and steps every 64 elapsedMs units. For
                            // example, elapsedMs 1000 gives 1000 >> 6 = 15.
                            final int wobble = (int)(PetScreen.elapsedMs >> 6) & 0xF;
                            switch (BitmapFont.objects[this.bPosition][this.bOutput].kind) {
                                case 20: {
                                    BitmapFont.objects[this.bPosition][this.bOutput].offsetX += wobble >> 1;
                                    BitmapFont.objects[this.bPosition][this.bOutput].offsetY += wobble;
                                    break;
                                }
                                case 23:
                                case 24:
                                case 22: {
                                    // These kinds are pinned to the screen centre instead of the
                                    // pet.
                                    BitmapFont.objects[this.bPosition][this.bOutput].offsetX = (short)(PetScreen.screenWidth >> 1);
                                    BitmapFont.objects[this.bPosition][this.bOutput].offsetY = (short)(PetScreen.screenHeight >> 1);
                                    // Flip the 0x20 bit every 500 elapsedMs units so the object
                                    // blinks.
                                    if (PetScreen.elapsedMs - this.bStamp > 500L) {
                                        if ((BitmapFont.objects[this.bPosition][this.bOutput].stateFlags & 0x20) != 0x0) {
                                            BitmapFont.objects[this.bPosition][this.bOutput].stateFlags &= 0xFFFFFFDF;
                                        }
                                        else {
                                            BitmapFont.objects[this.bPosition][this.bOutput].stateFlags |= 0x20;
                                        }
                                        this.bStamp = PetScreen.elapsedMs;
                                        break;
                                    }
                                    break;
                                }
                                default: {
                                    // Shifts offsetX by 15 down to 0 as wobble rises.
                                    BitmapFont.objects[this.bPosition][this.bOutput].offsetX += 15 - wobble;
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 24: {
                        if (this.bOutput != -1) {
                            BitmapFont.objects[this.bPosition][this.bOutput].stateFlags |= 0x10;
                        }
                        this.heading = interpolateAngle(this.aQueue, this.heading);
                        break;
                    }
                    case 40: {
                        if (this.hitFlag == 7) {
                            BitmapFont.releaseObject(this.bOutput, this.bPosition);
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
                            if (this.aHasNext && (PetScreen.isValidIndex(8) == 0 || this.isFrozen || this.hasMap || this.hasRing || this.hasBell || this.hasCoin)) {
                                final char[][] strs = { PetScreen.dogName, null };
                                final int[] array = { 2, 1, 54, 58 };
                                // The pick is random unless a flag forces it. Priority is map,
                                // then ring, then bell, then coin.
                                int reward = array[PetScreen.isValidIndex(array.length)];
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
                                        if (BitmapFont.findSlot(2, reward) == -1 && BitmapFont.findItem(reward, 2) == -1) {
                                            BitmapFont.addItem(2, 515, 7, 2, 8);
                                            strs[1] = PetScreen.getString(189);
                                            granted = true;
                                            break;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (BitmapFont.findSlot(2, reward) == -1 && BitmapFont.findItem(reward, 2) == -1) {
                                            BitmapFont.addItem(2, 515, 7, 1, 20);
                                            strs[1] = PetScreen.getString(190);
                                            granted = true;
                                            break;
                                        }
                                        break;
                                    }
                                    case 54: {
                                        if (BitmapFont.findSlot(2, reward) == -1 && BitmapFont.findItem(reward, 2) == -1) {
                                            BitmapFont.addItem(2, 515, 7, 54, 25);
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
                    // age, from a future placedAt, as stale.
                    ageSeconds = (PetScreen.elapsedMs - BitmapFont.objects[this.bPosition][this.bOutput].placedAt) / 1000L;
                }
                switch (this.aOffsetBase) {
                    case 16:
                    case 17:
                    case 18:
                    case 38: {
                        // A fresh object is attached to the pet at its current heading. The pet
                        // then goes to action 12, and bCode records which kind was picked up.
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            BitmapFont.attachObject(this.bOutput, this.bPosition, this.heading);
                            this.bCode = 16;
                            this.dispatchAction(12);
                            break;
                        }
                        this.setKeyframe(this.bOutput, this.bPosition);
                        this.dispatchAction(2);
                        break;
                    }
                    case 19: {
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            BitmapFont.attachObject(this.bOutput, this.bPosition, this.heading);
                            this.bCode = 19;
                            this.dispatchAction(12);
                            break;
                        }
                        this.setKeyframe(this.bOutput, this.bPosition);
                        this.dispatchAction(2);
                        break;
                    }
                    case 20: {
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            if (this.aRank == 31 && PetScreen.isValidIndex(10) < 5) {
                                switch (PetScreen.isValidIndex(3)) {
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
                        this.setKeyframe(this.bOutput, this.bPosition);
                        // A stale object is keyframed, released, and the pet goes to action 4.
                        BitmapFont.releaseObject(this.bOutput, this.bPosition);
                        this.dispatchAction(4);
                        break;
                    }
                    case 24: {
                        if (ageSeconds >= 0L && ageSeconds <= 20L) {
                            this.setAnim(38);
                            break;
                        }
                        this.setKeyframe(this.bOutput, this.bPosition);
                        if (this.bOutput != -1) {
                            BitmapFont.objects[this.bPosition][this.bOutput].stateFlags &= 0xFFFFFFEF;
                        }
                        this.dispatchAction(4);
                        break;
                    }
                    case 34: {
                        // Once the object is older than 20 s, it is consumed. It is fed to addAlt,
                        // its carry bit 0x8 is cleared and 0x4 is restored, and then it is
                        // released.
                        if ((ageSeconds < 0L || ageSeconds > 20L) && this.bOutput != -1) {
                            final byte itemId = BitmapFont.objects[this.bPosition][this.bOutput].itemId;
                            this.addAlt(itemId, false);
                            BitmapFont.objects[this.bPosition][this.bOutput].stateFlags &= 0xFFFFFFF7;
                            BitmapFont.objects[this.bPosition][this.bOutput].stateFlags |= 0x4;
                            BitmapFont.releaseObject(this.bOutput, this.bPosition);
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
                            switch (PetScreen.isValidIndex(10)) {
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
                        this.setKeyframe(this.bOutput, this.bPosition);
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
                            if (next <= 1 && this.pendingScript() != -1) {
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
                            usedItem = BitmapFont.findItem(27, 0);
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
                            usedItem = BitmapFont.findItem(28, 0);
                            this.addTimed(this.bMark);
                        }
                        if (usedItem != -1) {
                            // The matching inventory item is used up only if one was found.
                            BitmapFont.removeItem(0, usedItem);
                        }
                        // On the pet's own layer the object is placed 32 px right of it. Layer 5
                        // places it 32 px left and calls addTimed(-1) instead.
                        this.placeObject(this.bRun = (this.lastLevel >> 8) + 32, this.bSize = this.nodeCount >> 8, this.aEnd, -1, 37, 90);
                        break;
                    }
                    this.placeObject(this.bRun = (this.lastLevel >> 8) - 32, this.bSize = this.nodeCount >> 8, this.aEnd, -1, 37, 90);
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
                                    this.setDropTarget(true);
                                }
                                else {
                                    // Otherwise drop 36 px ahead along the heading. sin and cos
                                    // are 16.16, hence the >> 16. The result is clamped to x
                                    // 80–192 and y 64–200.
                                    dropX = (this.lastLevel >> 8) - ((36 * PetScreen.sinValue(this.heading) >> 16));
                                    dropY = (this.nodeCount >> 8) + ((36 * PetScreen.cosValue(this.heading) >> 16));
                                    dropX = PetScreen.clamp(dropX, 80, 192);
                                    dropY = PetScreen.clamp(dropY, 64, 200);
                                    this.setDropTarget(false);
                                }
                                BitmapFont.spawnItem(this.aEnd, 49, dropX, 0, dropY, 7, PetScreen.elapsedMs);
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
                if (PetScreen.isValidIndex(2) != 0) {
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
                            this.setHighlight(5, false);
                            this.setHighlight(6, false);
                            break actions;
                        }
                        break;
                    }
                }
                if (this.step() == 1) {
                    switch (this.aRank) {
                        case 32: {
                            this.setAnim(33);
                            this.setHighlight(5, true);
                            this.setHighlight(6, true);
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
                                    this.setHighlight(5, false);
                                    this.setHighlight(6, false);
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
                this.setTargetPosition(128 + (40 * PetScreen.sinValue(this.aTotal) >> 16), 128 + (40 * PetScreen.cosValue(this.aTotal) >> 16));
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
                if (PetScreen.getPlayer(dx) < 16) {
                    this.lastLevel = targetX << 8;
                }
                else {
                    this.lastLevel += dx >> 4 << 8;
                }
                if (PetScreen.getPlayer(dy) < 16) {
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
                    switch (PetScreen.isValidIndex(4)) {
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
                    PetScreen.playState.proceed();
                    break;
                }
                break;
            }
        }
        // positions are kept in 8.8 fixed point
        BitmapFont.trackPosition(this.lastLevel >> 8, this.nodeCount >> 8, this.aEnd);
        if (this.aChanged) {
            this.mode = BitmapFont.projectX(this.lastLevel >> 8, this.nodeCount >> 8);
            this.pointer = BitmapFont.projectY(this.lastLevel >> 8, this.altitude, this.nodeCount >> 8);
            // Both factors are 16.16, so the product is shifted back by 16. For example, 65536 ×
            // 49152 >> 16 = 49152, which is 0.75.
            this.aGroup = BitmapFont.scaleAt((int)(this.baseScale * (long)this.scaleFixed >> 16), this.nodeCount >> 8);
            // The draw scale is kept between 20480 and 65536, that is 0.3125 to 1.0 in 16.16.
            this.aGroup = PetScreen.clamp(this.aGroup, 20480, 65536);
            this.drawAngle = this.heading;
        }
        else {
            this.mode = this.lastLevel >> 8;
            this.pointer = this.nodeCount;
            this.drawAngle = this.heading;
        }
        // The pet is drawn only when it is on the shown layer aLevel, or when aDone forces it.
        this.aHasNext = (this.aLevel == this.aEnd);
        BitmapFont.refresh();
        if (this.aHasNext || this.aDone) {
            this.updateSprite(this.mode, this.pointer, this.nodeCount, this.drawAngle, this.current, this.aGroup);
        }
    }
}
