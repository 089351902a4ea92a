import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

    private static int frameTicks;
    public static int baseSpeed = 43;
    private SpriteFrame[] carSprites;
    private SpriteFrame[] frameParts;
    private SpriteFrame[] barSprites;
    private SpriteFrame[] arrowParts;
    private SpriteFrame[] iconSprites2;
    private Image titleImage;
    private static int frontSpeed;
    public int itemCount2;
    public short[] cellTypes;
    public short[] cellCounts;
    public short[] cellFrames;
    public short[] cellLimits;
    public short[] cellLevels;
    public byte[] cueFlags;
    public boolean[] frameFlags;
    public boolean[] frameVisible;
    private boolean gameOver;
    private boolean crashed2;
    private boolean needsRedraw;
    private boolean frameRedraw;
    private boolean listRedraw;
    private int progress;
    private int playerLevel;
    private int timer;
    private int cursor2;
    private int firstVisibleRow;
    public String titleText;
    public int hintTimer;
    private int accumulatedScore;
    private int pendingScore;
    private int bonusScore;
    public int anchorX;
    public String cheatText;
    public boolean complete;
    public static int screenWidth;
    public static int screenHeight;
    public static String[] languageNames = {"ENGLISH", "ESPA?OL", "PORTUGU?S"};
    public int[] indexes;
    public boolean[] dirtyFlags;
    private int collisionSource;
    private int hoverIndex;
    private int[] itemCosts;
    private int credits;
    private int totalScore;
    private static final int[] rowOffsets;
    public byte[] cardGrid;
    private String[] labels;
    private boolean built;
    public int[] cardFlags;
    public short[] itemValues;
    public int action;
    public int cursorRow;
    public int cursorCol;
    public int direction;
    public Image backdropImage;
    public boolean isAnimating;
    public boolean backgroundDirty;
    public boolean arrowDirty;
    public boolean itemsDrawn;
    public int totalLabelWidth;
    public int hintLevel;
    public boolean labelOverflow;
    public int overflowX;
    public int overflowY;
    public int overflowWidth;
    public int languageIndex = 0;              // Currently selected language index
    public int menuItemCount;
    public int animationValue;
    public int computedScore;
    public boolean bonusActive;
    public boolean checkedOnce;
    public boolean hadBonus;
    private int savedStatC;
    private boolean achievementsChanged;
    public static int lineHeight2;
    public int screenState;

    /**
     * Draws the title backdrop, the car icons and the optional title text.
     */
    private void drawHeader(Graphics g, String title, boolean details) {
        if (needsRedraw || backgroundDirty) {
            if (details) {
                // The 4-pixel strip is built once and shared with drawRowList and drawFramedPanel.
                // It is tiled from y 130, the bottom of the header band.
                if (backdropImage == null) {
                    backdropImage = Image.createImage(4, screenHeight - 130);
                    drawImageAt(backdropImage, 0, 0, 4, screenHeight - 130,
                            0, 0x2334);
                }
                for (int bx = 0; bx < screenWidth; bx += 4) {
                    g.drawImage(backdropImage, bx, 130, 20);
                }
            }
            int midX = screenWidth >> 1;
            int titleWidth = titleImage.getWidth();
            if (titleWidth < screenWidth) {
                // This parses as (screenWidth - titleWidth) >> 1 and centres the title image.
                int backdropX = screenWidth - titleWidth >> 1;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, 130);
                g.fillRect(backdropX + titleWidth, 0, screenWidth - titleWidth - backdropX, 130);
                g.drawImage(titleImage, backdropX, 0, 20);
                if (screenState == 24) {
                    g.setColor(0);
                    g.fillRect(0, (screenHeight >> 1) + 2, screenWidth, screenHeight);
                    drawTitle(g);
                }
            } else {
                g.drawImage(titleImage, 0, 0, 20);
            }
            if (title != null) {
                setState(16);
                if (screenState != 24) {
                    drawStringAt(g, title, midX, 108, 17);
                }
            }
        }
        if (carSprites != null) {
            int iconOffset = 0;
            // The hover bar is skipped while the icons slide and when hoverIndex is negative.
            if (screenState != 16
                    && (needsRedraw || backgroundDirty)
                    && hoverIndex >= 0 && hasLevelFlag(hoverIndex, 0, 0)
                    && hintTimer <= 0) {
                drawValueBar(g, hoverIndex, screenWidth >> 1, 70, true);
            }
            if (hintTimer > 0) {
                if (hintTimer >= 512) {
                    // The shift applies to the whole product. From 1024 down to 512 the icons move
                    // from 0 to -screenWidth; from 511 down to 1 they come back from about
                    // +screenWidth to 0. On a 176-pixel screen, 768 gives -88 and 256 gives 88.
                    iconOffset = -1 * screenWidth * (1024 - hintTimer) >> 9;
                } else {
                    iconOffset = screenWidth * hintTimer >> 9;
                }
                barSprites[12].paint(g, 0, 0, 0);
            }
            int iconX = (screenWidth - carSprites[1].width >> 1) + iconOffset;
            drawSpriteRow(g, carSprites, 0, iconX, 67, 0);
            itemsDrawn = true;
        }
        if (titleText != null) {
            // This is about 9/64 of the height: 30 on a 220-pixel screen.
            int tipYOffset = screenHeight * 9 >> 6;
            setState(36);
            drawStringAt(g, titleText, screenWidth >> 1, tipYOffset, 17);
        }
        // Only the backdrop depends on the dirty flags; the icons and tip text are painted on
        // every call.
        backgroundDirty = false;
    }

    /**
     * Draws a horizontal slider that ends at x; frac scales the filled part.
     */
    private void drawSlider(Graphics g, int x, int y, int frac,
            boolean frac9) {
        int trackStart = x - baseSpeed;
        // This is the filled length in pixels. Frac 6 on a 176-pixel screen gives 14 * 6 * 176 >>
        // 11 = 7. The track is baseSpeed pixels wide and ends at x.
        int fillWidth = 14 * frac * screenWidth >> 11;
        int segW = barSprites[1].width;
        int midBaseY = y + (lineHeight2 - barSprites[4].height >> 1);

        // frac9 draws the whole slider as empty; drawRowList passes it for rows without the active
        // flag.
        if (frac9 || frac <= 0) {
            barSprites[3].paint(g, trackStart, midBaseY, 0);
        } else {
            barSprites[1].paint(g, trackStart, midBaseY, 0);
        }

        int col = baseSpeed - segW;
        while (col >= segW) {
            int segIdx = (frac9 || col >= fillWidth - segW ? 4 : 2);
            barSprites[segIdx].paint(g, trackStart + col, midBaseY, 0);
            col--;
        }

        if (fillWidth > segW) {
            barSprites[1].paint(g, trackStart + fillWidth, midBaseY, 2);
        }
        // The right cap shows as filled only when the fill equals the full track width.
        if (!frac9 && fillWidth == baseSpeed) {
            barSprites[1].paint(g, x, midBaseY, 2);
        } else {
            barSprites[3].paint(g, x, midBaseY, 2);
        }
    }

    private void drawPriceColumn(Graphics g) {
        setState(48);
        String priceText = "$" + totalScore;
        int labelWidth;
        if (screenState == 9) {
            // 0 means not yet measured.
            if (totalLabelWidth == 0) {
                totalLabelWidth = stringWidth(getLabel(155) + computedScore);
            }
            labelWidth = totalLabelWidth;
        } else {
            labelWidth = stringWidth(priceText);
        }
        int priceWidth = barSprites[5].width + labelWidth;
        int priceX = (screenWidth - priceWidth >> 1) + barSprites[5].width;
        // A sprite taller than a text line sits on the bottom margin, with the text centred
        // against it. Otherwise the sprite is centred on the text line. Both keep a 5-pixel
        // margin.
        boolean priceUpper = barSprites[5].height > lineHeight2;
        int arrowY = priceUpper
                ? screenHeight - barSprites[5].height - 5
                : screenHeight - (barSprites[5].height + lineHeight2 >> 1) - 5;
        barSprites[5].paint(g, priceX, arrowY, 0);
        int priceY = priceUpper
                ? screenHeight - (barSprites[5].height + lineHeight2 >> 1) - 5
                : screenHeight - lineHeight2 - 5;
        drawStringAt(g, priceText, priceX, priceY, 20);
    }

    private void drawLanguageMenu(Graphics g) {
        // Rebuild the accented language names from their UTF-8 bytes
        try {
            // If UTF-8 is unsupported, the names from the initializer are kept.
            languageNames[1] = "ESPA" + new String(new byte[]{-61, -111}, "UTF-8") + "OL";
            languageNames[2] = "PORTUGU" + new String(new byte[]{-61, -118}, "UTF-8") + "S";
        } catch (Exception e) {
        }

        int i = 0;
        int y = (screenHeight / 2) - 30;

        // Draw language options
        for (i = 0; i < languageNames.length; i++) {
            if (languageIndex == i) {
                setState(36);
                drawStringAt(g, languageNames[i], screenWidth / 2, y, 17);
                // The arrows sit just outside the selected name, and the right one is placed
                // symmetrically.
                int optWidth = stringWidth(languageNames[i]), xOptionSelected = (screenWidth - (optWidth + 8)) >> 1;
                drawSpriteRow(g, arrowParts, 4, xOptionSelected - 3, y + 5, 0);
                drawSpriteRow(g, arrowParts, 4, screenWidth - xOptionSelected + 4, y + 5, 2);
            } else {
                setState(32);
                drawStringAt(g, languageNames[i], screenWidth / 2, y, 17);
            }
            y += lineHeight2;
        }
    }

    /**
     * Draws the current menu, either as a scrolling list of rows or as a
     * centered list of entries, followed by the soft key labels.
     * Row flags: bits 25-29 item type, bits 16-19 category, bits 0-7 index,
     * 0x800000 a visible row, 0x1000000 an active row.
     */
    private void drawRowList(Graphics g) {
        if (built == false) {
            return;
        }
        int topY;
        int arrowX;
        if (isAnimating) {
            // The last cardFlags and labels entry is not a row. Its label is the header title and
            // its item type picks the soft keys, so both arrays need at least one entry.
            int rowCount = cardFlags.length - 1;
            // Footer label
            drawHeader(g, labels[rowCount], false);

            int hasBuy = (action == 55 || action == 57 || action == 56
                    || (action >= 58 && action <= 62)) ? 1 : 0;
            int hasSell = (action == 63) ? 1 : 0;
            int hasConfig = (action == 16) ? 1 : 0;

            if (needsRedraw || arrowDirty) {
                if (backdropImage == null) {
                    backdropImage = Image.createImage(4, screenHeight - 130);
                    drawImageAt(backdropImage, 0, 0, 4, screenHeight - 130,
                            0, 0x2334);
                }
                for (int bx = 0; bx < screenWidth; bx += 4) {
                    g.drawImage(backdropImage, bx, 130, 20);
                }
                g.setColor(0);
                g.setClip(0, 0, 176, 220);
                g.fillRect(screenWidth - iconSprites2[0].width >> 1, 130 - iconSprites2[0].height - 1 - 2,
                        iconSprites2[0].width + 1 + 30, iconSprites2[0].height + 2);

                int rowY = 130;
                if (hintLevel == 0) {
                    setState(32);
                    // This is how many rows fit below the header, the top icon and a 20-pixel
                    // margin; 0 means not yet measured. A 220-pixel screen with a 9-pixel icon and
                    // 15-pixel lines gives 60 / 15 = 4. The minimum of 1 keeps the scroll loop
                    // finite.
                    hintLevel = (screenHeight - 130 - 20 - 1 - iconSprites2[0].height) / lineHeight2;
                    hintLevel = Math.max(hintLevel, 1);
                }

                // Scroll until the cursor row is visible
                while (cursor2 < firstVisibleRow
                        || cursor2 >= firstVisibleRow + hintLevel) {
                    if (cursor2 > firstVisibleRow) {
                        firstVisibleRow++;
                    } else {
                        firstVisibleRow--;
                    }
                }

                int cursorBlock = (action == 56) ? 1 : 0;
                labelOverflow = false;
                for (int k = firstVisibleRow; k < Math.min(firstVisibleRow + hintLevel, rowCount); k++) {
                    int flags = cardFlags[k];
                    int itemType = (flags >> 25) & 0x1F;
                    int itemTypeIndex = flags & 0xFF;
                    int categoryType = (flags >> 16) & 0xF;
                    setState(32);
                    int labelWidth = stringWidth(labels[k]) + 2;

                    // Rows without the visible flag take no vertical space but still count inside
                    // the scroll window.
                    if ((flags & 0x00800000) == 0) {
                        continue;
                    }

                    int cardX;
                    if (hasBuy == 0 && hasSell == 0 && hasConfig == 0) {
                        cardX = Math.max((screenWidth - labelWidth >> 1) - 1, 32);
                    } else {
                        cardX = 32;
                        // Bit 30 lies outside the documented fields; it puts icon 0 before the
                        // label.
                        if ((flags & 0x40000000) != 0) {
                            barSprites[0].paint(g, 32,
                                    rowY + (lineHeight2 - barSprites[0].height >> 1), 0);
                            cardX = 32 + barSprites[0].width;
                        }
                    }

                    int cardWidth;
                    if (cursorBlock != 0) {
                        // This leaves room for the 48-pixel value bar ending at screenWidth - 32,
                        // plus a 6-pixel gap.
                        cardWidth = screenWidth - cardX - 32 - 48 - 6;
                    } else if (hasBuy != 0) {
                        if (itemValues[k] <= 0) {
                            // A zero or negative value shows only an icon, so the label gets
                            // nearly the full width. A positive value keeps the label to 5/8 of
                            // the screen, with the price panel beside it.
                            cardWidth = screenWidth - (cardX << 1) - 6 - barSprites[11].width;
                        } else {
                            cardWidth = (5 * screenWidth >> 3) - cardX;
                        }
                    } else if (hasSell != 0 && itemType == 4
                            || hasConfig != 0 && itemType == 7) {
                        // This leaves room for the baseSpeed-wide slider ending at screenWidth -
                        // 32.
                        cardWidth = screenWidth - cardX - 32 - baseSpeed - 6;
                    } else if (hasConfig != 0 && itemType == 15) {
                        cardWidth = stringWidth(labels[k]) + 2;
                    } else {
                        cardWidth = screenWidth - (cardX << 1);
                    }

                    drawPanel(g, cardX, rowY, cardWidth, lineHeight2);
                    if (cursor2 == k && (flags & 0x01000000) != 0) {
                        setState(36);
                        drawStringAt(g, labels[k], cardX, rowY, 20);
                        // The position is recorded so that later frames can scroll just this row
                        // without a full redraw.
                        if (stringWidth(labels[k]) > cardWidth) {
                            labelOverflow = true;
                            overflowX = cardX;
                            overflowY = rowY;
                            overflowWidth = cardWidth;
                        }
                    } else {
                        drawStringAt(g, labels[k], cardX, rowY, 20);
                    }
                    drawOverlay(g);

                    if (hasBuy != 0) {
                        if (cursorBlock != 0) {
                            drawValueBar(g, itemTypeIndex, screenWidth - 32,
                                    rowY + (lineHeight2 - barSprites[4].height >> 1), false);
                        } else if (itemValues[k] > 0) {
                            drawPanel(g, 32 + cardWidth + 2, rowY,
                                    screenWidth - 64 - cardWidth - 2,
                                    lineHeight2);
                            drawStringAt(g, "$" + itemValues[k], screenWidth - 32,
                                    rowY, 24);
                        } else if (itemValues[k] == 0) {
                            barSprites[11].paint(g, screenWidth - 32,
                                    rowY, 0);
                        } else {
                            barSprites[10].paint(g, screenWidth - 32,
                                    rowY, 0);
                        }
                    } else if (hasConfig != 0 && itemType == 15) {
                        drawPanel(g, 32 + cardWidth + 2, rowY,
                                screenWidth - 64 - cardWidth - 2,
                                lineHeight2);
                        drawStringAt(g, getLabel(64 + direction),
                                screenWidth - 32, rowY, 24);
                    } else if (hasSell != 0 && itemType == 4
                            || hasConfig != 0 && itemType == 7 && categoryType < 3) {
                        int capacity;
                        if (hasSell != 0) {
                            // Sell rows take the amount from the item index in the low flag byte,
                            // not from the row number.
                            capacity = itemValues[itemTypeIndex];
                        } else {
                            // cardGrid holds six bytes per cell of a three-column grid: cell
                            // cursorRow * 3 + cursorCol, entry categoryType, plus 3 when direction
                            // is 1. Row 1, column 2, category 1, direction 1 reads index 34. The
                            // value times 6 becomes the slider amount.
                            capacity = cardGrid[(cursorRow * 3 + cursorCol) * 6 + categoryType + (direction == 1 ? 3 : 0)] * 6;
                        }
                        drawSlider(g, screenWidth - 32, rowY,
                                capacity, (flags & 0x01000000) == 0);
                    }
                    drawOverlay(g);
                    rowY += lineHeight2;
                }
                if (labelOverflow) {
                    // This restarts the scroll from the unshifted position after every full
                    // redraw.
                    timer = 0;
                }
                if (action == 55 || action == 57 || action == 56 || action == 58 || action == 59
                        || action == 60 || action == 61 || action == 62 || action == 26) {
                    drawPriceColumn(g);
                }
            } else if (labelOverflow) {
                // Scroll the selected label that does not fit its row back and forth
                timer += frameTicks;
                setState(36);
                // An inactive selected row keeps the normal style while it scrolls.
                if ((cardFlags[cursor2] & 0x01000000) == 0) {
                    setState(32);
                }
                g.setColor(0);
                g.fillRect(overflowX, overflowY,
                        overflowWidth, lineHeight2);
                drawPanel(g, overflowX, overflowY,
                        overflowWidth, lineHeight2);
                String overflowText = labels[cursor2];
                int overflowShift = stringWidth(overflowText) - overflowWidth;
                // One scroll cycle lasts (overflowShift << 7) + 1500 timer units, and this loop
                // folds timer back into it. With a 10-pixel overflow the cycle is 2780 units,
                // split into two halves of 1390.
                while (timer > (overflowShift << 7) + 1500) {
                    timer -= (overflowShift << 7) + 1500;
                }
                // In the first half the label moves left one pixel per 64 units until it has
                // shifted overflowShift pixels (640 units for 10 pixels), then holds for the rest
                // of the 750-unit pause.
                if (timer <= (overflowShift << 6) + 750) {
                    drawStringAt(g, overflowText,
                            overflowX - (Math.min(timer, overflowShift << 6) >> 6),
                            overflowY, 20);
                } else {
                    // The second half mirrors the first: the offset runs from -overflowShift back
                    // to 0 and then holds, so each cycle ends where the next one starts.
                    int shift = Math.min(timer - (overflowShift << 6) - 750, overflowShift << 6);
                    drawStringAt(g, overflowText,
                            overflowX + (shift >> 6) - overflowShift,
                            overflowY, 20);
                }
                drawOverlay(g);
            }

            setState(32);
            int indicatorX = screenWidth >> 1;
            // The indicators appear only when rows are hidden above or below the window.
            if (firstVisibleRow > 0) {
                drawSpriteRow(g, iconSprites2, 5, indicatorX, 129, 1);
            }
            if (rowCount > firstVisibleRow + hintLevel) {
                drawSpriteRow(g, iconSprites2, 5, indicatorX,
                        130 + hintLevel * lineHeight2 + 1, 0);
            }

            // This centres the arrows on the cursor row. Cursor 5 in a window starting at 3, with
            // 15-pixel lines, gives 130 + 30 + 7 + 1 = 168.
            topY = 130 + ((cursor2 - firstVisibleRow) * lineHeight2 + (lineHeight2 >> 1) + 1);
            if (hasBuy == 0 && hasSell == 0 && hasConfig == 0) {
                setState(32);
                int selectedWidth = Math.min(stringWidth(labels[cursor2]) + 2, screenWidth - 64);
                arrowX = screenWidth - (selectedWidth + 8) >> 1;
            } else {
                arrowX = 29;
            }
            drawSpriteRow(g, arrowParts, 4, arrowX, topY, 0);
            drawSpriteRow(g, arrowParts, 4, screenWidth - arrowX, topY, 2);
        } else {
            if (needsRedraw || screenState == 15 && (listRedraw || frameRedraw)) {
                setState(32);
                int panelY;
                if (screenState == 15) {
                    int panelWidth = screenWidth >> 1;
                    // The panel is half the screen wide and centred, with 8 pixels of padding
                    // above and below the rows.
                    int panelHeight = cardFlags.length * lineHeight2 + 16;
                    int panelX = (screenWidth - panelWidth) >> 1;
                    panelY = (screenHeight - panelHeight) >> 1;
                    drawFramedPanel(g, panelX, panelY, panelWidth, panelHeight,
                            getLabel(11), getLabel(12));
                    panelY += 8;
                } else {
                    drawBackground(g);
                    // The list is centred vertically, but its top never goes above y 35.
                    panelY = Math.max(screenHeight - (cardFlags.length - 1) * lineHeight2 >> 1, 35);
                }
                int rowCount = cardFlags.length - 1;
                int midX = screenWidth >> 1;
                for (int k = 0; k < rowCount; k++) {
                    int flags = cardFlags[k];
                    setState(32);
                    if ((flags & 0x00800000) != 0) {
                        // The cursor row is always drawn highlighted. Other rows need the active
                        // flag to be drawn, but keep their space either way.
                        if (cursor2 == k) {
                            setState(36);
                            drawStringAt(g, labels[k], midX, panelY, 17);
                        } else if ((flags & 0x01000000) != 0) {
                            drawStringAt(g, labels[k], midX, panelY, 17);
                        }
                        panelY += lineHeight2;
                    }
                }
                if (screenState != 15) {
                    drawTitle(g);
                }
            }
            if (screenState != 15) {
                setState(32);
                arrowX = screenWidth - (stringWidth(labels[cursor2]) + 2 + 10) >> 1;
                topY = (screenHeight - (cardFlags.length - 1) * lineHeight2 >> 1)
                        + cursor2 * lineHeight2 + (lineHeight2 >> 1) + 1;
                drawSpriteRow(g, arrowParts, 4, arrowX, topY, 0);
                drawSpriteRow(g, arrowParts, 4, screenWidth - arrowX, topY, 2);
            }
        }

        if (needsRedraw || arrowDirty || listRedraw) {
            listRedraw = false;
            if (screenState == 15) {
                // The framed panel shows its own key labels, so the soft-key bar is skipped;
                // listRedraw is still cleared.
                return;
            }
            int softKey1 = 11, softKey2 = 12;
            int tile = cardFlags[cardFlags.length - 1];
            int itemType = (tile >> 25) & 0x1F;
            // Footer type 8 changes the right key. Buy actions show label 126 only when the cursor
            // row has a positive price.
            if (itemType == 8) {
                softKey2 = 10;
            } else if ((action == 55 || action == 57 || (action >= 58 && action <= 62))
                    && itemValues[cursor2] > 0) {
                softKey1 = 126;
            } else if (action == 56) {
                softKey1 = 127;
            }
            drawLabels(g, getLabel(softKey1), getLabel(softKey2));
            arrowDirty = false;
        }
    }

    private void drawFramedPanel(Graphics g, int px, int py, int width, int height, String left, String right) {
        if (needsRedraw || frameRedraw) {
            g.setColor(0);
            // Painting every other pixel column black darkens the screen behind the panel.
            for (int x = screenWidth - 1; x >= 0; x -= 2) {
                g.drawLine(x, 0, x, screenHeight);
            }
            int bh = screenHeight - 130;
            if (backdropImage == null) {
                backdropImage = Image.createImage(4, screenHeight - 130);
                drawImageAt(backdropImage, 0, 0, 4, bh, 0, 0x2334);
            }
            drawPanel(g, px, py, width, height);
            // This centres the strip vertically; a 220-pixel screen gives a 90-pixel strip
            // starting at y 65.
            int sy = screenHeight - bh >> 1;
            for (int ex = px; ex < px + width; ex += 4) {
                g.drawImage(backdropImage, ex, sy, 20);
            }
            // In taller panels the bands above and below the strip are filled, so no old pixels
            // show.
            if (height > bh) {
                g.setColor(0);
                g.fillRect(px, py, width, sy - py);
                g.setColor(0x2334);
                g.fillRect(px, sy + bh,
                        width, py + height - sy - bh);
            }
            drawOverlay(g);
            // The loops step by sprite size, so frameParts sizes must be positive for them to end.
            for (int tx = 0; tx < width; tx += frameParts[0].width) {
                frameParts[0].paint(g, px + tx, py, 1);
                frameParts[0].paint(g, px + tx, py + height, 0);
            }
            for (int ty = 0; ty < height; ty += frameParts[1].height) {
                frameParts[1].paint(g, px, py + ty, 0);
                frameParts[1].paint(g, px + width, py + ty, 2);
            }
            frameParts[2].paint(g, px, py, 1);
            frameParts[2].paint(g, px + width, py, 3);
            frameParts[2].paint(g, px, py + height, 0);
            frameParts[2].paint(g, px + width, py + height, 2);
            setState(32);
            if (left != null) {
                drawStringAt(g, left, px + width - 4,
                        py + height - 4, 72);
            }
            if (right != null) {
                drawStringAt(g, right, px + 4,
                        py + height - 4, 68);
            }
            // The flag is cleared only after a full draw.
            frameRedraw = false;
        }
    }

    private static int clampLevel(int x) {
        // The level is x / 32, capped at 14: 100 gives 3, and anything from 448 up gives 14.
        return x >> 5 > 14 ? 14 : x >> 5;
    }

    private void drawValueBar(Graphics g, int idx, int x, int y, boolean left) {
        if (idx < 0) {
            return;
        }
        // With left set the bar is centred on x; otherwise it ends at x.
        int segStart = x - (left ? 24 : 48);
        // The bar is 48 pixels long, and 512 is the full value. A cost of 256 gives 3 * 256 >> 5 =
        // 24 filled pixels.
        int segs = 3 * itemCosts[idx] >> 5;
        if (segs > 48) {
            segs = 48;
        }
        int sw = barSprites[1].width;
        if (segs > 0) {
            barSprites[1].paint(g, segStart, y, 0);
        } else {
            barSprites[3].paint(g, segStart, y, 0);
        }
        // One sprite is painted per pixel column between the caps: sprite 2 for the filled part,
        // sprite 4 for the rest.
        for (int c = 48 - sw - 1; c >= sw; c--) {
            barSprites[c < segs - sw ? 2 : 4].paint(g, segStart + c, y, 0);
        }
        if (segs > sw) {
            barSprites[1].paint(g, segStart + segs, y, 2);
        }
        if (segs == 48) {
            barSprites[1].paint(g, segStart + 48, y, 2);
        } else {
            barSprites[3].paint(g, segStart + 48, y, 2);
        }
    }

    /**
     * Each call advances a result sequence by one step, keyed by menuItemCount. Without a bonus
     * the steps are 0, 1, 3, 4, 5. With a bonus, step 1 stops at 2 and only step 3 stores the
     * pending score. After step 5 or 6 the count reaches 7 and the closing step runs once; later
     * calls only count up.
     */
    private void updateStepState() {
        switch (menuItemCount) {
            case 0:
                accumulatedScore += pendingScore; pendingScore = 0;
                computedScore = 0;
                bonusScore = bonusActive ? 500 : 0;
                computedScore = accumulatedScore + bonusScore;
                // The multiplier is in tenths: 7 + playerLevel, plus one more from level 7 on. For
                // example, 1000 plus the 500 bonus at level 7 gives 1500 * 15 / 10 = 2250.
                computedScore *= 7 + playerLevel + (playerLevel >= 7 ? 1 : 0);
                computedScore /= 10;
                setState(48);
                // This caches the width that drawPriceColumn uses in screenState 9.
                totalLabelWidth = stringWidth(getLabel(155) + computedScore);
                menuItemCount++;
                return;

            case 1:
                menuItemCount++;
                if (bonusActive) {
                    return;
                }
                pendingScore = computedScore;
                menuItemCount++;
                return;

            case 3:
                pendingScore = computedScore;
                menuItemCount++;
                return;

            case 5:
                menuItemCount++;
                if (!bonusActive && !gameOver) {
                    break;
                }
                // For example, computedScore 2048 and progress 512 give (2 + 2) * 3 = 12.
                animationValue = ((computedScore >> 10) + (progress >> 8)) * 3;
                // Below 512 the sequence stays on step 6, so the closing step waits for the next
                // call.
                if (itemCosts[collisionSource] < 512) {
                    return;
                }
                break;

            case 6:
                break;

            default:
                menuItemCount++;
                return;
        }
        menuItemCount++;
        if (crashed2 && !bonusActive && !gameOver && frontSpeed < 6) {
            showIcon(165, (byte) 33);
        }
        applyTotalScoreBonus();
    }

    private void updateScrollThreshold(int amount) {
        int oldLevel = clampLevel(credits);
        int newLevel = clampLevel(credits + amount);
        // Both levels are taken before credits change.
        checkedOnce = newLevel != oldLevel;
        credits += amount;
        if (checkedOnce) {
            // rowOffsets holds three (threshold, threshold2) pairs, checked from the highest. A
            // pair whose threshold2 the old level already reached ends the search. Crossing
            // threshold2, or crossing threshold from below, sets hadBonus, which is never cleared
            // here.
            for (int i = 2; i >= 0; i--) {
                int threshold = rowOffsets[i * 2];
                int threshold2 = rowOffsets[i * 2 + 1];
                if (oldLevel >= threshold2) {
                    break;
                }
                if (newLevel >= threshold2 || oldLevel < threshold && newLevel >= threshold) {
                    hadBonus = true;
                    break;
                }
            }
        }
    }

    private void updateUnlockMask(int familyIdx) {
        // Only families 0 to 2 count, and only once their cost fills the value bar.
        if (familyIdx > 2 || itemCosts[familyIdx] < 512) {
            return;
        }
        int oldMask = savedStatC;
        savedStatC |= 1 << familyIdx;
        // The flag is set only when the bit is new, and the OR keeps it set across calls.
        achievementsChanged |= savedStatC != oldMask;
    }
}
