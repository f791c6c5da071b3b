package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hand in the house: the pointer over an object, the trick pages and petting the dog through its gestures. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PettingTest {
    /**
     * The tests share one emulator and run in name order. b_ sets a learned trick and clears it
     * again, because c_ relies on none being learned.
     */
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    /** Moves the hand with the arrows until it is on the dog (actionCode 2, caption 61). */
    private static void toDog() throws Exception {
        int[] keys = {EmulatorRule.LEFT, EmulatorRule.DOWN, EmulatorRule.RIGHT, EmulatorRule.UP};
        // At most 24 presses are made, which is six rounds of the four arrows. The loop stops as
        // soon as the hand is on the dog.
        for (int i = 0; i < 24 && BitmapFont.actionCode != 2; i++) {
            emu.key(keys[i % 4]);
        }
        assertEquals(2, BitmapFont.actionCode);
        assertEquals(61, PetScreen.playState.textId);
    }

    /** Holds FIRE on the gesture: the focus it picks and the hand's loop for that focus, then releases it. */
    private static void pet(int focus) throws Exception {
        // FIRE is held, not tapped, and the three frames give the game time to pick a focus.
        emu.press(EmulatorRule.FIRE, true);
        emu.frames(3);
        assertEquals(focus, BitmapFont.focusState);
        // childLoop is private, so the hand loop is read off focusScreen by reflection.
        Field loops = BitmapFont.class.getDeclaredField("childLoop");
        loops.setAccessible(true);
        BitmapFont hand = (BitmapFont) loops.get(BitmapFont.focusScreen);
        assertEquals(hand.indexOfName(BitmapFont.labelArray[focus]), BitmapFont.focusScreen.currentIndex);
        emu.press(EmulatorRule.FIRE, false);
        emu.frames(3);
    }

    /** Presses the arrow in gesture mode: the gesture (game.cursorBone) it leads to and its caption. */
    private static void gesture(int key, int flags, int caption) throws Exception {
        emu.key(key);
        // actionCode stays -1 the whole time gesture mode is active.
        assertEquals(-1, BitmapFont.actionCode);
        assertEquals(flags, BitmapFont.game.cursorBone);
        assertEquals(caption, PetScreen.playState.textId);
    }

    @Test
    public void a_overTheArrowThePointerIsItsFrame() throws Exception {
        GameSteps.toMainMenu(emu, 0);
        GameSteps.menu(emu, 0);
        GameSteps.point(emu, 48);
        assertEquals(1, BitmapFont.badgeFrame);
        // cursor art in which only the frame setTarget chose has pixels
        BitmapFont cursor = BitmapFont.cursor;
        // The art is all red, and every frame width is 0 except the chosen frame's. Red at the
        // badge position can therefore only come from that frame.
        Image art = Image.createImage(16, 16);
        Graphics paint = art.getGraphics();
        paint.setColor(0xff0000);
        paint.fillRect(0, 0, 16, 16);
        cursor.image = art;
        for (int f = 0; f < cursor.widths.length; f++) {
            cursor.widths[f] = (short) (f == BitmapFont.badgeFrame ? 16 : 0);
        }
        Image shot = Image.createImage(PetScreen.screenWidth, PetScreen.screenHeight);
        Graphics g = shot.getGraphics();
        PetScreen.playState.drawOverlay(g);
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, BitmapFont.badgeX, BitmapFont.badgeY, 1, 1);
        // The alpha is masked off before the compare.
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    /** From the dog, the gesture for the trick pages (4) and FIRE on it, which opens the first page's tricks. */
    private static void openTricks() throws Exception {
        toDog();
        emu.key(EmulatorRule.FIRE);
        gesture(EmulatorRule.LEFT, 4, 60);
        emu.key(EmulatorRule.FIRE);
        // The same fixedWidth check is used in c_ to show that the treat's page stays shown.
        assertEquals(256, PetScreen.playState.fixedWidth);
    }

    @Test
    public void b_theFirstTrickPageShowsItsPromptOnce() throws Exception {
        PetScreen screen = emu.screen();
        // the dog has learned the first page's first trick
        BitmapFont.flagArray[0] = true;
        openTricks();
        EmulatorRule.waitFor(() -> screen.dialogVisible, 5000);
        assertEquals("#92 A", GameSteps.shownText(screen));
        emu.key(EmulatorRule.SOFT_LEFT);
        // the dog does the trick, and the hand is back in the room
        EmulatorRule.waitFor(() -> BitmapFont.actionCode == 1, 5000);
        // The second opening must show no prompt, because the prompt is shown only once.
        openTricks();
        EmulatorRule.waitFor(() -> BitmapFont.actionCode == 1, 5000);
        assertNull(GameSteps.shownText(screen));
        // saved and resumed, the prompt stays shown
        screen.saveGameRecord(0);
        // The flag is cleared in memory before the load, so true afterwards can only come from the
        // saved record.
        RhythmScene.firstPageUnlockShown = false;
        screen.loadGameRecord();
        assertTrue(RhythmScene.firstPageUnlockShown);
        // This leaves no trick learned, which c_ relies on to skip the trick pages.
        BitmapFont.flagArray[0] = false;
    }

    @Test
    public void c_firePetsTheDogInEachGestureAndTheArrowsLeadBack() throws Exception {
        toDog();
        // FIRE opens the gestures at the nose (13), and the press already pets (focus 2)
        emu.key(EmulatorRule.FIRE);
        assertEquals(-1, BitmapFont.actionCode);
        assertEquals(0, BitmapFont.focusState);
        assertEquals(58, PetScreen.playState.textId);
        // RIGHT from the nose (13) leads to gesture 24.
        gesture(EmulatorRule.RIGHT, 24, 59);
        pet(3);
        // Unlike the chest (4), focus 3 drops back to 0 once FIRE is released.
        assertEquals(0, BitmapFont.focusState);
        gesture(EmulatorRule.LEFT, 13, 58);
        pet(2);
        // no trick learned: the trick pages (4) are skipped, and the page the treat trains stays
        gesture(EmulatorRule.LEFT, 2, 57);
        assertEquals(256, PetScreen.playState.fixedWidth);
        pet(1);
        // UP or DOWN takes the hand back to the room's objects
        for (int i = 0; i < 4 && BitmapFont.actionCode == -1; i++) {
            emu.key(i % 2 == 0 ? EmulatorRule.UP : EmulatorRule.DOWN);
        }
        assertEquals(1, BitmapFont.actionCode);
        toDog();
        emu.key(EmulatorRule.FIRE);
        gesture(EmulatorRule.RIGHT, 24, 59);
        // A second RIGHT goes on from 24 to gesture 1, the chest.
        gesture(EmulatorRule.RIGHT, 1, 63);
        // the chest holds the dog: the focus stays after the release
        pet(4);
        assertEquals(4, BitmapFont.focusState);
        EmulatorRule.waitFor(() -> PetScreen.playState.textId == 64, 5000);
    }
}
