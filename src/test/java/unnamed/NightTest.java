package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.ClassRule;
import org.junit.Test;

/** At night (23:00 on this JVM's clock) the lake takes its night palette, and the menu still opens. */
public class NightTest {
    static {
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = (23 - hour + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (offset > 12 ? "+" + (24 - offset) : "-" + offset)));
    }

    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    @Test
    public void theLakeUsesTheNightPaletteAndTheMenuOpensAtNight() throws Exception {
        GameSteps.toMainMenu(emu, 0);
        GameSteps.menu(emu, 1);
        EmulatorRule.waitFor(() -> BitmapFont.game.aLevel == 3 && BitmapFont.timeOfDay == 1, 5000);
        GameSteps.walk(emu, 48, 4);
        int[] pixel = new int[1];
        PetScreen.playState.image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x404858, pixel[0] & 0xFFFFFF);
        GameSteps.walk(emu, 46, -1);
        assertNull(PetScreen.playState.topBanner);
    }
}
