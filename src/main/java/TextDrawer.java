import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextDrawer {

    public static byte[] styleFlags = {
        1, 2, 3, 4, 5, 6, 0, 7, 1, 2, 3, 5, 1, 2, 3, 5,
        0, 4, 1, 2, 3, 4, 5, 0, 0, 1, 2, 3, 5, 2, 0, 0,
        1, 2, 3, 4, 5, 6, 0, 7, 1, 2, 3, 5, 1, 2, 3, 5,
        0, 4, 1, 2, 3, 4, 5, 0, 0, 1, 2, 3, 5, 2, 0, 5
    };
    public static char[] charMap = ("AAAAAAACEEEEIIII" + "DNOOOOOxOUUUUYPs" + "aaaaaaaceeeeiiii" + "dnooooo/ouuuuypy").toCharArray();
    public static int mode = 0;
    public static int color = 0xffffff;
    public static boolean altFont = false;

    public static void fillGradient(GameScreen screen, Graphics graphics, int x, int y, int w, int h, int fromColor, int toColor) {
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
        int stripHeight = h;
        int bandWidth = Math.min(4, w);
        int[] stripBuffer = new int[bandWidth * stripHeight];
        int idx = 0;
        for (int row = 0; row < stripHeight; row++) {
            int r = r1 + ((rDiff * row) / (stripHeight - 1));
            int g = g1 + ((gDiff * row) / (stripHeight - 1));
            int b = b1 + ((bDiff * row) / (stripHeight - 1));
            int rLow = r & 7;
            int gLow = g & 7;
            int bLow = b & 7;
            int rBase = r - rLow;
            int gBase = g - gLow;
            int bBase = b - bLow;
            rLow = rLow << 5;
            gLow = gLow << 5;
            bLow = bLow << 5;
            for (int col = 0; col < bandWidth; col++) {
                int threshold = GameScreen.ditherTable[col + ((row & 7) << 3)] & 0xff;
                int outR = rBase + (rLow <= threshold ? 0 : 8);
                int outG = gBase + (gLow <= threshold ? 0 : 8);
                int outB = bBase + (bLow <= threshold ? 0 : 8);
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
        while (remaining > 0) {
            graphics.drawImage(stripImage, x, y, Graphics.TOP | Graphics.LEFT);
            remaining -= bandWidth;
            x += bandWidth;
        }
        System.gc();
    }

    public static final void wrapText(GameScreen screen, int textIds[], byte styles[], int x, int y, int maxWidth, int maxHeight, boolean oneLessSpacing, int viewHeight) {
        GameScreen.firstVisibleLine = 0;
        GameScreen.textX = x;
        GameScreen.textTop = y;
        GameScreen.textBoxWidth = maxWidth;
        GameScreen.textBoxHeight = maxHeight;
        GameScreen.scrollPos = 0;
        GameScreen.textHeight = 0;
        GameScreen.scrollbarColor = viewHeight;
        int maxLines = 100;
        int lineCount = 0;
        int menuIdx = 0;
        String[] tempLines = new String[maxLines];
        byte[] tempStyles = new byte[maxLines];
        String currentText = "";

        for (int i = 0; i < textIds.length; i++) {
            int sourceId = textIds[i];
            byte lineStyle = styles[i];
            if (sourceId >= 0) {
                currentText = GameScreen.getString(textIds[i]);
            } else if (sourceId == -1) {
                currentText = "";
                tempLines[lineCount] = currentText;
                tempStyles[lineCount] = lineStyle;
                lineCount++;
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
            int spaceWidth = 0;
            int lastSpaceIdx = 0;
            int spaceIdx = 0;
            for (int j = 0; j < textLength; j++) {
                char ch;
                if ((ch = currentText.charAt(j)) != '\n' && ch != '|') {
                    int chWidth = screen.charWidth(ch);
                    lineWidth += chWidth;
                    if (ch == ' ') {
                        spaceIdx = j;
                        spaceWidth = 0;
                    } else {
                        spaceWidth += chWidth;
                        if (lineWidth > maxWidth) {
                            // no space on this line: break inside the word, before this
                            // character, which starts the next line
                            if (spaceIdx <= lastSpaceIdx) {
                                spaceIdx = j;
                                spaceWidth = chWidth;
                            }
                            tempLines[lineCount] = currentText.substring(lastSpaceIdx, spaceIdx);
                            tempStyles[lineCount] = lineStyle;
                            lineCount++;
                            GameScreen.textHeight += GameScreen.lineHeight;
                            spaceIdx = lastSpaceIdx = spaceIdx + (currentText.charAt(spaceIdx) != ' ' ? 0 : 1);
                            lineWidth = spaceWidth;
                        }
                    }
                } else {
                    tempLines[lineCount] = currentText.substring(lastSpaceIdx, j - (j > 0 && currentText.charAt(j - 1) == '\r' ? 1 : 0));
                    tempStyles[lineCount] = lineStyle;
                    lineCount++;
                    GameScreen.textHeight += GameScreen.lineHeight;
                    lastSpaceIdx = j + 1;
                    lineWidth = 0;
                    spaceWidth = 0;
                }
            }
            if (lineWidth <= 0) {
                continue;
            }
            tempLines[lineCount] = currentText.substring(lastSpaceIdx, textLength);
            tempStyles[lineCount] = lineStyle;
            lineCount++;
            GameScreen.textHeight += GameScreen.lineHeight;
        }
        GameScreen.textScrolls = oneLessSpacing && GameScreen.textHeight - GameScreen.textBoxHeight > 0;
        GameScreen.scrollThumbSize = GameScreen.textBoxHeight < GameScreen.textHeight ? GameScreen.textBoxHeight * GameScreen.textBoxHeight / GameScreen.textHeight : GameScreen.textBoxHeight;
        GameScreen.scrollMax = GameScreen.textHeight - GameScreen.textBoxHeight;
        while (tempLines[lineCount - 1] == null || tempLines[lineCount - 1].length() == 0) {
            lineCount--;
        }
        GameScreen.messageLines = new String[lineCount];
        GameScreen.lineStyles = new byte[lineCount];
        System.arraycopy(tempLines, 0, GameScreen.messageLines, 0, lineCount);
        System.arraycopy(tempStyles, 0, GameScreen.lineStyles, 0, lineCount);
    }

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
            System.arraycopy(screen.itemRects, 4, GameScreen.rectBuffer, 0, 4);
        }
        screen.twoLineTitle = false;
        int maxWidth = GameScreen.screenWidth - 15;
        boolean isMenuState = screen.screenState == 8;
        if (str != null && isMenuState && screen.stringWidth(str) > maxWidth) {
            int splitIdx = str.lastIndexOf(32);
            int labelLength = str.length();
            boolean firstPass = true;
            screen.titleText = null;
            screen.subtitleText = null;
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
                    screen.itemRects[7] = boxHeight + 4;
                    boxWidth += 10;
                    screen.itemRects[4] = (GameScreen.screenWidth - boxWidth) >> 1;
                    screen.itemRects[6] = boxWidth;
                    GameScreen.unionRect(screen.itemRects, 4, GameScreen.rectBuffer, 0);
                    screen.dirtyFlags[1] = true;
                }
            } else {
                screen.dirtyFlags[1] = true;
            }
        }
        screen.messageTimer = str == null ? 0 : 1500;
    }

    public static final void setFontMode(GameScreen screen, int fontMode) {
        mode = fontMode;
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

    public static int mapCharCode(int i) {
        switch (i) {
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
        return i;
    }

    public static int charWidth(GameScreen screen, char ch) {
        if (ch == ']' || ch == '[') {
            return 0;
        }
        char original = ch;
        if (ch > 191) {
            ch = charMap[ch - 192];
        }
        screen.prepareGlyph(1);
        screen.glyphBuffer[0] = ch;
        int w = screen.textWidth(screen.glyphBuffer, 0, 1);
        screen.glyphBuffer[0] = original;
        return w;
    }

    public static int textWidth(GameScreen screen, char[] chars, int off, int len) {
        SpriteFrame fontImage;
        if (screen.glyphTable != null) {
            len += off;
            int w = 0;
            while (off < len) {
                char ch;
                if ((ch = chars[off]) != ']' && ch != '[') {
                    if (ch > 191) {
                        ch = charMap[ch - 192];
                    }
                    w += (fontImage = screen.findGlyph(ch)) == null ? screen.glyphTable[2].boundY : fontImage.boundX;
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

    public static void drawText(GameScreen screen, Graphics graphics, char[] chars, int off, int len, int x, int y, int flags) {
        SpriteFrame cursorImage;
        byte styleCode;
        char ch;
        if ((flags & 64) != 0) {
            y -= screen.getAscent();
        } else if ((flags & 32) != 0) {
            y -= screen.getLineHeight();
        }
        if ((flags & 9) != 0) {
            x -= screen.textWidth(chars, off, len) >> (flags & 1);
        }
        if (screen.glyphTable != null) {
            len += off;
            while (off < len) {
                char ch2 = chars[off];
                styleCode = 0;
                if ((ch = chars[off]) > 191) {
                    ch2 = charMap[ch - 192];
                    styleCode = styleFlags[ch - 192];
                }
                if ((cursorImage = screen.findGlyph(ch2)) != null) {
                    cursorImage.paint(graphics, x, y, 0);
                    // accent mark drawn over or under the base glyph
                    if (styleCode != 0) {
                        int cursorX = (x + (cursorImage.width >> 1)) - 1;
                        int cursorY = y - 1 + 2;
                        if (mode == 16) {
                            cursorX++;
                            cursorY -= 2;
                        }
                        if (ch2 > 'a') {
                            cursorY++;
                        }
                        graphics.setColor(mode == 16 ? 0x404540 : color);
                        switch (styleCode) {
                            case 1: {
                                graphics.drawLine(cursorX, cursorY - 1, cursorX + 1, cursorY);
                                break;
                            }
                            case 2: {
                                graphics.drawLine(cursorX + 2, cursorY - 1, cursorX + 1, cursorY);
                                break;
                            }
                            case 3: {
                                graphics.drawLine(cursorX, cursorY, cursorX + 1, cursorY - 1);
                                graphics.drawLine(cursorX + 2, cursorY, cursorX + 1, cursorY - 1);
                                break;
                            }
                            case 4: {
                                graphics.drawLine(cursorX, cursorY - 1, cursorX - 1, cursorY);
                                graphics.drawLine(cursorX, cursorY - 1, cursorX + 1, cursorY);
                                graphics.drawLine(cursorX + 2, cursorY - 1, cursorX + 1, cursorY);
                                break;
                            }
                            case 5: {
                                graphics.drawLine(cursorX, cursorY, cursorX, cursorY);
                                graphics.drawLine(cursorX + 2, cursorY, cursorX + 2, cursorY);
                                break;
                            }
                            case 6: {
                                graphics.drawLine(cursorX, cursorY, cursorX + 1, cursorY - 1);
                                graphics.drawLine(cursorX + 2, cursorY, cursorX + 1, cursorY - 1);
                                graphics.drawLine(cursorX, cursorY, cursorX + 1, 1 + cursorY);
                                break;
                            }
                            case 7: {
                                if (mode == 16) {
                                    graphics.drawLine(cursorX + 1, (y + cursorImage.height) - 1, cursorX + 1, ((y + cursorImage.height) + 2) - 1);
                                    graphics.drawLine(cursorX, ((y + cursorImage.height) + 2) - 1, cursorX + 1, ((y + cursorImage.height) + 2) - 1);
                                    break;
                                }
                                if (ch2 == 'c') {
                                    graphics.drawLine(cursorX + 1, y + cursorImage.height + 2, cursorX + 1, y + cursorImage.height + 4);
                                    graphics.drawLine(cursorX, y + cursorImage.height + 4, cursorX + 1, y + cursorImage.height + 4);
                                    break;
                                }
                                graphics.drawLine(cursorX + 1, y + cursorImage.height, cursorX + 1, y + cursorImage.height + 2);
                                graphics.drawLine(cursorX, y + cursorImage.height + 2, cursorX + 1, y + cursorImage.height + 2);
                            }
                        }
                    }
                    x += cursorImage.boundX;
                } else {
                    x += screen.glyphTable[2].boundY;
                }
                off++;
            }
        } else if (len != 0) {
            if (graphics.getFont() != screen.font) {
                graphics.setFont(screen.font);
            }
            graphics.drawChars(chars, off, len, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

}
