import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest
{
    @Test
    public void gameScreenBecomesCurrentAndRunsFrames() throws Exception
    {
        Emulator emulator = Emulator.start();
        long end = System.currentTimeMillis() + 5000;
        while (emulator.screen.frameTime == 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        // frameTime is set by the frame loop only, before each update and render.
        assertTrue("frame loop ran", emulator.screen.frameTime > 0);
    }

    /** The phone ends the game on its own (no exit asked for): the MIDlet is destroyed. */
    @Test
    public void thePhoneEndsTheGame() throws Exception
    {
        Emulator emulator = Emulator.start();
        org.microemu.MIDletBridge.getMIDletAccess(emulator.midlet).destroyApp(true);
        assertFalse(GameScreen.shouldExit);
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(emulator.midlet));
    }
}
