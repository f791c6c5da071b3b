package unnamed;

public final class ActionStateMachine {

    private int inputIndex;
    private int bitCount;
    private int[] buffer;
    private long startTime;
    public static final byte[] EMPTY_BYTES = { 1, 6, 7, -1, -1, -1, -1, -1, -121, -1,
                                               -1, -1, -1, -1, -1, -1 };

    // Scripts: [0] object id, [1] flag bits, [2..] steps
    public static final int[][] SCRIPTS;

    public int[] lanes;
    public int[] columnBuffer;

    public int[] outputBuffer;
    public static PetScreen gameCanvas;

    public static short[] shortTableA;
    public static short[] cosineTable;
    private int[] drawOrder;
    private int[] boneBuffer;
    private int cachedKeyA;
    private int cachedKeyB;
    private int blockSize;
    private int cachedSubB;

    public int codeWidth;
    public int primaryCounter;
    public int secondaryCounter;
    public boolean active;
    public boolean hasLineOfSight;
    public int hitFlag;
    public int lastLevel;
    public int mode;
    public int rowCursor;
    public int scaleFixed;
    public int cameraIndex;
    public int beamCount;
    public int flags;
    public int index;
    public long jumpOffset;
    public boolean active2;
    public boolean hasMap;
    public boolean hasBell;
    public boolean hasCoin;
    public int cooldown;
    public int idleTime;
    public int depth;
    public int aCode;
    public long aOffset;
    public int aFlags;
    public int aQueue;
    public int aRun;
    public int aSize;
    public int aTotal;
    public long aTimestamp;
    public int aValue;
    public long aWindow;
    public boolean aChanged;
    public int aEnd;
    public int bCount;
    public int aInit;
    public int aLevel;
    public int aMin;
    public int abortCode;
    public int aWeight;
    public int fourthMeter;
    public int firstDecay;
    public int bBase;
    public int bEnd;
    public int bGroup;
    public int bDepth;
    public long bKey;
    public int aPrev;
    public int bCode;
    public int bNode;
    public int bOutput;
    public int bPosition;
    public int bQueue;
    public int bRun;
    public int bSize;
    public int bTotal;
    public int bValue;
    public byte[] bBytes;
    public int[] angleArray;
    public int[] slotOrder;
    public int blockCount;
    public int firstMeter;
    public int secondMeter;
    public int thirdMeter;
    public int fifthMeter;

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
        if(inputIndex >= SCRIPTS[bitCount].length)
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
        // This check must come before any SCRIPTS[bitCount] access, or index -1 would throw.
        if(bitCount >= 0)
        {
            // Flag bits in the script header may divert to another script
            int i = -1;
            int j;
            // The header bits are checked in order 1, 2, 4 and only when aInit is 0, so the first
            // matching bit wins. On every step, even mid-script, a matching bit switches to script
            // 6, 7 or 19.
            if ((j = SCRIPTS[bitCount][1]) != 0) {
                if ((j & 1) != 0 && aInit == 0 && BitmapFont.find(27, 0).isActive())
                    i = 6;
                else if ((j & 2) != 0 && aInit == 0 && BitmapFont.find(28, 0).isActive())
                    i = 7;
                else if ((j & 4) != 0 && aInit == 0 && BitmapFont.firstIndexIn(2) != -1)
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
                tryLoadAnimation(j2, -1, -1, -1);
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
                    PetScreen.playState.applyBackground(bQueue);
                    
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
                PetScreen.playState.advance();
                currentFrame = BitmapFont.indexOfItem(36);
                if(currentFrame != -1) {
                    BitmapFont.setState(5, currentFrame, 3);
                }
            }
            if(i1 == -9)
            {
                bCode = 2;
                if(PetScreen.playState.iconIndex != -1)
                {
                    PetScreen.playState.clearIcon();
                    result = queueAction(PetScreen.playState.iconIndex);
                } else
                {
                    result = queueAction(PetScreen.playState.getIconId());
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
                // BitmapFont.release.
                currentFrame = BitmapFont.firstIndexIn(2);
                if(currentFrame != -1)
                {
                    byte i3 = BitmapFont.slots[2][currentFrame].kind;
                    if(tryLoadAnimation(i3, 2, -1, -1))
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
                j2 = chooseExtraAction();
                if(j2 != -1)
                    result = j2;
            }
            if(i1 == -28)
            {
                switch(PetScreen.isValidIndex(3))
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
                BitmapFont flavanone = BitmapFont.find(j2, aEnd);
                int i2 = 101;
                if(flavanone != null)
                    switch(j2)
                    {
                    case 27: // '\033'
                        i2 = 2;
                        flavanone.attach(this);
                        if(bNode != 13)
                            setAnim(columnBuffer[PetScreen.isValidIndex(columnBuffer.length)]);
                        else
                            setAnim(59);
                        result = 14;
                        break;

                    case 28: // '\034'
                    case 40: // '('
                        // Ids 28 and 40 share this branch, but only 28 attaches the object.
                        if(j2 == 28)
                            flavanone.attach(this);
                        setAnim(outputBuffer[PetScreen.isValidIndex(outputBuffer.length)]);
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
                switch(PetScreen.isValidIndex(3))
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
                switch(PetScreen.isValidIndex(3))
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
                if(PetScreen.isValidIndex(2) != 0)
                    result = queueAction(25);
                else
                    result = queueAction(105);
            }
            if(i1 == -31)
            {
                if(PetScreen.isValidIndex(2) != 0)
                    result = queueAction(26);
                else
                    result = queueAction(186);
            }
            if(i1 == -32)
            {
                if(PetScreen.isValidIndex(2) != 0)
                    result = queueAction(107);
                else
                    result = queueAction(186);
            }
            if(i1 == -22)
            {
                if(PetScreen.isValidIndex(2) != 0)
                    result = queueAction(42);
                else
                    result = queueAction(105);
            }
            if(i1 == -17)
            {
                if(PetScreen.isValidIndex(2) != 0)
                    result = queueAction(42);
                else
                    result = queueAction(105);
            }
            if(i1 == -33)
            {
                if(PetScreen.isValidIndex(2) != 0)
                    result = queueAction(154);
                else
                    result = queueAction(106);
            }
            if(i1 == -34)
            {
                if(PetScreen.isValidIndex(2) != 0)
                    result = queueAction(38);
                else
                    result = queueAction(165);
            }
            if(i1 == -35)
            {
                if(PetScreen.isValidIndex(2) != 0)
                    result = queueAction(105);
                else
                    result = queueAction(183);
            }
            if(i1 == -20)
            {
                bValue = aLevel;
                aPrev = 10;
                result = 4;
                BitmapFont drago = BitmapFont.find(49, aEnd);
                bRun = aRun;
                bSize = aSize;
                if(drago != null)
                {
                    bRun = drago.posX + 20;
                    bSize = drago.posY;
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
            if (!BitmapFont.isReady())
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
     * Checks the slots in slotOrder and starts the first script whose trigger matches. dist is
     * 32767 minus the slot angle and must be over 10813. If nothing matches, it returns 1.
     */
    public final int scanEvents() {
        for (int k = 0; k < blockCount; k++) {
            int slot = slotOrder[k];
            byte code = bBytes[slot];
            int dist = 32767 - angleArray[slot];
            switch (code) {
            case 1:
                if (aInit == 0 && dist > 10813) {
                    BitmapFont font = BitmapFont.find(27, 0);
                    if (font != null && font.isActive()) return startScript(6);
                }
                break;
            case 2:
                if (aInit == 0 && dist > 10813) {
                    BitmapFont font = BitmapFont.find(28, 0);
                    if (font != null && font.isActive()) return startScript(7);
                }
                if (aInit == 1 && dist > 10813) {
                    BitmapFont font = BitmapFont.find(40, 5);
                    if (font != null && font.isActive()) return startScript(25);
                }
                break;
            case 3:
                if (dist > 10813) {
                    if (chooseExtraAction() != -1) return startScript(24);
                }
                break;
            }
        }
        return 1;
    }

    public final void resetLimits() {
        firstMeter = 32767;
        secondMeter = 32767;
        thirdMeter = 32767;
        fourthMeter = 32767;
        fifthMeter = 32767;
    }

    public final void clampLimits() {
        firstMeter = PetScreen.clamp(firstMeter, 0, 0x7fff);
        secondMeter = PetScreen.clamp(secondMeter, 0, 0x7fff);
        thirdMeter = PetScreen.clamp(thirdMeter, 0, 0x7fff);
        fifthMeter = PetScreen.clamp(fifthMeter, 0, 0x7fff);
        fourthMeter = PetScreen.clamp(fourthMeter, 0, 0x7fff);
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
            firstMeter = (int)((long)firstMeter - ((long)firstDecay * l >> 17));
            secondMeter = (int)((long)secondMeter - ((long)bBase * l >> 17));
            thirdMeter = (int)((long)thirdMeter - ((long)bEnd * l >> 17));
            fourthMeter = (int)((long)fourthMeter - ((long)bDepth * l >> 17));
            fifthMeter = (int)((long)fifthMeter - ((long)bGroup * l >> 16));
            clampLimits();
        }
        refreshState();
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
            
            if(((GameScreen)BitmapFont.screen).soundOn)
                ((GameScreen)BitmapFont.screen).startPlayer(byte0, 2);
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
                ((GameScreen)gameCanvas).startPlayer(4, 1);
                return;
            }
        
            setTimedMode(36 + aWeight);
            aWeight++;
            if(aWeight == 5)
                RhythmScene.pushQueue(136, new char[][] {
                    PetScreen.dogName
                }, "/li.png");
            ((GameScreen)gameCanvas).startPlayer(5, 1);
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
        return bCount != -1 && bCount != aLevel;
    }

    private int queueAction(int candidate) {
            aPrev = 3;
            bCode = 3;
            setAnim(candidate);
            setStatus(102);
            return 90;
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
        BitmapFont.release(bOutput, bPosition);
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
}
