import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options: reset game asks first; fire wipes the saved game, back keeps it. */
public class OptionsResetTest
{
    static boolean stored(String name)
    {
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains(name);
    }

    @Test
    public void resetAsksFirstThenFireWipesTheSavedGameAndBackKeepsIt() throws Exception
    {
        Emulator emulator = MenusTest.toMainMenu(Emulator.newPhone(), true);
        MenusTest.choose(emulator, "Options");
        MenusTest.waitMenu(emulator, 12);
        assertFalse("nothing saved, nothing to reset", Arrays.asList(MenusTest.labels(emulator)).contains("Reset game"));
        emulator.press(Emulator.SOFT_LEFT);
        MenusTest.waitMenu(emulator, 0);

        MenusTest.buyFirstCar(emulator);
        emulator.press(Emulator.SOFT_LEFT);
        MenusTest.waitMenu(emulator, 8);
        emulator.press(Emulator.SOFT_LEFT);
        MenusTest.waitMenu(emulator, 0);
        MenusTest.choose(emulator, "Options");
        MenusTest.waitMenu(emulator, 12);
        assertTrue(stored("1"));

        // Back on the question leaves the game as it was.
        MenusTest.choose(emulator, "Reset game");
        emulator.waitForState(10, 5000);
        assertEquals("Erase all saved progress?", MenusTest.page());
        emulator.press(Emulator.SOFT_LEFT);
        MenusTest.waitMenu(emulator, 12);
        assertTrue(stored("1"));
        assertEquals(0, ((Integer) emulator.field("collisionSource")).intValue());
        assertEquals(300, ((Integer) emulator.field("totalScore")).intValue());

        // Fire wipes it: a new career with the starting money and no car.
        MenusTest.choose(emulator, "Reset game");
        emulator.waitForState(10, 5000);
        emulator.press(Emulator.FIRE);
        MenusTest.waitMenu(emulator, 12);
        assertFalse(stored("1"));
        assertFalse(Arrays.asList(MenusTest.labels(emulator)).contains("Reset game"));
        assertEquals(-1, ((Integer) emulator.field("collisionSource")).intValue());
        assertEquals(25300, ((Integer) emulator.field("totalScore")).intValue());
        emulator.press(Emulator.SOFT_LEFT);
        MenusTest.waitMenu(emulator, 0);
        MenusTest.choose(emulator, "Play");
        emulator.waitForState(24, 5000);
        assertTrue(MenusTest.page(), MenusTest.page().startsWith("Welcome to the streets! You have $25300."));
    }
}
