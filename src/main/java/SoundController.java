/*
 * Plays one looping music track at a time through a single Player, and ties sound on/off to the
 * owner canvas's soundEnabled flag. playTrack tears down any existing player, then loads a
 * resource chosen by track number, builds a player through PlayerFactory and calls realize,
 * prefetch and start. A failure in one step is printed, and the following steps still run. Once
 * finish sets the finished flag, isPlaying reports false whatever the setting says.
 */
import java.io.InputStream;

import javax.microedition.media.Player;

public final class SoundController implements Runnable
{
    private BaseCanvas owner;
    /**
     * Volatile, so isPlaying, which is not synchronized, sees the write made inside the
     * synchronized finish.
     */
    private volatile boolean finished;
    public Player player;

    public SoundController(BaseCanvas parent)
    {
        this.player = null;
        this.owner = parent;
    }

    public final synchronized void finish()
    {
        if (!this.finished)
        {
            this.finished = true;
        }
    }

    public final boolean isPlaying()
    {
        // Each query first calls owner.syncSettings(false) before soundEnabled is read.
        this.owner.syncSettings(false);
        return !this.finished && this.owner.soundEnabled;
    }

    public final void setPlaying(boolean play)
    {
        // Acts only when the requested state differs from the current one; turning sound on does
        // not start a track, so playTrack must still be called.
        if (this.isPlaying() != play)
        {
            this.stopSound();
            this.owner.soundEnabled = play;
            this.owner.syncSettings(true);
        }
    }

    public final synchronized void run()
    {
    }

    public final void playTrack(int track)
    {
        // Stop, deallocate and close each have their own try block, so a failure in one does not
        // skip the others.
        if (this.player != null)
        {
            try
            {
                this.player.stop();
            }
            catch (Exception ex)
            {
                System.out.println("" + ex);
            }
            try
            {
                this.player.deallocate();
            }
            catch (Exception ex)
            {
                System.out.println("" + ex);
            }
            try
            {
                this.player.close();
            }
            catch (Exception ex)
            {
                System.out.println("" + ex);
            }
            this.player = null;
        }
        try
        {
            InputStream is = null;
            // Tracks 0..3 have their own file, anything else plays the menu music
            String trackPath = "/menu.mid";
            // For example, track 2 loads /t2.mid, while track 5 or -1 loads /menu.mid.
            if (track >= 0 && track <= 3)
            {
                trackPath = "/t" + track + ".mid";
            }
            // A missing resource leaves is null, so createPlayer throws IllegalArgumentException,
            // the outer catch prints it, and player stays null.
            try
            {
                is = "".getClass().getResourceAsStream(trackPath);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            System.out.println("is:" + is);
            // This content type matches none of the types AudioPlayer maps, so its media type
            // stays 0.
            this.player = PlayerFactory.createPlayer(is, "audio/x-smaf");
            System.out.println("player:" + this.player);
            try
            {
                // -1 requests endless looping, which AudioPlayer sends to the clip as 254.
                this.player.setLoopCount(-1);
            }
            catch (Exception ex)
            {
                System.out.println("" + ex);
            }
            try
            {
                this.player.realize();
            }
            catch (Exception ex)
            {
                System.out.println("" + ex);
            }
            try
            {
                this.player.prefetch();
            }
            catch (Exception ex)
            {
                System.out.println("" + ex);
            }
            // The bytes are already copied into a buffer by PlayerFactory; if close throws, the
            // outer catch skips start and the created player is left unstarted.
            is.close();
            try
            {
                this.player.start();
            }
            catch (Exception ex)
            {
                System.out.println("" + ex);
            }
            System.gc();
        }
        catch (Exception ex)
        {
            System.out.println("player creation failes");
            System.out.println("" + ex);
        }
    }

    public final synchronized void stopSound()
    {
        System.out.println("stop sound");
        if (this.player != null)
        {
            try
            {
                this.player.stop();
            }
            catch (Exception ex)
            {
                System.out.println("" + ex);
            }
            try
            {
                this.player.deallocate();
            }
            catch (Exception ex)
            {
                System.out.println("" + ex);
            }
            try
            {
                this.player.close();
            }
            catch (Exception ex)
            {
                System.out.println("" + ex);
            }
            // Clearing the field keeps the next playTrack or stopSound from tearing the same
            // player down twice.
            this.player = null;
        }
    }

}
