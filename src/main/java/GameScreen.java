import java.util.Random;
import javax.microedition.lcdui.Graphics;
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
  * 167.
  */
 private static final int bottomY = screenHeight2 - 8;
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
 public String titleText;
 public String subtitleText;
 public int currentPage;
 public boolean paused2;
 public boolean[] optionFlags;
 public int hintTimer;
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
 public int heightPressDifficulty;
 public int offsetCurrent;
 public int rowCount;
 public int bestScore;
 public byte[] carPalette;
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
 private String[] labels;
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
 public static SpriteFrame[] fontMedium;
 public static SpriteFrame[] fontSmall;
 public static SpriteFrame[] fontLarge;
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
   public int flameX;
   public int exhaustX;
    private int opponentOffsetX;
    public int offsetTarget;
    public static boolean shouldExit;
	// car state values kept in slot 0 of a state array
	private static final int STATE_READY			= 6;		// on road
	private static final int STATE_AIR				= 7;		// in air
	public int heightGain;
   public int scrollAccumulator;
   public int slowdown;
   public int slowdownTime;
   public int scrollStep;
	public int arrowSpeed;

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
         	 showDialog(getString(140));
             points = 45;
         } else if (rank == 3) {
         	 showDialog(getString(141));
             points = 32;
         } else if (rank == 2) {
         	 showDialog(getString(142));
             points = 18;
         } else if (rank == 1) {
         	 showDialog(getString(143));
             points = 10;
         }

         if (bonusMode || isSecondPick) {
             StringBuffer sb = new StringBuffer();
             if (compactLayout) {
                 sb.append(stepIndex).append(getString(244));
                 errorText = sb.toString();
             } else if (chain > 2) {
                 sb.append(chain).append(getString(243));
                 errorText = sb.toString();
             }
         }
         // Fills entries rank..0 with a countdown. For rank 4, entries 4..0 become 1, 2, 3, 4, 5.
         for (int i = rank; i >= 0; i--) {
             beatBuffer[i] = (byte) (rank - i + 1);
         }
     } else {
         showDialog(getString(crashed2 ? 145 : 146));

         points = -256;
         beatBuffer[0] = -2;
         beatBuffer[1] = -1;
         if (bonusMode || isSecondPick) {
             errorText = null;
         }
     }
     currentPage = 750;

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
 cheatText = new StringBuffer().append("Rank Up: ").append(getString(66+clampLevel(credits))).toString();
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
             value = randomPick;
             break;
         case 15:
             value = randomPick;
             break;
         case 8:
             value = randomPick;
             break;
         case 12:
         case 13:
             value = randomPick;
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
                 fontSmall = loadSpriteSet(1031, readBytes(1041));
                 fontLarge = loadSpriteSet(1031, readBytes(1043));
                 fontMedium = readSpriteSet(1032);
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
				beginMove(collisionSource, getInstalledPart(collisionSource, 1), getInstalledPart(collisionSource, 2), getInstalledPart(collisionSource, 3));
				break;
             case 10:
                 if (hasJumped) {
                     // Returns without advancing, so this step repeats until hasJumped is cleared.
                     return false;
                 }

                 variant = getInstalledPart(collisionSource, 5);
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
                 // Patches bytes 3..5 with palette bytes before the bigSprites load, so it sees the
                 // car's colours.
                 data[3] = carPalette[9];
                 data[4] = carPalette[10];
                 data[5] = carPalette[11];
                 bigSprites = loadSpriteSet(5144, data);
                 break;
             case 18:
                 return true;
         }

         ++nextSubScreen;
     return false;
 }

   /**
    * Starts a two-step car load for car x with pages y, type and w. It does nothing only when no
    * load is pending and the loaded sprites, type and pages already match. A negative x makes
    * updateTransition pick a random car.
    */
   private void beginMove(int x, int y, int type, int w) {
      if (this.hasJumped || this.lineHeight != 0 || this.carSprites == null || collisionTable != type || this.carFrames == null || this.hoverIndex != x || pageX != y || pageY != w) {
         this.hasJumped = true;
         // Restarting at step 0 means a request made mid-load replaces the pending one instead of
         // finishing it.
         this.lineHeight = 0;
         this.showDialog(this.getString(153));
         this.currentPage = 0;
         this.curX = x;
         this.curY = y;
         this.curHeight = type;
         this.curW = w;
         this.menuVisible = false;
         this.backgroundDirty = true;
      }
   }

   // Loads the pending car in two steps: frames first, then sprites.
   private void updateTransition() {
      boolean isSpecial = false;
      if (this.curX < 0) {
         isSpecial = true;
         // Each roll is folded below its bound by one subtraction: curX below 3, curHeight below 8,
         // curW below 5. This stays in range only while the roll is under twice the bound. The
         // bounds 12, 8 and 5 match the entry counts of menu categories 1, 2 and 3.
         this.curX = this.takeRandomBits(2);
         if (this.curX >= 3) {
            this.curX -= 3;
         }

         // Subtracts 12 until the value is below 12, so curY ends in 0..11 for any non-negative
         // roll.
         for(this.curY = this.takeRandomBits(4); this.curY >= 12; ) {
            this.curY -= 12;
         }

         this.curHeight = this.takeRandomBits(3);
         if (this.curHeight >= 8) {
            this.curHeight -= 8;
         }

         this.curW = this.takeRandomBits(3);
         if (this.curW >= 5) {
            this.curW -= 5;
         }
      }

      boolean noCarSprites = this.carSprites == null;
      if (this.lineHeight == 0) {
         // Frames are reloaded only when the type changed or they were dropped. A negative type
         // falls back to the car's stored category 2 value.
         if (collisionTable != this.curHeight || this.carFrames == null) {
            collisionTable = this.curHeight;
            if (collisionTable < 0) {
               collisionTable = this.getInstalledPart(this.curX, 2);
            }

            this.carFrames = null;
            this.carFrames = this.readSpriteSet(this.lookupStat(this.curX, 2, collisionTable, 3));
            this.backgroundDirty = true;
            int trackId = this.lookupStat(this.curX, 2, collisionTable, 5);
            // frameVisible records which type's data is already loaded, so each type's data is
            // read at most once until resetLevel reallocates the flags.
            if (!this.frameVisible[collisionTable]) {
               this.loadOffsets(trackId);
               this.frameVisible[collisionTable] = true;
            }

            this.loadSlot(1, trackId, 0);
            this.menuVisible = true;
         }
      } else if (this.lineHeight == 1) {
         // Same car and pages with sprites present: only the move resets, with no reload.
         if (this.hoverIndex == this.curX && pageX == this.curY && pageY == this.curW && !noCarSprites) {
            if (currentMove != 0) {
               currentMove = 0;
               this.playTrack(true, currentMove);
            }
         } else {
            pageX = this.curY;
            if (pageX < 0) {
               pageX = this.getInstalledPart(this.curX, 1);
            }

            pageY = this.curW;
            if (pageY < 0) {
               pageY = this.getInstalledPart(this.curX, 3);
            }

            int spriteId = this.lookupStat(this.curX, 0, 0, 3);
            byte[] headerBytes = this.readBytes(this.lookupStat(this.curX, 3, pageY, 4));
            byte[] bodyBytes = this.readBytes(this.lookupStat(this.curX, 1, pageX, 4));
            // The first 48 bytes of the category 3 data replace the start of the category 1 data
            // before the sprite set is recoloured. Both arrays must hold at least 48 bytes or arraycopy throws.
            System.arraycopy(headerBytes, 0, bodyBytes, 0, 48);
            this.carSprites = null;
            this.carSprites = this.loadSpriteSet(spriteId, bodyBytes);
            // pageX is already updated here, so playTrack picks the offset for the new page.
            currentMove = 0;
            // hoverIndex is set only after a car change, which makes it the index of the car whose
            // data is loaded.
            if (!noCarSprites && this.hoverIndex == this.curX) {
               this.playTrack(true, currentMove);
            } else {
               levelIndex = this.lookupStat(this.curX, 0, 0, 5);
               if (!this.frameFlags[this.curX]) {
                  this.loadOffsets(levelIndex);
                  this.frameFlags[this.curX] = true;
               }

               this.playTrack(true, currentMove);
               this.hoverIndex = this.curX;
            }

            this.backgroundDirty = true;
            this.menuVisible = true;
         }

         if (this.menuVisible) {
            this.updateCarFrame(true, false);
         }
      }

      // A random pick leaves no current car.
      if (isSpecial) {
         this.collisionSource = -1;
      }

      ++this.lineHeight;
      // After step 1 the load ends: the flag clears and the dialog shown by beginMove is hidden.
      if (this.lineHeight >= 2) {
         this.lineHeight = 0;
         this.hasJumped = false;
         this.showDialog(null);
         this.backgroundDirty = true;
      }

   }

   /**
    * Returns true only when it started a load. When the car shown is selectedItem, it resets to
    * default pages only under action 57 for a car without its level flag. Otherwise an owned or
    * current selection loads its stored pages, and anything else loads pages 0.
    */
   private boolean checkExit() {
      if (this.carSprites != null && this.hoverIndex == selectedItem) {
         if (this.action == 57 && !this.hasLevelFlag(selectedItem, 0, 0) && (pageX > 0 || collisionTable > 0 || pageY > 0)) {
            this.beginMove(selectedItem, 0, 0, 0);
            return true;
         }
      } else {
         if (this.collisionSource >= 0) {
            if (selectedItem >= 0 && (this.hasLevelFlag(selectedItem, 0, 0) || selectedItem == this.collisionSource)) {
               this.beginMove(selectedItem, this.getInstalledPart(selectedItem, 1), this.getInstalledPart(selectedItem, 2), this.getInstalledPart(selectedItem, 3));
               return true;
            }

            this.beginMove(selectedItem, 0, 0, 0);
            return true;
         }

         // With no sprites and a negative selectedItem, beginMove receives a negative car and a
         // random one is chosen.
         if (this.carSprites == null || selectedItem >= 0) {
            this.beginMove(selectedItem, 0, 0, 0);
            return true;
         }
      }

      return false;
   }

   private void saveState2() {
      selectedItem = this.collisionSource;
      savedLevel = levelIndex;
      // The saved page is shifted by 6 and wrapped into 0..11: pageX 8 gives 14 then 2, pageX 6
      // gives 0.
      savedPage = pageX;
      savedPage += 6;
      if (savedPage >= 12) {
         savedPage -= 12;
      }

      savedRow = collisionTable;
      // The opponent arrays refer to the same arrays as the player's car, not copies.
      this.opponentSprites = this.carSprites;
      this.opponentFrames = this.carFrames;
      this.loadSlot(3, this.lookupStat(selectedItem, 2, savedRow, 5), 0);
      this.canSkip = true;
   }

   /**
    * Drops every level resource, then reloads the shared ones and the current car's data.
    * collisionSource must be a valid car index and collisionTable must be 0..7, because both index
    * the flag arrays allocated here.
    */
   private void resetLevel() {
      if (this.animating || this.dirtyFlags != null) {
         this.animating = false;
         this.itemRects = null;
         this.indexes = null;
         this.cellTypes = null;
         this.dirtyFlags = null;
         this.sizes = null;
         this.cellCounts = null;
         this.cellValues = null;
      }

      this.colorBytes = null;
      this.entityX = null;
      this.entityY = null;
      this.itemRect = null;
      this.fixedKinds = null;
      this.cellIds = null;
      this.cellCounts2 = null;
      this.movingKinds = null;
      this.movingX = null;
      this.movingY = null;
      this.staticKinds = null;
      this.heights = null;
      this.depths = null;
      this.staticFlags = null;
      this.sizeTable = null;
      this.opponentFrames = null;
      this.opponentSprites = null;
      this.canSkip = false;
      this.floorSprites = null;
      this.crateSprites = null;
      this.backgroundSprites = null;
      this.bonusSprites = null;
      this.iconSprites = null;
      bigSprites = null;
      this.frameParts = null;
      this.doorSprites = null;
      this.boxSprites = null;
      this.goalSprites = null;
      this.brakeSprites = null;
      this.effectSprites = null;
      this.bufferImage = null;
      this.entitySprites = null;
      this.digitSprites = null;
      this.optionFlags = null;
      this.markSprites = null;
      this.bodySprites = null;
      this.roadSprites = null;
      this.menuSprites = null;
      this.cursorSprite = null;
      this.cursorSprite2 = null;
      this.titleImage = this.loadImageResource(1034);
      this.arrowParts = this.readSpriteSet(1030);
      this.iconSprites2 = this.readSpriteSet(1029);
      this.loadOffsets(1025);
      this.loadOffsets(1024);
      this.loadSlot(4, 1025, 0);
      this.loadSlot(5, 1024, 0);
      // Fresh flag arrays mean every car and type's data will be loaded again on first use. The
      // two loads below are marked at once so updateTransition won't repeat them.
      this.frameFlags = new boolean[this.itemCount2];
      this.frameVisible = new boolean[8];
      int trackId = this.lookupStat(this.collisionSource, 2, collisionTable, 5);
      this.loadOffsets(trackId);
      this.frameVisible[collisionTable] = true;
      this.loadOffsets(levelIndex);
      this.frameFlags[this.collisionSource] = true;
      currentMove = 0;
      this.playTrack(true, currentMove);
      this.loadSlot(1, trackId, 0);
      this.updateCarFrame(true, false);
   }

   // 48 units per cell, 12 cells per row.
   private void decodeIndex(int offset) {
      offset /= 48;
      this.col = offset / 12;
      this.distance = offset - this.col * 12;
   }

   /**
    * current selects slot 0 with levelIndex and pageX; otherwise slot 2 with the saved values.
    * Pages 6 and above add 29 to the offset, so page 7 with offset 0 plays from 29.
    */
   private void playTrack(boolean current, int offset) {
      int track = 0;
      int levelValue = levelIndex;
      if (!current) {
         track = 2;
         levelValue = savedLevel;
         if (savedPage >= 6) {
            offset += 29;
         }
      } else if (pageX >= 6) {
         offset += 29;
      }

      this.loadSlot(track, levelValue, offset);
   }

   /**
    * hintTimer counts down at twice the frame time, so 1024 reaches 512 after 256 ms. At or below
    * 512 it tries checkExit; if a load started, the timer is pinned at 512 and the countdown
    * pauses while hasJumped is set.
    */
   private void updateTimer() {
      if (this.hintTimer > 0 && !this.hasJumped) {
         this.needsRedraw = true;
         this.hintTimer -= frameTicks << 1;
         if (this.hintTimer <= 512 && this.checkExit()) {
            this.hintTimer = 512;
         } else {
            if (this.hintTimer < 0) {
               this.hintTimer = 0;
            }

            this.backgroundDirty = true;
         }
      }

   }

   public final void update() {
      frameTicks = super.frameTime;
      // In state 8 a single frame advances by at most 120.
      if (this.screenState == 8 && frameTicks > 120) {
         frameTicks = 120;
      }

      if (this.cheatEnabled && this.cheatLevel > 0) {
         this.cheatLevel -= frameTicks;
         if (this.cheatLevel < 0) {
            // The redraw is requested once, on the frame the cheat timer runs out.
            this.cheatLevel = 0;
            this.needsRedraw = true;
         }
      }

      this.updateInput();
      this.updateKeyState();
      if (this.itemsDrawn) {
         this.updateCarFrame(true, true);
         this.advanceTimer(0, frameTicks);
         this.itemsDrawn = false;
      }

      // The pending load advances before the state switch, so it progresses whatever screen is
      // active.
      if (this.hasJumped) {
         this.updateTransition();
      }

      switch (this.screenState) {
         case 0:
            this.updateSplash();
            return;
         case 1:
         case 2:
            this.updateIntro();
            return;
         case 3:
            // The splash images are released once, on the first frame in state 3.
            if (imageLoaded) {
               this.splashImage = null;
               this.backgroundImage = null;
               System.gc();
               imageLoaded = false;
            }

            this.updateHud();
            this.handleAction();
            this.advanceTimer(4, frameTicks);
            this.advanceTimer(5, frameTicks);
            return;
         case 7:
            this.updateMenu();
            return;
         case 8:
         case 17:
            if (this.screenState == 17 && fireHeld) {
               // Flags are cleared before saveProgress so the save happens once per press.
               if (this.hasBonusLife || this.achievementsChanged) {
                  this.hasBonusLife = false;
                  this.achievementsChanged = false;
                  this.saveProgress();
               }

               if (!this.hasBonusLife && !this.achievementsChanged) {
                  if (this.checkedOnce) {
                     this.showLevelIntro();
                  } else {
                     this.screenState = 9;
                     this.setTitle(this.getString(217));
                  }

                  this.gameLogic.stopSound();
                  this.boostTimer = 0;
                  return;
               }

               this.boostTimer = 6000;
            }

            // Back in state 8 opens the token menu 37 in state 15 instead of drawing the frame.
            if (this.screenState == 8 && (backHeld || isMenuOpen || backPressed)) {
               this.buildTokens(37);
               this.compactTokens();
               this.screenState = 15;
               this.needsRedraw = true;
            } else {
               this.drawSprites();
               if (this.screenState == 17) {
                  if (!this.crashed) {
                     this.updateCarFrame(true, true);
                     if (!this.advanceTimer(0, frameTicks) && leftEnabled) {
                        this.setMove(true, false, currentMove);
                     }

                     if (this.compactLayout) {
                        this.updateCarFrame(false, true);
                        if (!this.advanceTimer(2, frameTicks) && opponentLocked) {
                           this.setMove(false, false, opponentMove);
                        }
                     }
                  } else {
                     int trackSprite = this.lookupStat(this.collisionSource, 2, collisionTable, 3);
                     // After a crash, these two track sprite ids still get car sprite updates.
                     // Other tracks only advance timers.
                     if (this.fastMode && (trackSprite == 3092 || trackSprite == 3093)) {
                        this.updateCarFrame(true, true);
                     }

                     this.advanceTimer(0, frameTicks);
                     if (this.compactLayout) {
                        this.advanceTimer(2, frameTicks);
                     }
                  }
               } else {
                  if (!this.hasCrashed && (this.fastMode || !this.boosted)) {
                     this.updateMessage();
                     if (this.fastMode) {
                        this.updateSubState(this.slotDepth);
                     } else if (this.crashed2) {
                        this.updateRace(this.bonus);
                     } else if (this.isSecondPick) {
                        this.checkEnd(this.pushY, this.carsTotal, this.beatLevel);
                     } else if (this.bonusMode) {
                        this.checkGameOver(this.pushY, this.carsTotal, this.beatLevel);
                     } else {
                        this.updateChallenge();
                     }

                     this.updateSpeed();
                  } else {
                     this.updateGame();
                  }
               }

               this.updateBeat();
            }
            break;
         case 9:
            this.updateTimers();
            return;
         case 10:
            this.updateResult();
            return;
         case 11:
         case 19:
            this.handleBack();
            return;
         case 12:
         case 13:
         case 22:
            this.handleSelect();
            return;
         case 14:
            this.updateTimer();
            this.updateSelect();
            return;
         case 15:
            this.gameLogic.stopSound();
            this.handleNavigation();
            return;
         default:
            break;
         case 18:
            this.updatePause2();
            return;
         case 20:
         case 23:
            this.updateScrollScreen();
            return;
         case 21:
            this.updateScroll2();
            return;
         case 24:
            this.updateTimer();
            this.updateMenu2();
            return;
         case 32:
            this.handleFire();
            return;
         case 33:
            this.updatePause();
            return;
         case 34:
            this.updateLoad();
            return;
         case 99:
            this.handleKeys();
            this.advanceTimer(4, frameTicks);
            this.advanceTimer(5, frameTicks);
      }

   }

   /**
    * The first call sets up; later calls count down. It leaves only when loadNextStep reports done
    * and the 2000 ms have elapsed, whichever is later.
    */
   private void updateSplash() {
      if (!this.hintShown) {
         this.leftLimit = 1;
         this.nextSubScreen = 0;
         this.needsRedraw = true;
         this.timer = 2000;
         this.hintShown = true;
         this.splashImage = this.loadImageResource(1037);
         this.backgroundImage = this.loadImageResource(2051);
      } else {
         this.timer -= frameTicks;
         if (this.loadNextStep() && this.timer <= 0) {
            this.timer = 0;
            this.hintShown = false;
            this.screenState = this.leftLimit;
            this.splashImage = null;
         }
      }

   }

   private void updateIntro() {
      if (!this.hintShown) {
         if (this.screenState == 1) {
            // Going to state 3, the current car's load starts now, so it runs during the intro's
            // frames.
            if (!this.checkBlock(5, 6) && this.hasExtra) {
               this.leftLimit = 99;
               System.out.println("dnext is lang");
               this.itemCount = 0;
            } else {
               this.leftLimit = 3;
               this.itemCount = 0;
               this.setState2(44);
               this.beginMove(this.collisionSource, this.getInstalledPart(this.collisionSource, 1), this.getInstalledPart(this.collisionSource, 2), this.getInstalledPart(this.collisionSource, 3));
               selectedItem = this.collisionSource;
            }

            this.overlayItems = this.readSpriteSet(2049);
            this.loadOffsets(2048);
            this.loadSlot(24, 2048, 0);
         } else if (this.screenState == 2) {
            this.leftLimit = 3;
            this.splashImage = null;
            this.splashImage = this.loadImageResource(2051);
         }

         this.needsRedraw = true;
         this.timer = 2000;
         this.hintShown = true;
      } else {
         this.timer -= frameTicks;
         if (this.screenState == 1) {
            this.needsRedraw = this.advanceTimer(24, frameTicks);
         }

         // Confirm skips only in state 2; in every state, expiry of the timer moves on.
         if (this.screenState == 2 && confirmHeld || this.timer <= 0) {
            this.timer = 0;
            this.hintShown = false;
            this.splashImage = null;
            this.overlayItems = null;
            this.screenState = this.leftLimit;
            if (this.screenState == 2) {
               this.dispatchStateAction();
               this.beginMove(this.collisionSource, this.getInstalledPart(this.collisionSource, 1), this.getInstalledPart(this.collisionSource, 2), this.getInstalledPart(this.collisionSource, 3));
               selectedItem = this.collisionSource;
            }
         }
      }

   }

   private void updateMenu2() {
      if (paused) {
         if (rightPressed) {
            this.startScroll(false, 10);
            this.updateScroll();
            this.needsRedraw = true;
         } else if (leftPressed) {
            this.startScroll(true, 10);
            this.updateScroll();
            this.needsRedraw = true;
         }
      }

      if (!isTransition && !fireHeld) {
         if (backHeld || isMenuOpen || backPressed) {
            this.setState2(0);
            this.screenState = 3;
         }
      } else {
         this.setState2(57);
         this.screenState = 3;
         this.dataLoaded = true;
      }

   }

   /**
    * Builds the current menu once per entry (built) and runs the hint countdown that previews the
    * selected car.
    */
   private void updateHud() {
      if (this.action != 44) {
         if (this.carSprites == null) {
            // 512 puts the countdown at its threshold, so the first decrement runs checkExit and
            // loads a car.
            this.hintTimer = 512;
            selectedItem = this.collisionSource;
         }

         this.updateMessage();
         // Messages wait while a load is running, because the load uses the dialog and clears it
         // with null when done. Only one message shows per frame, achievements first.
         if (!this.hasJumped) {
            StringBuffer buffer;
            if (this.achievementsChanged) {
               (buffer = new StringBuffer())
                  .append(this.getString(227))
                  .append(" ")
                  .append(this.getString(228));
               this.showDialog(buffer.toString());
               this.achievementsChanged = false;
               this.needsRedraw = true;
               this.saveProgress();
            } else if (this.hasBonusLife) {
               this.showDialog(this.getString(229));
               this.hasBonusLife = false;
               this.needsRedraw = true;
               this.saveProgress();
            } else if (this.hadBonus) {
               this.showDialog(this.getString(247));
               this.hadBonus = false;
               this.needsRedraw = true;
            }
         }
      }

      // No countdown while the intro overlay sprites are still held.
      if (this.hintTimer > 0 && !this.hasJumped && this.overlayItems == null) {
         this.backgroundDirty = true;
         this.hintTimer -= frameTicks << 1;
         if (this.hintTimer <= 512 && this.checkExit()) {
            this.hintTimer = 512;
            // Returning here delays the menu build to a later frame.
            return;
         }

         if (this.hintTimer < 0) {
            this.hintTimer = 0;
         }
      }

      if (!this.built) {
         this.cursor2 = 0;
         if (this.action == 63) {
            int level = 0;
            this.cardFlags = new int[4];
            this.labels = new String[4];
            this.itemValues = new short[3];
            level = this.clampLevel(this.credits);

            for(int i = 2; i >= 0; --i) {
               this.cardFlags[i] = this.packToken(4, 16, i);
               this.labels[i] = this.getString(85 + i);
               // rowOffsets holds pairs; the even entry is the level required for card i.
               int required = rowOffsets[i * 2 + 0];
               if (level < required) {
                  // Locked: flag it and keep the required level in bits 16..19.
                  this.cardFlags[i] |= 1073741824;
                  this.cardFlags[i] |= (required & 15) << 16;
               } else {
                  // An unlocked card's value is the sum of six cardGrid bytes for row cursorRow
                  // and column i. Row 1 and column 2 read indexes 30..35.
                  for(int slot = 5; slot >= 0; --slot) {
                     this.itemValues[i] = (short)(this.itemValues[i]
                        + this.cardGrid[(this.cursorRow * 3 + i) * 6 + slot]);
                  }
               }
            }

            String backLabel = this.getString(84);
            this.cardFlags[3] = this.packToken(0, 8, 0);
            this.labels[3] = backLabel;
            this.built = true;
         } else if (this.action != 55 && this.action != 56 && this.action != 57) {
            if (this.action >= 58 && this.action <= 62) {
               int category;
               int count;
               // Actions 58..62 map to categories 1..5 with 12, 8, 5, 7 and 6 entries, the last
               // entry in each array being the back item.
               if (this.action == 58) {
                  category = 1;
                  count = 12;
               } else if (this.action == 59) {
                  category = 2;
                  count = 8;
               } else if (this.action == 60) {
                  category = 3;
                  count = 5;
               } else if (this.action == 61) {
                  category = 4;
                  count = 7;
               } else if (this.action == 62) {
                  category = 5;
                  count = 6;
               } else {
                  category = 0;
                  count = 0;
               }

               this.cardFlags = new int[count + 1];
               this.labels = new String[count + 1];
               this.itemValues = new short[count];
               int current = this.getInstalledPart(this.collisionSource, category);

               for(int i = count - 1; i >= 0; --i) {
                  this.cardFlags[i] = this.packToken(4, 26, (category << 4) + i);
                  this.labels[i] = this.getString(this.lookupStat(this.collisionSource, category, i, 2));
                  if (this.hasLevelFlag(this.collisionSource, category, i)) {
                     // itemValues encodes -1 for the current choice, 0 for owned and otherwise the
                     // price.
                     if (i == current) {
                        this.itemValues[i] = -1;
                     } else {
                        this.itemValues[i] = 0;
                     }
                  } else {
                     this.itemValues[i] = (short)this.lookupStat(this.collisionSource, category, i, 0);
                     // In categories 4 and 5, entries from index 2 up stay locked until the
                     // previous entry is owned.
                     if ((this.action == 61 || this.action == 62) && i > 1 && !this.hasLevelFlag(this.collisionSource, category, i - 1)) {
                        this.cardFlags[i] |= 1073741824;
                     }
                  }
               }

               this.cardFlags[count] = this.packToken(0, 26, 0);
               this.labels[count] = this.getString(38 + (category - 1));
               // The cursor starts on the current choice.
               this.cursor2 = current;
               this.built = true;
            } else {
               this.buildTokens(this.action);
            }
         } else {
            // Actions 55..57 list every car plus a back entry at index itemCount2.
            this.cardFlags = new int[this.itemCount2 + 1];
            this.labels = new String[this.itemCount2 + 1];
            this.itemValues = new short[this.itemCount2];
            int tokenRow = 8;
            if (this.action == 56) {
               tokenRow = 26;
            } else if (this.action == 57) {
               tokenRow = 63;
            }

            for(int i = this.itemCount2 - 1; i >= 0; --i) {
               this.cardFlags[i] = this.packToken(4, tokenRow, i);
               this.labels[i] = this.getString(this.lookupStat(i, 0, 0, 2));
               if (this.hasLevelFlag(i, 0, 0)) {
                  if (this.collisionSource == i) {
                     this.itemValues[i] = -1;
                  } else {
                     this.itemValues[i] = 0;
                  }
               } else if (this.action != 56) {
                  this.itemValues[i] = (short)this.lookupStat(i, 0, 0, 0);
               } else {
                  // Under action 56, cars without the level flag get bits 24 and 23 toggled
                  // instead of a price.
                  this.cardFlags[i] ^= 16777216;
                  this.cardFlags[i] ^= 8388608;
               }
            }

            this.cardFlags[this.itemCount2] = this.packToken(0, this.action == 57 ? 0 : 8, 0);
            this.labels[this.itemCount2] = this.getString(this.action == 56 ? 37 : 35);
            if (this.collisionSource >= 0) {
               this.cursor2 = this.collisionSource;
            }

            this.built = true;
            // With no current car and a car other than car 0 with default pages on display, the
            // countdown is armed so checkExit later loads car 0 with pages 0.
            if (this.hintTimer == 0 && this.collisionSource < 0 && (this.hoverIndex != 0 || pageX > 0 || collisionTable > 0 || pageY > 0)) {
               this.hintTimer = 1024;
               selectedItem = 0;
            }
         }

         this.isAnimating = this.action != 44 && this.action != 23;
         this.compactTokens();
         if (this.isAnimating) {
            int last = this.labels.length - 1;
            // The last label must be non-null here.
            this.labels[last] = this.labels[last].toUpperCase();
            this.firstVisibleRow = 0;
            // Under action 16 the first row stays hidden until hintLevel reaches 5.
            if (this.action == 16 && this.hintLevel < 5) {
               this.firstVisibleRow = 1;
            }

            if (this.carSprites != null && selectedItem >= 0 && this.collisionSource >= 0) {
               // A running countdown is retargeted to the current car. If another car is on
               // display, the countdown restarts at 1024; if the current car shows different
               // pages, it reloads now.
               if (this.hintTimer > 512) {
                  selectedItem = this.collisionSource;
               } else if (this.collisionSource != this.hoverIndex) {
                  this.hintTimer = 1024;
                  selectedItem = this.collisionSource;
               } else if (this.hoverIndex != this.collisionSource) {
                  this.hintTimer = 1024;
                  selectedItem = this.collisionSource;
               } else if (pageX != this.getInstalledPart(this.collisionSource, 1)
                  || collisionTable != this.getInstalledPart(this.collisionSource, 2)
                  || pageY != this.getInstalledPart(this.collisionSource, 3)) {
                  this.beginMove(
                     this.collisionSource,
                     this.getInstalledPart(this.collisionSource, 1),
                     this.getInstalledPart(this.collisionSource, 2),
                     this.getInstalledPart(this.collisionSource, 3)
                  );
               }
            }
         } else {
            // Actions 44 and 23 show their last label as the title instead of a list.
            this.setTitle(this.labels[this.labels.length - 1]);
         }

         this.needsRedraw = true;
      }

   }

   private void updateScrollScreen() {
      if (!backHeld && !isMenuOpen && !backPressed) {
         if (rightPressed) {
            this.startScroll(false, 10);
         } else if (leftPressed) {
            this.startScroll(true, 10);
         } else {
            return;
         }

         this.updateScroll();
         this.needsRedraw = true;
      } else {
         // built is cleared so the menu is rebuilt on return to state 3.
         this.screenState = 3;
         this.built = false;
      }

   }

   private void updateScroll2() {
      if (!backHeld && !isMenuOpen && !backPressed) {
         if (rightHeld) {
            // resetFlag stays within 0..2 and scrollEnd within 0..12.
            if (this.resetFlag >= 2) {
               return;
            }

            ++this.resetFlag;
         } else if (leftHeld) {
            if (this.resetFlag <= 0) {
               return;
            }

            --this.resetFlag;
         } else if (upHeld) {
            if (this.scrollEnd <= 0) {
               return;
            }

            --this.scrollEnd;
            if (this.scrollEnd < this.hintCount) {
               this.hintCount = this.scrollEnd;
            }
         } else {
            if (!downHeld || this.scrollEnd >= 12) {
               return;
            }

            ++this.scrollEnd;
            // hintCount is the first visible row and keeps scrollEnd inside a window of
            // visibleRows. With 5 rows, moving scrollEnd from 4 to 5 sets hintCount to 1, showing
            // rows 1..5.
            if (this.scrollEnd - this.hintCount >= this.visibleRows) {
               this.hintCount = this.scrollEnd - this.visibleRows + 1;
            }
         }

         this.needsRedraw = true;
      } else {
         // These arrays are dropped only when leaving this screen.
         this.hintSprites = null;
         this.cellRevealed = null;
         this.screenState = 3;
         this.built = false;
      }

   }

   private void updatePause2() {
      if (rightPressed) {
         this.startScroll(false, 10);
         this.updateScroll();
         this.needsRedraw = true;
      } else if (leftPressed) {
         this.startScroll(true, 10);
         this.updateScroll();
         this.needsRedraw = true;
      }

      if (backHeld || isMenuOpen || backPressed) {
         this.screenState = 3;
         this.built = false;
      }

   }

   private void updateResult() {
      if (paused) {
         if (rightPressed) {
            this.startScroll(false, 10);
            this.updateScroll();
            this.needsRedraw = true;
         } else if (leftPressed) {
            this.startScroll(true, 10);
            this.updateScroll();
            this.needsRedraw = true;
         }
      }

      if (!isTransition && !fireHeld) {
         if (!backHeld && !isMenuOpen && !backPressed) {
            return;
         }
      } else {
         // Confirm resets through resetState(true) before returning to the menu.
         this.resetState(true);
      }

      this.screenState = 3;
      this.built = false;
   }

   private void updatePause() {
      this.updateTimer();
      if (paused) {
         if (rightPressed) {
            this.startScroll(false, 10);
            this.updateScroll();
            this.needsRedraw = true;
         } else if (leftPressed) {
            this.startScroll(true, 10);
            this.updateScroll();
            this.needsRedraw = true;
         }
      }

      // Only backPressed leaves here; backHeld and isMenuOpen do not. built stays set, so the menu
      // is redrawn, not rebuilt.
      if (isTransition || fireHeld || backPressed) {
         this.screenState = 3;
         this.needsRedraw = true;
      }

   }

   private void updateSelect() {
      if (paused) {
         if (rightPressed) {
            this.startScroll(false, 10);
            this.updateScroll();
            this.needsRedraw = true;
         } else if (leftPressed) {
            this.startScroll(true, 10);
            this.updateScroll();
            this.needsRedraw = true;
         }
      }

      if (!isTransition && !fireHeld) {
         if (backHeld || isMenuOpen || backPressed) {
            this.screenState = 3;
            this.needsRedraw = true;
         }
      } else if (this.purchaseLevel(this.phaseA == 0 ? this.phaseB : this.collisionSource, this.phaseA, this.phaseB)) {
         // A bought option in categories 1..5 is also equipped. A car bought under 55 or 57 gets
         // cost 0, and action 56 changes neither.
         if (this.action != 55 && this.action != 57) {
            if (this.action >= 58 && this.action <= 62) {
               this.installPart(this.collisionSource, this.phaseA, this.phaseB);
            }
         } else {
            this.itemCosts[this.phaseB] = 0;
            this.selectPage(this.phaseB);
         }

         this.saveState();
         // After a purchase under action 57, the menu moves on to action 63.
         if (this.action == 57) {
            this.setState2(63);
         }

         this.built = false;
         this.screenState = 3;
      }

   }

   private void updateLoad() {
      if (paused) {
         if (rightPressed) {
            this.startScroll(false, 10);
            this.updateScroll();
            this.needsRedraw = true;
         } else if (leftPressed) {
            this.startScroll(true, 10);
            this.updateScroll();
            this.needsRedraw = true;
         }
      }

      if (backHeld || isMenuOpen || backPressed) {
         this.screenState = 3;
         this.needsRedraw = true;
      }

   }

    private void handleSelect() {
        if (isTransition || fireHeld) {
            if (this.screenState == 22) {
                this.screenState = 7;
                this.boostTimer = 0;
                this.needsRedraw = false;
                this.wasPaused = true;
            } else {
                this.showDialog(null);
                // Achievements are applied only if some mode flag is set and the round ended in
                // gameOver or bonusActive.
                if ((this.crashed2 || this.isSecondPick || this.bonusMode || this.fastMode) && (this.gameOver || this.bonusActive)) {
                    this.applyAchievements();
                }

                if (this.screenState == 12) {
                    this.setState2(0);
                }

                this.screenState = 3;
                this.resetLevel();
                // Cleared so that the screen rebuilds its layout on the next pass.
                this.built = false;
                this.dispatchStateAction();
            }
        } else {
            if (backHeld || this.isMenuOpen || backPressed) {
                this.screenState = 15;
                this.needsRedraw = true;
            }

        }
    }

    private void handleBack() {
        if (this.screenState == 11) {
            this.updateTimer();
        }

        if (!isTransition && !fireHeld) {
            if (backHeld || this.isMenuOpen || backPressed) {
                // From state 19, back returns to state 15; every other state goes back to 3 with a
                // rebuild.
                if (this.screenState == 19) {
                    this.screenState = 15;
                    this.needsRedraw = true;
                } else {
                    this.screenState = 3;
                    this.built = false;
                }
            }

        } else {
            // shouldExit is set before destroyApp so that it is already true while the application
            // is shut down.
            shouldExit = true;
            midlet.destroyApp(false);
        }
    }

    private void updateMenu() {
        if (this.loadNextStep()) {
            if (!this.wasPaused) {
                this.wasPaused = true;
                // If headerY fits within the area left below the header (screenHeight - 35 -
                // lineHeight2), scrolling is turned off. Left/right below then do nothing.
                if (bestScore3 < headerY) {
                    this.setState(32);
                    int i = screenHeight - 35 - lineHeight2;
                    if (headerY <= i) {
                        bestScore3 = i;
                        paused = false;
                    }
                }

                this.needsRedraw = true;
            }

            if (paused) {
                if (rightPressed) {
                    this.startScroll(false, 10);
                    this.updateScroll();
                    this.needsRedraw = true;
                } else if (leftPressed) {
                    this.startScroll(true, 10);
                    this.updateScroll();
                    this.needsRedraw = true;
                }
            }

            if (fireHeld || this.boostTimer >= 0) {
                this.wasPaused = false;
                this.boostTimer = 0;
                this.screenState = 8;
                this.needsRedraw = true;
                currentMove = 0;
                carBaseX = 40;
                if (this.crashed2 && !this.compactLayout && !this.fastMode) {
                    // The single-car layout shifts the car right by an eighth of the screen width.
                    carBaseX += screenWidth >> 3;
                }

                // Both cars sit higher as lives grow; the second car is always 25 px below the
                // first.
                carBaseY = 130 - this.lives;
                this.playTrack(true, currentMove);
                this.inRace = false;
                this.boosted = false;
                this.initialized = false;
                this.hasCrashed = false;
                opponentBaseX = 71;
                opponentBaseY = 155 - this.lives;
                this.offsetCurrent = 0;
                this.offsetTarget = 0;
                if (!this.fastMode && !this.crashed2) {
                    this.gameState = 0;
                    this.loadSlot(7, 5127, this.gameState);
                } else {
                    this.gameState = 0;
                    this.loadSlot(7, 5125, this.gameState);
                }

                this.playerLevel = 2;
                // Places progress in the middle of the band for playerLevel, because updateSpeed
                // reads the level back as progress >> 9. With playerLevel 2: (2*2+1) << 9 = 2560,
                // halved to 1280, and 1280 >> 9 = 2. Shift binds looser than + and *, so the whole
                // of 2*2+1 is shifted.
                this.progress = (this.playerLevel * 2 + 1 << 9) / 2;
                this.loadSlot(12, 5126, this.playerLevel);
                if (!this.compactLayout && !this.fastMode) {
                    // updateButtons(false) uses flag slots 4..7. The 8-entry array is therefore
                    // needed whenever the second car is animated.
                    this.optionFlags = new boolean[4];
                } else {
                    if (this.fastMode) {
                        this.crashed = false;
                        this.compactLayout = false;
                        this.crashed2 = false;
                        this.isSecondPick = false;
                    }

                    opponentMove = 0;
                    this.playTrack(false, opponentMove);
                    this.optionFlags = new boolean[8];
                }

                this.cooldown = 0;
                this.lapsDone = 0;
                this.hasBonusLife = false;
                this.achievementsChanged = false;
                this.finished2 = false;
                this.accumulatedScore = 0;
                this.pendingScore = 0;
                this.countdown = 2000;
                this.progress2 = 0;
                this.nitroTimer = 0;
                this.beatBuffer = new byte[6];
                this.beatHistory = new byte[11];
                this.beatIndex = 10;
                this.beatInterval = 325;
                this.beatAccum = 0;
                this.chain = 0;
                this.accuracy = 0;
                this.carsLeft = 0;
                this.movePending = false;
                this.moveFailed = false;
                this.randomPick = this.takeRandomBits(2);
                this.dispatchStateAction();
                if (this.crashed2) {
                    initState(this.carValues, frontSpeed);
                    if (this.compactLayout) {
                        // The second car starts at no lower than frontSpeed, even when difficulty
                        // is smaller.
                        initState(this.previousCarValues, Math.max(this.difficulty, frontSpeed));
                    }
                }

                this.currentPage = 0;
                if (!this.fastMode) {
                    this.showDialog(getString(149));
                    this.currentPage = 0;
                } else {
                    this.showDialog(null);
                }

                this.errorText = null;
                this.bonusActive = false;
                this.boostReady = false;
                this.cursor = -1;
                this.carX = 3 * carOffset >> 3;
                this.frontRefX = this.carX;
                this.opponentOffsetX = 3 * carOffset >> 3;
                this.frameAccum = this.opponentOffsetX;
                this.timer = 3000;
                this.minSpeed = 0;
                carGapY = 0;
                bonusPoints = 0;
                this.flameState = 0;
                this.exhaustState = 0;
                this.bestScore = 0;
                this.col = 0;
                this.distance = 0;
                this.animating = false;
                this.needsRedraw = true;
            }
        } else {
            this.wasPaused = false;
        }

    }

    private void handleNavigation() {
        if (upHeld && this.cursor2 > 0) {
            --this.cursor2;
            this.listRedraw = true;
        } else {
            // The last cardFlags entry is the list's END word (its title and back action), not a
            // row, so the cursor stops at length - 2.
            if (downHeld && this.cursor2 < this.cardFlags.length - 2) {
                ++this.cursor2;
                this.listRedraw = true;
            } else if (fireHeld || isTransition) {
                // low byte holds the item id, bits 25..29 the entry kind
                int card = this.cardFlags[this.cursor2];
                int itemId = card & 255;
                // Bits 25..29 give kinds 0..31. Kinds 0 and 8 open a sub-screen; kind 1 and kind 7
                // act in place.
                int kind = card >> 25 & 31;
                if (kind != 0 && kind != 8) {
                    if (kind == 1) {
                        this.handleAction();
                        this.frameRedraw = true;
                        this.needsRedraw = false;
                    } else if (kind == 7) {
                        if (itemId == 132) {
                            this.screenState = 8;
                            // pendingCommand -1 means no command is queued, and the sound is
                            // stopped instead.
                            if (pendingCommand != -1) {
                                this.handleMenuInput(0, pendingCommand);
                            } else {
                                this.gameLogic.stopSound();
                            }

                            this.needsRedraw = true;
                        } else if (itemId == 135) {
                            this.screenState = 22;
                            this.needsRedraw = true;
                            this.showIconCentered(305, (byte) '!');
                        }
                    }
                } else {
                    int iconId = 0;
                    if (kind == 8) {
                        this.screenState = 19;
                        iconId = 129;
                    } else if (itemId == 134) {
                        this.screenState = 13;
                        iconId = 172;
                    } else if (itemId == 133) {
                        this.screenState = 12;
                        iconId = 130;
                    }

                    this.needsRedraw = true;
                    this.showIconCentered(iconId, (byte) '!');
                }

            } else {
                if (backHeld || this.isMenuOpen || backPressed) {
                    this.screenState = 8;
                    if (pendingCommand != -1) {
                        this.handleMenuInput(0, pendingCommand);
                    } else {
                        this.gameLogic.stopSound();
                    }

                    this.needsRedraw = true;
                }

            }
        }
    }

    private void handleFire() {
        if (paused) {
            if (rightPressed) {
                startScroll(false, 10);
                updateScroll();
                this.needsRedraw = true;
            } else if (leftPressed) {
                startScroll(true, 10);
                updateScroll();
                this.needsRedraw = true;
            }
        }

        if (this.isTransition || fireHeld) {
            this.screenState = 9;
            this.setTitle(getString(217));
        }

    }

    private void updateTimers() {
        if (this.boosted || this.hasCrashed) {
            this.boosted = false;
            this.hasCrashed = false;
            this.needsRedraw = true;
            this.menuItemCount = 0;
            this.achievementsChanged = false;
            this.hasBonusLife = false;
            this.showDialog(null);
            this.hadBonus = false;
            // Lowers the level by carsLeft half-levels, never below 0. With playerLevel 3 and
            // carsLeft 1: (6-1)/2 = 2.
            this.playerLevel = Math.max(this.playerLevel * 2 - this.carsLeft, 0) / 2;
        }

        if (this.menuItemCount == 4 && this.pendingScore > 0) {
            // The drain rate doubles with every 1024 points still pending, up to 32x. With 3000
            // pending, 3000 >> 10 = 2, so frameTicks << 2 is moved per frame. Large totals finish
            // in a bounded time.
            this.itemWidth = frameTicks << Math.min(this.pendingScore >> 10, 5);
            if (this.pendingScore > this.itemWidth) {
                this.pendingScore -= this.itemWidth;
                this.totalScore += this.itemWidth;
            } else {
                this.totalScore += this.pendingScore;
                this.pendingScore = 0;
            }

            this.needsRedraw = true;
        } else if (this.menuItemCount == 6 && this.animationValue > 0) {
            // Moves frameTicks/16 per frame into the selected itemCosts entry. The entry is capped
            // at 1024; when the cap is hit, the rest of animationValue is dropped.
            this.itemWidth = frameTicks >> 4;
            if (this.animationValue > this.itemWidth) {
                this.animationValue -= this.itemWidth;
                this.itemCosts[this.collisionSource] += this.itemWidth;
            } else {
                this.itemCosts[this.collisionSource] += this.animationValue;
                this.animationValue = 0;
                this.updateUnlockMask(this.collisionSource);
            }

            if (this.itemCosts[this.collisionSource] > 1024) {
                this.itemCosts[this.collisionSource] = 1024;
                this.animationValue = 0;
            }

            this.needsRedraw = true;
        } else {
            this.timer -= frameTicks;
            if (this.timer <= 0 && this.menuItemCount < 7) {
                this.updateStepState();
                this.needsRedraw = true;
            }
        }

        if (confirmHeld) {
            if (this.menuItemCount < 7) {
                // Skips the count-up. The loop ends only once menuItemCount reaches 7, so
                // updateStepState must raise it on each call, or this spins forever. Each pass
                // lands the pending score and cost at once, as the animated branches above would.
                do {
                    if (this.menuItemCount >= 7) {
                        this.needsRedraw = true;
                        return;
                    }

                    this.updateStepState();
                    if (this.pendingScore > 0) {
                        this.totalScore += this.pendingScore;
                        this.pendingScore = 0;
                    }

                    if (this.animationValue > 0) {
                        this.itemCosts[this.collisionSource] += this.animationValue;
                        if (this.itemCosts[this.collisionSource] > 1024) {
                            this.itemCosts[this.collisionSource] = 1024;
                        }

                        this.animationValue = 0;
                        this.updateUnlockMask(this.collisionSource);
                    }
                } while (true);
            } else {
                if (isTransition || fireHeld) {
                    this.saveState();
                    if (this.hasBonusLife || this.achievementsChanged) {
                        this.saveProgress();
                    }

                    this.leftLimit = 3;
                    this.built = false;
                    this.screenState = this.leftLimit;
                    if (this.screenState == 3) {
                        this.resetLevel();
                        this.dispatchStateAction();
                    } else {
                        this.needsRedraw = true;
                    }
                } else {
                    if (backHeld || this.isMenuOpen || backPressed) {
                        if (!this.bonusActive && !this.gameOver) {
                            this.screenState = 7;
                            this.boostTimer = 0;
                            this.needsRedraw = false;
                            this.wasPaused = true;
                        }
                    }

                }
            }
        }
    }

    private void drawSprites() {
        this.updateLayout();
        if (!this.crashed) {
            this.updateAnimation(true, this.rowCount);
            if (this.compactLayout) {
                this.updateAnimation(false, this.rowCount);
            }
        }

        if (!this.crashed2) {
            this.updateButtons(true);
            if (this.compactLayout) {
                this.updateButtons(false);
            }
        }

        int len;
        if (this.flameState > 0) {
            if (this.animating) {
                this.dirtyFlags[3] = true;
                // This first render gives the flame's previous rectangle, copied into slot 3
                // (index 12) before the animation steps. The union after the step then covers both
                // the old and new positions, so the old frame is erased.
                this.renderSpriteRect(this.bodySprites, 13, this.flameX, carBaseY, 0, rectBuffer);
                if (this.flameState == 3) {
                    // flameState 3 adds a second copy with transform 2, offset by one car sprite
                    // width.
                    this.renderSpriteRect(this.bodySprites, 13, this.flameX + this.carSprites[1].width, carBaseY, 2, rectBufferB);
                    unionRect(rectBuffer, 0, rectBufferB, 0);
                }

                System.arraycopy(rectBuffer, 0, this.itemRects, 12, 4);
            }

            if (!this.advanceTimer(13, frameTicks)) {
                this.flameState = 0;
            }

            if (this.animating && this.flameState > 0) {
                this.renderSpriteRect(this.bodySprites, 13, this.flameX, carBaseY, 0, rectBuffer);
                if (this.flameState == 3) {
                    this.renderSpriteRect(this.bodySprites, 13, this.flameX + this.carSprites[1].width, carBaseY, 2, rectBufferB);
                    unionRect(rectBuffer, 0, rectBufferB, 0);
                }

                unionRect(this.itemRects, 12, rectBuffer, 0);
            }
        }

        if (this.exhaustState > 0) {
            if (this.animating) {
                this.dirtyFlags[5] = true;
                this.renderSpriteRect(this.bodySprites, 14, this.exhaustX, opponentBaseY, 0, rectBuffer);
                if (this.exhaustState == 3) {
                    this.renderSpriteRect(this.bodySprites, 14, this.exhaustX + this.opponentSprites[1].width, opponentBaseY, 2, rectBufferB);
                    unionRect(rectBuffer, 0, rectBufferB, 0);
                }

                // Index 20 is slot 5. That slot exists only when buildSprites sized itemRects with
                // fixedCount 6, which happens under compactLayout.
                System.arraycopy(rectBuffer, 0, this.itemRects, 20, 4);
            }

            if (!this.advanceTimer(14, frameTicks)) {
                this.exhaustState = 0;
            }

            if (this.animating && this.exhaustState > 0) {
                this.renderSpriteRect(this.bodySprites, 14, this.exhaustX, opponentBaseY, 0, rectBuffer);
                if (this.exhaustState == 3) {
                    this.renderSpriteRect(this.bodySprites, 14, this.exhaustX + this.opponentSprites[1].width, opponentBaseY, 2, rectBufferB);
                    unionRect(rectBuffer, 0, rectBufferB, 0);
                }

                unionRect(this.itemRects, 20, rectBuffer, 0);
            }
        }

        if (this.pendingScore > 0) {
            // Score ticks in at frameTicks/8 per frame. Whatever fits in that step lands in
            // accumulatedScore this frame.
            len = frameTicks >> 3;
            if (this.pendingScore > len) {
                this.accumulatedScore += len;
                this.pendingScore -= len;
            } else {
                this.accumulatedScore += this.pendingScore;
                this.pendingScore = 0;
            }

            if (this.animating) {
                this.setState(48);
                StringBuffer buffer = (new StringBuffer()).append(this.accumulatedScore);
                // width estimate: one glyph per digit plus one, using the label's measured width
                len = (buffer.length() + 1) * stringWidth(getString(155)) + 10;
                // The score rectangle only ever grows, right-aligned at screenWidth. A shorter
                // number still repaints over a longer one drawn before.
                if (len > this.itemRects[2]) {
                    this.itemRects[0] = screenWidth - len;
                    this.itemRects[2] = len;
                }

                this.dirtyFlags[0] = true;
            }
        }

    }

    private void updateGame() {
        // nitroTimer has three states. Positive starts animation 15 and becomes -1. -1 means the
        // animation is playing. It returns to 0 when advanceTimer reports the end.
        if (this.nitroTimer > 0) {
            this.loadSlot(15, 5121, 2);
            this.nitroTimer = -1;
        } else if (this.nitroTimer < 0 && !this.advanceTimer(15, frameTicks)) {
            this.nitroTimer = 0;
        }

        int stat;
        if (!this.crashed) {
            this.updateCarFrame(true, true);
            if (!this.advanceTimer(0, frameTicks) && leftEnabled) {
                this.setMove(true, false, currentMove);
            }

            if (this.compactLayout) {
                this.updateCarFrame(false, true);
                if (!this.advanceTimer(2, frameTicks) && opponentLocked) {
                    this.setMove(false, false, opponentMove);
                }
            }
        } else if (this.crashed2) {
            stat = this.lookupStat(collisionSource, 2, collisionTable, 3);
            if (this.fastMode && (stat == 3092 || stat == 3093)) {
                this.updateCarFrame(true, true);
            }

            this.advanceTimer(0, frameTicks);
            if (this.carValues[6] >= 0) {
                updateCarPhysics(this.carValues, true);
                if (this.carValues[6] < 0) {
                    if (this.gameOver && !this.fastMode && !this.compactLayout) {
                        currentMove = 0;
                    } else {
                        currentMove = this.bonusActive ? 27 : 28;
                        this.carValues[2] = 0;
                        carGapY = 0;
                    }

                    this.playTrack(true, currentMove);
                }
            }

            if (this.compactLayout) {
                this.advanceTimer(2, frameTicks);
                if (this.previousCarValues[6] >= 0) {
                    updateCarPhysics(this.previousCarValues, false);
                    if (this.previousCarValues[6] < 0) {
                        opponentMove = this.bonusActive ? 28 : 27;
                        bonusPoints = 0;
                        this.playTrack(false, opponentMove);
                    }
                }
            }
        }

        // countdown is set to exactly 2000 when the race is set up and is decremented right after.
        // This block therefore runs once, on the first frame of the result phase.
        if (this.countdown == 2000) {
            this.handleMenuInput(1, this.bonusActive ? 8 : 9);
            // A car still in crash physics (carValues[6] >= 0) gets its track switch in the
            // physics block above, once carValues[6] goes negative.
            if (!this.crashed2 || this.carValues[6] < 0) {
                if (this.gameOver && !this.fastMode && !this.compactLayout) {
                    currentMove = 0;
                } else {
                    currentMove = this.bonusActive ? 27 : 28;
                    carGapY = 0;
                    if (this.crashed2) {
                        this.carValues[2] = 0;
                    }
                }

                this.playTrack(true, currentMove);
            }

            if (this.compactLayout && (!this.crashed2 || this.previousCarValues[6] < 0)) {
                opponentMove = this.bonusActive ? 28 : 27;
                bonusPoints = 0;
                this.playTrack(false, opponentMove);
            }
        }

        this.countdown -= frameTicks;
        // The countdown keeps running below zero until fire is pressed; only then is it pinned to
        // 0 and the result handled.
        if (this.countdown <= 0 && fireHeld) {
            this.countdown = 0;
            this.showDialog(null);
            this.checkedOnce = false;
            this.achievementsChanged = false;
            this.hasBonusLife = false;
            this.hadBonus = false;
            this.hasNewRecord = false;
            this.isDone = false;
            if (this.gameOver || this.bonusActive) {
                this.updateScrollThreshold(this.progress >> 8);
                this.applyAchievements();
            }

            if (!this.achievementsChanged && !this.hasBonusLife) {
                if (this.checkedOnce) {
                    this.showLevelIntro();
                } else {
                    this.screenState = 9;
                    this.setTitle(getString(217));
                }

                this.gameLogic.stopSound();
            } else {
                this.screenState = 17;
                this.needsRedraw = true;
                if (currentMove != 27) {
                    currentMove = 27;
                    this.playTrack(true, currentMove);
                }

                if (this.compactLayout && opponentMove == 27) {
                    opponentMove = 0;
                    this.playTrack(false, opponentMove);
                }
            }
        }

    }

    private void showDialog(String text) {
        TextDrawer.splitLabel(this, text);
    }

    private void updateMessage() {
        if (this.screenState == 8 && this.animating) {
            this.setState(48);
            int width = 0;
            if (this.titleText != null) {
                if (this.paused2) {
                    width = Math.max(stringWidth(this.titleText), stringWidth(this.subtitleText));
                    // A two-line title (paused2) doubles the line height. Width is the wider of
                    // the two lines, plus 10 px padding.
                    this.itemRects[7] = (lineHeight2 << 1) + 4;
                } else {
                    width = stringWidth(this.titleText);
                    this.itemRects[7] = lineHeight2 + 4;
                }

                width += 10;
            }

            // Centres the title rectangle; when there is no title, the width is 0.
            this.itemRects[4] = screenWidth - width >> 1;
            this.itemRects[6] = width;
        }

        if (this.currentPage > 0) {
            this.currentPage -= frameTicks;
            if (this.currentPage <= 0) {
                this.currentPage = 0;
                // When the page time runs out, the title is dropped and the area it covered is
                // marked for repaint.
                this.titleText = null;
                if (this.screenState == 8 && this.animating) {
                    this.dirtyFlags[1] = true;
                }

                if (this.screenState == 3) {
                    this.backgroundDirty = true;
                }
            }
        }

    }

    public void setTitle(String text) {
        this.setState(16);
        this.messageUpper = text.toUpperCase();
        this.maxRows = stringWidth(this.messageUpper);
        // The bar is 30 px narrower than the text, but never narrower than a quarter of the
        // screen. On a 176 px screen that floor is 44.
        this.maxRows -= 30;
        this.maxRows = Math.max(this.maxRows, screenWidth >> 2);
    }

    private void drawTitle(Graphics g) {
        int y = this.screenState == 24 ? 106 : 8;
        int left = screenWidth - this.maxRows >> 1;

        this.barSprites[6].paint(g, left, y, 0);
        this.barSprites[7].paint(g, left, y, 0);
        this.barSprites[8].paint(g, left, y, 0);
        this.barSprites[6].paint(g, left + this.maxRows, y, 2);
        this.barSprites[7].paint(g, left + this.maxRows, y, 2);
        this.barSprites[8].paint(g, left + this.maxRows, y, 2);

        // The middle is tiled with a 1 px wide piece for every offset from 0 to maxRows - 1,
        // between end caps drawn plain and mirrored.
        for (int offset = this.maxRows - 1; offset >= 0; --offset) {
            this.barSprites[9].paint(g, left + offset, y, 0);
        }

        this.setState(16);
        this.drawText(g, this.messageUpper, screenWidth >> 1, y + 2, Graphics.HCENTER | Graphics.TOP);
    }

    private void updateSpeed() {
        if (!this.crashed2 && !this.fastMode) {
            if (this.progress2 > 80) {
                this.progress2 = 80;
            }

            // progress2 is clamped to 80, so speedLevel is 0..10. Under nitro, nitroTimer >> 10
            // replaces it.
            int speedLevel = this.progress2 >> 3;
            if (this.nitroTimer > 0) {
                speedLevel = this.nitroTimer >> 7;
                speedLevel >>= 3;
            }

            // The attribute is re-sent only on change. autoRepeat marks that the change needs to
            // be shown.
            if (speedLevel != this.gameState) {
                this.gameState = speedLevel;
                this.loadSlot(7, 5127, this.gameState);
                this.autoRepeat = true;
            }
        }

        int level = this.progress >> 9;
        if (level != this.playerLevel) {
            this.playerLevel = level;
            this.loadSlot(12, 5126, this.playerLevel);
            this.redrawBar = true;
        }

    }

    private void updateButtons(boolean front) {
        int base = front ? 0 : 4;
        boolean active = front ? currentMove == 6 : opponentMove == 6;

        // Animation indexes 16..23 map one-to-one onto optionFlags 0..7.
        for (int slot = 3; slot >= 0; --slot) {
            int flagIndex = base + slot;
            int animIndex = 16 + flagIndex;
            if (active) {
                // While move 6 is active, a running button animation is left to finish. A finished
                // or idle one restarts only when takeRandomBits(3) is 0, and is marked idle
                // otherwise.
                if (this.optionFlags[flagIndex] && this.advanceTimer(animIndex, frameTicks)) {
                    continue;
                }

                if (this.takeRandomBits(3) == 0) {
                    this.loadSlot(animIndex, 5128, 0);
                    this.optionFlags[flagIndex] = true;
                } else {
                    this.optionFlags[flagIndex] = false;
                }
            } else if (this.optionFlags[flagIndex] && !this.advanceTimer(animIndex, frameTicks)) {
                this.optionFlags[flagIndex] = false;
            }
        }

    }

    private void updateAnimation(boolean front, int elapsed) {
        int gap;
        int step;
        int absGap;
        if (front) {
            if (this.carX != this.frontRefX) {
                gap = this.frontRefX - this.carX;
                // Velocity is kept in eighths of a pixel. The remainder after >> 3 carries to the
                // next frame. With elapsed 20: 20 >> 3 = 2 px moved and 4 kept. The step is
                // clamped to the remaining gap, so carX never passes frontRefX.
                this.leftVelocity += elapsed;
                step = this.leftVelocity >> 3;
                absGap = Math.abs(gap);
                if (absGap < step) {
                    step = absGap;
                }

                this.leftVelocity -= step << 3;
                if (gap > 0) {
                    this.carX += step;
                } else {
                    this.carX -= step;
                }
            } else if (this.takeRandomBits(5) == 0) {
                if (this.nitroTimer > 0) {
                    // Targets are 0..7 eighths of carOffset. With carOffset 13: takeRandomBits(3)
                    // gives 0..91 >> 3 = 0..11, and takeRandomBits(2) gives 0..4, so nitro keeps
                    // this car toward the low end.
                    this.frontRefX = this.takeRandomBits(2) * carOffset >> 3;
                } else {
                    this.frontRefX = this.takeRandomBits(3) * carOffset >> 3;
                }
            }
        } else if (this.opponentOffsetX == this.frameAccum) {
            if (this.takeRandomBits(5) == 0) {
                if (this.nitroTimer > 0) {
                    // Under nitro the second car's target is (4..7)*13 >> 3 = 6..11, the upper
                    // part of the range, while the front car is held at 0..4.
                    this.frameAccum = (this.takeRandomBits(2) + 4) * carOffset >> 3;
                } else {
                    this.frameAccum = this.takeRandomBits(3) * carOffset >> 3;
                }
            }
        } else {
            gap = this.frameAccum - this.opponentOffsetX;
            this.rightVelocity += elapsed;
            step = this.rightVelocity >> 3;
            absGap = Math.abs(gap);
            if (absGap < step) {
                step = absGap;
            }

            this.rightVelocity -= step << 3;
            if (gap > 0) {
                this.opponentOffsetX += step;
            } else {
                this.opponentOffsetX -= step;
            }
        }

    }

    private void updateBeat() {
        int step = frameTicks;
        // Reads as (isSecondPick && !compactLayout) || bonusMode. In those modes the tempo rises
        // with beatLevel and with every 4 links of chain.
        if (this.isSecondPick && !this.compactLayout || this.bonusMode) {
            step += (frameTicks >> 4) * (this.beatLevel + (this.chain >> 2));
        } else {
            step += frameTicks >> 2;
        }

        this.beatAccum += step;

        // Loops rather than tests, so a long frame can advance several beats. With frameTicks 40,
        // normal play adds 40 + 10 = 50 per frame, one beat every 6 or 7 frames at interval 325.
        while (this.beatAccum >= this.beatInterval) {
            this.beatAccum -= this.beatInterval;
            --this.beatIndex;
            // beatHistory is an 11-entry ring filled backwards from 10 to 0. Its size must stay
            // beatIndex's start value + 1.
            if (this.beatIndex < 0) {
                this.beatIndex = 10;
            }

            this.beatHistory[this.beatIndex] = this.beatBuffer[0];
            // Shifts the 6-entry queue left. The head goes into history, and the tail is cleared
            // for new input.
            System.arraycopy(this.beatBuffer, 1, this.beatBuffer, 0, 5);
            this.beatBuffer[5] = 0;
            this.beatFlag = true;
        }

    }

    private void buildSprites() {
        int fixedCount = 4;
        if (this.compactLayout) {
            fixedCount += 2;
        }

        int visibleCount = 0;
        byte[] visibleTypes = new byte[10];
        int[] visibleIndexes = new int[10];
        int[] visibleRects = new int[40];

        // collect up to 10 on-screen entities with their screen rectangles
        for (int entity = this.entityCount - 1; entity >= 0; --entity) {
            byte type = this.colorBytes[entity];
            int left = this.entityX[entity] + this.itemRect[type << 2];
            if (isOnScreen(left, this.itemRect[(type << 2) + 2])) {
                visibleTypes[visibleCount] = this.colorBytes[entity];
                visibleIndexes[visibleCount] = entity;
                // Rectangles are stored in screen space: world position plus the type's offset,
                // minus baseValue and cameraY.
                visibleRects[visibleCount << 2] = this.entityX[entity] + this.itemRect[type << 2] - this.baseValue;
                visibleRects[(visibleCount << 2) + 1] = this.entityY[entity] + this.itemRect[(type << 2) + 1] - this.cameraY;
                visibleRects[(visibleCount << 2) + 2] = this.itemRect[(type << 2) + 2];
                visibleRects[(visibleCount << 2) + 3] = this.itemRect[(type << 2) + 3];
                if (++visibleCount >= 10) {
                    break;
                }
            }
        }

        this.cellTypes = new byte[visibleCount];
        System.arraycopy(visibleTypes, 0, this.cellTypes, 0, visibleCount);
        this.indexes = new int[visibleCount];
        System.arraycopy(visibleIndexes, 0, this.indexes, 0, visibleCount);
        // itemRects holds 4 ints per slot. Slot 0 is the score, slot 1 the title, slots 3 and 5
        // the flame and exhaust, and visible entities follow from fixedCount on. dirtyFlags is
        // indexed by the same slots.
        this.dirtyFlags = new boolean[fixedCount + visibleCount];
        this.itemRects = new int[fixedCount + visibleCount << 2];
        System.arraycopy(visibleRects, 0, this.itemRects, fixedCount << 2, visibleCount << 2);
        this.setState(48);
        int scoreWidth = stringWidth((new StringBuffer()).append(getString(155)).append(this.accumulatedScore).toString()) + 10;
        this.itemRects[0] = screenWidth - scoreWidth;
        this.itemRects[1] = 3;
        this.itemRects[2] = scoreWidth;
        this.itemRects[3] = lineHeight2 + 4;
        // With no title, itemRects[4] and [6] stay 0 from the new array, an empty title rectangle.
        if (this.titleText != null) {
            int titleWidth = stringWidth(this.titleText);
            this.itemRects[4] = screenWidth - titleWidth >> 1;
            this.itemRects[6] = titleWidth;
        }

        this.itemRects[5] = (3 * screenHeight >> 4) - 2;
        this.itemRects[7] = lineHeight2 + 4;
        this.animFrame = -1;
        if (this.hasBonus) {
            this.sizes = new int[4];
            this.renderSpriteRect(this.menuSprites, 8, this.bonusSprites[1].width, bottomY, 0, this.sizes);
        }

        this.animating = true;
        this.needsRedraw = true;
    }

	/**
	 * Rects are {x, y, width, height} from the offset. Edges that only touch still count as
	 * overlap. For example, {0,0,10,10} and {10,0,5,5} overlap.
	 */
	private static boolean rectsOverlap(int[] rect1, int offset1, int[] rect2, int offset2)
	{
		// simple bounding box check
		int xMin1 = rect1[offset1];
		int yMin1 = rect1[offset1 + 1];
		int xMax1 = xMin1 + rect1[offset1 + 2];
		int yMax1 = yMin1 + rect1[offset1 + 3];

		int xMin2 = rect2[offset2];
		int yMin2 = rect2[offset2 + 1];
		int xMax2 = xMin2 + rect2[offset2 + 2];
		int yMax2 = yMin2 + rect2[offset2 + 3];

		// overlap if edges are between the other rect
		if ( (((xMin1 >= xMin2) && (xMin1 <= xMax2)) ||
			 ((xMin2 >= xMin1) && (xMin2 <= xMax1))) &&
			 (((yMin1 >= yMin2) && (yMin1 <= yMax2)) ||
			 ((yMin2 >= yMin1) && (yMin2 <= yMax1))) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Replaces result with the bounding box of both. For example, {0,0,10,10} and {5,5,10,10} give
	 * {0,0,15,15}.
	 */
	public static void unionRect(int[] result, int offsetResult, int[] rect2, int offset2)
	{
		// cache coords for speed
		int xMin1 = result[offsetResult];
		int yMin1 = result[offsetResult+1];
		int xMax1 = xMin1 + result[offsetResult+2];
		int yMax1 = yMin1 + result[offsetResult+3];

		int xMin2 = rect2[offset2];
		int yMin2 = rect2[offset2+1];
		int xMax2 = xMin2 + rect2[offset2+2];
		int yMax2 = yMin2 + rect2[offset2+3];

		// find outer bounds
		int xMin = Math.min( xMin1, xMin2 );
		int yMin = Math.min( yMin1, yMin2 );

		int xMax = Math.max( xMax1, xMax2 );
		int yMax = Math.max( yMax1, yMax2 );

		// overwrite first rect
		result[offsetResult]   = xMin;
		result[offsetResult+1] = yMin;
		result[offsetResult+2] = xMax - xMin;
		result[offsetResult+3] = yMax - yMin;
	}

	private void updateRace(int raceLength)
	{
		int tile = lookupStat(collisionSource, 2, collisionTable, 3);
		// In fast mode these two tiles call updateCarFrame on every frame.
		if (fastMode && (tile == 3092 || tile == 3093))
		{
			updateCarFrame(true, true);
		}

		if (!inRace)
		{
			// countdown before the start
			advanceTimer(0, frameTicks);

			if (!compactLayout)
			{
				if (timer >= 1976)
				{
					if (timer >= 3000)
					{
						minSpeed = 0;
					}
					else
					{
						// Fixed-point fade over 1024 ticks: the goal shrinks from raceLength * 48
						// at timer 1976 toward zero at 3000. For example, raceLength 10 and timer
						// 2488 give (1024 - 512) * 480 >> 10 = 240.
						minSpeed = (1024 - (timer - 1976)) * (raceLength * 48) >> 10;
					}
				}
				else
				{
					minSpeed = raceLength * 48;
				}
			}
			else
			{
				advanceTimer(2, frameTicks);
			}

			// Exact match only: the meter start step runs only when the countdown passes exactly
			// through 3000.
			if (timer == 3000)
			{
				gameState = 21;
				loadSlot(7, 5125, gameState);
				autoRepeat = true;
			}
			else if (gameState == 21)
			{
				if (!advanceTimer(7, frameTicks))
				{
					gameState = 20;
					loadSlot(7, 5125, gameState);
				}
				autoRepeat = true;
			}

			timer -= frameTicks;

			if (timer <= 0)
			{
				inRace = true;
				isRunning = false;
				errorText = null;
				playTrack(true, 19);

				if (compactLayout)
				{
					playTrack(false, 19);
					// Shift binds looser than minus, so this is (2 - (difficulty >> 1)) << 2. For
					// example, difficulty 2 gives 4, plus the random part.
					bounceTarget = (2 - (difficulty >> 1) << 2) + takeRandomBits(3);
				}

				dispatchStateAction();
				showDialog(getString(234));
				boostTimer = 0;
				// Scale for the meter steps: the start value of slot 7, times 16, divided by 20.
				// For example, 24 gives 19.
				rpmScale = (carValues[7] << 4) / 20;

				if (gameState != 20)
				{
					gameState = 20;
					loadSlot(7, 5125, gameState);
					autoRepeat = true;
					// Returning here skips the running branch for this frame.
					return;
				}
			}
		}
		else if (!boosted)
		{
			if (boostTimer > 0)
			{
				boostTimer -= frameTicks;
				if (boostTimer <= 0)
				{
					boostTimer = 0;
				}
				advanceTimer(11, frameTicks);
			}

			// first key press starts the player car
			if (!isRunning && (fireHeld || upHeld || downHeld || leftHeld || rightHeld))
			{
				isRunning = true;
				boostTimer = 400;
				carState = 1;
				handleMenuInput(1, 6);

				if (cheatEnabled && complete)
				{
					carState = 4;
				}

				lastSpriteId = 0;
				loadSlot(11, 5123, 1);
				showRankMessage(carState);
			}

			if (!compactLayout)
			{
				if (isRunning)
				{
					updateCarPhysics(carValues, true);
				}
				updateMeter(carValues[7] << 4);

				if (carValues[6] < 0)
				{
					showDialog(getString(315));
					bonusActive = false;
					boosted = true;
				}
				else if (!isBonusCard && carValues[3] >= minSpeed)
				{
					showDialog(getString(152));
					currentPage = 3000;
					bonusActive = true;
					boosted = true;
				}
			}
			else
			{
				int playerDistance = carValues[3];
				int opponentDistance = previousCarValues[3];

				if (carValues[6] < 0 && previousCarValues[6] < 0
						|| playerDistance > opponentDistance && previousCarValues[6] < 0
						|| opponentDistance > playerDistance && carValues[6] < 0)
				{
					bonusActive = playerDistance > opponentDistance;
					try
					{
						// Blocks the calling thread for half a second. An interrupt is ignored.
						Thread.sleep(500L);
					}
					catch (Exception e) {}
					showDialog(getString(bonusActive ? 232 : 233));
					currentPage = 3000;
					boosted = true;
				}
				else
				{
					// Taken before both cars move, so a lead change in this frame can be seen.
					boolean wasAhead = playerDistance > opponentDistance;

					if (isRunning)
					{
						updateCarPhysics(carValues, true);
					}
					updateMeter(carValues[7] << 4);
					updateCarPhysics(previousCarValues, false);

					// lead has changed
					if (wasAhead != (carValues[3] > previousCarValues[3]))
					{
						showDialog(getString(wasAhead ? 340 : 339));
					}
				}
			}

			if (boosted)
			{
				animating = false;
				boostTimer = 0;

				// The low two bits of bitFlags stop counting at 3.
				if (hasBonus && bonusActive && (bitFlags & 3) < 3)
				{
					bitFlags++;
				}
			}
		}
	}

	private void updateMeter(int value)
	{
		int previous = gameState;
		int threshold = (gameState - 1) * rpmScale;

		if (value > 0)
		{
			do
			{
				if (value >= threshold)
				{
					break;
				}
				gameState--;
			}
			while ((threshold = (gameState - 1) * rpmScale) != 0 || value > 0);
		}
		else
		{
			gameState = 0;
		}

		if (previous == gameState)
		{
			// With the level unchanged, only levels 1 to 4 animate.
			if (gameState < 1 || gameState > 4)
			{
				return;
			}
			advanceTimer(7, frameTicks);
		}
		else
		{
			loadSlot(7, 5125, gameState);
		}
		autoRepeat = true;
	}

	private static void initState(int[] states, int offset) {
    	states[0] = STATE_READY;
    	states[1] = 19;		        // anim
    	states[2] = 0;		        // height
        states[3] = 0;              // maximum height
    	states[5] = 300;	        // bounce speed
    	states[4] = states[5];      // vertical speed
    	states[6] = 1;
    	// Parsed as ((offset << 3) + 12) << 1, so offset 0 gives 24 and offset 1 gives 40.
    	states[7] = (offset << 3) + 12 << 1;
		states[8] = 0;              // height of the current jump
	}

	/**
	 * Ranks 1 to 4 give a base lift of 16, 20, 24 or 32. Any other rank starts from 0.
	 */
	private int computeOffset(int moveLevel, int distance, int speed)
	{
		// more lift for a better ranked bounce
        int heightOffset = 0;

        if ( moveLevel == 4 )
        {
            heightOffset = 32;
        }
        else if ( moveLevel == 3 )
        {
            heightOffset = 24;
        }
        else if ( moveLevel == 2 )
        {
            heightOffset = 20;
        }
        else if ( moveLevel == 1 )
        {
        	heightOffset = 16;
        }

		// Parsed as ((4 - moveLevel) * heightGain) << 2. Lower ranks lose more lift, and rank 4
		// loses none.
		heightOffset -= (4 - moveLevel) * heightGain << 2;

		// less lift for slower cars
		return heightOffset - (3 * (18 - speed) * distance >> 10);
	}

	private void updateCarPhysics(int[] d, boolean playerCar) {

		finished2 = false;

		// true while input is ignored
		boolean locked;

		if ( !boosted && (!fastMode || (delayCounter == 3)) )
		{
			locked = false;
		}
		else
		{
			locked = true;
		}

		int animChannel;
		int pivotX;
		int gapY;
		int speed;

		if (playerCar)
		{
			animChannel = 0;
			pivotX = carX;
			gapY = carGapY;
			// A press only counts while boostTimer is 0. Setting it to 400 turns it into a
			// cooldown between presses.
			finished2 = (!locked) && (boostTimer == 0) && (upHeld || downHeld || leftHeld || rightHeld || fireHeld);
			if (finished2 && (d[7] > 0))
			{
				boostTimer = 400;
			}
			speed = frontSpeed;
		}
		else
		{
			animChannel = 2;
			pivotX = opponentOffsetX;
			gapY = bonusPoints;
			speed = Math.max(difficulty, frontSpeed);
		}

		int newMove = -1;

		if (d[0] == STATE_AIR) {

			int bounceHeight = 0;

			int height = d[2];

			boolean jumping = d[4] > 0;

			if (!playerCar) {
				// The opponent bounces on its own once bounce speed falls under 150, or while
				// rising once it reaches bounceTarget * 48 with the default levelTopLimit.
				finished2 = (!locked) && (d[6] > 0) && ((d[5] < 150) || (jumping && (height >= (bounceTarget * (levelTopLimit >> 4)))));
			}

			if (finished2 && d[7] > 0) {

				if (playerCar) {
					lastSpriteId = height;
					loadSlot(11, 5123, 1);
				}

				if (d[5] <= 150) {

					d[5] = 300;
					d[4] = d[5];
					d[2] = 0;
					d[0] = STATE_READY;
					d[6] = 0;
					bounceHeight = 1;

					if (playerCar && cheatEnabled && complete && (height <= levelTopLimit)) {
						bounceHeight = 4;
					}
					showRankMessage(bounceHeight);

					d[7] = d[7] - 3;

					handleMenuInput(1, 6);
				} else {

					// A lower height at the press gives a better rank: 4 up to 192, down to 1 up
					// to 768. Above that the rank stays 0 and the press counts as a miss.
					if (height <= levelLowLimit) {
						bounceHeight = 4;
					} else if (height <= levelMidLimit) {
						bounceHeight = 3;
					} else if (height <= levelHighLimit) {
						bounceHeight = 2;
					} else if (height <= levelTopLimit) {
						bounceHeight = 1;
					}

					if (playerCar && cheatEnabled && complete && (height <= levelTopLimit)) {
						bounceHeight = 4;
					}

					if (playerCar) {

						showRankMessage(bounceHeight);
						carState = (byte) bounceHeight;
						if (!jumping && bounceHeight <= 0) {

							showDialog(getString(144));

							currentPage = 750;
						}
					}

					int velocity = d[5];

					if (bounceHeight > 0) {

						d[7] = d[7] - 2;

						if (jumping) {
							int newVelocity = d[6];

							newVelocity = newVelocity + computeOffset(bounceHeight, velocity + newVelocity, speed);

							d[5] = d[5] + newVelocity;
							d[4] = d[4] + newVelocity;

						} else {

							velocity = computeOffset(bounceHeight, velocity, speed);

							d[5] = d[5] + velocity;
							d[2] = 0;
							d[0] = STATE_READY;
							d[4] = d[5];
						}

						// Bounce speed never drops below 300. The shortfall is added to the
						// vertical speed instead.
						if (d[5] < 300) {
							velocity = (300 - d[5]);
							d[5] = 300;
							d[4] = d[4] + velocity;
						}

						handleMenuInput(1, 6);
					} else {

						--d[7];
						handleMenuInput(1, 5);
					}

					// end jump
					d[6] = 0;
				}
			}

			// Air time advances with speed and overall peak. For example, frontSpeed 0, d[3] 0 and
			// frameTicks 50 give 16 * 50 >> 5 = 25, done as steps of 20 and 5.
			int frameDelta = ((16 + frontSpeed + (3 * d[3] >> 12)) * frameTicks) >> 5;

			// move in steps of at most 20 ticks
			while ((d[0] == STATE_AIR) && (frameDelta > 0)) {

				int falling;

				if (frameDelta > 20) {
					falling = 20;
					frameDelta -= 20;
				} else {
					falling = frameDelta;
					frameDelta = 0;
				}

				if (d[2] <= levelTopLimit) {
					// Below levelTopLimit each step is slowed to 7/8.
					falling = (falling * 7) >> 3;
				}

				// gravity
				if (d[2] > 0) {
					d[4] = d[4] - ((5 * falling) >> 2);
				}

				d[2] = d[2] + ((d[4] * falling) >> 5);

				// Slot 8 holds the peak of the current jump. Slot 3 only grows, and updateRace
				// compares it with minSpeed.
				if (d[2] > d[8]) {
					d[8] = d[2];

					if (d[2] > d[3]) {
						d[3] = d[2];
					}
				}

				// The opponent stops stepping as soon as its bounce condition holds, so the bounce
				// happens next frame at this height. The rest of frameDelta is dropped.
				if (!playerCar && !locked && d[6] > 0 && (d[5] < 150 || (d[4] > 0 && d[2] >= (bounceTarget * (levelTopLimit >> 4))))) {
					break;
				}
			}

			if (!jumping && d[2] <= 0) {

				if (bounceHeight <= 0) {

					// landed without a bounce
					d[0] = STATE_READY;

					newMove = 19;

					d[2] = 0;
					if (playerCar) {
						carGapY = 0;
					} else {
						bonusPoints = 0;
					}

					// Landing without a bounce costs one eighth of the bounce speed, kept in d[6].
					// For example, 400 becomes 350 with d[6] = 50.
					d[6] = d[5] >> 3;
					d[5] = d[5] - d[6];
					d[4] = d[5];

					if (playerCar && cheatEnabled && complete) {
						d[5] = d[5] + d[6];
						d[4] = d[5];
						d[6] = 1;
					}

					if ((d[7] <= 0) || boosted || (fastMode && (hasCrashed || delayCounter != 3))) {
						// car is out of the race
						d[6] = -1;
					}

					if (d[4] > 0) {
						handleMenuInput(1, 5);
					}
				}

			} else if (d[5] > 600) {

				if (jumping) {
					newMove = 5;
				} else if (d[1] == 5) {
					newMove = 26;
				}

				if (playerCar) {
					if (carX != frontRefX) {
						updateAnimation(true, frameTicks >> 3);
					}

					carGapY = (2*height)>>8;
				} else {
					if (opponentOffsetX != frameAccum) {
						updateAnimation(false, frameTicks >> 3);
					}

					bonusPoints = (2*height)>>8;
				}
			} else {

				if (playerCar) {
					carGapY = 0;
				} else {
					bonusPoints = 0;
				}

				// animation by height
				if (height <= 480) {
					newMove = 19;
				} else if (height <= 960) {
					newMove = 20;
				} else if (height <= 1440) {
					newMove = 21;
				} else if (height <= 1920) {
					newMove = 22;
				} else if (height <= 2400) {
					newMove = 23;
				} else if (height <= 2880) {
					newMove = 24;
				} else {
					newMove = 25;

					int finalOffset = height - 3360;
					if (finalOffset > 0) {
						if (playerCar) {
							carGapY += (3*finalOffset) >> 8;
						} else {
							bonusPoints += (3*finalOffset) >> 8;
						}
					}
				}
			}

			// While locked, a car back on the ground is not launched again.
			if (locked && d[2] <= 0) {
				return;
			}
		}

		finished2 = false;

		if (d[0] == STATE_READY) {

			if (playerCar) {
				carGapY = 0;

				flameX = carBaseX + (carX - carOffset);

				// The flame size comes from the peak just reached. Below 1700 the previous
				// flameState is kept.
				if (d[8] > 3000) {
					flameState = 2;
					loadSlot(13, 5120, 1);

					if (d[5] > 600) {
						flameState = 3;
					}

				} else if (d[8] > 1700) {
					flameState = 1;
					loadSlot(13, 5120, 0);
				}

				if (animating && flameState > 0) {
					renderSpriteRect(bodySprites, 13, flameX, carBaseY, 0, rectBuffer);

					if (flameState == 3) {

						renderSpriteRect(bodySprites, 13, flameX + carSprites[1].width, carBaseY, 2, rectBufferB);
						unionRect(rectBuffer, 0, rectBufferB, 0);
					}

					System.arraycopy(rectBuffer, 0, itemRects, 12, 4);

					dirtyFlags[3] = true;
				}

			} else {
				bonusPoints = 0;

				exhaustX = opponentBaseX + (opponentOffsetX - carOffset);

				if (d[8] > 3000) {
					exhaustState = 2;
					loadSlot(14, 5120, 1);

					if (d[5] > 600) {
						exhaustState = 3;
					}

				} else if (d[8] > 1700) {
					exhaustState = 1;
					loadSlot(14, 5120, 0);
				}

				if (animating && exhaustState > 0) {
					renderSpriteRect(bodySprites, 14, exhaustX, opponentBaseY, 0, rectBuffer);

					if (exhaustState == 3) {

						renderSpriteRect(bodySprites, 14, exhaustX + opponentSprites[1].width, opponentBaseY, 2, rectBufferB);
						unionRect(rectBuffer, 0, rectBufferB, 0);
					}

					System.arraycopy(rectBuffer, 0, itemRects, 20, 4);

					dirtyFlags[5] = true;
				}
			}

			if (d[5] > 600) {

				if (playerCar) {
					frontRefX = (takeRandomBits(3) * carOffset) >> 3;
				} else {
					frameAccum = (takeRandomBits(3) * carOffset) >> 3;
				}
			}

			d[0] = STATE_AIR;
			d[8] = 0;

			// Launches at 187 or less start with no speed at all.
			if (d[4] <= 187) {
				d[4] = 0;
				d[5] = 0;
			}

			if (!playerCar) {

				bounceTarget = takeRandomBits(3);

				if (takeRandomBits(7 - (difficulty >> 1)) == 0) {
					bounceTarget = 1;
				} else if (difficulty < 3) {
					bounceTarget = bounceTarget + takeRandomBits(3 - difficulty);
				} else if (difficulty < 1) {
					bounceTarget = bounceTarget >> 1;
				}
			}
		}

		int frame = d[1];

		int useIndex = 0;

		int[] bitmap = cellCounts;

		if (!playerCar) {
			bitmap = cellValues;
		}

		if (animating) {

			// animation to cached frame index
			if (frame >= 19 && frame <= 25) {
				frame -= 19;
			} else if (frame == 5) {
				frame = 7;
			} else if (frame == 26) {
				frame = 8;
			}

			if (playerCar) {
				useIndex = 2;

				System.arraycopy(bitmap, frame<<2, itemRects, 8, 4);
				dirtyFlags[2] = dirtyFlags[2] | ((pivotX != carX) || (gapY != carGapY));
			} else {
				useIndex = 4;
				System.arraycopy(bitmap, frame<<2, itemRects, 16, 4);
				dirtyFlags[4] = dirtyFlags[4] | ((pivotX != opponentOffsetX) || (gapY != bonusPoints));
			}

			// area covered at the previous position
			itemRects[useIndex<<2] = itemRects[useIndex<<2] + pivotX - carOffset;
			itemRects[(useIndex<<2)+1] = itemRects[(useIndex<<2)+1] - gapY;
		}

		if (newMove >= 0 && (newMove != d[1])) {

			d[1] = newMove;

			if (playerCar) {
				currentMove = newMove;
			} else {
				opponentMove = newMove;
			}

			playTrack(playerCar, newMove);

			if (animating) {

				dirtyFlags[useIndex] = true;

				if ((frame = d[1]) >= 19 && frame <= 25) {
					frame -= 19;
				} else if (frame == 5) {
					frame = 7;
				} else if (frame == 26) {
					frame = 8;
				}
			}
		}
		else
		{
			advanceTimer(animChannel, frameTicks);
		}

		if (animating && (dirtyFlags[useIndex])) {

			if (playerCar) {
				// A zero width means this frame's bounds are not cached yet, so they are measured
				// once by rendering.
				if (bitmap[(frame<<2) + 2] == 0) {
					// recalc width and height
					renderSpriteRect(carSprites, 0, carBaseX, carBaseY, 0, rectBuffer);

					System.arraycopy(rectBuffer, 0, bitmap, frame<<2, 4);
				} else {
					System.arraycopy(bitmap, frame<<2, rectBuffer, 0, 4);
				}

				rectBuffer[0] = rectBuffer[0] + carX - carOffset;
				rectBuffer[1] = rectBuffer[1] - carGapY;
			} else {
				if (bitmap[(frame<<2) + 2] == 0) {
					// recalc width and height
					renderSpriteRect(opponentSprites, 2, opponentBaseX, opponentBaseY, 0, rectBuffer);

					System.arraycopy(rectBuffer, 0, bitmap, frame<<2, 4);
				} else {
					System.arraycopy(bitmap, frame<<2, rectBuffer, 0, 4);
				}

				rectBuffer[0] = rectBuffer[0] + opponentOffsetX - carOffset;
				rectBuffer[1] = rectBuffer[1] - bonusPoints;
			}

			// Grows the dirty slot to cover both the old and new positions, so both get redrawn.
			unionRect(itemRects, useIndex<<2, rectBuffer, 0);
		}
    }

	private void resetLanes( )
	{
		laneCount = 6;

		laneOffset = 0;

		// Only the first 6 of the 12 lanes are cleared.
		for (int i = 5; i >= 0; i--)
		{
			laneStates[i] = -1;
		}

		opponentMove = 0;
	}

	private void fillLanePattern()
	{
		while (laneCount < 6)
		{
			// get index of first outside pattern
			int index = (laneOffset + laneCount);

			if (laneCount > 0 )
			{
				if (chain < 32 )
				{
					// number of empty lanes
					int number = Math.min( takeRandomBits(2 >> (chain >> 4)), 2);

					for (int i = 0 ; i < number ; i++) {

						if (index >= 12)
						{
							index -= 12;
						}
						laneStates[index] = -1;
						index++;
					}

					laneCount += number;
				} else if (takeRandomBits((3 * chain) >> 6) == 0) {

					if (index >= 12)
					{
						index -= 12;
					}

					laneStates[index] = -1;
					index++;

					laneCount += 1;
				}
			}

			if (index >= 12)
			{
				index -= 12;
			}

			if (isSecondPick)
			{
				// pick a value that leads to a different move
				int move = opponentMove;

				byte value = -1;

				// The condition holds at first, so at least one value is drawn. Drawing repeats
				// until resolveMove gives a move other than the current one.
				for (; move == opponentMove; move = resolveMove(opponentMove, value, false))
				{
					value = (byte) (takeRandomBits(2));
				}

				opponentMove = move;

				laneStates[index] = value;
			}
			else
			{
				laneStates[index] = 4;
			}

			laneCount++ ;
		}
	}

    private void updateStage(int speed) {
        if (!inRace) {
            timer -= frameTicks;
            if (tempoIndex != 0) {
                tempoIndex = 0;
                loadSlot(9, 5122, tempoIndex);
            }
            if (timer <= 0) {
                inRace = true;
                errorText = null;
                showDialog(getString(234));
                movePending = moveFailed = false;
                chain = 0;
                // Input is ignored until boostTimer reaches 0, which gives 1950 = three beats of
                // 650 before the first move counts.
                boostTimer = 1950;
                resetLanes();
                timer = 650;
                isRunning = false;
                carState = -1;
            }
            updateCarFrame(true, true);
            advanceTimer(0, frameTicks);
            // Until the countdown ends, only the sprite and countdown 0 advance, and no input is
            // judged.
            return;
        }

        if (isRunning) {
            timer -= frameTicks;
            if (timer <= 0) {
                timer = 650;
                resetLanes();
                carState = -1;
                isRunning = false;
                return;
            }
        } else {
            // time runs faster with higher speed and a longer chain
            int step = Math.min(100, frameTicks);
            // Shift binds looser than multiplication, so this is (step * (speed + chain/8)) >> 3
            // added to step. With step 50, speed 2 and chain 16 it is 50 + (50 * 4 >> 3) = 75.
            // Capping step at 100 keeps one long frame from skipping a whole beat.
            int elapsed = step + (step * (speed + (chain >> 3)) >> 3);
            timer -= elapsed;
            boostTimer -= elapsed;
            int nextMove = -1;
            if (timer <= 0) {
                carState = laneStates[laneOffset];
                // A lane that expected a move (value of 0 or more) with no successful input counts
                // as a miss. It is not counted twice if moveFailed already counted it.
                if (laneStates[laneOffset] >= 0 && !movePending) {
                    if (isSecondPick) {
                        isRunning = true;
                        boostTimer = 1950;
                    } else {
                        laneOffset++;
                        laneCount--;
                        // laneOffset wraps at 12, the length of laneStates.
                        if (laneOffset >= 12)
                            laneOffset = 0;
                        if (laneCount < 0)
                            laneCount = 0;
                    }
                    showRankMessage(0);
                    chain = 0;
                    if (!moveFailed) {
                        showDialog(getString(145));
                        currentPage = 750;
                        carsLeft++;
                        handleMenuInput(1, 5);
                    }
                } else {
                    if (!movePending)
                        errorText = null;
                    laneOffset++;
                    laneCount--;
                    if (laneOffset >= 12)
                        laneOffset = 0;
                    if (laneCount < 0)
                        laneCount = 0;
                }
                movePending = moveFailed = false;
                // The spin path returns before fillLanePattern, so the lanes are refilled only by
                // resetLanes once the spin ends.
                if (isRunning) {
                    setMove(true, true, 0);
                    timer = 650;
                    return;
                }
                fillLanePattern();
                timer = 650;
            }
            byte dir = getDirection();
            // timer restarts at 650 each beat, so 325 is the middle of the beat and dist runs from
            // 0 to 325. The bands at 81, 162 and 243 split it into quarters, and hitting near the
            // middle scores 4.
            int dist = Math.abs(timer - 325);
            // Only one input per beat is judged, because movePending and moveFailed stay set until
            // the beat ends on line 163.
            if (boostTimer <= 0 && dir >= 0 && !movePending && !moveFailed && currentMove != 18) {
                if (laneStates[laneOffset] >= 0) {
                    nextMove = resolveMove(currentMove, dir, true);
                    if (isSecondPick)
                        movePending = (dir == laneStates[laneOffset]);
                    else {
                        movePending = (nextMove != currentMove);
                        laneStates[laneOffset] = dir;
                    }
                    moveFailed = !movePending;
                    if (cheatEnabled && complete) {
                        movePending = true;
                        moveFailed = false;
                    }
                    if (movePending) {
                        int gain = (dist < 81 ? 4 : (dist < 162 ? 3 : (dist < 243 ? 2 : 1)));
                        if (cheatEnabled && complete)
                            gain = 4;
                        progress2 += gain;
                        chain++;
                        showRankMessage(gain);
                        handleMenuInput(1, 4);
                        if (chain > accuracy)
                            accuracy = chain;
                    } else {
                        showDialog(getString(146));
                        currentPage = 750;
                        nextMove = currentMove;
                        carsLeft++;
                        handleMenuInput(1, 5);
                        // A wrong move costs 512 progress and pressing on an empty lane costs 256.
                        // Both clamp at 0.
                        progress -= 512;
                        if (progress < 0)
                            progress = 0;
                    }
                } else {
                    nextMove = currentMove;
                    moveFailed = true;
                    showDialog(getString(144));
                    currentPage = 750;
                    carsLeft++;
                    progress -= 256;
                    if (progress < 0)
                        progress = 0;
                }
                if (moveFailed) {
                    tempoIndex = 0;
                    loadSlot(9, 5122, tempoIndex);
                }
            }

            if (!movePending && !moveFailed) {
                int level = 0;
                if (laneStates[laneOffset] >= 0)
                    level = (dist < 81 ? 4 : (dist < 162 ? 3 : (dist < 243 ? 2 : 1)));
                // The register is written only when the level changes, not on every frame.
                if (level != tempoIndex) {
                    tempoIndex = (byte) level;
                    loadSlot(9, 5122, tempoIndex);
                }
            }

            if (nextMove >= 0) {
                setMove(true, true, nextMove);
                return;
            }

            updateCarFrame(true, true);
            if (!advanceTimer(0, frameTicks) && leftEnabled)
                setMove(true, false, currentMove);
        }
    }

    private void updateNitro() {
        // nitroTimer has three states. Above 0 it is running, below 0 it waits for countdown 15 to
        // expire, and 0 means idle until progress2 reaches 80.
        if (nitroTimer > 0) {
            if (!advanceTimer(15, frameTicks))
                loadSlot(15, 5121, 0);
            if (compactLayout)
                if (phase != 4)
                    return;
            nitroTimer -= frameTicks;
            if (nitroTimer <= 0) {
                loadSlot(15, 5121, 2);
                nitroTimer = -1;
                progress2 = 0;
                needsRedraw = true;
                return;
            }
            return;
        }

        if (nitroTimer < 0) {
            if (!advanceTimer(15, frameTicks)) {
                nitroTimer = 0;
                return;
            }
        } else {
            if (progress2 >= 80) {
                // Nitro length scales with the points banked: 80 points give 80 << 7 = 10240
                // ticks.
                nitroTimer = progress2 << 7;
                frontRefX = 0;
                frameAccum = carOffset;
                boostActive = true;
                handleMenuInput(1, 7);
                loadSlot(15, 5121, 1);
            }
        }
    }

    private void checkEnd(int accuracyGoal, int carsLimit, int speed) {
        if (!fastMode)
            updateNitro();
        if (!compactLayout)
            updateStage(speed);
        else
            updateSequence(speed, accuracyGoal);
        if (!inRace) return;

        // Once boosted is set the result is fixed, and nothing below runs until updateSubState
        // clears it.
        if (boosted) return;

        // Running out of cars is checked before accuracy, so a loss wins over a success reached on
        // the same frame.
        if (carsLeft >= carsLimit) {
            showDialog(getString(151));
            currentPage = 3000;
            boosted = true;
            bonusActive = false;
        } else if (!gameOver || fastMode) {
            if (accuracy >= accuracyGoal) {
                showDialog(getString(231));
                currentPage = 3000;
                boosted = true;
                bonusActive = true;
            }
        }
        if (boosted) {
            if (compactLayout) {
                patternMoves = null;
                patternCodes= null;
            }
            // Bits 2-3 of bitFlags form a counter that saturates at 3. checkGameOver keeps a
            // separate one in bits 4-5.
            if (hasBonus && bonusActive && ((bitFlags >> 2) & 0x3) < 3)
                bitFlags += 4;
        }
    }

    private void updateSequence(int length, int capacity) {
        if (!inRace) {
            phase = 0;
            targetLength = length;
            inRace = true;
            timer = boostTimer = 0;
            hintShown = finished2 = false;
            errorText = null;
            extendPending = false;
            firstRun = true;
            patternCodes= null;
            patternMoves = null;
        } else {
            updateCarFrame(true, true);
            if (!advanceTimer(0, frameTicks) && leftEnabled)
                setMove(true, false, currentMove);
            updateCarFrame(false, true);
            if (!advanceTimer(2, frameTicks) && opponentLocked)
                setMove(false, false, opponentMove);
        }

        if (phase == 0) {
            int lastMove = 0;
            // patternCodes is nulled when a round ends (line 306), which forces fresh arrays here.
            if (firstRun || patternCodes == null) {
                patternMoves = new byte[capacity];
                patternCodes = new byte[capacity];
                stepIndex = 0;
                firstRun = false;
            } else {
                if (extendPending) {
                    // only the newly added last step is generated
                    stepIndex = targetLength - 1;
                    lastMove = patternMoves[stepIndex - 1];
                    extendPending = false;
                } else
                    stepIndex = targetLength;
            }
            while (stepIndex < targetLength) {
                int move = lastMove;
                byte code = -1;
                // A step is redrawn until it changes the move. The only accepted repeat is a code
                // 0 from move 18.
                while (move == lastMove) {
                    code = (byte) takeRandomBits(2);
                    move = resolveMove(lastMove, code, true);
                    if (lastMove == 18 && code == 0)
                        break;
                }
                patternMoves[stepIndex] = (byte) move;
                patternCodes[stepIndex] = code;
                lastMove = move;
                stepIndex++;
            }
            stepIndex = 0;
            hintShown = false;
            phase = 2;
            nextPhase = 1;
            return;
        }

        if (phase == 2) {
            if (!hintShown) {
                timer = 2000;
                hintShown = true;
                if (!fastMode || titleText == null)
                    showDialog(getString(149));
                currentPage = timer;
                return;
            }
            timer -= frameTicks;
            // Fire or a transition skips the rest of the hint.
            if (isTransition || fireHeld)
                timer = 0;
            if (timer <= 0) {
                timer = 0;
                hintShown = false;
                phase = nextPhase;
                if (phase == 4) {
                    showDialog(getString(234));
                    return;
                }
                showDialog(null);
                return;
            }
            return;
        } else if (phase == 1) {
            if (!hintShown) {
                stepIndex = 0;
                setMove(false, false, 0);
                hintShown = true;
                // The wait before the first demo step shrinks with difficulty: 0 gives 34 * 650 >>
                // 5 = 690, and 4 gives 650.
                timer = ((34 - (difficulty >> 1)) * 650) >> 5;
                return;
            }
            timer -= frameTicks;
            if (timer <= 0) {
                if (stepIndex >= targetLength) {
                    stepIndex = 0;
                    hintShown = false;
                    timer = 0;
                    setMove(false, true, 0);
                    finished2 = false;
                    phase = 2;
                    nextPhase = 4;
                    return;
                }
                setMove(false, true, patternMoves[stepIndex]);
                handleMenuInput(1, opponentMove == 18 ? 6 : 4);
                // The gap between demo steps is (9 - difficulty) eighths of 650: 0 gives 731, 1
                // gives 650, 5 gives 325.
                timer = ((9 - difficulty) * 650) >> 3;
                stepIndex++;
                return;
            }
            return;
        } else if (phase == 4) {
            if (!hintShown) {
                stepIndex = 0;
                setMove(true, false, 0);
                hintShown = true;
                boostTimer = 5000;
                finished2 = false;
                timer = 0;
                return;
            }
            timer -= frameTicks;
            boostTimer -= frameTicks;
            // A direction counts only while at least one direction key is held.
            finished2 = (leftHeld || rightHeld || upHeld || downHeld);
            if (boostTimer <= 0) {
                carsLeft++;
                boostTimer = 0;
                finished2 = hintShown = false;
                setMove(true, true, 0);
                handleMenuInput(1, 5);
                stepIndex = 0;
                needsRedraw = true;
                extendPending = false;
                hintShown = true;
                boostTimer = 2000;
                phase = 5;
                showRankMessage(0);
                showDialog(getString(147));
                return;
            }
            // No input is taken while the current move is 18.
            if (finished2 && currentMove != 18) {
                byte dir = getDirection();
                int move = resolveMove(currentMove, dir, true);
                carState = dir;
                timer = 750;
                if (cheatEnabled && complete)
                    dir = patternCodes[stepIndex];
                if (dir == patternCodes[stepIndex]) {
                    tempoIndex = 1;
                    // A correct input refills 2500 of the 5000 time bar, capped at 5000.
                    boostTimer += 2500;
                    if (boostTimer >= 5000)
                        boostTimer = 5000;
                    stepIndex++;
                    progress2++;
                    // chain is the mean of steps done and pattern length.
                    chain = (stepIndex + targetLength) >> 1;
                    // The rank is the quarter of the 5000 bar left: under 1250 gives 1, and 3750
                    // or more gives 4.
                    int rank = boostTimer < 1250 ? 1 : (boostTimer < 2500 ? 2 : (boostTimer < 3750 ? 3 : 4));
                    if (cheatEnabled && complete)
                        rank = 4;
                    showRankMessage(rank);
                    handleMenuInput(1, move == 18 ? 6 : 4);
                    if (stepIndex > accuracy)
                        accuracy = stepIndex;
                    if (stepIndex >= targetLength) {
                        showDialog(getString(148));
                        // The bonus is the pattern length beyond 4, added before the length grows:
                        // length 6 adds 2.
                        progress2 += (targetLength - 4);
                        extendPending = true;
                        firstRun = false;
                        targetLength++;
                        if (targetLength > patternCodes.length && gameOver) {
                            // The arrays are resized to twice their length and the existing steps
                            // are copied over.
                            int newSize = patternCodes.length << 1;
                            byte[] codes = new byte[newSize];
                            System.arraycopy(patternCodes, 0, codes, 0, patternCodes.length);
                            patternCodes= codes;
                            byte[] moves = new byte[newSize];
                            System.arraycopy(patternMoves, 0, moves, 0, patternMoves.length);
                            patternMoves = moves;
                        }
                        boostTimer = 2000;
                        needsRedraw = true;
                        phase = 5;
                    }
                } else {
                    // A wrong direction is stored negated in carState.
                    carState *= -1;
                    carsLeft++;
                    boostTimer = 2000;
                    needsRedraw = true;
                    phase = 5;
                    extendPending = false;
                    showRankMessage(0);
                    handleMenuInput(1, 5);
                }
                setMove(true, true, move);
                return;
            }
            return;
        } else if (phase == 5) {
            timer -= frameTicks;
            boostTimer -= frameTicks;
            if (boostTimer <= 0) {
                errorText = null;
                boostTimer = 0;
                finished2 = false;
                hintShown = false;
                timer = 0;
                setMove(true, true, 0);
                phase = 0;
            }
            return;
        } else {
            return;
        }
    }

    private void checkGameOver(int accuracyGoal, int carsLimit, int speed) {
        updateNitro();
        updateStage(speed);

        if (!inRace) return;

        if (!boosted) {
            if (carsLeft >= carsLimit) {
                showDialog(getString(151));
                currentPage = 3000;
                boosted = true;
                bonusActive = false;
            } else if (!gameOver) {
                if (accuracy >= accuracyGoal) {
                    showDialog(getString(231));
                    currentPage = 3000;
                    boosted = true;
                    bonusActive = true;
                }
            }

            if (boosted && hasBonus &&
                    bonusActive && ((bitFlags >> 4) & 0x3) < 3)
                bitFlags += 0x10;
        }
    }

    private void updateChallenge() {
        if (!inRace) {
            timer -= frameTicks;
            if (confirmHeld || timer <= 0) {
                inRace = true;
                showDialog(null);
                errorText = null;
                timer = 0;
            }
        }

        updateCarFrame(true, true);

        // The player countdown runs slower as difficultyBias grows: a bias of 2 halves the ticks.
        if(!advanceTimer(0, frameTicks >> (difficultyBias >> 1)) && leftEnabled)
            setMove(true, false, currentMove);

        if (timer > 0) {
            timer -= frameTicks;
            if(timer <= 0)
                errorText = null;
        }

        byte dir;
        if ((dir = getDirection()) >= 0 && currentMove != 18) {
            int move;
            if ((move = resolveMove(currentMove, dir, true)) != currentMove)
                handleMenuInput(1, move == 18 ? 6 : 4);
            else {
                showDialog(getString(248));
                currentPage = 750;
                handleMenuInput(1, 5);
                if (frontSpeed < 6) {
                    // check whether the move would work at a higher level
                    int savedSpeed = frontSpeed;
                    frontSpeed = 6;
                    if (move != resolveMove(currentMove, dir, true)) {
                        errorText = getString(290);
                        timer = currentPage;
                    }
                    frontSpeed = savedSpeed;
                }
            }
            setMove(true, true, move);
        }
    }

    private void updateSubState(int lapGoal) {
        // In state 3, updateStage and updateSequence tick the sprites and countdowns themselves,
        // so this block is skipped to avoid advancing them twice per frame.
        if (delayCounter != 3) {
            int stat = lookupStat(collisionSource, 2, collisionTable, 3);
            if (!crashed || stat == 3092 || stat == 3093)
                updateCarFrame(true, true);
            if (delayCounter != 5 || !crashed2) {
                if (!advanceTimer(0, frameTicks))
                    setMove(true, false, currentMove);
                advanceTimer(2, frameTicks);
            }
            if (!crashed && delayCounter != 1 && delayCounter != 5 && !crashed2)
                updateCarFrame(false, true);
        }

        if (!initialized) {
            delayCounter = 0;
            crashed2 = isSecondPick = compactLayout = crashed = false;
            initialized = true;
        }

        // delayCounter drives the round flow. 0 picks a mode at random, 8 sets up the opponent, 1
        // or 2 brings it into place, 3 plays the round, and 5 or 6 waits for the cooldown and
        // slides out.
        if (delayCounter == 0) {
            if (takeRandomBits(1) == 0) {
                crashed2 = true;
                initState(carValues, frontSpeed);
                initState(previousCarValues, Math.max(difficulty, frontSpeed));
                bestScore = col = distance = 0;
                timer = 3000;
                nextSubState = 1;
            } else {
                isSecondPick = true;
                accuracy = 0;
                nextSubState = 2;
            }
            inRace = false;
            delayCounter = 8;
            return;
        }

        if (delayCounter == 8) {
            delayCounter = nextSubState;
            opponentMove = 0;
            playTrack(false, opponentMove);
            if (crashed2)
            {
                boostReady = true;
                offsetCurrent = 0;
            }
            else {
                offsetCurrent = (takeRandomBits(1) == 0) ? screenWidth : -screenWidth;
                compactLayout = true;
            }
            offsetTarget = 0;
            return;
        }

        if (delayCounter == 1) {
            if (crashed) {
                compactLayout = true;
                opponentBaseX += offsetCurrent;
                offsetCurrent = 0;
                delayCounter = 3;
                autoRepeat = true;
                showDialog(getString(59));
                return;
            }
            if (cursor < 0)
                return;
            if (offsetCurrent != 0) {
                moveRivalOffset(true);
                return;
            }
            offsetTarget = 0;
            // The opponent's start offset is derived from the size of the selected entry relative
            // to the screen width.
            offsetCurrent = (baseValue - (sizeTable[cursor] - screenWidth)) * -1;
            compactLayout = true;
            return;
        }

        if (delayCounter == 2) {
            if (moveRivalOffset(false)) {
                delayCounter = 3;
                showDialog(getString(60));
            }
            return;
        }

        if (delayCounter == 3) {
            if (crashed2)
                updateRace(bonus);
            else {
                checkEnd(pushY, carsTotal, beatLevel);
                // progress2 is cleared on every frame of this state, so points do not carry over
                // between frames here.
                progress2 = 0;
            }
            if (!boosted)
                return;

            boosted = false;
            if (!bonusActive) {
                hasCrashed = true;
                return;
            }
            bonusActive = false;
            lapsDone++;
            if (!gameOver) {
                if (lapsDone >= lapGoal)
                    bonusActive = true;
            }
            else {
                if (isSecondPick)
                    pushY++;
                // Difficulty never drops here and grows by one every four laps, up to 5 (lapsDone
                // 20..23).
                if (lapsDone < 24)
                    difficulty = (byte)Math.max(difficulty, lapsDone >> 2);
            }
            cooldown = 3000;
            delayCounter = 6;
            if (crashed) delayCounter = 5;
            offsetTarget = screenWidth;
            needsRedraw = true;
            if (crashed2) {
                if (gameState > 0) {
                    gameState = 0;
                    loadSlot(7, 5125, gameState);
                    autoRepeat = true;
                }
                if (carValues[6] < 0) {
                    currentMove = 0;
                    playTrack(true, currentMove);
                }
                if (previousCarValues[6] < 0) {
                    opponentMove = 0;
                    playTrack(false, opponentMove);
                }
            }
            isSecondPick = false;
            return;
        }

        if (delayCounter != 5 && delayCounter != 6)
            return;

        if (cooldown > 0) {
            if ((cooldown -= frameTicks) <= 0) {
                crashed2 = false;
                carGapY = bonusPoints = cooldown = 0;
                currentMove = 0;
                playTrack(true, currentMove);
            }
            if (crashed2) {
                if (carValues[6] >= 0) {
                    updateCarPhysics(carValues, true);
                    if (carValues[6] < 0) {
                        currentMove = 0;
                        playTrack(true, currentMove);
                    }
                }
                if (previousCarValues[6] >= 0) {
                    updateCarPhysics(previousCarValues, false);
                    if (previousCarValues[6] < 0) {
                        opponentMove = 0;
                        playTrack(false, opponentMove);
                    }
                }
                // The physics phase lasts until both cars have a negative value in slot 6.
                crashed2 = carValues[6] >= 0 || previousCarValues[6] >= 0;
            }
            return;
        }
        if (crashed)
            boostUsed = true;

        if (moveRivalOffset(delayCounter == 5)) {
            errorText = null;
            if (bonusActive) {
                hasCrashed = true;
                showDialog(getString(230));
                currentPage = 3000;
            }
            else {
                delayCounter = 0;
                compactLayout = false;
            }
        }
    }

    private static int resolveMove(int move, byte dir, boolean allowSpecial) {
        // Anything outside 0..8 becomes 0, except 18 when allowSpecial is set. A direction outside
        // 0..3 leaves the move as it is.
        if (move < 0 || (move > 8 && (!allowSpecial || move != 18)))
            return 0;

        if (dir < 0 || dir > 3)
            return move;
        int result = move;
        // Move 18 follows the same transitions as 5. Since move is rewritten here, the level check
        // below falls back to 5, not 18.
        if (move == 18)
            move = 5;

        if (dir != 0 && dir != 1) {
            if (move == 3)
                result = dir == 3 ? 0 : 7;
            else if (move == 4)
                result = dir == 2 ? 0 : 8;
            else if (move == 7) {
                if (dir == 3)
                    result = 5;
            } else if (move == 8) {
                if (dir == 2)
                    result = 5;
            } else {
                result = (move == 1 ? (dir == 2 ? 3 : 4) : (move == 5 ? (dir == 2 ? 7 : 8) : (dir == 2 ? 3 : 4)));
            }
        } else if (move == 0)
            result = 1 + dir;
        else if (move == 1) {
            if (dir == 1)
                result = 0;
            else
                result = 5;
        } else if (move == 2) {
            if (dir != 0)
                result = 6;
            else
                result = 0;
        } else if (move == 5) {
            if (dir == 1)
                result = 1;
            else if (dir == 0 && allowSpecial)
                result = 18;
        } else if (move == 6) {
            if (dir == 0)
                result = 2;
        } else if (move == 3 || move == 4) {
            if (dir == 0) result = 1;
            else result = 2;
        } else if (move == 7 || move == 8) {
            if (dir == 0) result = 5;
            else result = (move == 7) ? 3 : 4;
        }

        // some moves are only available from a certain level on
        if ((frontSpeed < 2 && (result == 7 || result == 8))
                || (frontSpeed < 4 && result == 18))
            result = move;
        return result;

    }

    private void setMove(boolean forPlayer, boolean enabled, int move) {
        // Moves 27 and 28 are ignored entirely and change no state.
        if(move == 28 || move == 27)
            return;
        if (forPlayer) {
            // A disabled 18 is stored as 5 and forced to enabled.
            if(move == 18 && !enabled) {
                currentMove = 5;
                enabled = true;
            }
            else if(move >= 0)
                currentMove = move;
            move = currentMove;
            leftEnabled = enabled;
        } else {
            if(move == 18 && !enabled) {
                opponentMove = 5;
                enabled = true;
            }
            else if(move >= 0)
                opponentMove = move;
            move = opponentMove;
            opponentLocked = enabled;
        }
        // Enabled moves 0..8 are sent to playTrack as 9..17 (enabled 3 becomes 12). Disabled moves
        // and 18 go through unchanged.
        if(move <= 8 && enabled)
            move += 9;

        playTrack(forPlayer, move);
    }

    private void drawLabels(Graphics graphics, String top, String bottom) {
        setState(32);
        if (top != null)
            drawText(graphics, top, screenWidth - 4, screenHeight - 4, Graphics.BASELINE | Graphics.RIGHT);
        if (bottom != null)
            drawText(graphics, bottom, 4, screenHeight - 4, Graphics.BASELINE | Graphics.LEFT);
    }

   private void drawDashboard(Graphics g) {
      int centerX = screenWidth >> 1;
      int y = screenHeight2 - 10;
      // The hint shows only while the head move is still unresolved.
      if (this.hasBonus && this.inRace && this.laneStates[this.laneOffset] >= 0 && !this.movePending && !this.moveFailed) {
         drawSprite(g, this.menuSprites, 8, screenWidth >> 1, y - 10, 0);
      }

      drawSprite(g, this.roadSprites, 9, centerX, y, 0);
      int x = centerX + 8;
      if (this.inRace) {
         if (this.boosted) {
            // While a sequence ends, the whole strip slides by a fixed 2000 less the offset and
            // the elapsed time scaled by 3/128. At a time of 650 that is 15.
            x += 2000 - this.countdown - (3 * this.timer >> 7);
         }

         int startX;
         if (!this.isRunning) {
            if (this.carState >= 0) {
               SpriteFrame[] icons;
               byte iconIndex;
               if (this.bonusMode && this.carState == 4) {
                  icons = this.brakeSprites;
                  iconIndex = 0;
               } else {
                  icons = this.boxSprites;
                  iconIndex = this.carState;
               }

               // The current move icon slides in from the right, reaching x when timer
               // reaches 650.
               icons[iconIndex].paint(g, x + (650 - this.timer), y, 0);
            }

            startX = x - (3 * this.timer >> 7);
         } else {
            startX = x + (650 - this.timer);
         }

         int iconX = startX;
         int slot = this.laneOffset;
         // the move queue is a ring of 12 entries; six of them are shown
         for (int k = 6; k > 0; k--) {
            // The head is below 12 and at most 6 slots follow, so one subtraction is enough to
            // wrap.
            if (slot >= 12) {
               slot -= 12;
            }

            if (this.laneStates[slot] >= 0) {
               byte move = this.laneStates[slot];
               SpriteFrame[] icons;
               byte iconIndex;
               if (this.isSecondPick) {
                  // k == 6 is the head slot, the move currently being judged. Its icon shows the
                  // hit or miss state.
                  if (k == 6) {
                     if (!this.movePending && !this.moveFailed) {
                        icons = this.doorSprites;
                        iconIndex = move;
                     } else if (this.movePending) {
                        icons = this.boxSprites;
                        iconIndex = move;
                     } else {
                        icons = this.goalSprites;
                        iconIndex = move;
                     }
                  } else {
                     icons = this.goalSprites;
                     iconIndex = move;
                  }
               } else if (k == 6) {
                  if (this.movePending) {
                     icons = this.boxSprites;
                     iconIndex = move;
                  } else if (this.moveFailed) {
                     icons = this.doorSprites;
                     iconIndex = move;
                  } else {
                     icons = this.brakeSprites;
                     iconIndex = 0;
                  }
               } else {
                  icons = this.effectSprites;
                  iconIndex = 0;
               }

               icons[iconIndex].paint(g, iconX, y, 0);
            }

            // Icons run right to left, 16 pixels apart.
            iconX -= 16;
            slot++;
         }
      }
   }

   private boolean isOnScreen(int x, int width) {
      int screenX;
      // Visible when any of the width pixels falls in [0, screenWidth) after removing the scroll.
      if ((screenX = x - this.baseValue) < screenWidth && screenX + width >= 0) {
         return true;
      }
      return false;
   }

   private void updateCarFrame(boolean player, boolean advance) {
      // Capped at 75 so a long frame cannot skip far through the car animation.
      int time = Math.min(75, frameTicks);
      if (player) {
         if (advance) {
            advanceTimer(1, time);
         }

         readAnimationFrame(steerData, 1, 0);
         // The frame read from the animation is used directly as an index, so it must be within
         // carFrames.
         short frame = steerData[0];
         this.carSprites[0] = this.carFrames[frame];
         // Only a changed frame sets dirty flag 2. The first one seen is always recorded.
         if (this.animating && frame != this.animFrame) {
            this.animFrame = frame;
            this.dirtyFlags[2] = true;
            return;
         }
      } else {
         if (advance) {
            advanceTimer(3, time);
         }

         readAnimationFrame(steerData, 3, 0);
         this.opponentSprites[0] = this.opponentFrames[steerData[0]];
      }
   }

   private boolean moveRivalOffset(boolean fullSpeed) {
      if (this.offsetCurrent != this.offsetTarget) {
         int step = this.scrollStep;
         if (!fullSpeed) {
            // Without full speed the rival closes at three quarters of the scroll step, never
            // under 1. With full speed and a zero scroll step it does not move.
            step = Math.max(3 * step >> 2, 1);
         }

         // Returns true only on the frame the offset lands on its target.
         if (Math.abs(this.offsetTarget - this.offsetCurrent) <= step) {
            this.offsetCurrent = this.offsetTarget;
            return true;
         }

         if (this.offsetCurrent > this.offsetTarget) {
            this.offsetCurrent -= step;
         } else {
            this.offsetCurrent += step;
         }
      }

      return false;
   }

   private void updateLayout() {
      this.scrollStep = 0;
      if (this.boostUsed) {
         this.boostUsed = false;
         this.slowdownTime = 2400;
         this.crashed = false;
      }

      if (!this.crashed) {
         this.slowdown = 0;
         // Slowdown and stops apply only outside special mode, and in competition mode only during
         // a challenge.
         if (!this.bonusMode && (!this.isSecondPick || this.fastMode)) {
            // The timed slowdown after a restart runs from 2400. It is 3 above 1200, 2 down to
            // 600, then 1, and ends once the time is used up.
            if (this.slowdownTime > 0) {
               this.slowdownTime -= frameTicks;
               this.slowdown = 3;
               if (this.slowdownTime < 600) {
                  this.slowdown = 1;
               } else if (this.slowdownTime < 1200) {
                  this.slowdown = 2;
               }
            }

            if (this.boostReady) {
               if (this.cursor < 0) {
                  // pick the closest stop behind the current scroll position
                  int nearest = 0;
                  for (int k = this.trafficCount - 1; k >= 0; k--) {
                     int position;
                     if ((position = this.sizeTable[k]) < this.baseValue && position > nearest) {
                        this.cursor = k;
                        nearest = position;
                     }
                  }
               } else if (this.baseValue <= this.sizeTable[this.cursor]) {
                  int distance;
                  // The stop lies behind the scroll position once passed. distance reaches zero
                  // when the gap equals one screen width, and scrolling halts there with
                  // scrollStep left at 0.
                  if ((distance = screenWidth - (this.sizeTable[this.cursor] - this.baseValue)) <= 0) {
                     this.crashed = true;
                     this.boostReady = false;
                     this.cursor = -1;
                     return;
                  }

                  // Slows harder as the halt nears. With a width of 176, slowdown is 2 when
                  // distance is under 22 and 1 when under 44. This overrides the timed slowdown.
                  if (distance < screenWidth >> 3) {
                     this.slowdown = 2;
                  } else if (distance < screenWidth >> 2) {
                     this.slowdown = 1;
                  }
               }
            }
         }

         this.scrollAccumulator += frameTicks;
         int boost = 0;
         if (this.nitroTimer > 0) {
            boost = 2;
         }

         // Scroll time is consumed in whole units of 8 and the remainder carries over, so short
         // frames still add up. For example, an accumulator of 50 gives 6 ticks and keeps 2.
         int ticks = this.scrollAccumulator >> 3;
         this.scrollAccumulator -= ticks << 3;
         // Speed factor is 5, plus 2 while boosting, minus the slowdown (at most 3), so it stays
         // positive. For example, 6 ticks at factor 5 give 13 * 5 * 6 >> 7 = 3 pixels.
         this.scrollStep = 13 * (5 + boost - this.slowdown) * ticks >> 7;
         // At least one pixel per frame, so scrolling never stalls while not stopped.
         this.scrollStep = Math.max(this.scrollStep, 1);
         this.baseValue -= this.scrollStep;
         if (this.baseValue < 0) {
            // Scrolling runs toward zero. Going below it wraps back by the track length less one
            // screen and 4 pixels.
            this.baseValue += this.pixelCols - screenWidth - 4;
         }

         setCamera(-this.baseValue, -this.cameraY);
      }
   }

   private void drawCars(Graphics g, boolean withBackground) {
      if (withBackground) {
         drawFrame(g);
      }

      int x = carBaseX + (this.carX - carOffset);
      int rivalDrawX = opponentBaseX + this.offsetCurrent + (this.opponentOffsetX - carOffset);
      this.carSprites[1].paint(g, x, carBaseY + 2, 0);
      if (this.compactLayout) {
         this.opponentSprites[1].paint(g, rivalDrawX, opponentBaseY + 2, 0);
      }

      if (this.nitroTimer != 0) {
         int frame = 2;
         // currentMove 0 to 8 picks frames 2 to 10. Any other pose uses frame 2.
         if (currentMove <= 8) {
            frame = 2 + currentMove;
         }

         drawSprite(g, this.markSprites, 15, x + this.carSprites[frame].offsetX, carBaseY + this.carSprites[frame].offsetY, 0);
      }

      short width = this.carSprites[1].width;
      if (this.flameState > 0) {
         drawSprite(g, this.bodySprites, 13, this.flameX, carBaseY, 0);
      }

      // Smoke level 3 adds a mirrored puff at the car's right edge.
      if (this.flameState == 3) {
         drawSprite(g, this.bodySprites, 13, this.flameX + width, carBaseY, 2);
      }

      // Refreshes the player frame without advancing it, so the body drawn next matches the
      // current animation frame.
      if (this.compactLayout) {
         updateCarFrame(true, false);
      }

      drawSprite(g, this.carSprites, 0, x, carBaseY - carGapY, 0);
      for (int wheel = 3; wheel >= 0; wheel--) {
         if (this.optionFlags[wheel]) {
            // Wheel sprites sit at quarter widths of the car. For a width of 40 that is 10, 20, 30
            // and 40.
            drawSprite(g, this.digitSprites, 16 + wheel, x + ((wheel + 1) * width >> 2), carBaseY, 0);
         }
      }

      if (this.compactLayout) {
         short rivalWidth = this.opponentSprites[1].width;
         if (this.exhaustState > 0) {
            drawSprite(g, this.bodySprites, 14, this.exhaustX, opponentBaseY, 0);
         }

         if (this.exhaustState == 3) {
            drawSprite(g, this.bodySprites, 14, this.exhaustX + rivalWidth, opponentBaseY, 2);
         }

         updateCarFrame(false, false);
         drawSprite(g, this.opponentSprites, 2, rivalDrawX, opponentBaseY - bonusPoints, 0);
         // Rival wheels use flags 4 to 7 and sprites 20 to 23. The rival is drawn after the player
         // so it appears on top.
         for (int wheel = 7; wheel >= 4; wheel--) {
            if (this.optionFlags[wheel]) {
               drawSprite(g, this.digitSprites, 16 + wheel, rivalDrawX + ((wheel - 4 + 1) * rivalWidth >> 2), opponentBaseY, 0);
            }
         }
      }
   }

   private void drawStatusBar(Graphics g) {
      boolean showBadge = this.screenState == 8;
      if (this.needsRedraw || this.autoRepeat) {
         if (!this.crashed2 && !this.fastMode) {
            this.backgroundSprites[0].paint(g, 0, screenHeight2, 0);
            drawSprite(g, this.backgroundSprites, 7, 21, screenHeight2 + 20, 0);
            drawSprite(g, this.backgroundSprites, 7, 21, screenHeight2 + 20, 2);
            if (showBadge) {
               // (height of 5 minus height of 10) >> 1, used as the badge x.
               int badgeX = this.floorSprites[5].height - this.floorSprites[10].height >> 1;
               this.floorSprites[10].paint(g, badgeX, screenHeight, 0);
            }
         } else {
            drawSprite(g, this.backgroundSprites, 7, 0, screenHeight2, 0);
            if (this.needsRedraw) {
               this.backgroundSprites[2].paint(g, 0, screenHeight2, 0);
               this.backgroundSprites[3].paint(g, 0, screenHeight2, 0);
               this.backgroundSprites[4].paint(g, 0, screenHeight2, 0);
               this.backgroundSprites[5].paint(g, 0, screenHeight2, 0);
            }
         }

         // Dirty flags clear only after drawing. needsRedraw forces every part regardless of them.
         this.autoRepeat = false;
      }

      if ((this.crashed2 || this.fastMode) && this.needsRedraw) {
         this.backgroundSprites[6].paint(g, 0, screenHeight2, 0);
         if (showBadge) {
            int badgeX = this.floorSprites[5].height - this.floorSprites[10].height >> 1;
            this.floorSprites[10].paint(g, badgeX, screenHeight, 0);
         }
      }

      if (this.needsRedraw || this.redrawBar) {
         this.floorSprites[0].paint(g, 0, screenHeight2, 0);
         drawSprite(g, this.crateSprites, 12, 41, screenHeight2 + 7, 0);
         this.redrawBar = false;
      }

      if (this.needsRedraw) {
         this.floorSprites[1].paint(g, 0, screenHeight2, 0);
         this.floorSprites[2].paint(g, 0, screenHeight2, 0);
         this.floorSprites[3].paint(g, 0, screenHeight2, 0);
         this.floorSprites[4].paint(g, 0, screenHeight2, 0);
         this.floorSprites[5].paint(g, 0, screenHeight2, 0);
         this.floorSprites[6].paint(g, 0, screenHeight2, 0);
         this.floorSprites[7].paint(g, 0, screenHeight2, 0);
         this.floorSprites[8].paint(g, 0, screenHeight2, 0);
         this.floorSprites[9].paint(g, 0, screenHeight2, 0);
         g.setColor(0);
         int boxWidth = this.floorSprites[1].width + this.floorSprites[2].width + this.floorSprites[3].width + this.floorSprites[4].width;
         int boxX = screenWidth - boxWidth - this.floorSprites[9].width;
         int boxY = screenHeight2 + this.floorSprites[1].height;
         // The box fills 45 pixels less the top and bottom strip heights.
         int boxHeight = 45 - this.floorSprites[1].height - this.floorSprites[5].height;
         g.fillRect(boxX, boxY, boxWidth, boxHeight);
         g.setColor(2960690);
         g.drawLine(boxX, boxY + boxHeight - 2, boxX + boxWidth - 2, boxY + boxHeight - 2);
         // Palette bytes are masked with 0xff because Java bytes are signed. The shift halves each
         // channel.
         g.setColor((this.carPalette[9] & 0xff) >> 1, (this.carPalette[10] & 0xff) >> 1, (this.carPalette[11] & 0xff) >> 1);
         g.drawLine(boxX + 1, boxY + 1, boxX + 1, boxY + boxHeight - 3);
         int lineY = screenHeight2 + 8 + 15 - 1;
         g.drawLine(boxX + 2, lineY, boxX + boxWidth - 2, lineY);
      }

      if (this.needsRedraw || this.beatFlag) {
         // meter history is a ring of 11 columns
         for (int column = 10; column >= 0; column--) {
            int columnX = 72 + column * 9;
            int columnY = screenHeight2 + 8;
            int entry;
            if ((entry = this.beatIndex + column) >= 11) {
               entry -= 11;
            }

            byte level = this.beatHistory[entry];
            g.setColor(0);
            for (int bar = 0; bar < 5; bar++) {
               // Level n lights the bottom n of the five bars. Unlit bars are filled with 0 so old
               // values are erased. Bar colours come from carPalette entries 6 to 20.
               if (level >= 5 - bar) {
                  int colorIndex = (bar + 2) * 3;
                  g.setColor(this.carPalette[colorIndex] & 0xff, this.carPalette[colorIndex + 1] & 0xff, this.carPalette[colorIndex + 2] & 0xff);
               }

               g.fillRect(columnX, columnY, 8, 2);
               columnY += 3;
            }

            g.setColor(0);
            // Two rows below show negative levels: -1 lights the first, -2 also the second. The
            // carPalette therefore needs at least 27 bytes.
            if (level <= -1) {
               g.setColor(this.carPalette[21] & 0xff, this.carPalette[22] & 0xff, this.carPalette[23] & 0xff);
            }

            g.fillRect(columnX, columnY, 8, 2);
            g.setColor(0);
            if (level <= -2) {
               g.setColor(this.carPalette[24] & 0xff, this.carPalette[25] & 0xff, this.carPalette[26] & 0xff);
            }

            g.fillRect(columnX, columnY + 3, 8, 2);
         }

         this.beatFlag = false;
      }

      setState(0);
      String text = null;
      if (!this.fastMode || this.delayCounter == 3) {
         // Reads as (challenge and competition) or (score not hidden and (competition or
         // special)).
         if (this.fastMode && this.isSecondPick || !this.gameOver && (this.isSecondPick || this.bonusMode)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.languageIndex == 0 ? getString(249) : ":  ");
            text = buffer.append(this.pushY).toString();
         }

         if (text != null) {
            // The text ends at x 172.
            drawText(g, text, 172, screenHeight2 + 29, Graphics.TOP | Graphics.RIGHT);
            if (this.languageIndex > 0) {
               try {
                  int textWidth = substringWidth(text, 0, text.length()) + 2;
                  // A 37x5 window left of the text shows one 5-pixel row of textImage, chosen by
                  // languageIndex starting at 1. The clip is reset to the full screen afterward.
                  g.setClip(172 - textWidth - 37, screenHeight2 + 29 + 1, 37, 5);
                  g.drawImage(this.textImage, 172 - textWidth, screenHeight2 + 29 + 1 - (this.languageIndex - 1) * 5, Graphics.TOP | Graphics.RIGHT);
                  g.setClip(0, 0, screenWidth, screenHeight);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }
   }

   private void drawSpeedometer(Graphics g) {
      short width = this.bonusSprites[1].width;
      int best = this.carValues[3];
      // Values map to pixels at 9/512, so 1024 becomes 18 pixels and levelTopLimit 768 becomes 13.
      int playerLevel = 9 * this.carValues[3] >> 9;
      int rivalLevel = this.compactLayout ? 9 * this.previousCarValues[3] >> 9 : 0;
      int targetY = (9 * this.minSpeed >> 9) + this.bonusSprites[1].height;
      int fillLevel = 9 * this.carValues[2] >> 9;
      short baseHeight = this.bonusSprites[2].height;
      int markerHalf = this.cursorSprite.height >> 1;
      int centerX = (width >> 1) + 1;
      this.bonusSprites[0].paint(g, centerX, bottomY, 0);
      this.bonusSprites[2].paint(g, centerX, bottomY, 0);
      int drawn = baseHeight;
      int top = Math.max(baseHeight, (this.compactLayout ? Math.max(playerLevel, rivalLevel) : playerLevel) + markerHalf);
      // With no rival and the target shown, the column also reaches the target height.
      int columnTop = !this.isBonusCard && !this.compactLayout ? Math.max(top, targetY + markerHalf) : top;
      setClipArea(g, 1, bottomY - columnTop, width, columnTop - baseHeight);
      short step = this.bonusSprites[3].height;
      for (; drawn < columnTop; drawn += step) {
         this.bonusSprites[3].paint(g, centerX, bottomY - drawn, 0);
      }

      resetClip(g);
      // The cap marks a column raised above the markers by the target alone.
      if (columnTop > top) {
         this.bonusSprites[4].paint(g, centerX, bottomY - columnTop, 0);
      }

      // limit keeps the markers under the top cap and the cap itself on screen.
      int limit = Math.min(bottomY - this.bonusSprites[1].height, top);
      if (this.inRace && this.boostTimer > 0) {
         int peak = Math.min(9 * this.lastSpriteId >> 9, limit - markerHalf);
         drawSprite(g, this.boxSprites, 11, centerX, bottomY - peak, 0);
      }

      int fill = Math.min(fillLevel, limit - markerHalf);
      drawSprite(g, this.boxSprites, 10, centerX, bottomY - fill, 0);
      if (!this.inRace && !this.fastMode && !this.compactLayout && !this.isBonusCard) {
         drawSprite(g, this.menuSprites, 9, width, bottomY - targetY, 0);
      }

      if (this.compactLayout) {
         int rivalMarkerY = Math.max(markerHalf, Math.min(rivalLevel, limit - markerHalf));
         this.cursorSprite2.paint(g, centerX, bottomY - Math.max(markerHalf, rivalMarkerY), 0);
      }

      // Markers are clamped between markerHalf and limit - markerHalf so they never cross the base
      // or the cap.
      int playerMarkerY = Math.max(markerHalf, Math.min(playerLevel, limit - markerHalf));
      this.cursorSprite.paint(g, centerX, bottomY - Math.max(markerHalf, playerMarkerY), 0);
      this.bonusSprites[1].paint(g, centerX, bottomY - limit, 0);
      setState(0);
      if (this.compactLayout) {
         best = Math.max(best, this.previousCarValues[3]);
      }

      // bestScore only rises. decodeIndex is called only on a new best.
      if (best > this.bestScore) {
         this.bestScore = best;
         decodeIndex(this.bestScore);
      }

      // height shown as feet and inches
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.col).append("'").append(this.distance).append("\"");
      int textX = centerX - (width >> 1) + (width - stringWidth(buffer.toString()) >> 1) + 2;
      int textY = (bottomY - limit) - (lineHeight2 + (this.bonusSprites[1].height - lineHeight2 >> 1));
      drawText(g, buffer.toString(), textX, textY, Graphics.TOP | Graphics.LEFT);
      if (this.hasBonus && this.inRace && !this.boosted && this.carValues[2] <= this.levelTopLimit) {
         drawSprite(g, this.menuSprites, 8, width, bottomY, 0);
      }
   }

   private void drawIconGrid(Graphics g) {
      int x = 5;
      int y = 5;
      short iconWidth = this.iconSprites[0].width;
      short iconHeight = this.iconSprites[0].height;
      // Draws the remaining carsTotal, none when carsTotal used reach or pass carsTotal, and wraps past half
      // the screen width.
      for (int k = 0; k < this.carsTotal - this.carsLeft; k++) {
         if (x > screenWidth >> 1) {
            x = 5;
            y += iconHeight + 2;
         }

         this.iconSprites[0].paint(g, x, y, 0);
         x += iconWidth + 1;
      }
   }

   private void drawProgressBar(Graphics g, int value, int max, boolean cumulative) {
      // Values above max paint nothing.
      if (value <= max) {
         if (this.screenState == 7) {
            int barY = 3 + screenHeight - 15 - 2 - this.barSprites[2].height - 1;
            // Eight pixels per unit. The end caps are full (1) or empty (3), and body tiles are
            // drawn right to left as filled (2) or empty (4).
            int barWidth = max * 8;
            int barX = screenWidth - barWidth >> 1;
            short capWidth = this.barSprites[1].width;
            int filled = value * 8;
            this.barSprites[value > 0 ? 1 : 3].paint(g, barX, barY, 0);
            for (int offset = barWidth - capWidth; offset >= capWidth; offset--) {
               this.barSprites[offset < filled - capWidth ? 2 : 4].paint(g, barX + offset, barY, 0);
            }

            if (filled > capWidth) {
               this.barSprites[1].paint(g, barX + filled, barY, 2);
            }

            this.barSprites[filled == barWidth ? 1 : 3].paint(g, barX + barWidth, barY, 2);
            return;
         }

         int barY = screenHeight - 15 - 1 - 8;
         // Cells are 4 wide on a 6-pixel pitch with a 2-pixel margin. With max 5, the width is 20
         // + 12 - 1 = 31.
         int barWidth = max * 4 + (max + 1) * 2 - 1;
         int barX = screenWidth - barWidth >> 1;
         g.setColor(13421772);
         g.drawRect(barX, barY, barWidth, 8);
         g.setColor(15625472);
         int boxY = barY + 2;
         int boxX = barX + 2;
         if (cumulative) {
            for (int k = 0; k < value; k++) {
               g.fillRect(boxX, boxY, 4, 5);
               boxX += 6;
            }
         }

         g.setColor(4456448);
         // Cumulative bars fill the first value cells and leave the rest dark. Otherwise only the
         // cell at index value is highlighted.
         for (int k = cumulative ? value : 0; k < max; k++) {
            if (!cumulative) {
               g.setColor(k == value ? 16777215 : 5855577);
            }

            g.fillRect(boxX, boxY, 4, 5);
            boxX += 6;
         }
      }
   }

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
                    // paused is narrowed to wasPaused only for this drawScrollList call
                    // and restored right after it.
                    boolean isValidationMode = paused;
                    paused &= wasPaused;
                    drawScrollList(g);
                    paused = isValidationMode;
                    setState(32);
                    drawText(g, wasPaused ? getString(236) : getString(153),
                        screenWidth >> 1, screenHeight - 5, Graphics.BASELINE | Graphics.HCENTER);
                }
                if (!wasPaused) {
                    drawProgressBar(g, nextSubScreen - 9, 9, true);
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
                        rectBuffer[0] = 1;
                        // The label area rises with the larger of levelTopLimit and bestScore,
                        // scaled by 9/512. The multiply runs before the shift: with 768, 9 * 768
                        // >> 9 = 13, so the top is 167 - 13 - the bonus sprite height.
                        rectBuffer[1] = bottomY - (9 * Math.max(levelTopLimit, bestScore) >> 9) - bonusSprites[1].height;
                        rectBuffer[2] = bonusSprites[1].width;
                        rectBuffer[3] = screenHeight2 - rectBuffer[1];

                        boolean labelPending = true;
                        boolean tempB = false;
                        if (hasBonus) {
                            // When hasBonus is set, the rectangle in sizes is copied to
                            // rectBufferB and repainted below. It is also repainted at most once
                            // more in the loop where an entry overlaps it.
                            System.arraycopy(sizes, 0, rectBufferB, 0, 4);
                            tempB = true;
                        }

                        // needSame marks the title text for redraw. That is needed when its
                        // rectangle is dirty or when it overlaps the label area, which is
                        // repainted next.
                        needSame = needLabel | rectsOverlap(itemRects, 4, rectBuffer, 0);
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
                        setClipArea(g, rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3]);
                        drawFrame(g);
                        if (tempB) { setClipArea(g, rectBufferB[0], rectBufferB[1], rectBufferB[2], rectBufferB[3]); drawFrame(g); }
                        if (dirtyFlags[0]) { setClipArea(g, itemRects[0], itemRects[1], itemRects[2], itemRects[3]); drawFrame(g); }
                        if (dirtyFlags[1]) {
                            if (dirtyFlags[2] && rectsOverlap(itemRects, 4, itemRects, 8)) {
                                // A dirty title rectangle that overlaps entry 2 is merged into it
                                // instead of being drawn on its own. The loop below then repaints
                                // it together with the cars.
                                unionRect(itemRects, 8, itemRects, 4);
                                dirtyFlags[1] = false;
                            } else {
                                setClipArea(g, itemRects[4], itemRects[5], itemRects[6], itemRects[7]);
                                drawFrame(g);
                            }
                            // Precedence makes this ((carsTotal - carsLeft) >> 2) + 1 steps of
                            // icon height + 2 below a 5-pixel margin. For example, carsTotal 10
                            // and carsLeft 2 give 3 steps. A title rectangle starting above
                            // that point sets carsLeft to -1.
                            if ((isSecondPick || bonusMode) && itemRects[5] < 5 + ((carsTotal - carsLeft >> 2) + 1) * (iconSprites[0].height + 2))
                                carsLeft = -1;
                        }
                        resetClip(g);
                        // Each dirty entry is redrawn with drawCars(g, true). A clean entry causes
                        // only one repaint of whichever of the label area, the saved rectangle or
                        // the title rectangle it overlaps. Each of those is repainted at most once
                        // because its flag is cleared.
                        for (int j = dCount - 1; j >= 2; j--) {
                            if (dirtyFlags[j]) {
                                int jo = j << 2;
                                setClipArea(g, itemRects[jo], itemRects[jo + 1], itemRects[jo + 2], itemRects[jo + 3]);
                                drawCars(g, true);
                                resetClip(g);
                                // A redrawn entry that overlaps the score or title rectangle marks
                                // that text for redraw afterwards, since drawCars may have painted
                                // over it.
                                if (!dirtyFlags[0] && rectsOverlap(itemRects, jo, itemRects, 0)) dirtyFlags[0] = true;
                                if (!needSame && rectsOverlap(itemRects, jo, itemRects, 4)) needSame = true;
                            }
                            else if (labelPending && rectsOverlap(rectBuffer, 0, itemRects, j << 2)) {
                                setClipArea(g, rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3]);
                                drawCars(g, false); resetClip(g);
                                labelPending = false;
                            }
                            else if (tempB && rectsOverlap(rectBufferB, 0, itemRects, j << 2)) {
                                setClipArea(g, rectBufferB[0], rectBufferB[1], rectBufferB[2], rectBufferB[3]);
                                drawCars(g, false); resetClip(g);
                                tempB = false;
                            }
                            else if (dirtyFlags[1] && rectsOverlap(itemRects, 4, itemRects, j << 2)) {
                                setClipArea(g, itemRects[4], itemRects[5], itemRects[6], itemRects[7]);
                                drawCars(g, false); resetClip(g);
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
                            drawText(g, lbl.toString(), screenWidth - lw - 5, 5, Graphics.TOP | Graphics.LEFT);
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
                        drawText(g, lbl.toString(), screenWidth - lw - 5, 5, Graphics.TOP | Graphics.LEFT);
                    }
                    drawStatusBar(g);
                    // The overlay pass is skipped in fastMode, except when delayCounter is 3.
                    if (!fastMode || delayCounter == 3) {
                        setClipArea(g, 0, 0, screenWidth, screenHeight2);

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

                        resetClip(g);
                    }

                    if (animating && !needsRedraw) {
                        boolean temp = rectsOverlap(itemRects, 4, rectBuffer, 0);
                        if (needSame || temp) {
                            // If the title rectangle overlaps the label area but the title was not
                            // already due for redraw, the label area is repainted before the text.
                            if (temp && !needSame) {
                                setClipArea(g, rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3]);
                            }
                            if (titleText != null) {
                                int txY = 3 * screenHeight >> 4;
                                setState(48);
                                drawText(g, titleText, screenWidth >> 1, txY, Graphics.HCENTER | Graphics.TOP);
                                txY += lineHeight2;
                                if (paused2 && subtitleText != null) {
                                    drawText(g, subtitleText, screenWidth >> 1, txY, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                            dirtyFlags[1] = false;
                            if (temp) {
                                resetClip(g);
                            }
                        }
                    } else {
                        if (titleText != null) {
                            int txY = 3 * screenHeight >> 4;
                            setState(48);
                            drawText(g, titleText, screenWidth >> 1, txY, Graphics.HCENTER | Graphics.TOP);
                            txY += lineHeight2;
                            if (paused2 && subtitleText != null) {
                                drawText(g, subtitleText, screenWidth >> 1, txY, Graphics.HCENTER | Graphics.TOP);
                                txY += lineHeight2;
                            }
                            if (errorText != null) {
                                setState(36);
                                drawText(g, errorText, screenWidth >> 1, txY, Graphics.HCENTER | Graphics.TOP);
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
                        drawText(g, getString(229), cx, cy, Graphics.HCENTER | Graphics.TOP);
                        cy += lineHeight2 + 8;
                    }
                    if (achievementsChanged) {
                        drawText(g, getString(227), cx, cy, Graphics.HCENTER | Graphics.TOP);
                        cy += lineHeight2;
                        drawText(g, getString(228), cx, cy, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // State 8 shows the prompt only once countdown is zero or below. State 17 shows it
                // unconditionally below.
                if ((screenState == 8) && countdown <= 0) {
                    setState(32);
                    int ty = screenHeight2 - (lineHeight2 >> 1);
                    drawText(g, getString(236), screenWidth >> 1, ty, Graphics.BASELINE | Graphics.HCENTER);
                }
                if (screenState == 17) {
                    setState(32);
                    int ty = screenHeight2 - (lineHeight2 >> 1);
                    drawText(g, getString(236), screenWidth >> 1, ty, Graphics.BASELINE | Graphics.HCENTER);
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
                    drawHeader(g, messageUpper, true);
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
                    drawHeader(g, messageUpper, true);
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
                        drawSprite(g, overlayItems, 24, screenWidth >> 1, screenHeight >> 1, 0);
                    } else if (backgroundImage != null) {
                        imageLoaded = true;
                        g.drawImage(backgroundImage, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                // Loading progress bar (state 0 only)
                if (screenState == 0) {
                    drawProgressBar(g, nextSubScreen, 8, true);
                }
                break;
        }
        // Cheat overlay, drawn for every screen state
        if (cheatEnabled && cheatLevel > 0) {
            setState(32);
            drawText(g, "CHEAT ENABLED", 5, 5, Graphics.TOP | Graphics.LEFT);
            drawText(g, cheatText, 5, 5 + lineHeight2, Graphics.TOP | Graphics.LEFT);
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
     * phaseA 0, phaseB is used as the car index; otherwise collisionSource is. menuLabels is
     * replaced by a one-element array holding the message body.
     */
    private void showResultMessage() {
        menuLabels = new String[1];
        StringBuffer s = new StringBuffer(getString(252));
        int idx = collisionSource;
        if (phaseA == 0) idx = phaseB;
        int cost = lookupStat(idx, phaseA, phaseB, 0);
        
        if (cost > totalScore) {
            screenState = 33;
            showMessage(getString(293), phaseA == 0 ? 336 : 337, 20);
            return;
        }
        
        screenState = 14;
        s.append(getString(lookupStat(idx, phaseA, phaseB, 2)));
        // A line break before the price is inserted only for languageIndex 0.
        s.append(getString(253)).append(new StringBuffer().append(languageIndex == 0?"\n":"").append(getString(155)).toString()).append(cost).append(getString(254));
        menuLabels[0] = s.toString();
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
            itemCosts[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            // updateUnlockMask runs while itemFlags still holds the previous option. The new option
            // is stored after it.
            updateUnlockMask(carIndex);
            itemFlags[carIndex*6+1] = (byte) option;
            return true;
        }
        if (type == 2) {
            byte previous = itemFlags[carIndex*6+2];
            itemCosts[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            updateUnlockMask(carIndex);
            itemFlags[carIndex*6+2] = (byte) option;
            return true;
        }
        if (type == 3) {
            byte previous = itemFlags[carIndex*6+3];
            itemCosts[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            updateUnlockMask(carIndex);
            itemFlags[carIndex*6+3] = (byte) option;
            return true;
        }
        if (type == 4) {
            byte previous = itemFlags[carIndex*6+4];
            itemCosts[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            updateUnlockMask(carIndex);
            itemFlags[carIndex*6+4] = (byte) option;
            return true;
        }
        if (type == 5) {
            byte previous = itemFlags[carIndex*6+5];
            itemCosts[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            updateUnlockMask(carIndex);
            itemFlags[carIndex*6+5] = (byte) option;
            return true;
        }
        return false;
    }

    /**
     * Stat 0 is the price, stat 1 the rating change and stat 2 a string id. Other stat numbers
     * exist only for some types. Any unlisted combination, an option past its table, or a carIndex
     * at or beyond itemCount2 returns -1.
     */
    private int lookupStat(int carIndex, int type, int option, int stat) {
        if (carIndex >= itemCount2) {
            return -1;
        }
        switch (type) {
            case 0:
                // Every car costs a flat 25000.
                if (stat == 0) return 25000;
                if (stat == 1) return cellTypes2[carIndex*6+1];
                if (stat == 2) return cellTypes2[carIndex*6+2];
                if (stat == 3) return cellTypes2[carIndex*6+3];
                // Stat 5 for a car reads slot 4. Slot 5 is the base for paint stat 4 below.
                if (stat == 5) return cellTypes2[carIndex*6+4];
                break;
            case 1:
                // Each table is flat with one row per option: paint has 2 values for 12 options,
                // engine 5 for 8, suspension 4 for 5, wheels 3 for 7 and body 3 for 6.
                if (option >= 12) return -1;
                if (stat == 0) return cellCounts3[option*2+0];
                if (stat == 1) return cellCounts3[option*2+1];
                // Paint string ids are consecutive, starting at 114.
                if (stat == 2) return 114 + option;
                if (stat == 4) return cellTypes2[carIndex*6+5] + option;
                break;
            case 2:
                if (option >= 8) return -1;
                if (stat == 0) return animFrames[option*5+0];
                if (stat == 1) return animFrames[option*5+1];
                if (stat == 2) return animFrames[option*5+2];
                if (stat == 3) return animFrames[option*5+3];
                if (stat == 5) return animFrames[option*5+4];
                break;
            case 3:
                if (option >= 5) return -1;
                if (stat == 0) return cellLimits[option*4+0];
                if (stat == 1) return cellLimits[option*4+1];
                if (stat == 2) return cellLimits[option*4+2];
                if (stat == 4) return cellLimits[option*4+3];
                break;
            case 4:
                if (option >= 7) return -1;
                if (stat == 0) return cellSizes[option*3+0];
                if (stat == 1) return cellSizes[option*3+1];
                if (stat == 2) return cellSizes[option*3+2];
                break;
            case 5:
                if (option >= 6) return -1;
                if (stat == 0) return cellExtras[option*3+0];
                if (stat == 1) return cellExtras[option*3+1];
                if (stat == 2) return cellExtras[option*3+2];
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
    byte[] data = readBytes(id);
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
    int count;
    // The word with bit 0x200000 set ends the list and is kept as its last entry. A list without
    // that word runs past the end of rawWords.
    for (count = 0; (rawWords[(start + count)] & 0x200000) == 0; count++) {}
    // For start 12 with hasExtra, one word past the terminator is taken as well.
    if ((start == 12) && (hasExtra)) {
      count++;
    }
    cardFlags = new int[count + 1];
    System.arraycopy(rawWords, start, cardFlags, 0, count + 1);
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
          labels[k] = getString(346);
        } else {
          labels[k] = getString(code);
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
            labels[k] = getString(code);
          }
          else if (code == 4)
          {
            labels[k] = getString(code);
          }
          continue;
        case 8: 
          if (collisionSource < 0)
          {
            cardFlags[k] ^= 0x800000;
            cardFlags[k] ^= 0x1000000;
          }
          labels[k] = getString(code);
          
          continue;
        case 37: 
        case 12: 
          StringBuffer sb = new StringBuffer();
          if (code == 63) {
            code = 3;
          }
          sb.append(getString(code));
          if (kind == 1)
          {
            if ((itemCount == 0) || (!gameLogic.isPlaying()))
            {
              sb.append(getString(25));
            }
            else if (itemCount == 2) {
              sb.append(getString(18));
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
          labels[3] = getString(347);
          break;
        case 16: 
          labels[k] = getString(code);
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
          labels[k] = getString(code);
          break;
        case 44: 
          if (code == 20)
          {
            labels[k] = getString(code);
          }
          else if (code == 19)
          {
            cardFlags[k] ^= 0x800000;
            cardFlags[k] ^= 0x1000000;
          }
          break;
        default: 
          labels[k] = getString(code);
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
      // The last entry is the terminator, which is always copied separately below.
      for (int k = length - 2; k >= 0; k--) {
        if ((cardFlags[k] & 0x800000) != 0)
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
            loadLanguageFile(languageLabels[i]);
            saveSettings();
          }
        }
        if (!hasSelection)
        {
          setState2(44);
          beginMove(collisionSource, getInstalledPart(collisionSource, 1), getInstalledPart(collisionSource, 2), getInstalledPart(collisionSource, 3));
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

	/**
	 * Dispatches the current action for the focused entry. Fire and back keys read a packed status
	 * word from cardFlags, while up and down only move the cursor. A status without bit 0x1000000
	 * does nothing.
	 */
	private void handleAction() {
		int status = 0;
		if (!fireHeld && !isTransition) {
			if (!backHeld && !isMenuOpen && !backPressed) {
				if (upHeld || downHeld) {
					// move the cursor to the previous/next selectable entry
					if (upHeld) {
						// The upward scan skips entries without bit 0x800000 and stops at index 0.
						// If no selectable entry lies above, the cursor stays where it is.
						if (cursor2 > 0) {
							int scan = cursor2;
							do {
								scan--;
								finished = false;
							} while (scan >= 0
									&& (cardFlags[scan] & 0x800000) == 0);
							if (scan >= 0
									&& (cardFlags[scan] & 0x800000) != 0
									&& scan != cursor2) {
								cursor2 = scan;
								if (isAnimating) {
									arrowDirty = true;
								} else {
									needsRedraw = true;
								}
							}
						}
					} else if (cursor2 < cardFlags.length - 2) {
						int scan = cursor2;
						do {
							scan++;
						} while (scan <= cardFlags.length - 2
								&& (cardFlags[scan] & 0x800000) == 0);
						if (scan <= cardFlags.length - 2
								&& (cardFlags[scan] & 0x800000) != 0
								&& scan != cursor2) {
							cursor2 = scan;
							// finished marks that the cursor sits on the entry at length - 2. A
							// later fire press with action 12 and hasExtra then takes the
							// language branch instead of reading cardFlags.
							if (cursor2 == cardFlags.length - 2) {
								finished = true;
							}
							if (isAnimating) {
								arrowDirty = true;
							} else {
								needsRedraw = true;
							}
						}
					}
					if (action == 55 || action == 57) {
						if (hoverIndex != cursor2) {
							selectedItem = cursor2;
							// Gives 1024 when no hint is running and 512 when one already is (1024
							// >> 1), so moving quickly shortens the delay.
							hintTimer = 1024 >> (hintTimer > 0 ? 1 : 0);
						}
					} else if (action == 56) {
						// Maps the cursor position to the item whose level flag (0, 0) is set at
						// that position. For example, with flags on items 1 and 4, cursor 1 gives
						// item 4. found stays -1 if there are too few flagged items.
						int scan = cursor2;
						int found = -1;
						for (int k = 0; k < itemCount2; k++) {
							if (hasLevelFlag(k, 0, 0)) {
								if (scan == 0) {
									found = k;
									break;
								}
								scan--;
							}
						}
						if (hoverIndex != found) {
							selectedItem = found;
							hintTimer = 1024;
						}
					} else if (action == 58 || action == 59 || action == 60) {
						// Only the level for the current action (58, 59 or 60) takes the cursor
						// value. The other two levels keep their stored values, so beginMove
						// always gets all three.
						int level1 = action == 58 ? cursor2
								: getInstalledPart(collisionSource, 1);
						int level2 = action == 59 ? cursor2
								: getInstalledPart(collisionSource, 2);
						int level3 = action == 60 ? cursor2
								: getInstalledPart(collisionSource, 3);
						beginMove(collisionSource, level1, level2, level3);
					}
				}
				return;
			}
			// In the language case the back key reads the entry at length - 2 instead of the last
			// entry.
			if (action == 12 && hasExtra) {
				status = cardFlags[cardFlags.length - 2];
			} else {
				status = cardFlags[cardFlags.length - 1];
			}
		} else if (finished && action == 12 && hasExtra) {
			screenState = 99;
			System.out.println("dis language");
			finished = false;
		} else {
			status = cardFlags[cursor2];
			finished = false;
		}
		if ((status & 0x1000000) == 0) {
			return;
		}
		if ((status & 0x40000000) != 0) {
			if (action == 16 || action == 63) {
				screenState = 34;
				setTitle(getString(316));
				// The level comes from suitIndex for action 16, and otherwise from bits 16-19 of
				// status. Bits 16-19 equal to 3 select text 66 + 3 = 69.
				int level1 = action == 16 ? suitIndex : status >> 16 & 0xF;
				menuLabels = new String[1];
				menuLabels[0] = getString(317) + getString(66 + level1) +
                        getString(action == 16 ? 318 : 319) +
                        getString(66 + clampLevel(credits));
				showIcon(-3, (byte) 33);
				needsRedraw = true;
			} else {
				showDialog(getString(320));
				backgroundDirty = true;
			}
			return;
		}
		// entry layout: type in bits 25-29, next state in bits 8-15, argument in bits 0-7
		int type = status >> 25 & 0x1F;
		int arg = status & 0xFF;
		int next = status >> 8 & 0xFF;
		needsRedraw = true;
		if (type == 0) {
			setState2(next);
			return;
		}
		if (type == 14) {
			if (!dataLoaded) {
				setState(32);
				showMessage(getString(250), 306, lineHeight2 - 2 + 4);
				screenState = 24;
			} else if (collisionSource < 0) {
				setState2(57);
			} else {
				setState2(next);
			}
			return;
		}
		if (type == 1) {

			if (action == 44) {
				// Any exception here is printed and swallowed, so the fields set before the
				// throwing call keep their new values.
				try {

					if (arg != 16) {
						if (!gameLogic.isPlaying()) {
							gameLogic.setPlaying(true);
						}
						if (arg == 20) {
							itemCount = 2;
							dispatchStateAction();
						} else {
							itemCount = 0;
						}
					} else {
						itemCount = 0;
					}
					setState2(next);
					screenState = 2;
					needsRedraw = true;
					timer = 3000;
					hintShown = true;
					beginMove(collisionSource,
							getInstalledPart(collisionSource, 1),
							getInstalledPart(collisionSource, 2),
							getInstalledPart(collisionSource, 3));
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println("EXX" + ex);
				}
			} else {
				if (!gameLogic.isPlaying()) {
					gameLogic.setPlaying(true);
				}
				// itemCount switches between 0 and 2. The label then uses text 16 or 18 to match
				// the new value.
				itemCount = itemCount == 0 ? 2 : 0;
				if (itemCount == 0) {
					gameLogic.stopSound();
				} else if (itemCount == 2) {
					dispatchStateAction();
				}
				labels[cursor2] = getString(22) + getString(16 + itemCount);
			}
			return;
		}
		 if (type == 18) {
			return;
		}
		 if (type == 4) {
			switch (action) {
			case 55:
			case 56:
			case 57:
				int scan = cursor2;
				if (action == 56) {
					// The cursor row counts the owned cars only: row n is the n-th flagged car.
					int row = cursor2;
					for (int k = 0; k < itemCount2; k++) {
						if (hasLevelFlag(k, 0, 0)) {
							if (row == 0) {
								scan = k;
								break;
							}
							row--;
						}
					}
				}
				if (hasLevelFlag(scan, 0, 0)) {
					selectPage(scan);
					setState2(next);
					return;
				}
				if (action != 56) {
					phaseB = cursor2;
					phaseA = 0;
					showResultMessage();
					return;
				}
				break;
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
				// arg holds two nibbles: the row in the high one and the column in the low one.
				// For example, 0x23 gives row 2 and column 3.
				int row = arg >> 4 & 0xF;
                int colIdx = arg & 0xF;
				if (!hasLevelFlag(collisionSource, row, colIdx)) {
					phaseA = row;
					phaseB = colIdx;
					showResultMessage();
					return;
				}
				// The next state only follows a successful installPart, but the state is saved
				// either way.
				if (installPart(collisionSource, row, colIdx)) {
					setState2(next);
				}
				saveState();
				break;
			case 63:
				cursorCol = arg;
				setState2(next);
				return;
			}
			return;
		}
		 if (type == 21) {
			screenState = 10;
			setState(32);
			showMessage(getString(293), 128, lineHeight2 + 4);
			return;
		}
		 if (type == 15) {
			setMode(direction == 0 ? 1 : 0);
			built = false;
			return;
		}
		 if (type == 7) {
			crashed2 = false;
			isSecondPick = false;
			bonusMode = false;
			fastMode = false;
			crashed = true;
			gameOver = false;
			isBonusCard = false;
			hasBonus = false;
			screenState = 7;
			boostTimer = -1;
			leftLimit = 8;
			nextSubScreen = 9;
			frontSpeed = getInstalledPart(collisionSource, 4);
			menuLabels = new String[3];
			// Entry 8 is cleared before every case, so the extra entry shows only where a case
			// sets it again. Entries 0, 2, 3, 5 and 6 are rewritten by every case that can occur.
			menuActions[8] = 0;
			byte cell;
			StringBuffer buffer;
			int labelIndex;
			switch (arg) {
			case 63:
				crashed = false;
				compactLayout = false;
				menuActions[0] = 160;

				menuActions[2] = 0;
				menuActions[3] = 0;
				menuActions[5] = 0;
				menuActions[6] = 0;
				break;

			case 60:
				isSecondPick = true;
				crashed = false;
				if (compactLayout) {
					// cardGrid holds 6 slot bytes per cell, with 3 cells per row. A slot value of
					// 6 selects the fixed defaults below. Any other value picks a 10-short record
					// in cellLevels at (cursorCol * 6 + cell) * 10. For example, column 1 and cell
					// 2 give fields 80-89.
					if ((cell = cardGrid[(cursorRow * 3 + cursorCol) * 6 + 4]) == 6) {

						gameOver = true;
						difficulty = 2;
						carsTotal = 3;

						pushY = 24;

						beatLevel = 4;

						menuActions[2] = 296;

						menuActions[3] = 341;

						menuActions[5] = 302;

						menuActions[6] = -3;
						(buffer = new StringBuffer()).append(
						this.carsTotal).append(getString(303));
						labelIndex = 0;
					} else {

						difficulty = (byte) cellLevels[(cursorCol * 6 + cell) * 10 + 3];

						carsTotal = cellLevels[(cursorCol * 6 + cell) * 10 + 4];

						pushY = cellLevels[(cursorCol * 6 + cell) * 10 + 7];

						beatLevel = cellLevels[(cursorCol * 6 + cell) * 10 + 8];

						menuActions[2] = 296;
						menuActions[3] = -3;

						menuActions[5] = 302;
						menuActions[6] = -3;

						StringBuffer speedBuffer;
						(speedBuffer = new StringBuffer()).append(this.pushY)
								.append(getString(244));
						menuLabels[0] = speedBuffer.toString();
						(buffer = new StringBuffer()).append(
								this.carsTotal).append(getString(303));
						labelIndex = 1;
					}
					// labelIndex is 0 for the default case and 1 otherwise, since the default case
					// has no first line.
					menuLabels[labelIndex] = buffer.toString();

					menuActions[0] = 164;
				} else {
					if ((cell = cardGrid[(cursorRow * 3 + cursorCol) * 6 + 1]) == 6) {

						gameOver = true;
						carsTotal = 3;
						pushY = 75;
						beatLevel = arrowSpeed;
						menuActions[2] = 296;
						menuActions[3] = 341;
						menuActions[5] = 302;
						menuActions[6] = -3;

						(buffer = new StringBuffer()).append(
								this.carsTotal).append(getString(303));
						labelIndex = 0;
					} else {

						carsTotal = cellLevels[(cursorCol * 6 + cell) * 10 + 4];

						pushY = cellLevels[(cursorCol * 6 + cell) * 10 + 5];

						beatLevel = cellLevels[(cursorCol * 6 + cell) * 10 + 6];

						beatLevel += arrowSpeed;

						menuActions[2] = 296;

						menuActions[3] = -3;

						menuActions[5] = 302;
						
						menuActions[6] = -3;

						StringBuffer speedBuffer;
						(speedBuffer = new StringBuffer()).append(
								this.pushY).append(getString(243));
						menuLabels[0] = speedBuffer.toString();
						(buffer = new StringBuffer()).append(this.carsTotal)
								.append(getString(303));
						labelIndex = 1;
					}
					menuLabels[labelIndex] = buffer.toString();

					menuActions[0] = 163;
					if (frontSpeed < 2) {
						menuActions[8] = 166;
					}
					// bitFlags holds 2-bit fields: bits 0-1 are checked for case 59, bits 2-3 for
					// 60 and bits 4-5 for 61. hasBonus is set only while the field is below 3.
					if ((this.bitFlags >> 2 & 3) < 3) {
						hasBonus = true;
					}
				}
				break;
			case 59:
				crashed2 = true;
				// With frontSpeed 2 this gives 2 * 8 + 12 = 28.
				final int value = (frontSpeed << 3) + 12;
				if (compactLayout) {
					if ((cell = cardGrid[(cursorRow * 3 + cursorCol) * 6 + 3]) == 6) {
						gameOver = true;
						bonus = 45;
						// Column 3 gives max(frontSpeed, 6) = 6, which drops to 5. Only one step
						// is taken off, so values above 6 stay above 5.
						difficulty = (byte) Math.max(frontSpeed, cursorCol << 1);
						if (difficulty > 5)
							--difficulty;
					} else {
						bonus = cellLevels[(cursorCol * 6 + cell) * 10 + 2];
						difficulty = (byte) cellLevels[(cursorCol * 6 + cell)
								* 10 + 3];
					}
					menuActions[0] = 157;
					menuActions[2] = 298;

					menuActions[3] = -3;

					menuActions[5] = 0;
					menuActions[6] = 0;

					(buffer = new StringBuffer()).append(value)
							.append(getString(304));
					menuLabels[0] = buffer.toString();
					if (frontSpeed < 6) {
						menuActions[5] = 165;
					}
				} else {
					if ((cell = cardGrid[(cursorRow * 3 + cursorCol) * 6 + 0]) == 6) {
						gameOver = true;
						isBonusCard = true;

						menuActions[0] = 158;

						menuActions[2] = 296;

						menuActions[3] = 341;

						menuActions[5] = 298;
						menuActions[6] = -3;

						(buffer = new StringBuffer()).append(value).append(
								getString(304));
						labelIndex = 0;
					} else {
						bonus = cellLevels[(cursorCol * 6 + cell) * 10 + 0];


						menuActions[0] = 156;

						menuActions[2] = 296;

						menuActions[3] = -3;
						// decodeIndex must run before the label is built, because the label reads
						// col and distance right after it.
						decodeIndex(bonus * 48);
						StringBuffer feetBuffer;
						(feetBuffer = new StringBuffer()).append(
								this.col).append("\' ").append(
								this.distance).append("\"");
						 
						menuLabels[0] = feetBuffer.toString();

						menuActions[5] = 298;

						menuActions[6] = -3;

						(buffer = new StringBuffer()).append(
								value).append(getString(304));
						labelIndex = 1;
					}

					menuLabels[labelIndex] = buffer.toString();

					if (frontSpeed < 6) {
						menuActions[8] = 165;
					}
				}
				if ((this.bitFlags & 3) < 3) {
					hasBonus = true;
				}
				break;
			case 61:
				bonusMode = true;
				crashed = false;

				if ((cell = cardGrid[(cursorRow * 3 + cursorCol) * 6 + 2]) == 6) {

					gameOver = true;

					carsTotal = 3;
					pushY = 75;
					beatLevel = arrowSpeed;
					menuActions[2] = 296;
					menuActions[3] = 341;
					menuActions[5] = 302;
					menuActions[6] = -3;

					(buffer = new StringBuffer()).append(
							this.carsTotal).append(getString(303));
					labelIndex = 0;

				} else {
					carsTotal = cellLevels[(cursorCol * 6 + cell) * 10 + 4];

					pushY = cellLevels[(cursorCol * 6 + cell) * 10 + 5];

					beatLevel = cellLevels[(cursorCol * 6 + cell) * 10 + 6];

					beatLevel += arrowSpeed;

					menuActions[2] = 296;

					menuActions[3] = -3;

					menuActions[5] = 302;

					menuActions[6] = -3;

					StringBuffer speedBuffer;
					(speedBuffer = new StringBuffer()).append(
							this.pushY).append(getString(243));

					menuLabels[0] = speedBuffer.toString();

					(buffer = new StringBuffer()).append(
							this.carsTotal).append(getString(303));
					labelIndex = 1;
				}
				menuLabels[labelIndex] = buffer.toString();

				menuActions[0] = 159;

				if (frontSpeed < 2) {
					menuActions[8] = 166;
				}
				if ((this.bitFlags >> 4 & 3) < 3) {
					hasBonus = true;
				}
				break;
			case 62:
				fastMode = true;

				compactLayout = false;

				crashed = false;
				if ((cell = cardGrid[(cursorRow * 3 + cursorCol) * 6 + 5]) == 6) {

					gameOver = true;

					difficulty = 2;

					bonus = 35;
					carsTotal = 5;
					pushY = 10;
					beatLevel = 4;
					slotDepth = 5;
					menuActions[2] = 296;
					menuActions[3] = 341;
					menuActions[5] = 302;
					menuActions[6] = -3;
					(buffer = new StringBuffer()).append(
							this.carsTotal).append(getString(303));
					labelIndex = 0;
				} else {
					slotDepth = cellLevels[(cursorCol * 6 + cell) * 10 + 9];

					difficulty = (byte) cellLevels[(cursorCol * 6 + cell)
							* 10 + 3];

					bonus = cellLevels[(cursorCol * 6 + cell) * 10 + 2];

					carsTotal = cellLevels[(cursorCol * 6 + cell) * 10 + 4];

					pushY = cellLevels[(cursorCol * 6 + cell) * 10 + 7];

					beatLevel = cellLevels[(cursorCol * 6 + cell) * 10 + 8];

					menuActions[2] = 296;

					menuActions[3] = -3;

					menuActions[5] = 302;

					menuActions[6] = -3;

					StringBuffer depthBuffer;
					(depthBuffer = new StringBuffer()).append(
							         this.slotDepth).append(getString(245));

					menuLabels[0] = depthBuffer.toString();

					(buffer = new StringBuffer()).append(			
					this.carsTotal).append(getString(303));
					labelIndex = 1;
				}
				menuLabels[labelIndex] = buffer.toString();

				menuActions[0] = 162;
				break;
			}
			this.setTitle(getString(arg));

			// This block is 5 pixels shorter than the help and about blocks.
			this.renderBlock(menuActions, menuAttrs, 15,
                     		     35,
                     		     screenWidth - 30,
                     		     screenHeight - 35 - 20 - 5,
                     		     true,
                     		     -1);
			return;
		}

		else if (type == 9) {
			return;
		} else if (type == 8) {
			this.screenState = 11;
			if (action == 44) {
				this.setTitle(getString(293));
				this.showIcon(129, (byte) 33);
				this.hasTitle = true;
			} else {
				this.setState(32);
				this.showMessage(getString(293), 129, lineHeight2 + 4);
			}
			return;
		} else if (type == 10) {
			this.hintCount = 0;
			this.resetFlag = 0;
			this.scrollEnd = 0;
			this.screenState = 21;
			this.hintSprites = this.readSpriteSet(3088);
			this.setTitle(this.getString(31));

			// 39 flags packed over three saved masks of 18, 18 and 3 bits
			this.cellRevealed = new boolean[39];
			// For example, index 20 reads bit 2 of earnedMask and index 37 reads bit 1 of
			// savedStatC.
			for (int index = 0; index < 39; ++index) {
				if (index >= 36) {
					this.cellRevealed[index] = (this.savedStatC >> index
						- 36 & 1) != 0;
				} else if (index >= 18) {
					this.cellRevealed[index] = (this.earnedMask >> index
						- 18 & 1) != 0;
				} else {
					this.cellRevealed[index] = (this.savedStatA >> index & 1) != 0;
				}
			}
			return;
		} else if (type == 11) {
			screenState = 20;

			menuLabels = new String[5];
			menuLabels[0] = (hasBestCombo ? (new StringBuffer())
					.append(bestCombo).append("\' ")
					.append(bestMoves).append("\"").toString()
					: getString(335));
			menuLabels[1] = (hasBestScore ? (new StringBuffer())
					.append(bestScore2).append(getString(243)).toString()
					: getString(335));
			menuLabels[2] = (hasBestSpeed ? (new StringBuffer())
					.append(bestSpeed).append(getString(244)).toString()
					: getString(335));
			menuLabels[3] = (hasBestBonus ? (new StringBuffer())
					.append(bestBonus).append(getString(243)).toString()
					: getString(335));
			menuLabels[4] = (hasBestStreak ? (new StringBuffer())
					.append(bestStreak).append(getString(245)).toString()
					: getString(335));
			setTitle(getString(32));
			renderBlock(helpActions, helpAttrs, 15, 35, screenWidth - 30,
					screenHeight - 35 - 20, true, 0xffffff);
			return;
		} else if (type == 12) {
			screenState = 18;
			setTitle(getString(arg));
			switch (arg) {
			case 6:
				renderBlock(aboutActions, aboutAttrs, 15, 35,
						screenWidth - 30, screenHeight - 35 - 20, true,
                        																							0xffffff);

				break;
			case 26:
				showIcon(167, (byte) 32);
				break;

			case 27:
				showIcon(168, (byte) 32);
				break;

			case 28:
				showIcon(169, (byte) 32);
				break;

			case 29:
				showIcon(170, (byte) 32);
				break;
			}
			needsRedraw = true;
		}
	}

	/**
	 * Draws a black 65-pixel band at the top, tiles a 4-pixel-wide strip below it, and fills the
	 * bottom 65 pixels in colour 9012.
	 */
	private void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 65);
		// The strip is built once and reused. It is rebuilt only if backdropImage is set back to
		// null. A screenHeight of 130 or less gives a non-positive height, which Image.createImage
		// rejects.
		if (this.backdropImage == null) {
			this.backdropImage = Image.createImage(4, screenHeight - 130);
			this.fillGradient(this.backdropImage, 0, 0, 4,
					screenHeight - 130, 0, 9012);
		}

        for (int x = 0; x < screenWidth; x += 4) {
			graphics.drawImage(this.backdropImage, x, 65,
					Graphics.TOP | Graphics.LEFT);
		}

		// This equals screenHeight - 65. With a height of 320 the strip is 190 pixels tall and the
		// floor starts at 255.
		int floorY = 65 + (screenHeight - 130);
		graphics.setColor(9012);
		graphics.fillRect(0, floorY, screenWidth, screenHeight - floorY);
	}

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
                    fillGradient(backdropImage, 0, 0, 4, screenHeight - 130,
                            0, 0x2334);
                }
                for (int bx = 0; bx < screenWidth; bx += 4) {
                    g.drawImage(backdropImage, bx, 130, Graphics.TOP | Graphics.LEFT);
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
                g.drawImage(titleImage, backdropX, 0, Graphics.TOP | Graphics.LEFT);
                if (screenState == 24) {
                    g.setColor(0);
                    g.fillRect(0, (screenHeight >> 1) + 2, screenWidth, screenHeight);
                    drawTitle(g);
                }
            } else {
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (title != null) {
                setState(16);
                if (screenState != 24) {
                    drawText(g, title, midX, 108, Graphics.HCENTER | Graphics.TOP);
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
            drawSprite(g, carSprites, 0, iconX, 67, 0);
            itemsDrawn = true;
        }
        if (titleText != null) {
            // This is about 9/64 of the height: 30 on a 220-pixel screen.
            int tipYOffset = screenHeight * 9 >> 6;
            setState(36);
            drawText(g, titleText, screenWidth >> 1, tipYOffset, Graphics.HCENTER | Graphics.TOP);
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
                totalLabelWidth = stringWidth(getString(155) + computedScore);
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
        drawText(g, priceText, priceX, priceY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawLanguageMenu(Graphics g) {
        // Rebuild the accented language names from their UTF-8 bytes
        try {
            // If UTF-8 is unsupported, the names from the initializer are kept.
            languageNames[1] = "ESPA" + new String(new byte[]{-61, -111}, "UTF-8") + "OL";
            languageNames[2] = "PORTUGU" + new String(new byte[]{-61, -118}, "UTF-8") + "S";
        } catch (Exception e) {
        }

        int y = (screenHeight / 2) - 30;

        // Draw language options
        for (int i = 0; i < languageNames.length; i++) {
            if (languageIndex == i) {
                setState(36);
                drawText(g, languageNames[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                // The arrows sit just outside the selected name, and the right one is placed
                // symmetrically.
                int optWidth = stringWidth(languageNames[i]), xOptionSelected = (screenWidth - (optWidth + 8)) >> 1;
                drawSprite(g, arrowParts, 4, xOptionSelected - 3, y + 5, 0);
                drawSprite(g, arrowParts, 4, screenWidth - xOptionSelected + 4, y + 5, 2);
            } else {
                setState(32);
                drawText(g, languageNames[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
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
                    fillGradient(backdropImage, 0, 0, 4, screenHeight - 130,
                            0, 0x2334);
                }
                for (int bx = 0; bx < screenWidth; bx += 4) {
                    g.drawImage(backdropImage, bx, 130, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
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

                    setClipArea(g, cardX, rowY, cardWidth, lineHeight2);
                    if (cursor2 == k && (flags & 0x01000000) != 0) {
                        setState(36);
                        drawText(g, labels[k], cardX, rowY, Graphics.TOP | Graphics.LEFT);
                        // The position is recorded so that later frames can scroll just this row
                        // without a full redraw.
                        if (stringWidth(labels[k]) > cardWidth) {
                            labelOverflow = true;
                            overflowX = cardX;
                            overflowY = rowY;
                            overflowWidth = cardWidth;
                        }
                    } else {
                        drawText(g, labels[k], cardX, rowY, Graphics.TOP | Graphics.LEFT);
                    }
                    resetClip(g);

                    if (hasBuy != 0) {
                        if (cursorBlock != 0) {
                            drawValueBar(g, itemTypeIndex, screenWidth - 32,
                                    rowY + (lineHeight2 - barSprites[4].height >> 1), false);
                        } else if (itemValues[k] > 0) {
                            setClipArea(g, cardX + cardWidth + 2, rowY,
                                    screenWidth - 32 - cardX - cardWidth - 2,
                                    lineHeight2);
                            drawText(g, "$" + itemValues[k], screenWidth - 32,
                                    rowY, Graphics.TOP | Graphics.RIGHT);
                        } else if (itemValues[k] == 0) {
                            barSprites[11].paint(g, screenWidth - 32,
                                    rowY, 0);
                        } else {
                            barSprites[10].paint(g, screenWidth - 32,
                                    rowY, 0);
                        }
                    } else if (hasConfig != 0 && itemType == 15) {
                        setClipArea(g, 32 + cardWidth + 2, rowY,
                                screenWidth - 64 - cardWidth - 2,
                                lineHeight2);
                        drawText(g, getString(64 + direction),
                                screenWidth - 32, rowY, Graphics.TOP | Graphics.RIGHT);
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
                    resetClip(g);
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
                setClipArea(g, overflowX, overflowY,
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
                    drawText(g, overflowText,
                            overflowX - (Math.min(timer, overflowShift << 6) >> 6),
                            overflowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // The second half mirrors the first: the offset runs from -overflowShift back
                    // to 0 and then holds, so each cycle ends where the next one starts.
                    int shift = Math.min(timer - (overflowShift << 6) - 750, overflowShift << 6);
                    drawText(g, overflowText,
                            overflowX + (shift >> 6) - overflowShift,
                            overflowY, Graphics.TOP | Graphics.LEFT);
                }
                resetClip(g);
            }

            setState(32);
            int indicatorX = screenWidth >> 1;
            // The indicators appear only when rows are hidden above or below the window.
            if (firstVisibleRow > 0) {
                drawSprite(g, iconSprites2, 5, indicatorX, 129, 1);
            }
            if (rowCount > firstVisibleRow + hintLevel) {
                drawSprite(g, iconSprites2, 5, indicatorX,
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
            drawSprite(g, arrowParts, 4, arrowX, topY, 0);
            drawSprite(g, arrowParts, 4, screenWidth - arrowX, topY, 2);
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
                            getString(11), getString(12));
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
                            drawText(g, labels[k], midX, panelY, Graphics.HCENTER | Graphics.TOP);
                        } else if ((flags & 0x01000000) != 0) {
                            drawText(g, labels[k], midX, panelY, Graphics.HCENTER | Graphics.TOP);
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
                topY = Math.max(screenHeight - (cardFlags.length - 1) * lineHeight2 >> 1, 35)
                        + cursor2 * lineHeight2 + (lineHeight2 >> 1) + 1;
                drawSprite(g, arrowParts, 4, arrowX, topY, 0);
                drawSprite(g, arrowParts, 4, screenWidth - arrowX, topY, 2);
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
            drawLabels(g, getString(softKey1), getString(softKey2));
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
                fillGradient(backdropImage, 0, 0, 4, bh, 0, 0x2334);
            }
            setClipArea(g, px, py, width, height);
            // This centres the strip vertically; a 220-pixel screen gives a 90-pixel strip
            // starting at y 65.
            int sy = screenHeight - bh >> 1;
            for (int ex = px; ex < px + width; ex += 4) {
                g.drawImage(backdropImage, ex, sy, Graphics.TOP | Graphics.LEFT);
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
            resetClip(g);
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
                drawText(g, left, px + width - 4,
                        py + height - 4, Graphics.BASELINE | Graphics.RIGHT);
            }
            if (right != null) {
                drawText(g, right, px + 4,
                        py + height - 4, Graphics.BASELINE | Graphics.LEFT);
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
                bonusScore = bonusActive ? 500 : 0;
                computedScore = accumulatedScore + bonusScore;
                // The multiplier is in tenths: 7 + playerLevel, plus one more from level 7 on. For
                // example, 1000 plus the 500 bonus at level 7 gives 1500 * 15 / 10 = 2250.
                computedScore *= 7 + playerLevel + (playerLevel >= 7 ? 1 : 0);
                computedScore /= 10;
                setState(48);
                // This caches the width that drawPriceColumn uses in screenState 9.
                totalLabelWidth = stringWidth(getString(155) + computedScore);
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

   public final void handleEvent(int event) {
      if (event == 0) {
         this.gameLogic = new SoundController(this);
         super.originX = 20;
         super.originY = 120;
         this.screenState = 0;
         this.cheatEnabled = false;
         String property;
         // If the property is absent, cheats stay off. Only the exact, case-sensitive string
         // "true" turns them on.
         if ((property = this.midlet.getAppProperty("LRCheats")) != null) {
            this.cheatEnabled = property.equals("true");
            System.out.println(new StringBuffer().append("Cheat enabale= ").append(this.cheatEnabled).toString());
         }
         if (this.cheatEnabled) {
            // The saveData array exists only when cheats are on, so it stays null otherwise.
            this.saveData = new byte[4];
            this.anchorX = 0;
         }

         this.arrowSpeed = readIntProperty(this.midlet.getAppProperty("ArrowSpeed"), 0);
         this.heightPressDifficulty = readIntProperty(this.midlet.getAppProperty("HeightPressDifficulty"), 0);
         // scale the press levels down by the difficulty in eighths
         this.levelTopLimit = (8 - this.heightPressDifficulty) * this.levelTopLimit >> 3;
         // The factor is (8 - difficulty) / 8. For example, difficulty 2 turns 768 into 768 * 6 >>
         // 3 = 576, and difficulty 0 leaves every level unchanged. Difficulty 8 makes all levels
         // 0, and values above 8 make them negative.
         this.levelHighLimit = (8 - this.heightPressDifficulty) * this.levelHighLimit >> 3;
         this.levelMidLimit = (8 - this.heightPressDifficulty) * this.levelMidLimit >> 3;
         this.levelLowLimit = (8 - this.heightPressDifficulty) * this.levelLowLimit >> 3;
         this.heightGain = readIntProperty(this.midlet.getAppProperty("HeightGain"), 0);
      } else if (event == 1) {
         // Event 1 acts only in screenState 8. It builds and compacts the tokens before switching to
         // screenState 15 with a fresh timer.
         if (this.screenState == 8) {
            buildTokens(0x25);
            compactTokens();
            this.screenState = 15;
         }
      } else if (event == 5 && this.itemCount == 2) {
         dispatchStateAction();
      }

      // The base class sees every event, after the local handling above.
      super.handleEvent(event);
   }

   public final void drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
      TextDrawer.drawText(this, graphics, chars, offset, length, x, y, anchor);
   }

   public final int charWidth(char ch) {
      return TextDrawer.charWidth(this, ch);
   }

   public final int textWidth(char[] chars, int offset, int length) {
      return TextDrawer.textWidth(this, chars, offset, length);
   }

   private void fillGradient(Image image, int x, int y, int width, int height, int fromColor, int toColor) {
      TextDrawer.fillGradient(this, image.getGraphics(), x, y, width, height, fromColor, toColor);
   }

   public final void keyPressed(int keyCode) {
      // Key codes are remapped before the base class handles them.
      super.keyPressed(TextDrawer.mapCharCode(keyCode));
   }

  private void showLevelIntro() {
    screenState = 32;
    palette2[0] = 321 + clampLevel(credits) - 1;
    palette2[2] = hadBonus ? 247 : -1;
    setTitle(getString(226));
    renderBlock(palette2, paletteFlags, 15, 35, screenWidth - 30, screenHeight - 35 - 20, true, 0xFFFFFF);
    handleMenuInput(1, 8);
    needsRedraw = true;
  }

  public final void setState(int state) {
    TextDrawer.setFontMode(this, state);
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
    TextDrawer.wrapText(this, fillColor, style, x, y, width, height, centered, icon);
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
        int anchor = (align == 2 ? Graphics.RIGHT : align == 1 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP;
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
      drawText(ctx, getString(isDone ? 295 : 294), screenWidth >> 1, dy, Graphics.HCENTER | Graphics.TOP);
      dy += lineHeight2;
    }
    setState(32);
    drawText(ctx, getString(307 + playerLevel), screenWidth >> 1, dy, Graphics.HCENTER | Graphics.TOP);
    dy += lineHeight2 << 1;
    String cur = getString(155);
    // Rows that draw nothing leave dy unchanged, so they leave no gap.
    for (int row = 1; row <= menuItemCount; row++) {
      switch (row) {
        case 1:
          drawText(ctx, getString(218), 3, dy, Graphics.TOP | Graphics.LEFT);
          drawText(ctx, cur + accumulatedScore, rx + 10, dy, Graphics.TOP | Graphics.RIGHT);
          dy += lineHeight2;
          break;
        case 2:
          if (bonusActive) {
            drawText(ctx, getString(220), 3, dy, Graphics.TOP | Graphics.LEFT);
            drawText(ctx, cur + bonusScore, rx + 10, dy, Graphics.TOP | Graphics.RIGHT);
            dy += lineHeight2;
          }
          break;
        case 3:
          // The multiplier is shown in tenths and skips 1.4. Level 0 gives " x0.7", level 3 gives
          // " x1.0" and level 7 gives " x1.5". This format holds only while k is below 20.
          int k = 7 + playerLevel + (playerLevel >= 7 ? 1 : 0);
          StringBuffer sb = new StringBuffer();
          sb.append(" x").append(k >= 10 ? "1" : "0").append(".").append(k >= 10 ? k - 10 : k);
          drawText(ctx, getString(221), 3, dy, Graphics.TOP | Graphics.LEFT);
          drawText(ctx, sb.toString(), rx + 10, dy, Graphics.TOP | Graphics.RIGHT);
          dy += lineHeight2;
          break;
        case 4:
          drawText(ctx, getString(224), 3, dy, Graphics.TOP | Graphics.LEFT);
          drawText(ctx, cur + computedScore, rx + 10, dy, Graphics.TOP | Graphics.RIGHT);
          dy += lineHeight2 + lineHeight2;
          break;
        case 5:
          // The highlight style is set only around this row and put back to 32 afterward.
          if (checkedOnce) setState(36);
          drawText(ctx, getString(174), 3, dy, Graphics.TOP | Graphics.LEFT);
          drawText(ctx, getString(66 + clampLevel(credits)), rx + 10, dy, Graphics.TOP | Graphics.RIGHT);
          dy += lineHeight2 + lineHeight2;
          if (checkedOnce) setState(32);
          break;
        case 6:
          if (!bonusActive && !gameOver) break;
          setState(32);
          drawText(ctx, getString(175), screenWidth >> 1, dy, Graphics.HCENTER | Graphics.TOP);
          dy += lineHeight2;
          setState(32);
          drawText(ctx, getString(lookupStat(collisionSource, 0, 0, 2)), 15, dy, Graphics.TOP | Graphics.LEFT);
          // Centers the bar vertically in the row using half the height difference.
          drawValueBar(ctx, collisionSource, screenWidth - 15, dy + (lineHeight2 - barSprites[4].height >> 1), false);
          dy += lineHeight2 << 1;
          break;
        case 7:
          if (crashed2 && !bonusActive && !gameOver && frontSpeed < 6) {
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
      drawLabels(ctx, getString(176), (bonusActive || gameOver) ? null : getString(338));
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
            sb.append(getString(177));
          }
        } else {
          hintSprites[3].paint(g, cx, rowY, 0);
        }
        if (cursor) {
          sb.append(getString(178 + idx));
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
    if (stringWidth(txt) >= screenWidth - 30) {
      int half = txt.length() >> 1;
      // Splits at the last space in the first half, and the second line starts after that space.
      int bp = txt.substring(0, half).lastIndexOf(32);
      drawTextRange(g, txt, 0, bp, screenWidth >> 1, labelY, Graphics.HCENTER | Graphics.TOP);
      drawTextRange(g, txt, bp + 1, txt.length() - bp - 1, screenWidth >> 1, labelY + lineHeight2, Graphics.HCENTER | Graphics.TOP);
    } else {
      drawText(g, txt, screenWidth >> 1, labelY, Graphics.HCENTER | Graphics.TOP);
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
    mapCols = readBits(16);
    mapRows = readBits(16);
    byte[] map = new byte[mapCols * mapRows];
    for (int i = 0; i < map.length; i++) {
      map[i] = (byte) readBits(mapBits);
    }
    // The layout is a fixed sequence, so every field must be read even when its value is unused,
    // or the trap sections start at the wrong bit.
    readBits(8);

    loadTiles();
    initTileMap(mapCols, mapRows, bufferImage, 15, 15);
    setViewSize(screenWidth, screenHeight2);

    int mapIdx = 0;
    for (int y = 0; y < mapRows; y++) {
      for (int x = 0; x < mapCols; x++) {
        setTile(x, y, 1 + pool[map[mapIdx]]);
        mapIdx++;
      }
    }

    // These sizes are in pixels, at 15 per tile as passed to initTileMap.
    pixelCols = mapCols * 15;
    pixelRows = mapRows * 15;
    int trapCount = readBits(10);
    // Wide enough for a single step across the whole pixel area.
    int coordBits = bitWidth(pixelCols * pixelRows + 1);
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
        // abs and nearby carry over between entries, so offsets accumulate. With pixelCols 300,
        // steps of 50 and 400 give (50,0) and then (150,1).
        while (abs >= pixelCols) {
          abs -= pixelCols;
          nearby++;
        }
        dx[d] = abs;
        dy[d] = nearby;
      }
      // readSection consumes the per-entry payload bits, so it must run right after the positions
      // of the same section.
      readSection(trapKind, descCount, dx, dy);
    }

    readSpriteSet(4098);

    SpriteFrame[] trapSprites = null;
    // Sized from the counts of every section before any object is added.
    totalEntities = staticCount + fixedCount + movingCount;
    totalEntities += entityCount;
    initObjects(totalEntities);

    // Objects are added in this order: static ones without the flag, moving ones, flagged static
    // ones, fixed ones, then header entities. Reordering these loops changes the object order.
    SpriteFrame[] staticSprites = readSpriteSet(4098);
    for (int i = 0; i < staticCount; i++) {
      if (!staticFlags[i]) {
        addObject(staticSprites[staticKinds[i]], heights[i], depths[i], 0);
      }
    }
    SpriteFrame[] movingSprites = readSpriteSet(4099 + cursorCol);
    for (int i = 0; i < movingCount; i++) {
      addObject(movingSprites[movingKinds[i]], movingX[i], movingY[i], 0);
    }
    SpriteFrame[] staticSprites2 = readSpriteSet(4098);
    for (int i = 0; i < staticCount; i++) {
      if (staticFlags[i]) {
        addObject(staticSprites2[staticKinds[i]], heights[i], depths[i], 0);
      }
    }
    for (int i = 0; i < fixedCount; i++) {
      addObject(trapSprites[fixedKinds[i]], cellIds[i], cellCounts2[i], 0);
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

    lives = 11;
    cameraY = lives;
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
    entitySprites = readSpriteSet(4097);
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
    bufferImage = loadImageResource(4108);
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
