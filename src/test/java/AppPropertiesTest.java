import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class AppPropertiesTest
{
    /** The shipped descriptor with some properties replaced (value null drops the line). */
    static String jad(String key, String value) throws Exception
    {
        StringBuffer out = new StringBuffer();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader("src/main/jad/Lowrider.jad"));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            if (!line.startsWith(key + ":"))
            {
                out.append(line).append('\n');
            }
        }
        in.close();
        if (value != null)
        {
            out.append(key).append(": ").append(value).append('\n');
        }
        File file = File.createTempFile("lowrider", ".jad");
        FileWriter writer = new FileWriter(file);
        writer.write(out.toString());
        writer.close();
        return file.getPath();
    }

    /** From a first start to the main menu: language screen, sound prompt (no sound). */
    static void toMainMenu(Emulator emulator) throws Exception
    {
        emulator.waitForState(99, 20000);
        emulator.press(Emulator.FIRE);
        emulator.waitForAction(44, 5000);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.waitForAction(0, 10000);
        emulator.waitForState(3, 10000);
    }

    static void typeCode(Emulator emulator, String digits) throws Exception
    {
        for (int i = 0; i < digits.length(); i++)
        {
            emulator.press(digits.charAt(i));
        }
    }

    @Test
    public void cheatCodesWorkOnlyWhenLRCheatsIsTrue() throws Exception
    {
        File phone = Emulator.newPhone();
        String cheats = jad("LRCheats", "true");
        Emulator emulator = Emulator.start(phone, cheats);
        toMainMenu(emulator);
        GameScreen screen = emulator.screen;

        int money = ((Integer) emulator.field("totalScore")).intValue();
        typeCode(emulator, "1799");
        assertEquals(money + 25000, ((Integer) emulator.field("totalScore")).intValue());
        assertEquals("$25000 added to total", screen.cheatText);
        assertTrue("CHEAT ENABLED shows while the message lasts", screen.cheatLevel > 0);

        int credits = ((Integer) emulator.field("credits")).intValue();
        typeCode(emulator, "1337");
        assertTrue("rank up", ((Integer) emulator.field("credits")).intValue() > credits);
        assertTrue(screen.cheatText.startsWith("Rank Up: "));

        typeCode(emulator, "1997");
        assertTrue("great presses on", screen.complete);
        typeCode(emulator, "1997");
        assertFalse("great presses off", screen.complete);

        typeCode(emulator, "1379");
        for (int i = 0; i < screen.cardGrid.length; i++)
        {
            assertEquals("objective " + i, 6, screen.cardGrid[i]);
        }
        assertEquals("All Objectives Complete", screen.cheatText);

        // 1-3-3 is no code yet; the next 1 starts entry over, and 1-7-9-9 counts.
        typeCode(emulator, "1331799");
        assertEquals(money + 50000, ((Integer) emulator.field("totalScore")).intValue());

        // Money, rank and objectives were saved with the game.
        Emulator again = Emulator.start(phone, cheats);
        again.waitForState(3, 20000);
        assertEquals(money + 50000, ((Integer) again.field("totalScore")).intValue());
        assertEquals(6, again.screen.cardGrid[0]);

        // Without LRCheats the same keys change nothing.
        Emulator plain = Emulator.start(phone, "src/main/jad/Lowrider.jad");
        plain.waitForState(3, 20000);
        int before = ((Integer) plain.field("totalScore")).intValue();
        typeCode(plain, "1799");
        assertEquals(before, ((Integer) plain.field("totalScore")).intValue());
        assertEquals(null, plain.screen.cheatText);
    }

    @Test
    public void difficultyScalesThePressLevelsAndTheOtherPropertiesAreRead() throws Exception
    {
        String file = jad("HeightPressDifficulty", "2");
        java.io.FileWriter more = new java.io.FileWriter(file, true);
        more.write("HeightGain: 3\nArrowSpeed: 5\n");
        more.close();
        Emulator emulator = Emulator.start(Emulator.newPhone(), jad("HeightGain", null));
        GameScreen screen = emulator.screen;
        Emulator hard = Emulator.start(Emulator.newPhone(), file);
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
        Emulator emulator = Emulator.start(Emulator.newPhone(), jad("MultiLang", null));
        long end = System.currentTimeMillis() + 20000;
        while (emulator.screen.screenState != 3 && System.currentTimeMillis() < end)
        {
            assertTrue("no language screen", emulator.screen.screenState != 99);
            Thread.sleep(10);
        }
        assertEquals("the sound prompt comes first", 44, emulator.screen.action);
    }
}
