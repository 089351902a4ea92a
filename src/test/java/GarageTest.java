import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The garage and shop, played by keys: the first car, the car lot, the parts lists, too little
 * money, a rank lock, and the saved game.
 */
public class GarageTest
{
    private static final String JAD = "src/main/jad/Lowrider.jad";

    /** The screen started last; its frame loop outlives the test. */
    private static Emulator running;

    /**
     * Before and after each test: hides the last screen, as a phone does when the game leaves it,
     * so that its frame loop stops (the key flags are static, shared with the next start's
     * screen).
     */
    @Before
    @After
    public void hideLastScreen()
    {
        if (running != null)
        {
            running.screen.hideNotify();
            running = null;
        }
    }

    @Test
    public void playWithNoSavedGameShowsNewCareerThenBuysTheFirstCarAndGoesToTheVenues() throws Exception
    {
        Emulator e = mainMenu(Emulator.newPhone(), JAD);
        e.press(Emulator.FIRE);                         // Play
        e.waitForState(24, 5000);
        assertTrue(message(e).startsWith(BaseCanvas.getString(306).substring(0, 20)));
        e.press(Emulator.SOFT_RIGHT);                   // Continue
        ready(e, 57);
        assertEquals(BaseCanvas.getString(81), labels(e)[0]);
        assertEquals(25000, values(e)[0]);
        assertEquals(-1, e.field("currentCar"));

        e.press(Emulator.FIRE);                         // the first car
        e.waitForState(14, 5000);
        assertEquals(25300, e.field("money"));
        e.press(Emulator.FIRE);                         // Yes
        ready(e, 63);
        assertEquals(300, e.field("money"));
        assertEquals(0, e.field("currentCar"));
        assertEquals(BaseCanvas.getString(85), labels(e)[0]);
    }

    @Test
    public void theCarLotPreviewsBuysASecondCarAndSwitchesTheCurrentCar() throws Exception
    {
        Emulator e = firstCar(Emulator.newPhone(), Emulator.jad("LRCheats", "true"));
        e.press(Emulator.SOFT_LEFT);                    // venues -> garage
        ready(e, 8);
        cheatMoney(e);
        assertEquals(25300, e.field("money"));
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);                         // Car lot
        ready(e, 55);
        assertEquals(-1, values(e)[0]);                 // current
        assertEquals(25000, values(e)[1]);

        // Moving to the second car slides its body (64 pixels wide, the first is 60) in.
        e.press(Emulator.DOWN);
        waitFor(e, "loadedCar", 1);
        waitFor(e, "carLoading", false);
        assertEquals(64, ((SpriteFrame[]) e.field("carSprites"))[1].width);

        e.press(Emulator.FIRE);
        e.waitForState(14, 5000);
        e.press(Emulator.FIRE);                         // Yes
        ready(e, 55);
        assertEquals(300, e.field("money"));
        assertEquals(1, e.field("currentCar"));
        assertEquals(0, values(e)[0]);                  // owned
        assertEquals(-1, values(e)[1]);                 // current

        e.press(Emulator.UP);
        e.press(Emulator.FIRE);                         // the first car again: select it
        ready(e, 8);
        assertEquals(0, e.field("currentCar"));
        assertEquals(300, e.field("money"));
        waitFor(e, "loadedCar", 0);
        waitFor(e, "carLoading", false);
        assertEquals(60, ((SpriteFrame[]) e.field("carSprites"))[1].width);
    }

    @Test
    public void partsAreBoughtEquippedMarkedAndLockedInOrder() throws Exception
    {
        Emulator e = firstCar(Emulator.newPhone(), Emulator.jad("LRCheats", "true"));
        e.press(Emulator.SOFT_LEFT);
        ready(e, 8);
        cheatMoney(e);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);                         // Tune up: my cars
        ready(e, 56);
        e.press(Emulator.FIRE);                         // the car
        ready(e, 26);
        e.press(Emulator.FIRE);                         // Paint
        ready(e, 58);
        assertEquals(-1, values(e)[0]);
        assertEquals(300, values(e)[1]);

        e.press(Emulator.DOWN);                         // the preview takes the paint
        waitFor(e, "paintIndex", 1);
        e.press(Emulator.FIRE);
        e.waitForState(14, 5000);
        assertTrue(message(e).contains("300"));
        e.press(Emulator.FIRE);                         // Yes: bought and equipped
        ready(e, 58);
        assertEquals(25000, e.field("money"));
        assertEquals(0, values(e)[0]);
        assertEquals(-1, values(e)[1]);

        e.press(Emulator.UP);
        e.press(Emulator.FIRE);                         // equip the owned primer: no charge
        ready(e, 26);
        assertEquals(25000, e.field("money"));
        assertEquals(0, ((byte[]) e.field("installedParts"))[1]);

        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);                         // Hydraulics
        ready(e, 61);
        int[] flags = (int[]) e.field("cardFlags");
        assertEquals(0, flags[1] & 0x40000000);
        assertTrue((flags[2] & 0x40000000) != 0);
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);                         // locked: a hint, nothing bought
        waitFor(e, "titleText", BaseCanvas.getString(320));
        assertEquals(3, e.screen.screenState);
        assertEquals(25000, e.field("money"));

        e.press(Emulator.UP);
        e.press(Emulator.FIRE);                         // buy the one above
        e.waitForState(14, 5000);
        e.press(Emulator.FIRE);
        ready(e, 61);
        assertEquals(24400, e.field("money"));
        assertEquals(1, ((byte[]) e.field("installedParts"))[4]);
        assertEquals(0, ((int[]) e.field("cardFlags"))[2] & 0x40000000);
    }

    @Test
    public void tooLittleMoneyBuysNothingAndARankLockShowsItsMessage() throws Exception
    {
        Emulator e = firstCar(Emulator.newPhone(), JAD);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);                         // The Boulevard needs a higher rank
        e.waitForState(34, 5000);
        assertTrue(message(e).startsWith(BaseCanvas.getString(317) + BaseCanvas.getString(68)));
        e.press(Emulator.SOFT_LEFT);
        e.waitForState(3, 5000);
        assertEquals(63, e.screen.action);

        e.press(Emulator.SOFT_LEFT);
        ready(e, 8);
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);                         // Car lot
        ready(e, 55);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);                         // $25000 with $300
        e.waitForState(33, 5000);
        assertEquals(BaseCanvas.getString(336), message(e));
        e.press(Emulator.FIRE);                         // OK
        e.waitForState(3, 5000);
        assertEquals(300, e.field("money"));
        assertEquals(0, e.field("currentCar"));
        assertEquals(25000, values(e)[1]);
    }

    @Test
    public void moneyCarAndPartsHoldAfterARestart() throws Exception
    {
        File phone = Emulator.newPhone();
        Emulator e = firstCar(phone, JAD);
        e.press(Emulator.SOFT_LEFT);
        ready(e, 8);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        ready(e, 56);
        e.press(Emulator.FIRE);
        ready(e, 26);
        e.press(Emulator.FIRE);
        ready(e, 58);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.waitForState(14, 5000);
        e.press(Emulator.FIRE);                         // Black for $300
        ready(e, 58);
        assertEquals(0, e.field("money"));

        Emulator again = mainMenu(phone, JAD);
        assertEquals(0, again.field("money"));
        assertEquals(0, again.field("currentCar"));
        again.press(Emulator.FIRE);                     // Play: a saved game goes to the garage
        ready(again, 8);
        again.press(Emulator.DOWN);
        again.press(Emulator.FIRE);
        ready(again, 56);
        again.press(Emulator.FIRE);
        ready(again, 26);
        again.press(Emulator.FIRE);
        ready(again, 58);
        assertEquals(0, values(again)[0]);              // owned
        assertEquals(-1, values(again)[1]);             // current
        assertEquals(300, values(again)[2]);
    }

    // ---- helpers

    /**
     * Starts the game on phone and goes through the language screen and the sound prompt to the
     * main menu. (A screen started after another in this JVM finds the static languageChosen set and
     * goes from the language screen straight to the main menu.)
     */
    private static Emulator mainMenu(File phone, String jad) throws Exception
    {
        if (running != null)
        {
            running.screen.hideNotify();
        }
        Emulator e = Emulator.toMainMenu(phone, jad, true);
        running = e;
        ready(e, 0);
        return e;
    }

    /** From a new game: Play, Continue, buy the first car; ends on the venues (63). */
    private static Emulator firstCar(File phone, String jad) throws Exception
    {
        Emulator e = mainMenu(phone, jad);
        e.press(Emulator.FIRE);
        e.waitForState(24, 5000);
        e.press(Emulator.FIRE);
        ready(e, 57);
        e.press(Emulator.FIRE);
        e.waitForState(14, 5000);
        e.press(Emulator.FIRE);
        ready(e, 63);
        return e;
    }

    /** Keys 1 7 9 9: the money cheat adds 25000. */
    private static void cheatMoney(Emulator e) throws Exception
    {
        int before = (Integer) e.field("money");
        e.typeCode("1799");
        waitFor(e, "money", before + 25000);
    }

    /** Waits until menu action is built and shown in state 3. */
    private static void ready(Emulator e, int action) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        int seen = 0;
        while (System.currentTimeMillis() < end)
        {
            if (e.screen.action == action && e.screen.screenState == 3 && (Boolean) e.field("built"))
            {
                if (++seen == 3)
                {
                    return;
                }
            }
            else
            {
                seen = 0;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("expected menu " + action + " but was " + e.screen.action + " in state " + e.screen.screenState);
    }

    private static void waitFor(Emulator e, String field, Object value) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!value.equals(e.field(field)) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        assertEquals(field, value, e.field(field));
    }

    private static String[] labels(Emulator e) throws Exception
    {
        return (String[]) e.field("labels");
    }

    private static short[] values(Emulator e) throws Exception
    {
        short[] v = (short[]) e.field("itemValues");
        assertFalse(v == null);
        return v;
    }

    /** The lines of the message box, joined by spaces. */
    private static String message(Emulator e) throws Exception
    {
        StringBuilder b = new StringBuilder();
        for (String line : (String[]) e.field("messageLines"))
        {
            b.append(b.length() == 0 ? "" : " ").append(line);
        }
        return b.toString();
    }
}
