/*
 * A switch that bounces a player who is not jumping and, once the screen reports finished, flips
 * and then draws nothing. collide triggers it, update moves it from flipping to spent after more
 * than 3 frames, and getPhase exposes the phase to other actors.
 */
package game;

import app.media.PngSpriteLoader;

final class Lever extends Actor {
   // 0 = armed, 1 = flipping, 2 = spent
   private int timer;
   private int phase;

   Lever(int tileX, int tileY) {
      super(tileX, tileY);
   }

   @Override
   final void update() {
      timer++;
      switch (phase) {
         case 0: return;
         // When the timer passes 3, this case falls through into case 2 so that the timer resets.
         case 1: if (timer > 3) phase = 2; else return;
         case 2: break;
         default: return;
      }

      timer = 0;
   }

   final void draw() {
      switch (phase) {
         // Alternates frames 59 and 60 every two frames.
         case 0: PngSpriteLoader.drawFrame(tileSheet, x / 60, y / 60, 59 + (timer / 2) % 2); break;
         case 1: 
            PngSpriteLoader.drawFrame(tileSheet, x / 60 + 5, y / 60, 61 + timer % 3);
            PngSpriteLoader.drawFrame(tileSheet, x / 60 - 5, y / 60, 61 + timer % 3); break;
         case 2: 
            break;
      }
   }

   @Override
   final void collide() {
      if (phase == 0) {
         if (!player.isJumping() && Math.abs(player.x - x) < 612 && Math.abs(player.y - y) < 1020) {
            player.startJump();
            if (screen.finished) {
               phase = 1;
               timer = 0;
            }
         }
      }
   }

   public final int getPhase() { return phase; }
}
