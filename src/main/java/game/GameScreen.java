/*
 * Runs one playable level: loadAssets builds a grid of actors from a stage map, then each frame
 * update takes a key code and returns a screen code (0 to stay here), and render draws the visible
 * rows, the player, the HUD and any transition. The camera value scrollY decides which rows are
 * updated and drawn and how many distance points have been earned. The phase field moves through
 * intro (0), play (1), win (2) and loss (3), timed by the tick and step counters. In endless mode
 * (level -1) the grid holds two map sections, and a background thread shifts them down and loads a
 * new section on top. update, render and shiftRows all synchronize on this screen.
 */
package game;

import app.media.ByteReader;
import app.media.GameUtil;
import app.media.GfxUtil;
import app.media.PngSpriteLoader;
import app.media.SoundPlayer;
import app.media.SpriteData;
import core.AppHolder;
import core.BaseScreen;
import core.GameState;
import menu.MenuBase;
import menu.OptionsMenu;

public final class GameScreen extends BaseScreen implements Runnable 
{
	/**
	 * Pixel height of a grid row and pixel width of a column; both the vertical scroll and the
	 * horizontal centring use it.
	 */
	private static final int CELL = 17;
	/**
	 * Most pixels the camera moves toward targetY in one update.
	 */
	private static final int CAM_SPEED = 9;
	/**
	 * World units per pixel for actor and player coordinates, so player.y / 60 is a pixel row.
	 */
	private static final int WORLD_SCALE = 60;

	/**
	 * Stage index 0 to 6, or -1 for endless mode; 6 is the boss stage.
	 */
	public int level;

	private int bgIndex;
	private SpriteData bgImage;
	private SpriteData uiImage;
	/**
	 * Jagged rows sized to hold only the occupied tiles; a row with no tiles stays null.
	 */
	private Actor[][] grid;
	/**
	 * At most one background decoration per row, drawn behind the grid.
	 */
	private Actor[] rowObjects;
	private int columns;
	private int rows;

	/**
	 * Camera position in pixels; the visible area runs from scrollY + 30 - screenHeight down to
	 * scrollY + 30, and y grows downward.
	 */
	private int scrollY;
	/**
	 * Position the camera glides toward in steps of CAM_SPEED.
	 */
	private int targetY;
	/**
	 * Starting camera position; distance points are measured upward from it.
	 */
	private int baseY;
	/**
	 * Bottom edge of the map in pixels, where the background tiling must end.
	 */
	private int endY;

	private boolean hasHero;
	private int playerRow;

	/**
	 * Actor that holds control; while set, the player is neither updated nor drawn and collision
	 * scanning stops.
	 */
	private Actor activeObject;
	/**
	 * Last Diver that held control, used as the respawn point when a life is lost.
	 */
	private Diver lastHero;

	private Player player;
	private MenuBase menu;
	private int frameCount;
	private Roamer boss;
	private Coin popup;

	/**
	 * tick counts updates and step advances on every second tick; timeUp compares step against
	 * phase durations.
	 */
	private int tick;
	private int step;
	private int phase;

	private static final int MAX_CHAPTERS = 6;
	/**
	 * Per-stage time limits indexed by level; endless mode uses the first entry.
	 */
	private int[] thresholds = {160000, 200000, 180000, 220000, 250000, 230000, 110000};
	private int lastSecondsLeft;

	private int mapIndex;
	private long[] mapTable;

	private int bonusY;
	private boolean bonusActive;
	/**
	 * Highest whole hundred of points reached in endless mode, so each bonus is granted once.
	 */
	private int bestDistance;
	private SpriteData bonusImage;

	public boolean finished;

	/**
	 * Clears the sprites and actor state shared through statics and stops all sound when the
	 * screen is left.
	 */
	public final void release() 
	{
		Actor.clear();

		WindCloud.sprite = null;
		Cloud.sprite = null;
		thresholds = null;

		SoundPlayer.stopAll();
	}

	/**
	 * Must run before update or render, since it creates the player and grid they use.
	 */
	public final void loadAssets() 
	{
		level = GameState.stage;

		// Any stage outside 0 to 6 is played as endless mode.
		if (level > MAX_CHAPTERS || level < 0) 
		{
			level = -1;
		}

		player = new Player();

		// A player out of lives starts again with 5, and maxLives is reset to 5 as well; otherwise
		// lives are refilled to maxLives.
		if (GameState.lives <= 0) 
		{
			GameState.lives = GameState.maxLives = 5;
		} 
		else 
		{
			GameState.lives = GameState.maxLives;
		}

		if (level == -1) 
		{
			GameState.endlessLives = 3;
		}

		Diver.clock = 9000;

		bgIndex = level == -1 ? GameUtil.randomInt(7) : level;
		uiImage = PngSpriteLoader.load("/ingame_ui.pzx");
		bgImage = PngSpriteLoader.load("/bg" + (bgIndex + 1) + ".pzx");

		if (bgIndex == 0 || bgIndex == 5) 
		{
			WindCloud.sprite = PngSpriteLoader.load("/cloud.pzx");
		} 
		else if (bgIndex == 6) 
		{
			Cloud.sprite = bgImage;
		}

		if (level == MAX_CHAPTERS) 
		{
			boss = new Roamer(5, 122);
			AppHolder.progress = boss.x / WORLD_SCALE;
			Roamer.setSheet(PngSpriteLoader.load("/boss.pzx"));
		}

		if (level == -1) 
		{
			bonusImage = PngSpriteLoader.load("/bonus.pzx");
		}

		Actor.bind(this, PngSpriteLoader.load("/obj.pzx"), PngSpriteLoader.load("/jewel.pzx"), player);

		// activeObject must be non-null after loading, because the camera start is taken from its
		// row.
		loadMap();

		// The camera starts at the bottom edge of the active actor's row.
		scrollY = (activeObject.row + 1) * CELL;
		targetY = scrollY;
		baseY = scrollY;

		if (level == MAX_CHAPTERS) 
		{
			GameState.goal = 178;
		} 
		else 
		{
			// Goal in points, two per row, from the start up to the first Diver's row; for baseY
			// 697 and playerRow 10 this gives (697 - 187) * 2 / 17 = 60.
			GameState.goal = (baseY - (playerRow + 1) * CELL) * 2 / CELL;
		}

		endY = baseY + 30;

		if (level >= 0) 
		{
			setTimeLimit(thresholds[level]);
		} 
		else 
		{
			setTimeLimit(thresholds[0]);
		}
	}

	/**
	 * While the options menu is open it takes every key, and any non-zero result closes it;
	 * results 10, 12 and 15 map to screen codes 12, 2 and 4, and all others return 0.
	 */
	public final synchronized int update(int key) 
	{
		if (menu != null) 
		{
			int result;

			if ((result = menu.handleInput(key)) != 0) 
			{
				menu.release();
				menu = null;
			}

			switch (result) 
			{
				case 10:
					return 12;

				case 12:
					return 2;

				case 15:
					return 4;
			}

			return 0;
		}

		tickCounter();

		if (AppHolder.debugMode) 
		{
			if (key == '1') 
			{
				if (level != -1) 
				{
					GameState.lives += 5;
				} 
				else 
				{
					GameState.endlessLives += 5;
				}

				// -99 marks the key as used so the action switch below ignores it.
				key = -99;
			} 
			else if (key == '3') 
			{
				resetCounter();
				phase = 2;
			} 
			else if (key == '4') 
			{
				GameState.timeLeft = 5000;
			} 
			else if (key == '6') 
			{
				GameState.lives = 0;
			}
		}

		// soft keys open the in-game options menu
		if (key == -7 || key == -8) 
		{
			menu = new OptionsMenu();
			((OptionsMenu) menu).extended = true;

			SoundPlayer.stopAll();

			key = -99;
		}

		switch (phase) 
		{
			case 0:
				if (step == 1) 
				{
					resetDistance();
				}

				if (step == 18) 
				{
					setCurrent(null);
				}

				// After 30 steps (about 60 updates) the music moves to the next track, cycling 14,
				// 15, 16 and then back to 14.
				if (timeUp(30, step)) 
				{
					popup = null;

					if (++GameState.levelTrack > 16) 
					{
						GameState.levelTrack = 14;
					}

					SoundPlayer.loopTrack = GameState.levelTrack;
					phase = 1;
				}

				break;

			case 1:
				if (menu == null) 
				{
					SoundPlayer.playIfIdle(SoundPlayer.loopTrack);
				}

				if (GameState.hasContinue) 
				{
					if (GameState.timeLeft > 0) 
					{
						GameState.timeLeft -= 80;
					}

					// Win is checked before loss, so when both hold in the same update the loss
					// wins.
					if (GameState.pendingPoints >= GameState.goal + 23) 
					{
						resetCounter();
						phase = 2;
					}

					if (GameState.timeLeft <= 0 || GameState.lives < 0) 
					{
						resetCounter();
						phase = 3;
					}
				} 
				else 
				{
					if (GameState.endlessLives < 0) 
					{
						resetCounter();
						phase = 3;
						break;
					}

					if (level == -1) 
					{
						if (bonusActive) 
						{
							if (step > 6) 
							{
								bonusActive = false;
							}
						} 
						else 
						{
							// Each new whole hundred of points is a new mark; while Diver.clock is
							// above 4000 it grants a life, takes 1000 off the clock and shows the
							// bonus image 25 px above the camera for about seven steps.
							int distanceMark = GameState.pendingPoints / 100;
							if (bestDistance < distanceMark) 
							{
								bestDistance = distanceMark;
								// From the 9000 set in loadAssets the clock steps 9000, 8000, …
								// 5000, so five bonuses pass this test before it reaches 4000.
								if (Diver.clock > 4000) 
								{
									resetCounter();
									GameState.endlessLives++;
									Diver.clock -= 1000;
									bonusActive = true;
									bonusY = scrollY - 25;
								}
							}
						}
					}
				}

				break;

			case 2:
				if (level == MAX_CHAPTERS) 
				{
					if (timeUp(15, step)) 
					{
						popup = null;
						return 8;
					}
				} 
				else if (timeUp(8, step)) 
				{
					popup = null;
					return 13;
				}

				break;

			case 3:
				// A time-out waits 16 steps so render can play the time-up frames before the fade;
				// other losses wait 8.
				if (GameState.timeLeft <= 0) 
				{
					if (timeUp(16, step)) 
					{
						popup = null;
						return 10;
					}
				} 
				else if (timeUp(8, step)) 
				{
					popup = null;
					return 10;
				}

				break;
		}

		// endless mode: append the next map section in the background
		if (level == -1 && scrollY < rows * 2 / 3 * CELL) 
		{
			Thread thread;
			(thread = new Thread(this)).setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}

		if (targetY != scrollY) 
		{
			int delta;
			// For scrollY 100 and targetY 80, delta is 20, so the camera moves to 91; a gap of 9
			// or less snaps straight to the target.
			if ((delta = scrollY - targetY) > CAM_SPEED) 
			{
				scrollY -= CAM_SPEED;
			} 
			else if (delta < -CAM_SPEED) 
			{
				scrollY += CAM_SPEED;
			} 
			else 
			{
				scrollY = targetY;
			}

			// While the camera is still moving nothing else is updated and the method returns
			// early.
			updateDistance();

			// On the boss stage, reaching 178 points freezes the camera and sets finished, which
			// blocks setScroll and the follow camera from then on.
			if (level == MAX_CHAPTERS && GameState.pendingPoints >= 178) 
			{
				targetY = scrollY;
				finished = true;
			}

			return 0;
		}

		frameCount++;

		switch (key) 
		{
			case -5:
			case -2:
			case -1:
			case '2':
			case '5':
			case '8':
				if (activeObject != null) 
				{
					activeObject.afterUpdate();
				} 
				else if (player.velY > 0 && frameCount > 6) 
				{
					frameCount = 1;
				}

				break;
		}

		// Rows three above the screen down to five below the camera row are active; for scrollY
		// 340 and a 320 px screen this is (50 / 17) - 3 = -1, clamped to 0, through 25.
		int firstRow = (scrollY + 30 - AppHolder.screenHeight) / CELL - 3;
		int lastRow = scrollY / CELL + 5;
		int max = Math.max(0, firstRow);
		int min = Math.min(grid.length, lastRow);

		for (int row = max; row < min; row++) 
		{
			if (grid[row] != null) 
			{
				int length = grid[row].length;
				for (int col = 0; col < length; col++) 
				{
					if (grid[row][col] != null) 
					{
						grid[row][col].update();
					}
				}
			}

			if (rowObjects[row] != null) 
			{
				rowObjects[row].update();
			}
		}

		// A false result from player.update costs a life, but only while no actor holds control
		// and the level is not already lost.
		if (activeObject == null && phase != 3 && !player.update()) 
		{
			consumeLife();
		}

		// The boss only acts while its row lies strictly inside the active range, and tryBegin can
		// end the stage with a win.
		if (level == MAX_CHAPTERS && boss.row > max && boss.row < min) 
		{
			boss.update();
			boss.steer(grid);
			if (phase != 2 && boss.tryBegin(grid)) 
			{
				tick = step = 0;
				phase = 2;
			}
		}

		if (activeObject == null) 
		{
			// Only actors above the screen bottom plus 3 px, in world units, may collide, and the
			// scan stops as soon as one takes control.
			int limit = (scrollY + 30 + 3) * WORLD_SCALE;

			for (int row = max; row < min && activeObject == null; row++) 
			{
				if (grid[row] != null) 
				{
					int length = grid[row].length;
					for (int col = 0; col < length && activeObject == null; col++) 
					{
						Actor actor;
						if ((actor = grid[row][col]) != null && actor.y < limit) 
						{
							actor.collide();
						}
					}
				}
			}

			if (boss != null) 
			{
				boss.collide();
			}

			if (activeObject == null) 
			{
				if (!finished) 
				{
					int highCell;
					// cameraCell is the camera value that puts the screen top 70 px above the
					// player, since top = scrollY + 30 - screenHeight.
					int cameraCell = (highCell = player.y / WORLD_SCALE) - 70 + AppHolder.screenHeight - 30;

					if (highCell > scrollY) 
					{
						// A player below the camera pulls it down, but never below the bottom edge
						// of the last Diver's row.
						targetY = scrollY = Math.min(highCell, (lastHero.row + 1) * CELL);

						updateDistance();
					} 
					else if (cameraCell < scrollY) 
					{
						targetY = scrollY = cameraCell;

						updateDistance();
					}
				}

				// Within 5 px of the screen bottom the player is clamped to it and bounced up with
				// a new jump.
				if (player.y >= (scrollY + 30 - 5) * WORLD_SCALE && !player.isJumping()) 
				{
					player.y = Math.min(player.y, (scrollY + 30) * WORLD_SCALE);
					player.startJump();
				}
			}
		}

		return 0;
	}

	/**
	 * Uses the same active row range as update, so only rows that are updated are drawn.
	 */
	public final synchronized void render() 
	{
		int firstRow = (scrollY + 30 - AppHolder.screenHeight) / CELL - 3;
		int lastRow = scrollY / CELL + 5;
		int max = Math.max(0, firstRow);
		int min = Math.min(grid.length, lastRow);
		// Moves world pixels so the screen top lands at 0; the translation after it centres the
		// grid columns horizontally, and both are undone further down before the HUD.
		GfxUtil.translate(0, -(scrollY + 30 - AppHolder.screenHeight));

		drawBackground(max, min);

		GfxUtil.translate((AppHolder.screenWidth - columns * CELL >> 1), 0);

		for (int row = max; row < min; row++) 
		{
			if (grid[row] != null) 
			{
				int length = grid[row].length;
				for (int col = 0; col < length; col++) 
				{
					if (grid[row][col] != null) 
					{
						grid[row][col].draw();
					}
				}
			}
		}

		if (level == MAX_CHAPTERS && boss.row > max && boss.row < min) 
		{
			boss.draw();
		}

		// The player is hidden while an actor holds control, during a loss and during the
		// boss-stage win.
		if (!(activeObject != null || phase == 3 || (level == MAX_CHAPTERS && phase == 2))) 
		{
			player.draw();
		}

		if (popup != null) 
		{
			popup.drawScore(step);
		}

		if (bonusActive) 
		{
			PngSpriteLoader.drawFrame(bonusImage, columns * CELL / 2, bonusY, step);
		}

		GfxUtil.translate(-(AppHolder.screenWidth - columns * CELL >> 1), scrollY + 30 - AppHolder.screenHeight);

		int secondsLeft;
		// In a Diver's last three seconds a tick sounds once per new value and the countdown frame
		// is 3 + (3 - s), so 3 seconds shows frame 3 and 0 shows frame 6.
		if (activeObject != null && activeObject instanceof Diver && (secondsLeft = ((Diver) activeObject).secondsLeft()) <= 3) 
		{
			if (lastSecondsLeft != secondsLeft) 
			{
				lastSecondsLeft = secondsLeft;
				SoundPlayer.play(2, false);
			}

			PngSpriteLoader.drawPartAlpha(uiImage, AppHolder.hudX, AppHolder.hudY, 3 + (3 - secondsLeft), 17);
		}

		drawHud();

		switch (phase) 
		{
			case 2:
				if (level == MAX_CHAPTERS) 
				{
					if (step >= 10) 
					{
						// On the boss stage the fade starts at step 10, and its tick is offset by
						// 20 because about 20 ticks have passed by then.
						BaseScreen.transitionOut(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 5, tick - 20);
					}
				} 
				else 
				{
					BaseScreen.transitionOut(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 5, tick);
				}

				break;

			case 3:
				if (GameState.timeLeft <= 0) 
				{
					// A time-out plays frames 0 to 4 through step 4, holds frame 4, restarts tick
					// at step 10 and fades from there.
					if (step < 5) 
					{
						PngSpriteLoader.drawFrame(uiImage, AppHolder.hudX, AppHolder.hudY, step);
						break;
					} 
					else if (step < 5) 
					{
						break;
					}

					PngSpriteLoader.drawFrame(uiImage, AppHolder.hudX, AppHolder.hudY, 4);

					if (step == 10) 
					{
						tick = 0;
					}

					if (step < 10) 
					{
						break;
					}
				}

				BaseScreen.transitionOut(0, 0, AppHolder.screenWidth, AppHolder.screenHeight, 5, tick);
				break;
		}

		PngSpriteLoader.drawPartAlpha(AppHolder.uiSprite, AppHolder.screenWidth, AppHolder.screenHeight, 0, 40);

		if (menu != null) 
		{
			menu.paint();
		}
	}

	/**
	 * Draws the background for the visible area; firstRow and lastRow select which row decorations
	 * are drawn.
	 */
	private void drawBackground(int firstRow, int lastRow) 
	{
		int top = scrollY + 30 - AppHolder.screenHeight;
		int bottom = scrollY + 30;
		int tileHeight = PngSpriteLoader.getFrameHeight(bgImage, 0);

		switch (bgIndex) 
		{
			case 0:
				GfxUtil.fillRect(0, top, AppHolder.screenWidth, AppHolder.screenHeight, 2200281);

				// Decorations are drawn 40 px left of the grid origin, and the shift is undone
				// right after.
				GfxUtil.translate(-40 + (AppHolder.screenWidth - columns * CELL >> 1), 0);
				for (int row = firstRow; row < lastRow; row++) 
				{
					if (rowObjects[row] != null) 
					{
						rowObjects[row].draw();
					}
				}
				GfxUtil.translate(40 - (AppHolder.screenWidth - columns * CELL >> 1), 0);

				// The single background image is drawn only when the camera is within three tile
				// heights of the map bottom.
				if (scrollY > endY - tileHeight * 3) 
				{
					PngSpriteLoader.drawFrame(bgImage, 0, endY - 1, 0);
				}

				break;

			case 5:
				GfxUtil.fillRect(0, top, AppHolder.screenWidth, AppHolder.screenHeight, 2200281);
				GfxUtil.translate(-40 + (AppHolder.screenWidth - columns * CELL >> 1), 0);
				for (int row = firstRow; row < lastRow; row++) 
				{
					if (rowObjects[row] != null) 
					{
						rowObjects[row].draw();
					}
				}
				GfxUtil.translate(40 - (AppHolder.screenWidth - columns * CELL >> 1), 0);
				// align the first tile so the tiling ends exactly at endY
				int rem;
				// For endY 700, top 383 and tiles 50 high the remainder is 17, so top becomes 350
				// and tiles at 350, 400, … 650 end exactly at 700; a negative remainder, when top
				// is below endY, skips this.
				if ((rem = (endY - top) % tileHeight) > 0) 
				{
					top -= tileHeight - rem;
				}

				while (top < bottom) 
				{
					// The tile whose bottom edge is endY uses the map-end part; others get the
					// base part plus an overlay.
					if (top + tileHeight == endY) 
					{
						PngSpriteLoader.drawPart(bgImage, 0, top, 2);
					} 
					else 
					{
						PngSpriteLoader.drawPart(bgImage, 0, top, 0);
						PngSpriteLoader.drawPartAlpha(bgImage, AppHolder.screenWidth, top, 1, 24);
					}
					top += tileHeight;
				}
				break;

			case 6:
				GfxUtil.fillRect(0, top, AppHolder.screenWidth, AppHolder.screenHeight, 3355443);
				GfxUtil.translate(-40 + (AppHolder.screenWidth - columns * CELL >> 1), 0);
				for (int row = firstRow; row < lastRow; row++) 
				{
					if (rowObjects[row] != null) 
					{
						rowObjects[row].draw();
					}
				}
				GfxUtil.translate(40 - (AppHolder.screenWidth - columns * CELL >> 1), 0);
				if ((rem = (endY - top) % tileHeight) > 0) 
				{
					top -= tileHeight - rem;
				}

				while (top < bottom) 
				{
					if (top + tileHeight == endY) 
					{
						PngSpriteLoader.drawPart(bgImage, 0, top, 2);
					} 
					else 
					{
						PngSpriteLoader.drawPart(bgImage, 0, top, 0);
						PngSpriteLoader.drawPartAlpha(bgImage, AppHolder.screenWidth, top, 1, 24);
					}
					top += tileHeight;
				}
				break;

			default:
				if ((rem = (endY - top) % tileHeight) > 0) {
					top -= tileHeight - rem;
				}

				while (top < bottom) {
					int flag = top + tileHeight == endY ? 1 : 0;
					PngSpriteLoader.drawPart(bgImage, 0, top, flag);
					top += tileHeight;
				}
				break;
		}
	}

	/**
	 * Two points per row climbed: a camera 34 px above baseY gives 4 points.
	 */
	private void updateDistance() 
	{
		GameState.pendingPoints = (baseY - scrollY) * 2 / CELL;
	}

	private static void setTimeLimit(int timeLimit) 
	{
		GameState.timeLeft = timeLimit;
	}

	/**
	 * True once step reaches limit, and then resets both counters so the next phase times from
	 * zero.
	 */
	private boolean timeUp(int limit, int step) 
	{
		if (limit - 1 < step) 
		{
			resetCounter();
			return true;
		}

		return false;
	}

	private void tickCounter() 
	{
		if (tick % 2 == 0) 
		{
			step++;
		}

		tick++;
	}

	private void resetCounter() 
	{
		tick = step = 0;
	}

	private static void resetDistance() 
	{
		GameState.pendingPoints = 0;
	}

	private void drawHud() 
	{
		// Endless mode shows lives and distance but no timer.
		if (level == -1) 
		{
			drawLives(AppHolder.screenWidth - 50, 27);
			drawProgress(AppHolder.screenWidth - 30, 3);
			return;
		}

		drawLives(AppHolder.screenWidth - 50, 27);
		drawProgress(AppHolder.hudX - 70, 3);
		drawTime(AppHolder.screenWidth - 50, 3);
	}

	private void drawTime(int x, int y) 
	{
		PngSpriteLoader.drawPartAlpha(uiImage, x, y, 1, 20);
		GfxUtil.drawNumber(x + 14, y + 3, GameState.timeLeft / 1000, 4, 1);
	}

	private void drawProgress(int x, int y) 
	{
		if (level == -1) 
		{
			PngSpriteLoader.drawPartAlpha(uiImage, x, y + 2, 0, 20);
			GfxUtil.drawNumber(x - 2, y + 3, GameState.pendingPoints, 8, 1);
			return;
		}

		PngSpriteLoader.drawPartAlpha(uiImage, x + 19, y + 8, 10, 20);
		PngSpriteLoader.drawPartAlpha(uiImage, x, y, 7, 20);

		int width;
		// Marker position along the bar is width * points / goal - 3, clamped to width - 5 once
		// past the goal; for width 60, goal 60 and 30 points it sits at 27, and goal must be
		// non-zero.
		int offset = (width = uiImage.images[10].getWidth()) * GameState.pendingPoints / GameState.goal - 3;

		if (GameState.pendingPoints > GameState.goal) 
		{
			offset = width - 5;
		}

		PngSpriteLoader.drawPartAlpha(uiImage, x + 26 + offset, y + 3, 9, 17);
	}

	private void drawLives(int x, int y) 
	{
		PngSpriteLoader.drawPartAlpha(AppHolder.uiSprite, x, y, 5, 20);

		if (level != -1) 
		{
			if (GameState.lives >= 0) 
			{
				GfxUtil.drawNumber(x + 17, y + 5, GameState.lives, 4, 0);
			}
		} 
		else if (GameState.endlessLives >= 0) 
		{
			GfxUtil.drawNumber(x + 17, y + 5, GameState.endlessLives, 4, 0);
		}
	}

	/**
	 * Once the count falls below zero nothing else happens here and the phase 1 checks end the
	 * level; otherwise the last Diver drowns and the camera returns to its row, so lastHero must
	 * already be set.
	 */
	public final void consumeLife() 
	{
		if (level != -1) 
		{
			if (--GameState.lives < 0) 
			{
				return;
			}
		} 
		else if (--GameState.endlessLives < 0) 
		{
			return;
		}

		lastHero.drown();
		setScroll(lastHero.row);
	}

	/**
	 * The outgoing actor is saved as lastHero if it is a Diver, so lastHero always holds the most
	 * recent Diver that had control.
	 */
	public final void setCurrent(Actor current) 
	{
		if (activeObject != null && activeObject instanceof Diver) 
		{
			lastHero = (Diver) activeObject;
		}

		activeObject = current;
	}

	public final Actor getCurrent() 
	{
		return this.activeObject;
	}

	/**
	 * The camera glides to the bottom edge of the given row; it is ignored once finished is set.
	 */
	public final void setScroll(int row) 
	{
		if (!finished) 
		{
			targetY = (row + 1) * CELL;
		}
	}

	public final int getCounter() 
	{
		return frameCount;
	}

	/**
	 * Reads a map and its offset table into the grid's top rows; the first call also creates the
	 * grid, twice the section height in endless mode.
	 */
	private void loadMap() 
	{
		boolean fresh = false;
		long[] table;
		byte[] bytes;

		if (level == -1) 
		{
			if (grid == null) 
			{
				mapIndex = GameUtil.randomInt(10);
			} 
			else 
			{
				// pick a different section than the current one
				int pick = GameUtil.randomInt(19);
				// Picks around the current index so the same section never repeats twice in a row:
				// with mapIndex 4, a pick of 3 stays 3 and a pick of 4 becomes 5.
				mapIndex = pick < mapIndex ? pick : pick + 1;
			}

			if (mapTable == null) 
			{
				mapTable = readTable("/e.wmp");
			}

			table = mapTable;

			// Section numbers are padded to two digits, so 7 reads e07.map and 12 reads e12.map.
			String suffix = mapIndex < 10 ? "0" + mapIndex : "" + mapIndex;
			bytes = GameUtil.readResource("/e" + suffix + ".map");
		} 
		else 
		{
			table = readTable("/s.wmp");
			bytes = GameUtil.readResource("/s0" + level + ".map");
		}

		// skip the header, then read the grid size and the tile kind table
		int pos = 6 + (bytes[5] + 2);
		// Column and row counts are unsigned bytes; each kind entry is two bytes of which only the
		// first is kept.
		columns = bytes[pos++] & 0xFF;
		rows = bytes[pos++] & 0xFF;

		byte kindCount;
		byte[] kinds = new byte[kindCount = bytes[pos++]];

		for (int kindIndex = 0; kindIndex < kindCount; kindIndex++) 
		{
			kinds[kindIndex] = bytes[pos];
			pos += 2;
		}

		pos++;

		if (grid == null) 
		{
			fresh = true;
			if (level == -1) 
			{
				grid = new Actor[rows * 2][];
				rowObjects = new Actor[rows * 2];
			} 
			else 
			{
				grid = new Actor[rows][];
				rowObjects = new Actor[rows];
			}
		}

		int codeStart = pos;
		// Tile codes come first, one byte per cell, followed by one table index byte per cell.
		int indexStart = pos + columns * rows;

		Passenger lastPassenger = null;
		Actor lastActor = null;

		int row;
		// Rows are scanned from the top and columns from the left; a first pass counts codes above
		// zero so each row array is sized exactly.
		for (row = 0; row < rows; row++) 
		{
			int count = 0;
			for (int column = 0; column < columns; column++) 
			{
				if (bytes[codeStart + (columns * row + column)] > 0) {
					count++;
				}
			}

			if (count != 0) 
			{
				grid[row] = new Actor[count];
				int slot = 0;

				for (int column = 0; column < columns; column++) 
				{
					int index = columns * row + column;

					byte tileCode;
					if ((tileCode = bytes[codeStart + index]) > 0) 
					{
						long offset = table[bytes[indexStart + index] & 0xFF];
						// Code n uses kind n - 1; a kind with no case here, such as 17, leaves its
						// slot null, which every loop over the grid skips.
						switch (kinds[tileCode - 1]) 
						{
							case 0:
								grid[row][slot++] = lastActor = new Diver(column, row, offset);

								// The first Diver found on a story stage other than the boss stage
								// sets playerRow for the goal and is enraged.
								if (level != -1 && level != MAX_CHAPTERS && !hasHero) 
								{
									playerRow = row;

									((Diver) grid[row][slot - 1]).enrage();
									hasHero = true;
								}

								break;

							case 1:
								grid[row][slot++] = new Hopper(column, row, true);
								break;

							case 2:
								grid[row][slot++] = new Hopper(column, row, false);
								break;

							case 3:
								grid[row][slot++] = new Launcher(column, row, offset, true);
								break;

							case 4:
								grid[row][slot++] = new Launcher(column, row, offset, false);
								break;

							case 5:
								grid[row][slot++] = new Trampoline(column, row, true);
								break;

							case 6:
								grid[row][slot++] = new Trampoline(column, row, false);
								break;

							case 7:
								// Each Passenger is linked to the one created before it in scan
								// order.
								grid[row][slot] = new Passenger(column, row, lastPassenger);
								lastPassenger = (Passenger) grid[row][slot++];
								break;

							case 8:
								grid[row][slot++] = new Dropper(column, row, 52, 12110054);
								break;

							case 9:
								grid[row][slot++] = new Dropper(column, row, 53, 16737932);
								break;

							case 10:
								grid[row][slot++] = new Dropper(column, row, 54, 16444451);
								break;

							case 11:
								grid[row][slot++] = new Dropper(column, row, 55, 6150555);
								break;

							case 12:
								grid[row][slot++] = new Dropper(column, row, 56, 7795967);
								break;

							case 13:
								grid[row][slot++] = new Dropper(column, row, 57, 10335474);
								break;

							case 14:
								grid[row][slot++] = new Dropper(column, row, 58, 13798873);
								break;

							case 15:
								grid[row][slot++] = new Lever(column, row);
								break;

							case 16:
								grid[row][slot++] = new Balloon(column, row, offset);
								break;

							case 18:
								grid[row][slot++] = new Spawner(column, row, true);
								break;

							case 19:
								grid[row][slot++] = new Spawner(column, row, false);
								break;

							case 20:
								grid[row][slot++] = new Bird(column, row, offset);
								break;

							case 21:
								grid[row][slot++] = new Pickup(column, row, 0);
								break;

							case 22:
								grid[row][slot++] = new Pickup(column, row, 2);
								break;

							case 23:
								grid[row][slot++] = new Pickup(column, row, 1);
								break;
						}
					}
				}
			}
		}

		switch (bgIndex) 
		{
			case 0:
			case 5:
				for (int rowCount = rows, rowIndex = 0; rowIndex < rowCount; rowIndex++)
				{
					int kind;

					if ((kind = GameUtil.randomInt(12)) < 6) 
					{
						rowObjects[rowIndex] = new WindCloud(rowIndex, kind);
					}
				}

				break;

			case 6:
				int rowCount = rows;

				for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) 
				{
					int kind;

					if ((kind = GameUtil.randomInt(7)) < 3) 
					{
						rowObjects[rowIndex] = new Cloud(rowIndex, kind);
					}
				}

				break;
		}

		// In endless mode the first load shifts its section down and loads a second one on top so
		// both halves are filled; the nested call finds the grid set, so it does not recurse
		// again.
		if (fresh) 
		{
			if (level == -1) 
			{
				shiftRows();
				loadMap();
			}

			// The coin popup starts six rows below the last Diver this call created, so each map
			// needs at least one Diver.
			popup = new Coin(lastActor.col, lastActor.row + 6);
			popup.launch();
		}
	}

	// moves the loaded rows into the upper half of the grid and shifts all positions accordingly
	private synchronized void shiftRows() 
	{
		// All vertical positions grow by one section height, in pixels or world units, and each
		// actor is advanced by rows so that copying row r to r + rows keeps it in step.
		player.y += WORLD_SCALE * CELL * rows;
		scrollY += CELL * rows;
		targetY += CELL * rows;
		baseY += CELL * rows;
		endY += CELL * rows;
		bonusY += CELL * rows;

		for (int row = 0; row < rows; row++) 
		{
			if (grid[row] != null) 
			{
				int length = grid[row].length;
				for (int column = 0; column < length; column++) 
				{
					if (grid[row][column] != null) 
					{
						grid[row][column].advance(rows);
					}
				}
			}

			grid[row + rows] = grid[row];

			if (rowObjects[row] != null) 
			{
				rowObjects[row].advance(rows);
			}

			rowObjects[row + rows] = rowObjects[row];
		}
	}

	/**
	 * The shift must come before the load, since loadMap writes the new section into the top half
	 * that the shift has just copied down.
	 */
	public final void run() 
	{
		shiftRows();
		loadMap();
	}

	/**
	 * For two header entries of lengths 3 and 4, pos reaches 14, plus 7 gives 21 where the
	 * unsigned count sits, and the longs start at 23.
	 */
	private static long[] readTable(String path) 
	{
		long[] table;
		byte[] bytes = GameUtil.readResource(path);

		// skip the length-prefixed header entries
		int pos = 5;
		byte count = bytes[4];

		for (int index = 0; index < count; index++) 
		{
			byte len = bytes[pos++];
			pos += len;
		}

		pos += 7;

		table = new long[bytes[pos++] & 0xFF];
		pos++;

		ByteReader reader;
		(reader = new ByteReader(bytes)).position = pos;

		for (int index = 0; index < table.length; index++) 
		{
			table[index] = reader.readLong();
		}

		return table;
	}
}
