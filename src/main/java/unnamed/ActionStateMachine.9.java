package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionStateMachine {

    // ── static state ────────────────────────────────────────────────────────────
    // Animation transition table: the row is the low nibble of the current
    // animation's header byte, the column the high nibble of the requested one.
    // A non-negative entry is the animation to play in between.
    public static final byte[] EMPTY_BUFFER = {-1, 1, 1, 3, 13, 4, -1, 5, 6, 4, 7, 8, -1, 9, 9, 10, 11, 12, -1, 10, 14, 1, 1, 3,
            -1};

    public static final int[][] SCRIPTS;

    public int[] outputBuffer;
    private long startTime;
    private int[] drawOrder;
    private int[] boneBuffer;
    private int[] buffer;
    private int bitCount;  // index into SCRIPTS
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
    public int nodeCount;
    public int baseIndex;
    public int scanIndex;
    public int current;
    public int frameIndex;
    public int defaultColor;
    public int flashTimer;
    public int cameraIndex;
    public int beamCount;
    public int[] actionWeights;
    public int[] beamOffsets;
    public int[] beamSpeeds;
    public int index;
    public boolean active2;
    public boolean isFrozen;
    public boolean hasBell;
    public boolean hasCoin;
    public int cooldown;
    public int idleTime;
    public int depth;
    public int aCode;
    public long aOffset;
    public int aGroup;
    public int aHeight;
    public int aIndex;
    public int aJump;
    public int aKey;
    public int aLength;
    public int aMark;
    public int aQueue;
    public int aRun;
    public int aSize;
    public boolean aChanged;
    public boolean aDone;
    public int aEnd;
    public boolean aHasNext;
    public int aInit;
    public int aLevel;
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
    public int bCount;
    public int bDepth;
    public int bEnd;
    public int bFlags;
    public int bGroup;
    public int bHeight;
    public int bIndex;
    public int bJump;
    public long bLength;
    public int[] bTable;
    public long bOffset;
    public int bCode;
    public int bNode;
    public int bOutput;
    public int bPosition;
    public int bRun;
    public int bSize;
    public int bTotal;
    public int bValue;
    public int bWindow;
    public int bLimit;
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
        int x = ServerSession.poseData[baseIndex + 3][2];
        int y = ServerSession.poseData[baseIndex + 4][2] - (ServerSession.poseData[baseIndex + 7][2] * aGroup >> 16);
        aJump = x;
        aKey = y;
    }

    public final void computeScreen(int index0) {
        int x = ServerSession.poseData[baseIndex + 3][index0];
        int y = ServerSession.poseData[baseIndex + 4][index0] - (ServerSession.poseData[baseIndex + 7][index0] * aGroup >> 16);
        aHeight = x;
        aIndex = y;
    }

    public final void initialize2() {
        ServerSession.scenePending = true;
        setStatus(3);
        setGrid(3, 1);
        aDone = true;
        aChanged = true;
        setAnim(15);
        initialize();
        bJump = ServerSession.randomRange(32, 208);
        ServerSession.startScene();
        reset();
    }

    /**
     * Starts the animation for an action code and returns the code that ends up stored. Code 39
     * becomes 40 or 41 depending on a piece flag. The first call also stamps the chosen slot's
     * first-seen time.
     */
    public final int applyAction(int code, int arg) {
        if(bOutput != -1 && Piece.slots[bPosition][bOutput].seenTime == 0L) {
            Piece.slots[bPosition][bOutput].seenTime = ServerSession.frameTime;
        }
        switch (code) {
            case 16:
                Piece.consume(bOutput, bPosition);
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
                applyKeyframe(bOutput, bPosition);
                setAnim(2);
                break;
            case 24:
                applyKeyframe(bOutput, bPosition);
                setAnim(38);
                break;
            case 34:
                applyKeyframe(bOutput, bPosition);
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
                if(!Piece.hasFlag(5, 41)) {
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
            int n = Piece.findSlot(j);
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
            byte _kind = Piece.slots[bLimit][bWindow].kind;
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
            if(tryLoadAnimation(_kind, bLimit, height, width)) {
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
        buffer = new int[ServerSession.jointCount * 3];
        boneBuffer = new int[ServerSession.jointCount * 3];
        drawOrder = new int[ServerSession.baseDrawOrder.length];
        for (int k = 0; k < ServerSession.baseDrawOrder.length; k++)
            drawOrder[k] = ServerSession.baseDrawOrder[k];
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
            bWords[k] = Platform.millis();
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
        aOffset = ServerSession.frameTime;
        aCode = -1;
        ServerSession.setRunning(true);
        ServerSession.savedClockTime = ServerSession.clockTime;
        bOffset = ServerSession.clockTime + 30000;
        aChanged = true;
        aVisited = true;
        initialize();
    }

    public final void update() {
        aTail = Piece.countOf(49, 0);
        aTail += Piece.countOf(49, 1);
        aTail += Piece.countOf(49, 2);
        bMode = 0;
        // This rebuilds up to 6 entries each frame. The rank grows as the level drops below 32767,
        // weighted by r/256.
        addEntry((byte) 1, bState, 491);
        addEntry((byte) 2, bPhase, 589);
        addEntry((byte) 3, bTick, 262);
        addEntry((byte) 5, bCount, 262);
        addEntry((byte) 4, bTicks, 327);
        if(aStart != 0L && (aStart < Platform.millis()))
        {
            aSorted = true;
            aStart = 0L;
        }
        if(aStep != 0L && (aStep < Platform.millis()))
        {
            aSwapped = true;
            aStep = 0L;
        }
        // Every 30 seconds, except in gameState 18, each history row shifts left by one and the
        // newest percentage goes into its last cell.
        if(bLength < Platform.millis() && ServerSession.gameState != 18)
        {
            bLength = Platform.millis() + 30000;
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
        int ptr = (ServerSession.animData[index2 * 2 + 1] & 255) + ((ServerSession.animData[index2 * 2] & 255) << 8);
        int h = ServerSession.animData[ptr] & 255;
        int l = h == 255 ? 0 : (h & 240) >> 4;
        ptr = (ServerSession.animData[aRank * 2 + 1] & 255) + ((ServerSession.animData[aRank * 2] & 255) << 8);
        h = ServerSession.animData[ptr] & 255;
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
            int total = (density << 8) / (256 - ServerSession.falloff(speed - bJump));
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
        int ptr = (ServerSession.animData[key * 2 + 1] & 255) + ((ServerSession.animData[key * 2] & 255) << 8);
        if(ptr != 0) {
            // Keyframes are 6 bytes each. The first one also has an extra header byte in front, so
            // keyframe k starts at ptr + 6k + 1 for k > 0. For example, aScale=2 reads from
            // ptr+13.
            int b = ptr + aScale * 6 + (aScale != 0 ? 1 : 0);
            int h = ServerSession.animData[b++] & 255;
            if(h != 255) {
                // For the first keyframe, the byte just read was the header, so the real frame
                // byte follows it.
                if(aScale == 0)
                    h = ServerSession.animData[b++] & 255;
                int i = ServerSession.animData[b++] & 255;
                int j = ServerSession.animData[b++] & 255;
                int f = ServerSession.animData[b++] & 255;
                byte target = ServerSession.animData[b++];
                int g = ServerSession.animData[b] & 255;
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
                    if(aHasNext && ServerSession.gameState == 9)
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
        int j = (int)ServerSession.frameDelta * delta;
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
            if(aHasNext && ServerSession.gameState == 9)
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
        int r = (ServerSession.poseData[baseIndex + 7][index2] * scale >> 16) + 1;
        int col = ServerSession.poseData[baseIndex + 9][index2];
        if(col != 0)
            fillCircle(graphics, ServerSession.poseData[baseIndex + 3][index2] - r, ServerSession.poseData[baseIndex + 4][index2] - r + col, r << 1, ServerSession.palette[8 * color]);
    }


    public final void drawItem(Graphics graphics, int index, int scale, int color) {
        int size = ServerSession.poseData[baseIndex + 7][index];
        int flags = ServerSession.poseData[baseIndex + 8][index];
        int col;
        if((flags & 0x1000000) != 0) {
            col = ServerSession.palette[8 * color + ((flags & 240) >> 4)];
        } else {
            col = ServerSession.palette[8 * color + (flags & 15)];
        }
        int r = (size * scale >> 16) + 1;
        fillCircle(graphics, ServerSession.poseData[baseIndex + 3][index] - r, ServerSession.poseData[baseIndex + 4][index] - r, r << 1, col);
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
            graphics.setClip(0, 0, ServerSession.screenWidth, ServerSession.screenHeight);
            if(ServerSession.outlineWidth != -1) {
                graphics.setColor(ServerSession.palette[8 * col]);
                int r = ServerSession.outlineWidth;
                // The outline width is scaled down only when shrinking, and never goes below 1
                // pixel.
                if(aGroup < 65536)
                {
                    r = (r * aGroup) >> 16;
                    if(r < 1)
                        r = 1;
                }
                for(int a = 0; a < ServerSession.drawCount; a++) {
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
                            int _r = r + ((ServerSession.poseData[baseIndex + 7][element] * aGroup) >> 16) + 1;
                            fillCircle(graphics, ServerSession.poseData[baseIndex + 3][element] - _r, ServerSession.poseData[baseIndex + 4][element] - _r, _r << 1, ServerSession.palette[col * 8]);
                            b3++;
                        }
                    } else {
                        element = drawOrder[a] & 255;
                        if(element != 0) {
                            int _r = r + ((ServerSession.poseData[baseIndex + 7][element] * aGroup) >> 16) + 1;
                            fillCircle(graphics, ServerSession.poseData[baseIndex + 3][element] - _r, ServerSession.poseData[baseIndex + 4][element] - _r, _r << 1, ServerSession.palette[col * 8]);
                        }
                    }
                }
            }
            // Outlines are drawn in a first full pass so that no body circle is covered by a later
            // outline.
            for(int i = 0; i < ServerSession.drawCount; i++)
            {
                int j = drawOrder[i] >>> 8;
                if(j != 0)
                {
                    int k = drawOrder[j++];
                    for(int b2 = 0; b2 < k; b2++)
                        if(ServerSession.poseData[baseIndex + 9][drawOrder[j + b2]] != 0)
                            drawGlow(graphics, drawOrder[j + b2], aGroup, col);

                    for(int c = 0; c < k; c++)
                        drawItem(graphics, drawOrder[j++], aGroup, col);

                } else
                {
                    int element = drawOrder[i] & 255;
                    if(element != 0)
                    {
                        if(ServerSession.poseData[baseIndex + 9][element] != 0)
                            drawGlow(graphics, element, aGroup, col);
                        drawItem(graphics, element, aGroup, col);
                    }
                }
            }

        }
    }
}
