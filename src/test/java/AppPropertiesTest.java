/*
 * Checks that the game obeys app properties in its descriptor. LRCheats turns on digit cheat
 * codes, and their effects are saved with the game. HeightPressDifficulty scales the press levels,
 * and HeightGain and ArrowSpeed reach the screen. Without MultiLang the first start has no
 * language screen. Each test starts MicroEmulator through Emulator on a phone folder, presses keys
 * and reads GameScreen fields. A later start on the same folder reads what earlier starts saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class AppPropertiesTest
{
    /** From a first start to the main menu: language screen, sound prompt (no sound). */
    static void toMainMenu(Emulator emulator) throws Exception
    {
        // State 99 is the language screen and action 44 the sound prompt; every wait throws
        // AssertionError on timeout, so a missed screen fails the test instead of hanging it.
        emulator.waitForState(99, 20000);
        emulator.press(Emulator.FIRE);
        emulator.waitForAction(44, 5000);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.waitForAction(0, 10000);
        emulator.waitForState(3, 10000);
    }

    @Test
    public void cheatCodesWorkOnlyWhenLRCheatsIsTrue() throws Exception
    {
        File phone = Emulator.newPhone();
        // A temporary copy of the shipped descriptor with any LRCheats line replaced by LRCheats:
        // true.
        String cheats = Emulator.jad("LRCheats", "true");
        Emulator emulator = Emulator.start(phone, cheats);
        toMainMenu(emulator);
        GameScreen screen = emulator.screen;

        int money = ((Integer) emulator.field("money")).intValue();
        emulator.typeCode("1799");
        assertEquals(money + 25000, ((Integer) emulator.field("money")).intValue());
        assertEquals("$25000 added to total", screen.cheatText);
        assertTrue("CHEAT ENABLED shows while the message lasts", screen.cheatMessageTime > 0);

        int credits = ((Integer) emulator.field("rankPoints")).intValue();
        emulator.typeCode("1337");
        assertTrue("rank up", ((Integer) emulator.field("rankPoints")).intValue() > credits);
        assertTrue(screen.cheatText.startsWith("Rank Up: "));

        emulator.typeCode("1997");
        assertTrue("great presses on", screen.greatPresses);
        // 1997 toggles greatPresses, so a second entry turns it back off.
        emulator.typeCode("1997");
        assertFalse("great presses off", screen.greatPresses);

        emulator.typeCode("1379");
        for (int i = 0; i < screen.eventProgress.length; i++)
        {
            assertEquals("objective " + i, 6, screen.eventProgress[i]);
        }
        assertEquals("All Objectives Complete", screen.cheatText);

        // 1-3-3 is no code yet; the next 1 starts entry over, and 1-7-9-9 counts.
        emulator.typeCode("1331799");
        // Two completed 1799 entries, each adding 25000.
        assertEquals(money + 50000, ((Integer) emulator.field("money")).intValue());

        // Money, rank and objectives were saved with the game.
        Emulator again = Emulator.start(phone, cheats);
        again.waitForState(3, 20000);
        assertEquals(money + 50000, ((Integer) again.field("money")).intValue());
        assertEquals(6, again.screen.eventProgress[0]);

        // Without LRCheats the same keys change nothing.
        Emulator plain = Emulator.start(phone, "src/main/jad/Lowrider.jad");
        plain.waitForState(3, 20000);
        int before = ((Integer) plain.field("money")).intValue();
        plain.typeCode("1799");
        assertEquals(before, ((Integer) plain.field("money")).intValue());
        assertEquals(null, plain.screen.cheatText);
    }

    @Test
    public void difficultyScalesThePressLevelsAndTheOtherPropertiesAreRead() throws Exception
    {
        String file = Emulator.jad("HeightPressDifficulty", "2");
        // Opened in append mode, so both lines land after the HeightPressDifficulty line written
        // by jad.
        java.io.FileWriter more = new java.io.FileWriter(file, true);
        more.write("HeightGain: 3\nArrowSpeed: 5\n");
        more.close();
        Emulator emulator = Emulator.start(Emulator.newPhone(), Emulator.jad("HeightGain", null));
        GameScreen screen = emulator.screen;
        Emulator hard = Emulator.start(Emulator.newPhone(), file);
        // No state is awaited here; the half second is the only time allowed for hard to read its
        // properties.
        Thread.sleep(500);
        // (8 - 2) / 8 of each level: 768 -> 576 and so on.
        assertEquals(576, hard.screen.levelTopLimit);
        assertEquals(432, hard.screen.levelHighLimit);
        assertEquals(288, hard.screen.levelMidLimit);
        assertEquals(144, hard.screen.levelLowLimit);
        assertEquals(3, hard.screen.heightGain);
        assertEquals(5, hard.screen.arrowSpeed);
        assertEquals("no HeightGain reads as 0", 0, screen.heightGain);
        assertEquals(768, screen.levelTopLimit);
    }

    @Test
    public void withoutMultiLangTheFirstStartHasNoLanguageScreen() throws Exception
    {
        Emulator emulator = Emulator.start(Emulator.newPhone(), Emulator.jad("MultiLang", null));
        long end = System.currentTimeMillis() + 20000;
        while (emulator.screen.screenState != 3 && System.currentTimeMillis() < end)
        {
            // Checked on every poll, so even a brief pass through state 99 fails.
            assertTrue("no language screen", emulator.screen.screenState != 99);
            Thread.sleep(10);
        }
        // Also runs if the 20 s loop timed out without reaching state 3.
        assertEquals("the sound prompt comes first", 44, emulator.screen.action);
    }
}
