import javax.microedition.lcdui.Image;

/**
 * Per-frame screen logic, dispatched on screenState by update(). Input flags and the loaded car
 * state (collisionTable, pageX, pageY, levelIndex) are static, so every instance shares them.
 */
public final class GameScreen extends BaseCanvas {
   private SoundController gameLogic;
   private static int frameTicks;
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
   private static boolean leftEnabled;
   private static int opponentMove;
   private static boolean opponentLocked;
   private static int selectedItem;
   private static int savedLevel;
   private static int savedPage;
   private static int savedRow;
   public int itemCount2;
   public short[] cellTypes2;
   public short[] cellCounts3;
   public short[] animFrames;
   public short[] cellLimits;
   public short[] cellSizes;
   public short[] cellLevels;
   public byte[] cueFlags;
   public boolean[] frameFlags;
   public boolean[] frameVisible;
   public byte[] packedMap;
   private boolean crashed;
   private boolean compactLayout;
   private boolean crashed2;
   private boolean isSecondPick;
   private boolean bonusMode;
   private boolean fastMode;
   private boolean needsRedraw;
   private boolean hintShown;
   private boolean boosted;
   private int timer;
   private int boostTimer;
   private int cursor2;
   private int firstVisibleRow;
   public String titleText;
   public String subtitleText;
   public int currentPage;
   public boolean paused2;
   public boolean[] activeFlags;
   public int hintTimer;
   public byte bonusType;
   public int flameX;
   public int exhaustX;
   public int lives;
   private int nextScreen;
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
   public static String[] languageNames = new String[]{"ENGLISH", "ESPA?OL", "PORTUGU?S"};
   public static String[] languageLabels;
   public String helpText;
   public boolean hasExtra;
   public int itemCount;
   public boolean hasJumped;
   public boolean hasLanded;
   public int curX;
   public int curY;
   public int curType;
   public int curW;
   public int lineHeight;
   public int distance;
   public int col;
   public int maxRows;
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
   private boolean hasCrashed;
   private int delayCounter;
   private boolean canSkip;
   private int collisionSource;
   private int hoverIndex;
   private int[] itemCosts;
   private int credits;
   public int phaseA;
   public int phaseB;
   private static final int[] rowOffsets;
   public byte[] cardGrid;
   public boolean dataLoaded;
   private String[] labels;
   private boolean built;
   public int[] cardFlags;
   public short[] itemValues;
   public int action;
   public int cursorRow;
   public int bonus;
   public int carsTotal;
   public int pushY;
   public int beatLevel;
   public int slotDepth;
   public boolean isAnimating;
   public boolean backgroundDirty;
   public boolean itemsDrawn;
   public int hintLevel;
   public boolean checkedOnce;
   public boolean hadBonus;
   private int hintCount;
   private int scrollEnd;
   private int resetFlag;
   private boolean achievementsChanged;
   private boolean hasBonusLife;
   public boolean[] cellRevealed;
   public static SpriteFrame[] bigSprites;
   public static boolean paused;
   public SpriteFrame[] entitySprites;
   public byte[] colorBytes;
   public int[] entityX;
   public int[] entityY;
   public int[] itemRect;
   public short[] fixedKinds;
   public int[] cellIds;
   public int[] cellCounts2;
   public short[] movingKinds;
   public int[] movingX;
   public int[] movingY;
   public short[] staticKinds;
   public short[] heights;
   public short[] depths;
   public boolean[] staticFlags;
   public int[] sizeTable;
   private Image bufferImage;
   public int screenState;
   public static boolean imageLoaded;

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
         this.showDialog(this.getText(153));
         this.currentPage = 0;
         this.curX = x;
         this.curY = y;
         this.curType = type;
         this.curW = w;
         this.hasLanded = false;
         this.backgroundDirty = true;
      }
   }

   // Loads the pending car in two steps: frames first, then sprites.
   private void updateTransition() {
      boolean isSpecial = false;
      if (this.curX < 0) {
         isSpecial = true;
         // Each roll is folded below its bound by one subtraction: curX below 3, curType below 8,
         // curW below 5. This stays in range only while the roll is under twice the bound. The
         // bounds 12, 8 and 5 match the entry counts of menu categories 1, 2 and 3.
         this.curX = this.takeRandomBits(2);
         if (this.curX >= 3) {
            this.curX -= 3;
         }

         GameScreen target = this;
         int roll = this.takeRandomBits(4);

         // Subtracts 12 until the value is below 12, so curY ends in 0..11 for any non-negative
         // roll. target only ever holds this.
         for(this.curY = roll; this.curY >= 12; target = this) {
            target.curY -= 12;
         }

         this.curType = this.takeRandomBits(3);
         if (this.curType >= 8) {
            this.curType -= 8;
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
         if (collisionTable != this.curType || this.carFrames == null) {
            collisionTable = this.curType;
            if (collisionTable < 0) {
               collisionTable = this.getLevelValue(this.curX, 2);
            }

            this.carFrames = null;
            this.carFrames = this.loadSprites(this.lookupStat(this.curX, 2, collisionTable, 3));
            this.backgroundDirty = true;
            int trackId = this.lookupStat(this.curX, 2, collisionTable, 5);
            // frameVisible records which type's data is already loaded, so each type's data is
            // read at most once until resetLevel reallocates the flags.
            if (!this.frameVisible[collisionTable]) {
               this.loadData(trackId);
               this.frameVisible[collisionTable] = true;
            }

            this.loadSpriteSet(1, trackId, 0);
            this.hasLanded = true;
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
               pageX = this.getLevelValue(this.curX, 1);
            }

            pageY = this.curW;
            if (pageY < 0) {
               pageY = this.getLevelValue(this.curX, 3);
            }

            int spriteId = this.lookupStat(this.curX, 0, 0, 3);
            byte[] headerBytes = this.loadBytes(this.lookupStat(this.curX, 3, pageY, 4));
            byte[] bodyBytes = this.loadBytes(this.lookupStat(this.curX, 1, pageX, 4));
            // The first 48 bytes of the category 3 data replace the start of the category 1 data
            // before applyBits runs. Both arrays must hold at least 48 bytes or arraycopy throws.
            System.arraycopy(headerBytes, 0, bodyBytes, 0, 48);
            this.applyBits(bodyBytes);
            this.carSprites = null;
            this.carSprites = this.loadSprites2(spriteId, bodyBytes);
            // pageX is already updated here, so playTrack picks the offset for the new page.
            currentMove = 0;
            // hoverIndex is set only after a car change, which makes it the index of the car whose
            // data is loaded.
            if (!noCarSprites && this.hoverIndex == this.curX) {
               this.playTrack(true, currentMove);
            } else {
               levelIndex = this.lookupStat(this.curX, 0, 0, 5);
               if (!this.frameFlags[this.curX]) {
                  this.loadData(levelIndex);
                  this.frameFlags[this.curX] = true;
               }

               this.playTrack(true, currentMove);
               this.hoverIndex = this.curX;
            }

            this.backgroundDirty = true;
            this.hasLanded = true;
         }

         if (this.hasLanded) {
            this.updateCarSprite(true, false);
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
         this.showDialog((String)null);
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
               this.beginMove(selectedItem, this.getLevelValue(selectedItem, 1), this.getLevelValue(selectedItem, 2), this.getLevelValue(selectedItem, 3));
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
      // The saved page is shifted by 6 and wrapped once. pageX 8 gives 14 then 2; pageX 6 gives
      // 12, which is not wrapped because the test is > 12.
      savedPage = pageX;
      savedPage += 6;
      if (savedPage > 12) {
         savedPage -= 12;
      }

      savedRow = collisionTable;
      // The opponent arrays refer to the same arrays as the player's car, not copies.
      this.opponentSprites = this.carSprites;
      this.opponentFrames = this.carFrames;
      this.loadSpriteSet(3, this.lookupStat(selectedItem, 2, savedRow, 5), 0);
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
      this.activeFlags = null;
      this.markSprites = null;
      this.bodySprites = null;
      this.roadSprites = null;
      this.menuSprites = null;
      this.cursorSprite = null;
      this.cursorSprite2 = null;
      this.clearSlot(0);
      this.setOffset(-1, -1);
      this.resetCounters();
      this.titleImage = this.loadImage(1034);
      this.arrowParts = this.loadSprites(1030);
      this.iconSprites2 = this.loadSprites(1029);
      this.loadData(1025);
      this.loadData(1024);
      this.loadSpriteSet(4, 1025, 0);
      this.loadSpriteSet(5, 1024, 0);
      // Fresh flag arrays mean every car and type's data will be loaded again on first use. The
      // two loads below are marked at once so updateTransition won't repeat them.
      this.frameFlags = new boolean[this.itemCount2];
      this.frameVisible = new boolean[8];
      int trackId = this.lookupStat(this.collisionSource, 2, collisionTable, 5);
      this.loadData(trackId);
      this.frameVisible[collisionTable] = true;
      this.loadData(levelIndex);
      this.frameFlags[this.collisionSource] = true;
      currentMove = 0;
      this.playTrack(true, currentMove);
      this.loadSpriteSet(1, trackId, 0);
      this.updateCarSprite(true, false);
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

      this.loadSpriteSet(track, levelValue, offset);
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
         this.updateCarSprite(true, true);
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
            this.updateOptions2();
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
                     this.setTitle(this.getText(217));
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
               GameScreen screen;
               if (this.screenState == 17) {
                  if (!this.crashed) {
                     this.updateCarSprite(true, true);
                     if (!this.advanceTimer(0, frameTicks) && leftEnabled) {
                        this.setMove(true, false, currentMove);
                     }

                     if (this.compactLayout) {
                        this.updateCarSprite(false, true);
                        if (!this.advanceTimer(2, frameTicks) && opponentLocked) {
                           this.setMove(false, false, opponentMove);
                        }
                     }
                  } else {
                     int trackSprite = this.lookupStat(this.collisionSource, 2, collisionTable, 3);
                     // After a crash, these two track sprite ids still get car sprite updates.
                     // Other tracks only advance timers.
                     if (this.fastMode && (trackSprite == 3092 || trackSprite == 3093)) {
                        this.updateCarSprite(true, true);
                     }

                     this.advanceTimer(0, frameTicks);
                     if (this.compactLayout) {
                        this.advanceTimer(2, frameTicks);
                     }
                  }

                  screen = this;
               } else {
                  if (!this.hasCrashed && (this.fastMode || !this.boosted)) {
                     this.updateMessage();
                     if (this.fastMode) {
                        this.updateRound(this.slotDepth);
                     } else if (this.crashed2) {
                        this.selectPage(this.bonus);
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

                  screen = this;
               }

               screen.updateBeat();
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
            this.updateConfirm();
            return;
         case 12:
         case 13:
         case 22:
            this.updateMenu();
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
         this.nextScreen = 1;
         this.nextSubScreen = 0;
         this.needsRedraw = true;
         this.timer = 2000;
         this.hintShown = true;
         this.splashImage = this.loadImage(1037);
         this.backgroundImage = this.loadImage(2051);
      } else {
         this.timer -= frameTicks;
         if (this.loadNextStep() && this.timer <= 0) {
            this.timer = 0;
            this.hintShown = false;
            this.screenState = this.nextScreen;
            this.splashImage = null;
         }
      }

   }

   private void updateIntro() {
      if (!this.hintShown) {
         if (this.screenState == 1) {
            // Going to state 3, the current car's load starts now, so it runs during the intro's
            // frames.
            if (!this.isCompleted(5, 6) && this.hasExtra) {
               this.nextScreen = 99;
               System.out.println("dnext is lang");
               this.itemCount = 0;
            } else {
               this.nextScreen = 3;
               this.itemCount = 0;
               this.setState2(44);
               this.beginMove(this.collisionSource, this.getLevelValue(this.collisionSource, 1), this.getLevelValue(this.collisionSource, 2), this.getLevelValue(this.collisionSource, 3));
               selectedItem = this.collisionSource;
            }

            this.overlayItems = this.loadSprites(2049);
            this.loadData(2048);
            this.loadSpriteSet(24, 2048, 0);
         } else if (this.screenState == 2) {
            this.nextScreen = 3;
            this.splashImage = null;
            this.splashImage = this.loadImage(2051);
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
            this.screenState = this.nextScreen;
            if (this.screenState == 2) {
               this.dispatchStateAction();
               this.beginMove(this.collisionSource, this.getLevelValue(this.collisionSource, 1), this.getLevelValue(this.collisionSource, 2), this.getLevelValue(this.collisionSource, 3));
               selectedItem = this.collisionSource;
            }
         }
      }

   }

   private void updateMenu2() {
      if (paused) {
         if (rightPressed) {
            this.startScroll(false, 10);
            this.updateScrollView();
            this.needsRedraw = true;
         } else if (leftPressed) {
            this.startScroll(true, 10);
            this.updateScrollView();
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
                  .append(this.getText(227))
                  .append(" ")
                  .append(this.getText(228));
               this.showDialog(buffer.toString());
               this.achievementsChanged = false;
               this.needsRedraw = true;
               this.saveProgress();
            } else if (this.hasBonusLife) {
               this.showDialog(this.getText(229));
               this.hasBonusLife = false;
               this.needsRedraw = true;
               this.saveProgress();
            } else if (this.hadBonus) {
               this.showDialog(this.getText(247));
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
               this.labels[i] = this.getText(85 + i);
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

            String backLabel = this.getText(84);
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
               int current = this.getLevelValue(this.collisionSource, category);

               for(int i = count - 1; i >= 0; --i) {
                  this.cardFlags[i] = this.packToken(4, 26, (category << 4) + i);
                  this.labels[i] = this.getText(this.lookupStat(this.collisionSource, category, i, 2));
                  if (this.hasLevelFlag(this.collisionSource, category, i)) {
                     // itemValues encodes -1 for the current choice, 0 for owned and otherwise the
                     // price.
                     if (i == current) {
                        this.itemValues[i] = -1;
                     } else {
                        this.itemValues[i] = 0;
                     }
                  } else {
                     int price = this.lookupStat(this.collisionSource, category, i, 0);
                     this.itemValues[i] = (short)price;
                     // In categories 4 and 5, entries from index 2 up stay locked until the
                     // previous entry is owned.
                     if ((this.action == 61 || this.action == 62) && i > 1 && !this.hasLevelFlag(this.collisionSource, category, i - 1)) {
                        this.cardFlags[i] |= 1073741824;
                     }
                  }
               }

               this.cardFlags[count] = this.packToken(0, 26, 0);
               this.labels[count] = this.getText(38 + (category - 1));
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
               int nameId = this.lookupStat(i, 0, 0, 2);
               this.labels[i] = this.getText(nameId);
               if (this.hasLevelFlag(i, 0, 0)) {
                  if (this.collisionSource == i) {
                     this.itemValues[i] = -1;
                  } else {
                     this.itemValues[i] = 0;
                  }
               } else if (this.action != 56) {
                  short cost = (short)this.lookupStat(i, 0, 0, 0);
                  this.itemValues[i] = cost;
               } else {
                  // Under action 56, cars without the level flag get bits 24 and 23 toggled
                  // instead of a price.
                  this.cardFlags[i] ^= 16777216;
                  this.cardFlags[i] ^= 8388608;
               }
            }

            this.cardFlags[this.itemCount2] = this.packToken(0, this.action == 57 ? 0 : 8, 0);
            this.labels[this.itemCount2] = this.getText(this.action == 56 ? 37 : 35);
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
               } else if (pageX != this.getLevelValue(this.collisionSource, 1)
                  || collisionTable != this.getLevelValue(this.collisionSource, 2)
                  || pageY != this.getLevelValue(this.collisionSource, 3)) {
                  this.beginMove(
                     this.collisionSource,
                     this.getLevelValue(this.collisionSource, 1),
                     this.getLevelValue(this.collisionSource, 2),
                     this.getLevelValue(this.collisionSource, 3)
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

         this.updateScrollView();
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
         this.updateScrollView();
         this.needsRedraw = true;
      } else if (leftPressed) {
         this.startScroll(true, 10);
         this.updateScrollView();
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
            this.updateScrollView();
            this.needsRedraw = true;
         } else if (leftPressed) {
            this.startScroll(true, 10);
            this.updateScrollView();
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
            this.updateScrollView();
            this.needsRedraw = true;
         } else if (leftPressed) {
            this.startScroll(true, 10);
            this.updateScrollView();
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
            this.updateScrollView();
            this.needsRedraw = true;
         } else if (leftPressed) {
            this.startScroll(true, 10);
            this.updateScrollView();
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
               this.setLevelValue(this.collisionSource, this.phaseA, this.phaseB);
            }
         } else {
            this.itemCosts[this.phaseB] = 0;
            this.refreshItem(this.phaseB);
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
            this.updateScrollView();
            this.needsRedraw = true;
         } else if (leftPressed) {
            this.startScroll(true, 10);
            this.updateScrollView();
            this.needsRedraw = true;
         }
      }

      if (backHeld || isMenuOpen || backPressed) {
         this.screenState = 3;
         this.needsRedraw = true;
      }

   }

}
