import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The venues (menu 63) and a venue's events (menu 16) with the Mode entry (kind 15) that
 * switches between solo and versus. venueRanks gives each venue the rank that opens it and the
 * rank its versus events need: Downtown 0 and 1, The Boulevard 2 and 3, Beach Front 4 and 5.
 */
public class EventMenuTest
{
    static final String[] SOLO = {"Mode", "Hop", "Dance", "Freestyle", "Practice", "EVENTS"};
    static final String[] VERSUS = {"Mode", "Hop", "Dance", "Showdown", "Practice", "EVENTS"};

    static boolean locked(Emulator emulator, String label) throws Exception
    {
        int row = Arrays.asList(MenusTest.labels(emulator)).indexOf(label);
        return (((int[]) emulator.field("cardFlags"))[row] & 0x40000000) != 0;
    }

    static void assertLockedPage(Emulator emulator, String page) throws Exception
    {
        emulator.waitForState(34, 5000);
        assertEquals(page, MenusTest.page());
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForState(3, 5000);
    }

    @Test
    public void venuesAndVersusEventsOpenWithTheRankAndModeSwitchesSoloAndVersus() throws Exception
    {
        Emulator emulator = HopContestTest.withCheats(false);
        GameScreen screen = emulator.screen;
        MenusTest.buyFirstCar(emulator);
        assertArrayEquals(new String[] {"Downtown", "The Boulevard", "Beach Front", "VENUES"}, MenusTest.labels(emulator));
        assertFalse(locked(emulator, "Downtown"));
        assertTrue(locked(emulator, "The Boulevard"));
        assertTrue(locked(emulator, "Beach Front"));

        // A Rookie at Downtown: the solo events are open; Mode switches to versus, whose events
        // (but Practice) want the rank Weekend rider.
        emulator.choose("Downtown");
        emulator.waitMenu(16, 20000);
        assertArrayEquals(SOLO, MenusTest.labels(emulator));
        assertEquals(0, emulator.number("playMode"));
        for (String event : new String[] {"Hop", "Dance", "Freestyle", "Practice"})
        {
            assertFalse(event, locked(emulator, event));
        }
        emulator.choose("Mode");
        emulator.waitMenu(16, 20000);
        assertArrayEquals(VERSUS, MenusTest.labels(emulator));
        assertEquals(1, emulator.number("playMode"));
        assertEquals("the cursor stays on Mode", 0, MenusTest.cursor(emulator));
        for (String event : new String[] {"Hop", "Dance", "Showdown"})
        {
            assertTrue(event, locked(emulator, event));
        }
        assertFalse(locked(emulator, "Practice"));
        emulator.choose("Hop");
        assertLockedPage(emulator, "Reach the rank of Weekend rider to play this mode. Your rank: Rookie");
        assertEquals(16, screen.action);
        assertEquals(1, MenusTest.cursor(emulator));

        // Back on the venues, the rank code twice: Hopper. Versus at Downtown is open now, and
        // The Boulevard too, whose versus events want Street hopper.
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(63, 20000);
        emulator.typeCode("1337");
        emulator.typeCode("1337");
        assertEquals("Rank Up: Hopper", screen.cheatText);
        emulator.choose("Downtown");
        emulator.waitMenu(16, 20000);
        assertArrayEquals("the mode is kept", VERSUS, MenusTest.labels(emulator));
        assertFalse(locked(emulator, "Hop"));
        assertFalse(locked(emulator, "Showdown"));
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitMenu(63, 20000);
        assertFalse(locked(emulator, "The Boulevard"));
        assertTrue(locked(emulator, "Beach Front"));
        emulator.choose("Beach Front");
        assertLockedPage(emulator, "Reach the rank of Local star to open this venue. Your rank: Hopper");
        emulator.chooseUpOrDown("The Boulevard");
        emulator.waitMenu(16, 20000);
        assertEquals("venue column", 1, emulator.number("cursorCol"));
        assertTrue(locked(emulator, "Hop"));
        emulator.choose("Hop");
        assertLockedPage(emulator, "Reach the rank of Street hopper to play this mode. Your rank: Hopper");

        // Mode back to solo: The Boulevard's solo events are open.
        emulator.chooseUpOrDown("Mode");
        emulator.waitMenu(16, 20000);
        assertArrayEquals(SOLO, MenusTest.labels(emulator));
        assertFalse(locked(emulator, "Hop"));
        emulator.choose("Hop");
        emulator.waitForState(7, 5000);
        assertTrue("a solo hop", emulator.flag("hopEvent") && !emulator.flag("versus"));
    }

    /**
     * An event's page reads the row of the venue's progress in it: Downtown's showdown won twice
     * reads its third row (5 misses, patterns up to 5 steps, starting at 5).
     */
    @Test
    public void theShowdownPageReadsTheRowOfTheVenuesProgress() throws Exception
    {
        Emulator emulator = HopContestTest.withCheats(false);
        MenusTest.buyFirstCar(emulator);
        emulator.typeCode("1337");
        emulator.choose("Downtown");
        emulator.waitMenu(16, 20000);
        emulator.choose("Mode");
        emulator.waitMenu(16, 20000);
        byte[] progress = (byte[]) emulator.field("eventProgress");
        progress[(emulator.number("cursorRow") * 3 + emulator.number("cursorCol")) * 6 + 5] = 2;
        emulator.choose("Showdown");
        emulator.waitForState(7, 5000);
        assertEquals("5 misses", GameScreen.menuLabels[1]);
        assertEquals(5, emulator.number("eventGoal"));
        assertEquals(5, emulator.number("beatLevel"));
    }
}
