package unnamed;

public final class ActionStateMachine {
    public int[] sTable;
    public int[] lanes;
    public int[] eastTargets;
    public int[] columnBuffer;
    public static int[] cooldownMsByKind;
    private long startTime;
    private int[] buffer;
    private int[] boneBuffer;
    private int inputIndex;
    private int cachedKeyA;
    public boolean active;
    public boolean active2;
    public int lastLevel;
    public int rowSpan;
    public int alphaSize;
    public int pickedAnim;
    public int pickedAction;
    public long checksumValue;
    public int actionCount;
    public int[] actionWeights;
    public int[] actionAnims;
    public int[] actionCodes;
    public int flags;
    public int index;
    public long jumpOffset;
    public int lastLevel2;
    public boolean hasLineOfSight;
    public boolean enabled;
    public int posX;
    public int aQueue;
    public int aRun;
    public int aSize;
    public int aValue;
    public long aWindow;
    public int aEnd;
    public int aInit;
    public int aMin;
    public int aNext;
    public int aOffsetBase;
    public boolean aSorted;
    public boolean aSwapped;
    public boolean aBool;
    public long bChecksum;
    public int bBase;
    public int bCode;
    public int bIndex;
    public int bOutput;
    public int bPosition;
    public int mode;
    public int bRun;
    public int bSize;
    public int bTotal;
    public int bValue;
    public long[] bWords;
    public byte[] bBytes;
    public int[] angleArray;
    public int[] bWeights;
    public int bMode;

    /**
     * 动作具体的执行逻辑.
     */
    public final void dispatchAction(int c) {
        // When bit 0x400 is set the normal choice is skipped: the action is drawn from
        // Font.audio.pick(17 or 18), chosen by whether the 0x700 field of mode equals 512, and the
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
                        // Screen.elapsedMs) fails the 0..30 test just like a gap over 30 seconds,
                        // e.g. 31500 ms elapsed gives 31 and falls through.
                        long svar1 = (Screen.elapsedMs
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
                                // 11, assuming isValidIndex(n) returns a value in 0..n-1 as its
                                // other uses here suggest.
                                c = (Screen.isValidIndex(10) >= 3)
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
            if ((this.mode & 0x700) == 512) {
                c = Font.audio.pick(18);
            } else {
                c = Font.audio.pick(17);
            }
            this.flags &= ~0x400;
        }
        // Actions are carried out only while play is stopped, except action 11 which runs during
        // play too; aValue 103 blocks all of them.
        if ((!Screen.playState.isPlaying() || c == 11) && this.aValue != 103) {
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
                    Font.setFocus(this.bOutput, this.bPosition);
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
                        // The random pick draws from the first 7 entries of shortTables when aEnd
                        // is 0, otherwise from the first 10.
                        int sRand = (this.aEnd == 0)
                                ? 7
                                : 10;
                        // 随机选取坐标，直到该位置可用且 bSize 非负
                        do {
                            int randTgt = Screen.isValidIndex(sRand);
                            this.bRun = shortTables[randTgt][0];
                            this.bSize = shortTables[randTgt][1];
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
                    this.launchAction(this.bRun, this.bSize,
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
                    int ry = Font.findIndex(34, 3);
                    // ry is -1 when no entry 34 exists in row 3; the tiles lookup is skipped then,
                    // so only a found entry with tile flag 2 counts.
                    boolean isReviving = (ry != -1)
                            && ((Font.tiles[3][ry].tileFlags & 2) != 0);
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
                                            int cz = Font.countEntries(49,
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
                                        int cz = Font.countEntries(49,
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
            if (this.pendingRow() == -1) {
                if (this.aSwapped && (this.aMin == 1) && !Font.hasEntry(3, 34)) {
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
                    long svr4 = (Screen.elapsedMs
                            - this.aWindow) / 1000;
                    int var11 = 10 + Screen.isValidIndex(10);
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
                                        this.lanes[Screen.isValidIndex(this.lanes.length)];
                                // After a move 1..3 idle animations follow (1..2 for the default
                                // table) before the next weighted pick.
                                this.lastLevel2 = 1 + Screen.isValidIndex(3);
                                return 2;
                            case 32:
                                this.aNext = this.eastTargets[Screen
                                        .isValidIndex(this.eastTargets.length)];
                                this.lastLevel2 = 1 + Screen.isValidIndex(3);
                                return 32;
                            default:
                                this.aNext = this.sTable[Screen.isValidIndex(this.sTable.length)];
                                this.lastLevel2 = 1 + Screen.isValidIndex(2);
                                return 3;
                        }
                    }
                    if (this.lastLevel2 <= 0) { // 等于 0 -> 按权重随机选择候选动作
                        // Set to -1 first so the next call performs the follow-up move even if no
                        // candidate is picked here.
                        this.lastLevel2 = -1;
                        // Candidate lists are rebuilt from empty on each pick; addCandidate
                        // appends with a weight, an anim and an action code.
                        this.actionCount = 0;
                        switch (this.aOffsetBase) {
                            case 32:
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
                                if (this.aInit == 1) {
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
                        // For the default list the weights sum to 528, or 688 with the aInit 1
                        // extra; a draw r falls on the first candidate whose running sum exceeds
                        // r, e.g. r 120 lands on the second entry whose sum is 152.
                        int randMax = 0;
                        for (int i = 0; i < this.actionCount; i++) {
                            randMax += this.actionWeights[i];
                        }
                        int ring = -1;
                        // With a zero total no draw is made and the method returns 1.
                        if (randMax > 0) {
                            int acc = 0;
                            int rand = Screen.isValidIndex(randMax);
                            for (int i = 0; i < this.actionCount; i++) {
                                acc += this.actionWeights[i];
                                if (rand < acc) {
                                    this.pickedAnim = this.actionAnims[i];
                                    this.pickedAction = this.actionCodes[i];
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
                                        this.lanes[Screen
                                                .isValidIndex(this.lanes.length)]);
                                break;
                            case 32:
                                this.setAnim(
                                        this.eastTargets[Screen
                                                .isValidIndex(this.eastTargets.length)]);
                                break;
                            default:
                                this.setAnim(
                                        this.sTable[Screen
                                                .isValidIndex(this.sTable.length)]);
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

}
