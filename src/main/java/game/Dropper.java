/*
 * A rope anchor that catches a falling player, pulls them toward the anchor like a spring, and
 * flings them back up. collide starts the catch and makes this the screen's current actor. update
 * drives the swing and the release, then waits out a short cooldown before rearming. draw renders
 * the rope from the anchor's two ends to the player.
 */
package game;

import app.media.GameUtil;
import app.media.GfxUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;

final class Dropper extends Actor {
   static final int maxSpeed = GameUtil.isqrt(2295000);
   static final int maxFall = GameUtil.isqrt(2295000);
   static final int minBounce = GameUtil.isqrt(170000);
   /**
    * Mode 0 waits, 1 holds the player, and 2 and 3 are cooldowns after a non-bouncy or bouncy
    * release; in mode 3, draw hides the rope.
    */
   private int mode;
   private int timer;
   private int bounces;
   private int fallSpeed;

   private int tile;
   private int color;
   private boolean bouncy;

   Dropper(int tileX, int tileY, int tileFrame, int lineColor) {
      super(tileX, tileY);
      tile = tileFrame;
      color = lineColor;
      bouncy = tile != 52;
   }

   private void reset() {
      mode = 0;
   }

   @Override
   final void update() {
      timer++;

      if (mode == 2) {
         if (timer > 2) reset();
         return;
      }

      if (mode == 3) {
         if (timer > 16) reset();
         return;
      }

      if (mode != 1)
         return;

      // Another actor has taken over the player, so the hold is dropped.
      if (screen.getCurrent() != this) {
         reset();
         return;
      }

      // Release once the player swings back up past the anchor.
      if (player.y <= y && player.velY < 0) {
         // A bouncy release shrinks maxSpeed by bounces*80/300 of itself: at bounces 3 only a
         // fifth remains, and from 4 on min clamps it to 0. Otherwise the catch speed is returned
         // at 6/5, e.g. fallSpeed 1000 and bounces 0 give -1200, kept between -maxFall and
         // -minBounce.
         if (bouncy)
            player.velY = Math.min(0, -maxSpeed + (maxSpeed * bounces * 80 / 300));
         else
            player.velY = Math.max(Math.min(-minBounce, (-fallSpeed * 6 / 5) + (fallSpeed * bounces * 80 / 300)), -maxFall);

         screen.setCurrent(null);
         mode = bouncy ? 3 : 2;
         timer = 0;
         SoundPlayer.play(8, false);
      } else {
         player.x += player.velX;
         player.y += player.velY;
         // Accelerates the player toward the anchor by half the vertical offset, which produces
         // the swing.
         player.velY += (y - player.y) / 2;
      }
   }

   @Override
   final void draw() {
      if (mode != 3) {
         if (mode == 1 && player.y > y) {
            GfxUtil.drawLine(x / 60 - 19, y / 60, player.x / 60, player.y / 60, color);
            GfxUtil.drawLine(x / 60 + 19, y / 60, player.x / 60, player.y / 60, color);
            GfxUtil.drawLine(x / 60 - 19, y / 60 + 1, player.x / 60, player.y / 60 + 1, color);
            GfxUtil.drawLine(x / 60 + 19, y / 60 + 1, player.x / 60, player.y / 60 + 1, color);
         } else {
            GfxUtil.drawLine(x / 60 - 19, y / 60, x / 60 + 19, y / 60, color);
            GfxUtil.drawLine(x / 60 - 19, y / 60 + 1, x / 60 + 19, y / 60 + 1, color);
         }
      }

      PngSpriteLoader.drawFrame(tileSheet, x / 60, y / 60, tile);

      if (mode == 1)
         player.draw();
   }

   @Override
   final void collide() {
      if (mode == 0 && player.velY > 0 && Math.abs(player.x - x) < 612 && Math.abs(player.y - y) < 765) {
         mode = 1;
         player.x = x;
         fallSpeed = player.velY;
         player.velX = 0;
         bounces = screen.getCounter();
         timer = 0;
         screen.setCurrent(this);
      }
   }

   @Override
   final void afterUpdate() {
      if (bounces > 6)
         bounces = Math.max(0, timer - 1);
   }
}
