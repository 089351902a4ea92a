import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * The main menu and what it leads to: moving, entering and going back, locked venues, help and
 * about pages, objectives and records, and exit. (The options have their own classes.)
 *
 * The emulator keeps the record stores of the first phone it starts on for the whole JVM, so
 * the tests of one class share that phone (surefire gives each class its own JVM): here none
 * changes the language and only one buys a car.
 */
public class MenusTest
{
    static final String JAD = "src/main/jad/Lowrider.jad";

    /** The lines of the text page on screen, joined as they were before wrapping. */
    static String page()
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.messageLines.length; i++)
        {
            text.append(i > 0 ? " " : "").append(GameScreen.messageLines[i]);
        }
        return text.toString();
    }

    static String[] labels(Emulator emulator) throws Exception
    {
        return (String[]) emulator.field("labels");
    }

    static int cursor(Emulator emulator) throws Exception
    {
        return ((Integer) emulator.field("selectedRow")).intValue();
    }

    /** From the main menu of a new career: Play, the welcome text, the car lot, buy the first car. */
    static void buyFirstCar(Emulator emulator) throws Exception
    {
        emulator.choose("Play");
        emulator.waitForState(24, 5000);
        emulator.press(Emulator.FIRE);
        emulator.waitMenu(57, 20000);
        emulator.press(Emulator.FIRE);
        emulator.waitForState(14, 5000);
        emulator.press(Emulator.FIRE);
        emulator.waitMenu(63, 20000);
    }

    @Test
    public void upDownFireConfirmAndBackMoveThroughTheMenusAndALockedVenueTellsTheRankItNeeds() throws Exception
    {
        Emulator emulator = Emulator.toMainMenu(Emulator.newPhone(), MenusTest.JAD, true);
        GameScreen screen = emulator.screen;
        assertArrayEquals(new String[] {"Play", "Objectives", "Records", "Options", "Help", "Exit", "MAIN MENU"}, labels(emulator));

        // Arrows and 2/8 move; the cursor stops at the top.
        emulator.press(Emulator.DOWN);
        assertEquals(1, cursor(emulator));
        emulator.press('8');
        assertEquals(2, cursor(emulator));
        emulator.press(Emulator.UP);
        assertEquals(1, cursor(emulator));
        emulator.press('2');
        assertEquals(0, cursor(emulator));
        emulator.press(Emulator.UP);
        assertEquals(0, cursor(emulator));

        // 5 enters, the back soft key returns; the confirm soft key enters too.
        for (int i = 0; i < 3; i++)
        {
            emulator.press('8');
        }
        emulator.press('5');
        emulator.waitMenu(12, 20000);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(0, 20000);
        for (int i = 0; i < 4; i++)
        {
            emulator.press(Emulator.DOWN);
        }
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitMenu(47, 20000);
        assertArrayEquals(new String[] {"Controls", "Events", "Garage", "Ranks", "HELP"}, labels(emulator));
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(0, 20000);

        // With the first car bought, the venues list opens; The Boulevard needs a higher rank.
        buyFirstCar(emulator);
        assertArrayEquals(new String[] {"Downtown", "The Boulevard", "Beach Front", "VENUES"}, labels(emulator));
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.waitForState(34, 5000);
        assertEquals("Reach the rank of Hopper to open this venue. Your rank: Rookie", page());
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForState(3, 5000);
        assertEquals(63, screen.action);
        assertEquals("back on the locked venue", 1, cursor(emulator));
    }

    @Test
    public void helpAndAboutOpenAsTextPagesThatScrollAndGoBack() throws Exception
    {
        Emulator emulator = Emulator.toMainMenu(Emulator.newPhone(), MenusTest.JAD, true);
        GameScreen screen = emulator.screen;
        emulator.choose("Help");
        emulator.waitMenu(47, 20000);
        emulator.choose("Controls");
        emulator.waitForState(18, 5000);
        assertTrue(page(), page().startsWith("Arrow keys or 2, 4, 6, 8: move in the menus"));
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(47, 20000);

        // The ranks page is taller than its box: down scrolls to the end and no further, up back.
        emulator.choose("Ranks");
        emulator.waitForState(18, 5000);
        assertTrue("scrolls", GameScreen.textScrolls);
        assertEquals(0, GameScreen.scrollPos);
        emulator.press(Emulator.DOWN);
        int step = GameScreen.scrollPos;
        assertTrue("down scrolls", step > 0);
        for (int i = 0; i < 20 && GameScreen.scrollPos < GameScreen.scrollMax; i++)
        {
            emulator.press('8');
        }
        assertEquals(GameScreen.scrollMax, GameScreen.scrollPos);
        emulator.press(Emulator.DOWN);
        assertEquals(GameScreen.scrollMax, GameScreen.scrollPos);
        emulator.press(Emulator.UP);
        assertTrue("up scrolls back", GameScreen.scrollPos < GameScreen.scrollMax);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(47, 20000);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(0, 20000);

        emulator.choose("Options");
        emulator.waitMenu(12, 20000);
        emulator.choose("About");
        emulator.waitForState(18, 5000);
        assertTrue(page(), page().startsWith("Version " + emulator.midlet.getAppProperty("MIDlet-Version") + "  LOWRIDER"));
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(12, 20000);
    }

    @Test
    public void objectivesAndRecordsShowWhatIsSavedAndGoBack() throws Exception
    {
        // A phone the game has been played on: the progress record (store 3) as saveProgress
        // writes it. Objectives 0 and 17 (contestObjectives bits 0, 17), 19 and 35 (careerObjectives bits 1,
        // 17), 38 (respectObjectives bit 2); a hop of 7' 3", a dance combo of 42, a freestyle combo of
        // 55, 9 showdown rounds, no dance duel.
        File phone = Emulator.newPhone();
        Emulator.start(phone, JAD);
        byte[] progress = {1, 29, 0, 2, 0, 1, 0, 2, 0, 2, 0, 0, 0, 4, 0, 0, 0, 0,
            1, 7, 3, 1, 42, 0, 0, 1, 55, 1, 9};
        RecordStore store = RecordStore.openRecordStore("3", true);
        if (store.getNumRecords() == 0)
        {
            store.addRecord(progress, 0, progress.length);
        }
        else
        {
            store.setRecord(1, progress, 0, progress.length);
        }
        store.closeRecordStore();

        Emulator emulator = Emulator.toMainMenu(phone, MenusTest.JAD, true);
        emulator.choose("Objectives");
        emulator.waitForState(21, 5000);
        boolean[] reached = (boolean[]) emulator.field("objectivesReached");
        assertEquals(39, reached.length);
        for (int i = 0; i < 39; i++)
        {
            boolean expected = i == 0 || i == 17 || i == 19 || i == 35 || i == 38;
            assertEquals("objective " + i, expected, reached[i]);
        }
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.RIGHT);
        assertEquals(1, ((Integer) emulator.field("objectiveRow")).intValue());
        assertEquals(1, ((Integer) emulator.field("objectiveCol")).intValue());
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(0, 20000);

        emulator.choose("Records");
        emulator.waitForState(20, 5000);
        assertEquals("Highest hop 7' 3\"  Best dance combo 42 combo  Longest dance duel No record yet  "
            + "Best freestyle combo 55 combo  Most showdown rounds 9 rounds", page());
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(0, 20000);
    }

    @Test
    public void exitAsksFirstAndFireEndsTheMidlet() throws Exception
    {
        final Emulator emulator = Emulator.toMainMenu(Emulator.newPhone(), MenusTest.JAD, true);
        final java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        emulator.choose("Exit");
        emulator.waitForState(11, 5000);
        assertEquals("Quit the game?", page());
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(0, 20000);
        assertFalse(destroyed.getBoolean(emulator.midlet));

        // The back key on the main menu asks the same; fire quits.
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForState(11, 5000);
        emulator.press(Emulator.FIRE);
        Emulator.waitFor("the MIDlet destroyed", 20000, new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return destroyed.getBoolean(emulator.midlet);
            }
        });
        assertTrue(GameScreen.shouldExit);
        assertNull("the emulator has dropped the MIDlet", MIDletBridge.getMIDletContext(emulator.midlet));
    }
}
