package unnamed;

import javax.microedition.lcdui.Graphics;

// Skeletal pose building and depth sorting, movement toward targets, camera mode setup and packed table reading.
public final class ActionStateMachine {

    public static final int[] angleTable;
    public static final int[] offsetTable;

    // pointer to the game screen instance
    public static PetScreen engine;

    private long lastTime;
    private int[] drawOrder;
    private int[] currentPose;
    private int[] targetPose;
    private int modIndex;
    private int modStep;
    private int counter;
    public int lastLevel;
    public int altitude;
    public int nodeCount;
    public int depthValue;
    public int baseIndex;
    public int heading;
    public int frameIndex;
    public int defaultColor;
    public int zoom;
    public int baseScale;
    public int zoomSin;
    public int cameraIndex;
    public int auxValue;
    public int delay;
    public int holdTime;
    public int stepIndex;
    public boolean moving;
    public int aLength;
    public int aMark;
    public int aNode;
    public int aOutput;
    public int aPosition;
    public int aQueue;
    public boolean aActive;
    public int aBase;
    public boolean pending;
    public boolean placed;
    public int aEnd;
    public int aFirst;
    public int aGap;
    public int aInit;
    public int aLevel;
    public int aOffsetBase;
    public int aRank;
    public int bTicks;
    public int slotIndex;
    public int anchorX;
    public int anchorZ;
    public int anchorState;
    public int anchorSlot;
    public int[] extraValues;
    public int bState;
    public int bPhase;
    public int bTick;
    public int bCount;

    // interpolates the pose for the given animation time, places every bone in the world and depth-sorts the draw order
    public final void updateSkeleton(int x, int y, int z, int angle, int frameTime, int varBias) {
        int prev = 0;
        // interpolated frame data
        int[] offsets = new int[PetScreen.frameCount2 * 3];

        // rotation sin/cos
        int sin = PetScreen.sinValue(-angle);
        int cos = PetScreen.cosValue(-angle);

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
        BitmapFont.pointX = PetScreen.frameTable[this.baseIndex + 3][4];
        BitmapFont.pointY = PetScreen.frameTable[this.baseIndex + 4][3];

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
        if (isDebugVisible()) {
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
                setAnimation(19);
                break;
            case 11:
            case 12:
            case 13:
                setAnimation(20);
                speed = 17920;
                break;
            case 37:
                // A negative speed walks backwards; updateMotion turns the heading around when the
                // step is negative.
                speed = -15360;
                setAnimation(47);
                break;
            case 42:
                setAnimation(131);
                speed = 12800;
                break;
            default:
                break;
        }
        setTarget(targetX, targetZ, finalHeading, speed, layer);
        setAction(action, actionArg);
        setPhase(1);
        return action;
    }

    // anchors to an object of the group; -1 takes the default slot or the object's own coordinates
    public final boolean attachToObject(int group, int slot, int x, int z) {
        if (slot == -1) {
            slot = BitmapFont.defaultSlot(group);
        }
        BitmapFont object = BitmapFont.find(group, slot);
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
            heading = BitmapFont.objects[group][slot].angle;
            aQueue = heading;
            // Horizontal positions are held with 8 fractional bits, so posX and posZ are shifted,
            // while the height is copied as it is.
            lastLevel = BitmapFont.objects[group][slot].posX << 8;
            altitude = BitmapFont.objects[group][slot].posY;
            nodeCount = BitmapFont.objects[group][slot].posZ << 8;
        }
    }

    // with a slot, the second argument is the group and the object's state is used; without, it is the state itself
    public final void applyObjectState(int slot, int groupOrState) {
        if (slot != -1) {
            groupOrState = BitmapFont.objects[groupOrState][slot].state;
        }
        setState(groupOrState, false);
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
            setAnimation(17);
            return;
        }
        lastLevel = 34304;
        altitude = 0;
        nodeCount = 24576;
        setCameraMode(mode, false);
        setAnimation(100);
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
                this.moveTo(targetX, altitude, targetZ);

                this.aFirst = this.aEnd;
                this.aEnd = layer;
                this.aInit = BitmapFont.sizeOf(layer);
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
                this.moveTo(offset, altitude, 10);
            }
        } else {
            this.aGap = -1;
            this.moveTo(targetX, altitude, targetZ);
        }
        this.aNode = finalHeading;
    }

    // steps toward the target; returns true once it is reached and no layer change is pending
    public final boolean updateMotion(boolean animated) {
        // distance for this frame from elapsed time and speed
        int T = (int) (PetScreen.frameDelta * this.aBase / 1000);
        int Tu = T >> 8;
        if (PetScreen.getPlayer(Tu) < 0x02) {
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
            this.moveTo(this.aOutput, 0, this.aPosition);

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
            this.lastLevel += T * PetScreen.sinValue(this.heading) >> 0x10;
            this.nodeCount -= T * PetScreen.cosValue(this.heading) >> 0x10;
            return false;
        }
        return false;
    }

}
