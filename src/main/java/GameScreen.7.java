import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose render draws the screen selected by screenState. The helpers below keep per-car
 * ownership, installed parts, and the settings and progress records.
 */
public final class GameScreen extends BaseCanvas {
    private static int screenHeight2 = 175;
    /**
     * Computed once at class load from the starting screenHeight2 of 175, giving 167. Later
     * changes to screenHeight2 do not move it.
     */
    private static final int bottomY = screenHeight2 - 8;
    public static int defaultSetting = 43;
    private Sprite[] doorSprites;
    private Image splashImage;
    private Image bgImage;
    private Sprite[] bonusSprites;
    private Sprite[] iconSprites;
    private Sprite[] overlayItems;
    public int carCount;
    public short[] carStats;
    public short[] paintStats;
    public short[] engineStats;
    public short[] suspensionStats;
    public short[] wheelStats;
    public short[] bodyStats;
    public short[] extraStats;
    public byte[] partCodes;
    public boolean[] partAvailable;
    public boolean[] partSeen;
    public byte[] partLevels;
    private boolean compactLayout;
    private boolean crashed2;
    private boolean isSecondPick;
    private boolean bonusMode;
    private boolean fastMode;
    private boolean needsRedraw;
    private boolean hasPreviousRect;
    private boolean inRace;
    private boolean boosted;
    private int timer;
    private boolean loadComplete;
    public String titleText;
    public String subtitleText;
    public boolean paused2;
    public int selectedIndex;
    public int scrollOffset;
    private int phase;
    private String errorText;
    private int stepIndex;
    private byte[] patternCodes;
    private int accumulatedScore;
    private int countdown;
    private int progressValue;
    public boolean cheatEnabled;
    public int cheatLevel;
    public String cheatText;
    public boolean optionEnabled;
    public static int screenWidth;
    public static int screenHeight;
    public int layoutX;
    public int layoutY;
    public int layoutWidth;
    public int layoutHeight;
    public int layoutSpacing;
    public int[] itemRects;
    public int[] sizes;
    public boolean[] dirtyFlags;
    public boolean animating;
    public int delayCounter;
    public int levelTopLimit = 768;
    public byte carState;
    private int menuMode;
    public int bestScore;
    private int frameIndex;
    private byte[] itemFlags;
    private short[] frameData;
    private int[] carRatings;
    private int totalScore;
    public int bsLevel;
    public int currentLevel;
    public static int bufferPos;
    public static byte[] buffer;
    public int action;
    public static boolean hasSelection;
    public int carsTotal;
    public boolean isAnimating;
    public boolean backgroundDirty;
    public int languageIndex = 0;
    public boolean hasBestCombo;
    public boolean hasBestBonus;
    public boolean hasBestScore;
    public boolean hasBestSpeed;
    public boolean hasBestStreak;
    public int bestCombo;
    public int bestMoves;
    public int bestBonus;
    public int bestScore2;
    public int bestSpeed;
    public int bestStreak;
    private int savedStatA;
    private int earnedMask;
    private int savedStatC;
    private int consecutiveMoves;
    private boolean achievementsChanged;
    private boolean hasBonusLife;
    public String messageUpper;
    public static String[] strings;
    public static int lineHeight2;
    public static int headerY;
    public static int headerX;
    public static boolean validationMode;
    public boolean hasTitle;
    public static int[] cellLevels;
    public static int[] rectBufferB;
    public int screenState;
    public static boolean imageLoaded;

    public final void render(Graphics g) {
        // A pending repaint request forces every state to redraw fully this frame.
        if (repaintRequested) {
            needsRedraw = true;
        }
        switch (screenState) {
            case 3:
                drawRowList(g);
                break;
            case 7:
                if (needsRedraw) {
                    drawBackground(g);
                    drawTitle(g);
                    // validationMode is narrowed to loadComplete only for this drawScrollList call
                    // and restored right after it.
                    boolean isValidationMode = validationMode;
                    validationMode &= loadComplete;
                    drawScrollList(g);
                    validationMode = isValidationMode;
                    setState(32);
                    drawStatusText(g, loadComplete ? getString(236) : getString(153),
                        screenWidth >> 1, screenHeight - 5, 65);
                }
                if (!loadComplete) {
                    drawProgressBar(g, progressValue - 9, 9, true);
                }
                break;
            case 8:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 19:
            case 22:
                // States 8 and 17 repaint every frame. The other states here repaint only when a
                // redraw is pending.
                if (screenState == 8 || screenState == 17 || needsRedraw) {
                    boolean needSame = false;

                    // The partial path is taken only while animating with no full redraw pending.
                    // A full redraw always takes the else branch.
                    if (animating && !needsRedraw) {
                        // Animated repaint: merge overlapping dirty rectangles, redraw only those
                        boolean needLabel = dirtyFlags[1];
                        int dCount = dirtyFlags.length;

                        // Label area rectangle
                        cellLevels[0] = 1;
                        // The label area rises with the larger of levelTopLimit and bestScore,
                        // scaled by 9/512. The multiply runs before the shift: with 768, 9 * 768
                        // >> 9 = 13, so the top is 167 - 13 - the bonus sprite height.
                        cellLevels[1] = bottomY - (9 * Math.max(levelTopLimit, bestScore) >> 9) - bonusSprites[1].height;
                        cellLevels[2] = bonusSprites[1].width;
                        cellLevels[3] = screenHeight2 - cellLevels[1];

                        boolean labelPending = true;
                        boolean tempB = false;
                        if (hasPreviousRect) {
                            // When hasPreviousRect is set, the rectangle in sizes is copied to
                            // rectBufferB and repainted below. It is also repainted at most once
                            // more in the loop where an entry overlaps it.
                            System.arraycopy(sizes, 0, rectBufferB, 0, 4);
                            tempB = true;
                        }

                        // needSame marks the title text for redraw. That is needed when its
                        // rectangle is dirty or when it overlaps the label area, which is
                        // repainted next.
                        needSame = needLabel | rectsOverlap(itemRects, 4, cellLevels, 0);
                        // Rectangles are stored four ints per entry, so entry j starts at j << 2.
                        // Entry 0 belongs to the score text, entry 1 to the title text, and entry
                        // 2 is the target that later entries are merged into, starting at
                        // firstDirty.
                        int firstDirty = 4;
                        if (dirtyFlags[2] && dirtyFlags[3] && rectsOverlap(itemRects, 8, itemRects, 12)) {
                            unionRect(itemRects, 8, itemRects, 12);
                            dirtyFlags[3] = false;
                        }
                        if (compactLayout) {
                            // In the compact layout, entries 4 and 5 are folded into entry 2 just
                            // below, so the general merge starts at 6.
                            firstDirty += 2;
                            if (dirtyFlags[4] && dirtyFlags[5] && rectsOverlap(itemRects, 16, itemRects, 20)) {
                                unionRect(itemRects, 16, itemRects, 20);
                                dirtyFlags[5] = false;
                            }
                            if (dirtyFlags[2] && dirtyFlags[4]) {
                                unionRect(itemRects, 8, itemRects, 16);
                                dirtyFlags[4] = false;
                            }
                        }
                        if (dirtyFlags[2]) {
                            // Walking down from the last entry, every dirty entry that overlaps
                            // entry 2 is absorbed into it and cleared. This keeps it from being
                            // painted a second time in the draw loop.
                            for (int j = dCount - 1; j >= firstDirty; j--) {
                                if (dirtyFlags[j] && rectsOverlap(itemRects, 8, itemRects, j << 2)) {
                                    unionRect(itemRects, 8, itemRects, j << 2);
                                    dirtyFlags[j] = false;
                                }
                            }
                        }
                        drawRect(g, cellLevels[0], cellLevels[1], cellLevels[2], cellLevels[3]);
                        drawFrame(g);
                        if (tempB) { drawRect(g, rectBufferB[0], rectBufferB[1], rectBufferB[2], rectBufferB[3]); drawFrame(g); }
                        if (dirtyFlags[0]) { drawRect(g, itemRects[0], itemRects[1], itemRects[2], itemRects[3]); drawFrame(g); }
                        if (dirtyFlags[1]) {
                            if (dirtyFlags[2] && rectsOverlap(itemRects, 4, itemRects, 8)) {
                                // A dirty title rectangle that overlaps entry 2 is merged into it
                                // instead of being drawn on its own. The loop below then repaints
                                // it together with the cars.
                                unionRect(itemRects, 8, itemRects, 4);
                                dirtyFlags[1] = false;
                            } else {
                                drawRect(g, itemRects[4], itemRects[5], itemRects[6], itemRects[7]);
                                drawFrame(g);
                            }
                            // Precedence makes this ((carsTotal - delayCounter) >> 2) + 1 steps of
                            // icon height + 2 below a 5-pixel margin. For example, carsTotal 10
                            // and delayCounter 2 give 3 steps. A title rectangle starting above
                            // that point sets delayCounter to -1.
                            if ((isSecondPick || bonusMode) && itemRects[5] < 5 + ((carsTotal - delayCounter >> 2) + 1) * (iconSprites[0].height + 2))
                                delayCounter = -1;
                        }
                        drawEdge(g);
                        // Each dirty entry is redrawn with drawCars(g, true). A clean entry causes
                        // only one repaint of whichever of the label area, the saved rectangle or
                        // the title rectangle it overlaps. Each of those is repainted at most once
                        // because its flag is cleared.
                        for (int j = dCount - 1; j >= 2; j--) {
                            if (dirtyFlags[j]) {
                                int jo = j << 2;
                                drawRect(g, itemRects[jo], itemRects[jo + 1], itemRects[jo + 2], itemRects[jo + 3]);
                                drawCars(g, true);
                                drawEdge(g);
                                // A redrawn entry that overlaps the score or title rectangle marks
                                // that text for redraw afterwards, since drawCars may have painted
                                // over it.
                                if (!dirtyFlags[0] && rectsOverlap(itemRects, jo, itemRects, 0)) dirtyFlags[0] = true;
                                if (!needSame && rectsOverlap(itemRects, jo, itemRects, 4)) needSame = true;
                            }
                            else if (labelPending && rectsOverlap(cellLevels, 0, itemRects, j << 2)) {
                                drawRect(g, cellLevels[0], cellLevels[1], cellLevels[2], cellLevels[3]);
                                drawCars(g, false); drawEdge(g);
                                labelPending = false;
                            }
                            else if (tempB && rectsOverlap(rectBufferB, 0, itemRects, j << 2)) {
                                drawRect(g, rectBufferB[0], rectBufferB[1], rectBufferB[2], rectBufferB[3]);
                                drawCars(g, false); drawEdge(g);
                                tempB = false;
                            }
                            else if (dirtyFlags[1] && rectsOverlap(itemRects, 4, itemRects, j << 2)) {
                                drawRect(g, itemRects[4], itemRects[5], itemRects[6], itemRects[7]);
                                drawCars(g, false); drawEdge(g);
                                dirtyFlags[1] = false;
                            }
                            // Every entry from 2 up ends the frame clean. Only entries 0 and 1 can
                            // stay set for the text passes below.
                            dirtyFlags[j] = false;
                        }

                        setState(48);

                        if (dirtyFlags[0]) {
                            StringBuffer lbl = new StringBuffer();
                            lbl.append(getString(155)).append(accumulatedScore);
                            int lw = lbl.length() * stringWidth(getString(155));
                            drawStatusText(g, lbl.toString(), screenWidth - lw - 5, 5, 20);
                            dirtyFlags[0] = false;
                        }
                    } else {
                        // Full repaint: draw all cells
                        drawCars(g, true);
                        setState(48);
                        // Top-right score text
                        StringBuffer lbl = new StringBuffer();
                        lbl.append(getString(155)).append(accumulatedScore);
                        int lw = lbl.length() * stringWidth(getString(155));
                        drawStatusText(g, lbl.toString(), screenWidth - lw - 5, 5, 20);
                    }
                    drawStatusBar(g);
                    // The overlay pass is skipped in fastMode, except when menuMode is 3.
                    if (!fastMode || menuMode == 3) {
                        drawRect(g, 0, 0, screenWidth, screenHeight2);

                        if (crashed2) {
                            drawSpeedometer(g);
                        } else if (isSecondPick) {
                            drawIconGrid(g);
                            if (compactLayout || fastMode) {
                                if (inRace) {
                                    if (phase == 1 && stepIndex > 0 && timer > 100) {
                                        byte pd = patternCodes[stepIndex - 1];
                                        doorSprites[pd].paint(g, screenWidth >> 1, screenHeight2 - 10, 0);
                                    } else if (!boosted && (phase == 4 || phase == 5) && timer > 0) {
                                        doorSprites[Math.abs(carState)].paint(g, screenWidth >> 1, screenHeight2 - 10, 0);
                                    }
                                }
                            } else {
                                drawDashboard(g);
                            }
                        } else if (bonusMode) {
                            drawIconGrid(g);
                            drawDashboard(g);
                        }

                        drawEdge(g);
                    }

                    if (animating && !needsRedraw) {
                        boolean temp = rectsOverlap(itemRects, 4, cellLevels, 0);
                        if (needSame || temp) {
                            // If the title rectangle overlaps the label area but the title was not
                            // already due for redraw, the label area is repainted before the text.
                            if (temp && !needSame) {
                                drawRect(g, cellLevels[0], cellLevels[1], cellLevels[2], cellLevels[3]);
                            }
                            if (titleText != null) {
                                int txY = 3 * screenHeight >> 4;
                                setState(48);
                                drawStatusText(g, titleText, screenWidth >> 1, txY, 17);
                                txY += lineHeight2;
                                if (paused2 && subtitleText != null) {
                                    drawStatusText(g, subtitleText, screenWidth >> 1, txY, 17);
                                }
                            }
                            dirtyFlags[1] = false;
                            if (temp) {
                                drawEdge(g);
                            }
                        }
                    } else {
                        if (titleText != null) {
                            int txY = 3 * screenHeight >> 4;
                            setState(48);
                            drawStatusText(g, titleText, screenWidth >> 1, txY, 17);
                            txY += lineHeight2;
                            if (paused2 && subtitleText != null) {
                                drawStatusText(g, subtitleText, screenWidth >> 1, txY, 17);
                                txY += lineHeight2;
                            }
                            if (errorText != null) {
                                setState(36);
                                drawStatusText(g, errorText, screenWidth >> 1, txY, 17);
                            }
                        }
                    }
                }

                if (screenState == 15) {
                    isAnimating = false;
                    drawRowList(g);
                } else if ((screenState == 22 || screenState == 13 || screenState == 12 || screenState == 19) && needsRedraw) {
                    setState(32);
                    drawFramedPanel(g, screenWidth >> 3, headerX - 8, 3 * screenWidth >> 2, headerY + lineHeight2 + 16, getString(13), getString(14));
                    drawScrollList(g);
                }

                if (screenState == 17) {
                    int cx = screenWidth >> 1;
                    int cy = 3 * screenHeight >> 4;
                    setState(48);
                    if (hasBonusLife) {
                        drawStatusText(g, getString(229), cx, cy, 17);
                        cy += lineHeight2 + 8;
                    }
                    if (achievementsChanged) {
                        drawStatusText(g, getString(227), cx, cy, 17);
                        cy += lineHeight2;
                        drawStatusText(g, getString(228), cx, cy, 17);
                    }
                }
                // State 8 shows the prompt only once countdown is zero or below. State 17 shows it
                // unconditionally below.
                if ((screenState == 8) && countdown <= 0) {
                    setState(32);
                    int ty = screenHeight2 - (lineHeight2 >> 1);
                    drawStatusText(g, getString(236), screenWidth >> 1, ty, 65);
                }
                if (screenState == 17) {
                    setState(32);
                    int ty = screenHeight2 - (lineHeight2 >> 1);
                    drawStatusText(g, getString(236), screenWidth >> 1, ty, 65);
                }
                break;
            case 9:
                if (needsRedraw) { drawBackground(g); drawMenu(g); }
                break;
            case 11:
                if (action == 44 && needsRedraw) {
                    drawBackground(g); drawTitle(g); drawScrollList(g);
                    drawLabels(g, getString(13), getString(14));
                    break;
                }
                // otherwise handled like the alert screens below
            case 10:
            case 14:
            case 33:
                if (!hasTitle) {
                    // Without a title, a dirty background forces the list and labels to redraw as
                    // well.
                    needsRedraw |= backgroundDirty;
                    drawMessage(g, messageUpper, true);
                    if (needsRedraw) {
                        drawScrollList(g);
                    }
                } else if (needsRedraw) {
                    drawBackground(g); drawTitle(g); drawScrollList(g);
                }
                if (needsRedraw) {
                    if (screenState == 14 || screenState == 33) drawPriceColumn(g);
                    if (screenState == 33) drawLabels(g, getString(246), null);
                    else drawLabels(g, getString(13), getString(14));
                }
                break;
            case 18:
            case 23:
                if (needsRedraw) {
                    drawBackground(g); drawTitle(g); drawScrollList(g);
                    drawLabels(g, null, getString(12));
                }
                break;
            case 20:
                if (needsRedraw) {
                    drawBackground(g); drawTitle(g); drawScrollList(g);
                    drawLabels(g, null, getString(12));
                }
                break;
            case 21:
                if (needsRedraw) {
                    drawBackground(g); drawGrid(g);
                    drawLabels(g, null, getString(12));
                }
                break;
            case 24:
                if (!hasTitle) {
                    needsRedraw |= backgroundDirty;
                    drawMessage(g, messageUpper, true);
                    if (needsRedraw) drawScrollList(g);
                } else if (needsRedraw) {
                    drawBackground(g); drawTitle(g); drawScrollList(g);
                }
                if (needsRedraw) {
                    drawLabels(g, getString(176), getString(12));
                }
                break;
            case 32:
                if (needsRedraw) {
                    drawBackground(g); drawTitle(g); drawScrollList(g);
                    drawLabels(g, getString(176), null);
                }
                break;
            case 34:
                if (needsRedraw) {
                    drawBackground(g); drawTitle(g); drawScrollList(g);
                    drawLabels(g, null, getString(12));
                }
                break;
            case 99:
                // This state redraws every frame, regardless of needsRedraw.
                setTitle(getString(345));
                drawBackground(g); drawTitle(g); drawLanguageMenu(g);
                if (hasSelection) drawLabels(g, getString(11), getString(12));
                else drawLabels(g, getString(11), null);
                break;
            default:
                if (needsRedraw) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (screenState == 0) {
                        // Centres the splash vertically in the height less 13 pixels. The
                        // subtraction runs before the shift: a height of 208 and an image of 100
                        // give (208 - 100 - 13) >> 1 = 47.
                        int logoY = screenHeight - splashImage.getHeight() - 13 >> 1;
                        g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, logoY, Graphics.TOP | Graphics.LEFT);
                    } else if (overlayItems != null) {
                        drawOverlay(g, overlayItems, 24, screenWidth >> 1, screenHeight >> 1, 0);
                    } else if (bgImage != null) {
                        bgImage.getWidth();
                        Image bgTile = bgImage;
                        imageLoaded = true;
                        g.drawImage(bgTile, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                // Loading progress bar (state 0 only)
                if (screenState == 0) {
                    drawProgressBar(g, progressValue, 8, true);
                }
                break;
        }
        // Cheat overlay, drawn for every screen state
        if (cheatEnabled && cheatLevel > 0) {
            setState(32);
            drawStatusText(g, "CHEAT ENABLED", 5, 5, 20);
            drawStatusText(g, cheatText, 5, 5 + lineHeight2, 20);
        }
        // Cleared after every frame, so later frames take the partial path until a redraw is
        // requested again.
        needsRedraw = false;
    }

    /**
     * frameData holds six shorts per car. Slot 0 is nonzero once the car is owned. Slots 1 to 5
     * are bitmasks with bit status set for each owned option of that part type. status must be
     * below 16, and types outside 0..5 report false.
     */
    private boolean hasLevelFlag(int level, int type, int status) {
        if (type == 0) return frameData[level*6+0] != 0;
        if (type == 1) return (frameData[level*6+1] >> status & 1) != 0;
        if (type == 2) return (frameData[level*6+2] >> status & 1) != 0;
        if (type == 3) return (frameData[level*6+3] >> status & 1) != 0;
        if (type == 4) return (frameData[level*6+4] >> status & 1) != 0;
        if (type == 5) return (frameData[level*6+5] >> status & 1) != 0;
        return false;
    }

    /**
     * Switches to state 33 when the cost exceeds totalScore, and to state 14 otherwise. With
     * bsLevel 0, currentLevel is used as the car index; otherwise frameIndex is. strings is
     * replaced by a one-element array holding the message body.
     */
    private void showResultMessage() {
        strings = new String[1];
        StringBuffer s = new StringBuffer(getString(252));
        int idx = frameIndex;
        if (bsLevel == 0) idx = currentLevel;
        int cost = lookupStat(idx, bsLevel, currentLevel, 0);
        
        if (cost > totalScore) {
            screenState = 33;
            showMessage(getString(293), bsLevel == 0 ? 336 : 337, 20);
            return;
        }
        
        screenState = 14;
        s.append(getString(lookupStat(idx, bsLevel, currentLevel, 2)));
        // A line break before the price is inserted only for languageIndex 0.
        s.append(getString(253)).append(new StringBuffer().append(languageIndex == 0?"\n":"").append(getString(155)).toString()).append(cost).append(getString(254));
        strings[0] = s.toString();
        showMessage(getString(293), -3, 20);
    }

    /**
     * The cost is deducted and the item granted only when totalScore covers it; otherwise nothing
     * changes and false is returned. Type 0 buys the car itself.
     */
    private boolean purchaseLevel(int idx, int type, int status) {
        int cost = lookupStat(idx, type, status, 0);
        if (totalScore >= cost) {
            totalScore -= cost;
            if (type == 0) {
                 // Buying a car owns option 0 of every part type (bit 0 in each mask) and installs
                 // option 0 in every slot.
                 frameData[idx*6+0] = 1;
                 frameData[idx*6+1] = 1;
                 frameData[idx*6+2] = 1;
                 frameData[idx*6+3] = 1;
                 frameData[idx*6+4] = 1;
                 frameData[idx*6+5] = 1;
                 itemFlags[idx*6+1] = 0;
                 itemFlags[idx*6+2] = 0;
                 itemFlags[idx*6+3] = 0;
                 itemFlags[idx*6+4] = 0; 
                 itemFlags[idx*6+5] = 0;
            } else {
                // The cast keeps the mask within a short. Status 15 sets the sign bit.
                if (type == 1) frameData[idx*6+1] |= (short) (1 << status);
                else if (type == 2) frameData[idx*6+2] |= (short) (1 << status);
                else if (type == 3) frameData[idx*6+3] |= (short) (1 << status);
                else if (type == 4) frameData[idx*6+4] |= (short) (1 << status);
                else if (type == 5) frameData[idx*6+5] |= (short) (1 << status);
            }
            applyLevelMask(idx, type, status);
            return true;
        }
        return false;
    }

    /**
     * Returns the installed option for part types 1 to 5. It returns -1 when the car index is
     * negative, the car is not owned, or the type is out of range.
     */
    private int getInstalledPart(int carIndex, int type) {
        if (carIndex >= 0 && hasLevelFlag(carIndex, 0, 0)) {
            if (type == 1) return itemFlags[carIndex*6+1];
            if (type == 2) return itemFlags[carIndex*6+2];
            if (type == 3) return itemFlags[carIndex*6+3];
            if (type == 4) return itemFlags[carIndex*6+4];
            if (type == 5) return itemFlags[carIndex*6+5];
            return -1;
        }
        return -1;
    }

    /**
     * Only owned options can be installed. The rating moves by the difference between the new and
     * the old option's stat 1, so reinstalling the same option leaves it unchanged.
     */
    private boolean installPart(int carIndex, int type, int option) {
        if (!hasLevelFlag(carIndex, type, option)) {
            return false;
        }
        if (type == 1) {
            byte previous = itemFlags[carIndex*6+1];
            carRatings[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            // updateCarStats runs while itemFlags still holds the previous option. The new option
            // is stored after it.
            updateCarStats(carIndex);
            itemFlags[carIndex*6+1] = (byte) option;
            return true;
        }
        if (type == 2) {
            byte previous = itemFlags[carIndex*6+2];
            carRatings[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            updateCarStats(carIndex);
            itemFlags[carIndex*6+2] = (byte) option;
            return true;
        }
        if (type == 3) {
            byte previous = itemFlags[carIndex*6+3];
            carRatings[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            updateCarStats(carIndex);
            itemFlags[carIndex*6+3] = (byte) option;
            return true;
        }
        if (type == 4) {
            byte previous = itemFlags[carIndex*6+4];
            carRatings[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            updateCarStats(carIndex);
            itemFlags[carIndex*6+4] = (byte) option;
            return true;
        }
        if (type == 5) {
            byte previous = itemFlags[carIndex*6+5];
            carRatings[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            updateCarStats(carIndex);
            itemFlags[carIndex*6+5] = (byte) option;
            return true;
        }
        return false;
    }

    /**
     * Stat 0 is the price, stat 1 the rating change and stat 2 a string id. Other stat numbers
     * exist only for some types. Any unlisted combination, an option past its table, or a carIndex
     * at or beyond carCount returns -1.
     */
    private int lookupStat(int carIndex, int type, int option, int stat) {
        if (carIndex >= carCount) {
            return -1;
        }
        switch (type) {
            case 0:
                // Every car costs a flat 25000.
                if (stat == 0) return 25000;
                if (stat == 1) return carStats[carIndex*6+1];
                if (stat == 2) return carStats[carIndex*6+2];
                if (stat == 3) return carStats[carIndex*6+3];
                // Stat 5 for a car reads slot 4. Slot 5 is the base for paint stat 4 below.
                if (stat == 5) return carStats[carIndex*6+4];
                break;
            case 1:
                // Each table is flat with one row per option: paint has 2 values for 12 options,
                // engine 5 for 8, suspension 4 for 5, wheels 3 for 7 and body 3 for 6.
                if (option >= 12) return -1;
                if (stat == 0) return paintStats[option*2+0];
                if (stat == 1) return paintStats[option*2+1];
                // Paint string ids are consecutive, starting at 114.
                if (stat == 2) return 114 + option;
                if (stat == 4) return carStats[carIndex*6+5] + option;
                break;
            case 2:
                if (option >= 8) return -1;
                if (stat == 0) return engineStats[option*5+0];
                if (stat == 1) return engineStats[option*5+1];
                if (stat == 2) return engineStats[option*5+2];
                if (stat == 3) return engineStats[option*5+3];
                if (stat == 5) return engineStats[option*5+4];
                break;
            case 3:
                if (option >= 5) return -1;
                if (stat == 0) return suspensionStats[option*4+0];
                if (stat == 1) return suspensionStats[option*4+1];
                if (stat == 2) return suspensionStats[option*4+2];
                if (stat == 4) return suspensionStats[option*4+3];
                break;
            case 4:
                if (option >= 7) return -1;
                if (stat == 0) return wheelStats[option*3+0];
                if (stat == 1) return wheelStats[option*3+1];
                if (stat == 2) return wheelStats[option*3+2];
                break;
            case 5:
                if (option >= 6) return -1;
                if (stat == 0) return bodyStats[option*3+0];
                if (stat == 1) return bodyStats[option*3+1];
                if (stat == 2) return bodyStats[option*3+2];
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * The record is two header values (1 and the length 6) followed by languageIndex. The field
     * widths must add up to the array length.
     */
    private void saveSettings() {
        bufferPos = 0;
        buffer = new byte[6];
        writeValue(0, 1);
        writeValue(0, 6); 
        writeValue(2, languageIndex);
        writeBlock(5, buffer);
    }

    private void loadSettings() {
        // Reading starts at offset 2, past the two header values.
        bufferPos = 2;
        if (checkBlock(5, 6)) {
             languageIndex = readValue(2);
        }
    }
    /**
     * Fields are written in exactly the order loadProgress reads them. Their total width must
     * equal the array length of 29, which is also written into the header.
     */
    private void saveProgress() {
        bufferPos = 0;
        buffer = new byte[29];
        writeValue(0, 1); writeValue(0, 29);
        writeValue(2, savedStatA); writeValue(2, earnedMask); writeValue(2, savedStatC);
        // A zero is written after consecutiveMoves and skipped on load, keeping the layout
        // aligned.
        writeValue(1, consecutiveMoves); writeValue(1, 0);
        writeValue(0, hasBestCombo ? 1 : 0); writeValue(0, bestCombo); writeValue(0, bestMoves);
        writeValue(0, hasBestScore ? 1 : 0); writeValue(0, bestScore2);
        writeValue(0, hasBestSpeed ? 1 : 0); writeValue(0, bestSpeed);
        writeValue(0, hasBestBonus ? 1 : 0); writeValue(0, bestBonus);
        writeValue(0, hasBestStreak ? 1 : 0); writeValue(0, bestStreak);
        writeBlock(3, buffer);
    }
    private void loadProgress() {
        // Only these four fields are reset when no valid record exists. The best-record fields
        // keep their current values.
        savedStatA = 0; earnedMask = 0; savedStatC = 0; consecutiveMoves = 0;
        if (checkBlock(3, 29)) {
            bufferPos = 2;
            savedStatA = readValue(2); earnedMask = readValue(2); savedStatC = readValue(2);
            consecutiveMoves = readValue(1); readValue(1); // skip padding
            hasBestCombo = readValue(0) != 0; bestCombo = readValue(0); bestMoves = readValue(0);
            hasBestScore = readValue(0) != 0; bestScore2 = readValue(0);
            hasBestSpeed = readValue(0) != 0; bestSpeed = readValue(0);
            hasBestBonus = readValue(0) != 0; bestBonus = readValue(0);
            hasBestStreak = readValue(0) != 0; bestStreak = readValue(0);
        }
    }
}
