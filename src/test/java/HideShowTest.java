import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The host hides the game during a contest (a call: another screen made current). hideNotify
 * sends event 1, which opens the pause menu and suspends the frame loop; showNotify sends event
 * 5, which asks for the music again where it is on (soundMode 2). Outside a contest, hiding
 * opens nothing.
 */
public class HideShowTest
{
    static boolean suspended(Emulator emulator) throws Exception
    {
        java.lang.reflect.Field f = BaseCanvas.class.getDeclaredField("suspended");
        f.setAccessible(true);
        return f.getBoolean(emulator.screen);
    }

    static void hide(Emulator emulator) throws Exception
    {
        Display.getDisplay(emulator.midlet).setCurrent(new Form("call"));
        Emulator.waitFor("hidden", 20000, () -> suspended(emulator));
    }

    static void show(Emulator emulator) throws Exception
    {
        Display.getDisplay(emulator.midlet).setCurrent(emulator.screen);
        Emulator.waitFor("shown", 20000, () -> !suspended(emulator));
    }

    @Test
    public void hidingTheGameInAContestPausesItAndShowingItAsksForTheMusicAgain() throws Exception
    {
        final Emulator emulator = HopContestTest.toFirstHop();
        final GameScreen screen = emulator.screen;
        final int[] car = (int[]) emulator.field("carValues");
        assertEquals("the hop sound was the last thing asked for", 6, GameScreen.requestedSound);

        // A call: the pause menu, and the contest stands still.
        hide(emulator);
        assertEquals(15, screen.screenState);
        assertArrayEquals(PauseTest.PAUSE, MenusTest.labels(emulator));
        int height = car[2];
        Thread.sleep(300);
        assertEquals(height, car[2]);

        // Back from the call: the race track is asked for again; Resume plays it and the contest
        // goes on.
        show(emulator);
        assertEquals(15, screen.screenState);
        assertEquals(screen.eventTrack, GameScreen.requestedSound);
        emulator.press(Emulator.FIRE);
        emulator.waitForState(8, 5000);
        assertEquals(screen.eventTrack, GameScreen.requestedSound);
        Emulator.waitFor("the car moving again", 20000, () -> car[2] != height);

        // With the music off, showing the game asks for nothing.
        Emulator.waitFor("a landing asks for its sound", 20000, () -> GameScreen.requestedSound == 5);
        PauseTest.pause(emulator);
        emulator.choose("Sound: On");
        assertEquals(0, screen.soundMode);
        hide(emulator);
        show(emulator);
        assertEquals(5, GameScreen.requestedSound);

        // Outside a contest, hiding the game opens nothing.
        emulator.choose("Main menu");
        emulator.waitForState(12, 5000);
        emulator.press(Emulator.FIRE);
        emulator.waitMenu(0, 20000);
        hide(emulator);
        show(emulator);
        assertEquals(3, screen.screenState);
        assertEquals(0, screen.action);
    }
}
