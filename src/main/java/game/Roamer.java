/*
 * A wandering sprite that switches between random states: it walks in state 1, checks for hits in
 * state 3, and falls in state 4 once the levers beneath it are spent. update advances tick and
 * frame, moves the sprite, and refreshes a hit point drawX/drawY in front of it. collide bounces a
 * player caught at that point. steer and tryBegin read row 122 of the actor grid, which must hold
 * Lever objects, to turn around or to start the fall.
 */
package game;

import app.media.GameUtil;
import app.media.GfxUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;
import app.media.SpriteData;
import core.AppHolder;

public final class Roamer extends Actor {
   private static SpriteData sheet;

   private int tick, frame;
   private int drawX, drawY;
   private int state, facing;

   public Roamer(int tileX, int tileY) {
      super(tileX, tileY);
      // Lifts the sprite 6 pixels above the tile bottom.
      y -= 360;
   }

   final void update() {
      // frame advances once every three updates, whenever tick is a multiple of 3 before the
      // increment.
      frame += tick++ % 3 == 0 ? 1 : 0;

      // Beyond 2400 units (40 pixels) from the scaled progress value, the sprite reverses and
      // steps 180 units the new way.
      if (Math.abs(x - 60 * AppHolder.progress) > 2400) {
         turn();
      }

      switch (state) {
         case 0: rollState(2, frame); break;
         case 1: rollState(4, frame); break;
         case 2: rollState(10, frame); break;
         // Plays a sound at tick 6 and, when the state ends, returns to state 0 instead of the
         // randomly rolled state.
         case 3:
            if (tick == 6) SoundPlayer.play(1, false);
            if (rollState(7, frame))
               state = 0;
            break;
         // Rises 60 units per update while frame is below 6, then falls by 360 times frame, so the
         // fall speeds up every frame.
         case 4:
            if (frame < 6)
               y -= 60;
            else
               y += 360 * frame;
            break;
      }

      if (state == 1) {
         if (facing == 0)
            x -= 120;
         else
            x += 120;
      }

      // The hit point sits 2460 units ahead of the position and 1260 above it.
      if (facing == 0) {
         drawX = x - 2460;
         drawY = y - 1260;
      } else {
         drawX = x + 2460;
         drawY = y - 1260;
      }
   }

   private void turn() {
      facing = facing == 0 ? 1 : 0;

      if (facing == 0)
         x -= 180;
      else
         x += 180;
   }

   final void draw() {
      switch (state) {
         case 0:
            if (facing == 0)
               PngSpriteLoader.drawFrame(sheet, x / 60, y / 60, frame + 10);
            else
               PngSpriteLoader.drawFrame(sheet, x / 60, y / 60, frame + 31);
            break;
         case 1:
            if (facing == 0)
               PngSpriteLoader.drawFrame(sheet, x / 60, y / 60, frame);
            else
               PngSpriteLoader.drawFrame(sheet, x / 60, y / 60, frame + 21);
            break;
         case 2:
            if (facing == 0)
               PngSpriteLoader.drawFrame(sheet, x / 60, y / 60, frame + 11);
            else
               PngSpriteLoader.drawFrame(sheet, x / 60, y / 60, frame + 32);
            break;
         case 3:
            if (facing == 0)
               PngSpriteLoader.drawFrame(sheet, x / 60, y / 60, frame + 4);
            else
               PngSpriteLoader.drawFrame(sheet, x / 60, y / 60, frame + 25);
            GfxUtil.drawRect(drawX, drawY, 20, 10, 0xFF0000);
            break;
         case 4:
            if (facing == 0) {
               PngSpriteLoader.drawFrame(sheet, x / 60, y / 60, 12 + tick % 4);
            } else {
               PngSpriteLoader.drawFrame(sheet, x / 60, y / 60, 33 + tick % 4);
            }
            PngSpriteLoader.drawPartAlpha(tileSheet, x / 60, (y - 600) / 60, 77 + tick % 3, 33);
            PngSpriteLoader.drawPartAlpha(tileSheet, (x - 900) / 60, y / 60, 77 + tick % 3, 33);
            PngSpriteLoader.drawPartAlpha(tileSheet, (x + 900) / 60, y / 60, 77 + tick % 3, 33);
            PngSpriteLoader.drawPartAlpha(tileSheet, x / 60, y / 60, 76 + tick % 4, 33);
            break;
      }
   }

   public static void setSheet(SpriteData spriteData) {
      sheet = spriteData;
   }

   final void collide() {
      if (state == 3 && (frame == 3 || frame == 4)) {
         if (!player.isJumping() && Math.abs(player.x - drawX) < 1200 && Math.abs(player.y - drawY) < 600)
            player.startJump();
      }
   }

   // Turns around when walking into a spent lever.
   final void steer(Actor[][] actors) {
      // The column is clamped to the lever row's last index; the neighbour checks assume indices 0
      // to 8.
      int col = x / 1020;
      if (actors[122].length <= col)
         col = actors[122].length - 1;

      boolean mid = false;
      boolean inactiveMove = false;
      int moveCol;

      if (facing == 0)
         moveCol = (x - 300) / 1020;
      else
         moveCol = (x + 300) / 1020;

      if (((Lever) actors[122][col]).getPhase() == 2)
         mid = true;

      // Standing on a spent lever, the sprite faces away from a spent neighbour; if both sides are
      // spent, the right check runs last and it faces left.
      if (mid) {
         if (col > 0 && ((Lever) actors[122][col - 1]).getPhase() == 2)
            facing = 1;

         if (col < 8 && ((Lever) actors[122][col + 1]).getPhase() == 2)
            facing = 0;
      } else if (moveCol >= 0 && moveCol <= 8 && ((Lever) actors[122][moveCol]).getPhase() == 2) {
         facing = facing == 0 ? 1 : 0;
      }
   }

   public final boolean tryBegin(Actor[][] actors) {
      int col = x / 1020;
      if (actors[122].length <= col)
         col = actors[122].length - 1;

      boolean mid = false;
      boolean left = false;
      boolean right = false;

      if (((Lever) actors[122][col]).getPhase() == 2) mid = true;
      if (col > 0 && ((Lever) actors[122][col - 1]).getPhase() == 2) left = true;
      if (col < 8 && ((Lever) actors[122][col + 1]).getPhase() == 2) right = true;

      // Falls when the spent lever is flanked by spent ones, or at column 0 or 8 with its one
      // inner neighbour spent, e.g. col 8 with levers 7 and 8 spent.
      if (mid) {
         if (left && right) {
            tick = 0;
            frame = 0;
            state = 4;
            return true;
         }

         if (col == 8 && left) {
            tick = 0;
            frame = 0;
            state = 4;
            return true;
         }

         if (col == 0 && right) {
            tick = 0;
            frame = 0;
            state = 4;
            return true;
         }
      }

      return false;
   }

   private boolean rollState(int range, int frame) {
      // Ends the current state once frame reaches range-1; for example, state 1 (range 4) lasts
      // until frame 3.
      if (range - 1 <= frame) {
         tick = 0;
         this.frame = 0;

         if (state != 4) {
            // Values up to 4 choose state 3, 5 to 8 state 1, 9 state 2, and anything else state 0;
            // state 4 is never replaced.
            int next = GameUtil.randomInt(10);
            if (next <= 4)
               state = 3;
            else if (next > 4 & next <= 8)
               state = 1;
            else if (next == 9)
               state = 2;
            else
               state = 0;
         }

         return true;
      }

      return false;
   }
}
