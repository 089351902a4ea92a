import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
   private ScreenHelper screenHelper;
   public static int configValue = 43;
   public int stateValue;
   public short[] primaryShorts;
   public short[] secondaryShorts;
   public byte[] byteData;
   private int stateTimer;
   public LowriderMIDlet midlet;
   public boolean cheatsEnabled;
   public int cheatIndex;
   public byte[] cheatKeys;
   public int mode;
   public boolean statusFlag;
   public int pressLevelLow = 192;
   public int pressLevelMid = 384;
   public int pressLevelHigh = 576;
   public int pressLevelMax = 768;
   public int extraValue;
   public int arrowSpeed;
   public int heightPressDifficulty;
   public int heightGain;
   public int state;

   public final void handleEvent(int event) {
      if (event == 0) {
         this.screenHelper = new ScreenHelper(this);
         super.originX = 20;
         super.originY = 120;
         this.state = 0;
         this.cheatsEnabled = false;
         String property;
         // If the property is absent, cheats stay off. Only the exact, case-sensitive string
         // "true" turns them on.
         if ((property = this.midlet.getAppProperty("LRCheats")) != null) {
            this.cheatsEnabled = property.equals("true");
            System.out.println(new StringBuffer().append("Cheat enabale= ").append(this.cheatsEnabled).toString());
         }
         if (this.cheatsEnabled) {
            // The cheatKeys array exists only when cheats are on, so it stays null otherwise.
            this.cheatKeys = new byte[4];
            this.cheatIndex = 0;
         }

         this.arrowSpeed = readIntProperty(this.midlet.getAppProperty("ArrowSpeed"), 0);
         this.heightPressDifficulty = readIntProperty(this.midlet.getAppProperty("HeightPressDifficulty"), 0);
         // scale the press levels down by the difficulty in eighths
         this.pressLevelMax = (8 - this.heightPressDifficulty) * this.pressLevelMax >> 3;
         // The factor is (8 - difficulty) / 8. For example, difficulty 2 turns 768 into 768 * 6 >>
         // 3 = 576, and difficulty 0 leaves every level unchanged. Difficulty 8 makes all levels
         // 0, and values above 8 make them negative.
         this.pressLevelHigh = (8 - this.heightPressDifficulty) * this.pressLevelHigh >> 3;
         this.pressLevelMid = (8 - this.heightPressDifficulty) * this.pressLevelMid >> 3;
         this.pressLevelLow = (8 - this.heightPressDifficulty) * this.pressLevelLow >> 3;
         this.heightGain = readIntProperty(this.midlet.getAppProperty("HeightGain"), 0);
      } else if (event == 1) {
         // Event 1 acts only in state 8. It builds and compacts the tokens before switching to
         // state 15 with a fresh timer.
         if (this.state == 8) {
            buildTokens(0x25);
            compactTokens();
            this.state = 15;
            this.stateTimer = 0;
         }
      } else if (event != 2 && event == 5 && this.mode == 2) {
         dispatchStateAction();
      }

      // The base class sees every event, after the local handling above.
      super.handleEvent(event);
   }

   public final void drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
      TextRenderer.drawChars(this, graphics, chars, offset, length, x, y, anchor);
   }

   public final int charWidth(char ch) {
      return TextRenderer.charWidth(this, ch);
   }

   public final int charsWidth(char[] chars, int offset, int length) {
      return TextRenderer.charsWidth(this, chars, offset, length);
   }

   private void fillGradient(Image image, int x, int y, int width, int height, int fromColor, int toColor) {
      TextRenderer.fillGradient(this, image.getGraphics(), x, y, width, height, fromColor, toColor);
   }

   public final void keyPressed(int keyCode) {
      // Key codes are remapped before the base class handles them.
      super.keyPressed(TextRenderer.mapKey(keyCode));
   }
}
