package unnamed;

public final class ActionStateMachine {
    private long currentTimesup;
    public int hasPlayedEasy;

    public static final byte[] firstByteTable = {};
    public static final byte[] secondByteTable = {};

    public static final int[][] inputCooldowns;

    public static final int[] keyReleaseBits;
    public static final int[] keyHoldCounters;

    public int[] primaryValues;
    public int[] secondaryValues;
    public int[] earIDs;
    public int[] rotBatches;
    public int[] keyBufferB;

    public static Registry registry;

    public static short[][] levelNumbers = {readShortTable(18,
            ""),
            readShortTable(12,
            ""),
            readShortTable(0,
            ""),
            readShortTable(6,
            ""),
            readShortTable(24,
            ""),
            readShortTable(21,
            ""),
            readShortTable(3,
            ""),
            readShortTable(9,
            ""),
            readShortTable(27,
            ""),
            readShortTable(15,
            "")};
}
