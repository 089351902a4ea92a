public final class GameScreen extends BaseCanvas {

	// car state values kept in slot 0 of a state array
	private static final int STATE_READY			= 6;		// on road
	private static final int STATE_AIR				= 7;		// in air

	private static int frameTicks;
	private static int pivotOffset = 13;
	public static int baseSpeed = 43;

	// current key states
	private static boolean leftHeld;
	private static boolean rightHeld;
	private static boolean upHeld;
	private static boolean downHeld;
	private static boolean fireHeld;

	// car animations
	private SpriteFrame[] carSprites;
	private SpriteFrame[] opponentSprites;
	private SpriteFrame[] effectSprites;

	private static int currentMove;
	private static int roadColumn;
	private static int speedLevel;
	private static int carBaseX;
	private static int carBaseY;
	private static int carGapY;
	private int carPivotY;
	private int frontRefX;
	private static int opponentMove;
	private static int opponentBaseX;
	private static int opponentBaseY;
	private static int bonusPoints;
	private int opponentOffsetX;
	private int animFrame2;

	public int itemCount2;
	public short[] cellTypes2;
	public short[] cellCounts3;
	public short[] animFrames;
	public short[] cellLimits;
	public short[] cellLevels;

	private boolean versusMode;
	private boolean practiceMode;
	private boolean isSecondPick;
	private boolean fastMode;
	private boolean progressEnabled;

	private int meterLevel;
	private boolean finished2;
	private boolean inRace;
	private boolean raceOver;

	private int timer;
	private int boostTimer;

	public String titleText;
	public String subtitleText;
	public int messageTime;
	public boolean active;
	public boolean[] settings;
	public int playerFlameX;
	public int opponentFlameX;

	// player car state
	private int[] playerState = new int[9];

	// opponent car state
	private int[] opponentState = new int[9];

	// for controlling the bouncing of the opponent
	private int bounceTarget;

	private byte difficulty;

	private int targetDistance;

	private byte flameState;

	private byte exhaustState;

	// pool of lanes
	private byte[] laneStates = new byte[12];

	// offset of pattern in laneStates
	private int laneOffset;

	// how many lanes in pattern
	private int laneCount;

	private String errorText;

	private int chain;

	public boolean cheatEnabled;
	public boolean complete;
	public int randomPick;
	public boolean hasJumped;
	public boolean hasLanded;
	public boolean meterChanged;

	public int[] itemRects;

	public boolean[] dirtyFlags;

	public boolean animating;

	// cached frame bounds of the player car
	public int[] playerFrameRects;

	// cached frame bounds of the opponent car
	public int[] opponentFrameRects;

	public boolean isRunning;

	public int rpmScale;

	public byte jumpRank;

	public int lastJumpHeight;
	public int levelLowLimit = 192;
	public int levelMidLimit = 384;
	public int levelHighLimit = 576;
	public int levelTopLimit = 768;

	private boolean hasCrashed;

	private int delayCounter;

	private int roadRow;

	public boolean raceWon;

	public byte winCount;

	/** Buffers used to hold a single rectangle */
	public static int []rectBuffer;

	public static int []rectBufferB;

	public int heightGain;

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
		int tile = lookupTile(roadRow, 2, roadColumn, 3);
		// In fast mode these two tiles call handleSpecialTile on every frame.
		if (fastMode && (tile == 3092 || tile == 3093))
		{
			handleSpecialTile(true, true);
		}

		if (!inRace)
		{
			// countdown before the start
			advanceFrame(0, frameTicks);

			if (!versusMode)
			{
				if (timer >= 1976)
				{
					if (timer >= 3000)
					{
						targetDistance = 0;
					}
					else
					{
						// Fixed-point fade over 1024 ticks: the goal shrinks from raceLength * 48
						// at timer 1976 toward zero at 3000. For example, raceLength 10 and timer
						// 2488 give (1024 - 512) * 480 >> 10 = 240.
						targetDistance = (1024 - (timer - 1976)) * (raceLength * 48) >> 10;
					}
				}
				else
				{
					targetDistance = raceLength * 48;
				}
			}
			else
			{
				advanceFrame(2, frameTicks);
			}

			// Exact match only: the meter start step runs only when the countdown passes exactly
			// through 3000.
			if (timer == 3000)
			{
				meterLevel = 21;
				setSprite(7, 5125, meterLevel);
				meterChanged = true;
			}
			else if (meterLevel == 21)
			{
				if (!advanceFrame(7, frameTicks))
				{
					meterLevel = 20;
					setSprite(7, 5125, meterLevel);
				}
				meterChanged = true;
			}

			timer -= frameTicks;

			if (timer <= 0)
			{
				inRace = true;
				isRunning = false;
				errorText = null;
				setCarAnimation(true, 19);

				if (versusMode)
				{
					setCarAnimation(false, 19);
					// Shift binds looser than minus, so this is (2 - (difficulty >> 1)) << 2. For
					// example, difficulty 2 gives 4, plus the random part.
					bounceTarget = (2 - (difficulty >> 1) << 2) + takeRandomBits(3);
				}

				onRaceStart();
				showDialog(getMessage(234));
				boostTimer = 0;
				// Scale for the meter steps: the start value of slot 7, times 16, divided by 20.
				// For example, 24 gives 19.
				rpmScale = (playerState[7] << 4) / 20;

				if (meterLevel != 20)
				{
					meterLevel = 20;
					setSprite(7, 5125, meterLevel);
					meterChanged = true;
					// Returning here skips the running branch for this frame.
					return;
				}
			}
		}
		else if (!raceOver)
		{
			if (boostTimer > 0)
			{
				boostTimer -= frameTicks;
				if (boostTimer <= 0)
				{
					boostTimer = 0;
				}
				advanceFrame(11, frameTicks);
			}

			// first key press starts the player car
			if (!isRunning && (fireHeld || upHeld || downHeld || leftHeld || rightHeld))
			{
				isRunning = true;
				boostTimer = 400;
				jumpRank = 1;
				playSound(1, 6);

				if (cheatEnabled && complete)
				{
					jumpRank = 4;
				}

				lastJumpHeight = 0;
				setSprite(11, 5123, 1);
				showRankMessage(jumpRank);
			}

			if (!versusMode)
			{
				if (isRunning)
				{
					updateCarPhysics(playerState, true);
				}
				updateMeter(playerState[7] << 4);

				if (playerState[6] < 0)
				{
					showDialog(getMessage(315));
					raceWon = false;
					raceOver = true;
				}
				else if (!practiceMode && playerState[3] >= targetDistance)
				{
					showDialog(getMessage(152));
					messageTime = 3000;
					raceWon = true;
					raceOver = true;
				}
			}
			else
			{
				int playerDistance = playerState[3];
				int opponentDistance = opponentState[3];

				if (playerState[6] < 0 && opponentState[6] < 0
						|| playerDistance > opponentDistance && opponentState[6] < 0
						|| opponentDistance > playerDistance && playerState[6] < 0)
				{
					raceWon = playerDistance > opponentDistance;
					try
					{
						// Blocks the calling thread for half a second. An interrupt is ignored.
						Thread.sleep(500L);
					}
					catch (Exception e) {}
					showDialog(getMessage(raceWon ? 232 : 233));
					messageTime = 3000;
					raceOver = true;
				}
				else
				{
					// Taken before both cars move, so a lead change in this frame can be seen.
					boolean wasAhead = playerDistance > opponentDistance;

					if (isRunning)
					{
						updateCarPhysics(playerState, true);
					}
					updateMeter(playerState[7] << 4);
					updateCarPhysics(opponentState, false);

					// lead has changed
					if (wasAhead != (playerState[3] > opponentState[3]))
					{
						showDialog(getMessage(wasAhead ? 340 : 339));
					}
				}
			}

			if (raceOver)
			{
				animating = false;
				boostTimer = 0;

				// The low two bits of winCount stop counting at 3.
				if (progressEnabled && raceWon && (winCount & 3) < 3)
				{
					winCount++;
				}
			}
		}
	}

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
			meterLevel = 0;
		}

		if (previous == meterLevel)
		{
			// With the level unchanged, only levels 1 to 4 animate.
			if (meterLevel < 1 || meterLevel > 4)
			{
				return;
			}
			advanceFrame(7, frameTicks);
		}
		else
		{
			setSprite(7, 5125, meterLevel);
		}
		meterChanged = true;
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
		int yOffset = heightOffset - (3 * (18 - speed) * distance >> 10);

		return yOffset;
	}

	private void updateCarPhysics(int[] d, boolean playerCar) {

		finished2 = false;

		// true while input is ignored
		boolean locked;

		if ( !raceOver && (!fastMode || (delayCounter == 3)) )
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
			pivotX = carPivotY;
			gapY = carGapY;
			// A press only counts while boostTimer is 0. Setting it to 400 turns it into a
			// cooldown between presses.
			finished2 = (!locked) && (boostTimer == 0) && (upHeld || downHeld || leftHeld || rightHeld || fireHeld);
			if (finished2 && (d[7] > 0))
			{
				boostTimer = 400;
			}
			speed = speedLevel;
		}
		else
		{
			animChannel = 2;
			pivotX = opponentOffsetX;
			gapY = bonusPoints;
			speed = Math.max(difficulty, speedLevel);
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
					lastJumpHeight = height;
					setSprite(11, 5123, 1);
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

					playSound(1, 6);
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
						jumpRank = (byte) bounceHeight;
						if (!jumping && bounceHeight <= 0) {

							showDialog(getMessage(144));

							messageTime = 750;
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

						playSound(1, 6);
					} else {

						--d[7];
						playSound(1, 5);
					}

					// end jump
					d[6] = 0;
				}
			}

			// Air time advances with speed and overall peak. For example, speedLevel 0, d[3] 0 and
			// frameTicks 50 give 16 * 50 >> 5 = 25, done as steps of 20 and 5.
			int frameDelta = ((16 + speedLevel + (3 * d[3] >> 12)) * frameTicks) >> 5;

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
				// compares it with targetDistance.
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

					if ((d[7] <= 0) || raceOver || (fastMode && (hasCrashed || delayCounter != 3))) {
						// car is out of the race
						d[6] = -1;
					}

					if (d[4] > 0) {
						playSound(1, 5);
					}
				}

			} else if (d[5] > 600) {

				if (jumping) {
					newMove = 5;
				} else if (d[1] == 5) {
					newMove = 26;
				}

				if (playerCar) {
					if (carPivotY != frontRefX) {
						updateAnimation(true, frameTicks >> 3);
					}

					carGapY = (2*height)>>8;
				} else {
					if (opponentOffsetX != animFrame2) {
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

				playerFlameX = carBaseX + (carPivotY - pivotOffset);

				// The flame size comes from the peak just reached. Below 1700 the previous
				// flameState is kept.
				if (d[8] > 3000) {
					flameState = 2;
					setSprite(13, 5120, 1);

					if (d[5] > 600) {
						flameState = 3;
					}

				} else if (d[8] > 1700) {
					flameState = 1;
					setSprite(13, 5120, 0);
				}

				if (animating && flameState > 0) {
					renderSprites(effectSprites, 13, playerFlameX, carBaseY, 0, rectBuffer);

					if (flameState == 3) {

						renderSprites(effectSprites, 13, playerFlameX + carSprites[1].width, carBaseY, 2, rectBufferB);
						unionRect(rectBuffer, 0, rectBufferB, 0);
					}

					System.arraycopy(rectBuffer, 0, itemRects, 12, 4);

					dirtyFlags[3] = true;
				}

			} else {
				bonusPoints = 0;

				opponentFlameX = opponentBaseX + (opponentOffsetX - pivotOffset);

				if (d[8] > 3000) {
					exhaustState = 2;
					setSprite(14, 5120, 1);

					if (d[5] > 600) {
						exhaustState = 3;
					}

				} else if (d[8] > 1700) {
					exhaustState = 1;
					setSprite(14, 5120, 0);
				}

				if (animating && exhaustState > 0) {
					renderSprites(effectSprites, 14, opponentFlameX, opponentBaseY, 0, rectBuffer);

					if (exhaustState == 3) {

						renderSprites(effectSprites, 14, opponentFlameX + opponentSprites[1].width, opponentBaseY, 2, rectBufferB);
						unionRect(rectBuffer, 0, rectBufferB, 0);
					}

					System.arraycopy(rectBuffer, 0, itemRects, 20, 4);

					dirtyFlags[5] = true;
				}
			}

			if (d[5] > 600) {

				if (playerCar) {
					frontRefX = (takeRandomBits(3) * pivotOffset) >> 3;
				} else {
					animFrame2 = (takeRandomBits(3) * pivotOffset) >> 3;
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

		int[] bitmap = playerFrameRects;

		if (!playerCar) {
			bitmap = opponentFrameRects;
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
				dirtyFlags[2] = dirtyFlags[2] | ((pivotX != carPivotY) || (gapY != carGapY));
			} else {
				useIndex = 4;
				System.arraycopy(bitmap, frame<<2, itemRects, 16, 4);
				dirtyFlags[4] = dirtyFlags[4] | ((pivotX != opponentOffsetX) || (gapY != bonusPoints));
			}

			// area covered at the previous position
			itemRects[useIndex<<2] = itemRects[useIndex<<2] + pivotX - pivotOffset;
			itemRects[(useIndex<<2)+1] = itemRects[(useIndex<<2)+1] - gapY;
		}

		if (newMove >= 0 && (newMove != d[1])) {

			d[1] = newMove;

			if (playerCar) {
				currentMove = newMove;
			} else {
				opponentMove = newMove;
			}

			setCarAnimation(playerCar, newMove);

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
			advanceFrame(animChannel, frameTicks);
		}

		if (animating && (dirtyFlags[useIndex])) {

			if (playerCar) {
				// A zero width means this frame's bounds are not cached yet, so they are measured
				// once by rendering.
				if (bitmap[(frame<<2) + 2] == 0) {
					// recalc width and height
					renderSprites(carSprites, 0, carBaseX, carBaseY, 0, rectBuffer);

					System.arraycopy(rectBuffer, 0, bitmap, frame<<2, 4);
				} else {
					System.arraycopy(bitmap, frame<<2, rectBuffer, 0, 4);
				}

				rectBuffer[0] = rectBuffer[0] + carPivotY - pivotOffset;
				rectBuffer[1] = rectBuffer[1] - carGapY;
			} else {
				if (bitmap[(frame<<2) + 2] == 0) {
					// recalc width and height
					renderSprites(opponentSprites, 2, opponentBaseX, opponentBaseY, 0, rectBuffer);

					System.arraycopy(rectBuffer, 0, bitmap, frame<<2, 4);
				} else {
					System.arraycopy(bitmap, frame<<2, rectBuffer, 0, 4);
				}

				rectBuffer[0] = rectBuffer[0] + opponentOffsetX - pivotOffset;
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
			laneStates[i] = (byte) -1;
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
				// until nextMove gives a move other than the current one.
				for (; move == opponentMove; move = nextMove(opponentMove, value, false))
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
}
