/*
 * Base for grid-placed actors, keeping positions in units of 1020 per tile, with per-frame hooks
 * that subclasses override. Every actor shares the static fields, which bind sets and clear nulls,
 * so bind must run before any hook uses them.
 */
package game;

import app.media.SpriteData;

public abstract class Actor {
   int col, row, x, y;

   static GameScreen screen;
   static SpriteData tileSheet;
   static SpriteData spriteSheet;
   static Player player;

   Actor() {}

   Actor(int tileX, int tileY) {
      col = tileX;

      row = tileY;

      // x is the tile's horizontal centre and y its bottom edge: col 2, row 0 gives x 2550, y
      // 1020.
      x = col * 1020 + 510;
      y = (row + 1) * 1020;
   }

   void update() {}
   abstract void draw();
   void collide() {}

   void advance(int extra) {
      y += 1020 * extra;
      row += extra;
   }

   void afterUpdate() {}

   static void bind(
         GameScreen gameScreen,
         SpriteData tiles,
         SpriteData sprites,
         Player hero) {
      screen = gameScreen;
      tileSheet = tiles;
      spriteSheet = sprites;
      player = hero;
   }

   static void clear() {
      screen = null;
      tileSheet = null;
      spriteSheet = null;
      player = null;
   }
}
