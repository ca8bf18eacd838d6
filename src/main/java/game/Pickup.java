/*
 * A one-time collectible drawn from the sprite sheet by its kind. Touching it marks it collected
 * and, for kinds 0 to 2, queues a score increment in GameState.
 */
package game;

import app.media.PngSpriteLoader;
import core.GameState;

final class Pickup extends Actor {
   private int kind;
   private boolean collected;

   Pickup(int tileX, int tileY, int type) {
      super(tileX, tileY);
      kind = type;
   }

   @Override
   final void update() {}

   @Override
   final void draw() {
      if (!collected)
         PngSpriteLoader.drawFrame(spriteSheet, x / 60, y / 60, kind);
   }

   @Override
   final void collide() {
      if (!collected && Math.abs(player.x - x) < 510 && Math.abs(player.y - y) < 816) {
         collected = true;

         // Other kinds are only hidden and add nothing.
         switch (kind) {
            case 0: GameState.pendingFives++; break;
            case 1: GameState.pendingTens++; break;
            case 2: GameState.pendingTwenty++; break;
         }
      }
   }
}
