/*
 * Draws a centred, paged text panel built from three strings in AppHolder.strings, and lets keys
 * step one cursor through all of their pages, wrapping at both ends. The pages of the first and
 * third strings are shown one at a time, while every cursor value in the middle range shows the
 * same version page. lastIndex is only computed while drawing, so paint must run before
 * handleInput can wrap correctly. The frame style depends on whether a parent screen was given.
 */
package menu;

import core.AppHolder;
import core.BaseScreen;
import app.media.GfxUtil;
import app.media.PngSpriteLoader;

public final class CreditsPanel extends MenuBase {
   private int panelWidth;
   private int panelHeight;
   private int cursor;
   private int lastIndex;
   private int frameCounter;
   private int scrollTicks;
   BaseScreen parent;

   public CreditsPanel() {
   }

   public CreditsPanel(BaseScreen parent) {
      this.parent = parent;
   }

   public final void paint() {
      this.panelWidth = AppHolder.screenWidth - 20;
      this.panelHeight = 200;
      this.drawCredits(AppHolder.centerX - this.panelWidth / 2, AppHolder.centerY - this.panelHeight / 2 + 5, this.panelWidth, this.panelHeight);
   }

   private void drawCredits(int x, int y, int width, int height) {
      if (this.parent != null) {
         TitleScene.drawFrame(x, y, width, height);
         PngSpriteLoader.drawFrame(TitleScene.fontSprites, x + width / 2, y + 4, 16);
         PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, x + width, y + height, 14, 40);
      } else {
         drawPanel(x, y, width, height);
         GfxUtil.drawString(AppHolder.strings.getString(38), x + width - 3, y + height - 10, 40);
      }

      this.drawList(x + width / 2, y + 23, width - 20, 11, 6);
      drawCounter(x + width / 2, y + height - 18, this.cursor, this.lastIndex);
   }

   public final void release() {
      if (this.parent != null) {
         this.parent = null;
      }

   }

   /**
    * Maps the cursor onto three ranges. For example, with 2, 1 and 3 pages, firstCount is 1 and
    * lastIndex is 5, so cursors 0-1 show the first string, 2 shows the version page, and 3-5 show
    * pages 0-2 of the third string.
    */
   private void drawList(int x, int y, int width, int linesPerPage, int lineSpacing) {
      int firstCount = GfxUtil.countPages(AppHolder.strings.getString(1), width, linesPerPage) - 1;
      int secondCount = GfxUtil.countPages(AppHolder.strings.getString(2), width, linesPerPage);
      this.lastIndex = firstCount + secondCount + GfxUtil.countPages(AppHolder.strings.getString(3), width, linesPerPage);
      if (this.cursor <= firstCount) {
         GfxUtil.drawWrappedPaged(AppHolder.strings.getString(1), x, y, width, linesPerPage, this.cursor, lineSpacing, 1);
      } else if (this.cursor > firstCount && this.cursor <= firstCount + secondCount) {
         GfxUtil.drawString("SUPER BOOM BOOM", x, y, 1);
         GfxUtil.drawString("VERSION " + AppHolder.version, x, y + 15, 1);
         GfxUtil.drawString(AppHolder.strings.getString(0), x, y + 30, 1);
         GfxUtil.drawWrappedLines(AppHolder.strings.getString(2), x, y + 50, width, 1, 6);
      } else {
         GfxUtil.drawWrappedPaged(AppHolder.strings.getString(3), x, y, width, linesPerPage, this.cursor - (firstCount + secondCount + 1), lineSpacing, 1);
      }

   }

   public final int handleInput(int key) {
      this.tickScroll();
      // Key -7 returns 99 at once; -4 steps forward and wraps from lastIndex to 0, -3 steps back
      // and wraps from 0 to lastIndex; any other key just returns 0.
      switch (key) {
         case -7:
            return 99;
         case -4:
            this.cursor = this.cursor < this.lastIndex ? this.cursor + 1 : 0;
            break;
         case -3:
            this.cursor = this.cursor > 0 ? this.cursor - 1 : this.lastIndex;
            break;
         default:
            break;
      }

      return 0;
   }

   private void tickScroll() {
      // scrollTicks rises once every three calls, when frameCounter is 0, 3, 6 and so on.
      if (this.frameCounter % 3 == 0) {
         ++this.scrollTicks;
      }

      ++this.frameCounter;
   }
}
