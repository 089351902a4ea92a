/*
 * Adapts a byte array to the MIDP Player interface by wrapping it in a device AudioClip, and
 * doubles as its own volume control and listener fan-out. The lifecycle calls realize, prefetch
 * and deallocate only set the state field, while start and stop drive the clip and notify
 * registered listeners through playerUpdate. A static field holds the player that was last
 * started, so starting any player first stops that one. Volume is kept as a step from 0 to 5
 * derived from the 0..100 level and is handed to the clip only inside start, so a level change
 * takes effect at the next start.
 */
import com.samsung.util.AudioClip;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.VolumeControl;

// Player implementation on top of the Samsung AudioClip API.
public final class AudioPlayer implements Player, PlayerListener, VolumeControl
{
    /**
     * One of the Player state constants; it starts at UNREALIZED and is changed only by the
     * lifecycle methods below.
     */
    private int state;
    private Vector listeners;
    private AudioClip clip;
    /**
     * Stored as given by setLoopCount and read only when start calls the clip.
     */
    private int loopCount;
    private int mediaType;
    private String contentType;
    /**
     * Clip volume step from 0 to 5; the default 3 corresponds to level 60.
     */
    private int volume;
    private int savedVolume;
    /**
     * Shared by all instances: the last player to start, cleared only when that player closes.
     */
    private static AudioPlayer current;

    private AudioPlayer(String type)
    {
        this.state = Player.UNREALIZED;
        this.listeners = new Vector();
        this.loopCount = 1;
        this.volume = 3;
        this.savedVolume = -1;
        this.contentType = type;
        // Any other content type leaves mediaType at 0.
        if ("audio/mmf".equals(type)) this.mediaType = 1;
        if ("audio/mp3".equals(type)) this.mediaType = 2;
        if ("audio/midi".equals(type)) this.mediaType = 3;
    }

    public AudioPlayer(byte[] data, String type)
    {
        this(type);
        // The whole array is handed to the clip; a null array throws NullPointerException at
        // data.length.
        this.clip = new AudioClip(this.mediaType, data, 0, data.length);
    }

    public final void addPlayerListener(PlayerListener listener)
    {
        this.listeners.addElement(listener);
    }

    public final void close()
    {
        // A closed player's clip stops and leaves the shared slot.
        this.clip.stop();
        if (current == this)
        {
            current = null;
        }
        this.state = Player.CLOSED;
        // Listeners see CLOSED after the state has already changed, with the clip as event data.
        playerUpdate(this, PlayerListener.CLOSED, this.clip);
    }

    public final void deallocate()
    {
        // Only moves the state back; the clip is kept and can still be started.
        this.state = Player.REALIZED;
    }

    public final String getContentType()
    {
        return this.contentType;
    }

    public final long getDuration()
    {
        // Duration and media time are never tracked.
        return Player.TIME_UNKNOWN;
    }

    public final long getMediaTime()
    {
        return Player.TIME_UNKNOWN;
    }

    public final int getState()
    {
        return this.state;
    }

    public final void prefetch() throws MediaException
    {
        this.state = Player.PREFETCHED;
    }

    public final void realize() throws MediaException
    {
        this.state = Player.REALIZED;
    }

    public final void removePlayerListener(PlayerListener listener)
    {
        this.listeners.removeElement(listener);
    }

    public final void setLoopCount(int count)
    {
        this.loopCount = count;
    }

    public final long setMediaTime(long time) throws MediaException
    {
        return Player.TIME_UNKNOWN;
    }

    public final void start() throws MediaException
    {
        // Only one clip plays at a time
        if (current != null)
        {
            // When this player is restarting, current is this player, so it stops its own clip and
            // sends STOPPED before STARTED.
            current.stop();
        }
        current = this;
        this.state = Player.STARTED;
        // Listeners hear STARTED before the clip is actually asked to play.
        playerUpdate(this, PlayerListener.STARTED, this.clip);
        // A loop count of -1 is passed to the clip as 254
        this.clip.play(this.loopCount == -1 ? 254 : this.loopCount, this.volume);
    }

    public final void stop() throws MediaException
    {
        this.clip.stop();
        // Stopping leaves current pointing at this player; only close clears it.
        this.state = Player.PREFETCHED;
        playerUpdate(this, PlayerListener.STOPPED, this.clip);
    }

    public final Control[] getControls()
    {
        // The player itself is the only control, serving as the VolumeControl.
        return new Control[] { this };
    }

    public final Control getControl(String name)
    {
        // Only the exact short name matches, so the fully qualified interface name returns null; a
        // null name throws NullPointerException.
        if (name.equals("VolumeControl"))
        {
            return this;
        }
        return null;
    }

    /**
     * Forwards this player's own events to every registered listener in the order they were added;
     * an exception from one listener ends the loop and the remaining listeners are skipped.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        try
        {
            for (int i = 0; i < this.listeners.size(); ++i)
            {
                ((PlayerListener)this.listeners.elementAt(i)).playerUpdate(player, event, eventData);
            }
        }
        catch (Exception ignored) {}
    }

    public final void setTimeBase(TimeBase base) throws MediaException
    {
        throw new MediaException("setTimeBase not supported");
    }

    public final TimeBase getTimeBase()
    {
        // Thrown as an Error because this method declares no checked exception.
        throw new Error("getTimeBase not supported");
    }

    public final void setMute(boolean mute)
    {
        // Muting keeps the step value so unmuting restores it; savedVolume is -1 while unmuted.
        if (mute && this.savedVolume < 0)
        {
            this.savedVolume = this.volume;
            this.volume = 0;
        }
        else if (!mute && this.savedVolume >= 0)
        {
            this.volume = this.savedVolume;
            this.savedVolume = -1;
        }
    }

    public final boolean isMuted()
    {
        // Any step of 0 counts as muted, so setLevel(15), which stores step 0, also makes this
        // return true without setMute.
        if (this.volume == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * While muted, the new step replaces the zero, but savedVolume is kept, so a later
     * setMute(false) restores the step saved at mute time.
     */
    public final int setLevel(int level)
    {
        if (level < 0)
        {
            level = 0;
        }
        else if (level > 100)
        {
            level = 100;
        }
        // The clip volume is kept in steps of 20 level units
        this.volume = level / 20;
        // Returns the level actually set: setLevel(75) stores step 3 and returns 60.
        return this.volume * 20;
    }

    public final int getLevel()
    {
        // Always a multiple of 20, from 0 to 100.
        return this.volume * 20;
    }

}
