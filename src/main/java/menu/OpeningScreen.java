/*
 * Plays an intro sequence as a stage machine running from 0 to 9, drawing frames of one sprite
 * sheet with captions paged beneath the image. loadAssets must run before render or update,
 * because it loads the sheet and sets the origin, text box and step that both of them use. update
 * advances the shared tick every third frame and turns keys -6 and -5 into page or stage advances.
 * render moves the animated stages 0, 3 and 8 on by itself once tick reaches their limit. update
 * returns 6 when key -7 arrives or stage 9 is reached, and 0 otherwise.
 */
package menu;

import core.AppHolder;
import core.BaseScreen;
import core.GameState;
import app.media.GfxUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;
import app.media.SpriteData;

public final class OpeningScreen extends BaseScreen {
   private int frameCount;
   private int tick;
   private int stage;
   public SpriteData animation;
   private int textX;
   private int textY;
   private int imageWidth;
   private int originX;
   private int originY;
   private int pageCount;
   private int step;
   private int linesPerPage;

   /**
    * Marks the intro as seen and saves right away, so the flag is stored even when the sequence is
    * skipped.
    */
   public OpeningScreen() {
      int[] frameDelays = new int[]{5, 10, 10, 12, 6, 12, 15, 15, 4};
      GameState.introSeen = true;
      GameState.save();
   }

   protected final void release() {
      if (this.animation != null) {
         this.animation = null;
      }

      SoundPlayer.stopAll();
   }

   public final void render() {
      GfxUtil.fillRect(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 0);
      // The background loops frames 1-4 during the first three stages and frames 5-8 afterwards,
      // picked by tick % 4.
      if (this.stage <= 2) {
         this.drawSprite(this.originX, this.originY, this.tick % 4 + 1);
      } else {
         this.drawSprite(this.originX, this.originY, this.tick % 4 + 5);
      }

      switch (this.stage) {
         case 0:
            // tick also rises here, once per render, on top of the every-third-frame increments in
            // update; once tick reaches 5 the counters reset and stage 1 starts at page 1.
            transitionIn(this.originX, this.originY, AppHolder.screenWidth, 100, 5, this.tick++);
            if (this.tick >= 5) {
               this.resetCounters();
               this.step = 1;
               ++this.stage;
            }
            break;
         case 1:
            this.drawSprite(this.originX, this.originY, this.tick % 3 + 26);
            // pageCount is recomputed every frame so that advanceStep knows when the caption's
            // last page has been shown; step is one-based, so page step - 1 is drawn.
            this.pageCount = GfxUtil.countPages(AppHolder.strings.getString(16), this.imageWidth, this.linesPerPage);
            GfxUtil.drawWrappedPaged(AppHolder.strings.getString(16), this.textX, this.textY, this.imageWidth, this.linesPerPage, this.step - 1, 3, 4);
            break;
         case 2:
            this.drawSprite(this.originX, this.originY, this.tick % 3 + 23);
            this.pageCount = GfxUtil.countPages(AppHolder.strings.getString(17), this.imageWidth, this.linesPerPage);
            GfxUtil.drawWrappedPaged(AppHolder.strings.getString(17), this.textX, this.textY, this.imageWidth, this.linesPerPage, this.step - 1, 3, 4);
            break;
         case 3:
            // With zero pages, one press of -6 or -5 here skips the rest of the animation, because
            // reached(0, step) holds for any step of 1 or more.
            this.pageCount = 0;
            // Frames 9-22 play once: tick runs from 0 to 13, and at 13 the stage moves on.
            this.drawSprite(this.originX, this.originY, this.tick % 14 + 9);
            if (this.tick >= 13) {
               this.resetCounters();
               this.step = 1;
               ++this.stage;
            }
            break;
         case 4:
            this.drawSprite(this.originX, this.originY, this.tick % 2 + 21);
            this.drawSprite(this.originX, this.originY, this.tick % 3 + 29);
            this.pageCount = GfxUtil.countPages(AppHolder.strings.getString(18), this.imageWidth, this.linesPerPage);
            GfxUtil.drawWrappedPaged(AppHolder.strings.getString(18), this.textX, this.textY, this.imageWidth, this.linesPerPage, this.step - 1, 3, 4);
            break;
         case 5:
            this.drawSprite(this.originX, this.originY, this.tick % 3 + 26);
            this.drawSprite(this.originX, this.originY, this.tick % 2 + 21);
            this.pageCount = GfxUtil.countPages(AppHolder.strings.getString(19), this.imageWidth, this.linesPerPage);
            GfxUtil.drawWrappedPaged(AppHolder.strings.getString(19), this.textX, this.textY, this.imageWidth, this.linesPerPage, this.step - 1, 3, 4);
            break;
         case 6:
            this.drawSprite(this.originX, this.originY, this.tick % 3 + 23);
            this.drawSprite(this.originX, this.originY, this.tick % 2 + 21);
            this.pageCount = GfxUtil.countPages(AppHolder.strings.getString(20), this.imageWidth, this.linesPerPage);
            GfxUtil.drawWrappedPaged(AppHolder.strings.getString(20), this.textX, this.textY, this.imageWidth, this.linesPerPage, this.step - 1, 3, 4);
            break;
         case 7:
            this.drawSprite(this.originX, this.originY, this.tick % 3 + 26);
            this.drawSprite(this.originX, this.originY, this.tick % 2 + 21);
            this.pageCount = GfxUtil.countPages(AppHolder.strings.getString(21), this.imageWidth, this.linesPerPage);
            GfxUtil.drawWrappedPaged(AppHolder.strings.getString(21), this.textX, this.textY, this.imageWidth, this.linesPerPage, this.step - 1, 3, 4);
            break;
         case 8:
            this.pageCount = 0;
            this.drawSprite(this.originX, this.originY, this.tick % 2 + 21);
            // tick rises here as in stage 0; at 9 the stage becomes 9, which makes update return
            // 6.
            transitionOut(this.originX, this.originY, AppHolder.screenWidth, 100, 5, this.tick++);
            if (this.tick >= 9) {
               this.resetCounters();
               this.step = 1;
               ++this.stage;
            }
            break;
         default:
            break;
      }

      // Overlay parts are drawn at the bottom-left and bottom-right corner points, over every
      // stage.
      PngSpriteLoader.drawPartAlpha(AppHolder.uiSprite, 0, AppHolder.screenHeight, 6, 36);
      PngSpriteLoader.drawPartAlpha(this.animation, AppHolder.screenWidth, AppHolder.screenHeight, 18, 40);
   }

   private void drawSprite(int x, int y, int frame) {
      PngSpriteLoader.drawFrame(this.animation, x, y, frame);
   }

   private void resetCounters() {
      this.frameCount = 0;
      this.tick = 0;
   }

   // Shows the next page of text, moving on to the next stage after the last one.
   private void advanceStep() {
      this.resetCounters();
      // Example with three pages: presses made with step 1 and step 2 only move to pages 2 and 3;
      // the press made with step 3 resets step to 1 and moves to the next stage.
      if (reached(this.pageCount, this.step++)) {
         this.step = 1;
         ++this.stage;
      }

   }

   private static boolean reached(int limit, int value) {
      return limit <= value;
   }

   public final int update(int key) {
      if (this.frameCount % 3 == 0) {
         ++this.tick;
      }

      ++this.frameCount;
      SoundPlayer.playIfIdle(20);
      if (key != -7 && this.stage != 9) {
         if (key == -6 || key == -5) {
            this.advanceStep();
         }

         return 0;
      } else {
         return 6;
      }
   }

   public final void loadAssets() {
      this.animation = PngSpriteLoader.load("/opening_ending.pzx");
      int width = this.animation.images[0].getWidth();
      int height = this.animation.images[0].getHeight();
      this.originX = AppHolder.centerX - width / 2;
      // Centres a 200-pixel-high area vertically; the caption box sits 3 pixels below the first
      // image and is as wide as that image.
      this.originY = (AppHolder.screenHeight - 200) / 2;
      this.linesPerPage = 6;
      this.textX = this.originX + 3;
      this.textY = this.originY + height + 3;
      this.imageWidth = width;
      this.step = 1;
   }
}
