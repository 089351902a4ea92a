/*
 * Drives the game through the emulator from the main menu into Options, then the language screen
 * (state 99), moves down one row and confirms. It checks that the main menu labels are now
 * Spanish. It then starts the game again on the same phone file to check that the saved choice
 * skips the language screen and that the sound prompt is also in Spanish.
 */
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
        Emulator emulator = Emulator.toMainMenu(phone, MenusTest.JAD, true);
        emulator.choose("Options");
        emulator.waitMenu(12, 20000);
        emulator.choose("Language");
        emulator.waitForState(99, 5000);
        // '8' moves the cursor down one row, and the labels checked next show that row is Spanish.
        emulator.press('8');
        emulator.press(Emulator.FIRE);
        emulator.waitMenu(0, 20000);
        assertEquals("Jugar", MenusTest.labels(emulator)[0]);
        assertEquals("MEN\u00da PRINCIPAL", MenusTest.labels(emulator)[6]);

        // A new start goes straight to the sound prompt, in Spanish.
        final Emulator again = Emulator.start(phone, MenusTest.JAD);
        Emulator.waitFor("sound prompt", 20000, new Emulator.Condition()
        {
            public boolean holds()
            {
                // Asserting inside the condition fails the test at once if the language screen
                // shows, instead of waiting for the timeout.
                assertTrue("no language screen", again.screen.screenState != 99);
                return again.screen.screenState == 3 && again.screen.action == 44;
            }
        });
        again.waitMenu(44, 20000);
        assertEquals("S\u00ed", MenusTest.labels(again)[0]);
    }
}
