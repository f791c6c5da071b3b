package unnamed;

/**
 * The class is final and holds only fields, so all behaviour lives in the code that reads and
 * writes them; every public field can be changed from anywhere in the package or beyond.
 */
public final class ActionStateMachine
{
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
}
