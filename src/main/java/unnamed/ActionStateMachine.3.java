package unnamed;

public final class ActionStateMachine {

    public static final int[] primaryIndices = readIntTable(392, "");

    public static final int[] secondaryIndices = readIntTable(381, "");

    public static final int[][] SCRIPTS = {readIntTable(298, ""), readIntTable(240, ""), readIntTable(203, ""), readIntTable(306, ""), readIntTable(338, ""), readIntTable(361, ""), readIntTable(233, ""), readIntTable(348, ""), readIntTable(419, ""), readIntTable(279, ""), readIntTable(411, ""), readIntTable(321, ""), readIntTable(251, ""), readIntTable(328, ""), readIntTable(403, ""), readIntTable(438, ""), readIntTable(428, ""), readIntTable(371, ""), readIntTable(287, ""), readIntTable(214, ""), readIntTable(314, ""), readIntTable(268, ""), readIntTable(447, ""), readIntTable(220, ""), readIntTable(355, ""), readIntTable(261, ""), readIntTable(226, "")};

    public static int[] cooldownMsByKind;

    public static short[] shortTableA;

    public static short[] cosineTable;

    private long startTime;

    public int bNode;

    public int alphaSize;

    // The mutable tables are loaded after the final ones, in this order.
    static {
        shortTableA = readShortTable(101, "");
        cosineTable = readShortTable(30, "");
        cooldownMsByKind = readIntTable(458, "");
    }
}
