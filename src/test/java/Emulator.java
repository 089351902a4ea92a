import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts LowriderMIDlet in MicroEmulator inside the test JVM and drives it by keys, as a player
 * would. Emulator state is global, so tests using it run one at a time.
 */
final class Emulator
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final DisplayAccess display;
    final GameScreen screen;

    private Emulator(MIDlet midlet, DisplayAccess display, GameScreen screen)
    {
        this.midlet = midlet;
        this.display = display;
        this.screen = screen;
    }

    /** A new, empty folder for the record stores, as on a phone the game never ran on. */
    static java.io.File newPhone() throws java.io.IOException
    {
        java.io.File home = java.io.File.createTempFile("phone", "");
        home.delete();
        home.mkdirs();
        return home;
    }

    /** Starts the game on a new phone with the descriptor the build ships. */
    static Emulator start() throws Exception
    {
        return start(newPhone(), "src/main/jad/Lowrider.jad");
    }

    /**
     * Starts the game with the app properties of the given descriptor file; its record stores
     * are files under phone, so a later start on the same phone finds what was saved.
     */
    static Emulator start(java.io.File phone, String jad) throws InterruptedException
    {
        System.setProperty("user.home", phone.getPath());
        try
        {
            // The emulator keeps the folder of its first start for the whole JVM: point it at
            // this phone's.
            java.lang.reflect.Field home = org.microemu.app.Config.class.getDeclaredField("meHome");
            home.setAccessible(true);
            home.set(null, new java.io.File(phone, ".microemulator"));
        }
        catch (Exception ex)
        {
            throw new AssertionError(ex);
        }
        Headless.main(new String[] {"--appclassloader", "system", "--logCallLocation", "false", "--rms", "file", "LowriderMIDlet", "--propertiesjad", jad});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        long end = System.currentTimeMillis() + 10000;
        Displayable current = display.getCurrent();
        while (!(current instanceof GameScreen) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
            current = display.getCurrent();
        }
        if (!(current instanceof GameScreen))
        {
            throw new AssertionError("GameScreen never became current: " + current);
        }
        return new Emulator(midlet, display, (GameScreen) current);
    }

    /** Presses and releases a key, a few frames apart. */
    void press(int keyCode) throws InterruptedException
    {
        display.keyPressed(keyCode);
        Thread.sleep(120);
        display.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Waits until menu action (the menu id) is current, or fails after ms. */
    void waitForAction(int action, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (screen.action != action && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        if (screen.action != action)
        {
            throw new AssertionError("expected menu " + action + " but was " + screen.action);
        }
    }

    /** A private field of the screen, read as the player sees its effect. */
    Object field(String name) throws Exception
    {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** Waits until the screen reaches state, or fails after ms. */
    void waitForState(int state, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (screen.screenState != state && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        if (screen.screenState != state)
        {
            throw new AssertionError("expected state " + state + " but was " + screen.screenState);
        }
    }
}
