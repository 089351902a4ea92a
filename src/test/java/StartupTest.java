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
}
