import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class AppState {
	public static boolean paused = false;

	/**
	 * Reference to the MIDlet that is being run.
	 */
	public static MIDlet midlet;

	public static boolean fullscreen = false;

	/**
	 * Global reference to the primary canvas.
	 */
	public static Canvas canvas = null;

	public static GameHandler currentScene = null;
}
