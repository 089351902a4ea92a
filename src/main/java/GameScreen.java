import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Game screen whose loading runs one step per loadNextStep call, and whose key handling lives in
 * updateKeyState. Most state is static, so it is shared across instances and survives a new
 * GameScreen.
 */
public final class GameScreen extends BaseCanvas {
 private SoundController gameLogic;
 private static int frameTicks;
 private Random random;
 private static int carOffset = 13;
 private static int screenHeight2 = 175;
 /**
  * Static initializers run in textual order, so screenHeight2 is already 175 here and bottomY is
  * 167. The null cast only picks the static field and never dereferences anything.
  */
 private static final int bottomY = ((GameScreen) null).screenHeight2 - 8;
 public static int baseSpeed = 43;
 private int visibleRows;
 private static boolean leftPressed;
 private static boolean rightPressed;
 private static boolean leftHeld;
 private static boolean rightHeld;
 private static boolean upHeld;
 private static boolean downHeld;
 private static boolean fireHeld;
 private static boolean isTransition;
 private static boolean backHeld;
 private static boolean isMenuOpen;
 private static boolean backPressed;
 private static boolean confirmHeld;
 private SpriteFrame[] carSprites;
 private SpriteFrame[] carFrames;
 private SpriteFrame[] opponentSprites;
 private SpriteFrame[] opponentFrames;
 private SpriteFrame[] roadSprites;
 private SpriteFrame[] doorSprites;
 private SpriteFrame[] boxSprites;
 private SpriteFrame[] goalSprites;
 private SpriteFrame[] brakeSprites;
 private SpriteFrame[] effectSprites;
 private SpriteFrame[] hintSprites;
 private Image splashImage;
 private Image backgroundImage;
 private SpriteFrame[] floorSprites;
 private SpriteFrame[] backgroundSprites;
 private SpriteFrame[] crateSprites;
 private SpriteFrame[] frameParts;
 private SpriteFrame[] bonusSprites;
 private SpriteFrame[] iconSprites;
 private SpriteFrame[] barSprites;
 private SpriteFrame[] arrowParts;
 private SpriteFrame[] iconSprites2;
 private SpriteFrame[] bodySprites;
 private SpriteFrame[] markSprites;
 private SpriteFrame[] digitSprites;
 private Image titleImage;
 private SpriteFrame[] overlayItems;
 private SpriteFrame[] menuSprites;
 private SpriteFrame cursorSprite;
 private SpriteFrame cursorSprite2;
 private static int currentMove;
 private static int levelIndex;
 private static int pageX;
 private static int pageY;
 private static int collisionTable;
 private static int frontSpeed;
 private static int variant;
 private static boolean leftEnabled;
 private static int carBaseX;
 private static int carBaseY;
 private static int carGapY;
 private int carX;
 private int frontRefX;
 private int leftVelocity;
 private static int opponentMove;
 private static boolean opponentLocked;
 private static int opponentBaseX;
 private static int opponentBaseY;
 private static int bonusPoints;
 private static int selectedItem;
 private static int savedLevel;
 private static int savedPage;
 private static int savedRow;
 private int frameAccum;
 private int rightVelocity;
 private int difficultyBias;
 public int itemCount2;
 public short[] cellTypes2;
 public short[] cellCounts3;
 public short[] animFrames;
 public short[] cellLimits;
 public short[] cellSizes;
 public short[] cellExtras;
 public short[] cellLevels;
 public byte[] cueFlags;
 public boolean[] frameFlags;
 public boolean[] frameVisible;
 public byte[] packedMap;
 private boolean gameOver;
 private boolean crashed;
 private boolean compactLayout;
 private boolean isBonusCard;
 private boolean crashed2;
 private boolean isSecondPick;
 private boolean bonusMode;
 private boolean fastMode;
 private boolean needsRedraw;
 private boolean hasBonus;
 private int randomBits;
 private int randomBitCount;
 private boolean beatFlag;
 private boolean frameRedraw;
 private boolean listRedraw;
 private byte[] beatBuffer;
 private byte[] beatHistory;
 private int beatIndex;
 private int beatAccum;
 private int beatInterval;
 private int progress;
 private int progress2;
 private int nitroTimer;
 private int playerLevel;
 private int gameState;
 private boolean hintShown;
 private boolean finished2;
 private boolean inRace;
 private boolean boosted;
 private int timer;
 private int boostTimer;
 private int cursor2;
 private int firstVisibleRow;
 private boolean wasPaused;
 public String statusText;
 public String messageText;
 public int currentPage;
 public boolean pageChanged;
 public boolean[] optionFlags;
 public int fuelLeft;
 public byte bonusType;
 public int animFrame2;
 public int lastJumpHeight;
 public int lives;
 private int[] carValues = new int[9];
 private int[] previousCarValues = new int[9];
 private int bounceTarget;
 private byte difficulty;
 private int minSpeed;
 private byte flameState;
 private byte exhaustState;
 private boolean movePending;
 private boolean moveFailed;
 private byte[] laneStates = new byte[12];
 private int laneOffset;
 private int laneCount;
 private int accuracy;
 private int phase;
 private int nextPhase;
 private String errorText;
 private int stepIndex;
 private int targetLength;
 private int carsLeft;
 private boolean extendPending;
 private boolean firstRun;
 private byte[] patternMoves;
 private byte[] patternCodes;
 private int chain;
 private int accumulatedScore;
 private int pendingScore;
 private int bonusScore;
 private int countdown;
 private int leftLimit;
 private int nextSubScreen;
 public LowriderMIDlet midlet;
 public boolean cheatEnabled;
 public int cheatLevel;
 public int anchorX;
 public String cheatText;
 public boolean complete;
 public byte[] saveData;
 public static int screenWidth;
 public static int screenHeight;
 public static int pendingCommand;
 /**
  * languageNames and languageLabels are parallel arrays indexed by languageIndex; loadNextStep
  * uses the label entry as the language file name.
  */
 public static String[] languageNames = {
     "ENGLISH", "ESPA?OL", "PORTUGU?S"
 };
 public static String[] languageLabels = {
     "EN.utf", "ES.utf", "PO.utf"
 };
 public String helpText;
 public boolean hasExtra;
 public int itemCount;
 public int randomPick;
 public boolean hasJumped;
 public boolean menuVisible;
 public int curX;
 public int curY;
 public int curHeight;
 public int curW;
 public int distance;
 public int lineHeight;
 public int maxRows;
 public int col;
 public int itemWidth;
 public boolean redrawBar;
 public boolean autoRepeat;
 public int[] itemRects;
 public int[] sizes;
 public int[] indexes;
 public byte[] cellTypes;
 public boolean[] dirtyFlags;
 public boolean animating;
 public int animFrame;
 public int[] cellCounts;
 public int[] cellValues;
 public boolean isRunning;
 public int rpmScale;
 public byte carState;
 public int lastSpriteId;
 public int levelLowLimit = 192;
 public int levelMidLimit = 384;
 public int levelHighLimit = 576;
 public int levelTopLimit = 768;
 public boolean pressActive;
 public byte soundLevel;
 public byte tempoIndex;
 public boolean boostActive = false;
 public boolean boostReady;
 public boolean boostUsed;
 private boolean initialized;
 private boolean hasCrashed;
 private int cooldown;
 private int lapsDone;
 private int delayCounter;
 private int nextSubState;
 private boolean canSkip;
 public static short[] steerData = new short[4];
 public int lastMaskId;
 public int lastLayer;
 public int heightPressDifficulty;
 public int offsetCurrent;
 public int rowCount;
 public int bestScore;
 public byte[] carPalette;
 public int paletteIndex;
 private int collisionSource;
 private int hoverIndex;
 private byte[] itemFlags;
 private short[] frameData;
 private int[] itemCosts;
 private int credits;
 private int totalScore;
 public int phaseA;
 public int phaseB;
 private static final int[] rowOffsets = {
     0, 1, 2, 3, 4, 5
 };
 public byte[] cardGrid;
 public boolean dataLoaded;
 public static int bufferPos;
 public static byte[] buffer;
 private String[] words;
 private boolean built;
 public int[] rawWords;
 public int[] cardFlags;
 public short[] itemValues;
 public int action;
 public int cursorRow;
 public int cursorCol;
 public int direction;
 public int suitIndex;
 public static boolean hasSelection = false;
 public static boolean finished = false;
 public int bonus;
 public int cardHeight;
 public int carsTotal;
 public int pushY;
 public int beatLevel;
 public int slotDepth;
 public Image backdropImage;
 public boolean isAnimating;
 public boolean backgroundDirty;
 public boolean arrowDirty;
 public boolean itemsDrawn;
 public int hintCount;
 public int totalLabelWidth;
 public boolean labelOverflow;
 public int hintLevel;
 public int menuItemCount;
 public int animationValue;
 public int languageIndex = 0;
 public int overflowX;
 public int overflowY;
 public int overflowWidth;
 public boolean bonusActive;
 public boolean checkedOnce;
 public boolean hadBonus;
 public boolean hasNewRecord;
 public boolean isDone;
 public byte bitFlags;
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
 private int scrollEnd;
 private int resetFlag;
 private int computedScore;
 private boolean achievementsChanged;
 private boolean hasBonusLife;
 public boolean[] cellRevealed;
 public static SpriteFrame[] helpSprites;
 public static SpriteFrame[] titleSprites;
 public static SpriteFrame[] optionSprites;
 public static SpriteFrame[] bigSprites;
 public String messageUpper;
 public static String[] menuLabels;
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
 private int mapCols;
 private int mapRows;
 private int pixelCols;
 private int pixelRows;
 private int baseValue;
 private int cameraY;
 public int totalEntities;
 public SpriteFrame[] entitySprites;
 public byte[] colorBytes;
 public int[] entityX;
 public int[] entityY;
 public int[] itemRect;
 public int entityCount;
 public int fixedCount;
 public short[] fixedKinds;
 public int[] cellIds;
 public int[] cellCounts2;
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
 public static int[] rectBuffer = new int[4];
 public static int[] rectBufferB = new int[4];
 private Image bufferImage;
 private byte[] bitstream;
 private int byteIndex;
 private int curByte;
 private int bitsLeft;
 public int phase3;
 public int tickCount;
 public int subTick;
 /**
  * menuActions and menuAttrs are parallel with nine entries each; palette2/paletteFlags and
  * aboutActions/aboutAttrs pair up the same way.
  */
 public static int[] menuActions = {0, -1, 0, 0, -1, 0, 0, -1, 0};
 public static byte[] menuAttrs = {33, 33, 33, 49, 33, 33, 49, 33, 33};
 public static int[] palette2 = {0, -1, -1};
 public static byte[] paletteFlags = {33, 37, 37};
 /**
  * helpActions and helpAttrs are parallel, with fifteen entries each in five groups of three.
  */
 public static int[] helpActions = {
     238, -3, -1, 239, -3, -1, 240, -3, -1, 241, -3, -1, 242, -3, -1
 };
 public static byte[] helpAttrs = {
     49, 33, 49, 49, 33, 49, 49, 33, 49, 49, 33, 49, 49, 33, 49
 };
 public static int[] aboutActions = {-2, -1, 0xab};
 public static byte[] aboutAttrs = {33, 33, 33};
 public int screenState;
 public static boolean imageLoaded = false;
 public Image textImage;
 public static boolean overlayLoaded = false;

 public GameScreen(LowriderMIDlet midlet) {
     super(midlet);

     // screenHeight is set to a fixed 220 further down, whatever the real canvas height, while
     // screenWidth follows the device.
     screenWidth = getWidth();

     try {
         textImage = Image.createImage("/target.png");
     } catch (Exception e) {
         // If the image fails to load, the error is only printed and textImage stays null, so
         // later users must handle null.
         e.printStackTrace();
     }

     screenHeight = 220;

     loadSettings();

     this.midlet = midlet;
     random = new Random();
     randomBitCount = 0;
     hasJumped = false;

     helpText = this.midlet.getAppProperty("MultiLang");
     System.out.println("multiLang=" + helpText);
     if (helpText != null) {
         // Only the exact values "ON" and "on" enable hasExtra. A missing property or any other
         // spelling leaves it false.
         hasExtra = helpText.equals("ON") || helpText.equals("on");
     }

 }
	private void refillRandomBits() {
		randomBits = random.nextInt();
		randomBitCount = 32;
	}

	/**
	 * Returns count random bits, taken from the low end of a 32-bit reserve. count must be 1..31:
	 * for 32, (1 << 32) is 1 in Java and the mask becomes 0. When too few bits remain, the
	 * leftover bits are discarded and a fresh int is drawn. Example: count 3 yields 0..7 and
	 * leaves 29 bits.
	 */
	private int takeRandomBits(int count) {
		if (randomBitCount < count) {
			refillRandomBits();
		}
		int result = randomBits & ((1 << count) - 1);
		randomBits >>= count;
		randomBitCount -= count;
		return result;
	}

 /**
  * Ranks 1..4 score 10, 18, 32 or 45 points; rank 0 or below costs 256. rank must stay at most 5,
  * since beatBuffer has six entries.
  */
 private void showRankMessage(int rank) {
     beatFlag = true;
     int points = 0;
     beatBuffer = new byte[6];
     if (rank > 0) {
         if (rank == 4) {
         	 showDialog(getText(140));
             points = 45;
         } else if (rank == 3) {
         	 showDialog(getText(141));
             points = 32;
         } else if (rank == 2) {
         	 showDialog(getText(142));
             points = 18;
         } else if (rank == 1) {
         	 showDialog(getText(143));
             points = 10;
         }

         if (bonusMode || isSecondPick) {
             StringBuffer sb = new StringBuffer();
             if (compactLayout) {
                 sb.append(stepIndex).append(getText(244));
                 errorText = sb.toString();
             } else if (chain > 2) {
                 sb.append(chain).append(getText(243));
                 errorText = sb.toString();
             }
         }
         // Fills entries rank..0 with a countdown. For rank 4, entries 4..0 become 1, 2, 3, 4, 5.
         for (int i = rank; i >= 0; i--) {
             beatBuffer[i] = (byte) (rank - i + 1);
         }
     } else {
         showDialog(getText(crashed2 ? 145 : 146));

         points = -256;
         beatBuffer[0] = -2;
         beatBuffer[1] = -1;
         if (bonusMode || isSecondPick) {
             errorText = null;
         }
     }
     currentPage = 750;

     // Each call shifts earlier ranks up three bits and adds the new one. As a byte, only the low
     // eight bits survive, and a negative rank subtracts.
     bonusType <<= 3;
     bonusType += rank;
     if (points > 0) {
         if (nitroTimer > 0) {
             // Nitro multiplies by 1.5 with integer rounding: 45 becomes 67.
             points = points * 3 >> 1;
         }
     	// pendingScore gets 3/8, 6/8 or 9/8 of the points for cursorCol 0, 1 or anything else.
     	// Example: 45 points at column 0 add 16. This uses the points before the progress damping
     	// below.
     	if (cursorCol == 0) {
         pendingScore = pendingScore + (points * 3 >> 3);
         } else if (cursorCol == 1) {
         pendingScore = pendingScore + (points * 6 >> 3);
         } else {
         pendingScore = pendingScore + (points * 9 >> 3);
         }
         // Gains shrink as progress rises: halved above 2688, three quarters above 1792. The -256
         // penalty is never damped because it is not positive.
         if (progress > 2688) {
             points >>= 1;
         } else if (progress > 1792) {
             points = points * 3 >> 2;
         }
     }
     progress = progress + points;

     // progress always ends in 0..3584.
     if (progress > 3584) {
     progress = 3584;
     } else if (progress < 0) {
     progress = 0;
     }

 }

 private void updateKeyState() {
         int pressed = keysPressed;
         int held = keysHeld;

         // Each mask covers two key bits. leftPressed uses the same mask as upHeld, and
         // rightPressed the same as downHeld, but reads the pressed set instead of the held set.
         leftPressed = (pressed & 0x40002) != 0;
         rightPressed = (pressed & 0x1000040) != 0;

         leftHeld = (held & 0x100004) != 0;
         rightHeld = (held & 0x400020) != 0;
         upHeld = (held & 0x40002) != 0;
         downHeld = (held & 0x1000040) != 0;
         fireHeld = (held & 0x200100) != 0;
         isTransition = (held & 0x20000000) != 0;
         backHeld = (held & 0x8000000) != 0;
         isMenuOpen = (held & 0x8000) != 0;
         backPressed = (held & 0x10) != 0;

         // True for any held key, including the digit keys tested below.
         confirmHeld = held != 0;

         // Cheat code entry: a start key followed by three digit keys
         if (cheatEnabled) {
 // The start key always restarts entry at slot 1, even in the middle of a code. saveData needs at
 // least four bytes.
 if ((held & 0x20000) != 0) {
 saveData[0] = 1;
 anchorX = 1;
 } else if (anchorX > 0) {
 if ((held & 0x80000) != 0) {
 saveData[anchorX] = 3;
 anchorX++;
 } else if ((held & 0x800000) != 0) {
 saveData[anchorX] = 7;
 anchorX++;
 } else if ((held & 0x2000000) != 0) {
 saveData[anchorX] = 9;
 anchorX++;
 } else if (confirmHeld) {
 anchorX = 0;
 }
 // All three digits are in. The digits are compared and entry is reset whether or not they match.
 if (anchorX == 4) {
 needsRedraw = true;
 if (saveData[1] == 3 && saveData[2] == 3 && saveData[3] == 7) {
 int rankDiff = clampLevel(credits) + 1;
 // credits is replaced, not added to: the next level index is shifted left by five, so each step
 // is worth 32.
 credits =(rankDiff << 5) ;
 saveState();
 cheatText = new StringBuffer().append("Rank Up: ").append(getText(66+clampLevel(credits))).toString();
 cheatLevel = 1500;
 } else if (saveData[1] == 7 && saveData[2] == 9 && saveData[3] == 9) {
 totalScore += 25000;
 saveState();
 cheatText = "$25000 added to total";
 cheatLevel = 1500;
 } else if (saveData[1] == 9 && saveData[2] == 9 && saveData[3] == 7) {
 complete = !complete;
 cheatText = new StringBuffer().append("Great presses toggle: ").append(complete ? "ON" : "OFF").toString();
 cheatLevel = 1500;
 } else if (saveData[1] == 3 && saveData[2] == 7 && saveData[3] == 9) {
 for (int i = 0; i < cardGrid.length; i++) {
 cardGrid[i] = 6;
 }
 saveState();
 cheatText = "All Objectives Complete";
 cheatLevel = 1500;
 } else {
 // needsRedraw was set only on the chance of a match; an unknown code clears it again.
 needsRedraw = false;
 }
 anchorX = 0;
 }
 }
}
 }

 /**
  * Returns 0 for up, 1 for down, 2 for left, 3 for right, in that priority when several are held,
  * or -1 when none is.
  */
 private static byte getDirection() {
     byte dir = -1;
     if (upHeld) {
         dir = 0;
     } else if (downHeld) {
         dir = 1;
     } else if (leftHeld) {
         dir = 2;
     } else if (rightHeld) {
         dir = 3;
     }
     return dir;
 }

 private void handleMenuInput(int mode, int value) {
     // The command is recorded before any early return, so ignored input still leaves
     // pendingCommand set.
     pendingCommand = value;
     if (screenState == 15) {
         return;
     }
     if (itemCount != 0) {
         if (value < 0) {
             return;
         }
         if (itemCount == 1 && mode == 1) {
             return;
         }
         // Only with two items and mode 0 does the track change; the current sound is stopped
         // first.
         if (itemCount == 2 && mode == 0) {
             gameLogic.stopSound();
             gameLogic.playTrack(value);
         }
     }
 }

 private void dispatchStateAction() {
     int value = -1;
     switch (screenState) {
         case 7:
         case 10:
         case 18:
         case 25:
         case 26:
         case 31:
         case 33:
         case 3:
         case 27:
         case 21:
         case 28:
         case 23:
         case 29:
         case 24:
         case 20:
         case 2:
         case 11:
             // All these states share track 10.
             value = 10;
             break;
         case 17:
             value = 0 + randomPick;
             break;
         case 15:
             value = 0 + randomPick;
             break;
         case 8:
             value = 0 + randomPick;
             break;
         case 12:
         case 13:
             value = 0 + randomPick;
             break;
     }
     // A state not listed, or a randomPick of -1, counts as no track and stops the sound instead.
     if (value != -1) {
         handleMenuInput(0, value);
     } else {
         gameLogic.stopSound();
     }
 }

 // Reads big-endian 16-bit values from the byte data
 private static void readShorts(byte[] data, int p, short[] dst, int dstPos, int count) {
     for (int i = 0; i < count; i++) {
         int offset = i << 1;
         dst[dstPos + i] = (short) (((data[p + offset] & 255) << 8) + (data[p + offset + 1] & 255));
     }
 }

     /**
      * Runs one loading step per call and advances nextSubScreen after it. Returns true when
      * loading is finished (step 18) or paused (step 8). Unlisted step numbers do nothing but
      * advance.
      */
     private boolean loadNextStep() {
         switch (nextSubScreen) {
             case 0:
                 itemCount2 = 3;
                 frameFlags = new boolean[itemCount2];
                 frameVisible = new boolean[8];
                 int pos = 0;
                 // Layout: seven tables of 16-bit values, then two byte tables. Each table starts
                 // with a one-byte count (0..255), and the order below must match the data.
                 byte[] data = readBytes(1026);
                 int n = data[pos++] & 255;
                 cellTypes2 = new short[n];
                 readShorts(data, pos, cellTypes2, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 cellCounts3 = new short[n];
                 readShorts(data, pos, cellCounts3, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 animFrames = new short[n];
                 readShorts(data, pos, animFrames, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 cellLimits = new short[n];
                 readShorts(data, pos, cellLimits, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 cellSizes = new short[n];
                 readShorts(data, pos, cellSizes, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 cellExtras = new short[n];
                 readShorts(data, pos, cellExtras, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 cellLevels = new short[n];
                 readShorts(data, pos, cellLevels, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 cueFlags = new byte[n];
                 System.arraycopy(data, pos, cueFlags, 0, n);
                 pos += n;
                 n = data[pos++] & 255;
                 packedMap = new byte[n];
                 System.arraycopy(data, pos, packedMap, 0, n);
                 break;
             case 1:
                 loadState();
                 loadProgress();
                 break;
             case 2:
                 loadLanguageFile(languageLabels[languageIndex]);
                 loadWords(1027);
                 break;
             case 3:
                 titleSprites = loadSpriteSet(1031, readBytes(1041));
                 optionSprites = loadSpriteSet(1031, readBytes(1043));
                 helpSprites = readSpriteSet(1032);
                 break;
             case 4:
                 titleImage = loadImageResource(1034);
                 arrowParts = readSpriteSet(1030);
                 loadOffsets(1025);
                 loadSlot(4, 1025, 0);
                 iconSprites2 = readSpriteSet(1029);
                 loadOffsets(1024);
                 loadSlot(5, 1024, 0);
                 barSprites = readSpriteSet(1028);
                 break;
			case 8:
				built = false;
 		 		// Returns without advancing, so later calls stay on this step until nextSubScreen
 		 		// is changed elsewhere.
 		 		return true;
			case 9:
				titleImage = null;
				arrowParts = null;
				iconSprites2 = null;
				beginMove(collisionSource, getLevelValue(collisionSource, 1), getLevelValue(collisionSource, 2), getLevelValue(collisionSource, 3));
				break;
             case 10:
                 if (hasJumped) {
                     // Returns without advancing, so this step repeats until hasJumped is cleared.
                     return false;
                 }

                 variant = getLevelValue(collisionSource, 5);
                 break;
             case 11:
                 if (compactLayout || fastMode) {
                     // Runs on every call while waiting; the step advances only once canSkip is
                     // set.
                     saveState2();
                     if (!canSkip) {
                         return false;
                     }
                 }
                 break;
             case 13:
                 data = readBytes(4109 + cursorCol);
                 loadLevel(data);
                 break;
             case 14:
                 if (!crashed2) {
                     digitSprites = readSpriteSet(5146);
                     loadOffsets(5128);
                 }
                 if (isSecondPick || bonusMode) {
                     markSprites = readSpriteSet(5132);
                     loadOffsets(5121);
                 }
                 if (crashed2 || fastMode) {
                     bodySprites = readSpriteSet(5131);
                     loadOffsets(5120);
                 }
                 break;
             case 15:
                 if (!crashed2 && !fastMode) {
                     break;
                 }
                 carBaseX = 40;
                 if (crashed2 && !compactLayout && !fastMode) {
                     // With a 240-pixel screen this adds 30, giving carBaseX 70.
                     carBaseX += screenWidth >> 3;
                 }
                 carBaseY = 130 - lives;
                 // There are nine slots of four ints each, one rectangle per scenery piece, stored
                 // at index i * 4.
                 cellCounts = new int[36];
                 if (compactLayout || fastMode) {
                     cellValues = new int[36];
                 }
                 for (int i = 8; i >= 0; i--) {
                     int scenery;
                     if (i == 8) {
                         scenery = 26;
                     } else if (i == 7) {
                         scenery = 5;
                     } else {
                         scenery = 19 + i;
                     }
                     // Loading the scenery into slot 0 must come before renderSpriteRect, which
                     // measures carSprites through rectBuffer. Slot 0 is reset to scenery 0 after
                     // the loop.
                     loadSlot(0, levelIndex, scenery);
                     renderSpriteRect(carSprites, 0, carBaseX, carBaseY, 0, rectBuffer);
                     System.arraycopy(rectBuffer, 0, cellCounts, i << 2, 4);
                     if (compactLayout || fastMode) {
                         System.arraycopy(rectBuffer, 0, cellValues, i << 2, 4);
                         // The second copy moves x so the rectangles start at 71 instead of
                         // carBaseX, and moves y down by 25.
                         cellValues[i << 2] += 71 - carBaseX;
                         cellValues[(i << 2) + 1] += 25;
                     }
                 }
                 loadSlot(0, levelIndex, 0);
                 break;
             case 16:
                 // cueFlags holds 12 entries per collisionSource, so pageX must be 0..11. Stored
                 // values are one-based, and index is that value minus one.
                 int index = cueFlags[collisionSource * 12 + pageX];
                 index--;
                 data = null;
                 if (crashed2 || fastMode) {
                     data = readBytes(5168 + index);
                     bonusSprites = readSpriteSet(5134);
                     boxSprites = loadSpriteSet(5135, data);
                     loadOffsets(5123);
                     loadSlot(10, 5123, 0);
                     cursorSprite = loadSpriteSet(5136, data)[0];
                     if (fastMode || compactLayout) {
                         cursorSprite2 = loadSpriteSet(5136, cueFlags[collisionSource * 12 + pageX] != 3 ? readBytes(5170) : readBytes(5173))[0];
                     }
                 }
                 if (isSecondPick || bonusMode || fastMode) {
					iconSprites = readSpriteSet(5137);
					byte[] mapData = readBytes(5165);
					doorSprites = loadSpriteSet(5129, mapData);
					if (!compactLayout && (isSecondPick || bonusMode)) {
						boxSprites = loadSpriteSet(5129, readBytes(5167));
						if (bonusMode) {
							brakeSprites = loadSpriteSet(5130, mapData);
							effectSprites = loadSpriteSet(5130, readBytes(5166));
						} else {
							goalSprites = loadSpriteSet(5129, readBytes(5166));
						}
						tempoIndex = 0;
						roadSprites = readSpriteSet(5133);
						loadOffsets(5122);
						loadSlot(9, 5122, tempoIndex);
					}
                 }
                 if (!hasBonus && (!crashed2 || compactLayout || isBonusCard)) {
                     break;
                 }
                 // Reuses the bytes already read in the crashed2/fastMode branch, and reads them
                 // only if that branch did not run.
                 if (data == null) {
                     data = readBytes(5168 + index);
                 }
                 menuSprites = loadSpriteSet(5138, data);
                 loadOffsets(5124);
                 if (hasBonus) {
                     loadSlot(8, 5124, crashed2 ? 0 : 1);
                 }
                 if (crashed2 && !compactLayout && !isBonusCard) {
                     loadSlot(9, 5124, 2);
                 }
                 break;
             case 17:
                 // carPalette must hold at least 12 bytes, since bytes 9..11 are copied below.
                 carPalette = readBytes(5177 + variant);
                 floorSprites = readSpriteSet(5139);
                 if (crashed2 || fastMode) {
                     backgroundSprites = readSpriteSet(5140);
                     loadOffsets(5125);
                 } else {
                     backgroundSprites = loadSpriteSet(5142, readBytes(5183 + variant));
                     backgroundSprites[0] = readSpriteSet(5143)[0];
                     loadOffsets(5127);
                 }
                 crateSprites = loadSpriteSet(5141, carPalette);
                 loadOffsets(5126);
                 frameParts = readSpriteSet(5145);
                 data = readBytes(5189);
                 // Patches bytes 3..5 with palette bytes before both applyRowData and the
                 // bigSprites load, so both see the car's colours.
                 data[3] = carPalette[9];
                 data[4] = carPalette[10];
                 data[5] = carPalette[11];
                 applyRowData(data);
                 bigSprites = loadSpriteSet(5144, data);
                 resetCursor(-1);
                 break;
             case 18:
                 return true;
         }

         ++nextSubScreen;
     return false;
 }

}
