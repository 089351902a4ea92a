import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The venues (menu 63) and a venue's events (menu 16) with the Mode entry (kind 15) that
 * switches between solo and versus. rowOffsets gives each venue the rank that opens it and the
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

    /** MenusTest.choose, from below the entry as well. */
    static void choose(Emulator emulator, String label) throws Exception
    {
        while (MenusTest.cursor(emulator) > Arrays.asList(MenusTest.labels(emulator)).indexOf(label))
        {
            emulator.press(Emulator.UP);
        }
        MenusTest.choose(emulator, label);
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
        MenusTest.choose(emulator, "Downtown");
        MenusTest.waitMenu(emulator, 16);
        assertArrayEquals(SOLO, MenusTest.labels(emulator));
        assertEquals(0, HopContestTest.number(emulator, "direction"));
        for (String event : new String[] {"Hop", "Dance", "Freestyle", "Practice"})
        {
            assertFalse(event, locked(emulator, event));
        }
        MenusTest.choose(emulator, "Mode");
        MenusTest.waitMenu(emulator, 16);
        assertArrayEquals(VERSUS, MenusTest.labels(emulator));
        assertEquals(1, HopContestTest.number(emulator, "direction"));
        assertEquals("the cursor stays on Mode", 0, MenusTest.cursor(emulator));
        for (String event : new String[] {"Hop", "Dance", "Showdown"})
        {
            assertTrue(event, locked(emulator, event));
        }
        assertFalse(locked(emulator, "Practice"));
        MenusTest.choose(emulator, "Hop");
        assertLockedPage(emulator, "Reach the rank of Weekend rider to play this mode. Your rank: Rookie");
        assertEquals(16, screen.action);
        assertEquals(1, MenusTest.cursor(emulator));

        // Back on the venues, the rank code twice: Hopper. Versus at Downtown is open now, and
        // The Boulevard too, whose versus events want Street hopper.
        emulator.press(Emulator.SOFT_LEFT);
        MenusTest.waitMenu(emulator, 63);
        AppPropertiesTest.typeCode(emulator, "1337");
        AppPropertiesTest.typeCode(emulator, "1337");
        assertEquals("Rank Up: Hopper", screen.cheatText);
        MenusTest.choose(emulator, "Downtown");
        MenusTest.waitMenu(emulator, 16);
        assertArrayEquals("the mode is kept", VERSUS, MenusTest.labels(emulator));
        assertFalse(locked(emulator, "Hop"));
        assertFalse(locked(emulator, "Showdown"));
        emulator.press(Emulator.SOFT_LEFT);
        MenusTest.waitMenu(emulator, 63);
        assertFalse(locked(emulator, "The Boulevard"));
        assertTrue(locked(emulator, "Beach Front"));
        MenusTest.choose(emulator, "Beach Front");
        assertLockedPage(emulator, "Reach the rank of Local star to open this venue. Your rank: Hopper");
        choose(emulator, "The Boulevard");
        MenusTest.waitMenu(emulator, 16);
        assertEquals("venue column", 1, HopContestTest.number(emulator, "cursorCol"));
        assertTrue(locked(emulator, "Hop"));
        MenusTest.choose(emulator, "Hop");
        assertLockedPage(emulator, "Reach the rank of Street hopper to play this mode. Your rank: Hopper");

        // Mode back to solo: The Boulevard's solo events are open.
        choose(emulator, "Mode");
        MenusTest.waitMenu(emulator, 16);
        assertArrayEquals(SOLO, MenusTest.labels(emulator));
        assertFalse(locked(emulator, "Hop"));
        MenusTest.choose(emulator, "Hop");
        emulator.waitForState(7, 5000);
        assertTrue("a solo hop", HopContestTest.flag(emulator, "crashed2") && !HopContestTest.flag(emulator, "compactLayout"));
    }
}
