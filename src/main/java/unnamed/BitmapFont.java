package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Besides holding frame tables and an image, an instance acts as a request queue: callers enqueue
 * into four parallel vectors and run() processes them on a worker thread, calling back into the
 * given GameScreen.
 */
public class BitmapFont implements Runnable
{

    private int cursorX;
    public int[] frameIndices;
    public String[] frameNames;
    public int[] ids;
    public String[] stringArrayF;
    public int currentIndex;
    public int frameIndex;
    public int cellHeightPx;
    public int fixedWidth;
    public Image image;
    public boolean dirty;
    private BitmapFont childLoop;
    private Vector items;
    private Vector actionList;
    private Vector animationList;
    private Vector ids2;
    public static String statusText = "";
    public static int level;
    public static int gridTop;
    public static int focusState;
    public static boolean keyHeld;
    public static PetScreen canvas;
    public static BitmapFont cursor;
    public static BitmapFont defaultEntity;
    public static BitmapFont dogSprite;
    public static BitmapFont backScreen;
    public static final int[] angleTable;
    public static BitmapFont focusScreen;
    public static boolean busy;
    public static int frameCounter;
    private BitmapFont[] children;
    public static MIDlet midlet;
    public static int backdropX;

    // Request type markers, compared by identity in run()
    private static final Integer CACHE_A;

    private static final Integer CACHE_B;

    private static final Integer CACHE_C;
    private static final Integer CACHE_D;

    private static final Integer CACHE_E;

    private static final Integer CACHE_F;

    private static final Integer CACHE_G;

    /**
     * Any Throwable from the tables or the image returns false before children are loaded.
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
     * Loops until dirty is set. Each request does its network I/O outside the lock, so enqueuing
     * is never blocked by a slow connection. No GameScreen callback fires once dirty is set.
     */
    public void run()
    {
        do
        {
            if(dirty)
            {
                break;
            }
            Integer nextId = null;
            GameScreen bscreen = null;
            String s = null;
            synchronized(this)
            {
                // wait until a request has been queued
                while(items.size() == 0)
                {
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException ignore) { }
                    // Re-checked after every wake, so shutdown() ends the thread even while the
                    // queue is empty.
                    if(dirty)
                    {
                        return;
                    }
                }

                // The four vectors must stay the same length; element 0 of each belongs to one
                // request and all four are removed together.
                nextId = (Integer)items.elementAt(0);
                bscreen = (GameScreen)actionList.elementAt(0);
                s = (String)animationList.elementAt(0);
                ((Integer)ids2.elementAt(0)).intValue();
                items.removeElementAt(0);
                actionList.removeElementAt(0);
                animationList.removeElementAt(0);
                ids2.removeElementAt(0);
            }
            if(nextId == CACHE_A)
            {
                DataInputStream dis = null;
                HttpConnection hc = null;
                DataOutputStream dos = null;
                String boardType = null;
                int level = 0;
                // The payload is "boardType|level", for example "daily|3" gives boardType "daily"
                // and level 3.
                int idx = s.indexOf("|");
                boardType = s.substring(0, idx);
                level = Integer.parseInt(s.substring(idx + 1));
                try
                {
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
                    dis = BitmapFont.readHeader(hc);
                    // A negative status drops the stream, which leads to goToInfo() below.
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
                    // parse below; it is closed in that block's own finally. After an exception
                    // all three are already null, so nothing is closed twice.
                    BitmapFont.closeAll(null, dos, hc);
                }
                if(dis != null)
                {
                    BitmapFont scoreTable = new BitmapFont(false, false, false, false, false, false, false, false, false, false, false, false);
                    int count;
                    try
                    {
                        dis.readUTF();
                        dis.readInt();
                        scoreTable.frameIndex = dis.readInt();
                        dis.readInt();
                        count = dis.readInt();
                        for(int i = 0; i < count; i++)
                        {
                            // Tables grow only as entries arrive, so a large count from the stream
                            // allocates nothing up front. For count 10 the sizes go 1, 3, 7, 10 at
                            // entries 0, 1, 3 and 7. With count 0 the tables stay null.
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
                            scoreTable.frameIndices[i] = dis.readInt();
                            scoreTable.frameNames[i] = dis.readUTF();
                            scoreTable.ids[i] = dis.readInt();
                            scoreTable.stringArrayF[i] = null;
                            scoreTable.stringArrayF[i] = dis.readUTF();
                        }
                        // The entry count is kept in cellHeightPx.
                        scoreTable.cellHeightPx = count;

                    }
                    catch(IOException e)
                    {
                        count = -1;
                    }
                    finally
                    {
                        try
                        {
                            dis.close();
                        }
                        catch(IOException ignore) { }
                    }
                    // count is -1 only when reading the entries failed.
                    if(count > -1)
                    {
                        if(!dirty)
                        {
                            bscreen.setUi(scoreTable);
                        }
                    }
                    else
                    {
                        if(!dirty)
                        {
                            bscreen.goToInfo();
                        }
                    }
                }
                else
                {
                    if(!dirty)
                    {
                        bscreen.goToInfo();
                    }
                }
            }
            else
            if(nextId == CACHE_B)
            {
                DataInputStream dis = null;
                int ret = 0;
                HttpConnection hc = null;
                DataOutputStream dos = null;
                StringBuffer msg = new StringBuffer();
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
                    // ret stays 0 when the request fails, so failures go to handleSoftKey(0).
                    if(ret > 0)
                    {
                        bscreen.showMessage(msg.toString());
                    }
                    else
                    {
                        bscreen.handleSoftKey(ret);
                    }
                }
            }
            else
            if(nextId == CACHE_C)
            {
                String board = null;
                int gameId = 0;
                DataInputStream dis = null;
                int rating = 0;
                HttpConnection hc = null;
                DataOutputStream dos = null;
                int sep0 = s.indexOf("|");
                if(sep0 != -1)
                {
                    gameId = Integer.parseInt(s.substring(0, sep0));
                    board = s.substring(sep0 + 1);
                }
                else
                {
                    gameId = Integer.parseInt(s);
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
                    rating = dis.readInt();
                }
                catch(Exception e) { }
                finally
                {
                    BitmapFont.closeAll(dis, dos, hc);
                }
                // rating stays 0 on any failure, which sends the screen to goToHelp().
                if(!dirty)
                {
                    if(rating > 0)
                    {
                        bscreen.goToSettings();
                    }
                    else
                    {
                        bscreen.goToHelp();
                    }
                }
            }
            else
            if(nextId == CACHE_D)
            {
                Connection conn = null;
                Vector _recipients = null;
                DataOutputStream dos = null;
                DataInputStream dis = null;
                try
                {
                    conn = BitmapFont.openEntryConnection();
                    dos = BitmapFont.openRequest((HttpConnection)conn, 1);
                    dos.writeUTF("M7RecommendGame");
                    dis = BitmapFont.readHeader((HttpConnection)conn);
                    if(dis.readInt() > 0)
                    {
                        int count = dis.readInt();
                        // A negative count yields null, and the loop then runs zero times; a
                        // non-positive status also leaves null.
                        _recipients = count < 0 ? null : new Vector();
                        for(int rec = 0; rec < count; rec++)
                        {
                            _recipients.addElement(dis.readUTF());
                        }

                    }
                }
                catch(Exception e)
                {
                    // Any failure, including a partly read list, ends in goToAbout().
                    _recipients = null;
                }
                finally
                {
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
                    if(_recipients != null)
                    {
                        bscreen.openMenu(_recipients);
                    }
                    else
                    {
                        bscreen.goToAbout();
                    }
                }
            }
            else
            if(nextId == CACHE_F)
            {
                StringBuffer buffer = new StringBuffer();
                String board = null;
                String name = null;
                // The payload is "score|name" or "score|name|board", for example "120|bob|easy"
                // gives 120, "bob" and "easy". Without a second bar the whole rest is the name.
                int idx0 = s.indexOf("|");
                int idx1 = s.indexOf("|", idx0 + 1);
                int nhs = Integer.parseInt(s.substring(0, idx0));
                if(idx1 != -1)
                {
                    name = s.substring(idx0 + 1, idx1);
                    board = s.substring(idx1 + 1);
                }
                else
                {
                    name = s.substring(idx0 + 1);
                }
                int res = addScore(nhs, name, board, buffer);
                if(!dirty)
                {
                    if(res >= 0)
                    {
                        bscreen.showStatusText(buffer.toString());
                    }
                    else
                    {
                        bscreen.goToEditor();
                    }
                }
            }
            else
            if(nextId == CACHE_G)
            {
                StringBuffer buffer = new StringBuffer();
                String board = null;
                String name = null;
                int idx0 = s.indexOf("|");
                int idx1 = s.indexOf("|", idx0 + 1);
                int nhs = Integer.parseInt(s.substring(0, idx0));
                if(idx1 != -1)
                {
                    name = s.substring(idx0 + 1, idx1);
                    board = s.substring(idx1 + 1);
                }
                else
                {
                    name = s.substring(idx0 + 1);
                }
                int res = addScore(nhs, name, board, buffer);
                // Failures are silent here; only a non-negative result reaches onScoreAdded().
                if(!dirty && res >= 0)
                {
                    buffer.toString();
                    bscreen.onScoreAdded();
                }
            }
            else
            if(nextId == CACHE_E)
            {
                HttpConnection hc = null;
                DataOutputStream dos = null;
                DataInputStream is = null;
                String name = null;
                String password = null;
                // The last bar splits, so the name may itself contain bars: "a|b|c" gives name
                // "a|b" and password "c". With no bar no password is written.
                int sep = s.lastIndexOf('|');
                int ret = 0;
                if(sep >= 0)
                {
                    name = s.substring(0, sep);
                    password = s.substring(sep + 1);
                }
                else
                {
                    name = s;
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
                if(!dirty)
                {
                    String bufStr = buf.toString();
                    if(ret > 0)
                    {
                        bscreen.showStatus(bufStr);
                    }
                    else
                    {
                        bscreen.showTextAt(bufStr, ret);
                    }
                }
            }
        } while(true);
    }

    public int selectedValue()
    {
        int idx = 0;
        // A negative cursorX falls back to entry 0.
        if(cursorX >= 0)
        {
            idx = cursorX;
        }
        return (currentIndex >= 0 ? childLoop.getChild(currentIndex) : null).frameIndices[idx];
    }

    public void shutdown()
    {
        // Set before notify() so the woken worker sees it in its wait loop.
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
     * Same as the three-argument form, but the image is built from an image file and a palette
     * file.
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
     * Returns -1 when any step fails, otherwise the server's status; the server's text is appended
     * to buffer. Null strings go out as empty strings. The second argument is written before the
     * third.
     */
    public static int addScore(int level, String boardType, String gameId, StringBuffer buffer)
    {
        DataInputStream dis = null;
        int res = -1;
        HttpConnection hc = null;
        DataOutputStream dos = null;
        try
        {
            hc = openEntryConnection();
            dos = openRequest(hc, 1);
            dos.writeUTF("addHighScore");
            dos.writeInt(level);
            if(boardType == null)
            {
                boardType = "";
            }
            dos.writeUTF(boardType);
            if(gameId == null)
            {
                gameId = "";
            }
            dos.writeUTF(gameId);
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
     * Every request starts with the same header: 90001, the user id, the device id, the game id,
     * statusText, 0 and size, in that order.
     */
    public static DataOutputStream openRequest(HttpConnection hc, int size)
    {
        String contentType = null;
        DataOutputStream dos = null;
        try
        {
            hc.setRequestMethod("POST");
            // poll the JAD file to get the content type field
            contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
            if(contentType != null)
            {
                // map NONE to null
                contentType.trim();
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
            dos = new DataOutputStream(hc.openOutputStream());

            String userTag = null;
            // UNITYUSERTAG names the app property that holds the user id, UNITYUSERID by default.
            // That property and a numeric UNITYDEVICEID must exist, or the request fails.
            if(midlet.getAppProperty("UNITYUSERTAG") != null)
            {
                userTag = midlet.getAppProperty("UNITYUSERTAG").trim();
            }
            else
            {
                userTag = "UNITYUSERID";
            }
            dos.writeInt(90001);
            dos.writeUTF(midlet.getAppProperty(userTag).trim());
            dos.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
            // The game id is optional; if it is missing or not a number, -1 is sent.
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
            dos.writeUTF(statusText);
            dos.writeInt(0);
            dos.writeInt(size);
        }
        catch(Throwable tt)
        {
            throw rethrow$(tt);
        }
        return dos;
    }

    public static void loadSprites()
    {
        // All shared sprites are released and collected before new images load, so old and new
        // images are not held at once.
        cursor = null;
        defaultEntity = null;
        dogSprite = null;
        backScreen = null;
        focusScreen = null;
        System.gc();
        cursor = new BitmapFont(canvas);
        cursor.image = PetScreen.loadImage("/gS.png");
        cursor.loadShortTables("/gS.dat");
        cursor.shiftOffsets(cursor.cellHeightPx / 2, cursor.fixedWidth / 2);
        defaultEntity = new BitmapFont(canvas, false);
        defaultEntity.loadAll("/gA.ani", "/gA.png", "/gA.dat");
        defaultEntity.shiftOffsets(defaultEntity.cellHeightPx / 2, defaultEntity.fixedWidth / 2);
        dogSprite = new BitmapFont(defaultEntity, canvas);
        BitmapFont animation = new BitmapFont(canvas, false);
        animation.loadAll("/pettingHand.ani", "/pettingHand.png", "/pettingHand.dat");
        animation.shiftOffsets(animation.cellHeightPx / 2, animation.fixedWidth / 2);
        focusScreen = new BitmapFont(animation, canvas);
    }
}
