/*
 * Runs the whole game on one canvas: update() is called each frame, reads the keys, then
 * dispatches on screenState to a handler for splash, intro, menu lists, shop prompts, event
 * loading, event play, results tally or language choice, and render(g) draws the matching screen
 * from the same fields. Resources are pulled in stepwise by loadNextStep and advanceCarLoad, one
 * step per frame, so loading spreads over several frames. Play state lives in shared fields
 * (timers, car state arrays, dirty rectangles) that the event updaters write and render reads.
 * Progress, settings and records are packed into small blocks through the static buffer and
 * bufferPos by writeValue and readValue.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits the frame timing (frameTime), key sets (keysHeld, keysPressed), repaintRequested,
 * originX/originY and the drawing, resource and animation helpers that the methods here call
 * without defining them.
 */
public final class GameScreen extends BaseCanvas {
 /**
  * Created in handleEvent(0), so anything that plays or stops sound must run after that event.
  */
 private SoundController soundController;
 /**
  * Milliseconds for the current frame, copied from frameTime at the start of every update() and
  * shared by all per-frame timers; capped at 120 while screenState is 8 so one long frame cannot
  * jump the play physics far ahead.
  */
 private static int frameTicks;
 /**
  * Only source of randomness; it is consumed a few bits at a time through takeRandomBits.
  */
 private Random random;
 /**
  * Width of the sideways jitter of each car. Offsets are built as n * carOffset >> 3, so n 0..7
  * gives 0..11 pixels and the start value 3 gives 4.
  */
 private static int carOffset = 13;
 /**
  * Height in pixels of the play scene; the status bar is drawn from this y down to the screen
  * bottom.
  */
 private static int sceneHeight = 175;
 /**
  * Static initializers run in textual order, so sceneHeight is already 175 here and bottomY is
  * 167.
  */
 private static final int bottomY = sceneHeight - 8;
 /**
  * Pixel width of the sliders drawn by drawSlider; list rows that carry a slider are narrowed by
  * this much.
  */
 public static int sliderWidth = 43;
 /**
  * Number of objective rows shown at once. It is computed on the first drawObjectives call from
  * the screen and cell height, and updateObjectives scrolls by it.
  */
 private int visibleRows;
 /**
  * Held flags drive continuous scrolling of text boxes; they come from keysHeld rather than the
  * one-frame pressed set.
  */
 private static boolean upHeld;
 private static boolean downHeld;
 /**
  * Pressed flags are true only on the frame a key goes down, as rebuilt by updateKeyState from
  * keysPressed.
  */
 private static boolean leftPressed;
 private static boolean rightPressed;
 private static boolean upPressed;
 private static boolean downPressed;
 private static boolean firePressed;
 private static boolean confirmPressed;
 private static boolean backPressed;
 /**
  * Despite the name this is a one-frame pressed flag; every handler treats it like backPressed and
  * clearPressed.
  */
 private static boolean isMenuOpen;
 private static boolean clearPressed;
 private static boolean anyKeyPressed;
 /**
  * Index 0 holds the frame shown now and is replaced from carFrames by updateCarFrame; index 1
  * supplies the body width used for flames and wheels; indexes 2..10 are read for the nitro mark
  * offset.
  */
 private SpriteFrame[] carSprites;
 /**
  * Frame set for the installed rims, read in step 0 of advanceCarLoad; updateCarFrame indexes it
  * with the frame read from animation slot 1.
  */
 private SpriteFrame[] carFrames;
 /**
  * In versus and showdown these alias the player's arrays (setupRivalCar), so the rival shares the
  * player's sprite objects.
  */
 private SpriteFrame[] opponentSprites;
 private SpriteFrame[] opponentFrames;
 private SpriteFrame[] roadSprites;
 private SpriteFrame[] doorSprites;
 private SpriteFrame[] boxSprites;
 private SpriteFrame[] goalSprites;
 private SpriteFrame[] brakeSprites;
 private SpriteFrame[] effectSprites;
 private SpriteFrame[] objectiveSprites;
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
 private SpriteFrame playerMarker;
 private SpriteFrame rivalMarker;
 /**
  * Player pose index: 0..8 ground moves, 9..17 the same moves while animating, 18 a special move,
  * 19..26 hop heights and bounces, 27 and 28 the win and lose poses.
  */
 private static int currentMove;
 /**
  * Animation id for the loaded car, from lookupStat stat 5 of category 0; playMoveAnimation loads
  * it into slot 0.
  */
 private static int carAnimTable;
 /**
  * The three option indexes currently loaded into the car sprites; advanceCarLoad writes them and
  * requestCarLoad compares against them to skip reloads.
  */
 private static int paintIndex;
 private static int trimIndex;
 private static int rimsIndex;
 /**
  * Installed option of category 4. It is static because resolveMove reads it: below 2 moves 7 and
  * 8 are blocked, below 4 move 18 is blocked, and it also speeds hop air time and sets the press
  * budget.
  */
 private static int hydraulicsLevel;
 /**
  * Installed option of category 5; step 17 of loadNextStep loads palette resource 5177 plus this
  * value.
  */
 private static int lightsIndex;
 /**
  * While false the player's animation is left on its last frame instead of restarting the current
  * move when it ends.
  */
 private static boolean playerMoveEnabled;
 /**
  * Screen anchor of the player car; carX jitter and carGapY lift are applied around it.
  */
 private static int carBaseX;
 private static int carBaseY;
 /**
  * Vertical lift of the player car in pixels while hopping; subtracted from carBaseY when drawing.
  */
 private static int carGapY;
 /**
  * Current jitter of the player car, 0..11 pixels, eased toward frontRefX by updateAnimation.
  */
 private int carX;
 /**
  * Target that carX moves toward; a new random target is picked about once in 32 frames once it is
  * reached.
  */
 private int frontRefX;
 /**
  * Elapsed-time remainder for easing carX, kept in eighths so slow frames still move eventually.
  */
 private int carMoveAccum;
 /**
  * Rival pose index, with the same numbering as currentMove.
  */
 private static int opponentMove;
 private static boolean opponentMoveEnabled;
 private static int opponentBaseX;
 private static int opponentBaseY;
 private static int opponentGapY;
 /**
  * Car index whose sprites the menu header should show; updateHud and handleAction set it and
  * loadPreviewCar loads it once carSlideTimer runs down.
  */
 private static int previewCar;
 /**
  * Rival copies of the player's animation table, paint and rims, taken in setupRivalCar.
  */
 private static int rivalAnimTable;
 private static int rivalPaint;
 private static int rivalRims;
 private int opponentTargetX;
 private int opponentMoveAccum;
 /**
  * Read only in updatePractice, where frameTicks is shifted right by difficultyBias >> 1; at 0 the
  * car animates at full speed.
  */
 private int difficultyBias;
 /**
  * Set to 3 in step 0 of loadNextStep; it sizes carAnimLoaded and bounds lookupStat.
  */
 public int carCount;
 /**
  * Six shorts per car; lookupStat reads indexes 1..5 of each group, and index 0 is never read
  * there.
  */
 public short[] carTable;
 /**
  * Option tables laid out as lookupStat documents; each is filled in step 0 of loadNextStep from
  * one count-prefixed block.
  */
 public short[] paintTable;
 public short[] rimsTable;
 public short[] trimTable;
 public short[] hydraulicsTable;
 public short[] lightsTable;
 /**
  * Ten shorts per event record; handleAction reads fields 0..9 at (cursorCol * 6 + cell) * 10.
  */
 public short[] stageParams;
 /**
  * Twelve bytes per car, one per paint option, holding a one-based index into the sprite resources
  * read in step 16.
  */
 public byte[] cueFlags;
 /**
  * Per-car and per-rims flags telling whether loadOffsets already ran for that animation id;
  * resetLevel reallocates both.
  */
 public boolean[] carAnimLoaded;
 public boolean[] rimsAnimLoaded;
 /**
  * Sprite index in objectiveSprites for each of the 39 objectives, read by drawObjectives.
  */
 public byte[] objectiveIcons;
 /**
  * Set when the chosen event slot is already at 6, which selects the fixed default goals and turns
  * off the win checks for most modes.
  */
 private boolean recordRun;
 /**
  * When set, updateLayout stops scrolling the scene and updateEffects skips the car jitter;
  * handleAction sets it for every event and clears it for most.
  */
 private boolean crashed;
 /**
  * True for head-to-head events; it adds the rival car to physics, drawing and dirty-rectangle
  * handling.
  */
 private boolean versus;
 private boolean hopRecordRun;
 private boolean hopEvent;
 private boolean danceEvent;
 private boolean freestyleEvent;
 private boolean showdownEvent;
 /**
  * Forces a full repaint of the current screen on the next render, which clears it at the end.
  */
 private boolean needsRedraw;
 private boolean showHint;
 /**
  * Pool of random bits and how many are still unused; takeRandomBits refills it with 32 new bits
  * when too few remain.
  */
 private int randomBits;
 private int randomBitCount;
 /**
  * Set when the beat history shifts or a new rank is scored; drawStatusBar redraws the meter
  * columns and clears it.
  */
 private boolean beatFlag;
 private boolean frameRedraw;
 private boolean listRedraw;
 /**
  * Six-entry queue of meter levels; showRankMessage fills it and updateBeat feeds entry 0 into
  * beatHistory on each beat.
  */
 private byte[] beatBuffer;
 /**
  * Ring of 11 meter levels drawn as columns in the status bar; beatIndex is the newest slot.
  */
 private byte[] beatHistory;
 /**
  * beatAccum collects scaled frame time and beatInterval is the time per beat; updateBeat advances
  * once per full interval.
  */
 private int beatIndex;
 private int beatAccum;
 private int beatInterval;
 /**
  * Crowd meter in 0..3584; crowdLevel is progress >> 9, so each level spans 512 points.
  */
 private int progress;
 /**
  * Charge from good presses, capped at 80 by updateSpeed; reaching 80 starts nitro in updateNitro.
  */
 private int nitroCharge;
 /**
  * Above 0 nitro is running and counts down in milliseconds; -1 waits for the end animation; 0 is
  * idle.
  */
 private int nitroTimer;
 /**
  * Level 0..7 derived from progress; it sets the crowd animation, the tally multiplier (7 + level
  * tenths) and the result text 307 + level.
  */
 private int crowdLevel;
 /**
  * In dance and freestyle this is the speed level 0..10 on slot 7 with id 5127; in hop events it
  * is the rev gauge on id 5125, where 21 and 20 are start frames.
  */
 private int meterLevel;
 private boolean stateStarted;
 private boolean inputPressed;
 private boolean inRace;
 /**
  * Set when the current round's result is decided; the updater then hands over to updateRoundEnd.
  */
 private boolean roundOver;
 /**
  * General-purpose countdown whose meaning depends on the state: splash time, start countdown,
  * beat timer, sequence step timer or marquee clock.
  */
 private int timer;
 /**
  * Multi-use countdown: press cooldown in hop, input delay and dance window in updateStage, answer
  * budget in updateSequence, and a start trigger on the event page.
  */
 private int boostTimer;
 /**
  * Cursor index into cardFlags and labels; -1 after buildTokens finds no active row.
  */
 private int selectedRow;
 /**
  * Index of the first list row drawn; drawRowList moves it until selectedRow is in view.
  */
 private int firstVisibleRow;
 private boolean eventLoaded;
 public String titleText;
 public String subtitleText;
 /**
  * Milliseconds until titleText is cleared by updateMessage; 0 keeps the text until replaced.
  */
 public int messageTimer;
 public boolean twoLineTitle;
 public boolean[] wheelAnimating;
 /**
  * Countdown for the header car slide, 1024 to 0; at 512 the car is off screen and the next one is
  * loaded.
  */
 public int carSlideTimer;
 /**
  * Scene offset set to 11 by loadLevel; the cars sit that many pixels higher.
  */
 public int sceneryY;
 private int[] carValues = new int[9];
 private int[] rivalCarValues = new int[9];
 private int bounceTarget;
 /**
  * Rival strength from the event record or defaults; it shortens demo timing in updateSequence and
  * sets the rival's bounce targets and speed.
  */
 private byte difficulty;
 /**
  * Target height in the same units as the car state heights, 48 per inch; updateHop fades it in
  * during the countdown.
  */
 private int goalHeight;
 /**
  * Flame effect level for the player car: 0 none, 1 or 2 single flame, 3 adds a mirrored second
  * flame one body width to the right.
  */
 private byte flameState;
 private byte rivalFlameState;
 /**
  * Result of the current beat's input; only one input is judged until the beat ends and both are
  * cleared.
  */
 private boolean moveHit;
 private boolean moveFailed;
 /**
  * Ring of 12 upcoming moves; -1 is an empty lane, 0..3 a direction, 4 a freestyle placeholder.
  */
 private byte[] laneStates = new byte[12];
 /**
  * Ring head and number of filled entries; fillLanePattern tops the count back up to 6.
  */
 private int laneOffset;
 private int laneCount;
 /**
  * Longest chain or sequence reached this round; compared against eventGoal to win and recorded as
  * a best.
  */
 private int bestChain;
 /**
  * Current phase of updateSequence (0 generate, 1 rival demo, 2 pause, 4 player input, 5 result
  * pause) and the phase to enter after a pause.
  */
 private int phase;
 private int nextPhase;
 private String errorText;
 /**
  * Position within the move pattern, both while the rival plays it and while the player repeats
  * it.
  */
 private int stepIndex;
 /**
  * Length of the pattern the player must repeat; grows by one after each full success.
  */
 private int targetLength;
 private int misses;
 /**
  * Marks that the next phase 0 only appends one new step instead of regenerating the whole
  * pattern.
  */
 private boolean extendPending;
 private boolean firstRun;
 /**
  * Generated pattern: the pose for each step and the direction code the player must press.
  */
 private byte[] patternMoves;
 private byte[] patternCodes;
 /**
  * Current run of consecutive hits; it feeds tempo in updateBeat and gap size in fillLanePattern.
  */
 private int chain;
 /**
  * Score shown on screen; pendingScore flows into it a little each frame.
  */
 private int accumulatedScore;
 /**
  * Score earned but not yet shown; updateEffects moves it into accumulatedScore and the tally
  * moves it into money.
  */
 private int pendingScore;
 /**
  * Win bonus of 500 added in the tally before the crowd multiplier.
  */
 private int bonusScore;
 /**
  * Round-end timer starting at 2000; fire only continues once it reaches 0.
  */
 private int countdown;
 /**
  * State to enter when the current transitional screen ends.
  */
 private int nextScreenState;
 /**
  * Step counter for loadNextStep; render shows it as loading progress.
  */
 private int loadStep;
 public LowriderMIDlet midlet;
 /**
  * Set in handleEvent(0) only when the LRCheats property equals "true"; all cheat handling is
  * skipped otherwise.
  */
 public boolean cheatEnabled;
 public int cheatMessageTime;
 public int cheatKeyCount;
 public String cheatText;
 /**
  * Cheat toggle that turns every judged press into a top-rank press.
  */
 public boolean greatPresses;
 /**
  * Four entered key codes, where slot 0 marks the start key; allocated only when cheats are on.
  */
 public byte[] cheatKeys;
 public static int screenWidth;
 public static int screenHeight;
 /**
  * Last music track asked for; the in-event menu uses it to resume music, and -1 stops sound
  * instead.
  */
 public static int requestedSound;
 /**
  * Display names for the language menu, parallel to languageLabels; drawLanguageMenu rebuilds
  * entries 1 and 2 on each draw.
  */
 public static String[] languageNames = {
     "ENGLISH", "ESPA?OL", "PORTUGU?S"
 };
 /**
  * File names passed to loadLanguageFile, indexed by languageIndex.
  */
 public static String[] languageLabels = {
     "EN.utf", "ES.utf", "PO.utf"
 };
 public String multiLangValue;
 public boolean multiLang;
 /**
  * 0 sound off, 2 music on; requestSound also tests 1.
  */
 public int soundMode;
 /**
  * Random track 0..3 picked when an event starts; playStateMusic uses it for play states.
  */
 public int eventTrack;
 /**
  * True while advanceCarLoad still has steps to run; update() calls it once per frame.
  */
 public boolean carLoading;
 public boolean menuVisible;
 /**
  * Pending car load parameters; a negative car asks for a random car and a negative option asks
  * for the installed one.
  */
 public int loadCar;
 public int loadPaint;
 public int loadRims;
 public int loadTrim;
 public int heightInches;
 /**
  * Which half of the car load runs next: 0 rims frames, 1 body sprites.
  */
 public int carLoadStep;
 /**
  * Width of the title bar between its end caps, at least a quarter of the screen.
  */
 public int messageBoxWidth;
 /**
  * Result of splitFeetInches, read back by callers right after the call.
  */
 public int heightFeet;
 /**
  * Amount moved per frame during the tally drain; kept in a field but used only within one update.
  */
 public int drainAmount;
 public boolean redrawBar;
 public boolean meterDirty;
 /**
  * Four ints per dirty slot: 0 score, 1 title, 2 player car, 3 player flame, 4 rival car, 5 rival
  * flame, then visible entities.
  */
 public int[] itemRects;
 public int[] hintRect;
 /**
  * Entity index and type for each visible entity slot, built by buildSprites in the same order as
  * the extra itemRects slots.
  */
 public int[] indexes;
 public byte[] cellTypes;
 /**
  * One flag per itemRects slot; render repaints only flagged slots during animated frames.
  */
 public boolean[] dirtyFlags;
 /**
  * True while event play uses partial repaints; updaters then record dirty rectangles.
  */
 public boolean animating;
 /**
  * Last car frame index drawn, so updateCarFrame flags the car slot only on a frame change.
  */
 public int animFrame;
 /**
  * Nine cached rectangles per car, one per hop frame; a width of 0 means not yet measured.
  */
 public int[] carFrameRects;
 public int[] rivalFrameRects;
 /**
  * In hop events, whether the player has pressed to start bouncing; in updateStage, whether a
  * failed dance move is being replayed.
  */
 public boolean isRunning;
 /**
  * Rev gauge scale: start press budget times 16 over 20, so a budget of 24 gives 19 per level.
  */
 public int rpmScale;
 /**
  * Rank or direction of the last judged press; negative values mark a wrong sequence press and -1
  * no press yet.
  */
 public byte carState;
 /**
  * Height at the last press, shown as a marker on the height gauge.
  */
 public int pressHeight;
 /**
  * Height thresholds for press ranks, highest rank for a press at or below levelLowLimit;
  * handleEvent scales them all by (8 - HeightPressDifficulty) / 8.
  */
 public int levelLowLimit = 192;
 public int levelMidLimit = 384;
 public int levelHighLimit = 576;
 public int levelTopLimit = 768;
 /**
  * Timing indicator frame 0..4 for the lane timing display; only reloaded on change.
  */
 public byte timingLevel;
 /**
  * Set when nitro first fires; applyAchievements then sets career objective bit 0.
  */
 public boolean boostActive = false;
 /**
  * While set, updateLayout looks for the nearest stop and slows the scroll until it stops there.
  */
 public boolean seekStop;
 /**
  * One-frame request to clear crashed and restart scrolling with a 2400 ms slowdown ramp.
  */
 public boolean resumeDriving;
 private boolean initialized;
 private boolean showdownOver;
 /**
  * Showdown pause before the rival leaves, round counter, flow step and the step to enter after
  * setup.
  */
 private int cooldown;
 private int lapsDone;
 private int showdownStep;
 private int nextShowdownStep;
 /**
  * Set by setupRivalCar so step 11 of loadNextStep can continue.
  */
 private boolean canSkip;
 /**
  * Scratch buffer for readAnimationFrame; entry 0 receives the current frame index.
  */
 public static short[] steerData = new short[4];
 /**
  * Read from the HeightPressDifficulty property; each unit tightens the press thresholds by one
  * eighth.
  */
 public int heightPressDifficulty;
 /**
  * Sideways offset of the rival car and its target, used to slide it in and out in showdowns.
  */
 public int offsetCurrent;
 public int rowCount;
 /**
  * Highest height shown on the gauge so far; the feet and inches are recomputed only when it
  * rises.
  */
 public int bestHeight;
 /**
  * Colour bytes for the status bar: bytes 6..20 for meter bars, 21..26 for negative rows, 9..11
  * for trim lines.
  */
 public byte[] carPalette;
 /**
  * Selected car index, -1 when none; saved as one byte.
  */
 private int currentCar;
 /**
  * Car whose body sprites are loaded, used to avoid reloading and to pick the value bar.
  */
 private int loadedCar;
 /**
  * Six bytes per car holding the installed option of categories 1..5; entry 0 of each group is not
  * used.
  */
 private byte[] installedParts;
 /**
  * Six shorts per car: entry 0 nonzero when owned, entries 1..5 bitmasks of owned options.
  */
 private short[] ownedParts;
 /**
  * Respect per car, capped at 1024; 512 or more sets that car's respect objective.
  */
 private int[] carRespect;
 /**
  * Rank points; rankOf divides by 32 and caps at 14.
  */
 private int rankPoints;
 /**
  * Player money, starting at 25300 after a reset.
  */
 private int money;
 /**
  * Category (0 car, 1..5 parts) and option of the item awaiting a buy confirmation.
  */
 public int buyCategory;
 public int buyOption;
 /**
  * Pairs of required ranks per venue: even entries for solo play, odd entries for versus play.
  */
 private static final int[] venueRanks = {
     0, 1, 2, 3, 4, 5
 };
 /**
  * Six progress bytes per event cell; a byte of 6 marks that slot as mastered and turns on record
  * runs.
  */
 public byte[] eventProgress;
 /**
  * True once a saved game exists or was just written; menus of kind 21 stay hidden until then.
  */
 public boolean dataLoaded;
 /**
  * Shared cursor and byte array for writeValue and readValue, so save and load calls must not
  * interleave.
  */
 public static int bufferPos;
 public static byte[] buffer;
 private String[] labels;
 private boolean built;
 /**
  * Menu description words loaded from resource 1027; buildTokens copies slices of them into
  * cardFlags.
  */
 public int[] rawWords;
 /**
  * Packed menu entries as built by packToken or read from rawWords; the last entry is the list's
  * footer.
  */
 public int[] cardFlags;
 /**
  * Per-row value: -1 installed, 0 owned, positive a price; venue rows hold summed progress
  * instead.
  */
 public short[] itemValues;
 /**
  * Menu id of the list on screen; many handlers branch on it.
  */
 public int action;
 /**
  * Grid cell of the chosen venue; cursorCol also picks the level data and scales the pending
  * score.
  */
 public int cursorRow;
 public int cursorCol;
 /**
  * 0 solo, 1 versus; setMode copies it into versus.
  */
 public int playMode;
 /**
  * Rank needed for the chosen venue and mode, computed in buildTokens for menu 16.
  */
 public int requiredRank;
 /**
  * Set once a language was confirmed or a main menu was built; it decides between the first-run
  * menu and menu 0.
  */
 public static boolean languageChosen = false;
 /**
  * Set when the cursor sits on the language entry of menu 12, so the next fire press opens the
  * language screen.
  */
 public static boolean onLanguageEntry = false;
 /**
  * Event goals as chosen in handleAction: hop target in inches, allowed misses, chain or step
  * goal, tempo level and showdown rounds.
  */
 public int goalInches;
 public int missLimit;
 public int eventGoal;
 public int beatLevel;
 public int roundGoal;
 /**
  * Four-pixel-wide gradient strip created once and tiled across the screen by the backdrop
  * painters.
  */
 public Image backdropImage;
 /**
  * True for menus drawn as a scrolling list under the header; false for centred lists with a title
  * bar.
  */
 public boolean isAnimating;
 /**
  * Asks drawHeader to repaint the header area even without a full redraw.
  */
 public boolean backgroundDirty;
 /**
  * Asks drawRowList to redraw the rows and arrows after the cursor moved in an animated list.
  */
 public boolean arrowDirty;
 /**
  * Set by drawHeader after it drew the car, so update() advances the car animation once per drawn
  * frame.
  */
 public boolean itemsDrawn;
 /**
  * First objective row shown; updateObjectives keeps objectiveRow inside the visible window.
  */
 public int objectiveTopRow;
 /**
  * Cached width of the total score label, reset when the results are computed.
  */
 public int totalLabelWidth;
 /**
  * Set when the selected label is wider than its row; the overflow fields give the clip box for
  * the marquee.
  */
 public boolean labelOverflow;
 /**
  * Rows that fit below the header, computed once from the screen height and line height.
  */
 public int listRows;
 /**
  * Progress through the results sequence, 0..7; drawResults shows one row per step reached.
  */
 public int tallyStep;
 /**
  * Respect still to add to the current car during the tally.
  */
 public int respectGain;
 /**
  * Index into languageNames and languageLabels; saved in block 5.
  */
 public int languageIndex = 0;
 public int overflowX;
 public int overflowY;
 public int overflowWidth;
 /**
  * Whether the round was won; it selects win poses, bonus, respect and progress updates.
  */
 public boolean roundWon;
 /**
  * Set by addRankPoints when the rank level changed, to show the rank-up screen.
  */
 public boolean rankChanged;
 /**
  * Set when a rank change unlocks a venue; updateHud shows text 247 once and clears it.
  */
 public boolean newEventsOpen;
 /**
  * Set by applyAchievements when an event slot rose; eventMastered marks that it reached 6.
  */
 public boolean eventAdvanced;
 public boolean eventMastered;
 /**
  * Three 2-bit counters for hint display: bits 0-1 hop, 2-3 dance, 4-5 freestyle; each stops at 3.
  */
 public byte bitFlags;
 /**
  * Personal bests and whether each has been set, saved by saveProgress.
  */
 public boolean hasBestHop;
 public boolean hasBestFreestyleCombo;
 public boolean hasBestDanceCombo;
 public boolean hasBestDuelMoves;
 public boolean hasBestShowdownRounds;
 public int bestHopFeet;
 public int bestHopInches;
 public int bestFreestyleCombo;
 public int bestDanceCombo;
 public int bestDuelMoves;
 public int bestShowdownRounds;
 /**
  * Objective bitmasks: contest 18 bits, career 18 bits, respect one bit per car.
  */
 private int contestObjectives;
 private int careerObjectives;
 private int respectObjectives;
 /**
  * Versus hop wins; 5, 10 and 20 wins earn contest bits 3..5.
  */
 private int hopDuelWins;
 /**
  * Cursor in the 13 by 3 objectives grid.
  */
 private int objectiveRow;
 private int objectiveCol;
 /**
  * Final round score after bonus and crowd multiplier.
  */
 private int computedScore;
 /**
  * Set when new objective bits were earned; it triggers saveProgress and a notice.
  */
 private boolean achievementsChanged;
 /**
  * Set when a personal best improved.
  */
 private boolean newRecord;
 /**
  * One flag per objective, unpacked from the three masks when the objectives screen opens.
  */
 public boolean[] objectivesReached;
 /**
  * Font sprite sets shared by every screen through the text drawer.
  */
 public static SpriteFrame[] fontMedium;
 public static SpriteFrame[] fontSmall;
 public static SpriteFrame[] fontLarge;
 public static SpriteFrame[] bigSprites;
 public String messageUpper;
 /**
  * Texts filled by handleAction and others just before a text block is laid out.
  */
 public static String[] menuLabels;
 /**
  * Wrapped text lines and their styles; drawScrollList draws them, with the low two style bits
  * selecting alignment.
  */
 public static String[] messageLines;
 public static byte[] lineStyles;
 /**
  * True while updateScroll eases scrollPos toward scrollTarget; startScroll refuses to start a new
  * scroll meanwhile.
  */
 public static boolean isScrolling;
 /**
  * First line drawn from messageLines.
  */
 public static int firstVisibleLine;
 /**
  * Height of one text line in the current font.
  */
 public static int lineHeight;
 /**
  * Scroll position of the text box and its target and limit, in pixels.
  */
 public static int scrollPos;
 public static int scrollTarget;
 public static int scrollMax;
 /**
  * Total height of the laid-out text; drawScrollList divides by it for the scrollbar thumb.
  */
 public static int textHeight;
 public static int textX;
 public static int textTop;
 public static int textBoxWidth;
 public static int textBoxHeight;
 /**
  * Whether the text box is taller than its window and shows a scrollbar.
  */
 public static boolean textScrolls;
 public static int scrollbarColor;
 /**
  * Signed scroll speed, plus or minus 128, giving half a pixel per millisecond.
  */
 public static int scrollDir;
 public static int scrollThumbSize;
 /**
  * Tells the alert screens whether a title bar was set, so they draw the full backdrop instead of
  * the header.
  */
 public boolean hasTitle;
 /**
  * Tile map size in cells and in pixels (15 pixels per cell).
  */
 private int mapCols;
 private int mapRows;
 private int pixelCols;
 private int pixelRows;
 /**
  * Horizontal scroll of the scene; it decreases each frame and wraps to the far end below 0.
  */
 private int scrollX;
 /**
  * Vertical camera offset, set equal to sceneryY when a level loads.
  */
 private int cameraY;
 /**
  * Count of objects passed to initObjects for the level.
  */
 public int totalEntities;
 public SpriteFrame[] entitySprites;
 /**
  * Type, x and y of entities read from level sections 6..11.
  */
 public byte[] entityKinds;
 public int[] entityX;
 public int[] entityY;
 /**
  * Four ints per entity type: x offset, y offset, width and height used by buildSprites.
  */
 public int[] itemRect;
 public int entityCount;
 /**
  * Counts and positions of the other object groups read from the level sections.
  */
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
 public short[] staticX;
 public short[] staticY;
 public boolean[] staticFlags;
 /**
  * Number of stop positions, index of the targeted stop (-1 none) and the positions, each already
  * shifted by screenWidth.
  */
 public int stopCount;
 public int nextStop;
 public int[] stopPositions;
 /**
  * Scratch rectangles shared by the render and physics code; each caller fills them before use.
  */
 public static int[] rectBuffer = new int[4];
 public static int[] rectBufferB = new int[4];
 /**
  * Tile image for the level map.
  */
 private Image tilesImage;
 /**
  * Level data being read by readBits, the next byte index, the current byte and its unread bit
  * count.
  */
 private byte[] bitstream;
 private int byteIndex;
 private int curByte;
 private int bitsLeft;
 /**
  * eventInfoTexts and eventInfoStyles are parallel with nine entries each; rankUpTexts/rankUpStyles and
  * aboutActions/aboutAttrs pair up the same way.
  */
 public static int[] eventInfoTexts = {0, -1, 0, 0, -1, 0, 0, -1, 0};
 public static byte[] eventInfoStyles = {33, 33, 33, 49, 33, 33, 49, 33, 33};
 public static int[] rankUpTexts = {0, -1, -1};
 public static byte[] rankUpStyles = {33, 37, 37};
 /**
  * recordTexts and recordStyles are parallel, with fifteen entries each in five groups of three.
  */
 public static int[] recordTexts = {
     238, -3, -1, 239, -3, -1, 240, -3, -1, 241, -3, -1, 242, -3, -1
 };
 public static byte[] recordStyles = {
     49, 33, 49, 49, 33, 49, 49, 33, 49, 49, 33, 49, 49, 33, 49
 };
 /**
  * Text ids and styles for the about page; -2 and -1 are special entries for the text drawer.
  */
 public static int[] aboutActions = {-2, -1, 0xab};
 public static byte[] aboutAttrs = {33, 33, 33};
 /**
  * Current screen; update() and render() both switch on it.
  */
 public int screenState;
 /**
  * Set by render when the intro background was drawn; update() in state 3 then drops the splash
  * images and clears it.
  */
 public static boolean imageLoaded = false;
 public Image textImage;
   public int flameX;
   public int rivalFlameX;
    /**
     * Rival jitter offset, eased toward opponentTargetX like carX.
     */
    private int opponentOffsetX;
    public int offsetTarget;
    /**
     * Set just before the midlet is destroyed from the quit confirmation.
     */
    public static boolean shouldExit;
	// car state values kept in slot 0 of a state array
	private static final int STATE_READY			= 6;		// on road
	private static final int STATE_AIR				= 7;		// in air
	/**
	 * Read from the HeightGain property; computeLift subtracts (4 - rank) * heightGain * 4 from
	 * each bounce.
	 */
	public int heightGain;
   public int scrollAccumulator;
   /**
    * Slowdown level 0..3 subtracted from the base scroll speed of 5.
    */
   public int slowdown;
   public int slowdownTime;
   /**
    * Pixels scrolled this frame; moveRivalOffset moves the rival by the same amount.
    */
   public int scrollStep;
	/**
	 * From the ArrowSpeed property; added to the tempo level of dance and freestyle events.
	 */
	public int arrowSpeed;

 public GameScreen(LowriderMIDlet midlet) {
     super(midlet);

     // Width comes from the device, but the height is fixed at 220 below, so every layout assumes
     // 220 rows.
     screenWidth = getWidth();

     try {
         // A failed load only prints the trace and leaves textImage null; the only drawImage of it
         // is inside a try block.
         textImage = Image.createImage("/target.png");
     } catch (Exception e) {
         e.printStackTrace();
     }

     screenHeight = 220;

     // Runs before any language file is read, so languageIndex from the saved settings picks the
     // file in loadNextStep step 2.
     loadSettings();

     this.midlet = midlet;
     random = new Random();
     randomBitCount = 0;
     carLoading = false;

     // getAppProperty returns null for a property that is not set in the descriptor or manifest,
     // which leaves multiLang false.
     multiLangValue = this.midlet.getAppProperty("MultiLang");
     System.out.println("multiLang=" + multiLangValue);
     if (multiLangValue != null) {
         // Only the exact values "ON" and "on" enable multiLang. A missing property or any other
         // spelling leaves it false.
         multiLang = multiLangValue.equals("ON") || multiLangValue.equals("on");
     }

 }

	/**
	 * Discards any bits still unused and starts over with 32 fresh ones.
	 */
	private void refillRandomBits() {
		randomBits = random.nextInt();
		randomBitCount = 32;
	}

	/**
	 * Returns count random bits; count 0 returns 0 and uses none. With 5 bits left and count 6,
	 * the 5 are discarded before refilling, so bits never span two draws.
	 */
	private int takeRandomBits(int count) {
		if (randomBitCount < count) {
			refillRandomBits();
		}
		// The mask keeps the low count bits: count 3 gives mask 7 and a value 0..7.
		int result = randomBits & ((1 << count) - 1);
		// The arithmetic shift may pull in sign bits, but randomBitCount keeps track of how many
		// are genuine, so those are never returned.
		randomBits >>= count;
		randomBitCount -= count;
		return result;
	}

 /**
  * Scores one judged press of rank 0..4: shows the rank text, queues meter levels, adds to
  * pendingScore and moves progress. Example: rank 3 gives 32, nitro raises it to 48, cursorCol 1
  * adds 48 * 6 >> 3 = 36 to pendingScore, and with progress 2000 the crowd gain becomes 48 * 3 >>
  * 2 = 36.
  */
 private void showRankMessage(int rank) {
     beatFlag = true;
     int points = 0;
     // A new queue replaces any levels not yet fed to the history.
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

         // In dance and freestyle the line below the title shows the step count in versus or the
         // chain once it passes 2.
         if (freestyleEvent || danceEvent) {
             StringBuffer sb = new StringBuffer();
             if (versus) {
                 sb.append(stepIndex).append(getString(244));
                 errorText = sb.toString();
             } else if (chain > 2) {
                 sb.append(chain).append(getString(243));
                 errorText = sb.toString();
             }
         }
         // Queues levels rank + 1 down to 1: rank 2 stores 3, 2, 1 in entries 0..2, so the meter
         // column rises by one per beat.
         for (int i = rank; i >= 0; i--) {
             beatBuffer[i] = (byte) (rank - i + 1);
         }
     } else {
         // A miss queues -2 then -1, which drawStatusBar shows as the two rows below the bars.
         showDialog(getString(hopEvent ? 145 : 146));

         // A miss costs 256 progress, half a crowd level, and is not scaled by the rules below.
         points = -256;
         beatBuffer[0] = -2;
         beatBuffer[1] = -1;
         if (freestyleEvent || danceEvent) {
             errorText = null;
         }
     }
     // The rank text stays for 750 ms.
     messageTimer = 750;

     if (points > 0) {
         if (nitroTimer > 0) {
             points = points * 3 >> 1;
         }
     	// The venue column scales the score: 3/8, 6/8 or 9/8 of the points.
     	if (cursorCol == 0) {
         pendingScore = pendingScore + (points * 3 >> 3);
         } else if (cursorCol == 1) {
         pendingScore = pendingScore + (points * 6 >> 3);
         } else {
         pendingScore = pendingScore + (points * 9 >> 3);
         }
         // Crowd gain shrinks near the top: halved above 2688 and cut to three quarters above
         // 1792.
         if (progress > 2688) {
             points >>= 1;
         } else if (progress > 1792) {
             points = points * 3 >> 2;
         }
     }
     progress = progress + points;

     // 3584 is 7 * 512, the top of crowd level 7.
     if (progress > 3584) {
     progress = 3584;
     } else if (progress < 0) {
     progress = 0;
     }

 }

 /**
  * Rebuilds every key flag from the base class's held and pressed sets, then runs cheat code
  * entry; update() calls it once per frame after updateInput.
  */
 private void updateKeyState() {
         int held = keysHeld;
         int pressed = keysPressed;

         // Each mask covers two key bits. upHeld uses the same mask as upPressed, and
         // downHeld the same as downPressed, but reads the held set instead of the pressed set.
         upHeld = (held & 0x40002) != 0;
         downHeld = (held & 0x1000040) != 0;

         leftPressed = (pressed & 0x100004) != 0;
         rightPressed = (pressed & 0x400020) != 0;
         upPressed = (pressed & 0x40002) != 0;
         downPressed = (pressed & 0x1000040) != 0;
         firePressed = (pressed & 0x200100) != 0;
         confirmPressed = (pressed & 0x20000000) != 0;
         backPressed = (pressed & 0x8000000) != 0;
         // Despite its name this is another key that the handlers treat as back.
         isMenuOpen = (pressed & 0x8000) != 0;
         clearPressed = (pressed & 0x10) != 0;

         // True for any pressed key, including the digit keys tested below.
         anyKeyPressed = pressed != 0;

         // Cheat code entry: a start key followed by three digit keys
         if (cheatEnabled) {
 // The start key always restarts entry at slot 1, even in the middle of a code. cheatKeys needs at
 // least four bytes.
 if ((pressed & 0x20000) != 0) {
 // Slot 0 records the start key, so slots 1..3 hold the three digits.
 cheatKeys[0] = 1;
 cheatKeyCount = 1;
 } else if (cheatKeyCount > 0) {
 // Each digit key stores its code in the next slot; any other key press abandons the entry.
 if ((pressed & 0x80000) != 0) {
 cheatKeys[cheatKeyCount] = 3;
 cheatKeyCount++;
 } else if ((pressed & 0x800000) != 0) {
 cheatKeys[cheatKeyCount] = 7;
 cheatKeyCount++;
 } else if ((pressed & 0x2000000) != 0) {
 cheatKeys[cheatKeyCount] = 9;
 cheatKeyCount++;
 } else if (anyKeyPressed) {
 cheatKeyCount = 0;
 }
 // After four keys the code is checked; needsRedraw stays set only for a recognised code.
 if (cheatKeyCount == 4) {
 needsRedraw = true;
 if (cheatKeys[1] == 3 && cheatKeys[2] == 3 && cheatKeys[3] == 7) {
 // Example: rankPoints 100 is level 3, so it becomes 4 << 5 = 128.
 int nextRank = rankOf(rankPoints) + 1;
 // rankPoints is replaced, not added to: the next level index is shifted left by five, so each step
 // is worth 32.
 rankPoints =(nextRank << 5) ;
 saveState();
 // The message names the new rank with text 66 plus the level.
 cheatText = new StringBuffer().append("Rank Up: ").append(getString(66+rankOf(rankPoints))).toString();
 cheatMessageTime = 1500;
 } else if (cheatKeys[1] == 7 && cheatKeys[2] == 9 && cheatKeys[3] == 9) {
 money += 25000;
 saveState();
 cheatText = "$25000 added to total";
 cheatMessageTime = 1500;
 } else if (cheatKeys[1] == 9 && cheatKeys[2] == 9 && cheatKeys[3] == 7) {
 // Toggled, not saved: it is lost when the canvas is created again.
 greatPresses = !greatPresses;
 cheatText = new StringBuffer().append("Great presses toggle: ").append(greatPresses ? "ON" : "OFF").toString();
 cheatMessageTime = 1500;
 } else if (cheatKeys[1] == 3 && cheatKeys[2] == 7 && cheatKeys[3] == 9) {
 // Sets every progress byte to 6, the mastered value, and saves at once.
 for (int i = 0; i < eventProgress.length; i++) {
 eventProgress[i] = 6;
 }
 saveState();
 cheatText = "All Objectives Complete";
 cheatMessageTime = 1500;
 } else {
 needsRedraw = false;
 }
 // Entry restarts after every four-key attempt, matched or not.
 cheatKeyCount = 0;
 }
 }
}
 }

 /**
  * Returns 0 up, 1 down, 2 left, 3 right or -1 for no arrow press, checked in that order, so up
  * wins when two arrive on one frame.
  */
 private static byte getDirection() {
     byte dir = -1;
     if (upPressed) {
         dir = 0;
     } else if (downPressed) {
         dir = 1;
     } else if (leftPressed) {
         dir = 2;
     } else if (rightPressed) {
         dir = 3;
     }
     return dir;
 }

 /**
  * Mode 0 asks for a music track; only that mode with soundMode 2 reaches the controller in the
  * branches shown. Negative values and state 15 do nothing beyond recording the value.
  */
 private void requestSound(int mode, int value) {
     // The command is recorded before any early return, so ignored input still leaves
     // requestedSound set.
     requestedSound = value;
     if (screenState == 15) {
         return;
     }
     if (soundMode != 0) {
         if (value < 0) {
             return;
         }
         if (soundMode == 1 && mode == 1) {
             return;
         }
         if (soundMode == 2 && mode == 0) {
             // The current sound is stopped before the new track starts.
             soundController.stopSound();
             soundController.playTrack(value);
         }
     }
 }

 /**
  * Picks the track for screenState: menu and info states share track 10, play states use
  * eventTrack, and any other state stops sound.
  */
 private void playStateMusic() {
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
             value = 10;
             break;
         case 17:
             value = eventTrack;
             break;
         case 15:
             value = eventTrack;
             break;
         case 8:
             value = eventTrack;
             break;
         case 12:
         case 13:
             value = eventTrack;
             break;
     }
     // A state not listed, or a eventTrack of -1, counts as no track and stops the sound instead.
     if (value != -1) {
         requestSound(0, value);
     } else {
         soundController.stopSound();
     }
 }

 // Reads big-endian 16-bit values from the byte data
 private static void readShorts(byte[] data, int p, short[] dst, int dstPos, int count) {
     for (int i = 0; i < count; i++) {
         // Each value takes two bytes, so value i starts at p + 2i.
         int offset = i << 1;
         // High byte first: bytes 0x01 0x02 give 258; values above 32767 wrap negative when
         // narrowed to short.
         dst[dstPos + i] = (short) (((data[p + offset] & 255) << 8) + (data[p + offset + 1] & 255));
     }
 }

     /**
      * Runs one loading step per call and advances loadStep after it. Returns true when
      * loading is finished (step 18) or paused (step 8). Unlisted step numbers do nothing but
      * advance.
      */
     private boolean loadNextStep() {
         switch (loadStep) {
             case 0:
                 // The car count is fixed at 3 here, independent of the table sizes read below.
                 carCount = 3;
                 carAnimLoaded = new boolean[carCount];
                 rimsAnimLoaded = new boolean[8];
                 int pos = 0;
                 // The block holds nine sections, each a count byte followed by that many shorts
                 // (the first seven) or bytes (the last two).
                 byte[] data = readBytes(1026);
                 int n = data[pos++] & 255;
                 carTable = new short[n];
                 readShorts(data, pos, carTable, 0, n);
                 // Advances past the shorts just read: count n takes 2n bytes.
                 pos += n << 1;
                 n = data[pos++] & 255;
                 paintTable = new short[n];
                 readShorts(data, pos, paintTable, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 rimsTable = new short[n];
                 readShorts(data, pos, rimsTable, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 trimTable = new short[n];
                 readShorts(data, pos, trimTable, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 hydraulicsTable = new short[n];
                 readShorts(data, pos, hydraulicsTable, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 lightsTable = new short[n];
                 readShorts(data, pos, lightsTable, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 stageParams = new short[n];
                 readShorts(data, pos, stageParams, 0, n);
                 pos += n << 1;
                 n = data[pos++] & 255;
                 cueFlags = new byte[n];
                 System.arraycopy(data, pos, cueFlags, 0, n);
                 pos += n;
                 n = data[pos++] & 255;
                 objectiveIcons = new byte[n];
                 System.arraycopy(data, pos, objectiveIcons, 0, n);
                 // objectiveIcons is the last section, so pos is not advanced after it.
                 break;
             case 1:
                 // loadState runs before loadProgress; both read blocks through the shared buffer.
                 loadState();
                 loadProgress();
                 break;
             case 2:
                 loadLanguageFile(languageLabels[languageIndex]);
                 // Menu words load after the language file.
                 loadWords(1027);
                 break;
             case 3:
                 // The two smaller font sets share sprite id 1031 with different colour bytes.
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
 		 		// Returns without advancing, so later calls stay on this step until loadStep
 		 		// is changed elsewhere.
 		 		return true;
			case 9:
				// Step 9 is where an event load starts (handleAction sets loadStep to 9), and the
				// menu graphics are dropped first.
				titleImage = null;
				arrowParts = null;
				iconSprites2 = null;
				// The event uses the current car with its installed options.
				requestCarLoad(currentCar, getInstalledPart(currentCar, 1), getInstalledPart(currentCar, 2), getInstalledPart(currentCar, 3));
				break;
             case 10:
                 if (carLoading) {
                     // Returns without advancing, so this step repeats until carLoading is cleared.
                     return false;
                 }

                 // Read only after the car load finished, so the installed lights option belongs
                 // to the loaded car.
                 lightsIndex = getInstalledPart(currentCar, 5);
                 break;
             case 11:
                 if (versus || showdownEvent) {
                     setupRivalCar();
                     if (!canSkip) {
                         return false;
                     }
                 }
                 break;
             case 13:
                 // Level data is chosen by venue column.
                 data = readBytes(4109 + cursorCol);
                 loadLevel(data);
                 break;
             case 14:
                 // Only the data each mode draws is loaded: digits except in hop, marks for dance
                 // and freestyle, flame bodies for hop and showdown.
                 if (!hopEvent) {
                     digitSprites = readSpriteSet(5146);
                     loadOffsets(5128);
                 }
                 if (danceEvent || freestyleEvent) {
                     markSprites = readSpriteSet(5132);
                     loadOffsets(5121);
                 }
                 if (hopEvent || showdownEvent) {
                     bodySprites = readSpriteSet(5131);
                     loadOffsets(5120);
                 }
                 break;
             case 15:
                 // Car frame rectangles are only measured for hop and showdown events.
                 if (!hopEvent && !showdownEvent) {
                     break;
                 }
                 carBaseX = 40;
                 if (hopEvent && !versus && !showdownEvent) {
                     // The solo hop car moves right by an eighth of the width: 176 pixels gives 40
                     // + 22 = 62.
                     carBaseX += screenWidth >> 3;
                 }
                 // sceneryY comes from loadLevel in step 13, so with 11 the car base is at 119.
                 carBaseY = 130 - sceneryY;
                 carFrameRects = new int[36];
                 if (versus || showdownEvent) {
                     rivalFrameRects = new int[36];
                 }
                 // Frames 0..6 are measured with poses 19..25, frame 7 with pose 5 and frame 8
                 // with pose 26, the same mapping updateCarPhysics uses to read these rectangles.
                 for (int i = 8; i >= 0; i--) {
                     int scenery;
                     if (i == 8) {
                         scenery = 26;
                     } else if (i == 7) {
                         scenery = 5;
                     } else {
                         scenery = 19 + i;
                     }
                     loadSlot(0, carAnimTable, scenery);
                     renderSpriteRect(carSprites, 0, carBaseX, carBaseY, 0, rectBuffer);
                     System.arraycopy(rectBuffer, 0, carFrameRects, i << 2, 4);
                     if (versus || showdownEvent) {
                         System.arraycopy(rectBuffer, 0, rivalFrameRects, i << 2, 4);
                         // The rival copy is shifted to the rival's anchor: 71 across and 25 down,
                         // matching opponentBaseX 71 and opponentBaseY 155 - sceneryY.
                         rivalFrameRects[i << 2] += 71 - carBaseX;
                         rivalFrameRects[(i << 2) + 1] += 25;
                     }
                 }
                 // Returns slot 0 to pose 0 after the measurements.
                 loadSlot(0, carAnimTable, 0);
                 break;
             case 16:
                 // cueFlags holds 12 entries per currentCar, so paintIndex must be 0..11. Stored
                 // values are one-based, and index is that value minus one.
                 int index = cueFlags[currentCar * 12 + paintIndex];
                 index--;
                 data = null;
                 if (hopEvent || showdownEvent) {
                     // index selects one of the colour resources from 5168.
                     data = readBytes(5168 + index);
                     bonusSprites = readSpriteSet(5134);
                     boxSprites = loadSpriteSet(5135, data);
                     loadOffsets(5123);
                     loadSlot(10, 5123, 0);
                     playerMarker = loadSpriteSet(5136, data)[0];
                     if (showdownEvent || versus) {
                         // The rival marker uses one of two fixed colour resources, chosen by
                         // whether the car's entry equals 3.
                         rivalMarker = loadSpriteSet(5136, cueFlags[currentCar * 12 + paintIndex] != 3 ? readBytes(5170) : readBytes(5173))[0];
                     }
                 }
                 if (danceEvent || freestyleEvent || showdownEvent) {
					iconSprites = readSpriteSet(5137);
					byte[] mapData = readBytes(5165);
					doorSprites = loadSpriteSet(5129, mapData);
					// Solo dance and freestyle load their lane icons: box and door sprites in
					// both, brake and effect sprites for freestyle, goal sprites for dance.
					if (!versus && (danceEvent || freestyleEvent)) {
						boxSprites = loadSpriteSet(5129, readBytes(5167));
						if (freestyleEvent) {
							brakeSprites = loadSpriteSet(5130, mapData);
							effectSprites = loadSpriteSet(5130, readBytes(5166));
						} else {
							goalSprites = loadSpriteSet(5129, readBytes(5166));
						}
						timingLevel = 0;
						roadSprites = readSpriteSet(5133);
						loadOffsets(5122);
						// Slot 9 starts on timing frame 0.
						loadSlot(9, 5122, timingLevel);
					}
                 }
                 // Hint sprites are needed only when showHint is set or for a solo, non-record
                 // hop.
                 if (!showHint && (!hopEvent || versus || hopRecordRun)) {
                     break;
                 }
                 // Reuses the bytes already read in the hopEvent/showdownEvent branch, and reads them
                 // only if that branch did not run.
                 if (data == null) {
                     data = readBytes(5168 + index);
                 }
                 menuSprites = loadSpriteSet(5138, data);
                 loadOffsets(5124);
                 if (showHint) {
                     loadSlot(8, 5124, hopEvent ? 0 : 1);
                 }
                 if (hopEvent && !versus && !hopRecordRun) {
                     // Solo hops also show the target marker from the same set.
                     loadSlot(9, 5124, 2);
                 }
                 break;
             case 17:
                 // Palette selected by the installed lights option.
                 carPalette = readBytes(5177 + lightsIndex);
                 floorSprites = readSpriteSet(5139);
                 if (hopEvent || showdownEvent) {
                     backgroundSprites = readSpriteSet(5140);
                     loadOffsets(5125);
                 } else {
                     // Entry 0 is replaced by the first sprite of set 5143; the other entries keep
                     // the recoloured set.
                     backgroundSprites = loadSpriteSet(5142, readBytes(5183 + lightsIndex));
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

         // Every step except 8, 18 and the waiting returns moves on by one.
         ++loadStep;
     return false;
 }

   /**
    * Starts a two-step car load for car x with pages y, type and w. It does nothing only when no
    * load is pending and the loaded sprites, type and pages already match. A negative x makes
    * advanceCarLoad pick a random car.
    */
   private void requestCarLoad(int x, int y, int type, int w) {
      // Any mismatch with what is loaded, or a load already running, restarts the load from step 0
      // with the new parameters.
      if (this.carLoading || this.carLoadStep != 0 || this.carSprites == null || rimsIndex != type || this.carFrames == null || this.loadedCar != x || paintIndex != y || trimIndex != w) {
         this.carLoading = true;
         this.carLoadStep = 0;
         // Text 153 is shown with messageTimer 0, so updateMessage never times it out;
         // advanceCarLoad hides it at the end.
         this.showDialog(this.getString(153));
         this.messageTimer = 0;
         this.loadCar = x;
         this.loadPaint = y;
         this.loadRims = type;
         this.loadTrim = w;
         // menuVisible marks that a part was reloaded and the car frame must be refreshed.
         this.menuVisible = false;
         this.backgroundDirty = true;
      }
   }

   // Loads the pending car in two steps: frames first, then sprites.
   private void advanceCarLoad() {
      // Runs one half of the pending load per call; update() calls it each frame while carLoading
      // is set.
      boolean randomCar = false;
      if (this.loadCar < 0) {
         randomCar = true;
         // Each roll is folded below its bound by one subtraction: loadCar below 3, loadRims below 8,
         // loadTrim below 5. This stays in range only while the roll is under twice the bound. The
         // bounds 12, 8 and 5 match the entry counts of menu categories 1, 2 and 3.
         this.loadCar = this.takeRandomBits(2);
         if (this.loadCar >= 3) {
            this.loadCar -= 3;
         }

         // Subtracts 12 until the value is below 12, so loadPaint ends in 0..11 for any roll.
         this.loadPaint = this.takeRandomBits(4);
         while (this.loadPaint >= 12) {
            this.loadPaint -= 12;
         }

         this.loadRims = this.takeRandomBits(3);
         if (this.loadRims >= 8) {
            this.loadRims -= 8;
         }

         this.loadTrim = this.takeRandomBits(3);
         if (this.loadTrim >= 5) {
            this.loadTrim -= 5;
         }
      }

      // Taken before step 1 can replace carSprites, so step 1 knows whether this is the first
      // load.
      boolean noCarSprites = this.carSprites == null;
      if (this.carLoadStep == 0) {
         // Step 0 reloads the rims frames only when the rims changed or none are loaded.
         if (rimsIndex != this.loadRims || this.carFrames == null) {
            rimsIndex = this.loadRims;
            if (rimsIndex < 0) {
               // A negative rims request means the installed option of the car.
               rimsIndex = this.getInstalledPart(this.loadCar, 2);
            }

            // The old set is released before the new one is read, so both are not held at once.
            this.carFrames = null;
            this.carFrames = this.readSpriteSet(this.lookupStat(this.loadCar, 2, rimsIndex, 3));
            this.backgroundDirty = true;
            int rimsAnimId = this.lookupStat(this.loadCar, 2, rimsIndex, 5);
            // rimsAnimLoaded records which type's data is already loaded, so each type's data is
            // read at most once until resetLevel reallocates the flags.
            if (!this.rimsAnimLoaded[rimsIndex]) {
               this.loadOffsets(rimsAnimId);
               this.rimsAnimLoaded[rimsIndex] = true;
            }

            // Slot 1 is the rims animation that updateCarFrame reads to pick frames.
            this.loadSlot(1, rimsAnimId, 0);
            this.menuVisible = true;
         }
      } else if (this.carLoadStep == 1) {
         // Same car, paint and trim already loaded: only the pose is reset.
         if (this.loadedCar == this.loadCar && paintIndex == this.loadPaint && trimIndex == this.loadTrim && !noCarSprites) {
            if (currentMove != 0) {
               currentMove = 0;
               this.playMoveAnimation(true, currentMove);
            }
         } else {
            paintIndex = this.loadPaint;
            if (paintIndex < 0) {
               paintIndex = this.getInstalledPart(this.loadCar, 1);
            }

            trimIndex = this.loadTrim;
            if (trimIndex < 0) {
               trimIndex = this.getInstalledPart(this.loadCar, 3);
            }

            // Body sprites come from the car's stat 3, recoloured with palette bytes.
            int spriteId = this.lookupStat(this.loadCar, 0, 0, 3);
            // Both colour blocks come from stat 4 of their category: the trim option's block and
            // the paint option's block.
            byte[] trimColours = this.readBytes(this.lookupStat(this.loadCar, 3, trimIndex, 4));
            byte[] paintColours = this.readBytes(this.lookupStat(this.loadCar, 1, paintIndex, 4));
            // The first 48 bytes of the category 3 data replace the start of the category 1 data
            // before the sprite set is recoloured. Both arrays must hold at least 48 bytes or arraycopy throws.
            System.arraycopy(trimColours, 0, paintColours, 0, 48);
            this.carSprites = null;
            this.carSprites = this.loadSpriteSet(spriteId, paintColours);
            // paintIndex is already updated here, so playMoveAnimation picks the offset for the new page.
            currentMove = 0;
            // loadedCar is set only after a car change, which makes it the index of the car whose
            // data is loaded.
            if (!noCarSprites && this.loadedCar == this.loadCar) {
               this.playMoveAnimation(true, currentMove);
            } else {
               // A different car needs its own animation table, loaded the first time that car is
               // shown.
               carAnimTable = this.lookupStat(this.loadCar, 0, 0, 5);
               if (!this.carAnimLoaded[this.loadCar]) {
                  this.loadOffsets(carAnimTable);
                  this.carAnimLoaded[this.loadCar] = true;
               }

               this.playMoveAnimation(true, currentMove);
               // loadedCar is updated after the pose is set, so later calls see the new car.
               this.loadedCar = this.loadCar;
            }

            this.backgroundDirty = true;
            this.menuVisible = true;
         }

         // Refreshes the car frame when either half reloaded something.
         if (this.menuVisible) {
            this.updateCarFrame(true, false);
         }
      }

      // A random car is not one the player chose, so no car counts as current afterwards.
      if (randomCar) {
         this.currentCar = -1;
      }

      ++this.carLoadStep;
      // After step 1 the load ends: the flag clears and the dialog shown by requestCarLoad is hidden.
      if (this.carLoadStep >= 2) {
         this.carLoadStep = 0;
         this.carLoading = false;
         this.showDialog(null);
         this.backgroundDirty = true;
      }

   }

   /**
    * Returns true only when it started a load. When the car shown is previewCar, it resets to
    * default pages only under action 57 for a car without its level flag. Otherwise an owned or
    * current selection loads its stored pages, and anything else loads pages 0.
    */
   private boolean loadPreviewCar() {
      if (this.carSprites != null && this.loadedCar == previewCar) {
         // Under action 57 an unowned car that shows non-default options is reset to options 0.
         if (this.action == 57 && !this.ownsPart(previewCar, 0, 0) && (paintIndex > 0 || rimsIndex > 0 || trimIndex > 0)) {
            this.requestCarLoad(previewCar, 0, 0, 0);
            return true;
         }
      } else {
         if (this.currentCar >= 0) {
            // Owned cars and the current car are shown with their installed options; others with
            // defaults.
            if (previewCar >= 0 && (this.ownsPart(previewCar, 0, 0) || previewCar == this.currentCar)) {
               this.requestCarLoad(previewCar, this.getInstalledPart(previewCar, 1), this.getInstalledPart(previewCar, 2), this.getInstalledPart(previewCar, 3));
               return true;
            }

            this.requestCarLoad(previewCar, 0, 0, 0);
            return true;
         }

         // With no sprites and a negative previewCar, requestCarLoad receives a negative car and a
         // random one is chosen.
         if (this.carSprites == null || previewCar >= 0) {
            this.requestCarLoad(previewCar, 0, 0, 0);
            return true;
         }
      }

      return false;
   }

   private void setupRivalCar() {
      previewCar = this.currentCar;
      rivalAnimTable = carAnimTable;
      // The saved page is shifted by 6 and wrapped into 0..11: paintIndex 8 gives 14 then 2, paintIndex 6
      // gives 0.
      rivalPaint = paintIndex;
      rivalPaint += 6;
      if (rivalPaint >= 12) {
         rivalPaint -= 12;
      }

      rivalRims = rimsIndex;
      // The rival shares the player's sprite arrays, so it looks like the player's car.
      this.opponentSprites = this.carSprites;
      this.opponentFrames = this.carFrames;
      // Slot 3 drives the rival's frame choice in updateCarFrame.
      this.loadSlot(3, this.lookupStat(previewCar, 2, rivalRims, 5), 0);
      this.canSkip = true;
   }

   /**
    * Drops every level resource, then reloads the shared ones and the current car's data.
    * currentCar must be a valid car index and rimsIndex must be 0..7, because both index
    * the flag arrays allocated here.
    */
   private void resetLevel() {
      // The dirty-rectangle arrays exist only while animating or after buildSprites.
      if (this.animating || this.dirtyFlags != null) {
         this.animating = false;
         this.itemRects = null;
         this.indexes = null;
         this.cellTypes = null;
         this.dirtyFlags = null;
         this.hintRect = null;
         this.carFrameRects = null;
         this.rivalFrameRects = null;
      }

      this.entityKinds = null;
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
      this.staticX = null;
      this.staticY = null;
      this.staticFlags = null;
      this.stopPositions = null;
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
      this.tilesImage = null;
      this.entitySprites = null;
      this.digitSprites = null;
      this.wheelAnimating = null;
      this.markSprites = null;
      this.bodySprites = null;
      this.roadSprites = null;
      this.menuSprites = null;
      this.playerMarker = null;
      this.rivalMarker = null;
      // Menu graphics dropped in step 9 of loadNextStep are read again here.
      this.titleImage = this.loadImageResource(1034);
      this.arrowParts = this.readSpriteSet(1030);
      this.iconSprites2 = this.readSpriteSet(1029);
      this.loadOffsets(1025);
      this.loadOffsets(1024);
      this.loadSlot(4, 1025, 0);
      this.loadSlot(5, 1024, 0);
      // Fresh flag arrays mean every car and type's data will be loaded again on first use. The
      // two loads below are marked at once so advanceCarLoad won't repeat them.
      this.carAnimLoaded = new boolean[this.carCount];
      this.rimsAnimLoaded = new boolean[8];
      // The rims animation of the current car is loaded and marked straight away.
      int rimsAnimId = this.lookupStat(this.currentCar, 2, rimsIndex, 5);
      this.loadOffsets(rimsAnimId);
      this.rimsAnimLoaded[rimsIndex] = true;
      this.loadOffsets(carAnimTable);
      this.carAnimLoaded[this.currentCar] = true;
      currentMove = 0;
      this.playMoveAnimation(true, currentMove);
      this.loadSlot(1, rimsAnimId, 0);
      this.updateCarFrame(true, false);
   }

   // 48 units per cell, 12 cells per row.
   private void splitFeetInches(int offset) {
      // Example: 1440 units is 30 cells, which gives 2 feet 6 inches; 480 gives 0 feet 10 inches.
      offset /= 48;
      this.heightFeet = offset / 12;
      this.heightInches = offset - this.heightFeet * 12;
   }

   /**
    * forPlayer selects slot 0 with carAnimTable and paintIndex; otherwise slot 2 with the rival's values.
    * Paints 6 and above add 29 to the move, so paint 7 with move 0 plays from 29.
    */
   private void playMoveAnimation(boolean forPlayer, int move) {
      int slot = 0;
      int animTable = carAnimTable;
      if (!forPlayer) {
         slot = 2;
         animTable = rivalAnimTable;
         if (rivalPaint >= 6) {
            move += 29;
         }
      } else if (paintIndex >= 6) {
         move += 29;
      }

      // forPlayer true always uses slot 0; otherwise slot 2.
      this.loadSlot(slot, animTable, move);
   }

   /**
    * carSlideTimer counts down at twice the frame time, so 1024 reaches 512 after 256 ms. At or below
    * 512 it tries loadPreviewCar; if a load started, the timer is pinned at 512 and the countdown
    * pauses while carLoading is set.
    */
   private void updateCarSlide() {
      if (this.carSlideTimer > 0 && !this.carLoading) {
         this.needsRedraw = true;
         // frameTicks 50 takes 100 per frame, so a full slide from 1024 lasts about 512 ms.
         this.carSlideTimer -= frameTicks << 1;
         if (this.carSlideTimer <= 512 && this.loadPreviewCar()) {
            this.carSlideTimer = 512;
         } else {
            if (this.carSlideTimer < 0) {
               this.carSlideTimer = 0;
            }

            this.backgroundDirty = true;
         }
      }

   }

   public final void update() {
      // Every timer below uses frameTicks, so this copy must come first.
      frameTicks = super.frameTime;
      if (this.screenState == 8 && frameTicks > 120) {
         frameTicks = 120;
      }

      // The cheat message counts down in every state and asks for one redraw when it ends.
      if (this.cheatEnabled && this.cheatMessageTime > 0) {
         this.cheatMessageTime -= frameTicks;
         if (this.cheatMessageTime < 0) {
            this.cheatMessageTime = 0;
            this.needsRedraw = true;
         }
      }

      // updateInput refreshes the base class key sets before updateKeyState reads them.
      this.updateInput();
      this.updateKeyState();
      // The header car animates only on frames after drawHeader drew it.
      if (this.itemsDrawn) {
         this.updateCarFrame(true, true);
         this.advanceTimer(0, frameTicks);
         this.itemsDrawn = false;
      }

      // One car load step per frame, before the state handler, so handlers see the newest sprites.
      if (this.carLoading) {
         this.advanceCarLoad();
      }

      // States 8 and 17 break rather than return, but nothing follows the switch, so the effect is
      // the same; unlisted states do nothing.
      switch (this.screenState) {
         case 0:
            this.updateSplash();
            return;
         case 1:
         case 2:
            this.updateIntro();
            return;
         case 3:
            // The intro images are released on the first menu frame after render has drawn them.
            if (imageLoaded) {
               this.splashImage = null;
               this.backgroundImage = null;
               System.gc();
               imageLoaded = false;
            }

            // Menu frame: updateHud rebuilds the list if needed, handleAction handles keys, and
            // slots 4 and 5 animate the menu arrows.
            this.updateHud();
            this.handleAction();
            this.advanceTimer(4, frameTicks);
            this.advanceTimer(5, frameTicks);
            return;
         case 7:
            this.updateEventPage();
            return;
         case 8:
         case 17:
            // In state 17 fire saves the new record or achievements and moves on.
            if (this.screenState == 17 && firePressed) {
               if (this.newRecord || this.achievementsChanged) {
                  this.newRecord = false;
                  this.achievementsChanged = false;
                  this.saveProgress();
               }

               if (!this.newRecord && !this.achievementsChanged) {
                  if (this.rankChanged) {
                     this.showRankUp();
                  } else {
                     this.screenState = 9;
                     this.setTitle(this.getString(217));
                  }

                  this.soundController.stopSound();
                  this.boostTimer = 0;
                  return;
               }

               this.boostTimer = 6000;
            }

            // Back keys during play open the in-event menu (state 15) built from menu words at 37.
            if (this.screenState == 8 && (backPressed || isMenuOpen || clearPressed)) {
               this.buildTokens(37);
               this.compactTokens();
               this.screenState = 15;
               this.needsRedraw = true;
            } else {
               this.updateEffects();
               if (this.screenState == 17) {
                  // While the car is not stopped its animation restarts the current move whenever
                  // a pass ends.
                  if (!this.crashed) {
                     this.updateCarFrame(true, true);
                     if (!this.advanceTimer(0, frameTicks) && playerMoveEnabled) {
                        this.setMove(true, false, currentMove);
                     }

                     if (this.versus) {
                        this.updateCarFrame(false, true);
                        if (!this.advanceTimer(2, frameTicks) && opponentMoveEnabled) {
                           this.setMove(false, false, opponentMove);
                        }
                     }
                  } else {
                     int rimsSpriteSet = this.lookupStat(this.currentCar, 2, rimsIndex, 3);
                     // After a crash, these two rims sprite sets still get car sprite updates.
                     // Other rims only advance timers.
                     if (this.showdownEvent && (rimsSpriteSet == 3092 || rimsSpriteSet == 3093)) {
                        this.updateCarFrame(true, true);
                     }

                     this.advanceTimer(0, frameTicks);
                     if (this.versus) {
                        this.advanceTimer(2, frameTicks);
                     }
                  }
               } else {
                  // Play continues in the mode's updater until the round ends; showdowns keep
                  // their own updater even after a round.
                  if (!this.showdownOver && (this.showdownEvent || !this.roundOver)) {
                     this.updateMessage();
                     if (this.showdownEvent) {
                        this.updateShowdown(this.roundGoal);
                     } else if (this.hopEvent) {
                        this.updateHop(this.goalInches);
                     } else if (this.danceEvent) {
                        this.updateDance(this.eventGoal, this.missLimit, this.beatLevel);
                     } else if (this.freestyleEvent) {
                        this.updateFreestyle(this.eventGoal, this.missLimit, this.beatLevel);
                     } else {
                        this.updatePractice();
                     }

                     this.updateSpeed();
                  } else {
                     this.updateRoundEnd();
                  }
               }

               // The beat meter advances in every play frame, during and after the round.
               this.updateBeat();
            }
            break;
         case 9:
            this.updateTally();
            return;
         case 10:
            this.updateResetConfirm();
            return;
         case 11:
         case 19:
            this.updateQuitConfirm();
            return;
         case 12:
         case 13:
         case 22:
            this.updateLeaveEventConfirm();
            return;
         case 14:
            this.updateCarSlide();
            this.updateBuyConfirm();
            return;
         case 15:
            this.soundController.stopSound();
            this.handleNavigation();
            return;
         default:
            break;
         case 18:
            this.updateTextPage();
            return;
         case 20:
         case 23:
            this.updateScrollScreen();
            return;
         case 21:
            this.updateObjectives();
            return;
         case 24:
            this.updateCarSlide();
            this.updateWelcome();
            return;
         case 32:
            this.handleFire();
            return;
         case 33:
            this.updateCannotAfford();
            return;
         case 34:
            this.updateLockedNotice();
            return;
         case 99:
            this.handleKeys();
            this.advanceTimer(4, frameTicks);
            this.advanceTimer(5, frameTicks);
      }

   }

   private void updateSplash() {
      // The first call loads the splash images and starts a 2000 ms minimum; later calls run one
      // loading step each.
      if (!this.stateStarted) {
         this.nextScreenState = 1;
         this.loadStep = 0;
         this.needsRedraw = true;
         this.timer = 2000;
         this.stateStarted = true;
         this.splashImage = this.loadImageResource(1037);
         this.backgroundImage = this.loadImageResource(2051);
      } else {
         this.timer -= frameTicks;
         // loadNextStep returns true when it pauses at step 8, so the splash lasts until the first
         // eight steps and the 2000 ms are both done.
         if (this.loadNextStep() && this.timer <= 0) {
            this.timer = 0;
            this.stateStarted = false;
            this.screenState = this.nextScreenState;
            this.splashImage = null;
         }
      }

   }

   private void updateIntro() {
      if (!this.stateStarted) {
         // State 1 decides the next screen: the language menu when no settings block exists and
         // multiLang is on, otherwise the first menu with the current car loading.
         if (this.screenState == 1) {
            if (!this.checkBlock(5, 6) && this.multiLang) {
               this.nextScreenState = 99;
               System.out.println("dnext is lang");
               this.soundMode = 0;
            } else {
               this.nextScreenState = 3;
               this.soundMode = 0;
               this.openMenu(44);
               this.requestCarLoad(this.currentCar, this.getInstalledPart(this.currentCar, 1), this.getInstalledPart(this.currentCar, 2), this.getInstalledPart(this.currentCar, 3));
               previewCar = this.currentCar;
            }

            // Overlay animation shown during the intro.
            this.overlayItems = this.readSpriteSet(2049);
            this.loadOffsets(2048);
            this.loadSlot(24, 2048, 0);
         } else if (this.screenState == 2) {
            this.nextScreenState = 3;
            this.splashImage = null;
            this.splashImage = this.loadImageResource(2051);
         }

         this.needsRedraw = true;
         // Both intro states last 2000 ms unless a key ends state 2 early.
         this.timer = 2000;
         this.stateStarted = true;
      } else {
         this.timer -= frameTicks;
         if (this.screenState == 1) {
            // Redraws only when the overlay animation changed.
            this.needsRedraw = this.advanceTimer(24, frameTicks);
         }

         // Grouping is (state 2 and a key) or the timer ran out, so state 1 ignores keys.
         if (this.screenState == 2 && anyKeyPressed || this.timer <= 0) {
            this.timer = 0;
            this.stateStarted = false;
            this.splashImage = null;
            this.overlayItems = null;
            this.screenState = this.nextScreenState;
            // Entering state 2 starts menu music and the car load.
            if (this.screenState == 2) {
               this.playStateMusic();
               this.requestCarLoad(this.currentCar, this.getInstalledPart(this.currentCar, 1), this.getInstalledPart(this.currentCar, 2), this.getInstalledPart(this.currentCar, 3));
               previewCar = this.currentCar;
            }
         }
      }

   }

   private void updateWelcome() {
      if (textScrolls) {
         if (downHeld) {
            this.startScroll(false, 10);
            this.updateScroll();
            this.needsRedraw = true;
         } else if (upHeld) {
            this.startScroll(true, 10);
            this.updateScroll();
            this.needsRedraw = true;
         }
      }

      // Fire opens action 57 and marks data as loaded; back keys return to menu 0.
      if (!confirmPressed && !firePressed) {
         if (backPressed || isMenuOpen || clearPressed) {
            this.openMenu(0);
            this.screenState = 3;
         }
      } else {
         this.openMenu(57);
         this.screenState = 3;
         this.dataLoaded = true;
      }

   }

   private void updateHud() {
      // Under action 44 no preview car is prepared and no pending notice is shown.
      if (this.action != 44) {
         if (this.carSprites == null) {
            // 512 puts the countdown at its threshold, so the first decrement runs loadPreviewCar and
            // loads a car.
            this.carSlideTimer = 512;
            previewCar = this.currentCar;
         }

         // Title timeouts are handled here for the menu screen.
         this.updateMessage();
         if (!this.carLoading) {
            StringBuffer buffer;
            // Notices are shown one per frame in priority order, and only while no car load is
            // running because the load uses the same dialog.
            if (this.achievementsChanged) {
               (buffer = new StringBuffer())
                  .append(this.getString(227))
                  .append(" ")
                  .append(this.getString(228));
               this.showDialog(buffer.toString());
               this.achievementsChanged = false;
               this.needsRedraw = true;
               this.saveProgress();
            } else if (this.newRecord) {
               this.showDialog(this.getString(229));
               this.newRecord = false;
               this.needsRedraw = true;
               this.saveProgress();
            } else if (this.newEventsOpen) {
               this.showDialog(this.getString(247));
               this.newEventsOpen = false;
               this.needsRedraw = true;
            }
         }
      }

      // The slide counts down only once the intro overlay is gone.
      if (this.carSlideTimer > 0 && !this.carLoading && this.overlayItems == null) {
         this.backgroundDirty = true;
         this.carSlideTimer -= frameTicks << 1;
         if (this.carSlideTimer <= 512 && this.loadPreviewCar()) {
            this.carSlideTimer = 512;
            return;
         }

         if (this.carSlideTimer < 0) {
            this.carSlideTimer = 0;
         }
      }

      // The list is rebuilt only after openMenu or a state change cleared built.
      if (!this.built) {
         this.selectedRow = 0;
         if (this.action == 63) {
            int level = 0;
            this.cardFlags = new int[4];
            this.labels = new String[4];
            this.itemValues = new short[3];
            level = this.rankOf(this.rankPoints);

            for(int i = 2; i >= 0; --i) {
               // Each venue card carries kind 4, next menu 16 and its index.
               this.cardFlags[i] = this.packToken(4, 16, i);
               this.labels[i] = this.getString(85 + i);
               // venueRanks holds pairs; the even entry is the level required for card i.
               int required = venueRanks[i * 2 + 0];
               if (level < required) {
                  // Locked: flag it and keep the required level in bits 16..19.
                  this.cardFlags[i] |= 1073741824;
                  this.cardFlags[i] |= (required & 15) << 16;
               } else {
                  // An unlocked card's value is the sum of six eventProgress bytes for row cursorRow
                  // and column i. Row 1 and column 2 read indexes 30..35.
                  for(int slot = 5; slot >= 0; --slot) {
                     this.itemValues[i] = (short)(this.itemValues[i]
                        + this.eventProgress[(this.cursorRow * 3 + i) * 6 + slot]);
                  }
               }
            }

            String backLabel = this.getString(84);
            // The footer entry returns to menu 8 with kind 0.
            this.cardFlags[3] = this.packToken(0, 8, 0);
            this.labels[3] = backLabel;
            this.built = true;
         } else if (this.action != 55 && this.action != 56 && this.action != 57) {
            if (this.action >= 58 && this.action <= 62) {
               int category;
               int count;
               // Actions 58..62 list options for categories 1..5; the counts 12, 8, 5, 7 and 6
               // match lookupStat's option limits.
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
               int current = this.getInstalledPart(this.currentCar, category);

               for(int i = count - 1; i >= 0; --i) {
                  // The low byte holds category << 4 plus the option, which handleAction splits
                  // back into row and column.
                  this.cardFlags[i] = this.packToken(4, 26, (category << 4) + i);
                  this.labels[i] = this.getString(this.lookupStat(this.currentCar, category, i, 2));
                  if (this.ownsPart(this.currentCar, category, i)) {
                     if (i == current) {
                        // -1 marks the installed option, 0 an owned one and a positive value its
                        // price.
                        this.itemValues[i] = -1;
                     } else {
                        this.itemValues[i] = 0;
                     }
                  } else {
                     this.itemValues[i] = (short)this.lookupStat(this.currentCar, category, i, 0);
                     // In categories 4 and 5 options after 1 stay locked until the option before
                     // them is owned.
                     if ((this.action == 61 || this.action == 62) && i > 1 && !this.ownsPart(this.currentCar, category, i - 1)) {
                        this.cardFlags[i] |= 1073741824;
                     }
                  }
               }

               this.cardFlags[count] = this.packToken(0, 26, 0);
               // Title text of the category: 37 + category.
               this.labels[count] = this.getString(38 + (category - 1));
               this.selectedRow = current;
               this.built = true;
            } else {
               this.buildTokens(this.action);
            }
         } else {
            // Actions 55..57 list every car plus a back entry at index carCount.
            this.cardFlags = new int[this.carCount + 1];
            this.labels = new String[this.carCount + 1];
            this.itemValues = new short[this.carCount];
            int tokenRow = 8;
            if (this.action == 56) {
               tokenRow = 26;
            } else if (this.action == 57) {
               tokenRow = 63;
            }

            for(int i = this.carCount - 1; i >= 0; --i) {
               this.cardFlags[i] = this.packToken(4, tokenRow, i);
               this.labels[i] = this.getString(this.lookupStat(i, 0, 0, 2));
               if (this.ownsPart(i, 0, 0)) {
                  if (this.currentCar == i) {
                     this.itemValues[i] = -1;
                  } else {
                     this.itemValues[i] = 0;
                  }
               } else if (this.action != 56) {
                  this.itemValues[i] = (short)this.lookupStat(i, 0, 0, 0);
               } else {
                  // packToken set both enable bits, so these toggles clear them and compactTokens
                  // drops the row.
                  this.cardFlags[i] ^= 16777216;
                  this.cardFlags[i] ^= 8388608;
               }
            }

            // Footer: action 57 returns to menu 0, others to menu 8.
            this.cardFlags[this.carCount] = this.packToken(0, this.action == 57 ? 0 : 8, 0);
            this.labels[this.carCount] = this.getString(this.action == 56 ? 37 : 35);
            if (this.currentCar >= 0) {
               this.selectedRow = this.currentCar;
            }

            this.built = true;
            // With no current car and a car other than car 0 with default pages on display, the
            // countdown is armed so loadPreviewCar later loads car 0 with pages 0.
            if (this.carSlideTimer == 0 && this.currentCar < 0 && (this.loadedCar != 0 || paintIndex > 0 || rimsIndex > 0 || trimIndex > 0)) {
               this.carSlideTimer = 1024;
               previewCar = 0;
            }
         }

         // Actions 44 and 23 use the centred list with a title bar; all others use the header
         // list.
         this.isAnimating = this.action != 44 && this.action != 23;
         this.compactTokens();
         if (this.isAnimating) {
            int last = this.labels.length - 1;
            // The footer label becomes the header title in upper case.
            this.labels[last] = this.labels[last].toUpperCase();
            this.firstVisibleRow = 0;
            // Under action 16 the first row stays hidden until listRows reaches 5.
            if (this.action == 16 && this.listRows < 5) {
               this.firstVisibleRow = 1;
            }

            // When the current car differs from the one shown, a new slide starts; when only its
            // options differ, it reloads in place.
            if (this.carSprites != null && previewCar >= 0 && this.currentCar >= 0) {
               if (this.carSlideTimer > 512) {
                  previewCar = this.currentCar;
               } else if (this.currentCar != this.loadedCar) {
                  this.carSlideTimer = 1024;
                  previewCar = this.currentCar;
               } else if (this.loadedCar != this.currentCar) {
                  this.carSlideTimer = 1024;
                  previewCar = this.currentCar;
               } else if (paintIndex != this.getInstalledPart(this.currentCar, 1)
                  || rimsIndex != this.getInstalledPart(this.currentCar, 2)
                  || trimIndex != this.getInstalledPart(this.currentCar, 3)) {
                  this.requestCarLoad(
                     this.currentCar,
                     this.getInstalledPart(this.currentCar, 1),
                     this.getInstalledPart(this.currentCar, 2),
                     this.getInstalledPart(this.currentCar, 3)
                  );
               }
            }
         } else {
            // Centred lists show the footer label in the title bar.
            this.setTitle(this.labels[this.labels.length - 1]);
         }

         this.needsRedraw = true;
      }

   }

   private void updateScrollScreen() {
      if (!backPressed && !isMenuOpen && !clearPressed) {
         if (downHeld) {
            // Scrolling starts at 10 pixels per key hold; updateScroll moves toward it.
            this.startScroll(false, 10);
         } else if (upHeld) {
            this.startScroll(true, 10);
         } else {
            return;
         }

         this.updateScroll();
         this.needsRedraw = true;
      } else {
         // Leaving rebuilds the menu list.
         this.screenState = 3;
         this.built = false;
      }

   }

   private void updateObjectives() {
      if (!backPressed && !isMenuOpen && !clearPressed) {
         if (rightPressed) {
            // objectiveCol stays within 0..2 and objectiveRow within 0..12.
            if (this.objectiveCol >= 2) {
               return;
            }

            ++this.objectiveCol;
         } else if (leftPressed) {
            if (this.objectiveCol <= 0) {
               return;
            }

            --this.objectiveCol;
         } else if (upPressed) {
            if (this.objectiveRow <= 0) {
               return;
            }

            --this.objectiveRow;
            if (this.objectiveRow < this.objectiveTopRow) {
               this.objectiveTopRow = this.objectiveRow;
            }
         } else {
            if (!downPressed || this.objectiveRow >= 12) {
               return;
            }

            ++this.objectiveRow;
            // objectiveTopRow is the first visible row and keeps objectiveRow inside a window of
            // visibleRows. With 5 rows, moving objectiveRow from 4 to 5 sets objectiveTopRow to 1, showing
            // rows 1..5.
            if (this.objectiveRow - this.objectiveTopRow >= this.visibleRows) {
               this.objectiveTopRow = this.objectiveRow - this.visibleRows + 1;
            }
         }

         this.needsRedraw = true;
      } else {
         // Leaving drops the objective sprites and flags loaded for this screen.
         this.objectiveSprites = null;
         this.objectivesReached = null;
         this.screenState = 3;
         this.built = false;
      }

   }

   private void updateTextPage() {
      if (downHeld) {
         this.startScroll(false, 10);
         this.updateScroll();
         this.needsRedraw = true;
      } else if (upHeld) {
         this.startScroll(true, 10);
         this.updateScroll();
         this.needsRedraw = true;
      }

      // Back keys leave whether or not the text was scrolled.
      if (backPressed || isMenuOpen || clearPressed) {
         this.screenState = 3;
         this.built = false;
      }

   }

   private void updateResetConfirm() {
      if (textScrolls) {
         if (downHeld) {
            this.startScroll(false, 10);
            this.updateScroll();
            this.needsRedraw = true;
         } else if (upHeld) {
            this.startScroll(true, 10);
            this.updateScroll();
            this.needsRedraw = true;
         }
      }

      if (!confirmPressed && !firePressed) {
         if (!backPressed && !isMenuOpen && !clearPressed) {
            return;
         }
      } else {
         // Fire erases the saved game; back keys only leave.
         this.resetState(true);
      }

      this.screenState = 3;
      this.built = false;
   }

   private void updateCannotAfford() {
      this.updateCarSlide();
      if (textScrolls) {
         if (downHeld) {
            this.startScroll(false, 10);
            this.updateScroll();
            this.needsRedraw = true;
         } else if (upHeld) {
            this.startScroll(true, 10);
            this.updateScroll();
            this.needsRedraw = true;
         }
      }

      // Only clearPressed leaves here; backPressed and isMenuOpen do not. built stays set, so the menu
      // is redrawn, not rebuilt.
      if (confirmPressed || firePressed || clearPressed) {
         this.screenState = 3;
         this.needsRedraw = true;
      }

   }

   private void updateBuyConfirm() {
      if (textScrolls) {
         if (downHeld) {
            this.startScroll(false, 10);
            this.updateScroll();
            this.needsRedraw = true;
         } else if (upHeld) {
            this.startScroll(true, 10);
            this.updateScroll();
            this.needsRedraw = true;
         }
      }

      if (!confirmPressed && !firePressed) {
         if (backPressed || isMenuOpen || clearPressed) {
            this.screenState = 3;
            this.needsRedraw = true;
         }
      } else if (this.buyPart(this.buyCategory == 0 ? this.buyOption : this.currentCar, this.buyCategory, this.buyOption)) {
         if (this.action != 55 && this.action != 57) {
            if (this.action >= 58 && this.action <= 62) {
               // Buying a part installs it immediately.
               this.installPart(this.currentCar, this.buyCategory, this.buyOption);
            }
         } else {
            // A new car starts with no respect and becomes the current car.
            this.carRespect[this.buyOption] = 0;
            this.selectCar(this.buyOption);
         }

         this.saveState();
         // After buying the first car the venue menu opens.
         if (this.action == 57) {
            this.openMenu(63);
         }

         this.built = false;
         this.screenState = 3;
      }

   }

   private void updateLockedNotice() {
      if (textScrolls) {
         if (downHeld) {
            this.startScroll(false, 10);
            this.updateScroll();
            this.needsRedraw = true;
         } else if (upHeld) {
            this.startScroll(true, 10);
            this.updateScroll();
            this.needsRedraw = true;
         }
      }

      if (backPressed || isMenuOpen || clearPressed) {
         this.screenState = 3;
         this.needsRedraw = true;
      }

   }

    private void updateLeaveEventConfirm() {
        if (confirmPressed || firePressed) {
            // From state 22 play resumes on the event page with eventLoaded set and boostTimer 0,
            // which restarts the event at once.
            if (this.screenState == 22) {
                this.screenState = 7;
                this.boostTimer = 0;
                this.needsRedraw = false;
                this.eventLoaded = true;
            } else {
                this.showDialog(null);
                // Achievements are applied only if some mode flag is set and the round ended in
                // recordRun or roundWon.
                if ((this.hopEvent || this.danceEvent || this.freestyleEvent || this.showdownEvent) && (this.recordRun || this.roundWon)) {
                    this.applyAchievements();
                }

                // State 12 returns to menu 0; state 13 keeps the current menu.
                if (this.screenState == 12) {
                    this.openMenu(0);
                }

                this.screenState = 3;
                // The level resources are freed before the menu is drawn again.
                this.resetLevel();
                this.built = false;
                this.playStateMusic();
            }
        } else {
            if (backPressed || this.isMenuOpen || clearPressed) {
                this.screenState = 15;
                this.needsRedraw = true;
            }

        }
    }

    private void updateQuitConfirm() {
        if (this.screenState == 11) {
            this.updateCarSlide();
        }

        if (!confirmPressed && !firePressed) {
            if (backPressed || this.isMenuOpen || clearPressed) {
                if (this.screenState == 19) {
                    this.screenState = 15;
                    this.needsRedraw = true;
                } else {
                    this.screenState = 3;
                    this.built = false;
                }
            }

        } else {
            // The flag is set before destroyApp so other code can see the exit.
            shouldExit = true;
            midlet.destroyApp(false);
        }
    }

    private void updateEventPage() {
        // handleAction sets loadStep to 9, so this runs steps 9..17 and returns true at step 18;
        // render shows the count as progress.
        if (this.loadNextStep()) {
            if (!this.eventLoaded) {
                this.eventLoaded = true;
                // If textHeight fits within the area left below the header (screenHeight - 35 -
                // lineHeight), scrolling is turned off. Left/right below then do nothing.
                if (textBoxHeight < textHeight) {
                    this.setFontMode(32);
                    int maxBoxHeight = screenHeight - 35 - lineHeight;
                    if (textHeight <= maxBoxHeight) {
                        textBoxHeight = maxBoxHeight;
                        textScrolls = false;
                    }
                }

                this.needsRedraw = true;
            }

            if (textScrolls) {
                if (downHeld) {
                    this.startScroll(false, 10);
                    this.updateScroll();
                    this.needsRedraw = true;
                } else if (upHeld) {
                    this.startScroll(true, 10);
                    this.updateScroll();
                    this.needsRedraw = true;
                }
            }

            // handleAction sets boostTimer to -1, so the event waits for fire; a boostTimer of 0
            // starts it at once.
            if (firePressed || this.boostTimer >= 0) {
                this.eventLoaded = false;
                this.boostTimer = 0;
                this.screenState = 8;
                this.needsRedraw = true;
                currentMove = 0;
                // carBaseX and carBaseY are set again here, matching step 15 of loadNextStep.
                carBaseX = 40;
                if (this.hopEvent && !this.versus && !this.showdownEvent) {
                    carBaseX += screenWidth >> 3;
                }

                // Both cars sit higher as sceneryY grows; the second car is always 25 px below the
                // first.
                carBaseY = 130 - this.sceneryY;
                this.playMoveAnimation(true, currentMove);
                this.inRace = false;
                this.roundOver = false;
                this.initialized = false;
                this.showdownOver = false;
                // The rival anchor sits 31 pixels right of the player and 25 pixels lower.
                opponentBaseX = 71;
                opponentBaseY = 155 - this.sceneryY;
                this.offsetCurrent = 0;
                this.offsetTarget = 0;
                if (!this.showdownEvent && !this.hopEvent) {
                    // Both meter branches start at level 0, with different ids for hop-type and
                    // lane-type events.
                    this.meterLevel = 0;
                    this.loadSlot(7, 5127, this.meterLevel);
                } else {
                    this.meterLevel = 0;
                    this.loadSlot(7, 5125, this.meterLevel);
                }

                this.crowdLevel = 2;
                // Places progress in the middle of the band for crowdLevel, because updateSpeed
                // reads the level back as progress >> 9. With crowdLevel 2: (2*2+1) << 9 = 2560,
                // halved to 1280, and 1280 >> 9 = 2. Shift binds looser than + and *, so the whole
                // of 2*2+1 is shifted.
                this.progress = (this.crowdLevel * 2 + 1 << 9) / 2;
                this.loadSlot(12, 5126, this.crowdLevel);
                if (!this.versus && !this.showdownEvent) {
                    // updateWheels(false) uses flag slots 4..7. The 8-entry array is therefore
                    // needed whenever the second car is animated.
                    this.wheelAnimating = new boolean[4];
                } else {
                    // A showdown starts with all mode flags clear; updateShowdown picks the mode
                    // of each round.
                    if (this.showdownEvent) {
                        this.crashed = false;
                        this.versus = false;
                        this.hopEvent = false;
                        this.danceEvent = false;
                    }

                    opponentMove = 0;
                    this.playMoveAnimation(false, opponentMove);
                    this.wheelAnimating = new boolean[8];
                }

                this.cooldown = 0;
                this.lapsDone = 0;
                this.newRecord = false;
                this.achievementsChanged = false;
                this.inputPressed = false;
                this.accumulatedScore = 0;
                this.pendingScore = 0;
                // countdown 2000 is later used by updateRoundEnd to detect its first frame.
                this.countdown = 2000;
                this.nitroCharge = 0;
                this.nitroTimer = 0;
                // Fresh beat queue and history, with the newest slot at index 10.
                this.beatBuffer = new byte[6];
                this.beatHistory = new byte[11];
                this.beatIndex = 10;
                // Beat length in scaled ticks; updateBeat advances once per interval.
                this.beatInterval = 325;
                this.beatAccum = 0;
                this.chain = 0;
                this.bestChain = 0;
                this.misses = 0;
                this.moveHit = false;
                this.moveFailed = false;
                // Random track 0..3 for this event.
                this.eventTrack = this.takeRandomBits(2);
                this.playStateMusic();
                if (this.hopEvent) {
                    // Hop cars start with a press budget from hydraulicsLevel: level 2 gives ((2
                    // << 3) + 12) << 1 = 56.
                    initState(this.carValues, hydraulicsLevel);
                    if (this.versus) {
                        // The second car starts at no lower than hydraulicsLevel, even when difficulty
                        // is smaller.
                        initState(this.rivalCarValues, Math.max(this.difficulty, hydraulicsLevel));
                    }
                }

                this.messageTimer = 0;
                if (!this.showdownEvent) {
                    // Text 149 is shown until replaced, since messageTimer is 0.
                    this.showDialog(getString(149));
                    this.messageTimer = 0;
                } else {
                    this.showDialog(null);
                }

                this.errorText = null;
                this.roundWon = false;
                this.seekStop = false;
                this.nextStop = -1;
                // Both cars start with jitter 3 * 13 >> 3 = 4.
                this.carX = 3 * carOffset >> 3;
                this.frontRefX = this.carX;
                this.opponentOffsetX = 3 * carOffset >> 3;
                this.opponentTargetX = this.opponentOffsetX;
                // The 3000 ms countdown is read by updateHop and updateStage before the race
                // starts.
                this.timer = 3000;
                this.goalHeight = 0;
                carGapY = 0;
                opponentGapY = 0;
                this.flameState = 0;
                this.rivalFlameState = 0;
                this.bestHeight = 0;
                this.heightFeet = 0;
                this.heightInches = 0;
                this.animating = false;
                this.needsRedraw = true;
            }
        } else {
            this.eventLoaded = false;
        }

    }

    private void handleNavigation() {
        // Up and down move the cursor by one row without skipping hidden ones.
        if (upPressed && this.selectedRow > 0) {
            --this.selectedRow;
            this.listRedraw = true;
        } else {
            // The last cardFlags entry is the list's END word (its title and back action), not a
            // row, so the cursor stops at length - 2.
            if (downPressed && this.selectedRow < this.cardFlags.length - 2) {
                ++this.selectedRow;
                this.listRedraw = true;
            } else if (firePressed || confirmPressed) {
                // low byte holds the item id, bits 25..29 the entry kind
                int card = this.cardFlags[this.selectedRow];
                int itemId = card & 255;
                int kind = card >> 25 & 31;
                // Kinds 0 and 8 open confirmations; kind 1 runs handleAction; kind 7 resumes or
                // leaves.
                if (kind != 0 && kind != 8) {
                    if (kind == 1) {
                        this.handleAction();
                        this.frameRedraw = true;
                        this.needsRedraw = false;
                    } else if (kind == 7) {
                        if (itemId == 132) {
                            // Resume returns to play and restarts the last requested track.
                            this.screenState = 8;
                            // requestedSound -1 means no command is queued, and the sound is
                            // stopped instead.
                            if (requestedSound != -1) {
                                this.requestSound(0, requestedSound);
                            } else {
                                this.soundController.stopSound();
                            }

                            this.needsRedraw = true;
                        } else if (itemId == 135) {
                            // State 22 asks whether to restart the event with text 305.
                            this.screenState = 22;
                            this.needsRedraw = true;
                            this.showTextBlockCentered(305, (byte) '!');
                        }
                    }
                } else {
                    int iconId = 0;
                    if (kind == 8) {
                        // Kind 8 asks to quit; items 134 and 133 ask to leave the event to the
                        // current menu or to menu 0.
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
                    this.showTextBlockCentered(iconId, (byte) '!');
                }

            } else {
                if (backPressed || this.isMenuOpen || clearPressed) {
                    // Back keys resume play.
                    this.screenState = 8;
                    if (requestedSound != -1) {
                        this.requestSound(0, requestedSound);
                    } else {
                        this.soundController.stopSound();
                    }

                    this.needsRedraw = true;
                }

            }
        }
    }

    private void handleFire() {
        if (textScrolls) {
            if (downHeld) {
                startScroll(false, 10);
                updateScroll();
                this.needsRedraw = true;
            } else if (upHeld) {
                startScroll(true, 10);
                updateScroll();
                this.needsRedraw = true;
            }
        }

        // Fire leaves the rank-up screen for the results tally.
        if (this.confirmPressed || firePressed) {
            this.screenState = 9;
            this.setTitle(getString(217));
        }

    }

    private void updateTally() {
        // The first tally frame clears round state and lowers the crowd level by misses.
        if (this.roundOver || this.showdownOver) {
            this.roundOver = false;
            this.showdownOver = false;
            this.needsRedraw = true;
            this.tallyStep = 0;
            this.achievementsChanged = false;
            this.newRecord = false;
            this.showDialog(null);
            this.newEventsOpen = false;
            // Lowers the level by misses half-levels, never below 0. With crowdLevel 3 and
            // misses 1: (6-1)/2 = 2.
            this.crowdLevel = Math.max(this.crowdLevel * 2 - this.misses, 0) / 2;
        }

        if (this.tallyStep == 4 && this.pendingScore > 0) {
            // Draining speeds up with the pending amount: 3000 pending gives 3000 >> 10 = 2, so
            // frameTicks 50 moves 200 per frame; the shift is capped at 5.
            this.drainAmount = frameTicks << Math.min(this.pendingScore >> 10, 5);
            if (this.pendingScore > this.drainAmount) {
                this.pendingScore -= this.drainAmount;
                this.money += this.drainAmount;
            } else {
                this.money += this.pendingScore;
                this.pendingScore = 0;
            }

            this.needsRedraw = true;
        } else if (this.tallyStep == 6 && this.respectGain > 0) {
            // Moves frameTicks/16 per frame into the selected carRespect entry. The entry is capped
            // at 1024; when the cap is hit, the rest of respectGain is dropped.
            this.drainAmount = frameTicks >> 4;
            if (this.respectGain > this.drainAmount) {
                this.respectGain -= this.drainAmount;
                // carRespect may exceed 1024 here before the cap below.
                this.carRespect[this.currentCar] += this.drainAmount;
            } else {
                this.carRespect[this.currentCar] += this.respectGain;
                this.respectGain = 0;
                this.updateRespectObjective(this.currentCar);
            }

            if (this.carRespect[this.currentCar] > 1024) {
                this.carRespect[this.currentCar] = 1024;
                this.respectGain = 0;
            }

            this.needsRedraw = true;
        } else {
            this.timer -= frameTicks;
            // Other steps advance by updateStepState once timer is at or below 0; the calls do not
            // set timer, so they advance every frame.
            if (this.timer <= 0 && this.tallyStep < 7) {
                this.updateStepState();
                this.needsRedraw = true;
            }
        }

        if (anyKeyPressed) {
            if (this.tallyStep < 7) {
                // Skips the count-up. The loop ends only once tallyStep reaches 7, so
                // updateStepState must raise it on each call, or this spins forever. Each pass
                // lands the pending score and cost at once, as the animated branches above would.
                do {
                    if (this.tallyStep >= 7) {
                        this.needsRedraw = true;
                        return;
                    }

                    this.updateStepState();
                    if (this.pendingScore > 0) {
                        this.money += this.pendingScore;
                        this.pendingScore = 0;
                    }

                    if (this.respectGain > 0) {
                        this.carRespect[this.currentCar] += this.respectGain;
                        if (this.carRespect[this.currentCar] > 1024) {
                            this.carRespect[this.currentCar] = 1024;
                        }

                        this.respectGain = 0;
                        this.updateRespectObjective(this.currentCar);
                    }
                } while (true);
            } else {
                // After the last step fire saves and returns to the menu; back keys restart the
                // event only after a loss.
                if (confirmPressed || firePressed) {
                    this.saveState();
                    if (this.newRecord || this.achievementsChanged) {
                        this.saveProgress();
                    }

                    this.nextScreenState = 3;
                    this.built = false;
                    this.screenState = this.nextScreenState;
                    if (this.screenState == 3) {
                        // resetLevel frees the event resources before the menu is built.
                        this.resetLevel();
                        this.playStateMusic();
                    } else {
                        this.needsRedraw = true;
                    }
                } else {
                    if (backPressed || this.isMenuOpen || clearPressed) {
                        if (!this.roundWon && !this.recordRun) {
                            this.screenState = 7;
                            this.boostTimer = 0;
                            this.needsRedraw = false;
                            this.eventLoaded = true;
                        }
                    }

                }
            }
        }
    }

    private void updateEffects() {
        // Scrolling first, then jitter and wheel effects, then flames and score.
        this.updateLayout();
        if (!this.crashed) {
            this.updateAnimation(true, this.rowCount);
            if (this.versus) {
                this.updateAnimation(false, this.rowCount);
            }
        }

        // Wheel sparks are used in every mode except hop.
        if (!this.hopEvent) {
            this.updateWheels(true);
            if (this.versus) {
                this.updateWheels(false);
            }
        }

        int len;
        if (this.flameState > 0) {
            if (this.animating) {
                // The old flame area is recorded first, then grown by the new area after the
                // animation steps.
                this.dirtyFlags[3] = true;
                this.renderSpriteRect(this.bodySprites, 13, this.flameX, carBaseY, 0, rectBuffer);
                if (this.flameState == 3) {
                    this.renderSpriteRect(this.bodySprites, 13, this.flameX + this.carSprites[1].width, carBaseY, 2, rectBufferB);
                    unionRect(rectBuffer, 0, rectBufferB, 0);
                }

                System.arraycopy(rectBuffer, 0, this.itemRects, 12, 4);
            }

            // The flame ends when its animation reports the end.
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

        if (this.rivalFlameState > 0) {
            if (this.animating) {
                this.dirtyFlags[5] = true;
                this.renderSpriteRect(this.bodySprites, 14, this.rivalFlameX, opponentBaseY, 0, rectBuffer);
                if (this.rivalFlameState == 3) {
                    this.renderSpriteRect(this.bodySprites, 14, this.rivalFlameX + this.opponentSprites[1].width, opponentBaseY, 2, rectBufferB);
                    unionRect(rectBuffer, 0, rectBufferB, 0);
                }

                // Index 20 is slot 5. That slot exists only when buildSprites sized itemRects with
                // fixedCount 6, which happens under versus.
                System.arraycopy(rectBuffer, 0, this.itemRects, 20, 4);
            }

            if (!this.advanceTimer(14, frameTicks)) {
                this.rivalFlameState = 0;
            }

            if (this.animating && this.rivalFlameState > 0) {
                this.renderSpriteRect(this.bodySprites, 14, this.rivalFlameX, opponentBaseY, 0, rectBuffer);
                if (this.rivalFlameState == 3) {
                    this.renderSpriteRect(this.bodySprites, 14, this.rivalFlameX + this.opponentSprites[1].width, opponentBaseY, 2, rectBufferB);
                    unionRect(rectBuffer, 0, rectBufferB, 0);
                }

                unionRect(this.itemRects, 20, rectBuffer, 0);
            }
        }

        if (this.pendingScore > 0) {
            // The shown score rises by frameTicks / 8 per frame: 50 ms adds 6.
            len = frameTicks >> 3;
            if (this.pendingScore > len) {
                this.accumulatedScore += len;
                this.pendingScore -= len;
            } else {
                this.accumulatedScore += this.pendingScore;
                this.pendingScore = 0;
            }

            if (this.animating) {
                // The score slot widens when the number gains digits, anchored to the right edge.
                this.setFontMode(48);
                StringBuffer buffer = (new StringBuffer()).append(this.accumulatedScore);
                // width estimate: one glyph per digit plus one, using the label's measured width
                len = (buffer.length() + 1) * stringWidth(getString(155)) + 10;
                if (len > this.itemRects[2]) {
                    this.itemRects[0] = screenWidth - len;
                    this.itemRects[2] = len;
                }

                this.dirtyFlags[0] = true;
            }
        }

    }

    private void updateRoundEnd() {
        // nitroTimer has three states. Positive starts animation 15 and becomes -1. -1 means the
        // animation is playing. It returns to 0 when advanceTimer reports the end.
        if (this.nitroTimer > 0) {
            this.loadSlot(15, 5121, 2);
            this.nitroTimer = -1;
        } else if (this.nitroTimer < 0 && !this.advanceTimer(15, frameTicks)) {
            this.nitroTimer = 0;
        }

        int stat;
        // While running the cars keep posing; a crashed hop lets the bounce physics finish.
        if (!this.crashed) {
            this.updateCarFrame(true, true);
            if (!this.advanceTimer(0, frameTicks) && playerMoveEnabled) {
                this.setMove(true, false, currentMove);
            }

            if (this.versus) {
                this.updateCarFrame(false, true);
                if (!this.advanceTimer(2, frameTicks) && opponentMoveEnabled) {
                    this.setMove(false, false, opponentMove);
                }
            }
        } else if (this.hopEvent) {
            stat = this.lookupStat(currentCar, 2, rimsIndex, 3);
            if (this.showdownEvent && (stat == 3092 || stat == 3093)) {
                this.updateCarFrame(true, true);
            }

            this.advanceTimer(0, frameTicks);
            // A hop car still bouncing keeps updating until its slot 6 goes negative, then takes
            // its final pose.
            if (this.carValues[6] >= 0) {
                updateCarPhysics(this.carValues, true);
                if (this.carValues[6] < 0) {
                    if (this.recordRun && !this.showdownEvent && !this.versus) {
                        currentMove = 0;
                    } else {
                        currentMove = this.roundWon ? 27 : 28;
                        this.carValues[2] = 0;
                        carGapY = 0;
                    }

                    this.playMoveAnimation(true, currentMove);
                }
            }

            if (this.versus) {
                this.advanceTimer(2, frameTicks);
                if (this.rivalCarValues[6] >= 0) {
                    updateCarPhysics(this.rivalCarValues, false);
                    if (this.rivalCarValues[6] < 0) {
                        opponentMove = this.roundWon ? 28 : 27;
                        opponentGapY = 0;
                        this.playMoveAnimation(false, opponentMove);
                    }
                }
            }
        }

        // countdown only holds 2000 on the first round-end frame, so the result sound and poses
        // are set once.
        if (this.countdown == 2000) {
            this.requestSound(1, this.roundWon ? 8 : 9);
            // A car still in the air keeps bouncing and takes its pose later in the branch above.
            if (!this.hopEvent || this.carValues[6] < 0) {
                if (this.recordRun && !this.showdownEvent && !this.versus) {
                    currentMove = 0;
                } else {
                    currentMove = this.roundWon ? 27 : 28;
                    carGapY = 0;
                    if (this.hopEvent) {
                        this.carValues[2] = 0;
                    }
                }

                this.playMoveAnimation(true, currentMove);
            }

            if (this.versus && (!this.hopEvent || this.rivalCarValues[6] < 0)) {
                // The rival takes the opposite pose of the player.
                opponentMove = this.roundWon ? 28 : 27;
                opponentGapY = 0;
                this.playMoveAnimation(false, opponentMove);
            }
        }

        // The result screen waits 2000 ms before fire continues.
        this.countdown -= frameTicks;
        if (this.countdown <= 0 && firePressed) {
            this.countdown = 0;
            this.showDialog(null);
            this.rankChanged = false;
            this.achievementsChanged = false;
            this.newRecord = false;
            this.newEventsOpen = false;
            this.eventAdvanced = false;
            this.eventMastered = false;
            if (this.recordRun || this.roundWon) {
                // Rank points come from progress: 2560 gives 10 points.
                this.addRankPoints(this.progress >> 8);
                this.applyAchievements();
            }

            // Achievements or a new record show state 17 first; otherwise the rank-up screen or
            // the tally.
            if (!this.achievementsChanged && !this.newRecord) {
                if (this.rankChanged) {
                    this.showRankUp();
                } else {
                    this.screenState = 9;
                    this.setTitle(getString(217));
                }

                this.soundController.stopSound();
            } else {
                this.screenState = 17;
                this.needsRedraw = true;
                // State 17 shows the player in the win pose.
                if (currentMove != 27) {
                    currentMove = 27;
                    this.playMoveAnimation(true, currentMove);
                }

                if (this.versus && opponentMove == 27) {
                    opponentMove = 0;
                    this.playMoveAnimation(false, opponentMove);
                }
            }
        }

    }

    /**
     * Callers pass null to clear the current dialog text.
     */
    private void showDialog(String text) {
        TextDrawer.splitLabel(this, text);
    }

    private void updateMessage() {
        // During animated play the title slot is resized to the current text.
        if (this.screenState == 8 && this.animating) {
            this.setFontMode(48);
            int width = 0;
            if (this.titleText != null) {
                if (this.twoLineTitle) {
                    width = Math.max(stringWidth(this.titleText), stringWidth(this.subtitleText));
                    // A two-line title (twoLineTitle) doubles the line height. Width is the wider of
                    // the two lines, plus 10 px padding.
                    this.itemRects[7] = (lineHeight << 1) + 4;
                } else {
                    width = stringWidth(this.titleText);
                    this.itemRects[7] = lineHeight + 4;
                }

                width += 10;
            }

            // Grouping is (screenWidth - width) >> 1, which centres the box.
            this.itemRects[4] = screenWidth - width >> 1;
            this.itemRects[6] = width;
        }

        if (this.messageTimer > 0) {
            this.messageTimer -= frameTicks;
            // The title is cleared and its slot marked for repaint when the timer ends.
            if (this.messageTimer <= 0) {
                this.messageTimer = 0;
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
        this.setFontMode(16);
        // Example: a 120-pixel upper-case title gives 90, and a 176-pixel screen raises anything
        // below 44 to 44.
        this.messageUpper = text.toUpperCase();
        this.messageBoxWidth = stringWidth(this.messageUpper);
        this.messageBoxWidth -= 30;
        this.messageBoxWidth = Math.max(this.messageBoxWidth, screenWidth >> 2);
    }

    private void drawTitle(Graphics g) {
        // State 24 draws the title lower, at y 106.
        int y = this.screenState == 24 ? 106 : 8;
        int left = screenWidth - this.messageBoxWidth >> 1;

        // The three left cap layers are drawn plain, then mirrored at the right end.
        this.barSprites[6].paint(g, left, y, 0);
        this.barSprites[7].paint(g, left, y, 0);
        this.barSprites[8].paint(g, left, y, 0);
        this.barSprites[6].paint(g, left + this.messageBoxWidth, y, 2);
        this.barSprites[7].paint(g, left + this.messageBoxWidth, y, 2);
        this.barSprites[8].paint(g, left + this.messageBoxWidth, y, 2);

        // The middle is tiled with a 1 px wide piece for every offset from 0 to messageBoxWidth - 1,
        // between end caps drawn plain and mirrored.
        for (int offset = this.messageBoxWidth - 1; offset >= 0; --offset) {
            this.barSprites[9].paint(g, left + offset, y, 0);
        }

        this.setFontMode(16);
        this.drawText(g, this.messageUpper, screenWidth >> 1, y + 2, Graphics.HCENTER | Graphics.TOP);
    }

    private void updateSpeed() {
        if (!this.hopEvent && !this.showdownEvent) {
            // Lane-type events map the nitro charge onto the speed meter.
            if (this.nitroCharge > 80) {
                this.nitroCharge = 80;
            }

            // nitroCharge is clamped to 80, so speedLevel is 0..10. Under nitro, nitroTimer >> 10
            // replaces it.
            int speedLevel = this.nitroCharge >> 3;
            if (this.nitroTimer > 0) {
                speedLevel = this.nitroTimer >> 7;
                speedLevel >>= 3;
            }

            // The attribute is re-sent only on change. meterDirty marks that the change needs to
            // be shown.
            if (speedLevel != this.meterLevel) {
                this.meterLevel = speedLevel;
                this.loadSlot(7, 5127, this.meterLevel);
                this.meterDirty = true;
            }
        }

        // Every mode updates the crowd level from progress.
        int level = this.progress >> 9;
        if (level != this.crowdLevel) {
            this.crowdLevel = level;
            this.loadSlot(12, 5126, this.crowdLevel);
            this.redrawBar = true;
        }

    }

    private void updateWheels(boolean front) {
        int base = front ? 0 : 4;
        // Wheel effects play only while that car is in pose 6.
        boolean active = front ? currentMove == 6 : opponentMove == 6;

        // Animation indexes 16..23 map one-to-one onto wheelAnimating 0..7.
        for (int slot = 3; slot >= 0; --slot) {
            int flagIndex = base + slot;
            int animIndex = 16 + flagIndex;
            if (active) {
                // A running effect continues until its animation ends; each idle wheel then starts
                // a new one with 1 chance in 8.
                if (this.wheelAnimating[flagIndex] && this.advanceTimer(animIndex, frameTicks)) {
                    continue;
                }

                if (this.takeRandomBits(3) == 0) {
                    this.loadSlot(animIndex, 5128, 0);
                    this.wheelAnimating[flagIndex] = true;
                } else {
                    this.wheelAnimating[flagIndex] = false;
                }
            } else if (this.wheelAnimating[flagIndex] && !this.advanceTimer(animIndex, frameTicks)) {
                this.wheelAnimating[flagIndex] = false;
            }
        }

    }

    private void updateAnimation(boolean front, int elapsed) {
        int gap;
        int step;
        int absGap;
        if (front) {
            // carX moves one pixel per 8 elapsed units toward frontRefX. Example: elapsed 20 gives
            // a step of 2 and keeps 4 for later.
            if (this.carX != this.frontRefX) {
                gap = this.frontRefX - this.carX;
                this.carMoveAccum += elapsed;
                step = this.carMoveAccum >> 3;
                absGap = Math.abs(gap);
                if (absGap < step) {
                    step = absGap;
                }

                this.carMoveAccum -= step << 3;
                if (gap > 0) {
                    this.carX += step;
                } else {
                    this.carX -= step;
                }
            } else if (this.takeRandomBits(5) == 0) {
                if (this.nitroTimer > 0) {
                    // Under nitro the player car stays near the back (0..4) while the rival goes
                    // forward (6..11).
                    this.frontRefX = this.takeRandomBits(2) * carOffset >> 3;
                } else {
                    this.frontRefX = this.takeRandomBits(3) * carOffset >> 3;
                }
            }
        } else if (this.opponentOffsetX == this.opponentTargetX) {
            if (this.takeRandomBits(5) == 0) {
                if (this.nitroTimer > 0) {
                    this.opponentTargetX = (this.takeRandomBits(2) + 4) * carOffset >> 3;
                } else {
                    this.opponentTargetX = this.takeRandomBits(3) * carOffset >> 3;
                }
            }
        } else {
            gap = this.opponentTargetX - this.opponentOffsetX;
            this.opponentMoveAccum += elapsed;
            step = this.opponentMoveAccum >> 3;
            absGap = Math.abs(gap);
            if (absGap < step) {
                step = absGap;
            }

            this.opponentMoveAccum -= step << 3;
            if (gap > 0) {
                this.opponentOffsetX += step;
            } else {
                this.opponentOffsetX -= step;
            }
        }

    }

    private void updateBeat() {
        // The beat clock runs faster than real time: lane modes add tempo from beatLevel and
        // chain; others add a quarter.
        int step = frameTicks;
        // Reads as (danceEvent && !versus) || freestyleEvent. In those modes the tempo rises
        // with beatLevel and with every 4 links of chain.
        if (this.danceEvent && !this.versus || this.freestyleEvent) {
            step += (frameTicks >> 4) * (this.beatLevel + (this.chain >> 2));
        } else {
            step += frameTicks >> 2;
        }

        this.beatAccum += step;

        // More than one beat can pass in a long frame; each shifts the queue once.
        while (this.beatAccum >= this.beatInterval) {
            this.beatAccum -= this.beatInterval;
            --this.beatIndex;
            if (this.beatIndex < 0) {
                this.beatIndex = 10;
            }

            // The oldest queue entry enters the history ring, and the queue shifts down with 0
            // refilling the end.
            this.beatHistory[this.beatIndex] = this.beatBuffer[0];
            System.arraycopy(this.beatBuffer, 1, this.beatBuffer, 0, 5);
            this.beatBuffer[5] = 0;
            this.beatFlag = true;
        }

    }

    private void buildSprites() {
        // Four fixed slots (score, title, car, flame), six under versus for the rival car and
        // flame.
        int fixedCount = 4;
        if (this.versus) {
            fixedCount += 2;
        }

        int visibleCount = 0;
        byte[] visibleTypes = new byte[10];
        int[] visibleIndexes = new int[10];
        int[] visibleRects = new int[40];

        // collect up to 10 on-screen entities with their screen rectangles
        for (int entity = this.entityCount - 1; entity >= 0; --entity) {
            byte type = this.entityKinds[entity];
            int left = this.entityX[entity] + this.itemRect[type << 2];
            // Only entities inside the scrolled screen width are kept.
            if (isOnScreen(left, this.itemRect[(type << 2) + 2])) {
                visibleTypes[visibleCount] = this.entityKinds[entity];
                visibleIndexes[visibleCount] = entity;
                // Rectangles are stored in screen space: world position plus the type's offset,
                // minus scrollX and cameraY.
                visibleRects[visibleCount << 2] = this.entityX[entity] + this.itemRect[type << 2] - this.scrollX;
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
        this.dirtyFlags = new boolean[fixedCount + visibleCount];
        // Grouping is (fixedCount + visibleCount) << 2, four ints per slot.
        this.itemRects = new int[fixedCount + visibleCount << 2];
        System.arraycopy(visibleRects, 0, this.itemRects, fixedCount << 2, visibleCount << 2);
        this.setFontMode(48);
        int scoreWidth = stringWidth((new StringBuffer()).append(getString(155)).append(this.accumulatedScore).toString()) + 10;
        // The score slot sits at the top-right, 3 pixels down.
        this.itemRects[0] = screenWidth - scoreWidth;
        this.itemRects[1] = 3;
        this.itemRects[2] = scoreWidth;
        this.itemRects[3] = lineHeight + 4;
        if (this.titleText != null) {
            int titleWidth = stringWidth(this.titleText);
            this.itemRects[4] = screenWidth - titleWidth >> 1;
            this.itemRects[6] = titleWidth;
        }

        // The title slot starts at 3/16 of the screen height minus 2: 220 gives 39.
        this.itemRects[5] = (3 * screenHeight >> 4) - 2;
        this.itemRects[7] = lineHeight + 4;
        this.animFrame = -1;
        if (this.showHint) {
            this.hintRect = new int[4];
            this.renderSpriteRect(this.menuSprites, 8, this.bonusSprites[1].width, bottomY, 0, this.hintRect);
        }

        // From here on render repaints only dirty slots.
        this.animating = true;
        this.needsRedraw = true;
    }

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

	private void updateHop(int inches)
	{
		// The rims sprite id decides whether the car frame animates every frame.
		int tile = lookupStat(currentCar, 2, rimsIndex, 3);
		// In fast mode these two tiles call updateCarFrame on every frame.
		if (showdownEvent && (tile == 3092 || tile == 3093))
		{
			updateCarFrame(true, true);
		}

		// Before the race: count down 3000 ms, fade in the target and flash the rev gauge.
		if (!inRace)
		{
			// countdown before the start
			advanceTimer(0, frameTicks);

			if (!versus)
			{
				if (timer >= 1976)
				{
					if (timer >= 3000)
					{
						goalHeight = 0;
					}
					else
					{
						// Fixed-point fade over 1024 ticks: the goal shrinks from inches * 48
						// at timer 1976 toward zero at 3000. For example, inches 10 and timer
						// 2488 give (1024 - 512) * 480 >> 10 = 240.
						goalHeight = (1024 - (timer - 1976)) * (inches * 48) >> 10;
					}
				}
				else
				{
					goalHeight = inches * 48;
				}
			}
			else
			{
				advanceTimer(2, frameTicks);
			}

			// timer is 3000 only on the first frame, so the start frame is set once.
			if (timer == 3000)
			{
				meterLevel = 21;
				loadSlot(7, 5125, meterLevel);
				meterDirty = true;
			}
			else if (meterLevel == 21)
			{
				if (!advanceTimer(7, frameTicks))
				{
					meterLevel = 20;
					loadSlot(7, 5125, meterLevel);
				}
				meterDirty = true;
			}

			timer -= frameTicks;

			// When the countdown ends the car takes pose 19 and waits for the first press.
			if (timer <= 0)
			{
				inRace = true;
				isRunning = false;
				errorText = null;
				playMoveAnimation(true, 19);

				if (versus)
				{
					playMoveAnimation(false, 19);
					// Rival target: difficulty 2 gives (2 - 1) << 2 = 4 plus 0..7.
					bounceTarget = (2 - (difficulty >> 1) << 2) + takeRandomBits(3);
				}

				playStateMusic();
				showDialog(getString(234));
				boostTimer = 0;
				// rpmScale maps the press budget to gauge levels: a budget of 24 gives 24 * 16 /
				// 20 = 19.
				rpmScale = (carValues[7] << 4) / 20;

				if (meterLevel != 20)
				{
					meterLevel = 20;
					loadSlot(7, 5125, meterLevel);
					meterDirty = true;
					// Returns early only when the gauge had to be set back to 20.
					return;
				}
			}
		}
		else if (!roundOver)
		{
			// The press cooldown and its marker animation run down.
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
			if (!isRunning && (firePressed || upPressed || downPressed || leftPressed || rightPressed))
			{
				isRunning = true;
				boostTimer = 400;
				carState = 1;
				requestSound(1, 6);

				if (cheatEnabled && greatPresses)
				{
					carState = 4;
				}

				pressHeight = 0;
				loadSlot(11, 5123, 1);
				// The first press always scores rank 1, or 4 with the cheat.
				showRankMessage(carState);
			}

			if (!versus)
			{
				if (isRunning)
				{
					updateCarPhysics(carValues, true);
				}
				// The gauge shows the remaining press budget.
				updateMeter(carValues[7] << 4);

				// Slot 6 below 0 means the car is out: the round is lost.
				if (carValues[6] < 0)
				{
					showDialog(getString(315));
					roundWon = false;
					roundOver = true;
				}
				else if (!hopRecordRun && carValues[3] >= goalHeight)
				{
					showDialog(getString(152));
					messageTimer = 3000;
					roundWon = true;
					roundOver = true;
				}
			}
			else
			{
				int playerPeak = carValues[3];
				int opponentPeak = rivalCarValues[3];

				// Versus ends when both cars are out, or one is out and the other already higher.
				if (carValues[6] < 0 && rivalCarValues[6] < 0
						|| playerPeak > opponentPeak && rivalCarValues[6] < 0
						|| opponentPeak > playerPeak && carValues[6] < 0)
				{
					roundWon = playerPeak > opponentPeak;
					try
					{
						// The update thread is held for 500 ms before the result text.
						Thread.sleep(500L);
					}
					catch (Exception e) {}
					showDialog(getString(roundWon ? 232 : 233));
					messageTimer = 3000;
					roundOver = true;
				}
				else
				{
					// A change of leader shows text 340 or 339.
					boolean wasAhead = playerPeak > opponentPeak;

					if (isRunning)
					{
						updateCarPhysics(carValues, true);
					}
					updateMeter(carValues[7] << 4);
					updateCarPhysics(rivalCarValues, false);

					// lead has changed
					if (wasAhead != (carValues[3] > rivalCarValues[3]))
					{
						showDialog(getString(wasAhead ? 340 : 339));
					}
				}
			}

			if (roundOver)
			{
				animating = false;
				boostTimer = 0;

				// The low two bits of bitFlags stop counting at 3.
				if (showHint && roundWon && (bitFlags & 3) < 3)
				{
					bitFlags++;
				}
			}
		}
	}

	/**
	 * Moves the rev gauge down to the highest level whose threshold (level - 1) * rpmScale is at
	 * or below value; it never raises the level. Example: rpmScale 19 and value 200 stop at level
	 * 11, since 10 * 19 = 190.
	 */
	private void updateMeter(int value)
	{
		int previous = meterLevel;
		int threshold = (meterLevel - 1) * rpmScale;

		if (value > 0)
		{
			do
			{
				if (value >= threshold)
				{
					break;
				}
				meterLevel--;
			}
			while ((threshold = (meterLevel - 1) * rpmScale) != 0 || value > 0);
		}
		else
		{
			// An empty budget drops the gauge to 0.
			meterLevel = 0;
		}

		// An unchanged level animates only in levels 1..4; a changed one loads its new frame.
		if (previous == meterLevel)
		{
			if (meterLevel < 1 || meterLevel > 4)
			{
				return;
			}
			advanceTimer(7, frameTicks);
		}
		else
		{
			loadSlot(7, 5125, meterLevel);
		}
		meterDirty = true;
	}

	/**
	 * Fills one nine-slot car state: 0 phase, 1 pose, 2 height, 3 peak, 4 vertical speed, 5 bounce
	 * speed, 6 press window (1 open, 0 closed, -1 out), 7 press budget, 8 peak of the current
	 * jump.
	 */
	private static void initState(int[] states, int speed) {
    	states[0] = STATE_READY;
    	states[1] = 19;		        // anim
    	states[2] = 0;		        // height
        states[3] = 0;              // maximum height
    	states[5] = 300;	        // bounce speed
    	states[4] = states[5];      // vertical speed
    	states[6] = 1;
    	// Parsed as ((speed << 3) + 12) << 1, so speed 0 gives 24 and speed 1 gives 40.
    	states[7] = (speed << 3) + 12 << 1;
		states[8] = 0;              // height of the current jump
	}

	/**
	 * Returns the bounce speed change for a press of rank 0..4. Example: rank 3, heightGain 0,
	 * bounceSpeed 300 and speed 2 give 24 - (3 * 16 * 300 >> 10) = 24 - 14 = 10.
	 */
	private int computeLift(int rank, int bounceSpeed, int speed)
	{
		// more lift for a better ranked bounce
        int lift = 0;

        if ( rank == 4 )
        {
            lift = 32;
        }
        else if ( rank == 3 )
        {
            lift = 24;
        }
        else if ( rank == 2 )
        {
            lift = 20;
        }
        else if ( rank == 1 )
        {
        	lift = 16;
        }

		// Parsed as ((4 - rank) * heightGain) << 2. Lower ranks lose more lift, and rank 4
		// loses none.
		lift -= (4 - rank) * heightGain << 2;

		// less lift for slower cars
		return lift - (3 * (18 - speed) * bounceSpeed >> 10);
	}

	/**
	 * Advances one car's hop state by one frame: judges presses in the air, integrates height in
	 * steps of at most 20 ticks, handles landing and launch, picks poses and flames, and records
	 * dirty rectangles when animating.
	 */
	private void updateCarPhysics(int[] d, boolean playerCar) {

		inputPressed = false;

		// true while input is ignored
		boolean locked;

		// Input counts only during a running round, and in showdowns only while the round is in
		// play.
		if ( !roundOver && (!showdownEvent || (showdownStep == 3)) )
		{
			locked = false;
		}
		else
		{
			locked = true;
		}

		int animChannel;
		int previousX;
		int previousGapY;
		int speed;

		if (playerCar)
		{
			animChannel = 0;
			previousX = carX;
			previousGapY = carGapY;
			// A press needs the 400 ms cooldown to be over; the cooldown starts only while budget
			// remains.
			inputPressed = (!locked) && (boostTimer == 0) && (upPressed || downPressed || leftPressed || rightPressed || firePressed);
			if (inputPressed && (d[7] > 0))
			{
				boostTimer = 400;
			}
			speed = hydraulicsLevel;
		}
		else
		{
			animChannel = 2;
			previousX = opponentOffsetX;
			previousGapY = opponentGapY;
			// The rival uses the larger of its difficulty and the player's hydraulics.
			speed = Math.max(difficulty, hydraulicsLevel);
		}

		int newMove = -1;

		if (d[0] == STATE_AIR) {

			int rank = 0;

			int height = d[2];

			boolean jumping = d[4] > 0;

			if (!playerCar) {
				// The rival presses when its bounce is weak, or while rising once its height
				// reaches bounceTarget sixteenths of levelTopLimit.
				inputPressed = (!locked) && (d[6] > 0) && ((d[5] < 150) || (jumping && (height >= (bounceTarget * (levelTopLimit >> 4)))));
			}

			if (inputPressed && d[7] > 0) {

				if (playerCar) {
					pressHeight = height;
					loadSlot(11, 5123, 1);
				}

				// A press with a weak bounce resets it to 300 and restarts from the ground,
				// costing 3 budget.
				if (d[5] <= 150) {

					d[5] = 300;
					d[4] = d[5];
					d[2] = 0;
					d[0] = STATE_READY;
					d[6] = 0;
					rank = 1;

					if (playerCar && cheatEnabled && greatPresses && (height <= levelTopLimit)) {
						rank = 4;
					}
					showRankMessage(rank);

					d[7] = d[7] - 3;

					requestSound(1, 6);
				} else {

					// A lower height at the press gives a better rank: with defaults, up to 192 is
					// rank 4 and above 768 is rank 0.
					if (height <= levelLowLimit) {
						rank = 4;
					} else if (height <= levelMidLimit) {
						rank = 3;
					} else if (height <= levelHighLimit) {
						rank = 2;
					} else if (height <= levelTopLimit) {
						rank = 1;
					}

					if (playerCar && cheatEnabled && greatPresses && (height <= levelTopLimit)) {
						rank = 4;
					}

					if (playerCar) {

						showRankMessage(rank);
						carState = (byte) rank;
						// A press on the way down without a rank shows text 144.
						if (!jumping && rank <= 0) {

							showDialog(getString(144));

							messageTimer = 750;
						}
					}

					int velocity = d[5];

					if (rank > 0) {

						// A good press costs 2 budget.
						d[7] = d[7] - 2;

						// While rising, the stored press window value plus lift raises both
						// speeds; while falling, lift is added and the car restarts from the
						// ground.
						if (jumping) {
							int newVelocity = d[6];

							newVelocity = newVelocity + computeLift(rank, velocity + newVelocity, speed);

							d[5] = d[5] + newVelocity;
							d[4] = d[4] + newVelocity;

						} else {

							velocity = computeLift(rank, velocity, speed);

							d[5] = d[5] + velocity;
							d[2] = 0;
							d[0] = STATE_READY;
							d[4] = d[5];
						}

						// Bounce speed never drops below 300; any shortfall is added to the
						// vertical speed.
						if (d[5] < 300) {
							velocity = (300 - d[5]);
							d[5] = 300;
							d[4] = d[4] + velocity;
						}

						requestSound(1, 6);
					} else {

						// A bad press costs 1 budget.
						--d[7];
						requestSound(1, 5);
					}

					// end jump
					d[6] = 0;
				}
			}

			// Air time advances with speed and overall peak. For example, hydraulicsLevel 0, d[3] 0 and
			// frameTicks 50 give 16 * 50 >> 5 = 25, done as steps of 20 and 5.
			int frameDelta = ((16 + hydraulicsLevel + (3 * d[3] >> 12)) * frameTicks) >> 5;

			// move in steps of at most 20 ticks
			while ((d[0] == STATE_AIR) && (frameDelta > 0)) {

				int stepTicks;

				if (frameDelta > 20) {
					stepTicks = 20;
					frameDelta -= 20;
				} else {
					stepTicks = frameDelta;
					frameDelta = 0;
				}

				if (d[2] <= levelTopLimit) {
					// Below levelTopLimit time runs at 7/8.
					stepTicks = (stepTicks * 7) >> 3;
				}

				// gravity
				if (d[2] > 0) {
					// Gravity removes 5/4 per tick, only above the ground.
					d[4] = d[4] - ((5 * stepTicks) >> 2);
				}

				// Height grows by speed times ticks over 32.
				d[2] = d[2] + ((d[4] * stepTicks) >> 5);

				// Slot 8 holds the peak of the current jump. Slot 3 only grows, and updateHop
				// compares it with goalHeight.
				if (d[2] > d[8]) {
					d[8] = d[2];

					if (d[2] > d[3]) {
						d[3] = d[2];
					}
				}

				// The rival stops stepping at its press point so it can press on the next frame.
				if (!playerCar && !locked && d[6] > 0 && (d[5] < 150 || (d[4] > 0 && d[2] >= (bounceTarget * (levelTopLimit >> 4))))) {
					break;
				}
			}

			// Landing without a press ends the bounce and keeps 7/8 of the bounce speed: 300 gives
			// a window value of 37 and 263.
			if (!jumping && d[2] <= 0) {

				if (rank <= 0) {

					// landed without a bounce
					d[0] = STATE_READY;

					newMove = 19;

					d[2] = 0;
					if (playerCar) {
						carGapY = 0;
					} else {
						opponentGapY = 0;
					}

					d[6] = d[5] >> 3;
					d[5] = d[5] - d[6];
					d[4] = d[5];

					// The cheat restores the full bounce speed and opens the window.
					if (playerCar && cheatEnabled && greatPresses) {
						d[5] = d[5] + d[6];
						d[4] = d[5];
						d[6] = 1;
					}

					// The car leaves the race when its budget is spent or the round ended.
					if ((d[7] <= 0) || roundOver || (showdownEvent && (showdownOver || showdownStep != 3))) {
						// car is out of the race
						d[6] = -1;
					}

					if (d[4] > 0) {
						requestSound(1, 5);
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
					if (opponentOffsetX != opponentTargetX) {
						updateAnimation(false, frameTicks >> 3);
					}

					opponentGapY = (2*height)>>8;
				}
			} else {

				if (playerCar) {
					carGapY = 0;
				} else {
					opponentGapY = 0;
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

					// Above 3360 the car rises by 3/256 of the excess.
					int finalOffset = height - 3360;
					if (finalOffset > 0) {
						if (playerCar) {
							carGapY += (3*finalOffset) >> 8;
						} else {
							opponentGapY += (3*finalOffset) >> 8;
						}
					}
				}
			}

			// A locked car that landed stops here.
			if (locked && d[2] <= 0) {
				return;
			}
		}

		inputPressed = false;

		// On the ground the car launches: flames by last peak, a new jitter target after a fast
		// bounce, then back into the air.
		if (d[0] == STATE_READY) {

			if (playerCar) {
				carGapY = 0;

				flameX = carBaseX + (carX - carOffset);

				// A peak above 3000 gives the big flame, a second one at fast bounce speed; above
				// 1700 the small flame.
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
				opponentGapY = 0;

				rivalFlameX = opponentBaseX + (opponentOffsetX - carOffset);

				if (d[8] > 3000) {
					rivalFlameState = 2;
					loadSlot(14, 5120, 1);

					if (d[5] > 600) {
						rivalFlameState = 3;
					}

				} else if (d[8] > 1700) {
					rivalFlameState = 1;
					loadSlot(14, 5120, 0);
				}

				if (animating && rivalFlameState > 0) {
					renderSpriteRect(bodySprites, 14, rivalFlameX, opponentBaseY, 0, rectBuffer);

					if (rivalFlameState == 3) {

						renderSpriteRect(bodySprites, 14, rivalFlameX + opponentSprites[1].width, opponentBaseY, 2, rectBufferB);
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
					opponentTargetX = (takeRandomBits(3) * carOffset) >> 3;
				}
			}

			d[0] = STATE_AIR;
			d[8] = 0;

			// A launch at 187 or less becomes a dead stop.
			if (d[4] <= 187) {
				d[4] = 0;
				d[5] = 0;
			}

			if (!playerCar) {

				// The rival picks a new press point: 0..7, sometimes 1, and higher at low
				// difficulty.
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

		int slot = 0;

		int[] frameRects = carFrameRects;

		if (!playerCar) {
			frameRects = rivalFrameRects;
		}

		// The previous rectangle of the car is taken from the frame cache and shifted to the old
		// jitter and lift.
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
				slot = 2;

				System.arraycopy(frameRects, frame<<2, itemRects, 8, 4);
				dirtyFlags[2] = dirtyFlags[2] | ((previousX != carX) || (previousGapY != carGapY));
			} else {
				slot = 4;
				System.arraycopy(frameRects, frame<<2, itemRects, 16, 4);
				dirtyFlags[4] = dirtyFlags[4] | ((previousX != opponentOffsetX) || (previousGapY != opponentGapY));
			}

			// area covered at the previous position
			itemRects[slot<<2] = itemRects[slot<<2] + previousX - carOffset;
			itemRects[(slot<<2)+1] = itemRects[(slot<<2)+1] - previousGapY;
		}

		// A new pose replaces the animation; otherwise the current one advances.
		if (newMove >= 0 && (newMove != d[1])) {

			d[1] = newMove;

			if (playerCar) {
				currentMove = newMove;
			} else {
				opponentMove = newMove;
			}

			playMoveAnimation(playerCar, newMove);

			if (animating) {

				dirtyFlags[slot] = true;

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

		// The new rectangle is added to the dirty slot, measured once per frame index.
		if (animating && (dirtyFlags[slot])) {

			if (playerCar) {
				if (frameRects[(frame<<2) + 2] == 0) {
					// recalc width and height
					renderSpriteRect(carSprites, 0, carBaseX, carBaseY, 0, rectBuffer);

					System.arraycopy(rectBuffer, 0, frameRects, frame<<2, 4);
				} else {
					System.arraycopy(frameRects, frame<<2, rectBuffer, 0, 4);
				}

				rectBuffer[0] = rectBuffer[0] + carX - carOffset;
				rectBuffer[1] = rectBuffer[1] - carGapY;
			} else {
				if (frameRects[(frame<<2) + 2] == 0) {
					// recalc width and height
					renderSpriteRect(opponentSprites, 2, opponentBaseX, opponentBaseY, 0, rectBuffer);

					System.arraycopy(rectBuffer, 0, frameRects, frame<<2, 4);
				} else {
					System.arraycopy(frameRects, frame<<2, rectBuffer, 0, 4);
				}

				rectBuffer[0] = rectBuffer[0] + opponentOffsetX - carOffset;
				rectBuffer[1] = rectBuffer[1] - opponentGapY;
			}

			unionRect(itemRects, slot<<2, rectBuffer, 0);
		}
    }

	private void resetLanes( )
	{
		// All six visible lanes start empty.
		laneCount = 6;

		laneOffset = 0;

		for (int i = 5; i >= 0; i--)
		{
			laneStates[i] = -1;
		}

		opponentMove = 0;
	}

	private void fillLanePattern()
	{
		// Refills the ring to 6 entries, putting gaps before each move.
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

			if (danceEvent)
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
				// Freestyle lanes hold the placeholder 4; the pressed direction is written in when
				// judged.
				laneStates[index] = 4;
			}

			laneCount++ ;
		}
	}

    private void updateStage(int speed) {
        // Before the race the 3000 ms countdown runs with the timing display at 0.
        if (!inRace) {
            timer -= frameTicks;
            if (timingLevel != 0) {
                timingLevel = 0;
                loadSlot(9, 5122, timingLevel);
            }
            if (timer <= 0) {
                inRace = true;
                errorText = null;
                showDialog(getString(234));
                moveHit = moveFailed = false;
                chain = 0;
                // Input opens after 1950 ms, three beats of 650.
                boostTimer = 1950;
                resetLanes();
                timer = 650;
                isRunning = false;
                carState = -1;
            }
            updateCarFrame(true, true);
            advanceTimer(0, frameTicks);
            return;
        }

        // A failed dance move replays for one beat before lanes restart.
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
            // Example: step 50, speed 4 and chain 16 give 50 + (50 * 6 >> 3) = 87.
            int elapsed = step + (step * (speed + (chain >> 3)) >> 3);
            timer -= elapsed;
            boostTimer -= elapsed;
            int nextMove = -1;
            // At the end of each beat the lane at the head is judged and the ring advances.
            if (timer <= 0) {
                carState = laneStates[laneOffset];
                // A move that was not pressed counts as a miss.
                if (laneStates[laneOffset] >= 0 && !moveHit) {
                    if (danceEvent) {
                        isRunning = true;
                        boostTimer = 1950;
                    } else {
                        laneOffset++;
                        laneCount--;
                        if (laneOffset >= 12)
                            laneOffset = 0;
                        if (laneCount < 0)
                            laneCount = 0;
                    }
                    showRankMessage(0);
                    chain = 0;
                    if (!moveFailed) {
                        showDialog(getString(145));
                        messageTimer = 750;
                        misses++;
                        requestSound(1, 5);
                    }
                } else {
                    if (!moveHit)
                        errorText = null;
                    laneOffset++;
                    laneCount--;
                    if (laneOffset >= 12)
                        laneOffset = 0;
                    if (laneCount < 0)
                        laneCount = 0;
                }
                moveHit = moveFailed = false;
                if (isRunning) {
                    setMove(true, true, 0);
                    // A dance miss replays the move and waits a beat before the lanes restart.
                    timer = 650;
                    return;
                }
                fillLanePattern();
                timer = 650;
            }
            byte dir = getDirection();
            // Distance from the middle of the 650 beat; smaller is better timing.
            int dist = Math.abs(timer - 325);
            // Only one input per beat is judged, because moveHit and moveFailed stay set until
            // the beat ends (the timer <= 0 block above).
            if (boostTimer <= 0 && dir >= 0 && !moveHit && !moveFailed && currentMove != 18) {
                if (laneStates[laneOffset] >= 0) {
                    nextMove = resolveMove(currentMove, dir, true);
                    if (danceEvent)
                        moveHit = (dir == laneStates[laneOffset]);
                    else {
                        moveHit = (nextMove != currentMove);
                        laneStates[laneOffset] = dir;
                    }
                    moveFailed = !moveHit;
                    if (cheatEnabled && greatPresses) {
                        moveHit = true;
                        moveFailed = false;
                    }
                    if (moveHit) {
                        // Gain by timing: under 81 gives 4, under 162 gives 3, under 243 gives 2,
                        // else 1.
                        int gain = (dist < 81 ? 4 : (dist < 162 ? 3 : (dist < 243 ? 2 : 1)));
                        if (cheatEnabled && greatPresses)
                            gain = 4;
                        nitroCharge += gain;
                        chain++;
                        showRankMessage(gain);
                        requestSound(1, 4);
                        if (chain > bestChain)
                            bestChain = chain;
                    } else {
                        showDialog(getString(146));
                        messageTimer = 750;
                        nextMove = currentMove;
                        misses++;
                        requestSound(1, 5);
                        // A wrong move costs 512 progress, a full crowd level.
                        progress -= 512;
                        if (progress < 0)
                            progress = 0;
                    }
                } else {
                    nextMove = currentMove;
                    moveFailed = true;
                    showDialog(getString(144));
                    messageTimer = 750;
                    misses++;
                    progress -= 256;
                    if (progress < 0)
                        progress = 0;
                }
                if (moveFailed) {
                    timingLevel = 0;
                    loadSlot(9, 5122, timingLevel);
                }
            }

            // Before a press the timing display follows the distance to the beat centre.
            if (!moveHit && !moveFailed) {
                int level = 0;
                if (laneStates[laneOffset] >= 0)
                    level = (dist < 81 ? 4 : (dist < 162 ? 3 : (dist < 243 ? 2 : 1)));
                if (level != timingLevel) {
                    timingLevel = (byte) level;
                    loadSlot(9, 5122, timingLevel);
                }
            }

            if (nextMove >= 0) {
                setMove(true, true, nextMove);
                return;
            }

            updateCarFrame(true, true);
            if (!advanceTimer(0, frameTicks) && playerMoveEnabled)
                setMove(true, false, currentMove);
        }
    }

    private void updateNitro() {
        // nitroTimer has three states. Above 0 it is running, below 0 it waits for countdown 15 to
        // expire, and 0 means idle until nitroCharge reaches 80.
        if (nitroTimer > 0) {
            if (!advanceTimer(15, frameTicks))
                loadSlot(15, 5121, 0);
            // In versus nitro only counts down during the player's input phase.
            if (versus)
                if (phase != 4)
                    return;
            nitroTimer -= frameTicks;
            if (nitroTimer <= 0) {
                loadSlot(15, 5121, 2);
                nitroTimer = -1;
                nitroCharge = 0;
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
            if (nitroCharge >= 80) {
                // A full charge gives 80 << 7 = 10240 ms of nitro.
                nitroTimer = nitroCharge << 7;
                // Nitro moves the player's target to the back and the rival's forward.
                frontRefX = 0;
                opponentTargetX = carOffset;
                boostActive = true;
                requestSound(1, 7);
                loadSlot(15, 5121, 1);
            }
        }
    }

    private void updateDance(int accuracyGoal, int maxMisses, int speed) {
        // Showdowns skip nitro.
        if (!showdownEvent)
            updateNitro();
        // Solo dance uses lanes; versus dance uses call and response.
        if (!versus)
            updateStage(speed);
        else
            updateSequence(speed, accuracyGoal);
        if (!inRace) return;

        // Once roundOver is set the result is fixed, and nothing below runs until updateShowdown
        // clears it.
        if (roundOver) return;

        if (misses >= maxMisses) {
            showDialog(getString(151));
            messageTimer = 3000;
            roundOver = true;
            roundWon = false;
        } else if (!recordRun || showdownEvent) {
            if (bestChain >= accuracyGoal) {
                showDialog(getString(231));
                messageTimer = 3000;
                roundOver = true;
                roundWon = true;
            }
        }
        if (roundOver) {
            if (versus) {
                patternMoves = null;
                patternCodes= null;
            }
            // Bits 2-3 of bitFlags form a counter that saturates at 3. updateFreestyle keeps a
            // separate one in bits 4-5.
            if (showHint && roundWon && ((bitFlags >> 2) & 0x3) < 3)
                bitFlags += 4;
        }
    }

    /**
     * Runs the call-and-response game: the rival plays a pattern of length moves, the player
     * repeats it, and each success adds a step; capacity sizes the pattern arrays.
     */
    private void updateSequence(int length, int capacity) {
        if (!inRace) {
            phase = 0;
            targetLength = length;
            inRace = true;
            timer = boostTimer = 0;
            stateStarted = inputPressed = false;
            errorText = null;
            extendPending = false;
            firstRun = true;
            patternCodes= null;
            patternMoves = null;
        } else {
            updateCarFrame(true, true);
            if (!advanceTimer(0, frameTicks) && playerMoveEnabled)
                setMove(true, false, currentMove);
            updateCarFrame(false, true);
            if (!advanceTimer(2, frameTicks) && opponentMoveEnabled)
                setMove(false, false, opponentMove);
        }

        // Phase 0 builds the pattern, or only its new last step, then pauses before the rival
        // plays it.
        if (phase == 0) {
            int lastMove = 0;
            // patternCodes is nulled when a round ends (in updateDance), which forces fresh arrays here.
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
                // Draws directions until the move changes; from pose 18 a code 0 is accepted as
                // is.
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
            stateStarted = false;
            phase = 2;
            nextPhase = 1;
            return;
        }

        // Phase 2 waits 2000 ms, or until fire, then enters nextPhase.
        if (phase == 2) {
            if (!stateStarted) {
                timer = 2000;
                stateStarted = true;
                if (!showdownEvent || titleText == null)
                    showDialog(getString(149));
                messageTimer = timer;
                return;
            }
            timer -= frameTicks;
            if (confirmPressed || firePressed)
                timer = 0;
            if (timer <= 0) {
                timer = 0;
                stateStarted = false;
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
            // Phase 1 plays the pattern: a first delay of (34 - difficulty/2) * 650 >> 5, then
            // each step after (9 - difficulty) * 650 >> 3; difficulty 2 gives 670 and 568.
            if (!stateStarted) {
                stepIndex = 0;
                setMove(false, false, 0);
                stateStarted = true;
                timer = ((34 - (difficulty >> 1)) * 650) >> 5;
                return;
            }
            timer -= frameTicks;
            if (timer <= 0) {
                if (stepIndex >= targetLength) {
                    stepIndex = 0;
                    stateStarted = false;
                    timer = 0;
                    setMove(false, true, 0);
                    inputPressed = false;
                    phase = 2;
                    nextPhase = 4;
                    return;
                }
                setMove(false, true, patternMoves[stepIndex]);
                requestSound(1, opponentMove == 18 ? 6 : 4);
                timer = ((9 - difficulty) * 650) >> 3;
                stepIndex++;
                return;
            }
            return;
        } else if (phase == 4) {
            // Phase 4 is the player's turn with a 5000 ms budget.
            if (!stateStarted) {
                stepIndex = 0;
                setMove(true, false, 0);
                stateStarted = true;
                boostTimer = 5000;
                inputPressed = false;
                timer = 0;
                return;
            }
            timer -= frameTicks;
            boostTimer -= frameTicks;
            inputPressed = (leftPressed || rightPressed || upPressed || downPressed);
            // Running out of time counts a miss and pauses.
            if (boostTimer <= 0) {
                misses++;
                boostTimer = 0;
                inputPressed = stateStarted = false;
                setMove(true, true, 0);
                requestSound(1, 5);
                stepIndex = 0;
                needsRedraw = true;
                extendPending = false;
                stateStarted = true;
                boostTimer = 2000;
                phase = 5;
                showRankMessage(0);
                showDialog(getString(147));
                return;
            }
            if (inputPressed && currentMove != 18) {
                byte dir = getDirection();
                int move = resolveMove(currentMove, dir, true);
                carState = dir;
                timer = 750;
                if (cheatEnabled && greatPresses)
                    dir = patternCodes[stepIndex];
                if (dir == patternCodes[stepIndex]) {
                    timingLevel = 1;
                    // Each correct answer adds 2500 ms, capped at 5000.
                    boostTimer += 2500;
                    if (boostTimer >= 5000)
                        boostTimer = 5000;
                    stepIndex++;
                    nitroCharge++;
                    // Chain is the average of the steps done and the pattern length.
                    chain = (stepIndex + targetLength) >> 1;
                    // Rank from time left: under 1250 gives 1, up to 3750 gives 3, more gives 4.
                    int rank = boostTimer < 1250 ? 1 : (boostTimer < 2500 ? 2 : (boostTimer < 3750 ? 3 : 4));
                    if (cheatEnabled && greatPresses)
                        rank = 4;
                    showRankMessage(rank);
                    requestSound(1, move == 18 ? 6 : 4);
                    if (stepIndex > bestChain)
                        bestChain = stepIndex;
                    if (stepIndex >= targetLength) {
                        showDialog(getString(148));
                        // Completing a pattern adds charge: length 6 gives 2.
                        nitroCharge += (targetLength - 4);
                        extendPending = true;
                        firstRun = false;
                        targetLength++;
                        if (targetLength > patternCodes.length && recordRun) {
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
                    // A negative value marks the wrong answer; render draws the icon by its
                    // absolute value.
                    carState *= -1;
                    misses++;
                    boostTimer = 2000;
                    needsRedraw = true;
                    phase = 5;
                    extendPending = false;
                    showRankMessage(0);
                    requestSound(1, 5);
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
                inputPressed = false;
                stateStarted = false;
                timer = 0;
                setMove(true, true, 0);
                phase = 0;
            }
            return;
        } else {
            return;
        }
    }

    private void updateFreestyle(int accuracyGoal, int carsLimit, int speed) {
        updateNitro();
        updateStage(speed);

        if (!inRace) return;

        if (!roundOver) {
            if (misses >= carsLimit) {
                showDialog(getString(151));
                messageTimer = 3000;
                roundOver = true;
                roundWon = false;
            } else if (!recordRun) {
                if (bestChain >= accuracyGoal) {
                    showDialog(getString(231));
                    messageTimer = 3000;
                    roundOver = true;
                    roundWon = true;
                }
            }

            // The freestyle hint counter counts wins while the hint shows.
            if (roundOver && showHint &&
                    roundWon && ((bitFlags >> 4) & 0x3) < 3)
                bitFlags += 0x10;
        }
    }

    private void updatePractice() {
        if (!inRace) {
            timer -= frameTicks;
            if (anyKeyPressed || timer <= 0) {
                inRace = true;
                showDialog(null);
                errorText = null;
                timer = 0;
            }
        }

        updateCarFrame(true, true);

        // difficultyBias slows the car animation: 2 halves the time passed.
        if(!advanceTimer(0, frameTicks >> (difficultyBias >> 1)) && playerMoveEnabled)
            setMove(true, false, currentMove);

        if (timer > 0) {
            timer -= frameTicks;
            if(timer <= 0)
                errorText = null;
        }

        byte dir;
        // Any direction moves the car; an unchanged move shows text 248.
        if ((dir = getDirection()) >= 0 && currentMove != 18) {
            int move;
            if ((move = resolveMove(currentMove, dir, true)) != currentMove)
                requestSound(1, move == 18 ? 6 : 4);
            else {
                showDialog(getString(248));
                messageTimer = 750;
                requestSound(1, 5);
                if (hydraulicsLevel < 6) {
                    // check whether the move would work at a higher level
                    int savedSpeed = hydraulicsLevel;
                    hydraulicsLevel = 6;
                    // Checks whether the move exists at level 6 to show hint 290.
                    if (move != resolveMove(currentMove, dir, true)) {
                        errorText = getString(290);
                        timer = messageTimer;
                    }
                    hydraulicsLevel = savedSpeed;
                }
            }
            setMove(true, true, move);
        }
    }

    private void updateShowdown(int lapGoal) {
        // Outside the play step the cars keep posing.
        if (showdownStep != 3) {
            int stat = lookupStat(currentCar, 2, rimsIndex, 3);
            if (!crashed || stat == 3092 || stat == 3093)
                updateCarFrame(true, true);
            if (showdownStep != 5 || !hopEvent) {
                if (!advanceTimer(0, frameTicks))
                    setMove(true, false, currentMove);
                advanceTimer(2, frameTicks);
            }
            if (!crashed && showdownStep != 1 && showdownStep != 5 && !hopEvent)
                updateCarFrame(false, true);
        }

        if (!initialized) {
            showdownStep = 0;
            hopEvent = danceEvent = versus = crashed = false;
            initialized = true;
        }

        // showdownStep drives the round flow. 0 picks a mode at random, 8 sets up the opponent, 1
        // or 2 brings it into place, 3 plays the round, and 5 or 6 waits for the cooldown and
        // slides out.
        if (showdownStep == 0) {
            // A coin flip picks hop or dance for the round.
            if (takeRandomBits(1) == 0) {
                hopEvent = true;
                initState(carValues, hydraulicsLevel);
                initState(rivalCarValues, Math.max(difficulty, hydraulicsLevel));
                bestHeight = heightFeet = heightInches = 0;
                timer = 3000;
                nextShowdownStep = 1;
            } else {
                danceEvent = true;
                bestChain = 0;
                nextShowdownStep = 2;
            }
            inRace = false;
            showdownStep = 8;
            return;
        }

        if (showdownStep == 8) {
            showdownStep = nextShowdownStep;
            opponentMove = 0;
            playMoveAnimation(false, opponentMove);
            if (hopEvent)
            {
                seekStop = true;
                offsetCurrent = 0;
            }
            else {
                // A dance rival slides in from the left or right.
                offsetCurrent = (takeRandomBits(1) == 0) ? screenWidth : -screenWidth;
                versus = true;
            }
            offsetTarget = 0;
            return;
        }

        if (showdownStep == 1) {
            // A hop round starts once the scene stopped at a stop.
            if (crashed) {
                versus = true;
                opponentBaseX += offsetCurrent;
                offsetCurrent = 0;
                showdownStep = 3;
                meterDirty = true;
                showDialog(getString(59));
                return;
            }
            if (nextStop < 0)
                return;
            if (offsetCurrent != 0) {
                moveRivalOffset(true);
                return;
            }
            offsetTarget = 0;
            // The rival starts off screen by the distance to the stop.
            offsetCurrent = (scrollX - (stopPositions[nextStop] - screenWidth)) * -1;
            versus = true;
            return;
        }

        if (showdownStep == 2) {
            if (moveRivalOffset(false)) {
                showdownStep = 3;
                showDialog(getString(60));
            }
            return;
        }

        if (showdownStep == 3) {
            if (hopEvent)
                updateHop(goalInches);
            else {
                updateDance(eventGoal, missLimit, beatLevel);
                // nitroCharge is cleared on every frame of this state, so points do not carry over
                // between frames here.
                nitroCharge = 0;
            }
            if (!roundOver)
                return;

            roundOver = false;
            if (!roundWon) {
                showdownOver = true;
                return;
            }
            roundWon = false;
            // Each won round counts a lap; a normal showdown ends when lapGoal is reached.
            lapsDone++;
            if (!recordRun) {
                if (lapsDone >= lapGoal)
                    roundWon = true;
            }
            else {
                if (danceEvent)
                    eventGoal++;
                if (lapsDone < 24)
                    difficulty = (byte)Math.max(difficulty, lapsDone >> 2);
            }
            cooldown = 3000;
            showdownStep = 6;
            if (crashed) showdownStep = 5;
            offsetTarget = screenWidth;
            needsRedraw = true;
            if (hopEvent) {
                if (meterLevel > 0) {
                    meterLevel = 0;
                    loadSlot(7, 5125, meterLevel);
                    meterDirty = true;
                }
                if (carValues[6] < 0) {
                    currentMove = 0;
                    playMoveAnimation(true, currentMove);
                }
                if (rivalCarValues[6] < 0) {
                    opponentMove = 0;
                    playMoveAnimation(false, opponentMove);
                }
            }
            danceEvent = false;
            return;
        }

        if (showdownStep != 5 && showdownStep != 6)
            return;

        // After the round the cars finish bouncing during the cooldown.
        if (cooldown > 0) {
            if ((cooldown -= frameTicks) <= 0) {
                hopEvent = false;
                carGapY = opponentGapY = cooldown = 0;
                currentMove = 0;
                playMoveAnimation(true, currentMove);
            }
            if (hopEvent) {
                if (carValues[6] >= 0) {
                    updateCarPhysics(carValues, true);
                    if (carValues[6] < 0) {
                        currentMove = 0;
                        playMoveAnimation(true, currentMove);
                    }
                }
                if (rivalCarValues[6] >= 0) {
                    updateCarPhysics(rivalCarValues, false);
                    if (rivalCarValues[6] < 0) {
                        opponentMove = 0;
                        playMoveAnimation(false, opponentMove);
                    }
                }
                hopEvent = carValues[6] >= 0 || rivalCarValues[6] >= 0;
            }
            return;
        }
        if (crashed)
            resumeDriving = true;

        // The rival slides out; then either the showdown ends or a new round starts.
        if (moveRivalOffset(showdownStep == 5)) {
            errorText = null;
            if (roundWon) {
                showdownOver = true;
                showDialog(getString(230));
                messageTimer = 3000;
            }
            else {
                showdownStep = 0;
                versus = false;
            }
        }
    }

    /**
     * Returns the move reached from move by direction dir (0 up, 1 down, 2 left, 3 right).
     * Example: move 0 with dir 2 gives 3, and move 1 with dir 0 gives 5.
     */
    private static int resolveMove(int move, byte dir, boolean allowSpecial) {
        // Out-of-range moves reset to 0; 18 is accepted only with allowSpecial.
        if (move < 0 || (move > 8 && (!allowSpecial || move != 18)))
            return 0;

        // An invalid direction keeps the move.
        if (dir < 0 || dir > 3)
            return move;
        int result = move;
        // Move 18 behaves like 5 for the table below, while result keeps 18 if nothing matches.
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
        if ((hydraulicsLevel < 2 && (result == 7 || result == 8))
                || (hydraulicsLevel < 4 && result == 18))
            result = move;
        return result;

    }

    private void setMove(boolean forPlayer, boolean enabled, int move) {
        // Win and lose poses are never set through this method.
        if(move == 28 || move == 27)
            return;
        if (forPlayer) {
            // A disabled 18 falls back to 5 and is enabled.
            if(move == 18 && !enabled) {
                currentMove = 5;
                enabled = true;
            }
            else if(move >= 0)
                currentMove = move;
            move = currentMove;
            playerMoveEnabled = enabled;
        } else {
            if(move == 18 && !enabled) {
                opponentMove = 5;
                enabled = true;
            }
            else if(move >= 0)
                opponentMove = move;
            move = opponentMove;
            opponentMoveEnabled = enabled;
        }
        // Enabled moves 0..8 are sent to playMoveAnimation as 9..17 (enabled 3 becomes 12). Disabled moves
        // and 18 go through unchanged.
        if(move <= 8 && enabled)
            move += 9;

        playMoveAnimation(forPlayer, move);
    }

    /**
     * Soft key labels: right label at the bottom-right corner, left label at the bottom-left.
     */
    private void drawLabels(Graphics graphics, String rightLabel, String leftLabel) {
        setFontMode(32);
        if (rightLabel != null)
            drawText(graphics, rightLabel, screenWidth - 4, screenHeight - 4, Graphics.BASELINE | Graphics.RIGHT);
        if (leftLabel != null)
            drawText(graphics, leftLabel, 4, screenHeight - 4, Graphics.BASELINE | Graphics.LEFT);
    }

   private void drawDashboard(Graphics g) {
      int centerX = screenWidth >> 1;
      int y = sceneHeight - 10;
      // The hint appears while a move waits on the head lane.
      if (this.showHint && this.inRace && this.laneStates[this.laneOffset] >= 0 && !this.moveHit && !this.moveFailed) {
         drawSprite(g, this.menuSprites, 8, screenWidth >> 1, y - 10, 0);
      }

      drawSprite(g, this.roadSprites, 9, centerX, y, 0);
      int x = centerX + 8;
      if (this.inRace) {
         if (this.roundOver) {
            // After the round the lanes slide right as countdown runs down.
            x += 2000 - this.countdown - (3 * this.timer >> 7);
         }

         int startX;
         if (!this.isRunning) {
            if (this.carState >= 0) {
               SpriteFrame[] icons;
               byte iconIndex;
               if (this.freestyleEvent && this.carState == 4) {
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

            // Lanes move left by 3/128 pixel per timer unit, 15 pixels over a beat.
            startX = x - (3 * this.timer >> 7);
         } else {
            startX = x + (650 - this.timer);
         }

         int iconX = startX;
         int slot = this.laneOffset;
         // the move queue is a ring of 12 entries; six of them are shown
         for (int k = 6; k > 0; k--) {
            if (slot >= 12) {
               slot -= 12;
            }

            if (this.laneStates[slot] >= 0) {
               byte move = this.laneStates[slot];
               SpriteFrame[] icons;
               byte iconIndex;
               if (this.danceEvent) {
                  if (k == 6) {
                     if (!this.moveHit && !this.moveFailed) {
                        icons = this.doorSprites;
                        iconIndex = move;
                     } else if (this.moveHit) {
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
                  if (this.moveHit) {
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

            // Lanes are drawn right to left, 16 pixels apart.
            iconX -= 16;
            slot++;
         }
      }
   }

   private boolean isOnScreen(int x, int width) {
      int screenX;
      // x is taken relative to scrollX; partly visible items count.
      if ((screenX = x - this.scrollX) < screenWidth && screenX + width >= 0) {
         return true;
      }
      return false;
   }

   private void updateCarFrame(boolean player, boolean advance) {
      // Animation time is capped at 75 ms per frame.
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
         // The rival frame comes from slot 3.
         this.opponentSprites[0] = this.opponentFrames[steerData[0]];
      }
   }

   /**
    * Steps offsetCurrent toward offsetTarget by scrollStep, or 3/4 of it when not at full speed;
    * returns true when it arrived this call.
    */
   private boolean moveRivalOffset(boolean fullSpeed) {
      if (this.offsetCurrent != this.offsetTarget) {
         int step = this.scrollStep;
         if (!fullSpeed) {
            // Example: scrollStep 5 gives 3; at least 1.
            step = Math.max(3 * step >> 2, 1);
         }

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
      // scrollStep stays 0 when nothing scrolls.
      this.scrollStep = 0;
      if (this.resumeDriving) {
         this.resumeDriving = false;
         this.slowdownTime = 2400;
         this.crashed = false;
      }

      if (!this.crashed) {
         this.slowdown = 0;
         // Timed slowdown and stop seeking apply outside lane modes and in showdowns.
         if (!this.freestyleEvent && (!this.danceEvent || this.showdownEvent)) {
            if (this.slowdownTime > 0) {
               this.slowdownTime -= frameTicks;
               this.slowdown = 3;
               // The slowdown fades as slowdownTime falls: 3, then 2 below 1200, 1 below 600.
               if (this.slowdownTime < 600) {
                  this.slowdown = 1;
               } else if (this.slowdownTime < 1200) {
                  this.slowdown = 2;
               }
            }

            if (this.seekStop) {
               if (this.nextStop < 0) {
                  // pick the closest stop behind the current scroll position
                  int nearest = 0;
                  for (int k = this.stopCount - 1; k >= 0; k--) {
                     int position;
                     if ((position = this.stopPositions[k]) < this.scrollX && position > nearest) {
                        this.nextStop = k;
                        nearest = position;
                     }
                  }
               } else if (this.scrollX <= this.stopPositions[this.nextStop]) {
                  int stopDistance;
                  // The stop lies behind the scroll position once passed. stopDistance reaches zero
                  // when the gap equals one screen width, and scrolling halts there with
                  // scrollStep left at 0.
                  if ((stopDistance = screenWidth - (this.stopPositions[this.nextStop] - this.scrollX)) <= 0) {
                     this.crashed = true;
                     this.seekStop = false;
                     this.nextStop = -1;
                     return;
                  }

                  // Slows harder as the halt nears. With a width of 176, slowdown is 2 when
                  // stopDistance is under 22 and 1 when under 44. This overrides the timed slowdown.
                  if (stopDistance < screenWidth >> 3) {
                     this.slowdown = 2;
                  } else if (stopDistance < screenWidth >> 2) {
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

         int ticks = this.scrollAccumulator >> 3;
         this.scrollAccumulator -= ticks << 3;
         // Example: frameTicks 50 gives 6 ticks with 2 carried; speed 5 gives 13 * 5 * 6 >> 7 = 3
         // pixels.
         this.scrollStep = 13 * (5 + boost - this.slowdown) * ticks >> 7;
         this.scrollStep = Math.max(this.scrollStep, 1);
         this.scrollX -= this.scrollStep;
         if (this.scrollX < 0) {
            // Below 0 the scroll wraps to the far end minus one screen and 4 pixels.
            this.scrollX += this.pixelCols - screenWidth - 4;
         }

         setCamera(-this.scrollX, -this.cameraY);
      }
   }

   private void drawCars(Graphics g, boolean withBackground) {
      if (withBackground) {
         drawFrame(g);
      }

      // The player car is drawn at its anchor plus jitter minus carOffset.
      int x = carBaseX + (this.carX - carOffset);
      int rivalDrawX = opponentBaseX + this.offsetCurrent + (this.opponentOffsetX - carOffset);
      this.carSprites[1].paint(g, x, carBaseY + 2, 0);
      if (this.versus) {
         this.opponentSprites[1].paint(g, rivalDrawX, opponentBaseY + 2, 0);
      }

      if (this.nitroTimer != 0) {
         int frame = 2;
         // currentMove 0 to 8 picks frames 2 to 10. Any other pose uses frame 2.
         if (currentMove <= 8) {
            frame = 2 + currentMove;
         }

         // The nitro mark follows the offset of the move frame.
         drawSprite(g, this.markSprites, 15, x + this.carSprites[frame].offsetX, carBaseY + this.carSprites[frame].offsetY, 0);
      }

      short width = this.carSprites[1].width;
      if (this.flameState > 0) {
         drawSprite(g, this.bodySprites, 13, this.flameX, carBaseY, 0);
      }

      if (this.flameState == 3) {
         drawSprite(g, this.bodySprites, 13, this.flameX + width, carBaseY, 2);
      }

      if (this.versus) {
         updateCarFrame(true, false);
      }

      drawSprite(g, this.carSprites, 0, x, carBaseY - carGapY, 0);
      for (int wheel = 3; wheel >= 0; wheel--) {
         if (this.wheelAnimating[wheel]) {
            // Wheel effects sit at quarter steps along the body.
            drawSprite(g, this.digitSprites, 16 + wheel, x + ((wheel + 1) * width >> 2), carBaseY, 0);
         }
      }

      if (this.versus) {
         short rivalWidth = this.opponentSprites[1].width;
         if (this.rivalFlameState > 0) {
            drawSprite(g, this.bodySprites, 14, this.rivalFlameX, opponentBaseY, 0);
         }

         if (this.rivalFlameState == 3) {
            drawSprite(g, this.bodySprites, 14, this.rivalFlameX + rivalWidth, opponentBaseY, 2);
         }

         updateCarFrame(false, false);
         drawSprite(g, this.opponentSprites, 2, rivalDrawX, opponentBaseY - opponentGapY, 0);
         for (int wheel = 7; wheel >= 4; wheel--) {
            if (this.wheelAnimating[wheel]) {
               drawSprite(g, this.digitSprites, 16 + wheel, rivalDrawX + ((wheel - 4 + 1) * rivalWidth >> 2), opponentBaseY, 0);
            }
         }
      }
   }

   private void drawStatusBar(Graphics g) {
      boolean showBadge = this.screenState == 8;
      if (this.needsRedraw || this.meterDirty) {
         if (!this.hopEvent && !this.showdownEvent) {
            this.backgroundSprites[0].paint(g, 0, sceneHeight, 0);
            drawSprite(g, this.backgroundSprites, 7, 21, sceneHeight + 20, 0);
            drawSprite(g, this.backgroundSprites, 7, 21, sceneHeight + 20, 2);
            if (showBadge) {
               // Grouping is (height of floor sprite 5 - height of sprite 10) >> 1.
               int badgeX = this.floorSprites[5].height - this.floorSprites[10].height >> 1;
               this.floorSprites[10].paint(g, badgeX, screenHeight, 0);
            }
         } else {
            drawSprite(g, this.backgroundSprites, 7, 0, sceneHeight, 0);
            if (this.needsRedraw) {
               this.backgroundSprites[2].paint(g, 0, sceneHeight, 0);
               this.backgroundSprites[3].paint(g, 0, sceneHeight, 0);
               this.backgroundSprites[4].paint(g, 0, sceneHeight, 0);
               this.backgroundSprites[5].paint(g, 0, sceneHeight, 0);
            }
         }

         // Dirty flags clear only after drawing. needsRedraw forces every part regardless of them.
         this.meterDirty = false;
      }

      if ((this.hopEvent || this.showdownEvent) && this.needsRedraw) {
         this.backgroundSprites[6].paint(g, 0, sceneHeight, 0);
         if (showBadge) {
            int badgeX = this.floorSprites[5].height - this.floorSprites[10].height >> 1;
            this.floorSprites[10].paint(g, badgeX, screenHeight, 0);
         }
      }

      if (this.needsRedraw || this.redrawBar) {
         this.floorSprites[0].paint(g, 0, sceneHeight, 0);
         drawSprite(g, this.crateSprites, 12, 41, sceneHeight + 7, 0);
         this.redrawBar = false;
      }

      if (this.needsRedraw) {
         this.floorSprites[1].paint(g, 0, sceneHeight, 0);
         this.floorSprites[2].paint(g, 0, sceneHeight, 0);
         this.floorSprites[3].paint(g, 0, sceneHeight, 0);
         this.floorSprites[4].paint(g, 0, sceneHeight, 0);
         this.floorSprites[5].paint(g, 0, sceneHeight, 0);
         this.floorSprites[6].paint(g, 0, sceneHeight, 0);
         this.floorSprites[7].paint(g, 0, sceneHeight, 0);
         this.floorSprites[8].paint(g, 0, sceneHeight, 0);
         this.floorSprites[9].paint(g, 0, sceneHeight, 0);
         g.setColor(0);
         int boxWidth = this.floorSprites[1].width + this.floorSprites[2].width + this.floorSprites[3].width + this.floorSprites[4].width;
         int boxX = screenWidth - boxWidth - this.floorSprites[9].width;
         int boxY = sceneHeight + this.floorSprites[1].height;
         int boxHeight = 45 - this.floorSprites[1].height - this.floorSprites[5].height;
         g.fillRect(boxX, boxY, boxWidth, boxHeight);
         g.setColor(2960690);
         g.drawLine(boxX, boxY + boxHeight - 2, boxX + boxWidth - 2, boxY + boxHeight - 2);
         // The trim lines use half the palette colour.
         g.setColor((this.carPalette[9] & 0xff) >> 1, (this.carPalette[10] & 0xff) >> 1, (this.carPalette[11] & 0xff) >> 1);
         g.drawLine(boxX + 1, boxY + 1, boxX + 1, boxY + boxHeight - 3);
         int lineY = sceneHeight + 8 + 15 - 1;
         g.drawLine(boxX + 2, lineY, boxX + boxWidth - 2, lineY);
      }

      if (this.needsRedraw || this.beatFlag) {
         // meter history is a ring of 11 columns
         for (int column = 10; column >= 0; column--) {
            int columnX = 72 + column * 9;
            int columnY = sceneHeight + 8;
            int entry;
            // Columns run from the newest slot.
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

      setFontMode(0);
      String text = null;
      if (!this.showdownEvent || this.showdownStep == 3) {
         // Grouping is (showdown and dance) or (not record and dance or freestyle).
         if (this.showdownEvent && this.danceEvent || !this.recordRun && (this.danceEvent || this.freestyleEvent)) {
            StringBuffer buffer = new StringBuffer();
            // English shows text 249 before the goal; other languages show a colon and an image
            // row.
            buffer.append(this.languageIndex == 0 ? getString(249) : ":  ");
            text = buffer.append(this.eventGoal).toString();
         }

         if (text != null) {
            // The text ends at x 172.
            drawText(g, text, 172, sceneHeight + 29, Graphics.TOP | Graphics.RIGHT);
            if (this.languageIndex > 0) {
               try {
                  int textWidth = substringWidth(text, 0, text.length()) + 2;
                  // A 37x5 window left of the text shows one 5-pixel row of textImage, chosen by
                  // languageIndex starting at 1. The clip is reset to the full screen afterward.
                  g.setClip(172 - textWidth - 37, sceneHeight + 29 + 1, 37, 5);
                  g.drawImage(this.textImage, 172 - textWidth, sceneHeight + 29 + 1 - (this.languageIndex - 1) * 5, Graphics.TOP | Graphics.RIGHT);
                  g.setClip(0, 0, screenWidth, screenHeight);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }
   }

   private void drawHeightGauge(Graphics g) {
      short width = this.bonusSprites[1].width;
      int best = this.carValues[3];
      // Values map to pixels at 9/512, so 1024 becomes 18 pixels and levelTopLimit 768 becomes 13.
      int playerHeight = 9 * this.carValues[3] >> 9;
      int rivalHeight = this.versus ? 9 * this.rivalCarValues[3] >> 9 : 0;
      // The target marker sits above the bar by the top sprite's height.
      int targetY = (9 * this.goalHeight >> 9) + this.bonusSprites[1].height;
      int fillLevel = 9 * this.carValues[2] >> 9;
      short baseHeight = this.bonusSprites[2].height;
      int markerHalf = this.playerMarker.height >> 1;
      int centerX = (width >> 1) + 1;
      this.bonusSprites[0].paint(g, centerX, bottomY, 0);
      this.bonusSprites[2].paint(g, centerX, bottomY, 0);
      int drawn = baseHeight;
      // The column reaches the higher car plus half a marker, at least the base height.
      int top = Math.max(baseHeight, (this.versus ? Math.max(playerHeight, rivalHeight) : playerHeight) + markerHalf);
      // Solo non-record hops extend the column to the target.
      int columnTop = !this.hopRecordRun && !this.versus ? Math.max(top, targetY + markerHalf) : top;
      setClipArea(g, 1, bottomY - columnTop, width, columnTop - baseHeight);
      short step = this.bonusSprites[3].height;
      for (; drawn < columnTop; drawn += step) {
         this.bonusSprites[3].paint(g, centerX, bottomY - drawn, 0);
      }

      resetClip(g);
      if (columnTop > top) {
         this.bonusSprites[4].paint(g, centerX, bottomY - columnTop, 0);
      }

      int limit = Math.min(bottomY - this.bonusSprites[1].height, top);
      if (this.inRace && this.boostTimer > 0) {
         // The last press height shows while the cooldown runs.
         int peak = Math.min(9 * this.pressHeight >> 9, limit - markerHalf);
         drawSprite(g, this.boxSprites, 11, centerX, bottomY - peak, 0);
      }

      int fill = Math.min(fillLevel, limit - markerHalf);
      drawSprite(g, this.boxSprites, 10, centerX, bottomY - fill, 0);
      // The target marker shows before the race in solo hops.
      if (!this.inRace && !this.showdownEvent && !this.versus && !this.hopRecordRun) {
         drawSprite(g, this.menuSprites, 9, width, bottomY - targetY, 0);
      }

      if (this.versus) {
         int rivalMarkerY = Math.max(markerHalf, Math.min(rivalHeight, limit - markerHalf));
         this.rivalMarker.paint(g, centerX, bottomY - Math.max(markerHalf, rivalMarkerY), 0);
      }

      int playerMarkerY = Math.max(markerHalf, Math.min(playerHeight, limit - markerHalf));
      this.playerMarker.paint(g, centerX, bottomY - Math.max(markerHalf, playerMarkerY), 0);
      this.bonusSprites[1].paint(g, centerX, bottomY - limit, 0);
      setFontMode(0);
      if (this.versus) {
         best = Math.max(best, this.rivalCarValues[3]);
      }

      // bestHeight only rises. splitFeetInches is called only on a new best.
      if (best > this.bestHeight) {
         this.bestHeight = best;
         splitFeetInches(this.bestHeight);
      }

      // height shown as feet and inches
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.heightFeet).append("'").append(this.heightInches).append("\"");
      // The height text is centred over the bar.
      int textX = centerX - (width >> 1) + (width - stringWidth(buffer.toString()) >> 1) + 2;
      int textY = (bottomY - limit) - (lineHeight + (this.bonusSprites[1].height - lineHeight >> 1));
      drawText(g, buffer.toString(), textX, textY, Graphics.TOP | Graphics.LEFT);
      if (this.showHint && this.inRace && !this.roundOver && this.carValues[2] <= this.levelTopLimit) {
         drawSprite(g, this.menuSprites, 8, width, bottomY, 0);
      }
   }

   private void drawMissIcons(Graphics g) {
      int x = 5;
      int y = 5;
      short iconWidth = this.iconSprites[0].width;
      short iconHeight = this.iconSprites[0].height;
      // Draws one icon per miss left, none once misses reach missLimit, and wraps past half
      // the screen width.
      for (int k = 0; k < this.missLimit - this.misses; k++) {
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
            // The event page bar sits above the bottom line; each unit is 8 pixels.
            int barY = 3 + screenHeight - 15 - 2 - this.barSprites[2].height - 1;
            int barWidth = max * 8;
            int barX = screenWidth - barWidth >> 1;
            short capWidth = this.barSprites[1].width;
            int filled = value * 8;
            this.barSprites[value > 0 ? 1 : 3].paint(g, barX, barY, 0);
            // Middle pieces are filled up to the value.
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
         // Other screens draw boxes 4 wide with 2-pixel gaps: max 8 gives 8 * 4 + 9 * 2 - 1 = 49.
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
         for (int k = cumulative ? value : 0; k < max; k++) {
            if (!cumulative) {
               // In step mode only box value is highlighted.
               g.setColor(k == value ? 16777215 : 5855577);
            }

            g.fillRect(boxX, boxY, 4, 5);
            boxX += 6;
         }
      }
   }

    public final void render(Graphics g) {
        // A base-class repaint request forces a full redraw.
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
                    // textScrolls is narrowed to eventLoaded only for this drawScrollList call
                    // and restored right after it.
                    boolean savedTextScrolls = textScrolls;
                    textScrolls &= eventLoaded;
                    drawScrollList(g);
                    textScrolls = savedTextScrolls;
                    setFontMode(32);
                    drawText(g, eventLoaded ? getString(236) : getString(153),
                        screenWidth >> 1, screenHeight - 5, Graphics.BASELINE | Graphics.HCENTER);
                }
                if (!eventLoaded) {
                    // Loading steps 9..18 are shown as 0..9.
                    drawProgressBar(g, loadStep - 9, 9, true);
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
                // Play screens redraw every frame; their menus only on needsRedraw.
                if (screenState == 8 || screenState == 17 || needsRedraw) {
                    boolean redrawTitle = false;

                    if (animating && !needsRedraw) {
                        // Animated repaint: merge overlapping dirty rectangles, redraw only those
                        boolean needLabel = dirtyFlags[1];
                        int dCount = dirtyFlags.length;

                        // Label area rectangle
                        rectBuffer[0] = 1;
                        // The label area rises with the larger of levelTopLimit and bestHeight,
                        // scaled by 9/512. The multiply runs before the shift: with 768, 9 * 768
                        // >> 9 = 13, so the top is 167 - 13 - the bonus sprite height.
                        rectBuffer[1] = bottomY - (9 * Math.max(levelTopLimit, bestHeight) >> 9) - bonusSprites[1].height;
                        rectBuffer[2] = bonusSprites[1].width;
                        rectBuffer[3] = sceneHeight - rectBuffer[1];

                        boolean labelPending = true;
                        boolean hintRectPending = false;
                        if (showHint) {
                            // When showHint is set, the rectangle in hintRect is copied to
                            // rectBufferB and repainted below. It is also repainted at most once
                            // more in the loop where an entry overlaps it.
                            System.arraycopy(hintRect, 0, rectBufferB, 0, 4);
                            hintRectPending = true;
                        }

                        // redrawTitle marks the title text for redraw. That is needed when its
                        // rectangle is dirty or when it overlaps the label area, which is
                        // repainted next.
                        redrawTitle = needLabel | rectsOverlap(itemRects, 4, rectBuffer, 0);
                        int firstDirty = 4;
                        // Overlapping car and flame rectangles are merged into the car slot.
                        if (dirtyFlags[2] && dirtyFlags[3] && rectsOverlap(itemRects, 8, itemRects, 12)) {
                            unionRect(itemRects, 8, itemRects, 12);
                            dirtyFlags[3] = false;
                        }
                        if (versus) {
                            firstDirty += 2;
                            if (dirtyFlags[4] && dirtyFlags[5] && rectsOverlap(itemRects, 16, itemRects, 20)) {
                                unionRect(itemRects, 16, itemRects, 20);
                                dirtyFlags[5] = false;
                            }
                            // Both car slots are merged when both are dirty.
                            if (dirtyFlags[2] && dirtyFlags[4]) {
                                unionRect(itemRects, 8, itemRects, 16);
                                dirtyFlags[4] = false;
                            }
                        }
                        if (dirtyFlags[2]) {
                            // Dirty entities overlapping the car join the car slot.
                            for (int j = dCount - 1; j >= firstDirty; j--) {
                                if (dirtyFlags[j] && rectsOverlap(itemRects, 8, itemRects, j << 2)) {
                                    unionRect(itemRects, 8, itemRects, j << 2);
                                    dirtyFlags[j] = false;
                                }
                            }
                        }
                        // The label area and hint area are repainted first.
                        setClipArea(g, rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3]);
                        drawFrame(g);
                        if (hintRectPending) { setClipArea(g, rectBufferB[0], rectBufferB[1], rectBufferB[2], rectBufferB[3]); drawFrame(g); }
                        if (dirtyFlags[0]) { setClipArea(g, itemRects[0], itemRects[1], itemRects[2], itemRects[3]); drawFrame(g); }
                        if (dirtyFlags[1]) {
                            if (dirtyFlags[2] && rectsOverlap(itemRects, 4, itemRects, 8)) {
                                unionRect(itemRects, 8, itemRects, 4);
                                dirtyFlags[1] = false;
                            } else {
                                setClipArea(g, itemRects[4], itemRects[5], itemRects[6], itemRects[7]);
                                drawFrame(g);
                            }
                            // Precedence makes this ((missLimit - misses) >> 2) + 1 steps of
                            // icon height + 2 below a 5-pixel margin. For example, missLimit 10
                            // and misses 2 give 3 steps. A title rectangle starting above
                            // that point sets misses to -1.
                            if ((danceEvent || freestyleEvent) && itemRects[5] < 5 + ((missLimit - misses >> 2) + 1) * (iconSprites[0].height + 2))
                                misses = -1;
                        }
                        resetClip(g);
                        // Each dirty slot is repainted with cars; clean slots are repainted only
                        // where they overlap a pending area.
                        for (int j = dCount - 1; j >= 2; j--) {
                            if (dirtyFlags[j]) {
                                int jo = j << 2;
                                setClipArea(g, itemRects[jo], itemRects[jo + 1], itemRects[jo + 2], itemRects[jo + 3]);
                                drawCars(g, true);
                                resetClip(g);
                                if (!dirtyFlags[0] && rectsOverlap(itemRects, jo, itemRects, 0)) dirtyFlags[0] = true;
                                if (!redrawTitle && rectsOverlap(itemRects, jo, itemRects, 4)) redrawTitle = true;
                            }
                            else if (labelPending && rectsOverlap(rectBuffer, 0, itemRects, j << 2)) {
                                setClipArea(g, rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3]);
                                drawCars(g, false); resetClip(g);
                                labelPending = false;
                            }
                            else if (hintRectPending && rectsOverlap(rectBufferB, 0, itemRects, j << 2)) {
                                setClipArea(g, rectBufferB[0], rectBufferB[1], rectBufferB[2], rectBufferB[3]);
                                drawCars(g, false); resetClip(g);
                                hintRectPending = false;
                            }
                            else if (dirtyFlags[1] && rectsOverlap(itemRects, 4, itemRects, j << 2)) {
                                setClipArea(g, itemRects[4], itemRects[5], itemRects[6], itemRects[7]);
                                drawCars(g, false); resetClip(g);
                                dirtyFlags[1] = false;
                            }
                            dirtyFlags[j] = false;
                        }

                        setFontMode(48);

                        if (dirtyFlags[0]) {
                            StringBuffer lbl = new StringBuffer();
                            lbl.append(getString(155)).append(accumulatedScore);
                            // The score is right-aligned with a width estimate of one label width
                            // per character.
                            int lw = lbl.length() * stringWidth(getString(155));
                            drawText(g, lbl.toString(), screenWidth - lw - 5, 5, Graphics.TOP | Graphics.LEFT);
                            dirtyFlags[0] = false;
                        }
                    } else {
                        // Full repaint: draw all cells
                        drawCars(g, true);
                        setFontMode(48);
                        // Top-right score text
                        StringBuffer lbl = new StringBuffer();
                        lbl.append(getString(155)).append(accumulatedScore);
                        int lw = lbl.length() * stringWidth(getString(155));
                        drawText(g, lbl.toString(), screenWidth - lw - 5, 5, Graphics.TOP | Graphics.LEFT);
                    }
                    // The status bar is drawn in both repaint modes.
                    drawStatusBar(g);
                    // The overlay pass is skipped in showdownEvent, except when showdownStep is 3.
                    if (!showdownEvent || showdownStep == 3) {
                        setClipArea(g, 0, 0, screenWidth, sceneHeight);

                        if (hopEvent) {
                            drawHeightGauge(g);
                        } else if (danceEvent) {
                            drawMissIcons(g);
                            if (versus || showdownEvent) {
                                if (inRace) {
                                    // During the rival's demo the last code is shown after 100 ms.
                                    if (phase == 1 && stepIndex > 0 && timer > 100) {
                                        byte pd = patternCodes[stepIndex - 1];
                                        doorSprites[pd].paint(g, screenWidth >> 1, sceneHeight - 10, 0);
                                    } else if (!roundOver && (phase == 4 || phase == 5) && timer > 0) {
                                        // During the player's turn the pressed icon stays until
                                        // the timer runs out.
                                        doorSprites[Math.abs(carState)].paint(g, screenWidth >> 1, sceneHeight - 10, 0);
                                    }
                                }
                            } else {
                                drawDashboard(g);
                            }
                        } else if (freestyleEvent) {
                            drawMissIcons(g);
                            drawDashboard(g);
                        }

                        resetClip(g);
                    }

                    // During animated frames the title is redrawn only when flagged or overlapped.
                    if (animating && !needsRedraw) {
                        boolean titleOverLabel = rectsOverlap(itemRects, 4, rectBuffer, 0);
                        if (redrawTitle || titleOverLabel) {
                            if (titleOverLabel && !redrawTitle) {
                                setClipArea(g, rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3]);
                            }
                            if (titleText != null) {
                                int txY = 3 * screenHeight >> 4;
                                setFontMode(48);
                                drawText(g, titleText, screenWidth >> 1, txY, Graphics.HCENTER | Graphics.TOP);
                                txY += lineHeight;
                                if (twoLineTitle && subtitleText != null) {
                                    drawText(g, subtitleText, screenWidth >> 1, txY, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                            dirtyFlags[1] = false;
                            if (titleOverLabel) {
                                resetClip(g);
                            }
                        }
                    } else {
                        if (titleText != null) {
                            int txY = 3 * screenHeight >> 4;
                            setFontMode(48);
                            drawText(g, titleText, screenWidth >> 1, txY, Graphics.HCENTER | Graphics.TOP);
                            txY += lineHeight;
                            if (twoLineTitle && subtitleText != null) {
                                drawText(g, subtitleText, screenWidth >> 1, txY, Graphics.HCENTER | Graphics.TOP);
                                txY += lineHeight;
                            }
                            if (errorText != null) {
                                setFontMode(36);
                                drawText(g, errorText, screenWidth >> 1, txY, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                    }
                }

                // The in-event menu is drawn over the play scene.
                if (screenState == 15) {
                    isAnimating = false;
                    drawRowList(g);
                } else if ((screenState == 22 || screenState == 13 || screenState == 12 || screenState == 19) && needsRedraw) {
                    setFontMode(32);
                    drawFramedPanel(g, screenWidth >> 3, textTop - 8, 3 * screenWidth >> 2, textHeight + lineHeight + 16, getString(13), getString(14));
                    drawScrollList(g);
                }

                if (screenState == 17) {
                    int cx = screenWidth >> 1;
                    int cy = 3 * screenHeight >> 4;
                    setFontMode(48);
                    if (newRecord) {
                        drawText(g, getString(229), cx, cy, Graphics.HCENTER | Graphics.TOP);
                        cy += lineHeight + 8;
                    }
                    if (achievementsChanged) {
                        drawText(g, getString(227), cx, cy, Graphics.HCENTER | Graphics.TOP);
                        cy += lineHeight;
                        drawText(g, getString(228), cx, cy, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // After the countdown the continue text shows.
                if ((screenState == 8) && countdown <= 0) {
                    setFontMode(32);
                    int ty = sceneHeight - (lineHeight >> 1);
                    drawText(g, getString(236), screenWidth >> 1, ty, Graphics.BASELINE | Graphics.HCENTER);
                }
                if (screenState == 17) {
                    setFontMode(32);
                    int ty = sceneHeight - (lineHeight >> 1);
                    drawText(g, getString(236), screenWidth >> 1, ty, Graphics.BASELINE | Graphics.HCENTER);
                }
                break;
            case 9:
                if (needsRedraw) { drawBackground(g); drawResults(g); }
                break;
            case 11:
                // State 11 under action 44 draws a plain text page; otherwise it falls through to
                // the alert screens.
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
                    needsRedraw |= backgroundDirty;
                    drawHeader(g, messageUpper, true);
                    if (needsRedraw) {
                        drawScrollList(g);
                    }
                } else if (needsRedraw) {
                    drawBackground(g); drawTitle(g); drawScrollList(g);
                }
                if (needsRedraw) {
                    // Buy screens also show the money.
                    if (screenState == 14 || screenState == 33) drawMoney(g);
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
                    drawBackground(g); drawObjectives(g);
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
                // The language screen redraws every frame.
                setTitle(getString(345));
                drawBackground(g); drawTitle(g); drawLanguageMenu(g);
                if (languageChosen) drawLabels(g, getString(11), getString(12));
                else drawLabels(g, getString(11), null);
                break;
            default:
                if (needsRedraw) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (screenState == 0) {
                        // The logo is centred with a 13-pixel margin below.
                        int logoY = screenHeight - splashImage.getHeight() - 13 >> 1;
                        g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, logoY, Graphics.TOP | Graphics.LEFT);
                    } else if (overlayItems != null) {
                        drawSprite(g, overlayItems, 24, screenWidth >> 1, screenHeight >> 1, 0);
                    } else if (backgroundImage != null) {
                        // imageLoaded tells update() the intro background was drawn.
                        imageLoaded = true;
                        g.drawImage(backgroundImage, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                // Loading progress bar (state 0 only)
                if (screenState == 0) {
                    // Loading stops at step 8 in the splash.
                    drawProgressBar(g, loadStep, 8, true);
                }
                break;
        }
        // Cheat overlay, drawn for every screen state
        if (cheatEnabled && cheatMessageTime > 0) {
            setFontMode(32);
            drawText(g, "CHEAT ENABLED", 5, 5, Graphics.TOP | Graphics.LEFT);
            drawText(g, cheatText, 5, 5 + lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // Every render ends with needsRedraw cleared.
        needsRedraw = false;
    }

    /**
     * ownedParts holds six shorts per car. Slot 0 is nonzero once the car is owned. Slots 1 to 5
     * are bitmasks with bit status set for each owned option of that part type. status must be
     * below 16, and types outside 0..5 report false.
     */
    private boolean ownsPart(int car, int category, int option) {
        if (category == 0) return ownedParts[car*6+0] != 0;
        if (category == 1) return (ownedParts[car*6+1] >> option & 1) != 0;
        if (category == 2) return (ownedParts[car*6+2] >> option & 1) != 0;
        if (category == 3) return (ownedParts[car*6+3] >> option & 1) != 0;
        if (category == 4) return (ownedParts[car*6+4] >> option & 1) != 0;
        if (category == 5) return (ownedParts[car*6+5] >> option & 1) != 0;
        return false;
    }

    /**
     * Switches to state 33 when the cost exceeds money, and to state 14 otherwise. With
     * buyCategory 0, buyOption is used as the car index; otherwise currentCar is. menuLabels is
     * replaced by a one-element array holding the message body.
     */
    private void showBuyPrompt() {
        menuLabels = new String[1];
        StringBuffer s = new StringBuffer(getString(252));
        int idx = currentCar;
        if (buyCategory == 0) idx = buyOption;
        int cost = lookupStat(idx, buyCategory, buyOption, 0);
        
        // Not enough money shows text 336 or 337 instead of the price.
        if (cost > money) {
            screenState = 33;
            showMessage(getString(293), buyCategory == 0 ? 336 : 337, 20);
            return;
        }
        
        screenState = 14;
        s.append(getString(lookupStat(idx, buyCategory, buyOption, 2)));
        // English puts a line break before the price.
        s.append(getString(253)).append(new StringBuffer().append(languageIndex == 0?"\n":"").append(getString(155)).toString()).append(cost).append(getString(254));
        menuLabels[0] = s.toString();
        showMessage(getString(293), -3, 20);
    }

    /**
     * The cost is deducted and the item granted only when money covers it; otherwise nothing
     * changes and false is returned. Type 0 buys the car itself.
     */
    private boolean buyPart(int car, int category, int option) {
        int cost = lookupStat(car, category, option, 0);
        if (money >= cost) {
            money -= cost;
            if (category == 0) {
                 // Buying a car owns option 0 of every part category (bit 0 in each mask) and installs
                 // option 0 in every slot.
                 ownedParts[car*6+0] = 1;
                 ownedParts[car*6+1] = 1;
                 ownedParts[car*6+2] = 1;
                 ownedParts[car*6+3] = 1;
                 ownedParts[car*6+4] = 1;
                 ownedParts[car*6+5] = 1;
                 installedParts[car*6+1] = 0;
                 installedParts[car*6+2] = 0;
                 installedParts[car*6+3] = 0;
                 installedParts[car*6+4] = 0; 
                 installedParts[car*6+5] = 0;
            } else {
                if (category == 1) ownedParts[car*6+1] |= (short) (1 << option);
                else if (category == 2) ownedParts[car*6+2] |= (short) (1 << option);
                else if (category == 3) ownedParts[car*6+3] |= (short) (1 << option);
                else if (category == 4) ownedParts[car*6+4] |= (short) (1 << option);
                else if (category == 5) ownedParts[car*6+5] |= (short) (1 << option);
            }
            // Part objectives are checked after every purchase.
            applyPartObjectives(car, category, option);
            return true;
        }
        return false;
    }

    private int getInstalledPart(int carIndex, int type) {
        // Returns -1 for a negative or unowned car or an unknown category.
        if (carIndex >= 0 && ownsPart(carIndex, 0, 0)) {
            if (type == 1) return installedParts[carIndex*6+1];
            if (type == 2) return installedParts[carIndex*6+2];
            if (type == 3) return installedParts[carIndex*6+3];
            if (type == 4) return installedParts[carIndex*6+4];
            if (type == 5) return installedParts[carIndex*6+5];
            return -1;
        }
        return -1;
    }

    private boolean installPart(int carIndex, int type, int option) {
        if (!ownsPart(carIndex, type, option)) {
            return false;
        }
        if (type == 1) {
            byte previous = installedParts[carIndex*6+1];
            // Respect changes by the difference of the two options' stat 1.
            carRespect[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            // updateRespectObjective runs while installedParts still holds the previous option. The new option
            // is stored after it.
            updateRespectObjective(carIndex);
            installedParts[carIndex*6+1] = (byte) option;
            return true;
        }
        if (type == 2) {
            byte previous = installedParts[carIndex*6+2];
            carRespect[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            updateRespectObjective(carIndex);
            installedParts[carIndex*6+2] = (byte) option;
            return true;
        }
        if (type == 3) {
            byte previous = installedParts[carIndex*6+3];
            carRespect[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            updateRespectObjective(carIndex);
            installedParts[carIndex*6+3] = (byte) option;
            return true;
        }
        if (type == 4) {
            byte previous = installedParts[carIndex*6+4];
            carRespect[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            updateRespectObjective(carIndex);
            installedParts[carIndex*6+4] = (byte) option;
            return true;
        }
        if (type == 5) {
            byte previous = installedParts[carIndex*6+5];
            carRespect[carIndex] += lookupStat(carIndex, type, option, 1) - lookupStat(carIndex, type, previous, 1);
            updateRespectObjective(carIndex);
            installedParts[carIndex*6+5] = (byte) option;
            return true;
        }
        return false;
    }

    private int lookupStat(int carIndex, int type, int option, int stat) {
        // Only indexes at or above carCount are rejected here.
        if (carIndex >= carCount) {
            return -1;
        }
        switch (type) {
            case 0:
                // Every car costs 25000.
                if (stat == 0) return 25000;
                if (stat == 1) return carTable[carIndex*6+1];
                if (stat == 2) return carTable[carIndex*6+2];
                if (stat == 3) return carTable[carIndex*6+3];
                if (stat == 5) return carTable[carIndex*6+4];
                break;
            case 1:
                // Each table is flat with one row per option: paint has 2 values for 12 options,
                // rims 5 for 8, trim 4 for 5, hydraulics 3 for 7 and lights 3 for 6.
                if (option >= 12) return -1;
                if (stat == 0) return paintTable[option*2+0];
                if (stat == 1) return paintTable[option*2+1];
                if (stat == 2) return 114 + option;
                // Paint colour ids follow the car's base id plus the option.
                if (stat == 4) return carTable[carIndex*6+5] + option;
                break;
            case 2:
                if (option >= 8) return -1;
                if (stat == 0) return rimsTable[option*5+0];
                if (stat == 1) return rimsTable[option*5+1];
                if (stat == 2) return rimsTable[option*5+2];
                if (stat == 3) return rimsTable[option*5+3];
                if (stat == 5) return rimsTable[option*5+4];
                break;
            case 3:
                if (option >= 5) return -1;
                if (stat == 0) return trimTable[option*4+0];
                if (stat == 1) return trimTable[option*4+1];
                if (stat == 2) return trimTable[option*4+2];
                if (stat == 4) return trimTable[option*4+3];
                break;
            case 4:
                if (option >= 7) return -1;
                if (stat == 0) return hydraulicsTable[option*3+0];
                if (stat == 1) return hydraulicsTable[option*3+1];
                if (stat == 2) return hydraulicsTable[option*3+2];
                break;
            case 5:
                if (option >= 6) return -1;
                if (stat == 0) return lightsTable[option*3+0];
                if (stat == 1) return lightsTable[option*3+1];
                if (stat == 2) return lightsTable[option*3+2];
                break;
            default:
                break;
        }
        return -1;
    }

    private void saveSettings() {
        bufferPos = 0;
        buffer = new byte[6];
        // Header bytes: version 1 and block size 6.
        writeValue(0, 1);
        writeValue(0, 6); 
        // The language index takes 4 bytes, filling the 6-byte block.
        writeValue(2, languageIndex);
        writeBlock(5, buffer);
    }

    private void loadSettings() {
        // checkBlock leaves bufferPos untouched, so reading starts after the header.
        bufferPos = 2;
        if (checkBlock(5, 6)) {
             languageIndex = readValue(2);
        }
    }

    private void saveProgress() {
        bufferPos = 0;
        buffer = new byte[29];
        // Layout: header 2, three masks 12, wins and padding 4, hop best 3, four pairs 8,
        // totalling 29.
        writeValue(0, 1); writeValue(0, 29);
        writeValue(2, contestObjectives); writeValue(2, careerObjectives); writeValue(2, respectObjectives);
        // A zero is written after hopDuelWins and skipped on load, keeping the layout
        // aligned.
        writeValue(1, hopDuelWins); writeValue(1, 0);
        writeValue(0, hasBestHop ? 1 : 0); writeValue(0, bestHopFeet); writeValue(0, bestHopInches);
        writeValue(0, hasBestDanceCombo ? 1 : 0); writeValue(0, bestDanceCombo);
        writeValue(0, hasBestDuelMoves ? 1 : 0); writeValue(0, bestDuelMoves);
        writeValue(0, hasBestFreestyleCombo ? 1 : 0); writeValue(0, bestFreestyleCombo);
        writeValue(0, hasBestShowdownRounds ? 1 : 0); writeValue(0, bestShowdownRounds);
        // Block 3 holds progress and records.
        writeBlock(3, buffer);
    }

    private void loadProgress() {
        contestObjectives = 0; careerObjectives = 0; respectObjectives = 0; hopDuelWins = 0;
        if (checkBlock(3, 29)) {
            bufferPos = 2;
            contestObjectives = readValue(2); careerObjectives = readValue(2); respectObjectives = readValue(2);
            hopDuelWins = readValue(1); readValue(1); // skip padding
            hasBestHop = readValue(0) != 0; bestHopFeet = readValue(0); bestHopInches = readValue(0);
            hasBestDanceCombo = readValue(0) != 0; bestDanceCombo = readValue(0);
            hasBestDuelMoves = readValue(0) != 0; bestDuelMoves = readValue(0);
            hasBestFreestyleCombo = readValue(0) != 0; bestFreestyleCombo = readValue(0);
            hasBestShowdownRounds = readValue(0) != 0; bestShowdownRounds = readValue(0);
        }
    }

  private void saveState()
  {
    bufferPos = 0;
    // Layout: header 2, car and flags 2, rank and money 8, 16 per car for 3 cars, and 18 progress
    // bytes, totalling 78.
    buffer = new byte[78];
    writeValue(0, 1);
    writeValue(0, 78);
    // A currentCar of -1 is stored as the byte 255 and reads back as 255.
    writeValue(0, currentCar);
    writeValue(0, bitFlags);
    writeValue(2, rankPoints);
    writeValue(2, money);
    for (int i = 0; i < 3; i++)
    {
      writeValue(0, ownedParts[(i * 6 + 0)]);
      // Paint masks take two bytes, since paint has 12 options.
      writeValue(1, ownedParts[(i * 6 + 1)]);
      writeValue(0, ownedParts[(i * 6 + 2)]);
      writeValue(0, ownedParts[(i * 6 + 3)]);
      writeValue(0, ownedParts[(i * 6 + 4)]);
      writeValue(0, ownedParts[(i * 6 + 5)]);
      // Slot 0 of each installedParts group is not stored, so it comes back as 0 after loadState.
      writeValue(0, installedParts[(i * 6 + 1)]);
      writeValue(0, installedParts[(i * 6 + 2)]);
      writeValue(0, installedParts[(i * 6 + 3)]);
      writeValue(0, installedParts[(i * 6 + 4)]);
      writeValue(0, installedParts[(i * 6 + 5)]);
      writeValue(2, carRespect[i]);
    }
    for (int i = 0; i < 18; i++) {
      writeValue(0, eventProgress[i]);
    }
    if (!writeBlock(1, buffer)) {
      return;
    }
    // dataLoaded is set only when the write succeeded.
    dataLoaded = true;
  }

  private void loadState()
  {
    dataLoaded = false;
    // A missing or wrong-sized block resets to a new game without writing.
    if (checkBlock(1, 78))
    {
      bufferPos = 2;
      currentCar = readValue(0);
      // This turns a stored 255 back into -1, provided carCount is below 255.
      if (currentCar > carCount) {
        currentCar = -1;
      }
      // bitFlags is narrowed back to a byte.
      bitFlags = ((byte)readValue(0));
      rankPoints = readValue(2);
      money = readValue(2);
      installedParts = new byte[18];
      ownedParts = new short[18];
      carRespect = new int[3];
      eventProgress = new byte[18];
      for (int i = 0; i < 3; i++)
      {
        ownedParts[(i * 6 + 0)] = ((short)readValue(0));
        ownedParts[(i * 6 + 1)] = ((short)readValue(1));
        ownedParts[(i * 6 + 2)] = ((short)readValue(0));
        ownedParts[(i * 6 + 3)] = ((short)readValue(0));
        ownedParts[(i * 6 + 4)] = ((short)readValue(0));
        ownedParts[(i * 6 + 5)] = ((short)readValue(0));
        installedParts[(i * 6 + 1)] = ((byte)readValue(0));
        installedParts[(i * 6 + 2)] = ((byte)readValue(0));
        installedParts[(i * 6 + 3)] = ((byte)readValue(0));
        installedParts[(i * 6 + 4)] = ((byte)readValue(0));
        installedParts[(i * 6 + 5)] = ((byte)readValue(0));
        carRespect[i] = readValue(2);
      }
      for (int i = 0; i < 18; i++) {
        eventProgress[i] = ((byte)readValue(0));
      }
      dataLoaded = true;
      return;
    }
    resetState(false);
  }

  private void resetState(boolean write)
  {
    // Starting money covers one car at 25000.
    money = 25300;
    rankPoints = 0;
    currentCar = -1;
    bitFlags = 0;
    carRespect = new int[3];
    installedParts = new byte[18];
    ownedParts = new short[18];
    eventProgress = new byte[18];
    if (write) {
      // A reset writes an empty block 1.
      writeBlock(1, null);
    }
    dataLoaded = false;
  }

  private boolean checkBlock(int kind, int expected)
  {
    buffer = null;
    buffer = readBytes(kind);
    // A block is valid only with version 1 and the expected size in its first two bytes.
    if ((buffer != null) && (buffer.length >= 2) && (buffer[0] == 1) && (buffer[1] == expected)) {
      return true;
    }
    return false;
  }

  // size 0 = one byte, 1 = two bytes, 2 = four bytes, big-endian
  private static void writeValue(int size, int value)
  {
    // Cases fall through, so size 2 writes four bytes high first: 0x12345678 gives 12 34 56 78.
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
      // Bytes read unsigned, high byte first, as Java evaluates left to right.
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
    playMode = mode;
    // versus follows playMode.
    versus = (playMode == 1);
  }

  private void loadWords(int id)
  {
    byte[] data = readBytes(id);
    // Four bytes per word, high first.
    int count = data.length >> 2;
    rawWords = new int[count];
    for (int k = count - 1; k >= 0; k--)
    {
      int offset = k << 2;
      rawWords[k] = (((data[(offset + 0)] & 0xFF) << 24) + ((data[(offset + 1)] & 0xFF) << 16) + ((data[(offset + 2)] & 0xFF) << 8) + ((data[(offset + 3)] & 0xFF) << 0));
    }
    // Resets to menu 0 after loading.
    action = 0;
  }

  private void buildTokens(int start)
  {
    int count;
    // Counts words from start until one with bit 0x200000, which becomes the footer.
    for (count = 0; (rawWords[(start + count)] & 0x200000) == 0; count++) {}
    // For start 12 with multiLang, one word past the terminator is taken as well.
    if ((start == 12) && (multiLang)) {
      count++;
    }
    cardFlags = new int[count + 1];
    // The footer is copied as the last entry.
    System.arraycopy(rawWords, start, cardFlags, 0, count + 1);
    selectedRow = 0;
    labels = new String[count + 1];
    itemValues = new short[count];
    if ((start == 8) && (currentCar >= 0))
    {
      // A stored page that has lost its flag is replaced by the first flagged page, which
      // selectCar saves at once. If no page is flagged, it stays -1.
      if (!ownsPart(currentCar, 0, 0))
      {
        currentCar = -1;
        for (int k = 0; k < carCount; k++) {
          if (ownsPart(k, 0, 0))
          {
            selectCar(k);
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
      // Bit 0x100000 marks entries with per-menu rules; others just take their text.
      if ((raw & 0x100000) == 0)
      {
        // Code 16 shows text 346.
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
          // Menu 0 hides the entries with code 7, kind 13 or kind 9.
          if (code == 7)
          {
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
          // Without a current car, menu 8 hides these entries.
          if (currentCar < 0)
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
          // The sound entry adds the state text.
          if (kind == 1)
          {
            if ((soundMode == 0) || (!soundController.isPlaying()))
            {
              sb.append(getString(25));
            }
            else if (soundMode == 2) {
              sb.append(getString(18));
            }
          }
          else if (kind == 21 ? !dataLoaded : code == 255)
          {
            cardFlags[k] ^= 0x800000;
            cardFlags[k] ^= 0x1000000;
          }
          labels[k] = sb.toString();
          languageChosen = true;
          // Entry 3 takes text 347 in these menus.
          labels[3] = getString(347);
          break;
        case 16: 
          labels[k] = getString(code);
          if (code == 63) {
            continue;
          }
          // The mode entry selects the cursor.
          if (kind == 15)
          {
            setMode(playMode);
            selectedRow = k;
            continue;
          }
          // Mode-specific entries hide in the other mode.
          if (((code == 62) && (playMode != 1)) || ((code == 61) && (playMode == 1)))
          {
            cardFlags[k] ^= 0x1000000;
            cardFlags[k] ^= 0x800000;
          }
          // For example, cursorCol 2 with playMode 1 reads venueRanks[5].
          requiredRank = venueRanks[(cursorCol * 2 + (playMode == 0 ? 0 : 1))];
          // Entries beyond the player's rank are locked.
          if (rankOf(rankPoints) < requiredRank) {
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
    // If the first row is inactive the cursor moves to the first active one.
    if ((cardFlags[selectedRow] & 0x1000000) == 0)
    {
      while ((selectedRow < count) && ((cardFlags[selectedRow] & 0x1000000) == 0)) {
        selectedRow++;
      }
      if (selectedRow >= count) {
        selectedRow = -1;
      }
    }
    built = true;
  }

  // kind in bits 25-29, value in bits 8-15, flags in bits 0-7, plus both enable bits
  private static int packToken(int kind, int value, int flags)
  {
    // Example: packToken(4, 16, 2) gives 0x09801002.
    return (kind & 0x1F) << 25 | (value & 0xFF) << 8 | flags & 0xFF | 0x1000000 | 0x800000;
  }

  private void compactTokens()
  {
    int length = cardFlags.length;
    // Venue lists are not compacted.
    if (action != 63)
    {
      int kept = 0;
      boolean[] keep = new boolean[length];
      // The footer is never dropped.
      for (int k = length - 2; k >= 0; k--) {
        if ((cardFlags[k] & 0x800000) != 0)
        {
          keep[k] = true;
          kept++;
        }
      }
      // Nothing to drop.
      if (kept + 1 == length) {
        return;
      }
      int[] newFlags = new int[kept + 1];
      String[] newLabels = new String[kept + 1];
      short[] newValues = (action == 55) || (action == 57) || (action == 56) || ((action >= 58) && (action <= 62)) ? new short[kept] : null;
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
        else if (selectedRow >= j)
        {
          selectedRow -= 1;
        }
      }
      newFlags[kept] = cardFlags[(length - 1)];
      newLabels[kept] = labels[(length - 1)];
      cardFlags = newFlags;
      labels = newLabels;
      itemValues = newValues;
    }
  }

  private void openMenu(int action)
  {
    this.action = action;
    built = false;
  }

  private void selectCar(int car)
  {
    // Every car change rewrites the saved block immediately.
    currentCar = car;
    saveState();
  }

  private void handleKeys()
  {
    // Fire loads the chosen language and saves it.
    if ((firePressed) || (confirmPressed))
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
        // The first language choice leads to the start menu.
        if (!languageChosen)
        {
          openMenu(44);
          requestCarLoad(currentCar, getInstalledPart(currentCar, 1), getInstalledPart(currentCar, 2), getInstalledPart(currentCar, 3));
          previewCar = currentCar;
          languageChosen = true;
          nextScreenState = 3;
        }
        else
        {
          openMenu(0);
        }
        screenState = 3;
      }
    }
    else if (((backPressed) || (isMenuOpen) || (clearPressed)) && (languageChosen))
    {
      screenState = 3;
      needsRedraw = true;
      onLanguageEntry = true;
    }
    else if ((upPressed) || (downPressed)) {
      if (upPressed)
      {
        languageIndex -= 1;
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

	private void handleAction() {
		int status = 0;
		if (!firePressed && !confirmPressed) {
			if (!backPressed && !isMenuOpen && !clearPressed) {
				// Up and down move to the next row with the visible bit.
				if (upPressed || downPressed) {
					// move the cursor to the previous/next selectable entry
					if (upPressed) {
						if (selectedRow > 0) {
							int scan = selectedRow;
							do {
								scan--;
								onLanguageEntry = false;
							} while (scan >= 0
									&& (cardFlags[scan] & 0x800000) == 0);
							if (scan >= 0
									&& (cardFlags[scan] & 0x800000) != 0
									&& scan != selectedRow) {
								selectedRow = scan;
								if (isAnimating) {
									arrowDirty = true;
								} else {
									needsRedraw = true;
								}
							}
						}
					} else if (selectedRow < cardFlags.length - 2) {
						int scan = selectedRow;
						do {
							scan++;
						} while (scan <= cardFlags.length - 2
								&& (cardFlags[scan] & 0x800000) == 0);
						if (scan <= cardFlags.length - 2
								&& (cardFlags[scan] & 0x800000) != 0
								&& scan != selectedRow) {
							selectedRow = scan;
							// onLanguageEntry marks that the cursor sits on the entry at length - 2. A
							// later fire press with action 12 and multiLang then takes the
							// language branch instead of reading cardFlags.
							if (selectedRow == cardFlags.length - 2) {
								onLanguageEntry = true;
							}
							if (isAnimating) {
								arrowDirty = true;
							} else {
								needsRedraw = true;
							}
						}
					}
					// Car lists preview the row's car.
					if (action == 55 || action == 57) {
						if (loadedCar != selectedRow) {
							previewCar = selectedRow;
							// A running slide restarts at 512.
							carSlideTimer = 1024 >> (carSlideTimer > 0 ? 1 : 0);
						}
					} else if (action == 56) {
						// In the owned list the row counts owned cars only.
						int scan = selectedRow;
						int found = -1;
						for (int k = 0; k < carCount; k++) {
							if (ownsPart(k, 0, 0)) {
								if (scan == 0) {
									found = k;
									break;
								}
								scan--;
							}
						}
						if (loadedCar != found) {
							previewCar = found;
							carSlideTimer = 1024;
						}
					} else if (action == 58 || action == 59 || action == 60) {
						// Only the part for the current action (58, 59 or 60) takes the cursor
						// value. The other two parts keep their stored values, so requestCarLoad
						// always gets all three.
						int paint = action == 58 ? selectedRow
								: getInstalledPart(currentCar, 1);
						int rims = action == 59 ? selectedRow
								: getInstalledPart(currentCar, 2);
						int trim = action == 60 ? selectedRow
								: getInstalledPart(currentCar, 3);
						// Option menus preview the highlighted option.
						requestCarLoad(currentCar, paint, rims, trim);
					}
				}
				return;
			}
			// Back keys take the footer, or with multiLang the entry before it in menu 12.
			if (action == 12 && multiLang) {
				status = cardFlags[cardFlags.length - 2];
			} else {
				status = cardFlags[cardFlags.length - 1];
			}
		} else if (onLanguageEntry && action == 12 && multiLang) {
			screenState = 99;
			System.out.println("dis language");
			onLanguageEntry = false;
		} else {
			status = cardFlags[selectedRow];
			onLanguageEntry = false;
		}
		// Inactive entries do nothing.
		if ((status & 0x1000000) == 0) {
			return;
		}
		// Locked entries show the rank needed.
		if ((status & 0x40000000) != 0) {
			if (action == 16 || action == 63) {
				screenState = 34;
				setTitle(getString(316));
				// The rank comes from requiredRank for action 16, and otherwise from bits 16-19 of
				// status. Bits 16-19 equal to 3 select text 66 + 3 = 69.
				int rank = action == 16 ? requiredRank : status >> 16 & 0xF;
				menuLabels = new String[1];
				menuLabels[0] = getString(317) + getString(66 + rank) +
                        getString(action == 16 ? 318 : 319) +
                        getString(66 + rankOf(rankPoints));
				showTextBlock(-3, (byte) 33);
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
		// Type 0 opens the next menu.
		if (type == 0) {
			openMenu(next);
			return;
		}
		// Type 14 checks saved data and the current car first.
		if (type == 14) {
			if (!dataLoaded) {
				setFontMode(32);
				showMessage(getString(250), 306, lineHeight - 2 + 4);
				screenState = 24;
			} else if (currentCar < 0) {
				openMenu(57);
			} else {
				openMenu(next);
			}
			return;
		}
		// Type 1 sets sound, from the start menu or as a toggle.
		if (type == 1) {

			if (action == 44) {
				try {

					if (arg != 16) {
						if (!soundController.isPlaying()) {
							soundController.setPlaying(true);
						}
						if (arg == 20) {
							soundMode = 2;
							playStateMusic();
						} else {
							soundMode = 0;
						}
					} else {
						soundMode = 0;
					}
					openMenu(next);
					screenState = 2;
					needsRedraw = true;
					timer = 3000;
					stateStarted = true;
					requestCarLoad(currentCar,
							getInstalledPart(currentCar, 1),
							getInstalledPart(currentCar, 2),
							getInstalledPart(currentCar, 3));
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println("EXX" + ex);
				}
			} else {
				if (!soundController.isPlaying()) {
					soundController.setPlaying(true);
				}
				// soundMode switches between 0 and 2. The label then uses text 16 or 18 to match
				// the new value.
				soundMode = soundMode == 0 ? 2 : 0;
				if (soundMode == 0) {
					soundController.stopSound();
				} else if (soundMode == 2) {
					playStateMusic();
				}
				labels[selectedRow] = getString(22) + getString(16 + soundMode);
			}
			return;
		}
		 if (type == 18) {
			return;
		}
		 // Type 4 selects, buys or installs.
		 if (type == 4) {
			switch (action) {
			case 55:
			case 56:
			case 57:
				int scan = selectedRow;
				if (action == 56) {
					// The cursor row counts the owned cars only: row n is the n-th flagged car.
					int row = selectedRow;
					for (int k = 0; k < carCount; k++) {
						if (ownsPart(k, 0, 0)) {
							if (row == 0) {
								scan = k;
								break;
							}
							row--;
						}
					}
				}
				if (ownsPart(scan, 0, 0)) {
					selectCar(scan);
					openMenu(next);
					return;
				}
				if (action != 56) {
					buyOption = selectedRow;
					buyCategory = 0;
					showBuyPrompt();
					return;
				}
				break;
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
				// The low byte holds category and option nibbles.
				int row = arg >> 4 & 0xF;
                int colIdx = arg & 0xF;
				if (!ownsPart(currentCar, row, colIdx)) {
					buyCategory = row;
					buyOption = colIdx;
					showBuyPrompt();
					return;
				}
				// The next state only follows a successful installPart, but the state is saved
				// either way.
				if (installPart(currentCar, row, colIdx)) {
					openMenu(next);
				}
				saveState();
				break;
			case 63:
				cursorCol = arg;
				openMenu(next);
				return;
			}
			return;
		}
		 // Type 21 asks to reset.
		 if (type == 21) {
			screenState = 10;
			setFontMode(32);
			showMessage(getString(293), 128, lineHeight + 4);
			return;
		}
		 // Type 15 toggles solo and versus.
		 if (type == 15) {
			setMode(playMode == 0 ? 1 : 0);
			built = false;
			return;
		}
		 // Type 7 sets up an event and starts loading at step 9.
		 if (type == 7) {
			hopEvent = false;
			danceEvent = false;
			freestyleEvent = false;
			showdownEvent = false;
			crashed = true;
			recordRun = false;
			hopRecordRun = false;
			showHint = false;
			screenState = 7;
			boostTimer = -1;
			nextScreenState = 8;
			loadStep = 9;
			hydraulicsLevel = getInstalledPart(currentCar, 4);
			menuLabels = new String[3];
			eventInfoTexts[8] = 0;
			byte cell;
			StringBuffer buffer;
			int labelIndex;
			switch (arg) {
			// Case 63 is practice with no goals.
			case 63:
				crashed = false;
				versus = false;
				eventInfoTexts[0] = 160;

				eventInfoTexts[2] = 0;
				eventInfoTexts[3] = 0;
				eventInfoTexts[5] = 0;
				eventInfoTexts[6] = 0;
				break;

			case 60:
				danceEvent = true;
				crashed = false;
				// Versus dance reads slot 4; solo dance reads slot 1.
				if (versus) {
					// eventProgress holds 6 slot bytes per cell, with 3 cells per row. A slot value of
					// 6 selects the fixed defaults below. Any other value picks a 10-short record
					// in stageParams at (cursorCol * 6 + cell) * 10. For example, column 1 and cell
					// 2 give fields 80-89.
					if ((cell = eventProgress[(cursorRow * 3 + cursorCol) * 6 + 4]) == 6) {

						recordRun = true;
						difficulty = 2;
						missLimit = 3;

						eventGoal = 24;

						beatLevel = 4;

						eventInfoTexts[2] = 296;

						eventInfoTexts[3] = 341;

						eventInfoTexts[5] = 302;

						eventInfoTexts[6] = -3;
						(buffer = new StringBuffer()).append(
						this.missLimit).append(getString(303));
						labelIndex = 0;
					} else {

						difficulty = (byte) stageParams[(cursorCol * 6 + cell) * 10 + 3];

						missLimit = stageParams[(cursorCol * 6 + cell) * 10 + 4];

						eventGoal = stageParams[(cursorCol * 6 + cell) * 10 + 7];

						beatLevel = stageParams[(cursorCol * 6 + cell) * 10 + 8];

						eventInfoTexts[2] = 296;
						eventInfoTexts[3] = -3;

						eventInfoTexts[5] = 302;
						eventInfoTexts[6] = -3;

						StringBuffer speedBuffer;
						(speedBuffer = new StringBuffer()).append(this.eventGoal)
								.append(getString(244));
						menuLabels[0] = speedBuffer.toString();
						(buffer = new StringBuffer()).append(
								this.missLimit).append(getString(303));
						labelIndex = 1;
					}
					menuLabels[labelIndex] = buffer.toString();

					eventInfoTexts[0] = 164;
				} else {
					if ((cell = eventProgress[(cursorRow * 3 + cursorCol) * 6 + 1]) == 6) {

						recordRun = true;
						missLimit = 3;
						eventGoal = 75;
						beatLevel = arrowSpeed;
						eventInfoTexts[2] = 296;
						eventInfoTexts[3] = 341;
						eventInfoTexts[5] = 302;
						eventInfoTexts[6] = -3;

						(buffer = new StringBuffer()).append(
								this.missLimit).append(getString(303));
						labelIndex = 0;
					} else {

						missLimit = stageParams[(cursorCol * 6 + cell) * 10 + 4];

						eventGoal = stageParams[(cursorCol * 6 + cell) * 10 + 5];

						beatLevel = stageParams[(cursorCol * 6 + cell) * 10 + 6];

						beatLevel += arrowSpeed;

						eventInfoTexts[2] = 296;

						eventInfoTexts[3] = -3;

						eventInfoTexts[5] = 302;
						
						eventInfoTexts[6] = -3;

						StringBuffer speedBuffer;
						(speedBuffer = new StringBuffer()).append(
								this.eventGoal).append(getString(243));
						menuLabels[0] = speedBuffer.toString();
						(buffer = new StringBuffer()).append(this.missLimit)
								.append(getString(303));
						labelIndex = 1;
					}
					menuLabels[labelIndex] = buffer.toString();

					eventInfoTexts[0] = 163;
					if (hydraulicsLevel < 2) {
						eventInfoTexts[8] = 166;
					}
					// bitFlags holds 2-bit fields: bits 0-1 are checked for case 59, bits 2-3 for
					// 60 and bits 4-5 for 61. showHint is set only while the field is below 3.
					if ((this.bitFlags >> 2 & 3) < 3) {
						showHint = true;
					}
				}
				break;
			case 59:
				// Hop uses slots 3 (versus) and 0 (solo).
				hopEvent = true;
				// With hydraulicsLevel 2 this gives 2 * 8 + 12 = 28.
				final int value = (hydraulicsLevel << 3) + 12;
				if (versus) {
					if ((cell = eventProgress[(cursorRow * 3 + cursorCol) * 6 + 3]) == 6) {
						recordRun = true;
						goalInches = 45;
						// Column 3 gives max(hydraulicsLevel, 6) = 6, which drops to 5. Only one step
						// is taken off, so values above 6 stay above 5.
						difficulty = (byte) Math.max(hydraulicsLevel, cursorCol << 1);
						if (difficulty > 5)
							--difficulty;
					} else {
						goalInches = stageParams[(cursorCol * 6 + cell) * 10 + 2];
						difficulty = (byte) stageParams[(cursorCol * 6 + cell)
								* 10 + 3];
					}
					eventInfoTexts[0] = 157;
					eventInfoTexts[2] = 298;

					eventInfoTexts[3] = -3;

					eventInfoTexts[5] = 0;
					eventInfoTexts[6] = 0;

					(buffer = new StringBuffer()).append(value)
							.append(getString(304));
					menuLabels[0] = buffer.toString();
					if (hydraulicsLevel < 6) {
						eventInfoTexts[5] = 165;
					}
				} else {
					if ((cell = eventProgress[(cursorRow * 3 + cursorCol) * 6 + 0]) == 6) {
						recordRun = true;
						hopRecordRun = true;

						eventInfoTexts[0] = 158;

						eventInfoTexts[2] = 296;

						eventInfoTexts[3] = 341;

						eventInfoTexts[5] = 298;
						eventInfoTexts[6] = -3;

						(buffer = new StringBuffer()).append(value).append(
								getString(304));
						labelIndex = 0;
					} else {
						goalInches = stageParams[(cursorCol * 6 + cell) * 10 + 0];


						eventInfoTexts[0] = 156;

						eventInfoTexts[2] = 296;

						eventInfoTexts[3] = -3;
						// splitFeetInches must run before the label is built, because the label reads
						// heightFeet and heightInches right after it.
						splitFeetInches(goalInches * 48);
						StringBuffer feetBuffer;
						(feetBuffer = new StringBuffer()).append(
								this.heightFeet).append("\' ").append(
								this.heightInches).append("\"");
						 
						menuLabels[0] = feetBuffer.toString();

						eventInfoTexts[5] = 298;

						eventInfoTexts[6] = -3;

						(buffer = new StringBuffer()).append(
								value).append(getString(304));
						labelIndex = 1;
					}

					menuLabels[labelIndex] = buffer.toString();

					if (hydraulicsLevel < 6) {
						eventInfoTexts[8] = 165;
					}
				}
				if ((this.bitFlags & 3) < 3) {
					showHint = true;
				}
				break;
			// Freestyle uses slot 2.
			case 61:
				freestyleEvent = true;
				crashed = false;

				if ((cell = eventProgress[(cursorRow * 3 + cursorCol) * 6 + 2]) == 6) {

					recordRun = true;

					missLimit = 3;
					eventGoal = 75;
					beatLevel = arrowSpeed;
					eventInfoTexts[2] = 296;
					eventInfoTexts[3] = 341;
					eventInfoTexts[5] = 302;
					eventInfoTexts[6] = -3;

					(buffer = new StringBuffer()).append(
							this.missLimit).append(getString(303));
					labelIndex = 0;

				} else {
					missLimit = stageParams[(cursorCol * 6 + cell) * 10 + 4];

					eventGoal = stageParams[(cursorCol * 6 + cell) * 10 + 5];

					beatLevel = stageParams[(cursorCol * 6 + cell) * 10 + 6];

					beatLevel += arrowSpeed;

					eventInfoTexts[2] = 296;

					eventInfoTexts[3] = -3;

					eventInfoTexts[5] = 302;

					eventInfoTexts[6] = -3;

					StringBuffer speedBuffer;
					(speedBuffer = new StringBuffer()).append(
							this.eventGoal).append(getString(243));

					menuLabels[0] = speedBuffer.toString();

					(buffer = new StringBuffer()).append(
							this.missLimit).append(getString(303));
					labelIndex = 1;
				}
				menuLabels[labelIndex] = buffer.toString();

				eventInfoTexts[0] = 159;

				if (hydraulicsLevel < 2) {
					eventInfoTexts[8] = 166;
				}
				if ((this.bitFlags >> 4 & 3) < 3) {
					showHint = true;
				}
				break;
			// Showdown uses slot 5.
			case 62:
				showdownEvent = true;

				versus = false;

				crashed = false;
				if ((cell = eventProgress[(cursorRow * 3 + cursorCol) * 6 + 5]) == 6) {

					recordRun = true;

					difficulty = 2;

					goalInches = 35;
					missLimit = 5;
					eventGoal = 10;
					beatLevel = 4;
					roundGoal = 5;
					eventInfoTexts[2] = 296;
					eventInfoTexts[3] = 341;
					eventInfoTexts[5] = 302;
					eventInfoTexts[6] = -3;
					(buffer = new StringBuffer()).append(
							this.missLimit).append(getString(303));
					labelIndex = 0;
				} else {
					roundGoal = stageParams[(cursorCol * 6 + cell) * 10 + 9];

					difficulty = (byte) stageParams[(cursorCol * 6 + cell)
							* 10 + 3];

					goalInches = stageParams[(cursorCol * 6 + cell) * 10 + 2];

					missLimit = stageParams[(cursorCol * 6 + cell) * 10 + 4];

					eventGoal = stageParams[(cursorCol * 6 + cell) * 10 + 7];

					beatLevel = stageParams[(cursorCol * 6 + cell) * 10 + 8];

					eventInfoTexts[2] = 296;

					eventInfoTexts[3] = -3;

					eventInfoTexts[5] = 302;

					eventInfoTexts[6] = -3;

					StringBuffer depthBuffer;
					(depthBuffer = new StringBuffer()).append(
							         this.roundGoal).append(getString(245));

					menuLabels[0] = depthBuffer.toString();

					(buffer = new StringBuffer()).append(			
					this.missLimit).append(getString(303));
					labelIndex = 1;
				}
				menuLabels[labelIndex] = buffer.toString();

				eventInfoTexts[0] = 162;
				break;
			}
			this.setTitle(getString(arg));

			// The info page lists the event texts.
			this.renderBlock(eventInfoTexts, eventInfoStyles, 15,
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
				this.showTextBlock(129, (byte) 33);
				this.hasTitle = true;
			} else {
				this.setFontMode(32);
				this.showMessage(getString(293), 129, lineHeight + 4);
			}
			return;
		} else if (type == 10) {
			this.objectiveTopRow = 0;
			this.objectiveCol = 0;
			this.objectiveRow = 0;
			this.screenState = 21;
			this.objectiveSprites = this.readSpriteSet(3088);
			this.setTitle(this.getString(31));

			// 39 flags packed over three saved masks of 18, 18 and 3 bits
			this.objectivesReached = new boolean[39];
			// For example, index 20 reads bit 2 of careerObjectives and index 37 reads bit 1 of
			// respectObjectives.
			for (int index = 0; index < 39; ++index) {
				if (index >= 36) {
					this.objectivesReached[index] = (this.respectObjectives >> index
						- 36 & 1) != 0;
				} else if (index >= 18) {
					this.objectivesReached[index] = (this.careerObjectives >> index
						- 18 & 1) != 0;
				} else {
					this.objectivesReached[index] = (this.contestObjectives >> index & 1) != 0;
				}
			}
			return;
		} else if (type == 11) {
			screenState = 20;

			menuLabels = new String[5];
			menuLabels[0] = (hasBestHop ? (new StringBuffer())
					.append(bestHopFeet).append("\' ")
					.append(bestHopInches).append("\"").toString()
					: getString(335));
			menuLabels[1] = (hasBestDanceCombo ? (new StringBuffer())
					.append(bestDanceCombo).append(getString(243)).toString()
					: getString(335));
			menuLabels[2] = (hasBestDuelMoves ? (new StringBuffer())
					.append(bestDuelMoves).append(getString(244)).toString()
					: getString(335));
			menuLabels[3] = (hasBestFreestyleCombo ? (new StringBuffer())
					.append(bestFreestyleCombo).append(getString(243)).toString()
					: getString(335));
			menuLabels[4] = (hasBestShowdownRounds ? (new StringBuffer())
					.append(bestShowdownRounds).append(getString(245)).toString()
					: getString(335));
			setTitle(getString(32));
			renderBlock(recordTexts, recordStyles, 15, 35, screenWidth - 30,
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
				showTextBlock(167, (byte) 32);
				break;

			case 27:
				showTextBlock(168, (byte) 32);
				break;

			case 28:
				showTextBlock(169, (byte) 32);
				break;

			case 29:
				showTextBlock(170, (byte) 32);
				break;
			}
			needsRedraw = true;
		}
	}

	private void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        // A black top band, the gradient from y 65, and a solid floor below: screenHeight 220
        // gives a 90-row gradient.
        graphics.fillRect(0, 0, screenWidth, 65);
		if (this.backdropImage == null) {
			this.backdropImage = Image.createImage(4, screenHeight - 130);
			this.fillGradient(this.backdropImage, 0, 0, 4,
					screenHeight - 130, 0, 9012);
		}

        for (int x = 0; x < screenWidth; x += 4) {
			graphics.drawImage(this.backdropImage, x, 65,
					Graphics.TOP | Graphics.LEFT);
		}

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
            // Narrow titles are centred on black.
            if (titleWidth < screenWidth) {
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
                setFontMode(16);
                if (screenState != 24) {
                    drawText(g, title, midX, 108, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        if (carSprites != null) {
            int iconOffset = 0;
            // The hover bar is skipped while the icons slide and when loadedCar is negative.
            if (screenState != 16
                    && (needsRedraw || backgroundDirty)
                    && loadedCar >= 0 && ownsPart(loadedCar, 0, 0)
                    && carSlideTimer <= 0) {
                drawValueBar(g, loadedCar, screenWidth >> 1, 70, true);
            }
            if (carSlideTimer > 0) {
                if (carSlideTimer >= 512) {
                    // From 1024 to 512 the car slides out left; from 512 to 0 it slides in from
                    // the right. Example: 768 gives -176 * 256 >> 9 = -88.
                    iconOffset = -1 * screenWidth * (1024 - carSlideTimer) >> 9;
                } else {
                    iconOffset = screenWidth * carSlideTimer >> 9;
                }
                barSprites[12].paint(g, 0, 0, 0);
            }
            int iconX = (screenWidth - carSprites[1].width >> 1) + iconOffset;
            drawSprite(g, carSprites, 0, iconX, 67, 0);
            itemsDrawn = true;
        }
        if (titleText != null) {
            // The tip text sits at 9/64 of the height.
            int tipYOffset = screenHeight * 9 >> 6;
            setFontMode(36);
            drawText(g, titleText, screenWidth >> 1, tipYOffset, Graphics.HCENTER | Graphics.TOP);
        }
        backgroundDirty = false;
    }

    /**
     * Draws a horizontal slider that ends at x; frac scales the filled part.
     */
    private void drawSlider(Graphics g, int x, int y, int amount,
            boolean empty) {
        int trackStart = x - sliderWidth;
        // This is the filled length in pixels. Frac 6 on a 176-pixel screen gives 14 * 6 * 176 >>
        // 11 = 7. The track is sliderWidth pixels wide and ends at x.
        int fillWidth = 14 * amount * screenWidth >> 11;
        int segW = barSprites[1].width;
        int midBaseY = y + (lineHeight - barSprites[4].height >> 1);

        // empty draws the whole slider as empty; drawRowList passes it for rows without the active
        // flag.
        if (empty || amount <= 0) {
            barSprites[3].paint(g, trackStart, midBaseY, 0);
        } else {
            barSprites[1].paint(g, trackStart, midBaseY, 0);
        }

        // Middle pieces are drawn right to left.
        int segX = sliderWidth - segW;
        while (segX >= segW) {
            int segIdx = (empty || segX >= fillWidth - segW ? 4 : 2);
            barSprites[segIdx].paint(g, trackStart + segX, midBaseY, 0);
            segX--;
        }

        if (fillWidth > segW) {
            barSprites[1].paint(g, trackStart + fillWidth, midBaseY, 2);
        }
        if (!empty && fillWidth == sliderWidth) {
            barSprites[1].paint(g, x, midBaseY, 2);
        } else {
            barSprites[3].paint(g, x, midBaseY, 2);
        }
    }

    private void drawMoney(Graphics g) {
        setFontMode(48);
        String moneyText = "$" + money;
        int labelWidth;
        // The results screen sizes the money icon by the total label.
        if (screenState == 9) {
            if (totalLabelWidth == 0) {
                totalLabelWidth = stringWidth(getString(155) + computedScore);
            }
            labelWidth = totalLabelWidth;
        } else {
            labelWidth = stringWidth(moneyText);
        }
        int priceWidth = barSprites[5].width + labelWidth;
        int priceX = (screenWidth - priceWidth >> 1) + barSprites[5].width;
        boolean priceUpper = barSprites[5].height > lineHeight;
        int arrowY = priceUpper
                ? screenHeight - barSprites[5].height - 5
                : screenHeight - (barSprites[5].height + lineHeight >> 1) - 5;
        barSprites[5].paint(g, priceX, arrowY, 0);
        int priceY = priceUpper
                ? screenHeight - (barSprites[5].height + lineHeight >> 1) - 5
                : screenHeight - lineHeight - 5;
        drawText(g, moneyText, priceX, priceY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawLanguageMenu(Graphics g) {
        // Rebuild the accented language names from their UTF-8 bytes
        try {
            // Names are rebuilt from their byte sequences; a failure keeps the old names.
            languageNames[1] = "ESPA" + new String(new byte[]{-61, -111}, "UTF-8") + "OL";
            languageNames[2] = "PORTUGU" + new String(new byte[]{-61, -118}, "UTF-8") + "S";
        } catch (Exception e) {
        }

        int y = (screenHeight / 2) - 30;

        // Draw language options
        for (int i = 0; i < languageNames.length; i++) {
            if (languageIndex == i) {
                setFontMode(36);
                drawText(g, languageNames[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                // Arrows frame the selected name.
                int optWidth = stringWidth(languageNames[i]), xOptionSelected = (screenWidth - (optWidth + 8)) >> 1;
                drawSprite(g, arrowParts, 4, xOptionSelected - 3, y + 5, 0);
                drawSprite(g, arrowParts, 4, screenWidth - xOptionSelected + 4, y + 5, 2);
            } else {
                setFontMode(32);
                drawText(g, languageNames[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
            y += lineHeight;
        }
    }

    /**
     * Draws the current menu, either as a scrolling list of rows or as a
     * centered list of entries, followed by the soft key labels.
     * Row flags: bits 25-29 item type, bits 16-19 category, bits 0-7 index,
     * 0x800000 a visible row, 0x1000000 an active row.
     */
    private void drawRowList(Graphics g) {
        // Nothing is drawn before the list is built.
        if (built == false) {
            return;
        }
        int topY;
        int arrowX;
        if (isAnimating) {
            // The last entry is the footer, not a row.
            int rowCount = cardFlags.length - 1;
            drawHeader(g, labels[rowCount], false);

            int shopMenu = (action == 55 || action == 57 || action == 56
                    || (action >= 58 && action <= 62)) ? 1 : 0;
            int venueMenu = (action == 63) ? 1 : 0;
            int eventMenu = (action == 16) ? 1 : 0;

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
                if (listRows == 0) {
                    setFontMode(32);
                    listRows = (screenHeight - 130 - 20 - 1 - iconSprites2[0].height) / lineHeight;
                    listRows = Math.max(listRows, 1);
                }

                // Scroll until the cursor row is visible
                while (selectedRow < firstVisibleRow
                        || selectedRow >= firstVisibleRow + listRows) {
                    if (selectedRow > firstVisibleRow) {
                        firstVisibleRow++;
                    } else {
                        firstVisibleRow--;
                    }
                }

                int carList = (action == 56) ? 1 : 0;
                labelOverflow = false;
                for (int k = firstVisibleRow; k < Math.min(firstVisibleRow + listRows, rowCount); k++) {
                    int flags = cardFlags[k];
                    int itemType = (flags >> 25) & 0x1F;
                    int itemTypeIndex = flags & 0xFF;
                    int categoryType = (flags >> 16) & 0xF;
                    setFontMode(32);
                    int labelWidth = stringWidth(labels[k]) + 2;

                    // Hidden rows take no space.
                    if ((flags & 0x00800000) == 0) {
                        continue;
                    }

                    int cardX;
                    // Plain lists centre labels, at least 32 from the left.
                    if (shopMenu == 0 && venueMenu == 0 && eventMenu == 0) {
                        cardX = Math.max((screenWidth - labelWidth >> 1) - 1, 32);
                    } else {
                        cardX = 32;
                        if ((flags & 0x40000000) != 0) {
                            barSprites[0].paint(g, 32,
                                    rowY + (lineHeight - barSprites[0].height >> 1), 0);
                            cardX = 32 + barSprites[0].width;
                        }
                    }

                    int cardWidth;
                    if (carList != 0) {
                        // The owned-car list leaves room for the value bar.
                        cardWidth = screenWidth - cardX - 32 - 48 - 6;
                    } else if (shopMenu != 0) {
                        if (itemValues[k] <= 0) {
                            cardWidth = screenWidth - (cardX << 1) - 6 - barSprites[11].width;
                        } else {
                            cardWidth = (5 * screenWidth >> 3) - cardX;
                        }
                    } else if (venueMenu != 0 && itemType == 4
                            || eventMenu != 0 && itemType == 7) {
                        // This leaves room for the sliderWidth-wide slider ending at screenWidth -
                        // 32.
                        cardWidth = screenWidth - cardX - 32 - sliderWidth - 6;
                    } else if (eventMenu != 0 && itemType == 15) {
                        cardWidth = stringWidth(labels[k]) + 2;
                    } else {
                        cardWidth = screenWidth - (cardX << 1);
                    }

                    setClipArea(g, cardX, rowY, cardWidth, lineHeight);
                    // Only the active selected row uses the highlight font.
                    if (selectedRow == k && (flags & 0x01000000) != 0) {
                        setFontMode(36);
                        drawText(g, labels[k], cardX, rowY, Graphics.TOP | Graphics.LEFT);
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

                    // Shop rows end with the price, an owned icon or the installed icon.
                    if (shopMenu != 0) {
                        if (carList != 0) {
                            drawValueBar(g, itemTypeIndex, screenWidth - 32,
                                    rowY + (lineHeight - barSprites[4].height >> 1), false);
                        } else if (itemValues[k] > 0) {
                            setClipArea(g, cardX + cardWidth + 2, rowY,
                                    screenWidth - 32 - cardX - cardWidth - 2,
                                    lineHeight);
                            drawText(g, "$" + itemValues[k], screenWidth - 32,
                                    rowY, Graphics.TOP | Graphics.RIGHT);
                        } else if (itemValues[k] == 0) {
                            barSprites[11].paint(g, screenWidth - 32,
                                    rowY, 0);
                        } else {
                            barSprites[10].paint(g, screenWidth - 32,
                                    rowY, 0);
                        }
                    } else if (eventMenu != 0 && itemType == 15) {
                        setClipArea(g, 32 + cardWidth + 2, rowY,
                                screenWidth - 64 - cardWidth - 2,
                                lineHeight);
                        drawText(g, getString(64 + playMode),
                                screenWidth - 32, rowY, Graphics.TOP | Graphics.RIGHT);
                    } else if (venueMenu != 0 && itemType == 4
                            || eventMenu != 0 && itemType == 7 && categoryType < 3) {
                        int sliderAmount;
                        if (venueMenu != 0) {
                            // Venue rows take the amount from the item index in the low flag byte,
                            // not from the row number.
                            sliderAmount = itemValues[itemTypeIndex];
                        } else {
                            // eventProgress holds six bytes per cell of a three-column grid: cell
                            // cursorRow * 3 + cursorCol, entry categoryType, plus 3 when playMode
                            // is 1. Row 1, column 2, category 1, playMode 1 reads index 34. The
                            // value times 6 becomes the slider amount.
                            sliderAmount = eventProgress[(cursorRow * 3 + cursorCol) * 6 + categoryType + (playMode == 1 ? 3 : 0)] * 6;
                        }
                        drawSlider(g, screenWidth - 32, rowY,
                                sliderAmount, (flags & 0x01000000) == 0);
                    }
                    resetClip(g);
                    rowY += lineHeight;
                }
                // A new overflow restarts the marquee.
                if (labelOverflow) {
                    timer = 0;
                }
                if (action == 55 || action == 57 || action == 56 || action == 58 || action == 59
                        || action == 60 || action == 61 || action == 62 || action == 26) {
                    drawMoney(g);
                }
            } else if (labelOverflow) {
                // Scroll the selected label that does not fit its row back and forth
                timer += frameTicks;
                setFontMode(36);
                if ((cardFlags[selectedRow] & 0x01000000) == 0) {
                    setFontMode(32);
                }
                g.setColor(0);
                g.fillRect(overflowX, overflowY,
                        overflowWidth, lineHeight);
                setClipArea(g, overflowX, overflowY,
                        overflowWidth, lineHeight);
                String overflowText = labels[selectedRow];
                int overflowShift = stringWidth(overflowText) - overflowWidth;
                while (timer > (overflowShift << 7) + 1500) {
                    timer -= (overflowShift << 7) + 1500;
                }
                if (timer <= (overflowShift << 6) + 750) {
                    drawText(g, overflowText,
                            overflowX - (Math.min(timer, overflowShift << 6) >> 6),
                            overflowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    int shift = Math.min(timer - (overflowShift << 6) - 750, overflowShift << 6);
                    drawText(g, overflowText,
                            overflowX + (shift >> 6) - overflowShift,
                            overflowY, Graphics.TOP | Graphics.LEFT);
                }
                resetClip(g);
            }

            setFontMode(32);
            int indicatorX = screenWidth >> 1;
            // Indicators show more rows above or below.
            if (firstVisibleRow > 0) {
                drawSprite(g, iconSprites2, 5, indicatorX, 129, 1);
            }
            if (rowCount > firstVisibleRow + listRows) {
                drawSprite(g, iconSprites2, 5, indicatorX,
                        130 + listRows * lineHeight + 1, 0);
            }

            // The arrows centre on the selected row.
            topY = 130 + ((selectedRow - firstVisibleRow) * lineHeight + (lineHeight >> 1) + 1);
            if (shopMenu == 0 && venueMenu == 0 && eventMenu == 0) {
                setFontMode(32);
                int selectedWidth = Math.min(stringWidth(labels[selectedRow]) + 2, screenWidth - 64);
                arrowX = screenWidth - (selectedWidth + 8) >> 1;
            } else {
                arrowX = 29;
            }
            drawSprite(g, arrowParts, 4, arrowX, topY, 0);
            drawSprite(g, arrowParts, 4, screenWidth - arrowX, topY, 2);
        } else {
            // Centred lists redraw on needsRedraw, and the in-event menu also on list changes.
            if (needsRedraw || screenState == 15 && (listRedraw || frameRedraw)) {
                setFontMode(32);
                int panelY;
                if (screenState == 15) {
                    int panelWidth = screenWidth >> 1;
                    // The panel fits every row plus margins.
                    int panelHeight = cardFlags.length * lineHeight + 16;
                    int panelX = (screenWidth - panelWidth) >> 1;
                    panelY = (screenHeight - panelHeight) >> 1;
                    drawFramedPanel(g, panelX, panelY, panelWidth, panelHeight,
                            getString(11), getString(12));
                    panelY += 8;
                } else {
                    drawBackground(g);
                    panelY = Math.max(screenHeight - (cardFlags.length - 1) * lineHeight >> 1, 35);
                }
                int rowCount = cardFlags.length - 1;
                int midX = screenWidth >> 1;
                for (int k = 0; k < rowCount; k++) {
                    int flags = cardFlags[k];
                    setFontMode(32);
                    if ((flags & 0x00800000) != 0) {
                        if (selectedRow == k) {
                            setFontMode(36);
                            drawText(g, labels[k], midX, panelY, Graphics.HCENTER | Graphics.TOP);
                        } else if ((flags & 0x01000000) != 0) {
                            drawText(g, labels[k], midX, panelY, Graphics.HCENTER | Graphics.TOP);
                        }
                        panelY += lineHeight;
                    }
                }
                if (screenState != 15) {
                    drawTitle(g);
                }
            }
            if (screenState != 15) {
                setFontMode(32);
                // Arrows hug the selected label.
                arrowX = screenWidth - (stringWidth(labels[selectedRow]) + 2 + 10) >> 1;
                topY = Math.max(screenHeight - (cardFlags.length - 1) * lineHeight >> 1, 35)
                        + selectedRow * lineHeight + (lineHeight >> 1) + 1;
                drawSprite(g, arrowParts, 4, arrowX, topY, 0);
                drawSprite(g, arrowParts, 4, screenWidth - arrowX, topY, 2);
            }
        }

        // Soft keys depend on the footer kind and the selected price.
        if (needsRedraw || arrowDirty || listRedraw) {
            listRedraw = false;
            if (screenState == 15) {
                return;
            }
            int softKey1 = 11, softKey2 = 12;
            int footerFlags = cardFlags[cardFlags.length - 1];
            int itemType = (footerFlags >> 25) & 0x1F;
            // Kind 8 footers show text 10 on the left.
            if (itemType == 8) {
                softKey2 = 10;
            } else if ((action == 55 || action == 57 || (action >= 58 && action <= 62))
                    && itemValues[selectedRow] > 0) {
                softKey1 = 126;
            } else if (action == 56) {
                softKey1 = 127;
            }
            drawLabels(g, getString(softKey1), getString(softKey2));
            arrowDirty = false;
        }
    }

    private void drawFramedPanel(Graphics g, int px, int py, int width, int height, String rightLabel, String leftLabel) {
        if (needsRedraw || frameRedraw) {
            g.setColor(0);
            // Every other column is darkened behind the panel.
            for (int x = screenWidth - 1; x >= 0; x -= 2) {
                g.drawLine(x, 0, x, screenHeight);
            }
            int bh = screenHeight - 130;
            if (backdropImage == null) {
                backdropImage = Image.createImage(4, screenHeight - 130);
                fillGradient(backdropImage, 0, 0, 4, bh, 0, 0x2334);
            }
            setClipArea(g, px, py, width, height);
            // The gradient is centred vertically.
            int sy = screenHeight - bh >> 1;
            for (int ex = px; ex < px + width; ex += 4) {
                g.drawImage(backdropImage, ex, sy, Graphics.TOP | Graphics.LEFT);
            }
            if (height > bh) {
                g.setColor(0);
                g.fillRect(px, py, width, sy - py);
                g.setColor(0x2334);
                g.fillRect(px, sy + bh,
                        width, py + height - sy - bh);
            }
            resetClip(g);
            // Edges are tiled, then the corners drawn.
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
            setFontMode(32);
            if (rightLabel != null) {
                drawText(g, rightLabel, px + width - 4,
                        py + height - 4, Graphics.BASELINE | Graphics.RIGHT);
            }
            if (leftLabel != null) {
                drawText(g, leftLabel, px + 4,
                        py + height - 4, Graphics.BASELINE | Graphics.LEFT);
            }
            frameRedraw = false;
        }
    }

    /**
     * Example: 100 points gives level 3; 480 or more gives 14.
     */
    private static int rankOf(int x) {
        return x >> 5 > 14 ? 14 : x >> 5;
    }

    private void drawValueBar(Graphics g, int car, int x, int y, boolean centered) {
        if (car < 0) {
            return;
        }
        // With centered set the bar is centred on x; otherwise it ends at x.
        int segStart = x - (centered ? 24 : 48);
        // Respect 512 fills all 48 pixels; 256 gives 24.
        int segs = 3 * carRespect[car] >> 5;
        if (segs > 48) {
            segs = 48;
        }
        int sw = barSprites[1].width;
        if (segs > 0) {
            barSprites[1].paint(g, segStart, y, 0);
        } else {
            barSprites[3].paint(g, segStart, y, 0);
        }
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
     * Each call advances a result sequence by one step, keyed by tallyStep. Without a bonus
     * the steps are 0, 1, 3, 4, 5. With a bonus, step 1 stops at 2 and only step 3 stores the
     * pending score. After step 5 or 6 the count reaches 7 and the closing step runs once; later
     * calls only count up.
     */
    private void updateStepState() {
        switch (tallyStep) {
            case 0:
                accumulatedScore += pendingScore; pendingScore = 0;
                bonusScore = roundWon ? 500 : 0;
                computedScore = accumulatedScore + bonusScore;
                // The multiplier is in tenths: 7 + crowdLevel, plus one more from level 7 on. For
                // example, 1000 plus the 500 bonus at level 7 gives 1500 * 15 / 10 = 2250.
                computedScore *= 7 + crowdLevel + (crowdLevel >= 7 ? 1 : 0);
                computedScore /= 10;
                setFontMode(48);
                // This caches the width that drawMoney uses in screenState 9.
                totalLabelWidth = stringWidth(getString(155) + computedScore);
                tallyStep++;
                return;

            case 1:
                tallyStep++;
                if (roundWon) {
                    return;
                }
                pendingScore = computedScore;
                tallyStep++;
                return;

            case 3:
                pendingScore = computedScore;
                tallyStep++;
                return;

            case 5:
                tallyStep++;
                if (!roundWon && !recordRun) {
                    break;
                }
                // Example: score 3072 and progress 2560 give (3 + 10) * 3 = 39.
                respectGain = ((computedScore >> 10) + (progress >> 8)) * 3;
                // Cars below 512 respect drain during the next step.
                if (carRespect[currentCar] < 512) {
                    return;
                }
                break;

            case 6:
                break;

            default:
                tallyStep++;
                return;
        }
        tallyStep++;
        if (hopEvent && !roundWon && !recordRun && hydraulicsLevel < 6) {
            showTextBlock(165, (byte) 33);
        }
        applyMoneyAndRankObjectives();
    }

    private void addRankPoints(int amount) {
        int oldRank = rankOf(rankPoints);
        int newRank = rankOf(rankPoints + amount);
        // Both levels are taken before rankPoints change.
        rankChanged = newRank != oldRank;
        rankPoints += amount;
        if (rankChanged) {
            // venueRanks holds three (soloRank, versusRank) pairs, checked from the highest. A
            // pair whose versusRank the old level already reached ends the search. Crossing
            // versusRank, or crossing soloRank from below, sets newEventsOpen, which is never cleared
            // here.
            for (int i = 2; i >= 0; i--) {
                int soloRank = venueRanks[i * 2];
                int versusRank = venueRanks[i * 2 + 1];
                if (oldRank >= versusRank) {
                    break;
                }
                if (newRank >= versusRank || oldRank < soloRank && newRank >= soloRank) {
                    newEventsOpen = true;
                    break;
                }
            }
        }
    }

    private void updateRespectObjective(int car) {
        // Cars above 2 have no objective bit.
        if (car > 2 || carRespect[car] < 512) {
            return;
        }
        int oldMask = respectObjectives;
        respectObjectives |= 1 << car;
        // Only a new bit counts as a change.
        achievementsChanged |= respectObjectives != oldMask;
    }

   public final void handleEvent(int event) {
      // Event 0 creates the sound controller, sets the origin and reads the properties.
      if (event == 0) {
         this.soundController = new SoundController(this);
         // Origin values used by the base class.
         super.originX = 20;
         super.originY = 120;
         this.screenState = 0;
         this.cheatEnabled = false;
         String property;
         if ((property = this.midlet.getAppProperty("LRCheats")) != null) {
            this.cheatEnabled = property.equals("true");
            System.out.println(new StringBuffer().append("Cheat enabale= ").append(this.cheatEnabled).toString());
         }
         if (this.cheatEnabled) {
            this.cheatKeys = new byte[4];
            this.cheatKeyCount = 0;
         }

         this.arrowSpeed = readIntProperty(this.midlet.getAppProperty("ArrowSpeed"), 0);
         this.heightPressDifficulty = readIntProperty(this.midlet.getAppProperty("HeightPressDifficulty"), 0);
         // scale the press levels down by the difficulty in eighths
         this.levelTopLimit = (8 - this.heightPressDifficulty) * this.levelTopLimit >> 3;
         // Example: difficulty 2 gives 768 * 6 >> 3 = 576.
         this.levelHighLimit = (8 - this.heightPressDifficulty) * this.levelHighLimit >> 3;
         this.levelMidLimit = (8 - this.heightPressDifficulty) * this.levelMidLimit >> 3;
         this.levelLowLimit = (8 - this.heightPressDifficulty) * this.levelLowLimit >> 3;
         this.heightGain = readIntProperty(this.midlet.getAppProperty("HeightGain"), 0);
      } else if (event == 1) {
         // Event 1 acts only in screenState 8. It builds and compacts the tokens before switching to
         // screenState 15 with a fresh timer.
         if (this.screenState == 8) {
            // Event 1 pauses play into the in-event menu.
            buildTokens(0x25);
            compactTokens();
            this.screenState = 15;
         }
      } else if (event == 5 && this.soundMode == 2) {
         // Event 5 restarts music when sound is on.
         playStateMusic();
      }

      // The base class handles every event after this.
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
      // Key codes are mapped before the base class sees them.
      super.keyPressed(TextDrawer.mapKeyCode(keyCode));
   }

  private void showRankUp() {
    screenState = 32;
    // Rank text by level: level 4 gives 324.
    rankUpTexts[0] = 321 + rankOf(rankPoints) - 1;
    // New venues add text 247.
    rankUpTexts[2] = newEventsOpen ? 247 : -1;
    setTitle(getString(226));
    renderBlock(rankUpTexts, rankUpStyles, 15, 35, screenWidth - 30, screenHeight - 35 - 20, true, 0xFFFFFF);
    // The rank-up sound uses mode 1.
    requestSound(1, 8);
    needsRedraw = true;
  }

  public final void setFontMode(int state) {
    TextDrawer.setFontMode(this, state);
  }

  private int startScroll(boolean forward, int amount) {
    // Returns -1 while a scroll runs, 0 at a limit, 1 when started.
    if (isScrolling) return -1;
    if (forward) {
      if (scrollPos <= 0) return 0;
      // Scrolling back stops at 0.
      scrollTarget = scrollPos - (scrollPos < amount ? scrollPos : amount);
      scrollDir = -128;
    } else {
      if (scrollPos >= scrollMax) return 0;
      // Scrolling forward stops at scrollMax.
      scrollTarget = scrollPos < scrollMax - amount ? scrollPos + amount : scrollMax;
      scrollDir = 128;
    }
    isScrolling = true;
    needsRedraw = true;
    return 1;
  }

  private void showMessage(String title, int textId, int bottomMargin) {
    hasTitle = false;
    int[] textIds = new int[1];
    byte[] styles = new byte[1];
    textIds[0] = textId;
    styles[0] = 0x21;
    // The message box starts at y 130.
    renderBlock(textIds, styles, 15, 130, screenWidth - 30, screenHeight - 130 - bottomMargin, true, 0xFFFFFF);
    if (textHeight < screenHeight - 130 - 20) {
      // Places the text a quarter of the spare height below the box top. With screenHeight 320 and
      // textHeight 100 there are 70 pixels to spare, giving 147. When the text is taller than the
      // box, textTop keeps its old value.
      textTop = 130 + (screenHeight - 130 - 20 - textHeight >> 2);
    }
    messageUpper = title.toUpperCase();
  }

  private void showTextBlock(int textId, byte style) {
    int[] textIds = new int[1];
    byte[] styles = new byte[1];
    textIds[0] = textId;
    styles[0] = style;
    renderBlock(textIds, styles, 15, 35, screenWidth - 30, screenHeight - 35 - 20, true, 0xFFFFFF);
  }

  private void showTextBlockCentered(int textId, byte style) {
    int[] textIds = new int[1];
    byte[] styles = new byte[1];
    textIds[0] = textId;
    styles[0] = style;
    renderBlock(textIds, styles, (screenWidth >> 3) + 8, 0, (screenWidth * 3 >> 2) - 16, screenHeight, false, 0);
    setFontMode(32);
    // Centres the text vertically.
    textTop = screenHeight - textHeight - lineHeight >> 1;
  }

  private void renderBlock(int[] textIds, byte[] styles, int x, int y, int width, int height, boolean scrollable, int barColor) {
    TextDrawer.wrapText(this, textIds, styles, x, y, width, height, scrollable, barColor);
  }

  private void updateScroll() {
    if (isScrolling) {
      // scrollDir 128 gives half a pixel per millisecond: 50 ms moves 25.
      int delta = frameTicks * scrollDir >> 8;
      // The last step stops exactly at the target.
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
    // Lines start above the box by scrollPos.
    int y = textTop - scrollPos;
    setClipArea(g, textX - 2, textTop, textBoxWidth + 4, textBoxHeight + 3);
    int maxY = textTop + textBoxHeight;
    int i = firstVisibleLine;
    while (i < messageLines.length && y < maxY) {
      int s = lineStyles[i];
      setFontMode(s);
      if (y + lineHeight > textTop) {
        int x = textX;
        int align = s & 3;
        if (align == 1) {
          x = textX + (textBoxWidth >> 1);
        } else if (align == 2) {
          x += textBoxWidth;
        }
        int anchor = (align == 2 ? Graphics.RIGHT : align == 1 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP;
        // State 31 draws no lines.
        if (screenState != 31) {
          drawText(g, messageLines[i], x, y, anchor);
        }
      }
      y += lineHeight;
      i++;
    }
    resetClip(g);
    if (textScrolls) {
      g.setColor(scrollbarColor);
      // The thumb offset is scrollPos scaled by track height over textHeight, so textHeight must be
      // nonzero whenever textScrolls is set.
      int barY = textTop + scrollPos * textBoxHeight / textHeight + 1;
      // The scrollbar sits right of the box.
      int barX = textX + textBoxWidth + (textX - 5 >> 1) + 1;
      g.drawRect(barX, textTop, 5, textBoxHeight);
      g.setColor(scrollbarColor);
      g.fillRect(barX + 1, barY, 4, scrollThumbSize);
    }
  }

  private void drawResults(Graphics ctx) {
    drawTitle(ctx);
    int rx = screenWidth - 15;
    int dy = 35;
    if (eventAdvanced) {
      setFontMode(36);
      drawText(ctx, getString(eventMastered ? 295 : 294), screenWidth >> 1, dy, Graphics.HCENTER | Graphics.TOP);
      dy += lineHeight;
    }
    setFontMode(32);
    drawText(ctx, getString(307 + crowdLevel), screenWidth >> 1, dy, Graphics.HCENTER | Graphics.TOP);
    dy += lineHeight << 1;
    String cur = getString(155);
    // One row per tally step reached.
    for (int row = 1; row <= tallyStep; row++) {
      switch (row) {
        case 1:
          drawText(ctx, getString(218), 3, dy, Graphics.TOP | Graphics.LEFT);
          drawText(ctx, cur + accumulatedScore, rx + 10, dy, Graphics.TOP | Graphics.RIGHT);
          dy += lineHeight;
          break;
        case 2:
          if (roundWon) {
            drawText(ctx, getString(220), 3, dy, Graphics.TOP | Graphics.LEFT);
            drawText(ctx, cur + bonusScore, rx + 10, dy, Graphics.TOP | Graphics.RIGHT);
            dy += lineHeight;
          }
          break;
        case 3:
          int k = 7 + crowdLevel + (crowdLevel >= 7 ? 1 : 0);
          StringBuffer sb = new StringBuffer();
          // Example: a multiplier of 12 shows " x1.2", 9 shows " x0.9".
          sb.append(" x").append(k >= 10 ? "1" : "0").append(".").append(k >= 10 ? k - 10 : k);
          drawText(ctx, getString(221), 3, dy, Graphics.TOP | Graphics.LEFT);
          drawText(ctx, sb.toString(), rx + 10, dy, Graphics.TOP | Graphics.RIGHT);
          dy += lineHeight;
          break;
        case 4:
          drawText(ctx, getString(224), 3, dy, Graphics.TOP | Graphics.LEFT);
          drawText(ctx, cur + computedScore, rx + 10, dy, Graphics.TOP | Graphics.RIGHT);
          dy += lineHeight + lineHeight;
          break;
        case 5:
          if (rankChanged) setFontMode(36);
          drawText(ctx, getString(174), 3, dy, Graphics.TOP | Graphics.LEFT);
          drawText(ctx, getString(66 + rankOf(rankPoints)), rx + 10, dy, Graphics.TOP | Graphics.RIGHT);
          dy += lineHeight + lineHeight;
          if (rankChanged) setFontMode(32);
          break;
        case 6:
          if (!roundWon && !recordRun) break;
          setFontMode(32);
          drawText(ctx, getString(175), screenWidth >> 1, dy, Graphics.HCENTER | Graphics.TOP);
          dy += lineHeight;
          setFontMode(32);
          // Respect shows for wins and records.
          drawText(ctx, getString(lookupStat(currentCar, 0, 0, 2)), 15, dy, Graphics.TOP | Graphics.LEFT);
          drawValueBar(ctx, currentCar, screenWidth - 15, dy + (lineHeight - barSprites[4].height >> 1), false);
          dy += lineHeight << 1;
          break;
        case 7:
          if (hopEvent && !roundWon && !recordRun && hydraulicsLevel < 6) {
            // The scroll list draws from textTop, so textTop is moved to the current row.
            textTop = dy;
            drawScrollList(ctx);
          }
          break;
      }
    }
    drawMoney(ctx);
    if (tallyStep == 7) {
      drawLabels(ctx, getString(176), (roundWon || recordRun) ? null : getString(338));
    }
  }

  private void drawObjectives(Graphics g) {
    StringBuffer sb = new StringBuffer();
    short cellH = objectiveSprites[4].height;
    setFontMode(32);
    if (visibleRows == 0) {
      // Rows that fit: cell height over the space below the title.
      visibleRows = (screenHeight - 35 - lineHeight * 3 - 4) / cellH;
    }
    int totalH = cellH * visibleRows;
    int gridY = Math.max(35, (screenHeight - totalH >> 1) - 8);
    int rowY = gridY + (cellH >> 1);

    for (int r = 0; r < visibleRows; r++) {
      int cx = screenWidth >> 2;
      for (int c = 0; c < 3; c++) {
        // objectiveTopRow is the first visible row, and each row holds 3 cells.
        int idx = (objectiveTopRow + r) * 3 + c;
        boolean atCursor = (objectiveCol == c && objectiveRow == objectiveTopRow + r);
        if (atCursor) {
          objectiveSprites[4].paint(g, cx, rowY, 0);
          objectiveSprites[5].paint(g, cx, rowY, 0);
          objectiveSprites[6].paint(g, cx, rowY, 0);
          objectiveSprites[7].paint(g, cx, rowY, 0);
        }
        if (objectivesReached[idx]) {
          // Reached objectives show their icon.
          objectiveSprites[objectiveIcons[idx]].paint(g, cx, rowY, 0);
          if (atCursor) {
            sb.append(getString(177));
          }
        } else {
          objectiveSprites[3].paint(g, cx, rowY, 0);
        }
        if (atCursor) {
          sb.append(getString(178 + idx));
        }
        cx += screenWidth >> 2;
      }
      rowY += cellH + 2;
    }

    g.setColor(0xFFFFFF);
    int barH = (cellH + 2) * visibleRows;
    // Thumb offset and length are objectiveTopRow and visibleRows scaled by barH/13. With barH 130 and
    // objectiveTopRow 2 the offset is 20.
    int barY = gridY + objectiveTopRow * barH / 13;
    int barX = screenWidth - 17 - 1;
    g.drawRect(barX, gridY, 5, barH);
    g.fillRect(barX + 1, barY + 1, 5 - 1, visibleRows * barH / 13);

    drawTitle(g);
    setFontMode(32);
    String txt = sb.toString();
    int labelY = rowY + (8 - (cellH >> 1));
    labelY = Math.min(labelY, screenHeight - 3 * lineHeight);
    if (stringWidth(txt) >= screenWidth - 30) {
      int half = txt.length() >> 1;
      // Long texts split at the last space before the middle.
      int bp = txt.substring(0, half).lastIndexOf(32);
      drawTextRange(g, txt, 0, bp, screenWidth >> 1, labelY, Graphics.HCENTER | Graphics.TOP);
      drawTextRange(g, txt, bp + 1, txt.length() - bp - 1, screenWidth >> 1, labelY + lineHeight, Graphics.HCENTER | Graphics.TOP);
    } else {
      drawText(g, txt, screenWidth >> 1, labelY, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Each mode picks a eventProgress slot in bit and a group of three tier bits in prev. Tiers are
   * cumulative, so reaching a higher tier sets the lower bits too.
   */
  private void applyAchievements() {
    // earned holds the tier bits of the event just played.
    int earned = 0;
    int eventSlot = -1;
    if (showdownEvent) {
      eventSlot = 5;
      if (lapsDone >= 20) {
        earned = (1 << 15) | (1 << 16) | (1 << 17);
      } else if (lapsDone >= 10) {
        earned = (1 << 15) | (1 << 16);
      } else if (lapsDone >= 5) {
        earned = (1 << 15);
      }
      if (lapsDone > 0 && (!hasBestShowdownRounds || lapsDone > bestShowdownRounds)) {
        bestShowdownRounds = lapsDone;
        hasBestShowdownRounds = true;
        newRecord = true;
      }
    } else if (hopEvent) {
      // Hop slots: 3 in versus, 0 solo.
      eventSlot = versus ? 3 : 0;
      // The results of splitFeetInches are read back through heightFeet and heightInches.
      splitFeetInches(carValues[3]);
      int feet = heightFeet;
      int inches = heightInches;
      if (feet >= 10) {
        earned = (1 << 0) | (1 << 1) | (1 << 2);
      } else if (feet >= 7) {
        earned = (1 << 0) | (1 << 1);
      } else if (feet >= 4) {
        earned = (1 << 0);
      }
      if (feet > 0 || inches > 0) {
        // Feet are compared first, and inches break ties.
        if (!hasBestHop || feet > bestHopFeet || (feet == bestHopFeet && inches > bestHopInches)) {
          bestHopFeet = feet;
          bestHopInches = inches;
          hasBestHop = true;
          newRecord = true;
        }
      }
      // Versus wins count toward their own tiers.
      if (versus && roundWon) {
        hopDuelWins++;
        if (hopDuelWins >= 20) {
          earned |= (1 << 3) | (1 << 4) | (1 << 5);
        } else if (hopDuelWins >= 10) {
          earned |= (1 << 3) | (1 << 4);
        } else if (hopDuelWins >= 5) {
          earned |= (1 << 3);
        }
      }
    } else if (danceEvent) {
      if (!versus) {
        eventSlot = 1;
        if (bestChain >= 75) {
          earned = (1 << 6) | (1 << 7) | (1 << 8);
        } else if (bestChain >= 50) {
          earned = (1 << 6) | (1 << 7);
        } else if (bestChain >= 25) {
          earned = (1 << 6);
        }
        if (bestChain > 0 && (!hasBestDanceCombo || bestChain > bestDanceCombo)) {
          bestDanceCombo = bestChain;
          hasBestDanceCombo = true;
          newRecord = true;
        }
      } else {
        eventSlot = 4;
        if (bestChain >= 20) {
          earned = (1 << 9) | (1 << 10) | (1 << 11);
        } else if (bestChain >= 10) {
          earned = (1 << 9) | (1 << 10);
        } else if (bestChain >= 5) {
          earned = (1 << 9);
        }
        if (bestChain > 0 && (!hasBestDuelMoves || bestChain > bestDuelMoves)) {
          bestDuelMoves = bestChain;
          hasBestDuelMoves = true;
          newRecord = true;
        }
      }
    } else if (freestyleEvent) {
      eventSlot = 2;
      if (bestChain >= 75) {
        earned = (1 << 12) | (1 << 13) | (1 << 14);
      } else if (bestChain >= 50) {
        earned = (1 << 12) | (1 << 13);
      } else if (bestChain >= 25) {
        earned = (1 << 12);
      }
      if (bestChain > 0 && (!hasBestFreestyleCombo || bestChain > bestFreestyleCombo)) {
        bestFreestyleCombo = bestChain;
        hasBestFreestyleCombo = true;
        newRecord = true;
      }
    }

    // Flags a change only when earned adds bits that were not already saved.
    achievementsChanged |= (earned & contestObjectives) != earned;
    contestObjectives |= earned;

    // Nitro use sets career bit 0.
    if (boostActive) {
      achievementsChanged |= (1 & careerObjectives) != 1;
      careerObjectives |= 1;
    }

    // Only normal wins raise the slot.
    if (!recordRun && roundWon) {
      // Each cell has six slots, so row 1, column 2 and eventSlot 4 give index 34. A slot stops counting
      // at 6, and eventMastered marks the step that reached 6.
      int idx = (cursorRow * 3 + cursorCol) * 6 + eventSlot;
      if (eventProgress[idx] < 6) {
        eventProgress[idx]++;
        eventAdvanced = true;
        eventMastered = (eventProgress[idx] == 6);
      }
    }
  }

  private void applyMoneyAndRankObjectives() {
    int earned = 0;
    // These tiers go into bits 12-17 of careerObjectives, which is kept apart from contestObjectives above.
    if (money >= 100000) {
      earned = (1 << 12) | (1 << 13) | (1 << 14);
    } else if (money >= 50000) {
      earned = (1 << 12) | (1 << 13);
    } else if (money >= 10000) {
      earned = (1 << 12);
    }
    if (rankOf(rankPoints) >= 14) {
      earned |= (1 << 15) | (1 << 16) | (1 << 17);
    } else if (rankOf(rankPoints) >= 9) {
      earned |= (1 << 15) | (1 << 16);
    } else if (rankOf(rankPoints) >= 4) {
      earned |= (1 << 15);
    }
    achievementsChanged |= (earned & careerObjectives) != earned;
    careerObjectives |= earned;
  }

  private void applyPartObjectives(int car, int category, int option) {
    int earned = 0;
    // Each ownedParts entry spans 6 shorts, and entry 0 is not read here. When slots 1-5 all hold
    // these values, earned becomes 4094, which sets bits 1 to 11 at once.
    if (ownedParts[car * 6 + 1] == 4095 && ownedParts[car * 6 + 2] == 255
      && ownedParts[car * 6 + 3] == 31 && ownedParts[car * 6 + 4] == 127
      && ownedParts[car * 6 + 5] == 63) {
      // Owning everything gives every part bit.
      earned = 4094;
    } else if (category == 1) {
      earned = 2;
      if (option == 11) {
        earned = (1 << 1) | (1 << 6);
      }
    } else if (category == 2) {
      earned = 4;
      // The last option also sets the second tier bit.
      if (option == 7) {
        earned = (1 << 2) | (1 << 7);
      }
    } else if (category == 3) {
      earned = 8;
      if (option == 4) {
        earned = (1 << 3) | (1 << 8);
      }
    } else if (category == 4) {
      earned = 16;
      if (option == 6) {
        earned = (1 << 4) | (1 << 9);
      }
    } else if (category == 5) {
      earned = 32;
      if (option == 5) {
        earned = (1 << 5) | (1 << 10);
      }
    }
    achievementsChanged |= (earned & careerObjectives) != earned;
    careerObjectives |= earned;
  }

  private void loadLevel(byte[] data) {
    setBitstream(data);
    // A leading 1 bit means a header with entities.
    if (readBits(1) == 1) {
      readBits(10);
      readHeader();
    }

    readBits(1);
    // A pool of cell values, then the map indexes into it.
    int cellCount = readBits(16);
    int indexBits = readBits(4);
    int[] pool = new int[cellCount];
    for (int i = 0; i < cellCount; i++) {
      pool[i] = readBits(indexBits);
    }

    // Map bits cover every pool index: 5 entries need 3 bits.
    int mapBits = bitWidth(cellCount);
    mapCols = readBits(16);
    mapRows = readBits(16);
    byte[] map = new byte[mapCols * mapRows];
    for (int i = 0; i < map.length; i++) {
      map[i] = (byte) readBits(mapBits);
    }
    readBits(8);

    loadTiles();
    // Tiles are 15 pixels square.
    initTileMap(mapCols, mapRows, tilesImage, 15, 15);
    setViewSize(screenWidth, sceneHeight);

    int mapIdx = 0;
    for (int y = 0; y < mapRows; y++) {
      for (int x = 0; x < mapCols; x++) {
        // Tile numbers are one-based.
        setTile(x, y, 1 + pool[map[mapIdx]]);
        mapIdx++;
      }
    }

    pixelCols = mapCols * 15;
    pixelRows = mapRows * 15;
    int trapCount = readBits(10);
    // Coordinates cover the whole map plus one.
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
      readSection(trapKind, descCount, dx, dy);
    }

    readSpriteSet(4098);

    SpriteFrame[] trapSprites = null;
    // All object groups are counted before initObjects.
    totalEntities = staticCount + fixedCount + movingCount;
    totalEntities += entityCount;
    initObjects(totalEntities);

    SpriteFrame[] staticSprites = readSpriteSet(4098);
    for (int i = 0; i < staticCount; i++) {
      if (!staticFlags[i]) {
        addObject(staticSprites[staticKinds[i]], staticX[i], staticY[i], 0);
      }
    }
    // Moving objects use the venue's sprite set.
    SpriteFrame[] movingSprites = readSpriteSet(4099 + cursorCol);
    for (int i = 0; i < movingCount; i++) {
      addObject(movingSprites[movingKinds[i]], movingX[i], movingY[i], 0);
    }
    SpriteFrame[] flaggedStaticSprites = readSpriteSet(4098);
    for (int i = 0; i < staticCount; i++) {
      if (staticFlags[i]) {
        addObject(flaggedStaticSprites[staticKinds[i]], staticX[i], staticY[i], 0);
      }
    }
    for (int i = 0; i < fixedCount; i++) {
      addObject(trapSprites[fixedKinds[i]], cellIds[i], cellCounts2[i], 0);
    }
    for (int i = 0; i < entityCount; i++) {
      addObject(entitySprites[entityKinds[i]], entityX[i], entityY[i], 0);
    }
    // Entities were added, so the count resets.
    entityCount = 0;
    if (totalEntities == 0) initObjects(0);

    // stopPositions holds screenWidth plus the stored offset, so subtracting screenWidth gets the
    // offset back; an offset of 120 gives 120. With no traffic entries, screenWidth is used
    // instead.
    scrollX = stopCount != 0 ? stopPositions[takeRandomBits(5) % stopCount] - screenWidth : screenWidth;

    // The scene sits 11 pixels up.
    sceneryY = 11;
    cameraY = sceneryY;
    setCamera(-scrollX, -cameraY);
    // The level data is released after parsing.
    bitstream = null;
  }

  private void readHeader() {
    // Entity arrays are sized from the header.
    int count = readBits(10);
    entityCount = totalEntities = 0;
    entityKinds = new byte[count];
    entityY = new int[count];
    entityX = new int[count];
    entitySprites = readSpriteSet(4097);
    releaseResource(4096);
    stopCount = fixedCount = movingCount = 0;
    nextStop = -1;
  }

  private void readSection(int type, int count, int[] offsets, int[] ys) {
    // Types 0..2 are moving objects with 5 or 3 bits per kind.
    if (type == 0 || type == 1 || type == 2) {
      movingKinds = new short[count];
      movingX = new int[count];
      movingY = new int[count];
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
      for (int i = 0; i < count; i++) {
        // Type 3 entries are skipped.
        readBits(5);
      }
      return;
    }
    // Type 4 entries are static objects with a draw-order flag.
    if (type == 4) {
      staticKinds = new short[count];
      staticX = new short[count];
      staticY = new short[count];
      staticFlags = new boolean[count];
      for (int i = 0; i < count; i++) {
        short spriteIdx = (short) readBits(7);
        boolean flag = readBits(1) == 1;
        staticKinds[i] = spriteIdx;
        staticFlags[i] = flag;
        staticX[i] = (short) offsets[i];
        staticY[i] = (short) ys[i];
      }
      staticCount = count;
      return;
    }
    // Types 6..11 add entities of kind 0..5.
    if (type >= 6 && type <= 11) {
      int sprite = type - 6;
      for (int i = 0; i < count; i++) {
        entityKinds[entityCount] = (byte) sprite;
        entityX[entityCount] = offsets[i];
        entityY[entityCount] = ys[i];
        entityCount++;
      }
      return;
    }
    if (type == 12) {
      stopPositions = new int[count];
      for (int i = 0; i < count; i++) {
        // Stops are stored shifted by the screen width.
        stopPositions[i] = screenWidth + offsets[i];
      }
      stopCount = count;
    }
  }

  private void loadTiles() {
    tilesImage = loadImageResource(4108);
  }

  private void setBitstream(byte[] d) {
    byteIndex = 0;
    curByte = 0;
    bitsLeft = 0;
    bitstream = d;
  }

  // Reads count bits from the level data, lowest bits first
  private int readBits(int count) {
    // Bits are assembled lowest first: byte 0xB4 read as 3 bits gives 4, then 2 bits give 2.
    int out = 0;
    int bit = count;
    while (bit > 0) {
      if (bitsLeft == 0) {
        curByte = bitstream[byteIndex++] & 0xFF;
        bitsLeft = 8;
      }
      int take = Math.min(bit, bitsLeft);
      int part = (curByte >> (8 - bitsLeft));
      // The mask keeps take bits.
      part &= ~(-1 << take);
      out |= part << (count - bit);
      bitsLeft -= take;
      bit -= take;
    }
    return out;
  }

  // Number of bits needed to store any value below n
  private static int bitWidth(int n) {
    // Example: 5 gives 3, 8 gives 3 and 1 gives 0.
    int bits = -1;
    while (n - 1 >> ++bits > 0) {}
    return bits;
  }

}
