/*
 * Wraps a vendor AudioClip so it can be driven through the MMAPI Player interface, and also serves
 * as its own listener hub and volume control. The constructor maps the content type to a numeric
 * clip type and builds the clip from the whole byte array. Lifecycle methods only record the
 * Player state, while start, stop and close call into the clip and notify registered listeners. A
 * static reference to the last started player lets start halt that player first.
 */
import com.samsung.util.AudioClip;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.VolumeControl;

public class AudioClipPlayer implements Player, PlayerListener, VolumeControl
{

  private AudioClip clip;
  private String contentType;
  private int state = UNREALIZED;
  private Vector listeners = new Vector();
  private int loopCount = 1;
  private int type;
  // Volume passed to AudioClip.play(). setLevel() accepts 0..100
  // and divides the value by 20 to get this one.
  private int volume = 3;
  private int savedVolume = -1;

  // to stop all audio clips before starting the current one
  private static AudioClipPlayer current = null;
  
	
  /**
   * Content types other than the three matched leave type at 0, and that value is passed unchanged
   * to the AudioClip constructor.
   */
  private AudioClipPlayer(String aContentType) {
	this.contentType = aContentType;
	
	if ("audio/mmf".equals(contentType))
		type = 1;
	
	if ("audio/mp3".equals(contentType))
		type = 2;
	
	if ("audio/midi".equals(contentType))
		type = 3;
  }


  public AudioClipPlayer(byte data[], String aContentType) {
	 this(aContentType);
	 clip = new AudioClip(type, data, 0, data.length);
  }

  public void addPlayerListener(PlayerListener playerListener) {
	listeners.addElement(playerListener);
  }

  public void close() {
	clip.stop();
	if (current == this)
		current = null;
	state = Player.CLOSED;
	playerUpdate(this, PlayerListener.CLOSED, clip);
    }

  public void deallocate() {
	state = REALIZED;
    }

  public String getContentType() {
	return contentType;
    }

  public long getDuration() {
	return Player.TIME_UNKNOWN;
    }

  public long getMediaTime() {
	return Player.TIME_UNKNOWN;
    }

  public int getState() {
	return state;
    }

  public void prefetch() throws MediaException {
	state = PREFETCHED;
    }

  public void realize() throws MediaException {
	state = REALIZED;
    }

  public void removePlayerListener(PlayerListener playerListener) {
	listeners.removeElement(playerListener);
    }

  public void setLoopCount(int loops) {
	loopCount = loops;
    }

  public long setMediaTime(long now) throws MediaException {
	return Player.TIME_UNKNOWN;
    }

  public void start() throws MediaException {
	// stop all audio clips before starting a new one
	if (current != null) {
		current.stop();
	}
	
	// Restarting the same player also goes through the stop above, so listeners get STOPPED before
	// STARTED.
	current = this;
	state = Player.STARTED;
	
	// Send a started event
	playerUpdate(this, PlayerListener.STARTED, clip);

	// A loop count of -1 is sent to the clip as 254, while other counts pass through unchanged.
	// The volume used is the coarse value stored at this moment.
	clip.play(loopCount == -1 ? 254 : loopCount, volume);
    }

  public void stop() throws MediaException {
	clip.stop();
	state = PREFETCHED;
	playerUpdate(this, STOPPED, clip);
    }

  public Control[] getControls() {
    return new Control[] { this };
  }
  
  public Control getControl(String aControl) {
    if (aControl.equals("VolumeControl"))
      return this;
	else 
      return null;
  }

  public void playerUpdate(Player player, String event, Object eventData) {
	try {
		// A listener that throws ends the loop, so listeners registered after it miss this event.
		for (int i = 0; i < listeners.size(); i++) {
	   		((PlayerListener) listeners.elementAt(i)).playerUpdate(player, event,eventData);
		}
	} catch(Exception e) {	
	} // catch all
  }


  public void setTimeBase(TimeBase master) throws MediaException {
	throw new MediaException("setTimeBase not supported");
    }

  public TimeBase getTimeBase() {
	throw new Error("getTimeBase not supported");
  }
   
  public void setMute(boolean mute) {
	// savedVolume is -1 while unmuted
	if(mute && savedVolume < 0) {
		savedVolume = volume;
		volume = 0;
	} else if (!mute && savedVolume >= 0) {
		volume = savedVolume;
		savedVolume = -1;
	}
  }
    
  public boolean isMuted() {
    return volume ==  0;
  }
    
  public int setLevel(int level) {
	if (level < 0) {
		level = 0;	
	} else if (level > 100) {
		level = 100;
	}
	// Integer division leaves six steps, 0 to 5. For example, setLevel(57) stores 2 and returns
	// 40. Any level from 0 to 19 stores 0, which isMuted then reports as muted.
	volume = level / 20;
	return volume * 20;
  }
    
  public int getLevel() {
    return volume * 20;
  }
    
}
