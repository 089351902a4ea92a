import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void firstStartGoesThroughLanguageAndSoundPromptToTheMainMenu() throws Exception
    {
        java.io.File phone = Emulator.newPhone();
        Emulator emulator = Emulator.start(phone, "src/main/jad/Lowrider.jad");
        GameScreen screen = emulator.screen;
        // MultiLang is ON and nothing is saved yet: the language screen comes first.
        emulator.waitForState(99, 20000);
        emulator.press(Emulator.FIRE);
        emulator.waitForState(3, 5000);
        assertEquals("sound prompt", 44, screen.action);
        emulator.press(Emulator.FIRE);
        emulator.waitForAction(0, 10000);
        emulator.waitForState(3, 10000);
        String[] labels = (String[]) emulator.field("labels");
        for (int i = 0; i < labels.length; i++)
        {
            assertTrue("label " + i, labels[i] != null && labels[i].length() > 0);
        }

        // The language is saved now, so a second start goes straight to the sound prompt.
        Emulator again = Emulator.start(phone, "src/main/jad/Lowrider.jad");
        long end = System.currentTimeMillis() + 20000;
        while (again.screen.screenState != 3 && System.currentTimeMillis() < end)
        {
            assertTrue("no language screen on a second start", again.screen.screenState != 99);
            Thread.sleep(10);
        }
        assertEquals(44, again.screen.action);
    }
}
