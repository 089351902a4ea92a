import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen state is held in both static and instance fields, so static values like finished,
 * selectedItem and menuLabels carry over between instances.
 */
public final class GameScreen extends BaseCanvas {
	private SoundController gameLogic;
	
	public static int baseSpeed = 43;
	
	private static boolean upHeld, downHeld, fireHeld, isTransition, backHeld, isMenuOpen, backPressed;
	private SpriteFrame[] hintSprites;

	private static int frontSpeed, selectedItem;
	public int itemCount2;

	public short[] cellTypes2, cellCounts3, animFrames, cellLimits, cellLevels;
	public byte[] cueFlags;
	private boolean gameOver, crashed, compactLayout, isBonusCard, crashed2, isSecondPick, bonusMode, fastMode, needsRedraw, hasBonus, hintShown;
	private int timer, boostTimer, cursor2;
	public int currentPage;
	public int hintTimer, exhaustX;
	private byte difficulty;
	private int leftLimit, nextSubScreen;
	public boolean cheatEnabled;
	public int cheatLevel;
	public int anchorX;
	public static int screenWidth, screenHeight;
	public boolean languageOption;

	public int itemCount, curW, distance, col, maxRows;
	public int[] sizes;
	private int collisionSource, hoverIndex, credits;
	public int phaseA, phaseB;
	public byte[] cardGrid;
	public boolean dataLoaded;
	private String[] labels;
	private boolean built;
	public int[] cardFlags;

	public int action, cursorRow, cursorCol, direction, suitIndex;

	public static boolean finished;

	public int bonus, cardHeight, carsTotal, pushY, beatLevel, slotDepth;
	public Image backdropImage;
	public boolean isAnimating, needsSpriteRebuild, arrowDirty;
	public byte bitFlags;

	public boolean hasBestCombo, hasBestBonus, hasBestScore, hasBestSpeed, hasBestStreak;
	public int bestCombo, bestMoves, bestBonus, bestScore2, bestSpeed, bestStreak;

	private int hintCount, scrollEnd, resetFlag, savedStatA, earnedMask, savedStatC;
	public boolean[] cellRevealed;
	public static String[] menuLabels;
	public static int lineHeight2;
	public boolean hasTitle;
	public int arrowSpeed;
	public static int[] menuActions;
	public static byte[] menuAttrs;
	public static int[] helpActions;
	public static byte[] helpAttrs;
	public static int[] aboutActions;
	public static byte[] aboutAttrs;
	public int screenState;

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
							// later fire press with action 12 and languageOption then takes the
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
								: getLevelValue(collisionSource, 1);
						int level2 = action == 59 ? cursor2
								: getLevelValue(collisionSource, 2);
						int level3 = action == 60 ? cursor2
								: getLevelValue(collisionSource, 3);
						beginMove(collisionSource, level1, level2, level3);
					}
				}
				return;
			}
			// In the language case the back key reads the entry at length - 2 instead of the last
			// entry.
			if (action == 12 && languageOption) {
				status = cardFlags[cardFlags.length - 2];
			} else {
				status = cardFlags[cardFlags.length - 1];
			}
		} else if (finished && action == 12 && languageOption) {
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
				setTitle(getText(316));
				// The level comes from suitIndex for action 16, and otherwise from bits 16-19 of
				// status. Bits 16-19 equal to 3 select text 66 + 3 = 69.
				int level1 = action == 16 ? suitIndex : status >> 16 & 0xF;
				menuLabels = new String[1];
				menuLabels[0] = getText(317) + getText(66 + level1) +
                        getText(action == 16 ? 318 : 319) +
                        getText(66 + clampLevel(credits));
				setState(-3, (byte) 33);
				needsRedraw = true;
			} else {
				showDialog(getText(320));
				needsSpriteRebuild = true;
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
				showMessage(getText(250), 306, lineHeight2 - 2 + 4);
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
							getLevelValue(collisionSource, 1),
							getLevelValue(collisionSource, 2),
							getLevelValue(collisionSource, 3));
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
				labels[cursor2] = getText(22) + getText(16 + itemCount);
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
					for (int k = 0; k < itemCount2; k++) {
						if (hasLevelFlag(k, 0, 0)) {
							if (cursor2 == 0) {
								scan = k;
								break;
							}
							cursor2--;
						}
					}
				}
				// For action 56 the loop above counts cursor2 down while scanning, so cursor2 can
				// differ from its value on entry by the time it is stored in phaseB.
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
				// The next state only follows a successful setLevelValue, but the state is saved
				// either way.
				if (setLevelValue(collisionSource, row, colIdx)) {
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
			showMessage(getText(293), 128, lineHeight2 + 4);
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
			int code = arg;
			frontSpeed = getLevelValue(collisionSource, 4);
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
						this.carsTotal).append(getText(303));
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
								.append(getText(244));
						menuLabels[0] = speedBuffer.toString();
						(buffer = new StringBuffer()).append(
								this.carsTotal).append(getText(303));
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
						beatLevel = 0;
						beatLevel += arrowSpeed;
						menuActions[2] = 296;
						menuActions[3] = 341;
						menuActions[5] = 302;
						menuActions[6] = -3;

						(buffer = new StringBuffer()).append(
								this.carsTotal).append(getText(303));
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
								this.pushY).append(getText(243));
						menuLabels[0] = speedBuffer.toString();
						(buffer = new StringBuffer()).append(this.carsTotal)
								.append(getText(303));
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
							.append(getText(304));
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
								getText(304));
						labelIndex = 0;
					} else {
						bonus = cellLevels[(cursorCol * 6 + cell) * 10 + 0];

						cardHeight = cellLevels[(cursorCol * 6 + cell) * 10 + 1];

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
								value).append(getText(304));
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
					beatLevel = 0;
					beatLevel += arrowSpeed;
					menuActions[2] = 296;
					menuActions[3] = 341;
					menuActions[5] = 302;
					menuActions[6] = -3;

					(buffer = new StringBuffer()).append(
							this.carsTotal).append(getText(303));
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
							this.pushY).append(getText(243));

					menuLabels[0] = speedBuffer.toString();

					(buffer = new StringBuffer()).append(
							this.carsTotal).append(getText(303));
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
							this.carsTotal).append(getText(303));
					labelIndex = 0;
				} else {
					slotDepth = cellLevels[(cursorCol * 6 + cell) * 10 + 9];

					difficulty = (byte) cellLevels[(cursorCol * 6 + cell)
							* 10 + 3];

					bonus = cellLevels[(cursorCol * 6 + cell) * 10 + 2];

					carsTotal = cellLevels[cursorCol * 6 * 10 + 4];

					pushY = cellLevels[cursorCol * 6 * 10 + 7];

					beatLevel = cellLevels[cursorCol * 6 * 10 + 8];

					menuActions[2] = 296;

					menuActions[3] = -3;

					menuActions[5] = 302;

					menuActions[6] = -3;

					StringBuffer depthBuffer;
					(depthBuffer = new StringBuffer()).append(
							         this.slotDepth).append(getText(245));

					menuLabels[0] = depthBuffer.toString();

					(buffer = new StringBuffer()).append(			
					this.carsTotal).append(getText(303));
					labelIndex = 1;
				}
				menuLabels[labelIndex] = buffer.toString();

				menuActions[0] = 162;
				break;
			}
			this.setTitle(getText(code));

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
				this.setTitle(getText(293));
				this.setState(129, (byte) 33);
				this.hasTitle = true;
			} else {
				this.setState(32);
				this.showMessage(getText(293), 129, lineHeight2 + 4);
			}
			return;
		} else if (type == 10) {
			this.hintCount = 0;
			this.resetFlag = 0;
			this.scrollEnd = 0;
			this.screenState = 21;
			this.hintSprites = this.loadSprites(3088);
			this.setTitle(this.getText(31));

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
					: getText(335));
			menuLabels[1] = (hasBestScore ? (new StringBuffer())
					.append(bestScore2).append(getText(243)).toString()
					: getText(335));
			menuLabels[2] = (hasBestSpeed ? (new StringBuffer())
					.append(bestSpeed).append(getText(244)).toString()
					: getText(335));
			menuLabels[3] = (hasBestBonus ? (new StringBuffer())
					.append(bestBonus).append(getText(243)).toString()
					: getText(335));
			menuLabels[4] = (hasBestStreak ? (new StringBuffer())
					.append(bestStreak).append(getText(245)).toString()
					: getText(335));
			setTitle(getText(32));
			renderBlock(helpActions, helpAttrs, 15, 35, screenWidth - 30,
					screenHeight - 35 - 20, true, 0xffffff);
			return;
		} else if (type == 12) {
			screenState = 18;
			setTitle(getText(arg));
			switch (arg) {
			case 6:
				renderBlock(aboutActions, aboutAttrs, 15, 35,
						screenWidth - 30, screenHeight - 35 - 20, true,
                        																							0xffffff);

				break;
			case 26:
				setState(167, (byte) 32);
				break;

			case 27:
				setState(168, (byte) 32);
				break;

			case 28:
				setState(169, (byte) 32);
				break;

			case 29:
				setState(170, (byte) 32);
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
			this.drawImageAt(this.backdropImage, 0, 0, 4,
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
}
