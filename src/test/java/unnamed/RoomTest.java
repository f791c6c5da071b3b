package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rooms and pet care through the hand cursor: walking the rooms, the lamp, the computer, a new day, ice cream, need decay, the treat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * 600,000 ms.
     */
    private static final long TEN_MINUTES = 10L * 60 * 1000;

    private static int[] needs() {
        ActionStateMachine pet = PetScreen.pet;
        // This order matches the rates array in f_.
        return new int[] {pet.foodLevel, pet.waterLevel, pet.bTick, pet.affectionLevel, pet.bTicks};
    }

    /** True while the computer shows the needs chart, false while it shows a tip. */
    private static boolean chartShown() throws Exception {
        // draggingFlag is private, so it is read by reflection.
        Field field = BitmapFont.class.getDeclaredField("draggingFlag");
        field.setAccessible(true);
        return field.getBoolean(PetScreen.playState);
    }

    @Test
    public void a_arrowsWalkTheHouseAndTheDoorLeadsToTheMenu() throws Exception {
        GameSteps.toMainMenu(emu, 0);
        GameSteps.menu(emu, 0);
        EmulatorRule.waitFor(() -> BitmapFont.game.shownRoom == 0 && BitmapFont.actionCode == 1, 5000);
        GameSteps.walk(emu, 48, 1);
        GameSteps.walk(emu, 48, 2);
        GameSteps.walk(emu, 48, 0);
        GameSteps.walk(emu, 47, 2);
        // 46 with -1 leaves the house for the main menu (game state 28), which is where b_ starts.
        GameSteps.walk(emu, 46, -1);
        assertEquals(28, PetScreen.gameState);
    }

    @Test
    public void b_theLampFromTheToyBoxRestoresEveryNeed() throws Exception {
        GameSteps.menu(emu, 0);
        GameSteps.walk(emu, 47, 2);
        // a lamp bought earlier lies in the toy box (list 2); the dog is hungry
        BitmapFont.addEntry(2, 515, 7, 54, 25);
        // Only two needs are lowered. All five must read 32767 afterwards, which is the highest
        // value a short can hold.
        PetScreen.pet.foodLevel = 1000;
        PetScreen.pet.bTicks = 2000;
        GameSteps.use(emu, 31);
        assertEquals(2, BitmapFont.inputMode);
        int lamp = BitmapFont.indexOfKey(2, 54);
        // RIGHT moves the selection one cell at a time until it rests on the lamp.
        while (BitmapFont.columnIndex != lamp) {
            emu.key(EmulatorRule.RIGHT);
        }
        emu.key(EmulatorRule.FIRE);
        for (int need : needs()) {
            assertEquals(32767, need);
        }
        // Using the lamp takes it out of the toy box.
        assertEquals(-1, BitmapFont.indexOfKey(2, 54));
    }

    @Test
    public void c_theComputerShowsTheChartAndTheTips() throws Exception {
        // a minute in the house unlocks the first tip
        PetScreen.playState.deadline = RhythmScene.nowMillis() - 1;
        EmulatorRule.waitFor(() -> PetScreen.playState.tipIndex == 0, 5000);
        GameSteps.use(emu, 32);
        assertTrue(PetScreen.playState.actionPending);
        assertTrue(chartShown());
        // The left soft key switches between the chart and a tip, in both directions.
        emu.key(EmulatorRule.SOFT_LEFT);
        assertFalse(chartShown());
        emu.key(EmulatorRule.SOFT_LEFT);
        assertTrue(chartShown());
        emu.key(EmulatorRule.SOFT_RIGHT);
        assertFalse(PetScreen.playState.actionPending);
        // The right soft key closes the computer and gives the room's left soft key (62) back.
        assertEquals(62, PetScreen.leftSoftKey);
    }

    @Test
    public void d_aNewDayAddsFortyMoney() throws Exception {
        int money = PetScreen.money;
        // the clock of a game saved yesterday
        PetScreen.gameClock -= DAY;
        emu.frames(3);
        assertEquals(money + 40, PetScreen.money);
        // A few frames later the money is still only 40 higher, so the bonus is paid once per day.
        emu.frames(3);
        assertEquals(money + 40, PetScreen.money);
        // Leaving for the main menu lets e_ open another room.
        GameSteps.walk(emu, 46, -1);
    }

    @Test
    public void e_iceCreamCostsSixAndIsRefusedBelowThatAndTheParkArrowsLeaveOutTheShop() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.menu(emu, 1);
        GameSteps.walk(emu, 48, 4);
        // 5 is one below the price of 6. The price prompt, then the refusal, follow, and the money
        // stays unchanged.
        PetScreen.money = 5;
        GameSteps.use(emu, 37);
        assertEquals("#134 6", GameSteps.shownText(screen));
        emu.key(EmulatorRule.SOFT_LEFT);
        assertEquals("#108 A", GameSteps.shownText(screen));
        assertEquals(5, PetScreen.money);
        emu.key(EmulatorRule.SOFT_LEFT);
        PetScreen.money = 6;
        GameSteps.use(emu, 37);
        emu.key(EmulatorRule.SOFT_LEFT);
        // 6 - 6 = 0.
        assertEquals(0, PetScreen.money);
        assertNotEquals(-1, BitmapFont.findIndex(38, 4));
        assertFalse(screen.dialogVisible);
        // the park's arrows go round its three rooms; the shop is not among them
        GameSteps.walk(emu, 48, 5);
        GameSteps.walk(emu, 48, 3);
    }

    @Test
    public void f_needsDecayWithTheClockAtMostEvery30Seconds() throws Exception {
        GameSteps.walk(emu, 46, -1);
        ActionStateMachine pet = PetScreen.pet;
        // After resetLimits every need starts at 32767. nextDecayClock 0 makes decay due now, and
        // lastDecayClock is the base the elapsed time is measured from.
        pet.resetLimits();
        pet.nextDecayClock = 0;
        pet.lastDecayClock = PetScreen.gameClock;
        // ten minutes later: 6666 periods of 90 ms, each taking the need's rate (16.16) off
        PetScreen.gameClock += TEN_MINUTES;
        pet.tick();
        int[] after = needs();
        int[] rates = {pet.foodDecayRate, pet.waterDecayRate, pet.bFlags, pet.affectionDecayRate, pet.bGroup};
        for (int i = 0; i < 5; i++) {
            assertTrue("need " + i + " is " + after[i], rates[i] > 0 && after[i] < 32767);
            // TEN_MINUTES is a long, so there is no int overflow. 600000 / 90 truncates to 6666,
            // and a rate of 65536 (1.0 in 16.16) takes 6666 off. The tolerance is 2.
            assertEquals(32767 - (int) (TEN_MINUTES / 90 * rates[i] >> 16), after[i], 2);
        }
        // within 30 s of clock nothing more decays
        PetScreen.gameClock += 20000;
        pet.tick();
        assertEquals(after[0], pet.foodLevel);
    }

    @Test
    public void g_theTreatStartsTheFirstTrickPage() throws Exception {
        GameSteps.menu(emu, 1);
        EmulatorRule.waitFor(() -> BitmapFont.game.shownRoom == 3 && BitmapFont.actionCode == 1, 5000);
        GameSteps.use(emu, 36);
        // navigateTabs(true): the pet's background state is the page, its script starts the page's stage
        EmulatorRule.waitFor(() -> PetScreen.pet.statusCode == 103, 5000);
        assertEquals(256, PetScreen.pet.trickStage);
        assertTrue(PetScreen.playState.isPlaying());
        assertEquals(1, BitmapFont.actionCode);
    }
}
