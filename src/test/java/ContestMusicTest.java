import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * The music of a contest. SoundController's stream is not found in the test JVM (see
 * OptionsSoundTest), so this checks what the game asks for: with music on (soundMode 2),
 * playStateMusic hands requestSound the track, which records it in requestedSound and
 * has SoundController play it; 0..3 are the race tracks /t0.mid../t3.mid (eventTrack, drawn when
 * the contest starts), 10 the menu music.
 */
public class ContestMusicTest
{
    static SoundController sound(Emulator emulator) throws Exception
    {
        return (SoundController) emulator.field("soundController");
    }

    @Test
    public void aRaceTrackPlaysWhileTheContestRunsAndTheMenuMusicAfterIt() throws Exception
    {
        final Emulator emulator = Emulator.toMainMenu(Emulator.newPhone(), MenusTest.JAD, true);
        final GameScreen screen = emulator.screen;
        assertEquals(2, screen.soundMode);
        assertEquals("the menu music", 10, GameScreen.requestedSound);
        MenusTest.buyFirstCar(emulator);
        emulator.choose("Downtown");
        emulator.waitMenu(16, 20000);
        emulator.choose("Hop");
        Emulator.waitFor("the hop page loaded", 20000, () -> screen.screenState == 7 && emulator.flag("eventLoaded"));
        assertEquals("the event's page keeps the menu music", 10, GameScreen.requestedSound);

        // The contest starts: one of the race tracks, asked for again at "Go!".
        emulator.press(Emulator.FIRE);
        emulator.waitForState(8, 5000);
        int track = screen.eventTrack;
        assertTrue("a race track: " + track, track >= 0 && track <= 3);
        assertEquals(track, GameScreen.requestedSound);
        assertTrue(screen.soundEnabled);
        assertTrue(sound(emulator).isPlaying());
        Emulator.waitFor("Go!", 20000, () -> emulator.flag("inRace"));
        assertEquals(track, GameScreen.requestedSound);
        assertEquals(2, screen.soundMode);

        // The first key starts the car and asks for its sound (6, in mode 1: with music on that
        // changes no track).
        emulator.press(Emulator.FIRE);
        assertEquals(6, GameScreen.requestedSound);

        // Pause: Sound off stops the music; Sound on asks for the race track again, which Resume
        // plays.
        PauseTest.pause(emulator);
        emulator.choose("Sound: On");
        assertEquals(0, screen.soundMode);
        assertEquals(6, GameScreen.requestedSound);
        emulator.press(Emulator.FIRE);
        assertEquals(2, screen.soundMode);
        assertEquals(track, GameScreen.requestedSound);
        emulator.chooseUpOrDown("Resume");
        emulator.waitForState(8, 5000);
        assertEquals(track, GameScreen.requestedSound);

        // Leaving the contest for the main menu brings the menu music back.
        PauseTest.pause(emulator);
        emulator.choose("Main menu");
        emulator.waitForState(12, 5000);
        emulator.press(Emulator.FIRE);
        emulator.waitMenu(0, 20000);
        assertEquals(10, GameScreen.requestedSound);
    }

    /**
     * The clip players a track is played by: close stops the clip, mute and unmute give back the
     * level whatever their order, and setLevel answers the level it set (steps of 20).
     */
    @Test
    public void aClosedPlayerStopsItsClipAndUnmuteRestoresTheLevel() throws Exception
    {
        byte[] midi = {'M', 'T', 'h', 'd'};
        Player[] players = {new AudioPlayer(midi, "audio/midi"), new AudioClipPlayer(midi, "audio/midi")};
        for (Player player : players)
        {
            final com.samsung.util.AudioClip[] clip = new com.samsung.util.AudioClip[1];
            player.addPlayerListener(new PlayerListener()
            {
                public void playerUpdate(Player p, String event, Object data)
                {
                    clip[0] = (com.samsung.util.AudioClip) data;
                }
            });
            player.start();
            assertTrue(clip[0].isPlaying());
            player.close();
            assertFalse("closed, the clip is stopped", clip[0].isPlaying());

            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            assertEquals(60, volume.setLevel(75));
            volume.setMute(false);
            assertEquals("unmute with no mute keeps the level", 60, volume.getLevel());
            volume.setMute(true);
            volume.setMute(true);
            assertTrue(volume.isMuted());
            volume.setMute(false);
            assertEquals("muted twice, unmuted once", 60, volume.getLevel());
        }
    }
}
