/*
 * Checks that the Options menu offers Reset game only while record store "1" exists. Back on its
 * question (state 10) keeps the saved career, and fire deletes the store and restores a new
 * career's money and no car. The steps must run in order, since each one builds on the saved state
 * the step before it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options: reset game asks first; fire wipes the saved game, back keeps it. */
public class OptionsResetTest
{
    /**
     * True when a record store of that name exists on the emulated phone; listRecordStores gives
     * null when there are none, hence the null check.
     */
    static boolean stored(String name)
    {
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains(name);
    }

    @Test
    public void resetAsksFirstThenFireWipesTheSavedGameAndBackKeepsIt() throws Exception
    {
        Emulator emulator = Emulator.toMainMenu(Emulator.newPhone(), MenusTest.JAD, true);
        emulator.choose("Options");
        emulator.waitMenu(12, 20000);
        // A fresh phone has no store "1", so the entry is left out.
        assertFalse("nothing saved, nothing to reset", Arrays.asList(MenusTest.labels(emulator)).contains("Reset game"));
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(0, 20000);

        // Buying the first car writes store "1"; back goes from the venues to the garage (menu 8),
        // then back again to the main menu.
        MenusTest.buyFirstCar(emulator);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(8, 20000);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(0, 20000);
        emulator.choose("Options");
        emulator.waitMenu(12, 20000);
        assertTrue(stored("1"));

        // Back on the question leaves the game as it was.
        emulator.choose("Reset game");
        emulator.waitForState(10, 5000);
        assertEquals("Erase all saved progress?", MenusTest.page());
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(12, 20000);
        assertTrue(stored("1"));
        // Car 0 and the $300 left after the purchase show the career untouched.
        assertEquals(0, ((Integer) emulator.field("currentCar")).intValue());
        assertEquals(300, ((Integer) emulator.field("money")).intValue());

        // Fire wipes it: a new career with the starting money and no car.
        emulator.choose("Reset game");
        emulator.waitForState(10, 5000);
        emulator.press(Emulator.FIRE);
        emulator.waitMenu(12, 20000);
        assertFalse(stored("1"));
        assertFalse(Arrays.asList(MenusTest.labels(emulator)).contains("Reset game"));
        // -1 is the no-car value, and 25300 is the same money a new career's welcome text shows
        // below.
        assertEquals(-1, ((Integer) emulator.field("currentCar")).intValue());
        assertEquals(25300, ((Integer) emulator.field("money")).intValue());
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(0, 20000);
        emulator.choose("Play");
        emulator.waitForState(24, 5000);
        assertTrue(MenusTest.page(), MenusTest.page().startsWith("Welcome to the streets! You have $25300."));
    }
}
