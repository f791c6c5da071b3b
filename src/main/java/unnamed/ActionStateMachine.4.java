package unnamed;

public final class ActionStateMachine
{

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
     * Same crossing test on bOffset, with follow-up mode 11. It also moves bTick, but bTick's own
     * crossing is not checked here.
     */
    public final void addTimed(int i)
    {
        int j = 0;
        if(32767 - bOffset > 10813)
        {
            j = 1;
        }
        int k = 0;
        if(j != 0 && 32767 - bOffset <= 16383)
        {
            k = 1;
        }
        int l = 0;
        bOffset += sineLookup(i);
        bTick += cosineLookup(i);
        clampLimits();
        if(32767 - bOffset < 10813)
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
     * Returns -1 for any code not listed. When nodeCount already equals a case's target, that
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
            if(nodeCount == 20)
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
            if(nodeCount == 24)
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
            // bStamp is recorded for these codes even when nodeCount already matches.
            bStamp = PetScreen.elapsedMs;
            if(nodeCount == 34)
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
            if(nodeCount == 36)
            {
                return 36;
            } else
            {
                bCode = 36;
                bBase = 11;
                return 11;
            }

        case 34: // '"'
            if(nodeCount == 23)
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
            setHighlight(5, false);
            setHighlight(6, false);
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
            if(aValue == 10 && nodeCount != 27)
            {
                setAnim(37);
                setGrid(27, 4);
                return false;
            }
            setTimedMode(-1);
            setGrid(25, 26);
            setAnim(35);
            setHighlight(5, false);
            setHighlight(6, false);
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
                if(range > 128)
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
        levelLimit = 20480;
        aEnd = 0;
        // aFirst copies aEnd after aEnd is zeroed, so both end at 0. aQueue likewise copies range,
        // giving 32.
        aFirst = aEnd;
        aInit = 0;
        aLevel = 0;
        aMin = 0;
        range = 32;
        aQueue = range;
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
        levelLimit = 2560;
        current = 0;
        active = false;
        blockCount = 0;
        range = 0;
        nodeCount = 11;
        aOffsetBase = 1;
        bCode = 0;
        aWeight = 0;
        aVisited = true;
    }

    public static final byte PATTERN_IDX[] = {
        -1, 1, 1, 3, 13, 4, -1, 5, 6, 4,
        7, 8, -1, 9, 9, 10, 11, 12, -1, 10, 
        14, 1, 1, 3, -1
    };
    public static final int[][] SCRIPTS;
    public int[] slots;
    private long lastTime;
    private int[] counters;
    private int[] offsets;
    private int bitCount;
    private int index;
    private int flags;
    public int amount;
    public int blockCount;
    public int cursor;
    public boolean active;
    public int lastLevel;
    public int altitude;
    public int levelLimit;
    public int range;
    public int current;
    public int limit;
    public boolean enabled;
    public int posX;
    public int posZ;
    public int aQueue;
    public int aValue;
    public int aBase;
    public boolean aChanged;
    public boolean aDone;
    public int aEnd;
    public int aFirst;
    public int aGap;
    public int aInit;
    public int aLevel;
    public int aMin;
    public int nodeCount;
    public int aOffsetBase;
    public long aStep;
    public boolean aVisited;
    public int aWeight;
    public int bCount;
    public long startTime;
    public long bKey;
    public int bBase;
    public int bCode;
    public int extra;
    public int bWidth;
    public long bStamp;
    public int bState;
    public int bOffset;
    public int bTick;
    public int bTicks;

}
