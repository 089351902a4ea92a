import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
   private static int frameTime;
   private static int carAnchorX = 13;
   private static int hudY = 175;
   /**
    * Computed once from the initial hudY (175 - 8 = 167), so a later change to hudY does not move
    * the gauge.
    */
   private static final int gaugeBaseY = hudY - 8;
   public static int startValue = 43;
   private Sprite[] playerCar;
   private Sprite[] playerCarFrames;
   private Sprite[] rivalCar;
   private Sprite[] rivalCarFrames;
   private Sprite[] sequenceFrame;
   private Sprite[] moveIcons;
   private Sprite[] hitIcons;
   private Sprite[] missIcons;
   private Sprite[] idleIcons;
   private Sprite[] queuedIcons;
   private Sprite[] rightPanel;
   private Sprite[] leftPanel;
   private Sprite[] meterPanel;
   private Sprite[] gaugeSprites;
   private Sprite[] lifeIcons;
   private Sprite[] progressBar;
   private Sprite[] smokeSprites;
   private Sprite[] flameSprites;
   private Sprite[] wheelSprites;
   private Sprite[] hintSprites;
   private Sprite playerMarker;
   private Sprite rivalMarker;
   private static int carPose;
   private static int playerX;
   private static int playerY;
   private static int playerHop;
   private int playerShiftX;
   private static int rivalX;
   private static int rivalY;
   private static int rivalHop;
   private int rivalShiftX;
   public int itemCount2;
   public short[] cellTypes2;
   public short[] cellCounts3;
   public short[] animFrames;
   public short[] cellLimits;
   public short[] cellSizes;
   public short[] cellLevels;
   private boolean hideScore;
   private boolean scrollStopped;
   private boolean hasRival;
   private boolean targetHidden;
   private boolean altPanel;
   private boolean competitionMode;
   private boolean specialMode;
   private boolean challengeMode;
   private boolean redrawAll;
   private boolean showHints;
   private boolean meterDirty;
   private byte[] meterHistory;
   private int meterStart;
   private int boostTime;
   private boolean sequenceActive;
   private boolean sequenceEnding;
   private int sequenceTime;
   private int peakTime;
   public int currentPage;
   public boolean[] wheelFlags;
   public int autoCollectDelay;
   public int playerSmokeX;
   public int rivalSmokeX;
   private int[] playerValues = new int[9];
   private int[] rivalValues = new int[9];
   private int targetLevel;
   private byte playerSmoke;
   private byte rivalSmoke;
   private boolean moveHit;
   private boolean moveMissed;
   private byte[] moveQueue = new byte[12];
   private int moveQueueHead;
   private int livesUsed;
   private int sequenceOffset;
   public static int screenWidth;
   public static int screenHeight;
   public int rating;
   public int heightInches;
   public int heightFeet;
   public boolean meterPanelDirty;
   public boolean leftPanelDirty;
   public boolean[] dirtyFlags;
   public boolean watchPlayerFrame;
   public int lastPlayerFrame;
   public int peakValue;
   public int hintThreshold = 768;
   public boolean sequenceIntro;
   public byte currentMove;
   public boolean approachingStop;
   public boolean restartScroll;
   private int challengeStage;
   public static short[] frameBuffer;
   public int scrollAccumulator;
   public int slowdown;
   public int slowdownTime;
   public int scrollStep;
   public int rivalOffset;
   public int rivalTargetOffset;
   public byte[] palette;
   public int bestHeight;
   public int lives;
   public int scoreValue;
   public int scoreIconRow = 0;
   public static int fontHeight;
   private int trackLength;
   private int scrollX;
   private int scrollY;
   public int stopCount;
   public int nextStop;
   public int[] stopPositions;
   public int screenState;
   public Image textImage;

   private void drawDashboard(Graphics g) {
      int centerX = screenWidth >> 1;
      int y = hudY - 10;
      // The hint shows only while the head move is still unresolved.
      if (this.showHints && this.sequenceActive && this.moveQueue[this.moveQueueHead] >= 0 && !this.moveHit && !this.moveMissed) {
         drawSprite(g, this.hintSprites, 8, screenWidth >> 1, y - 10, 0);
      }

      drawSprite(g, this.sequenceFrame, 9, centerX, y, 0);
      int x = centerX + 8;
      if (this.sequenceActive) {
         if (this.sequenceEnding) {
            // While a sequence ends, the whole strip slides by a fixed 2000 less the offset and
            // the elapsed time scaled by 3/128. At a time of 650 that is 15.
            x += 2000 - this.sequenceOffset - (3 * this.sequenceTime >> 7);
         }

         int startX;
         if (!this.sequenceIntro) {
            if (this.currentMove >= 0) {
               Sprite[] icons;
               byte iconIndex;
               if (this.specialMode && this.currentMove == 4) {
                  icons = this.idleIcons;
                  iconIndex = 0;
               } else {
                  icons = this.hitIcons;
                  iconIndex = this.currentMove;
               }

               // The current move icon slides in from the right, reaching x when sequenceTime
               // reaches 650.
               icons[iconIndex].draw(g, x + (650 - this.sequenceTime), y, 0);
            }

            startX = x - (3 * this.sequenceTime >> 7);
         } else {
            startX = x + (650 - this.sequenceTime);
         }

         int iconX = startX;
         int slot = this.moveQueueHead;
         // the move queue is a ring of 12 entries; six of them are shown
         for (int k = 6; k > 0; k--) {
            // The head is below 12 and at most 6 slots follow, so one subtraction is enough to
            // wrap.
            if (slot >= 12) {
               slot -= 12;
            }

            if (this.moveQueue[slot] >= 0) {
               byte move = this.moveQueue[slot];
               Sprite[] icons;
               byte iconIndex;
               if (this.competitionMode) {
                  // k == 6 is the head slot, the move currently being judged. Its icon shows the
                  // hit or miss state.
                  if (k == 6) {
                     if (!this.moveHit && !this.moveMissed) {
                        icons = this.moveIcons;
                        iconIndex = move;
                     } else if (this.moveHit) {
                        icons = this.hitIcons;
                        iconIndex = move;
                     } else {
                        icons = this.missIcons;
                        iconIndex = move;
                     }
                  } else {
                     icons = this.missIcons;
                     iconIndex = move;
                  }
               } else if (k == 6) {
                  if (this.moveHit) {
                     icons = this.hitIcons;
                     iconIndex = move;
                  } else if (this.moveMissed) {
                     icons = this.moveIcons;
                     iconIndex = move;
                  } else {
                     icons = this.idleIcons;
                     iconIndex = 0;
                  }
               } else {
                  icons = this.queuedIcons;
                  iconIndex = 0;
               }

               icons[iconIndex].draw(g, iconX, y, 0);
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
      if ((screenX = x - this.scrollX) < screenWidth && screenX + width >= 0) {
         return true;
      }
      return false;
   }

   private void updateCarFrame(boolean player, boolean advance) {
      // Capped at 75 so a long frame cannot skip far through the car animation.
      int time = Math.min(75, frameTime);
      if (player) {
         if (advance) {
            advanceAnimation(1, time);
         }

         readAnimationFrame(frameBuffer, 1, 0);
         // The frame read from the animation is used directly as an index, so it must be within
         // playerCarFrames.
         short frame = frameBuffer[0];
         this.playerCar[0] = this.playerCarFrames[frame];
         // Only a changed frame sets dirty flag 2. The first one seen is always recorded.
         if (this.watchPlayerFrame && frame != this.lastPlayerFrame) {
            this.lastPlayerFrame = frame;
            this.dirtyFlags[2] = true;
            return;
         }
      } else {
         if (advance) {
            advanceAnimation(3, time);
         }

         readAnimationFrame(frameBuffer, 3, 0);
         short frame = frameBuffer[0];
         this.rivalCar[0] = this.rivalCarFrames[frame];
      }
   }

   private boolean moveRivalOffset(boolean fullSpeed) {
      if (this.rivalOffset != this.rivalTargetOffset) {
         int step = this.scrollStep;
         if (!fullSpeed) {
            // Without full speed the rival closes at three quarters of the scroll step, never
            // under 1. With full speed and a zero scroll step it does not move.
            step = Math.max(3 * step >> 2, 1);
         }

         // Returns true only on the frame the offset lands on its target.
         if (Math.abs(this.rivalTargetOffset - this.rivalOffset) <= step) {
            this.rivalOffset = this.rivalTargetOffset;
            return true;
         }

         if (this.rivalOffset > this.rivalTargetOffset) {
            this.rivalOffset -= step;
         } else {
            this.rivalOffset += step;
         }
      }

      return false;
   }

   private void updateScroll() {
      this.scrollStep = 0;
      if (this.restartScroll) {
         this.restartScroll = false;
         this.slowdownTime = 2400;
         this.scrollStopped = false;
      }

      if (!this.scrollStopped) {
         this.slowdown = 0;
         // Slowdown and stops apply only outside special mode, and in competition mode only during
         // a challenge.
         if (!this.specialMode && (!this.competitionMode || this.challengeMode)) {
            // The timed slowdown after a restart runs from 2400. It is 3 above 1200, 2 down to
            // 600, then 1, and ends once the time is used up.
            if (this.slowdownTime > 0) {
               this.slowdownTime -= frameTime;
               this.slowdown = 3;
               if (this.slowdownTime < 600) {
                  this.slowdown = 1;
               } else if (this.slowdownTime < 1200) {
                  this.slowdown = 2;
               }
            }

            if (this.approachingStop) {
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
                  int distance;
                  // The stop lies behind the scroll position once passed. distance reaches zero
                  // when the gap equals one screen width, and scrolling halts there with
                  // scrollStep left at 0.
                  if ((distance = screenWidth - (this.stopPositions[this.nextStop] - this.scrollX)) <= 0) {
                     this.scrollStopped = true;
                     this.approachingStop = false;
                     this.nextStop = -1;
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

         this.scrollAccumulator += frameTime;
         int boost = 0;
         if (this.boostTime > 0) {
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
         this.scrollX -= this.scrollStep;
         if (this.scrollX < 0) {
            // Scrolling runs toward zero. Going below it wraps back by the track length less one
            // screen and 4 pixels.
            this.scrollX += this.trackLength - screenWidth - 4;
         }

         scrollTo(-this.scrollX, -this.scrollY);
      }
   }

   private void drawCars(Graphics g, boolean withBackground) {
      if (withBackground) {
         drawBackground(g);
      }

      int x = playerX + (this.playerShiftX - carAnchorX);
      int rivalDrawX = rivalX + this.rivalOffset + (this.rivalShiftX - carAnchorX);
      this.playerCar[1].draw(g, x, playerY + 2, 0);
      if (this.hasRival) {
         this.rivalCar[1].draw(g, rivalDrawX, rivalY + 2, 0);
      }

      if (this.boostTime != 0) {
         int frame = 2;
         // carPose 0 to 8 picks frames 2 to 10. Any other pose uses frame 2.
         if (carPose <= 8) {
            frame = 2 + carPose;
         }

         drawSprite(g, this.flameSprites, 15, x + this.playerCar[frame].offsetX, playerY + this.playerCar[frame].offsetY, 0);
      }

      short width = this.playerCar[1].width;
      if (this.playerSmoke > 0) {
         drawSprite(g, this.smokeSprites, 13, this.playerSmokeX, playerY, 0);
      }

      // Smoke level 3 adds a mirrored puff at the car's right edge.
      if (this.playerSmoke == 3) {
         drawSprite(g, this.smokeSprites, 13, this.playerSmokeX + width, playerY, 2);
      }

      // Refreshes the player frame without advancing it, so the body drawn next matches the
      // current animation frame.
      if (this.hasRival) {
         updateCarFrame(true, false);
      }

      drawSprite(g, this.playerCar, 0, x, playerY - playerHop, 0);
      for (int wheel = 3; wheel >= 0; wheel--) {
         if (this.wheelFlags[wheel]) {
            // Wheel sprites sit at quarter widths of the car. For a width of 40 that is 10, 20, 30
            // and 40.
            drawSprite(g, this.wheelSprites, 16 + wheel, x + ((wheel + 1) * width >> 2), playerY, 0);
         }
      }

      if (this.hasRival) {
         short rivalWidth = this.rivalCar[1].width;
         if (this.rivalSmoke > 0) {
            drawSprite(g, this.smokeSprites, 14, this.rivalSmokeX, rivalY, 0);
         }

         if (this.rivalSmoke == 3) {
            drawSprite(g, this.smokeSprites, 14, this.rivalSmokeX + rivalWidth, rivalY, 2);
         }

         updateCarFrame(false, false);
         drawSprite(g, this.rivalCar, 2, rivalDrawX, rivalY - rivalHop, 0);
         // Rival wheels use flags 4 to 7 and sprites 20 to 23. The rival is drawn after the player
         // so it appears on top.
         for (int wheel = 7; wheel >= 4; wheel--) {
            if (this.wheelFlags[wheel]) {
               drawSprite(g, this.wheelSprites, 16 + wheel, rivalDrawX + ((wheel - 4 + 1) * rivalWidth >> 2), rivalY, 0);
            }
         }
      }
   }

   private void drawStatusBar(Graphics g) {
      boolean showBadge = this.screenState == 8;
      if (this.redrawAll || this.leftPanelDirty) {
         if (!this.altPanel && !this.challengeMode) {
            this.leftPanel[0].draw(g, 0, hudY, 0);
            drawSprite(g, this.leftPanel, 7, 21, hudY + 20, 0);
            drawSprite(g, this.leftPanel, 7, 21, hudY + 20, 2);
            if (showBadge) {
               // (height of 5 minus height of 10) >> 1, used as the badge x.
               int badgeX = this.rightPanel[5].height - this.rightPanel[10].height >> 1;
               this.rightPanel[10].draw(g, badgeX, screenHeight, 0);
            }
         } else {
            drawSprite(g, this.leftPanel, 7, 0, hudY, 0);
            if (this.redrawAll) {
               this.leftPanel[2].draw(g, 0, hudY, 0);
               this.leftPanel[3].draw(g, 0, hudY, 0);
               this.leftPanel[4].draw(g, 0, hudY, 0);
               this.leftPanel[5].draw(g, 0, hudY, 0);
            }
         }

         // Dirty flags clear only after drawing. redrawAll forces every part regardless of them.
         this.leftPanelDirty = false;
      }

      if ((this.altPanel || this.challengeMode) && this.redrawAll) {
         this.leftPanel[6].draw(g, 0, hudY, 0);
         if (showBadge) {
            int badgeX = this.rightPanel[5].height - this.rightPanel[10].height >> 1;
            this.rightPanel[10].draw(g, badgeX, screenHeight, 0);
         }
      }

      if (this.redrawAll || this.meterPanelDirty) {
         this.rightPanel[0].draw(g, 0, hudY, 0);
         drawSprite(g, this.meterPanel, 12, 41, hudY + 7, 0);
         this.meterPanelDirty = false;
      }

      if (this.redrawAll) {
         this.rightPanel[1].draw(g, 0, hudY, 0);
         this.rightPanel[2].draw(g, 0, hudY, 0);
         this.rightPanel[3].draw(g, 0, hudY, 0);
         this.rightPanel[4].draw(g, 0, hudY, 0);
         this.rightPanel[5].draw(g, 0, hudY, 0);
         this.rightPanel[6].draw(g, 0, hudY, 0);
         this.rightPanel[7].draw(g, 0, hudY, 0);
         this.rightPanel[8].draw(g, 0, hudY, 0);
         this.rightPanel[9].draw(g, 0, hudY, 0);
         g.setColor(0);
         int boxWidth = this.rightPanel[1].width + this.rightPanel[2].width + this.rightPanel[3].width + this.rightPanel[4].width;
         int boxX = screenWidth - boxWidth - this.rightPanel[9].width;
         int boxY = hudY + this.rightPanel[1].height;
         // The box fills 45 pixels less the top and bottom strip heights.
         int boxHeight = 45 - this.rightPanel[1].height - this.rightPanel[5].height;
         g.fillRect(boxX, boxY, boxWidth, boxHeight);
         g.setColor(2960690);
         g.drawLine(boxX, boxY + boxHeight - 2, boxX + boxWidth - 2, boxY + boxHeight - 2);
         // Palette bytes are masked with 0xff because Java bytes are signed. The shift halves each
         // channel.
         g.setColor((this.palette[9] & 0xff) >> 1, (this.palette[10] & 0xff) >> 1, (this.palette[11] & 0xff) >> 1);
         g.drawLine(boxX + 1, boxY + 1, boxX + 1, boxY + boxHeight - 3);
         int lineY = hudY + 8 + 15 - 1;
         g.drawLine(boxX + 2, lineY, boxX + boxWidth - 2, lineY);
      }

      if (this.redrawAll || this.meterDirty) {
         // meter history is a ring of 11 columns
         for (int column = 10; column >= 0; column--) {
            int columnX = 72 + column * 9;
            int columnY = hudY + 8;
            int entry;
            if ((entry = this.meterStart + column) >= 11) {
               entry -= 11;
            }

            byte level = this.meterHistory[entry];
            g.setColor(0);
            for (int bar = 0; bar < 5; bar++) {
               // Level n lights the bottom n of the five bars. Unlit bars are filled with 0 so old
               // values are erased. Bar colours come from palette entries 6 to 20.
               if (level >= 5 - bar) {
                  int colorIndex = (bar + 2) * 3;
                  g.setColor(this.palette[colorIndex] & 0xff, this.palette[colorIndex + 1] & 0xff, this.palette[colorIndex + 2] & 0xff);
               }

               g.fillRect(columnX, columnY, 8, 2);
               columnY += 3;
            }

            g.setColor(0);
            // Two rows below show negative levels: -1 lights the first, -2 also the second. The
            // palette therefore needs at least 27 bytes.
            if (level <= -1) {
               g.setColor(this.palette[21] & 0xff, this.palette[22] & 0xff, this.palette[23] & 0xff);
            }

            g.fillRect(columnX, columnY, 8, 2);
            g.setColor(0);
            if (level <= -2) {
               g.setColor(this.palette[24] & 0xff, this.palette[25] & 0xff, this.palette[26] & 0xff);
            }

            g.fillRect(columnX, columnY + 3, 8, 2);
         }

         this.meterDirty = false;
      }

      selectFont(0);
      String text = null;
      if (!this.challengeMode || this.challengeStage == 3) {
         // Reads as (challenge and competition) or (score not hidden and (competition or
         // special)).
         if (this.challengeMode && this.competitionMode || !this.hideScore && (this.competitionMode || this.specialMode)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.scoreIconRow == 0 ? getText(249) : ":  ");
            text = buffer.append(this.scoreValue).toString();
         }

         if (text != null) {
            // Anchor 24 is RIGHT | TOP, so the text ends at x 172.
            drawText(g, text, 172, hudY + 29, 24);
            if (this.scoreIconRow > 0) {
               try {
                  int textWidth = substringWidth(text, 0, text.length()) + 2;
                  // A 37x5 window left of the text shows one 5-pixel row of textImage, chosen by
                  // scoreIconRow starting at 1. The clip is reset to the full screen afterward.
                  g.setClip(172 - textWidth - 37, hudY + 29 + 1, 37, 5);
                  g.drawImage(this.textImage, 172 - textWidth, hudY + 29 + 1 - (this.scoreIconRow - 1) * 5, 24);
                  g.setClip(0, 0, screenWidth, screenHeight);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }
   }

   private void drawSpeedometer(Graphics g) {
      short width = this.gaugeSprites[1].width;
      int best = this.playerValues[3];
      // Values map to pixels at 9/512, so 1024 becomes 18 pixels and hintThreshold 768 becomes 13.
      int playerLevel = 9 * this.playerValues[3] >> 9;
      int rivalLevel = this.hasRival ? 9 * this.rivalValues[3] >> 9 : 0;
      int targetY = (9 * this.targetLevel >> 9) + this.gaugeSprites[1].height;
      int fillLevel = 9 * this.playerValues[2] >> 9;
      short baseHeight = this.gaugeSprites[2].height;
      int markerHalf = this.playerMarker.height >> 1;
      int centerX = (width >> 1) + 1;
      this.gaugeSprites[0].draw(g, centerX, gaugeBaseY, 0);
      this.gaugeSprites[2].draw(g, centerX, gaugeBaseY, 0);
      int drawn = baseHeight;
      int top = Math.max(baseHeight, (this.hasRival ? Math.max(playerLevel, rivalLevel) : playerLevel) + markerHalf);
      // With no rival and the target shown, the column also reaches the target height.
      int columnTop = !this.targetHidden && !this.hasRival ? Math.max(top, targetY + markerHalf) : top;
      drawGaugeFill(g, 1, gaugeBaseY - columnTop, width, columnTop - baseHeight);
      short step = this.gaugeSprites[3].height;
      for (; drawn < columnTop; drawn += step) {
         this.gaugeSprites[3].draw(g, centerX, gaugeBaseY - drawn, 0);
      }

      drawGaugeOverlay(g);
      // The cap marks a column raised above the markers by the target alone.
      if (columnTop > top) {
         this.gaugeSprites[4].draw(g, centerX, gaugeBaseY - columnTop, 0);
      }

      // limit keeps the markers under the top cap and the cap itself on screen.
      int limit = Math.min(gaugeBaseY - this.gaugeSprites[1].height, top);
      if (this.sequenceActive && this.peakTime > 0) {
         int peak = Math.min(9 * this.peakValue >> 9, limit - markerHalf);
         drawSprite(g, this.hitIcons, 11, centerX, gaugeBaseY - peak, 0);
      }

      int fill = Math.min(fillLevel, limit - markerHalf);
      drawSprite(g, this.hitIcons, 10, centerX, gaugeBaseY - fill, 0);
      if (!this.sequenceActive && !this.challengeMode && !this.hasRival && !this.targetHidden) {
         drawSprite(g, this.hintSprites, 9, width, gaugeBaseY - targetY, 0);
      }

      if (this.hasRival) {
         int rivalMarkerY = Math.max(markerHalf, Math.min(rivalLevel, limit - markerHalf));
         this.rivalMarker.draw(g, centerX, gaugeBaseY - Math.max(markerHalf, rivalMarkerY), 0);
      }

      // Markers are clamped between markerHalf and limit - markerHalf so they never cross the base
      // or the cap.
      int playerMarkerY = Math.max(markerHalf, Math.min(playerLevel, limit - markerHalf));
      this.playerMarker.draw(g, centerX, gaugeBaseY - Math.max(markerHalf, playerMarkerY), 0);
      this.gaugeSprites[1].draw(g, centerX, gaugeBaseY - limit, 0);
      selectFont(0);
      if (this.hasRival) {
         best = Math.max(best, this.rivalValues[3]);
      }

      // bestHeight only rises. updateBestHeight is called only on a new best.
      if (best > this.bestHeight) {
         this.bestHeight = best;
         updateBestHeight(this.bestHeight);
      }

      // height shown as feet and inches
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.heightFeet).append("'").append(this.heightInches).append("\"");
      int textX = centerX - (width >> 1) + (width - stringWidth(buffer.toString()) >> 1) + 2;
      int textY = (gaugeBaseY - limit) - (fontHeight + (this.gaugeSprites[1].height - fontHeight >> 1));
      drawText(g, buffer.toString(), textX, textY, 20);
      if (this.showHints && this.sequenceActive && !this.sequenceEnding && this.playerValues[2] <= this.hintThreshold) {
         drawSprite(g, this.hintSprites, 8, width, gaugeBaseY, 0);
      }
   }

   private void drawIconGrid(Graphics g) {
      int x = 5;
      int y = 5;
      short iconWidth = this.lifeIcons[0].width;
      short iconHeight = this.lifeIcons[0].height;
      // Draws the remaining lives, none when lives used reach or pass lives, and wraps past half
      // the screen width.
      for (int k = 0; k < this.lives - this.livesUsed; k++) {
         if (x > screenWidth >> 1) {
            x = 5;
            y += iconHeight + 2;
         }

         this.lifeIcons[0].draw(g, x, y, 0);
         x += iconWidth + 1;
      }
   }

   private void drawProgressBar(Graphics g, int value, int max, boolean cumulative) {
      // Values above max draw nothing.
      if (value <= max) {
         if (this.screenState == 7) {
            int barY = 3 + screenHeight - 15 - 2 - this.progressBar[2].height - 1;
            // Eight pixels per unit. The end caps are full (1) or empty (3), and body tiles are
            // drawn right to left as filled (2) or empty (4).
            int barWidth = max * 8;
            int barX = screenWidth - barWidth >> 1;
            short capWidth = this.progressBar[1].width;
            int filled = value * 8;
            this.progressBar[value > 0 ? 1 : 3].draw(g, barX, barY, 0);
            for (int offset = barWidth - capWidth; offset >= capWidth; offset--) {
               this.progressBar[offset < filled - capWidth ? 2 : 4].draw(g, barX + offset, barY, 0);
            }

            if (filled > capWidth) {
               this.progressBar[1].draw(g, barX + filled, barY, 2);
            }

            this.progressBar[filled == barWidth ? 1 : 3].draw(g, barX + barWidth, barY, 2);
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
}
