/*
 * Lays out and draws text and gradients for the game screen, mostly working on shared static state
 * in GameScreen. setFontMode picks a sprite font table and its colour. charWidth and textWidth
 * measure with that table, and drawText draws with it. wrapText and splitLabel call back into the
 * screen's setFontMode and width methods, so those measurements follow whatever font mode was set
 * last. Characters from 192 upward are drawn as a base letter from charMap with a pixel-drawn mark
 * chosen by accentMarks, and both tables are indexed by the character code minus 192.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextDrawer {

    /**
     * Indexed by character code minus 192, like charMap; 0 means no mark, and 1 to 7 select one of
     * the line shapes drawn in drawText.
     */
    public static byte[] accentMarks = {
        1, 2, 3, 4, 5, 6, 0, 7, 1, 2, 3, 5, 1, 2, 3, 5,
        0, 4, 1, 2, 3, 4, 5, 0, 0, 1, 2, 3, 5, 2, 0, 0,
        1, 2, 3, 4, 5, 6, 0, 7, 1, 2, 3, 5, 1, 2, 3, 5,
        0, 4, 1, 2, 3, 4, 5, 0, 0, 1, 2, 3, 5, 2, 0, 5
    };
    /**
     * Maps each character 192 to 255 (index ch - 192) to the plain glyph that is measured and
     * drawn in its place.
     */
    public static char[] charMap = ("AAAAAAACEEEEIIII" + "DNOOOOOxOUUUUYPs" + "aaaaaaaceeeeiiii" + "dnooooo/ouuuuypy").toCharArray();
    /**
     * Last mode passed to setFontMode; drawText checks it for 16 to shift and recolour marks.
     */
    public static int currentFontMode = 0;
    /**
     * Colour used for marks, set by applyFontTable: orange for the variant table, white otherwise.
     */
    public static int color = 0xffffff;
    public static boolean altFont = false;

    public static void fillGradient(GameScreen screen, Graphics graphics, int x, int y, int w, int h, int fromColor, int toColor) {
        // Keeping only the top 5 bits per channel leaves steps of 8, and the dither below picks
        // between neighbouring steps.
        int colorMask = 0xf8;
        int r1 = (fromColor >> 16) & colorMask;
        int g1 = (fromColor >> 8) & colorMask;
        int b1 = fromColor & colorMask;
        int r2 = (toColor >> 16) & colorMask;
        int g2 = (toColor >> 8) & colorMask;
        int b2 = toColor & colorMask;
        int rDiff = r2 - r1;
        int gDiff = g2 - g1;
        int bDiff = b2 - b1;
        if (GameScreen.ditherTable == null) {
            GameScreen.ditherTable = GameScreen.createDitherTable("");
        }
        // One column strip of up to 4 pixels is rendered and then repeated across the width, so
        // the gradient runs only vertically.
        int stripHeight = h;
        int bandWidth = Math.min(4, w);
        int[] stripBuffer = new int[bandWidth * stripHeight];
        int idx = 0;
        for (int row = 0; row < stripHeight; row++) {
            // Linear interpolation per row, e.g. with h 5, r1 0 and r2 248, row 2 gives 0 + 248 *
            // 2 / 4 = 124.
            int r = r1 + ((rDiff * row) / (stripHeight - 1));
            int g = g1 + ((gDiff * row) / (stripHeight - 1));
            int b = b1 + ((bDiff * row) / (stripHeight - 1));
            // The low 3 bits are the part a 5-bit channel can't show; 124 splits into base 120 and
            // remainder 4.
            int rFraction = r & 7;
            int gFraction = g & 7;
            int bFraction = b & 7;
            int rBase = r - rFraction;
            int gBase = g - gFraction;
            int bBase = b - bFraction;
            // Scaling the remainder by 32 (0..224) puts it on the same scale as the 0..255 dither
            // threshold.
            rFraction = rFraction << 5;
            gFraction = gFraction << 5;
            bFraction = bFraction << 5;
            for (int col = 0; col < bandWidth; col++) {
                // The threshold comes from an 8x8 table, with the row wrapped by row & 7; a
                // remainder above it rounds the channel up by 8.
                int threshold = GameScreen.ditherTable[col + ((row & 7) << 3)] & 0xff;
                int outR = rBase + (rFraction <= threshold ? 0 : 8);
                int outG = gBase + (gFraction <= threshold ? 0 : 8);
                int outB = bBase + (bFraction <= threshold ? 0 : 8);
                // Rounding up can exceed 248, so each channel is capped at 255.
                if (outR > 255) {
                    outR = 255;
                }
                if (outG > 255) {
                    outG = 255;
                }
                if (outB > 255) {
                    outB = 255;
                }
                stripBuffer[idx + col] = 0xff000000 | (outR << 16) | (outG << 8) | outB;
            }
            idx += bandWidth;
        }
        Image stripImage = GameScreen.createImage(stripBuffer, bandWidth, stripHeight, false);
        int remaining = w;
        // The strip is drawn every bandWidth pixels until at least w columns are covered.
        while (remaining > 0) {
            graphics.drawImage(stripImage, x, y, Graphics.TOP | Graphics.LEFT);
            remaining -= bandWidth;
            x += bandWidth;
        }
        System.gc();
    }

    /**
     * Breaks a list of text entries into lines no wider than maxWidth, storing them in
     * GameScreen.messageLines and lineStyles and setting up the scroll state. Each entry's style
     * byte also sets the font, so widths and lineHeight match that style.
     */
    public static final void wrapText(GameScreen screen, int textIds[], byte styles[], int x, int y, int maxWidth, int maxHeight, boolean scrollable, int scrollbarColor) {
        GameScreen.firstVisibleLine = 0;
        GameScreen.textX = x;
        GameScreen.textTop = y;
        GameScreen.textBoxWidth = maxWidth;
        GameScreen.textBoxHeight = maxHeight;
        GameScreen.scrollPos = 0;
        GameScreen.textHeight = 0;
        GameScreen.scrollbarColor = scrollbarColor;
        // At most 100 wrapped lines are collected before being copied into arrays of the exact
        // size.
        int maxLines = 100;
        int lineCount = 0;
        int menuIdx = 0;
        String[] tempLines = new String[maxLines];
        byte[] tempStyles = new byte[maxLines];
        String currentText = "";

        for (int i = 0; i < textIds.length; i++) {
            int sourceId = textIds[i];
            byte lineStyle = styles[i];
            // Ids of 0 or more are string ids; -1 adds one empty line, -2 adds string 139 followed
            // by the app version, and -3 takes the next menu label in order.
            if (sourceId >= 0) {
                currentText = GameScreen.getString(textIds[i]);
            } else if (sourceId == -1) {
                currentText = "";
                tempLines[lineCount] = currentText;
                tempStyles[lineCount] = lineStyle;
                lineCount++;
                // The font is set even for a blank line so that the lineHeight added here matches
                // that line's style.
                screen.setFontMode(lineStyle);
                GameScreen.textHeight += GameScreen.lineHeight;
                continue;
            } else if (sourceId == -2) {
                currentText = GameScreen.getString(139) + LowriderMIDlet.appVersion;
            } else if (sourceId == -3) {
                currentText = GameScreen.menuLabels[menuIdx++];
            }
            int textLength = currentText.length();
            screen.setFontMode(lineStyle);
            int lineWidth = 0;
            int wordWidth = 0;
            int lineStart = 0;
            int spaceIdx = 0;
            for (int j = 0; j < textLength; j++) {
                char ch;
                // Both '\n' and '|' force a line break.
                if ((ch = currentText.charAt(j)) != '\n' && ch != '|') {
                    int chWidth = screen.charWidth(ch);
                    lineWidth += chWidth;
                    // A space marks the latest break point and resets the width of the word being
                    // measured.
                    if (ch == ' ') {
                        spaceIdx = j;
                        wordWidth = 0;
                    } else {
                        wordWidth += chWidth;
                        // Example with 5-pixel characters, maxWidth 20 and "ab cdef": 'd' brings
                        // the width to 25, so "ab" is stored and the next line starts at 'c' with
                        // width 10.
                        if (lineWidth > maxWidth) {
                            // no space on this line: break inside the word, before this
                            // character, which starts the next line
                            if (spaceIdx <= lineStart) {
                                spaceIdx = j;
                                wordWidth = chWidth;
                            }
                            tempLines[lineCount] = currentText.substring(lineStart, spaceIdx);
                            tempStyles[lineCount] = lineStyle;
                            lineCount++;
                            GameScreen.textHeight += GameScreen.lineHeight;
                            // Breaking at a space skips over it, while a break inside a word keeps
                            // the current character for the next line.
                            spaceIdx = lineStart = spaceIdx + (currentText.charAt(spaceIdx) != ' ' ? 0 : 1);
                            lineWidth = wordWidth;
                        }
                    }
                } else {
                    // A '\r' directly before the break is dropped so that CRLF text gives the same
                    // lines as LF.
                    tempLines[lineCount] = currentText.substring(lineStart, j - (j > 0 && currentText.charAt(j - 1) == '\r' ? 1 : 0));
                    tempStyles[lineCount] = lineStyle;
                    lineCount++;
                    GameScreen.textHeight += GameScreen.lineHeight;
                    lineStart = j + 1;
                    lineWidth = 0;
                    wordWidth = 0;
                }
            }
            // Zero width means nothing is left after the last break, for example empty text or
            // text ending in '\n', so no extra line is added.
            if (lineWidth <= 0) {
                continue;
            }
            tempLines[lineCount] = currentText.substring(lineStart, textLength);
            tempStyles[lineCount] = lineStyle;
            lineCount++;
            GameScreen.textHeight += GameScreen.lineHeight;
        }
        // Scrolling is enabled only if it is asked for and the text is taller than the box.
        GameScreen.textScrolls = scrollable && GameScreen.textHeight - GameScreen.textBoxHeight > 0;
        // The thumb is scaled by the visible fraction, e.g. box 100 and text 250 give a thumb of
        // 100 * 100 / 250 = 40, and scrollMax 150.
        GameScreen.scrollThumbSize = GameScreen.textBoxHeight < GameScreen.textHeight ? GameScreen.textBoxHeight * GameScreen.textBoxHeight / GameScreen.textHeight : GameScreen.textBoxHeight;
        GameScreen.scrollMax = GameScreen.textHeight - GameScreen.textBoxHeight;
        // Trailing empty lines are dropped from the stored lines, but their height stays in
        // textHeight and scrollMax.
        while (tempLines[lineCount - 1] == null || tempLines[lineCount - 1].length() == 0) {
            lineCount--;
        }
        GameScreen.messageLines = new String[lineCount];
        GameScreen.lineStyles = new byte[lineCount];
        System.arraycopy(tempLines, 0, GameScreen.messageLines, 0, lineCount);
        System.arraycopy(tempStyles, 0, GameScreen.lineStyles, 0, lineCount);
    }

    /**
     * Sets the screen's title text; in screen state 8 it uses font mode 48 and may split the text
     * over two lines so each fits in the screen width minus 15. While animating, it also resizes
     * and centres the title box and marks it dirty.
     */
    public static void splitLabel(GameScreen screen, String str) {
        if (screen.screenState == 8) {
            screen.setFontMode(48);
        }
        boolean labelWasNull = screen.titleText == null;
        boolean sameLabel = false;
        if (screen.screenState == 8 && screen.animating) {
            if (!labelWasNull) {
                sameLabel = screen.titleText.equals(str);
            }
            // The old box rectangle is saved first so that the later union covers both the old and
            // the new area.
            System.arraycopy(screen.itemRects, 4, GameScreen.rectBuffer, 0, 4);
        }
        screen.twoLineTitle = false;
        int maxWidth = GameScreen.screenWidth - 15;
        boolean inContest = screen.screenState == 8;
        if (str != null && inContest && screen.stringWidth(str) > maxWidth) {
            int splitIdx = str.lastIndexOf(32);
            int labelLength = str.length();
            boolean firstPass = true;
            screen.titleText = null;
            screen.subtitleText = null;
            // With no space in the label, twoLineTitle stays false and the loop below keeps the
            // whole label on one line.
            if (splitIdx > 0) {
                screen.twoLineTitle = true;
                firstPass = false;
            }
            // split at the last space, moving left until both halves fit
            while (true) {
                if (!firstPass) {
                    screen.titleText = str.substring(0, splitIdx);
                    screen.subtitleText = str.substring(splitIdx + 1);
                    firstPass = true;
                    continue;
                } else if (splitIdx > 0 && (screen.stringWidth(screen.subtitleText) > maxWidth || screen.stringWidth(screen.titleText) > maxWidth)) {
                    screen.twoLineTitle = true;
                    splitIdx = screen.titleText.lastIndexOf(32);
                    if (splitIdx > 0) {
                        firstPass = false;
                        continue;
                    } else {
                        firstPass = true;
                        continue;
                    }
                } else {
                    if (!screen.twoLineTitle) {
                        screen.titleText = str;
                    }
                }
                break;
            }
        } else {
            screen.titleText = str;
        }
        if (screen.screenState == 8 && screen.animating) {
            if (str != null) {
                if (labelWasNull || !sameLabel) {
                    int boxWidth;
                    int boxHeight;
                    if (screen.twoLineTitle) {
                        boxWidth = Math.max(screen.stringWidth(screen.titleText), screen.stringWidth(screen.subtitleText));
                        boxHeight = GameScreen.lineHeight << 1;
                    } else {
                        boxWidth = screen.stringWidth(screen.titleText);
                        boxHeight = GameScreen.lineHeight;
                    }
                    // The box is the widest line plus 10 pixels across and the line height plus 4
                    // pixels down, centred horizontally, e.g. a 100-pixel title on a 176-wide
                    // screen gives width 110 at x 33.
                    screen.itemRects[7] = boxHeight + 4;
                    boxWidth += 10;
                    screen.itemRects[4] = (GameScreen.screenWidth - boxWidth) >> 1;
                    screen.itemRects[6] = boxWidth;
                    GameScreen.unionRect(screen.itemRects, 4, GameScreen.rectBuffer, 0);
                    screen.dirtyFlags[1] = true;
                }
            } else {
                // Clearing the title still marks the area dirty so the old box is redrawn.
                screen.dirtyFlags[1] = true;
            }
        }
        // A non-null label starts a 1500 timer, and a null label resets it to 0.
        screen.messageTimer = str == null ? 0 : 1500;
    }

    /**
     * Bits 48 of the mode select the font size and bits 12 select the colour. Size 0 uses
     * bigSprites, 16 uses fontMedium, and 32 uses fontSmall. Size 48, or size 32 with colour bits
     * 4, uses fontLarge and sets altFont. For example, mode 36 selects fontLarge in orange and
     * also takes the one-pixel lineHeight reduction for size 32.
     */
    public static final void setFontMode(GameScreen screen, int fontMode) {
        currentFontMode = fontMode;
        altFont = false;
        int iSize = fontMode & 48;
        int iColor = fontMode & 12;
        SpriteFrame[] table;
        if (iSize == 0) {
            table = GameScreen.bigSprites;
        } else if (iSize == 16) {
            table = GameScreen.fontMedium;
        } else if (iSize == 32 && iColor != 4) {
            table = GameScreen.fontSmall;
        } else {
            table = GameScreen.fontLarge;
            altFont = true;
        }
        applyFontTable(screen, table, iColor == 4 || altFont);
        GameScreen.lineHeight = screen.getLineHeight();
        if (iSize == 32) {
            GameScreen.lineHeight--;
        }
    }

    /**
     * Translates a fixed set of key codes into the game's own codes, e.g. -4 becomes -5; any other
     * code is returned unchanged.
     */
    public static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -4: {
                return -5;
            }
            case -5: {
                return -20;
            }
            case -6: {
                return -21;
            }
            case -7: {
                return -22;
            }
            case -2: {
                return -6;
            }
            case -3: {
                return -2;
            }
            case 0: {
                return -10;
            }
        }
        return keyCode;
    }

    public static int charWidth(GameScreen screen, char ch) {
        // Brackets have zero width here and in textWidth.
        if (ch == ']' || ch == '[') {
            return 0;
        }
        char original = ch;
        if (ch > 191) {
            ch = charMap[ch - 192];
        }
        // The single-character buffer is reused, so the original character is put back after
        // measuring the mapped one.
        screen.prepareGlyph(1);
        screen.glyphBuffer[0] = ch;
        int w = screen.textWidth(screen.glyphBuffer, 0, 1);
        screen.glyphBuffer[0] = original;
        return w;
    }

    /**
     * With a sprite glyph table, it sums each glyph's boundX and uses glyphTable[2].boundY for
     * characters with no glyph, the same advance drawText uses. Without a table, it measures with
     * the screen's system font.
     */
    public static int textWidth(GameScreen screen, char[] chars, int off, int len) {
        SpriteFrame glyph;
        if (screen.glyphTable != null) {
            len += off;
            int w = 0;
            while (off < len) {
                char ch;
                if ((ch = chars[off]) != ']' && ch != '[') {
                    if (ch > 191) {
                        ch = charMap[ch - 192];
                    }
                    w += (glyph = screen.findGlyph(ch)) == null ? screen.glyphTable[2].boundY : glyph.boundX;
                }
                off++;
            }
            return w;
        }
        if (len == 0) {
            return 0;
        }
        return screen.font.charsWidth(chars, off, len);
    }

    private static void applyFontTable(GameScreen screen, SpriteFrame[] table, boolean variant) {
        TextDrawer.color = variant ? 0xff9c31 : 0xffffff;
        screen.setFontTable(table);
    }

    /**
     * Draws characters at x, y after adjusting for the anchor bits, using the sprite glyph table
     * when one is loaded and the screen's system font otherwise.
     */
    public static void drawText(GameScreen screen, Graphics graphics, char[] chars, int off, int len, int x, int y, int anchor) {
        SpriteFrame glyph;
        byte accent;
        char ch;
        // Bit 64 (MIDP BASELINE) raises the text by the ascent, and bit 32 (BOTTOM) raises it by
        // the line height.
        if ((anchor & 64) != 0) {
            y -= screen.getAscent();
        } else if ((anchor & 32) != 0) {
            y -= screen.getLineHeight();
        }
        // Bit 1 (HCENTER) shifts left by half the width and bit 8 (RIGHT) by the full width,
        // because the shift count is anchor & 1.
        if ((anchor & 9) != 0) {
            x -= screen.textWidth(chars, off, len) >> (anchor & 1);
        }
        if (screen.glyphTable != null) {
            len += off;
            while (off < len) {
                char baseChar = chars[off];
                accent = 0;
                // A character from 192 upward is drawn as its charMap base letter plus the mark
                // from accentMarks.
                if ((ch = chars[off]) > 191) {
                    baseChar = charMap[ch - 192];
                    accent = accentMarks[ch - 192];
                }
                if ((glyph = screen.findGlyph(baseChar)) != null) {
                    glyph.paint(graphics, x, y, 0);
                    // accent mark drawn over or under the base glyph
                    if (accent != 0) {
                        // The mark is placed about the centre of the glyph; mode 16 moves it right
                        // by 1 and up by 2, and base letters after 'a' move it down by 1.
                        int accentX = (x + (glyph.width >> 1)) - 1;
                        int accentY = y - 1 + 2;
                        if (currentFontMode == 16) {
                            accentX++;
                            accentY -= 2;
                        }
                        if (baseChar > 'a') {
                            accentY++;
                        }
                        // Marks in mode 16 use a fixed dark grey; in other modes they use the
                        // colour chosen by applyFontTable.
                        graphics.setColor(currentFontMode == 16 ? 0x404540 : color);
                        switch (accent) {
                            // Shapes 1 to 6 are short strokes or dots near the glyph top: 1 and 2
                            // are single slanted strokes, 3 is a peak, 4 is three strokes, 5 is
                            // two dots, and 6 is a peak with a stroke below it.
                            case 1: {
                                graphics.drawLine(accentX, accentY - 1, accentX + 1, accentY);
                                break;
                            }
                            case 2: {
                                graphics.drawLine(accentX + 2, accentY - 1, accentX + 1, accentY);
                                break;
                            }
                            case 3: {
                                graphics.drawLine(accentX, accentY, accentX + 1, accentY - 1);
                                graphics.drawLine(accentX + 2, accentY, accentX + 1, accentY - 1);
                                break;
                            }
                            case 4: {
                                graphics.drawLine(accentX, accentY - 1, accentX - 1, accentY);
                                graphics.drawLine(accentX, accentY - 1, accentX + 1, accentY);
                                graphics.drawLine(accentX + 2, accentY - 1, accentX + 1, accentY);
                                break;
                            }
                            case 5: {
                                graphics.drawLine(accentX, accentY, accentX, accentY);
                                graphics.drawLine(accentX + 2, accentY, accentX + 2, accentY);
                                break;
                            }
                            case 6: {
                                graphics.drawLine(accentX, accentY, accentX + 1, accentY - 1);
                                graphics.drawLine(accentX + 2, accentY, accentX + 1, accentY - 1);
                                graphics.drawLine(accentX, accentY, accentX + 1, 1 + accentY);
                                break;
                            }
                            case 7: {
                                // Shape 7 hangs below the glyph's bottom edge as a vertical stroke
                                // with a foot to the left; it sits higher in mode 16 and two
                                // pixels lower under 'c'.
                                if (currentFontMode == 16) {
                                    graphics.drawLine(accentX + 1, (y + glyph.height) - 1, accentX + 1, ((y + glyph.height) + 2) - 1);
                                    graphics.drawLine(accentX, ((y + glyph.height) + 2) - 1, accentX + 1, ((y + glyph.height) + 2) - 1);
                                    break;
                                }
                                if (baseChar == 'c') {
                                    graphics.drawLine(accentX + 1, y + glyph.height + 2, accentX + 1, y + glyph.height + 4);
                                    graphics.drawLine(accentX, y + glyph.height + 4, accentX + 1, y + glyph.height + 4);
                                    break;
                                }
                                graphics.drawLine(accentX + 1, y + glyph.height, accentX + 1, y + glyph.height + 2);
                                graphics.drawLine(accentX, y + glyph.height + 2, accentX + 1, y + glyph.height + 2);
                            }
                        }
                    }
                    x += glyph.boundX;
                } else {
                    // A character with no glyph draws nothing but still advances by the same width
                    // textWidth counts.
                    x += screen.glyphTable[2].boundY;
                }
                off++;
            }
        } else if (len != 0) {
            if (graphics.getFont() != screen.font) {
                graphics.setFont(screen.font);
            }
            // The anchor has already been applied to x and y, so TOP | LEFT is passed here.
            graphics.drawChars(chars, off, len, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

}
