package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.ClassRule;
import org.junit.Test;

/** At night (23:00 on this JVM's clock) the main menu and the first room entered take their night art. */
public class NightTest {
    static {
        // The zone is shifted so local time is 23:00. For example, UTC hour 10 gives offset 13 and
        // Etc/GMT+11, which is UTC-11. UTC hour 20 gives offset 3 and Etc/GMT-3, which is UTC+3.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = (23 - hour + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (offset > 12 ? "+" + (24 - offset) : "-" + offset)));
    }

    /**
     * The static block runs before this initializer, so the emulator starts with the shifted
     * default zone.
     */
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    @Test
    public void theMenuAndTheFirstRoomAreDrawnForTheNight() throws Exception {
        GameSteps.toMainMenu(emu, 0);
        // the night banner is missing art, as drawMenu allows
        assertNull(PetScreen.playState.topBanner);
        GameSteps.menu(emu, 1);
        EmulatorRule.waitFor(() -> BitmapFont.game.shownRoom == 3, 5000);
        int[] pixel = new int[1];
        PetScreen.playState.image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The alpha is masked off. Only the room's top-left pixel is compared.
        assertEquals(0x404858, pixel[0] & 0xFFFFFF);
    }
}
