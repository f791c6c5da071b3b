/*
 * Serves as sprite sheet, animation driver, bitmap font, room entity, room controller or network
 * worker, depending on the constructor used. Sheets load frame tables from .dat resources and
 * named animations from .ani resources, and drivers step those animations. Entities live in static
 * per-room pools of 20, linked into depth-ordered lists that drawing, selection and updates walk.
 * The static objectTable describes each object type and cellData holds the item-grid rows;
 * initObjects and initTiles fill them before loadLevel loads a room's art and updateRoom and
 * updateObjects run each frame. The worker thread drains a request queue over HTTP and calls back
 * a GameScreen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Runnable serves the request worker role only: the eleven-flag constructor is the one constructor
 * that starts a Thread on the new object.
 */
public class BitmapFont implements Runnable
{

    /**
     * For an animation driver, the position in the current child's frame list: -1 until the first
     * step, and raised to 0 by drawSelf and drawWithAlpha before they read it. For the tip page it
     * is the first visible wrapped line, which updateDialog keeps within the lines that do not
     * fit.
     */
    private int cursorX;
    /**
     * Frame numbers of an animation child, one unsigned byte each from the .ani resource. A
     * high-score table keeps each entry's first int here, and the tip page reads five color pairs
     * from it: the line color at even indexes and the outline color at odd ones.
     */
    public int[] frameIndices;
    /**
     * Names for some frames of an animation child, null where the .ani gave none; in a high-score
     * table, each entry's name string.
     */
    public String[] frameNames;
    /**
     * For the room controller, 21 choice ids, seven per page, that navigateItems passes to
     * applyChoice; in a high-score table, each entry's third field.
     */
    public int[] ids;
    public String[] stringArrayF;
    /**
     * Index of the child a driver plays, -1 for none. The controller reuses it as the label's y
     * position stored by setSelection.
     */
    public int currentIndex;
    /**
     * Meaning depends on the role: frame count read from a .dat header, play mode of an animation
     * child, frame an entity draws (-1 for none), extra spacing after each glyph of a font, or the
     * last item index for navigateItems.
     */
    public int frameIndex;
    /**
     * In a .dat sheet, the cell's horizontal size, halved to center X offsets. It is also a
     * child's milliseconds per frame, a moving entity's Y speed or accumulator, a font's line
     * height, a driver's draw x, a score table's entry count and navigateItems' cursor.
     */
    public int cellHeightPx;
    /**
     * In a .dat sheet, the cell's vertical size, halved to center Y offsets. It is also a moving
     * entity's speed, a font's fixed advance when positive, a driver's queued next child (-1 none)
     * and the controller's page as 256, 512 or 768.
     */
    public int fixedWidth;
    /**
     * Image that a sheet's source rectangles are cut from; for the room controller, the room image
     * whose size sets roomImageWidth, roomImageHeight and backdropX.
     */
    public Image image;
    /**
     * For the worker, the shutdown signal read by run(). For a sheet, adjustForScroll applies the
     * X offsets only while it is true. For the room controller, drawOverlay draws the badge while
     * it is true.
     */
    public boolean dirty;
    /**
     * Sheet whose children this driver plays. Only the (BitmapFont, PetScreen) constructor sets
     * it, so the driver methods need an object built that way.
     */
    private BitmapFont childLoop;
    /**
     * Four parallel queues with one entry per request, appended together by the request methods
     * and removed together in run(); every access holds this object's lock.
     */
    private Vector requestTypes;
    private Vector requestScreens;
    private Vector requestPayloads;
    private Vector requestIds;
    /**
     * Written into every request header by openRequest. setMidlet sets it from its url argument,
     * and it starts empty.
     */
    public static String statusText = "";
    /**
     * Top-level mode for updateRoom: 2 runs the item grid, 3 the purchase prompt, and any other
     * value the room itself, which resets it to 0.
     */
    public static int inputMode;
    /**
     * Top of the item-grid panel, which initGrid sets so the panel is centered above one line of
     * font 1.
     */
    public static int gridTop;
    /**
     * Pet focus chosen in updateRoom from cursorBone, 0 when none. Value 4 makes left and right
     * pick the room arrows, and the value indexes labelArray to pick the hand loop.
     */
    public static int focusState;
    /**
     * Latched while the confirm key is held, so a focus is tried once per press; cleared on
     * release and by the left and right keys.
     */
    public static boolean keyHeld;
    /**
     * Screen that every sheet draws through, set by the two-flag constructor chain from
     * BaseMidlet. Some calls cast it to GameScreen, so it has to be one there.
     */
    public static PetScreen canvas;
    /**
     * Shared sheet for cursors, arrows, badges, grid slot frames and the banner; loadSprites()
     * centers its frames on their anchor point.
     */
    public static BitmapFont cursor;
    /**
     * Sheet holding the default animations of layer 1024, which loadSprites(1024, ...) and draw
     * use for those objects.
     */
    public static BitmapFont defaultEntity;
    /**
     * Animation driver over defaultEntity, with no sheet of its own.
     */
    public static BitmapFont dogSprite;
    /**
     * Sheet loaded for room 3 and dropped again by reset.
     */
    public static BitmapFont backScreen;
    /**
     * Angle table that advanceAnimation searches for behavior 5 in play mode 3. With a single
     * entry the search loop has nothing to compare, so index 0 is chosen.
     */
    public static final int[] carAngles = new int[1];
    /**
     * Driver over the petting-hand sheet, drawn by drawOverlay at the pet's bone point.
     */
    public static BitmapFont focusScreen;
    public static boolean busy;
    /**
     * Value 2 makes drawBoard show the selected cell's price and turns grid confirmation into the
     * buy dialog; processCell sets 3 for object 46.
     */
    public static int sceneMode;
    private BitmapFont[] children;
    /**
     * Source of the app properties that every request header and the entry point URL are read
     * from; setMidlet has to run before the first request.
     */
    public static MIDlet midlet;
    /**
     * Screen x of the room image's left edge, centering it horizontally; it is added to every
     * projected screen x.
     */
    public static int backdropX;

    // Request type markers, compared by identity in run()
    private static final Integer REQ_GET_HIGH_SCORES = new Integer(1);

    /**
     * run() tests the request type with ==, so a queued type has to be one of these very objects.
     * An equal Integer built elsewhere matches no branch, and its request is just dequeued.
     */
    private static final Integer REQ_LOOKUP_NICKNAME = new Integer(2);

    private static final Integer REQ_RATE_GAME = new Integer(3);
    private static final Integer REQ_RECOMMEND_GAME = new Integer(4);

    private static final Integer REQ_REGISTER_USER = new Integer(5);

    private static final Integer REQ_ADD_HIGH_SCORE = new Integer(6);

    private static final Integer REQ_ADD_HIGH_SCORE_QUIET = new Integer(7);

    /**
     * Loads the .dat frame tables and the PNG, then the .ani children. Any Throwable from the
     * first two returns false before the children are read; otherwise the result is that of
     * loadChildren.
     */
    public boolean loadAll(String childFile, String imageFile, String dataFile)
    {
        try
        {
            loadShortTables(dataFile);
            image = PetScreen.loadImage(imageFile);
        }
        catch(Throwable ex)
        {
            return false;
        }
        return loadChildren(childFile);
    }

    /**
     * Worker loop: it takes the oldest request under the object lock, then does the blocking HTTP
     * exchange outside the lock so callers can keep queueing. It reports to the GameScreen queued
     * with the request only while dirty is false.
     */
    public void run()
    {
        do
        {
            // Checked at the start of each pass, so a shutdown that arrives during a request ends
            // the loop once that request is done.
            if(dirty)
            {
                break;
            }
            Integer requestType = null;
            GameScreen screen = null;
            String payload = null;
            synchronized(this)
            {
                // wait until a request has been queued
                while(requestTypes.size() == 0)
                {
                    try
                    {
                        if(!dirty) wait();
                    }
                    catch(InterruptedException ignore) { }
                    // Checked before waiting and after every wake, so shutdown() ends the thread
                    // even while the queue is empty.
                    if(dirty)
                    {
                        return;
                    }
                }

                // All four Vectors are read and trimmed at index 0 together inside the lock, which
                // keeps their entries aligned; the id is only discarded here.
                requestType = (Integer)requestTypes.elementAt(0);
                screen = (GameScreen)requestScreens.elementAt(0);
                payload = (String)requestPayloads.elementAt(0);
                requestTypes.removeElementAt(0);
                requestScreens.removeElementAt(0);
                requestPayloads.removeElementAt(0);
                requestIds.removeElementAt(0);
            }
            // The payload is "boardType|level" as built by requestHighScores, so it must hold a
            // bar followed by text that parses as an int.
            if(requestType == REQ_GET_HIGH_SCORES)
            {
                DataInputStream dis = null;
                HttpConnection hc = null;
                DataOutputStream dos = null;
                String boardType = null;
                int level = 0;
                int idx = payload.indexOf("|");
                boardType = payload.substring(0, idx);
                level = Integer.parseInt(payload.substring(idx + 1));
                try
                {
                    // Each branch opens its own connection, writes the common header and the
                    // command name, adds its arguments, and then calls readHeader to send the
                    // request and read the reply.
                    hc = BitmapFont.openEntryConnection();
                    dos = BitmapFont.openRequest(hc, 1);
                    dos.writeUTF("getHighScore");
                    dos.writeInt(level);
                    dos.writeInt(10);
                    if(boardType == null)
                    {
                        boardType = "";
                    }
                    dos.writeUTF(boardType);
                    // readHeader returns null unless the response code is 200. readInt on that
                    // null throws NullPointerException, which the catch below turns into the
                    // failure path.
                    dis = BitmapFont.readHeader(hc);
                    // A negative status drops the stream, which leads to onHighScoresFailed() below.
                    if(dis.readInt() < 0)
                    {
                        dis.close();
                        dis = null;
                    }
                }
                catch(Exception ignore)
                {
                    BitmapFont.closeAll(dis, dos, hc);
                    dis = null;
                    dos = null;
                    hc = null;
                }
                finally
                {
                    // dis is passed as null here so a good response stream stays open for the
                    // parse below; it and the connection are closed in that block's own finally,
                    // as closing the connection ends its stream on this phone. After an exception
                    // all three are already null, so nothing is closed twice.
                    BitmapFont.closeAll(null, dos, dis != null ? null : hc);
                }
                if(dis != null)
                {
                    // The twelve-flag constructor sets nothing, so the table starts with null
                    // arrays; the loop below allocates them as entries arrive.
                    BitmapFont scoreTable = new BitmapFont(false, false, false, false, false, false, false, false, false, false, false, false);
                    int count;
                    try
                    {
                        // After the status the reply holds a string and an int that are skipped,
                        // an int kept in frameIndex, another skipped int, and then the entry
                        // count.
                        dis.readUTF();
                        dis.readInt();
                        scoreTable.frameIndex = dis.readInt();
                        dis.readInt();
                        count = dis.readInt();
                        for(int i = 0; i < count; i++)
                        {
                            // Capacity goes 1, 3, 7 and is then capped at count. With count 10 the
                            // arrays are reallocated at i 0, 1, 3 and 7, copying the first i
                            // entries each time. A count of 0 leaves all four arrays null.
                            if(scoreTable.frameIndices == null || i >= scoreTable.frameIndices.length)
                            {
                                // grow the tables as entries actually arrive
                                int size = Math.min(count, i * 2 + 1);
                                int[] newIndices = new int[size];
                                String[] newNames = new String[size];
                                int[] newIds = new int[size];
                                String[] newStrings = new String[size];
                                if(i > 0)
                                {
                                    System.arraycopy(scoreTable.frameIndices, 0, newIndices, 0, i);
                                    System.arraycopy(scoreTable.frameNames, 0, newNames, 0, i);
                                    System.arraycopy(scoreTable.ids, 0, newIds, 0, i);
                                    System.arraycopy(scoreTable.stringArrayF, 0, newStrings, 0, i);
                                }
                                scoreTable.frameIndices = newIndices;
                                scoreTable.frameNames = newNames;
                                scoreTable.ids = newIds;
                                scoreTable.stringArrayF = newStrings;
                            }
                            // Each entry is four fields read in this order, an int, a string, an
                            // int and a string, one for each parallel array.
                            scoreTable.frameIndices[i] = dis.readInt();
                            scoreTable.frameNames[i] = dis.readUTF();
                            scoreTable.ids[i] = dis.readInt();
                            scoreTable.stringArrayF[i] = null;
                            scoreTable.stringArrayF[i] = dis.readUTF();
                        }
                        // The score table reuses cellHeightPx as its entry count, which
                        // showHighScores reads together with the arrays.
                        scoreTable.cellHeightPx = count;

                    }
                    catch(IOException e)
                    {
                        // count -1 marks a read failure; the partly filled table is dropped and
                        // onHighScoresFailed is called instead.
                        count = -1;
                    }
                    finally
                    {
                        try
                        {
                            // hc is not null here because dis came from it; closing both ends the
                            // exchange after both the good and the failed parse.
                            dis.close();
                            hc.close();
                        }
                        catch(IOException ignore) { }
                    }
                    // The callbacks are skipped after shutdown, so a screen being torn down is not
                    // called.
                    if(count > -1)
                    {
                        if(!dirty)
                        {
                            screen.showHighScores(scoreTable);
                        }
                    }
                    else
                    {
                        if(!dirty)
                        {
                            screen.onHighScoresFailed();
                        }
                    }
                }
                else
                {
                    if(!dirty)
                    {
                        screen.onHighScoresFailed();
                    }
                }
            }
            else
            if(requestType == REQ_LOOKUP_NICKNAME)
            {
                DataInputStream dis = null;
                int ret = 0;
                HttpConnection hc = null;
                DataOutputStream dos = null;
                StringBuffer msg = new StringBuffer();
                // LookupUserProp with "nickname": the reply is a status int and a string, and only
                // a positive status treats the string as the nickname.
                try
                {
                    hc = BitmapFont.openEntryConnection();
                    dos = BitmapFont.openRequest(hc, 1);
                    dos.writeUTF("LookupUserProp");
                    dos.writeUTF("nickname");
                    dis = BitmapFont.readHeader(hc);
                    ret = dis.readInt();
                    msg.append(dis.readUTF());
                }
                catch(Exception e) { }
                finally
                {
                    BitmapFont.closeAll(dis, dos, hc);
                }
                if(!dirty)
                {
                    // ret stays 0 when the request fails, so failures go to onNicknameLookupFailed(0).
                    if(ret > 0)
                    {
                        screen.onNicknameFound(msg.toString());
                    }
                    else
                    {
                        screen.onNicknameLookupFailed(ret);
                    }
                }
            }
            else
            if(requestType == REQ_RATE_GAME)
            {
                String board = null;
                int gameId = 0;
                DataInputStream dis = null;
                int rating = 0;
                HttpConnection hc = null;
                DataOutputStream dos = null;
                // requestRateGame stores only the number, so board stays null and nothing follows
                // the id. A payload of "id|board" would add the board after it.
                int barPos = payload.indexOf("|");
                if(barPos != -1)
                {
                    gameId = Integer.parseInt(payload.substring(0, barPos));
                    board = payload.substring(barPos + 1);
                }
                else
                {
                    gameId = Integer.parseInt(payload);
                }
                try
                {
                    hc = BitmapFont.openEntryConnection();
                    dos = BitmapFont.openRequest(hc, 1);
                    dos.writeUTF("RATEGAME");
                    dos.writeInt(gameId);
                    if(board != null)
                    {
                        dos.writeUTF(board);
                    }
                    dis = BitmapFont.readHeader(hc);
                    // Only the reply status is read, and a positive value counts as sent.
                    rating = dis.readInt();
                }
                catch(Exception e) { }
                finally
                {
                    BitmapFont.closeAll(dis, dos, hc);
                }
                // rating stays 0 on any failure, which sends the screen to onRatingFailed().
                if(!dirty)
                {
                    if(rating > 0)
                    {
                        screen.onRatingSent();
                    }
                    else
                    {
                        screen.onRatingFailed();
                    }
                }
            }
            else
            if(requestType == REQ_RECOMMEND_GAME)
            {
                Connection conn = null;
                Vector recipients = null;
                DataOutputStream dos = null;
                DataInputStream dis = null;
                try
                {
                    conn = BitmapFont.openEntryConnection();
                    dos = BitmapFont.openRequest((HttpConnection)conn, 1);
                    dos.writeUTF("M7RecommendGame");
                    dis = BitmapFont.readHeader((HttpConnection)conn);
                    // A positive status is followed by a count and that many strings. A negative
                    // count gives null and the failure callback, while a count of 0 gives an empty
                    // Vector, which still goes to showRecommendList.
                    if(dis.readInt() > 0)
                    {
                        int count = dis.readInt();
                        recipients = count < 0 ? null : new Vector();
                        for(int rec = 0; rec < count; rec++)
                        {
                            recipients.addElement(dis.readUTF());
                        }

                    }
                }
                catch(Exception e)
                {
                    // Any failure, including a partly read list, ends in onRecommendFailed().
                    recipients = null;
                }
                finally
                {
                    // Each close has its own try, so a failing close does not skip the ones after
                    // it.
                    try
                    {
                        if(dos != null)
                        {
                            dos.close();
                        }
                    }
                    catch(IOException ignore) { }
                    try
                    {
                        if(dis != null)
                        {
                            dis.close();
                        }
                    }
                    catch(IOException ignore) { }
                    try
                    {
                        if(conn != null)
                        {
                            conn.close();
                        }
                    }
                    catch(IOException ignore) { }
                }
                if(!dirty)
                {
                    if(recipients != null)
                    {
                        screen.showRecommendList(recipients);
                    }
                    else
                    {
                        screen.onRecommendFailed();
                    }
                }
            }
            else
            if(requestType == REQ_ADD_HIGH_SCORE)
            {
                StringBuffer buffer = new StringBuffer();
                String board = null;
                String name = null;
                // submitScore builds "score|name", so secondBar is -1 unless the name itself holds
                // a bar; board then stays null, and addScore sends it as an empty string.
                int firstBar = payload.indexOf("|");
                int secondBar = payload.indexOf("|", firstBar + 1);
                int score = Integer.parseInt(payload.substring(0, firstBar));
                if(secondBar != -1)
                {
                    name = payload.substring(firstBar + 1, secondBar);
                    board = payload.substring(secondBar + 1);
                }
                else
                {
                    name = payload.substring(firstBar + 1);
                }
                // addScore does the whole exchange on this worker thread and returns the server
                // status, or -1 when it fails before reading it.
                int res = addScore(score, name, board, buffer);
                if(!dirty)
                {
                    if(res >= 0)
                    {
                        screen.onScoreSubmitted(buffer.toString());
                    }
                    else
                    {
                        screen.onScoreSubmitFailed();
                    }
                }
            }
            else
            if(requestType == REQ_ADD_HIGH_SCORE_QUIET)
            {
                StringBuffer buffer = new StringBuffer();
                String board = null;
                String name = null;
                // Same parsing as the reported submission; submitScoreQuietly builds the payload
                // the same way.
                int firstBar = payload.indexOf("|");
                int secondBar = payload.indexOf("|", firstBar + 1);
                int score = Integer.parseInt(payload.substring(0, firstBar));
                if(secondBar != -1)
                {
                    name = payload.substring(firstBar + 1, secondBar);
                    board = payload.substring(secondBar + 1);
                }
                else
                {
                    name = payload.substring(firstBar + 1);
                }
                int res = addScore(score, name, board, buffer);
                // Failures are silent here; only a non-negative result reaches clearPendingScore().
                if(!dirty && res >= 0)
                {
                    screen.clearPendingScore();
                }
            }
            else
            if(requestType == REQ_REGISTER_USER)
            {
                HttpConnection hc = null;
                DataOutputStream dos = null;
                DataInputStream is = null;
                String name = null;
                String password = null;
                // lastIndexOf splits at the final bar, so a name that contains bars keeps them and
                // only the text after the last bar becomes the password. With no bar the password
                // is left out of the request.
                int sep = payload.lastIndexOf('|');
                int ret = 0;
                if(sep >= 0)
                {
                    name = payload.substring(0, sep);
                    password = payload.substring(sep + 1);
                }
                else
                {
                    name = payload;
                }
                StringBuffer buf = new StringBuffer();
                try
                {
                    hc = BitmapFont.openEntryConnection();
                    dos = BitmapFont.openRequest(hc, 1);
                    dos.writeUTF("REGISTERUSER");
                    dos.writeUTF(name);
                    if(password != null)
                    {
                        dos.writeUTF(password);
                    }
                    is = BitmapFont.readHeader(hc);
                    ret = is.readInt();
                    buf.append(is.readUTF());
                }
                catch(Exception e) { }
                finally
                {
                    BitmapFont.closeAll(is, dos, hc);
                }
                // On failure the server's message, possibly empty, and the status, 0 if none was
                // read, both go to the screen.
                if(!dirty)
                {
                    String bufStr = buf.toString();
                    if(ret > 0)
                    {
                        screen.onRegistered(bufStr);
                    }
                    else
                    {
                        screen.onRegisterFailed(bufStr, ret);
                    }
                }
            }
        } while(true);
    }

    /**
     * Returns the sheet frame at position cursorX (0 while cursorX is negative) in the child
     * chosen by currentIndex.
     */
    public int selectedValue()
    {
        int idx = 0;
        if(cursorX >= 0)
        {
            idx = cursorX;
        }
        // currentIndex must be 0 or more here; drawSelf and drawWithAlpha check that before
        // calling.
        return (currentIndex >= 0 ? childLoop.getChild(currentIndex) : null).frameIndices[idx];
    }

    /**
     * dirty is set before taking the lock so run() sees it at its next check; notify wakes a
     * worker blocked in wait() on the empty queue.
     */
    public void shutdown()
    {
        dirty = true;
        synchronized(this)
        {
            notify();
        }
    }

    public static boolean isSupported()
    {
        return true;
    }

    /**
     * Same as the three-argument loadAll, except that the image is recolored through the palette
     * file by loadPalettedImage.
     */
    public boolean loadAll(String childFile, String imageFile, String palFile, String dataFile)
    {
        try
        {
            loadShortTables(dataFile);
            image = loadPalettedImage(imageFile, palFile);
        }
        catch(Throwable throwable)
        {
            return false;
        }
        return loadChildren(childFile);
    }

    /**
     * Blocking score submission shared by both score requests; it returns the server's status int
     * and appends the reply message to buffer.
     */
    public static int addScore(int score, String name, String board, StringBuffer buffer)
    {
        DataInputStream dis = null;
        // res stays -1 unless the status int is read. It is set before the message is read, so a
        // failure on the message still returns the status with buffer unchanged.
        int res = -1;
        HttpConnection hc = null;
        DataOutputStream dos = null;
        try
        {
            hc = openEntryConnection();
            dos = openRequest(hc, 1);
            dos.writeUTF("addHighScore");
            dos.writeInt(score);
            // null name and board go out as empty strings, because writeUTF cannot write null.
            if(name == null)
            {
                name = "";
            }
            dos.writeUTF(name);
            if(board == null)
            {
                board = "";
            }
            dos.writeUTF(board);
            dis = readHeader(hc);
            res = dis.readInt();
            buffer.append(dis.readUTF());
        }
        catch(Exception e) { }
        finally
        {
            closeAll(dis, dos, hc);
        }
        return res;
    }

    /**
     * Sets up the connection as a POST and writes the header that starts every command. The caller
     * then writes the command name and its arguments on the returned stream.
     */
    public static DataOutputStream openRequest(HttpConnection hc, int size)
    {
        String contentType = null;
        DataOutputStream dos = null;
        try
        {
            // The method has to be set before any request property or stream, because
            // HttpConnection allows that only in its setup state.
            hc.setRequestMethod("POST");
            // poll the JAD file to get the content type field
            contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
            if(contentType != null)
            {
                // map NONE to null
                if("NONE".equals(contentType))
                {
                    contentType = null;
                }
            }
            else
            {
                // add the default content type
                contentType = "*/*";
            }
            // set the content type if properly defined
            if(contentType != null)
            {
                hc.setRequestProperty("content-type", contentType);
            }

            // set the accept field for the result
            hc.setRequestProperty("accept", "*/*");
            // The output stream is opened only after all request properties, since headers cannot
            // change once the body is being written.
            dos = new DataOutputStream(hc.openOutputStream());

            String userTag = null;
            // The property that holds the user id can be named by another property; without it a
            // default property name is used.
            if(midlet.getAppProperty("UNITYUSERTAG") != null)
            {
                userTag = midlet.getAppProperty("UNITYUSERTAG").trim();
            }
            else
            {
                userTag = "UNITYUSERID";
            }
            // A fixed first field, then the user id and the device id from the app properties; the
            // device id property has to hold an int.
            dos.writeInt(90001);
            dos.writeUTF(midlet.getAppProperty(userTag).trim());
            dos.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
            // The game id is optional: it is -1 when its property is missing or does not parse.
            int gameId = -1;
            try
            {
                String gid;
                gid = midlet.getAppProperty("UNITYGAMEID");
                if(gid != null)
                {
                    gameId = Integer.parseInt(gid.trim());
                }
            }
            catch(Exception exception)
            {
                gameId = -1;
            }
            dos.writeInt(gameId);
            // statusText, a zero and the size argument close the header; every caller in this
            // class passes a size of 1.
            dos.writeUTF(statusText);
            dos.writeInt(0);
            dos.writeInt(size);
        }
        catch(Throwable tt)
        {
            // sneakyThrow turns checked exceptions such as IOException into RuntimeException, so
            // the callers' catch(Exception) blocks still catch them.
            throw sneakyThrow(tt);
        }
        return dos;
    }

    /**
     * Reloads the shared cursor, default-entity and petting-hand sheets and creates the drivers
     * over them.
     */
    public static void loadSprites()
    {
        cursor = null;
        defaultEntity = null;
        dogSprite = null;
        backScreen = null;
        focusScreen = null;
        // The old references are cleared and a collection is requested before loading, so the old
        // and new images are not held at the same time.
        System.gc();
        cursor = new BitmapFont(canvas);
        cursor.image = PetScreen.loadImage("/gS.png");
        cursor.loadShortTables("/gS.dat");
        // Shifting the offsets by half the cell size centers each frame on the point it is drawn
        // at.
        cursor.shiftOffsets(cursor.cellHeightPx / 2, cursor.fixedWidth / 2);
        defaultEntity = new BitmapFont(canvas, false);
        defaultEntity.loadAll("/gA.ani", "/gA.png", "/gA.dat");
        defaultEntity.shiftOffsets(defaultEntity.cellHeightPx / 2, defaultEntity.fixedWidth / 2);
        // dogSprite and focusScreen are drivers whose childLoop is a loaded sheet; they have no
        // frames of their own.
        dogSprite = new BitmapFont(defaultEntity, canvas);
        BitmapFont animation = new BitmapFont(canvas, false);
        animation.loadAll("/pettingHand.ani", "/pettingHand.png", "/pettingHand.dat");
        animation.shiftOffsets(animation.cellHeightPx / 2, animation.fixedWidth / 2);
        focusScreen = new BitmapFont(animation, canvas);
        // The names of the hand's loops for focus states 0 to 4 are lost: placeholders.
        labelArray = new String[] {"0", "1", "2", "3", "4"};
    }

    /**
     * Color of the filled circles of layer 1280, used by draw and drawBoard.
     */
    public static final int[] effectColors = new int[1];
    /** Number of rooms in each group of {@link #roomOrder}. */
    public static final int[] groupSizes = { 3, 3 };
    /**
     * Rooms listed group by group; with group sizes 3 and 3, the group walks read only positions 0
     * to 5.
     */
    public static final byte[] roomOrder = { 0, 1, 2, 3, 4, 5, 6 };
    /**
     * Sheet loaded for room 2 whose frames 0 and 1 set the tip page layout and are drawn by
     * drawPage and drawCornerIcon.
     */
    public static BitmapFont activeEntity;
    /**
     * Value 1 picks the night palettes in loadLevel; setDialog case 6 picks its message by whether
     * it is 0.
     */
    public static int timeOfDay;
    /**
     * Number of cells in the open grid, copied from cellData by initGrid.
     */
    public static int cellCount;
    public static int roomImageWidth;
    public static int roomImageHeight;
    /**
     * The pet and action state that the controller reads and writes, such as shownRoom, petRoom,
     * cursorBone and the hint fields.
     */
    public static ActionStateMachine game;
    /**
     * Point where objects with flag 0x10 are drawn, set by setPosition.
     */
    public static int cameraX;
    public static int cameraY;
    public static Image background;
    /**
     * Animation name for object 41, built by processCell and looked up by loadSprites.
     */
    public static String castleKey;
    public static int cellSize;
    /**
     * Prices of the open grid's cells, filled by initGrid only when its last argument is true.
     */
    public static short[] cellPrices;
    public static int levelCount;
    /**
     * Sheet loaded for room 6.
     */
    public static BitmapFont currentLoop;
    /** Object sprites for each level. */
    public static BitmapFont[] clusters;
    /**
     * Five slots, of which loadBackdrop fills 0, 1, 3 and 4; releaseSprites clears them all.
     */
    public static BitmapFont[] backdropSprites;
    /**
     * Seven rooms of 20 pooled entities each; a slot whose behavior is -1 is free.
     */
    public static BitmapFont[][] cellGrid;
    /** First entry of each list in {@link #cellGrid}. */
    public static byte[] listHeads;
    /** Free entries left in each list. */
    public static byte[] freeSlots;
    /**
     * Links of each room's list, indexed by slot and holding -1 at the ends; listHeads gives the
     * first slot.
     */
    public static byte[][] nextIndex;
    public static byte[][] prevIndex;
    /**
     * 71 rows of 14 shorts, one per object type. Columns 0 and 1 are label ids for off and on, 2
     * the grid icon frame, 3 and 4 the approach offset, 5 and 6 the badge offset, 7 and 8 the draw
     * offset, 9 the kind, 10 the layer, 11 the sheet index, and 12 and 13 the child index for off
     * and on.
     */
    public static short[][] objectTable;
    /**
     * One static counter: tickMonsters reaches it through cellGrid[room][i].cooldown, but every
     * entity reads and writes this same value.
     */
    public static int cooldown;
    /**
     * Time at which object 53 may start its next ambient animation, 0 when none is scheduled;
     * loadLevel resets it.
     */
    public static long lastUpdateTime;
    /**
     * Tip page layout from loadLevel's room 2 branch. frameTime is the legend top, graphX and
     * graphWidth the horizontal band, graphY and footerY the chart top and height, and contentX
     * and contentWidth the text top and height. advanceFrame reuses graphWidth as a step counter.
     */
    private int frameTime;
    private int graphX;
    private int graphWidth;
    private int contentX;
    private int contentWidth;
    private int graphY;
    private int footerY;
    /**
     * Object type, the row of objectTable that this entity uses; -1 marks a free pool slot.
     */
    public byte behavior;
    /**
     * Depth used to order the room list, highest first; it also sizes the circles of layer 1280.
     */
    public short posZ;
    /**
     * Screen position from computeScreenX and projectHeight, or a percentage of the screen when
     * flag 0x200 is set.
     */
    public short drawX;
    public short drawY;
    /**
     * Bits as the code tests them: 1 selectable by cursor and list walks, 2 on, 0x10 drawn at the
     * camera point, 0x20 not drawn, 0x40 held still, 0x80 reversed direction, 0x200 position in
     * percent, 0x400 Z movement reversed.
     */
    public short flags;

    /** Load the graphical assets for the level. */
    public final void loadLevel(int level)
    {
        // reset drops every previous room sheet first, so only one room's art is held at a time.
        this.reset();
        if (level == 0) {
            this.image = PetScreen.loadImage("/kiB.png");
            clusters[0] = new BitmapFont(canvas, false);
            clusters[0].loadAll("/kiO.ani", "/kiO.png", "/kiO.dat");
            // Binds objectTable columns 12 and 13 for objects of layer 256 whose sheet index is
            // this room; it has to run after clusters[level] is loaded.
            loadSprites(256, 0);
            loadBackdrop(0);
            int idx = findIndex(69, 0);
            if (idx != -1) {
                // Object type 69 in room 0 is shown only while toiletTrainingCount is below 5, and trainingPadShown
                // records which way it went.
                if (game.toiletTrainingCount < 5) {
                    game.trainingPadShown = true;
                    enableSprite(0, idx);
                } else {
                    game.trainingPadShown = false;
                    disableSprite(0, idx);
                }
            }
            // Points object 52's animation at the named loop in this room's cluster and restarts
            // its timer.
            assignLabel("fridgeClock", 0, 0);
        }
        if (level == 1) {
            this.image = PetScreen.loadImage("/loB.png");
            clusters[1] = new BitmapFont(canvas, false);
            clusters[1].loadAll("/loO.ani", "/loO.png", "/loO.dat");
            loadSprites(256, 1);
            if (level != 2) {
                loadBackdrop(1);
            } else {
                loadBackdrop(3);
            }
            assignLabel("lavalamp", 1, 1);
        }
        if (level == 2) {
            if (timeOfDay == 1) {
                this.image = loadPalettedImage("/stB.png", "/stB_night.pal");
            } else {
                this.image = PetScreen.loadImage("/stB.png");
            }
            clusters[2] = new BitmapFont(canvas, false);
            if (timeOfDay == 1) {
                clusters[2].loadAll("/stO.ani", "/stO.png", "/stO_night.pal", "/stO.dat");
            } else {
                clusters[2].loadAll("/stO.ani", "/stO.png", "/stO.dat");
            }
            loadSprites(256, 2);
            if (level == 2) {
                loadBackdrop(3);
            }
            // The screen sheet for room 2 replaces any earlier reference; reset has already
            // dropped the previous one.
            BitmapFont.activeEntity = null;
            BitmapFont.activeEntity = new BitmapFont(canvas);
            BitmapFont.activeEntity.image = PetScreen.loadImage("/pc.png");
            BitmapFont.activeEntity.loadShortTables("/pc.dat");
            RhythmScene scene = PetScreen.playState;
            // Tip and chart page layout, in pixels, from the screen size and the heights of frames
            // 0 and 1 of the sheet just loaded. The chart takes 90% of the width, centered, and
            // its top is at 30% of the height unless frame 0 is taller.
            int margin = PetScreen.screenHeight / 20;
            int gap = PetScreen.screenHeight * 5 / 100;
            int bottom = BitmapFont.activeEntity.getHeight(1) + gap;
            ((BitmapFont) scene).graphWidth = PetScreen.screenWidth * 90 / 100;
            ((BitmapFont) scene).graphX = (PetScreen.screenWidth - ((BitmapFont) scene).graphWidth) / 2;
            ((BitmapFont) scene).frameTime = BitmapFont.activeEntity.getHeight(0) + margin;
            ((BitmapFont) scene).graphY = PetScreen.screenHeight * 30 / 100;
            // Example with a 240x320 screen and frame heights 20 and 24: graphWidth 216, graphX
            // 12, margin and gap 16, bottom 40, graphY 96 + 3 = 99, frameTime 36 - 4 = 32,
            // contentX 36, contentWidth 320 - 72 - 40 = 208 and footerY 320 - 99 - 40 - 16 - 24 =
            // 141.
            if (BitmapFont.activeEntity.getHeight(0) > ((BitmapFont) scene).graphY) {
                ((BitmapFont) scene).graphY = BitmapFont.activeEntity.getHeight(0);
            }
            ((BitmapFont) scene).contentX = BitmapFont.activeEntity.getHeight(0) + margin;
            ((BitmapFont) scene).contentWidth = PetScreen.screenHeight - ((BitmapFont) scene).contentX * 2 - bottom;
            ((BitmapFont) scene).graphY += 3;
            ((BitmapFont) scene).frameTime -= 4;
            ((BitmapFont) scene).footerY = PetScreen.screenHeight - ((BitmapFont) scene).graphY - bottom - gap - BitmapFont.activeEntity.getHeight(1);
            assignLabel("screensaver", 2, 2);
        }
        if (level == 3) {
            // Room 3 also loads a second full-screen image into background, which reset clears.
            background = PetScreen.loadImage("/wP.png");
            if (timeOfDay != 1) {
                image = PetScreen.loadImage("/grB.png");
            } else {
                image = loadPalettedImage("/grB.png", "/grB_night.pal");
            }
            clusters[3] = new BitmapFont(canvas, false);
            if (timeOfDay != 1) {
                clusters[3].loadAll("/grO.ani", "/grO.png", "/grO.dat");
            } else {
                clusters[3].loadAll("/grO.ani", "/grO.png", "/grO_night.pal", "/grO.dat");
            }
            loadSprites(256, 3);
            BitmapFont.backScreen = new BitmapFont(canvas);
            BitmapFont.backScreen.image = PetScreen.loadImage("/tS.png");
            BitmapFont.backScreen.loadShortTables("/tS.dat");
            BitmapFont.backScreen.shiftOffsets(BitmapFont.backScreen.cellHeightPx / 2, BitmapFont.backScreen.fixedWidth / 2);
        }
        if (level == 4) {
            if (timeOfDay != 1) {
                this.image = PetScreen.loadImage("/laB.png");
            } else {
                this.image = loadPalettedImage("/laB.png", "/laB_night.pal");
            }
            clusters[4] = new BitmapFont(canvas, false);
            if (timeOfDay == 1) {
                clusters[4].loadAll("/laO.ani", "/laO.png", "/laO_night.pal", "/laO.dat");
            } else {
                clusters[4].loadAll("/laO.ani", "/laO.png", "/laO.dat");
            }
            loadSprites(256, 4);
            loadBackdrop(4);
            assignLabel("ripples", 4, 4);
        }
        if (level == 5) {
            if (timeOfDay == 1) {
                this.image = loadPalettedImage("/plB.png", "/plB_night.pal");
            } else {
                this.image = PetScreen.loadImage("/plB.png");
            }
            clusters[5] = new BitmapFont(canvas, false);
            if (timeOfDay != 1) {
                clusters[5].loadAll("/plO.ani", "/plO.png", "/plO.dat");
            } else {
                clusters[5].loadAll("/plO.ani", "/plO.png", "/plO_night.pal", "/plO.dat");
            }
            loadSprites(256, 5);
        }
        // Room 6 calls neither loadSprites nor loadBackdrop; it loads the sk sheet into
        // currentLoop besides its cluster.
        if (level == 6) {
            this.image = PetScreen.loadImage("/shB.png");
            clusters[6] = new BitmapFont(canvas, false);
            clusters[6].loadAll("/shO.ani", "/shO.png", "/shO.dat");
            BitmapFont.currentLoop = new BitmapFont(canvas);
            BitmapFont.currentLoop.image = PetScreen.loadImage("/sk.png");
            BitmapFont.currentLoop.loadShortTables("/sk.dat");
            assignLabel("movingthing", 6, 6);
        }
        // backdropX centers the room image; an image wider than the screen gives a negative
        // offset, so 256 wide on a 240 screen gives -8.
        if (this.image != null) {
            BitmapFont.roomImageWidth = this.image.getWidth();
            BitmapFont.roomImageHeight = this.image.getHeight();
            BitmapFont.backdropX = (PetScreen.screenWidth - BitmapFont.roomImageWidth) / 2;
        }
        // With lastUpdateTime at 0, object 53 schedules a fresh ambient animation once its current
        // one has ended.
        BitmapFont.lastUpdateTime = 0L;
        BitmapFont.game.shownRoom = level;
        // shownRoom and shownArea are updated only after all assets are loaded, and then the active sprite
        // is refreshed.
        BitmapFont.game.shownArea = toBucket(level);
        BitmapFont.updateSelection();
        RhythmScene.arrivalPending = true;
    }

    /**
     * Fills one backdropSprites slot; only indexes 0, 1, 3 and 4 load anything. Sheets 1, 3 and 4
     * have animations, and loadSprites(512, index) binds the layer-512 objects to them; sheet 0
     * gets frame tables only, and load errors on it are swallowed.
     */
    public static void loadBackdrop(int index)
    {
        if (index == 0) {
            BitmapFont.backdropSprites[0] = new BitmapFont(BitmapFont.canvas, false);
            final BitmapFont loop = BitmapFont.backdropSprites[0];
            final String[] label = loop.frameNames;
            try {
                loop.loadShortTables("/fO.dat");
                loop.image = PetScreen.loadImage("/fO.png");
            } catch (Throwable t) {}
            BitmapFont.backdropSprites[0].shiftOffsets(BitmapFont.backdropSprites[0].cellHeightPx / 2, BitmapFont.backdropSprites[0].fixedWidth / 2);
        }
        if (index == 1) {
            BitmapFont.backdropSprites[1] = new BitmapFont(BitmapFont.canvas, false);
            BitmapFont.backdropSprites[1].loadAll("/hO.ani", "/hO.png", "/hO.dat");
            // loadSprites needs the sheet's children in place, so it follows loadAll; the offsets
            // are shifted afterwards.
            loadSprites(512, 1);
            BitmapFont.backdropSprites[1].shiftOffsets(BitmapFont.backdropSprites[1].cellHeightPx / 2, BitmapFont.backdropSprites[1].fixedWidth / 2);
        }
        if (index == 3) {
            BitmapFont.backdropSprites[3] = new BitmapFont(BitmapFont.canvas, false);
            BitmapFont.backdropSprites[3].loadAll("/iTO.ani", "/iTO.png", "/iTO.dat");
            loadSprites(512, 3);
            BitmapFont.backdropSprites[3].shiftOffsets(BitmapFont.backdropSprites[3].cellHeightPx / 2, BitmapFont.backdropSprites[3].fixedWidth / 2);
        }
        if (index == 4) {
            BitmapFont.backdropSprites[4] = new BitmapFont(BitmapFont.canvas, false);
            BitmapFont.backdropSprites[4].loadAll("/oTO.ani", "/oTO.png", "/oTO.dat");
            loadSprites(512, 4);
            BitmapFont.backdropSprites[4].shiftOffsets(BitmapFont.backdropSprites[4].cellHeightPx / 2, BitmapFont.backdropSprites[4].fixedWidth / 2);
        }
    }

    /** Inserts a new entity into the given list, which is kept ordered by depth. */
    public static void addSortedEntity(int list, int kind, int x, int y, int depth, int entityFlags, long time)
    {
        // The list is a doubly linked chain through nextIndex/prevIndex and is kept in descending
        // posZ order from listHeads. An entry with the same depth as existing ones goes after
        // them.
        byte next = listHeads[list];
        byte slot;
        byte prev;
        if (next != -1) {
            // With every slot of a non-empty list taken, the new entity is dropped silently.
            if (freeSlots[list] == 0) {
                return;
            }
            // The first free slot is found by scanning for behavior -1 from slot 0; freeSlots
            // above zero is relied on to mean one exists.
            for (slot = 0; cellGrid[list][slot].behavior != -1; slot++) {}
            // Example: inserting depth 155 into a list of depths 500, 500, 256, 0 walks past both
            // 500s and 256, stops with last at the 0 entry, and links the new entry between 256
            // and 0.
            if (depth <= cellGrid[list][next].posZ) {
                byte following = nextIndex[list][next];
                byte last;
                while (true) {
                    last = next;
                    next = following;
                    if (next == -1) {
                        break;
                    }
                    following = nextIndex[list][next];
                    if (depth > cellGrid[list][next].posZ) {
                        following = -1;
                    }
                }
                // last ends at the first entry shallower than depth, or at the tail. The new entry
                // goes in front of last, or after it when even the tail is at least as deep.
                prev = prevIndex[list][last];
                if (depth <= cellGrid[list][last].posZ) {
                    prev = last;
                    next = -1;
                } else {
                    next = last;
                }
            } else {
                // A depth greater than the head's makes the new entity the head, with next still
                // pointing at the old head.
                prev = -1;
            }
        } else {
            // An empty list starts over at slot 0 with a full count of 20 free slots, which the
            // decrement below brings to 19.
            next = -1;
            prev = -1;
            slot = 0;
            freeSlots[list] = 20;
        }
        // A new object replaces whatever was in the slot, so references to the old entity no
        // longer follow the grid.
        cellGrid[list][slot] = new BitmapFont(kind, x, y, depth, entityFlags, time);
        prevIndex[list][slot] = prev;
        nextIndex[list][slot] = next;
        // Both neighbors are relinked to the new slot; without a predecessor the slot becomes the
        // list head.
        if (next != -1) {
            prevIndex[list][next] = slot;
        }
        if (prev != -1) {
            nextIndex[list][prev] = slot;
        } else {
            listHeads[list] = slot;
        }
        freeSlots[list]--;
        // This switch tests the type passed in, not the kind read from column 9. Types 5, 6, 7, 66
        // and 68 start hidden from draw, and type 8 starts with 0x40 set, so updateObjects does
        // not move it.
        switch (kind) {
            case 5:
            case 6:
            case 7:
            case 66:
            case 68:
                setEntityFlag(slot, list, 32);
                return;
            case 8:
                setEntityFlag(slot, list, 64);
                break;
            default:
                break;
        }
    }

    /** Draws this entity with the sprite set its object type belongs to. */
    public void draw(Graphics graphics)
    {
        // Nothing is drawn while flag 0x20 is set. Column 10 picks the sheet family and column 11
        // the sheet within it, and frameIndex, set by advanceAnimation, is the frame drawn.
        if ((flags & 0x20) == 0) {
            byte type = this.behavior;
            short layer = objectTable[type][10];
            short index = objectTable[type][11];
            switch (layer) {
                // Layer 256 frames cover the whole room, so they are drawn at the room's left edge
                // and top and the entity position is not used.
                case 256:
                    if (frameIndex != -1 && index != -1) {
                        clusters[index].drawSprite(graphics, frameIndex, backdropX, 0, false);
                        return;
                    }
                    break;
                case 512: {
                    int x;
                    int y;
                    // Flag 0x10 puts the object at the camera point set by setPosition instead of
                    // at its own projected position.
                    if ((flags & 0x10) == 0) {
                        x = objectTable[type][7] + drawX;
                        y = objectTable[type][8] + drawY;
                    } else {
                        x = objectTable[type][7] + cameraX;
                        y = objectTable[type][8] + cameraY;
                    }
                    if (frameIndex != -1) {
                        backdropSprites[index].drawSprite(graphics, frameIndex, x, y, false);
                    }
                    break;
                }
                case 768: {
                    int x = objectTable[type][7] + drawX;
                    int y = objectTable[type][8] + drawY;
                    if (frameIndex != -1) {
                        cursor.drawSprite(graphics, frameIndex, x, y, false);
                        return;
                    }
                    break;
                }
                case 1024: {
                    // Type 45 is not drawn while the play-state scene is playing.
                    if (this.behavior == 45 && PetScreen.playState.isPlaying()) {
                        break;
                    }
                    int x = objectTable[type][7] + drawX;
                    int y = objectTable[type][8] + drawY;
                    if (frameIndex != -1) {
                        defaultEntity.drawSprite(graphics, frameIndex, x, y, false);
                        return;
                    }
                    break;
                }
                case 1280: {
                    int x = objectTable[type][7] + drawX;
                    int y = objectTable[type][8] + drawY;
                    // The radius shrinks with depth: at posZ 0 it is 14*180/160 = 15, then
                    // 15*128/208 = 9, giving an inner highlight arc of radius 6 from 20 to 100
                    // degrees.
                    int radius = projectDepth(14, posZ);
                    int inner = radius - 3;
                    graphics.setColor(effectColors[0]);
                    graphics.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
                    graphics.setColor(16777215);
                    graphics.drawArc(x - inner, y - inner, inner << 1, inner << 1, 20, 80);
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * For each type whose layer and sheet index match, it looks up the animation names in the
     * chosen sheet and stores their child indexes in columns 12 and 13. Column 2 gets the first
     * frame of the first child found, if it was still -1. Layers other than 256, 512 and 1024 do
     * nothing.
     */
    public static void loadSprites(final int layer, final int index)
    {
        // triples of object type, animation name index, second animation name index
        final short[] spriteRules = { 26, 0, -1, 27, 1, -1, 28, 2, -1, 1, 3, -1, 21, 4, -1, 5, 5, -1, 11, 6, -1, 10, 7, -1, 20, 8, -1, 4, 9, -1, 69, 10, -1, 45, 12, 11, 30, 13, -1, 33, 14, -1, 34, 15, -1, 38, 16, -1, 36, -1, 17, 40, 18, -1, 41, 20, 19, 0, 21, -1, 2, 22, -1, 3, 23, -1, 6, 24, -1, 7, 25, -1, 12, 26, -1, 12, 27, -1, 22, 28, -1, 23, 29, -1, 24, 30, -1, 54, 31, -1, 55, 32, -1, 56, 33, -1, 57, 34, -1, 8, 35, -1, 9, 36, -1 };
        final String[] spriteNames = { "tap", "foodBowl", "waterBowl", "bone", "dogcomb", "car", "rope", "tugtoy", "dogbrush", "chicken", "paper", "cameraOff", "cameraOn", "music", "flowerdefault", "firehydrant", "icecream1", "treat", "fountain", "dust", "", "teddy", "wellie", "rabbit", "fairy", "heli", "bumbleBall", "bubble", "powder", "shampoo", "tablets", "lamp", "loto", "pixidust", "flowers", "robotdef", "dogdefault" };
        BitmapFont spriteSet;
        if (layer != 256) {
            if (layer != 512) {
                if (layer != 1024) {
                    return;
                }
                spriteSet = BitmapFont.defaultEntity;
            } else {
                spriteSet = BitmapFont.backdropSprites[index];
            }
        } else {
            spriteSet = BitmapFont.clusters[index];
        }
        // Only the first rule whose first element equals the type is used; a type without a rule
        // keeps its columns.
        for (int i = 0; i < 71; ++i) {
            int ruleIndex;
            if (BitmapFont.objectTable[i][10] == layer && BitmapFont.objectTable[i][11] == index) {
                int j = 0;
                do {
                    // Linear search in steps of three, comparing only the first element of each
                    // triple.
                    if (j >= spriteRules.length) {
                        ruleIndex = -1;
                        break;
                    }
                    if (spriteRules[j] == i) {
                        ruleIndex = j;
                        break;
                    }
                    j += 3;
                } while (true);
            }
            else {
                ruleIndex = -1;
            }
            if (ruleIndex != -1) {
                // The third element of a rule names the off-state animation stored in column 12,
                // and the second (below) the on-state one stored in column 13.
                if (spriteRules[ruleIndex + 2] != -1) {
                    final int indexOfName = spriteSet.indexOfName(spriteNames[spriteRules[ruleIndex + 2]]);
                    BitmapFont.objectTable[i][12] = (short)indexOfName;
                    final BitmapFont child = spriteSet.getChild(indexOfName);
                    // indexOfName returns -1 for a missing name and getChild(-1) returns null, so
                    // a missing name stores -1 and leaves column 2 alone.
                    if (child != null && BitmapFont.objectTable[i][2] == -1) {
                        BitmapFont.objectTable[i][2] = (short)child.frameIndices[0];
                    }
                }
                if (spriteRules[ruleIndex + 1] != -1) {
                    // Some types pick their animation by state. Type 41 uses castleKey. Type 33
                    // uses "flower" plus cellSize when cellSize is nonzero, so cellSize 3 gives
                    // "flower3". Type 9 uses "doganimation" when secondPageRewarded is set, and type 8
                    // uses "robotani" when thirdPageRewarded is set. Every other type uses the listed
                    // name.
                    int indexOfName = ((spriteRules[ruleIndex] == 41) ? spriteSet.indexOfName(castleKey) : ((spriteRules[ruleIndex] == 33 && cellSize != 0) ? spriteSet.indexOfName(new StringBuffer().append("flower").append(cellSize).toString()) : ((spriteRules[ruleIndex] == 9 && RhythmScene.secondPageRewarded) ? spriteSet.indexOfName("doganimation") : ((spriteRules[ruleIndex] == 8 && RhythmScene.thirdPageRewarded) ? spriteSet.indexOfName("robotani") : spriteSet.indexOfName(spriteNames[spriteRules[ruleIndex + 1]])))));
                    BitmapFont.objectTable[i][13] = (short)indexOfName;
                    final BitmapFont altChild = spriteSet.getChild(indexOfName);
                    if (altChild != null) {
                        if (BitmapFont.objectTable[i][2] == -1) {
                            BitmapFont.objectTable[i][2] = (short)altChild.frameIndices[0];
                        }
                        // These tweaks go into the shared child itself, so every entity that plays
                        // it is affected: types 5 and 7 get play mode 3, type 45 500 ms per frame
                        // and type 30 250 ms per frame.
                        switch (i) {
                            case 5:
                            case 7: {
                                altChild.frameIndex = 3;
                                break;
                            }
                            case 45: {
                                altChild.cellHeightPx = 500;
                                break;
                            }
                            case 30: {
                                altChild.cellHeightPx = 250;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a recolored image by patching the PNG's palette in memory. The .pal resource holds an
     * int length, a skipped int, then that many palette bytes plus 4 CRC bytes. Returns null when
     * either resource cannot be read or the image cannot be built.
     */
    public static Image loadPalettedImage(final String pngPath, final String palPath)
    {
        byte[] pngData;
        try {
            pngData = PetScreen.readResource(pngPath);
        }
        catch (Throwable t) {
            return null;
        }
        DataInputStream dataInputStream = null;
        int paletteLength;
        byte[] palette;
        try {
            dataInputStream = PetScreen.openResource(palPath);
            // The chunk's length field in the PNG is not rewritten, so the .pal data has to be
            // exactly as long as the PNG's own palette.
            paletteLength = dataInputStream.readInt();
            dataInputStream.readInt();
            palette = new byte[paletteLength + 4];
            for (int i = 0; i < paletteLength + 4; ++i) {
                palette[i] = dataInputStream.readByte();
            }
        }
        catch (Throwable t) {
            try {
                dataInputStream.close();
            }
            catch (Throwable ignored) {}
            return null;
        }
        try {
            dataInputStream.close();
            // replace the PLTE chunk's palette data and CRC
            int plteStart = 0;
            // Without a PLTE chunk the scan runs off the array, and the catch below returns null.
            do {
                if (pngData[plteStart] == 80 && pngData[plteStart + 1] == 76 && pngData[plteStart + 2] == 84 && pngData[plteStart + 3] == 69) {
                    break;
                }
                ++plteStart;
            } while (true);
            // The palette bytes are written just after the chunk type, and the last four bytes of
            // the .pal data replace the chunk's CRC that follows them.
            int writePos = plteStart + 4;
            for (int j = 0; j < palette.length - 4; ++j) {
                pngData[writePos] = palette[j];
                ++writePos;
            }
            pngData[writePos++] = palette[palette.length - 4];
            pngData[writePos++] = palette[palette.length - 3];
            pngData[writePos++] = palette[palette.length - 2];
            pngData[writePos++] = palette[palette.length - 1];
            // A collection is requested before decoding, because the raw bytes and the new image
            // are both held for a moment.
            System.gc();
            return Image.createImage(pngData, 0, pngData.length);
        }
        catch (Throwable t) {}
        return null;
    }

    /**
     * Switches off, by clearing flag 2, the listed types in the given rooms where they exist; a
     * type missing from its room is skipped.
     */
    public static void loadInitialSprites()
    {
        final int index0 = findIndex(25, 0);
        if (index0 != -1) {
            disableSprite(0, index0);
        }
        final int index2 = findIndex(29, 2);
        if (index2 != -1) {
            disableSprite(2, index2);
        }
        final int index1 = findIndex(31, 1);
        if (index1 != -1) {
            disableSprite(1, index1);
        }
        final int index4 = findIndex(39, 4);
        if (index4 != -1) {
            disableSprite(4, index4);
        }
    }

    /**
     * Switches off object 45 in every room that holds it.
     */
    public static void loadAllSlots()
    {
        for (int i = 0; i < 7; ++i) {
            final int index = findIndex(45, i);
            if (index != -1) {
                disableSprite(i, index);
            }
        }
    }

    /**
     * First room, in index order, whose list holds the type, or -1.
     */
    public static int findFirstRoom(final int type)
    {
        for (int i = 0; i < 7; ++i) {
            if (findIndex(type, i) != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Slot of the type in the first room that holds it. findIndex leaves searchLoop at the last
     * room searched, so after a hit it names the room of the returned slot, and updateRoom relies
     * on that.
     */
    public static int findFirstValue(final int type)
    {
        for (int i = 0; i < 7; ++i) {
            final int index = findIndex(type, i);
            if (index != -1) {
                return index;
            }
        }
        return -1;
    }

    public static int nextRoomInGroup(final int room)
    {
        if (room < 0 || room >= 7) {
            return -1;
        }
        // Rooms 0 to 2 form group 0 and rooms 3 to 5 group 1; the shop, room 6, has no arrows and
        // is not listed, so it is reached from the menu only. Group 1's entries in roomOrder
        // start after group 0's groupSizes[0] entries. Stepping wraps within the group, so the
        // last entry's next is the first entry.
        final int group = (room < 3) ? 0 : 1;
        final int groupSize = groupSizes[group];
        final int offset = group * groupSizes[0];
        // For room 2: group 0, offset 0, found at i 2, the last position, so it wraps to
        // roomOrder[0], room 0. Room 4 is found at i 1 of group 1 and gives roomOrder[3 + 2], room
        // 5.
        for (int i = 0; i < groupSize; ++i) {
            if (roomOrder[offset + i] == room) {
                int nextPos;
                if (i < groupSize - 1) {
                    nextPos = i + 1;
                }
                else {
                    nextPos = 0;
                }
                // The result is a room taken from roomOrder, not a position. It is -1 if the room
                // is out of range or not listed in its group.
                return roomOrder[offset + nextPos];
            }
        }
        return -1;
    }

    public static int prevRoomInGroup(final int room)
    {
        if (room < 0 || room >= 7) {
            return -1;
        }
        // Mirror of nextRoomInGroup: the first position wraps to the last, so room 3 gives
        // roomOrder[3 + 2], room 5, and room 1 gives room 0.
        final int group = (room >= 3) ? 1 : 0;
        final int groupSize = groupSizes[group];
        final int offset = group * groupSizes[0];
        for (int i = 0; i < groupSize; ++i) {
            if (roomOrder[offset + i] == room) {
                int prevPos;
                if (i > 0) {
                    prevPos = i - 1;
                }
                else {
                    prevPos = groupSize - 1;
                }
                return roomOrder[offset + prevPos];
            }
        }
        return -1;
    }

    /**
     * Distance score for moveCursorVertical. The squared length is divided by PetScreen.cos of
     * folded, the angle's distance from 64 or 192 on a 256-step turn, so direction 70 folds to 6
     * and direction 130 to 62. The result is only compared with other scores.
     */
    private static int scaledDistance(final int x1, final int y1, final int x2, final int y2)
    {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        final int angle = PetScreen.angleOf(dx, dy);
        int folded;
        if (angle <= 64) {
            folded = 64 - angle;
        }
        else if (angle <= 128) {
            folded = angle - 64;
        }
        else if (angle <= 192) {
            folded = 192 - angle;
        }
        else {
            folded = angle - 192;
        }
        final int cos = PetScreen.cos(folded) >> 8;
        // The squared length is scaled by 2^24 before the divide and by 2^-8 after, keeping
        // precision against the integer cos value.
        final long distSq = (long) (dx * dx + dy * dy << 8) << 16;
        int divisor;
        // The divisor is clamped to 1 because cos(folded) >> 8 can be 0.
        if (cos != 0) {
            divisor = cos;
        }
        else {
            divisor = 1;
        }
        return (int) (distSq / divisor >> 8);
    }

    private BitmapFont fontSheet;
    public static BitmapFont activeSprite;
    public static int pendingValue;
    public static int backdropY;
    public static int backdropZ;
    public static int cursorMode;
    public static Image sharedImage;
    public static int activeLayer;
    public static int layerCount;
    public static boolean layersVisible;
    public static int layerOffset;
    public static int lastImpulse;
    public static int bounceCount;
    private boolean draggingFlag;
    private char[][] wrappedText;
    public PetScreen renderer;
    public Object[] properties;
    public byte kind;
    public String caption;
    public short[] offsetsX;
    public short[] offsetsY;
    public short altitude;
    public short[] widths;
    public short[] heights;
    public short[] sourceX;
    public short facing;
    public short approachX;
    public short[] sourceY;
    public short approachZ;
    public boolean actionPending;
    public int posY;
    public long lastTick;
    public long deadline;
    public int tipIndex;
    public boolean dialogShown;

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10) {
        this.frameIndex = -1;
    }

    public BitmapFont(boolean z, boolean z2) {
        this(false, false, false, false);
        canvas = (PetScreen) BaseMidlet.getScreen();
    }

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4) {
        this(false, false, false, false, false, false, false, false);
    }

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4, boolean z5) {
        this(false, false, false, false, false, false);
    }

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7) {
    }

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11, boolean z12) {
    }

    /**
     * Twin of scaledDistance for moveCursorHorizontal, folding the angle around 0 and 128 instead:
     * 70 folds to 58, 130 to 2, and 250 to 6.
     */
    private static int distanceScaled(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int angle = PetScreen.angleOf(dx, dy);
        if (angle > 64) {
            if (angle > 128) {
                if (angle <= 192) {
                    angle -= 128;
                } else {
                    angle = 256 - angle;
                }
            } else {
                angle = 128 - angle;
            }
        }
        long sq = ((long) (((dx * dx) + (dy * dy)) << 8)) << 16;
        int scale = PetScreen.cos(angle) >> 8;
        if (scale == 0) {
            scale = 1;
        }
        return (int) ((sq / scale) >> 8);
    }

    /**
     * Rooms 0 to 2 give 0, rooms 3 to 5 give 1, and anything else, such as 6 or -1, gives 2.
     */
    public static int toBucket(int k) {
        if (k < 0 || k > 2) {
            return (k < 3 || k > 5) ? 2 : 1;
        } else {
            return 0;
        }
    }

    /**
     * On means flag bit 2 is set, which enableSprite and disableSprite toggle.
     */
    public boolean isEnabled() {
        if ((this.flags & 2) == 0) {
            return false;
        }
        return true;
    }

    /**
     * A negative index, such as the -1 from indexOfName, gives null; there is no check against the
     * upper end.
     */
    public BitmapFont getChild(int i) {
        if (this.children == null || i < 0) {
            return null;
        }
        return this.children[i];
    }

    /**
     * .dat layout: frame count as a short, a skipped short, two unsigned bytes kept in
     * cellHeightPx and fixedWidth, then for each frame the X and Y offsets, an unsigned width and
     * height, and the source X and Y in the image. Returns false when the resource will not open
     * or a read fails.
     */
    public boolean loadShortTables(String file) {
        DataInputStream d;
        try {
            d = PetScreen.openResource(file);
        } catch (Throwable th) {
            return false;
        }
        try {
            this.frameIndex = d.readShort();
            d.readShort();
            // The two bytes are read unsigned, so 200 stays 200 rather than becoming -56.
            this.cellHeightPx = d.readByte() & 255;
            this.fixedWidth = d.readByte() & 255;
            this.offsetsX = new short[this.frameIndex];
            this.offsetsY = new short[this.frameIndex];
            this.widths = new short[this.frameIndex];
            this.heights = new short[this.frameIndex];
            this.sourceX = new short[this.frameIndex];
            this.sourceY = new short[this.frameIndex];
            for (int i = 0; i < this.frameIndex; i++) {
                this.offsetsX[i] = d.readShort();
                this.offsetsY[i] = d.readShort();
                this.widths[i] = (short) (d.readByte() & 255);
                this.heights[i] = (short) (d.readByte() & 255);
                this.sourceX[i] = d.readShort();
                this.sourceY[i] = d.readShort();
            }
        } catch (Throwable th) {
            try {
                d.close();
            } catch (Throwable th2) {
            }
            return false;
        }
        try {
            d.close();
        } catch (Throwable th) {
        }
        return true;
    }

    /**
     * .ani layout: a child count byte, then for each child a name, milliseconds per frame and play
     * mode as shorts, an unsigned frame count and that many unsigned frame bytes, then an unsigned
     * name count and that many pairs of slot byte and string naming frames.
     */
    private boolean loadChildren(String file) {
        DataInputStream d;
        try {
            d = PetScreen.openResource(file);
        } catch (Throwable th) {
            return false;
        }
        try {
            // The count byte is read signed, unlike the bytes after it.
            byte childCount = d.readByte();
            this.children = new BitmapFont[childCount];
            for (int i = 0; i < childCount; i++) {
                BitmapFont child = new BitmapFont(d.readUTF());
                child.cellHeightPx = d.readShort();
                child.frameIndex = d.readShort();
                int frameCount = d.readByte();
                // Adding 256 turns a negative byte into its unsigned value, so -1 becomes 255.
                if (frameCount < 0) {
                    frameCount += 256;
                }
                child.frameIndices = new int[frameCount];
                for (int j = 0; j < frameCount; j++) {
                    int b = d.readByte();
                    if (b < 0) {
                        b += 256;
                    }
                    child.frameIndices[j] = b;
                }
                int nameCount = d.readByte();
                if (nameCount < 0) {
                    nameCount += 256;
                }
                // frameNames has one entry per frame and is indexed by the slot byte, so every
                // slot has to be below the frame count.
                if (nameCount > 0) {
                    int j2 = 0;
                    child.frameNames = new String[frameCount];
                    while (j2 < nameCount) {
                        int slot = d.readByte();
                        if (slot < 0) {
                            slot += 256;
                        }
                        j2++;
                        child.frameNames[slot] = d.readUTF();
                    }
                }
                this.children[i] = child;
            }
        } catch (Throwable th) {
            try {
                d.close();
            } catch (Throwable th2) {
            }
            return false;
        }
        try {
            d.close();
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * After setting flag 2, advanceAnimation(0) shows the on-state animation's first frame
     * straight away.
     */
    public static final void enableSprite(int player, int id) {
        cellGrid[player][id].flags |= 2;
        cellGrid[player][id].advanceAnimation(0L);
    }

    /**
     * The outline lines lie one pixel above and below the colored line.
     */
    private void drawHorizontalLine(Graphics g, int x1, int x2, int y, int outlineColor, int color) {
        drawOutlinedLine(g, x1, y, x2, y, outlineColor, color, 0, 1);
    }

    /**
     * Stores the MIDlet that the request code reads app properties from, and the text sent as
     * statusText.
     */
    public static void setMidlet(MIDlet m, String url) {
        midlet = m;
        statusText = url;
    }

    /**
     * Opens the entry point URL held in an app property, trimmed; Connector.open is expected to
     * give an HttpConnection here.
     */
    public static HttpConnection openEntryConnection() throws IOException {
        return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }

    /**
     * The labels that setLabels stored in property slot 6.
     */
    public char[][] getTextLines() {
        return (char[][]) getProperty(6);
    }

    /**
     * Accessor for the property-array role; the setters fix the slot numbers: 0 state, 1 texts, 2
     * counters, 3 stats, 4 and 5 targets, 6 labels and 7 item.
     */
    public Object getProperty(int i) {
        return this.properties[i];
    }

    public int getWidth(int i) {
        return this.widths[i];
    }

    public int getHeight(int i) {
        return this.heights[i];
    }

    // Draws the line in color with a one-pixel outline offset by (dx, dy) on both sides.
    private static void drawOutlinedLine(Graphics g, int x1, int y1, int x2, int y2, int outlineColor, int color, int dx, int dy) {
        g.setColor(outlineColor);
        g.drawLine(x1 - dx, y1 - dy, x2 - dx, y2 - dy);
        g.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Total number of lines across all texts, so texts of 3, 2 and 4 lines give 9.
     */
    public int getFrameCount() {
        return frameOffset(getTexts().length);
    }

    public int getSpeedX() {
        return this.cellHeightPx;
    }

    public static final void setCursorMode(int mode) {
        cursorMode = mode;
    }

    /**
     * Puts the hint offsets back to fixed values, selects bone 2 and cursor mode 0.
     */
    public static void resetCursor() {
        game.hintAnchorX = 0;
        game.hintAnchorY = 0;
        game.hintOffsetX = 38;
        game.hintOffsetY = 55;
        game.cursorBone = 2;
        cursorMode = 0;
    }

    /**
     * The flag is ignored; this builds a sheet the same way as the one-argument constructor.
     */
    public BitmapFont(PetScreen renderer, boolean flag) {
        this(renderer);
    }

    /**
     * Copies the approach point and heading into game; positions are shifted left 8 bits into
     * game's fixed-point form.
     */
    public void applyTo(ActionStateMachine game) {
        game.fixedX = this.approachX << 8;
        game.altitude = this.altitude;
        game.fixedZ = this.approachZ << 8;
        game.heading = this.facing;
    }

    /**
     * -3 is every bit but bit 2, so only the on flag is cleared before the frame is refreshed.
     */
    public static final void disableSprite(int player, int index) {
        cellGrid[player][index].flags &= -3;
        cellGrid[player][index].advanceAnimation(0L);
    }

    /**
     * Projects world x and depth to a screen x. For worldX 128 and worldZ 80: -3000 + 7424 +
     * (-864*80 >> 8 = -270) = 4154, /40 = 103, *128/176 = 74, plus backdropX.
     */
    public static final short computeScreenX(int worldX, int worldZ) {
        return (short) ((-3000 + 58 * worldX + (((4000 - 38 * worldX) * worldZ) >> 8)) / 40 * 128 / 176 + backdropX);
    }

    /**
     * Scales a size by depth, clamping the divisor to 1 at worldZ -160 or less. Size 14 gives 9 at
     * worldZ 0 and 2520/260 = 9, *128/208 = 5 at worldZ 100.
     */
    public static final int projectDepth(int size, int worldZ) {
        int base = worldZ + 160;
        if (base <= 0) {
            base = 1;
        }
        return size * 180 / base * 128 / 208;
    }

    public static final short projectHeight(int worldX, int elevation, int worldZ) {
        // With elevation 40 at worldZ 0, base 128 gives 40*180/128 = 56, then (207 - 56)*128/208 =
        // 92.
        int base = worldZ + 128;
        if (base <= 0) {
            base = 1;
        }
        // worldX is multiplied by 0 and so has no effect. worldZ 0, elevation 0: 8300/40 = 207,
        // *128/208 = 127.
        return (short) (((8300 + 0 * worldX - (((3400 + 0 * worldX) * worldZ) >> 8)) / 40 - elevation * 180 / base) * 128 / 208);
    }

    /**
     * Sets up slots 1 to 3 for the given number of records: empty text entries, zero counters and
     * stats of -1. properties has to have at least four slots.
     */
    public void allocate(int records) {
        setSlot(1, new char[records][0][0]);
        setSlot(2, new int[records]);
        int[] props = new int[records];
        for (int i = 0; i < records; i++) {
            props[i] = -1;
        }
        setSlot(3, props);
    }

    /**
     * Number of lines in the texts before text count, so with texts of 3, 2 and 4 lines
     * frameOffset(2) is 5.
     */
    private int frameOffset(int count) {
        int total = 0;
        char[][][] texts = getTexts();
        for (int i = 0; i < count; i++) {
            total += texts[i].length;
        }
        return total;
    }

    /**
     * Reads a count character at pos and then that many values, one character each.
     */
    public static short[] readShortArray(int pos, String s) {
        char count = s.charAt(pos);
        short[] result = new short[count];
        int next = pos + 1;
        for (int k = 0; k < count; k++) {
            int value = s.charAt(next);
            next++;
            // Characters above 32767 encode negative values.
            if (value > 32767) {
                // Values above 32767 become 32767 minus the value, so 32768 gives -1 and 40000
                // gives -7233.
                value = 32767 - value;
            }
            result[k] = (short) value;
        }
        return result;
    }

    /**
     * Reads a count character at pos and then that many characters as unsigned ints.
     */
    public static int[] readIntArray(int pos, String s) {
        int index = 0;
        char count = s.charAt(pos);
        int[] result = new int[count];
        pos++;
        while (true) {
            int current = pos;
            if (index >= count) {
                return result;
            }
            pos = current + 1;
            result[index] = s.charAt(current);
            index++;
        }
    }

    /**
     * Index of the first child whose caption equals the name, -1 when none does.
     */
    public int indexOfName(String name) {
        int count = this.children.length;
        for (int i = 0; i < count; i++) {
            if (this.children[i].caption.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With dirty false the X offsets are ignored, as the font constructor leaves them once baked
     * in. A mirrored frame is placed so its offset runs the other way: offset -4 and width 16 at
     * pos 100 gives 96 normally and 100 + 4 - 16 = 88 mirrored.
     */
    public int adjustForScroll(int pos, int i, boolean isLeft) {
        if (!this.dirty) {
            return pos;
        }
        if (!isLeft) {
            return this.offsetsX[i] + pos;
        }
        return (pos - this.offsetsX[i]) - this.widths[i];
    }

    /**
     * Subtracts the same amount from every frame's offsets, which moves the sheet's anchor point.
     */
    public void shiftOffsets(int x, int y) {
        for (int i = 0; i < this.offsetsX.length; i++) {
            this.offsetsX[i] = (short) (this.offsetsX[i] - x);
            this.offsetsY[i] = (short) (this.offsetsY[i] - y);
        }
    }

    /**
     * Frees every entry of one cellData row with clearSlot.
     */
    public static void clearSlots(int row) {
        for (int i = 0; i < capacities[row]; i++) {
            clearSlot(row, i);
        }
    }

    /**
     * Drops the backdrop sheets and requests a collection, so another room's sheet can be loaded
     * in the freed memory.
     */
    public static void releaseSprites() {
        if (backdropSprites != null) {
            for (int i = 0; i < backdropSprites.length; i++) {
                backdropSprites[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Makes the head of the shown room's list active, moving on to the next selectable entity when
     * the head is not selectable.
     */
    public static final void updateSelection() {
        activeIndex = listHeads[game.shownRoom];
        // This tests bit 1, not bit 2 which isEnabled uses. An empty list (-1) is kept as is.
        if (activeIndex != -1 && (cellGrid[game.shownRoom][activeIndex].flags & 1) == 0) {
            activeIndex = nextValid(game.shownRoom, activeIndex);
        }
    }

    // Each slot takes four entries in its row of the slot table.
    public static final boolean clearSlot(int row, int slot) {
        // Marks the slot free with type -1, kind 0, value -1 and price 0, and reports whether it
        // was in use before.
        int base = slot * 4;
        cellData[row][base + 1] = 0;
        cellData[row][base + 3] = 0;
        cellData[row][base + 2] = -1;
        if (cellData[row][base + 0] != -1) {
            cellData[row][slot * 4 + 0] = -1;
            return true;
        }
        return false;
    }

    /**
     * With row -1, the first room that holds the type is searched; returns null when it is not
     * found.
     */
    public static BitmapFont findSprite(int id, int row) {
        if (row == -1) {
            row = findFirstRoom(id);
        }
        int index = findIndex(id, row);
        if (index != -1 && row != -1) {
            return cellGrid[row][index];
        }
        return null;
    }

    /**
     * Zeroes both speed fields, so updateObjects no longer moves the entity.
     */
    public static void stopSprite(int index, int row) {
        if (index != -1 && row < 7) {
            cellGrid[row][index].fixedWidth = 0;
            cellGrid[row][index].cellHeightPx = 0;
        }
    }

    /**
     * Clears the hold flag 0x40 so updateObjects moves the entity, and keeps the direction
     * argument in lastImpulse.
     */
    public static final void launchSprite(int index, int row, int height, int impulse) {
        if (index != -1) {
            cellGrid[row][index].flags &= ~0x40;
            lastImpulse = impulse;
            switch (cellGrid[row][index].kind) {
                case 29:
                case 31:
                case 55:
                    cellGrid[row][index].fixedWidth = height;
                    // Kinds 29, 31 and 55 get the speed directly and a new bounceCount.
                    bounceCount = (byte) (1 + PetScreen.random(6));
                    return;
                case 38:
                    // Kind 38 only takes the new height while game.active is set.
                    if (game.active) {
                        cellGrid[row][index].fixedWidth = height;
                    }
                    break;
                case 56:
                    cellGrid[row][index].fixedWidth = height;
                    return;
                default:
                    // Other kinds start from speed 0 with a 32768 accumulator and a 2048 step; the
                    // height argument is not used. updateObjects adds the step and shifts by 14,
                    // so the speed is 34816 >> 14 = 2 after one frame.
                    cellGrid[row][index].accel = 2048;
                    cellGrid[row][index].fixedWidth = 0;
                    cellGrid[row][index].cellHeightPx = 32768;
                    return;
            }
        }
    }

    /**
     * Sets an entity moving by kind. The random(64) - 32 term spreads the direction around the
     * impulse, and kinds 41 to 44, 49 and 57 are pushed through setOffsetScaled instead of
     * launched.
     */
    public static void triggerSprite(int index, int row, int impulse) {
        switch (cellGrid[row][index].kind) {
            case 29:
            case 55:
                launchSprite(index, row, 10, impulse + (PetScreen.random(64) - 32));
                return;
            case 31:
                launchSprite(index, row, 8, impulse + (PetScreen.random(64) - 32));
                break;
            case 38:
                launchSprite(index, row, 1, impulse);
                return;
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
            case 57:
                setOffsetScaled(index, row, PetScreen.random(8) + 8, impulse + (PetScreen.random(64) - 32));
                return;
            case 50:
                launchSprite(index, row, 32, 163);
                return;
            case 56:
                launchSprite(index, row, 8, 64);
                return;
            default:
                break;
        }
    }

    /**
     * Builds a pool entity of type defIndex from its objectTable row, taking the kind from column
     * 9.
     */
    public BitmapFont(int defIndex, int x, int y, int z, int flags, long deadline) {
        this.frameIndex = -1;
        byte kind = (byte) objectTable[defIndex][9];
        this.behavior = (byte) defIndex;
        this.kind = kind;
        this.flags = (short) flags;
        this.deadline = deadline;
        // Flag 0x200: position is given in percent of the screen size.
        if ((flags & 0x200) != 0) {
            this.drawX = (short) (PetScreen.screenWidth * x / 100);
            this.drawY = (short) (PetScreen.screenHeight * y / 100);
        } else {
            this.posX = (short) x;
            this.altitude = (short) y;
            this.posZ = (short) z;
            this.drawX = computeScreenX(x, z);
            // Arguments map as worldX = x, elevation = y, worldZ = z.
            this.drawY = projectHeight(x, y, z);
        }
        // The approach point is the position plus the offset in columns 3 and 4, and facing is the
        // angle of that offset, masked to one 256-step turn.
        this.approachX = (short) (x + objectTable[defIndex][3]);
        this.approachZ = (short) (z + objectTable[defIndex][4]);
        this.facing = (short) (PetScreen.angleOf(objectTable[defIndex][4], -objectTable[defIndex][3]) & 0xff);
        // Types listed here start at rest; the first group also gets friction 16384 per frame,
        // which updateObjects subtracts from their 16.16 speeds.
        switch (defIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
            case 12:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 64:
            case 67:
                this.fixedWidth = 0;
                this.cellHeightPx = 0;
                this.accel = 16384;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 66:
            case 68:
                this.fixedWidth = 0;
                this.cellHeightPx = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Draws one character, or only measures it when g is null, and returns the advance: glyph
     * width plus the spacing in frameIndex. A character missing from caption draws nothing and
     * returns 0.
     */
    public int drawChar(Graphics g, char code, int x, int y) {
        // Space and no-break space advance by glyph 0's width, without drawing and without the
        // extra spacing.
        if (code == ' ' || code == '\u00a0') {
            return this.fontSheet.getWidth(0);
        }
        int charIdx = this.caption.indexOf(code);
        if (charIdx != -1) {
            int ret = this.fontSheet.getWidth(charIdx) + this.frameIndex;
            if (g != null) {
                this.fontSheet.drawSprite(g, charIdx, x, y, false);
            }
            return ret;
        }
        return 0;
    }

    public static final void drawCursor(Graphics g) {
        // Shown only while inShownRoom is set and either hintUntilMs is still ahead of frameTimeMs or hintIcon
        // is 26.
        if ((game.hintUntilMs > PetScreen.frameTimeMs || game.hintIcon == 26) && game.inShownRoom) {
            game.computeAnchor();
            int left = game.hintAnchorX - game.hintOffsetX;
            int top = game.hintAnchorY - game.hintOffsetY;
            // cellHeightPx and fixedWidth of the cursor sheet are its cell's horizontal and
            // vertical sizes, so halving them centers the icons on the hint box.
            int centerX = left + (cursor.cellHeightPx >> 1);
            int centerY = top + (cursor.fixedWidth >> 1);
            // Frame 10 is the base. hintIcon is drawn over it only when it is not negative.
            cursor.drawSprite(g, 10, centerX, centerY, false);
            int code = game.hintIcon;
            if (code > -1) {
                cursor.drawSprite(g, code, centerX, centerY, false);
            }
        }
    }

    /**
     * Draws the driver's current frame at the point given by setOffset, with x in cellHeightPx and
     * y in posY.
     */
    public void drawSelf(Graphics g) {
        if (this.currentIndex >= 0) {
            if (this.cursorX < 0) {
                this.cursorX = 0;
            }
            int idx = selectedValue();
            if (idx >= 0) {
                this.childLoop.drawSprite(g, idx, this.cellHeightPx, this.posY, false);
            }
        }
    }

    /**
     * Same as drawSelf, except that alpha goes to drawAnchored as its anchor bits.
     */
    public void drawWithAlpha(Graphics g, int alpha) {
        if (this.currentIndex >= 0) {
            if (this.cursorX < 0) {
                this.cursorX = 0;
            }
            int idx = selectedValue();
            if (idx >= 0) {
                this.childLoop.drawAnchored(g, idx, this.cellHeightPx, this.posY, alpha);
            }
        }
    }

    /**
     * Animation child read from an .ani resource; 100 ms per frame is its default until
     * loadChildren overwrites it.
     */
    public BitmapFont(String caption) {
        this.caption = caption;
        this.cellHeightPx = 100;
    }

    /**
     * Property-array object with maxSize slots, used through getProperty and setSlot.
     */
    public BitmapFont(int maxSize) {
        this.properties = new Object[maxSize];
    }

    /**
     * Current text index, entry 2 of the state array in slot 0.
     */
    public int getFrameIndex() {
        return ((int[]) getProperty(0))[2];
    }

    public void resetFrameState() {
        ((int[]) getProperty(0))[2] = 0;
        ((int[]) getProperty(0))[8] = 0;
    }

    public void setVariant(int i) {
        ((int[]) getProperty(0))[6] = i;
    }

    public void setAux(int i) {
        ((int[]) getProperty(0))[7] = i;
    }

    public void setMode(int i) {
        ((int[]) getProperty(0))[1] = i;
    }

    public void setLoopCount(int i) {
        ((int[]) getProperty(0))[5] = i;
    }

    public void setSecondaryTarget(Object o, int i) {
        ((int[]) getProperty(0))[4] = i;
        setSlot(5, o);
    }

    public void setTarget(Object o, int i) {
        ((int[]) getProperty(0))[3] = i;
        setSlot(4, o);
    }

    public int findTarget(Object o) {
        int[] ints = (int[]) getProperty(0);
        Object primary = getProperty(4);
        Object secondary = getProperty(5);
        if (primary != o) {
            if (secondary == o) {
                return ints[4];
            }
            return -1;
        }
        return ints[3];
    }

    /**
     * Moves to text i and, unless the mode in state[1] is -3, sets the line position state[8] to
     * that text's first line.
     */
    public void setFrame(int i) {
        int[] state = (int[]) getProperty(0);
        state[2] = i;
        if (state[1] != -3) {
            state[8] = frameOffset(state[2]);
        }
    }

    public void nextFrame() {
        char[][][] texts = getTexts();
        int[] state = (int[]) getProperty(0);
        int current = state[2];
        if (state[1] != -3) {
            int next;
            if (current + 1 < texts.length) {
                next = current + 1;
            } else {
                next = 0;
            }
            state[2] = next;
            state[8] = frameOffset(state[2]);
            return;
        }
        state[8] = Math.min(getFrameCount() - 1, state[8] + 1);
    }

    public void previousFrame() {
        char[][][] texts = getTexts();
        int[] state = (int[]) getProperty(0);
        int current = state[2];
        if (state[1] != -3) {
            int previous;
            if (current - 1 < 0) {
                previous = texts.length - 1;
            } else {
                previous = current - 1;
            }
            state[2] = previous;
            state[8] = frameOffset(state[2]);
            return;
        }
        state[8] = Math.max(0, state[8] - 1);
    }

    /**
     * skip moves to the next of 14 tips, wrapping to 0. Without skip, a passed deadline moves to
     * the next tip only below the last one, 13, and starts player 5; lastTick keeps the deadline
     * so drawBanner can blink.
     */
    public final void advanceDialog(boolean skip) {
        if (skip) {
            this.tipIndex++;
            if (this.tipIndex >= 14) {
                this.tipIndex = 0;
            }
            this.wrappedText = null;
            this.dialogShown = false;
        } else if (this.deadline != -1 && this.deadline < RhythmScene.nowMillis()) {
            this.lastTick = this.deadline;
            this.deadline = -1;
            if (this.tipIndex < 13) {
                this.tipIndex++;
                this.wrappedText = null;
                this.dialogShown = false;
                canvas.startPlayer(5, 1);
            }
        }
    }

    /**
     * Handles the tip page keys: 22 leaves the page, 16 and 15 scroll the text, and 21 or commit
     * shows the current tip.
     */
    public final void updateDialog(boolean commit) {
        if (canvas.isKeyPressed(22)) {
            this.actionPending = false;
            PetScreen.setSoftKeys(62, 30);
        }
        if (!this.draggingFlag && this.wrappedText != null) {
            if (canvas.isKeyPressed(16)) {
                this.cursorX++;
                // Example: 20 wrapped lines with 8 fitting keep cursorX between 0 and 12.
                int fitLines = PetScreen.linesFitting(PetScreen.fonts[0], this.contentWidth);
                if (this.cursorX > this.wrappedText.length - fitLines) {
                    this.cursorX = this.wrappedText.length - fitLines;
                }
            }
            if (canvas.isKeyPressed(15)) {
                this.cursorX--;
                if (this.cursorX < 0) {
                    this.cursorX = 0;
                }
            }
        }
        if ((commit || canvas.isKeyPressed(21)) && this.tipIndex >= 0) {
            if (this.wrappedText == null) {
                // Tip i uses the i-th of these string ids below a shared title; the text is built
                // and wrapped only when none is cached.
                int[] tipIds = {144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157};
                String title = new String(PetScreen.getString(143));
                String text = new StringBuffer().append(title).append("\n\n").append(new String(PetScreen.getString(tipIds[this.tipIndex]))).toString();
                char[][] names = {PetScreen.dogName, PetScreen.playerName};
                this.wrappedText = GameScreen.wrapText(PetScreen.fonts[0], text.toCharArray(), this.graphWidth, names);
            }
            this.cursorX = 0;
            // A key press switches between chart and text view; a commit shows the text without
            // switching.
            if (!commit) {
                this.draggingFlag = !this.draggingFlag;
            }
            if (!this.draggingFlag && !this.dialogShown) {
                this.dialogShown = true;
                // The tip's timeout is set once per tip, 900000 ms, 15 minutes, after it is first
                // shown.
                this.deadline = RhythmScene.nowMillis() + 900000L;
            }
        }
    }

    /**
     * Sheet constructor: dirty true makes adjustForScroll apply the X offsets, and renderer is
     * what drawSprite and drawAnchored draw through.
     */
    public BitmapFont(PetScreen renderer) {
        this.dirty = true;
        this.renderer = renderer;
    }

    /**
     * Request worker. The four queues are created before the thread starts, so run() never sees
     * them null.
     */
    public BitmapFont(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11) {
        this.requestTypes = new Vector();
        this.requestScreens = new Vector();
        this.requestPayloads = new Vector();
        this.requestIds = new Vector();
        this.dirty = false;
        new Thread(this).start();
    }

	public static int screenMode;
	public static int badgeSprite;
	public static int badgeX;
	public static int badgeY;
	public int textId;
	public int busyFlag;
	public int begunPageCount;

	/**
	 * Driver over the parent sheet with no child selected, no queued child, no step limit and no
	 * fallback child; the PetScreen argument is not stored.
	 */
	public BitmapFont(final BitmapFont parent, final PetScreen descriptor) {
		this.childLoop = parent;
		this.currentIndex = -1;
		this.cursorX = -1;
		this.busyFlag = -1;
		this.fixedWidth = -1;
		this.frameIndex = -1;
		this.textId = -1;
		this.deadline = -1;
	}

	/**
	 * Room controller: the one-flag constructor gives ten color entries, and the tip page starts
	 * with no tip.
	 */
	public BitmapFont() {
		this(false);
		this.textId = -1;
		this.itemLabels = new int[39];
		this.ids = new int[21];
		this.tipIndex = -1;
	}

	/**
	 * Ten entries, the five line and outline color pairs that drawPage reads.
	 */
	public BitmapFont(final boolean flag) {
		this(false, false, false, false, false);
		this.frameIndices = new int[10];
	}

	/**
	 * A negative frame draws nothing. Otherwise x passes through adjustForScroll and y through
	 * offsetBy before the frame's source rectangle is drawn.
	 */
	public void drawSprite(final Graphics graphics, final int frame, int x, int y, final boolean mirrored) {
		if (frame >= 0) {
			final short srcX = this.sourceX[frame];
			final short srcY = this.sourceY[frame];
			final short width = this.widths[frame];
			final short height = this.heights[frame];
			final int adjustForScroll = this.adjustForScroll(x, frame, mirrored);
			final int h = offsetBy(y, frame);
			this.renderer.drawImageRegion(graphics, this.image, srcX, srcY, width, height, adjustForScroll, h);
		}
	}

	/**
	 * Draws a frame without its offsets, anchored by bits: 2 centers on both axes, 4 moves up by
	 * the height, 8 left by the width and 0x10 left by half the width. A 16x10 frame at (100, 50)
	 * with bits 12 is drawn at (84, 40).
	 */
	public void drawAnchored(final Graphics graphics, final int frame, int x, int y, final int anchor) {
		if (frame >= 0) {
			final short srcX = this.sourceX[frame];
			final short srcY = this.sourceY[frame];
			final short width = this.widths[frame];
			final short height = this.heights[frame];
			if ((anchor & 0x2) != 0x0) {
				y -= height >> 1;
				x -= width >> 1;
			}
			if ((anchor & 0x4) != 0x0) {
				y -= height;
			}
			if ((anchor & 0x8) != 0x0) {
				x -= width;
			}
			if ((anchor & 0x10) != 0x0) {
				x -= width >> 1;
			}
			this.renderer.drawImageRegion(graphics, this.image, srcX, srcY, width, height, x, y);
		}
	}

	/**
	 * Draws length characters from start and returns the end x less the last spacing; with
	 * graphics null it only measures. Anchor bit 1 centers and bit 8 right-aligns, using a
	 * measuring pass first.
	 */
	public int drawText(final Graphics graphics, final char[] array, final int start, final int length, int x, final int y, final int anchor) {
		int pos = start;
		if (graphics != null) {
			// Centered or right-aligned text is shifted by its measured width
			switch (anchor & 0xD) {
				case 1: {
					x -= this.drawText(null, array, start, length, 0, y, 4) / 2;
					break;
				}
				case 8: {
					x -= this.drawText(null, array, start, length, 0, y, 4);
					break;
				}
			}
		}
		while (pos < start + length) {
			final char c = array[pos];
			int width = this.drawChar(graphics, c, x, y);
			// When fixedWidth is positive, every character except the one whose code equals posY
			// advances by fixedWidth; the font constructor sets posY to -1, so none is exempt.
			if (this.fixedWidth > 0 && c != this.posY) {
				width = this.fixedWidth;
			}
			++pos;
			x += width;
		}
		// With glyph widths 5 and 6 and spacing 1, x goes from 0 to 13 and 12 is returned.
		return x - this.frameIndex;
	}

	// Plots count percentage values (0..100) as a polyline inside the given box
	private static void drawGraphSegment(final int[] array, final int start, final int count, final Graphics graphics, final int x, final int y, final int width, final int height) {
		// A value of 100 maps to the box top and 0 to its bottom. The step is width / (count - 2),
		// so 40 values in 216 pixels step by 5 and the last of 39 segments ends at x 195.
		int pointY = y + height - array[start] * height / 100;
		int pointX = 0;
		int index = start + 1;
		while (true) {
			final int prevX = pointX;
			final int prevY = pointY;
			if (index >= start + count) {
				return;
			}
			pointX = prevX + width / (count - 2);
			pointY = y + height - array[index] * height / 100;
			++index;
			graphics.drawLine(x + prevX, prevY, x + pointX, pointY);
		}
	}

	/**
	 * Draws a frame of activeEntity near a bottom corner, 5% of the width in from the side and
	 * lifted by frame 1's height, anchored bottom-left on the left and bottom-right on the right.
	 */
	private static void drawCornerIcon(Graphics graphics, int frame, boolean leftSide) {
		int anchor = 4;
		int x;
		final int lift = ((x = PetScreen.screenWidth * 5 / 100) + activeEntity.getHeight(1));
		if (!leftSide) {
			x = PetScreen.screenWidth - x;
			anchor = 12;
		}
		activeEntity.drawAnchored(graphics, frame, x, PetScreen.screenHeight - lift + 4, anchor);
	}

	/**
	 * Draws frame 28, centered at 90% of the width and 10% of the height, while a tip is waiting
	 * unseen in a room of group 0. It blinks for the first five seconds after lastTick.
	 */
	public final void drawBanner(final Graphics graphics) {
		if (this.tipIndex >= 0 && !dialogShown && toBucket(game.shownRoom) == 0) {
			boolean b = true;
			final short n = (short) (PetScreen.screenWidth * 90 / 100);
			final short n2 = (short) (PetScreen.screenHeight * 10 / 100);
			// Blink during the first five seconds
			if (RhythmScene.nowMillis() - lastTick < 5000L) {
				b = RhythmScene.blinkPhase(500);
			}
			if (b) {
				BitmapFont.cursor.drawAnchored(graphics, 28, n, n2, 2);
			}
		}
	}

	/**
	 * Property object with eight slots and an eleven-int state array in slot 0.
	 */
	public BitmapFont(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
			boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
		this(8);
		setSlot(0, new int[11]);
	}

	public void setItem(Object o) {
		setSlot(7, o);
	}

	/**
	 * Font built from a glyph sheet: glyph i draws character i of caption, and frameIndex is the
	 * spacing added after each glyph.
	 */
	public BitmapFont(final String imagePath, final String dataPath, final String caption, final int frameIndex) {
		this.caption = caption;
		this.frameIndex = frameIndex;
		final Image image = PetScreen.loadImage(imagePath);
		this.fontSheet = new BitmapFont((PetScreen) BaseMidlet.getScreen());
		if (image != null && this.fontSheet.loadShortTables(dataPath)) {
			this.fontSheet.image = image;
			// Glyph 0's offsets are subtracted from every glyph, so the others keep only their
			// position relative to it.
			final int scrollX = this.fontSheet.adjustForScroll(0, 0, false);
			final int offsetY = this.fontSheet.offsetBy(0, 0);
			this.fontSheet.shiftOffsets(scrollX, offsetY);
			// Once dirty is false the X offsets are no longer applied, and drawSprite uses only
			// the relative Y offsets.
			this.fontSheet.dirty = false;
			for (int i = 0; i < caption.length(); ++i) {
				this.drawChar(null, caption.charAt(i), 0, 0);
			}
			// The line height is glyph 0's height, or 0 when the image or table fails to load.
			this.cellHeightPx = this.fontSheet.getHeight(0);
		} else {
			this.cellHeightPx = 0;
		}
		this.posY = -1;
	}

	/**
	 * Places a label box for a text id. Anchor 1 centers it on x and 4 puts its right edge at x;
	 * the box is then kept on screen and above two lines of font 1.
	 */
	public final void setSelection(final int textId, int x, int y, final int anchor) {
		if (textId != -1) {
			// The box is the text width or font-0 line height plus 3 pixels on each side. On a
			// 240-wide screen a 100-pixel box at x 200 moves to 140.
			final int boxWidth = PetScreen.measureText(PetScreen.getString(textId), 0) + 3 + 3;
			final int boxHeight = PetScreen.fonts[0].cellHeightPx + 3 + 3;
			switch (anchor) {
				case 1: {
					x -= boxWidth / 2;
					break;
				}
				case 4: {
					x -= boxWidth;
					break;
				}
			}
			// Keep the text box on screen, above the bottom bar
			if (x < 0) {
				x = 0;
			}
			if (x + boxWidth > PetScreen.screenWidth) {
				x = PetScreen.screenWidth - boxWidth;
			}
			if (y < 0) {
				y = 0;
			}
			final int posBottom = PetScreen.screenHeight - (PetScreen.fonts[1].cellHeightPx << 1);
			if (y + boxHeight > posBottom) {
				y = posBottom - boxHeight;
			}
		}
		// textId -1 hides the label; busyFlag and currentIndex hold its position, as drawOverlay
		// reads them.
		this.textId = textId;
		this.busyFlag = x;
		this.currentIndex = y;
	}

	/**
	 * Draws the room controller's overlay: the petting hand in pet mode, page arrows while paging,
	 * the badge while dirty, and the label.
	 */
	public final void drawOverlay(final Graphics graphics) {
		if (BitmapFont.actionCode == -1) {
			final int handX = BitmapFont.focusScreen.cellHeightPx;
			final int handY = BitmapFont.focusScreen.posY;
			BitmapFont.focusScreen.drawSelf(graphics);
			if (BitmapFont.focusState == 0) {
				BitmapFont.cursor.drawSprite(graphics, 0, handX - PetScreen.screenWidth / 6, handY, false);
				BitmapFont.cursor.drawSprite(graphics, 1, handX + PetScreen.screenWidth / 6, handY, false);
			}
		}
		if ((BitmapFont.actionCode == -6 && this.begunPageCount > 1) || (BitmapFont.actionCode == -7 && this.begunPageCount > 1) || (BitmapFont.actionCode == -8 && this.frameIndex > 0)) {
			final int measureText = PetScreen.measureText(PetScreen.getString(this.textId), 0);
			// The arrows sit a quarter of the free width in from each side: a 240 screen with an
			// 80-pixel title gives an inset of 40.
			final int arrowInset = PetScreen.screenWidth - measureText >> 2;
			final int halfLine = PetScreen.fonts[0].cellHeightPx >> 1;
			BitmapFont.cursor.drawSprite(graphics, 0, arrowInset, this.currentIndex + halfLine, false);
			BitmapFont.cursor.drawSprite(graphics, 1, PetScreen.screenWidth - arrowInset, this.currentIndex + halfLine, false);
		}
		if (this.dirty) {
			BitmapFont.cursor.drawSprite(graphics, BitmapFont.badgeFrame, BitmapFont.badgeX, BitmapFont.badgeY, false);
		}
		if (this.textId != -1) {
			PetScreen.drawTextLine(graphics, PetScreen.getString(this.textId), 0, this.busyFlag, this.currentIndex);
		}
	}

	/**
	 * Draws the tip page: background, tiled top and bottom strips of activeEntity frames 0 and 1,
	 * and then either the chart or the tip text.
	 */
	public final void drawPage(final Graphics graphics) {
		int col = 0;
		graphics.setColor(6065601);
		graphics.fillRect(0, 0, PetScreen.screenWidth, PetScreen.screenHeight);
		for (; col < PetScreen.screenWidth; col += BitmapFont.activeEntity.getWidth(0)) {
			BitmapFont.activeEntity.drawSprite(graphics, 0, col, 0, false);
			BitmapFont.activeEntity.drawAnchored(graphics, 1, col, PetScreen.screenHeight, 4);
		}
		if (this.draggingFlag) {
			// Chart view: axes, five curves of 40 values each and their legend
			int tick = 1;
			final int left = this.graphX;
			final int top = this.graphY;
			final int width = this.graphWidth;
			final int height = this.footerY;
			final int middle = height / 2;
			drawHorizontalLine(graphics, left, left + width - 1, top + middle, 0, 5592405);
			drawOutlinedLine(graphics, left, top, left, top + height - 1, 0, 5592405, 1, 0);
			for (; tick <= 10; ++tick) {
				final int tickSize = height / 10;
				graphics.setColor(5592405);
				final int tickX = left + width * tick / 10;
				graphics.drawLine(tickX, top + middle - tickSize, tickX, top + middle + tickSize);
			}
			// Each of the five curves plots 40 values from game.needHistory, from index curve*40,
			// drawn one pixel above and below in the outline color and then in the line color.
			for (int curve = 0; curve < 5; ++curve) {
				final int[] history = BitmapFont.game.needHistory;
				final int outlineColor = this.frameIndices[curve * 2 + 1];
				final int lineColor = this.frameIndices[curve * 2];
				graphics.setColor(outlineColor);
				final int start = curve * 40;
				drawGraphSegment(history, start, 40, graphics, left, top - 1, width, height);
				drawGraphSegment(history, start, 40, graphics, left, top + 1, width, height);
				graphics.setColor(lineColor);
				drawGraphSegment(history, start, 40, graphics, left, top, width, height);
			}
			graphics.setClip(0, 0, PetScreen.screenWidth, PetScreen.screenHeight);
			final int legendX = this.graphX;
			final int legendTop = this.frameTime;
			final int sampleWidth = PetScreen.screenWidth / 10;
			final int lineHeight = PetScreen.fonts[1].cellHeightPx;
			// Legend entries 0 to 2 fill the first column and entries 3 and 4 start again at the
			// top of a second column at half the screen width.
			for (int entry = 0; entry < 5; ++entry) {
				int entryY = legendTop + lineHeight * entry;
				int labelId = 141;
				if (entry != 1) {
					if (entry != 2) {
						if (entry != 3) {
							if (entry == 4) {
								labelId = 140;
							}
						} else {
							labelId = 138;
						}
					} else {
						labelId = 139;
					}
				} else {
					labelId = 142;
				}
				int entryX;
				// Entries after the third go into a second column
				if (entry >= 3) {
					entryY = legendTop + lineHeight * (entry - 3);
					entryX = legendX + PetScreen.screenWidth / 2;
				} else {
					entryX = legendX;
				}
				drawHorizontalLine(graphics, entryX, entryX + sampleWidth, entryY + lineHeight / 2, this.frameIndices[entry * 2 + 1], this.frameIndices[entry * 2]);
				PetScreen.drawTextLine(graphics, PetScreen.getString(labelId), 0, entryX + sampleWidth, entryY);
			}
			if (this.tipIndex >= 0) {
				drawCornerIcon(graphics, 2, true);
			}
		} else {
			int firstLine = 0;
			final int linesFitting = PetScreen.linesFitting(PetScreen.fonts[0], this.contentWidth);
			// Scroll arrows appear only when the text has more lines than fit: up while lines are
			// hidden above, down while lines are hidden below.
			if (linesFitting < this.wrappedText.length) {
				final int margin = PetScreen.screenHeight / 10;
				firstLine = this.cursorX;
				if (firstLine > 0) {
					BitmapFont.cursor.drawAnchored(graphics, 2, PetScreen.screenWidth, this.contentX + margin, 8);
				}
				if (firstLine < this.wrappedText.length - linesFitting) {
					BitmapFont.cursor.drawAnchored(graphics, 3, PetScreen.screenWidth, this.contentX + this.contentWidth - margin, 8);
				}
			}
			PetScreen.drawLines(graphics, PetScreen.fonts[0], this.wrappedText, this.graphX, this.contentX, this.graphWidth, firstLine, linesFitting, false);
			drawCornerIcon(graphics, 4, true);
		}
		drawCornerIcon(graphics, 3, false);
	}

    public static final int[] roomLabelIds = new int[7];
    /**
     * Grid icon frames for cells with a negative value: value -n uses entry n-1, so -4 uses entry
     * 3.
     */
    public static final short[] presetFrames = new short[17];
    /**
     * Nine rows of four shorts per slot: cell type, kind, value and price. The cell type's high
     * byte is the draw mode and its low byte the sheet, and type -1 marks a free slot.
     */
    public static short[][] cellData;
    /**
     * Slot in the open row that the buy, sell and dialog code acts on, set from the grid cursor.
     */
    public static int selectedSlot;
    /**
     * Grid cursor position within the page, 0 to cellsPerPage-1; rows run across columnCount
     * cells.
     */
    public static int columnIndex;
    public static int pageIndex;
    public static int columnCount;
    public static int rowCount;
    public static int cellsPerPage;
    public static int pageCount;
    /**
     * String id of the grid's title, drawn centered over the panel; its width sets the panel
     * width.
     */
    public static int titleId;
    /**
     * The initGrid argument that tells which screen opened the grid; the back key and a missing
     * cursor use it.
     */
    public static int gridStart;
    public static int panelHeight;
    public static int panelWidth;
    public static int cellGap;
    public static int panelX;

	public static int actionCode;
	public static int cellWidth;
	public static int cellHeight;
	public static boolean hasExtraData;
	/**
	 * cellData row that the open grid was copied from.
	 */
	public static int activeKind;
	public static int labelHeight;
    public static short[] cellTypes;
    public static short[] cellKinds;
    public static short[] cellValues;
	public static int badgeFrame;
    public static int[] capacities;
    public static int activeIndex;
    public static int searchLoop;

	/**
	 * Draws the item grid: a band colored by room group, border tiles, the title, the price in the
	 * buy view, page arrows and the six cells of the current page.
	 */
	public static void drawBoard(Graphics graphics) {
		int panelLeft = BitmapFont.panelX;
		int borderFrame = 6;
		int slotX = panelLeft + BitmapFont.cellGap;
		int rowStartX = slotX;
		int gridY = BitmapFont.gridTop + BitmapFont.labelHeight;
		int stepX = BitmapFont.cellWidth + BitmapFont.cellGap;
		int stepY = BitmapFont.cellHeight;
		graphics.setClip(0, 0, PetScreen.screenWidth, PetScreen.screenHeight);
		int bgColor = 0x00A3B1A1;
		// The room group picks the band color and the cursor frame used for the border tiles.
		switch (toBucket(game.shownRoom)) {
		case 0:
            bgColor = 0x00A3B1A1;
			borderFrame = 7;
			break;
        case 1:
            bgColor = 0x00BEB398;
            borderFrame = 8;
            break;
        case 2:
			bgColor = 0x0082676D;
			borderFrame = 6;
			break;
		default:
			break;
		}
		graphics.setColor(bgColor);
		graphics.fillRect(0, BitmapFont.gridTop, PetScreen.screenWidth, BitmapFont.panelHeight);
		// One extra tile is drawn past the right edge, so the row has no gap there.
		int tileWidth = cursor.getWidth(borderFrame);
		int tileHeight = cursor.getHeight(borderFrame);
		int halfTile = tileHeight / 2;
		int topBorderY = BitmapFont.gridTop - halfTile;
		int bottomBorderY = BitmapFont.gridTop + BitmapFont.panelHeight + halfTile - 1;
		// One extra tile covers the partial tile at the right edge. For example, width 240 with
		// 16px tiles gives tileCount = 16, so 17 tiles (272px) are drawn.
		int tileCount = PetScreen.screenWidth / tileWidth + 1;
		for (int l3 = 0; l3 <= tileCount; l3++) {
			cursor.drawSprite(graphics, borderFrame, tileWidth * l3, topBorderY, false);
			cursor.drawSprite(graphics, borderFrame, tileWidth * l3, bottomBorderY, false);
		}

		char[] s = PetScreen.getString(BitmapFont.titleId);
		int titleWidth = PetScreen.measureText(s, 1);
		PetScreen.drawTextLine(graphics, s, 1, panelLeft + (BitmapFont.panelWidth - titleWidth >> 1), BitmapFont.gridTop);
		boolean showPrice;
		if (BitmapFont.sceneMode == 2) {
			showPrice = true;
		} else {
			showPrice = false;
		}
		if (showPrice) {
			// In the buy view the selected cell's price is put into string 207 and centered one
			// font-0 line above the panel bottom.
			int selected = BitmapFont.pageIndex * BitmapFont.cellsPerPage + BitmapFont.columnIndex;
			if (selected < BitmapFont.cellCount && BitmapFont.cellKinds[selected] != 0) {
				String priceText = Integer.toString(BitmapFont.cellData[BitmapFont.activeKind][selected * 4 + 3]);
				char ac[][] = { priceText.toCharArray() };
				ac = GameScreen.wrapText(PetScreen.fonts[1], PetScreen.getString(207), PetScreen.screenWidth, ac);
				int priceWidth = PetScreen.measureText(ac[0], 1);
				PetScreen.drawTextLine(graphics, ac[0], 1, panelLeft + (BitmapFont.panelWidth - priceWidth >> 1), BitmapFont.gridTop
						+ BitmapFont.panelHeight - PetScreen.fonts[0].cellHeightPx);
			}
		}
		if (BitmapFont.pageCount > 1) {
			int arrowX = cursor.getWidth(0);
			cursor.drawSprite(graphics, 0, arrowX, BitmapFont.gridTop + BitmapFont.panelHeight / 2, false);
			cursor.drawSprite(graphics, 1, PetScreen.screenWidth - arrowX, BitmapFont.gridTop + BitmapFont.panelHeight / 2,
					false);
		}
		int slotY = gridY;
		int column = 0;
		int pageStart = BitmapFont.pageIndex * BitmapFont.cellsPerPage;
		int pageEnd = pageStart + BitmapFont.cellsPerPage;
		// Page p covers cells p*cellsPerPage onward, so page 1 of a 6-cell page shows cells 6 to
		// 11; slots past cellCount are drawn empty.
		for (int cell = pageStart; cell < pageEnd; cell++) {
			int slotWidth = cursor.getWidth(9);
			int slotHeight = cursor.getHeight(9);
			cursor.drawSprite(graphics, 9, slotX + slotWidth / 2, slotY + slotHeight / 2, false);
			if (cell < BitmapFont.cellCount) {
                short drawMode;
				// Cell type 513 is draw mode 512 on sheet 1, and 1280 is mode 1280 on sheet 0.
				drawMode = (short) (BitmapFont.cellTypes[cell] & 0xff00);
                short sheet;
				sheet = (short) (BitmapFont.cellTypes[cell] & 0xff);
                int frame;
                switch (drawMode) {
					case 512:
						// A negative value takes a preset frame; otherwise the value is an object
						// type and its grid icon in column 2 is drawn.
						if (BitmapFont.cellValues[cell] < 0) {
							frame = BitmapFont.presetFrames[Math.abs(BitmapFont.cellValues[cell]) - 1];
						} else {
							frame = BitmapFont.objectTable[BitmapFont.cellValues[cell]][2];
						}
						if (frame >= 0) {
							BitmapFont.backdropSprites[sheet].drawSprite(graphics, frame, slotX + slotWidth / 2, slotY + slotHeight / 2, false);
						}
						break;

					case 1280:
						graphics.setColor(BitmapFont.effectColors[0]);
						graphics.fillArc(slotX + slotWidth / 2 - 7, slotY + slotHeight / 2 - 7, 14, 14, 0, 360);
						graphics.setColor(0xFFFFFF);
						graphics.drawArc(slotX + slotWidth / 2 - 4, slotY + slotHeight / 2 - 4, 8, 8, 20, 80);
						break;
					}
					// After columnCount cells the x position returns to the row start and y moves
					// down one cell height.
					slotX += stepX;
					column++;
					if (column == BitmapFont.columnCount) {
						column = 0;
						slotY += stepY;
						slotX = rowStartX;
					}
			} else {
				column++;
				slotX += stepX;
				if (column == BitmapFont.columnCount) {
                    slotX = rowStartX;
					column = 0;
					slotY += stepY;
				}
			}
		}
	}

	public void setLabels(char[][] sLabelList) {
		setSlot(6, sLabelList);
	}

	/**
	 * Position where drawSelf and drawWithAlpha put the current frame.
	 */
	public void setOffset(int i, int j) {
		cellHeightPx = i;
		posY = j;
	}

	public void setStat(int i, int j) {
		((int[]) getProperty(3))[i] = j;
	}

	public void setEntry(int i, char[][] c, int j) {
		((char[][][]) (char[][][]) getProperty(1))[i] = c;
		((int[]) getProperty(2))[i] = j;
	}

	public char[][][] getTexts() {
		return (char[][][]) (char[][][]) getProperty(1);
	}

	public int getCounter() {
		return ((int[]) getProperty(2))[getFrameIndex()];
	}

	public int getLimit() {
		return ((int[]) getProperty(0))[8];
	}

	public int getSpeed() {
		return ((int[]) getProperty(0))[1];
	}

    /**
     * Advances the driver one frame once its deadline has passed; the next deadline is now plus
     * the child's time per frame. It returns true when the animation ended, switched to the
     * fallback child, or is holding its last frame.
     */
    public boolean advanceFrame() {
        if (currentIndex < 0) return false;
        BitmapFont anim;
        long time;
        time = RhythmScene.nowMillis();

        if (time < deadline) return false;
        anim = childLoop.getChild(currentIndex);
        // The first call after selectByName steps at once, because the deadline is -1.
        deadline = time + (long) anim.cellHeightPx;
        int playMode;
        playMode = anim.frameIndex;
        int frameCount;
        frameCount = anim.frameIndices.length;
        cursorX++;
        graphWidth++;
        boolean pastEnd;
        pastEnd = cursorX >= frameCount;

        boolean limitReached;
        // graphWidth counts steps taken. textId -1 means no step limit.
        if (textId != -1 && graphWidth >= textId) limitReached = true;
		else limitReached = false;
        if (!pastEnd && ! limitReached) return false;

		// A queued child in fixedWidth takes over at its first frame, and frameIndex becomes its
		// step limit.
		if (fixedWidth != -1) {
			currentIndex = fixedWidth;
			cursorX = 0;
			graphWidth = 1;
			textId = frameIndex;
			fixedWidth = -1;
			frameIndex = -1;
			return false;

		}

		// Play mode 0 or a reached limit switches to the fallback child in busyFlag. Example: with
		// textId 3 the third step returns true.
		if (playMode == 0 || limitReached) {
			currentIndex = busyFlag;
			cursorX = 0;
			graphWidth = 0;
			textId = -1;
			return true;

		} else if (playMode == 1) {
			cursorX = 0;

		} else if (playMode == 2) {
			cursorX--;
			return true;

		}
		return false;
	}

	/**
	 * Switches to a named child and restarts it, clearing any queue and limit; returns false when
	 * the name is not in the sheet.
	 */
	public boolean selectByName(String sName) {
		int i = childLoop.indexOfName(sName);
		if (i >= 0) {
			if (i != currentIndex) {
				currentIndex = i;
				cursorX = -1;
				graphWidth = 0;
				textId = -1;
				fixedWidth = -1;
				frameIndex = -1;
				deadline = -1L;
			}
			return true;
		}
		return false;
	}

	/**
	 * Changes only the child index and keeps the frame position and counters, so callers reset
	 * those themselves when needed.
	 */
	public boolean selectIfFound(String sName) {
		int i = childLoop.indexOfName(sName);
		if (i != -1) {
			if (i != currentIndex) {
				currentIndex = i;
			}
			return true;
		}
		return false;
	}

    /**
     * Reports whether the first entity of the type in the room is on; later entities of the same
     * type are not looked at.
     */
    static public final boolean hasFlag(int nLoop, int nType) {
		int i = listHeads[nLoop];
		while (i != -1) {
			if (cellGrid[nLoop][i].behavior == nType) {
				return cellGrid[nLoop][i].isEnabled();
			}
			i = nextIndex[nLoop][i];
		}
		return false;
	}

    /**
     * Number of entities of the type in the room's list.
     */
    static public final int countMatching(int nType, int nLoop) {
		int i = listHeads[nLoop];
		if (i == -1) {
			return 0;
		}
		int j = 0;
		while (i != -1) {
			if (cellGrid[nLoop][i].behavior == nType) {
				j++;
			}
			i = nextIndex[nLoop][i];
		}
		return j;
	}

    /**
     * Returns the first slot of the type in list order, which is highest depth first. A count of
     * 20 free slots means the list is empty and the walk is skipped.
     */
    public static int findIndex(int nType, int nLoop) {
		searchLoop = nLoop;
		if (freeSlots[nLoop] == 20) {
			return -1;
		}
		int i = listHeads[nLoop];
		int j = -1;
		while (i != -1) {
			if (cellGrid[nLoop][i].behavior == nType) {
				j = i;
				break;
			}
			i = nextIndex[nLoop][i];
		}
		return j;
	}

    /**
     * Steps forward from nCur and wraps at the tail to the head; the walk ends only at an entity
     * with flag bit 1 set.
     */
    public static final int nextValid(int nLoop, int nCur) {
		if (freeSlots[nLoop] >= 20) {
			return nCur;
		}

		do {
			nCur = nextIndex[nLoop][nCur];
			if (nCur == -1) {
				nCur = listHeads[nLoop];
			}
		} while ((cellGrid[nLoop][nCur].flags & 1) == 0);
		return nCur;
	}

    /**
     * Uses up the first entity in the room whose kind is 27 to 69 other than 59 and 63, if there
     * is one.
     */
    public static final void selectFirstTarget(int nLoop) {
		int i = listHeads[nLoop];
		int j = -1;
		while (i != -1) {
			byte x = cellGrid[nLoop][i].kind;
			if (x >= 27 && x < 70 && x != 59 && x != 63) {
				j = i;
				break;
			}
			i = nextIndex[nLoop][i];
		}
		if (j != -1) {
			useItem(j, nLoop);
		}
	}

    /**
     * Returns the first entity that is on and of an item kind. Once game.hiddenObjectReadyMs has
     * passed, an entity of kind 65 that is off is returned instead.
     */
    public static final int findActive(int nLoop) {
		int i = listHeads[nLoop];
		while (i != -1) {
			byte x = cellGrid[nLoop][i].kind;
			if (((x >= 27 && x < 70) || x == 61 || x == 59 || x == 63 || x == 65)
					&& (cellGrid[nLoop][i].flags & 2) != 0) {
				return i;
			}
			i = nextIndex[nLoop][i];
		}

		if (game.hiddenObjectReadyMs < PetScreen.frameTimeMs) {
			for (i = listHeads[nLoop]; i != -1; i = nextIndex[nLoop][i]) {
				if (cellGrid[nLoop][i].kind == 65
						&& (cellGrid[nLoop][i].flags & 2) == 0) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Unlinks a node from the doubly linked list of the given loop and
	 * returns the next node whose visible bit is set, moving the active
	 * selection there if the removed node was selected.
	 */
    public static final int removeNode(int nSlot, int nLoop) {
		// The slot becomes free by its behavior alone; its own links stay as they were, so a list
		// walk currently on it still finds the next entity.
		freeSlots[nLoop]++;
		cellGrid[nLoop][nSlot].behavior = -1;

		byte prev = prevIndex[nLoop][nSlot];
		byte next = nextIndex[nLoop][nSlot];

		if (prev != -1) {
			nextIndex[nLoop][prev] = next;
		} else {
			listHeads[nLoop] = next;
		}

		if (next != -1) {
			prevIndex[nLoop][next] = prev;
		} else {
			// Removing the tail wraps to the head, so selection continues from the front of the
			// list.
			next = listHeads[nLoop];
		}

        int nNew;
		if ((cellGrid[nLoop][next].flags & 1) == 0) {
            nNew = nextValid(nLoop, next);

        } else {
            nNew = next;
        }

		if (activeIndex == nSlot && game.shownRoom == nLoop) {
			activeIndex = nNew;
		}

		return nNew;
	}

	/**
	 * Consumes an entity picked in a room and returns the slot to continue with, which removeNode
	 * may have changed; -1 in gives -1.
	 */
	public static final int useItem(int nSlot, int nLoop) {
		if (nSlot != -1) {
			byte type = cellGrid[nLoop][nSlot].behavior;
			cellGrid[nLoop][nSlot].lastTick = 0L;
			int result = -1;
			switch (type) {
			case 22:
			case 23:
			case 24:
				// When active2 is set, these types are removed without going back to a grid row,
				// and active2 is cleared.
				if (BitmapFont.game.active2) {
					result = removeNode(nSlot, nLoop);
					BitmapFont.game.active2 = false;
				} else {
					int x = objectTable[type][11];
					int y = objectTable[type][10] | x;
					addEntry(nLoop, y, 7, type, 0);
					result = removeNode(nSlot, nLoop);
				}
				break;

			// These types stay in place: their timer restarts and they are switched off.
			case 34:
			case 40:
			case 30:
				cellGrid[nLoop][nSlot].deadline = PetScreen.frameTimeMs;
				disableSprite(nLoop, nSlot);
				result = nSlot;
				break;

            // Using object 38 makes object 37 in room 4 selectable again, undoing the purchase
            // prompt in updateRoom, which cleared that bit.
            case 38:
                result = removeNode(nSlot, nLoop);
                int standIndex = findIndex(37, 4);
                cellGrid[4][standIndex].flags |= 1;
                cellGrid[nLoop][nSlot].flags |= 1;
				cellGrid[nLoop][nSlot].deadline = PetScreen.frameTimeMs;
                disableSprite(nLoop, nSlot);
                break;
            case 41:
				result = nSlot;
				cellGrid[nLoop][nSlot].flags |= 1;
				cellGrid[nLoop][nSlot].deadline = PetScreen.frameTimeMs;
                disableSprite(nLoop, nSlot);
                break;
			// Other types go back into cellData as kind 7 with their object type as value, in the
			// row numbered like the room, and leave the room list.
			default:
				int x = objectTable[type][11];
				int y = objectTable[type][10] | x;
				addEntry(nLoop, y, 7, type, 0);
				result = removeNode(nSlot, nLoop);
				break;

			}
			// game's reference to this entity is cleared, so it does not keep pointing at a freed
			// or changed slot.
			if (game.objectSlot == nSlot && game.objectRoom == nLoop) {
				game.objectSlot = -1;
				game.objectRoom = -1;
			}
			return result;

		}
		return -1;
	}

    /**
     * Slot of the row whose kind is 7 and value is key, or -1.
     */
    public static final int indexOfKey(int type, int key) {
		for (int i = 0; i < capacities[type]; i++) {
			if (cellData[type][i * 4 + 1] == 7
					&& cellData[type][i * 4 + 2] == key) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Writes into the first free slot of the row; a full row drops the entry silently.
	 */
	public static final void addEntry(int row, int cellType, int cellKind, int cellValue, int price) {
		int i = 0;
		// find the first free slot
		while (i < capacities[row]) {
			if (cellData[row][i * 4 + 0] != -1) {
				i++;
				continue;
			}
			break;
		}

		if (i < capacities[row]) {
			cellData[row][i * 4 + 0] = (short) cellType;
			cellData[row][i * 4 + 1] = (short) cellKind;
			cellData[row][i * 4 + 2] = (short) cellValue;
			cellData[row][i * 4 + 3] = (short) price;
		}
	}

	/**
	 * Number of slots in the row whose cell type is not -1.
	 */
	public static final int countUsed(int row) {
		int used = 0;
		for (int i = 0; i < capacities[row]; i++) {
			if (cellData[row][i * 4 + 0] != -1) {
				used++;
			}
		}
		return used;
	}

	/**
	 * Opens the item grid: it sets input mode 2, copies totalCells entries of row type into the
	 * cell arrays, and sizes a panel of 3 columns by 2 rows. totalCells must not exceed the row's
	 * capacity.
	 */
	public static final void initGrid(int type, int start, int totalCells,
			int bannerRow, boolean withXYOff) {
		PetScreen.overlayOpen = true;
		inputMode = 2;
		columnIndex = 0;
		pageIndex = 0;
		gridStart = start;
		cellCount = totalCells;
		columnCount = 3;
		rowCount = 2;
		cellsPerPage = columnCount * rowCount;
		// Pages round up: 17 cells with 6 per page give 2 full pages plus 5, so 3.
		pageCount = cellCount / cellsPerPage;
		if (cellCount % cellsPerPage != 0) {
			pageCount++;

		}
		hasExtraData = withXYOff;
		activeKind = type;
		titleId = bannerRow;
		cellTypes = null;
		cellKinds = null;
		cellValues = null;
		cellPrices = null;
		cellTypes = new short[cellCount];
		cellKinds = new short[cellCount];
		cellValues = new short[cellCount];
		if (hasExtraData) {
			cellPrices = new short[cellCount];
		}

		for (int i = 0; i < cellCount; i++) {
			cellTypes[i] = cellData[type][i * 4 + 0];
			cellKinds[i] = cellData[type][i * 4 + 1];
			cellValues[i] = cellData[type][i * 4 + 2];
			if (hasExtraData) {
				cellPrices[i] = cellData[type][i * 4 + 3];
			}
		}

		labelHeight = PetScreen.fonts[1].cellHeightPx + 2;
		cellWidth = cursor.getWidth(9) + 2;
		cellHeight = cursor.getHeight(9) + 2;
		panelHeight = rowCount * cellHeight + 2 * labelHeight;
		int requiredWidth = columnCount * cellWidth;
		char[] s = PetScreen.getString(titleId);
		int w = PetScreen.measureText(s, 1);
		// The gap spreads the title's extra width over 4 spaces: title 150 with 34-pixel cells
		// needs 102, so the gap is 12 and the panel 150 wide.
		cellGap = (w - requiredWidth) / (columnCount + 1);
		if (cellGap < 0) {
			cellGap = 0;

		}
		if (w <= requiredWidth) {
			w = requiredWidth;
		}
		panelWidth = w;
		panelX = PetScreen.screenWidth - panelWidth >> 1;
		gridTop = (PetScreen.screenHeight - PetScreen.fonts[1].cellHeightPx - panelHeight) >> 1;
	}

    /**
     * Sells back the selected row-8 item: values above 9 are looked up in list 4, the rest in list
     * 2. An unplaced copy in that cellData row is cleared, or else the placed entity is removed,
     * and either way the price is refunded.
     */
    public static boolean tryDeploy() {
		short refund = cellData[activeKind][selectedSlot * 4 + 3];
		short itemKey = cellData[8][selectedSlot * 4 + 2];
		int list = itemKey > 9 ? 4 : 2;
		int idx = indexOfKey(list, itemKey);
		if (idx == -1) {
			int i = findIndex(itemKey, list);
			if (i != -1) {
				removeNode(i, list);
				PetScreen.money += refund;
				return true;
			} else {
				return false;
			}

		} else {
			clearSlot(list, idx);
			PetScreen.money += refund;
			return true;

		}
	}

    /**
     * Places the badge at the entity's screen position plus its type's badge offset, not left of
     * the room image.
     */
    public static void setTarget(int frame, int slot, int loop) {
		byte type = cellGrid[loop][slot].behavior;
		int cx = objectTable[type][5] + cellGrid[loop][slot].drawX;
		int cy = objectTable[type][6] + cellGrid[loop][slot].drawY;
		if (cx < backdropX) {
			cx = backdropX;
		}
		badgeFrame = frame;
		badgeX = cx;
		badgeY = cy;
	}

	public static void setCursor(int frame, int cx, int cy) {
		badgeFrame = frame;
		badgeX = cx;
		badgeY = cy;
	}

    /**
     * Closes output, input and connection in that order, skipping nulls and ignoring IOException.
     */
    public static void closeAll(DataInputStream dis, DataOutputStream dos,
			HttpConnection connection) {
		if (dos != null) {
			try {
				dos.close();
			} catch (IOException ie) {
			}
		}
		if (dis != null) {
			try {
				dis.close();
			} catch (IOException ie) {
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException ie) {
			}
		}
	}

    /**
     * Returns the reply stream after skipping a long, an int, a string and an int of reply header,
     * or null for any response code other than 200. An IOException from getResponseCode counts as
     * code 0.
     */
    public static DataInputStream readHeader(HttpConnection c) {
		try {
			int rc = 0;
			DataInputStream dis = null;
			try {
				rc = c.getResponseCode();
			} catch (IOException ioe) {
				rc = 0;
			}
			if (rc == 200) {
				dis = c.openDataInputStream();
				dis.readLong();
				dis.readInt();
				dis.readUTF();
				dis.readInt();

			}
			return dis;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Drops all room-specific sheets and object 52 and 53's animation binding, then requests a
	 * collection before the next room loads.
	 */
	public final void reset() {
        image = null;
        if (clusters != null) {
            for (int j = 0; j < clusters.length; j++) {
                clusters[j] = null;
            }
        }
		objectTable[52][12] = -1;
		objectTable[52][11] = -1;
		objectTable[53][12] = -1;
		objectTable[53][11] = -1;
		activeEntity = null;
		backScreen = null;
		background = null;
		currentLoop = null;
		releaseSprites();
		System.gc();
	}

    /**
     * Shows the active entity's label and badge and sets actionCode 1. Arrows show the label of
     * the room they lead to; object 46's label depends on the buy view and room group.
     */
    private void chooseAction() {
        if (activeIndex == -1) {
            return;
        }
		int anchor;

        dirty = true;
        byte type = cellGrid[game.shownRoom][activeIndex].behavior;
        int cursorFrame = -1;
        int labelId = -1;

		switch (type) {
		case 47:
            labelId = roomLabelIds[prevRoomInGroup(game.shownRoom)];
			cursorFrame = 0;
			break;

		case 48:
            labelId = roomLabelIds[nextRoomInGroup(game.shownRoom)];
			cursorFrame = 1;
			break;

		case 46:

			if (sceneMode == 2) {
				labelId = 104;

			} else {

				if (toBucket(game.shownRoom) != 0) {
					labelId = 44;
				} else {
					labelId = 43;

				}
            }
            cursorFrame = 3;
			break;

		default:
			// Other types show label column 0 when off and 1 when on.
			int labelColumn = (cellGrid[game.shownRoom][activeIndex].flags & 2) == 0 ? 0 : 1;
			labelId = objectTable[cellGrid[game.shownRoom][activeIndex].behavior][labelColumn];
			cursorFrame = 5;
			break;
		}
		setTarget(cursorFrame, activeIndex, game.shownRoom);
		// The label anchor puts the text left of the badge for types 42 to 44, centers it for 46,
		// and puts it to the right for the rest.
		if (type == 42 || type == 43 || type == 44) {
			anchor = 4;
		} else if (type == 46) {
			anchor = 1;
		} else {
			anchor = 8;
		}
		setSelection(labelId, badgeX + (cursor.getWidth(cursorFrame) >> 1), badgeY + cursor.getHeight(cursorFrame), anchor);
		actionCode = 1;
	}

	/**
	 * Highlights the pet at bone 13, shows label 61 next to it and enters actionCode 2.
	 */
	private void openMenu() {
		game.cursorBone = 13;
		game.computeScreen(game.cursorBone);
		dirty = true;

		setCursor(5, game.boneScreenX, game.boneScreenY);
        setSelection(61, badgeX + cursor.getWidth(5), badgeY + cursor.getHeight(5), 8);
		actionCode = 2;
	}

    /**
     * Points object 52's animation at the named loop of a cluster and restarts its timer.
     * initObjects puts object 52 in every room, so the lookup finds it.
     */
    static public void assignLabel(String sName, int nIndex, int nLoop) {
		short indexOfName = (short) clusters[nIndex].indexOfName(sName);
		objectTable[52][12] = indexOfName;
		objectTable[52][11] = (short) nIndex;
        int i = BitmapFont.findIndex(52, nLoop);
		cellGrid[nLoop][i].deadline = PetScreen.frameTimeMs;
	}

	/**
	 * Splits a push into X and Y speeds by the direction angle; the updateObjects slider code
	 * reads them shifted right by 16.
	 */
	public static final void setOffsetScaled(int slot, int nLoop, int value, int angle) {
        cellGrid[nLoop][slot].fixedWidth = value * PetScreen.sin(angle);
        cellGrid[nLoop][slot].cellHeightPx = value * PetScreen.cos(angle);
	}

	public BitmapFont(boolean f, boolean f1, boolean f2) {
		this(false, false);
	}

	public BitmapFont(boolean f, boolean f1, boolean f2, boolean f3, boolean f4,
			boolean f5) {
		this(false, false, false);
	}

	public void setSlot(int anim, Object p0) {
		properties[anim] = p0;
	}

	public int offsetBy(int i, int from) {
		return i + offsetsY[from];
	}

	/**
	 * Width of the characters at the font's spacing, without drawing.
	 */
	public int measureChars(char[] chars, int from, int length) {
		return drawText(null, chars, from, length, 0, 0, 0);
	}

    public BitmapFont(boolean f, boolean f1, boolean f2, boolean f3, boolean f4,
			boolean f5, boolean f6, boolean f7, boolean f8) {
		this(false, false, false, false, false, false, false);
    }

    /**
     * Pays for the selected entry: returns 0 on success, 1 when energy is
     * short, 2 when the destination list has no free slot.
     */
    public static int payCost() {
        // The price sits in the fourth short of the selected slot; a balance below it returns 1
        // before anything changes.
        int nCost = cellData[activeKind][selectedSlot * 4 + 3];
        if (PetScreen.money < nCost) {
			return 1;
        }
        int itemKey;
        int iSrc;
        int destRow = -1;
        int clearSource = 1;
        levelCount = cellData[activeKind][selectedSlot * 4 + 2];
        // Where a bought item goes. Row 6 goes to row 0 and row 7 to row 1. In row 8, values up to
        // 9 go to row 2 and 10 to 19 to row 4, both keeping the source; 54 and 56 go to row 2 and
        // 55 is copied nowhere, keeping its source; other values are copied nowhere.
        switch (activeKind) {
        case 6:
            destRow = 0;
            break;

        case 7:
            destRow = 1;
            break;

        case 8:
            itemKey = cellData[activeKind][selectedSlot * 4 + 2];
            if (itemKey > 9) {
                if (itemKey > 19) {
					if (itemKey == 54 || itemKey == 56) {
						destRow = 2;
					} else if (itemKey == 55) {
						clearSource = 0;
                    }
                } else {
                    destRow = 4;
                    clearSource = 0;
                }
				break;
            }
            destRow = 2;
            clearSource = 0;
            break;
        }

        // The whole four-short entry is copied into the first free slot; a full destination
        // returns 2 and charges nothing.
        if (destRow != -1) {
            int nDst = 0;
            while ((nDst < capacities[destRow]) && (cellData[destRow][nDst
					* 4 + 0] != -1)) {
				nDst++;

            }
            if (nDst >= capacities[destRow]) {
				inputMode = 1;
				return 2;

            }
			nDst *= 4;
			iSrc = selectedSlot * 4;
            for (int j = 0; j < 4; j++) {
                cellData[destRow][nDst + j] = cellData[activeKind][iSrc + j];
			}

        }
        // Clearing the source removes single-use offers, while kept sources can be bought again.
        if (clearSource != 0) {
			clearSlot(activeKind, selectedSlot);
        }
        PetScreen.money -= nCost;
		inputMode = 1;
        return 0;
    }

    /**
     * One type serves as a grid cell (behavior is the object id, flags holds flag bits), as an
     * animation source (frameIndices, frameIndex as play mode, cellHeightPx as time per frame) and as menu
     * state (fixedWidth as page, cellHeightPx as cursor). Which fields matter depends on the role.
     */

  public static final int[] heliAngles = new int[1];

  /**
   * Label string ids that navigateItems shows for each item, found by the same index as ids.
   */
  public int[] itemLabels = null;
  /**
   * Three pages of seven flags; navigateLayout, navigateTabs and updateRoom read runs of them from
   * each page's start.
   */
  public static boolean[] flagArray;
  /**
   * Angle that advanceAnimation's play mode 3 measures the angle tables against.
   */
  public static int baseRow;

  /**
   * Acts on cellGrid[room][slot]. The returned column can differ from slot because
   * removeNode and useItem may replace it, so callers should continue with the returned value.
   * runChooseAction decides whether chooseAction runs at the end, and genericToggle decides whether the generic
   * sprite toggle runs.
   */
  public final int processCell(int slot, int room)
  {
    // Type of the entity at the slot, which picks the case below.
    byte type = cellGrid[room][slot].behavior;

    // turningOn is true when the entity is off now, so the press switches it on.
    boolean turningOn = !((cellGrid[room][slot].flags & 0x2) != 0);

    boolean runChooseAction = true;
    boolean genericToggle = true;
    switch (type)
    {
    // Object 46 leaves for screen 28 and puts the pet at 128, 80 facing 32; 32768 and 20480 are
    // 128 and 80 shifted left 8 bits, as applyTo stores positions.
    case 46:
      sceneMode = 3;
      PetScreen.setNextScreen(28);
      game.cancelScript();
      // The pet's position is set in the same 8-bit fixed point that applyTo uses.
      game.fixedX = 32768;
      game.fixedZ = 20480;
      game.heading = 32;
      game.targetHeading = game.heading;
      genericToggle = false;
      game.setStatus(3);
      game.setAction(2, 1);
      dirty = false;
      textId = -1;
      runChooseAction = false;
      break;
    case 41:
      if (turningOn)
      {
        // The key is "castle" followed by random(3) + 1. The name's index becomes the
        // alternate frame of object 41.
        castleKey = new StringBuffer().append("castle").append(PetScreen.random(3) + 1).toString();
        short castleFrame = (short)clusters[5].indexOfName(castleKey);
        objectTable[41][13] = castleFrame;
        cellGrid[room][slot].flags = (short)(cellGrid[room][slot].flags & 0xFFFFFFFE);
        actionCode = 0;
        runChooseAction = false;
      }
      cellGrid[room][slot].deadline = PetScreen.frameTimeMs;
      break;
    // Objects 42 to 44 open the shop grids of rows 6, 7 and 8 with 17, 5 and 20 cells, loading the
    // backdrop sheets their icons need. An empty row 6 or 7 shows a message instead.
    case 42:
      if (turningOn)
      {
        if (countUsed(6) != 0)
        {
          setDialog(1);
          initGrid(6, 10, 17, 101, true);
          if (backdropSprites[0] == null)
          {
            releaseSprites();
            loadBackdrop(0);
          }
        }
        else
        {
          char[][] params = { PetScreen.playerName };
          RhythmScene.pushQueue(112, params, null);
        }
        genericToggle = false;
      }
      break;
    case 43:
      if (turningOn)
      {
        if (countUsed(7) != 0)
        {
          setDialog(1);
          initGrid(7, 10, 5, 102, true);
          if (backdropSprites[1] == null)
          {
            releaseSprites();
            loadBackdrop(1);
          }
        }
        else
        {
          RhythmScene.pushQueue(113, (char[][])null, null);
        }
        genericToggle = false;
      }
      break;
    case 44:
      if (turningOn)
      {
        setDialog(1);
        initGrid(8, 10, 20, 103, true);
        if (backdropSprites[3] == null)
        {
          releaseSprites();
          loadBackdrop(3);
          loadBackdrop(4);
        }
        genericToggle = false;
      }
      break;
    // Object 35 asks the screen for stage 3 and sets the GameScreen's start state.
    case 35:
      canvas.requestStage(3);
      genericToggle = false;
      ((GameScreen)canvas).startState = 55;
      break;
    // Object 45 sets actionCode -2 either way; switching it on also hides the label and badge.
    case 45:
      if (turningOn)
      {
        runChooseAction = false;
        dirty = false;
        setSelection(-1, 0, 0, 8);
      }
      actionCode = -2;
      break;
    // Object 30 starts or stops player 3 along with its on state, and restarts its animation
    // timer.
    case 30:
      cellGrid[room][slot].deadline = PetScreen.frameTimeMs;
      if (turningOn)
        ((GameScreen)canvas).startPlayer(3, 0);
      else
        ((GameScreen)canvas).stopPlayer(3);
      break;
    case 36:
      genericToggle = false;
      actionCode = -6;
      runChooseAction = false;
      break;
    // Object 32 opens the tip page in chart view, unless the screen is at stage 7.
    case 32:
      if (canvas.getStage() != 7)
      {
        genericToggle = false;
        actionPending = true;
        draggingFlag = true;
        PetScreen.setSoftKeys(-1, -1);
      }
      break;
    // Object 37 offers to buy object 38 for 6 coins, shown with the number 6, when the room has no
    // 38; updateRoom's mode 3 handles the answer.
    case 37:
      if (findIndex(38, BitmapFont.game.shownRoom) == -1)
      {
        int boxY = PetScreen.screenHeight >> 1;
        int boxWidth = PetScreen.screenWidth - 10;
        int i1 = PetScreen.screenHeight >> 1;
        char[][] params = new char[1][];
        char[] title = PetScreen.getString(134);
        params[0] = Integer.toString(6).toCharArray();
        canvas.showText(title, params, 5, boxY, boxWidth, i1, null, 16);
        PetScreen.setSoftKeys(105, 165);
        inputMode = 3;
      }
      genericToggle = false;
      break;
    // These objects open the inventory rows 4, 1, 2 and 0 with 10, 5, 10 and 6 cells, which match
    // those rows' capacities.
    case 39:
      if (turningOn)
      {
        initGrid(texJournal, 9, 10, 56, false);
      }
      genericToggle = false;
      break;
    case 29:
      if (turningOn)
      {
        initGrid(texCast, 4, 5, 56, false);
      }
      genericToggle = false;
      break;
    case 31:
      if (turningOn)
      {
        initGrid(texItem, 5, 10, 56, false);
      }
      genericToggle = false;
      break;
    case 25:
      if (turningOn)
      {
        initGrid(texBox, 3, 6, 56, false);
      }
      genericToggle = false;
      break;
    case 26:
      if (turningOn)
        cellGrid[room][slot].deadline = PetScreen.frameTimeMs;
      break;
    case 27:
    case 28:
      break;
    case 34:
    case 40:
      cellGrid[room][slot].deadline = PetScreen.frameTimeMs;
      break;
    // Arrow objects load the previous or next room of the group through screen 20; with focus 4
    // the pet moves with them.
    case 47:
    case 48:
      if (type != 47)
      {
        game.roomToLoad = nextRoomInGroup(game.shownRoom);
        actionCode = -5;
      }
      else
      {
        game.roomToLoad = prevRoomInGroup(game.shownRoom);
        actionCode = -4;
      }
      PetScreen.setNextScreen(20);
      if (focusState == 4)
        game.petRoom = game.roomToLoad;
      genericToggle = false;
      runChooseAction = false;
      break;
    case 49:
    case 50:
      // Removal can change the column, so the result replaces slot before it is returned.
      slot = removeNode(slot, room);
      genericToggle = false;
      break;
    // Other types whose kind is 27 or more toggle as items: on places them at 128, 80, while off
    // switches them off and consumes them through useItem.
    default:
      if ((type != -1) && (cellGrid[room][slot].kind >= 27))
      {
        genericToggle = false;
        if (turningOn)
        {
          enableSprite(room, slot);
          cellGrid[room][slot].posX = 128;
          cellGrid[room][slot].posZ = 80;
        }
        else
        {
          disableSprite(room, slot);
          slot = useItem(slot, room);
        }
      }
    }

    // Types that did not handle it themselves just flip their on flag.
    if (genericToggle)
      if (!turningOn)
        disableSprite(room, slot);
      else
        enableSprite(room, slot);
    if (runChooseAction)
      chooseAction();
    return slot;
  }

  /**
   * elapsed is the elapsed time driving the frame choice. Column 10 of objectTable picks the
   * source (1024 default, 256 clusters, 512 backdropSprites, 768 fixed frames), and column 11
   * indexes into it.
   */
  public void advanceAnimation(long elapsed)
  {
    // A free slot keeps its frame unchanged.
    if (behavior == -1)
      return;

    short layer = objectTable[this.behavior][10];
    short setIndex = objectTable[this.behavior][11];
    BitmapFont spriteSet = null;
    switch (layer)
    {
    case 1024:
      spriteSet = defaultEntity;
      break;
    case 256:
      if (setIndex >= 0)
        spriteSet = clusters[setIndex];
      else
      {
        this.frameIndex = -1;
        return;
      }
      break;
    case 512:
      if (setIndex >= 0)
        spriteSet = backdropSprites[setIndex];
      else
      {
        this.frameIndex = -1;
        return;
      }
      break;
    case 768:
      // Layer 768 frames are fixed cursor-sheet frames, shown only while on.
      this.frameIndex = -1;
      if ((flags & 0x2) != 0)
        switch (this.behavior)
        {
        case 50:
          this.frameIndex = 27;
          break;
        case 49:
          this.frameIndex = 26;
          break;
        case 51:
          this.frameIndex = 4;
        }

      return;
    default:
      return;
    }

    if (spriteSet != null)
    {
      short childIndex;
      if ((flags & 0x2) == 0)
        childIndex = objectTable[this.behavior][12];
      else
        childIndex = objectTable[this.behavior][13];
      if (childIndex < 0)
      {
        this.frameIndex = -1;
        return;
      }

      BitmapFont child = spriteSet.getChild(childIndex);

      int playMode = child.frameIndex;
      int msPerFrame = child.cellHeightPx;
      int frameCount = child.frameIndices.length;

      // Example with 4 frames at 100 ms and elapsed 950: 950/100 = 9, so mode 1 loops to frame 9 %
      // 4 = 1, mode 2 holds the last frame, and mode 0 has ended and shows -1.
      switch (playMode)
      {
      case 1:
        int loopPos = (int)(elapsed / msPerFrame) % frameCount;
        if (loopPos < frameCount)
          this.frameIndex = (short)child.frameIndices[loopPos];
        else
          this.frameIndex = -1;
        return;
      case 2:
        int holdPos = (int)(elapsed / msPerFrame);
        if (holdPos < frameCount)
          this.frameIndex = (short)child.frameIndices[holdPos];
        else
          this.frameIndex = ((short)child.frameIndices[(frameCount - 1)]);
        return;
      case 3:
        int[] angles = null;
        switch (this.behavior)
        {
        default:
          break;
        case 7:
          angles = heliAngles;
          break;
        case 5:
          angles = carAngles;
        }

        if (angles != null)
        {
          // pick the entry closest to baseRow, measured modulo 256
          int best = 0;
          // The distance is measured one way round modulo 256: baseRow 10 against angle 250 gives
          // 16, but against angle 20 it gives 246.
          int bestDistance = baseRow - angles[best] & 0xFF;
          for (int i5 = 1; i5 < angles.length; i5++)
          {
            int distance = baseRow - angles[i5] & 0xFF;
            if (distance < bestDistance)
            {
              best = i5;
              bestDistance = distance;
            }
          }
          this.frameIndex = (short)child.frameIndices[best];
          return;
        }
        break;
      case 0:
        int oncePos = (int)(elapsed / msPerFrame);
        if (oncePos < frameCount)
          this.frameIndex = (short)child.frameIndices[oncePos];
        else
          this.frameIndex = -1;
        return;
      }
    }
    else
    {
      // With no sheet loaded, columns 12 and 13 are used as frame numbers directly.
      if ((flags & 0x2) == 0)
      {
        this.frameIndex = objectTable[this.behavior][12];
      }
      else
      {
        this.frameIndex = objectTable[this.behavior][13];
        // Object 30 cycles through four consecutive frames, one step per 256 units of frameTimeMs.
        // Example: frameTimeMs 1000 gives 1000 >> 8 = 3, then & 3 = 3.
        if (this.behavior == 30)
          this.frameIndex += (PetScreen.frameTimeMs >> 8 & 0x3);
      }
    }
  }

  /**
   * Walks the linked list of layer room (listHeads, then nextVisibleNote, ending at -1) and reacts
   * to cells near the point petX,petZ. Only layers below 7 are handled.
   */
  public static final void tickMonsters(int petX, int petZ, int room)
  {
    // Reacts to the pet at petX, petZ touching nearby movable entities of the room.
    if (room < 7)
    {
      int radius = 20;
      int radiusSlack = 400;
      int head = listHeads[room];
      if (head != -1)
        for (int i = head; i != -1; i = nextIndex[room][i])
          if (cellGrid[room][i].cooldown <= 0)
          {
            int triggered = 0;
            switch (cellGrid[room][i].kind)
            {
            case 29:
            case 31:
            case 38:
            case 50:
            case 55:
            case 56:
              if ((cellGrid[room][i].flags & 0x40) == 0)
              {
                int dx = petX - cellGrid[room][i].posX;
                int dz = petZ - cellGrid[room][i].posZ;
                // The reach is 20 squared plus 400, 800: dx 20 and dz 19 give 761 and trigger,
                // while dz 21 gives 841 and does not.
                if (dx * dx + dz * dz < radius * radius + radiusSlack)
                {
                  switch (cellGrid[room][i].kind)
                  {
                  case 29:
                  case 55:
                  case 56:
                    launchSprite(i, room, 10, PetScreen.angleOf(dx, dz));
                    break;
                  case 31:
                    launchSprite(i, room, 8, PetScreen.angleOf(dx, dz));
                    break;
                  case 50:
                    if ((cellGrid[room][i].flags & 0x80) == 0)
                      cellGrid[room][i].flags = (short)(cellGrid[room][i].flags | 0x80);
                    else
                      cellGrid[room][i].flags = (short)(cellGrid[room][i].flags & 0xFFFFFF7F);
                    // launchSprite sees the flipped bit. The fall-through flips it back, so kind 50
                    // ends with bit 0x80 unchanged.
                    launchSprite(i, room, 32, 163);
                    // falls through: kind 50 also runs the toggle of kind 38
                  case 38:
                    if ((cellGrid[room][i].flags & 0x80) == 0)
                      cellGrid[room][i].flags = (short)(cellGrid[room][i].flags | 0x80);
                    else
                      cellGrid[room][i].flags = (short)(cellGrid[room][i].flags & 0xFFFFFF7F);
                    break;
                  default:
                    if ((cellGrid[room][i].flags & 0x80) == 0)
                      cellGrid[room][i].flags = (short)(cellGrid[room][i].flags | 0x80);
                    else
                      cellGrid[room][i].flags = (short)(cellGrid[room][i].flags & 0xFFFFFF7F);
                    launchSprite(i, room, 1, 163);
                    break;
                  }

                  triggered = 1;
                }
              }
              break;
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
            case 57:
              int pushDx = petX - cellGrid[room][i].posX;
              int pushDz = petZ - cellGrid[room][i].posZ;
              if (pushDx * pushDx + pushDz * pushDz < radius * radius + radiusSlack)
              {
                setOffsetScaled(i, room, 16, PetScreen.angleOf(pushDx, pushDz));

                triggered = 1;
              }
              break;
            }

            // Since cooldown is the one static counter, a trigger pauses checks for the next ten
            // entity visits, each of which counts it down.
            if (triggered != 0)
              cellGrid[room][i].cooldown = 10;
          }
          else
          {
            cellGrid[room][i].cooldown--;
          }
    }
  }

  /**
   * Item list for the page in fixedWidth (256, 512 or 768 means page 1, 2 or 3). force
   * forces the current item to be applied. Any call that is not forced redraws the label.
   */
  public final void navigateItems(boolean force)
  {
    // Confirm applies the chosen item: page 512 with cursor 2 gives pageBase 7 and ids[9]. The
    // left and right keys move the cursor from 0 to frameIndex and wrap.
    if ((canvas.isKeyPressed(14)) || (canvas.isKeyPressed(5)) || (force))
    {
      // The page number is fixedWidth divided by 256, so each page starts 7 entries further on.
      int pageBase = ((this.fixedWidth >> 8) - 1) * 7;
      int choice = this.ids[(pageBase + this.cellHeightPx)];
      PetScreen.pet.applyChoice(choice);
      actionCode = 1;
    }
    boolean redraw = !force;
    if (canvas.isKeyPressed(17))
    {
      this.cellHeightPx -= 1;
      if (this.cellHeightPx < 0)
        this.cellHeightPx = this.frameIndex;
      redraw = true;
    }
    if (canvas.isKeyPressed(18))
    {
      this.cellHeightPx += 1;
      if (this.cellHeightPx > this.frameIndex)
        this.cellHeightPx = 0;
      redraw = true;
    }
    if (redraw)
    {
      int labelBase = ((this.fixedWidth >> 8) - 1) * 7;
      int m = this.itemLabels[(labelBase + this.cellHeightPx)];
      int n = PetScreen.measureText(PetScreen.getString(m), 0) >> 1;
      setSelection(m, (PetScreen.screenWidth >> 1) - n, PetScreen.screenHeight >> 1, 8);
    }
  }

  /**
   * Page chooser. On confirm, the page's last entry in a run of consecutive set flags becomes the
   * item range for navigateItems, and the page's first-time prompt shows (checkUnlock).
   */
  public final void navigateLayout(boolean force)
  {
    if ((canvas.isKeyPressed(14)) || (canvas.isKeyPressed(5)) || (force))
    {
      int pageBase = ((this.fixedWidth >> 8) - 1) * 7;
      int lastSet = -1;
      // The scan stops at the first unset flag, so flags T, T, F, T on page 256 give lastSet 1 and
      // two items to choose from.
      for (int k = pageBase; (k < pageBase + 7) && (flagArray[k]); k++)
        lastSet = k % 7;
      if (lastSet >= 0)
      {
        this.cellHeightPx = 0;
        this.frameIndex = lastSet;
        actionCode = -8;
        checkUnlock();
      }
    }
    // Label 60 is the one showing while the chooser is idle, so a redraw happens only while it is
    // on screen.
    boolean redraw = (this.textId == 60) && (!force);
    if ((this.begunPageCount > 1) && (this.posY > 1))
    {
      // Which page comes next depends on whether the first flag of another page is set.
      if (canvas.isKeyPressed(17))
      {
        switch (this.fixedWidth)
        {
        case 256:
          if (!flagArray[14])
            this.fixedWidth = 512;
          else
            this.fixedWidth = 768;
          break;
        case 512:
          if (!flagArray[0])
            this.fixedWidth = 768;
          else
            this.fixedWidth = 256;
          break;
        case 768:
          if (!flagArray[7])
            this.fixedWidth = 768;
          else
            this.fixedWidth = 512;
          break;
        }

        redraw = true;
      }
      if (canvas.isKeyPressed(18))
      {
        switch (this.fixedWidth)
        {
        case 256:
          if (!flagArray[7])
            this.fixedWidth = 768;
          else
            this.fixedWidth = 512;
          break;
        case 512:
          if (!flagArray[14])
            this.fixedWidth = 256;
          else
            this.fixedWidth = 768;
          break;
        case 768:
          if (!flagArray[0])
            this.fixedWidth = 512;
          else
            this.fixedWidth = 256;
          break;
        }

        redraw = true;
      }
    }
    if (redraw)
    {
      int m = -1;
      switch (this.fixedWidth)
      {
      case 256:
        m = 66;
        break;
      case 512:
        m = 76;
        break;
      case 768:
        m = 84;
      }

      int n = PetScreen.measureText(PetScreen.getString(m), 0) >> 1;
      setSelection(m, (PetScreen.screenWidth >> 1) - n, PetScreen.screenHeight >> 1, 8);
    }
  }

  /**
   * Confirm sets the background state from the run of set flags at the page start, turns off
   * object 34 in room 3 and returns to actionCode 1; left and right cycle through the three pages.
   */
  public final void navigateTabs(boolean force)
  {
    if ((canvas.isKeyPressed(14)) || (canvas.isKeyPressed(5)) || (force))
    {
      resetCursor();
      int pageBase = ((this.fixedWidth >> 8) - 1) * 7;
      this.cellHeightPx = pageBase;
      int setCount = 0;
      // At most the first six flags of the page count. Page 512 with flags 7 and 8 set and 9 unset
      // gives setCount 2, cellHeightPx 9 and setBgState(514).
      for (int k = pageBase; (k < pageBase + 7 - 1) && (flagArray[k]); k++)
      {
        setCount = k % 7 + 1;
        this.cellHeightPx = (k + 1);
      }
      BitmapFont.game.setBgState(setCount | this.fixedWidth);
      actionCode = 1;
      // Clearing bit 2 switches object 34 in room 3 off without refreshing its frame.
      int found = findIndex(34, 3);
      if (found != -1)
        cellGrid[3][found].flags = (short)(cellGrid[3][found].flags & 0xFFFFFFFD);
    }
    boolean redraw = (this.textId == 67) && (!force);
    // The label is shown again after any page change, or while label 67 is on screen.
    if (this.begunPageCount > 1)
    {
      if (canvas.isKeyPressed(17))
      {
        switch (this.fixedWidth)
        {
        case 256:
          this.fixedWidth = 768;
          break;
        case 512:
          this.fixedWidth = 256;
          break;
        case 768:
          this.fixedWidth = 512;
        }

        redraw = true;
      }
      if (canvas.isKeyPressed(18))
      {
        switch (this.fixedWidth)
        {
        case 256:
          this.fixedWidth = 512;
          break;
        case 512:
          this.fixedWidth = 768;
          break;
        case 768:
          this.fixedWidth = 256;
        }

        redraw = true;
      }
    }
    if (redraw)
    {
      int m = -1;
      switch (this.fixedWidth)
      {
      case 256:
        m = 66;
        break;
      case 512:
        m = 76;
        break;
      case 768:
        m = 84;
      }

      int n = PetScreen.measureText(PetScreen.getString(m), 0) >> 1;
      setSelection(m, (PetScreen.screenWidth >> 1) - n, PetScreen.screenHeight >> 1, 8);
    }
  }

  public static BitmapFont mainInstance;
  public static BitmapFont spareInstance;
  public static long lastTickTime;
  public static int pendingAction;
  public static String[] labelArray;
  public static short[] cellExtras;
  public static boolean selectedItemOwned;
  public static int anchorX;
  public static int anchorY;
  
  /**
   * Per-frame input for the room, dispatched first on inputMode and then, in room mode, on
   * actionCode.
   */
  public final void updateRoom()
  {
    // lastTickTime counts the time since the last confirm or cursor move, as the idle timer.
    lastTickTime += PetScreen.frameDelta;
    if ((canvas.isKeyPressed(14)) || (canvas.isKeyPressed(5))) {
      lastTickTime = 0L;
    }
    switch (inputMode)
    {
      default: 
        // Modes other than 2 and 3 come here and are reset to 0.
        inputMode = 0;
        if ((inputMode != 2) && (sceneMode != 2) && (!canvas.dialogVisible) && (canvas.isKeyPressed(21)))
        {
          // Key 21 calls up the blinking marker object 51: a copy in another room is removed, and
          // when none exists one is added at the screen center of the shown room, while the timer
          // starts.
          int index = findFirstValue(51);
          if ((index != -1) && (searchLoop != game.shownRoom)) {
            removeNode(index, searchLoop);
          }
          if (index == -1)
          {
            addSortedEntity(game.shownRoom, 51, 50, 50, 0, 522, PetScreen.frameTimeMs);
            game.startTimer();
          }
          lastTickTime = 0L;
          canvas.startPlayer(2, 1);
        }
        // actionCode picks the input mode; modes that need a target fall back to 0 when game has
        // one or inShownRoom is false.
        switch (actionCode)
        {
        // Object 45 waits for any key and is then processed as if it had been picked.
        case -2: 
          if ((canvas.isKeyPressed(14)) || (canvas.isKeyPressed(5)) || (canvas.isKeyPressed(15)) || (canvas.isKeyPressed(16)) || (canvas.isKeyPressed(17)) || (canvas.isKeyPressed(18)) || (canvas.isKeyPressed(0)) || (canvas.isKeyPressed(1)) || (canvas.isKeyPressed(2)) || (canvas.isKeyPressed(3)) || (canvas.isKeyPressed(4)) || (canvas.isKeyPressed(5)) || (canvas.isKeyPressed(6)) || (canvas.isKeyPressed(7)) || (canvas.isKeyPressed(8)) || (canvas.isKeyPressed(9)) || (canvas.isKeyPressed(10)) || (canvas.isKeyPressed(11)))
          {
            int i = findIndex(45, game.shownRoom);
            if (i != -1)
            {
              activeIndex = i;
              processCell(activeIndex, game.shownRoom);
            }
          }
          // roomToLoad is set to petRoom before the second lookup, so cell 45 is processed on both the
          // current level and the end level.
          if (game.shownRoom != game.petRoom)
          {
            PetScreen.setNextScreen(20);
            game.roomToLoad = game.petRoom;
            int i = findIndex(45, game.shownRoom);
            if (i != -1)
            {
              activeIndex = i;
              processCell(activeIndex, game.shownRoom);
            }
            i = findIndex(45, game.roomToLoad);
            if (i != -1)
            {
              activeIndex = i;
              processCell(activeIndex, game.roomToLoad);
            }
          }
          break;
        // Item choice: with nothing to choose yet the list is applied at once, otherwise the keys
        // move through it.
        case -8: 
          if ((!game.hasTarget()) && (game.inShownRoom))
          {
            if (frameIndex <= 0)
            {
              navigateItems(true);
            }
            else
            {
              navigateItems(false);
              
              if (canvas.isKeyPressed(15)) {
                moveCursorVertical(game.drawX, game.drawY, true);
              }
              if (canvas.isKeyPressed(16)) {
                moveCursorVertical(game.drawX, game.drawY, false);
              }
            }
          }
          else {
            actionCode = 0;
          }
          break;
        case -7: 
          if ((!game.hasTarget()) && (game.inShownRoom))
          {
            if ((begunPageCount <= 1) || (posY <= 1))
            {
              navigateLayout(true);
            }
            else
            {
              navigateLayout(false);
              
              if (canvas.isKeyPressed(15)) {
                moveCursorVertical(game.drawX, game.drawY, true);
              }
              if (canvas.isKeyPressed(16)) {
                moveCursorVertical(game.drawX, game.drawY, false);
              }
            }
          }
          else {
            actionCode = 0;
          }
          break;
        // Tab choice for object 36; with one page or less it applies at once.
        case -6: 
          if (begunPageCount <= 1)
          {
            navigateTabs(true);
          }
          else
          {
            navigateTabs(false);
            if (!canvas.dialogVisible)
            {
              if (canvas.isKeyPressed(15)) {
                moveCursorVertical(cellGrid[game.shownRoom][activeIndex].drawX, cellGrid[game.shownRoom][activeIndex].drawY, true);
              }
              if (canvas.isKeyPressed(16)) {
                moveCursorVertical(cellGrid[game.shownRoom][activeIndex].drawX, cellGrid[game.shownRoom][activeIndex].drawY, false);
              }
            }
          }
          break;
        // After a room change, selection starts again from the list head, unless focus 4 is on,
        // which returns to pet mode.
        case -5: 
        case -4: 
        case -3: 
          if (focusState != 4)
          {
            updateSelection();
            chooseAction();
          }
          else
          {
            dirty = false;
            actionCode = -1;
          }
          break;
        // Pet mode: the confirm key tries the focus picked by cursorBone, left and right cycle
        // cursorBone, and the hand and label follow the bone's screen point.
        case -1: 
          if ((!game.hasTarget()) && (game.inShownRoom)) {
            // switching to layout navigation skips the rest of the focus handling
            focusInput: {
            if (game.currentAction != 25)
            {
              int prevFocus = focusState;
              if ((canvas.isKeyDown(14)) || (canvas.isKeyDown(5)))
              {
                // keyHeld latches the press, so focus is chosen from cursorBone and tried once per
                // press, not on every frame the key stays down. An cursorBone value not listed leaves
                // focusState as it was and still goes through tryStep.
                if (!keyHeld)
                {
                  keyHeld = true;
                  switch (game.cursorBone)
                  {
                  case 1: 
                    focusState = 4;
                    break;
                  case 2: 
                    focusState = 1;
                    break;
                  case 4: 
                    actionCode = -7;
                    break focusInput;
                  case 13: 
                    focusState = 2;
                    break;
                  case 24: 
                    focusState = 3;
                  }
                  if (!game.tryStep(focusState)) {
                    focusState = 0;
                  }
                }
              }
              else {
                if (focusState != 4) {
                  focusState = 0;
                }
                keyHeld = false;
              }
              if (canvas.isKeyPressed(17))
              {
                keyHeld = false;
                // cursorBone cycles only while no focus is held. Key 17 steps 1, 24, 13, 4 or 2, then
                // 2 back to 1; key 18 steps 2, 13, 24, 1, 4 or 2, and 4 always falls back to 2.
                if (focusState == 0) {
                  switch (game.cursorBone)
                  {
                  case 1: 
                    game.cursorBone = 24;break;
                  case 2: 
                    game.cursorBone = 1;break;
                  case 4: 
                    game.cursorBone = 2;break;
                  case 13: 
                    int flagIndex = 0;
                    int found = 0;
                    int savedPage = fixedWidth;
                    fixedWidth = 0;
                    // flagArray is sampled only at indexes 0, 7, 14 and so on; cursorBone 4 is offered
                    // only when one of those is true, otherwise the cycle goes on to 2. fixedWidth
                    // grows by 256 for every slot checked, including the one found: with 21
                    // entries and the first true at index 7 it ends at 512. With none true the
                    // page the treat trains is put back.
                    while (flagIndex < flagArray.length)
                    {
                      fixedWidth += 256;
                      if (flagArray[flagIndex])
                      {
                        found = 1;
                        break;
                      }
                      flagIndex += 7;
                    }
                    if (found != 0) {
                      game.cursorBone = 4;
                    } else {
                      game.cursorBone = 2;
                      fixedWidth = savedPage;
                    }
                    break;
                  case 24: 
                    game.cursorBone = 13;
                  }
                }
              }
              if (canvas.isKeyPressed(18))
              {
                keyHeld = false;
                if (focusState == 0) {
                  switch (game.cursorBone)
                  {
                  case 2: 
                    game.cursorBone = 13;break;
                  case 4: 
                    game.cursorBone = 2;break;
                  case 13: 
                    game.cursorBone = 24;break;
                  case 24: 
                    game.cursorBone = 1;break;
                  case 1: 
                    int flagIndex = 0;
                    int found = 0;
                    int savedPage = fixedWidth;
                    fixedWidth = 0;
                    // Same scan as for key 17: cursorBone 4 is reachable only when a flagArray entry
                    // at a multiple of 7 is true, and fixedWidth ends at 256 per slot checked.
                    while (flagIndex < flagArray.length)
                    {
                      fixedWidth += 256;
                      if (flagArray[flagIndex])
                      {
                        found = 1;
                        break;
                      }
                      flagIndex += 7;
                    }
                    if (found != 0) {
                      game.cursorBone = 4;
                    } else {
                      game.cursorBone = 2;
                      fixedWidth = savedPage;
                    }
                    break;
                  }
                }
              }
              int targetCode = -1;
              if (game.shownRoom == game.petRoom)
              {
                switch (game.cursorBone)
                {
                case 1: 
                  if (game.currentAction != 25)
                  {
                    targetCode = 63;
                    if (focusState == 4) {
                      targetCode = 64;
                    }
                  }
                  else
                  {
                    targetCode = -1;
                  }
                  break;
                case 2: 
                  targetCode = 57;break;
                case 4: 
                  targetCode = 60;break;
                case 24: 
                  targetCode = 59;break;
                case 13: 
                  targetCode = 58;break;
                }
                // computeScreen runs before boneScreenX and boneScreenY are read; the currentAction 25 branch
                // keeps the same order.
                game.computeScreen(game.cursorBone);
                int r = game.boneScreenX;
                int g = game.boneScreenY;
                // On a focus change the hand driver's counters are reset directly and it is
                // pointed at the loop named for the new focus.
                if (prevFocus != focusState)
                {
                  focusScreen.cursorX = -1;
                  focusScreen.graphWidth = 0;
                  focusScreen.fixedWidth = -1;
                  focusScreen.frameIndex = -1;
                  focusScreen.deadline = -1;
                  focusScreen.selectIfFound(labelArray[focusState]);
                }
                focusScreen.setOffset(r, g);
                focusScreen.advanceFrame();
                
                // The selection sits above g by the height of font 0 plus 12 pixels: with
                // cellHeightPx 16 and g 100 it lands at y 72. targetCode stays -1 for cursorBone
                // values not mapped above.
                setSelection(targetCode, r, g - PetScreen.fonts[0].cellHeightPx - 12, 8);
              }
            }
            else
            {
              game.computeScreen(game.cursorBone);
              focusScreen.setOffset(game.boneScreenX, game.boneScreenY);
              focusScreen.advanceFrame();
            }
            }
            // Outside focus 4, up and down leave the pet for the nearest object; with focus 4,
            // left and right go to the room arrows.
            if (focusState != 4)
            {
              if ((canvas.isKeyPressed(15)) && (!keyHeld)) {
                moveCursorVertical(game.drawX, game.drawY, true);
              }
              if ((canvas.isKeyPressed(16)) && (!keyHeld)) {
                moveCursorVertical(game.drawX, game.drawY, false);
              }
            }
            else {
              if (canvas.isKeyPressed(17))
              {
                int i = findIndex(47, game.shownRoom);
                if (i != -1)
                {
                  activeIndex = i;
                  chooseAction();
                }
              }
              if (canvas.isKeyPressed(18))
              {
                int i = findIndex(48, game.shownRoom);
                if (i != -1)
                {
                  activeIndex = i;
                  chooseAction();
                }
              }
            }
          }
          else {
            actionCode = 0;
          }
          break;
        // Mode 0 reselects from the list head and shows its label, which moves on to mode 1.
        case 0: 
          updateSelection();
          chooseAction();
          break;
        // Mode 1: an object is highlighted. The arrow keys move to other objects or to the pet,
        // and confirm runs processCell, whose returned slot becomes active.
        case 1: 
          chooseAction();
          if (focusState != 4)
          {
            if (canvas.isKeyPressed(17)) {
              moveCursorHorizontal(cellGrid[game.shownRoom][activeIndex].drawX, cellGrid[game.shownRoom][activeIndex].drawY, true);
            }
            if (canvas.isKeyPressed(18)) {
              moveCursorHorizontal(cellGrid[game.shownRoom][activeIndex].drawX, cellGrid[game.shownRoom][activeIndex].drawY, false);
            }
            if (canvas.isKeyPressed(15)) {
              moveCursorVertical(cellGrid[game.shownRoom][activeIndex].drawX, cellGrid[game.shownRoom][activeIndex].drawY, true);
            }
            if (canvas.isKeyPressed(16)) {
              moveCursorVertical(cellGrid[game.shownRoom][activeIndex].drawX, cellGrid[game.shownRoom][activeIndex].drawY, false);
            }
          }
          else {
            // With focus 4, pressing toward an arrow that is already highlighted returns to pet
            // mode.
            if ((canvas.isKeyPressed(17)) && (findIndex(48, game.shownRoom) == activeIndex))
            {
              dirty = false;
              actionCode = -1;
            }
            if ((canvas.isKeyPressed(18)) && (findIndex(47, game.shownRoom) == activeIndex))
            {
              dirty = false;
              actionCode = -1;
            }
          }
          // processCell can free or replace the slot, so its result becomes the active index.
          if ((canvas.isKeyPressed(14)) || (canvas.isKeyPressed(5))) {
            activeIndex = processCell(activeIndex, game.shownRoom);
          }
          break;
        // Mode 2: the pet is highlighted; the arrow keys move to objects and confirm enters pet
        // mode.
        case 2: 
          if ((!game.hasTarget()) && (game.inShownRoom))
          {
            openMenu();
            if (canvas.isKeyPressed(17)) {
              moveCursorHorizontal(game.drawX, game.drawY, true);
            }
            if (canvas.isKeyPressed(18)) {
              moveCursorHorizontal(game.drawX, game.drawY, false);
            }
            if (canvas.isKeyPressed(15)) {
              moveCursorVertical(game.drawX, game.drawY, true);
            }
            if (canvas.isKeyPressed(16)) {
              moveCursorVertical(game.drawX, game.drawY, false);
            }
            if ((canvas.isKeyPressed(14)) || (canvas.isKeyPressed(5)))
            {
              dirty = false;
              actionCode = -1;
            }
          }
          else {
            actionCode = 0;
          }
          break;
        }
        break;
      case 3: 
        if (canvas.isKeyPressed(21))
        {
          // A balance of exactly 6 coins is enough. Either way the prompt closes, keys are cleared
          // and the screen returns to level 0.
          if (PetScreen.money >= 6)
          {
            PetScreen.money -= 6;
            addSortedEntity(game.shownRoom, 38, 192, 0, 192, 6, System.currentTimeMillis());
            int index = findIndex(37, game.shownRoom);
            cellGrid[game.shownRoom][index].flags &= ~1;
            actionCode = 0;
          }
          else
          {
            RhythmScene.pushQueue(108, new char[][] { PetScreen.dogName }, null);
          }
          canvas.closeTextBox();
          canvas.clearKeys();
          PetScreen.setSoftKeys(62, 30);
          inputMode = 0;
        }
        // Key 22 closes the prompt without buying.
        if (canvas.isKeyPressed(22))
        {
          canvas.closeTextBox();
          canvas.clearKeys();
          PetScreen.setSoftKeys(62, 30);
          inputMode = 0;
          return;
        }
        break;
      // Grid mode: the label is hidden, and the keys move the cursor across cells and pages.
      case 2: 
        setSelection(-1, 0, 0, 8);
        // First cell of the cursor's row: with 3 columns, cursor 4 gives 3.
        int rowStart = columnIndex / columnCount * columnCount;
        if ((canvas.isKeyPressed(14)) || (canvas.isKeyPressed(5)) || (canvas.isKeyPressed(21)))
        {
          // Cell under the cursor on the current page. A cursor of -1 takes its kind from
          // gridStart instead.
          int targetIndex = pageIndex * cellsPerPage + columnIndex;
          int cellKind = 0;short cellValue = 0;
          if (columnIndex != -1)
          {
            if (targetIndex < cellCount)
            {
              cellKind = cellKinds[targetIndex];
              cellValue = cellValues[targetIndex];
            }
          }
          else {
            cellKind = gridStart;
          }
          switch (cellKind)
          {
          // Outside the buy view, kinds 1 and 2 switch on object 27 or 28 in room 0, record the
          // cell value in game, and free the slot in row 0.
          case 1: 
            PetScreen.overlayOpen = false;
            if (sceneMode == 2)
            {
              selectedSlot = targetIndex;
              inputMode = 1;
              setDialog(2);
            }
            else
            {
              cellData[0][columnIndex * 4] = -1;
              cellData[0][(columnIndex * 4 + 1)] = 0;
              cellData[0][(columnIndex * 4 + 3)] = 0;
              
              enableSprite(0, findIndex(27, 0));
              
              game.foodBowlItem = cellValue;
              inputMode = 1;
              PetScreen.setSoftKeys(62, 30);
              return;
            }
            break;
          case 2: 
            PetScreen.overlayOpen = false;
            if (sceneMode == 2)
            {
              selectedSlot = targetIndex;
              inputMode = 1;
              setDialog(2);
            }
            else
            {
              cellData[0][columnIndex * 4] = -1;
              cellData[0][(columnIndex * 4 + 1)] = 0;
              cellData[0][(columnIndex * 4 + 3)] = 0;
              
              enableSprite(0, findIndex(28, 0));
              
              game.waterBowlItem = cellValue;
              inputMode = 1;
              PetScreen.setSoftKeys(62, 30);
              return;
            }
            break;
          // Kind 7 outside the buy view places the stored item in the shown room and frees its
          // slot; value 54 resets the limits instead of placing anything.
          case 7: 
            PetScreen.overlayOpen = false;
            selectedSlot = targetIndex;
            if (sceneMode == 2)
            {
              // selectedItemOwned was set by the soft-key pass of an earlier frame, when the cell's id was
              // found in table 2 or 4.
              if ((activeKind == 8) && (selectedItemOwned)) {
                setDialog(3);
              } else {
                setDialog(2);
              }
              inputMode = 1;
            }
            else
            {
              selectFirstTarget(game.shownRoom);
              switch (cellData[game.shownRoom][(targetIndex * 4 + 2)])
              {
              case 6: 
                addSortedEntity(game.shownRoom, cellData[game.shownRoom][(targetIndex * 4 + 2)], 100, 196, 110, 7, PetScreen.frameTimeMs);
                break;
              case 7: 
                addSortedEntity(game.shownRoom, cellData[game.shownRoom][(targetIndex * 4 + 2)], 100, 196, 110, 1031, PetScreen.frameTimeMs);
                break;
              case 54: 
                game.resetLimits();
                canvas.startPlayer(5, 1);
                break;
              case 56: 
                addSortedEntity(game.shownRoom, 6, 100, 196, 110, 7, PetScreen.frameTimeMs);
                canvas.startPlayer(5, 1);
                break;
              default: 
                addSortedEntity(game.shownRoom, cellData[game.shownRoom][(targetIndex * 4 + 2)], 100, 0, 110, 7, PetScreen.frameTimeMs);
              }
              cellData[game.shownRoom][targetIndex * 4] = -1;
              cellData[game.shownRoom][(targetIndex * 4 + 1)] = 0;
              cellData[game.shownRoom][(targetIndex * 4 + 3)] = 0;
              inputMode = 1;
              PetScreen.setSoftKeys(62, 30);
              return;
            }
            break;
          }
        }
        // The back key returns to the room for the inventory grids, or to the shop after clearing
        // the dialog.
        if (canvas.isKeyPressed(22))
        {
          PetScreen.overlayOpen = false;
          switch (gridStart)
          {
          case 3: 
          case 4: 
          case 5: 
          case 9: 
            PetScreen.setSoftKeys(62, 30);
            inputMode = 1;
            return;
          case 10: 
            inputMode = 1;
            setDialog(0);
            return;
          }
        }
        // Left from the first column also turns back a page: with 3 columns and 6 cells, cursor 3
        // moves to the previous page at cursor 5.
        if (canvas.isKeyPressed(17))
        {
          if (columnIndex % columnCount == 0)
          {
            pageIndex -= 1;
            if (pageIndex < 0) {
              pageIndex = (pageCount - 1);
            }
          }
          columnIndex -= 1;
          if (columnIndex < rowStart)
          {
            columnIndex += columnCount;
            if (columnIndex >= cellsPerPage) {
              columnIndex = (cellsPerPage - 1);
            }
          }
        }
        // Right from the last column turns forward a page and wraps to the row start, so cursor 5
        // gives the next page at cursor 3.
        if (canvas.isKeyPressed(18))
        {
          if (columnIndex % columnCount == columnCount - 1)
          {
            pageIndex += 1;
            if (pageIndex >= pageCount) {
              pageIndex = 0;
            }
          }
          columnIndex += 1;
          if (columnIndex >= cellsPerPage) {
            columnIndex = rowStart;
          }
          if (columnIndex >= rowStart + columnCount) {
            columnIndex -= columnCount;
          }
        }
        // Up and down wrap through the page: with 6 cells and 3 columns, cursor 1 goes up to 4 and
        // cursor 4 down to 1.
        if (canvas.isKeyPressed(15)) {
          columnIndex = ((columnIndex - columnCount + cellsPerPage) % cellsPerPage);
        }
        if (canvas.isKeyPressed(16)) {
          columnIndex = ((columnIndex + columnCount) % cellsPerPage);
        }
        // The badge follows the cursor to the center of its cell.
        int row = columnIndex / columnCount;
        int rowFirst = row * columnCount;
        int cellLeft = panelX + cellGap + (columnIndex - rowFirst) * cellWidth;
        int cellTop = gridTop + labelHeight + row * cellHeight;
        
        setCursor(5, cellLeft + (cellWidth >> 1), cellTop + (cellHeight >> 1));
        // The soft keys are set for the hovered cell while browsing, or at the first step of the
        // buy dialog.
        if ((sceneMode == 0) || ((sceneMode == 2) && (counterL == 1)))
        {
          int targetIndex = pageIndex * cellsPerPage + columnIndex;
          if (targetIndex < cellCount)
          {
            if (cellKinds[targetIndex] != 0)
            {
              // A row-8 item counts as owned when it sits unplaced in row 2 or 4 (values up to 9
              // use row 2) or is placed in that room's list; selectedItemOwned carries the answer
              // to a later confirm press.
              if (activeKind == 8)
              {
                short itemId = cellData[8][(targetIndex * 4 + 2)];
                
                int list = itemId <= 9 ? 2 : 4;
                int owned = (indexOfKey(list, itemId) != -1) || (findIndex(itemId, list) != -1) ? 1 : 0;
                if (owned == 0)
                {
                  selectedItemOwned = false;
                  PetScreen.setSoftKeys(105, PetScreen.noLabel);
                  return;
                }
                selectedItemOwned = true;
                PetScreen.setSoftKeys(106, PetScreen.noLabel);
                return;
              }
              if ((activeKind != 7) && (activeKind != 6))
              {
                PetScreen.setSoftKeys(171, 13);
                return;
              }
              else
              {
                PetScreen.setSoftKeys(105, PetScreen.noLabel);
                return;
              }
            }
            else if (sceneMode == 2)
            {
              PetScreen.setSoftKeys(PetScreen.emptyCellLabel, PetScreen.noLabel);
              return;
            }
            PetScreen.setSoftKeys(PetScreen.emptyCellLabel, 13);
            return;
          }
          if (sceneMode != 2)
          {
            PetScreen.setSoftKeys(PetScreen.emptyCellLabel, 13);
            return;
          }
          PetScreen.setSoftKeys(PetScreen.emptyCellLabel, PetScreen.noLabel);
          return;
        }
        break;
    }
  }
  
  /**
   * sprite and side are the x and y of the current position. forward looks for cells with a
   * smaller drawX, backward for a larger one; only cells whose behavior is not -1 and whose flag
   * bit 0 is set count.
   */
  private void moveCursorHorizontal(int fromX, int fromY, boolean forward)
  {
    // Scans every slot of the shown room, not only the list, skipping free slots by their behavior
    // of -1.
    int targetIndex = -1;
    int room = game.shownRoom;
    int shortestDistance = 0;
    for (int i = 0; i < cellGrid[room].length; i++) {
      if ((cellGrid[room][i].behavior != -1) && ((cellGrid[room][i].flags & 0x1) != 0) && (((forward) && (cellGrid[room][i].drawX < fromX)) || ((!forward) && (cellGrid[room][i].drawX > fromX))))
      {
        int distance = distanceScaled(fromX, fromY, cellGrid[room][i].drawX, cellGrid[room][i].drawY);
        if ((targetIndex != -1) && (distance >= shortestDistance)) {
          continue;
        }
        targetIndex = i;
        shortestDistance = distance;
      }
    }
    if (targetIndex != -1)
    {
      // The pet is offered instead when it is in this room, on the same side and strictly closer
      // than the best object; with no object on that side, the pet is offered if it is there.
      if ((game.shownRoom == game.petRoom) && (((forward) && (game.drawX < fromX)) || ((!forward) && (game.drawX > fromX))) && (distanceScaled(fromX, fromY, game.drawX, game.drawY) < distanceScaled(fromX, fromY, cellGrid[game.shownRoom][targetIndex].drawX, cellGrid[game.shownRoom][targetIndex].drawY)))
      {
        openMenu();
      }
      else
      {
        activeIndex = targetIndex;
        chooseAction();
      }
    }
    else if ((game.shownRoom == game.petRoom) && (((forward) && (game.drawX < fromX)) || ((!forward) && (game.drawX > fromX)))) {
      openMenu();
    }
    // Moving the cursor counts as activity for the idle timer.
    lastTickTime = 0L;
  }
  
  /**
   * Vertical twin of moveCursorHorizontal: forward looks for cells with a smaller drawY, using
   * scaledDistance.
   */
  private void moveCursorVertical(int fromX, int fromY, boolean forward)
  {
    // Same scan as moveCursorHorizontal along drawY, with scaledDistance favoring targets above or
    // below.
    int targetIndex = -1;
    int shortestDistance = 0;
    int room = game.shownRoom;
    for (int i = 0; i < cellGrid[room].length; i++) {
      if ((cellGrid[room][i].behavior != -1) && ((cellGrid[room][i].flags & 0x1) != 0) && (((forward) && (cellGrid[room][i].drawY < fromY)) || ((!forward) && (cellGrid[room][i].drawY > fromY))))
      {
        int distance = scaledDistance(fromX, fromY, cellGrid[room][i].drawX, cellGrid[room][i].drawY);
        if ((targetIndex != -1) && (distance >= shortestDistance)) {
          continue;
        }
        targetIndex = i;
        shortestDistance = distance;
      }
    }
    if (targetIndex != -1)
    {
      if ((game.shownRoom == game.petRoom) && (((forward) && (game.drawY < fromY)) || ((!forward) && (game.drawY > fromY))) && (scaledDistance(fromX, fromY, game.drawX, game.drawY) < scaledDistance(fromX, fromY, cellGrid[game.shownRoom][targetIndex].drawX, cellGrid[game.shownRoom][targetIndex].drawY)))
      {
        openMenu();
      }
      else
      {
        activeIndex = targetIndex;
        chooseAction();
      }
    }
    else if ((game.shownRoom == game.petRoom) && (((forward) && (game.drawY < fromY)) || ((!forward) && (game.drawY > fromY)))) {
      openMenu();
    }
    lastTickTime = 0L;
  }


    /**
     * Rows of an object id followed by pairs of column and value, which initObjects writes over
     * the defaults.
     */
    public static final short[][] levelTable = new short[0][];

    public static int gameStateH;

    public static int gameStateI;

    public static boolean gameFlagJ;

    /** Sheet with the up (frame 0) and down (frame 1) page arrows GameScreen draws. */
    public static BitmapFont pageArrows;

    public static int hour;

    public static char[] dateText;

    public static int shopIndex;

    public static boolean ready;

    public static boolean running;

    /**
     * Step of the buy dialog last opened by setDialog, read when the grid sets the soft keys.
     */
    public static int counterL;

    public byte byteE;

    /**
     * World X of an entity; moving objects are kept between 48 and 192, while posZ is the depth
     * and altitude the height that projectHeight uses.
     */
    public short posX;

    /**
     * Friction per frame for sliding objects, and the accumulator step for launched ones.
     */
    public short accel;


	/**
	 * Number of cellData rows; capacities has one entry per row.
	 */
	public static final int MAX_TEXTURES = 9;
	/**
	 * cellData rows of the inventory grids, used by processCell and initTiles.
	 */
	public static final short texBox = 0;
	public static final short texCast = 1;
	public static final short texItem = 2;
	public static final short texJournal = 4;
	/**
	 * Shared by all worker objects, so every queued request gets a new number.
	 */
	private static int commandCounter = 0;
	/**
	 * One heading shared by every moving object of kinds 5 to 8, 66 and 68 in updateObjects.
	 */
	public static int heading;

	/**
	 * Object pools, lists and grid tables. Each capacity is the least number of entries its rows
	 * are filled with (initGrid, initTiles and the shops).
	 */
	static
	{
		objectTable = new short[71][];
		cellGrid = new BitmapFont[7][];
		nextIndex = new byte[7][];
		prevIndex = new byte[7][];
		listHeads = new byte[7];
		freeSlots = new byte[7];
		cellData = new short[MAX_TEXTURES][];
		capacities = new int[] { 6, 5, 10, 0, 10, 0, 17, 5, 20 };
		clusters = new BitmapFont[7];
		backdropSprites = new BitmapFont[5];
		flagArray = new boolean[21];
	}

	/**
	 * Sets the soft keys or message for a grid dialog step: 0 clears the keys, 1 shows grid keys,
	 * 2 and 3 are buy and sell prompts with the price, and 4 to 6 queue a message and then clear
	 * the keys.
	 */
	public static void setDialog(int dialog)
	{
		counterL = dialog;
		int centerX = PetScreen.screenWidth >> 1;
		int bottomY = PetScreen.screenHeight - 10;
		int maxWidth = (PetScreen.screenWidth >> 1) - PetScreen.fonts[1].cellHeightPx;
		char[][] params = new char[4][];
		switch (dialog)
		{
			case 0:
				PetScreen.setSoftKeys(-1, -1);
				return;
			case 1:
				PetScreen.setSoftKeys(105, 13);
				return;
			// The buy prompt uses a different string when the selected cell's value is 55; its
			// keys stay waiting until the text has finished showing.
			case 2:
			{
				char[] text;
				if (cellValues[selectedSlot] != 55)
				{
					text = PetScreen.getString(107);
				}
				else
				{
					text = PetScreen.getString(220);
				}
				// Index 3 of entry selectedSlot in the open list (row activeKind) is shown as the number parameter,
				// matching the 4-short layout built in initTiles.
				params[0] = Integer.toString(cellData[activeKind][selectedSlot * 4 + 3]).toCharArray();
				canvas.showText(text, params, 5, centerX, bottomY, maxWidth, null, 16);
				if (!canvas.isDialogComplete())
				{
					PetScreen.setSoftKeys(166, PetScreen.noLabel);
					break;
				}
				PetScreen.setSoftKeys(105, 13);
				return;
			}
			// Sell prompt for an item already owned, with the same waiting soft keys.
			case 3:
			{
				char[] text = PetScreen.getString(110);
				params[0] = Integer.toString(cellData[activeKind][selectedSlot * 4 + 3]).toCharArray();
				canvas.showText(text, params, 5, centerX, bottomY, maxWidth, null, 16);
				if (canvas.isDialogComplete())
				{
					PetScreen.setSoftKeys(106, 13);
					return;
				}
				PetScreen.setSoftKeys(166, PetScreen.noLabel);
				return;
			}
			// Cases 4 and 5 queue their message and then go through case 0 to clear the keys.
			case 4:
				params[0] = PetScreen.dogName;
				RhythmScene.pushQueue(108, params, null);
				setDialog(0);
				return;
			case 5:
				RhythmScene.pushQueue(109, null, null);
				setDialog(0);
				return;
			case 6:
				params[0] = PetScreen.dogName;
				if (timeOfDay == 0)
				{
					RhythmScene.pushQueue(99, params, null);
					return;
				}
				RhythmScene.pushQueue(100, params, null);
				return;
			default:
				break;
		}
	}

	/**
	 * Steps every active object of game.shownRoom once. The list starts at listHeads[area],
	 * follows nextVisibleNote[area], and ends at -1.
	 */
	public static final void updateObjects()
	{
		// The whole list of the shown room is stepped, so rooms not on screen are not updated.
		int area = game.shownRoom;
		// walk the linked list of active objects in the current area
		for (byte idx = listHeads[area]; idx != -1; idx = nextIndex[area][idx])
		{
			short type = cellGrid[area][idx].behavior;
			// elapsed is the time since the entity's animation start, clamped to 0 while the start
			// is still ahead.
			long elapsed = PetScreen.frameTimeMs - cellGrid[area][idx].deadline;
			if (elapsed < 0L)
			{
				elapsed = 0L;
			}
			switch (type)
			{
				case 5:
				case 6:
				case 7:
				case 8:
				case 66:
				case 68:
					// These move only while on and not held; flag 0x80 reverses the motion and
					// 0x400 reverses only its Z part.
					if ((cellGrid[area][idx].flags & 2) != 0 && (cellGrid[area][idx].flags & 0x40) == 0)
					{
						if ((cellGrid[area][idx].flags & 0x80) == 0)
						{
							if ((cellGrid[area][idx].flags & 0x400) == 0)
							{
								// The step is the speed times the cos or sin of the shared
								// heading, shifted right by 16.
								cellGrid[area][idx].posX += cellGrid[area][idx].fixedWidth * PetScreen.cos(heading) >> 16;
								cellGrid[area][idx].posZ += cellGrid[area][idx].fixedWidth * PetScreen.sin(heading) >> 16;
							}
							else
							{
								cellGrid[area][idx].posX += cellGrid[area][idx].fixedWidth * PetScreen.cos(heading) >> 16;
								cellGrid[area][idx].posZ -= cellGrid[area][idx].fixedWidth * PetScreen.sin(heading) >> 16;
							}
						}
						else
						{
							cellGrid[area][idx].posX -= cellGrid[area][idx].fixedWidth * PetScreen.cos(heading) >> 16;
							cellGrid[area][idx].posZ -= cellGrid[area][idx].fixedWidth * PetScreen.sin(heading) >> 16;
						}
						// Positions are kept within X 48 to 192 and Z 80 to 200; touching a bound
						// sets hitEdge.
						boolean hitEdge = false;
						if (cellGrid[area][idx].posX < 48)
						{
							cellGrid[area][idx].posX = 48;
							hitEdge = true;
						}
						if (cellGrid[area][idx].posX > 192)
						{
							hitEdge = true;
							cellGrid[area][idx].posX = 192;
						}
						if (cellGrid[area][idx].posZ < 80)
						{
							cellGrid[area][idx].posZ = 80;
							hitEdge = true;
						}
						if (cellGrid[area][idx].posZ > 200)
						{
							hitEdge = true;
							cellGrid[area][idx].posZ = 200;
						}
						switch (cellGrid[area][idx].kind)
						{
							case 29:
							case 31:
							case 55:
								if (hitEdge)
								{
									// A bounce turns the shared heading by 32 of 256 steps.
									heading += 32;
									heading &= 0xff;
								}
								// With cooldown at 0 or below these kinds are launched again each
								// frame, in the heading plus a random spread of -10 to 10.
								if (cooldown <= 0)
								{
									int angle = heading + PetScreen.random(21) - 10 & 0xff;
									switch (cellGrid[area][idx].kind)
									{
										case 29:
										case 55:
										case 56:
											launchSprite(idx, area, 10, angle);
											break;
										default:
											launchSprite(idx, area, 8, angle);
											break;
									}
									break;
								}
								cooldown--;
								break;
							case 38:
								if (hitEdge)
								{
									if ((cellGrid[area][idx].flags & 0x80) != 0)
									{
										cellGrid[area][idx].flags &= ~0x80;
										break;
									}
									cellGrid[area][idx].flags |= 0x80;
								}
								break;
							case 50:
								if (hitEdge)
								{
									if ((cellGrid[area][idx].flags & 0x80) != 0)
									{
										cellGrid[area][idx].flags &= ~0x80;
									}
									else
									{
										cellGrid[area][idx].flags |= 0x80;
									}
									launchSprite(idx, area, 32, 163);
								}
								// Kind 50 speeds up from the 32768 accumulator by 2048 per frame,
								// with the speed as accumulator >> 14: 2 after one frame and 32
								// after 240 frames, where growth stops.
								if (cellGrid[area][idx].fixedWidth < 32)
								{
									cellGrid[area][idx].cellHeightPx += cellGrid[area][idx].accel;
									cellGrid[area][idx].fixedWidth = cellGrid[area][idx].cellHeightPx >> 14;
								}
								break;
							case 56:
								if (hitEdge)
								{
									heading -= 10;
									heading &= 0xff;
								}
								break;
							default:
								if (hitEdge)
								{
									if ((cellGrid[area][idx].flags & 0x80) == 0)
									{
										cellGrid[area][idx].flags |= 0x80;
									}
									else
									{
										cellGrid[area][idx].flags &= ~0x80;
									}
									launchSprite(idx, area, 1, 163);
								}
								// Other kinds take a single step, from speed 0 to 2, after a
								// launch.
								if (cellGrid[area][idx].fixedWidth < 1)
								{
									cellGrid[area][idx].cellHeightPx += cellGrid[area][idx].accel;
									cellGrid[area][idx].fixedWidth = cellGrid[area][idx].cellHeightPx >> 14;
								}
								break;
						}
						// The screen position is recomputed from the new world position every
						// frame the object moves.
						cellGrid[area][idx].drawX = computeScreenX(cellGrid[area][idx].posX, cellGrid[area][idx].posZ);
						cellGrid[area][idx].drawY = projectHeight(cellGrid[area][idx].posX, cellGrid[area][idx].altitude, cellGrid[area][idx].posZ);
					}
					break;
				case 12:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
					// Sliders use 16.16 speeds: 196608 moves 3 units a frame, and friction 16384
					// per frame stops it after 12 frames; a bound flips the speed's sign.
					if ((cellGrid[area][idx].flags & 2) != 0)
					{
						short x = cellGrid[area][idx].posX;
						short y = cellGrid[area][idx].posZ;
						int speedX = cellGrid[area][idx].fixedWidth;
						int speedY = cellGrid[area][idx].cellHeightPx;
						short newX = (short) (x + (speedX >> 16));
						short newY = (short) (y + (speedY >> 16));
						if (newX < 48)
						{
							speedX = -speedX;
							newX = 48;
						}
						if (newX > 192)
						{
							newX = 192;
							speedX = -speedX;
						}
						if (newY < 80)
						{
							newY = 80;
							speedY = -speedY;
						}
						if (newY > 200)
						{
							speedY = -speedY;
							newY = 200;
						}
						// friction slows the speed down towards zero
						if (speedX < 0)
						{
							speedX += cellGrid[area][idx].accel;
							if (speedX > 0)
							{
								speedX = 0;
							}
						}
						if (speedX > 0)
						{
							speedX -= cellGrid[area][idx].accel;
							if (speedX < 0)
							{
								speedX = 0;
							}
						}
						if (speedY < 0)
						{
							speedY += cellGrid[area][idx].accel;
							if (speedY > 0)
							{
								speedY = 0;
							}
						}
						if (speedY > 0)
						{
							speedY -= cellGrid[area][idx].accel;
							if (speedY < 0)
							{
								speedY = 0;
							}
						}
						cellGrid[area][idx].posX = newX;
						cellGrid[area][idx].posZ = newY;
						cellGrid[area][idx].fixedWidth = speedX;
						cellGrid[area][idx].cellHeightPx = speedY;
						cellGrid[area][idx].drawX = computeScreenX(newX, newY);
						cellGrid[area][idx].drawY = projectHeight(newX, cellGrid[area][idx].altitude, newY);
					}
					break;
				case 26:
					// After 4000 ms, kind 26 hides itself. currentAction is set only when findIndex
					// finds a match.
					if ((cellGrid[area][idx].flags & 2) != 0 && PetScreen.frameTimeMs - cellGrid[area][idx].deadline > 4000)
					{
						disableSprite(area, idx);
						int index = findIndex(28, 0);
						if (index != -1)
						{
							enableSprite(0, index);
							game.currentAction = 18;
						}
					}
					break;
				case 51:
				{
					// blink for four seconds, then release the object
					long age = PetScreen.frameTimeMs - cellGrid[area][idx].deadline;
					// The marker alternates every 500 ms: on for ages 0 to 499, off for 500 to
					// 999, and so on.
					if (age <= 4000)
					{
						if ((age / 500 & 1L) != 0L)
						{
							disableSprite(area, idx);
							break;
						}
						enableSprite(area, idx);
						break;
					}
					// removeNode leaves this slot's own next link in place, so the loop still
					// reaches the following entity.
					removeNode(idx, area);
					break;
				}
				case 53:
				{
					String[] names = {
						"birdflock", "leaf", "bee", "ducks", "butterfly",
						"light", "balloon", "fish", "", "fishbowl"
					};
					// per area: template index, then nine name indices (-1 for none)
					int[] table = {
						0, 9, 9, 9, 9, 9, 9, 9, 9, 9,
						1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
						2, 6, 6, 0, 7, 7, 0, 7, 6, 7,
						3, 1, 1, 1, 1, 1, 1, 1, 1, 1,
						4, 3, 3, 3, 3, 4, 4, 4, 4, 4,
						5, 2, 2, 2, 2, 2, 2, 2, 2, 2,
						6, 5, 5, 5, 5, 5, 5, 5, 5, 5
					};
					// Each area has a row of ten: the cluster index, then nine name picks, where
					// -1 picks nothing.
					BitmapFont current = cellGrid[area][idx];
					boolean spawned;
					if (lastUpdateTime != 0L)
					{
						if (lastUpdateTime < PetScreen.frameTimeMs)
						{
							lastUpdateTime = 0L;
							// One of the nine picks is chosen at random; for area 2 that is
							// balloon, birdflock or fish.
							int pick = table[area * 10 + (PetScreen.random(9) + 1)];
							if (pick != -1)
							{
								spawned = true;
								String name = names[pick];
								int source = table[area * 10];
								short anim = (short) clusters[source].indexOfName(name);
								objectTable[53][12] = anim;
								objectTable[53][11] = (short) source;
								cellGrid[area][idx].deadline = PetScreen.frameTimeMs;
							}
							else
							{
								spawned = false;
							}
						}
						else
						{
							spawned = false;
						}
					}
					else
					{
						if (current.frameIndex == -1)
						{
							// Once the current animation has ended, with frame -1, the next one is
							// scheduled 2 to 10 seconds ahead.
							lastUpdateTime = PetScreen.frameTimeMs + 2000 + PetScreen.random(8000);
						}
						spawned = false;
					}
					// A new spawn starts its animation from frame 0 in this same frame.
					if (spawned)
					{
						elapsed = 0L;
					}
					break;
				}
				default:
					break;
			}
			// Every entity, moved or not, gets its frame from its own elapsed time.
			cellGrid[area][idx].advanceAnimation(elapsed);
		}
	}

	public final void checkUnlock()
	{
		boolean showUnlock = false;
		// Only 256, 512 and 768 show anything, and each shows its popup just once through its
		// RhythmScene bonus flag. For 768 the parameter is left null.
		switch (fixedWidth)
		{
			case 256:
				if (!RhythmScene.firstPageUnlockShown)
				{
					showUnlock = true;
					break;
				}
				showUnlock = false;
				break;
			case 512:
				if (RhythmScene.secondPageUnlockShown)
				{
					showUnlock = false;
					break;
				}
				showUnlock = true;
				break;
			case 768:
				if (!RhythmScene.thirdPageUnlockShown)
				{
					showUnlock = true;
					break;
				}
				showUnlock = false;
				break;
			default:
				break;
		}
		if (showUnlock)
		{
			char[][] params = new char[1][];
			int message;
			if (fixedWidth != 256)
			{
				if (fixedWidth == 512)
				{
					message = 93;
					params[0] = PetScreen.playerName;
					RhythmScene.secondPageUnlockShown = true;
				}
				else
				{
					RhythmScene.thirdPageUnlockShown = true;
					message = 94;
				}
			}
			else
			{
				message = 92;
				params[0] = PetScreen.playerName;
				RhythmScene.firstPageUnlockShown = true;
			}
			RhythmScene.pushQueue(message, params, "/li.png");
		}
	}

	/**
	 * Rebuilds objectTable with defaults and the room pools with every slot free, then fills each
	 * room's list and runs one update so every entity has a frame.
	 */
	public static void initObjects()
	{
		for (int i = 0; i < 71; ++i)
		{
			objectTable[i] = null;
		}
		for (int i = 0; i < 7; ++i)
		{
			cellGrid[i] = null;
			nextIndex[i] = null;
			prevIndex[i] = null;
		}
		for (int i = 0; i < 71; ++i)
		{
			objectTable[i] = new short[14];
		}
		// Defaults: label 54 (55 for types 49 and 50), no icon frame, zero offsets, kind and layer
		// -1, sheet 0 and no child for either state.
		for (int i = 0; i < 71; ++i)
		{
			if (i != 49 && i != 50)
			{
				objectTable[i][1] = 54;
			}
			else
			{
				objectTable[i][1] = 55;
			}
			objectTable[i][3] = 0;
			objectTable[i][4] = 0;
			objectTable[i][5] = 0;
			objectTable[i][6] = 0;
			objectTable[i][7] = 0;
			objectTable[i][8] = 0;
			objectTable[i][2] = -1;
			objectTable[i][9] = -1;
			objectTable[i][10] = -1;
			objectTable[i][11] = 0;
			objectTable[i][12] = -1;
			objectTable[i][13] = -1;
		}
		// each row: object id followed by (field, value) pairs
		for (int i = 0; i < levelTable.length; ++i)
		{
			int k = 1;
			short id = levelTable[i][0];
			while (k < levelTable[i].length)
			{
				short field = levelTable[i][k];
				short value = levelTable[i][k + 1];
				k += 2;
				objectTable[id][field] = value;
			}
		}
		for (int i = 0; i < 7; ++i)
		{
			// Each of the 7 areas gets a pool of 20 slots. A slot with behavior -1 is free, and
			// listHeads -1 marks an empty active list.
			cellGrid[i] = new BitmapFont[20];
			for (int k = 0; k < 20; ++k)
			{
				cellGrid[i][k] = new BitmapFont(false, false, false, false, false, false, false, false, false, false);
			}
			nextIndex[i] = new byte[20];
			prevIndex[i] = new byte[20];
			for (int k = 0; k < 20; ++k)
			{
				cellGrid[i][k].behavior = -1;
				nextIndex[i][k] = -1;
				prevIndex[i][k] = -1;
			}
			freeSlots[i] = 20;
			listHeads[i] = -1;
		}
		game.statusCode = 3;
		game.statusCode = 18;
		long now = PetScreen.frameTimeMs;
		// Every area gets objects 52 and 53 before its own objects. updateObjects() runs only after all
		// areas are filled.
		addSortedEntity(0, 52, 0, 0, 500, 4, now);
		addSortedEntity(0, 53, 0, 0, 500, 4, now);
		addSortedEntity(0, 28, 35, -13, 155, 260, now);
		addSortedEntity(0, 27, 35, -15, 108, 260, now);
		addSortedEntity(0, 25, 80, 112, 255, 257, now);
		addSortedEntity(0, 26, 280, 104, 256, 261, now);
		addSortedEntity(0, 69, 140, 0, 210, 262, now);
		// Objects 45 to 48 carry flag 0x200, so x and y are screen percentages: 47 sits at 5% and
		// 48 at 95% of the width, both halfway down.
		addSortedEntity(0, 45, 10, 10, 0, 521, now);
		addSortedEntity(0, 46, 50, 95, 0, 521, now);
		addSortedEntity(0, 47, 5, 50, 0, 521, now);
		addSortedEntity(0, 48, 95, 50, 0, 521, now);
		addSortedEntity(1, 52, 0, 0, 500, 4, now);
		addSortedEntity(1, 53, 0, 0, 500, 4, now);
		addSortedEntity(1, 29, 176, 46, 256, 257, now);
		addSortedEntity(1, 30, 232, 112, 256, 257, now);
		addSortedEntity(1, 45, 10, 10, 0, 521, now);
		addSortedEntity(1, 46, 50, 95, 0, 521, now);
		addSortedEntity(1, 47, 5, 50, 0, 521, now);
		addSortedEntity(1, 48, 95, 50, 0, 521, now);
		addSortedEntity(2, 52, 0, 0, 500, 4, now);
		addSortedEntity(2, 53, 0, 0, 500, 4, now);
		addSortedEntity(2, 31, 208, 16, 224, 257, now);
		addSortedEntity(2, 33, 160, 128, 128, 258, now);
		addSortedEntity(2, 32, 56, 144, 256, 257, now);
		addSortedEntity(2, 45, 10, 10, 0, 521, now);
		addSortedEntity(2, 46, 50, 95, 0, 521, now);
		addSortedEntity(2, 47, 5, 50, 0, 521, now);
		addSortedEntity(2, 48, 95, 50, 0, 521, now);
		addSortedEntity(3, 52, 0, 0, 500, 4, now);
		addSortedEntity(3, 53, 0, 0, 500, 4, now);
		addSortedEntity(3, 34, 16, 40, 208, 257, now);
		addSortedEntity(3, 35, 224, 40, 256, 257, now);
		addSortedEntity(3, 36, 160, 0, 80, 261, now);
		addSortedEntity(3, 45, 10, 10, 0, 521, now);
		addSortedEntity(3, 46, 50, 95, 0, 521, now);
		addSortedEntity(3, 47, 5, 50, 0, 521, now);
		addSortedEntity(3, 48, 95, 50, 0, 521, now);
		addSortedEntity(4, 52, 0, 0, 500, 4, now);
		addSortedEntity(4, 53, 0, 0, 500, 4, now);
		addSortedEntity(4, 37, 224, 72, 256, 257, now);
		addSortedEntity(4, 39, 0, 30, 224, 257, now);
		addSortedEntity(4, 45, 10, 10, 0, 521, now);
		addSortedEntity(4, 46, 50, 95, 0, 521, now);
		addSortedEntity(4, 47, 5, 50, 0, 521, now);
		addSortedEntity(4, 48, 95, 50, 0, 521, now);
		addSortedEntity(5, 52, 0, 0, 500, 4, now);
		addSortedEntity(5, 53, 0, 0, 500, 4, now);
		addSortedEntity(5, 41, -48, 40, 280, 261, now);
		addSortedEntity(5, 40, 264, 120, 256, 261, now);
		addSortedEntity(5, 45, 10, 10, 0, 521, now);
		addSortedEntity(5, 46, 50, 95, 0, 521, now);
		addSortedEntity(5, 47, 5, 50, 0, 521, now);
		addSortedEntity(5, 48, 95, 50, 0, 521, now);
		addSortedEntity(6, 52, 0, 0, 500, 4, now);
		addSortedEntity(6, 53, 0, 0, 500, 4, now);
		addSortedEntity(6, 43, 50, 30, 0, 513, now);
		addSortedEntity(6, 42, 50, 50, 0, 513, now);
		addSortedEntity(6, 44, 50, 70, 0, 513, now);
		addSortedEntity(6, 46, 50, 95, 0, 521, now);
		updateObjects();
	}

	/**
	 * Rebuilds every cellData row at capacity times four shorts, with all slots free, then adds
	 * one starter entry to each of four rows.
	 */
	public static void initTiles()
	{
		for (int i = 0; i < MAX_TEXTURES; ++i)
		{
			cellData[i] = null;
		}
		for (int k = 0; k < MAX_TEXTURES; ++k)
		{
			cellData[k] = new short[capacities[k] << 2];
			for (int ii = 0; ii < (capacities[k] << 2);)
			{
				cellData[k][ii + 0] = -1;
				cellData[k][ii + 1] = 0;
				cellData[k][ii + 2] = -1;
				cellData[k][ii + 3] = 0;
				ii += 4;
			}
		}

		// Starter entries: row 0 gets a kind-1 cell showing preset frame 3, and the other rows
		// kind-7 items with their object type and price.
		BitmapFont.addEntry(BitmapFont.texBox, 512, 1, -4, 7);

		BitmapFont.addEntry(BitmapFont.texCast, 513, 7, 20, 15);

		BitmapFont.addEntry(BitmapFont.texItem, 515, 7, 4, 2);

		BitmapFont.addEntry(BitmapFont.texJournal, 1280, 7, 16, 10);

	}

	/** Sets flag bits on an entity, for example 0x20 so that draw() skips it. */
	public static void setEntityFlag(byte slot, int list, int bits)
	{
		cellGrid[list][slot].flags |= bits;
	}

	/**
	 * Passes on a RuntimeException or an Error as it is; any other Throwable comes back wrapped in
	 * a RuntimeException for the caller to throw.
	 */
	public static RuntimeException sneakyThrow(Throwable t)
	{
		if (t instanceof RuntimeException)
		{
			return (RuntimeException) t;
		}
		if (t instanceof Error)
		{
			throw (Error) t;
		}
		return new RuntimeException(t.toString());
	}

	/** Returns to the grid (mode 2) after a dialog of the grid is closed. */
	public static void selectMenu(int mode)
	{
		PetScreen.overlayOpen = true;
		inputMode = mode;
	}

	/** Point that camera-anchored objects (flag 0x10) are drawn at. */
	public static void setPosition(int x, int y)
	{
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Every request method appends to the four Vectors in the same order, so index i in each
	 * refers to the same command. A thread waiting on this object is woken by notify().
	 */
	public synchronized void requestNickname(GameScreen argAction)
	{
		requestTypes.addElement(REQ_LOOKUP_NICKNAME);
		requestScreens.addElement(argAction);
		requestPayloads.addElement(null);
		++commandCounter;
		requestIds.addElement(new Integer(commandCounter));
		notify();
	}

	public synchronized void requestRecommendations(GameScreen argAction)
	{
		requestTypes.addElement(REQ_RECOMMEND_GAME);
		requestScreens.addElement(argAction);
		requestPayloads.addElement(null);
		++commandCounter;
		requestIds.addElement(new Integer(commandCounter));
		notify();
	}

	public synchronized void requestRateGame(int argIndex, String argName, GameScreen argAction)
	{
		requestTypes.addElement(REQ_RATE_GAME);
		requestScreens.addElement(argAction);
		// Only the index goes into the payload, so run() sends the rating with no board string.
		String payload = Integer.toString(argIndex);
		requestPayloads.addElement(payload);
		++commandCounter;
		requestIds.addElement(new Integer(commandCounter));
		notify();
	}

	public synchronized int submitScore(int score, String name, String board, GameScreen argAction)
	{
		requestTypes.addElement(REQ_ADD_HIGH_SCORE);
		requestScreens.addElement(argAction);
		// The payload is "score|name"; a null name appears as the text "null", since
		// StringBuffer.append writes that for a null String.
		String payload = (new StringBuffer()).append(String.valueOf(score)).append("|").append(name).toString();
		requestPayloads.addElement(payload);
		++commandCounter;
		requestIds.addElement(new Integer(commandCounter));
		notify();
		// The returned number is the id stored in requestIds for this request.
		return commandCounter;
	}

	public synchronized int submitScoreQuietly(int score, String name, GameScreen argAction)
	{
		requestTypes.addElement(REQ_ADD_HIGH_SCORE_QUIET);
		requestScreens.addElement(argAction);
		String payload = (new StringBuffer()).append(String.valueOf(score)).append("|").append(name).toString();
		requestPayloads.addElement(payload);
		++commandCounter;
		requestIds.addElement(new Integer(commandCounter));
		notify();
		return commandCounter;
	}

	public synchronized void requestHighScores(String boardType, int level, GameScreen argAction)
	{
		requestTypes.addElement(REQ_GET_HIGH_SCORES);
		requestScreens.addElement(argAction);
		// A null boardType appears as the text "null" in the payload and is sent that way by
		// run().
		String payload = (new StringBuffer()).append(boardType).append("|").append(String.valueOf(level)).toString();
		requestPayloads.addElement(payload);
		++commandCounter;
		requestIds.addElement(new Integer(commandCounter));
		notify();
	}

	public synchronized void requestRegisterUser(String name, String password, GameScreen argAction)
	{
		requestTypes.addElement(REQ_REGISTER_USER);
		requestScreens.addElement(argAction);
		String payload = name;
		// With a null password, the name is stored alone without the "|" separator.
		if (password != null)
		{
			payload = (new StringBuffer()).append(name).append("|").append(password).toString();
		}
		requestPayloads.addElement(payload);
		++commandCounter;
		requestIds.addElement(new Integer(commandCounter));
		notify();
	}
}
