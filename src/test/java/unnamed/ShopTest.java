/*
 * Four tests run in name order on one emulator at the toy counter reached through menu entry 2.
 * Each test reuses the money and toy box left by the previous one. With 14 money the teddy (price
 * 15) is refused. With 20 it is bought, leaving 5. Choosing it again offers a refund back to 20. A
 * toy box filled to its capacity refuses the sale without charging. counterL shows which prompt
 * the counter chose: 2 for too little money, 3 for a refund, and 0 after a purchase.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The toy counter (stock list 8): a purchase refused for money, one that succeeds, the refund, one refused for a full toy box. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    @ClassRule
    public static EmulatorRule emu = new EmulatorRule();

    /** Opens the toy counter and selects its first cell, the teddy (key 0, price 15). */
    private static void chooseTeddy() throws Exception {
        GameSteps.use(emu, 44);
        // inputMode 2 is the list selection the toy box also uses in the room tests.
        assertEquals(2, BitmapFont.inputMode);
        assertEquals(0, BitmapFont.columnIndex);
        // Cells 2 and 3 of the selected stock entry hold its key and price.
        assertEquals(0, BitmapFont.cellData[8][2]);
        assertEquals(15, BitmapFont.cellData[8][3]);
        emu.key(EmulatorRule.FIRE);
    }

    @Test
    public void a_aPurchaseIsRefusedWithoutTheMoney() throws Exception {
        final PetScreen screen = emu.screen();
        GameSteps.toMainMenu(emu, 0);
        GameSteps.menu(emu, 2);
        EmulatorRule.waitFor(() -> BitmapFont.game.shownRoom == 6 && BitmapFont.actionCode == 1, 5000);
        // One below the teddy's price of 15.
        PetScreen.money = 14;
        chooseTeddy();
        assertEquals(2, BitmapFont.counterL);
        assertEquals("#107 15", GameSteps.shownText(screen));
        emu.key(EmulatorRule.SOFT_LEFT);
        assertEquals("#108 A", GameSteps.shownText(screen));
        assertEquals(14, PetScreen.money);
        // No toy with key 0 reached the toy box (list 2).
        assertEquals(-1, BitmapFont.indexOfKey(2, 0));
        emu.key(EmulatorRule.SOFT_LEFT);
    }

    @Test
    public void b_aPurchasePaysAndPutsTheToyInTheToyBox() throws Exception {
        PetScreen.money = 20;
        chooseTeddy();
        emu.key(EmulatorRule.SOFT_LEFT);
        assertEquals(5, PetScreen.money);
        assertNotEquals(-1, BitmapFont.indexOfKey(2, 0));
        assertEquals(0, BitmapFont.counterL);
    }

    @Test
    public void c_givingTheToyBackRefundsIt() throws Exception {
        final PetScreen screen = emu.screen();
        chooseTeddy();
        // The teddy is already in the box from test b, so the counter offers the refund instead of
        // a sale.
        assertEquals(3, BitmapFont.counterL);
        assertEquals("#110 15", GameSteps.shownText(screen));
        emu.key(EmulatorRule.SOFT_LEFT);
        assertEquals(20, PetScreen.money);
        assertEquals(-1, BitmapFont.indexOfKey(2, 0));
    }

    @Test
    public void d_aPurchaseIsRefusedWhenTheToyBoxIsFull() throws Exception {
        final PetScreen screen = emu.screen();
        // ten rabbits fill the toy box
        for (int i = 0; i < BitmapFont.capacities[2]; i++) {
            BitmapFont.addEntry(2, 515, 7, 3, 12);
        }
        // Snapshot used to show the refused sale leaves the box unchanged.
        short[] box = (short[]) BitmapFont.cellData[2].clone();
        chooseTeddy();
        emu.key(EmulatorRule.SOFT_LEFT);
        assertEquals("#109", GameSteps.shownText(screen));
        // Still the 20 from the refund, so nothing was charged.
        assertEquals(20, PetScreen.money);
        assertArrayEquals(box, BitmapFont.cellData[2]);
    }
}
