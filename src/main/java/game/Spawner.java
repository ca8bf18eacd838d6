/*
 * Catches a player falling onto a spot one tile behind its facing side and holds them for eight
 * frames while animating. It then drops them one tile to the facing side and two tiles lower, with
 * a small downward speed. It stays the screen's current actor from the catch until the release.
 */
package game;

import app.media.PngSpriteLoader;
import app.media.SoundPlayer;

final class Spawner extends Actor {
   private boolean facingRight;
   private boolean active;
   private int step;

   Spawner(int tileX, int tileY, boolean mirror) {
      super(tileX, tileY);
      facingRight = mirror;
   }

   @Override
   final void update() {
      if (active) {
         if (step == 1) SoundPlayer.play(10, false);
         step++;
         if (step == 8) {
            player.x = x + (facingRight ? 1020 : -1020);
            player.y = y + 2040;
            player.velX = 0;
            player.velY = 273;
            screen.setCurrent(null);
         } else if (step == 9)
            active = false;
      }
   }

   @Override
   final void draw() {
      int frame = facingRight ? 79 : 89;
      if (active)
         frame += 1 + step;
      PngSpriteLoader.drawFrame(tileSheet, x / 60, y / 60, frame);
   }

   @Override
   final void collide() {
      if (player.velY > 0) {
         // The target point is one tile on the side opposite facingRight and half a tile above the
         // spawner's bottom.
         if (Math.abs(x + (facingRight ? -1020 : 1020) - player.x) < 510) {
            if (Math.abs(y - 510 - player.y) < 612) {
               active = true;
               step = 0;
               screen.setCurrent(this);
            }
         }
      }
   }
}
