public final class GameScreen
  extends BaseCanvas
{
  private SoundController gameLogic;
  public static int baseSpeed = 43;
  private static boolean upHeld;
  private static boolean downHeld;
  private static boolean fireHeld;
  private static boolean isTransition;
  private static boolean backHeld;
  private static boolean isMenuOpen;
  private static boolean backPressed;
  private static int selectedItem;
  public int itemCount2;
  public short[] cellTypes2;
  public short[] cellCounts3;
  public short[] cellLimits;
  public short[] cellLevels;
  public byte[] cueFlags;
  private boolean compactLayout;
  private boolean needsRedraw;
  private int cursor2;
  public int flameX;
  public int exhaustX;
  public int lives;
  private int leftLimit;
  public LowriderMIDlet midlet;
  public boolean cheatEnabled;
  public int cheatLevel;
  public int anchorX;
  public static String[] languageNames = { "ENGLISH", "ESPA?OL", "PORTUGU?S" };
  public static String[] languageLabels;
  public int languageIndex = 0;
  public boolean hasExtra;
  public int soundMode;
  public int lineHeight;
  public int maxRows;
  public boolean redrawBar;
  public boolean checkedOnce;
  public boolean autoRepeat;
  public int[] itemRects;
  private int collisionSource;
  private byte[] itemFlags;
  private short[] frameData;
  private int[] itemCosts;
  private int credits;
  private int totalScore;
  private static final int[] rowOffsets;
  public byte[] cardGrid;
  public byte bitFlags;
  public boolean dataLoaded;
  public int screenState;
  public static int bufferPos;
  public static byte[] buffer;
  private String[] labels;
  private boolean built;
  public int[] rawWords;
  public int[] cardFlags;
  public short[] itemValues;
  public int action;
  public int cursorCol;
  public int direction;
  public int suitIndex;
  public static boolean hasSelection;
  public static boolean finished;
  
  private void saveState()
  {
    bufferPos = 0;
    // The 78 bytes are filled exactly: a 2-byte header, 10 bytes of scalars, 16 bytes per group
    // for 3 groups, then 18 grid bytes (2+10+48+18). A new field needs a new size here and in the
    // length loadState checks.
    buffer = new byte[78];
    // The header is marker 1 followed by the total length, and checkBlock compares both on load.
    writeValue(0, 1);
    writeValue(0, 78);
    // A collisionSource of -1 is stored as the byte 255 and reads back as 255.
    writeValue(0, collisionSource);
    writeValue(0, bitFlags);
    writeValue(2, credits);
    writeValue(2, totalScore);
    for (int i = 0; i < 3; i++)
    {
      // Only slot 1 of each group keeps 16 bits. The other slots keep their low 8 bits, so they
      // must stay within 0..255 to survive a reload.
      writeValue(0, frameData[(i * 6 + 0)]);
      writeValue(1, frameData[(i * 6 + 1)]);
      writeValue(0, frameData[(i * 6 + 2)]);
      writeValue(0, frameData[(i * 6 + 3)]);
      writeValue(0, frameData[(i * 6 + 4)]);
      writeValue(0, frameData[(i * 6 + 5)]);
      // Slot 0 of each itemFlags group is not stored, so it comes back as 0 after loadState.
      writeValue(0, itemFlags[(i * 6 + 1)]);
      writeValue(0, itemFlags[(i * 6 + 2)]);
      writeValue(0, itemFlags[(i * 6 + 3)]);
      writeValue(0, itemFlags[(i * 6 + 4)]);
      writeValue(0, itemFlags[(i * 6 + 5)]);
      writeValue(2, itemCosts[i]);
    }
    for (int i = 0; i < 18; i++) {
      writeValue(0, cardGrid[i]);
    }
    if (!writeBlock(1, buffer)) {
      return;
    }
    // dataLoaded becomes true only when the write succeeds.
    dataLoaded = true;
  }
  
  private void loadState()
  {
    // This is cleared first so that a missing or mismatched block leaves it false after the reset.
    dataLoaded = false;
    if (checkBlock(1, 78))
    {
      // Skip the two header bytes that checkBlock has already compared.
      bufferPos = 2;
      collisionSource = readValue(0);
      // This turns a stored 255 back into -1, provided itemCount2 is below 255.
      if (collisionSource > itemCount2) {
        collisionSource = -1;
      }
      bitFlags = ((byte)readValue(0));
      credits = readValue(2);
      totalScore = readValue(2);
      itemFlags = new byte[18];
      frameData = new short[18];
      itemCosts = new int[3];
      cardGrid = new byte[18];
      for (int i = 0; i < 3; i++)
      {
        frameData[(i * 6 + 0)] = ((short)readValue(0));
        frameData[(i * 6 + 1)] = ((short)readValue(1));
        frameData[(i * 6 + 2)] = ((short)readValue(0));
        frameData[(i * 6 + 3)] = ((short)readValue(0));
        frameData[(i * 6 + 4)] = ((short)readValue(0));
        frameData[(i * 6 + 5)] = ((short)readValue(0));
        itemFlags[(i * 6 + 1)] = ((byte)readValue(0));
        itemFlags[(i * 6 + 2)] = ((byte)readValue(0));
        itemFlags[(i * 6 + 3)] = ((byte)readValue(0));
        itemFlags[(i * 6 + 4)] = ((byte)readValue(0));
        itemFlags[(i * 6 + 5)] = ((byte)readValue(0));
        itemCosts[i] = readValue(2);
      }
      for (int i = 0; i < 18; i++) {
        cardGrid[i] = ((byte)readValue(0));
      }
      dataLoaded = true;
      return;
    }
    resetState(false);
  }
  
  private void resetState(boolean write)
  {
    // These are the defaults used when no valid block exists. With write true, the block is
    // written only after the fields are reset.
    totalScore = 25300;
    credits = 0;
    collisionSource = -1;
    bitFlags = 0;
    itemCosts = new int[3];
    itemFlags = new byte[18];
    frameData = new short[18];
    cardGrid = new byte[18];
    if (write) {
      writeBlock(1, null);
    }
    dataLoaded = false;
  }
  
  private boolean checkBlock(int kind, int expected)
  {
    buffer = null;
    buffer = readBytes(kind);
    // Only a block that starts with marker 1 and the expected length byte is accepted.
    if ((buffer != null) && (buffer.length >= 2) && (buffer[0] == 1) && (buffer[1] == expected)) {
      return true;
    }
    return false;
  }
  
  // size 0 = one byte, 1 = two bytes, 2 = four bytes, big-endian
  private static void writeValue(int size, int value)
  {
    // The cases fall through on purpose. Size 2 writes the top two bytes and then continues into
    // the lower ones, so 0x01020304 becomes 01 02 03 04.
    switch (size)
    {
    case 2: 
      buffer[(bufferPos++)] = ((byte)(value >> 24));
      buffer[(bufferPos++)] = ((byte)(value >> 16));
    case 1: 
      buffer[(bufferPos++)] = ((byte)(value >> 8));
    case 0: 
      buffer[(bufferPos++)] = ((byte)value);
    }
  }
  
  private static int readValue(int size)
  {
    switch (size)
    {
    case 0: 
      // Bytes are read unsigned, so one-byte values come back as 0..255. A four-byte read restores
      // negative ints because the top byte shifts into the sign bit.
      return buffer[(bufferPos++)] & 0xFF;
    case 1: 
      return ((buffer[(bufferPos++)] & 0xFF) << 8) + (buffer[(bufferPos++)] & 0xFF);
    case 2: 
      return ((buffer[(bufferPos++)] & 0xFF) << 24) + ((buffer[(bufferPos++)] & 0xFF) << 16) + ((buffer[(bufferPos++)] & 0xFF) << 8) + (buffer[(bufferPos++)] & 0xFF);
    }
    return 0;
  }
  
  private void setMode(int mode)
  {
    direction = mode;
    compactLayout = (direction == 1);
  }
  
  private void loadWords(int id)
  {
    byte[] data = loadBlock(id);
    // Bytes past a multiple of four are ignored, so 10 bytes give 2 words.
    int count = data.length >> 2;
    rawWords = new int[count];
    for (int k = count - 1; k >= 0; k--)
    {
      int offset = k << 2;
      rawWords[k] = (((data[(offset + 0)] & 0xFF) << 24) + ((data[(offset + 1)] & 0xFF) << 16) + ((data[(offset + 2)] & 0xFF) << 8) + ((data[(offset + 3)] & 0xFF) << 0));
    }
    action = 0;
  }
  
  private void buildTokens(int start)
  {
    int begin = start;
    int count;
    // The word with bit 0x200000 set ends the list and is kept as its last entry. A list without
    // that word runs past the end of rawWords.
    for (count = 0; (rawWords[(begin + count)] & 0x200000) == 0; count++) {}
    // For start 12 with hasExtra, one word past the terminator is taken as well.
    if ((start == 12) && (hasExtra)) {
      count++;
    }
    cardFlags = new int[count + 1];
    System.arraycopy(rawWords, begin, cardFlags, 0, count + 1);
    cursor2 = 0;
    labels = new String[count + 1];
    itemValues = new short[count];
    if ((start == 8) && (collisionSource >= 0))
    {
      // A stored page that has lost its flag is replaced by the first flagged page, which
      // selectPage saves at once. If no page is flagged, it stays -1.
      if (!hasLevelFlag(collisionSource, 0, 0))
      {
        collisionSource = -1;
        for (int k = 0; k < itemCount2; k++) {
          if (hasLevelFlag(k, 0, 0))
          {
            selectPage(k);
            break;
          }
        }
      }
    }
    for (int k = 0; k <= count; k++)
    {
      int raw = cardFlags[k];
      int code = raw & 0xFF;
      int kind = raw >> 25 & 0x1F;
      // Words without 0x100000 only take the label for their code.
      if ((raw & 0x100000) == 0)
      {
        if (code == 16) {
          labels[k] = getLabel(346);
        } else {
          labels[k] = getLabel(code);
        }
      }
      else
      {
        switch (start)
        {
        case 0: 
          if (code == 7)
          {
            // packToken sets both bits, so this clears them. compactTokens then drops the entry
            // and the cursor skips it.
            cardFlags[k] ^= 0x800000;
            cardFlags[k] ^= 0x1000000;
          }
          else if (kind == 13)
          {
            cardFlags[k] ^= 0x800000;
            cardFlags[k] ^= 0x1000000;
          }
          else if (kind == 9)
          {
            cardFlags[k] ^= 0x800000;
            cardFlags[k] ^= 0x1000000;
          }
          else if (code == 3)
          {
            labels[k] = getLabel(code);
          }
          else if (code == 4)
          {
            labels[k] = getLabel(code);
          }
          continue;
        case 8: 
          if (collisionSource < 0)
          {
            cardFlags[k] ^= 0x800000;
            cardFlags[k] ^= 0x1000000;
          }
          labels[k] = getLabel(code);
          
          continue;
        case 37: 
        case 12: 
          StringBuffer sb = new StringBuffer();
          if (code == 63) {
            code = 3;
          }
          sb.append(getLabel(code));
          if (kind == 1)
          {
            if ((soundMode == 0) || (!gameLogic.isPlaying()))
            {
              sb.append(getLabel(25));
            }
            else if (soundMode == 2) {
              sb.append(getLabel(18));
            }
          }
          else if (kind == 21 ? !dataLoaded : code == 255)
          {
            cardFlags[k] ^= 0x800000;
            cardFlags[k] ^= 0x1000000;
          }
          labels[k] = sb.toString();
          hasSelection = true;
          // This is written on every pass, so these lists need at least four entries.
          labels[3] = getLabel(347);
          break;
        case 16: 
          labels[k] = getLabel(code);
          if (code == 63) {
            continue;
          }
          if (kind == 15)
          {
            setMode(direction);
            cursor2 = k;
            continue;
          }
          if (((code == 62) && (direction != 1)) || ((code == 61) && (direction == 1)))
          {
            cardFlags[k] ^= 0x1000000;
            cardFlags[k] ^= 0x800000;
          }
          // For example, cursorCol 2 with direction 1 reads rowOffsets[5].
          suitIndex = rowOffsets[(cursorCol * 2 + (direction == 0 ? 0 : 1))];
          if (clampLevel(credits) < suitIndex) {
            cardFlags[k] |= 0x40000000;
          }
          break;
        case 48: 
        case 32: 
          break;
        case 50: 
          labels[k] = getLabel(code);
          break;
        case 44: 
          if (code == 20)
          {
            labels[k] = getLabel(code);
          }
          else if (code == 19)
          {
            cardFlags[k] ^= 0x800000;
            cardFlags[k] ^= 0x1000000;
          }
          break;
        default: 
          labels[k] = getLabel(code);
        }
      }
    }
    // Move to the first entry that has 0x1000000 set. The terminator at index count is never
    // chosen, and -1 means no entry qualifies.
    if ((cardFlags[cursor2] & 0x1000000) == 0)
    {
      while ((cursor2 < count) && ((cardFlags[cursor2] & 0x1000000) == 0)) {
        cursor2++;
      }
      if (cursor2 >= count) {
        cursor2 = -1;
      }
    }
    built = true;
  }
  
  // kind in bits 25-29, value in bits 8-15, flags in bits 0-7, plus both enable bits
  private static int packToken(int kind, int value, int flags)
  {
    return (kind & 0x1F) << 25 | (value & 0xFF) << 8 | flags & 0xFF | 0x1000000 | 0x800000;
  }
  
  private void compactTokens()
  {
    int length = cardFlags.length;
    // Lists for action 63 are never compacted.
    if (action != 63)
    {
      int removed = 0;
      boolean[] keep = new boolean[length];
      int mask = 8388608;
      // The last entry is the terminator, which is always copied separately below.
      for (int k = length - 2; k >= 0; k--) {
        if ((cardFlags[k] & mask) != 0)
        {
          keep[k] = true;
          removed++;
        }
      }
      // Nothing is dropped when every entry is kept.
      if (removed + 1 == length) {
        return;
      }
      int[] newFlags = new int[removed + 1];
      String[] newLabels = new String[removed + 1];
      // itemValues is carried over only for actions 55 to 62 and becomes null otherwise.
      short[] newValues = (action == 55) || (action == 57) || (action == 56) || ((action >= 58) && (action <= 62)) ? new short[removed] : null;
      int out = 0;
      for (int j = 0; j < length; j++) {
        if (keep[j])
        {
          newFlags[out] = cardFlags[j];
          newLabels[out] = labels[j];
          if (newValues != null) {
            newValues[out] = itemValues[j];
          }
          out++;
        }
        else if (cursor2 >= j)
        {
          // The cursor moves back once for each dropped entry at or before it, so a cursor at 4
          // with entries 1 and 2 dropped ends at 2.
          cursor2 -= 1;
        }
      }
      newFlags[removed] = cardFlags[(length - 1)];
      newLabels[removed] = labels[(length - 1)];
      cardFlags = newFlags;
      labels = newLabels;
      itemValues = newValues;
    }
  }
  
  private void setState2(int action)
  {
    this.action = action;
    built = false;
  }
  
  private void selectPage(int page)
  {
    // Every page change rewrites the saved block immediately.
    collisionSource = page;
    saveState();
  }
  
  private void handleKeys()
  {
    if ((fireHeld) || (isTransition))
    {
      if (screenState == 99)
      {
        for (int i = 0; i < languageNames.length; i++)
        {
          if (languageIndex == i)
          {
            showDialog(languageLabels[i]);
            saveSettings();
          }
        }
        if (!hasSelection)
        {
          setState2(44);
          beginMove(collisionSource, getLevelValue(collisionSource, 1), getLevelValue(collisionSource, 2), getLevelValue(collisionSource, 3));
          selectedItem = collisionSource;
          hasSelection = true;
          leftLimit = 3;
        }
        else
        {
          setState2(0);
        }
        screenState = 3;
      }
    }
    else if (((backHeld) || (isMenuOpen) || (backPressed)) && (hasSelection))
    {
      screenState = 3;
      needsRedraw = true;
      finished = true;
    }
    else if ((upHeld) || (downHeld)) {
      if (upHeld)
      {
        languageIndex -= 1;
        // languageIndex is kept within 0..languageNames.length - 1.
        if (languageIndex <= 0) {
          languageIndex = 0;
        } else {
          return;
        }
      }
      else
      {
        languageIndex += 1;
        if (languageIndex >= languageNames.length) {
          languageIndex = (languageNames.length - 1);
        } else {
          return;
        }
      }
    }
  }
}
