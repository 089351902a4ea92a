import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Options: the sound entry. SoundController loads the music with "".getClass()
 * .getResourceAsStream, which finds nothing in the test JVM (Java 17), so this checks what the
 * game decides: the music flag (soundMode 2), the track it asks
 * SoundController for (requestedSound; 10 is the menu music, /menu.mid) and soundEnabled, kept
 * by the engine in record store 0.
 */
public class OptionsSoundTest
{
    static byte[] soundRecord() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("0", false);
        try
        {
            return store.getRecord(1);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    @Test
    public void theSoundEntryTurnsTheMenuMusicOnAndOffAndSoundStaysEnabledAfterARestart() throws Exception
    {
        File phone = Emulator.newPhone();
        Emulator emulator = Emulator.toMainMenu(phone, MenusTest.JAD, false);
        GameScreen screen = emulator.screen;
        assertEquals("no music after no at the prompt", 0, screen.soundMode);
        assertFalse(screen.soundEnabled);
        assertEquals("no track asked for yet", 0, GameScreen.requestedSound);

        emulator.choose("Options");
        emulator.waitMenu(12, 20000);
        assertEquals("Sound: Off", MenusTest.labels(emulator)[0]);
        emulator.press(Emulator.FIRE);
        assertEquals("Sound: On", MenusTest.labels(emulator)[0]);
        assertEquals(2, screen.soundMode);
        assertEquals("the menu music", 10, GameScreen.requestedSound);
        assertTrue(screen.soundEnabled);
        assertArrayEquals("saved", new byte[] {1}, soundRecord());

        emulator.press(Emulator.FIRE);
        assertEquals("Sound: Off", MenusTest.labels(emulator)[0]);
        assertEquals(0, screen.soundMode);

        // After a restart the record is still there; the prompt asks for music again, and yes
        // turns it on without having to enable sound anew.
        Emulator again = Emulator.toMainMenu(phone, MenusTest.JAD, true);
        assertArrayEquals(new byte[] {1}, soundRecord());
        assertTrue(again.screen.soundEnabled);
        assertEquals(2, again.screen.soundMode);
        again.choose("Options");
        again.waitMenu(12, 20000);
        assertEquals("Sound: On", MenusTest.labels(again)[0]);
    }
}
