import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu of a contest: the back soft key in state 8 opens menu 37 (state 15). Resume
 * goes on where the contest was, Sound turns the music off and on, Restart asks (state 22) and
 * starts the event anew, Quit event (13) and Main menu (12) ask and leave, Exit (19) asks.
 */
public class PauseTest
{
    static final String[] PAUSE = {"Resume", "Sound: On", "Restart", "Quit event", "Main menu", "Exit", ""};

    static void pause(Emulator emulator) throws Exception
    {
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForState(15, 5000);
        assertArrayEquals(PAUSE, MenusTest.labels(emulator));
        assertEquals(0, MenusTest.cursor(emulator));
    }

    @Test
    public void thePauseMenuResumesRestartsQuitsAndTurnsTheSoundOffAndOn() throws Exception
    {
        final Emulator emulator = HopContestTest.toFirstHop();
        final GameScreen screen = emulator.screen;
        final int[] car = (int[]) emulator.field("carValues");

        // Paused, the contest stands still; resume goes on from there.
        pause(emulator);
        int height = car[2];
        Thread.sleep(300);
        assertEquals(height, car[2]);
        emulator.press(Emulator.FIRE);
        emulator.waitForState(8, 5000);
        Emulator.waitFor("the car moving again", 20000, () -> car[2] != height);
        assertTrue(emulator.flag("inRace"));

        // Sound off and on again.
        pause(emulator);
        emulator.choose("Sound: On");
        assertEquals("Sound: Off", MenusTest.labels(emulator)[1]);
        assertEquals(0, screen.soundMode);
        emulator.press(Emulator.FIRE);
        assertEquals("Sound: On", MenusTest.labels(emulator)[1]);
        assertEquals(2, screen.soundMode);
        assertEquals(15, screen.screenState);

        // Restart asks first; back returns to the menu, fire starts the hop over.
        emulator.choose("Restart");
        emulator.waitForState(22, 5000);
        assertEquals("Restart this event?", MenusTest.page());
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForState(15, 5000);
        emulator.press(Emulator.FIRE);
        emulator.waitForState(22, 5000);
        emulator.press(Emulator.FIRE);
        emulator.waitForState(8, 5000);
        assertFalse("the countdown again", emulator.flag("inRace"));
        assertArrayEquals(new int[] {6, 19, 0, 0, 300, 300, 1, 24, 0}, car);

        // Quit event asks, then goes back to the events of the venue.
        pause(emulator);
        emulator.choose("Quit event");
        emulator.waitForState(13, 5000);
        assertEquals("Quit this event?", MenusTest.page());
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForState(15, 5000);
        emulator.press(Emulator.FIRE);
        emulator.waitForState(13, 5000);
        emulator.press(Emulator.FIRE);
        emulator.waitMenu(16, 20000);

        // Main menu asks, then leaves the contest for the main menu.
        emulator.choose("Hop");
        Emulator.waitFor("the hop page loaded", 20000, () -> screen.screenState == 7 && emulator.flag("eventLoaded"));
        emulator.press(Emulator.FIRE);
        emulator.waitForState(8, 5000);
        pause(emulator);

        // Exit asks; back returns to the pause menu (fire ends the game, as in MenusTest).
        emulator.choose("Exit");
        emulator.waitForState(19, 5000);
        assertEquals("Quit the game?", MenusTest.page());
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForState(15, 5000);

        emulator.chooseUpOrDown("Main menu");
        emulator.waitForState(12, 5000);
        assertEquals("Quit to the main menu?", MenusTest.page());
        emulator.press(Emulator.FIRE);
        emulator.waitMenu(0, 20000);
    }
}
