/*
 * Process-wide static state: the running MIDlet, enabled and paused flags, a shared Hashtable
 * cache, the current Screen or Canvas, and a blank-labelled Command.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

public class Globals {
	public static boolean enabled = false;
	public static MIDlet midlet = null;
	public static Hashtable cache = new Hashtable();
	public static boolean paused = false;

	public static Command emptyCommand = new Command(" ", Command.SCREEN, 1);
	public static Screen screen = null;
	public static Canvas canvas = null;
}
