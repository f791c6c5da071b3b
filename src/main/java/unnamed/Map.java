package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implementing Runnable lets an instance be passed to a Thread. Static fields below are shared by
 * every instance and thread, while instance fields belong to each object.
 */
public class Map implements Runnable {
    /**
     * These constants are Integer objects, not int, so comparing them with == compares references
     * rather than values; use equals or unbox first.
     */
    private static final Integer minusOne;

    private static final Integer computeD;

    private static final Integer   minusOne2;

    private static final Integer  computeD3;

    private static final Integer negOne;

    private static final Integer computeD1;

    private static final Integer computeD2;

    /**
     * Final fixes only the array reference. Any code can still overwrite the elements of these
     * public tables.
     */
    public static final int[] angleTable;

    public static final int[] cycleOffsets7;

    public static final int[] effectColors;

    public static final int[] btsArr;

    public static final int[] secondaryTable;

    public static final byte[] flagBytes;

    public static final short[][] levelTable;

    public static final short[] sdstArr;

    private Map fontSheet;

    public int[] intArrayAp;

    private static int nextInt;

    /**
     * Starts as null, so readers must allow for null until an entity is assigned.
     */
    public static Map activeEntity = null;

    public static Map backScreen;

    public static Map cursor;

    public static Map defaultEntity;

    public static Map dogSprite;

    public static Map focusScreen;

    public static int gameStateG;

    public static int gameStateH;

    public static int gameStateI;

    public static boolean gameFlagJ;

    public static short[][] cellData;

    public static int counterL;

    public static int counterM;

    public static int columnIndex;

    public static int counterO;

    public static int cellCount;

    public static int columnCount;

    public static int counterR;

    public static int cellsPerPage;

    public static int counterT;

    public static int counterU;

    public static int counterV;

    public static int counterW;

    public static int counterX;

    public static int counterY;

    public static int counterZ;

    public static MIDlet midlet;

    public static String statusText = "";

    public static int backdropX;

    public static int count;

    public static int cycle;

    public static ActionStateMachine game;

    public static PetScreen canvas;

    public static int cameraX;

    public static int cameraY;

    public static boolean busy;

    public static int frameCounter;

    public static int level;

    public static int focusState;

    public static boolean keyHeld;

    public static long lastTickTime;

    public static Image background;

    public static String castleKey;

    public static int cellSize;

    public static int actionCode;

    public static String[] labelArray;

    public static boolean[] flagArray;

    public static int gridTop;

    public static int cellWidth;

    public static int cellHeight;

    public static boolean hasExtraData;

    public static int activeKind;

    public static int delayAf;

    public static short[] cellTypes;

    public static short[] cellKinds;

    public static short[] cellValues;

    public static short[] areaIndex;

    public static boolean dirtyFlag;

    public static int levelCount;

    public static int clock;

    public static int badgeX;

    public static int badgeY;

    public static int[] capacities;

    public static Map currentLoop;

    public static Map[] clusters;

    public static Map[] loopArrayAz;

    /**
     * An array of arrays, so each row may have its own length and rows may be null.
     */
    public static Map[][] cellGrid;

    public static byte[] byteBufferBk;

    public static byte[] byteBufferBl;

    public static byte[][] nextIndex;

    public static byte[][] byteGridBn;

    public static short[][] objectTable;

    public static int activeIndex;

    public static int countBq;

    public static int baseRow;

    public static int cooldown;

    public static long lastUpdateTime;

    private int cursorX;

    private boolean draggingFlag;

    private int frameTime;

    private Map childLoop;

    private int graphX;

    private int graphWidth;

    private int contentX;

    private int contentWidth;

    private Vector items;

    private int graphY;

    private Vector actionList;

    private int footerY;

    private Vector animationList;

    private char[][] charGridJ;

    private Vector ids2;

    private Map[] children;

    public PetScreen renderer;

    public int[] frameIndices;

    public Object[] objectArrayA;

    public String[] frameNames;

    /**
     * Byte fields hold only -128 to 127. Storing a larger int needs a cast that keeps the low
     * eight bits, so 200 becomes -56.
     */
    public byte byteC;

    public byte behavior;

    public String caption;

    public short[] offsetsX;

    public byte byteE;

    /**
     * Short fields hold only -32768 to 32767. A cast from int wraps, so 40000 is stored as -25536;
     * keep coordinates and sizes within that range.
     */
    public short posX;

    public short[] offsets;

    public String[] stringArrayF;

    public short depth;

    public short[] shortArrayG;

    public short depth2;

    public short[] heights;

    public short[] hotspotX;

    public short facing;

    public short screenX;

    public short[] hotspotY;

    public short screenY;

    public short cellX;

    public short cellY;

    public short flags;

    public short accel;

    public boolean actionPending;

    public int intAF;

    public int busyFlag;

    public int currentIndex;

    public boolean dirty;

    public int columnCount2;

    public int intAK;

    public int fixedWidth;

    public int cellHeightPx;

    public int frameIndex;

    public int[] ids;

    public long lastTick;

    public long deadline;

    public int intAT;

    public boolean dialogShown;

    public Image image;

}
