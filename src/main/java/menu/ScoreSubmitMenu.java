/*
 * Runs the flow that sends the saved best score to a ranking server and shows the results, as a
 * state machine held in state. paint draws the screen for the current state, and handleInput moves
 * between states: 0 is the yes/no prompt, 7 confirms the stored name, 3 is name entry, 1 and 4 are
 * waiting, 2 is the score table, 5 is name refused, 6 is failure and 8 is name accepted. The
 * network exchange runs in run on a separate thread, which reports through connectResult.
 * handleInput polls that field while waiting and turns it into the next state, and a return of 99
 * closes the menu.
 */
package menu;

import javax.microedition.lcdui.Canvas;

import core.AppHolder;
import core.GameState;
import app.media.GfxUtil;
import app.media.MultiTapInput;
import app.media.PngSpriteLoader;
import app.media.SocketClient;

public final class ScoreSubmitMenu extends MenuBase implements Runnable {
   public boolean toggled;
   public int state;
   private int ticks;
   private int page;
   private MultiTapInput nameInput;
   private SocketClient connection;
   // Set by the network thread: 0 pending, 1 failed, 2 succeeded, 3 name refused by the server.
   private int connectResult;
   String playerName;

   private void startConnect() {
      // Cleared before the thread starts, so the waiting states keep polling until run writes a
      // result.
      this.connectResult = 0;
      (new Thread(this)).start();
   }

   public final void paint() {
      // The prompt is drawn behind every state except the score table, which draws its own frame.
      if (this.state != 2) {
         drawPrompt(AppHolder.centerX - 90, AppHolder.centerY - 90, 180, 180);
      }

      switch (this.state) {
         case 0:
            AppHolder.setSoftKey("OK(*)");
            break;
         case 1:
         case 4:
            drawWaiting(AppHolder.centerX - 45, AppHolder.centerY - 20);
            break;
         case 2:
            drawScores(AppHolder.centerX - 85, AppHolder.centerY - 90, 160, 190);
            break;
         case 3:
            drawNameEntry(AppHolder.centerX - 75, AppHolder.centerY - 56, 150, 112);
            break;
         case 5:
            AppHolder.setSoftKey("OK(*)");
            drawMessage(AppHolder.strings.getString(44), AppHolder.centerX - 75, AppHolder.centerY - 40 + 12, 150, 56);
            break;
         case 6:
            AppHolder.setSoftKey("OK(*)");
            drawMessage(AppHolder.strings.getString(45), AppHolder.centerX - 75, AppHolder.centerY - 30 + 12, 150, 48);
            break;
         case 7:
            AppHolder.setSoftKey("OK(*)");
            drawMessage(AppHolder.strings.getString(48) + ' ' + GameState.playerName + AppHolder.strings.getString(49), AppHolder.centerX - 75, AppHolder.centerY - 40 + 12, 150, 56);
            break;
         case 8:
            AppHolder.setSoftKey("OK(*)");
            drawMessage(AppHolder.strings.getString(47), AppHolder.centerX - 75, AppHolder.centerY - 40 + 12, 150, 56);
            break;
         default:
            break;
      }

   }

   private static void drawMessage(String text, int x, int y, int width, int height) {
      drawBox(x, y, width, height, 5841974);
      GfxUtil.drawWrappedLines(text, x + 10, y + 10, width - 20, 4, 4);
   }

   private void drawNameEntry(int x, int y, int width, int height) {
      drawBox(x, y, width, height, 5841974);
      GfxUtil.drawWrappedLines(AppHolder.strings.getString(46), x + width / 2, y + 6, width - 10, 17, 4);
      GfxUtil.fillRect(x + 7, y + height - 16, width - 14, 11, 8405056);
      GfxUtil.drawString(this.nameInput.capitalize(), x + width / 2, y + height - 13, 17);
      PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, AppHolder.screenWidth, AppHolder.screenHeight, 14, 40);
   }

   private void drawWaiting(int x, int y) {
      drawBox(x, y, 90, 32, 5841974);
      GfxUtil.drawString(AppHolder.strings.getString(50), x + 45, y + 5, 17);

      // Ten-dot progress bar: dots 0 to ticks % 10 use part 7 and the rest use part 8, so ticks 13
      // lights dots 0-3. ticks rises once per handleInput call while waiting.
      for(int dot = 0; dot < 10; ++dot) {
         if (this.ticks % 10 >= dot) {
            PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, x + 10 + dot * 6, y + 17, 7, 20);
         } else {
            PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, x + 10 + dot * 6, y + 17, 8, 20);
         }
      }

      PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, AppHolder.screenWidth, AppHolder.screenHeight, 14, 40);
   }

   public final int handleInput(int key) {
      switch(this.state) {
         case 0:
            switch (key) {
               case -6:
               case -5:
               case Canvas.KEY_NUM5:
                  // Yes with a stored name skips entry and asks to reuse that name; yes without
                  // one opens an empty input; no returns 99.
                  if (this.toggled) {
                     if (GameState.playerName.length() > 0) {
                        this.state = 7;
                     } else {
                        this.nameInput = new MultiTapInput("", 8, 12);
                        this.state = 3;
                     }
                  } else {
                     return 99;
                  }
                  break;
               case -4:
               case -3:
                  this.toggled = !this.toggled;
                  break;
               default:
                  break;
            }
            break;
         case 1:
         case 4:
            ++this.ticks;
            // The result is read before the key, so a finished connection wins over a cancel in
            // the same call. Success goes to the table when the stored name was used (state 1), or
            // to the name-accepted message when a new name was registered (state 4); result 3 goes
            // to state 5 and anything else goes to state 6.
            if (this.connectResult != 0) {
               if (this.connectResult == 2) {
                  if (this.state == 1) {
                     this.state = 2;
                  } else {
                     this.state = 8;
                  }
               } else if (this.connectResult == 3) {
                  this.state = 5;
               } else {
                  this.state = 6;
               }
            }

            switch (key) {
               // Keys -8 and -7 close the connection and show the failure message; the worker may
               // still write connectResult afterwards, but that field is no longer polled in state
               // 6.
               case -8:
               case -7:
                  this.connection.close();
                  this.state = 6;
                  break;
               default:
                  break;
            }
            break;
         case 2:
            switch (key) {
               case -8:
               case -7:
                  return 99;
               case -4:
                  this.page = (this.page + 1) % 2;
                  break;
               case -3:
                  // Adding 2 before subtracting keeps the result non-negative, so stepping back
                  // from page 0 gives page 1.
                  this.page = (this.page + 2 - 1) % 2;
                  break;
               default:
                  break;
            }
            break;
         case 3: {
            ++this.ticks;
            int inputResult;
            if ((inputResult = this.nameInput.onKey(key)) == 2) {
               // state must be 4 before the thread starts, because run reads it to decide whether
               // to register a new name.
               this.state = 4;
               this.startConnect();
               this.ticks = 0;
            } else if (inputResult == 1) {
               this.state = 0;
               this.ticks = 0;
            }
            break;
         }
         case 5:
            if (key != -5 && key != '5' && key != -6) {
               break;
            }
            // A refused name sends the player back to name entry.
            this.state = 3;
            break;
         case 6:
            if (key != -5 && key != '5' && key != -6) {
               break;
            }
            // After a failure, a stored name leads back to the prompt; otherwise name entry is
            // reopened.
            if (GameState.playerName.length() > 0) {
               this.state = 0;
               break;
            }
            this.state = 3;
            break;
         case 7:
            if (key != -5 && key != '5' && key != -6) {
               break;
            }
            // Here the thread starts while state is still 7, so run uses the stored name.
            this.startConnect();
            this.state = 1;
            break;
         case 8:
            if (key != -5 && key != '5' && key != -6) {
               break;
            }
            this.state = 2;
            break;
         default:
            break;
      }

      return 0;
   }

   private void drawPrompt(int x, int y, int width, int height) {
      drawFrame(x, y, width, height);
      GfxUtil.drawRoundedBox(x + 10, y + 33, width - 20, 44, 1, 6299680);
      PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, x + 77, y + 25, 15, 20);
      GfxUtil.drawNumber(x + 165, y + 60, GameState.bestScore, 8, 1);
      GfxUtil.drawWrappedLines(AppHolder.strings.getString(6), x + 10, y + 82, width - 16, 4, 5);
      drawYesNo(x + width / 2 - 30, y + height - 30, 60, this.toggled);
   }

   private void drawScores(int x, int y, int width, int height) {
      drawFrame(x, y, width, height);

      for(int row = 0; row < 4; ++row) {
         int entry;
         // Four rows per page over two pages covers entries 0-7; rows past readTotal are left
         // blank but are still separated by lines.
         if ((entry = row + this.page * 4) < SocketClient.readTotal()) {
            GfxUtil.drawString(entry + 1 + ordinalSuffix(entry + 1), x + 27, y + 22 + 30 * row, 20);
            GfxUtil.drawString(SocketClient.readName(entry), x + 135, y + 22 + 30 * row, 24);
            GfxUtil.drawString(SocketClient.readValue(entry, 0) + " pts", x + 135, y + 32 + 30 * row, 24);
         }

         if (row != 3) {
            GfxUtil.drawHLine(x + 26, y + 40 + 30 * row, 109, 16770481);
         }
      }

      // The player's own rank, name and best score sit in a highlighted row below the table.
      GfxUtil.fillRect(x + 23, y + 130, 117, 28, 5905693);
      int rank = SocketClient.readRank();
      GfxUtil.drawString(rank + ordinalSuffix(rank), x + 27, y + 135, 20);
      GfxUtil.drawString(GameState.playerName, x + 135, y + 135, 24);
      GfxUtil.drawString(GameState.bestScore + " pts", x + 135, y + 145, 24);
      drawCounter(AppHolder.centerX, y + 164, this.page, 1);
      PngSpriteLoader.drawPartAlpha(TitleScene.menuSprites, x + width, y + height, 14, 40);
   }

   private static void drawFrame(int x, int y, int width, int height) {
      TitleScene.drawFrame(x, y, width, height);
      PngSpriteLoader.drawFrame(TitleScene.fontSprites, x + width / 2 + 2, y, 20);
   }

   private static String ordinalSuffix(int number) {
      // A tens digit of 1 forces "th", so 11, 12, 13 and 112 get "th", while 22 gets "nd" and 101
      // gets "st".
      switch (number % 100 / 10 == 1 ? 0 : number % 10) {
         case 1:
            return "st";
         case 2:
            return "nd";
         case 3:
            return "rd";
         default:
            return "th";
      }
   }

   public final void release() {
   }

   public final void run() {
      try {
         this.connection = new SocketClient();
         // Only state 4 means a name was just typed. That name is registered first and saved
         // locally only after the server replies with byte 0; any other byte gives result 3.
         boolean newName = this.state == 4;
         this.playerName = newName ? this.nameInput.capitalize() : GameState.playerName;
         // Host and port come from the application properties, with fixed defaults when a property
         // is missing.
         String host = AppHolder.midlet.getAppProperty("Ranking-Host");
         String port = AppHolder.midlet.getAppProperty("Ranking-Port");
         if (!this.connection.connect(this.playerName, 1272, "1000", host != null ? host : "203.0.113.10", port != null ? Integer.parseInt(port) : 11014)) {
            this.connection.close();
            this.connectResult = 1;
         } else {
            if (newName) {
               if (!this.connection.sendName((byte)1, this.playerName)) {
                  this.connection.close();
                  this.connectResult = 1;
                  return;
               }

               if (SocketClient.readByte() != 0) {
                  this.connection.close();
                  this.connectResult = 3;
                  return;
               }

               GameState.playerName = this.playerName;
               GameState.save();
            }

            // The best score is sent next, then one more argument block. Result 2 is set only when
            // both succeed, and every path that sets a result closes the connection.
            if (!this.connection.putLong(0, GameState.bestScore).sendRequest("NONE", 0, 0)) {
               this.connection.close();
               this.connectResult = 1;
               return;
            }

            this.connection.putArg(0);
            this.connection.putFlag(0, 0);
            if (!this.connection.sendArgs(0, 1, 1, 8)) {
               this.connectResult = 1;
            } else {
               this.connectResult = 2;
            }

            this.connection.close();
         }
      } catch (Exception e) {
         this.state = 6;
      }
   }
}
