import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The game's engine canvas: frame loop, keys, text, resources, animation slots, clip, the race
 * scenery layer and record stores. GameScreen supplies update, render, handleEvent, drawChars
 * and textWidth.
 *
 * Data, all numbers big-endian (DataInputStream order), u = unsigned, s = signed:
 * - Resource id = (pack << 10) | index. Ids 1024 and up are classpath files named "/" + id
 *   (e.g. "/1026"). Ids 0..1023 are record stores (see below).
 * - Raw bytes (readBytes): the file as it is, laid out as its caller reads it.
 * - Image (loadImageResource): a PNG file.
 * - Sprite set (readSpriteSet, loadSpriteSet): u16 frame count n, then n times ten s16 in
 *   SpriteFrame.setData order (offsetX, offsetY, srcX, srcY, width, height, anchorX, anchorY,
 *   boundX, boundY), then a PNG to the end of the file, shared by all n frames.
 * - Colours (loadSpriteSet(id, colours)): RGB byte triplets; triplet i replaces entry i of the
 *   PLTE chunk of the set's PNG (so a recoloured set needs an indexed-colour PNG). Triplets past
 *   the palette's end are ignored; a PNG without PLTE keeps its colours.
 * - Font (a sprite set given to setFontTable): frame c draws character c at its offset from the
 *   text's top-left, and its boundX is the advance; so a font has frames up to its highest
 *   character (127 for all of ASCII), those below 32 and 32 (space) with width 0. Frame 2,
 *   never drawn, holds the metrics: height = line height, anchorY = ascent (baseline below the
 *   top), boundY = advance of characters at or past the end of the table. '[' and ']' should
 *   be empty with boundX 0 (TextDrawer measures them as 0).
 * - Animation table (loadOffsets): u16 animation count; per animation u8 loop (0 = play once
 *   and hold the last frame, 1 = repeat), u16 frame count (at least 1); per frame u16 duration
 *   in ms (at least 1), u8 part count; per part four s16: sprite index into the SpriteFrame[]
 *   the caller draws with, x offset, y offset, transform (0..3 as in SpriteFrame.paint). The
 *   caller's transform mirrors the offsets and is XORed with the part's.
 * - Language file (loadLanguageFile, "/" + name, e.g. "/EN.utf"): UTF-8 text, one string per
 *   line ('\n', a '\r' before it is dropped); line n, counted from 0, is getString(n). There are
 *   no escapes: texts laid out by TextDrawer.wrapText break their lines at '|'.
 * - Record store id (writeBlock, readBytes with id below 1024): a RecordStore named by the
 *   decimal id ("1", "3", "5") holding one record, record id 1. Store "0" is the engine's own:
 *   one byte, 1 when soundEnabled.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
    /** Animation slots 0..24 are the ones GameScreen uses. */
    private static final int SLOT_COUNT = 25;
    /** Shortest frame: the loop sleeps whatever is left of it. */
    private static final int FRAME_MS = 40;
    /** Record store of the engine's own setting (soundEnabled). */
    private static final int SETTINGS_RECORD = 0;

    /** Texts of the loaded language file, by id. */
    private static String[] texts;
    /** 8x8 ordered-dither thresholds, row-major; TextDrawer fills it through createDitherTable. */
    public static byte[] ditherTable;
    private static int[] crcTable;

    /** Duration of the last frame in ms, set before each update. */
    public int frameTime;
    /** Set when the whole screen must be redrawn (start-up, resume, new back buffer). */
    public boolean repaintRequested;
    /** Keys down now (a key pressed and released within one frame still counts once). */
    public int keysHeld;
    /** Keys that went down since the previous frame. */
    public int keysPressed;
    /** Set by GameScreen at start-up (20, 120); the engine itself does not read them. */
    public int originX;
    public int originY;
    public boolean soundEnabled;
    /** Device font, used by TextDrawer when no glyph table is set. */
    public Font font;
    /** The bitmap font in use (see the font layout above). */
    public SpriteFrame[] glyphTable;
    /** Scratch characters shared by the text methods, grown by prepareGlyph. */
    public char[] glyphBuffer;

    private Thread loop;
    private volatile boolean suspended;
    private final Object frameLock = new Object();
    private Image screenBuffer;
    private final Object keyLock = new Object();
    private int keysDown;
    private int keysLatched;
    private boolean settingsRead;

    private Hashtable animationTables = new Hashtable();
    private Animation[] slotAnimation = new Animation[SLOT_COUNT];
    private int[] slotFrame = new int[SLOT_COUNT];
    private int[] slotTime = new int[SLOT_COUNT];
    private boolean[] slotFinished = new boolean[SLOT_COUNT];

    private short[] tileMap;
    private int tileColumns;
    private int tileRows;
    private Image tileImage;
    private int tileWidth;
    private int tileHeight;
    private int viewWidth;
    private int viewHeight;
    private int cameraX;
    private int cameraY;
    private SpriteFrame[] objectSprites;
    private int[] objectX;
    private int[] objectY;
    private int[] objectFlags;
    private int objectCount;

    /**
     * One animation of a table: frames[f][0] is the duration, then four shorts per part.
     */
    private static final class Animation
    {
        boolean loop;
        short[][] frames;
    }

    /**
     * The MIDlet is not needed by the engine itself; GameScreen keeps its own reference.
     */
    public BaseCanvas(MIDlet midlet)
    {
        setFullScreenMode(true);
        this.font = Font.getDefaultFont();
    }

    public abstract void update();

    public abstract void render(Graphics g);

    /** Draws chars with the current font at an anchor (Graphics anchor bits). */
    public abstract void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor);

    /** Width of chars in the current font. */
    public abstract int textWidth(char[] chars, int offset, int length);

    // ---- frame loop and events

    /**
     * The first show starts the frame loop (which sends event 0); later shows send event 5.
     * Public because LowriderMIDlet calls it on a restart.
     */
    public void showNotify()
    {
        if (this.loop == null)
        {
            this.loop = new Thread(this);
            this.loop.start();
        }
        else
        {
            synchronized (this.frameLock)
            {
                handleEvent(5);
            }
        }
    }

    protected void hideNotify()
    {
        synchronized (this.frameLock)
        {
            handleEvent(1);
        }
    }

    /**
     * GameScreen handles each event first and then passes it here: 0 start-up, 1 hidden
     * (the loop stops updating), 5 shown again (the loop resumes with a full redraw).
     */
    public void handleEvent(int event)
    {
        if (event == 0)
        {
            this.repaintRequested = true;
        }
        else if (event == 1)
        {
            this.suspended = true;
        }
        else if (event == 5)
        {
            this.suspended = false;
            this.repaintRequested = true;
        }
    }

    /**
     * Sends event 0, then per frame: frameTime, update, render into the back buffer, repaint.
     * Time spent hidden does not count into frameTime.
     */
    public void run()
    {
        synchronized (this.frameLock)
        {
            handleEvent(0);
        }
        long last = System.currentTimeMillis();
        while (true)
        {
            long start = System.currentTimeMillis();
            if (this.suspended)
            {
                last = start;
                pause(FRAME_MS);
                continue;
            }
            this.frameTime = (int) (start - last);
            last = start;
            try
            {
                synchronized (this.frameLock)
                {
                    update();
                    int w = getWidth();
                    int h = getHeight();
                    if (this.screenBuffer == null || this.screenBuffer.getWidth() != w || this.screenBuffer.getHeight() != h)
                    {
                        this.screenBuffer = Image.createImage(w, h);
                        this.repaintRequested = true;
                    }
                    render(this.screenBuffer.getGraphics());
                    this.repaintRequested = false;
                }
            }
            catch (RuntimeException ex)
            {
                // The frame is lost, the loop goes on with the next one.
                ex.printStackTrace();
            }
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - start;
            pause(spent < FRAME_MS ? FRAME_MS - spent : 1);
        }
    }

    private static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex)
        {
            // Nothing interrupts the loop on purpose; it simply goes on.
        }
    }

    /**
     * Shows the last frame rendered by the loop. The back buffer keeps every frame whole, which
     * the dirty-rectangle drawing in render relies on.
     */
    protected void paint(Graphics g)
    {
        Image frame = this.screenBuffer;
        if (frame == null)
        {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ---- keys

    /**
     * Key codes arrive here as GameScreen.keyPressed maps them (the emulator's -1 up, -3 left,
     * -4 right, -2 down, -5 select, -6 left soft, -7 right soft, 0 become -1, -2, -5, -6, -20,
     * -21, -22, -10).
     */
    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        synchronized (this.keyLock)
        {
            this.keysDown |= bit;
            this.keysLatched |= bit;
        }
    }

    /**
     * Releases come unmapped (GameScreen only maps keyPressed), so a release cannot be told
     * apart by code: it ends every key held.
     */
    protected void keyReleased(int keyCode)
    {
        synchronized (this.keyLock)
        {
            this.keysDown = 0;
        }
    }

    /**
     * Bits: 1 << gameAction for UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8; digit d at 16 + d; the
     * left soft key is back (0x8000000) and the right soft key confirm (0x20000000), as the
     * key labels are drawn (GameScreen puts the select label on the right, back on the left);
     * -10 is back as well (0x10).
     */
    private static int keyBit(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
                return 1 << Canvas.UP;
            case -2:
                return 1 << Canvas.LEFT;
            case -5:
                return 1 << Canvas.RIGHT;
            case -6:
                return 1 << Canvas.DOWN;
            case -20:
                return 1 << Canvas.FIRE;
            case -21:
                return 0x8000000;
            case -22:
                return 0x20000000;
            case -10:
                return 0x10;
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
        {
            return 1 << (16 + keyCode - Canvas.KEY_NUM0);
        }
        return 0;
    }

    /**
     * Called by update once per frame: keysPressed gets the keys pressed since the last call,
     * keysHeld the keys down now.
     */
    public void updateInput()
    {
        synchronized (this.keyLock)
        {
            this.keysPressed = this.keysLatched;
            this.keysHeld = this.keysDown | this.keysLatched;
            this.keysLatched = 0;
        }
    }

    // ---- settings, properties, images

    /**
     * With write, stores soundEnabled in the engine's record store; without, reads it from
     * there the first time (it stays false when nothing was stored).
     */
    public void syncSettings(boolean write)
    {
        if (write)
        {
            byte[] record = new byte[1];
            record[0] = (byte) (this.soundEnabled ? 1 : 0);
            writeBlock(SETTINGS_RECORD, record);
            this.settingsRead = true;
        }
        else if (!this.settingsRead)
        {
            byte[] record = readBytes(SETTINGS_RECORD);
            if (record != null && record.length > 0)
            {
                this.soundEnabled = record[0] != 0;
            }
            this.settingsRead = true;
        }
    }

    /**
     * value is a property value (may be null); a missing or non-numeric value gives fallback.
     */
    public static int readIntProperty(String value, int fallback)
    {
        if (value == null)
        {
            return fallback;
        }
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException ex)
        {
            return fallback;
        }
    }

    public static Image createImage(int[] rgb, int width, int height, boolean alpha)
    {
        return Image.createRGBImage(rgb, width, height, alpha);
    }

    /**
     * The 8x8 ordered-dither (Bayer) matrix scaled to thresholds 0..252, row-major. The
     * argument is not used.
     */
    public static byte[] createDitherTable(String unused)
    {
        int[] bayer = {
            0, 32, 8, 40, 2, 34, 10, 42,
            48, 16, 56, 24, 50, 18, 58, 26,
            12, 44, 4, 36, 14, 46, 6, 38,
            60, 28, 52, 20, 62, 30, 54, 22,
            3, 35, 11, 43, 1, 33, 9, 41,
            51, 19, 59, 27, 49, 17, 57, 25,
            15, 47, 7, 39, 13, 45, 5, 37,
            63, 31, 55, 23, 61, 29, 53, 21
        };
        byte[] table = new byte[64];
        for (int i = 0; i < 64; i++)
        {
            table[i] = (byte) (bayer[i] << 2);
        }
        return table;
    }

    // ---- text

    public static String getString(int id)
    {
        return texts[id];
    }

    /** Reads the language file name (see the layout above) as the texts of getString. */
    public void loadLanguageFile(String name)
    {
        String all;
        try
        {
            all = new String(readResource("/" + name), "UTF-8");
        }
        catch (IOException ex)
        {
            throw new RuntimeException("bad language file " + name + ": " + ex);
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < all.length())
        {
            int end = all.indexOf('\n', start);
            if (end < 0)
            {
                end = all.length();
            }
            lines.addElement(all.substring(start, end > start && all.charAt(end - 1) == '\r' ? end - 1 : end));
            start = end + 1;
        }
        String[] loaded = new String[lines.size()];
        lines.copyInto(loaded);
        texts = loaded;
    }

    public void setFontTable(SpriteFrame[] table)
    {
        this.glyphTable = table;
    }

    /**
     * Frame ch of the glyph table, or null when the table has none (no table, or ch past its
     * end).
     */
    public SpriteFrame findGlyph(char ch)
    {
        SpriteFrame[] table = this.glyphTable;
        if (table == null || ch >= table.length)
        {
            return null;
        }
        return table[ch];
    }

    /** Makes glyphBuffer hold at least count characters. */
    public void prepareGlyph(int count)
    {
        if (this.glyphBuffer == null || this.glyphBuffer.length < count)
        {
            this.glyphBuffer = new char[Math.max(count, 64)];
        }
    }

    public int getLineHeight()
    {
        if (this.glyphTable != null)
        {
            return this.glyphTable[2].height;
        }
        return this.font.getHeight();
    }

    public int getAscent()
    {
        if (this.glyphTable != null)
        {
            return this.glyphTable[2].anchorY;
        }
        return this.font.getBaselinePosition();
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        drawTextRange(g, text, 0, text.length(), x, y, anchor);
    }

    public void drawTextRange(Graphics g, String text, int offset, int length, int x, int y, int anchor)
    {
        prepareGlyph(length);
        text.getChars(offset, offset + length, this.glyphBuffer, 0);
        drawChars(g, this.glyphBuffer, 0, length, x, y, anchor);
    }

    public int stringWidth(String text)
    {
        return substringWidth(text, 0, text.length());
    }

    public int substringWidth(String text, int offset, int length)
    {
        prepareGlyph(length);
        text.getChars(offset, offset + length, this.glyphBuffer, 0);
        return textWidth(this.glyphBuffer, 0, length);
    }

    // ---- clip

    public void setClipArea(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    public void resetClip(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
    }

    // ---- resources

    /**
     * Bytes of resource id, or of record store id when id is below 1024 (null when that store
     * does not exist yet).
     */
    public byte[] readBytes(int id)
    {
        if (id < 1024)
        {
            return readRecord(id);
        }
        return readResource("/" + id);
    }

    /** The whole classpath file at path. */
    private byte[] readResource(String path)
    {
        InputStream in = openResource(path);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0)
            {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
        catch (IOException ex)
        {
            throw new RuntimeException("cannot read " + path + ": " + ex);
        }
        finally
        {
            close(in);
        }
    }

    public Image loadImageResource(int id)
    {
        byte[] data = readBytes(id);
        return Image.createImage(data, 0, data.length);
    }

    public SpriteFrame[] readSpriteSet(int id)
    {
        return buildSpriteSet(readBytes(id), null);
    }

    /** The sprite set id with its palette replaced by colours (see the layout above). */
    public SpriteFrame[] loadSpriteSet(int id, byte[] colours)
    {
        return buildSpriteSet(readBytes(id), colours);
    }

    private static SpriteFrame[] buildSpriteSet(byte[] data, byte[] colours)
    {
        int count = readShort(data, 0) & 0xffff;
        int png = 2 + count * 20;
        if (colours != null)
        {
            recolour(data, png, colours);
        }
        Image image = Image.createImage(data, png, data.length - png);
        SpriteFrame[] frames = new SpriteFrame[count];
        short[] values = new short[10];
        int p = 2;
        for (int i = 0; i < count; i++)
        {
            for (int k = 0; k < 10; k++)
            {
                values[k] = readShort(data, p);
                p += 2;
            }
            frames[i] = new SpriteFrame(image);
            frames[i].setData(values);
        }
        return frames;
    }

    /**
     * Writes the colour triplets over the PNG's PLTE entries and renews the chunk's CRC.
     */
    private static void recolour(byte[] data, int png, byte[] colours)
    {
        int p = png + 8;
        while (p + 8 <= data.length)
        {
            int length = ((data[p] & 255) << 24) | ((data[p + 1] & 255) << 16) | ((data[p + 2] & 255) << 8) | (data[p + 3] & 255);
            if (data[p + 4] == 'I' && data[p + 5] == 'D' && data[p + 6] == 'A' && data[p + 7] == 'T')
            {
                return;
            }
            if (data[p + 4] == 'P' && data[p + 5] == 'L' && data[p + 6] == 'T' && data[p + 7] == 'E')
            {
                int n = Math.min(length, colours.length / 3 * 3);
                System.arraycopy(colours, 0, data, p + 8, n);
                int crc = crc32(data, p + 4, length + 4);
                int q = p + 8 + length;
                data[q] = (byte) (crc >>> 24);
                data[q + 1] = (byte) (crc >>> 16);
                data[q + 2] = (byte) (crc >>> 8);
                data[q + 3] = (byte) crc;
                return;
            }
            p += 12 + length;
        }
    }

    private static int crc32(byte[] data, int offset, int length)
    {
        if (crcTable == null)
        {
            int[] table = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 0; k < 8; k++)
                {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        int c = -1;
        for (int i = offset; i < offset + length; i++)
        {
            c = crcTable[(c ^ data[i]) & 255] ^ (c >>> 8);
        }
        return ~c;
    }

    /** Loads animation table id so that loadSlot can use it; a reload replaces it. */
    public void loadOffsets(int id)
    {
        byte[] data = readBytes(id);
        int p = 0;
        Animation[] table = new Animation[readShort(data, p) & 0xffff];
        p += 2;
        for (int a = 0; a < table.length; a++)
        {
            Animation animation = new Animation();
            animation.loop = data[p++] != 0;
            animation.frames = new short[readShort(data, p) & 0xffff][];
            p += 2;
            for (int f = 0; f < animation.frames.length; f++)
            {
                int duration = readShort(data, p) & 0xffff;
                p += 2;
                int parts = data[p++] & 255;
                short[] frame = new short[1 + parts * 4];
                frame[0] = (short) duration;
                for (int k = 1; k < frame.length; k++)
                {
                    frame[k] = readShort(data, p);
                    p += 2;
                }
                animation.frames[f] = frame;
            }
            table[a] = animation;
        }
        this.animationTables.put(new Integer(id), table);
    }

    /** Drops what the engine keeps for id (a loaded animation table). */
    public void releaseResource(int id)
    {
        this.animationTables.remove(new Integer(id));
    }

    private static short readShort(byte[] data, int p)
    {
        return (short) (((data[p] & 255) << 8) | (data[p + 1] & 255));
    }

    private InputStream openResource(String path)
    {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null)
        {
            throw new RuntimeException("missing resource " + path);
        }
        return in;
    }

    private static void close(InputStream in)
    {
        try
        {
            in.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    // ---- animation slots

    /** Starts animation anim of the loaded table tableId in slot, from its first frame. */
    public void loadSlot(int slot, int tableId, int anim)
    {
        Animation[] table = (Animation[]) this.animationTables.get(new Integer(tableId));
        if (table == null)
        {
            throw new IllegalStateException("animation table " + tableId + " not loaded");
        }
        this.slotAnimation[slot] = table[anim];
        this.slotFrame[slot] = 0;
        this.slotTime[slot] = 0;
        this.slotFinished[slot] = false;
    }

    /**
     * Moves slot on by ms. Returns true while the animation runs; false for an empty slot and,
     * for a play-once animation, from the call on which its last frame ends (that frame stays
     * shown). A repeating animation never ends.
     */
    public boolean advanceTimer(int slot, int ms)
    {
        Animation animation = this.slotAnimation[slot];
        if (animation == null || this.slotFinished[slot])
        {
            return false;
        }
        int time = this.slotTime[slot] + ms;
        int frame = this.slotFrame[slot];
        while (time >= animation.frames[frame][0])
        {
            time -= animation.frames[frame][0];
            if (frame + 1 < animation.frames.length)
            {
                frame++;
            }
            else if (animation.loop)
            {
                frame = 0;
            }
            else
            {
                this.slotFinished[slot] = true;
                time = 0;
                break;
            }
        }
        this.slotFrame[slot] = frame;
        this.slotTime[slot] = time;
        return !this.slotFinished[slot];
    }

    /**
     * Copies part of the slot's current frame into out[0..3]: sprite index, x offset, y offset,
     * transform. An empty slot leaves out unchanged.
     */
    public void readAnimationFrame(short[] out, int slot, int part)
    {
        Animation animation = this.slotAnimation[slot];
        if (animation == null)
        {
            return;
        }
        short[] frame = animation.frames[this.slotFrame[slot]];
        System.arraycopy(frame, 1 + part * 4, out, 0, 4);
    }

    /**
     * Draws the slot's current frame at (x, y): each part is frames[sprite] painted at its offset,
     * both mirrored by transform (2 horizontal, 1 vertical). An empty slot draws nothing.
     */
    public void drawSprite(Graphics g, SpriteFrame[] frames, int slot, int x, int y, int transform)
    {
        Animation animation = this.slotAnimation[slot];
        if (animation == null)
        {
            return;
        }
        short[] frame = animation.frames[this.slotFrame[slot]];
        for (int p = 1; p < frame.length; p += 4)
        {
            int dx = (transform & 2) != 0 ? -frame[p + 1] : frame[p + 1];
            int dy = (transform & 1) != 0 ? -frame[p + 2] : frame[p + 2];
            frames[frame[p]].paint(g, x + dx, y + dy, frame[p + 3] ^ transform);
        }
    }

    /**
     * Bounds (x, y, width, height) that drawSprite would cover with the same arguments, into
     * out[0..3]; (x, y, 0, 0) for an empty slot.
     */
    public void renderSpriteRect(SpriteFrame[] frames, int slot, int x, int y, int transform, int[] out)
    {
        int left = x;
        int top = y;
        int right = x;
        int bottom = y;
        Animation animation = this.slotAnimation[slot];
        if (animation != null)
        {
            short[] frame = animation.frames[this.slotFrame[slot]];
            for (int p = 1; p < frame.length; p += 4)
            {
                SpriteFrame sprite = frames[frame[p]];
                int flags = frame[p + 3] ^ transform;
                int dx = (transform & 2) != 0 ? -frame[p + 1] : frame[p + 1];
                int dy = (transform & 1) != 0 ? -frame[p + 2] : frame[p + 2];
                int sx = x + dx + sprite.getOffsetX(flags);
                int sy = y + dy + sprite.getOffsetY(flags);
                if (p == 1)
                {
                    left = sx;
                    top = sy;
                    right = sx + sprite.width;
                    bottom = sy + sprite.height;
                }
                else
                {
                    left = Math.min(left, sx);
                    top = Math.min(top, sy);
                    right = Math.max(right, sx + sprite.width);
                    bottom = Math.max(bottom, sy + sprite.height);
                }
            }
        }
        out[0] = left;
        out[1] = top;
        out[2] = right - left;
        out[3] = bottom - top;
    }

    // ---- race scenery: a tile map with objects on top, seen through a view at (0, 0)

    /**
     * tile 0 is empty; tile t >= 1 is cell t - 1 of tiles, counted row by row in cells of
     * tileWidth x tileHeight.
     */
    public void initTileMap(int columns, int rows, Image tiles, int tileWidth, int tileHeight)
    {
        this.tileMap = new short[columns * rows];
        this.tileColumns = columns;
        this.tileRows = rows;
        this.tileImage = tiles;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public void setViewSize(int width, int height)
    {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void setTile(int column, int row, int tile)
    {
        this.tileMap[row * this.tileColumns + column] = (short) tile;
    }

    /** Screen position of the map's top-left pixel (GameScreen passes minus its scroll). */
    public void setCamera(int x, int y)
    {
        this.cameraX = x;
        this.cameraY = y;
    }

    /** Room for count objects; clears those added before. */
    public void initObjects(int count)
    {
        this.objectSprites = new SpriteFrame[count];
        this.objectX = new int[count];
        this.objectY = new int[count];
        this.objectFlags = new int[count];
        this.objectCount = 0;
    }

    /** Adds a sprite at map pixel (x, y), drawn after the tiles in the order added. */
    public void addObject(SpriteFrame sprite, int x, int y, int flags)
    {
        this.objectSprites[this.objectCount] = sprite;
        this.objectX[this.objectCount] = x;
        this.objectY[this.objectCount] = y;
        this.objectFlags[this.objectCount] = flags;
        this.objectCount++;
    }

    /**
     * Draws the tiles and objects inside both the current clip and the view; the clip is left as
     * it was.
     */
    public void drawFrame(Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int x0 = Math.max(clipX, 0);
        int y0 = Math.max(clipY, 0);
        int x1 = Math.min(clipX + clipW, this.viewWidth);
        int y1 = Math.min(clipY + clipH, this.viewHeight);
        if (x0 >= x1 || y0 >= y1)
        {
            return;
        }
        g.setClip(x0, y0, x1 - x0, y1 - y0);
        if (this.tileMap != null)
        {
            int firstColumn = Math.max(0, (x0 - this.cameraX) / this.tileWidth);
            int lastColumn = Math.min(this.tileColumns - 1, floorDiv(x1 - 1 - this.cameraX, this.tileWidth));
            int firstRow = Math.max(0, (y0 - this.cameraY) / this.tileHeight);
            int lastRow = Math.min(this.tileRows - 1, floorDiv(y1 - 1 - this.cameraY, this.tileHeight));
            int perRow = this.tileImage.getWidth() / this.tileWidth;
            for (int row = firstRow; row <= lastRow; row++)
            {
                for (int column = firstColumn; column <= lastColumn; column++)
                {
                    int tile = this.tileMap[row * this.tileColumns + column] - 1;
                    if (tile >= 0)
                    {
                        g.drawRegion(this.tileImage, tile % perRow * this.tileWidth, tile / perRow * this.tileHeight,
                                this.tileWidth, this.tileHeight, 0,
                                this.cameraX + column * this.tileWidth, this.cameraY + row * this.tileHeight,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        for (int i = 0; i < this.objectCount; i++)
        {
            SpriteFrame sprite = this.objectSprites[i];
            int x = this.cameraX + this.objectX[i];
            int y = this.cameraY + this.objectY[i];
            int left = x + sprite.getOffsetX(this.objectFlags[i]);
            int top = y + sprite.getOffsetY(this.objectFlags[i]);
            if (left < x1 && left + sprite.width > x0 && top < y1 && top + sprite.height > y0)
            {
                sprite.paint(g, x, y, this.objectFlags[i]);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static int floorDiv(int a, int b)
    {
        return a >= 0 ? a / b : -((b - 1 - a) / b);
    }

    // ---- record stores

    /**
     * Stores data as record store id (below 1024); null deletes the store. Returns whether
     * that succeeded.
     */
    public boolean writeBlock(int id, byte[] data)
    {
        String name = String.valueOf(id);
        if (data == null)
        {
            try
            {
                RecordStore.deleteRecordStore(name);
            }
            catch (RecordStoreNotFoundException ex)
            {
                // Already absent, which is what deleting asks for.
            }
            catch (RecordStoreException ex)
            {
                ex.printStackTrace();
                return false;
            }
            return true;
        }
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        }
        catch (RecordStoreException ex)
        {
            ex.printStackTrace();
            return false;
        }
        finally
        {
            close(store);
        }
    }

    private static byte[] readRecord(int id)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(String.valueOf(id), false);
            return store.getRecord(1);
        }
        catch (RecordStoreNotFoundException ex)
        {
            return null;
        }
        catch (RecordStoreException ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
            close(store);
        }
    }

    private static void close(RecordStore store)
    {
        if (store == null)
        {
            return;
        }
        try
        {
            store.closeRecordStore();
        }
        catch (RecordStoreException ex)
        {
            ex.printStackTrace();
        }
    }
}
