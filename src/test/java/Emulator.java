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

    /** A condition a test waits for; it may read the screen's fields. */
    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Waits until condition holds, or fails after ms naming what was awaited. */
    static void waitFor(String what, long ms, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("waited in vain for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until menu action is built and shown, or fails after ms. */
    void waitMenu(final int action, long ms) throws Exception
    {
        waitFor("menu " + action, ms, () -> screen.screenState == 3 && screen.action == action && flag("built"));
    }

    /** A private int field of the screen (any number type). */
    int number(String name) throws Exception
    {
        return ((Number) field(name)).intValue();
    }

    /** A private boolean field of the screen. */
    boolean flag(String name) throws Exception
    {
        return ((Boolean) field(name)).booleanValue();
    }

    /** Presses the digit keys of digits, one after the other. */
    void typeCode(String digits) throws Exception
    {
        for (int i = 0; i < digits.length(); i++)
        {
            press(digits.charAt(i));
        }
    }

    /** Moves the cursor down to the entry labelled label, checks it is there, and fires on it. */
    void choose(String label) throws Exception
    {
        String[] labels = (String[]) field("labels");
        int row = java.util.Arrays.asList(labels).indexOf(label);
        org.junit.Assert.assertTrue(label + " in " + java.util.Arrays.toString(labels), row >= 0);
        while (number("selectedRow") < row)
        {
            press(DOWN);
        }
        org.junit.Assert.assertEquals(label, ((String[]) field("labels"))[number("selectedRow")]);
        press(FIRE);
    }

    /** choose, from below the entry as well: moves up to it first when the cursor is past it. */
    void chooseUpOrDown(String label) throws Exception
    {
        while (number("selectedRow") > java.util.Arrays.asList((String[]) field("labels")).indexOf(label))
        {
            press(UP);
        }
        choose(label);
    }

    /** The shipped descriptor with property key set to value (value null drops the line). */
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
        java.io.File file = java.io.File.createTempFile("lowrider", ".jad");
        java.io.FileWriter writer = new java.io.FileWriter(file);
        writer.write(out.toString());
        writer.close();
        return file.getPath();
    }

    /**
     * Starts the game on phone with descriptor jad and plays to the main menu: English on the
     * language screen when it comes, then the sound prompt (yes or no, when it comes; one earlier
     * start in this JVM skips it, since the game keeps that in a static), then a key to cut the
     * intro short.
     */
    static Emulator toMainMenu(java.io.File phone, String jad, boolean sound) throws Exception
    {
        final Emulator emulator = start(phone, jad);
        final GameScreen screen = emulator.screen;
        waitFor("language screen or sound prompt", 20000,
            () -> screen.screenState == 99 || screen.screenState == 3 && screen.action == 44);
        if (screen.screenState == 99)
        {
            emulator.press(FIRE);
            waitFor("the next menu", 20000, () -> screen.screenState == 3 && (screen.action == 44 || screen.action == 0));
        }
        if (screen.action == 44)
        {
            if (!sound)
            {
                emulator.press(DOWN);
            }
            emulator.press(FIRE);
            emulator.waitForState(2, 5000);
            emulator.press(FIRE);
        }
        emulator.waitMenu(0, 20000);
        return emulator;
    }
}
