import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {

    private SoundController gameLogic;

    private static int frameTicks;

    private static int carOffset = 13;

    /**
     * Computed once, when the class initializes. Later changes to screenHeight2 do not move
     * bottomY.
     */
    private static final int bottomY = ((GameScreen) null).screenHeight2 - 8;

    public static int sideMargin = 43;

    private static boolean leftPressed;

    private static boolean rightPressed;

    private static boolean upHeld;

    private static boolean downHeld;

    private static boolean fireHeld;

    private static boolean isTransition;

    private static boolean backHeld;

    private static boolean isMenuOpen;

    private static boolean backPressed;

    private static boolean confirmHeld;

    private SpriteFrame[] carSprites;

    private SpriteFrame[] opponentSprites;

    private SpriteFrame[] bonusSprites;

    private SpriteFrame[] barSprites;

    private SpriteFrame[] bodySprites;

    private SpriteFrame[] menuSprites;

    private static int currentMove;

    private static int collisionTable;

    private static int frontSpeed;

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

    private int opponentOffsetX;

    private int animFrame2;

    private int rightVelocity;

    public int itemCount2;

    public short[] cellTypes2;

    public short[] cellCounts3;

    public short[] animFrames;

    public short[] cellLimits;

    public short[] cellSizes;

    public short[] cellLevels;

    public byte[] cueFlags;

    public boolean[] frameFlags;

    private boolean gameOver;

    private boolean crashed;

    private boolean compactLayout;

    private boolean crashed2;

    private boolean isSecondPick;

    private boolean bonusMode;

    private boolean fastMode;

    private boolean needsRedraw;

    private boolean hasBonus;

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

    private boolean finished2;

    private boolean inRace;

    private boolean boosted;

    private int timer;

    private int boostTimer;

    private int cursor2;

    private boolean wasPaused;

    public String titleText;

    public String subtitleText;

    public int currentPage;

    public boolean paused2;

    public boolean[] activeFlags;

    public byte bonusType;

    public int flameX;

    public int exhaustX;

    public int lives;

    private int[] carValues = new int[9];

    private int[] previousCarValues = new int[9];

    private byte difficulty;

    private int minSpeed;

    private byte flameState;

    private byte exhaustState;

    private boolean movePending;

    private boolean moveFailed;

    private int accuracy;

    private String errorText;

    private int carsLeft;

    private int chain;

    private int accumulatedScore;

    private int pendingScore;

    private int countdown;

    private int leftLimit;

    public LowriderMIDlet midlet;

    public boolean cheatEnabled;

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

    public int randomPick;

    public int rowOffset;

    public int distance;

    public int col;

    public int itemWidth;

    public int maxRows;

    public boolean redrawBar;

    public boolean autoRepeat;

    public int[] itemRects;

    public int[] sizes;

    public int[] indexes;

    public byte[] cellTypes;

    public boolean[] dirtyFlags;

    public boolean animating;

    public int animFrame;

    public boolean hasHighlight;

    private boolean initialized;

    private boolean hasCrashed;

    private int cooldown;

    private int lapsDone;

    public int rowCount;

    public int offsetCurrent;

    public int offsetTarget;

    public int bestScore;

    private int collisionSource;

    private int[] itemCosts;

    private int totalScore;

    private boolean built;

    public int[] cardFlags;

    public int beatLevel;

    public boolean backgroundDirty;

    public int menuItemCount;

    public int animationValue;

    public boolean bonusActive;

    public boolean checkedOnce;

    public boolean hadBonus;

    public boolean hasNewRecord;

    public boolean isDone;

    private boolean achievementsChanged;

    private boolean hasBonusLife;

    public String messageUpper;

    public static int lineHeight2;

    public static int headerY;

    public static int bestScore3;

    public static boolean paused;

    private int baseValue;

    private int cameraY;

    public byte[] colorBytes;

    public int[] entityX;

    public int[] entityY;

    public int[] itemRect;

    public int entityCount;

    public int cursor;

    public static int[] rectBuffer;

    public static int[] rectBufferB;

    public int screenState;

    public static boolean shouldExit;


    private void handleSelect() {
        if (isTransition || fireHeld) {
            if (this.screenState == 22) {
                this.screenState = 7;
                this.boostTimer = 0;
                this.needsRedraw = false;
                this.wasPaused = true;
            } else {
                this.showDialog((String) null);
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
        byte state = 32;
        if (this.loadNextStep()) {
            if (!this.wasPaused) {
                this.wasPaused = true;
                // If headerY fits within the area left below the header (screenHeight - 35 -
                // lineHeight2), scrolling is turned off. Left/right below then do nothing.
                if (bestScore3 < headerY) {
                    this.setState(state);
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
                    this.setAttribute(7, 5127, this.gameState);
                } else {
                    this.gameState = 0;
                    this.setAttribute(7, 5125, this.gameState);
                }

                this.playerLevel = 2;
                // Places progress in the middle of the band for playerLevel, because updateSpeed
                // reads the level back as progress >> 9. With playerLevel 2: (2*2+1) << 9 = 2560,
                // halved to 1280, and 1280 >> 9 = 2. Shift binds looser than + and *, so the whole
                // of 2*2+1 is shifted.
                this.progress = (this.playerLevel * 2 + 1 << 9) / 2;
                this.setAttribute(12, 5126, this.playerLevel);
                if (!this.compactLayout && !this.fastMode) {
                    // updateButtons(false) uses flag slots 4..7. The 8-entry array is therefore
                    // needed whenever the second car is animated.
                    this.activeFlags = new boolean[4];
                } else {
                    if (this.fastMode) {
                        this.crashed = false;
                        this.compactLayout = false;
                        this.crashed2 = false;
                        this.isSecondPick = false;
                    }

                    opponentMove = 0;
                    this.playTrack(false, opponentMove);
                    this.activeFlags = new boolean[8];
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
                this.bonusType = 0;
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
                    this.showDialog(getText(149));
                    this.currentPage = 0;
                } else {
                    this.showDialog((String) null);
                }

                this.errorText = null;
                this.bonusActive = false;
                this.hasHighlight = false;
                this.cursor = -1;
                this.carX = 3 * carOffset >> 3;
                this.frontRefX = this.carX;
                this.opponentOffsetX = 3 * carOffset >> 3;
                this.animFrame2 = this.opponentOffsetX;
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
            // The cursor stops at length - 2, so the last cardFlags entry can never be focused.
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
            this.setTitle(getText(217));
        }

    }

    private void updateTimers() {
        int maxLapsBase;
        if (this.boosted || this.hasCrashed) {
            this.boosted = false;
            this.hasCrashed = false;
            this.needsRedraw = true;
            this.menuItemCount = 0;
            this.achievementsChanged = false;
            this.hasBonusLife = false;
            this.showDialog((String) null);
            this.hadBonus = false;
            // Lowers the level by carsLeft half-levels, never below 0. With playerLevel 3 and
            // carsLeft 1: (6-1)/2 = 2.
            maxLapsBase = Math.max(this.playerLevel * 2 - this.carsLeft, 0);
            this.playerLevel = maxLapsBase / 2;
        }

        if (this.menuItemCount == 4 && this.pendingScore > 0) {
            // The drain rate doubles with every 1024 points still pending, up to 32x. With 3000
            // pending, 3000 >> 10 = 2, so frameTicks << 2 is moved per frame. Large totals finish
            // in a bounded time.
            maxLapsBase = Math.min(this.pendingScore >> 10, 5);
            this.itemWidth = frameTicks << maxLapsBase;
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
                    this.settleRound();
                    if (this.hasBonusLife || this.achievementsChanged) {
                        this.applyBonusRewards();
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
                this.renderSprite(this.bodySprites, 13, this.flameX, carBaseY, 0, rectBuffer);
                if (this.flameState == 3) {
                    // flameState 3 adds a second copy with transform 2, offset by one car sprite
                    // width.
                    this.renderSprite(this.bodySprites, 13, this.flameX + this.carSprites[1].width, carBaseY, 2, rectBufferB);
                    unionRect(rectBuffer, 0, rectBufferB, 0);
                }

                len = 4;
                System.arraycopy(rectBuffer, 0, this.itemRects, 12, len);
            }

            if (!this.stepAnimation(13, frameTicks)) {
                this.flameState = 0;
            }

            if (this.animating && this.flameState > 0) {
                this.renderSprite(this.bodySprites, 13, this.flameX, carBaseY, 0, rectBuffer);
                if (this.flameState == 3) {
                    this.renderSprite(this.bodySprites, 13, this.flameX + this.carSprites[1].width, carBaseY, 2, rectBufferB);
                    unionRect(rectBuffer, 0, rectBufferB, 0);
                }

                unionRect(this.itemRects, 12, rectBuffer, 0);
            }
        }

        if (this.exhaustState > 0) {
            if (this.animating) {
                this.dirtyFlags[5] = true;
                this.renderSprite(this.bodySprites, 14, this.exhaustX, opponentBaseY, 0, rectBuffer);
                if (this.exhaustState == 3) {
                    this.renderSprite(this.bodySprites, 14, this.exhaustX + this.opponentSprites[1].width, opponentBaseY, 2, rectBufferB);
                    unionRect(rectBuffer, 0, rectBufferB, 0);
                }

                len = 4;
                // Index 20 is slot 5. That slot exists only when buildSprites sized itemRects with
                // fixedCount 6, which happens under compactLayout.
                System.arraycopy(rectBuffer, 0, this.itemRects, 20, len);
            }

            if (!this.stepAnimation(14, frameTicks)) {
                this.exhaustState = 0;
            }

            if (this.animating && this.exhaustState > 0) {
                this.renderSprite(this.bodySprites, 14, this.exhaustX, opponentBaseY, 0, rectBuffer);
                if (this.exhaustState == 3) {
                    this.renderSprite(this.bodySprites, 14, this.exhaustX + this.opponentSprites[1].width, opponentBaseY, 2, rectBufferB);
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
                len = (buffer.length() + 1) * measureText(getText(155)) + 10;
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
        // animation is playing. It returns to 0 when stepAnimation reports the end.
        if (this.nitroTimer > 0) {
            this.setAttribute(15, 5121, 2);
            this.nitroTimer = -1;
        } else if (this.nitroTimer < 0 && !this.stepAnimation(15, frameTicks)) {
            this.nitroTimer = 0;
        }

        int stat;
        if (!this.crashed) {
            this.updateCarSprite(true, true);
            if (!this.stepAnimation(0, frameTicks) && leftEnabled) {
                this.setMove(true, false, currentMove);
            }

            if (this.compactLayout) {
                this.updateCarSprite(false, true);
                if (!this.stepAnimation(2, frameTicks) && opponentLocked) {
                    this.setMove(false, false, opponentMove);
                }
            }
        } else if (this.crashed2) {
            stat = this.lookupStat(collisionSource, 2, collisionTable, 3);
            if (this.fastMode && (stat == 3092 || stat == 3093)) {
                this.updateCarSprite(true, true);
            }

            this.stepAnimation(0, frameTicks);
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
                this.stepAnimation(2, frameTicks);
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
            int menu;
            int command;
            if (this.bonusActive) {
                command = 8;
                menu = 1;
            } else {
                command = 9;
                menu = 1;
            }

            this.handleMenuInput(menu, command);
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
            this.showDialog((String) null);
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
                    this.setTitle(getText(217));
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
                    width = Math.max(measureText(this.titleText), measureText(this.subtitleText));
                    // A two-line title (paused2) doubles the line height. Width is the wider of
                    // the two lines, plus 10 px padding.
                    this.itemRects[7] = (lineHeight2 << 1) + 4;
                } else {
                    width = measureText(this.titleText);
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

    private void setTitle(String text) {
        this.setState(16);
        this.messageUpper = text.toUpperCase();
        this.maxRows = measureText(this.messageUpper);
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
        // 17 is Graphics.HCENTER | TOP, so the text is centred on the screen.
        this.drawStringAt(g, this.messageUpper, screenWidth >> 1, y + 2, 17);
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
                this.setAttribute(7, 5127, this.gameState);
                this.autoRepeat = true;
            }
        }

        int level = this.progress >> 9;
        if (level != this.playerLevel) {
            this.playerLevel = level;
            this.setAttribute(12, 5126, this.playerLevel);
            this.redrawBar = true;
        }

    }

    private void updateButtons(boolean front) {
        int base = front ? 0 : 4;
        boolean active = front ? currentMove == 6 : opponentMove == 6;

        // Animation indexes 16..23 map one-to-one onto activeFlags 0..7.
        for (int slot = 3; slot >= 0; --slot) {
            int flagIndex = base + slot;
            int animIndex = 16 + flagIndex;
            if (active) {
                // While move 6 is active, a running button animation is left to finish. A finished
                // or idle one restarts only when takeRandomBits(3) is 0, and is marked idle
                // otherwise.
                if (this.activeFlags[flagIndex] && this.stepAnimation(animIndex, frameTicks)) {
                    continue;
                }

                if (this.takeRandomBits(3) == 0) {
                    this.setAttribute(animIndex, 5128, 0);
                    this.activeFlags[flagIndex] = true;
                } else {
                    this.activeFlags[flagIndex] = false;
                }
            } else if (this.activeFlags[flagIndex] && !this.stepAnimation(animIndex, frameTicks)) {
                this.activeFlags[flagIndex] = false;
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
        } else if (this.opponentOffsetX == this.animFrame2) {
            if (this.takeRandomBits(5) == 0) {
                if (this.nitroTimer > 0) {
                    // Under nitro the second car's target is (4..7)*13 >> 3 = 6..11, the upper
                    // part of the range, while the front car is held at 0..4.
                    this.animFrame2 = (this.takeRandomBits(2) + 4) * carOffset >> 3;
                } else {
                    this.animFrame2 = this.takeRandomBits(3) * carOffset >> 3;
                }
            }
        } else {
            gap = this.animFrame2 - this.opponentOffsetX;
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
            if (isOnScreen(left, this.itemRect[(type << 2) + 3])) {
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
        int scoreWidth = measureText((new StringBuffer()).append(getText(155)).append(this.accumulatedScore).toString()) + 10;
        this.itemRects[0] = screenWidth - scoreWidth;
        this.itemRects[1] = 3;
        this.itemRects[2] = scoreWidth;
        this.itemRects[3] = lineHeight2 + 4;
        // With no title, itemRects[4] and [6] stay 0 from the new array, an empty title rectangle.
        if (this.titleText != null) {
            int titleWidth = measureText(this.titleText);
            this.itemRects[4] = screenWidth - titleWidth >> 1;
            this.itemRects[6] = titleWidth;
        }

        this.itemRects[5] = (3 * screenHeight >> 4) - 2;
        this.itemRects[7] = lineHeight2 + 4;
        this.animFrame = -1;
        if (this.hasBonus) {
            this.sizes = new int[4];
            this.renderSprite(this.menuSprites, 8, this.bonusSprites[1].width, bottomY, 0, this.sizes);
        }

        this.animating = true;
        this.needsRedraw = true;
    }
}
