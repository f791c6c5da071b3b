package unnamed;

public final class ActionStateMachine {
	public int[] sTable;
	public int[] lanes;
	public int[] eastTargets;
	public int[] columnBuffer;
	public int[] outputBuffer;
	public int position;
	public int[] actionWeights;
	public int[] beamOffsets;
	public int[] beamSpeeds;
	public int status;

	public ActionStateMachine(boolean first, boolean second) {
		this(false);
		this.actionWeights = new int[12];
		this.beamOffsets = new int[12];
		this.beamSpeeds = new int[12];
		// Load the lookup tables by their numeric ids
		this.sTable = readIntTable(172,
				"");
		this.lanes = readIntTable(185,
				"");
		this.eastTargets = readIntTable(190,
				"");
		this.columnBuffer = readIntTable(178,
				"");
		this.outputBuffer = readIntTable(195,
				"");
	}
}
