import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Options: the language entry opens the language screen; the choice holds after a restart. */
public class OptionsLanguageTest
{
    @Test
    public void theLanguageChosenInOptionsIsShownFromThenOnAndAfterARestart() throws Exception
    {
        File phone = Emulator.newPhone();
        Emulator emulator = MenusTest.toMainMenu(phone, true);
        MenusTest.choose(emulator, "Options");
        MenusTest.waitMenu(emulator, 12);
        MenusTest.choose(emulator, "Language");
        emulator.waitForState(99, 5000);
        emulator.press('8');
        emulator.press(Emulator.FIRE);
        MenusTest.waitMenu(emulator, 0);
        assertEquals("Jugar", MenusTest.labels(emulator)[0]);
        assertEquals("MEN\u00da PRINCIPAL", MenusTest.labels(emulator)[6]);

        // A new start goes straight to the sound prompt, in Spanish.
        final Emulator again = Emulator.start(phone, MenusTest.JAD);
        MenusTest.waitFor("sound prompt", new MenusTest.Condition()
        {
            public boolean holds()
            {
                assertTrue("no language screen", again.screen.screenState != 99);
                return again.screen.screenState == 3 && again.screen.action == 44;
            }
        });
        MenusTest.waitMenu(again, 44);
        assertEquals("S\u00ed", MenusTest.labels(again)[0]);
    }
}
