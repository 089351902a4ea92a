/*
 * Creates the game screen once, shows it, and records the MIDlet-Version property, using a
 * fallback when the property is absent.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LowriderMIDlet extends MIDlet
{
    public static String appVersion;
    private BaseCanvas screen;
    public boolean started;

    public LowriderMIDlet()
    {
        this.started = false;
    }

    public void startApp()
    {
        // Once set, the started flag makes every later startApp a no-op; nothing in this class
        // resets it.
        if (this.started)
            return;

        this.started = true;
        if (this.screen == null)
        {
            this.screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(this.screen);
            appVersion = getAppProperty("MIDlet-Version");
            if (appVersion == null)
            {
                appVersion = "1.0.0";
            }
        }
        else
        {
            this.screen.showNotify();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // The screen reference is dropped only when GameScreen.shouldExit is false;
        // notifyDestroyed is called either way.
        if (!GameScreen.shouldExit)
        {
            this.screen = null;
            System.gc();
        }
        notifyDestroyed();
    }
}
