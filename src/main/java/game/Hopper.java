/*
 * A launcher that holds a player who lands on it and then throws them off to one side, with
 * mirrored choosing the direction. collide in phase 0 takes over the player. update counts a
 * wind-up in phase 1, then phase 2. Phase 3 unwinds counter by 2 per frame back to the armed phase
 * 0.
 */
package game;

import app.media.PngSpriteLoader;
import app.media.SoundPlayer;

final class Hopper extends Actor {
   private boolean mirrored;
   private int phase;
   private int counter;

   Hopper(int tileX, int tileY, boolean mirror) {
      super(tileX, tileY);
      mirrored = mirror;
   }

   @Override
   final void update() {
      switch (phase) {
         case 0: break;
         case 1: 
            counter++;
            if (counter == 4) {
               phase = 2;
               counter = 0;
            }
            break;
         case 2: 
            counter++;
            if (counter > 5) {
               phase = 3;
               screen.setCurrent(null);
               // When phase 2 times out, the player is placed just below and beside the hopper
               // with a slow downward drop.
               player.x = x + (mirrored ? 340 : -340);
               player.y = y + 765;
               player.velX = mirrored ? 84 : -84;
               player.velY = 294;
            }
            break;
         case 3: 
            counter -= 2;
            if (counter <= 0) {
               counter = 0;
               phase = 0;
               SoundPlayer.play(6, false);
            }
            break;
      }
   }

   @Override
   final void draw() {
      int frame = mirrored ? 10 : 23;

      switch (phase) {
         case 0: break;
         // Frames offset from 10 (mirrored) or 23 advance with counter, capped at 5 in phases 2
         // and 3.
         case 1: frame += 6 + counter / 2; break;
         case 2: frame += 7 + Math.min(counter, 5); break;
         case 3: frame += Math.min(counter, 5); break;
      }

      PngSpriteLoader.drawFrame(tileSheet, x / 60, y / 60, frame);
   }

   @Override
   final void collide() {
      if (phase == 0) {
         if (player.velY > 0) {
            if (Math.abs(player.x - x) < 510 && Math.abs(player.y - y) < 612) {
               phase = 1;
               counter = 0;
               screen.setCurrent(this);
            }
         }
      }
   }

   @Override
   final void afterUpdate() {
      // While counter is 1 to 5 in phase 2, the player is launched from the hopper's position:
      // counter 1 to 3 gives the weaker throw and 4 to 5 the stronger one.
      if (phase == 2 && counter >= 1 && counter <= 5) {
         phase = 3;
         screen.setCurrent(null);
         player.x = x;
         player.y = y;
         if (counter < 4) {
            player.velX = mirrored ? 294 : -294;
            player.velY = -1036;
         } else {
            player.velX = mirrored ? 399 : -399;
            player.velY = -1352;
         }
      }
   }
}
