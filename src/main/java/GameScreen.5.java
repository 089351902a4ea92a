import javax.microedition.lcdui.Graphics;

// Race, rhythm and move-sequence logic of the game screen. The remaining
// members of this class are declared elsewhere.
public final class GameScreen extends BaseCanvas {

    private static int frameTicks;
    private static int carOffset = 13;
    public static int baseSpeed = 43;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean fireHeld;
    private static boolean isTransition;
    private static boolean confirmHeld;
    private static int currentMove;
    private static int collisionTable;
    private static int frontSpeed;
    private static boolean leftEnabled;
    private static int carGapY;
    private int frontRefX;
    private static int opponentMove;
    private static boolean opponentLocked;
    private static int opponentBaseX;
    private static int bonusPoints;
    private int animFrame2;
    public int itemCount2;
    public short[] cellTypes2, cellCounts3, animFrames, cellLimits;
    private boolean gameOver, crashed, compactLayout, crashed2,
            isSecondPick, fastMode, needsRedraw, hasBonus;
    private int progress, progress2, nitroTimer  , gameState;
    private boolean hintShown, finished2, inRace, boosted;
    private int timer, boostTimer;
    public String titleText, subtitleText;
    public int currentPage;
    public boolean paused2;
    public int hintTimer;
    public byte bonusType;
    private int[] carValues=new int[9], previousCarValues=new int[9];
    private byte difficulty;
    private boolean movePending, moveFailed ;
    private byte[] laneStates = new byte[12];
    private int laneOffset, laneCount, accuracy,
            phase, nextPhase;
    private String errorText;
    private int stepIndex, targetLength, carsLeft;
    private boolean extendPending, firstRun;
    private byte[] patternMoves, patternCodes;
    private int chain;
    public boolean cheatEnabled;
    public int cheatLevel;
    public boolean complete;
    public static int screenWidth, screenHeight;
    public boolean menuShown;
    public boolean soundOn;
    public int menuIndex;
    public int menuOffset;
    public int distance;
    public int col;
    public boolean autoRepeat;
    public boolean spinning;
    public byte carState;
    public byte tempoIndex;
    public boolean boostActive = false;
    public boolean hasHighlight;
    public boolean penalty;
    private boolean initialized;
    private boolean hasCrashed;
    private int cooldown;
    private int lapsDone;
    private int delayCounter;
    private int nextSubState;
    public int difficultyBias;
    public int offsetCurrent;
    public int offsetTarget;
    public int bestScore;
    private int collisionSource;
    public int bonus;
    public int carsTotal;
    public int pushY;
    public int beatLevel;
    public boolean bonusActive;
    public boolean bonusSeen;
    public byte bitFlags;
    private int baseValue;
    public int cursor;
    public int[] sizeTable;

    private void updateStage(int speed) {
        if (!inRace) {
            timer -= frameTicks;
            if (tempoIndex != 0) {
                tempoIndex = 0;
                writeRegister(9, 5122, tempoIndex);
            }
            if (timer <= 0) {
                inRace = true;
                errorText = null;
                showDialog(lookupText(234));
                movePending = moveFailed = false;
                chain = 0;
                // Input is ignored until boostTimer reaches 0, which gives 1950 = three beats of
                // 650 before the first move counts.
                boostTimer = 1950;
                resetLanes();
                timer = 650;
                spinning = false;
                carState = -1;
            }
            updateCarSprite(true, true);
            tickCountdown(0, frameTicks);
            // Until the countdown ends, only the sprite and countdown 0 advance, and no input is
            // judged.
            return;
        }

        if (spinning) {
            timer -= frameTicks;
            if (timer <= 0) {
                timer = 650;
                resetLanes();
                carState = -1;
                spinning = false;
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
                        spinning = true;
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
                        showDialog(lookupText(145));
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
                if (spinning) {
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
                        showDialog(lookupText(146));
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
                    showDialog(lookupText(144));
                    currentPage = 750;
                    carsLeft++;
                    progress -= 256;
                    if (progress < 0)
                        progress = 0;
                }
                if (moveFailed) {
                    tempoIndex = 0;
                    writeRegister(9, 5122, tempoIndex);
                }
            }

            if (!movePending && !moveFailed) {
                int level = 0;
                if (laneStates[laneOffset] >= 0)
                    level = (dist < 81 ? 4 : (dist < 162 ? 3 : (dist < 243 ? 2 : 1)));
                // The register is written only when the level changes, not on every frame.
                if (level != tempoIndex) {
                    tempoIndex = (byte) level;
                    writeRegister(9, 5122, tempoIndex);
                }
            }

            if (nextMove >= 0) {
                setMove(true, true, nextMove);
                return;
            }

            updateCarSprite(true, true);
            if (!tickCountdown(0, frameTicks) && leftEnabled)
                setMove(true, false, currentMove);
        }
    }

    private void updateNitro() {
        // nitroTimer has three states. Above 0 it is running, below 0 it waits for countdown 15 to
        // expire, and 0 means idle until progress2 reaches 80.
        if (nitroTimer > 0) {
            if (!tickCountdown(15, frameTicks))
                writeRegister(15, 5121, 0);
            if (compactLayout)
                if (phase != 4)
                    return;
            nitroTimer -= frameTicks;
            if (nitroTimer <= 0) {
                writeRegister(15, 5121, 2);
                nitroTimer = -1;
                progress2 = 0;
                needsRedraw = true;
                return;
            }
            return;
        }

        if (nitroTimer < 0) {
            if (!tickCountdown(15, frameTicks)) {
                nitroTimer = 0;
                return;
            }
        } else {
            if (progress2 >= 80) {
                // Nitro length scales with the points banked: 80 points give 80 << 7 = 10240
                // ticks.
                nitroTimer = progress2 << 7;
                frontRefX = 0;
                animFrame2 = carOffset;
                boostActive = true;
                handleMenuInput(1, 7);
                writeRegister(15, 5121, 1);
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
            showDialog(lookupText(151));
            currentPage = 3000;
            boosted = true;
            bonusActive = false;
        } else if (!gameOver || fastMode) {
            if (accuracy >= accuracyGoal) {
                showDialog(lookupText(231));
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
            updateCarSprite(true, true);
            if (!tickCountdown(0, frameTicks) && leftEnabled)
                setMove(true, false, currentMove);
            updateCarSprite(false, true);
            if (!tickCountdown(2, frameTicks) && opponentLocked)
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
                    showDialog(lookupText(149));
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
                    showDialog(lookupText(234));
                    return;
                }
                showDialog((String)null);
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
                showDialog(lookupText(147));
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
                        showDialog(lookupText(148));
                        // The bonus is the pattern length beyond 4, added before the length grows:
                        // length 6 adds 2.
                        progress2 += (targetLength - 4);
                        extendPending = true;
                        firstRun = false;
                        targetLength++;
                        if (targetLength > capacity && gameOver) {
                            // The arrays are resized to twice capacity and the existing steps are
                            // copied over.
                            int newSize = capacity << 1;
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
                showDialog(lookupText(151));
                currentPage = 3000;
                boosted = true;
                bonusActive = false;
            } else if (!gameOver) {
                if (accuracy >= accuracyGoal) {
                    showDialog(lookupText(231));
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
                showDialog((String)null);
                errorText = null;
                timer = 0;
            }
        }

        updateCarSprite(true, true);

        // The player countdown runs slower as difficultyBias grows: a bias of 2 halves the ticks.
        if(!tickCountdown(0, frameTicks >> (difficultyBias >> 1)) && leftEnabled)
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
                showDialog(lookupText(248));
                currentPage = 750;
                handleMenuInput(1, 5);
                if (frontSpeed < 6) {
                    // check whether the move would work at a higher level
                    int savedSpeed = frontSpeed;
                    frontSpeed = 6;
                    if (move != resolveMove(currentMove, dir, true)) {
                        errorText = lookupText(290);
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
                updateCarSprite(true, true);
            if (delayCounter != 5 || !crashed2) {
                if (!tickCountdown(0, frameTicks))
                    setMove(true, false, currentMove);
                tickCountdown(2, frameTicks);
            }
            if (!crashed && delayCounter != 1 && delayCounter != 5 && !crashed2)
                updateCarSprite(false, true);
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
                hasHighlight = true;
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
                showDialog(lookupText(59));
                return;
            }
            if (cursor < 0)
                return;
            if (offsetCurrent != 0) {
                approachTarget(true);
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
            if (approachTarget(false)) {
                delayCounter = 3;
                showDialog(lookupText(60));
            }
            return;
        }

        if (delayCounter == 3) {
            if (crashed2)
                updateRound(bonus);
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
                    writeRegister(7, 5125, gameState);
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
            penalty = true;

        if (approachTarget(delayCounter == 5)) {
            errorText = null;
            if (bonusActive) {
                hasCrashed = true;
                showDialog(lookupText(230));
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
            drawLabel(graphics, top, screenWidth - 4, screenHeight - 4, 72);
        if (bottom != null)
            drawLabel(graphics, bottom, 4, screenHeight - 4, 68);
    }
}
