import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What every screen draws with: sprite frames cut to their image, the image cache, and text
 * pages wrapped to their box. Images need the emulator's device, so the game runs (hidden).
 */
public class DrawingTest
{
    static final int WHITE = 0xffffffff;
    static final int[] SOURCE = {0xff110000, 0xff220000, 0xff330000, 0xff440000};

    static Emulator emulator;

    @BeforeClass
    public static void startHidden() throws Exception
    {
        emulator = Emulator.toMainMenu(Emulator.newPhone(), MenusTest.JAD, false);
        emulator.screen.hideNotify();
    }

    /** The 8 pixels of a white 8x1 image after draw. */
    interface Draw
    {
        void on(Graphics g, Image source);
    }

    static int[] drawn(Draw draw)
    {
        Image target = Image.createImage(8, 1);
        draw.on(target.getGraphics(), Image.createRGBImage(SOURCE, 4, 1, false));
        int[] pixels = new int[8];
        target.getRGB(pixels, 0, 8, 0, 0, 8, 1);
        return pixels;
    }

    /**
     * A frame whose source starts 2 columns left of its 4-column image shows columns 0 and 1 in
     * the right half of its place; one that runs 2 columns past the image's right edge, drawn
     * mirrored, shows columns 3 and 2 in the right half of its place. Sprite cuts the same way.
     */
    @Test
    public void framesCutAtTheImageEdgeKeepTheirPlace()
    {
        short[][] pastLeftAndPastRight = {{0, 0, -2, 0, 4, 1, 0, 0, 0, 0}, {0, 0, 2, 0, 4, 1, 0, 0, 0, 0}};
        int[][] expected = {{WHITE, WHITE, WHITE, WHITE, SOURCE[0], SOURCE[1], WHITE, WHITE},
            {WHITE, WHITE, WHITE, WHITE, SOURCE[3], SOURCE[2], WHITE, WHITE}};
        for (int i = 0; i < 2; i++)
        {
            final short[] values = pastLeftAndPastRight[i];
            final int x = 2 + 4 * i, mirror = 2 * i;
            assertArrayEquals(expected[i], drawn((g, image) -> {
                SpriteFrame frame = new SpriteFrame(image);
                frame.setData(values);
                frame.paint(g, x, 0, mirror);
            }));
            assertArrayEquals(expected[i], drawn((g, image) -> {
                Sprite sprite = new Sprite(image);
                sprite.setValues(values);
                sprite.draw(g, x, 0, mirror);
            }));
        }
    }

    /** An image larger than the whole cache is still loaded when it is drawn. */
    @Test(timeout = 20000)
    public void anImageLargerThanTheCacheIsLoadedWhenDrawn() throws Exception
    {
        ImageUtil.maxPixels = 100;
        Image image = ImageUtil.loadImage("/target.png");
        Image target = Image.createImage(37, 10);
        ImageUtil.drawImage(target.getGraphics(), image, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(37, ImageUtil.ensureLoaded(image).image.getWidth());
    }

    /** Lays out text (as text 0) in a box maxWidth wide; returns its lines. */
    static String[] wrap(String text, int maxWidth) throws Exception
    {
        java.lang.reflect.Field field = BaseCanvas.class.getDeclaredField("texts");
        field.setAccessible(true);
        String[] texts = (String[]) field.get(null);
        String saved = texts[0];
        texts[0] = text;
        try
        {
            TextDrawer.wrapText(emulator.screen, new int[] {0}, new byte[] {33}, 15, 35, maxWidth, 100, true, 0);
        }
        finally
        {
            texts[0] = saved;
        }
        return GameScreen.messageLines;
    }

    /**
     * A word wider than the box breaks inside itself into lines that fit, at the start and after
     * a wrap; a text that starts with a line break starts with an empty line.
     */
    @Test
    public void wordsWiderThanTheBoxBreakInsideAndALeadingBreakIsAnEmptyLine() throws Exception
    {
        String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (String text : new String[] {word, "AB " + word})
        {
            String[] lines = wrap(text, 40);
            StringBuffer joined = new StringBuffer();
            for (String line : lines)
            {
                assertTrue(line, line.length() > 0 && emulator.screen.stringWidth(line) <= 40);
                joined.append(line);
            }
            assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
        }
        assertArrayEquals(new String[] {"", "AB"}, wrap("\nAB", 100));
    }
}
