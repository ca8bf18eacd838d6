package game;

import app.media.SpriteData;

public abstract class Actor {
   int col, row, x, y;

   static GameScreen spotlight;
   static SpriteData tileSheet;
   static SpriteData spriteSheet;
   static Player2 player;

   Actor() {}

   Actor(int s, int r) {
      col = s;

      row = r;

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
         GameScreen lighting,
         SpriteData background,
         SpriteData foreground,
         Player2 hero) {
      spotlight = lighting;
      tileSheet = background;
      spriteSheet = foreground;
      player = hero;
   }

   static void clear() {
      spotlight = null;
      tileSheet = null;
      spriteSheet = null;
      player = null;
   }
}
