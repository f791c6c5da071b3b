package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.ClassRule;
import org.junit.Test;

/** The dog's look, chosen in the new-game intro: the colour set the dog is drawn with, kept with the game. */
public class LookTest {
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    /** The pixels of a frame drawn now that have the coat colour of the colour set. */
    private static int coatPixels(PetScreen screen, int set) {
        int width = screen.getWidth();
        int height = screen.getHeight();
        Image frame = Image.createImage(width, height);
        screen.paint(frame.getGraphics());
        int[] rgb = new int[width * height];
        frame.getRGB(rgb, 0, width, 0, 0, width, height);
        int count = 0;
        for (int pixel : rgb) {
            // The alpha byte is masked off because getRGB returns ARGB. Each set holds eight
            // palette entries and entry 1 is its coat, so set 4 reads palette[33].
            if ((pixel & 0xFFFFFF) == PetScreen.palette[8 * set + 1]) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aLightLookIsDrawnInTheKitchenAndKeptWithTheGame() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.toMainMenu(emu, 0, 4);
        GameSteps.menu(emu, 0);
        EmulatorRule.waitFor(() -> PetScreen.gameState == 9, 5000);
        emu.frames(5);
        // The coat of set 4 has to appear, and the coat of set 0 must not, so the frame is drawn
        // with the chosen look only.
        assertTrue(coatPixels(screen, 4) > 0);
        assertEquals(0, coatPixels(screen, 0));

        // The pet's pose is set up again between saving and loading, so the checks after the load
        // test what the record restores.
        screen.saveGameRecord(-1);
        PetScreen.pet.setupPose(0, false);
        screen.loadGameRecord();
        assertEquals(4, PetScreen.pet.lookIndex);
        assertTrue(coatPixels(screen, 4) > 0);
        assertEquals(0, coatPixels(screen, 0));
    }
}
