import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
  private static int frameTicks;
  private static int screenHeight2 = 175;
  public static int baseSpeed = 43;
  private int visibleRows;
  private SpriteFrame[] hintSprites;
  private SpriteFrame[] barSprites;
  private static int helpCounter;
  public int mode;
  public short[] xs;
  public short[] ys;
  public short[] zs;
  public short[] sizes;
  public short[] kinds;
  public byte[] types;
  public boolean[] visible;
  public boolean[] enabledFlags;
  public byte[] packedMap;
  private boolean gameOver;
  private boolean compactLayout;
  private boolean crashed2;
  private boolean isSecondPick;
  private boolean bonusMode;
  private boolean fastMode;
  private boolean needsRedraw;
  private int playerLevel;
  public String nameText;
  public String infoText;
  public int points;
  public int speed;
  public int viewTop;
  private int[] carValues = new int[9];
  private int accuracy;
  private int accumulatedScore;
  private int bonusScore;
  public int offsetX;
  public int offsetY;
  public byte[] levelData;
  public static int screenWidth;
  public static int screenHeight;
  public int distance;
  public int col;
  public byte[] saveBytes;
  public boolean[] options;
  public boolean active;
  public int selection;
  public int[] records;
  public int[] recordLevels;
  public boolean boostActive = false;
  private int lapsDone;
  private int collisionSource;
  private short[] frameData;
  private int credits;
  private int totalScore;
  public byte[] cardGrid;
  public int cursorRow;
  public int cursorCol;
  public int menuItemCount;
  public int computedScore;
  public boolean bonusActive;
  public boolean checkedOnce;
  public boolean hadBonus;
  public boolean hasNewRecord;
  public boolean isDone;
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
  private int hintCount;
  private int scrollEnd;
  private int resetFlag;
  private int savedStatA;
  private int earnedMask;
  private int consecutiveMoves;
  private boolean achievementsChanged;
  private boolean hasBonusLife;
  public boolean[] cellRevealed;
  public String messageUpper;
  public static String[] messageLines;
  public static byte[] lineStyles;
  public static boolean isScrolling;
  public static int firstVisibleLine;
  public static int lineHeight2;
  public static int scrollPos;
  public static int scrollTarget;
  public static int scrollMax;
  public static int headerY;
  public static int textX;
  public static int headerX;
  public static int markerWidth;
  public static int bestScore3;
  public static boolean paused;
  public static int scrollbarColor;
  public static int scrollDir;
  public static int scrollThumbSize;
  public boolean hasTitle;
  private int tileCols;
  private int tileRows;
  private int mapCols;
  private int mapRows;
  private int baseValue;
  private int cameraY;
  public int totalEntities;
  public SpriteFrame[] entitySprites;
  public byte[] colorBytes;
  public int[] entityX;
  public int[] entityY;
  public int entityCount;
  public int fixedCount;
  public short[] fixedKinds;
  public int[] fixedX;
  public int[] fixedY;
  public int movingCount;
  public short[] movingKinds;
  public int[] movingX;
  public int[] movingY;
  public int staticCount;
  public short[] staticKinds;
  public short[] heights;
  public short[] depths;
  public boolean[] staticFlags;
  public int trafficCount;
  public int cursor;
  public int[] sizeTable;
  private Image bufferImage;
  private byte[] bitstream;
  private int byteIndex;
  private int curByte;
  private int bitsLeft;
  public static int[] palette2;
  public static byte[] paletteFlags;
  public int screenState;

  private void showLevelIntro() {
    screenState = 32;
    palette2[0] = 321 + clampLevel(credits) - 1;
    palette2[2] = hadBonus ? 247 : -1;
    setTitle(getText(226));
    renderBlock(palette2, paletteFlags, 15, 35, screenWidth - 30, screenHeight - 35 - 20, true, 0xFFFFFF);
    handleMenuInput(1, 8);
    needsRedraw = true;
  }

  public final void setState(int state) {
    TextUtil.setFontMode(this, state);
  }

  /**
   * Returns -1 while a scroll is running, 0 when already at that end, and 1 when a new scroll
   * starts. Forward moves toward 0, backward toward scrollMax, each by at most amount.
   */
  private int startScroll(boolean forward, int amount) {
    if (isScrolling) return -1;
    if (forward) {
      if (scrollPos <= 0) return 0;
      // Clamped at 0, so scrollPos 10 with amount 30 targets 0.
      scrollTarget = scrollPos - (scrollPos < amount ? scrollPos : amount);
      // scrollDir is a rate in 1/256 steps per tick. 128 is half a step, so 4 ticks move 2.
      scrollDir = -128;
    } else {
      if (scrollPos >= scrollMax) return 0;
      scrollTarget = scrollPos < scrollMax - amount ? scrollPos + amount : scrollMax;
      scrollDir = 128;
    }
    isScrolling = true;
    needsRedraw = true;
    return 1;
  }

  private void showMessage(String t, int fill, int bottomMargin) {
    hasTitle = false;
    int[] fillBuf = new int[1];
    byte[] styleBuf = new byte[1];
    fillBuf[0] = fill;
    styleBuf[0] = 0x21;
    renderBlock(fillBuf, styleBuf, 15, 130, screenWidth - 30, screenHeight - 130 - bottomMargin, true, 0xFFFFFF);
    if (headerY < screenHeight - 130 - 20) {
      // Places the text a quarter of the spare height below the box top. With screenHeight 320 and
      // headerY 100 there are 70 pixels to spare, giving 147. When the text is taller than the
      // box, headerX keeps its old value.
      headerX = 130 + (screenHeight - 130 - 20 - headerY >> 2);
    }
    messageUpper = t.toUpperCase();
  }

  private void showIcon(int fill, byte style) {
    int[] fillBuf = new int[1];
    byte[] styleBuf = new byte[1];
    fillBuf[0] = fill;
    styleBuf[0] = style;
    renderBlock(fillBuf, styleBuf, 15, 35, screenWidth - 30, screenHeight - 35 - 20, true, 0xFFFFFF);
  }

  private void showIconCentered(int fill, byte style) {
    int[] fillBuf = new int[1];
    byte[] styleBuf = new byte[1];
    fillBuf[0] = fill;
    styleBuf[0] = style;
    // The box spans the middle three quarters of the screen less 16 pixels. A width of 240 gives x
    // 38 and a box width of 164.
    renderBlock(fillBuf, styleBuf, (screenWidth >> 3) + 8, 0, (screenWidth * 3 >> 2) - 16, screenHeight, false, 0);
    setState(32);
    // Centers the text block vertically on the screen.
    headerX = screenHeight - headerY - lineHeight2 >> 1;
  }

  private void renderBlock(int[] fillColor, byte[] style, int x, int y, int width, int height, boolean centered, int icon) {
    TextUtil.wrapText(this, fillColor, style, x, y, width, height, centered, icon);
  }

  private void updateScroll() {
    if (isScrolling) {
      int delta = frameTicks * scrollDir >> 8;
      // The step is capped at the remaining distance so the position lands exactly on
      // scrollTarget, which is the only thing that ends the scroll.
      if (Math.abs(delta) > Math.abs(scrollTarget - scrollPos)) {
        delta = scrollTarget - scrollPos;
      }
      scrollPos += delta;
      if (scrollPos == scrollTarget) {
        isScrolling = false;
      }
      needsRedraw = true;
    }
  }

  private void drawScrollList(Graphics g) {
    // Lines start scrollPos above the box top, and the clip hides the parts outside the box.
    int y = headerX - scrollPos;
    setClipArea(g, textX - 2, headerX, markerWidth + 4, bestScore3 + 3);
    int maxY = headerX + bestScore3;
    int i = firstVisibleLine;
    while (i < messageLines.length && y < maxY) {
      int s = lineStyles[i];
      setState(s);
      // Skips lines that lie wholly above the top. Partly visible lines are drawn and clipped.
      if (y + lineHeight2 > headerX) {
        int x = textX;
        // The low two bits of the style choose the alignment: 1 centers on the box and 2 anchors
        // at its right edge.
        int align = s & 3;
        if (align == 1) {
          x = textX + (markerWidth >> 1);
        } else if (align == 2) {
          x += markerWidth;
        }
        int anchor = align | 0x10;
        int clipY = 0;
        if (screenState != 31) {
          drawText(g, messageLines[i], x, y, anchor);
        }
      }
      y += lineHeight2;
      i++;
    }
    resetClip(g);
    if (paused) {
      g.setColor(scrollbarColor);
      // The thumb offset is scrollPos scaled by track height over headerY, so headerY must be
      // nonzero whenever paused is set.
      int barY = headerX + scrollPos * bestScore3 / headerY + 1;
      int barX = textX + markerWidth + (textX - 5 >> 1) + 1;
      g.drawRect(barX, headerX, 5, bestScore3);
      g.setColor(scrollbarColor);
      g.fillRect(barX + 1, barY, 4, scrollThumbSize);
    }
  }

  private void drawMenu(Graphics ctx) {
    drawTitle(ctx);
    int rx = screenWidth - 15;
    int dy = 35;
    if (hasNewRecord) {
      setState(36);
      drawText(ctx, getText(isDone ? 295 : 294), screenWidth >> 1, dy, 17);
      dy += lineHeight2;
    }
    setState(32);
    drawText(ctx, getText(307 + playerLevel), screenWidth >> 1, dy, 17);
    dy += lineHeight2 << 1;
    String cur = getText(155);
    // Rows that draw nothing leave dy unchanged, so they leave no gap.
    for (int row = 1; row <= menuItemCount; row++) {
      switch (row) {
        case 1:
          drawText(ctx, getText(218), 3, dy, 20);
          drawText(ctx, cur + accumulatedScore, rx + 10, dy, 24);
          dy += lineHeight2;
          break;
        case 2:
          if (bonusActive) {
            drawText(ctx, getText(220), 3, dy, 20);
            drawText(ctx, cur + bonusScore, rx + 10, dy, 24);
            dy += lineHeight2;
          }
          break;
        case 3:
          // The multiplier is shown in tenths and skips 1.4. Level 0 gives " x0.7", level 3 gives
          // " x1.0" and level 7 gives " x1.5". This format holds only while k is below 20.
          int k = 7 + playerLevel + (playerLevel >= 7 ? 1 : 0);
          StringBuffer sb = new StringBuffer();
          sb.append(" x").append(k >= 10 ? "1" : "0").append(".").append(k >= 10 ? k - 10 : k);
          drawText(ctx, getText(221), 3, dy, 20);
          drawText(ctx, sb.toString(), rx + 10, dy, 24);
          dy += lineHeight2;
          break;
        case 4:
          drawText(ctx, getText(224), 3, dy, 20);
          drawText(ctx, cur + computedScore, rx + 10, dy, 24);
          dy += lineHeight2 + lineHeight2;
          break;
        case 5:
          // The highlight style is set only around this row and put back to 32 afterward.
          if (checkedOnce) setState(36);
          drawText(ctx, getText(174), 3, dy, 20);
          drawText(ctx, getText(66 + clampLevel(credits)), rx + 10, dy, 24);
          dy += lineHeight2 + lineHeight2;
          if (checkedOnce) setState(32);
          break;
        case 6:
          if (!bonusActive && !gameOver) break;
          setState(32);
          drawText(ctx, getText(175), screenWidth >> 1, dy, 17);
          dy += lineHeight2;
          setState(32);
          drawText(ctx, getText(lookupStat(collisionSource, 0, 0, 2)), 15, dy, 20);
          // Centers the bar vertically in the row using half the height difference.
          drawValueBar(ctx, collisionSource, screenWidth - 15, dy + (lineHeight2 - barSprites[4].height >> 1), false);
          dy += lineHeight2 << 1;
          break;
        case 7:
          if (crashed2 && !bonusActive && !gameOver && helpCounter < 6) {
            // The scroll list draws from headerX, so headerX is moved to the current row.
            headerX = dy;
            drawScrollList(ctx);
          }
          break;
      }
    }
    drawPriceColumn(ctx);
    if (menuItemCount == 7) {
      // Soft keys appear only when all seven rows are shown. The second key is dropped after a
      // bonus or game over.
      drawSoftKeys(ctx, getText(176), (bonusActive || gameOver) ? null : getText(338));
    }
  }

  private void drawGrid(Graphics g) {
    StringBuffer sb = new StringBuffer();
    short cellH = hintSprites[4].height;
    setState(32);
    // Computed once, leaving room for three text lines; a value of 0 means it has not been
    // computed yet.
    if (visibleRows == 0) {
      visibleRows = (screenHeight - 35 - lineHeight2 * 3 - 4) / cellH;
    }
    int totalH = cellH * visibleRows;
    int gridY = Math.max(35, (screenHeight - totalH >> 1) - 8);
    int rowY = gridY + (cellH >> 1);

    for (int r = 0; r < visibleRows; r++) {
      // Three columns sit at one, two and three quarters of the screen width.
      int cx = screenWidth >> 2;
      for (int c = 0; c < 3; c++) {
        // hintCount is the first visible row, and each row holds 3 cells.
        int idx = (hintCount + r) * 3 + c;
        boolean cursor = (resetFlag == c && scrollEnd == hintCount + r);
        // Cursor frame sprites are painted first so the cell content draws over them.
        if (cursor) {
          hintSprites[4].paint(g, cx, rowY, 0);
          hintSprites[5].paint(g, cx, rowY, 0);
          hintSprites[6].paint(g, cx, rowY, 0);
          hintSprites[7].paint(g, cx, rowY, 0);
        }
        if (cellRevealed[idx]) {
          hintSprites[packedMap[idx]].paint(g, cx, rowY, 0);
          if (cursor) {
            sb.append(getText(177));
          }
        } else {
          hintSprites[3].paint(g, cx, rowY, 0);
        }
        if (cursor) {
          sb.append(getText(178 + idx));
        }
        cx += screenWidth >> 2;
      }
      rowY += cellH + 2;
    }

    g.setColor(0xFFFFFF);
    int barH = (cellH + 2) * visibleRows;
    // Thumb offset and length are hintCount and visibleRows scaled by barH/13. With barH 130 and
    // hintCount 2 the offset is 20.
    int barY = gridY + hintCount * barH / 13;
    int barX = screenWidth - 17 - 1;
    g.drawRect(barX, gridY, 5, barH);
    g.fillRect(barX + 1, barY + 1, 5 - 1, visibleRows * barH / 13);

    drawTitle(g);
    setState(32);
    String txt = sb.toString();
    int labelY = rowY + (8 - (cellH >> 1));
    // Keeps the label at least three lines above the bottom so a split second line still fits.
    labelY = Math.min(labelY, screenHeight - 3 * lineHeight2);
    if (textWidth(txt) >= screenWidth - 30) {
      int half = txt.length() >> 1;
      // Splits at the last space in the first half, and the second line starts after that space.
      int bp = txt.substring(0, half).lastIndexOf(32);
      drawTextRange(g, txt, 0, bp, screenWidth >> 1, labelY, 17);
      drawTextRange(g, txt, bp + 1, txt.length() - bp - 1, screenWidth >> 1, labelY + lineHeight2, 17);
    } else {
      drawText(g, txt, screenWidth >> 1, labelY, 17);
    }
  }

  /**
   * Each mode picks a cardGrid slot in bit and a group of three tier bits in prev. Tiers are
   * cumulative, so reaching a higher tier sets the lower bits too.
   */
  private void applyAchievements() {
    int prev = 0;
    int bit = -1;
    if (fastMode) {
      bit = 5;
      if (lapsDone >= 20) {
        prev = (1 << 15) | (1 << 16) | (1 << 17);
      } else if (lapsDone >= 10) {
        prev = (1 << 15) | (1 << 16);
      } else if (lapsDone >= 5) {
        prev = (1 << 15);
      }
      // A record is replaced only by a strictly higher value, and the first positive result always
      // counts.
      if (lapsDone > 0 && (!hasBestStreak || lapsDone > bestStreak)) {
        bestStreak = lapsDone;
        hasBestStreak = true;
        hasBonusLife = true;
      }
    } else if (crashed2) {
      bit = compactLayout ? 3 : 0;
      // The results of decodeIndex are read back through col and distance.
      decodeIndex(carValues[3]);
      int c2 = col;
      int r2 = distance;
      if (c2 >= 10) {
        prev = (1 << 0) | (1 << 1) | (1 << 2);
      } else if (c2 >= 7) {
        prev = (1 << 0) | (1 << 1);
      } else if (c2 >= 4) {
        prev = (1 << 0);
      }
      if (c2 > 0 || r2 > 0) {
        // Combo is compared first, and moves break ties.
        if (!hasBestCombo || c2 > bestCombo || (c2 == bestCombo && r2 > bestMoves)) {
          bestCombo = c2;
          bestMoves = r2;
          hasBestCombo = true;
          hasBonusLife = true;
        }
      }
      if (compactLayout && bonusActive) {
        consecutiveMoves++;
        if (consecutiveMoves >= 20) {
          prev |= (1 << 3) | (1 << 4) | (1 << 5);
        } else if (consecutiveMoves >= 10) {
          prev |= (1 << 3) | (1 << 4);
        } else if (consecutiveMoves >= 5) {
          prev |= (1 << 3);
        }
      }
    } else if (isSecondPick) {
      if (!compactLayout) {
        bit = 1;
        if (accuracy >= 75) {
          prev = (1 << 6) | (1 << 7) | (1 << 8);
        } else if (accuracy >= 50) {
          prev = (1 << 6) | (1 << 7);
        } else if (accuracy >= 25) {
          prev = (1 << 6);
        }
        if (accuracy > 0 && (!hasBestScore || accuracy > bestScore2)) {
          bestScore2 = accuracy;
          hasBestScore = true;
          hasBonusLife = true;
        }
      } else {
        bit = 4;
        if (accuracy >= 20) {
          prev = (1 << 9) | (1 << 10) | (1 << 11);
        } else if (accuracy >= 10) {
          prev = (1 << 9) | (1 << 10);
        } else if (accuracy >= 5) {
          prev = (1 << 9);
        }
        if (accuracy > 0 && (!hasBestSpeed || accuracy > bestSpeed)) {
          bestSpeed = accuracy;
          hasBestSpeed = true;
          hasBonusLife = true;
        }
      }
    } else if (bonusMode) {
      bit = 2;
      if (accuracy >= 75) {
        prev = (1 << 12) | (1 << 13) | (1 << 14);
      } else if (accuracy >= 50) {
        prev = (1 << 12) | (1 << 13);
      } else if (accuracy >= 25) {
        prev = (1 << 12);
      }
      if (accuracy > 0 && (!hasBestBonus || accuracy > bestBonus)) {
        bestBonus = accuracy;
        hasBestBonus = true;
        hasBonusLife = true;
      }
    }

    // Flags a change only when prev adds bits that were not already saved.
    achievementsChanged |= (prev & savedStatA) != prev;
    savedStatA |= prev;

    if (boostActive) {
      achievementsChanged |= (1 & earnedMask) != 1;
      earnedMask |= 1;
    }

    if (!gameOver && bonusActive) {
      // Each cell has six slots, so row 1, column 2 and bit 4 give index 34. A slot stops counting
      // at 6, and isDone marks the step that reached 6.
      int idx = (cursorRow * 3 + cursorCol) * 6 + bit;
      if (cardGrid[idx] < 6) {
        cardGrid[idx]++;
        hasNewRecord = true;
        isDone = (cardGrid[idx] == 6);
      }
    }
  }

  private void applyTotalScoreBonus() {
    int prev = 0;
    // These tiers go into bits 12-17 of earnedMask, which is kept apart from savedStatA above.
    if (totalScore >= 100000) {
      prev = (1 << 12) | (1 << 13) | (1 << 14);
    } else if (totalScore >= 50000) {
      prev = (1 << 12) | (1 << 13);
    } else if (totalScore >= 10000) {
      prev = (1 << 12);
    }
    if (clampLevel(credits) >= 14) {
      prev |= (1 << 15) | (1 << 16) | (1 << 17);
    } else if (clampLevel(credits) >= 9) {
      prev |= (1 << 15) | (1 << 16);
    } else if (clampLevel(credits) >= 4) {
      prev |= (1 << 15);
    }
    achievementsChanged |= (prev & earnedMask) != prev;
    earnedMask |= prev;
  }

  private void applyLevelMask(int idx, int id, int value) {
    int prev = 0;
    // Each frameData entry spans 6 shorts, and entry 0 is not read here. When slots 1-5 all hold
    // these values, prev becomes 4094, which sets bits 1 to 11 at once.
    if (frameData[idx * 6 + 1] == 4095 && frameData[idx * 6 + 2] == 255
      && frameData[idx * 6 + 3] == 31 && frameData[idx * 6 + 4] == 127
      && frameData[idx * 6 + 5] == 63) {
      prev = 4094;
    } else if (id == 1) {
      prev = 2;
      if (value == 11) {
        prev = (1 << 1) | (1 << 6);
      }
    } else if (id == 2) {
      prev = 4;
      if (value == 7) {
        prev = (1 << 2) | (1 << 7);
      }
    } else if (id == 3) {
      prev = 8;
      if (value == 4) {
        prev = (1 << 3) | (1 << 8);
      }
    } else if (id == 4) {
      prev = 16;
      if (value == 6) {
        prev = (1 << 4) | (1 << 9);
      }
    } else if (id == 5) {
      prev = 32;
      if (value == 5) {
        prev = (1 << 5) | (1 << 10);
      }
    }
    achievementsChanged |= (prev & earnedMask) != prev;
    earnedMask |= prev;
  }

  private void loadLevel(byte[] data) {
    setBitstream(data);
    // A set flag bit means a header block follows. Its first 10 bits are skipped, and then
    // readHeader reads its own count.
    if (readBits(1) == 1) {
      readBits(10);
      readHeader();
    }

    readBits(1);
    int cellCount = readBits(16);
    int indexBits = readBits(4);
    int[] pool = new int[cellCount];
    for (int i = 0; i < cellCount; i++) {
      pool[i] = readBits(indexBits);
    }

    // Map entries index the pool, so their width follows the pool size. A pool of 5 entries gives
    // 3 bits each.
    int mapBits = bitWidth(cellCount);
    tileCols = readBits(16);
    tileRows = readBits(16);
    byte[] map = new byte[tileCols * tileRows];
    for (int i = 0; i < map.length; i++) {
      map[i] = (byte) readBits(mapBits);
    }
    // The layout is a fixed sequence, so every field must be read even when its value is unused,
    // or the trap sections start at the wrong bit.
    readBits(8);

    loadTiles();
    initTileMap(tileCols, tileRows, bufferImage, 15, 15);
    setViewSize(screenWidth, screenHeight2);

    int mapIdx = 0;
    for (int y = 0; y < tileRows; y++) {
      for (int x = 0; x < tileCols; x++) {
        setTile(x, y, 1 + pool[map[mapIdx]]);
        mapIdx++;
      }
    }

    // These sizes are in pixels, at 15 per tile as passed to initTileMap.
    mapCols = tileCols * 15;
    mapRows = tileRows * 15;
    int trapCount = readBits(10);
    // Wide enough for a single step across the whole pixel area.
    int coordBits = bitWidth(mapCols * mapRows + 1);
    int n = trapCount;
    while (n-- > 0) {
      int trapKind = readBits(10);
      int descCount = readBits(16);
      int abs = 0;
      int[] dx = new int[descCount];
      int[] dy = new int[descCount];
      int nearby = 0;
      // Positions are delta-coded as a running linear offset, split into column and row
      for (int d = 0; d < descCount; d++) {
        abs += readBits(coordBits);
        // abs and nearby carry over between entries, so offsets accumulate. With mapCols 300,
        // steps of 50 and 400 give (50,0) and then (150,1).
        while (abs >= mapCols) {
          abs -= mapCols;
          nearby++;
        }
        dx[d] = abs;
        dy[d] = nearby;
      }
      // readSection consumes the per-entry payload bits, so it must run right after the positions
      // of the same section.
      readSection(trapKind, descCount, dx, dy);
    }

    loadSprites(4098);

    Object claimed = null;
    SpriteFrame[] trapSprites = null;
    // Sized from the counts of every section before any object is added.
    totalEntities = staticCount + fixedCount + movingCount;
    totalEntities += entityCount;
    initObjects(totalEntities);

    // Objects are added in this order: static ones without the flag, moving ones, flagged static
    // ones, fixed ones, then header entities. Reordering these loops changes the object order.
    SpriteFrame[] staticSprites = loadSprites(4098);
    for (int i = 0; i < staticCount; i++) {
      if (!staticFlags[i]) {
        addObject(staticSprites[staticKinds[i]], heights[i], depths[i], 0);
      }
    }
    SpriteFrame[] movingSprites = loadSprites(4099 + cursorCol);
    for (int i = 0; i < movingCount; i++) {
      addObject(movingSprites[movingKinds[i]], movingX[i], movingY[i], 0);
    }
    SpriteFrame[] staticSprites2 = loadSprites(4098);
    for (int i = 0; i < staticCount; i++) {
      if (staticFlags[i]) {
        addObject(staticSprites2[staticKinds[i]], heights[i], depths[i], 0);
      }
    }
    for (int i = 0; i < fixedCount; i++) {
      addObject(trapSprites[fixedKinds[i]], fixedX[i], fixedY[i], 0);
    }
    for (int i = 0; i < entityCount; i++) {
      addObject(entitySprites[colorBytes[i]], entityX[i], entityY[i], 0);
    }
    // Cleared so the entity arrays start empty for the next header.
    entityCount = 0;
    if (totalEntities == 0) initObjects(0);

    // sizeTable holds screenWidth plus the stored offset, so subtracting screenWidth gets the
    // offset back; an offset of 120 gives 120. With no traffic entries, screenWidth is used
    // instead.
    baseValue = trafficCount != 0 ? sizeTable[takeRandomBits(5) % trafficCount] - screenWidth : screenWidth;

    viewTop = Math.max(11, 0);
    cameraY = viewTop;
    setCamera(-baseValue, -cameraY);
    // Drops the level data once parsing is done. Any later readBits needs a new setBitstream
    // first.
    bitstream = null;
  }

  private void readHeader() {
    int count = readBits(10);
    // The header entity arrays are sized by this count. Sections of types 6 to 11 append to them,
    // so those sections need the header to have been read.
    entityCount = totalEntities = 0;
    colorBytes = new byte[count];
    entityY = new int[count];
    entityX = new int[count];
    entitySprites = loadSprites(4097);
    releaseResource(4096);
    trafficCount = fixedCount = movingCount = 0;
    cursor = -1;
  }

  private void readSection(int type, int count, int[] offsets, int[] ys) {
    if (type == 0 || type == 1 || type == 2) {
      movingKinds = new short[count];
      movingX = new int[count];
      movingY = new int[count];
      // Type 0 kinds use 5 bits, while types 1 and 2 use 3 bits. Each such section replaces the
      // moving arrays from any earlier one.
      int bits = type == 0 ? 5 : 3;
      for (int i = 0; i < count; i++) {
        short k = (short) readBits(bits);
        movingKinds[i] = k;
        movingX[i] = offsets[i];
        movingY[i] = ys[i];
      }
      movingCount = count;
      return;
    }
    if (type == 3) {
      // These entries are read and discarded only to keep the stream position right.
      for (int i = 0; i < count; i++) {
        readBits(5);
      }
      return;
    }
    if (type == 4) {
      staticKinds = new short[count];
      heights = new short[count];
      depths = new short[count];
      staticFlags = new boolean[count];
      for (int i = 0; i < count; i++) {
        // Each entry is a 7-bit sprite index followed by one flag bit, in that order.
        short spriteIdx = (short) readBits(7);
        boolean flag = readBits(1) == 1;
        staticKinds[i] = spriteIdx;
        staticFlags[i] = flag;
        heights[i] = (short) offsets[i];
        depths[i] = (short) ys[i];
      }
      staticCount = count;
      return;
    }
    if (type >= 6 && type <= 11) {
      int sprite = type - 6;
      for (int i = 0; i < count; i++) {
        colorBytes[entityCount] = (byte) sprite;
        entityX[entityCount] = offsets[i];
        entityY[entityCount] = ys[i];
        entityCount++;
      }
      return;
    }
    // Types 5 and those above 12 read no per-entry bits.
    if (type == 12) {
      sizeTable = new int[count];
      for (int i = 0; i < count; i++) {
        sizeTable[i] = screenWidth + offsets[i];
      }
      trafficCount = count;
    }
  }

  private void loadTiles() {
    bufferImage = loadImage(4108);
  }

  private void setBitstream(byte[] d) {
    // Clearing bitsLeft makes the first read load byte 0.
    byteIndex = 0;
    curByte = 0;
    bitsLeft = 0;
    bitstream = d;
  }

  // Reads count bits from the level data, lowest bits first
  private int readBits(int count) {
    int out = 0;
    int bit = count;
    while (bit > 0) {
      if (bitsLeft == 0) {
        // Fetch the next byte only when the current one is used up. The mask keeps a negative byte
        // from spreading sign bits.
        curByte = bitstream[byteIndex++] & 0xFF;
        bitsLeft = 8;
      }
      int take = Math.min(bit, bitsLeft);
      // Each byte is consumed from its low end, so shifting by 8 - bitsLeft drops the bits already
      // read.
      int part = (curByte >> (8 - bitsLeft));
      // Keeps only the low take bits, and take is at most 8. For example, take 3 gives the mask
      // 0b111.
      part &= ~(-1 << take);
      // Later pieces land higher. A 4-bit read with 3 bits left takes those 3 as bits 0-2 and bit
      // 3 from the next byte.
      out |= part << (count - bit);
      bitsLeft -= take;
      bit -= take;
    }
    return out;
  }

  // Number of bits needed to store any value below n
  private static int bitWidth(int n) {
    int bits = -1;
    // Counts shifts until n - 1 is used up. n of 5 gives 3, n of 256 gives 8, and n of 1 or less
    // gives 0.
    while (n - 1 >> ++bits > 0) {}
    return bits;
  }
}
